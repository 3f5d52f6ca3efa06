/*
 * Picks continue on the title menu and expects what a new game gives: map 1, eight actors and full
 * health.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueWithNoSaveStartsANewGame() {
        MainGameCanvas game = Phone.play(1);
        assertEquals(1, game.mapIndex);
        assertEquals(8, MainGameCanvas.actorCount);
        assertEquals(100, MainGameCanvas.player.health);
    }
}
