/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's backlight
 * and vibrator. The emulator has neither, so the calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
