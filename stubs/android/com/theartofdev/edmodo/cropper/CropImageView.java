// Replacement for the Android-Image-Cropper library's view: only the guideline setting the app
// passes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
