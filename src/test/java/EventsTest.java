/*
 * Drives level events with the Phone helpers and real key presses: the hand game, the dog, the
 * police, the spike, the boss, and the revive, restart and unlock prompts. The game loop runs on
 * its own thread, so each check after a key either reads state that keyPressed changed at once or
 * polls with Phone.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventsTest {

    @Test
    public void theHandGameEndsWithHisLineWhenHisHelpersAreGone() {
        MainGameCanvas game = Phone.newGame();
        Sprite drinker = Phone.startHandGame(game);
        // With one helper and a hundred lives the helpers run out first; a round with result 0
        // costs a helper and one with result 2 costs a life.
        game.helperCount = 1;
        game.lifeCount = 100;
        Phone.playHandsUntilAnEnd(game);
        assertEquals(0, game.helperCount);
        // pauseFlag was set when the hand game began and is false once fire clears the last result
        // and the game ends.
        game.keyPressed(Phone.FIRE);
        assertFalse(MainGameCanvas.pauseFlag);
        Phone.waitFor("the drinker to fall", () -> drinker.state == 9);
        assertEquals(0, drinker.health);
    }

    @Test
    public void losingEveryHandBringsTheRestartPromptThenGameOver() {
        MainGameCanvas game = Phone.newGame();
        Phone.loseTheHandGame(game);
        // Star asks to pay for a restart; only PaidTest makes the message connection accept, and
        // here state 72 is expected to remain.
        game.keyPressed(Phone.STAR);
        assertEquals("unpaid, the prompt stays", 72, MainGameCanvas.gameState);
        giveUpToGameOverThenTheTitle(game);
    }

    @Test
    public void theDogComesForACookieAndChasesTheEnemiesAway() {
        MainGameCanvas game = Phone.newGame();
        // 7 is the highest kind; the dialog test in PlayTest sees maxHitReached reach 1 on meeting
        // kind 1, so 7 keeps meeting dialogs from holding input.
        game.maxHitReached = 7;
        Sprite player = Phone.arena();
        MainGameCanvas.cookieCount = 1;
        // Walking right with one cookie brings the dog, weapon 5, and spends the cookie.
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the dog", () -> MainGameCanvas.weaponIndex == 5);
        game.keyReleased(Phone.RIGHT);
        assertEquals(0, MainGameCanvas.cookieCount);
        Phone.waitFor("her standing", () -> player.state == 0);
        MainGameCanvas.policeImage = null; // no police to take the enemy first
        Sprite enemy = Phone.enemy(2);
        enemy.worldX = player.worldX + 30;
        game.keyPressed(Phone.FIRE);
        // keyPressed sets dogRunning at once; the bite, the enemy leaving with health -1 and the
        // dog going then come over later frames, ending on weapon 0.
        assertTrue(game.dogRunning);
        Phone.waitFor("the dog's bite", () -> game.dogStruck);
        Phone.waitFor("the enemy to leave", () -> enemy.health == -1 && !enemy.visible);
        Phone.waitFor("the dog to go", () -> !game.dogStruck);
        assertEquals(0, MainGameCanvas.weaponIndex);
    }

    @Test
    public void thePoliceTakeAnAttackerAway() {
        MainGameCanvas game = Phone.newGame();
        game.maxHitReached = 7;
        Sprite enemy = Phone.enemy(4);
        enemy.worldX = Phone.arena().worldX + 30;
        // attackRate 99 draws an attack; the police then focus on him, arrest him out of sight and
        // drive off.
        enemy.attackRate = 99;
        Phone.waitFor("the police", () -> MainGameCanvas.policeActive);
        assertSame(enemy, game.focusedActor);
        Phone.waitFor("the arrest", () -> !enemy.visible);
        Phone.waitFor("the police to drive off", () -> !MainGameCanvas.policeActive);
        assertFalse(enemy.visible);
    }

    @Test
    public void aSpikeHurtsHerAndPushesHerBack() {
        Phone.newGame();
        Phone.stepOnSpike(100);
        Phone.waitFor("the spike", () -> MainGameCanvas.player.health == 90);
        // The spike costs 10 health and pushes her 30 pixels left while the camera follows by 30:
        // x 150 to 120 and camera -60 to -30, so her screen x stays 150 - 60 = 90.
        assertEquals(120, MainGameCanvas.player.worldX);
        assertEquals(-30, MainGameCanvas.cameraX);
        assertTrue(MainGameCanvas.hitCooldown > 0);
    }

    @Test
    public void theBossFallsToVictoryAndAKeyAfterThreeSecondsReturnsToTheTitle() {
        MainGameCanvas game = Phone.newGame();
        game.maxHitReached = 7;
        Sprite player = Phone.arena();
        Sprite boss = Phone.enemy(7);
        // Health 5 and the slap, weapon 0, keep the fight short; each try puts the boss 30 pixels
        // ahead again, for at most 20 tries.
        boss.health = 5;
        MainGameCanvas.weaponIndex = 0;
        for (int tries = 0; MainGameCanvas.gameState != 103; tries++) {
            assertTrue("the boss falls", tries < 20);
            Phone.waitFor("her standing", () -> player.state == 0 && boss.visible || MainGameCanvas.gameState == 103);
            boss.worldX = player.worldX + 30;
            game.keyPressed(Phone.FIRE);
            Phone.waitFor("the slap", () -> player.state != 4 || MainGameCanvas.gameState == 103);
            Phone.frames(2);
        }
        assertNotNull(MainGameCanvas.victoryImage);
        game.keyPressed(Phone.FIRE);
        // Only a key pressed over three seconds after victoryTime leaves victory for the title
        // menu, state 101.
        assertEquals("keys wait three seconds", 103, MainGameCanvas.gameState);
        Phone.waitFor("three seconds", () -> System.currentTimeMillis() - MainGameCanvas.victoryTime > 3000L);
        game.keyPressed(Phone.FIRE);
        assertEquals(101, MainGameCanvas.gameState);
    }

    @Test
    public void deathBringsTheRevivePromptWhichStaysUnpaidThenGameOver() {
        MainGameCanvas game = Phone.newGame();
        // The spike's 10 damage takes her from 10 health to 0, which opens the revive prompt.
        Phone.stepOnSpike(10);
        Phone.waitFor("the revive prompt", () -> MainGameCanvas.gameState == 70);
        game.keyPressed(Phone.STAR);
        assertEquals("unpaid, the prompt stays", 70, MainGameCanvas.gameState);
        giveUpToGameOverThenTheTitle(game);
    }

    @Test
    public void deathAsThePoliceComeStillLeavesThePromptToGameOver() {
        MainGameCanvas game = Phone.newGame();
        game.maxHitReached = 7;
        Sprite enemy = Phone.enemy(4);
        enemy.worldX = Phone.arena().worldX + 30;
        // Health 1 lets his first blow end her, so the revive prompt opens while policeActive is
        // still true.
        MainGameCanvas.player.health = 1;
        game.arrestCount = -1; // the police come on his first attack, whose blow still lands
        enemy.attackRate = 99;
        Phone.waitFor("the revive prompt", () -> MainGameCanvas.gameState == 70);
        assertTrue(MainGameCanvas.policeActive);
        giveUpToGameOverThenTheTitle(game);
    }

    /** '#' at a prompt gives up: the game-over screen, where a key returns to the title menu. */
    private static void giveUpToGameOverThenTheTitle(MainGameCanvas game) {
        game.keyPressed(Phone.POUND);
        assertEquals(102, MainGameCanvas.gameState);
        Phone.waitFor("the game-over picture", () -> game.fadeY >= 0);
        game.keyPressed(Phone.FIRE);
        assertEquals(101, MainGameCanvas.gameState);
    }

    @Test
    public void theGateToTheLockedLevelAsksToUnlockAndPoundGoesBack() {
        MainGameCanvas game = Phone.newGame();
        Phone.walkIntoGate(game);
        game.keyPressed(Phone.STAR);
        assertEquals("unpaid, the prompt stays", 71, MainGameCanvas.gameState);
        // Level 2's flag stays -1 until paid for; PaidTest sees it become 1.
        assertEquals(-1, MainGameCanvas.levelUnlocks[1]);
        game.keyPressed(Phone.POUND);
        assertEquals(11, MainGameCanvas.gameState);
        assertEquals(1, game.mapIndex);
    }
}
