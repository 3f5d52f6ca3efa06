/*
 * Chooses the last title item, 5, to quit: the state becomes -1 at once and the MIDlet ends, with
 * the game loop either stopped or left at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quitEndsTheMidlet() {
        MainGameCanvas game = Phone.start();
        ActorManager midlet = ActorManager.midlet;
        while (game.menu.getSelected() != 5) {
            game.keyPressed(Phone.DOWN);
        }
        game.keyPressed(Phone.FIRE);
        assertEquals(-1, MainGameCanvas.gameState);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(game.running && MainGameCanvas.gameState != -1);
    }
}
