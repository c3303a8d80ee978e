/*
 * Drives the running MIDlet through Phone and checks it by reading GameMenu's static fields by
 * reflection. Each test starts at screen 5 with fresh record stores; only the settings test's
 * second start keeps them, to read back what the first run saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The menu jobs through the running MIDlet: the screen table, the settings, reset and exit. */
public class MenuTest {
    private Phone p;

    /**
     * Runs after each test, failed ones too; p is null once the exit test has ended the MIDlet.
     */
    @After
    public void stop() throws Exception {
        if (p != null) {
            p.stop();
        }
    }

    private int selected() throws Exception {
        return ((Integer) p.get("GameMenu", "selectedIndex")).intValue();
    }

    @Test
    public void selectionWrapsSelectAndBackFollowTheTableAndHelpScrolls() throws Exception {
        p = Phone.toMainMenu(false);
        // UP wraps to 4, the last of the main menu's five items; two DOWN presses then pass 0 and
        // stop at 1.
        p.press(Phone.UP);
        assertEquals(4, selected());
        p.press(Phone.DOWN, 2);
        assertEquals(1, selected());
        p.choose(0, 8);
        p.press(Phone.BACK);
        p.waitScreen(5);
        p.press(Phone.DOWN, 2);
        p.press(Phone.KEY_5);
        p.waitScreen(6);
        // Screen 6 lists more than seven lines; here DOWN sets selectedIndex to 6 and UP returns
        // it to 0.
        assertTrue(((String[]) p.get("GameMenu", "items")).length > 7);
        p.press(Phone.DOWN);
        assertEquals(6, selected());
        p.press(Phone.UP);
        assertEquals(0, selected());
        p.choose(0, 5);
    }

    @Test
    public void settingsAreSavedAndReadBackByTheNextStart() throws Exception {
        p = Phone.toMainMenu(false);
        p.choose(1, 8);
        p.choose(0, 9);
        p.press(Phone.FIRE);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        assertEquals(1, selected());
        p.press(Phone.BACK);
        p.waitScreen(8);
        p.choose(1, 10);
        p.press(Phone.FIRE);
        p.stop();

        p = Phone.start(true);
        int[] settings = p.settings();
        assertEquals(1, settings[8]);
        assertEquals(0, settings[6]);
        assertEquals(1, settings[9]);
        assertFalse(((Boolean) p.get("BaseCanvas", "soundEnabled")).booleanValue());
    }

    @Test
    public void restoreDefaultsResetsTheSettings() throws Exception {
        p = Phone.toMainMenu(false);
        // The reset must write into this same array, since the assertions read this reference
        // afterwards.
        int[] settings = p.settings();
        settings[6] = 0;
        settings[8] = 3;
        settings[9] = 1;
        p.choose(1, 8);
        // UP wraps to screen 8's last entry.
        p.choose(-1, 5);
        assertEquals(1, settings[6]);
        assertEquals(0, settings[8]);
        assertEquals(0, settings[9]);
        assertEquals(1, settings[12]);
    }

    @Test
    public void resetProgressAsksThenClearsProgressScoresAndTheSavedGame() throws Exception {
        p = Phone.toMainMenu(false);
        int[] settings = p.settings();
        settings[4] = 3;
        settings[13] = 50;
        settings[8] = 2;
        String save = (String) p.get("Game", "saveStore");
        p.call("Ms", "recordStore", save, new byte[] {1});
        p.choose(3, 14);
        // Screen 14's first entry declines and leaves settings[4] alone; its second clears 4, 13
        // and the store but keeps 8.
        p.choose(0, 5);
        assertEquals(3, settings[4]);
        p.choose(3, 14);
        p.choose(1, 19);
        assertEquals(0, settings[4]);
        assertEquals(0, settings[13]);
        assertEquals(2, settings[8]);
        assertFalse(((Boolean) p.call("Ms", "hasRecords", save)).booleanValue());
    }

    @Test
    public void exitShowsScreen3AndEndsTheMidlet() throws Exception {
        p = Phone.toMainMenu(false);
        p.choose(-1, 3);
        assertTrue(p.ended());
        // Cleared so @After does not stop the ended MIDlet.
        p = null;
    }
}
