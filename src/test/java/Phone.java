import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator with no window, once a test JVM, and waits on the
 * game's state. Keys are sent as the phone sends them.
 */
final class Phone {
    static final int UP = 1, RIGHT = 5, DOWN = 6, FIRE = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22,
            STAR = 42, POUND = 35;

    private Phone() {
    }

    static MainGameCanvas start() {
        launch();
        waitFor("the title menu", () -> MainGameCanvas.gameState == 101);
        return ActorManager.instance;
    }

    private static MainGameCanvas launch() {
        if (ActorManager.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ActorManager"});
            waitFor("the canvas", () -> ActorManager.instance != null);
        }
        return ActorManager.instance;
    }

    /** From the title menu, picks item (0 new game, 1 continue) and waits for play. */
    static MainGameCanvas play(int item) {
        MainGameCanvas game = start();
        while (game.menu.getSelected() != item) {
            game.keyPressed(DOWN);
        }
        game.keyPressed(FIRE);
        waitFor("play", () -> MainGameCanvas.gameState == 11 && !BaseCanvas.loadingShown);
        waitFor("the level's script to end", () -> MainGameCanvas.loadState == 5);
        frames(2); // the frame that ran the script's last line finishes too
        return game;
    }

    /**
     * A new game from the title menu; a running level is left first through the pause menu.
     */
    static MainGameCanvas newGame() {
        MainGameCanvas game = launch();
        if (MainGameCanvas.gameState == 11) {
            // The hand game opens the menu with the right soft key.
            game.keyPressed(MainGameCanvas.pauseFlag ? SOFT_RIGHT : SOFT_LEFT);
            waitFor("the pause menu", () -> MainGameCanvas.gameState == 18);
            while (game.popupMenu.getSelected() != 3) {
                game.keyPressed(DOWN);
            }
            game.keyPressed(FIRE);
        }
        return play(0);
    }

    /**
     * Moves her right of the spike (which fells every enemy on screen to its left), with the
     * camera after her, and sends every enemy far to the right; tests bring back the ones they
     * need.
     */
    static Sprite arena() {
        MainGameCanvas.cameraX = -300;
        MainGameCanvas.player.worldX = 400;
        for (int i = 1; i < MainGameCanvas.actorCount; i++) {
            MainGameCanvas.actors[i].worldX = 1500;
        }
        waitFor("her standing", () -> MainGameCanvas.player.state == 0);
        return MainGameCanvas.player;
    }

    /** Puts her on the spike near the start of level 1 with the given health. */
    static void stepOnSpike(int health) {
        arena();
        MainGameCanvas.player.health = health;
        MainGameCanvas.cameraX = -60;
        MainGameCanvas.player.worldX = 150;
    }

    /** Walks her right into the gate cell of level 1 (cell 74 of row 11). */
    static void walkIntoGate(MainGameCanvas game) {
        arena();
        MainGameCanvas.cameraX = -1050;
        MainGameCanvas.player.worldX = 1150;
        game.keyPressed(RIGHT);
        waitFor("the unlock prompt", () -> MainGameCanvas.gameState == 71);
        game.keyReleased(RIGHT);
    }

    /** Brings the drinker to her, waits through his dialog to the rules and starts the hand game. */
    static Sprite startHandGame(MainGameCanvas game) {
        Sprite drinker = enemy(6);
        drinker.worldX = arena().worldX + 40;
        waitFor("the hand game's rules", () -> game.menuOpen);
        game.keyPressed(STAR);
        assertTrue(MainGameCanvas.pauseFlag);
        return drinker;
    }

    /** Starts the hand game with one life and loses rounds until the restart prompt. */
    static void loseTheHandGame(MainGameCanvas game) {
        startHandGame(game);
        game.helperCount = 100;
        game.lifeCount = 1;
        playHandsUntilAnEnd(game);
        game.keyPressed(FIRE);
        assertEquals(72, MainGameCanvas.gameState);
    }

    /**
     * Plays rounds of the hand game, a different hand each, until the helpers or the lives are
     * gone, checking each round's result and cost. Leaves the last result showing.
     */
    static void playHandsUntilAnEnd(MainGameCanvas game) {
        for (int round = 0; game.helperCount > 0 && game.lifeCount > 0; round++) {
            assertTrue("the hand game ends", round < 500);
            if (round > 0) {
                game.keyPressed(FIRE);
            }
            game.keyPressed(round % 2 == 0 ? DOWN : UP);
            int helpers = game.helperCount;
            int lives = game.lifeCount;
            game.keyPressed(FIRE);
            int mine = game.menuCursor;
            int his = game.rpsComputerChoice;
            int result = mine == his ? 1 : (mine - his == 1 || mine - his == -2) ? 2 : 0;
            assertEquals(result, game.rpsResult);
            assertEquals(helpers - (result == 0 ? 1 : 0), game.helperCount);
            assertEquals(lives - (result == 2 ? 1 : 0), game.lifeCount);
            waitFor("the round's result", () -> game.rpsAnimOffset <= 0);
        }
    }

    /** The enemy of that kind in the running level. */
    static Sprite enemy(int kind) {
        for (int i = 1; i < MainGameCanvas.actorCount; i++) {
            if (MainGameCanvas.actors[i].kind == kind) {
                return MainGameCanvas.actors[i];
            }
        }
        throw new AssertionError("no enemy of kind " + kind);
    }

    /** Waits until the phone's event thread has handled what is queued (shows, hides, paints). */
    static void settle() {
        boolean[] done = new boolean[1];
        ActorManager.display.callSerially(() -> done[0] = true);
        waitFor("the phone's events", () -> done[0]);
    }

    /** Waits for about n frames of the game loop. */
    static void frames(int n) {
        int end = MainGameCanvas.frameCounter + n;
        waitFor(n + " frames", () -> MainGameCanvas.frameCounter >= end);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
