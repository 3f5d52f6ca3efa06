import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator with no window, once a test JVM, and waits on the
 * game's state. Keys are sent as the phone sends them.
 */
final class Phone {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22,
            STAR = 42, POUND = 35;

    private Phone() {
    }

    static MainGameCanvas start() {
        if (ActorManager.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ActorManager"});
            waitFor("the canvas", () -> ActorManager.instance != null);
        }
        waitFor("the title menu", () -> MainGameCanvas.gameState == 101);
        return ActorManager.instance;
    }

    /** From the title menu, picks item (0 new game, 1 continue) and waits for play. */
    static MainGameCanvas play(int item) {
        MainGameCanvas game = start();
        while (game.menu.getSelected() != item) {
            game.keyPressed(DOWN);
        }
        game.keyPressed(FIRE);
        waitFor("play", () -> MainGameCanvas.gameState == 11 && !BaseCanvas.effectsEnabled);
        return game;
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
