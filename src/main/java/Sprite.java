/*
 * Holds one on-screen actor: position, stats and animation. The constructor reads a fixed-size
 * stats record from the shared MainGameCanvas.spriteData table, loads frame strips chosen by type,
 * then calls setState(0) and reset(). setState() picks the frame strip for a numeric state and
 * zeroes the animation counters. draw() positions and paints the current frame, then advances that
 * state, possibly calling hit tests, removing or moving actors, or changing state again.
 * moveWithin() bounds offsetX/offsetY and hands the same step to stepDirection(). stage,
 * attackLimits, frameCount and the trail arrays are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter or enemy. It loads its stats from MainGameCanvas.spriteData and its frames by type, and draw()
 * both renders it and advances its state machine once per call.
 */
public final class Sprite {

    /**
     * Only 5 and 2 are tested. With 5 the frame is drawn as stored from drawX; with any other
     * value it is mirrored with BaseCanvas.mirrorFlag and shifted left. reset() sets 2, or 5 when
     * id is 0.
     */
    byte facing = 5;
    /**
     * Id 0 takes its own branches in setState() and draw(): standing-only attacks, hit tests,
     * trail recording and knockback.
     */
    int id;
    /**
     * Sprite type, 0 to 7 in the constructor; it selects the stats record, the frame files and the
     * hit boxes in draw().
     */
    int kind;
    /**
     * Loaded from the record. When it is 0 or less, setState(0) may show hit frames from frame 2,
     * and walking in draw() switches to state 12.
     */
    int health;

    int maxHealth;
    int hitDamage;
    int hitRange;
    int attackRate;
    int sightRange;
    int[] frameDelays = new int[3];
    int controlMode = 2;

    /**
     * Static, so attack() on any sprite changes it for all of them. For type 0 it picks one of
     * five attack strips, and in state 4 it picks the hit box.
     */
    static int stage = 0;
    boolean soundPending = false;

    boolean visible;
    /**
     * Second short of the record. In draw() state 10, 2 makes the sprite stand again and 1 makes
     * it walk. setState(0) shows hit frames for a dead sprite unless this is 2.
     */
    int status;
    /**
     * Set to fixed values in the constructor for every type; only anchorY is used in the shown
     * drawing code.
     */
    byte boxX;
    byte boxY;
    byte boxWidth;
    byte boxHeight;
    byte anchorY;
    /**
     * Taken from walkFrames[0] and used by draw() to shift mirrored frames that are wider than the
     * walk frame.
     */
    int width;
    int height;

    int speed;
    /**
     * Read only in draw() state 9 for id 0: true pushes worldX up by 10 per step, false pushes it
     * down by 10.
     */
    boolean hitFromLeft;
    /**
     * The strip draw() paints from. setState() replaces it only when the chosen strip is not null,
     * so a type without that strip keeps showing the previous one.
     */
    Image[] currentFrames;
    Image[] attackFrames;
    Image[] attackFrames1;
    Image[] attackFrames2;
    Image[] attackFrames3;
    Image[] attackFrames4;
    Image[] dieFrames;
    Image[] jumpFrames;
    Image[] standFrames;
    Image[] walkFrames;
    Image[] runFrames;
    Image[] hitFrames;

    /**
     * State code. Going by the frames setState() picks: 0 stand, 1 jump, 2 die, 3 walk, 4 and 5
     * attack, 7 run, 9 knockback, 10 hit, 12 die or hit frames. Codes without a case in draw()
     * freeze the frame.
     */
    public int state = 0;
    public int jumpDistance;
    public int maxFallSpeed = 15;
    public int fallSpeed = 0;
    public int jumpHeight = 40;
    public int runSpeed = 8;
    public int stepCount = 0;
    /**
     * Walk frame orders indexed by tick % strip length. With a 3-frame strip only the first three
     * entries are used: at tick 4, 4 % 3 = 1 and frameOrderA[1] = 1.
     */
    public static byte[] frameOrderA = {0, 1, 2, 1};
    public static byte[] frameOrderB = {0, 1, 2, 3};
    /**
     * Frame thresholds for states 9 and 10, compared against frameIndex before it is incremented.
     */
    public static byte[] attackLimits;
    /**
     * Length of the trail arrays. The run cycle in draw() also wraps at 3.
     */
    public static byte frameCount;
    /**
     * Trail of the last three id-0 positions, newest first. setState(7) allocates new zeroed
     * arrays, so a run starts from an empty trail.
     */
    public static int[] trailX;
    public static int[] trailY;

