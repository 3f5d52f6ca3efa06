/*
 * Runs the whole game on one canvas. A thread started by the constructor ticks every frameDelay
 * ms: it runs at most one line of the level script, updates the player and the on-screen enemies
 * while gameState is 11, and repaints. paint both draws and advances most effects (kiss, spray,
 * dog, police, billboard, spikes), so many timers here count painted frames, not ticks. keyPressed
 * only changes gameState and flags that run and paint then read. Levels are built by text scripts
 * whose one-character commands open resource packs, load the tile map and place layers and actors.
 * Settings, level unlocks and the single save slot live in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Extends BaseCanvas, which supplies the held-key flags, loadingShown, mirrorFlag, splitImage and
 * drawColorRect used below. The canvas is its own Runnable: run calls serviceRepaints each tick,
 * so one update and one paint alternate, and both read the same static fields.
 */
public final class MainGameCanvas extends BaseCanvas implements Runnable {
	/**
	 * Two text pages: the first holds the story and the key guide, the second the version and
	 * credit lines.
	 */
	static final String aboutTexts[] = {
		"    《色狼寻美录》是一款全新题材，极富创意的动作游戏。游戏中以一美女为主人公，一路上有各种各样的色徒想占美女的便宜，美女会脱离魔手吗？飞吻、走光、圆臀功等女人独门绝技，挎包、喷雾等道具的加入，以及游戏中穿插的意外事件，会叫你大开眼界。绝妙的游戏创意，会给你独一无二的游戏感受。   \n\n       - 按键说明 -\n上方向键(2键)：跳跃\n左方向键(4键)：向左行走，双击向左跑\n右方向键(6键)：向右行走，双击向右跑\n下方向键(8键)：切换攻击方式\nOK键(5键)：攻击\n飞吻攻击有间隔时间\n左软键：确定、打开游戏菜单\n右软键：返回\n\n",
            "版本号：1.0.0\n示例游戏工作室\nSTUDIO2008版权所有\n公司网址：\nwww.game.example\n\n",
        };

	/**
	 * Title menu labels. The index chosen in keyPressed state 101 picks the action: 0 new game, 1
	 * continue, 2 sound toggle, 3 help, 4 about, 5 exit. Item 2 ends in spaces so that paint can
	 * draw the on or off label 40 px after the start of the item text.
	 */
	static final String[] mainMenuItems = { "开始游戏",  "继续游戏", "声音:    ","游戏帮助", "关于游戏", "退出游戏" };

	/**
	 * Indexed by settingsData[0]: 0 gives the off label and 1 the on label.
	 */
	static final String[] onOffLabels  = { "关", "开" };

	/**
	 * Pause popup labels, in the order onMenuAction acts on them: 0 resume, 1 save, 2 sound, 3
	 * quit to title. showMenu works on a copy, so updateSoundLabel can append the on or off label
	 * to item 2.
	 */
	static final String[] pauseMenuItems ={ "返回游戏",  "保存游戏", "声音：", "退出游戏"  };

	/**
	 * Speech for first meetings. paint shows row kind - 1 for enemy kinds 1 to 5, row 5 (four
	 * lines in two panels) for the kind 6 drinking-game actor, and row 6 for the kind 7 boss.
	 */
	static final String[][] dialogLines ={
		{ "哦，一个小色鬼，", "太容易了" },
		{ "真讨厌，大胖子，", "飞吻和扇耳光有效" },
		{ "啊，臭流氓，", "看来要用圆臀功了" },
		{ "又过来一个，", "看来很好解决啊" },
		{ "这个色徒太胖了吧，", "看来飞吻会比较好使" },
		{ "小妮，陪我喝口酒，", "我就叫你过去", "好吧，", "你要赢我才行啊" },
		{ "小妮，我等你半天了，", "怎么才来啊，想死我了" },
	};

	/**
	 * Bubble text over an enemy that shrugged off or dodged an attack: entry 0 when hitWeapon is
	 * 0, entry 1 for any other weapon.
	 */
	static final String[] tauntLines = {
		"太舒服了", "看到我的厉害了吧" };

	/**
	 * Screen and mode: 100 splash, 101 title menu, 13 loading, 99 just after a start from the
	 * title, 11 playing, 18 pause popup, 107 saved notice, 70 revive prompt, 71 level unlock
	 * prompt, 72 drinking-game restart prompt, 102 game over, 103 victory, and -1 to stop the
	 * loop.
	 */
	static byte gameState;
	
	/**
	 * Font.getFont(0, 1, size) asks for the system face in bold. Both fonts are shared by every
	 * text drawn here.
	 */
	static final Font smallFont = Font.getFont(0, 1, Font.SIZE_SMALL);

	static final Font largeFont = Font.getFont(0, 1, Font.SIZE_LARGE);

	private Thread gameThread;

	/**
	 * Target milliseconds per tick. The constructor sets 75, which is about 13 ticks per second.
	 */
	public static int frameDelay;

	/**
	 * Pack used for level assets. It is replaced several times: ma.pak in the constructor, oe.pak
	 * once the title shows, the level pack through openPack, and ma.pak again in returnToTitle.
	 */
	static ResourceLoader mainPak;

	/**
	 * Pack that stays open. It serves as the fallback for scripts and tile images, and as the
	 * source of the police and spike images.
	 */
	static ResourceLoader commonPak;

	/**
	 * Assigned only around the AudioPlayer constructions on splash frame 6 and released right
	 * after them.
	 */
	static ResourceLoader musicPak;

	/**
	 * Set to 176 by 204 in the constructor. All layout below uses these values, except the title
	 * screen, which also uses the canvas height.
	 */
	public static int screenWidth; 

	public static int screenHeight;
	
	/**
	 * Shared generator. nextInt() can be negative, so a test such as nextInt() % 4 == 0 passes
	 * about one call in four, and Math.abs is applied wherever a non-negative index is needed.
	 */
	static Random random = new Random();

	static Image titleImage;

	static Image logoImage;

	/**
	 * Nine 32 by 32 pieces cut from rect2.png. drawPanel uses pieces 0, 2, 6 and 8 as corners, 1
	 * and 7 as the top and bottom edges, and 3 and 5 as the sides.
	 */
	static Image[] frameImages;

	/**
	 * One player frame chosen by pickLoadingImage. The loading screen reveals it from the top down
	 * as the script advances, and finishLoad releases it.
	 */
	static Image loadingImage;

	/**
	 * 35 by 29 frames of the level dog, from script command '`'. Null means there is no dog. They
	 * are nulled after the dog's run, so each load gives one dog run.
	 */
	static Image[] dogFrames;

	static Image bearImage;

	static Image victoryImage;

	static Image policeImage;

	static Image policeImageAlt;

	static Image headImage;

	static Image boneImage;

	/**
	 * Cells of the moving billboard, each 36 by 24. billboardImage is the object it drops, and
	 * billboardTextImage flashes for one frame where the drop ends.
	 */
	static Image[] billboardImages;

	static Image billboardImage;

	static Image billboardTextImage;

	static Image sideSignImage;

	static Image gameOverImageAlt;

	/**
	 * 17 by 15 frames shown above enemies while wordActive is set.
	 */
	static Image[] faceImages;

	static Image gameOverImage;

	static Image adImage;

	static Image packImage;

	/**
	 * 44 by 42 frames drawn for 2 s where the running dog struck.
	 */
	static Image[] hitImages;

	static Image sprayImage;

	static Image spikeImage;

	/**
	 * 9 by 27 frames of the bobbing part of each spike hazard, indexed through oscillationTable.
	 */
	static Image[] spikeImages;

	static Image returnImage;

	static Image lifeIcon;

	/**
	 * Drinking-game images: 40 by 40 hands, and 63 by 59 result texts indexed by rpsResult. They
	 * load on the first instruction frame and are freed once pauseFlag clears.
	 */
	static Image[] rpsImages;

	static Image[] rpsTextImages;

	static Image[] kissImages;

	static Image[] fogImages;

	/**
	 * Title menu grid. It is set to null when a game starts, so it exists only in state 101.
	 */
	ItemGrid menu;

	/**
	 * Two bytes mirrored from record 1 of store ST. Byte 0 is the sound flag, 1 on and 0 off.
	 */
	static byte[] settingsData = new byte[2];

	/**
	 * Counts play ticks in run state 11. Enemy attack timing and the every-10th-tick turn-around
	 * take it modulo.
	 */
	int tickCounter;

	/**
	 * Background scheme 0 to 3, picked by script command 'H' and kept in the save. paint fills the
	 * sky colour from it.
	 */
	int stage= 0;

	/**
	 * Only one dropped item exists at a time, and a new drop overwrites its position and kind. Its
	 * x is in world pixels and its y in screen pixels.
	 */
	static boolean itemDropped= false;

	static int itemX;

	static int itemY;

	/**
	 * 0 cookie, 1 handbag (adds to hammerCount), 2 spray (adds to sprayCount).
	 */
	static int itemKind;

	/**
	 * Selected attack 0 to 5. The HUD shows them as slap, hip attack, flying kiss, handbag with
	 * its uses, spray with its uses, and puppy attack. The starting value is the flying kiss.
	 */
	static int weaponIndex= 2;

	/**
	 * Copy of weaponIndex taken when an attack starts. hitTest reads it while the player is in
	 * state 4.
	 */
	static int attackMode;

	/**
	 * True while the flying kiss travels. paint moves it for four frames and hands it to hitTest.
	 */
	static boolean kissActive= false;

	/**
	 * True while the spray cloud animates, for two painted frames.
	 */
	static boolean spitActive= false;

	static int kissAnimStep= 0;

	static int hitAnimStep= 0;

	/**
	 * Time of the last kiss. It drives the 3000 ms kiss cooldown and the HUD cooldown bar.
	 */
	long weaponUseTime= 0L;

	/**
	 * Set when the boss dies. Victory state 103 ignores keys until 3 s after it.
	 */
	static long victoryTime= 0L;

	boolean choosingHand= true;

	/**
	 * Highlighted hand in the drinking game, 0 to 2.
	 */
	int menuCursor= 0;

	/**
	 * Opponent's hand, 0 to 2, drawn by applyRpsResult.
	 */
	int rpsComputerChoice;

	/**
	 * Round outcome and index into rpsTextImages: 0 costs the opponent a round (helperCount), 2
	 * costs the player one (lifeCount), 1 costs nobody.
	 */
	byte rpsResult;

	/**
	 * Slide offset of the two hands after a throw. It starts at 20 and paint lowers it by 5 per
	 * frame. The result shows and keys are taken only once it reaches 0.
	 */
	int rpsAnimOffset;

	/**
	 * Player's rounds left in the drinking game. Starting the game refills it to 3, and at 0 the
	 * next key leads to prompt 72.
	 */
	byte lifeCount= 3;

	/**
	 * Opponent's rounds, drawn as bear icons. At 0 the game ends and the kind 6 actor is put down.
	 * Only resetGameState and prompt 72 refill it; starting another game with '*' does not.
	 */
	byte helperCount= 3;

	/**
	 * True while the drinking game runs. It stops enemy updates, the billboard and the HUD.
	 */
	static boolean pauseFlag= false;

	/**
	 * Cursor for the stripes of the game-over cone. paint resets rectX, rectY and rectW before
	 * each draw.
	 */
	int rectX= 74;

	int rectY= 0;

	int rectW= 28;

	/**
	 * Passed to drawColorRect over the game-over picture. It starts at 0xFF000000, and state 102
	 * subtracts 0x11000000 per painted frame, so it reaches exactly 0 after 15 frames and the ad
	 * image appears.
	 */
	int fadeAlpha= -16777216;

	/**
	 * Jiggle counters for the hands. The one for menuCursor grows each painted frame, and its
	 * value mod 4 shifts that hand 0 to 3 px. All three reset on every key.
	 */
	int handAnim0= 0;

	int handAnim1= 0;

	int handAnim2= 0;

	int loadingImageIndex;

	/**
	 * Uses left for weapon 4 (spray). hammerCount below does the same for weapon 3 (handbag). A
	 * pickup adds 5, each use takes 1, and at 0 the selection falls back to weapon 0.
	 */
	static int sprayCount= 0;

	static int hammerCount= 0;

	/**
	 * False while an enemy stands within 3 px in front of a right-facing player. It blocks moves
	 * to the right only, and pressing left sets it again.
	 */
	static boolean canAct= true;

	/**
	 * True while the police drive across and take focusedActor away. keyPressed ignores input
	 * during that time.
	 */
	static boolean policeActive;

	/**
	 * Screen x of the police car. It is 250 at the start, so the car enters from past the right
	 * edge.
	 */
	int policeX;

	/**
	 * One-shot flags. They make paint stamp speechStart when the police reach the actor, and
	 * speechEnd when the speech ends.
	 */
	boolean policeSpeechPending= false;

	boolean policeSpeechPending2= false;

	long speechStart;

	long speechEnd;

	/**
	 * Vertical bob in steps of 5 px for the spike animation, indexed by animCounter % 6.
	 */
	public static byte[] oscillationTable= { 0, 1, 2, 2, 1, 0 };

	/**
	 * World x of the billboard. It starts at 1000 and wraps to 2000 once it has fully left on the
	 * left.
	 */
	int billboardX= 1000;

	/**
	 * True while the billboard's drop falls. checkHit also stays silent (no laugh) while it is
	 * set.
	 */
	static boolean blockCooldown= false;

	/**
	 * Makes the drop's splash image show for exactly one frame.
	 */
	boolean billboardShown= false;

	/**
	 * World x and screen y of the falling drop. Each frame x moves back 1 and y grows by 5.
	 */
	int arrowX;

	int arrowY;

	/**
	 * Cookies carried, which are spent to lure the dog. Enemies of kinds 1 and 2 drop cookies only
	 * while fewer than 2 are held.
	 */
	static int cookieCount;

	/**
	 * World x of the idle dog, from script command '`'.
	 */
	int dogX;

	boolean dogFollowing= false;

	/**
	 * Dog flag read from the save. finishLoad applies it, because loadMap clears dogFollowing
	 * while the saved script runs.
	 */
	boolean savedDogFollowing= false;

	boolean dogRunning= false;

	boolean dogStruck= false;

	/**
	 * Screen x of the running dog. It is 0 until a run starts, and the idle dog is drawn only
	 * while it is 0.
	 */
	int dogRunX= 0;

	/**
	 * True for 2 s after the player lands on an enemy. paint shows face frames over living enemies
	 * during that time.
	 */
	static boolean wordActive= false;

	/**
	 * Shown and real health read from the save. finishLoad applies them once the saved level is
	 * built.
	 */
	int savedDisplayHealth;

	int savedHealth;

	/**
	 * Map number from script command '3'. paint uses it to choose the first tile row drawn for
	 * each layer.
	 */
	int mapIndex= 0;

	/**
	 * True while the drinking-game instructions are shown. Movement keys are ignored, and '*'
	 * starts the game.
	 */
	boolean menuOpen= false;

	/**
	 * Highest enemy kind met so far in this game. Each higher kind triggers its intro dialog once,
	 * and the value 7 marks the boss dialog.
	 */
	int maxHitReached;

	/**
	 * Freezes player input and enemy updates while an intro dialog or the kind 6 dialog is shown.
	 */
	static boolean interactionLock;

	/**
	 * Time the boss was first sighted. Its dialog closes on its own 2 s later.
	 */
	long maxHitTime;

	/**
	 * Start of the kind 6 dialog, where 0 means not yet started. Only resetGameState clears it, so
	 * later meetings in the same game go straight to the instruction screen.
	 */
	long dialogStart;

	/**
	 * The taunt bubble shows for 1 s from hitBubbleTime over every living enemy on screen.
	 */
	static long hitBubbleTime;

	static boolean hitBubbleActive;

	/**
	 * A kiss returned by a dodging enemy. dodgeX is its starting screen x, 15 px left of that
	 * enemy.
	 */
	static boolean dodgeActive;

	static int dodgeX;

	int dodgeStep;

	/**
	 * Set for 1 s after a spray hit. Enemy updates stop during that time, and further spray hits
	 * do no damage.
	 */
	static boolean recentHitLock;

	static long recentHitTime;

	/**
	 * The boss's call for help, which happens at most once per game.
	 */
	boolean alarmActive;

	/**
	 * The boss's scream bubble shows for 1 s from screamTime. During it the boss moves in
	 * direction 5 instead of chasing.
	 */
	boolean screamActive;

	long screamTime;

	/**
	 * Weapon in use when the taunt bubble started. It selects which of tauntLines is shown.
	 */
	static int hitWeapon;

	/**
	 * Arrests so far. Each one widens the random modulus, so arrests get rarer.
	 */
	int arrestCount;

	/**
	 * True while the boss has vanished. It reappears behind the player 1000 ms after alarmTime.
	 */
	boolean dateWait;

	long alarmTime;

	/**
	 * Health shown in the HUD. paint lowers it by 2 per frame until it matches player.health, so a
	 * hit drains the bar gradually.
	 */
	static int maxHealthDisplay= 100;

	/**
	 * Number of script lines counted as the load part, used as the loading bar's denominator.
	 */
	public int scriptLineCount;

	/**
	 * Number of rows of the loading picture that are uncovered.
	 */
	int loadBarY;

	/**
	 * Game-over timeline. It starts at -60, paint adds 5 per frame up to 50, and the stages appear
	 * at -40, -20 and 0.
	 */
	int fadeY= -60;

	/**
	 * Painted frames left for the saved notice in state 107.
	 */
	int savedMessageTimer= 0;

	/**
	 * Set when a save is read. finishLoad applies the saved fields once and clears it.
	 */
	boolean hasSavedState;

	/**
	 * Camera and player position from the save, kept aside because the saved script's loadMap and
	 * placeCamera reset the camera and player before finishLoad puts these back.
	 */
	int savedCamX;

	int savedCamY;

	int savedWorldX;

	int savedWorldY;

	int savedOffsetX;

	int savedOffsetY;

	byte savedMoveDir;

	/**
	 * Raw map file. Four header bytes are followed by tileLayers signed bytes per cell, and then
	 * the gate table.
	 */
	static byte[] mapData;

	/**
	 * Contents of /x.spr. Its first two bytes are a big-endian count, which sizes spriteNames and
	 * spriteKeys.
	 */
	public static byte[] spriteData;

	public static String[] spriteNames;

	public static String[] spriteKeys;

	public static byte spriteRecordSize= 24;

	/**
	 * Tiles cut from the map's tile image. A tile value n is drawn with entry n - 1.
	 */
	Image[] tileImages;

	/**
	 * Always slot 0 of actors and id 0. Enemy loops start at 1 for that reason.
	 */
	static Sprite player;

	/**
	 * Enemy being arrested by the police. paint reads its screenX every frame while policeActive
	 * is set.
	 */
	Sprite focusedActor;

	/**
	 * Player plus enemies, packed from slot 0. There are 40 slots, and addActor must never be
	 * called with all of them in use.
	 */
	static Sprite[] actors= new Sprite[40];

	/**
	 * Used slots, player included. loadMap sets it to 1.
	 */
	static int actorCount;

	/**
	 * Bytes stored per map cell. Layer 0 is drawn behind the actors and layer 1 in front of them.
	 */
	static byte tileLayers= 2;

	/**
	 * Pixel offset added to world x when drawing. It is 0 at the left edge of the map and goes
	 * more negative as the view moves right.
	 */
	static int cameraX;

	static int cameraY;

	String mapName;

	String[] tileNames;

	int[] tileIds;

	static int mapWidth;

	static int mapHeight;

	static int tileWidth;

	static int tileHeight;

	/**
	 * Whole tiles across the screen, computed by loadMap as screenWidth / tileWidth.
	 */
	int visibleTileCount;

	/**
	 * Entries used in imageCache. loadCachedImages appends to it, and clearImageCache resets it.
	 */
	static byte imageCacheCount;

	static byte imageCacheSize= 50;

	static byte imageCacheSubSize= 50;

	/**
	 * Names for loadCachedImages. imageCacheSubNames instead serves addScenery as the list of
	 * names of loaded scenery images.
	 */
	static String[] imageCacheNames= new String[imageCacheSize];

	static String[] imageCacheSubNames= new String[imageCacheSubSize];

	static Image imageCache[][] = new Image[imageCacheSize][1];

	/**
	 * Read cursor into mapData while loadMap parses it.
	 */
	int mapReadPos;

	/**
	 * Reset by showLoadingScreen. The splash counts its frames 5, 6 and 30 on it.
	 */
	static int frameCounter;

	/**
	 * Never reset. Animation frames are chosen from it modulo 2, 4, 6, 10 or 23.
	 */
	static int animCounter;

	/**
	 * Pack name last passed to openPack. startScript copies it to saveName.
	 */
	String pendingMap= null;

	/**
	 * Map cell last checked under the player. A gate fires only when the cell changes.
	 */
	int lastTileIndex;

	/**
	 * Pack of the current level. saveGame stores it, and continuing reopens it with an 'M' line.
	 */
	String saveName;

	/**
	 * Pack currently open as mainPak for the level. A single space means none, which forces
	 * openPack to reload.
	 */
	String loadedMap= new String(" ");

	/**
	 * Source of enemy ids. addActor increments it before use and loadMap resets it, so ids start
	 * at 1 on each map and are unique only within it.
	 */
	int actorIdCounter;

	/**
	 * Time of the last left or right press, compared against 500 ms for double-tap running.
	 */
	static long lastDirectionKeyTime;

	static long dogStruckTime;

	static long lastWordTime;

	/**
	 * Capacity for scenery images.
	 */
	static byte frameSlots= 20;

	int sceneryCount= 0;

	int floatLayerCount= 0;

	int groundLayerCount= 0;

	int frontLayerCount= 0;

	int skyLayerCount= 0;

