/*
 * Runs the in-game play screen. enter() loads tuning numbers and text, and update() shows a
 * loading screen until sceneTicks passes 30, then resetGame() builds the render buffers and a
 * level. The level is either streamed from a resource for a mission (gameMode 0) or generated as a
 * one-screen arena with enemy waves (gameMode 1). Each later update ticks, updates and compacts
 * the sprite layers in actorLists, moves the camera, and streams more ground rows into a wrapping
 * map image. render() draws that image, the sprites merged by depth, the HUD, menus and popups.
 * Nearly all state is static and shared with Sprite and GameScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unqualified helpers such as getString, drawSprite, randomInt, recordData, saveRecord and
 * setSoftKeys are inherited and used throughout.
 */
public final class PlayScreen extends GameAssets {
    /**
     * Level size in level units; every draw call doubles level coordinates into screen pixels.
     */
    public static int levelHeight;
    /**
     * The aim cursor (frame 124) is drawn while sceneTicks has not passed this value; resetGame
     * sets it to 0.
     */
    public static int cursorShownUntil;
    public static int levelWidth;
    /**
     * Index into levelColors; read as a byte from the level header, or set to 1 by generateLevel.
     */
    public static int levelKind;
    /**
     * Seven layers, each a packed array that ends at its first null; loops everywhere stop there,
     * so gaps must never be left. Layer 0 is baked into mapImage, layers 1 to 4 are drawn merged
     * by posY, and layers 5 and 6 are drawn on top in array order. Sprite.entitiesByLayer refers
     * to the same array.
     */
    public static Sprite[][] actorLists;
    /**
     * Colour of the top-left message once it is more than 20 ticks old, indexed by levelKind.
     */
    public static final int[] levelColors = {
        16777215, 16777215, 0, 0, 0
    };
    /**
     * Camera top-left in level units; the map image is drawn at -2 * scrollX.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Shake offset added to the camera this tick; update subtracts it first on the next tick so
     * the shake never builds up in the scroll position.
     */
    public static int shakeX;
    public static int shakeY;
    public static Sprite player;
    public static int shakeTimer;
    public static final int[] warningColors = {
        0, 0, 16711680, 16711680, 16711680
    };
    /**
     * Lower clamp for scrollY in update.
     */
    public static int minScrollY = 0;
    /**
     * Points at mainMenu or pauseMenu; a menu is open while menuIndex is 0 or more.
     */
    private int[][][] menuItems;
    // each entry: string id, then action (a negative action opens that submenu)
    private final int[][][] mainMenu = {{{2, 0}, {3, -1}, {4, -2}, {5, -3}}, {{6, 1}, {7, 2}}, {{6, 3}, {7, 4}}, {{8, 5}, {9, 0}}};
    /**
     * Opened when a failed mission's closing transition ends. Action 6 restarts the current scene
     * and action 5 leaves for scene 100; back does nothing here, so the menu stays until a scene
     * change.
     */
    private final int[][][] pauseMenu = {{{30, 6}, {5, 5}}};
    /**
     * Open menu group, or -1 when no menu is shown.
     */
    private int menuIndex;
    /**
     * Highlighted row within the open group.
     */
    private int menuSubIndex;
    /**
     * Set by resetGame: 0 in scene 21 (streamed mission) and 1 in any other scene (generated arena
     * with waves).
     */
    public static int gameMode;
    /**
     * False until resetGame finishes; while false, render shows the loading screen and update,
     * onKey and onIdle do nothing else.
     */
    private boolean gameActive;
    /**
     * Cleared by resetGame; its length is Sprite.typeFlags.length minus 2.
     */
    public static int[] killCounts = new int[Sprite.typeFlags.length + 3 - 5];
    /**
     * Enemies still to spawn in the current wave; it drops only when spawnEnemy places one.
     */
    public static int spawnTimer;
    /**
     * Each new wave sets spawnTimer to 5 * waveNumber, so wave 3 brings 15 enemies.
     */
    public static int waveNumber;
    /**
     * Ticks left before a wave starts spawning; 100 after each wave begins.
     */
    public static int waveDelay;
    public static int score;
    public static int coins;
    /**
     * Set to 10 by addScore and counted down once per running update.
     */
    private static int flashTimer;
    /**
     * recordData[2] + 1, set in resetGame.
     */
    public static int scoreMultiplier;
    /**
     * Counts only updates that are not paused and have no transition running.
     */
    public static int elapsedTicks;
    private boolean paused;
    /**
     * Text drawn top-left. messageAge counts updates since it was set, and -1 means none; update
     * clears it at age 50 unless a transition runs.
     */
    public static String message;
    public static int messageAge;
    /**
     * Per-session flags for tip strings 19 to 29; showTip indexes them by stringId - 19.
     */
    public static boolean[] tipsShown;
    /**
     * Wrapped tip text. While it is non-null, update stops before any game logic, and onKey can
     * only close it.
     */
    public static String[] popupLines;
    /**
     * -1 during play. At 0 the closing letterbox starts, and it counts up once per update; past 50
     * the scene changes or the pause menu opens.
     */
    public static int transitionTimer;
    /**
     * Whether the mission counts as passed when the transition ends; in gameMode 1 it is
     * recomputed as score > 0.
     */
    public static boolean canContinue = true;
    /**
     * Ring buffer of the pre-drawn ground at twice the level scale. Its height holds
     * mapImage.getHeight() / 2 level rows, starting at renderedTop.
     */
    public static Image mapImage;
    public static Graphics mapGraphics;
    /**
     * Topmost level row drawn into mapImage; it only moves up (decreases) as the view climbs.
     */
    public static int renderedTop;
    /**
     * Buffer row, in level units, that holds renderedTop. It decreases as rows are added above,
     * and wraps back to half the image height when it reaches 0.
     */
    public static int bufferOffset;
    /**
     * Level row at which the next record in levelStream is loaded; set to -10 once reading fails
     * or the stream ends.
     */
    public static int nextSpawnRow;
    /**
     * Open stream of the mission level. It is read up to the first record in loadLevel, and then
     * record by record in loadVisibleRows.
     */
    public static DataInputStream levelStream;
    private static Image hudImage;
    private static Graphics hudGraphics;
    /**
     * HUD redraw flags: barDirty for the health bar, iconDirty for the weapon and ammo area.
     * drawHud clears all three after each call.
     */
    public static boolean hudFullDirty;
    public static boolean iconDirty;
    public static boolean barDirty;
    /**
     * Unless this is set again between two updates, update stops the vibration, and it is reset on
     * every update.
     */
    public static boolean keepVibration;

    public PlayScreen() {
    }

