/*
 * Makes a readable device name from the build constants.
 */
package ru.pelvaFen.utils;

import android.os.Build;

public class DeviceInfo {

    /** The maker and the model, the maker only once. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. For example, maker "Acme" with model "Acme X1" gives
        // "Acme X1", while model "X1" gives "Acme X1" too.
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }
}