	/**
	 * Per-layer images and positions. Each add method writes at the current count and then
	 * increments it, so a script may add at most 20 scenery, 5 sky, 10 ground, 10 float and 15
	 * front layers and 5 spikes per map.
	 */
	static Image[] sceneryImages= new Image[frameSlots];

	static Image[] skyImages= new Image[5];

	static Image[] groundImages= new Image[10];

	static Image[] floatImages= new Image[10];

	static Image[] foreImages= new Image[15];

	static int[] skyOffsets= new int[5];

	static int[] foreX= new int[15];

	static int[] foreY= new int[15];

	static int[] sceneryX= new int[frameSlots];

	static int[] sceneryY= new int[frameSlots];

	static int[] floatX= new int[10];

	static int[] floatY= new int[10];

	static int[] groundBlockY= new int[10];

	static int[] spikeX= new int[5];

	/**
	 * Sky layer offset. scrollMap moves it 1 px for every 5 camera steps, so the sky scrolls at a
	 * fifth of the camera's speed.
	 */
	int bgOffsetX;

	/**
	 * Net camera steps used for the 1-in-5 sky shift.
	 */
	int bgMoveCount;

	/**
	 * Screen x of the side sign. It moves 20 px per frame and wraps to 5000, so the sign passes
	 * only now and then.
	 */
	int sideSignX= 1000;

	/**
	 * Spacing of the repeated copies of every front layer. There is one value for all front
	 * layers, and the last script command sets it.
	 */
	int cloudStep;

	/**
	 * Number of spike hazards on this map, each with an x in spikeX.
	 */
	int hazardCount;

	ItemGrid popupMenu;

	ItemGrid toolMenu;

	/**
	 * Index of the next script line. processScriptLine advances it after each command, and jumps
	 * set it to the label line.
	 */
	private static int scriptPos;

	/**
	 * Trimmed, non-blank lines of the running script. Restoring a save appends queued lines to it.
	 */
	private static Vector scriptLines;

	/**
	 * Named integers used by scripts. Names are matched without regard to case, and saveGame
	 * stores them all.
	 */
	public static Vector variables;

	/**
	 * Script runner mode: 3 runs one line per tick, 4 means a load step is busy, and 5 means idle.
	 * Gate tiles react only in mode 5.
	 */
	public static int loadState;

	/**
	 * Last loaded script. loadMap copies it to mapName, and saveGame stores that so continuing
	 * restarts it.
	 */
	String currentScriptName;

	/**
	 * Painted frames of invulnerability left after a hit. The player blinks while it is above 0.
	 */
	public static int hitCooldown= 0;

	/**
	 * False during the invulnerability. paint sets it back once hitCooldown reaches 0.
	 */
	public static boolean hitCooldownReady= true;

	public boolean running= true;

	public AudioPlayer mainMusic= null;

	public static AudioPlayer dogSound= null;

	public static AudioPlayer laughSound= null;

	public static AudioPlayer ouchSound= null;

	public static AudioPlayer whistleSound= null;

	// 1 = level unlocked
	static byte[] levelUnlocks= { 1, -1, -1, -1, -1, -1, };

	/**
	 * 0-based level of the gate being entered, set by movePlayer and used by prompt 71.
	 */
	int pendingGate;

	ResourceLoader configPak;

	/**
	 * Prefix of every message text. A two-digit action code and smsId follow it.
	 */
	String gatewayCode= "YOUR_APP_CODE";

    /**
     * Message address: the first 9 characters read from /0.txt.
     */
    String gateWay= "";

    /**
     * The 13 characters after the address in /0.txt, appended to every message text.
     */
    String smsId= "";

	/**
	 * State to go back to when a prompt (70, 71, 72) is accepted.
	 */
	static byte returnState;