    /**
     * Runs on entering the scene and only loads data. The level itself is built later by resetGame
     * from update, after the loading screen has shown for 30 ticks.
     */
    public final void enter() {
        gameActive = false;
        stopSound();
        menuIndex = -1;
        // The tuning file is chosen by recordData[2], the same byte that sets scoreMultiplier.
        // Each value below is parsed with Integer.valueOf, which throws NumberFormatException on a
        // non-numeric string.
        splitStrings(new StringBuffer().append("ADJUSTMENTS_").append(recordData[2]).append(".txt").toString());
        GameConfig.playerHealth = Integer.valueOf(getString(3));
        GameConfig.armouredHealth = Integer.valueOf(getString(4));
        // the health of kinds 5 and up, from the strings of the same index
        for(int i = 5; i < Sprite.hpTable.length; i++) {
            Sprite.hpTable[i] = Integer.valueOf(getString(i));
        }
        // The three weapon blocks start 7 strings apart (14, 21, 28), so the layout holds at most
        // 7 weapons.
        for(int i = 0; i < Sprite.weaponDamage.length; i++) {
            Sprite.weaponDamage[i] = Integer.valueOf(getString(14 + i));
            Sprite.shotDelay[i] = Integer.valueOf(getString(21 + i));
            Sprite.weaponRange[i] = Integer.valueOf(getString(28 + i));
        }
        GameConfig.objectHealth = Integer.valueOf(getString(35));
        GameConfig.bunkerHealth = Integer.valueOf(getString(37));
        GameConfig.houseHealth = Integer.valueOf(getString(39));
        GameConfig.barrelHealth = Integer.valueOf(getString(41));
        GameConfig.difficulty = Integer.valueOf(getString(43));
        // The loading tip must be picked before game_messages.txt replaces the string table,
        // because every later getString call reads from the game messages.
        loadStrings("loading_messages.txt");
        loadingText = GameScreen.wrapText(getString(randomInt(strings.length)));
        loadStrings("game_messages.txt");
        setSoftKeys(null, null);
    }

    private final void resetGame() {
        if(sceneIndex == 21) {
            // Stores an odd marker, 1 + (mission * 3 + recordData[2]) * 2. For example, mission 4
            // with recordData[2] = 1 gives 1 + 13 * 2 = 27. Other scenes store 0.
            recordData[0] = (byte)(1 + ((GameScreen.currentMission * 3) + recordData[2]) * 2);
        } else {
            recordData[0] = 0;
            // In non-mission scenes, player kinds 1 to 4 all get armouredHealth. In missions,
            // loadLevel sets these entries later.
            Sprite.hpTable[2] = Sprite.hpTable[1] = Sprite.hpTable[4] = Sprite.hpTable[3] = GameConfig.armouredHealth;
        }
        saveRecord();
        // The image cache is freed, and a collection is requested, before initRenderBuffers
        // allocates the map and HUD images.
        clearImageCache();
        System.gc();
        Thread.yield();
        tipsShown = new boolean[11];
        cursorShownUntil = 0;
        Sprite.aiming = false;
        bufferOffset = 0;
        scoreMultiplier = recordData[2] + 1;
        if(sceneIndex == 21) {
            gameMode = 0;
        } else {
            gameMode = 1;
        }
        hudFullDirty = true;
        scrollY = screenHeight;
        // Frame, move, object and effect data must be loaded before initRenderBuffers, because
        // building the level creates sprites.
        resetEntities();
        Sprite.loadObjectInfo();
        Sprite.loadEffects();
        // coins is cleared before initRenderBuffers, because loadLevel may then load it from the
        // record for missions after the first.
        coins = 0;
        // killCounts has one entry per kind from 5 up, then three for objects.
        for(int i = killCounts.length - 1; i >= 0; i--) {
            killCounts[i] = 0;
        }
        // Creates the layers, builds the level and sets player. The counters reset below are reset
        // after this, so nothing done while building the level is kept in them.
        initRenderBuffers();
        elapsedTicks = 0;
        shakeX = shakeY = shakeTimer = 0;
        score = 0;
        messageAge = -1;
        message = null;
        canContinue = false;
        flashTimer = 0;
        transitionTimer = -1;
        messageAge = -1;
        Sprite.comboCount = 0;
        Sprite.inputKey = 0;
        Sprite.lastTriggerTime = 0;
        Sprite.comboTimer = 0;
        Sprite.bonusTimer = 0;
        paused = false;
        for(int i = 0; i < tipsShown.length; i++) {
            tipsShown[i] = false;
        }
        gameActive = true;
        // Play soft keys go on only once the level is ready; enter cleared them for the loading
        // screen.
        setSoftKeys(menuCommand, fireCommand);
    }

    private final void resetEntities() {
        Sprite.loadFrames();
        Sprite.loadMoves();
    }

    /**
     * The menu is drawn after the world and before the popup, so a tip popup shows over an open
     * menu.
     */
    public final void render(Graphics g) {
        if(!gameActive) {
            drawLoading(g);
            return;
        } else {
            drawWorld(g);
            drawMenu(g);
            drawPopup(g);
            return;
        }
    }