    /**
     * Recording happens only while this is below 3. It starts at 10, so nothing is recorded until
     * setState(7) sets it to 0. Draw state 7 clears it each call, so recording continues for the
     * whole run, and stops three draws after leaving it.
     */
    public int trailCount = 10;
    /**
     * Index into currentFrames for the frame being drawn. Every setState() that gets past its
     * early returns zeroes it.
     */
    int frameIndex;
    /**
     * Jump and walk step counter, also zeroed by setState().
     */
    int tick;
    int subFrame;
    int moveCounter;
    public byte defaultFacing = 5;
    public byte defaultPose = 5;
    public byte defaultState = 0;
    public byte walkSpeed = 4;

    public byte jumpStep = 8;
    /**
     * Travel counted against the bounds in moveWithin(), separate from worldX/worldY, which
     * reset() also zeroes.
     */
    int offsetX;
    int offsetY;
    /**
     * Added to the origin passed to draw(), and used as the sprite's position in knockback and
     * trail code.
     */
    int worldX;
    int worldY;
    /**
     * Top-left corner of the last drawn frame. The hit boxes in draw() are measured from it, so
     * they use this draw's position.
     */
    int screenX;
    int screenY;
    /**
     * Counts up on even frameTime values in stepDirection() and wraps to 0 at the current strip
     * length.
     */
    int animCounter;
    byte moveDir;
    long frameTime;
    int dataPos;

    static {
        // Both trail arrays start with frameCount (3) zeroed slots.
        attackLimits = new byte[] {0, 1, 2};
        frameCount = 3;
        trailX = new int[frameCount];
        trailY = new int[frameCount];
    }

