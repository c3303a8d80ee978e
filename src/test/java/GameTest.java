/*
 * Tests play the demo through key presses and menu choices, then read fields and call methods on
 * the running game to check the rules in Game and Unit. They rely on the layout of level 1 and on
 * the settings a fresh start leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game jobs through the running MIDlet, on level 1 unless a test says otherwise. */
public class GameTest {
    /**
     * These are the character codes of '6' and '8', the same values as Canvas.KEY_NUM6 and
     * KEY_NUM8.
     */
    static final int KEY_6 = 54, KEY_8 = 56;
    private Phone p;

    @After
    public void stop() throws Exception {
        // The level-10 test sets p to null once the MIDlet has ended, so then there is nothing to
        // stop.
        if (p != null) {
            p.stop();
        }
    }

    /** From the main menu with nothing unlocked: Play, then start from the briefing. */
    private void startLevel1() throws Exception {
        p = Phone.toMainMenu(false);
        p.choose(0, 19);
        p.choose(0, 4);
    }

    private Object squad() throws Exception {
        // Returns whichever unit is under the cursor; load leaves the cursor on a squad unit, and
        // the attack test moves it onto an enemy first.
        return p.call(p.game(), "unitAt", p.get(p.game(), "cursorX"), p.get(p.game(), "cursorY"));
    }

    private int number(Object owner, String name) throws Exception {
        return ((Number) p.get(owner, name)).intValue();
    }

    /** Level 1: the hostage is 5 cells right of the squad, which has 4 moves a turn. */
    private void winLevel1() throws Exception {
        p.press(Phone.KEY_5);
        p.press(KEY_6, 5);
        // The walk stops after 4 steps when the moves run out; ending the turn refills them, and
        // the next press walks the last cell onto the hostage.
        p.press(Phone.KEY_5);
        p.press(Phone.KEY_0);
        p.press(Phone.KEY_5);
        p.waitScreen(13);
    }

    @Test
    public void level1IsPlayedToItsEnd() throws Exception {
        startLevel1();
        winLevel1();
        int[] settings = p.settings();
        assertEquals(1, settings[4]);
        // Level index 0 is stored as settings[4] = 1, and 65 is the squad's remaining power,
        // summed by check.
        assertEquals(65, settings[13]);
        assertEquals(1, number("Game", "levelCode"));
        byte[] saved = (byte[]) p.call("Ms", "recordStore", "DEMO_AVC", null);
        // Each setting takes 4 bytes, so settings[13] starts at byte 52.
        assertEquals(65L, p.call("Ms", "readLong", saved, Integer.valueOf(13 << 2), Integer.valueOf(4)));
        p.choose(0, 19);
    }

    @Test
    public void attackAndTurnSpendMovesAndAttackNeedsTwo() throws Exception {
        startLevel1();
        p.press(Phone.KEY_5);
        Object squad = squad();
        p.press(KEY_6, 3);
        p.press(KEY_8, 2);
        Object enemy = squad();
        p.press(Phone.KEY_5);
        // The enemy is 3 cells away, within reach 4, so the attack costs 2 moves and takes 62 / 4
        // = 15 power.
        assertEquals(52 - 62 / 4, number(enemy, "power"));
        assertEquals(2, number(squad, "moves"));
        assertEquals(1, number(squad, "counter"));
        p.set(squad, "heading", Byte.valueOf((byte) 4));
        p.press(Phone.KEY_5);
        // dx 3 and dy 2 give a slope of 43690 in 16.16, which lies between the two thresholds, so
        // directionTo returns the diagonal heading 7.
        assertEquals(7, number(squad, "heading"));
        assertEquals(1, number(squad, "moves"));
        // The attack needs 2 moves but only 1 is left, so spend refuses, sets outOfMoves and shows
        // message 35 or 36.
        p.press(Phone.KEY_5);
        assertEquals(1, number(squad, "moves"));
        assertEquals(52 - 62 / 4, number(enemy, "power"));
        int message = number("Game", "message") & 0xffff;
        assertTrue(message == 35 || message == 36);
    }

    @Test
    public void theSquadLostLeadsToScreen16AndARetry() throws Exception {
        startLevel1();
        Object squad = squad();
        for (int i = 0; i < 40 && p.screen() == 4; i++) {
            p.press(Phone.KEY_0);
        }
        assertEquals(16, p.screen());
        assertTrue(number(squad, "power") <= 0);
        // Level index 0 with replay 0 gives code 0.
        assertEquals(0, number("Game", "levelCode"));
        p.choose(0, 19);
        p.choose(0, 4);
        assertEquals(0, number(p.game(), "rescued"));
    }

    @Test
    public void aSavedGameContinuesAfterARestart() throws Exception {
        startLevel1();
        p.press(Phone.KEY_5);
        p.press(KEY_6, 3);
        p.press(Phone.KEY_5);
        p.set(p.game(), "rescued", Integer.valueOf(1));
        p.press(Phone.POUND);
        p.waitScreen(12);
        p.choose(2, 4);
        p.stop();

        p = Phone.toMainMenu(true);
        p.choose(0, 7);
        assertEquals(3, ((String[]) p.get("GameMenu", "items")).length);
        p.choose(0, 4);
        Object game = p.game();
        assertEquals(1, number(game, "rescued"));
        // load counts the saved rescued, 1, plus the one hostage still on the map.
        assertEquals(2, number(game, "hostages"));
        Object squad = p.call(game, "unitAt", Integer.valueOf(5), Integer.valueOf(2));
        assertEquals(0, number(squad, "type"));
        // Squad units save their moves, so the 3-step walk from 4 moves leaves 1 after the
        // restart.
        assertEquals(1, number(squad, "moves"));
    }

    @Test
    public void levelSelectListsTheUnlockedLevelsAndReplaysOne() throws Exception {
        p = Phone.toMainMenu(false);
        int[] settings = p.settings();
        settings[4] = 2;
        p.choose(0, 7);
        p.choose(1, 11);
        String[] items = (String[]) p.get("GameMenu", "items");
        assertEquals(3, items.length);
        assertEquals(p.call("GameMenu", "text", Integer.valueOf(22)) + "3", items[0]);
        p.choose(-1, 19);
        assertEquals(100, number("Game", "levelCode"));
        p.choose(0, 4);
        winLevel1();
        assertEquals(2, settings[4]);
        // A replay leaves settings[4] at 2, and level 1 is below it, so 100 is added: 1 + 100.
        assertEquals(101, number("Game", "levelCode"));
    }

    @Test
    public void level10EndsTheDemoOnScreen3() throws Exception {
        p = Phone.toMainMenu(false);
        p.settings()[4] = 9;
        p.choose(0, 7);
        p.choose(0, 19);
        p.choose(0, 3);
        assertTrue(p.ended());
        p = null;
    }
}