    public final void update() {
        // The catch swallows errors, such as when player is not yet set during loading.
        if(GameConfig.godMode) {
            try {
                player.health = 30;
            }
            catch(Exception exception)
            {
            }
        }
        if(!keepVibration) {
            stopVibrate();
        }
        keepVibration = false;
        // The loading screen stays up until sceneTicks exceeds 30. resetGame then runs inside this
        // update, and play starts on the next one.
        if(!gameActive) {
            if(sceneTicks > 30) {
                resetGame();
            }
            return;
        }
        // While a menu is open, all input goes to it, and the game does not advance this tick.
        if(menuIndex >= 0) {
            menuInput: {
                switch(Sprite.inputKey) {
                // Key -7 breaks only the switch, so it reaches the back handling below, the same
                // as a non-negative action chosen with FIRE.
                case -7:
                    break;

                // Up and down wrap around: in a 4-row group, up from row 0 goes to row 3.
                case Canvas.UP:
                    if(menuSubIndex > 0) {
                        menuSubIndex--;
                    } else {
                        menuSubIndex = menuItems[menuIndex].length - 1;
                    }
                    break menuInput;

                case Canvas.DOWN:
                    if(menuSubIndex < menuItems[menuIndex].length - 1) {
                        menuSubIndex++;
                    } else {
                        menuSubIndex = 0;
                    }
                    break menuInput;

                case Canvas.FIRE:
                    // A negative action opens group -action and skips the back handling. For
                    // example, {4, -2} opens group 2.
                    if(menuItems[menuIndex][menuSubIndex][1] < 0) {
                        menuIndex = -menuItems[menuIndex][menuSubIndex][1];
                        menuSubIndex = 0;
                        break menuInput;
                    } else
                    if(menuItems[menuIndex][menuSubIndex][1] > 0) {
                        switch(menuItems[menuIndex][menuSubIndex][1]) {
                        case 1:
                            recordData[5] = 0;
                            saveRecord();
                            break;

                        case 2:
                            recordData[5] = 1;
                            saveRecord();
                            break;

                        case 3:
                            recordData[6] = 0;
                            saveRecord();
                            break;

                        case 4:
                            recordData[6] = 1;
                            saveRecord();
                            break;

                        // Action 5 asks for scene 100 and action 6 asks to reload the current
                        // scene; the change happens outside this class.
                        case 5:
                            nextScene = 100;
                            break;

                        case 6:
                            nextScene = sceneIndex;
                            break;
                        }
                    }
                    break;

                default:
                    break menuInput;
                }
                // back or a chosen action: leave the top menu or return to it
                if(menuItems == mainMenu) {
                    if(menuIndex == 0) {
                        menuIndex = -1;
                        setSoftKeys(menuCommand, fireCommand);
                    } else {
                        menuSubIndex = menuIndex;
                        menuIndex = 0;
                    }
                }
            }
            // The key is used up so that it is not handled again on the next tick.
            Sprite.inputKey = 0;
            return;
        }
        // The same key during play opens the main menu and clears any message.
        if(Sprite.inputKey == -7) {
            messageAge = -1;
            message = null;
            menuItems = mainMenu;
            menuIndex = 0;
            menuSubIndex = 0;
            Sprite.inputKey = 0;
            setSoftKeys(backCommand, selectCommand);
            return;
        }
        if(popupLines != null) {
            return;
        }
        // # switches recordData[5] between 0 and 1, stopping sound when it becomes 1, and shows
        // string 11 or 10 for 50 ticks. It is ignored during a transition.
        if(transitionTimer < 0 && Sprite.inputKey == Canvas.KEY_POUND) {
            if(recordData[5] == 0) {
                recordData[5] = 1;
                stopSound();
                message = getString(11);
            } else {
                recordData[5] = 0;
                message = getString(10);
            }
            saveRecord();
            messageAge = 0;
            Sprite.inputKey = 0;
        }
        if(paused) {
            return;
        }
        if(transitionTimer < 0) {
            elapsedTicks++;
        }
        // hitWindow still counts during transitions, unlike elapsedTicks.
        Sprite.hitWindow++;
        // Every sprite in layers 1 to 6 first gets tick and then update, each pass going from the
        // highest layer down. Layer 0 is static ground and is skipped.
        for(int i = actorLists.length - 1; i >= 1; i--) {
            for(int j = 0; actorLists[i] != null && actorLists[i].length > j && actorLists[i][j] != null; j++) {
                actorLists[i][j].tick();
            }
        }
        for(int i = actorLists.length - 1; i >= 1; i--) {
            for(int j = 0; actorLists[i] != null && actorLists[i].length > j && actorLists[i][j] != null; j++) {
                actorLists[i][j].update();
            }
        }
        // Dead sprites are removed and the survivors slide down, so the layer stays packed. j
        // counts removals so far; for example, [A, dead B, C] becomes [A, C, null].
        for(int i = actorLists.length - 1; i >= 1; i--) {
            int j = 0;
            for(int k = 0; actorLists[i] != null && actorLists[i].length > k && actorLists[i][k] != null; k++) {
                if(actorLists[i][k].dead) {
                    j++;
                    actorLists[i][k] = null;
                } else
                if(j > 0) {
                    actorLists[i][k - j] = actorLists[i][k];
                    actorLists[i][k] = null;
                }
            }
        }
        // Wave mode: wait out waveDelay, then try one spawn per tick until spawnTimer hits 0, then
        // begin the next wave. generateLevel starts with waveNumber 0, spawnTimer 5 and no delay,
        // so the first wave has 5 enemies.
        if(gameMode == 1) {
            if(waveDelay > 0) {
                waveDelay--;
            } else
            if(spawnTimer > 0) {
                spawnEnemy();
            } else {
                waveNumber++;
                spawnTimer = 5 * waveNumber;
                waveDelay = 100;
                // Each wave also tries to add one object of each kind 10, 11 and 12. addActor
                // refuses a kind that already has two on layer 1.
                for(int i = 10; i <= 12; i++) {
                    Sprite s = new Sprite();
                    s.setupObject(0, 0, i);
                    s.posX = randomInt(levelWidth - s.width);
                    // posY is a sprite's bottom edge, so this keeps the whole object at least 25
                    // rows below the top and inside the level.
                    s.posY = 25 + s.height + randomInt(levelHeight - 25 - s.height);
                    int j;
                    // Up to 4 random spots are tried, and moveTo returning true accepts a spot. If
                    // j ends at -1, the object is dropped.
                    for(j = 3; j >= 0; j--) {
                        if(s.moveTo(s.posX, s.posY, s.width, s.height, false)) {
                            break;
                        }
                        s.posX = randomInt(levelWidth - s.width);
                        s.posY = 25 + s.height + randomInt(levelHeight - 25 - s.height);
                    }

                    if(j >= 0) {
                        addActor(s, 1);
                    }
                }

            }
        }
        // keep the moving layers sorted by their y position
        for(int i = actorLists.length - 1; i >= 0; i--) {
            // Layers 0 to 3 are skipped: addActor already inserts into layers 1 to 3 by posY, and
            // layer 0 is baked into the map.
            if(actorLists[i] == null || i < 4) {
                continue;
            }
            int j = 1;
            while(j < actorLists[i].length && actorLists[i][j] != null) {
                // Insertion-style sort: an out-of-order pair is swapped and the scan steps back
                // one place, so a sprite that moved up bubbles to its spot within this tick.
                if(actorLists[i][j].posY < actorLists[i][j - 1].posY) {
                    Sprite s = actorLists[i][j];
                    actorLists[i][j] = actorLists[i][j - 1];
                    actorLists[i][j - 1] = s;
                    if(j > 1) {
                        j--;
                    }
                    continue;
                }
                j++;
            }

        }

        // In a mission, a living player whose top edge rises above row 40 starts the closing
        // transition as a pass.
        if(gameMode == 0 && player.posY - player.height < 40 && player.health > 0 && transitionTimer < 0) {
            transitionTimer = 0;
            canContinue = true;
        }
        if(transitionTimer == 0) {
            setSoftKeys(null, null);
        }
        // A message is kept while a transition runs, even past 50 ticks.
        if(messageAge >= 0) {
            messageAge++;
            if(messageAge >= 50 && transitionTimer < 0) {
                messageAge = -1;
                message = null;
            }
        }
        if(player != null) {
            // The last shake is removed first, so that the follow and clamp below work on the true
            // camera position.
            scrollX -= shakeX;
            scrollY -= shakeY;
            shakeX = shakeY = 0;
            // The view is screenWidth / 2 level units wide; a narrower level gets a negative
            // scrollX, centred.
            if(levelWidth < screenWidth / 2) {
                scrollX = -(screenWidth / 2 - levelWidth);
            } else {
                // The target puts the player's centre screenWidth / 4 units from the view's left
                // edge, which is the middle of the view. The camera moves 3 units per tick and
                // stays put within 3 units of the target.
                int pos = player.posX + player.width / 2 - screenWidth / 4;
                if(scrollX < pos - 3) {
                    scrollX += 3;
                } else
                if(scrollX > pos + 3) {
                    scrollX -= 3;
                }
            }
            int pos = player.posY;
            // Closes half of the gap to posY - viewHeight each tick: a gap of 10 moves 5, then 2,
            // then 1. A gap of 1 stays, because integer division gives 0.
            scrollY += (pos - viewHeight - scrollY) / 2;
            if(scrollX + screenWidth / 2 > levelWidth) {
                scrollX = levelWidth - screenWidth / 2;
            }
            if(scrollX < 0) {
                scrollX = 0;
            }
            if(scrollY + viewHeight > levelHeight) {
                scrollY = levelHeight - viewHeight;
            }
            if(scrollY < minScrollY) {
                scrollY = minScrollY;
            }
            // While shakeTimer runs, each tick adds a random offset of -3 to 3 on each axis. It is
            // applied after the clamps, so it can briefly go past them.
            if(shakeTimer > 0) {
                shakeX = randomInt(7) - 3;
                shakeY = randomInt(7) - 3;
                scrollX += shakeX;
                scrollY += shakeY;
                shakeTimer--;
            }
            // Once the view top passes above the buffered rows, more rows are drawn and more level
            // records are loaded.
            if(scrollY < renderedTop) {
                loadVisibleRows();
            }
        }
        if(flashTimer > 0) {
            flashTimer--;
        }
        // After 50 transition ticks, a pass (or any end in wave mode) goes to scene 14, and a
        // failed mission opens pauseMenu. The timer then stops counting.
        if(transitionTimer > 50) {
            if(gameMode == 1) {
                canContinue = score > 0;
            }
            if(canContinue || gameMode == 1) {
                nextScene = 14;
                return;
            } else
            if(menuIndex < 0) {
                menuItems = pauseMenu;
                menuIndex = 0;
                menuSubIndex = 0;
                Sprite.inputKey = 0;
                setSoftKeys(null, selectCommand);
                return;
            }
        } else
        if(transitionTimer >= 0) {
            transitionTimer++;
        }
    }

