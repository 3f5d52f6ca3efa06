/*
 * Plays level one through Phone and real key presses: its load, walking with the camera, jumping,
 * a solid crate, weapon damage per enemy kind, an enemy's hit and the first-meeting dialog. The
 * game loop runs frames on its own thread, so tests poll the static game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aNewGameLoadsLevelOneAndPlays() {
        MainGameCanvas game = Phone.newGame();
        assertEquals(100, MainGameCanvas.mapWidth);
        assertNotNull(game.tileImages);
        assertEquals(8, MainGameCanvas.actorCount);
        // Slots 1 to 7 carry kinds 1 to 7 in order.
        for (int kind = 1; kind <= 7; kind++) {
            assertEquals(kind, MainGameCanvas.actors[kind].kind);
        }
        assertEquals(100, MainGameCanvas.player.health);
        Phone.waitFor("her standing", () -> MainGameCanvas.player.state == 0);
        // Standing, she rests on the ground at y 160.
        assertEquals(160, MainGameCanvas.player.worldY);
    }

    @Test
    public void walkingRightMovesHerAndScrollsTheMap() {
        MainGameCanvas game = Phone.newGame();
        game.maxHitReached = 5;
        Sprite player = MainGameCanvas.player;
        int startX = player.worldX;
        game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the map to scroll", () -> MainGameCanvas.cameraX < 0);
        game.keyReleased(Phone.RIGHT);
        assertTrue(player.worldX > startX);
        // Her screen x is her world x plus the camera offset, within 8 pixels: at x 400 with
        // camera -300 she would be drawn near 100.
        assertEquals(player.worldX + MainGameCanvas.cameraX, player.screenX, 8);
    }

    @Test
    public void aJumpRisesAndLands() {
        MainGameCanvas game = Phone.newGame();
        Sprite player = MainGameCanvas.player;
        Phone.waitFor("her standing", () -> player.state == 0);
        game.keyPressed(Phone.UP);
        // The jump peaks exactly jumpHeight above 160 and lands back on 160 in state 0.
        Phone.waitFor("her at the top", () -> player.worldY == 160 - player.jumpHeight);
        Phone.waitFor("her landing", () -> player.state == 0 && player.worldY == 160);
    }

    @Test
    public void solidCellsStopHer() {
        MainGameCanvas game = Phone.newGame();
        game.maxHitReached = 5;
        Sprite player = Phone.arena();
        // The crate is cell 20 of row 11: x 320 to 335.
        MainGameCanvas.cameraX = -200;
        player.worldX = 280;
        game.keyPressed(Phone.RIGHT);
        Phone.frames(15);
        game.keyReleased(Phone.RIGHT);
        // The crate stops her with her box's right edge one pixel short of x 320, so worldX + boxX
        // + boxWidth = 319.
        assertEquals(320 - 1 - player.boxX - player.boxWidth, player.worldX);
    }

    @Test
    public void weaponsHurtEnemiesByTheRules() {
        MainGameCanvas game = Phone.newGame();
        game.maxHitReached = 7;
        Phone.arena();
        // Damage depends on weapon and kind: the slap takes 10 from kind 1 and nothing from kind
        // 3, which the hip hurts for 15.
        assertEquals("slap on kind 1", 10, strike(game, 0, 1));
        assertEquals("slap on kind 3", 0, strike(game, 0, 3));
        assertEquals("hip on kind 3", 15, strike(game, 1, 3));
        assertEquals("kiss on kind 5", 30, strike(game, 2, 5));
        MainGameCanvas.hammerCount = 2;
        assertEquals("bag on kind 7", 40, strike(game, 3, 7));
        MainGameCanvas.sprayCount = 2;
        assertEquals("spray on kind 7", 60, strike(game, 4, 7));
        // Weapons 3 and 4 each spend one of their stock: hammerCount and sprayCount fall from 2 to
        // 1.
        assertEquals(1, MainGameCanvas.hammerCount);
        assertEquals(1, MainGameCanvas.sprayCount);
    }

    /** Puts the enemy in front of her, attacks once with the weapon and gives the health it lost. */
    private static int strike(MainGameCanvas game, int weapon, int kind) {
        Sprite player = MainGameCanvas.player;
        Sprite enemy = Phone.enemy(kind);
        // attackRate 0, against the 99 used to draw attacks, is set so only her blow changes the
        // health measured.
        enemy.attackRate = 0;
        enemy.worldX = player.worldX + 30;
        Phone.waitFor("her standing", () -> player.state == 0);
        while (MainGameCanvas.weaponIndex != weapon) {
            game.keyPressed(Phone.DOWN);
        }
        int health = enemy.health;
        game.keyPressed(Phone.FIRE);
        // Fire puts her in attack state 4 at once; three frames after it ends let the damage
        // settle before the enemy is sent back to 1500.
        assertEquals(4, player.state);
        Phone.waitFor("the attack to end", () -> player.state != 4);
        Phone.frames(3);
        enemy.worldX = 1500;
        return health - enemy.health;
    }

    @Test
    public void anEnemysHitHurtsHerAndMakesHerBlink() {
        MainGameCanvas game = Phone.newGame();
        game.maxHitReached = 5;
        Sprite player = Phone.arena();
        MainGameCanvas.policeImage = null; // no police to take the attacker away
        Sprite enemy = Phone.enemy(1);
        enemy.attackRate = 99;
        enemy.worldX = player.worldX + 30;
        Phone.waitFor("a hit", () -> player.health < 100);
        // A hit takes hitDamage plus hitRange from her 100 health and starts hitCooldown.
        assertEquals(100 - enemy.hitDamage - enemy.hitRange, player.health);
        assertTrue(MainGameCanvas.hitCooldown > 0);
        // During the cooldown she blinks, seen as visible turning false.
        Phone.waitFor("her blinking", () -> !player.visible);
        enemy.worldX = 1500;
    }

    @Test
    public void theFirstMeetingDialogHoldsInputUntilTheLeftSoftKey() {
        MainGameCanvas game = Phone.newGame();
        Sprite player = Phone.arena();
        Phone.enemy(1).worldX = player.worldX + 60;
        // Kind 1 brought 60 pixels from her opens its first-meeting dialog, which sets
        // interactionLock and raises maxHitReached to 1.
        Phone.waitFor("the dialog", () -> MainGameCanvas.interactionLock);
        assertEquals(1, game.maxHitReached);
        int x = player.worldX;
        game.keyPressed(Phone.RIGHT);
        game.keyPressed(Phone.FIRE);
        Phone.frames(3);
        // While locked, right and fire do nothing: after three frames she has not moved.
        assertEquals(x, player.worldX);
        assertTrue(MainGameCanvas.interactionLock);
        game.keyPressed(Phone.SOFT_LEFT);
        assertFalse(MainGameCanvas.interactionLock);
        assertEquals(11, MainGameCanvas.gameState);
    }
}
