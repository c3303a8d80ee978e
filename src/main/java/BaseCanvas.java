/*
 * Provides a full-screen game canvas that drives its own frame loop and wraps Nokia sound,
 * backlight and vibration calls behind static on/off switches. The caller starts thread, and run()
 * then shows the canvas and loops: it waits out frameDelay, hands the clamped elapsed time to the
 * subclass's update(), and calls refresh(). refresh() requests one repaint and blocks until
 * paint() clears painting, so update() and draw() never overlap. Key callbacks record the last key
 * and a press/release state in static fields that isKeyActive() reads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends FullCanvas implements Runnable {

    public boolean running = true;
    /**
     * Holds the time of the previous frame; run() resets it after every wait, so time spent hidden
     * is not counted.
     */
    public long lastTime = -1;
    public int elapsed;
    /**
     * Minimum milliseconds between frames; at the default 0 the loop only pauses through the
     * single call at the top of each pass.
     */
    public int frameDelay;
    public boolean paused;
    /**
     * Starts true and is set again when the canvas reappears, so the next draw() gets
     * changed=true; refresh() clears it.
     */
    public boolean needsRedraw = true;
    /**
     * Created but not started here; the owner must call start(), and only then does run() show the
     * canvas.
     */
    public final Thread thread;
    public static final Object paintLock = new Object();
    public boolean painting;
    /**
     * Key state is static, so every canvas instance shares it; keyState is 0 for none, 1 for held
     * and 2 for released but not yet seen by a frame.
     */
    public static int lastKey;
    public static byte keyState;
    public static final Object keyLock = new Object();
    public static MIDlet midlet;
    public static boolean sfxEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean lightsEnabled = true;
    public static boolean vibraEnabled = true;
    private static Sound[] sounds;

    public BaseCanvas(MIDlet midlet) {
        // Each new canvas overwrites the shared midlet, which run() uses for the display and for
        // notifyDestroyed().
        BaseCanvas.midlet = midlet;
        thread = new Thread(this);
    }

    public abstract void update(int t_ms);

    public abstract void draw(Graphics g, boolean changed);

    public void onKeyEvent(boolean pressed, int key) {
    }

    public final boolean isKeyActive(int key) {
        // -1397969748 matches whichever key is currently held
        return keyState != 0 && (-1397969748 == key || lastKey == key);
    }

    public final void run() {
        if (Display.getDisplay(midlet).getCurrent() != this || !isShown()) {
            Display.getDisplay(midlet).setCurrent(this);
            do {
                Ms.sleep(1);
            } while (!isShown());
        }
        lastTime = System.currentTimeMillis();
        int deltaTime;
        long currentTime;
        while (running) {
            Ms.sleep(1);

            if (!isShown()) {
                do {
                    Ms.sleep(10);
                } while (!isShown());
                needsRedraw = true;
                lastTime = System.currentTimeMillis();
            }

            // wait until at least frameDelay ms have passed since the last frame
            while ((deltaTime = (int) ((currentTime = System.currentTimeMillis()) - lastTime)) < frameDelay) {
                Ms.sleep(1);
            }

            // A stall is capped for update(): a 1000 ms gap is passed as 333 and adds 333 to
            // elapsed.
            deltaTime = Math.min(333, deltaTime);
            elapsed += deltaTime;
            lastTime = currentTime;
            update(deltaTime);
            refresh();
        }
        // Setting running to false ends the loop after the current frame and closes the MIDlet.
        midlet.notifyDestroyed();
    }

    public final void refresh() {
        System.gc();
        if (isShown()) {
            // Runs two passes: the first waits for any earlier paint and then requests a new one;
            // the second, with n at 0, only waits until paint() has cleared painting.
            int n = 2;
            while (--n >= 0) {
                serviceRepaints();
                synchronized (paintLock) {
                    while (painting) {
                        try {
                            paintLock.wait(1);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                serviceRepaints();
                if (n > 0) {
                    painting = true;
                    // A key released since the last frame stays active through that frame's update
                    // and is cleared only now, so a tap shorter than one frame is still seen.
                    synchronized (keyLock) {
                        if (keyState == 2) {
                            keyState = 0;
                        }
                    }
                    repaint();
                }
            }
        }
        needsRedraw = false;
    }

    public final void paint(Graphics g) {
        Sheet.clipTo(g, 0, 0, 128, 128, true);
        draw(g, needsRedraw);
        Sheet.setGraphics(null);
        // Releases refresh(), which is polling this flag under paintLock.
        painting = false;
    }

    public final void keyPressed(int keyCode) {
        synchronized (keyLock) {
            // onKeyEvent runs before lastKey and keyState change, so during the callback they
            // still describe the previous event.
            onKeyEvent(true, keyCode);
            keyState = 1;
            lastKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (keyLock) {
            onKeyEvent(false, keyCode);
            keyState = 2;
        }
    }

    public static final void playMusic(boolean play) {
        if (soundEnabled) {
            if (sounds != null) {
                // Slot 0 holds the music; it is restarted with a loop count of 0, while playSound
                // uses 1, so calling playSound(0) also uses this slot.
                Sound sound = sounds[0];
                if (sound != null) {
                    try {
                        sound.stop();
                        if (play) {
                            sound.setGain(222);
                            sound.play(0);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static final void playSound(int index) {
        // Only the upper bound of index is checked, so callers must pass a non-negative index.
        if (sfxEnabled && sounds != null && index < sounds.length) {
            Sound sound = sounds[index];
            if (sound != null) {
                sound.stop();
                sound.setGain(222);
                sound.play(1);
            }
        }
    }

    public static final void loadSounds(String[] loading) {
        // Any previous set is stopped and released first. Only loading[0] is read, and null or
        // empty entries leave null slots that the play methods skip.
        stopSounds(true);
        byte[][] sndData = Ms.loadResourceChunks(loading[0]);
        sounds = new Sound[sndData.length];
        for (int n = sounds.length; --n >= 0;) {
            if (sndData[n] != null && sndData[n].length > 0) {
                sounds[n] = new Sound(sndData[n], Sound.FORMAT_TONE);
            }
        }
    }

    public static final void stopSounds(boolean unload) {
        if (sounds != null) {
            for (int n = sounds.length; --n >= 0;) {
                Sound sound = sounds[n];
                if (sound != null) {
                    sound.stop();
                    // With unload false the sounds are only stopped and stay loaded for later play
                    // calls.
                    if (unload) {
                        sound.release();
                        sounds[n] = null;
                    }
                }
            }
        }
    }

    public static final void setLights(boolean on) {
        if (lightsEnabled) {
            DeviceControl.setLights(0, on ? 100 : 0);
        }
    }

    public static final void vibrate(boolean on, int len_ms) {
        if (vibraEnabled) {
            try {
                if (on) {
                    // Any exception from the device call is ignored, as it is in playMusic.
                    DeviceControl.startVibra(99, len_ms);
                } else {
                    DeviceControl.stopVibra();
                }
            } catch (Exception e) {
            }
        }
    }
}