    public static final void addScore(int points) {
        score += points;
        flashTimer = 10;
    }

    public static final void showTip(int stringId) {
        // A tip shows only if it has not shown this session, in scene 21, and either debugMode is
        // on or the mission is at least recordData[1261] with recordData[2] of 0 or less.
        if(!tipsShown[stringId - 19] && sceneIndex == 21 && (GameConfig.debugMode || GameScreen.currentMission >= recordData[1261] && recordData[2] <= 0)) {
            // each tip is shown at most twice
            if(recordData[1480 + stringId - 19] < 2) {
                recordData[1480 + stringId - 19]++;
                saveRecord();
                tipsShown[stringId - 19] = true;
                popupLines = GameScreen.wrapText(getString(stringId));
                // The pending key is dropped, and the popup then stops game updates until onKey
                // closes it.
                Sprite.inputKey = 0;
                setSoftKeys(null, okCommand);
                return;
            }
            return;
        }
    }

    public final void onKey(int keyCode) {
        if(!gameActive) {
            return;
        }
        // Keys go to the player only when no popup is shown; with a popup open, only pressedKey 8
        // closes it.
        if(transitionTimer < 0 || menuIndex >= 0) {
            if(popupLines == null) {
                player.onKey(keyCode);
            } else
            if(pressedKey == Canvas.FIRE) {
                popupLines = null;
                setSoftKeys(menuCommand, fireCommand);
                pressedKey = 0;
            }
        }
    }

    public final void onIdle() {
        if(!gameActive) {
            return;
        } else {
            player.onIdle();
            return;
        }
    }

    public static final void addActor(Sprite sprite, int layer)
    {
        // Outside scenes 20 and 21 the sprite goes into the last free slot of GameScreen.figures
        // and the layer argument is ignored; when that array is full the sprite is dropped.
        if(sceneIndex != 20 && sceneIndex != 21)
        {
            // Searches from the end of GameScreen.figures for the last null slot.
            for(layer = GameScreen.figures.length - 1; layer >= 0 && GameScreen.figures[layer] != null; layer--);
            if(layer >= 0)
                GameScreen.figures[layer] = sprite;
            return;
        }
        // layer must be 0 to 6, an index into actorLists.
        Sprite sprites[] = actorLists[layer];
        // no more than two objects of types 10 to 12 with the same type
        if(sprite.mode == 1 && sprite.kind >= 10 && sprite.kind <= 12)
        {
            int count = 0;
            // The count stops at 2 or at the first null.
            for(int j = 0; count < 2 && j < sprites.length && sprites[j] != null; j++)
                if(sprites[j].kind == sprite.kind)
                    count++;

            if(count >= 2)
                return;
        }
        int i = 0;
        // Layers 0, 5 and 6 append at the end. Other layers keep ascending posY; among equal posY,
        // the new sprite goes before the first one whose posX is not greater than its own. For
        // example, inserting posY 25 into [10, 20, 30] gives slot 2.
        for(; i < sprites.length && sprites[i] != null && (layer == 0 || layer == 6 || layer == 5 || sprites[i].posY < sprite.posY || sprites[i].posY == sprite.posY && sprites[i].posX > sprite.posX); i++);
        int j = i;
        for(; j < sprites.length && sprites[j] != null; j++);
        // A full layer is copied into an array 10 slots longer; for example, 10 full slots grow to
        // 20. The new array replaces actorLists[layer], so callers must not keep the old one.
        if(j >= sprites.length)
        {
            Sprite oldSprites[] = sprites;
            sprites = new Sprite[j + 10];
            for(int k = sprites.length - 1; k >= oldSprites.length; k--)
                sprites[k] = null;

            for(int k = oldSprites.length - 1; k >= 0; k--)
                sprites[k] = oldSprites[k];

            actorLists[layer] = sprites;
        }
        // Shifts the tail one place right to open slot i.
        for(; j > i; j--)
            sprites[j] = sprites[j - 1];

        sprites[i] = sprite;
        // A ground sprite is painted into the map at once if its bottom lies in the rows already
        // buffered.
        if(layer == 0 && mapImage != null && sprite.posY >= renderedTop)
            renderMapRegion(sprite.posX, sprite.posY - getFrameHeight(176 + sprite.kind), sprite.posX + getFrameWidth(176 + sprite.kind), sprite.posY);
    }

    /**
     * Moves the buffered window up to follow the view. It paints the newly exposed rows, drops
     * sprites that fell below the window, and loads the level records now due.
     */
    public static final void loadVisibleRows()
    {
        if(mapImage == null || scrollY >= renderedTop)
            return;
        int oldTop = renderedTop;
        int newTop;
        // The new top puts the window's bottom 19 rows below the unshaken view bottom, and never
        // below the level. With the size initRenderBuffers gives, half the image height is
        // viewHeight + 36, so newTop is scrollY - shakeY - 17.
        if((newTop = Math.min((scrollY - shakeY + viewHeight + 3) - mapImage.getHeight() / 2 + 16, levelHeight - mapImage.getHeight() / 2)) >= oldTop)
            return;
        // Offset 0 is the same ring position as the full half-height, so the new rows go at the
        // bottom of the image.
        if(bufferOffset == 0)
            bufferOffset = mapImage.getHeight() / 2;
        // At most bufferOffset rows are added per call, so the new strip never crosses the wrap.
        // For example, with bufferOffset 5 and 12 rows needed, only 5 are added now and the rest
        // on a later call.
        if(bufferOffset < oldTop - newTop)
            newTop = oldTop - bufferOffset;
        bufferOffset -= oldTop - newTop;
        mapGraphics.setClip(0, bufferOffset * 2, levelWidth * 2, 2 * (oldTop - newTop));
        // renderedTop is updated before sprites are dropped or loaded, so addActor and
        // renderMapRegion use the new window.
        renderedTop = newTop;
        // Rows at and below bottom have been overwritten by the new strip.
        int bottom = newTop + mapImage.getHeight() / 2;
        // drop sprites that are now below the buffered area
        for(int layer = actorLists.length - 1; layer >= 0; layer--)
        {
            Sprite sprites[] = actorLists[layer];
            int removed = 0;
            // Mode 0 sprites go once their ground point (posY - altitude) is more than 50 rows
            // below the window. Mode 1 sprites go once it is more than their frame height below.
            for(int k = 0; k < sprites.length && sprites[k] != null; k++)
                if(sprites[k].mode == 0 && bottom < (sprites[k].posY - sprites[k].altitude) - 50 || sprites[k].mode == 1 && bottom < (sprites[k].posY - sprites[k].altitude) - getFrameHeight(176 + sprites[k].kind))
                {
                    removed++;
                    sprites[k] = null;
                } else
                if(removed > 0)
                {
                    sprites[k - removed] = sprites[k];
                    sprites[k] = null;
                }
        }
        if(gameMode == 0 && levelStream != null)
            try
            {
                // Each record is a Sprite followed by a short giving the row of the next record.
                // Records are read while that row is at or below the window top.
                while(renderedTop <= nextSpawnRow)
                {
                    Sprite s = new Sprite();
                    s.load(levelStream);
                    if(s.mode == 1)
                    {
                        int layer;
                        // Objects without objectInfo become ground on layer 0, the listed kinds go
                        // to layer 1, and other objects go to layer 3. Sprites of any other mode
                        // go to layer 4.
                        if(Sprite.objectInfo[s.kind] == null)
                            layer = 0;
                        else
                        if(s.kind == 12 || s.kind == 10 || s.kind == 32 || s.kind == 11 || s.kind == 15 || s.kind == 29 || s.kind == 30)
                            layer = 1;
                        else
                            layer = 3;
                        addActor(s, layer);
                    } else
                    {
                        if(GameScreen.currentMission == 4 && s.kind == 6)
                            showTip(28);
                        addActor(s, 4);
                    }
                    nextSpawnRow = levelStream.readShort();
                }
            }
            catch(Exception exception)
            {
                // Any read error, including the end of the stream, sets -10, so records are read
                // again only if the window top reaches -10.
                nextSpawnRow = -10;
            }
        // Paints the new strip, with the ground sprites just added, then restores the full clip
        // that the strip clip replaced.
        renderMapRegion(0, newTop, levelWidth, oldTop);
        mapGraphics.setClip(0, 0, 2 * levelWidth, mapImage.getHeight());
    }

