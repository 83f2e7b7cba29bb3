package com.insta3dprofile.utils.pojo

/** The backend's answer to an upload: the user id the image is stored under, or a message. */
data class UploadRes(val success: Boolean, val userId: Int, val message: String?)
