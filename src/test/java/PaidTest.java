/*
 * Takes the paid branch of the revive, unlock and hand-game restart prompts, each by a Star press,
 * with the message connection accepting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The paid paths, with the SMS stand-in set by the test to accept. */
public class PaidTest {

    @Before
    public void acceptMessages() {
        // Accepting makes Star's payment succeed, so each prompt takes its paid branch.
        org.microemu.cldc.sms.Connection.accepting = true;
    }

    @Test
    public void paidReviveRestoresHerHealthAndPlay() {
        MainGameCanvas game = Phone.newGame();
        Phone.stepOnSpike(10);
        Phone.waitFor("the revive prompt", () -> MainGameCanvas.gameState == 70);
        game.keyPressed(Phone.STAR);
        assertEquals(11, MainGameCanvas.gameState);
        assertEquals(100, MainGameCanvas.player.health);
    }

    @Test
    public void paidUnlockStoresTheFlagAndLoadsLevelTwo() throws Exception {
        MainGameCanvas game = Phone.newGame();
        Phone.walkIntoGate(game);
        game.keyPressed(Phone.STAR);
        assertEquals(1, MainGameCanvas.levelUnlocks[1]);
        RecordStore store = RecordStore.openRecordStore("BGM", false);
        // The unlock is also written to record store "BGM": byte 1 of record 1 holds level 2's
        // flag, 1.
        assertEquals(1, store.getRecord(1)[1]);
        store.closeRecordStore();
        // Level 2 loads over later frames; it is ready once map 2 is in play with no loading
        // screen, and it is 20 cells wide against level one's 100.
        Phone.waitFor("level 2", () -> game.mapIndex == 2 && MainGameCanvas.gameState == 11 && !BaseCanvas.loadingShown);
        assertEquals(20, MainGameCanvas.mapWidth);
    }

    @Test
    public void paidRestartOfTheHandGameGivesBackLivesAndHelpers() {
        MainGameCanvas game = Phone.newGame();
        Phone.loseTheHandGame(game);
        game.keyPressed(Phone.STAR);
        assertEquals(11, MainGameCanvas.gameState);
        assertEquals(3, game.lifeCount);
        assertEquals(3, game.helperCount);
        // pauseFlag still true shows the hand game goes on after the restart.
        assertTrue(MainGameCanvas.pauseFlag);
    }
}