	/**
	 * Sets the screen size, reads the message config and the sound setting, opens the common and
	 * main packs, and shows the splash. The game thread starts last, after every field it reads is
	 * set.
	 */
	public MainGameCanvas() {
        super();
		setFullScreenMode(true);

		screenWidth= getWidth();
        // If /0.pak cannot be read, loadGatewayConfig quits the app before anything else is built.
        loadGatewayConfig();
		
		// Height checks for 220 px and short screens. The two assignments that follow set 176 by
		// 204 in every case.
		if (super.getHeight() == 220) {
		    screenHeight= 224;
		} else if(super.getHeight()<200 || super.getHeight()==208) {
		    screenHeight= 208;
		}
		screenWidth= 176; 
		
        screenHeight= 204;
        
        // Store ST holds one two-byte record. On first run both bytes become 1 (sound on) and are
        // written, so later runs read record 1. Errors are swallowed, and settingsData then stays
        // at its zeroed default, which means sound off.
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("ST", true);
            if (rs.getNumRecords() > 0) {              
                settingsData= rs.getRecord(1);            
            } else {
                settingsData[0]=settingsData[1]=1;    
                rs.addRecord(settingsData, 0, settingsData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {

        }
        
        // ItemGrid reports selections back through onMenuAction on this canvas.
        ItemGrid.listener= this;

		commonPak= new ResourceLoader("/co.pak", true);
		mainPak= new ResourceLoader("/ma.pak", true);
		titleImage= mainPak.loadImage("/m8.png");
		gameState= 100;
		// Levels the player has unlocked through prompt 71 on earlier runs.
		loadLevelUnlocks();
		frameDelay= 75;
		gameThread= new Thread(this);
		gameThread.start();
	}

	/**
	 * Stores the sound flag and writes it out. It does not start or stop the music itself.
	 */
	private void setSoundOption(boolean on) {
		settingsData[0]= (on) ? (byte)1 : (byte)0;
		saveSettings();
	}
	
	/**
	 * Overwrites record 1 of ST, which the constructor creates on first run. Errors are dropped.
	 */
	private static void saveSettings() {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("ST", true);
            rs.setRecord(1,settingsData, 0, settingsData.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            return;
        }
	}

	/**
	 * Moves from the splash to the title menu. The order matters: the splash image is freed first,
	 * and the logo is read from ma.pak before mainPak switches to oe.pak.
	 */
	private void showTitleScreen() {

		titleImage= null;
		System.gc();
		
        if(logoImage ==null)  logoImage= mainPak.loadImage("/m.png");
		mainPak = new ResourceLoader("/oe.pak", true);
		menu= new ItemGrid(null, mainMenuItems, 0, 0, 5, 1, 100);
		resetGameState();
		// The title music starts here whatever the sound setting is.
		mainMusic.play(true);
		gameState= 101;
	}

	/**
	 * Puts the per-game values back for a new run. lifeCount, weaponIndex and the player are not
	 * touched here; loading and play set those.
	 */
	private void resetGameState() {
		maxHealthDisplay= 100;
		fadeY= -60;
		stage= 0;
		pauseFlag= false;
		helperCount= 3;
		fadeAlpha= -16777216;
		sceneryCount= 0;
		frontLayerCount= 0;
		floatLayerCount= 0;
		groundLayerCount= 0;
		skyLayerCount= 0;
		hazardCount= 0;
		billboardX= 1000;
		cookieCount= 0;
		dogRunX= 0;
		blockCooldown= false;
		wordActive= false;
		sprayCount= 0;
		hammerCount= 0;
		mapIndex= 0;
		maxHitReached= 0;
		interactionLock= false;
		dialogStart= 0L;
		hitBubbleActive= false;
		dodgeActive= false;
		kissAnimStep= 0;
		dodgeStep= 0;
		recentHitLock= false;
		recentHitTime= 0L;
		alarmActive= false;
		screamActive= false;
		hitWeapon= 0;
		arrestCount= 0;
		dateWait= false;
	}

	/**
	 * Game loop. It runs until running is cleared or gameState becomes -1, and each pass is one
	 * tick.
	 */
	public final void run() {
		while (running && gameState != -1) {
			long startTime= System.currentTimeMillis();
			// At most one script command per tick, so a level's setup spreads over many frames
			// while the loading screen shows its progress.
			processScriptLine();
			++frameCounter;
			++animCounter;
			switch (gameState) {
            case 11:
                updatePlayer(player);
                int i = 1;
                while (i < actorCount) {
                    // Slot 0 is the player, so enemies start at 1. Only actors overlapping the
                    // view move, and none move while the drinking game or a dialog holds the game.
                    if (isOnScreen(actors[i]) && !pauseFlag && !interactionLock) {
                        updateEnemy(actors[i]);
                    }
                    ++i;
                }
                ++tickCounter;
                break;
            case 100:
                // Splash frame 6 builds the sounds. The music pack field is set around these
                // constructors and cleared right after.
                if (frameCounter == 6) {
                	musicPak = new ResourceLoader("/mu.pak", true);
                    dogSound = new AudioPlayer("/dog.wav", 2);
                    mainMusic = new AudioPlayer("/main.mid", 1);
                    whistleSound = new AudioPlayer("/whistle.wav", 2);
                    ouchSound = new AudioPlayer("/ouch.wav", 2);
                    laughSound = new AudioPlayer("/laugh.wav", 2);
                    musicPak = null;
                    System.gc();
                }
                
                if (frameCounter == 5) {
                    titleImage = mainPak.loadImage("/m8.png");
                    logoImage = mainPak.loadImage("/m.png");
                }
                
                // After 30 ticks, about 2.25 s at 75 ms, the title takes over.
                if (frameCounter > 30) {
                    showTitleScreen();
                }
                repaint();
                break;
            }
			// serviceRepaints blocks until paint has run, so effects that paint advances keep step
			// with the ticks.
			repaintIfRunning();
			try {
				// Sleeps for what is left of frameDelay. If the tick took longer, the argument is
				// negative, Thread.sleep throws IllegalArgumentException, and the empty catch
				// starts the next tick at once.
				Thread.sleep(frameDelay - (System.currentTimeMillis() - startTime));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops the music whenever the canvas leaves the screen.
	 */
	protected final void hideNotify() {
		if (mainMusic != null)
			mainMusic.stop();
	}

	/**
	 * Music resumes only on the title menu with sound on. Held-key flags are cleared because
	 * releases may have been missed while hidden. During play the pause popup opens instead.
	 */
	protected final void showNotify() {
	    if (settingsData[0] == 1 && gameState==101) {
	        mainMusic.play(true);
	    }
	    rightKeyHeld= leftKeyHeld= false;
		if (gameState == 11)
			showMenu();
	}

	/**
	 * Sums charWidth over every character. An empty string gives 0.
	 */
	public static int measureWidth(String text, Font font) {
		int width= 0;
		for (int i = 0; i < text.length(); i++)
			width+= font.charWidth(text.charAt(i));
		return width;
	}

	/**
	 * A null image is skipped, so callers may pass images that are not loaded yet.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y) {
		if (img != null) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the text four times, offset by 1 px left, right, up and down in outlineColor, then
	 * once on top in textColor, which gives a 1 px outline. Anchor 20 is TOP|LEFT.
	 */
	public static void drawOutlinedString(Graphics g, String txt, int x, int y, int outlineColor, int textColor) {
		g.setColor(outlineColor);
		g.drawString(txt, x - 1, y, 20);
		g.drawString(txt, x + 1, y, 20);
		g.drawString(txt, x, y - 1, 20);
		g.drawString(txt, x, y + 1, 20);
		g.setColor(textColor);
		g.drawString(txt, x, y, 20);
	}

	/**
	 * Breaks text into lines no wider than maxWidth in the small font, and also at every newline.
	 * For example, with 10 px characters and maxWidth 25, "abc" gives "ab" and "c", because the
	 * character that reaches the limit starts the next line.
	 */
	public static String[] wrapText(String rawText, int maxWidth) {
		String segment= null;
		int start = 0;
		int i = 0;
		int currentWidth = 0;
		Vector lines = new Vector();

		// The added newline makes the loop flush the last line.
		String text= rawText + '\n';
		
		for (i = 0; i < text.length(); ++i) {
			currentWidth+= smallFont.charWidth(text.charAt(i));
			// The overflowing character is not added to the new line's width, because currentWidth
			// is reset to 0 after it was counted.
			if (currentWidth >= maxWidth || text.charAt(i) == '\n') {
				segment= new String(text.substring(start, i));
				start= i;
				if (text.charAt(i) == '\n')
					++start;
				lines.addElement(segment);
				currentWidth = 0;

			}
		}
		String[] result = new String[lines.size()];
		for (i = 0; i < lines.size(); ++i)
			result[i]= (String) lines.elementAt(i);
		return result;
	}

	/**
	 * Loads the images shared by all levels, the sprite tables and a fresh player, then either
	 * queues a new game or reads the save. In both cases the actual level is built later, one
	 * script line per tick.
	 */
	private void loadOrStartGame(boolean loadSaved) {

		// gameState 13 and loadingShown block key input for the whole load.
		showLoadingScreen("");
		if (mainMusic != null)
			mainMusic.stop();
		headImage= mainPak.loadImage("/bar.png");
		gameOverImage= mainPak.loadImage("/over.png");
		gameOverImageAlt= mainPak.loadImage("/gameover.png");
		kissImages= BaseCanvas.splitImage(mainPak.loadImage("/kiss.png"), 35, 35);
		fogImages= BaseCanvas.splitImage(mainPak.loadImage("/fog.png"), 50, 22);
		frameImages= BaseCanvas.splitImage(mainPak.loadImage("/rect2.png"), 32, 32);
		adImage= mainPak.loadImage("/ad.png");
		packImage= mainPak.loadImage("/pack.png");
		sprayImage= mainPak.loadImage("/spray.png");
		boneImage= mainPak.loadImage("/bone.png");
		faceImages= BaseCanvas.splitImage(mainPak.loadImage("/face.png"), 17, 15);
		returnImage= mainPak.loadImage("/return.png");
		// x.spr starts with a big-endian 16-bit count. For example, bytes 0x00 0x12 give 18
		// entries in each name table.
		spriteData= mainPak.loadBytes("/x.spr");
		int spriteCount= spriteData[0] << 8 | spriteData[1] & 0xff;
		spriteNames= new String[spriteCount];
		spriteKeys= new String[spriteCount];
		loadSpriteTable("/x.sps", spriteNames, spriteKeys);
		player= new Sprite(0, 0);
		player.controlMode= 1;
		running= true;
		hitCooldownReady= true;
		canAct= true;
		cameraY= 0;
		cameraX= 0;
		gameState= 13;
		repaintIfRunning();
		// Variables and script lines start empty on both paths.
		initScriptLists();
		// New game: open /1.pak and run /1.s from the next tick, since loadState 3 lets
		// processScriptLine go.
		if (!loadSaved) {
			openPack("/1.pak");
			startScript("/1.s");
			loadState= 3;
			return;
		}
		try {
			RecordStore rs= RecordStore.openRecordStore("Ss", true);
			// Continue with an empty store falls back to a new game.
			if (rs.getNumRecords() <= 0) {
				openPack("/1.pak");
				startScript("/1.s");
				loadState= 3;
				rs.closeRecordStore();
				return;
			}
			// loadState 5 keeps the runner idle while the record is parsed and the two lines are
			// queued.
			loadState= 5;
			scriptLines.removeAllElements();
			loadedMap= " ";
			showLoadingScreen("");
			repaintIfRunning();
			byte[] record= rs.getRecord(1);
			ByteArrayInputStream bais= new ByteArrayInputStream(record);
			DataInputStream dis= new DataInputStream(bais);
			// Field order and widths must match saveGame exactly. The leading count is the number
			// of script variables, and each is declared again from its saved name and value, as
			// initScriptLists has just emptied the list.
			short count= dis.readShort();
			for (int i= 0; i < count; ++i) {
				ScriptVariable v= new ScriptVariable();
				v.name= dis.readUTF();
				v.value= dis.readInt();
				variables.addElement(v);
			}
			cameraX= dis.readShort();
			cameraY= dis.readShort();
			savedDisplayHealth= dis.readShort();
			savedHealth= dis.readShort();
			player.worldX= dis.readShort();
			player.worldY= dis.readShort();
			player.offsetX= dis.readShort();
			player.offsetY= dis.readShort();
			player.state= dis.readShort();
			player.screenX= dis.readShort();
			player.screenY= dis.readShort();
			player.facing= dis.readByte();
			player.frameIndex= dis.readShort();
			player.tick= dis.readShort();
			player.subFrame= dis.readShort();
			player.moveCounter= dis.readShort();
			player.moveDir= dis.readByte();
			Sprite.stage= dis.readShort();
			weaponIndex= dis.readShort();
			sprayCount= dis.readShort();
			hammerCount= dis.readShort();
			cookieCount= dis.readShort();
			savedDogFollowing= dis.readBoolean();
			stage= dis.readShort();
			maxHitReached= dis.readShort();
			// Names are stored as a length byte followed by raw bytes, and they are rebuilt with
			// the platform default encoding.
			byte[] nameBytes= new byte[dis.readByte()];
			dis.read(nameBytes, 0, nameBytes.length);
			saveName= new String(nameBytes);
			byte[] mapBytes= new byte[dis.readByte()];
			dis.read(mapBytes, 0, mapBytes.length);
			String savedMap= new String(mapBytes);
			// Copied aside because the queued script's loadMap and placeCamera reset the camera
			// and the player. finishLoad restores these values at the end.
			savedCamX= cameraX;
			savedCamY= cameraY;
			savedWorldX= player.worldX;
			savedWorldY= player.worldY;
			savedOffsetX= player.offsetX;
			savedOffsetY= player.offsetY;
			savedMoveDir= player.moveDir;
			hasSavedState= true;
			// Queues 'M' to reopen the saved pack and '6' to start the saved script. With
			// scriptPos 0 and loadState 3 below, run executes them on the next ticks.
			scriptPos= 0;
			pushScriptLine("M" + saveName);
			pushScriptLine("6" + savedMap);
			dis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		System.gc();
		// Reached also after a read error, in which case the fields read so far stay as they are.
		loadState= 3;
	}

	/**
	 * Writes the save in exactly the order loadOrStartGame reads it: the variables, the camera,
	 * shown and real health, the player's position and animation fields, the weapon counts, the
	 * dog flag, stage, maxHitReached, then the pack and script names. Errors are dropped.
	 */
	private void saveGame() {
		try {

			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			DataOutputStream dos= new DataOutputStream(baos);

			dos.writeShort(variables.size());
			for (int i= 0; i < variables.size(); ++i) {
				ScriptVariable v= (ScriptVariable) variables.elementAt(i);
				dos.writeUTF(v.name);
				dos.writeInt(v.value);
			}
			dos.writeShort(cameraX);
			dos.writeShort(cameraY);
			dos.writeShort(maxHealthDisplay);
			dos.writeShort(player.health);
			dos.writeShort(player.worldX);
			dos.writeShort(player.worldY);
			dos.writeShort(player.offsetX);
			dos.writeShort(player.offsetY);
			dos.writeShort(player.state);
			dos.writeShort(player.screenX);
			dos.writeShort(player.screenY);
			dos.writeByte(player.facing);
			dos.writeShort(player.frameIndex);
			dos.writeShort(player.tick);
			dos.writeShort(player.subFrame);
			dos.writeShort(player.moveCounter);
			dos.writeByte(player.moveDir);
			dos.writeShort(Sprite.stage);
			dos.writeShort(weaponIndex);
			dos.writeShort(sprayCount);
			dos.writeShort(hammerCount);
			dos.writeShort(cookieCount);
			
            dos.writeBoolean(dogFollowing);
            dos.writeShort(stage);
            dos.writeShort(maxHitReached);
			
			// The length byte is the string's char count. Loading reads that many raw bytes back.
			dos.writeByte(saveName.length());
			dos.write(saveName.getBytes());
			dos.writeByte(mapName.length());
			dos.write(mapName.getBytes());

			
			RecordStore rs;

			rs= RecordStore.openRecordStore("Ss", true);
			// There is a single save slot: record 1 is replaced when present and created
			// otherwise.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
			} else {
				rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}

			dos.close();
			rs.closeRecordStore();

		} catch (Exception e) {

		}
	}

	/**
	 * Splits the text at '|' and sends the pieces alternately to the two arrays: even pieces to
	 * the first array and odd pieces to the second. For example, "a|b|c|d|" puts "a" and "c" in
	 * keys and "b" and "d" in names. Text after the last '|' is ignored. The caller passes
	 * spriteNames first, so spriteNames receives the even pieces.
	 */
	private static void loadSpriteTable(String resourceName, String[] keys, String[] names) {
		String raw= mainPak.loadText(resourceName);
		int partIndex = 0;
		int lastPos = 0;
		String[] target= null;

		for (int i = 0; i < raw.length(); ++i) {
			if (raw.charAt(i) == '|') {
				target= partIndex % 2 == 0 ? keys : names;
				target[partIndex / 2]= new String(raw.substring(lastPos, i));
				++partIndex;
				lastPos = i + 1;
			}
		}
	}

	/**
	 * Empties enemy slots 1 and up and the image cache, then allocates fresh arrays. actorCount is
	 * not changed here, so callers such as loadMap must set it before the actors are read again.
	 */
	private static void clearImageCache() {
		for (int i = 1; i < actorCount; ++i) {
			actors[i]= null;
		}
		imageCacheNames= null;
		imageCacheSubNames= null;
		imageCache= null;
		System.gc();
		imageCacheNames= new String[imageCacheSize];
		imageCacheSubNames= new String[imageCacheSubSize];
		imageCache= new Image[imageCacheSize][1];
		imageCacheCount= 0;
	}

	/**
	 * Returns the cells of an image cut into cellWidth by cellHeight pieces, loading it from the
	 * given pack only the first time its name is asked for. Names are matched exactly, and at most
	 * 50 different names fit until clearImageCache runs.
	 */
	public static Image[] loadCachedImages(ResourceLoader pakName, String imgName, int cellWidth, int cellHeight) {
		int index= -1;

		for (int i = 0; i < imageCacheCount; ++i) {
			if (imgName.compareTo(imageCacheNames[i]) == 0) {
				index= i;
				break;
			}
		}

		if (index == -1) {
			imageCacheNames[imageCacheCount]= imgName;
			Image img= pakName.loadImage(imgName);
			imageCache[imageCacheCount]= BaseCanvas.splitImage(img, cellWidth, cellHeight);
			++imageCacheCount;
			return imageCache[imageCacheCount - 1];
		} else {
			return imageCache[index];
		}
	}

	private static int parseMapTile(String s) {
		return parseInt(s);
	}

	private void openPack(String s) {
		gameState= 13;
		pendingMap= s;
		// Asking again for the pack already open keeps its map and images.
		if (loadedMap.compareTo(s) == 0) {
			return;
		}
		clearMap();
		clearImageCache();
		mainPak= null;
		System.gc();
		loadedMap= s;
		mainPak= new ResourceLoader(s, true);
	}

	/**
	 * cameraX is 0 or negative, so its absolute value is the distance scrolled. For example,
	 * cameraX -40 with 16 px tiles gives column 2. A tile width of 0 returns 0 instead of
	 * dividing.
	 */
	private static int firstVisibleColumn() {
		if (tileWidth <= 0)
			return 0;
		return Math.abs(cameraX) / tileWidth;
	}

	/**
	 * One extra column covers the partly shown tile at the right, unless the map's right edge
	 * lines up exactly with the screen edge. For example, with 16 px tiles, 11 columns fit in 176
	 * px and 12 are drawn.
	 */
	private int visibleTileColumns() {
		return ((mapWidth * tileWidth) + cameraX == screenWidth ? visibleTileCount : visibleTileCount + 1);
	}

	/**
	 * Converts a column and row to the cell index, row-major.
	 */
	private byte tileAt(int x, int y, int layer) {
		return tileAt(x + (y * mapWidth), layer);
	}

	/**
	 * Cells follow the 4-byte header with tileLayers bytes each. For example, with 2 layers, cell
	 * 10 layer 1 is byte 4 + 20 + 1 = 25. The sign marks blocking, so the absolute value is the
	 * tile number.
	 */
	private static byte tileAt(int index, int layer) {
		return (byte) Math.abs(mapData[(index * tileLayers) + layer + 4]);
	}

	private byte readMapByte() {
		byte b= mapData[mapReadPos];
		++mapReadPos;
		return b;
	}

	/**
	 * Builds the tile map for mapIndex: it resets the camera, the layers and the actors, then
	 * parses /mapIndex.m from the level pack and cuts the tile image. Scenery, actors and the
	 * camera position come from the script lines that follow.
	 */
	private boolean loadMap(int mapIndex, String tileName) {
		this.mapIndex= mapIndex;
		String tileFileName = "/" + mapIndex + ".m";
		loadState= 4;
		cameraY= cameraX= 0;
		skyLayerCount= groundLayerCount= floatLayerCount= sceneryCount= bgOffsetX= 0;
		// Slot 0 stays the player. Every other actor comes from later script '<' commands.
		actorCount= 1;
		mapName= currentScriptName;
		tileNames= null;
		clearImageCache();
		
        sceneryImages = new Image[frameSlots];
        floatImages = new Image[10];
        groundImages = new Image[10];
        foreImages = new Image[15];
        skyImages = new Image[5];
        spikeImage = null;
        spikeImages = null;
        billboardImages = null;
        billboardImage = null;
        billboardTextImage = null;
        dogFrames = null;
        hitImages = null;
        sideSignImage = null;
        policeImage = null;
        policeImageAlt = null;
        focusedActor = null;
        System.gc();

		actorIdCounter= 0;
		// Weapon 5 does not carry over to a new map, and dogFollowing is cleared just below.
		if (weaponIndex == 5) {
			weaponIndex= 0;
		}
		dogFollowing= false;
		wordActive= false;
		actors[0]= player;
		player.reset();
		mapReadPos= 0;

        // Header bytes are signed, so width, height and tile sizes must stay within 1 to 127.
        mapData = mainPak.loadBytes(tileFileName);


		mapWidth      = readMapByte();
		mapHeight     = readMapByte();
		tileWidth     = readMapByte();
		tileHeight    = readMapByte();

        // skip the tile layers
        mapReadPos += (mapWidth * mapHeight * tileLayers);

        int nameCount = readMapByte();
        
        tileNames      = new String[nameCount];
        tileIds        = new int   [nameCount];

        int tileIndex = 0;
        while ( --nameCount >= 0 ) {           
            // Big-endian id. Only the low byte is masked with 0xFF. findTileId compares it with a
            // cell index, so each entry marks one map cell as a gate.
            int tileId = readMapByte() << 8 | readMapByte() & 0xFF;
            int nameLength = readMapByte();
           
            tileIds[tileIndex] = tileId;
            // The first character of each name is later read as the gate's level number.
            String tileStore = new String(mapData, mapReadPos  , nameLength );
            mapReadPos += nameLength;
            
            tileNames[tileIndex] = tileStore;
            tileIndex++;
        }
        

        // One more byte follows the gate table and is skipped.
        readMapByte();

        loadTileImages(tileName);
        
		// For example, 176 px divided by 16 px tiles gives 11.
		visibleTileCount= screenWidth / tileWidth;
		loadState= 3;
		return true;
	}

	private void clearMap() {
		tileImages= null;
	}

	/**
	 * Looks in the level pack first and falls back to commonPak. Tiles are cut at tileWidth by
	 * tileHeight, so the map header must be read before this runs.
	 */
	private void loadTileImages(String tileName) {
		clearMap();
		System.gc();
		Image tmp = mainPak.loadImage(tileName);
		if (tmp == null) {
			tmp= commonPak.loadImage(tileName);
		}
		tileImages= BaseCanvas.splitImage(tmp, tileWidth, tileHeight);
	}

	/**
	 * Linear search of the gate table for a cell index. It returns the entry index, or -1 when the
	 * cell is not a gate.
	 */
	private int findTileId(int tileId) {
		int i= 0;
		while (i<tileIds.length) {
			if (tileId == tileIds[i] && tileNames[i] != null) {
				return i;
			}
             ++i;
		}
		return -1;
	}

	/**
	 * Compares the absolute key code with 22, 53 (the '5' key) and 20.
	 */
	public static boolean isSelectKey(int keyCode) {
		int action= Math.abs(keyCode);
		if (action == 22 || action == 53 || action == 20) {
			return true;
		}
		return false;
	}

	/**
	 * Dispatches a key by gameState. Codes are compared by absolute value: 1 and 50 ('2') jump or
	 * move the hand cursor up, 2 and 52 ('4') go left, 5 and 54 ('6') go right, 6 and 56 ('8')
	 * switch weapon or move the cursor down, 20 and 53 ('5') attack, 21 opens the menu, 42 is '*'
	 * and 35 is '#'.
	 */
	public final void keyPressed(int keyCode) {

		int abs= Math.abs(keyCode);

		// All input is ignored while a loading screen is shown (loadingShown) and while the
		// policeActive, dogRunning and dogStruck sequences run.
		// The revive prompt (70) is the exception: those sequences stand still behind it, so it
		// must still take '*' and '#'.
		if ((loadingShown || policeActive || dogRunning || dogStruck) && gameState != 70) {
			return;
			
		}
		switch (gameState) {
        case 11:
            if (pauseFlag) {
                // choosingHand true means the player is choosing a hand. False means the last
                // round's result is showing, and any key continues.
                if (choosingHand) {
                    switch (abs) {
                        case 1:
                        case 50:
                            if (menuCursor > 0)
                                --menuCursor;
                            handAnim2 = 0;
                            handAnim1 = 0;
                            handAnim0 = 0;
                            break;
                        case 6:
                        case 56:
                            if (menuCursor < 2)
                                ++menuCursor;
                            handAnim2 = 0;
                            handAnim1 = 0;
                            handAnim0 = 0;
                            break;
                        case 20:
                        case 53:
                            // Throws the highlighted hand against a random one and switches to the
                            // result view.
                            applyRpsResult();
                            handAnim2 = 0;
                            handAnim1 = 0;
                            handAnim0 = 0;
                            break;
                        // Code 22 opens the pause popup and then falls into default, so it returns
                        // like the other keys.
                        case 22:
                            showMenu();
                        default:
                            return;
                    }
                    return;
                } else {
                    // Keys count only once the hands have met (offset 0). Then no lives left leads
                    // to prompt 72, an opponent with no rounds left unpauses play, and otherwise a
                    // new round starts.
                    if (rpsAnimOffset <= 0) {
                        if (lifeCount <= 0) {
                            returnState= gameState;
                            gameState= 72;
                            return;
                        } else if (helperCount <= 0) {
                            pauseFlag = false;
                            return;
                        }
                        choosingHand = true;
                        return;
                    }
                    return;
                }
            } else if (player.health <= 0) {
                return;
                
            } else {
                switch (abs) {
                    case 1:
                    case 50:
                        if (!menuOpen) {

                            if (interactionLock) {
                                return;
                            }

                            // A jump starts from any state except rising. updatePlayer then lifts
                            // the player by jumpStep per tick until jumpHeight is reached.
                            if (player.state != 1) {
                                player.setState((byte)1);
                            }
                        }
                        break;
                    case 2:
                    case 52:
                        if (!menuOpen) {
                            
                            if (interactionLock) {
                                return;
                            }

                            leftKeyHeld= true;
                            // Pressing left always releases canAct, because the enemy block only
                            // stops moves to the right.
                            canAct= true;
                            // double tap starts running
                            if (System.currentTimeMillis() - lastDirectionKeyTime < 500L && player.state != 2 && player.state != 1) {
                                player.facing= (byte) 2;
                                player.setState((byte)7);
                            }
                            // The time is stored on every press, so a third press within 500 ms of
                            // the second counts as a double tap too. For example, presses at 1000
                            // ms and 1400 ms start running, but 1000 ms and 1600 ms do not.
                            lastDirectionKeyTime= System.currentTimeMillis();
                            player.facing= (byte) 2;
                            // A press moves 4 steps at once. Continued motion while the key is
                            // held comes from updatePlayer.
                            movePlayer(5, 4);
                        }
                        break;
                    case 5:
                    case 54:
                        if (!menuOpen) {
                            
                            if (interactionLock) {
                                return;
                            }

                            rightKeyHeld= true;
                            if (System.currentTimeMillis() - lastDirectionKeyTime < 500L && player.state != 2 && player.state != 1) {
                                player.facing= 5;
                                player.setState((byte)7);
                            }
                            lastDirectionKeyTime= System.currentTimeMillis();
                            player.facing= (byte) 5;
                            if (canAct) {
                                movePlayer(2, 4);
                            }
                        }
                        break;
                    case 6:
                    case 56:
                        if (!menuOpen) {

                            if (interactionLock) {
                                return;
                            }


                            // Weapon cycle: 0-2 are always available, 3 needs hammerCount, 4 needs
                            // sprayCount, and 5 needs dogFollowing. Unavailable indices are
                            // skipped, and the index wraps to 0 after the last available one.
                            ++weaponIndex;
                            
                            if (hammerCount > 0 && sprayCount > 0 && dogFollowing) {
                                if (weaponIndex >= 6)
                                    weaponIndex = 0;
                            } else if (hammerCount > 0 && sprayCount > 0) {
                                if (weaponIndex >= 5)
                                    weaponIndex = 0;
                            } else if (hammerCount > 0) {
                                if (dogFollowing) {
                                    // Handbag and dog but no spray: index 4 is skipped, so the
                                    // cycle goes 3, 5, then 6 wraps to 0.
                                    if (weaponIndex == 4) {
                                        weaponIndex = 5;
                                    }
                                    if (weaponIndex >= 6)
                                        weaponIndex = 0;
                                } else {
                                    if (weaponIndex >= 4)
                                        weaponIndex = 0;
                                }
                            } else if (sprayCount > 0) {
                                if (dogFollowing) {
                                    // Spray without the handbag: index 3 is skipped to 4, and the
                                    // wrap comes after 5 with the dog or after 4 without it.
                                    if (weaponIndex == 3) {
                                        weaponIndex = 4;
                                    }
                                    if (weaponIndex >= 6)
                                        weaponIndex = 0;
                                } else {
                                    if (weaponIndex == 3) {
                                        weaponIndex = 4;
                                    }
                                    if (weaponIndex >= 5)
                                        weaponIndex = 0;
                                }
                            } else if (dogFollowing) {
                                // Only the dog: 2 steps to 3, which jumps to 5, and the break
                                // skips the wrap check. From 5 the next press makes 6, which wraps
                                // to 0.
                                if (weaponIndex == 3) {
                                    weaponIndex = 5;
                                    break;
                                }
                                if (weaponIndex >= 5)
                                    weaponIndex = 0;
                            } else if (weaponIndex >= 3) {
                                weaponIndex = 0;
                            }
                        }
                        break;
                    case 20:
                    case 53:
                        if (!menuOpen) {

                            if (interactionLock) {
                                return;
                            }

                            // attackMode keeps this swing's weapon for hitTest, even if the weapon
                            // changes before the swing lands.
                            attackMode = weaponIndex;
                            // Attacks start only from standing, state 0.
                            if (player.state == 0)
                                if (weaponIndex == 2) {
                                    // The kiss needs 3000 ms since the last one. kissActive
                                    // launches the projectile that paint moves and tests.
                                    if (System.currentTimeMillis() - weaponUseTime > 3000L) {
                                        player.attack(weaponIndex);
                                        kissActive= true;
                                        weaponUseTime= System.currentTimeMillis();
                                    }
                                } else if (weaponIndex == 4) {
                                    // Spray is refused while the previous cloud still animates.
                                    // Each cloud costs one use.
                                    if (!spitActive) {
                                        player.attack(weaponIndex);
                                        spitActive= true;
                                        --sprayCount;
                                        if (sprayCount <= 0)
                                            weaponIndex = 0;
                                    }
                                } else if (weaponIndex == 3) {
                                    player.attack(weaponIndex);
                                    --hammerCount;
                                    if (hammerCount <= 0)
                                        weaponIndex = 0;
                                } else if (weaponIndex == 5) {
                                    // Weapon 5 is single use. It starts the dogRunning run from
                                    // 30 px behind the player and clears dogFollowing, so it must
                                    // be earned again.
                                    dogFollowing= false;
                                    dogRunning= true;
                                    dogRunX= player.worldX - 30 + cameraX;
                                    weaponIndex = 0;
                                } else {
                                    player.attack(weaponIndex);
                                }
                        }
                        break;
                    case 21:
                        // Code 21 first closes an intro dialog of kinds 1 to 5; the boss dialog
                        // closes on its own. Otherwise it opens the pause popup.
                        if (interactionLock && maxHitReached < 6) {
                            interactionLock= false;
                        } else if (!menuOpen) {
                            showMenu();
                        }
                        break;
                    case 42:
                        // '*' on the instruction screen starts the drinking game: the player gets
                        // 3 rounds, and the first round opens in choosing mode.
                        if (menuOpen) {
                            pauseFlag= true;
                            choosingHand= true;
                            lifeCount= 3;
                            menuOpen= false;
                        }
                        break;
                }
            }
            break;
        case 18:
            // The popup reports its choice through onMenuAction. Code 21 closes it and resumes
            // play.
            popupMenu.handleKey(abs);
            if (abs == 21) {
                popupMenu= null;
                gameState= 11;
                
            }
            break;
        case 70:
            if (abs == 42) {
                // '*' sends the revive message with code 03. Health and the shown bar are refilled
                // and play resumes only when sendSms returns true; otherwise the prompt stays.
                if (sendSms(gateWay, gatewayCode + "03" +smsId)) {
                    maxHealthDisplay= player.maxHealth;
                    player.health= player.maxHealth;
                    gameState= returnState;
                    player.setState((byte)0);
                    return;
                }
            } else if (abs == 35) {
                gameState= 102;

                // Giving up ends the sequences that were under way, or they would block all keys.
                policeActive= dogRunning= dogStruck= false;
                return;
            }
            break;
        case 71:
            if (abs == 42) {      
                // Code 01 unlocks the gate's level. On success the level's script loads at once.
                if (sendSms(gateWay, gatewayCode + "01" + smsId)) {
                    // The unlock is persisted before the gate's script is loaded. pendingGate was
                    // set by movePlayer.
                    levelUnlocks[pendingGate]= 1;
                    saveLevelUnlocks();
                    gameState= 11;
                    loadScript(mainPak, "/" + (pendingGate + 1) + ".s");
                    loadState= 3;
                    return;
                }
            } else if (abs == 35) {
                gameState= 11;
                return;
            }
            break;
        case 72:
            if (abs == 42) {
                // Code 01 here restarts the drinking game with full rounds on both sides, back in
                // the saved state.
                if (sendSms(gateWay, gatewayCode + "01" + smsId)) {
                    lifeCount= 3;
                    helperCount= 3;
                    choosingHand= true;
                    pauseFlag= true;
                    gameState= returnState;
                    return;
                }
            } else if (abs == 35) {
                gameState= 102;
                return;
            }
            break;
        case 101:
            // The grid handles navigation first, and a select key then acts on the highlighted
            // item.
            menu.handleKey(abs);
            // isSelectKey is true for the select keys 20, 22 and '5'.
            if (isSelectKey(abs)) {
                switch (menu.getSelected()) {
                    case 0:
                        logoImage= null;
                        menu= null;
                        System.gc();
                        // Both start paths free the title resources first. gameState 99 holds
                        // until the queued script commands change it again.
                        loadOrStartGame(false);
                        gameState= 99;
                        break;
                    case 1:
                        logoImage= null;
                        menu= null;
                        System.gc();
                        loadOrStartGame(true);
                        gameState= 99;
                        break;
                    case 2:
                        if (settingsData[0] == 1) {
                            settingsData[0]= 0;
                            mainMusic.stop();
                        } else {
                            settingsData[0]= 1;
                            mainMusic.play(true);
                        }
                        saveSettings();
                        break;
                    case 3:
                    case 4:
                        // Items 3 and 4 open InfoScreen with page 0 or 1.
                        new InfoScreen(menu.getSelected() - 3);
                        break;
                    case 5:
                        gameState= -1;
                        if (mainMusic != null)
                            mainMusic.stop();
                        // Exit stops the loop (gameState -1) and the music before quitting.
                        ActorManager.quit();

                        return;
                }
                if (gameState != -1)
                    repaint();
            }
            break;
        case 102:
            // The game-over screen takes a key only once fadeY has reached 0, which takes 12
            // painted frames from -60.
            if (fadeY >= 0) {
                returnToTitle();
                return;
            }
            break;
        case 103:
            if (System.currentTimeMillis() - victoryTime > 3000L) {
                returnToTitle();
                return;
            }
            break;
		}
	}

	/**
	 * Any key release clears both held flags, so releasing any key also stops walking.
	 */
	protected final void keyReleased(int keyCode) {
		if (gameState == -1)
			return;
		rightKeyHeld= leftKeyHeld= false;
        return;
	}

	/**
	 * Acts on the pause popup's item; actions from other sources are ignored.
	 */
	public final void onMenuAction(Object source, int action) {
		if (source == popupMenu)
			switch (action) {
			case 0:
				popupMenu= null;
				gameState= 11;
				return;
			case 1:
				saveGame();
				popupMenu= null;
				// 15 painted frames of the saved notice. State 107 counts them down and then
				// returns to play.
				savedMessageTimer= 15;
				gameState= 107;
				return;
			case 2:
				// Toggles the stored sound flag and relabels item 2 in place while the popup stays
				// open.
				setSoundOption((settingsData[0] == 1 ? false : true));
				updateSoundLabel();
				return;
			case 3:
				returnToTitle();
				return;
			default:
				return;
			}
	}

	/**
	 * Adds health up to the maximum and resets the shown value to the maximum. For example, with
	 * max 100, health 70 plus 50 gives 100.
	 */
	private static void addHealth(int amount) {
		player.health+= amount;
		if (player.health > player.maxHealth) {
			player.health= player.maxHealth;
		}
		maxHealthDisplay= player.maxHealth;
	}

	/**
	 * Skips drawing once the loop is stopping. serviceRepaints makes the caller wait until the
	 * frame is painted.
	 */
	private void repaintIfRunning() {
		if (gameState == -1) {
			return;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Moves the player count times in channel dir. Before each step it checks the map cell below
	 * the player's centre, one pixel lower per step, for a gate. It moves through moveCamera when
	 * checkCollision allows. Returns true only if every step was free.
	 */
	private boolean movePlayer(int dir, int count) {
		player.turn(dir);
		boolean isColliding= true;
		int tileIndex = 0;
		int i = 0;

		for (i= 0; i < count; ++i) {
			tileIndex= tileIndexAt(player.worldX + player.boxX + (player.boxWidth / 2), player.worldY + player.boxY + (player.boxHeight / 2) + i + 1);
			int resultIndex= findTileId(tileIndex);
			// A gate fires only when the cell differs from the last one checked and no script is
			// running (loadState 5), so standing on a gate does not fire it again. For example, a
			// name starting with 3 gives pendingGate 2.
			if (resultIndex != -1 && lastTileIndex != tileIndex && loadState == 5) {
				pendingGate= parseMapTile(tileNames[resultIndex].substring(0, 1)) - 1;
				if (levelUnlocks[pendingGate] != 1) {
					returnState= gameState;
					gameState= 71;
				} else {
					// Unlocked gate: runs the script named '/' plus the whole entry name, from the
					// level pack or commonPak.
					loadScript(mainPak, "/" + tileNames[resultIndex]);
					loadState= 3;
				}
			}
			lastTileIndex= tileIndex;
			if (checkCollision(player)) {
				moveCamera(dir);
			} else {
				isColliding= false;
			}
		}
		return isColliding;
	}

	/**
	 * Enemies (kind above 0) never fall. For the player it tests one step down; when that step is
	 * free, moveDir is left pointing down for the fall, otherwise the old direction is put back.
	 */
	private boolean canFall(Sprite actor) {
		if (actor.kind > 0)
			return false;
		byte savedDir= actor.moveDir;
		actor.setDirection(6);
		if (checkCollision(actor)) {
			return true;
		}
		actor.moveDir= savedDir;
		return false;
	}

	/**
	 * Performs one falling step. The player falls through movePlayer, so gate tiles and the camera
	 * are handled. Other actors drop via moveActor. With ground underneath, the actor returns to
	 * standing state 0.
	 */
	private boolean fallStep(Sprite actor, int count) {
		if (actor.kind > 0) {
			return false;
		} else if (canFall(actor)) {
			if (actor.id == 0) {
				actor.setState((byte)2);
			}
			if (actor.id == 0) {
				movePlayer(1, count);
			} else {
				moveActor(actor, 6, 4);
			}

			return true;
		} else {
			actor.setState((byte)0);
			return false;
		}
	}

	/**
	 * Left passes 5 and right passes 2 to movePlayer, as keyPressed does. Facing is set before the
	 * canAct check, so a blocked player still turns.
	 */
	private void moveWithHeldKey(int count) {
		if (leftKeyHeld) {
			player.facing= 2;
			if (!canAct)
				return;
			movePlayer(5, count);
		} else if (rightKeyHeld) {
			player.facing= 5;
			if (!canAct)
				return;
			movePlayer(2, count);
		}
	}

	/**
	 * Player state machine, run once per frame: 0 standing, 1 rising, 2 falling, 3 walking, 7
	 * running. leftKeyHeld is set while the left key is held and rightKeyHeld while the right key
	 * is held, and keyReleased clears both.
	 */
	private void updatePlayer(Sprite actor) {
		switch (actor.state) {
		case 0:
			// Standing: the player starts falling when nothing is underneath, otherwise fallSpeed
			// stays at its base of 10. A held direction switches to walking.
			if (canFall(actor)) {
				actor.setState((byte)2);
			} else {
				actor.fallSpeed= 10;
			}
			if (leftKeyHeld || rightKeyHeld) {
				actor.setState((byte)3);
			}
			break;
		case 1:
			// Rising: each tick lifts the player by jumpStep until jumpDistance reaches
			// jumpHeight, then falling starts. Steering in the air uses twice walkSpeed.
			if (actor.jumpDistance < actor.jumpHeight) {
				movePlayer(6, actor.jumpStep);
				actor.jumpDistance+= actor.jumpStep;
			} else {
				actor.setState((byte)2);
				actor.fallSpeed= 10;
			}
			moveWithHeldKey(actor.walkSpeed * 2);
			break;
		case 3:
			if (canFall(actor)) {
				actor.setState((byte)2);
			} else {
				// The empty branch keeps walking while a key is held. Releasing both keys drops
				// back to standing.
				if (leftKeyHeld || rightKeyHeld)
					;
				else {
					actor.setState((byte)0);
				}
				moveWithHeldKey(actor.walkSpeed);
			}
			break;
		case 7:
			// A run facing right stops in place while an enemy blocks. The run ends when a step is
			// blocked or neither key is held.
			if (!canAct && player.facing == 5) {
				return;
			}
			if (canFall(actor)) {
				actor.setState((byte)2);
			} else {
				boolean acted= (player.facing == 2) ? movePlayer(5, actor.runSpeed) : movePlayer(2, actor.runSpeed);
				if (!acted || (!leftKeyHeld && !rightKeyHeld)) {
					actor.setState((byte)0);
				}
			}
			break;
		case 2:
            // fallSpeed climbs by one per tick until one below maxFallSpeed, while the fall step
            // itself always uses maxFallSpeed.
            if (actor.fallSpeed < actor.maxFallSpeed - 1)
                ++actor.fallSpeed;
            fallStep(actor, actor.maxFallSpeed);
            moveWithHeldKey(actor.walkSpeed * 2);
            break;
        }
	}

	/**
	 * Per-tick logic for one enemy. The boss (kind 7) has its own branch with help calls and
	 * vanishing. Other kinds walk, chase within sight, attack within reach, pace back and forth
	 * otherwise, and may be arrested. The spray lock and the dog-strike scatter come before both
	 * branches.
	 */
	private void updateEnemy(Sprite actor) {
	    
        if (actor.kind == 7) {

            // For 1 s after a spray hit, every enemy update is skipped.
            if (recentHitLock && System.currentTimeMillis() - recentHitTime < 1000L) {
                return;
            } else {
                recentHitLock= false;
            }
            switch (actor.state) {
            case 0:

                if (canFall(actor))
                    actor.setState((byte)2);
                else
                    actor.fallSpeed= 10;
                // Enemies never fall, since canFall is false for kinds above 0, so state 0 turns
                // into walking at once.
                actor.setState((byte)3);
                return;
            case 2:
                fallStep(actor, actor.maxFallSpeed);
                return;
            case 3:

                if (canFall(actor)) {
                    actor.setState((byte)2);
                    return;
                }

                // below a third of its health the boss calls for help
                if (actor.health < (actor.maxHealth / 3) && !alarmActive) {
                    try {
                        // Three helpers of kinds 4, 5 and 4 appear 3 to 5 columns past the boss's
                        // column at y 157. alarmActive keeps this to once per game.
                        addActor(4, 2, actor.worldX / tileWidth + 3, 157);
                        addActor(5, 2, actor.worldX / tileWidth + 4, 157);
                        addActor(4, 2, actor.worldX / tileWidth + 5, 157);
                    } catch (Exception e) {
                    }
                    screamActive= true;
                    screamTime= System.currentTimeMillis();
                    whistleSound.play(false);
                    alarmActive= true;
                }

                // Below two thirds of its health the boss has about a 1 in 35 chance per tick to
                // vanish. After 1000 ms it reappears 30 px behind the player, facing the player,
                // and attacks (state 5).
                if (actor.health < (actor.maxHealth * 2) / 3) {
                    if (!(random.nextInt() % 35 != 0 || dateWait || actor.state != 3)) {
                        dateWait= true;
                        actor.visible= false;
                        alarmTime= System.currentTimeMillis();
                    }
                    if (dateWait && System.currentTimeMillis() - alarmTime > 1000L) {
                        if (player.facing == 5) {
                            actor.worldX= player.worldX - 30;
                            actor.facing= 5;
                        } else {
                            actor.worldX= player.worldX + 30;
                            actor.facing= 2;
                        }
                        actor.visible= true;
                        actor.setState((byte)5);
                        dateWait= false;
                    }
                }

                // Within sightRange * 3 px the boss whistles once, shows its intro dialog the
                // first time, and turns toward the player.
                if (Math.abs(player.screenX - actor.screenX) < actor.sightRange * 3) {
                    if (actor.soundPending) {
                        whistleSound.play(false);
                        actor.soundPending= false;
                    }
                    if (actor.kind > maxHitReached) {
                        rightKeyHeld= false;
                        leftKeyHeld= false;
                        interactionLock= true;
                        maxHitReached= actor.kind;
                        maxHitTime= System.currentTimeMillis();
                    }
                    if (((player.screenX + player.width / 2) - actor.screenX - actor.width / 2) > 0)
                        actor.facing= actor.moveDir= 5;
                    else
                        actor.facing= actor.moveDir= 2;
                    if (Math.abs((player.screenX + player.width / 2) - actor.screenX - actor.width / 2) < 18
                            && player.health > 0 && actor.visible) {
                        actor.stepCount= 0;
                        // Within 18 px the boss stops, and it attacks on ticks where tickCounter
                        // is a multiple of 100 - attackRate. For example, attackRate 80 gives an
                        // attack every 20th tick.
                        if (tickCounter % (100 - actor.attackRate) == 0)
                            actor.setState((byte)5);
                    } else
                        actor.stepCount= 3;
                } else
                    actor.stepCount= 2;

                // During the scream bubble the boss moves in direction 5 instead of chasing. It
                // uses stepCount 3 while chasing in sight and 2 while out of sight.
                if (screamActive) {
                    moveActor(actor, 5, actor.stepCount);
                } else
                    moveActor(actor, actor.moveDir, actor.stepCount);
            default:
                break;

            }
            return;
        }

        if (recentHitLock && System.currentTimeMillis() - recentHitTime < 1000L)
            return;
        recentHitLock= false;
        

        // After the dogRunning sprite hits, all living enemies hide for 2 s. Then they walk
        // right 4 steps per frame and are removed once past the right edge.
        if (dogStruck && actor.health > 0) {
            if (System.currentTimeMillis() - dogStruckTime < 2000L) {
                actor.visible= false;
                actor.state= 0;
                return;
            } else {
                actor.visible= true;
                actor.facing= 5;
                actor.setState((byte)3);
                actor.stepCount= 4;
                moveActor(actor, 5, actor.stepCount);
                if (actor.screenX > screenWidth - 12) {
                    actor.visible= false;
                    actor.health= -1;
                }
                return;
            }
        }
        
        switch (actor.state) {
        case 0:
            if (canFall(actor))
                actor.setState((byte)2);
            else
                actor.fallSpeed= 10;
            actor.setState((byte)3);
            break;
        // While an enemy attacks, the same 3 px rule as walking blocks the player's moves to the
        // right.
        case 5:
            if (actor.screenX - player.screenX - player.width <= 3 && player.facing == 5 && actor.visible) {
                canAct= false;
                if (player.state == 7)
                    player.setState((byte)0);
            } else
                canAct= true;
            break;

        case 2:
            fallStep(actor, actor.maxFallSpeed);
            break;
        case 3:
            if (canFall(actor)) {
                actor.setState((byte)2);
                return;
            }
            

            // Any enemy within 3 px in front of a right-facing player blocks moves to the right
            // and ends a run. Each enemy overwrites canAct, so the last one updated in a tick
            // decides.
            if (actor.screenX - player.screenX - player.width <= 3 && player.facing == 5 && actor.visible) {
                canAct= false;
                if (player.state == 7)
                    player.setState((byte)0);
            } else
                canAct= true;
            

            // Every 10th tick, walking enemies other than kind 6 reverse. The sight check below
            // turns those in range back toward the player, so only distant ones pace back and
            // forth.
            if (tickCounter % 10 == 9) {
                if (actor.kind != 6)
                    pushActorAway(actor);
            }

            if (Math.abs(player.screenX - actor.screenX) < actor.sightRange * 3) {
                if (actor.soundPending) {
                    whistleSound.play(false);
                    actor.soundPending= false;
                }
                // The first sight of a kind above maxHitReached stops the player and shows that
                // kind's intro dialog, once per kind per game. Kind 6 has its own dialog in paint.
                if (actor.kind > maxHitReached && actor.kind != 6) {
                    rightKeyHeld= false;
                    leftKeyHeld= false;
                    interactionLock= true;
                    maxHitReached= actor.kind;
                    maxHitTime= System.currentTimeMillis();
                }
                if (((player.screenX + player.width / 2) - actor.screenX - actor.width / 2) > 0)
                    actor.facing= actor.moveDir= 5;
                else
                    actor.facing= actor.moveDir= 2;
                // Reach is 35 px for most kinds and 18 px for kinds 2 and 7. Inside reach the
                // enemy stops and attacks on the attackRate schedule, unless an arrest is under
                // way.
                if ((Math.abs((player.screenX + player.width / 2) - actor.screenX - actor.width / 2) < 35 && (actor.kind != 7 && actor.kind != 2) || (actor.kind == 7 || actor.kind == 2) && Math.abs((player.screenX + player.width / 2) - actor.screenX - actor.width / 2) < 18)
                        && player.health > 0 && actor.visible && actor.kind != 6) {
                    actor.stepCount= 0;
                    if (tickCounter % (100 - actor.attackRate) == 0) 
                    {
                        if (!policeActive)
                            actor.setState((byte)5);

						// sometimes the police come and take the attacker away
						if (random.nextInt() % (2 + arrestCount) == 0 && policeImage != null && policeImageAlt != null) {
							// nextInt() % (2 + arrestCount) is 0 about once in 2 + arrestCount
							// tries: 1 in 2 at first, then 1 in 3, and so on. Only maps whose
							// script loaded police images can arrest. attackRate 0 spaces this
							// actor's attacks 100 ticks apart.
							focusedActor= actor;
							actor.attackRate= 0;
							policeActive= true;
							policeSpeechPending= true;
							policeSpeechPending2= true;
							arrestCount++;
							return;
						}
                    }
                } else
                    actor.stepCount= 3;
            } else
                actor.stepCount= 2;
            // Out of sight the enemy walks 2 steps, in sight but out of reach 3, and in reach 0.
            moveActor(actor, actor.moveDir, actor.stepCount);
            break;
		}
	}

	/**
	 * Reverses the enemy's facing and movement direction together.
	 */
	private static void pushActorAway(Sprite actor) {
		if (actor.facing == 5)
			actor.facing= actor.moveDir= 2;
		else
			actor.facing= actor.moveDir= 5;
	}

	/**
	 * Tests a width by height box at screen x, y against visible, living, on-screen enemies other
	 * than kind 6, from the highest slot down, and applies only the first hit. Damage depends on
	 * the attack: in state 4 on attackMode, in state 2 on landing, otherwise on the kiss or spray
	 * flag. Returns true on a hit, a dodge or weapon 5, so the caller can end the effect.
	 */
	public static boolean hitTest(int x, int y, int width, int height) {
		for (int i = actorCount - 1; i > 0; --i) {
			Sprite actor= actors[i];
			if (actor.kind != 6){
			    if (actor.visible && isOnScreen(actor) && actor.worldX + actor.width > Math.abs(cameraX) && actor.worldY + actor.height > Math.abs(cameraY) && actor.worldX < Math.abs(cameraX) + screenWidth
					    && actor.worldY < Math.abs(cameraY) + screenHeight && actor.health > 0) {
    				// player faces right
    				if (player.facing == 5) {
    					// Overlap test: x lies between actor.screenX - width and the actor's right
    					// edge, and y likewise. Any box touching the actor counts.
    					if (x > actor.screenX - width && x < actor.screenX + actor.width && y > actor.screenY - height && y < actor.screenY + actor.height) {
    						if (player.state == 4) {
    							switch (attackMode) {
    							// Slap: kinds 3 and 5 are immune and taunt half the time; kinds 1
    							// and 2 lose 10, kinds 4 and 7 lose 5.
    							case 0:
    								if (actor.kind == 3 || actor.kind == 5) {
    									if (random.nextInt() % 10 < 5) {
    										hitBubbleActive= true;
    										hitBubbleTime= System.currentTimeMillis();
    										hitWeapon= weaponIndex;
    									}
    									return false;
    								} else if (actor.kind == 1 || actor.kind == 2) {
    									actor.health-= 10;
    								} else if (actor.kind == 4 || actor.kind == 7) {
    									actor.health-= 5;
    								}
    								break;
    							// Kiss thrown from state 4: kinds 3 and 7 dodge and send it back;
    							// kinds 1 and 2 lose 10, kind 4 loses 20, kind 5 loses 30.
    							case 2:
    								if (actor.kind == 3 || actor.kind == 7) {
    									if (random.nextInt() % 10 < 5) {
    										hitBubbleActive= true;
    										hitBubbleTime= System.currentTimeMillis();
    										hitWeapon= weaponIndex;
    									}
    									dodgeActive= true;
    									dodgeX= actor.screenX - 15;
    									return true;
    								} else if (actor.kind == 1 || actor.kind == 2) {
    									actor.health-= 10;
    								} else if (actor.kind == 4) {
    									actor.health-= 20;
    								} else if (actor.kind == 5) {
    									actor.health-= 30;
    								}
    								break;
    							// Hip attack: kinds 2 and 5 block, may taunt, and strike back
    							// (state 5); kinds 1 and 3 lose 15, kinds 4 and 7 lose 10.
    							case 1:
    								if (actor.kind == 2 || actor.kind == 5) {
    									if (random.nextInt() % 10 < 5) {
    										hitBubbleActive= true;
    										hitBubbleTime= System.currentTimeMillis();
    										hitWeapon= weaponIndex;
    									}
    									actor.setState((byte)5);
    									return false;
    								} else if (actor.kind == 1 || actor.kind == 3) {
    									actor.health-= 15;
    								} else if (actor.kind == 4 || actor.kind == 7) {
    									actor.health-= 10;
    								}
    								break;
    							// Spray: 60 damage, then the 1 s lock. In this facing branch an
    							// actor already in hurt state 10 is skipped.
    							case 4:
    								if (recentHitLock || actor.state == 10) {
    									return false;
    								} else {
    									actor.health-= 60;
    									recentHitLock= true;
    									recentHitTime= System.currentTimeMillis();
    								}
    								break;
    							case 3:
    								actor.health-= 40;
    								break;
    							// Weapon 5 counts as a hit without damage. The dog's own run deals
    							// with the enemies through dogStruck.
    							case 5:
    								return true;
    							default:
    								break;
    							}
    						} else if (player.state == 2) {
    							// Landing on enemies: kind 4 loses 10, kinds up to 5 only trigger
    							// the face frames for 2 s, and higher kinds are ignored.
    							if (actor.kind == 4) {
    								actor.health-= 10;
    							} else if (actor.kind <= 5) {

    								wordActive= true;
    								lastWordTime= System.currentTimeMillis();
    								return true;
    							} else {
    								return false;
    							}
    						} else if (kissActive) {
    							if (actor.kind == 3 || actor.kind == 7) {
    								if (random.nextInt() % 10 < 5) {
    									hitBubbleActive= true;
    									hitBubbleTime= System.currentTimeMillis();
    									hitWeapon= weaponIndex;
    								}
    								dodgeActive= true;
    								dodgeX= actor.screenX - 15;
    								return true;
    							} else if (actor.kind == 1 || actor.kind == 2) {
    								actor.health-= 10;
    							} else if (actor.kind == 4) {
    								actor.health-= 20;
    							} else if (actor.kind == 5) {
    								actor.health-= 30;
    							}
    						} else if (spitActive) {
    							if (recentHitLock) {
    								return false;
    							} else {
    								actor.health-= 60;
    								recentHitLock= true;
    								recentHitTime= System.currentTimeMillis();
    							}
    						} else {
    							// Any other contact costs 10.
    							actor.health-= 10;
    						}

    						// On death the ouch sound plays and canAct is released. The boss ends
    						// the game in victory. Kinds 3 to 5 drop an item about one time in
    						// four: 7 of the 10 values of |nextInt() % 10| give the handbag, the
    						// rest the spray. Kinds 1 and 2 drop a cookie about one time in five
    						// while fewer than 2 are held.
    						if (actor.health <= 0) {
    							ouchSound.play(false);
    							canAct= true;
    							if (actor.kind == 7) {
    								victoryTime= System.currentTimeMillis();
    								clearImageCache();
    								gameState= 103;
    								if (victoryImage == null) {
    									victoryImage= mainPak.loadImage("/vic.png");
    								}
    								return true;
    							} else if (actor.kind > 2) {
    								if (random.nextInt() % 4 == 0) {
    									itemDropped= true;
    									itemX= actor.worldX + 10;
    									itemY= actor.worldY;
    									itemKind= (Math.abs(random.nextInt() % 10) < 7) ? 1 : 2;
    								}
    							} else if (actor.kind <= 2) {
    								if (random.nextInt() % 5 == 0 && cookieCount < 2) {

    									itemDropped= true;
    									itemX= actor.worldX + 10;
    									itemY= actor.worldY + 10;
    									itemKind= 0;
    								}
    							}
    							// A dead kind 4 is knocked 15 px away from the player and 15 px
    							// up.
    							if (actor.kind == 4) {
    								if (player.worldX < actor.worldX) {
    									actor.worldX+= 15;
    									actor.worldY-= 15;
    								} else if (player.worldX > actor.worldX) {
    									actor.worldX-= 15;
    									actor.worldY-= 15;
    								}
    							}
    							// State 9 is dying, and state 10 is hurt but alive.
    							actor.setState((byte)9);
    						} else {
    							actor.setState((byte)10);
    						}
    						return true;
    					}
    				}
    				// player faces left
    				else {
    					// Same table for a left-facing player, with these differences: spray does
    					// not skip hurt actors, only the boss's death releases canAct, drops land
    					// at the actor's x without the 10 px shift, and kind 4 gets no knock-back.
    					if (x > actor.screenX - width && x < actor.screenX + actor.width && y > actor.screenY - height && y < actor.screenY + actor.height) {
    						if (player.state == 4) {
    							switch (attackMode) {
    							case 0:
    								if (actor.kind == 3 || actor.kind == 5) {
    									if (random.nextInt() % 10 < 5) {
    										hitBubbleActive= true;
    										hitBubbleTime= System.currentTimeMillis();
    										hitWeapon= weaponIndex;
    									}
    									return false;
    								} else if (actor.kind == 1 || actor.kind == 2) {
    									actor.health-= 10;
    								} else if (actor.kind == 4 || actor.kind == 7) {
    									actor.health-= 5;
    								}
    								break;
    							case 1:
    								if (actor.kind == 2 || actor.kind == 5) {
    									if (random.nextInt() % 10 < 5) {
    										hitBubbleActive= true;
    										hitBubbleTime= System.currentTimeMillis();
    										hitWeapon= weaponIndex;
    									}
    									actor.setState((byte)5);
    									return false;
    								} else if (actor.kind == 1 || actor.kind == 3) {
    									actor.health-= 15;
    								} else if (actor.kind == 4 || actor.kind == 7) {
    									actor.health-= 10;
    								}
    								break;
    							case 2:
    								if (actor.kind == 3 || actor.kind == 7) {
    									if (random.nextInt() % 10 < 5) {
    										hitBubbleActive= true;
    										hitBubbleTime= System.currentTimeMillis();
    										hitWeapon= weaponIndex;
    									}
    									dodgeActive= true;
    									dodgeX= actor.screenX - 15;
    									return true;
    								} else if (actor.kind == 1 || actor.kind == 2) {
    									actor.health-= 10;
    								} else if (actor.kind == 4) {
    									actor.health-= 20;
    								} else if (actor.kind == 5) {
    									actor.health-= 30;
    								}
    								break;
    							case 3:
    								actor.health-= 40;
    								break;
    							case 4:
    								if (recentHitLock) {
    									return false;
    								} else {
    									actor.health-= 60;
    									recentHitLock= true;
    									recentHitTime= System.currentTimeMillis();
    								}
    								break;
    							case 5:
    								return true;
    							default:
    								break;
    							}
    						} else if (player.state == 2) {
    							if (actor.kind == 4) {
    								actor.health-= 10;
    							} else if (actor.kind <= 5) {

    								wordActive= true;
    								lastWordTime= System.currentTimeMillis();
    								return true;
    							} else {
    								return false;
    							}
    						} else if (kissActive) {
    							if (actor.kind == 3 || actor.kind == 7) {
    								if (random.nextInt() % 10 < 5) {
    									hitBubbleActive= true;
    									hitBubbleTime= System.currentTimeMillis();
    									hitWeapon= weaponIndex;
    								}
    								dodgeActive= true;
    								dodgeX= actor.screenX - 15;
    								return true;
    							} else if (actor.kind == 1 || actor.kind == 2) {
    								actor.health-= 10;
    							} else if (actor.kind == 4) {
    								actor.health-= 20;
    							} else if (actor.kind == 5) {
    								actor.health-= 30;
    							}
    						} else if (spitActive) {
    							if (recentHitLock) {
    								return false;
    							} else {
    								actor.health-= 60;
    								recentHitLock= true;
    								recentHitTime= System.currentTimeMillis();
    							}
    						} else {
    							actor.health-= 10;
    						}
    						
    						if (actor.health <= 0) {
    							ouchSound.play(false);
    							if (actor.kind == 7) {
    								canAct= true;
    								victoryTime= System.currentTimeMillis();
    								clearImageCache();
    								gameState= 103;
    								if (victoryImage == null) {
    									victoryImage= mainPak.loadImage("/vic.png");
    								}
    								return true;
    							} else if (actor.kind > 2) {
    								if (random.nextInt() % 4 == 0) {
    									itemDropped= true;
    									itemX= actor.worldX;
    									itemY= actor.worldY;
    									itemKind= (Math.abs(random.nextInt() % 10) < 7) ? 1 : 2;
    								}
    							} else if (actor.kind <= 2) {
    								if (random.nextInt() % 5 == 0 && cookieCount < 2) {

    									itemDropped= true;
    									itemX= actor.worldX + 10;
    									itemY= actor.worldY + 10;
    									itemKind= 0;
    								}
    							}
    							actor.setState((byte)9);
    						} else {
    							actor.setState((byte)10);
    						}
    						return true;
    					}
    				}
			    
		        }
			}
		}
		return false;
	}

	/**
	 * Tests a box at arg1, arg2 of size arg3 by arg4 against a 27 px wide strip of the player: at
	 * the player's left edge when facing right, at the right edge when facing left. Damage 0
	 * collects the dropped item. Other damage applies only outside the invulnerability and while
	 * health is above -10.
	 */
	public static boolean checkHit(int arg1, int arg2, int arg3, int arg4, int arg5) {
		// damage 0 means an item is being picked up
		if (arg5 == 0) {
			if (player.facing == 5) {
				if (arg1 > player.screenX - arg3 && arg1 < player.screenX + 27 && arg2 < player.screenY + player.height && arg2 > player.screenY - arg4) {  
					if (itemKind == 1) {
						// The handbag gives 5 uses and selects weapon 3, the spray gives 5 and
						// selects weapon 4, and a cookie adds one.
						hammerCount+= 5;
						weaponIndex= 3;
					} else if (itemKind == 2) {
						sprayCount+= 5;
						weaponIndex= 4;
					} else {
						cookieCount++;
					}
					itemDropped= false;
					return true;
				}
			} else if (arg1 > player.screenX + player.width - 27 - arg3 && arg1 < player.screenX + player.width && arg2 < player.screenY + player.height && arg2 > player.screenY - arg4) {
				if (itemKind == 1) {
					hammerCount+= 5;
					weaponIndex= 3;
				} else if (itemKind == 2) {
					sprayCount+= 5;
					weaponIndex= 4;
				} else {
					cookieCount++;
				}
				itemDropped= false;
				return true;
			}
			return false;
		}
		if (hitCooldownReady && player.health > -10) {
			if (player.facing == 5) {
				if (arg1 > player.screenX - arg3 && arg1 < player.screenX + 27 && arg2 < player.screenY + player.height && arg2 > player.screenY - arg4) {

					// 20 painted frames of blinking invulnerability follow each hit.
					hitCooldownReady= false;
					hitCooldown= 20;

					// A box centre right of the player's centre means the hit came from the right.
					// For example, player x 60 width 30 (centre 75) against box x 70 width 35
					// (centre 87) gives hitFromLeft false.
					if (arg1+arg3/2 > player.screenX+player.width / 2){
					    player.hitFromLeft= false;
					    }else{
					        player.hitFromLeft= true;
					        }

					player.health-= arg5;
					if (!blockCooldown)
						laughSound.play(false);
					// At 0 health the revive prompt takes over, remembering the state to return
					// to. Otherwise the player enters hurt state 10.
					if (player.health <= 0) {
					    returnState= gameState;
						gameState= 70;
					} else {
						player.setState((byte)10);
					}
					return true;
				} else {
					return false;
				}
			}
			if (arg1 > player.screenX + player.width - 27 - arg3 && arg1 < player.screenX + player.width && arg2 < player.screenY + player.height && arg2 > player.screenY - arg4) {

				hitCooldownReady= false;
				hitCooldown= 20;

				if (arg1 +arg3/2> player.screenX + player.width/2){
				    player.hitFromLeft = false;
				}else{
				    player.hitFromLeft = true;
				}

				player.health-= arg5;
				if (!blockCooldown)
					laughSound.play(false);
				if (player.health <= 0) {
				    returnState= gameState;
					gameState= 70;
				} else {
					player.setState((byte)10);
				}
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Draws the current gameState. In play it draws back to front: background colour, sky, ground,
	 * scenery, floating and front decor, tile layer 0, spikes, dog, actors, effects, items,
	 * billboard, police, side sign, tile layer 1, dialogs, drinking game, HUD. Many effects also
	 * move and hit-test here. Any exception ends the frame quietly.
	 */
	protected final void paint(Graphics g) {
	
		try {
            g.setFont(smallFont);
            g.setColor(185, 89, 10);
            switch (gameState) {
            case 11:
                
// The world is drawn only once a map is loaded (non-zero tile size). The effects and HUD after
// this block are drawn either way.
if (tileWidth != 0 && tileHeight != 0  && gameState != 13) {

                // Stage picks the background. Stage 3 splits it at y 100 into sky and ground
                // colours.
                if (stage == 0) {
                    g.setColor(40, 113, 147);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (stage == 1) {
                    g.setColor(205, 245, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (stage == 2) {
                    g.setColor(209, 88, 16);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (stage == 3) {
                    g.setColor(40, 113, 147);
                    g.fillRect(0, 0, 176, 100);
                    g.setColor(98, 90, 54);
                    g.fillRect(0, 100, 176, 120);
                }
                
                int layer;
                // Sky layers repeat across -1800 to 1800 px and shift with bgOffsetX. Only copies
                // overlapping the screen are drawn.
                if (skyImages[0] != null) {
                    layer = 0;
                    while (layer < skyLayerCount) {

                        int stride = skyImages[layer].getWidth();
                        int start = (-1800 / stride);
                        int end = (1800 / stride);
                        for (int i = start; i < end; ++i) {
                            if (bgOffsetX + (stride * i) > -stride && bgOffsetX + (stride * i) < screenWidth)
                                g.drawImage(skyImages[layer], bgOffsetX + (stride * i), skyOffsets[layer], 0);
                        }
                        ++layer;

                    }
                }
                
                // Ground layers repeat every image width along the camera, with the bottom edge at
                // groundBlockY.
                if (groundImages[0] != null) {
                    layer = 0;
                    while (layer < groundLayerCount) {

                        int stride = groundImages[layer].getWidth();
                        int blockHeight = groundImages[layer].getHeight();
                        int tile = 0;
                        int maxTiles = 1800 / stride;
                        
                        while (tile < maxTiles) {
                            if (cameraX + (stride * tile) > -stride && cameraX + (stride * tile) < screenWidth)
                                g.drawImage(groundImages[layer], cameraX + (stride * tile), groundBlockY[layer] - blockHeight, 0);
                            ++tile;
                        }
                        ++layer;
                    }
                }
                
                if (sceneryImages[0] != null) {
                    layer = 0;
                    while (layer < sceneryCount) {
                        if (sceneryX[layer] + cameraX > -sceneryImages[layer].getWidth() && sceneryX[layer] + cameraX < screenWidth)
                            g.drawImage(sceneryImages[layer], sceneryX[layer] + cameraX, sceneryY[layer], 0);
                        ++layer;
                    }
                }
                
                // Floating decor is drawn on 5 of every 10 animation frames, so it blinks.
                if (floatImages[0] != null && animCounter % 10 > 4) {
                    layer = 0;
                    while (layer < floatLayerCount) {
                        if (floatX[layer] + cameraX > -floatImages[layer].getWidth() && floatX[layer] + cameraX < screenWidth)
                            g.drawImage(floatImages[layer], floatX[layer] + cameraX, floatY[layer], 0);
                        ++layer;
                    }
                }
                
                // Each front layer repeats every cloudStep px, starting from its own x.
                if (foreImages[0] != null) {
                    layer = 0;
                    while (layer < frontLayerCount) {
                        int stride = foreImages[layer].getWidth();
                        int repeat = 1800 / cloudStep;
                        
                        int tile = 0;
                        while (tile < repeat) {
                            if (cameraX + foreX[layer] + (cloudStep * tile) > -stride && cameraX + foreX[layer] + (cloudStep * tile) < screenWidth)
                                g.drawImage(foreImages[layer], cameraX + foreX[layer] + (cloudStep * tile), foreY[layer], 0);
                            ++tile;
                        }
                        ++layer;
                    }
                }
                
                // Rows above startRow are skipped per map: 11 for map 3, 3 for maps 1, 2 and 5, 5
                // for map 6, otherwise 1. Only rows below 15 are drawn.
                int firstCol = firstVisibleColumn();
                int startRow = 1;
                if (mapIndex == 3) {
                    startRow= 11;
                } else if (mapIndex == 1 || mapIndex == 2 || mapIndex == 5) {
                    startRow= 3;
                } else if (mapIndex == 6) {
                    startRow= 5;
                }
                int visibleColumns = visibleTileColumns();

                
                int tileRow = startRow;
                while (tileRow < 15) {
                    int tileCol = firstCol;
                    while (tileCol < firstCol + visibleColumns) {
                        if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
  
                            // Tile value 0 is empty, and value n draws tileImages[n - 1].
                            if (tileAt(tileCol, tileRow, 0) != 0) {
                                drawImage(g, tileImages[tileAt(tileCol, tileRow, 0) - 1], (tileCol * tileWidth) + cameraX,
                                        (tileRow * tileHeight) + cameraY);
                            }
                        }
                        ++tileCol;
                    }
                    ++tileRow;
                }
                
                int actorIndex = 0;
                if (spikeImage != null) {
                    
                    int spikeIndex = 0;
                    while (spikeIndex < hazardCount) {
                        // A spike with its left edge between -50 px and the screen's right edge is
                        // drawn at y 167, with its bobbing part at 140 minus 5 times the table
                        // value.
                        if (spikeX[spikeIndex] + cameraX > -50 && spikeX[spikeIndex] + cameraX < screenWidth) {
                            g.drawImage(spikeImage, spikeX[spikeIndex] + cameraX, 167, 0);
                            g.drawImage(spikeImages[oscillationTable[animCounter % 6]],
                                    spikeX[spikeIndex] + cameraX + 10, 140 - (oscillationTable[animCounter % 6] * 5), 0);
                            
                            actorIndex = actorCount - 1;
                            while (actorIndex >= 0) {
                                Sprite actor = actors[actorIndex];
                                // Enemies on screen left of the spike's x + 5 die at once. The
                                // player inside the spike's width, trimmed by half a frame and 5
                                // px on each side, and low enough (worldY above 156) loses 10 each
                                // painted frame, is pushed 30 px back along with the camera, and
                                // starts blinking.
                                if (actor.id != 0 && actor.screenX < spikeX[spikeIndex] + cameraX + 5 && isOnScreen(actor) && actor.screenX > 0) {
                                    actor.visible= false;
                                    actor.health= -1;
                                    canAct= true;
                                } else if (actor.id == 0 && actor.screenX >= (spikeX[spikeIndex] + cameraX - actor.standFrames[0].getWidth() / 2) + 5
                                        && actor.screenX <= spikeX[spikeIndex] + cameraX + spikeImage.getWidth()
                                                - actor.standFrames[0].getWidth() / 2 - 5 && actor.worldY > 156) {
                                    actor.health-= 10;
                                    if (actor.health <= 0) {
                                        returnState= gameState;
                                        gameState= 70;
                                    } else {
                                        if (actor.facing == 5) {
                                            actor.worldX -= 30;
                                            cameraX += 30;
                                            canAct= true;
                                        } else {
                                            actor.worldX += 30;
                                            cameraX -= 30;
                                        }
                                    }
                                    hitCooldownReady= false;
                                    hitCooldown= 20;

                                    rightKeyHeld= false;
                                    leftKeyHeld= false;
                                }
                                --actorIndex;
                            }
                        }
                        ++spikeIndex;
                    }
                }
                
                if (dogFrames != null && !dogFollowing && !dogRunning && !dogStruck) {
                    if (dogX + cameraX > -dogFrames[0].getWidth() && dogX
                            + cameraX < screenWidth) {
                        // A cookie lures the sprite. Within 80 px ahead of the player a bone is
                        // shown. Once the player reaches it, one cookie is spent, dogFollowing is
                        // set and weapon 5 is selected.
                        if (dogX + cameraX - player.screenX < 80 && dogX
                                + cameraX - player.screenX > -10 && cookieCount > 0) {
                            if (dogX + cameraX - player.screenX > 0) {
                                g.drawImage(boneImage, player.screenX + 20, 110, 0);
                            } else {

                                dogSound.play(false);
                                dogFollowing= true;
                                --cookieCount;
                                weaponIndex= 5;
                            }
                        }
                        // The idle dog is drawn only before any run, while dogRunX is still 0.
                        if (!dogFollowing && dogRunX == 0) {
                            drawImageFlipped(g, dogFrames[(animCounter % 4) / 2], dogX + cameraX, 140,
                                    mirrorFlag);
                        }
                    }
                }
                
                // blink while invulnerable
                if (hitCooldown > 0) {
                    player.visible= player.visible ? false : true;
                    --hitCooldown;
                } else {
                    // When the count runs out, the player can be hit again.
                    hitCooldownReady= true;
                    player.visible= true;
                }
                
                actorIndex = actorCount - 1;
                // Drawn from the highest slot down, so the player in slot 0 ends up on top.
                while (actorIndex >= 0) {
                    Sprite actor = actors[actorIndex];
                    if (isOnScreen(actor)) {
                        actor.draw(g, cameraX, cameraY);
                        // Face frames appear above each living enemy while wordActive is set, for
                        // 2 s from lastWordTime.
                        if (actor.kind != 0 && wordActive && actor.health > 0 && actor.visible) {


                            g.drawImage(faceImages[(animCounter % 4) / 2],
                                    (actor.screenX + actor.width - faceImages[0].getWidth()) - 15,
                                    (actor.worldY - actor.height) + 5, 0);
                            if (System.currentTimeMillis() - lastWordTime > 2000L) {
                                wordActive= false;
                            }
                        }


                        // The taunt bubble appears over every living enemy on screen and closes
                        // after 1 s.
                        if (actor.kind != 0 && hitBubbleActive && actor.health > 0 && actor.visible) {
                            String hitString;
                            int strX;
                            int strY;
                            if (hitWeapon == 0) {
                                g.setColor(16777215);
                                g.fillRoundRect((actor.worldX + cameraX) - 30, 90, 75, 30, 20, 20);
                                g.setColor(255);
                                g.drawRoundRect((actor.worldX + cameraX) - 30, 90, 74, 29, 20, 20);
                                hitString= tauntLines[0];
                                strX= (actor.worldX + cameraX) - 22;
                                strY= 100;
                                
                            } else {
                                g.setColor(16777215);
                                g.fillRoundRect((actor.worldX + cameraX) - 50, 90, 132, 35, 20, 20);
                                g.setColor(255);
                                g.drawRoundRect((actor.worldX + cameraX) - 50, 90, 131, 34, 20, 20);
                                hitString= tauntLines[1];
                                strX= (actor.worldX + cameraX) - 44;
                                strY= 98;
                            }
                            MainGameCanvas.drawOutlinedString(g, hitString, strX, strY, 16776960, 0);
                            if (System.currentTimeMillis() - hitBubbleTime > 1000L) {
                                hitBubbleActive= false;
                            }
                        }


                        // Drinking-game actor: within 60 px while the opponent has rounds, play
                        // locks and two dialog panels show for 1.5 s each, then the instruction
                        // screen waits for '*' with menuOpen set. The returns skip the rest of the
                        // frame, HUD included.
                        if (actor.kind == 6 && !pauseFlag) {
                            if (Math.abs(player.worldX - actor.worldX) < 60 && helperCount > 0) {
                                interactionLock= true;
                                if (dialogStart == 0L)
                                    dialogStart= System.currentTimeMillis();
                                rightKeyHeld= false;
                                leftKeyHeld= false;
                                player.draw(g, cameraX, cameraY);
                                if (System.currentTimeMillis() - dialogStart < 1500L) {
                                    g.setColor(16777215);
                                    g.fillRoundRect(10, 80, 146, 60, 20, 20);
                                    g.setColor(255);
                                    g.drawRoundRect(10, 80, 145, 59, 20, 20);
                                    MainGameCanvas.drawOutlinedString(g, dialogLines[5][0],
                                                    (screenWidth - smallFont
                                                            .stringWidth(dialogLines[5][0])) / 2,
                                                    95, 16776960, 0);
                                    MainGameCanvas.drawOutlinedString(g, dialogLines[5][1],
                                                    (screenWidth - smallFont
                                                            .stringWidth(dialogLines[5][1])) / 2,
                                                    115, 16776960, 0);
                                    return;
                                } else if (System.currentTimeMillis() - dialogStart < 3000L) {
                                    drawPanel(g, 20, 70, 136, 90);
                                    MainGameCanvas.drawOutlinedString(g, dialogLines[5][2],
                                                    (screenWidth - smallFont
                                                            .stringWidth(dialogLines[5][2])) / 2,
                                                    95, 16776960, 0);
                                    MainGameCanvas.drawOutlinedString(g, dialogLines[5][3],
                                                    (screenWidth - smallFont
                                                            .stringWidth(dialogLines[5][3])) / 2,
                                                    115, 16776960, 0);
                                    return;
                                } else {
                                    interactionLock= false;
                                    menuOpen= true;
                                    g.setColor(16777215);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    g.setColor(16711680);
                                    g.setFont(largeFont);

                                    MainGameCanvas.drawOutlinedString(g, "野球拳", 60, 40, 16776960,
                                                    16711680);
                                    MainGameCanvas.drawOutlinedString(g, "选择相应的猜拳，确定", 10,
                                                    65, 16776960, 16711680);
                                    MainGameCanvas.drawOutlinedString(g, "后，同时出拳。采取五",
                                                    10, 85, 16776960, 16711680);
                                    MainGameCanvas.drawOutlinedString(g, "局三胜制判断胜负，努",
                                                    10, 105, 16776960, 16711680);
                                    MainGameCanvas.drawOutlinedString(g, "力灌醉色徒啊。", 10,
                                                    125, 16776960, 16711680);
                                    MainGameCanvas.drawOutlinedString(g, "按*键进入", 5, 175,
                                            16776960, 255);
                                    // The game's images load on the first instruction frame, and
                                    // later frames find them ready.
                                    if (rpsImages != null && rpsTextImages != null
                                                    && lifeIcon != null && bearImage != null) {
                                        return;
                                    } else {
                                        if (rpsImages == null) {
                                            rpsImages= BaseCanvas
                                                            .splitImage(mainPak.loadImage("/hand.png"), 40,
                                                                    40);
                                        }
                                        if (rpsTextImages == null) {
                                            rpsTextImages= BaseCanvas
                                                    .splitImage(mainPak.loadImage("/word.png"), 63, 59);
                                        }
                                        if (lifeIcon == null) {
                                            lifeIcon= mainPak.loadImage("/life.png");
                                        }
                                        if (bearImage == null) {
                                            bearImage= mainPak.loadImage("/bear.png");
                                        }
                                        return;
                                    }
                                }
                            } else if (helperCount <= 0) {
                                // With the opponent out of rounds, the actor is put down while it
                                // says a parting line.
                                actor.setState((byte)9);
                                actor.health= 0;
                                g.setColor(16777215);
                                g.fillRoundRect((actor.worldX + cameraX) - 75, 90, 120, 30, 20, 20);
                                g.setColor(255);
                                g.drawRoundRect((actor.worldX + cameraX) - 75, 90, 119, 29, 20, 20);
                                MainGameCanvas.drawOutlinedString(g, "我大哥会找你的", (actor.worldX + cameraX) - 70, 98,
                                                16776960, 0);
                            }
                        }
                        // The boss's bubble lasts 1 s from screamTime.
                        if (actor.kind == 7 && screamActive) {
                            g.setColor(16777215);
                            g.fillRoundRect((actor.worldX + cameraX) - 50, 90, 100, 30, 20, 20);
                            g.setColor(255);
                            g.drawRoundRect((actor.worldX + cameraX) - 50, 90, 100, 30, 20, 20);
                            MainGameCanvas.drawOutlinedString(g, "小妮还挺厉害", (actor.worldX + cameraX) - 42, 98,
                                            16776960, 0);
                            if (System.currentTimeMillis() - screamTime > 1000L) {
                                screamActive= false;
                            }
                        }


                    }
                    --actorIndex;
                }

                // The following dog trails 30 px behind the player's world x and is mirrored when
                // the player faces left.
                if (dogFrames != null && dogFollowing && !dogRunning) {
                    if (player.facing == 5) {
                        g.drawImage(dogFrames[(animCounter % 4) / 2], player.worldX - 30 + cameraX, 150, 0);
                    } else if (player.facing == 2) {
                        drawImageFlipped(g, dogFrames[(animCounter % 4) / 2], player.worldX - 30 + cameraX, 150,
                                mirrorFlag);
                    }
                }
                
                // The running dog moves 10 px per frame and is tested every frame. A hit starts
                // the dogStruck sequence, and leaving the right edge just ends the run.
                if (dogFrames != null && !dogFollowing && dogRunning) {
                    g.drawImage(dogFrames[animCounter % 2], dogRunX, 150, 0);
                    if (hitTest(dogRunX, 150, dogFrames[0].getWidth(), dogFrames[0].getHeight())) {
                        dogSound.play(false);
                        dogStruck= true;
                        dogRunning= false;
                        dogStruckTime= System.currentTimeMillis();
                    } else {
                        dogRunX+= 10;
                    }
                    if (dogRunX > screenWidth + dogFrames[0].getWidth()) {
                        dogRunning= false;
                    }
                }
                
                // 2 s of hit sparks, then the dog runs off at 7 px per frame. Past the edge its
                // images are freed, so the dog is gone until a script loads one again.
                if (dogStruck) {
                    if (System.currentTimeMillis() - dogStruckTime < 2000L) {
                        g.drawImage(hitImages[(animCounter % 4) / 2], dogRunX + 30, 130, 0);
                    } else {
                        g.drawImage(dogFrames[animCounter % 2], dogRunX + 20, 150, 0);
                        dogRunX+= 7;
                        if (dogRunX + 20 > screenWidth + dogFrames[0].getWidth()) {
                            dogStruck= false;
                            canAct= true;
                            dogFrames= null;
                            hitImages= null;
                            System.gc();
                        }
                    }
                }

                // The kiss flies four frames, 30 px in front of the player and 8 px further each
                // frame. It stops early on a hit.
                if (kissActive) {
                    if (kissAnimStep < 4) {
                        if (player.facing == 5) {
                            g.drawImage(kissImages[kissAnimStep],
                                    player.screenX + 30 + (kissAnimStep * 8), player.screenY, 0);
                            if (hitTest(player.screenX + 30 + (kissAnimStep * 8), player.screenY, 35,
                                    35)) {
                                kissActive= false;
                                kissAnimStep= 0;
                            }

                        } else if (player.facing == 2) {
                            g.drawImage(kissImages[kissAnimStep],
                                    player.screenX - 30 - (kissAnimStep * 8), player.screenY, 0);
                            if (hitTest(player.screenX - 30 - (kissAnimStep * 8), player.screenY,
                                    35, 35)) {
                                kissActive= false;
                                kissAnimStep= 0;
                            }
                        }
                        ++kissAnimStep;
                    } else {
                        kissAnimStep= 0;
                        kissActive= false;
                    }
                }

                // The returned kiss moves 8 px left per frame for 3 frames, costing the player 10
                // through checkHit.
                if (dodgeActive) {
                    if (dodgeStep < 3) {
                        g.drawImage(kissImages[0], dodgeX - (dodgeStep * 8), player.screenY, 0);
                        checkHit(dodgeX - (dodgeStep * 8), player.screenY, 35, 35, 10);
                        ++dodgeStep;
                    } else {
                        dodgeActive= false;
                        dodgeStep= 0;
                    }
                }

                // The spray shows two 50 by 22 clouds 15 px apart, 36 px right of the player or 50
                // px left, and tests each one.
                if (spitActive) {
                    if (hitAnimStep < 2) {
                        if (player.facing == 5) {
                            g.drawImage(fogImages[hitAnimStep],
                                    (player.screenX + 36) + (hitAnimStep * 15), player.screenY - 11, 0);
                            int hitX = (player.screenX + 36) + (hitAnimStep * 15);
                            hitTest(hitX, player.screenY - 11, 50, 22);
                        } else if (player.facing == 2) {
                            drawImageFlipped(g, fogImages[hitAnimStep],
                                    (player.screenX - 50) - (hitAnimStep * 15), player.screenY - 11, mirrorFlag);
                            int hitX = (player.screenX - 50) - (hitAnimStep * 15);
                            hitTest(hitX, player.screenY - 11, 50, 22);
                        }
                        ++hitAnimStep;
                    } else {
                        hitAnimStep= 0;
                        spitActive= false;
                    }
                }
}            
                // The item kind picks the image, and a cookie uses boneImage. Damage 0 in checkHit
                // collects it on touch.
                if (itemDropped) {
                    if (itemKind == 1) {
                        drawImageFlipped(g, packImage, itemX + cameraX, itemY, 0);
                        checkHit(itemX + cameraX, itemY, 19, 20, 0);
                    } else if (itemKind == 2) {
                        drawImageFlipped(g, sprayImage, itemX + cameraX, itemY, 0);
                        checkHit(itemX + cameraX, itemY, 19, 20, 0);
                    } else {
                        drawImageFlipped(g, boneImage, itemX + cameraX, itemY, 0);
                        checkHit(itemX + cameraX, itemY, 19, 20, 0);
                    }
                }
                // The billboard freezes while the drinking game or a dialog holds play. It moves 6
                // px left per frame in world x. On every 23rd animation frame while on screen and
                // before x 1500 it drops its object from 12 px right of its x at y 56.
                if (billboardImages != null && !pauseFlag && !interactionLock) {
                    if (billboardX + cameraX >= -billboardImages[0].getWidth()
                            && billboardX + cameraX < 176) {
                        g.drawImage(billboardImages[(animCounter % 6) / 3], billboardX + cameraX, 32, 0);
                        if (animCounter % 23 == 0 && billboardX < 1500) {
                            blockCooldown= true;
                            arrowX= billboardX + 12;
                            arrowY= 56;
                        }
                    }
                    // The drop ends when it hits an enemy or the player (10 damage) or reaches y
                    // 157. Either way its splash shows for one frame.
                    if (blockCooldown) {
                        if (hitTest(arrowX + cameraX, arrowY, billboardImage.getWidth(),
                                billboardImage.getHeight())
                                || checkHit(arrowX + cameraX, arrowY, billboardImage.getWidth(),
                                        billboardImage.getHeight(), 10)) {
                            blockCooldown= false;
                            billboardShown= true;
                        } else {
                            if (arrowY >= 157) {
                                blockCooldown= false;
                                billboardShown= true;
                            } else {
                                drawImageFlipped(g, billboardImage, arrowX + cameraX, arrowY, 90 * (animCounter % 4));
                            }
                            --arrowX;
                            arrowY+= 5;
                        }
                    }
                    if (billboardShown) {
                        g.drawImage(billboardTextImage, arrowX + cameraX, arrowY, 0);
                        billboardShown= false;
                    }
                    billboardX-= 6;
                    // Once fully off to the left, the billboard jumps back to world x 2000.
                    if (billboardX < -billboardImages[0].getWidth())
                        billboardX= 2000;
                }
                if (policeActive) {

                    // The car is drawn 50 px above the screen bottom. The second image switches
                    // offset and mirroring every 3 frames.
                    g.drawImage(policeImage, policeX, screenHeight - 50, 0);

                  if(animCounter%6<3){
                      drawImageFlipped(g, policeImageAlt, policeX+28, screenHeight - 50, 0);
                  }else{
                      drawImageFlipped(g, policeImageAlt, policeX+20, screenHeight - 50, mirrorFlag);
                  }

                    // The police sprite moves left 10 px per frame. On reaching the arrested actor
                    // it stops for a 1000 ms speech, hides the actor, waits 300 ms more, then
                    // drives on. The sequence ends once it is fully off screen. The actor's screenX
                    // moves when its frame changes width, so once the police reach or pass it they
                    // stay until the actor is hidden and the 300 ms are over.
                    if (policeX + 35 - focusedActor.screenX <= 0 && (policeX + 35
                            - focusedActor.screenX > -10 || focusedActor.visible
                            || System.currentTimeMillis() - speechEnd <= 300L)) {
                        // During the arrest the player's blinking stops and the player stays
                        // visible.
                        hitCooldown= 0;
                        player.visible= true;
                        if (policeSpeechPending) {
                            speechStart= System.currentTimeMillis();
                            policeSpeechPending= false;
                        }
                        if (System.currentTimeMillis() - speechStart <= 1000L) {
                            g.setColor(16777215);
                            g.fillRoundRect(55, 70, 120, 55, 20, 20);
                            g.setColor(0);
                            g.drawRoundRect(55, 70, 120, 55, 20, 20);
                            MainGameCanvas.drawOutlinedString(g, "警察:你又想吃窝", 60, 75, 16776960, 0);
                            MainGameCanvas.drawOutlinedString(g, "头了,休息几天.", 60, 95, 16776960, 0);
                        } else {
                            focusedActor.visible= false;
                            if (policeSpeechPending2) {

                                speechEnd= System.currentTimeMillis();
                                policeSpeechPending2= false;
                            }
                            if (System.currentTimeMillis() - speechEnd > 300L) {
                                policeX-= 10;
                            }
                        }
                    } else {
                        policeX-= 10;
                    }
                    // The bystander line shows while the police are still right of the actor and
                    // on screen.
                    if (policeX + 35 - focusedActor.screenX > 0 && policeX < 160) {
                        g.setColor(16777215);
                        g.fillRoundRect(55, 90, 119, 27, 20, 20);
                        g.setColor(255);
                        g.drawRoundRect(55, 89, 118, 28, 20, 20);
                        MainGameCanvas.drawOutlinedString(g, "啊,怎么又来了", 63, 95, 16776960, 0);
                    }
                    if (policeX + 35 - focusedActor.screenX < -30) {
                        drawPanel(g, 30, 90, 116, 50);
                        MainGameCanvas.drawOutlinedString(g, "活该，臭流氓",
                                (screenWidth
                                        - smallFont
                                                .stringWidth("活该，臭流氓"))
                                        / 2,
                                108, 16776960, 0);
                    }
                    // Once the car is fully off the left, the sequence ends and resets for the
                    // next arrest.
                    if (policeX + policeImage.getWidth() < 0) {
                        policeActive= false;
                        canAct= true;
                        policeX= 250;
                    }
                }
                if (sideSignImage != null) {
                    // The side sign moves 20 px per frame in screen space, except while the pause
                    // popup shows, and restarts far off to the right.
                    if (sideSignX > -sideSignImage.getWidth() && sideSignX < screenWidth)
                        g.drawImage(sideSignImage, sideSignX, screenHeight - 51, 0);
                    if (gameState != 18)
                        sideSignX-= 20;
                    if (sideSignX < -150)
                        sideSignX= 5000;
                }
                
                // Tile layer 1 is drawn over the actors from startRow 14, or 11 on map 6 and 7 on
                // maps 1 and 3.
                int firstCol = firstVisibleColumn();
                int startRow = 14;
                if (mapIndex == 6)
                    startRow= 11;
                else if (mapIndex == 1 || mapIndex == 3) {
                    startRow= 7;
                }
                int visibleColumns = visibleTileColumns();
                
                int tileRow = startRow;
                while (tileRow < 15) {
                    int tileCol = firstCol;
                    while (tileCol < firstCol + visibleColumns) {
                        if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
                            if (tileAt(tileCol, tileRow, 1) != 0) {
                                drawImage(g, tileImages[tileAt(tileCol, tileRow, 1) - 1], (tileCol * tileWidth) + cameraX,
                                        (tileRow * tileHeight) + cameraY);
                            }
                        }
                        ++tileCol;
                    }
                    ++tileRow;
                }
                if (interactionLock) {
                    // Kinds 1 to 5 use row kind - 1 and wait for code 21. The boss (7) shows row 6
                    // and closes after 2 s.
                    if (maxHitReached < 6) {

                        drawPanel(g, 10, 70, 156, 90);
                        MainGameCanvas.drawOutlinedString(g, dialogLines[maxHitReached - 1][0],
                                (screenWidth - smallFont
                                                .stringWidth(dialogLines[maxHitReached - 1][0]))
                                        / 2,
                                95, 16776960, 0);
                        MainGameCanvas.drawOutlinedString(g, dialogLines[maxHitReached - 1][1],
                                (screenWidth - smallFont
                                                .stringWidth(dialogLines[maxHitReached - 1][1]))
                                        / 2,
                                115, 16776960, 0);

                        g.drawImage(returnImage, 10, screenHeight - 40, 0);
                    } else if (maxHitReached == 7) {
                        g.setColor(16777215);
                        g.fillRoundRect(5, 80, 161, 60, 20, 20);
                        g.setColor(255);
                        g.drawRoundRect(5, 80, 160, 59, 20, 20);
                        MainGameCanvas.drawOutlinedString(g, dialogLines[6][0],
                                (screenWidth - smallFont
                                        .stringWidth(dialogLines[6][0])) / 2,
                                95, 16776960, 0);
                        MainGameCanvas.drawOutlinedString(g, dialogLines[6][1],
                                (screenWidth - smallFont
                                        .stringWidth(dialogLines[6][1])) / 2,
                                115, 16776960, 0);
                        if (System.currentTimeMillis() - maxHitTime > 2000L) {
                            interactionLock= false;
                        }
                    }
                }

                // The bubble shows for the boss's first second of vanishing.
                if (dateWait && System.currentTimeMillis() - alarmTime < 1000L) {
                    g.setColor(16777215);
                    g.fillRoundRect(25, 80, 126, 40, 20, 20);
                    g.setColor(255);
                    g.drawRoundRect(25, 80, 125, 39, 20, 20);
                    MainGameCanvas.drawOutlinedString(g, "美女来找我啊",
                            (screenWidth
                                    - smallFont
                                    .stringWidth("美女来找我啊"))
                                    / 2,
                            90, 16776960, 0);
                }

                
                
                // The drinking game replaces the HUD. Until its images are loaded nothing is drawn
                // over the world.
                if (pauseFlag) {

                    if (rpsImages == null || lifeIcon == null
                            || rpsTextImages == null) {
                        return;
                    }

                    if (choosingHand) {
                        switch (menuCursor) {
                        case 0:
                            handAnim0++;
                            break;
                        case 1:
                            handAnim1++;
                            break;
                        case 2:
                            handAnim2++;
                            break;
                        }
                        // Three hands are stacked at y 40, 85 and 130. Player rounds go down the
                        // left edge and opponent rounds down the right, 25 px apart.
                        drawImageFlipped(g, rpsImages[0], (43 + ((handAnim0) % 4)), 40, 0);
                        drawImageFlipped(g, rpsImages[1], 40 + (handAnim1 % 4), 85, 0);
                        drawImageFlipped(g, rpsImages[2], 40 + (handAnim2 % 4), 130, 0);

                        for (int i2 = 0; i2 < lifeCount; i2++) {
                            drawImageFlipped(g, lifeIcon, 10, 15 + 25 * i2, 0);
                        }

                        for (int i3 = 0; i3 < helperCount; i3++) {
                            drawImageFlipped(g, bearImage, 146, 15 + 25 * i3, 0);
                        }

                        return;

                    } else {
                        // Result view: the player's hand sits left and the opponent's mirrored
                        // hand right, apart by rpsAnimOffset, which drops 5 per frame from 20. The
                        // result text shows once the offset is 0, after 4 frames.
                        drawImageFlipped(g, rpsImages[menuCursor], 46 - rpsAnimOffset, 85, 0);

                        drawImageFlipped(g, rpsImages[rpsComputerChoice], 90 + rpsAnimOffset,
                                85, mirrorFlag);

                        if (rpsAnimOffset > 0) {
                            rpsAnimOffset -= 5;
                        } else {

                            drawImageFlipped(g, rpsTextImages[rpsResult], 56, 30, 0);
                        }
                    }
                    return;
                } else {
                    // Leaving the drinking game frees its images once.
                    if (rpsImages != null) {
                        rpsImages= null;
                        rpsTextImages= null;
                        lifeIcon= null;
                        bearImage= null;
                        System.gc();
                    }
                }

                drawImage(g, headImage, 3, 3);

                // The shown health drains 2 per frame toward the real value.
                if (maxHealthDisplay > player.health)
                    maxHealthDisplay -= 2;
                g.setColor(150, 0, 0);
                // The dark red block covers the lost part of an 81 px bar ending at x 112. For
                // example, max 100 shown as 60 gives a 32 px block from x 80. At 0 health the
                // whole bar from x 31 is covered.
                if (player.health > 0)
                    g.fillRect(112 - (81 * (player.maxHealth - maxHealthDisplay) / 100), 9,
                            (81 * (player.maxHealth - maxHealthDisplay)) / 100, 7);
                else
                    g.fillRect(31, 9, 81, 7);
                // The weapon label is hidden during dialogs.
                if (!interactionLock) {
                    String attackString;
                    switch (weaponIndex) {
                    case 0:
                        g.setFont(largeFont);
                        attackString= "扇耳光";
                        break;
                    case 1:
                        g.setFont(largeFont);
                        attackString= "圆臀功";
                        break;
                    case 2:
                        g.setFont(largeFont);
                        MainGameCanvas.drawOutlinedString(g, "飞吻", 8, screenHeight - 26,
                                16777215, 16711680);
                        g.setColor(16711680);
                        // The kiss cooldown bar grows 1 px per 100 ms, reaching its full 30 px at
                        // 3000 ms when the kiss is ready.
                        if (System.currentTimeMillis() - weaponUseTime < 3000L)
                            g.fillRect(45, screenHeight - 23,
                                    (int) (System.currentTimeMillis() - weaponUseTime) / 100, 12);
                        else
                            g.fillRect(45, screenHeight - 23, 30, 12);
                        g.setColor(16777215);
                        g.drawRect(45, screenHeight - 23, 30, 12);
                        return;
                    case 3:
                        g.setFont(largeFont);
                        attackString= "挎包  " + hammerCount + "次";
                        break;
                    case 4:
                        g.setFont(largeFont);
                        attackString= "喷雾  " + sprayCount + "次";
                        break;
                    case 5:
                        g.setFont(largeFont);
                        attackString= "小狗攻击";
                        break;

                    default:
                        return;
                    }
                    MainGameCanvas.drawOutlinedString(g, attackString, 8, screenHeight - 26,
                            16777215, 16711680);


                }
            // After the HUD, case 11 falls through to these states, which draw nothing more.
            case 12:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            default:
                return;
            case 13:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);

                g.drawString("加载中...", 5, 5, 20);

                if (scriptLineCount <= 0) {
                    return;
                }

                g.setColor(0);
                loadBarY= (scriptPos * loadingImage.getHeight()) / scriptLineCount;

                if (scriptLineCount > 5) {
                    g.drawImage(loadingImage, 72, 70, 0);
                    g.fillRect(72, 70 + loadBarY, loadingImage.getWidth(),
                            loadingImage.getHeight() - loadBarY);
                    g.setColor(16777215);
                    g.drawString(((scriptPos * 100) / scriptLineCount) + "%", 95
                            - (loadingImage.getWidth() / 2), 150, 0);

                }

                // Keeps repainting so the bar moves while script lines run.
                repaint();
                return;
            case 14:
                if (toolMenu != null)
                    toolMenu.paint(g);
                return;
            case 18:
                if (popupMenu != null) {
                    g.setFont(smallFont);
                    popupMenu.paint(g);
                }
                return;
            // The three message prompts share a layout; anchor 33 centres each line horizontally
            // on its baseline point.
            case 70:
                g.setColor(7912152);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16711680);
                g.drawString("按*键可发送短信", screenWidth / 2, screenHeight / 2 - 40, 33);
                g.drawString("来复活您的美女.", screenWidth / 2, screenHeight / 2 - 20, 33);
                g.drawString("短信资费:1元人民币/条.", screenWidth / 2, screenHeight / 2, 33);
                g.drawString("按#键取消返回游戏", screenWidth / 2, screenHeight / 2 + 20, 33);
                return;
            case 71:
                g.setColor(7912152);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16711680);
                g.drawString("按*键可发送短信", screenWidth / 2, screenHeight / 2 - 40, 33);
                g.drawString("来增加您的关卡数.", screenWidth / 2, screenHeight / 2 - 20, 33);
                g.drawString("短信资费:1元人民币/条.", screenWidth / 2, screenHeight / 2, 33);
                g.drawString("按#键取消返回游戏", screenWidth / 2, screenHeight / 2 + 20, 33);
                return;
            case 72:
                g.setColor(7912152);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16711680);
                g.drawString("按*键可发送短信", screenWidth / 2, screenHeight / 2 - 40, 33);
                g.drawString("重新开始小游戏.", screenWidth / 2, screenHeight / 2 - 20, 33);
                g.drawString("短信资费:1元人民币/条.", screenWidth / 2, screenHeight / 2, 33);
                g.drawString("按#键取消返回游戏", screenWidth / 2, screenHeight / 2 + 20, 33);
                return;
            // Splash: the title image is centred on black.
            case 100:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (titleImage != null) {

                    g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2,
                            (screenHeight - titleImage.getHeight()) / 2, 20);

                }
                return;
            case 101:
                // The title keeps the splash's black behind the logo, also after the info screen.
                g.setColor(0);
                // The title uses the canvas height for the fill and centring. The label sits at y
                // 160 + (screenHeight - 208) / 2, which is 158 at 204 px.
                g.fillRect(0, 0, screenWidth, super.getHeight());
                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
                        (super.getHeight() - logoImage.getHeight()) / 2, 20);

                MainGameCanvas.drawOutlinedString(g, mainMenuItems[menu.getSelected()],
                        (screenWidth - measureWidth(mainMenuItems[menu.getSelected()],
                                smallFont))
                                /2,
                        160+(screenHeight-208)/2, 0, 16777215);

                // On the sound item, the on or off label follows 40 px after the start of the
                // centred item text.
                if(menu.getSelected()==2){              

                    MainGameCanvas.drawOutlinedString(g, onOffLabels[settingsData[0]],
                            (screenWidth - measureWidth(mainMenuItems[menu.getSelected()],
                                    smallFont))
                                    /2+40,
                            160+(screenHeight-208)/2, 0, 16777215);
                }
                return;
            case 102:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Game over: from fadeY -40, a cone of 4 px stripes grows, each stripe 2 px wider
                // and 1 px further left, greying by 3 per step, until y passes 130. An ellipse and
                // picture sit at its base.
                if (fadeY > -40) {
                    int r = 255;
                    int gr = 255;
                    int b = 255;
                    rectX= 74;
                    rectY= 0;
                    rectW= 28;
                    int j = 0;
                    while (j < 40) {
                        r -= 3;
                        gr -= 3;
                        b -= 3;
                        g.setColor(r, gr, b);
                        if (rectY >= 130)
                            break;
                        g.fillRect(--rectX, rectY += 4, rectW += 2, 4);
                        ++j;
                    }
                    g.setColor(16777215);
                    g.fillArc(41, 116, 94, 40, 0, 360);
                    drawImageFlipped(g, gameOverImage, 62, 105, 0);
                }
                if (fadeY >= -20) {
                    drawImage(g, gameOverImageAlt, 46, 166);
                    // From fadeY -20 the second picture fades in under fadeAlpha, and the ad
                    // appears once that reaches 0.
                    BaseCanvas.drawColorRect(g, fadeAlpha, 46, 166, gameOverImageAlt.getWidth(),
                            gameOverImageAlt.getHeight());
                    if (fadeAlpha < 0 || fadeAlpha > 0)
                        fadeAlpha -= 285212672;
                    else {
                        drawImage(g, adImage, 163, screenHeight - 12 + animCounter % 3);
                    }
                }
                g.setColor(255, 255, 255);
                // fadeY stops at 50. keyPressed accepts a key from 0.
                if (fadeY < 50) {
                    fadeY+= 5;
                    return;
                }

                return;
            // Victory: 30 stripe pairs spread from the middle, each 16 darker. From the 17th pair
            // on the value would go below 0, so black is used.
            case 103:
                int r = 255;
                int gr = 255;
                int b = 255;
                for (int n = 0; n < 120; n+= 4) {
                    if (r < 0) {
                        g.setColor(0);
                    } else {
                        g.setColor(r, gr, b);
                    }
                    g.fillRect(0, screenHeight / 2 - n, screenWidth, 4);
                    g.fillRect(0, screenHeight / 2 + n, screenWidth, 4);
                    r -= 16;
                    b -= 16;
                    gr -= 16;
                }
                g.drawImage(victoryImage, (screenWidth - victoryImage.getWidth()) / 2,
                        (screenHeight - victoryImage.getHeight()) / 2, 0);
                g.setColor(255, 255, 255);
                g.drawString("游戏胜利", 60, 30, 0);
                return;
            // Shows the saved notice for savedMessageTimer frames, then returns to play.
            case 107:
                if (savedMessageTimer > 0) {
                    g.setColor(16777215);
                    g.fillRoundRect(58, 80, 75, 30, 15, 15);
                    g.setColor(16711680);
                    g.drawRoundRect(58, 80, 75, 30, 15, 15);
                    g.drawString("保存成功", 65, 85, 0);
                    --savedMessageTimer;
                } else {
                    gameState= 11;

                }
                return;

            }
        } catch (Exception e) {
            return;
        }
	}

	/**
	 * Returns true if the actor can take one step of speed in moveDir. The step stays inside the
	 * map and none of nine box points lands on a blocking cell. Whatever actor is passed, it also
	 * returns false while the player stands at the right screen edge facing right.
	 */
	private boolean checkCollision(Sprite actor) {
		if (player.screenX > screenWidth - player.width && player.facing == 5) {
			return false;
		}
		// Box origin after the step. The bounds test uses the unboxed position and the actor's
		// full size.
		int cellWidth= actor.worldX + actor.boxX;
		int cellHeight= actor.worldY + actor.boxY;
		int newCellWidth= actor.worldX;
		int newCellHeight= actor.worldY;
		switch (actor.moveDir) {
		case 1:
			cellHeight-= actor.speed;
			newCellHeight-= actor.speed;
			break;
		case 2:
			cellWidth-= actor.speed;
			newCellWidth-= actor.speed;
			break;
		case 5:
			cellWidth+= actor.speed;
			newCellWidth+= actor.speed;
			break;
		case 6:
			cellHeight+= actor.speed;
			newCellHeight+= actor.speed;
			break;
		default:
			break;
		}
		if (newCellWidth < 0 || newCellHeight < 0 || newCellWidth + actor.width >= mapWidth * tileWidth || newCellHeight + actor.height >= mapHeight * tileHeight) {
			return false;
		}
		// The nine points are the centre, the four corners and the four edge midpoints of the
		// moved box.
		if (!isPassable(tileIndexAt(cellWidth + (actor.boxWidth / 2), cellHeight)))
			return false;
		if (!isPassable(tileIndexAt(cellWidth + (actor.boxWidth / 2), cellHeight + actor.boxHeight)))
			return false;
		if (!isPassable(tileIndexAt(cellWidth, cellHeight + (actor.boxHeight / 2))))
			return false;
		if (!isPassable(tileIndexAt(cellWidth + actor.boxWidth, cellHeight + (actor.boxHeight / 2))))
			return false;
		if (!isPassable(tileIndexAt(cellWidth, cellHeight)))
			return false;
		if (!isPassable(tileIndexAt(cellWidth + actor.boxWidth, cellHeight)))
			return false;
		if (!isPassable(tileIndexAt(cellWidth + actor.boxWidth, cellHeight + actor.boxHeight)))
			return false;
		if (!isPassable(tileIndexAt(cellWidth, cellHeight + actor.boxHeight)))
			return false;
		if (!isPassable(tileIndexAt(cellWidth + (actor.boxWidth / 2), cellHeight + (actor.boxHeight / 2))))
			return false;
		return true;
	}

	/**
	 * Rebuilds popup item 2 from its base label plus on or off for the current setting.
	 */
	private void updateSoundLabel() {
		String label= onOffLabels[1];
		if (settingsData[0] == 0) {
			label= onOffLabels[0];
		}
		popupMenu.labels[2]= pauseMenuItems[2] + label;
	}

	/**
	 * Moves count steps of actor.speed in direction dir, skipping each step that would collide.
	 * Unlike movePlayer, it never scrolls the camera.
	 */
	public final void moveActor(Sprite arg1, int arg2, int arg3) {
		arg1.moveDir= (byte) arg2;
		for (int i = 0; i < arg3; ++i)
			if (checkCollision(arg1)) {
				switch (arg1.moveDir) {
				case 1:
					arg1.worldY-= arg1.speed;
					break;
				case 2:
					arg1.worldX-= arg1.speed;
					break;
				case 5:
					arg1.worldX+= arg1.speed;
					break;
				case 6:
					arg1.worldY+= arg1.speed;
					break;
				}
			}
	}

	/**
	 * A cell blocks when any of its layer bytes is negative. For example, bytes 3 and -5 block,
	 * while 3 and 5 do not.
	 */
	private static boolean isPassable(int arg1) {
		for (int i = 0; i < tileLayers; ++i) {
			if (mapData[(arg1 * tileLayers) + i + 4] < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pixel to cell index, row-major. For example, 16 px tiles on a 40-column map put x 50, y 100
	 * in cell 6 * 40 + 3 = 243.
	 */
	private static int tileIndexAt(int x, int y) {
		return ((y) / tileHeight) * (mapWidth) + ((x) / tileWidth);
	}

	/**
	 * True when the actor's world box overlaps the view, taking the absolute camera offsets as the
	 * view's world origin.
	 */
	private static boolean isOnScreen(Sprite actor) {
		if (actor.worldX + actor.width > Math.abs(cameraX)) {
			if (actor.worldY + actor.height > Math.abs(cameraY)) {
				if (actor.worldX < Math.abs(cameraX) + screenWidth) {
					if (actor.worldY < Math.abs(cameraY) + screenHeight) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Decides whether a move scrolls the camera instead of the sprite. For channel 2 that happens
	 * only when the player's centre is at or right of half the screen width minus 5 (83 px at
	 * 176), for 5 only at or left of it. Channels 1 and 6 compare with half the height.
	 */
	private static boolean isInsideScreen(int dir) {
		int centerX= player.offsetX + player.width / 2;
		int centerY= player.offsetY + player.height / 2;
		int w= screenWidth / 2 - 5;
		int h= screenHeight / 2;
		if (dir == 2) {
			if (centerX < w) {
				return false;
			}
			return true;
		} else if (dir == 5) {
			if (centerX > w) {
				return false;
			}
			return true;
		} else if (dir == 1) {
			if (centerY < h) {
				return false;
			}

			return true;
		} else if (dir == 6) {
			if (centerY > h) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Slot of the actor with this id, or -1.
	 */
	private static int findActorIndex(int arg1) {
		for (int i= 0; i < actorCount; ++i) {
            if (actors[i].id == arg1) {
                return i;
            }
        }
		return -1;
	}

	/**
	 * Moves the camera count px if the map allows it, and returns false at the edge so the sprite
	 * moves instead. cameraX ranges from 0 down to screenWidth minus the map width; for example, a
	 * 1600 px map on 176 px stops at -1424.
	 */
	private boolean scrollMap(int dir, int count) {
		switch (dir) {

		case 1:
			if (cameraY - count > screenHeight - mapHeight * tileHeight - count) {
				cameraY-= count;
				return true;
			} else {
				return false;
			}

		case 2:
			if (cameraX - count > screenWidth - mapWidth * tileWidth - count) {
				cameraX-= count;
				// Every 5th net step also shifts the sky by 1 px.
				++bgMoveCount;
				if (bgMoveCount % 5 == 0)
					bgOffsetX--;
				return true;
			} else {
				return false;
			}
		case 5:
			if (cameraX < 0) {
				cameraX+= count;
				--bgMoveCount;
				if (bgMoveCount % 5 == 0)
					bgOffsetX++;
				return true;
			} else {
				return false;
			}
		case 6:
			if (cameraY < 0) {
				cameraY+= count;
				return true;
			} else {
				return false;
			}
		default:
			return true;
		}
	}

	/**
	 * Scrolls the map when the player is past mid-screen and the map has room, and otherwise moves
	 * the player sprite within the screen.
	 */
	private void moveCamera(int channel) {
		if (isInsideScreen(channel)) {
			if (scrollMap(channel, player.speed)) {
				player.stepDirection(channel);
			} else {
				player.moveWithin(channel, 0, 0, screenWidth, screenHeight);
			}
		} else {
			player.moveWithin(channel, 0, 0, screenWidth, screenHeight);
		}

	}

	/**
	 * Starts at the map origin and replays one-pixel moves: dir * tileWidth in channel 2, then
	 * count * tileHeight in channel 1. The camera and player thus end where normal movement would
	 * leave them. For example, 10 and 0 with 16 px tiles make 160 steps. The player's speed is
	 * restored afterwards.
	 */
	private void placeCamera(int dir, int count) {
		loadState= 4;
		cameraY= cameraX= 0;
		player.reset();
		int defaultSpeed = player.speed;
		player.speed= 1;
		for (int i = 0; i < dir * tileWidth; ++i)
			moveCamera(2);
		for (int i = 0; i < count * tileHeight; ++i)
			moveCamera(1);

		player.speed= defaultSpeed;
		loadState= 3;
	}

	/**
	 * Frees the level's images, map and player frames, then reopens ma.pak and shows the title.
	 * gameState 13 is painted first, so the freed images are never drawn.
	 */
	private void returnToTitle() {
		gameState= 13;
		repaintIfRunning();
		loadedMap= " ";
		tileImages= null;
		tileNames= null;
		clearImageCache();
		mapData= null;
		popupMenu= null;
		mainPak= null;
		skyImages= null;
		groundImages= null;
		sideSignImage= null;
		floatImages= null;
		foreImages= null;
		sceneryImages= null;
		gameOverImage= null;
		gameOverImageAlt= null;
		loadingImage= null;
		adImage= null;
		packImage= null;
		sprayImage= null;
		boneImage= null;
		kissImages= null;
		fogImages= null;
		victoryImage= null;
		policeImage= null;
		policeImageAlt= null;
		spikeImage= null;
		spikeImages= null;
		billboardImages= null;
		billboardImage= null;
		billboardTextImage= null;
		dogFrames= null;
		hitImages= null;
		faceImages= null;
		returnImage= null;
		System.gc();
		frameImages= null;
		headImage= null;
		System.gc();
		focusedActor= null;
		player.walkFrames= null;
		player.runFrames= null;
		player.jumpFrames= null;
		player.dieFrames= null;
		player.attackFrames= null;
		player.hitFrames= null;
		player.attackFrames2= null;
		player.attackFrames1= null;
		player.attackFrames= null;
		player.standFrames= null;
		System.gc();
		// ma.pak is reopened because showTitleScreen reads the logo from it before switching to
		// oe.pak.
		mainPak= new ResourceLoader("/ma.pak", true);
		showTitleScreen();
	}


	/**
	 * Appends a new enemy with the next id at column * tileWidth and y in pixels. actorCount must
	 * stay below 40.
	 */
	private Sprite addActor(int kind, int dir, int column, int actorY) {
		++actorIdCounter;
		loadState= 4;

		++actorCount;
		actors[actorCount - 1]= new Sprite(kind, actorIdCounter);
		actors[actorCount - 1].setDirection(dir);
		actors[actorCount - 1].worldX= column * tileWidth;
		actors[actorCount - 1].worldY= actorY;
		loadState= 3;
		return actors[actorCount - 1];
	}

	/**
	 * Shifts the later slots down to keep actors packed, so slot indices change but ids do not.
	 */
	public static void removeActor(int actorId) {
		int i = findActorIndex(actorId);

		while (i < actorCount - 1) {
			actors[i]= actors[i + 1];
			++i;
		}
		actors[actorCount - 1]= null;
		--actorCount;
	}
	


	/**
	 * Switches to the loading screen and clears the level decor. frameCounter restarts at 0.
	 */
	private void showLoadingScreen(String arg1) {
		frameCounter= 0;
		gameState= 13;
		// loadingShown blocks keyPressed until finishLoad clears it. Layer counts are zeroed so
		// paint does not draw freed images.
		loadingShown= true;
		skyImages= null;
		groundImages= null;
		sideSignImage= null;
		floatImages= null;
		foreImages= null;
		sceneryImages= null;
		policeImage= null;
		policeImageAlt= null;
		focusedActor= null;
		frontLayerCount= 0;
		sceneryCount= 0;
		hazardCount= 0;
		floatLayerCount= 0;
		groundLayerCount= 0;
		skyLayerCount= 0;
		dogRunX= 0;
		System.gc();
		repaintIfRunning();
	}

	/**
	 * Ends a level load and starts play. A restored save puts back the position, camera, dog and
	 * health that the script's map setup had reset.
	 */
	private void finishLoad() {
		// 160 is the standing height for a fresh level, and a save overrides it.
		player.worldY= 160;
		if (hasSavedState) {
			hasSavedState= false;
			cameraX= savedCamX;
			cameraY= savedCamY;
			player.worldX= savedWorldX;
			player.worldY= savedWorldY;
			player.offsetX= savedOffsetX;
			player.offsetY= savedOffsetY;
			player.moveDir= savedMoveDir;
			dogFollowing= savedDogFollowing;
			maxHealthDisplay= savedDisplayHealth;
			player.health= savedHealth;
			// Enemies more than 20 px behind the restored player, except the boss, are removed.
			// The loop walks from the top slot down, so removeActor's shifting does not skip any
			// of them.
			for (int i = actorCount - 1; i > 0; --i) {
				Sprite actor = actors[i];
				if (actor.worldX - player.worldX - player.width < -20 && actor.kind != 7) {
					actor.visible= false;
					removeActor(actor.id);
				}
			}
		}
		// Negative health from a restored save becomes 0.
		if (player.health < 0)
			player.health= 0;
		gameState= 11;
		repaintIfRunning();

		loadingImage= null;
		System.gc();
		loadingShown= false;
	}

	private static void initScriptLists() {
		variables= new Vector();
		scriptLines= new Vector();
	}

	private boolean loadScript(ResourceLoader arg1, String scriptName) {
		scriptLineCount= 0;
		if (scriptName == null) {
			return false;
		}
		if(arg1.indexOf(scriptName)<0){
		    arg1 = commonPak;
		}
		
		loadState= 4;
		currentScriptName= scriptName;
		// The added '\r' ends the last line, and trim removes the '\r' and '\n' left at each line
		// start.
		String script = arg1.loadText(scriptName) + '\r';
		int startPos = 0;
		String currentLine= null;
		scriptPos= 0;
		scriptLines.removeAllElements();
		for (int i = 0; i < script.length(); ++i) {
			if (script.charAt(i) == '\r') {
				currentLine= new String(script.substring(startPos, i).trim());
				startPos= i;
				if (currentLine.trim().length() > 0) {
					if ((currentLine.charAt(0) == '4' || currentLine.charAt(0) == 'I') && scriptLineCount == 0) {
						scriptLineCount= scriptLines.size();
					}
					scriptLines.addElement(currentLine);
				}
			}
		}
		if (scriptLineCount == 0)
			scriptLineCount= scriptLines.size();
		System.gc();
		loadState= 3;
		return true;
	}

	/**
	 * The variable must already exist, which a '7' line ensures.
	 */
	private void setVariable(String arg1, int arg2) {
		ScriptVariable var = (ScriptVariable) variables.elementAt(findVariable(arg1));
		var.value= arg2;
	}

	/**
	 * Runs a script inside the open pack and records that pack as the one to save.
	 */
	private void startScript(String arg1) {
		saveName= pendingMap;
		loadState= 5;
		loadScript(mainPak, arg1);
	}

	/**
	 * Runs one script line. Its first character is the command, and comma-separated arguments
	 * follow. Every command ends with a repaint.
	 */
	private boolean runScriptCommand(String arg1) {
		// labels are not executed
		if (arg1.charAt(arg1.length() - 1) == ':')
			return true;

		ScriptVariable var;

		switch (arg1.charAt(0)) {
		// '7' name,value declares a variable only if the name is new, so a repeated declaration
		// keeps the current value.
		case '7':
			String varName= getScriptArg(arg1, 1);
			int val = getIntArg(arg1, 2);
			if (findVariable(varName) == -1) {
				var= new ScriptVariable();
				var.name= varName;
				var.value= val;
				variables.addElement(var);
			}
			break;
		// '9' condition,label jumps to the label when the condition is true. False with a label
		// continues at the next line. False without a label skips ahead to the line "a", which
		// works as an end of block.
		case '9':
			if (evalCondition(getScriptArg(arg1, 1))) {
				jumpToLabel(getScriptArg(arg1, 2));
			} else if (getScriptArg(arg1, 2).length() > 0) {
				break;
			} else {
				String line;
				// scriptPos stops on the "a" line itself, and processScriptLine's increment then
				// moves past it.
				for (int lineIndex = scriptPos; lineIndex < scriptLines.size(); ++lineIndex) {
					line= (String) scriptLines.elementAt(lineIndex);
					if (line.compareTo("a") == 0)
						break;
					++scriptPos;
				}
			}
			break;
		// ':' label jumps unconditionally. Execution resumes after the label line, because the
		// runner increments scriptPos.
		case ':':
			jumpToLabel(getScriptArg(arg1, 1));
			break;
		case ';':
			// ';' ends the script: the runner finds no more lines on the next tick and goes idle.
			loadState= 5;
			scriptPos= scriptLines.size();
			break;
		case '<':
		    // '<' kind,direction letter,column,y adds an enemy.
		    addActor(getIntArg(arg1, 1),
                    charToDirection(getScriptArg(arg1, 2).toLowerCase()),
                    getIntArg(arg1, 3),
                    getIntArg(arg1, 4));
			break;
		case '[':
			setSideSignImage(getScriptArg(arg1, 1));
			break;
		case '\\':
			addForeLayer(getScriptArg(arg1, 1), getIntArg(arg1, 2), getIntArg(arg1, 3),
			      getIntArg(arg1, 4));
			break;
		case ']':
			loadPoliceImages(getScriptArg(arg1, 1),getScriptArg(arg1, 2));
			break;
		case '^':
			addSpike(getScriptArg(arg1, 1), getScriptArg(arg1, 2), getIntArg(arg1, 3));
			break;
		case '_':
			loadBillboardImages(getScriptArg(arg1, 1), getScriptArg(arg1, 2), getScriptArg(arg1, 3));
			break;

		case '>':
            // '>' letter sets the player's direction.
            player.setDirection(charToDirection(getScriptArg(arg1, 1).toLowerCase()));
			break;
		// '8' name=a op b or name=a. Operators are looked for in the order + - * / %, and the
		// first found is used. For example, "8x=y*2" with y 3 sets x to 6. Division by zero leaves
		// 0.
		case '8':

			String[] operators= new String[] { "+", "-", "*", "/", "%" };
			String str2= arg1.substring(1, arg1.length());
			String varName2= splitField(str2, 1, "=").trim();
			var= (ScriptVariable) variables.elementAt(findVariable(varName2));
			int eq = str2.indexOf('=');

			int operator = -1;
			int op2 = -1;
			
			for (int i= 0; i < operators.length; ++i) {
				op2= str2.indexOf(operators[i]);
				if (op2 >= 0) {
					operator= i;
					break;
				}
			}

			if (operator >= 0) {
				int num1 = -1;
				int num2 = -1;

				String varName3= str2.substring(eq + 1, op2).trim();
				String varName4= str2.substring(op2 + 1, str2.length()).trim();
				num1= lookupVariable(varName3);
				// An operand that is not a variable, or a variable holding 0, is parsed as a
				// number instead, and text that does not parse gives 0.
				if (num1 == 0) {
					num1= parseInt(varName3);
				}
				num2= lookupVariable(varName4);
				if (num2 == 0) {
					num2= parseInt(varName4);
				}

				int result = 0;
				switch (operator) {
				case 0:
					result= num1 + num2;
					break;
				case 1:
					result= num1 - num2;
					break;
				case 2:
					result= num1 * num2;
					break;
				case 3:
					if (num2 != 0) {
						result= num1 / num2;
					}
					break;
				case 4:
					result= num1 % num2;
					break;
				}
				setVariable(var.name, result);
			} else {
				String varName5= str2.substring(eq + 1, str2.length()).trim();
				
				if (findVariable(varName5) >= 0) {
					setVariable(var.name, lookupVariable(varName5));
					
				} else {
					setVariable(var.name, parseInt(varName5));
				}
			}

			break;
		case '@':
			removeActor(getIntArg(arg1, 1));
			
			break;

		case 'C':
			// 'C' reads its two arguments and does nothing else.
			getIntArg(arg1, 1);
			getBoolArg(arg1, 2);
			break;
		case 'H':
			// 'H' name,stage picks a loading picture, shows the loading screen and sets the
			// background stage.
			pickLoadingImage();
			showLoadingScreen(getScriptArg(arg1, 1));
			stage= getIntArg(arg1, 2);
			break;
		case 'I':
			// 'I' finishes the load and starts play.
			finishLoad();
			break;
		case 'M':
			// 'M' pack opens a resource pack.
			pickLoadingImage();
			openPack(getScriptArg(arg1, 1));
			break;
		case 'V':
			// 'V' restores full health.
			addHealth(player.maxHealth);
			break;
		case 'W':
			// 'W', 'X', 'Y' and 'Z' add scenery, ground, floating and sky layers.
			addScenery(getScriptArg(arg1, 1), getIntArg(arg1, 2), getIntArg(arg1, 3));
			break;
		case 'X':
			addGroundLayer(getScriptArg(arg1, 1), getIntArg(arg1, 2));
			break;
		case 'Y':
			addFloatLayer(getScriptArg(arg1, 1), getIntArg(arg1, 2), getIntArg(arg1, 3));
			break;
		case 'Z':
			addSkyLayer(getScriptArg(arg1, 1), getIntArg(arg1, 2));
			break;
		case '`':
			setDogImage(getScriptArg(arg1, 1), getIntArg(arg1, 2));
			break;

		case '6':
			// '6' script starts another script in the open pack.
			startScript(getScriptArg(arg1, 1));
			break;
		case '0':
			// '0' column,row places the camera.
			placeCamera(getIntArg(arg1, 1), getIntArg(arg1, 2));
			break;

		case '3':
			// '3' number,image loads map /number.m with that tile image.
			loadMap(getIntArg(arg1, 1), getScriptArg(arg1, 2));
			break;
		case '2':
		    returnToTitle();
		    break;
		default:
			break;
		}
		repaintIfRunning();
		return true;
	}

	/**
	 * Adds a scenery image at world x and screen y, reusing the image of an earlier entry with the
	 * same name instead of loading it again.
	 */
	private void addScenery(String name, int x, int y) {
		int i = 0;
		int index= -1;
		for (i= 0; i < sceneryCount; ++i) {
			if (name.compareTo(imageCacheSubNames[i]) == 0) {
				index= i;
				break;
			}
		}
		if (index == -1) {
			imageCacheSubNames[sceneryCount]= name;
			sceneryImages[sceneryCount]= mainPak.loadImage(name);
		} else {
			imageCacheSubNames[sceneryCount]= name;
			sceneryImages[sceneryCount]= sceneryImages[index];
		}
		sceneryX[sceneryCount]= x;
		sceneryY[sceneryCount]= y;
		++sceneryCount;
	}

	/**
	 * Floating decor takes a full resource path, while ground, sky, front, side sign, billboard
	 * and dog names get '/' and '.png' added.
	 */
	private void addFloatLayer(String arg1, int arg3, int arg4) {
		floatImages[floatLayerCount]= mainPak.loadImage(arg1);
		floatX[floatLayerCount]= arg3;
		floatY[floatLayerCount]= arg4;
		++floatLayerCount;
	}

	private void addGroundLayer(String name, int groundY) {
		groundImages[groundLayerCount]= mainPak.loadImage("/" + name + ".png");
		groundBlockY[groundLayerCount]= groundY;
		++groundLayerCount;
	}

	private void addSkyLayer(String arg1, int arg2) {
		skyImages[skyLayerCount]= mainPak.loadImage("/" + arg1 + ".png");
		skyOffsets[skyLayerCount]= arg2;
		++skyLayerCount;
	}


	private static void setSideSignImage(String name) {
		sideSignImage= mainPak.loadImage("/"+name+".png");
	}

	/**
	 * Adds a repeating front layer. Its step becomes the shared spacing for all front layers.
	 */
	private void addForeLayer(String arg1, int foreX, int foreY, int step) {
		foreImages[frontLayerCount]= mainPak.loadImage("/" + arg1 + ".png");
		MainGameCanvas.foreX[frontLayerCount]= foreX;
		MainGameCanvas.foreY[frontLayerCount]= foreY;
		cloudStep= step;
		++frontLayerCount;
	}


	/**
	 * Police images come from commonPak, and the car restarts off the right edge.
	 */
	private void loadPoliceImages(String file1, String file2) {
		policeImage= commonPak.loadImage("/"+file1+".png");
		policeImageAlt= commonPak.loadImage("/"+file2+".png");
		policeX= 250;
	}


	/**
	 * The spike images load once per map, and each call adds one more x.
	 */
	private void addSpike(String arg1, String arg2, int arg3) {
		if (spikeImage == null) {
			spikeImage= commonPak.loadImage("/"+arg1+".png");
			spikeImages= BaseCanvas.splitImage(commonPak.loadImage("/"+arg2+".png"), 9, 27);
		}
		spikeX[hazardCount]= arg3;
		++hazardCount;
	}


	private static void loadBillboardImages(String file1, String file2, String file3) {
		billboardImages= BaseCanvas.splitImage(mainPak.loadImage("/" + file1 + ".png"), 36, 24);
		billboardImage= mainPak.loadImage("/" + file2 + ".png");
		billboardTextImage= mainPak.loadImage("/"+file3+".png");
	}

	/**
	 * Sets the level's dog frames, hit sparks and world x.
	 */
	private void setDogImage(String name, int x) {
		dogFrames= BaseCanvas.splitImage(mainPak.loadImage("/" + name + ".png"), 35, 29);
		hitImages= BaseCanvas.splitImage(mainPak.loadImage("/hit.png"), 44, 42);
		dogX= x;
	}

	/**
	 * Maps 'l' to 2, 'r' to 5 and 'u' to 1. Any other letter means 6 (down).
	 */
	private static int charToDirection(String arg1) {
		char c;
		c= arg1.charAt(0);
		if (c == 'l')
			return 2;
		else if (c == 'r')
			return 5;
		else if (c == 'u')
			return 1;
		else
			return 6;
	}

	/**
	 * Evaluates name op number with op one of < = > !, where ! means not equal. Operators are
	 * looked for in that order. For example, "hp<10" with hp 5 is true. Unknown names count as 0.
	 */
	private boolean evalCondition(String cond) {
		int operator = 0;
		int operatorIndex = 0;
		String varName=null;
		String[] operators= new String[] { "<", "=", ">", "!" };
		for (int i= 0; i < operators.length; ++i) {
			operatorIndex= cond.indexOf(operators[i]);
			if (operatorIndex >= 0) {
				operator= i;
				break;
			}
		}
		varName= cond.substring(0, operatorIndex);

		int varVal= lookupVariable(varName);
		int val= parseInt(cond.substring(operatorIndex + 1, cond.length()));

			if (operatorIndex < 0) {
				System.out.println("error[" + (scriptPos + 1) + "]");
				return false;
			}
			switch (operator) {
			case 0:
				if (varVal < val)
					return true;
				else
					return false;
			case 1:
				if (varVal == val)
					return true;
				else
					return false;
			case 2:
				if (varVal > val)
					return true;
				else
					return false;
			case 3:
				if (varVal != val)
					return true;
				else
					return false;
			}
		return true;
	}

	/**
	 * Case-insensitive search for the line label + ':'. An unknown label leaves scriptPos where it
	 * was.
	 */
	private static void jumpToLabel(String label) {
		for (int i = 0; i < scriptLines.size(); ++i) {
			String currentLine= (String) scriptLines.elementAt(i);
			if (currentLine.toLowerCase().compareTo((label.toLowerCase()) + ":") == 0) {
				scriptPos= i;
				return;
			}
		}
	}

	/**
	 * Index of the variable, ignoring case, or -1.
	 */
	private static int findVariable(String arg1) {
		for (int i = 0; i < variables.size(); ++i) {
			String name= ((ScriptVariable) variables.elementAt(i)).name.toLowerCase();
			if (name.compareTo(arg1.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Value of the variable, ignoring case. An unknown name gives 0, the same as a variable
	 * holding 0.
	 */
	private static int lookupVariable(String name) {
		for (int i = 0; i < variables.size(); ++i) {
			ScriptVariable var= (ScriptVariable) variables.elementAt(i);
			String varName= var.name.toLowerCase();
			if (varName.compareTo(name.toLowerCase()) == 0) {
				return var.value;
			}
		}
		return 0;
	}

	/**
	 * 1-based argument after the command character. For example, field 2 of "<4,l,10,157" is "l".
	 * A missing field gives null, and an empty one gives "".
	 */
	private static String getScriptArg(String str, int num) {
		try {
			String str2= new String(str.substring(1, str.length()).trim());
			str2+= ',';
			return splitField(str2, num, ",");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only for "true" in any case.
	 */
	private boolean getBoolArg(String str, int num) {
		try {
			String argStr= getScriptArg(str, num).toLowerCase();
			if (argStr.compareTo("true") != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A variable's value when the argument names one, otherwise the argument parsed as a number,
	 * with 0 on failure.
	 */
	private int getIntArg(String str, int num) {
		try {
			String argStr = getScriptArg(str, num).trim();
			int varIndex = findVariable(argStr);
			if (varIndex >= 0) {
				return lookupVariable(argStr);
			} else {
				return parseInt(getScriptArg(str, num));
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Queues a line at the end of the current script.
	 */
	private static void pushScriptLine(String str) {
		scriptLines.addElement(str);
	}

	/**
	 * Runs one line per call while loadState is 3. At the end it clears the script and goes idle
	 * (5).
	 */
	private void processScriptLine() {
		if (loadState == 3) {
			if (scriptPos < scriptLines.size()) {
				runScriptCommand((String) scriptLines.elementAt(scriptPos));
				++scriptPos;
			} else {
				loadState= 5;
				scriptLines.removeAllElements();
				scriptLineCount= 0;
			}
		}
	}

	/**
	 * Draws a framed cream panel: it fills the inside, tiles the edge pieces under clips that keep
	 * them off the corners, then draws the four corners and resets the clip to the full screen.
	 */
	public static void drawPanel(Graphics g, int x, int y, int panelWidth, int panelHeight) {
		g.setColor(255, 255, 230);
        g.fillRect(x + 3, y + 3, (panelWidth - 6), (panelHeight - 6));
		g.setClip(x - 3, y, panelWidth - 4, panelHeight);
		for (int i = 0; i < (panelWidth / frameImages[1].getWidth()) + 1; i++) {
			drawImage(g, frameImages[1], x + (i * frameImages[1].getWidth()) + 4, y);
			drawImage(g, frameImages[7], x + (i * frameImages[1].getWidth()) + 4, y
					+ panelHeight - frameImages[7].getHeight());
		}
		g.setClip(x, y + 3, panelWidth, panelHeight - 6);
		for (int i = 0; i < (panelHeight / frameImages[3].getHeight()) + 1; i++) {
			drawImage(g, frameImages[3], x, y + (i * frameImages[3].getHeight()));
			drawImage(g, frameImages[5], (x + panelWidth - frameImages[5].getWidth()), y
					+ (frameImages[5].getHeight() * i));
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawImage(g, frameImages[0], x, y);
		drawImage(g, frameImages[2], x + panelWidth - frameImages[2].getWidth(), y);
		drawImage(g, frameImages[6], x, (y + panelHeight) - frameImages[6].getHeight());
		drawImage(g, frameImages[8], (x + panelWidth) - frameImages[8].getWidth(), (y + panelHeight)
				- frameImages[8].getHeight());
	}

	/**
	 * Field arg2 (1-based) of arg1 split by arg3. For example, field 2 of "a,b,c," is "b". Returns
	 * null when there are fewer fields.
	 */
	private static String splitField(String arg1, int arg2, String arg3) {
		int i= findDelimiterStart(arg1, arg2, arg3);
		if (i == -1)
			return null;
		else
			return new String(arg1.substring(i, findDelimiterEnd(arg1, arg2, arg3)));
	}

	/**
	 * Index just after the (str - 1)th delimiter, 0 for field 1, or -1 when there are too few
	 * delimiters.
	 */
	private static int findDelimiterStart(String arg4, int str, String arg5) {
		if (str == 1) {
			return 0;
		} else {
			int index=0;
			int lastDelimiterIndex = 0;
			int counter = 1;

			do {
				index= arg4.indexOf(arg5, lastDelimiterIndex);
				++counter;
				if (index == -1)
					return -1;
				lastDelimiterIndex= index + arg5.length();
			} while (counter != str);
			return lastDelimiterIndex;
		}
	}

	/**
	 * Index of the args-th delimiter, or the string length when there is none.
	 */
	private static int findDelimiterEnd(String str, int args, String arg5) {
		int counter = 0;
		int lastDelimiterIndex = 0;
		int index = 0;
		do {

			index= str.indexOf(arg5, lastDelimiterIndex);
			++counter;
			if (index == -1) {
				return str.length();
			} else {
				if (counter == args)
					return index;
				else {
					lastDelimiterIndex= index + arg5.length();
				}
			}
		} while (true);
	}

	/**
	 * Any text that does not parse, including null, gives 0.
	 */
	private static int parseInt(String s) {
		try {
			return Integer.valueOf(s).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Copies the labels so updateSoundLabel can rewrite item 2 without changing pauseMenuItems.
	 */
	public final void showMenu() {
		gameState= 18;
		String[] items= new String[pauseMenuItems.length];
		for (int i = 0; i < pauseMenuItems.length; ++i)
			items[i]= pauseMenuItems[i];
		popupMenu= new ItemGrid(null, items, 22, 12, pauseMenuItems.length, 1, 76);
		updateSoundLabel();
		popupMenu.centerVertically();
		popupMenu.centerHorizontally();
		popupMenu.show();
		popupMenu.setVisible(true);
		repaintIfRunning();
	}

	/**
	 * Draws the opponent's hand and scores the round. Equal hands give 1. Cursor minus opponent
	 * equal to 1 or -2 gives 2, costing the player a round. Anything else gives 0, costing the
	 * opponent one. For example, cursor 0 against 2 gives 2, and 0 against 1 gives 0.
	 */
	private void applyRpsResult() {
		rpsComputerChoice= Math.abs(random.nextInt() % 3);
		if (menuCursor == rpsComputerChoice) {
			rpsResult= 1;
		} else if (menuCursor - rpsComputerChoice == 1 || menuCursor - rpsComputerChoice == -2) {
			rpsResult= 2;
		} else {
			rpsResult= 0;
		}
		if (rpsResult == 0) {
			--helperCount;
		} else if (rpsResult == 2) {
			--lifeCount;
		}
		choosingHand= false;
		rpsAnimOffset= 20;
	}

	/**
	 * Only the value 8192 mirrors: the image's pixels are read, swapped left to right per row, and
	 * drawn with alpha. Any other value draws the image normally at its top-left corner.
	 */
	public static void drawImageFlipped(Graphics g, Image arg2, int arg3, int arg4, int arg6) {
		switch (arg6) {

		case 8192:
			int width= arg2.getWidth();
			int height= arg2.getHeight();
			int[] rgb= new int[width * height];
			arg2.getRGB(rgb, 0, width, 0, 0, width, height);
			int temp;
			for (int y= 0; y < height; y++) {
				for (int x= 0; x < width / 2; x++) {
					temp= rgb[y * width + x];
					rgb[y * width + x]= rgb[y * width + (width - x - 1)];
					rgb[y * width + (width - x - 1)]= temp;
				}
			}
			try {
				g.drawRGB(rgb, 0, width, arg3, arg4, width, height, true);
			} catch (Exception e) {
			}
			break;
		default:
			g.drawImage(arg2, arg3, arg4, 20);
			break;
		}
	}

	/**
	 * Picks one of seven player animation frames at random as the loading picture.
	 */
	private void pickLoadingImage() {
		loadingImageIndex= Math.abs(random.nextInt() % 7);
		Image[] selected;
		int imgIndex;
		switch (loadingImageIndex) {
		case 0:
			selected= player.attackFrames;
			imgIndex= 0;
			break;
		case 1:
			selected= player.attackFrames2;
			imgIndex= 0;
			break;
		case 2:
			selected= player.attackFrames1;
			imgIndex= 0;
			break;
		case 3:
			selected= player.jumpFrames;
			imgIndex= 0;
			break;
		case 4:
			selected= player.standFrames;
			imgIndex= 3;
			break;
		case 5:
			selected= player.attackFrames1;
			imgIndex= 2;
			break;
		case 6:
			selected= player.attackFrames;
			imgIndex= 1;
			break;
		default:
			return;
		}
		loadingImage= selected[imgIndex];
	}

	/**
	 * Copies the unlock flags into a buffer and writes bytes 0 to 3 as record 1 of store BGM,
	 * replacing it when exactly one record exists. Errors are printed and the method still returns
	 * true.
	 */
	private static boolean saveLevelUnlocks() {
		byte[] data = new byte[6];
		try {
			RecordStore rs= RecordStore.openRecordStore("BGM", true);
			data[0]= levelUnlocks[0];
			data[1]= levelUnlocks[1];
			data[2]= levelUnlocks[2];
			data[3]= levelUnlocks[3];
			data[4]= levelUnlocks[4];
			data[5]= levelUnlocks[5];
			if (rs.getNumRecords() == 1) {
				rs.setRecord(1, data, 0, 4);
			} else {
				rs.addRecord(data, 0, 4);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
		}
		System.gc();
		return true;
	}

	/**
	 * Reads record 1 of store BGM into levelUnlocks. The store is opened without creating it, so
	 * on a first run the call throws and false is returned.
	 */
	private static boolean loadLevelUnlocks() {
		boolean success= false;
		byte[] data = new byte[5];
		try {
			RecordStore rs= RecordStore.openRecordStore("BGM", false);
			if (rs.getNumRecords() > 0) {
				rs.getRecord(1, data, 0);
				levelUnlocks[0]= data[0];
				levelUnlocks[1]= data[1];
				levelUnlocks[2]= data[2];
				levelUnlocks[3]= data[3];
				levelUnlocks[4]= data[4];
				levelUnlocks[5]= data[5];
				success= true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		System.gc();
		return success;
	}


	private boolean sendSms(String arg1, String arg2) {
		MessageConnection mc= null;
		TextMessage tm= null;
		boolean success= true;
		try {
			
			String url= "sms://" + arg1;
			mc= (MessageConnection) Connector.open(url);
			
			if(mc.newMessage(MessageConnection.TEXT_MESSAGE) ==null){
			    return sendSms(arg1,arg2);
			}
			tm= (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
			tm.setAddress(url);
			tm.setPayloadText("" + arg2);
			mc.send(tm);


		 } catch (IOException e) {
	            return sendSms(arg1,arg2);
		} catch (Throwable ex) {
			success= false;
		}
		if(mc != null) {
			try {
				mc.close();
			} catch (Exception e1) {
				success= false;
			}
		} else {
			success= false;
		}
		return success;
	}
	
    /**
     * Reads /0.txt from /0.pak, skips its first 3 bytes, and takes 22 single-byte characters: the
     * first 9 become the message address and the next 13 the id appended to messages. Any failure
     * quits the app.
     */
    private void loadGatewayConfig() {
        try {
            configPak = new ResourceLoader("/0.pak",true);
            byte[] data = configPak.loadBytes("/0.txt");
            char[] b = new char[22];
            int i = 0;
            while (i < 22) {
                b[i] = (char) data[i+3];
                ++i;
            }
            i = 0;
            while(i<9) {
                gateWay = gateWay + b[i];
                ++i;
            }
            System.out.println("gateWay2="+gateWay);
            i = 9;
            while (i < 22) {
                smsId = smsId + b[i];
                ++i;
            }
            System.out.println("smsIDh2="+smsId);
            configPak = null;
            
        } catch (Exception e) {
            ActorManager.quit();
        }
    }
}