    /**
     * The id is stored before any loading, because setState() and reset() read it. A type outside
     * 0 to 7 loads no walk frames.
     */
    public Sprite(int spriteType, int id) {
        this.id = id;
        kind = spriteType;
        // Each type's record is MainGameCanvas.spriteRecordSize bytes long and starts after a 2-byte header. The
        // reads below must stay in table order: 12 shorts, 24 bytes, with the first and last
        // values read only to advance dataPos.
        dataPos = 2 + spriteType * MainGameCanvas.spriteRecordSize;
        readShort();
        status = readShort();
        health = readShort();
        // Keeps the starting health as the maximum.
        maxHealth = health;
        speed = readShort();
        attackRate = readShort();
        sightRange = readShort();
        hitRange = readShort();
        hitDamage = readShort();
        frameDelays[0] = readShort();
        frameDelays[1] = readShort();
        frameDelays[2] = readShort();
        readShort();
        // Type 0 reads its strips from this pack under the name from spriteKeys. Types 1, 5, 6 and
        // 7 also use it, and types 2 to 4 use commonPak.
        ResourceLoader mainPak = MainGameCanvas.mainPak;
        String spriteName = MainGameCanvas.spriteKeys[spriteType];
        // Type 0 is the only type with stand, jump, run and five attack strips. Each file is
        // passed to splitImage with its own frame width and height.
        if (spriteType == 0) {
            attackFrames = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_a.png"), 48, 53);
            attackFrames1 = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_a1.png"), 37, 61);
            attackFrames2 = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_a2.png"), 42, 49);
            attackFrames3 = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_a3.png"), 59, 57);
            attackFrames4 = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_a4.png"), 36, 54);
            standFrames = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_s.png"), 30, 61);
            jumpFrames = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_j.png"), 39, 62);
            dieFrames = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_d.png"), 27, 66);
            walkFrames = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_w.png"), 34, 56);
            runFrames = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_r.png"), 39, 62);
            hitFrames = BaseCanvas.splitImage(mainPak.loadImage("/" + spriteName + "_e.png"), 37, 63);
            setState((byte) 0);
        }
        ResourceLoader commonPak = MainGameCanvas.commonPak;
        if (spriteType == 1) {
            // Enemy strips go through loadCachedImages with fixed file names, and each type starts
            // showing its walk strip. Type 6 loads only walk and die frames, and type 4 has no die
            // frames.
            walkFrames = MainGameCanvas.loadCachedImages(mainPak, "/worker.png", 39, 59);
            attackFrames = MainGameCanvas.loadCachedImages(mainPak, "/worker_a.png", 55, 52);
            hitFrames = MainGameCanvas.loadCachedImages(mainPak, "/worker_e.png", 34, 63);
            dieFrames = MainGameCanvas.loadCachedImages(mainPak, "/worker_d.png", 63, 31);
            currentFrames = walkFrames;
        }
        if (spriteType == 2) {
            walkFrames = MainGameCanvas.loadCachedImages(commonPak, "/fat_w.png", 41, 56);
            attackFrames = MainGameCanvas.loadCachedImages(commonPak, "/fat_a.png", 47, 53);
            hitFrames = MainGameCanvas.loadCachedImages(commonPak, "/fat_e.png", 52, 50);
            dieFrames = MainGameCanvas.loadCachedImages(commonPak, "/fat_d.png", 59, 23);
            currentFrames = walkFrames;
        }
        if (spriteType == 3) {
            walkFrames = MainGameCanvas.loadCachedImages(commonPak, "/muscle_w.png", 40, 60);
            attackFrames = MainGameCanvas.loadCachedImages(commonPak, "/muscle_a.png", 50, 59);
            hitFrames = MainGameCanvas.loadCachedImages(commonPak, "/muscle_e.png", 19, 59);
            dieFrames = MainGameCanvas.loadCachedImages(commonPak, "/muscle_d.png", 83, 22);
            currentFrames = walkFrames;
        }
        if (spriteType == 4) {
            walkFrames = MainGameCanvas.loadCachedImages(commonPak, "/man_w.png", 40, 61);
            attackFrames = MainGameCanvas.loadCachedImages(commonPak, "/man_a.png", 64, 50);
            hitFrames = MainGameCanvas.loadCachedImages(commonPak, "/man_e.png", 49, 66);
            currentFrames = walkFrames;
        }
        if (spriteType == 5) {
            walkFrames = MainGameCanvas.loadCachedImages(mainPak, "/green_w.png", 62, 61);
            attackFrames = MainGameCanvas.loadCachedImages(mainPak, "/green_a.png", 59, 61);
            hitFrames = MainGameCanvas.loadCachedImages(mainPak, "/green_e.png", 61, 52);
            dieFrames = MainGameCanvas.loadCachedImages(mainPak, "/green_d.png", 71, 19);
            currentFrames = walkFrames;
        }
        if (spriteType == 6) {
            walkFrames = MainGameCanvas.loadCachedImages(mainPak, "/boss1_w.png", 31, 61);
            dieFrames = MainGameCanvas.loadCachedImages(mainPak, "/boss1_d.png", 58, 32);
            currentFrames = walkFrames;
        }
        if (spriteType == 7) {
            walkFrames = MainGameCanvas.loadCachedImages(mainPak, "/boss2_w.png", 58, 63);
            hitFrames = MainGameCanvas.loadCachedImages(mainPak, "/boss2_e.png", 32, 64);
            attackFrames = MainGameCanvas.loadCachedImages(mainPak, "/boss2_a.png", 46, 63);
            attackFrames1 = MainGameCanvas.loadCachedImages(mainPak, "/boss2_a2.png", 54, 63);
            currentFrames = walkFrames;
        }
        // Applies state 0 to every type. Types without stand frames keep walkFrames as
        // currentFrames, and the animation counters are zeroed.
        setState((byte) 0);
        boxX = 5;
        boxY = 20;
        boxWidth = 22;
        boxHeight = 11;
        anchorY = 36;
        // Every type from 0 to 7 loads walkFrames. For any other type it stays null, and this line
        // cannot succeed.
        height = walkFrames[0].getHeight();
        width = walkFrames[0].getWidth();
        // Types 1, 2, 3 and 5 whistle once on sight (soundPending).
        if (kind == 1 || kind == 2 || kind == 3 || kind == 5) {
            soundPending = true;
        }
        // Puts the sprite at position 0, visible and facing right for id 0 or 2 otherwise.
        reset();
    }