    /**
     * Paints a level-unit rectangle into mapImage: background tiles, then layer 0 sprites, then
     * the decals of layer 3 objects. It is cut to the buffered rows and the level bounds.
     */
    public static final void renderMapRegion(int left, int top, int right, int bottom)
    {
        if(left < 0)
            left = 0;
        if(right > levelWidth)
            right = levelWidth;
        int from;
        if((from = Math.max(top, renderedTop)) < 0)
            from = 0;
        int clipped;
        int to = Math.min(clipped = Math.min(bottom, renderedTop + mapImage.getHeight() / 2), levelHeight);
        if(from >= to)
            return;
        // the buffer wraps around; a region crossing the wrap point is drawn in two parts
        if(from - renderedTop + bufferOffset < mapImage.getHeight() / 2 && (to - renderedTop) + bufferOffset > mapImage.getHeight() / 2)
        {
            renderMapRegion(left, mapImage.getHeight() / 2 + renderedTop - bufferOffset, right, to);
            to = mapImage.getHeight() / 2 + renderedTop - bufferOffset;
        }
        // origin is the level row shown at buffer row 0, and rows past the wrap use origin plus
        // the half-height. For example, with half-height 100, renderedTop 500 and bufferOffset 30:
        // origin 470, row 500 maps to 30, row 569 to 99, and row 570 to 0.
        int origin = renderedTop - bufferOffset;
        if(from - origin >= mapImage.getHeight() / 2)
            origin += mapImage.getHeight() / 2;
        Graphics g = mapGraphics;
        g.setClip(2 * left, 2 * (from - origin), 2 * (right - left), 2 * (to - from));
        drawBackgroundTiles(g, left, from, right - left, to - from, origin);
        for(int k = 0; k < actorLists[0].length; k++)
        {
            if(actorLists[0][k] == null)
                break;
            // Draws layer 0 sprites that overlap the span, anchored bottom-left (anchor 36), with
            // frame 176 + kind.
            if(actorLists[0][k].posX < right && actorLists[0][k].posX + getFrameWidth(176 + actorLists[0][k].kind) >= left && actorLists[0][k].posY >= from && actorLists[0][k].posY - getFrameHeight(176 + actorLists[0][k].kind) < to)
                drawSprite(g, 176 + actorLists[0][k].kind, 2 * actorLists[0][k].posX, 2 * (actorLists[0][k].posY - origin), 36);
        }

        for(int k = 0; k < actorLists[3].length; k++)
        {
            if(actorLists[3][k] == null)
                break;
            // Living layer 3 objects whose objectInfo has more than 4 entries get frame 211 +
            // info[4], drawn at offset (info[5], info[6]) from the object.
            if(!actorLists[3][k].dead && Sprite.objectInfo[actorLists[3][k].kind].length > 4)
            {
                int kind = Sprite.objectInfo[actorLists[3][k].kind][4];
                int x = actorLists[3][k].posX + Sprite.objectInfo[actorLists[3][k].kind][5];
                int y = actorLists[3][k].posY + Sprite.objectInfo[actorLists[3][k].kind][6];
                if(x < right && x + getFrameWidth(211 + kind) >= left && y >= from && y - getFrameHeight(211 + kind) < to)
                    drawSprite(g, 211 + kind, 2 * x, 2 * (y - origin), 36);
            }
        }

        mapGraphics.setClip(0, 0, mapImage.getWidth(), mapImage.getHeight());
    }

    /**
     * Vertical offset of the second tile grid; rows of that grid start at tileOffsetY + 16 * row.
     */
    public static int tileOffsetY = -6;
    /**
     * Frame choice 0 to 3 for each tile, at [col][row * 2] for the first grid and [col][row * 2 +
     * 1] for the second.
     */
    public static int[][] tileVariants;

    /**
     * Fills a level-unit rectangle of the buffer whose top row is offsetY. It uses two grids of 32
     * by 16 cells, the second shifted 16 across and 8 down from the first, so the tiles interlock.
     */
    public static final void drawBackgroundTiles(Graphics g, int x0, int y0, int width, int height, int offsetY)
    {
        // For mission 70 of scene 21, the rows above 160 are painted red and tiled with frame 234.
        // The normal tiles then cover only from row 160 down; height becomes y0 + height - 160 and
        // can drop to zero or below.
        if(sceneIndex == 21 && gameMode == 0 && GameScreen.currentMission == 70 && y0 < 160)
        {
            g.setColor(0xff0000);
            g.fillRect(x0, y0 - offsetY, width, Math.min(y0 + height, 160) - y0 + offsetY);
            int stripeBottom = Math.min(y0 + height, 160);
            int tileWidth = getFrameWidth(234) / 2;
            int tileHeight = getFrameHeight(234) / 2;
            for(int col = x0 / tileWidth; col <= (x0 + width - 1) / tileWidth; col++)
            {
                for(int row = y0 / tileHeight; row <= (stripeBottom - 1) / tileHeight; row++)
                    drawSprite(g, 234, 2 * (col * tileWidth), 2 * ((row * tileHeight) - offsetY), 20);

            }

            height = (height - 160) + y0;
            y0 = 160;
        }
        int halfWidth = getFrameWidth(172) / 2;
        int halfHeight = getFrameHeight(172) / 2;
        // The ranges run half a frame past each edge, so tiles that only partly overlap the
        // rectangle are still drawn. Outside scenes 20 and 21 the frame cycles by (col + row) % 4
        // instead of tileVariants.
        for(int col = (x0 + 8 - halfWidth + 1) / 32; col <= (x0 + width - 1 + 8) / 32; col++)
        {
            for(int row = (y0 + 14 - halfHeight + 1) / 16; row <= (y0 + height - 1 + 14) / 16; row++)
                drawSprite(g, 172 + (sceneIndex != 21 && sceneIndex != 20 ? (col + row) % 4 : tileVariants[col][row * 2]), 2 * (-8 + 32 * col), 2 * ((-14 + 16 * row) - offsetY), 20);

        }

        for(int col = (x0 - 8 - halfWidth + 1) / 32; col <= (x0 + width - 1 - 8) / 32; col++)
        {
            for(int row = (y0 - tileOffsetY - halfHeight + 1) / 16; row <= (y0 + height - 1 - tileOffsetY) / 16; row++)
                drawSprite(g, 172 + (sceneIndex != 21 && sceneIndex != 20 ? (col + 4 - row % 4) % 4 : tileVariants[col][row * 2 + 1]), 2 * (8 + 32 * col), 2 * ((tileOffsetY + 16 * row) - offsetY), 20);

        }

    }

