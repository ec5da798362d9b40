/*
 * Builds a readable device name from the platform's manufacturer and model strings, making sure
 * the first letter is upper case.
 */
package com.briratec.rest;

import android.os.Build;

public class MiscUtil {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The maker is added only when the model doesn't already start with it: maker "abc" with
        // model "abc X1" gives "Abc X1", but with model "X1" gives "Abc X1" too.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