    // Reads a big-endian unsigned 16-bit value from the sprite data table.
    private int readShort() {
        byte hi = MainGameCanvas.spriteData[dataPos];
        dataPos++;
        byte lo = MainGameCanvas.spriteData[dataPos];
        dataPos++;
        // Masking each byte stops sign extension: hi 0x01 and lo 0xF4 give 256 + 244 = 500, while
        // an unmasked 0xF4 would be -12 and set every high bit.
        return (hi & 0xFF) << 8 | lo & 0xFF;
    }

    /**
     * stage is stored first because setState(4) reads it for type 0. For id 0, setState returns
     * early unless state is 0, so the stage still changes but the state does not.
     */
    public final void attack(int newStage) {
        stage = newStage;
        setState((byte) 4);
        frameIndex = 0;
    }

    /**
     * Counters are zeroed and state is stored only when no case returns early. Jumping while dying
     * and id-0 attacks from any state but standing leave everything as it was.
     */
    public final void setState(byte newState) {
        switch (newState) {
            default:
                break;

            case 0:
                if (standFrames != null) {
                    currentFrames = standFrames;
                }
                // A dead sprite in state 0 shows hit frames, unless status is 2, and starts at
                // frame 2 (see below).
                if (health <= 0 && status != 2) {
                    currentFrames = hitFrames;
                }
                break;

            case 1:
                if (state == 2) {
                    return;
                }
                jumpDistance = 0;
                if (jumpFrames != null) {
                    currentFrames = jumpFrames;
                }
                break;

            case 2:
                if (dieFrames != null) {
                    currentFrames = dieFrames;
                }
                break;

            case 3:
                if (walkFrames != null) {
                    currentFrames = walkFrames;
                }
                break;

            case 4:
            case 5:
                // Id 0 can begin an attack only from state 0.
                if (id == 0 && state != 0) {
                    return;
                }
                if (kind == 0) {
                    switch (stage) {
                        case 0:
                            if (attackFrames != null) {
                                currentFrames = attackFrames;
                            }
                            break;

                        case 1:
                            if (attackFrames1 != null) {
                                currentFrames = attackFrames1;
                            }
                            break;

                        case 2:
                            if (attackFrames2 != null) {
                                currentFrames = attackFrames2;
                            }
                            break;

                        case 3:
                            if (attackFrames3 != null) {
                                currentFrames = attackFrames3;
                            }
                            break;

                        case 4:
                            if (attackFrames4 != null) {
                                currentFrames = attackFrames4;
                            }
                            break;
                    }
                } else if (kind == 7) {
                    // nextInt() % 2 can be -1, 0 or 1, so only 0 picks the first strip and both -1
                    // and 1 pick attackFrames1.
                    if (MainGameCanvas.random.nextInt() % 2 == 0) {
                        if (attackFrames != null) {
                            currentFrames = attackFrames;
                        }
                    } else if (attackFrames1 != null) {
                        currentFrames = attackFrames1;
                    }
                } else if (attackFrames != null) {
                    currentFrames = attackFrames;
                }
                break;

            case 7:
                if (runFrames != null) {
                    currentFrames = runFrames;
                }
                // New zeroed arrays and a count of 0 turn trail recording on in draw().
                trailX = new int[frameCount];
                trailY = new int[frameCount];
                trailCount = 0;
                break;

            case 10:
                if (hitFrames != null) {
                    currentFrames = hitFrames;
                }
                break;

            case 9:
                // Types 1, 2, 3, 5 and 6 use die frames for knockback, and the others use hit
                // frames. draw() state 9 treats these types the same way.
                if (kind == 1 || kind == 2 || kind == 3 || kind == 6 || kind == 5) {
                    if (dieFrames != null) {
                        currentFrames = dieFrames;
                    }
                } else if (hitFrames != null) {
                    currentFrames = hitFrames;
                }
                break;

            case 12:
                if (kind == 1) {
                    if (dieFrames != null) {
                        currentFrames = dieFrames;
                    }
                } else if (hitFrames != null) {
                    currentFrames = hitFrames;
                }
                break;
        }
        moveCounter = 0;
        subFrame = 0;
        frameIndex = 0;
        tick = 0;
        if (newState == 12) {
            frameIndex = 0;
        }
        // A dead standing sprite starts at index 2, so its strip needs at least three frames.
        if (newState == 0 && health <= 0) {
            frameIndex = 2;
        }
        state = newState;
    }