    public static final void initTileVariants()
    {
        // Sized with room to spare. For example, levelWidth 120 gives (127 / 32 + 1) * 2 = 8
        // columns, and each column holds two entries per tile row with margin beyond that.
        int i = 2 * ((levelWidth - 1 + 8) / 32 + 1);
        int j = 2 * ((levelHeight - 1 + 14) / 8 + 1);
        tileVariants = new int[i][];
        for(int k = 0; k < i; k++)
        {
            tileVariants[k] = new int[j];
            for(int l = 0; l < j; l++)
                tileVariants[k][l] = randomInt(4);

        }

    }

    public static final void loadLevel()
    {
        levelWidth = 0;
        levelHeight = 0;
        minScrollY = 0;
        try
        {
            // Reads the header of level<mission>.bin: kind byte, width, height, then the row of
            // the first record. Any failure is swallowed and leaves a zero-sized level.
            levelStream = new DataInputStream(new ByteArrayInputStream(Application.loadResource(new StringBuffer().append("level").append(GameScreen.currentMission).append(".bin").toString())));
            levelKind = levelStream.readByte();
            levelWidth = levelStream.readShort();
            levelHeight = levelStream.readShort();
            initTileVariants();
            // Nothing is buffered yet, and the view starts at the bottom of the level, so
            // loadVisibleRows paints upward from there and loads the first records.
            renderedTop = levelHeight;
            scrollY = levelHeight - viewHeight;
            nextSpawnRow = levelStream.readShort();
        }
        catch(Exception _ex) { }

        loadVisibleRows();
        player = new Sprite();
        player.setupCharacter(0, 0, 1);
        // Mission 0, or no body armour bought (recordData[9] zero), gives player kinds 1 to 4 the
        // playerHealth value; otherwise armouredHealth.
        if(GameScreen.currentMission == 0 || recordData[9] == 0)
            Sprite.hpTable[2] = Sprite.hpTable[1] = Sprite.hpTable[4] = Sprite.hpTable[3] = GameConfig.playerHealth;
        else
            Sprite.hpTable[2] = Sprite.hpTable[1] = Sprite.hpTable[4] = Sprite.hpTable[3] = GameConfig.armouredHealth;
        player.health = Sprite.hpTable[2];
        if(GameScreen.currentMission != 0)
        {
            // Coins are stored as a 3-byte value per mission from recordData[1264]; ammo for
            // weapons 1 and 2 comes from recordData[7] and [8].
            coins = readInt3(1264 + GameScreen.currentMission * 3);
            player.ammoCounts[1] = recordData[7];
            player.ammoCounts[2] = recordData[8];
        }
        // The player starts centred on the bottom row with dead set. A kind 42 effect is placed at
        // the player's centre, with anchor 33, the Graphics HCENTER | BOTTOM value.
        player.posX = (levelWidth - player.width) / 2;
        player.animFrame = 1;
        player.posY = levelHeight;
        player.dead = true;
        Sprite barrier = new Sprite();
        barrier.setupEffect(player.posX + player.width / 2, levelHeight, screenHeight, 42);
        barrier.anchor = 33;
        addActor(barrier, 2);
    }

    public static final void initRenderBuffers()
    {
        // The map buffer is at least 176 level units wide; its height holds viewHeight plus 36 rows
        // twice, two cycles of the wrap.
        int i = Math.max(176, (screenWidth / 2));
        // Both images are created once and reused by later games. The HUD image covers the screen
        // below the 2 * viewHeight world area.
        if(mapImage == null)
        {
            mapImage = Image.createImage(2 * i, 2 * (viewHeight + 20 + 16));
            mapGraphics = mapImage.getGraphics();
        }
        if(hudImage == null)
        {
            hudImage = Image.createImage(screenWidth, (screenHeight - 2 * viewHeight));
            hudGraphics = hudImage.getGraphics();
        }
        scrollY = 0;
        // Fresh layers of 10 slots each, which addActor grows as needed.
        actorLists = new Sprite[7][];
        for(int j = actorLists.length - 1; j >= 0; j--)
            actorLists[j] = new Sprite[10];

        Sprite.entitiesByLayer = actorLists;
        if(gameMode == 1)
            generateLevel();
        else
            loadLevel();
        // Set after the level is built, because loadLevel and generateLevel create a new player.
        Sprite.player = player;
    }

    private final void drawLoading(Graphics g)
    {
        g.setColor(0x5e0000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffff00);
        String lines[] = loadingText;
        int count = lines.length;
        for(int j = 0; j < count; j++)
        {
            String s = lines[j];
            // Anchor 17 is HCENTER | TOP. The text block is centred in the space above the
            // separator line drawn below, and string 0 sits under that line.
            g.drawString(s, screenWidth / 2, (screenHeight - 2 - fontHeight - lines.length * (fontHeight + 1)) / 2 + j * fontHeight, 17);
        }

        g.fillRect(0, screenHeight - 2 - fontHeight, screenWidth, 1);
        g.setColor(0xff0000);
        g.drawString(getString(0), screenWidth / 2, screenHeight - 1, 33);
    }

    public static String loadingText[];

