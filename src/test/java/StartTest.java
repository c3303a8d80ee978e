/*
 * Starts the MIDlet with fresh record stores and checks that screen 1 comes first, that by screen
 * 2 progress has reached maxProgress, and that KEY_5 then opens screen 5 with five items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashFillsTitleShowsAndAKeyLeadsToTheMainMenu() throws Exception {
        Phone p = Phone.start(false);
        assertEquals(1, p.screen());
        p.waitScreen(2);
        int progress = ((Integer) p.get(p.menu, "progress")).intValue();
        assertTrue(progress >= ((Integer) p.get(p.menu, "maxProgress")).intValue());
        assertEquals(2, p.screen());
        p.press(Phone.KEY_5);
        p.waitScreen(5);
        assertEquals(5, ((String[]) p.get("GameMenu", "items")).length);
        p.stop();
    }
}
