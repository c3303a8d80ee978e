/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's tone player. It
 * keeps the tone data but does not decode or play it.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }

    public void release() {
    }
}
