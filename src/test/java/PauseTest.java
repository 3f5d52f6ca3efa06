/*
 * Works the pause menu opened from play by the left soft key: resume, save, sound and quit, and
 * checks that a save comes back through continue. Items are chosen by pressing down until
 * popupMenu selects them, then fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest {

    @Test
    public void thePauseMenusItemsAndItsClosingKey() throws Exception {
        MainGameCanvas game = Phone.newGame();
        openMenu(game);
        game.keyPressed(Phone.SOFT_LEFT);
        assertEquals("the left soft key closes it", 11, MainGameCanvas.gameState);

        choose(game, 0);
        assertEquals("返回游戏 resumes", 11, MainGameCanvas.gameState);

        choose(game, 1);
        // Saving shows state 107 for a while before play resumes and leaves one record in store
        // "Ss".
        assertEquals("保存游戏 shows 保存成功", 107, MainGameCanvas.gameState);
        Phone.waitFor("play again", () -> MainGameCanvas.gameState == 11);
        RecordStore store = RecordStore.openRecordStore("Ss", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        byte sound = MainGameCanvas.settingsData[0];
        choose(game, 2);
        assertNotEquals(sound, MainGameCanvas.settingsData[0]);
        // The sound byte flips and the label follows: with sound 0 before, it becomes 1 and the
        // item reads pauseMenuItems[2] + onOffLabels[1].
        assertEquals(MainGameCanvas.pauseMenuItems[2] + MainGameCanvas.onOffLabels[1 - sound], game.popupMenu.labels[2]);
        // The sound item leaves the menu open, so it is closed here; otherwise openMenu's left
        // soft key would close it and its check for state 18 would fail.
        game.keyPressed(Phone.SOFT_LEFT);

        choose(game, 3);
        assertEquals("退出游戏 returns to the title", 101, MainGameCanvas.gameState);
        Phone.newGame();
        assertEquals(8, MainGameCanvas.actorCount);
    }

    @Test
    public void aSaveIsRestoredByContinue() {
        MainGameCanvas game = Phone.newGame();
        Sprite player = Phone.arena();
        player.health = 70;
        MainGameCanvas.weaponIndex = 1;
        MainGameCanvas.sprayCount = 2;
        MainGameCanvas.hammerCount = 3;
        MainGameCanvas.cookieCount = 1;
        game.maxHitReached = 3;
        ScriptVariable met = new ScriptVariable();
        met.name = "met";
        met.value = 4;
        // The script variables are static and saved with the rest, so one added here comes back
        // after continue.
        MainGameCanvas.variables.addElement(met);
        choose(game, 1);
        Phone.waitFor("play again", () -> MainGameCanvas.gameState == 11);
        choose(game, 3);

        game = Phone.play(1);
        player = MainGameCanvas.player;
        // x 400 and camera -300 are where Phone.arena put her before the save.
        assertEquals(400, player.worldX);
        assertEquals(-300, MainGameCanvas.cameraX);
        assertEquals(70, player.health);
        assertEquals(1, MainGameCanvas.weaponIndex);
        assertEquals(2, MainGameCanvas.sprayCount);
        assertEquals(3, MainGameCanvas.hammerCount);
        assertEquals(1, MainGameCanvas.cookieCount);
        assertEquals(3, game.maxHitReached);
        met = (ScriptVariable) MainGameCanvas.variables.elementAt(0);
        assertEquals("met", met.name);
        assertEquals(4, met.value);
        // Two of the eight actors are not restored: 8 - 2 = 6, and slot 1 now holds kind 3.
        assertEquals("the enemies of kinds 1 and 2 lay behind her", 6, MainGameCanvas.actorCount);
        assertEquals(3, MainGameCanvas.actors[1].kind);
    }

    @Test
    public void anInterruptionDuringPlayOpensThePauseMenu() {
        MainGameCanvas game = Phone.newGame();
        Form call = new Form("call");
        ActorManager.display.setCurrent(call);
        // Showing another screen and then the canvas again counts as an interruption and opens the
        // pause menu, state 18.
        Phone.waitFor("the interruption", () -> ActorManager.display.getCurrent() == call);
        ActorManager.display.setCurrent(game);
        Phone.waitFor("the pause menu", () -> MainGameCanvas.gameState == 18);
        // settle lets the event thread finish the pending show and paint before the key goes in.
        Phone.settle();
        game.keyPressed(Phone.SOFT_LEFT);
        assertEquals(11, MainGameCanvas.gameState);
    }

    private static void openMenu(MainGameCanvas game) {
        game.keyPressed(Phone.SOFT_LEFT);
        assertEquals(18, MainGameCanvas.gameState);
    }

    private static void choose(MainGameCanvas game, int item) {
        openMenu(game);
        while (game.popupMenu.getSelected() != item) {
            game.keyPressed(Phone.DOWN);
        }
        game.keyPressed(Phone.FIRE);
    }
}