    /**
     * Zeroes both offsets and world positions and makes the sprite visible, but leaves state and
     * frames unchanged.
     */
    public final void reset() {
        offsetY = 0;
        offsetX = 0;
        worldY = 0;
        worldX = 0;
        facing = 2;
        if (id == 0) {
            facing = 5;
        }
        moveDir = 2;
        visible = true;
    }

    /**
     * Each call draws once and then advances the current state by one step. The x and y passed in
     * are added to worldX/worldY.
     */
    public final void draw(Graphics g, int x, int y) {
        // Same as type == 0 || !MainGameCanvas.recentHitLock. frameTime only advances here, and every
        // animation rate below divides it.
        if (!MainGameCanvas.recentHitLock && kind != 0 || kind == 0) {
            frameTime++;
        }
        int drawX = worldX + x;
        int drawY = worldY + y;
        // Frames can be wider than width (walk frame 0). When facing isn't 5, the image moves
        // left by the difference so its right side stays aligned. For a 48-wide type 0 attack
        // frame against a 34-wide walk frame, screenX is drawX - 14. Every frame is raised by its
        // height minus anchorY: a 61-tall frame sits 25 above drawY.
        screenY = currentFrames[0].getHeight() - anchorY;
        screenX = currentFrames[0].getWidth() - width;
        int flip = 0;
        if (facing == 5) {
            screenX = drawX;
            screenY = drawY - screenY;

        } else {
            screenX = drawX - screenX;
            screenY = drawY - screenY;
            flip = BaseCanvas.mirrorFlag;
        }
        // Type 0 is kept from being drawn left of screen x 0. The hit boxes computed later use the
        // same clamped screenX.
        if (kind == 0 && screenX < 0) {
            screenX = 0;
        }
        // Only id 0 records, into the shared static trail.
        if (id == 0 && trailCount < 3) {
            // Shift the recorded positions and store the newest one in front.
            for (int idx = frameCount - 1; idx > 0; idx--) {
                trailX[idx] = trailX[idx - 1];
                trailY[idx] = trailY[idx - 1];
            }
            // The recorded point is 5 to the right when facing 2 and 10 to the left otherwise,
            // always 5 above worldY.
            int px = worldX;
            int py = worldY;
            if (facing == 2) {
                px += 5;
            } else {
                px -= 10;
            }
            trailX[0] = px;
            trailY[0] = py - 5;
            trailCount++;
        }
        if (visible) {
            // The frame is painted before the state code below changes frameIndex, so each draw
            // shows the frame chosen in the previous call. An invisible sprite still animates.
            MainGameCanvas.drawImageFlipped(g, currentFrames[frameIndex], screenX, screenY, flip);
        }

        switch (state) {
            default:
                return;

            case 1:
                // Jump shows frame 0 on the first draw and then moves one frame per draw, holding
                // the last. With 4 frames the draws show 0, 1, 2, 3, 3 and so on.
                tick++;
                if (tick < 2) {
                    frameIndex = 0;
                    return;
                }
                if (frameIndex < currentFrames.length - 1) {
                    frameIndex++;
                    return;
                }
                return;

            case 0:
                // Stand loops through the whole strip, one frame per 3 frameTime steps.
                if (frameTime % 3L == 0L) {
                    frameIndex++;
                    if (frameIndex >= currentFrames.length) {
                        frameIndex = 0;
                    }
                }
                return;

            case 3:
                // tick grows every second frameTime. Type 0 uses tick % 4 directly, and the other
                // types map it through a frame order table.
                if (frameTime % 2L == 0L) {
                    tick++;
                }

                if (kind == 0) {
                    frameIndex = tick % 4;

                } else if (kind == 2) {
                    frameIndex = frameOrderA[tick % currentFrames.length];
                } else {
                    frameIndex = frameOrderB[tick % currentFrames.length];
                }

                if (health <= 0) {
                    setState((byte) 12);
                    return;
                }
                return;

            case 7:
                // Run loops frames 0 to 2, one step per even frameTime, whatever the strip length.
                if (frameTime % 2L == 0L) {
                    frameIndex++;
                    if (frameIndex >= 3) {
                        frameIndex = 0;
                    }
                }
                trailCount = 0;
                return;

            case 2:
                frameIndex = 0;
                // The die strip is put back on every draw, overriding any other strip chosen while
                // in this state.
                currentFrames = dieFrames;
                // Dying holds die frame 0 and tests the fixed rectangle every 4th tick, unless
                // MainGameCanvas.pauseFlag or MainGameCanvas.interactionLock is set.
                if (frameTime % 4L == 0L && !MainGameCanvas.pauseFlag && !MainGameCanvas.interactionLock) {
                    MainGameCanvas.hitTest(30, 120, 80, 60);
                }
                return;

            case 4:
                // The attack advances only on even frameTime values.
                if (frameTime % 2L != 0L) {
                    return;
                }
                // Only side 0 tests hits here. The box depends on the stage and on MainGameCanvas.player's
                // facing, not this sprite's. Stages 2 and 4 test nothing.
                if (id == 0) {
                    switch (stage) {
                        case 0:
                            if (MainGameCanvas.player.facing == 5 && frameIndex == 1) {
                                // Stage 0 facing 5 tests x = screenX + 20, y = screenY + 10, size
                                // 23 by 16. Facing 2 starts at screenX + 5. Each test fires only
                                // while the second frame is current.
                                MainGameCanvas.hitTest(screenX + 25 - 5, screenY + 10, 23, 16);

                            } else if (MainGameCanvas.player.facing == 2 && frameIndex == 1) {
                                MainGameCanvas.hitTest(screenX + 5, screenY + 10, 23, 16);
                            }
                            break;

                        case 1:
                            if (MainGameCanvas.player.facing == 5 && frameIndex == 2) {
                                MainGameCanvas.hitTest(screenX + 21 - 5, screenY + 24, 14, 18);

                            } else if (MainGameCanvas.player.facing == 2 && frameIndex == 2) {
                                MainGameCanvas.hitTest(2 + screenX + 5, screenY + 24, 14, 18);
                            }
                            break;

                        case 3:
                            if (MainGameCanvas.player.facing == 5 && frameIndex == 1) {
                                MainGameCanvas.hitTest(29 + screenX, screenY + 9, 30, 30);

                            } else if (MainGameCanvas.player.facing == 2 && frameIndex == 1) {
                                MainGameCanvas.hitTest(screenX, screenY + 9, 30, 30);
                            }
                            break;
                    }
                }
                // frameIndex is tested before it grows. With 4 frames, old index 3 meets 3 >= 3
                // and ends the attack, and setState(0) zeroes the index again.
                if (id == 0 && frameIndex++ >= currentFrames.length - 1) {
                    // Stage 1 leaves 5 back and 8 down at the end. This undoes the 5 forward and 8
                    // up applied at frame 2, so the lunge has no net displacement.
                    if (stage == 1) {
                        if (MainGameCanvas.player.facing == 5) {
                            worldX -= 5;
                        } else if (MainGameCanvas.player.facing == 2) {
                            worldX += 5;
                        }
                        worldY += 8;
                    }
                    setState((byte) 0);
                    return;
                }
                if (id == 0 && stage == 1 && frameIndex == 2) {
                    if (MainGameCanvas.player.facing == 5) {
                        worldX += 5;
                    } else if (MainGameCanvas.player.facing == 2) {
                        worldX -= 5;
                    }
                    worldY -= 8;
                }
                return;

            case 5:
                // Enemy attack hit boxes pass hitDamage + hitRange to checkHit. Types 1, 3, 5 and
                // 7 test on every draw, types 2 and 4 only on frame 1. Type 1 facing 5, for
                // example, tests from screenX + 29 with size 26 by 21.
                if (kind == 1 && facing == 2) {
                    MainGameCanvas.checkHit(screenX, screenY, 26, 21, hitDamage + hitRange);
                } else if (kind == 1 && facing == 5) {
                    MainGameCanvas.checkHit(screenX + 29, screenY, 26, 21, hitDamage + hitRange);
                }
                if (kind == 2 && facing == 2 && frameIndex == 1) {
                    MainGameCanvas.checkHit(screenX, screenY + 20, 25, 27, hitDamage + hitRange);
                } else if (kind == 2 && facing == 5 && frameIndex == 1) {
                    MainGameCanvas.checkHit(screenX + 22, screenY + 20, 25, 27, hitDamage + hitRange);
                }
                if (kind == 3 && facing == 2 || kind == 3 && facing == 5) {
                    MainGameCanvas.checkHit(screenX, screenY + 7, 50, 21, hitDamage + hitRange);
                }
                if (kind == 5 && facing == 2) {
                    MainGameCanvas.checkHit(screenX, screenY, 30, 35, hitDamage + hitRange);
                } else if (kind == 5 && facing == 5) {
                    MainGameCanvas.checkHit(screenX + 29, screenY, 30, 35, hitDamage + hitRange);
                }
                if (kind == 4 && frameIndex == 1) {
                    // Type 4 uses screenX when facing 2 and screenX + 36 otherwise.
                    MainGameCanvas.checkHit(facing == 2 ? screenX : screenX + 36, screenY + 14, 30, 16, hitDamage + hitRange);
                }
                if (kind == 7 && facing == 5 || kind == 7 && facing == 2) {
                    MainGameCanvas.checkHit(screenX, screenY, 46, 63, hitDamage + hitRange);
                }
                // Types 0, 3, 5 and 6 (id not 0) never step their attack frames. They return to
                // walking at the next multiple of 6 in frameTime, from 1 to 6 draws later.
                if (frameTime % 6L == 0L && id != 0 && kind != 1 && kind != 4 && kind != 2 && kind != 7) {
                    setState((byte) 3);
                }
                // Types 1, 2, 4 and 7 step one attack frame every 6 frameTime, and walk again
                // after the last frame.
                if (frameTime % 6L == 0L && (kind == 1 || kind == 4 || kind == 2 || kind == 7)) {
                    frameIndex++;
                    if (frameIndex >= currentFrames.length) {
                        setState((byte) 3);
                    }
                }

                return;

            case 9:
                if (kind == 4) {
                    if (MainGameCanvas.player.worldX < worldX) {
                        worldX += 15;
                        worldY -= 15;
                    } else if (MainGameCanvas.player.worldX > worldX) {
                        worldX -= 15;
                        worldY -= 15;
                    }
                    // Type 4 is pushed 15 away from the player and 15 up on each draw. It is
                    // removed once worldX leaves the span from |cameraX| to |cameraX| + screenWidth.
                    // When worldX equals the player's, it doesn't move.
                    if (worldX > Math.abs(MainGameCanvas.cameraX) + MainGameCanvas.screenWidth || worldX < Math.abs(MainGameCanvas.cameraX)) {
                        MainGameCanvas.removeActor(id);
                    }
                    return;

                } else if (kind == 1 || kind == 2 || kind == 3 || kind == 6 || kind == 5) {
                    // Die-frame types hold frame 0 and stay in state 9 until something else
                    // changes the state.
                    frameIndex = 0;
                    return;

                } else {
                    if (frameTime % 2L != 0L) {
                        return;
                    }
                    // Id 0 is thrown for three even steps. The index goes 0 to 1 (up 10), 1 to 2
                    // (down 10), then reaches attackLimits[2] and enters state 2. The index is
                    // then 0, so the last move is down 10. Net result: 30 sideways and 10 down.
                    if (id == 0) {
                        if (frameIndex++ >= attackLimits[2]) {
                            setState((byte) 2);
                        }
                        if (hitFromLeft) {
                            worldX += 10;
                        } else {
                            worldX -= 10;
                        }
                        if (frameIndex == 1) {
                            worldY -= 10;

                        } else {
                            worldY += 10;
                        }
                    } else {
                        // Others step twice: up 10 at frame 1, then state 12 with the index reset
                        // to 0 and down 10. That is 20 sideways with no net height, away when the
                        // player faces 5 and the other way otherwise.
                        if (frameIndex++ >= attackLimits[1]) {
                            setState((byte) 12);
                        }
                        if (MainGameCanvas.player.facing == 5) {
                            worldX += 10;
                        } else {
                            worldX -= 10;
                        }
                        if (frameIndex == 1) {
                            worldY -= 10;

                        } else {
                            worldY += 10;
                        }
                    }
                    return;
                }

            case 10:
                // The hit reaction advances only every 6 frameTime.
                if (frameTime % 6L != 0L) {
                    return;
                }
                // For id 0 a hit leads straight to the die state.
                if (id == 0) {
                    setState((byte) 2);
                    return;
                }
                // attackLimits[0] is 0, so the first step already meets 0 >= 0 and the sprite
                // stands again.
                if (status == 2) {
                    if (frameIndex++ >= attackLimits[0]) {
                        setState((byte) 0);
                    }
                    return;
                }
                if (status == 1) {
                    // Type 1 shows four hit steps before walking. Other status-1 types walk at
                    // once and are moved by ActorManager in direction 5 or 2, following the
                    // player's facing. Any other status stays in state 10.
                    if (kind == 1) {
                        if (frameIndex++ >= 3) {
                            frameIndex = 0;
                            setState((byte) 3);
                        }
                        return;

                    } else {
                        setState((byte) 3);
                        if (MainGameCanvas.player.facing == 5) {
                            ActorManager.instance.moveActor(this, 5, 3);
                        } else {
                            ActorManager.instance.moveActor(this, 2, 3);
                        }
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Directions 2 and 5 move x by plus or minus speed, and 6 and 1 move y by minus or plus speed,
     * within the given bounds. Other directions, or a bound already reached, change nothing.
     */
    public final void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
        switch (dir) {
            default:
                return;

            case 2:
                // The bound is checked before moving, so the offset can pass it by up to speed
                // - 1. For example, 98 with max 100 and speed 4 gives 102. worldX moves only when
                // this check allows it.
                if (offsetX < maxX) {
                    offsetX += speed;
                    break;
                }
                return;

            case 5:
                if (offsetX > minX) {
                    offsetX -= speed;
                    break;
                }
                return;

            case 6:
                if (offsetY > minY) {
                    offsetY -= speed;
                    break;
                }
                return;

            case 1:
                if (offsetY < maxY) {
                    offsetY += speed;
                    break;
                }
                return;
        }
        // Reached only after an offset moved, so worldX/worldY take the same step.
        stepDirection(dir);
    }

    /**
     * Moves worldX/worldY by speed in the given direction with no bounds check; codes other than
     * 1, 2, 5 and 6 only tick animCounter.
     */
    public final void stepDirection(int dir) {
        if (frameTime % 2L == 0L) {
            animCounter++;
        }
        // The counter wraps at the current strip length, so changing strips can leave it past the
        // new end until the next call.
        if (animCounter >= currentFrames.length) {
            animCounter = 0;
        }
        switch (dir) {
            default:
                return;

            case 2:
                worldX += speed;
                break;

            case 5:
                worldX -= speed;
                break;

            case 6:
                worldY -= speed;
                break;

            case 1:
                worldY += speed;
                break;
        }
    }

    /**
     * Only codes 1, 2, 5 and 6 are stored; any other code leaves moveDir unchanged.
     */
    public final void setDirection(int code) {
        switch (code) {
            case 2:
                moveDir = 2;
                break;

            case 5:
                moveDir = 5;
                break;

            case 6:
                moveDir = 6;
                break;

            case 1:
                moveDir = 1;
                break;

            default:
                return;
        }
    }

    // Sets the direction opposite to the given one.
    public final void turn(int key) {
        // The pairs are 1 and 6, and 2 and 5. Other keys leave moveDir unchanged.
        switch (key) {
            case 1:
                setDirection(6);
                break;

            case 2:
                setDirection(5);
                break;

            case 5:
                setDirection(2);
                break;

            case 6:
                setDirection(1);
                break;
        }
    }
}
