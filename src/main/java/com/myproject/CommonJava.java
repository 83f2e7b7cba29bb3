/*
 * Helpers on the package manager and resources. One checks whether a package is installed. The
 * other turns a string-array resource, chosen by name, into full URLs on the backend's base.
 */
package com.myproject;

import android.content.Context;
import android.content.pm.PackageManager;

import net.idik.lib.cipher.so.CipherClient;

import java.util.ArrayList;
import java.util.List;

public class CommonJava {

    /** Whether an app with this package id is installed on the device. */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            // Throws NameNotFoundException for an absent package, and the catch turns that into
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The thumbnail URLs of the backgrounds in the string array of that name. Its paths are
     * relative to the backend; "s1080" in place of "s160" gives the full size.
     */
    public static List<String> getBackground(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "array", context.getPackageName());
        List<String> urls = new ArrayList<>();
        for (String path : context.getResources().getStringArray(id)) {
            // This is the same base URL that WebService gives Retrofit, and paths are joined to it
            // as given, with no slash added.
            urls.add(CipherClient.getMyPath() + path);
        }
        return urls;
    }
}