    private final void drawWorld(Graphics g)
    {
        if(Sprite.debugDraw)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, viewHeight);
        } else
        if(mapImage != null)
        {
            // The ring buffer is drawn twice, the second copy one buffer height lower, so the rows
            // past the wrap show below the rows at its start. The image top sits at 2 *
            // (renderedTop - bufferOffset - scrollY).
            g.drawImage(mapImage, -2 * scrollX, 2 * ((renderedTop - scrollY - bufferOffset)), 20);
            g.drawImage(mapImage, -2 * scrollX, 2 * (((renderedTop - scrollY - bufferOffset) + mapImage.getHeight() / 2)), 20);
        }
        // Areas outside the level on either side are painted black.
        if(scrollX < 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, -2 * scrollX, 2 * viewHeight);
        }
        if(scrollX + screenWidth / 2 > levelWidth)
        {
            g.setColor(0);
            g.fillRect(2 * (levelWidth - scrollX), 0, screenWidth - 2 * (levelWidth - scrollX), 2 * viewHeight);
        }
        // draw layers 1 to 4 merged by their y position
        int drawIndex[] = new int[6];
        // Merges layers 1 to 4, each sorted by posY, drawing the lowest posY next. On equal posY
        // the higher layer wins, because k counts down and the test is strict.
        for(int more = 1; more != 0;)
        {
            int layer = -1;
            int lowest = levelHeight + 100;
            for(int k = 4; k > 0; k--)
                if(drawIndex[k] < actorLists[k].length && actorLists[k][drawIndex[k]] != null && actorLists[k][drawIndex[k]].posY < lowest)
                {
                    layer = k;
                    lowest = actorLists[k][drawIndex[k]].posY;
                }

            if(layer < 0)
            {
                more = 0;
                continue;
            }
            actorLists[layer][drawIndex[layer]].render(g);
            drawIndex[layer]++;
        }

        // Anchor 3 centres the cursor on the player's target.
        if(Sprite.aiming || cursorShownUntil >= sceneTicks)
            drawSprite(g, 124, 2 * (player.targetX - scrollX), 2 * (player.targetY - scrollY), 3);
        if(actorLists[5] != null)
        {
            for(int l = 0; l < actorLists[5].length; l++)
            {
                if(actorLists[5][l] == null)
                    break;
                actorLists[5][l].render(g);
            }

        }
        if(actorLists[6] != null)
        {
            for(int l = 0; l < actorLists[6].length; l++)
            {
                if(actorLists[6][l] == null)
                    break;
                actorLists[6][l].render(g);
            }

        }
        drawHud(g);
        int phase;
        // The letterbox closes over 10 ticks onto a band from 30 rows above the player's top to 10
        // below its feet. For example, at phase 5 the top bar covers half of its final size, and
        // the bottom edge is halfway between its final place and the screen bottom.
        if(transitionTimer >= 0 && (phase = transitionTimer) > 0)
        {
            int topEdge = (player.posY - player.height - 20 - 10 - scrollY) * 2;
            int bottomEdge = (player.posY + 10 - scrollY) * 2;
            if(phase < 10)
            {
                topEdge = topEdge * phase / 10;
                bottomEdge = (bottomEdge * phase + (10 - phase) * screenHeight) / 10;
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, topEdge);
            g.fillRect(0, bottomEdge, screenWidth, screenHeight - bottomEdge);
            if(phase > 10)
            {
                g.setColor(0xff0000);
                // String 12 is shown when a mission ends with the player dead, and 13 otherwise.
                // The box goes in the larger black bar.
                String lines[] = GameScreen.wrapText(getString(player.health <= 0 && gameMode == 0 ? 12 : 13));
                int boxWidth = 0;
                for(int k = 0; k < lines.length; k++)
                    boxWidth = Math.max(boxWidth, font.stringWidth(lines[k]));

                boxWidth += 8;
                int boxHeight = lines.length * (fontHeight + 1) + 8;
                int boxY;
                if(topEdge > screenHeight - bottomEdge)
                    boxY = Math.max(0, (topEdge - boxHeight) / 2);
                else
                    boxY = Math.min(screenHeight - boxHeight - 1, bottomEdge + (screenHeight - bottomEdge - boxHeight) / 2);
                g.drawRect((screenWidth - boxWidth) / 2 + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
                g.fillRect((screenWidth - boxWidth) / 2 + 2, boxY, boxWidth - 4, 1);
                g.fillRect((screenWidth - boxWidth) / 2 + 2, (boxY + boxHeight) - 1, boxWidth - 4, 1);
                g.fillRect((screenWidth - boxWidth) / 2, boxY + 2, 1, boxHeight - 4);
                g.fillRect((screenWidth - boxWidth) / 2 + boxWidth - 1, boxY + 2, 1, boxHeight - 4);
                for(int k = 0; k < lines.length; k++)
                    g.drawString(lines[k], (screenWidth - font.stringWidth(lines[k])) / 2, boxY + 3 + k * (fontHeight + 1), 20);

            }
        }
        if(message != null && transitionTimer < 0)
        {
            // A new message is red for its first 20 ticks, then changes to the level's colour.
            // Lines start one row down from the top.
            if(messageAge <= 20)
                g.setColor(0xff0000);
            else
                g.setColor(levelColors[levelKind]);
            String lines[] = GameScreen.wrapText(message);
            for(int k = 0; k < lines.length; k++)
                g.drawString(lines[k], 1, 1 + (k + 1) * (fontHeight + 1), 20);

        }
        if(transitionTimer >= 0)
            return;
        // While Sprite.comboTimer runs, a banner with string 14 shows, swapping black and red
        // every 10 ticks.
        if(Sprite.comboTimer > 0)
        {
            drawSprite(g, 10001, 0, 0, 0);
            int boxWidth = font.stringWidth(getString(14)) + 3 + 3;
            if((sceneTicks / 10) % 2 == 0)
                g.setColor(0);
            else
                g.setColor(0xff0000);
            g.fillRect((screenWidth - boxWidth) / 2, 2, boxWidth, fontHeight + 2);
            if((sceneTicks / 10) % 2 == 0)
                g.setColor(0xff0000);
            else
                g.setColor(0);
            g.drawRect((screenWidth - boxWidth) / 2 - 1, 1, boxWidth + 1, fontHeight + 3);
            g.drawString(getString(14), screenWidth / 2, 4, 17);
        }
    }

    private final void drawHud(Graphics g)
    {
        int iconWidth = 0;
        for(int j = 0; j < 4; j++)
            iconWidth = Math.max(iconWidth, getFrameWidth(119 + j));

        int height = hudImage.getHeight();
        int digitsWidth = font.stringWidth("99");
        // The bar takes the width left after the ammo frame (123), two digits, the widest weapon
        // icon (frames 119 to 122) and margins.
        int barWidth = (screenWidth - getFrameWidth(123) - digitsWidth - iconWidth) - 1 - 5 - 6;
        Graphics hud = hudGraphics;
        hud.setFont(font);
        hudFullDirty = true;
        if(hudFullDirty)
        {
            hud.setColor(0);
            hud.fillRect(0, 0, screenWidth, height);
        }
        if(hudFullDirty || barDirty)
        {
            // The bar length scales with the kind's max health over armouredHealth; the filled part
            // is health over max of that.
            int barLength = Sprite.hpTable[player.kind] * barWidth / GameConfig.armouredHealth;
            hud.setColor(0x555555);
            hud.fillRect(3, (height - 6) / 2 + 1, barLength + 1, 7);
            hud.setColor(0);
            hud.fillRect(3, (height - 6) / 2 + 1, 1, 1);
            hud.fillRect(3, (height - 6) / 2 + 6 + 1, 1, 1);
            hud.setColor(0);
            // Green above half of max health, yellow above a quarter, red otherwise.
            if(player.health > Sprite.hpTable[player.kind] / 2)
                hud.setColor(0xff00);
            else
            if(player.health > Sprite.hpTable[player.kind] / 4)
                hud.setColor(0xffff00);
            else
                hud.setColor(0xff0000);
            hud.fillRect(3, (height - 6) / 2 + 1, (barLength * player.health) / Sprite.hpTable[player.kind], 6);
        }
        if(hudFullDirty || iconDirty)
        {
            // When only the weapon changed, just the ammo frame, digit and icon areas are cleared.
            if(!hudFullDirty)
            {
                hud.setColor(0);
                hud.fillRect(barWidth + 6, (height - getFrameHeight(123)) / 2, getFrameWidth(123), getFrameHeight(123));
                hud.fillRect(barWidth + getFrameWidth(123) + 6 + 1, 0, digitsWidth, height);
                hud.fillRect(screenWidth - 3 - iconWidth, 0, iconWidth, height);
            }
            // Ammo is drawn only for weapons 1 and 2.
            if(player.currentWeapon == 1 || player.currentWeapon == 2)
            {
                drawSprite(hud, 123, barWidth + 6, (height - getFrameHeight(123)) / 2 + 7, 20);
                hud.setColor(0xffffff);
                hud.drawString(Integer.toString(player.ammoCounts[player.currentWeapon]), barWidth + getFrameWidth(123) + 6 + 1, (height - fontHeight) / 2 + 7, 20);
            }
            hud.setColor(0);
            hud.fillRect((screenWidth - 3 - (iconWidth + getFrameWidth(119 + player.currentWeapon)) / 2) - 4, 0, 5, height);
            drawSprite(hud, 119 + player.currentWeapon, screenWidth - 3 - (iconWidth - getFrameWidth(119 + player.currentWeapon)) / 2, (height - getFrameHeight(119 + player.currentWeapon)) / 2 + 7, 24);
        }
        // The HUD is copied under the world each frame, and all dirty flags are cleared.
        g.drawImage(hudImage, 0, 2 * viewHeight, 20);
        hudFullDirty = false;
        barDirty = false;
        iconDirty = false;
    }

    private final void drawPopup(Graphics g)
    {
        if(popupLines == null)
            return;
        // A full-width band centred vertically, one line of text per entry.
        int height = popupLines.length * (fontHeight + 1) + 3;
        int top = (screenHeight - height) / 2;
        g.setColor(0x5e0000);
        g.fillRect(0, top + 1, screenWidth, height - 2);
        g.setColor(0xffff00);
        g.fillRect(0, top + 1, screenWidth, 1);
        g.fillRect(0, (top + height) - 1, screenWidth, 1);
        for(int k = 0; k < popupLines.length; k++)
            g.drawString(popupLines[k], screenWidth / 2, top + 2 + k * (fontHeight + 1), 17);

    }

    private final void drawMenu(Graphics g)
    {
        int menu;
        if((menu = menuIndex) < 0)
            return;
        // the top menu is drawn first, then the open submenu over it
        for(menu = 0; menu >= 0;)
        {
            int width = 0;
            for(int n = menuItems[menu].length - 1; n >= 0; n--)
                width = Math.max(width, font.stringWidth(getString(menuItems[menu][n][0])));

            width += 3 + 3;
            int height = menuItems[menu].length * fontHeight + 3;
            int left = (screenWidth - width) / 2;
            int top = (screenHeight - height) / 2;
            g.setColor(0x5e0000);
            g.fillRect(left + 1, top + 1, width - 1, height - 1);
            g.setColor(0xffff00);
            g.drawRect(left, top, width, height);
            int y = top + 2;
            for(int item = 0; item < menuItems[menu].length; item++)
            {
                if(menu == menuIndex && item == menuSubIndex || menu != menuIndex && item == menuIndex)
                {
                    g.setColor(0xca0000);
                    g.fillRect(left + 2, y, width - 1 - 2, fontHeight);
                    g.setColor(0xffffff);
                } else
                {
                    g.setColor(0x888888);
                }
                g.drawString(getString(menuItems[menu][item][0]), screenWidth / 2, y, 17);
                y += fontHeight;
            }

            if(menu != menuIndex)
                menu = menuIndex;
            else
                menu = -1;
        }

    }

    public static final void generateLevel()
    {
        levelKind = 1;
        waveNumber = 0;
        spawnTimer = 5;
        waveDelay = 0;
        // A one-screen arena: as wide as the view and viewHeight tall.
        levelWidth = screenWidth / 2;
        levelHeight = viewHeight;
        initTileVariants();
        // Placing the top below the level makes loadVisibleRows paint the whole arena. Objects are
        // added to layer 3 first, so their decals are baked into the map.
        renderedTop = levelHeight + 3;
        scrollY = 0;
        if(randomInt(2) == 0)
        {
            Sprite item = new Sprite();
            item.setupObject(0, 0, 0);
            item.posX = 20 + randomInt((levelWidth - 40) - item.width);
            item.posY = 18 + randomInt((levelHeight - 36) - item.height) + item.height;
            addActor(item, 3);
        }
        // Tries one object of kind 2 or 4 per 900 square units; for example, 120 by 140 gives 18
        // tries.
        for(int count = levelWidth * levelHeight / 900; count > 0; count--)
        {
            Sprite item = new Sprite();
            item.setupObject(0, 0, randomInt(2) == 0 ? 2 : 4);
            item.posX = 20 + randomInt((levelWidth - 40) - item.width);
            item.posY = 33 + item.height + randomInt((((levelHeight - 15) - 36) - item.height));
            // skip objects that would come too close to an existing one
            boolean fits = true;
            for(int k = 0; fits && k < actorLists[3].length && actorLists[3][k] != null; k++)
            {
                Sprite other;
                // Rejects an object within 20 units across and 18 rows up or down of any object
                // already placed.
                if((other = actorLists[3][k]).posX - 20 < item.posX + item.width && item.posX - 20 < other.posX + other.width && other.posY - other.height - 18 < item.posY && item.posY - item.height - 18 < other.posY)
                    fits = false;
            }

            if(fits)
                addActor(item, 3);
        }

        loadVisibleRows();
        Sprite newPlayer = new Sprite();
        newPlayer.setupCharacter(0, 0, 1);
        newPlayer.posX = 20 + randomInt((levelWidth - 40) - newPlayer.width);
        newPlayer.posY = 20 + newPlayer.height + randomInt((levelHeight - 40) - newPlayer.height);
        // Random spots are tried until moveTo accepts one. In this mode the player also joins
        // layer 4 like the enemies.
        for(; !newPlayer.moveTo(newPlayer.posX, newPlayer.posY, newPlayer.width, newPlayer.height, false); newPlayer.posY = 20 + newPlayer.height + randomInt((levelHeight - 40) - newPlayer.height))
            newPlayer.posX = 20 + randomInt((levelWidth - 40) - newPlayer.width);

        player = newPlayer;
        addActor(newPlayer, 4);
    }

    private final void spawnEnemy()
    {
        // the player counts as one of layer 4
        int enemies = -1;
        for(int k = 0; actorLists[4] != null && k < actorLists[4].length; k++)
            if(actorLists[4][k] != null)
                enemies++;

        // The cap grows by one per 2000 points: score 4500 allows 4 enemies besides the player.
        if(enemies < 2 + score / 2000)
        {
            Sprite enemy = new Sprite();
            // One enemy in ten is kind 6; the rest are kind 5.
            enemy.setupCharacter(0, 0, randomInt(10) == 0 ? 6 : 5);
            // dx and dy compare the player's centre with the arena centre.
            int dx = (player.posX + player.width / 2) - levelWidth / 2;
            int dy = (player.posY - player.height / 2) - levelHeight / 2;
            int x;
            int y;
            // enter from the edge away from the player
            if(randomInt(2) == 0)
            {
                x = randomInt(levelWidth - enemy.width);
                // A player in the lower half gets enemies from the top, and one in the upper half
                // gets them from the bottom. Likewise, a player right of centre gets enemies from
                // the left edge.
                if(dy > 0)
                    y = 25 + enemy.height;
                else
                    y = levelHeight;
            } else
            {
                y = 25 + enemy.height + randomInt((levelHeight - enemy.height) - 25);
                if(dx > 0)
                    x = 0;
                else
                    x = levelWidth - enemy.width;
            }
            // spawnTimer drops only when moveTo accepts the spot; a blocked spawn is tried again
            // on a later tick.
            if(enemy.moveTo(x, y, enemy.width, enemy.height, false))
            {
                spawnTimer--;
                addActor(enemy, 4);
            }
        }
    }

}
