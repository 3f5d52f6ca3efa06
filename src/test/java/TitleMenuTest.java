/*
 * Works the title menu after the splash: its wrapping selection, the help and about screens, and
 * the sound switch stored in record store "ST".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void startShowsTheSplashThenTheTitleMenu() {
        MainGameCanvas game = Phone.start();
        // The splash logo is loaded by the time the menu shows.
        assertNotNull(MainGameCanvas.logoImage);
        select(game, 0);
        game.keyPressed(Phone.DOWN);
        assertEquals(1, game.menu.getSelected());
        game.keyPressed(Phone.UP);
        game.keyPressed(Phone.UP);
        // The selection wraps: two ups from 1 pass 0 and land on 5, the last of six items, and
        // down from 5 gives 0.
        assertEquals(5, game.menu.getSelected());
        game.keyPressed(Phone.DOWN);
        assertEquals(0, game.menu.getSelected());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndBackReturnsToTheMenu() {
        MainGameCanvas game = Phone.start();
        for (int page = 0; page < 2; page++) {
            // Items 3 and 4 open InfoScreen pages 0 and 1, each titled with its menu item and
            // showing that page's aboutTexts entry.
            select(game, 3 + page);
            game.keyPressed(Phone.FIRE);
            Phone.waitFor("the info screen", () -> ActorManager.display.getCurrent() instanceof InfoScreen);
            InfoScreen screen = (InfoScreen) ActorManager.display.getCurrent();
            assertEquals(MainGameCanvas.aboutTexts[page], ((StringItem) screen.get(0)).getText());
            // commandAction is called directly; it ignores its arguments and puts the canvas back,
            // leaving state 101.
            screen.commandAction(null, screen);
            Phone.waitFor("the canvas", () -> ActorManager.display.getCurrent() == game);
            assertEquals(101, MainGameCanvas.gameState);
        }
    }

    @Test
    public void theSoundSwitchIsStored() throws Exception {
        MainGameCanvas game = Phone.start();
        select(game, 2);
        // Two presses flip the sound byte and back, so it ends as it began; each flip is written
        // at once to byte 0 of record 1.
        for (int press = 0; press < 2; press++) {
            byte before = MainGameCanvas.settingsData[0];
            game.keyPressed(Phone.FIRE);
            assertEquals(1 - before, MainGameCanvas.settingsData[0]);
            RecordStore store = RecordStore.openRecordStore("ST", false);
            assertEquals(1 - before, store.getRecord(1)[0]);
            store.closeRecordStore();
        }
    }

    private static void select(MainGameCanvas game, int item) {
        while (game.menu.getSelected() != item) {
            game.keyPressed(Phone.DOWN);
        }
        assertTrue(item == game.menu.getSelected());
    }
}
