/*
 * Runs every scene outside actual play: splash, sound and continue prompts, intro, main menu,
 * about and instructions text, credits, high scores, mission map and briefing, shop, name entry,
 * the game-over tally and the cut-scene after a mission. enter, update and render each switch on
 * sceneIndex and call the setup, per-tick and draw method of that scene, and a scene asks for a
 * change by setting nextScene. Progress, options, money and score tables live in the recordData
 * bytes, and static fields such as currentMission, playerName, figures and phase carry state
 * between scenes and to PlayScreen. The text scenes share lines, title, firstLine and lastKeyTick,
 * so each setup method resets them before its scene draws.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener only for the name-entry Form; commandAction gives the display back to
 * view once a name is accepted.
 */
public final class GameScreen extends GameAssets implements CommandListener {

	/**
	 * Menu tree read from menu.bin, indexed [menu][entry] = {string index, link}. A link of 0 or
	 * more is an action code. A link from -1 to -20 opens submenu -link. A link below -20 points
	 * to an option list at index -link-20, whose chosen entry is stored in recordData at that same
	 * index.
	 */
	private int[][][] menuNodes;

	/**
	 * Static, so the menu cursor and scroll position survive when the menu scene is entered again.
	 */
	private static int currentMenu = 0, selectedIndex = 0, scrollOffset = 0;

	/**
	 * sceneTicks value of the last navigation key. It paces key repeat, shows the cursor sprite
	 * for a few ticks after a key and times the idle animation that starts 30 ticks later.
	 */
	private int lastKeyTick;

	/**
	 * -1 when no action is waiting; otherwise holds 11 or 20 while the shake effect plays before
	 * it becomes nextScene.
	 */
	private static int pendingAction;

	private String[] lines;

	private String title;

	/**
	 * firstLine is the first visible wrapped line in text scenes, the table index in the
	 * high-score scenes and a pixel scroll offset in the credits. shopStage runs 0 (intro text), 1
	 * (buying), 2 (exit text); shopSlot is the item 0 to 2 on show.
	 */
	private int firstLine, shopStage, shopSlot;

	public static String playerName;

	private TextField nameField;

	public static int currentMission;

	/**
	 * slideOffset counts from plus or minus slideSteps back to 0 while the map slides; blinkFrame
	 * counts down from slideMax for the zoom frame and crosshair blink. mapData holds one
	 * coordinate pair per mission, briefingPage is -1 while choosing a mission, and briefingIcon
	 * is frame 6 or 7.
	 */
	private static int maxMission, slideOffset, blinkFrame, slideMax = 5, slideSteps = 5, mapData[][],
			briefingPage, briefingIcon;

	private static String missionName;
	public static Sprite figures[];

	/**
	 * shownCounts holds the kill counts tallied so far on the game-over screen. phase is the tally
	 * step there and the chosen variant in the cut-scene.
	 */
	public static int shownCounts[], phase;

	// scene setup hooks
	public final void enter() {
		// Scene numbers without a case here, such as 10 or 21, get no setup from this class.
		switch (sceneIndex) {
		case 0:
			loadSplash();
			return;
		case 1:
		case 2:
			loadSoundScreen();
			return;
		case 3:
			enterIntro();
			return;
		case 4:
		case 6:
			loadTextScreen();
			return;
		case 5:
			loadCredits();
			return;
		case 7:
		case 8:
			loadHighScores();
			return;
		case 11:
			loadMissions();
			return;
		case 12:
			startGameOver();
			return;
		case 14:
			startCutscene();
			return;
		case 15:
		case 16:
			showNameEntry();
			return;
		case 17:
			loadShopScreen();
			return;
		case 100:
			loadMenu();
			return;
		}
	}

	// per-tick hooks
	public final void update() {
		// Scenes 15 and 16 have no case here or in render: showNameEntry puts a Form on the
		// display and commandAction drives them.
		switch (sceneIndex) {
		case 0:
			checkTimeout();
			return;
		case 1:
		case 2:
			handleSoundInput();
			return;
		case 3:
			updateIntro();
			return;
		case 4:
		case 6:
			handleTextInput();
			return;
		case 5:
			updateCredits();
			return;
		case 7:
		case 8:
			updateHighScores();
			return;
		case 11:
			updateMissionSelect();
			return;
		case 12:
			updateGameOver();
			return;
		case 14:
			updateCutscene();
			return;
		case 17:
			updateShop();
			return;
		case 100:
			handleMenuInput();
			return;
		}
	}

	// draw hooks
	public final void render(Graphics g) {
		// Uses the same scene grouping as update, so a scene's draw method always pairs with its
		// input method.
		switch (sceneIndex) {
		case 0:
			paintWaiting(g);
			return;
		case 1:
		case 2:
			paintLinesScreen(g);
			return;
		case 3:
			paintIntro(g);
			return;
		case 4:
		case 6:
			paintTextScreen(g);
			return;
		case 5:
			paintCredits(g);
			return;
		case 7:
		case 8:
			paintHighScores(g);
			return;
		case 11:
			paintMissionSelect(g);
			return;
		case 12:
			paintGameOver(g);
			return;
		case 14:
			paintCutscene(g);
			return;
		case 17:
			paintShop(g);
			return;
		case 100:
			paintMenu(g);
			return;
		}
	}

	// setup
	private final void loadSplash() {
		// String 1 of the adjustments file must parse as an integer; Integer.valueOf throws
		// NumberFormatException otherwise, and the value 1 unlocks every mission and skips menu
		// trimming.
		splitStrings("ADJUSTMENTS_0.txt");
		GameConfig.allUnlocked = Integer.valueOf(getString(1)).intValue() == 1;
		setSoftKeys(exitCommand, nextCommand);
	}

	// draw
	private final void paintWaiting(Graphics g) {
		// Layout is recomputed only when the canvas height changes. screenHeight leaves a strip of
		// fontHeight+2 at the bottom, and viewHeight also leaves room for the tallest of frames
		// 119 to 121 and 123 or the font. Example: canvas 320 high with fontHeight 14 gives
		// screenHeight 304.
		if (view.getHeight() - (GameAssets.fontHeight + 2) != screenHeight) {
			screenHeight = view.getHeight() - (GameAssets.fontHeight + 2);
			int i = getFrameHeight(123);
			for (int j = 0; j <= 2; j++)
				i = Math.max(i, getFrameHeight(119 + j));

			viewHeight = (screenHeight - Math.max(fontHeight, i)) - 2;
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawSprite(g, 0, screenWidth / 2, screenHeight / 2, 3);
	}

	// input
	private final void checkTimeout() {
		// The splash ends after more than 20 ticks or while FIRE is held, going to scene 1.
		if (sceneTicks > 20 || heldKey == Canvas.FIRE)
			nextScene = 1;
		// Checked second, so key code -7 wins over the timeout and sends the game to scene 10.
		if (heldKey == -7)
			nextScene = 10;
	}
	// main menu intro setup
	private final void enterIntro() {
		setSoftKeys(exitCommand, nextCommand);
	}

	// draw
	private final void paintIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Ten frame-3 sprites appear one by one: sprite i shows once sceneTicks passes 10+2i, so
		// the first shows at tick 11 and the last at tick 29. Each sits at x =
		// screenWidth*(i+1)/11, and each later one sits lower.
		for (int i = 0; 10 + 2 * i < sceneTicks && i < 10; i++)
			drawSprite(g, 3, (screenWidth * (i + 1)) / 11, i * 7 % 11
					+ (getFrameHeight(1) + Math.max((
							screenHeight - getFrameHeight(2) - getFrameHeight(1))
							/ 2, 0)) + (screenHeight * (10 - i)) / 30 - 11, 3);

		// Each frame-4 sprite lives for 10 ticks after it starts. Its y offset i*(i-8+j%3) first
		// rises and then falls; with j%3 = 0 the offset is 0, -7, -12, -15, -16 at ticks 0 to 4,
		// then it drops back below the start.
		for (int j = 0; 10 + 2 * j < sceneTicks && j < 10; j++) {
			int i = sceneTicks - (10 + 2 * j);
			if (i < 10)
				drawSprite(g, 4, ((screenWidth - 58) * (10 - i)) / 10,
						(i * (i - 8 + j % 3) + screenHeight) - 8, 40);
		}

		drawSprite(g, 1, screenWidth / 2, Math.max(
				(screenHeight - getFrameHeight(2) - getFrameHeight(1)) / 2, 0), 17);
		// Frame 2 slides in from the right over the first 10 ticks: at tick 5 it is still shifted
		// by half its width.
		if (10 <= sceneTicks)
			drawSprite(g, 2, screenWidth, screenHeight, 40);
		else
			drawSprite(g, 2, screenWidth + (getFrameWidth(2) * (10 - sceneTicks)) / 10,
					screenHeight, 40);
		// Frame 5 blinks on even ticks from 10 through 30. updateIntro plays the sound on the
		// same ticks, so the two stay in sync.
		if (10 <= sceneTicks && 30 >= sceneTicks && (sceneTicks - 10) % 2 == 0)
			drawSprite(g, 5, screenWidth - 183, screenHeight - 139, 20);
	}

	// intro timer/input checks
	private final void updateIntro() {
		// Same tick test as paintIntro's frame-5 blink, so each blink has its sound.
		if (10 <= sceneTicks && 30 >= sceneTicks && (sceneTicks - 10) % 2 == 0)
			playSoundUnlessPlaying(0);
		// Key code -7 leaves to scene 10; otherwise FIRE or 40 ticks open the main menu (scene
		// 100).
		if (pressedKey == -7)
			nextScene = 10;
		else if (pressedKey == Canvas.FIRE || sceneTicks >= 40)
			nextScene = 100;
	}

	// setup (menu)
	private final void loadMenu() {
		// Clears any deferred action left from the last visit, so the menu starts without shake
		// effects.
		pendingAction = -1;
		loadStrings("menu.txt");
		try {
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(loadResource("menu.bin")));
			menuNodes = null;
			// The first byte holds the root entry count as a negative number. readMenuNodes then
			// reads the whole tree depth first, so each submenu gets the next free index in file
			// order.
			readMenuNodes(stream, -stream.readByte());
			if (!GameConfig.allUnlocked) {
				// When GameConfig.allUnlocked is false, the menu is trimmed according to stored
				// progress. The first branch replaces the root's first link with the first link of
				// the submenu it points to.
				if (recordData[1261] < 3)
					menuNodes[0][0][1] = menuNodes[-menuNodes[0][0][1]][0][1];
				else if (recordData[1261] <= 11) {
					// i is the submenu the root's first entry links to; the copy keeps all of its
					// entries but the last.
					int i = -menuNodes[0][0][1];
					int trimmed[][] = new int[menuNodes[i].length - 1][];
					for (int j = 0; j < trimmed.length; j++)
						trimmed[j] = menuNodes[i][j];

					menuNodes[i] = trimmed;
				} else if (recordData[1262] <= 11) {
					// Drops the last entry of menu level 2.
					int trimmed[][] = new int[menuNodes[2].length - 1][];
					for (int l = 0; l < trimmed.length; l++)
						trimmed[l] = menuNodes[2][l];

					menuNodes[2] = trimmed;
				}
			}
		} catch (Exception e) {
		}
		setSoftKeys(backCommand, selectCommand);
	}

	/**
	 * Appends a new level with i entries and reads each entry as two signed bytes: string index
	 * and link. A negative link reads its child right away, so the child takes index
	 * menuNodes.length, the next free slot. Links below -20 mark option lists. Example: with
	 * levels 0 to 3 present, link -23 reads a 3-entry list into level 4 and stores -24, and
	 * -(-24)-20 gives 4 back; link -3 reads 3 entries into level 4 and stores -4.
	 */
	private final void readMenuNodes(DataInputStream stream, int i)
			throws Exception {
		int[][] nodes = new int[i][];
		// Arrays cannot grow, so the level table is copied into one a slot longer before the new
		// level goes into the last slot.
		if (menuNodes == null)
			menuNodes = new int[1][][];
		else {
			int[][][] oldNodes = menuNodes;
			menuNodes = new int[oldNodes.length + 1][][];
			for (int j = oldNodes.length - 1; j >= 0; j--)
				menuNodes[j] = oldNodes[j];

		}
		menuNodes[menuNodes.length - 1] = nodes;
		// Each child level is read before the parent's next entry, so the byte stream must list
		// every child right after the entry that links to it.
		for (int k = 0; k < i; k++) {
			nodes[k] = new int[2];
			nodes[k][0] = stream.readByte();
			byte link;
			if ((link = stream.readByte()) < 0)
				if (link < -20) {
					nodes[k][1] = -20 - menuNodes.length;
					readMenuNodes(stream, -link - 20);
				} else {
					nodes[k][1] = -menuNodes.length;
					readMenuNodes(stream, -link);
				}
			else
				nodes[k][1] = link;
		}
	}

	// draw
	private final void paintMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		int k = 0;
		int l = 0;
		// While an action is deferred the whole frame is shifted by random offsets to shake it;
		// the same k and l are taken back out at the end of paint.
		if (pendingAction >= 0) {
			k = randomInt(11) - 5;
			l = randomInt(5);
			g.translate(k, l);
		}

		// j is the top of the menu panel, just under the logo frame 1. The logo is centred in the
		// space above frame 2, or set to 0 when there is no room.
		int j = getFrameHeight(1)
				+ Math.max((screenHeight - getFrameHeight(2) - getFrameHeight(1)) / 2, 0)
				+ 1;
		// Pushes the panel down so the height below it is a whole number of rows of fontHeight+2
		// (plus one). Example: screenHeight 300, j 101, fontHeight 14: (300-101-1)%16 = 6, so j
		// becomes 107, leaving 192 pixels for 12 rows.
		j += (screenHeight - j - 1) % (fontHeight + 2);

		// The panel is at least three quarters of the screen minus 4, and at least the logo width.
		// The loop below widens it to the widest label, and option-list labels get extra room for
		// the arrows on both sides.
		int i = Math.max((screenWidth * 3) / 4 - 4, getFrameWidth(1));

		for (int i1 = 0; i1 < menuNodes[currentMenu].length; i1++)
			if (menuNodes[currentMenu][i1][1] < -20) {
				int j1 = -menuNodes[currentMenu][i1][1] - 20;
				for (int l1 = 0; l1 < menuNodes[j1].length; l1++)
					i = Math.max(i, font.stringWidth(getString(menuNodes[j1][l1][0]))
							+ (2 * (fontHeight - 1)) / 2 + 4);

			} else
				i = Math.max(i, font.stringWidth(getString(menuNodes[currentMenu][i1][0])));

		// Leaves a margin between the text and the vertical yellow line drawn at x = i.
		i += 4;
		drawSprite(g, 1, Math.min((screenWidth - getFrameWidth(1)) / 2, i - 1
				- getFrameWidth(1)) / 6, Math.max((screenHeight - getFrameHeight(2)
				- getFrameHeight(1)) / 2, 0) / 4, 20);
		g.setColor(0xffff00);
		g.fillRect(0, j, screenWidth, 1);
		g.fillRect(i, 0, 1, screenHeight);
		j++;
		g.setColor(0x5e0000);
		g.fillRect(0, j, i, screenHeight - j);

		int k1;
		// k1 is how many rows fit. When every entry fits there is no scroll. Otherwise
		// scrollOffset is moved just enough to keep the selection visible and is stopped at the
		// end. Example: 8 entries, 5 rows, selection 6, offset 0 gives offset 2, showing rows 2 to
		// 6.
		if ((k1 = (screenHeight - j) / (fontHeight + 2)) >= menuNodes[currentMenu].length)
			scrollOffset = 0;
		else {
			if (scrollOffset > selectedIndex)
				scrollOffset = selectedIndex;
			else if (scrollOffset + k1 - 1 < selectedIndex)
				scrollOffset = selectedIndex - (k1 - 1);
			if (scrollOffset + k1 >= menuNodes[currentMenu].length)
				scrollOffset = menuNodes[currentMenu].length - k1;
			g.setColor(0xffffff);
			int j2;
			// Arrow half-size is taken from the space beside the logo but kept at 5 pixels or
			// more, so the arrows stay visible on small screens.
			if ((j2 = Math.min((getFrameHeight(1) - 3) / 2, ((screenWidth - getFrameWidth(1)) / 2 - 2) / 2)) < 5)
				j2 = 5;
			if (scrollOffset > 0)
				drawArrowUp(g, 1, j - 3 - 2 * j2, 2 * j2 - 1, j2);
			if (scrollOffset + k1 < menuNodes[currentMenu].length)
				drawArrowDown(g, 1, j - 2 - j2, 2 * j2 - 1, j2);
		}
		g.setColor(0xca0000);
		g.fillRect(1, j + (selectedIndex - scrollOffset) * (fontHeight + 2), i - 2,
				fontHeight + 2);
		// The cursor sprite shows for only three ticks after a key. On an option list it sits
		// right of the centred current option, found through recordData at the list's index; on a
		// plain entry it sits after the label.
		if (lastKeyTick + 2 >= sceneTicks)
			if (menuNodes[currentMenu][selectedIndex][1] < -20)
				drawSprite(
						g,
						3,
						font.stringWidth(getString(menuNodes[-menuNodes[currentMenu][selectedIndex][1] - 20][recordData[-menuNodes[currentMenu][selectedIndex][1] - 20]][0]))
								/ 2
								+ i
								/ 2
								+ 2,
						j + (selectedIndex - scrollOffset) * (fontHeight + 2)
								+ ((fontHeight + 2) - getFrameHeight(3)) / 2 - 4, 20);
			else
				drawSprite(
						g,
						3,
						font.stringWidth(getString(menuNodes[currentMenu][selectedIndex][0])) + 4,
						j + (selectedIndex - scrollOffset) * (fontHeight + 2)
								+ ((fontHeight + 2) - getFrameHeight(3)) / 2 - 4, 20);
		// After 30 ticks with no key, the menu replays the intro's falling sprites and the frame-5
		// blink, timed from k2 = lastKeyTick+30. handleMenuInput plays the sound on the same even
		// ticks.
		if (lastKeyTick <= sceneTicks + 30) {
			int k2 = lastKeyTick + 30;
			int k3 = 0;
			for (; k2 + 2 * k3 < sceneTicks && k3 < 10; k3++) {
				int j3 = sceneTicks - (k2 + 2 * k3);
				if (j3 < 10)
					drawSprite(g, 4, ((screenWidth - 58) * (10 - j3)) / 10,
							(j3 * (j3 - 8 + k3 % 3) + screenHeight) - 8, 40);
			}

			drawSprite(g, 2, screenWidth, screenHeight, 40);
			if (k2 <= sceneTicks && k2 + 20 >= sceneTicks && (sceneTicks - k2) % 2 == 0)
				drawSprite(g, 5, screenWidth - 183, screenHeight - 139, 20);
		} else
			drawSprite(g, 2, screenWidth, screenHeight, 40);
		// Draws only the rows in the scroll window; the selected row is white and the others are
		// yellow.
		for (int l2 = scrollOffset; l2 < Math.min(menuNodes[currentMenu].length, scrollOffset
				+ k1); l2++) {
			if (l2 != selectedIndex)
				g.setColor(0xffff00);
			else
				g.setColor(0xffffff);
			j++;
			// An option-list row shows the stored choice centred in the panel (anchor 17 is
			// Graphics.TOP|HCENTER). Arrows appear only on the selected row: left unless the
			// choice is at the first option, right unless it is at the last. Choice 2 is drawn in
			// green.
			if (menuNodes[currentMenu][l2][1] < -20) {
				int i3 = fontHeight;
				int i4 = -menuNodes[currentMenu][l2][1] - 20;
				byte choice = recordData[i4];
				if (l2 == selectedIndex) {
					if (choice > 0)
						drawArrowLeft(g, 2, j, (i3 + 1) / 2, i3);
					if (choice < menuNodes[i4].length - 1)
						drawArrowRight(g, i - 3 - (i3 + 1) / 2, j, (i3 + 1) / 2, i3);
				}
				if (choice == 2)
					g.setColor(0xff00);
				g.drawString(getString(menuNodes[i4][choice][0]), i / 2, j, 17);
			} else
				g.drawString(getString(menuNodes[currentMenu][l2][0]), 2, j, 20);
			j += fontHeight + 1;
		}

		// Effect for a deferred action: four waves of five sprites, frames 137 to 140, each wave
		// starting one tick after the one before. Their positions come from modular sums of the
		// ticks since the key, so they scatter and move each tick.
		if (pendingAction >= 0) {
			for (int j4 = 0; j4 < 4; j4++)
				if (lastKeyTick + j4 <= sceneTicks)
					for (int l3 = 0; l3 < 5; l3++) {
						int k4 = sceneTicks - j4 - lastKeyTick;
						drawSprite(g, 137 + j4, (l3 * screenWidth) / 5 + (k4 + l3) % 5,
								((k4 + l3 * (1 + k4 % 7)) % (10 + k4 % 5) * screenHeight)
										/ (10 + k4 % 5), 17);
					}

			g.translate(-k, -l);
		}
	}

	// menu input state
	private final void handleMenuInput() {
		// Same tick test as the idle animation in paintMenu, so the sound matches the blink.
		int i = lastKeyTick + 30;
		if (lastKeyTick <= sceneTicks + 30 && i <= sceneTicks && i + 20 >= sceneTicks
				&& (sceneTicks - i) % 2 == 0)
			playSoundUnlessPlaying(0);
		// While an action is deferred all input is ignored. More than 20 ticks after the
		// selection, the action becomes nextScene, unless a scene change is already pending.
		if (pendingAction >= 0) {
			vibrate();
			playSoundUnlessPlaying(5);
			if (nextScene < 0 && lastKeyTick + 20 < sceneTicks)
				nextScene = pendingAction;
			return;
		}
		// UP and DOWN wrap around: with 4 entries, UP from entry 0 gives (0+3)%4 = 3.
		if (pressedKey == Canvas.UP) {
			selectedIndex = (selectedIndex + menuNodes[currentMenu].length - 1)
					% menuNodes[currentMenu].length;
			lastKeyTick = sceneTicks;
		}
		if (pressedKey == Canvas.DOWN) {
			selectedIndex = (selectedIndex + menuNodes[currentMenu].length + 1)
					% menuNodes[currentMenu].length;
			lastKeyTick = sceneTicks;
		}
		// FIRE on a submenu link (from -1 to -20) enters that submenu at its first entry. Option
		// lists (below -20) are handled further down.
		if (pressedKey == Canvas.FIRE && menuNodes[currentMenu][selectedIndex][1] >= -20) {
			if (menuNodes[currentMenu][selectedIndex][1] < 0) {
				currentMenu = -menuNodes[currentMenu][selectedIndex][1];
				selectedIndex = 0;
				lastKeyTick = sceneTicks;
				return;
			}
			int j;
			// A zero link does nothing. Codes 11 and 20 are deferred through pendingAction so the
			// shake and spark effect plays first. Code 101 returns to the root menu. Any other
			// code becomes the next scene through nextScene.
			if ((j = menuNodes[currentMenu][selectedIndex][1]) != 0)
				switch (j) {
				default:
					nextScene = j;
					break;

				case 11:
				case 20:
					pendingAction = j;
					lastKeyTick = sceneTicks;
					break;

				case 101:
					currentMenu = 0;
					selectedIndex = 0;
					lastKeyTick = sceneTicks;
					break;
				}
		}
		// FIRE and RIGHT step an option list forward and LEFT steps it back. Only FIRE wraps: on a
		// 3-option list at 2, FIRE gives (2+3+1)%3 = 0, while RIGHT does nothing at the end and
		// LEFT does nothing at the start.
		if ((pressedKey == Canvas.RIGHT || pressedKey == Canvas.LEFT || pressedKey == Canvas.FIRE)
				&& menuNodes[currentMenu][selectedIndex][1] < -20) {
			int k = -1;
			if (pressedKey == Canvas.RIGHT || pressedKey == Canvas.FIRE)
				k = 1;
			int l = -menuNodes[currentMenu][selectedIndex][1] - 20;
			if (pressedKey == Canvas.FIRE
					|| pressedKey == Canvas.RIGHT && recordData[l] + 1 < menuNodes[l].length
					|| pressedKey == Canvas.LEFT && recordData[l] > 0) {
				recordData[l] = (byte) ((recordData[l]
						+ menuNodes[l].length + k) % menuNodes[l].length);
				saveRecord();
				// List 2's value is the choice used as recordData[2] elsewhere, so changing it
				// also moves currentMission to the progress stored for the new choice.
				if (l == 2)
					currentMission = recordData[1261 + recordData[2]];
			}
		}
		// Key code -7 in a submenu returns to its parent. The search scans every level in order
		// for the first entry whose link is -currentMenu and puts the selection back on that
		// entry. Only plain submenu links can match, since option-list links are stored below -20.
		if (pressedKey == -7)
			if (currentMenu > 0) {
				// find the parent entry that links to the current submenu
				int l1 = 0;
				int k1 = 0;
				while (menuNodes[l1][k1][1] != -currentMenu) {
					k1++;
					if (k1 >= menuNodes[l1].length) {
						l1++;
						k1 = 0;
					}
				}

				currentMenu = l1;
				selectedIndex = k1;
				lastKeyTick = sceneTicks;
			} else if (sceneIndex == 100) {
				currentMenu = -menuNodes[0][menuNodes[0].length - 1][1];
				selectedIndex = 0;
				lastKeyTick = sceneTicks;
			}
	}

	// setup
	private final void loadTextScreen() {
		// The about text places the MIDlet-Version application property between strings 1 and 2.
		switch (sceneIndex) {
		case 4:
			loadStrings("about.txt");
			lines = wrapText((new StringBuffer()).append(getString(1))
					.append(Application.instance.getAppProperty("MIDlet-Version"))
					.append(getString(2)).toString());
			break;
		case 6:
			loadStrings("instructions.txt");
			lines = wrapText(getString(1));
			break;
		}
		title = getString(0);
		firstLine = 0;
		lastKeyTick = 0;
		setSoftKeys(null, okCommand);
	}

	// draw
	private final void paintTextScreen(Graphics g) {
		g.setColor(0);
		// j is how many text rows fit below the title label, and k is the top margin that centres
		// the label and rows. Example: screenHeight 300, labelHeight 20, fontHeight 14 gives j =
		// 279/15 = 18 and k = (300-270-20-1)/2 = 4. Black fills cover the margins above and below.
		int j = (screenHeight - 1 - GameConfig.labelHeight) / (fontHeight + 1);
		int k = (screenHeight - j * (fontHeight + 1) - GameConfig.labelHeight - 1) / 2;
		g.fillRect(0, 0, screenWidth, k + GameConfig.labelHeight);
		g.fillRect(0, (k + j * (fontHeight + 1) + GameConfig.labelHeight) + 1,
				screenWidth, ((screenHeight - k)
						- j * (fontHeight + 1) - GameConfig.labelHeight) - 1);
		g.setColor(0xffffff);
		// The scroll arrows sit just right of the title text and show only when lines are hidden
		// above or below.
		int i = (GameConfig.labelHeight - 1) / 2;
		if (firstLine > 0)
			drawArrowUp(g, font.stringWidth(title) + 14, k, 2 * i - 1, i);
		if (firstLine + j < lines.length)
			drawArrowDown(g, font.stringWidth(title) + 14, k + i + 1, 2 * i - 1, i);
		drawLabel(g, title, 0, k);
		k += GameConfig.labelHeight;
		g.fillRect(0, k, screenWidth, j * (fontHeight + 1) + 1);
		g.setColor(0);
		for (int l = 0, i1 = k + 1; l < j && firstLine + l < lines.length; l++, i1 += fontHeight + 1)
			g.drawString(lines[firstLine + l], screenWidth / 2, i1, 17);

	}

	// input
	private final void handleTextInput() {
		// Key repeat: while a key is held with no new press, it is issued again once 2 ticks have
		// passed since the last step. Each step resets lastKeyTick, so a held key scrolls every
		// other tick.
		if (nextScene < 0) {
			if (pressedKey == 0 && heldKey != 0
					&& lastKeyTick + 2 <= sceneTicks)
				pressedKey = heldKey;
			if (pressedKey == Canvas.UP) {
				lastKeyTick = sceneTicks;
				if (firstLine > 0)
					firstLine--;
			}
			if (pressedKey == Canvas.DOWN) {
				lastKeyTick = sceneTicks;
				// Uses the same row count as paintTextScreen, so scrolling stops once the last
				// line is on screen.
				if (firstLine
						+ (screenHeight - 1 - GameConfig.labelHeight)
						/ (fontHeight + 1) < lines.length)
					firstLine++;
			}
			if (pressedKey == Canvas.FIRE)
				switch (sceneIndex) {
				case 4:
				case 6:
					nextScene = 100;
					break;
				}
		}
	}

	// helper
	public static final String[] wrapText(String s) {
		String result[] = null;
		int k = screenWidth - 2;
		int i;
		for (int j = 0; j < s.length(); j = i + 1) {
			// i marks the last character of the current piece, including its newline; the final
			// piece ends at the string's last character.
			if ((i = s.indexOf('\n', j)) < 0)
				i = s.length() - 1;
			// For a piece too wide, i1 moves from space to space while the text up to i1 still
			// fits, and the break goes at the last space before where it stopped. If that space is
			// not past the line start, the line is cut character by character instead: i grows
			// while the text from j to i+1 is narrower than the limit.
			if (font.stringWidth(s.substring(j, i + 1)) > k) {
				int i1 = j;
				// advance word by word while the text still fits
				while (font.stringWidth(s.substring(j, i1 + 1)) <= k && (i1 = s.indexOf(' ', i1 + 1)) >= 0)
					;
				if (i1 < 0)
					i = s.lastIndexOf(' ');
				else
					i = s.lastIndexOf(' ', i1 - 1);
				if (i <= j)
					for (i = j + 1; font.stringWidth(s.substring(j, i + 2)) < k; i++)
						;
			}
			if (result == null)
				result = new String[1];
			else {
				String oldResult[] = result;
				result = new String[result.length + 1];
				for (int l = 0; l < oldResult.length; l++)
					result[l] = oldResult[l];

			}
			// A newline that ends a piece is left out of the line; a space at a break stays in
			// until trim removes it.
			if (s.charAt(i) == '\n')
				result[result.length - 1] = s.substring(j, i);
			else
				result[result.length - 1] = s.substring(j, i + 1);
			// Carriage returns turn into spaces, so text with CRLF endings wraps like text with LF
			// endings.
			result[result.length - 1] = result[result.length - 1].replace('\r', ' ').trim();
		}
		return result;
	}

	// setup
	private final void loadSoundScreen() {
		// Scene 1 (sound prompt) also loads the sounds; scene 2 (continue prompt) only loads its
		// text.
		switch (sceneIndex) {
		case 1:
			loadStrings("sound_screen.txt");
			loadSounds();
			break;
		case 2:
			loadStrings("continue_screen.txt");
			break;
		}
		title = getString(0);
		lines = wrapText(getString(1));
		firstLine = 0;
		lastKeyTick = 0;
		setSoftKeys(noCommand, yesCommand);
	}

	// draw
	private final void paintLinesScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int l = Math.max((screenHeight - getFrameHeight(2) - getFrameHeight(1)) / 2,
				0);
		drawSprite(g, 1, screenWidth / 2, l, 17);
		// Centres the text block in the space between the bottom of the logo and screenHeight.
		int i1 = (((screenHeight + l + getFrameHeight(1)) - lines.length
				* (fontHeight + 1)) / 2);
		g.setColor(0xffffff);
		for (int k1 = 0; k1 < lines.length; k1++) {
			g.drawString(lines[firstLine + k1], screenWidth / 2, i1, 17);
			i1 += fontHeight + 1;
		}
	}

	// input
	private final void handleSoundInput() {
		// Key repeat works as in handleTextInput, but only FIRE and key code -7 act here.
		if (nextScene < 0) {
			if (pressedKey == 0 && heldKey != 0
					&& lastKeyTick + 2 <= sceneTicks)
				pressedKey = heldKey;
			if (pressedKey == Canvas.FIRE)
				switch (sceneIndex) {
				case 1:
					// FIRE on the sound prompt stores 0 in recordData[5] and key code -7 stores 1.
					// Either way the game goes to the continue prompt (scene 2) when recordData[0]
					// shows saved progress, else to the intro (scene 3).
					recordData[5] = 0;
					if (recordData[0] > 0)
						nextScene = 2;
					else
						nextScene = 3;
					break;
				case 2:
					// Decodes the saved position written by updateGameOver as
					// 2+2*(3*mission+choice). Example: 28 gives (27/2) = 13, choice 13%3 = 1,
					// mission 13/3 = 4, and the even value goes to mission select (scene 11); an
					// odd value goes to scene 21.
					recordData[2] = (byte) ((recordData[0] - 1) / 2 % 3);
					currentMission = (recordData[0] - 1) / 2 / 3;
					if (recordData[0] % 2 == 1)
						nextScene = 21;
					else
						nextScene = 11;
					break;
				}
			if (pressedKey == -7)
				switch (sceneIndex) {
				case 1:
					recordData[5] = 1;
					if (recordData[0] > 0)
						nextScene = 2;
					else
						nextScene = 3;
					break;
				case 2:
					nextScene = 3;
					break;
				}
		}
	}

	// setup
	private final void loadShopScreen() {
		// Starts the shop at its intro text with item slot 0.
		shopStage = 0;
		shopSlot = 0;
		loadStrings("enter_shop.txt");
		title = getString(0);
		// The intro string cycles by mission over every string after the title: with 4 strings,
		// mission 5 uses string 1 + 5%3 = 3.
		lines = wrapText(getString(1 + currentMission % (strings.length - 1))); // shop intro
		firstLine = 0;
		lastKeyTick = 0;
		// Clears the three item slots recordData[7..9], so nothing bought for an earlier mission
		// carries over.
		for (int i = 0; i < 3; i++)
			recordData[7 + i] = 0;

		int j;
		// Copies the coins saved at the end of the previous mission (1372 + 3*(mission-1)) into
		// this mission's money slot (1264 + 3*mission). With no money, the shop is skipped
		// straight to scene 21.
		writeInt3(j = readInt3(1372 + 3 * (currentMission - 1)), 1264 + 3 * currentMission);
		if (j == 0) {
			fadeCounter = 5;
			nextScene = 21;
			return;
		} else {
			setSoftKeys(backCommand, nextCommand);
		}
	}

	// draw (shop)
	private final void paintShop(Graphics g) {
		g.setColor(0);
		// l reserves space above the label for the item sprite (frames 120 and 121) or for twice
		// the height of frame 8. i is the number of text rows and i1 the top of the label, with
		// the rows centred in what is left.
		int l = Math.max(
				(2 + GameConfig.labelHeight + Math.max(getFrameHeight(120), getFrameHeight(121))),
				2 * getFrameHeight(8));
		int i = (screenHeight - 1 - l) / (fontHeight + 1);
		int i1 = (l - GameConfig.labelHeight + (screenHeight - i
				* (fontHeight + 1) - l - 1) / 2);
		g.fillRect(0, 0, screenWidth, i1 + GameConfig.labelHeight);
		g.fillRect(0,
				(i1 + i * (fontHeight + 1) + GameConfig.labelHeight) + 1,
				screenWidth, ((screenHeight - i1) - i
						* (fontHeight + 1) - GameConfig.labelHeight) - 1);
		g.setColor(0xffffff);
		if (shopStage == 1) {
			int j = Math.max(getFrameHeight(120), getFrameHeight(121));
			int j1 = Math.max(getFrameWidth(120), getFrameWidth(121));
			int k1 = 0;
			// k1 counts the items not yet bought; the left and right arrows appear only when there
			// is more than one to choose between.
			for (int l1 = 0; l1 < 3; l1++)
				if (recordData[7 + l1] == 0)
					k1++;

			if (k1 > 1) {
				drawArrowLeft(g, 1, i1 - j - 1, (j + 1) / 2, j);
				drawArrowRight(g, 5 + j / 2 + j1, i1 - j - 1, (j + 1) / 2, j);
			}
			drawSprite(g, 120 + shopSlot, 3 + j / 2 + j1 / 2, i1 - 1, 33);
		}
		drawSprite(g, 8, screenWidth, i1 + GameConfig.labelHeight, 40);
		int i2 = (GameConfig.labelHeight - 1) / 2;
		if (firstLine > 0)
			drawArrowUp(g, font.stringWidth(title) + 14, i1, 2 * i2 - 1, i2);
		if (firstLine + i < lines.length)
			drawArrowDown(g, font.stringWidth(title) + 14, i1 + i2 + 1, 2 * i2 - 1, i2);
		drawLabel(g, title, 0, i1);
		i1 += GameConfig.labelHeight;
		g.fillRect(0, i1, screenWidth, i * (fontHeight + 1) + 1);
		g.setColor(0);
		for (int k = 0, i3 = i1 + 1; k < i && firstLine + k < lines.length; k++, i3 += fontHeight + 1)
			g.drawString(lines[firstLine + k], 1, i3, 20);

	}

	// input (shop)
	private final void updateShop() {
		// The money is read before the nextScene check, so it stays current while a transition is
		// pending.
		int i = readInt3(1264 + 3 * currentMission);
		if (nextScene >= 0)
			return;
		// Per slot, a purchase sets that many of the item and costs that many coins: slot 0 gives
		// 18 for 300, slot 1 gives 4 for 800, slot 2 gives 1 for 500, and slot 2's text shows no
		// count.
		int itemCounts[] = {18, 4, 1};
		int prices[] = {300, 800, 500};
		if (pressedKey == 0 && heldKey != 0
				&& lastKeyTick + 2 <= sceneTicks)
			pressedKey = heldKey;
		if (pressedKey == Canvas.UP) {
			lastKeyTick = sceneTicks;
			if (firstLine > 0)
				firstLine--;
		}
		if (pressedKey == Canvas.DOWN) {
			lastKeyTick = sceneTicks;
			if (firstLine + (screenHeight - 1 - GameConfig.labelHeight)
					/ (fontHeight + 1) < lines.length)
				firstLine++;
		}
		// LEFT and RIGHT step shopSlot with wraparound, and the while loop passes over slots
		// already bought. The item text is rebuilt with price and money, and the buy command is
		// offered only when the money covers the price.
		if ((pressedKey == Canvas.LEFT || pressedKey == Canvas.RIGHT) && shopStage == 1) {
			heldKey = 0;
			lastKeyTick = sceneTicks;
			int l = 1;
			if (pressedKey == Canvas.LEFT)
				l = -1;
			shopSlot = (shopSlot + 3 + l) % 3;
			// Example: slot 1 bought and RIGHT pressed from slot 0 goes to 1, then on to 2.
			while (recordData[7 + shopSlot] != 0)
				shopSlot = (shopSlot + 3 + l) % 3;
			String s = getString(shopSlot);
			if (shopSlot != 2)
				s = (new StringBuffer()).append(s).append(getString(3)).append(itemCounts[shopSlot]).toString();
			lines = wrapText((new StringBuffer()).append(s).append(getString(4)).append(prices[shopSlot]).append(getString(5))
							.append(i).toString());
			firstLine = 0;
			if (i >= prices[shopSlot])
				setSoftKeys(buyCommand, shopSkipCommand);
			else
				setSoftKeys(null, shopSkipCommand);
		}
		// FIRE moves the shop on. Stage 0 to 1 loads the item strings and shows the current slot.
		// Stage 1 to 2 shows the exit text, using string 0 when nothing was bought. A further FIRE
		// leaves to scene 21, so FIRE in stage 1 passes over the remaining items.
		if (pressedKey == Canvas.FIRE) {
			heldKey = 0;
			shopStage++;
			if (shopStage == 1) {
				loadStrings("shop.txt");
				String s1 = getString(shopSlot);
				if (shopSlot != 2)
					s1 = (new StringBuffer()).append(s1).append(getString(3)).append(itemCounts[shopSlot]).toString();
				lines = wrapText((new StringBuffer()).append(s1).append(getString(4)).append(prices[shopSlot]).append(getString(5))
								.append(i).toString());
				firstLine = 0;
				if (i >= prices[shopSlot])
					setSoftKeys(buyCommand, shopSkipCommand);
				else
					setSoftKeys(null, shopSkipCommand);
			} else if (shopStage == 2) {
				loadStrings("exit_shop.txt");
				if (recordData[7] == 0 && recordData[8] == 0 && recordData[9] == 0)
					lines = wrapText(getString(0));  // no items bought
				else
					lines = wrapText(getString(1 + currentMission % (strings.length - 1)));
				firstLine = 0;
				setSoftKeys(backCommand, okCommand);
			} else
				nextScene = 21;
		}
		// Key code -7 buys the shown item in stage 1 when the money covers it. In stages 0 and 2
		// it goes back to mission select (scene 11).
		if (pressedKey == -7)
			if (shopStage == 1) {
				// Example: 1000 coins buying slot 1 leaves 200 in the mission's money slot and
				// sets recordData[8] to 4.
				if (i >= prices[shopSlot]) {
					i -= prices[shopSlot];
					recordData[7 + shopSlot] = (byte) itemCounts[shopSlot];
					writeInt3(i, 1264 + 3 * currentMission);
					// find the first slot not yet bought
					int i1;
					// After a purchase the display jumps to the first slot not bought yet; when
					// all three are bought, it moves straight to the exit text.
					for (i1 = 0; i1 < 3 && recordData[7 + i1] != 0; i1++)
						;

					if (i1 >= 3) {
						shopStage++;
						loadStrings("exit_shop.txt");
						lines = wrapText(getString(1 + currentMission % (strings.length - 1)));
						firstLine = 0;
						setSoftKeys(backCommand, okCommand);
					} else {
						shopSlot = i1;
						String s2 = getString(shopSlot);
						if (shopSlot != 2)
							s2 = (new StringBuffer()).append(s2).append(getString(3)).append(itemCounts[shopSlot]).toString();
						lines = wrapText((new StringBuffer()).append(s2).append(getString(4)).append(prices[shopSlot]).append(
										getString(5)).append(i).toString());
						firstLine = 0;
						if (i >= prices[shopSlot])
							setSoftKeys(buyCommand, shopSkipCommand);
						else
							setSoftKeys(null, shopSkipCommand);
					}
				}
			} else
				nextScene = 11;
		// Both key fields are cleared at the end of every shop tick, so a press acts only on this
		// tick.
		heldKey = 0;
		pressedKey = 0;
	}

	// setup
	private final void loadHighScores() {
		// The title comes from menu.txt (string 13 or 14) before choose_mission.txt replaces the
		// strings, and those mission names then label the tables.
		loadStrings("menu.txt");
		switch (sceneIndex) {
		case 7:
			title = getString(13);
			break;
		case 8:
			title = getString(14);
			break;
		}
		loadStrings("choose_mission.txt");
		firstLine = 0;
		setSoftKeys(null, okCommand);
	}

	// draw (high scores)
	private final void paintHighScores(Graphics g) {
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Scene 8 always shows table 12; scene 7 shows one of the mission tables 0 to 11, picked
		// with LEFT and RIGHT.
		if (sceneIndex == 8)
			firstLine = 12;
		int scores[] = new int[5];
		// Each table has 5 ranks: scores are 3-byte values at 26 + (table*5+rank)*3 and names are
		// 16 bytes at 221 + table*80 + rank*16. Example: table 2, rank 1 reads the score at 59 and
		// the name at 397.
		for (int i = 0; i < 5; i++)
			scores[i] = readInt3(26 + (firstLine * 5 + i) * 3);

		String names[] = new String[5];
		int j = 221 + (firstLine * 16) * 5;
		for (int k = 0; k < 5; k++)
			names[k] = readString(j + k * 16, 16);

		// i1 splits the height left after seven font rows (title, table name and five entries)
		// into eight equal gaps.
		int i1 = (screenHeight - 7 * fontHeight) / 8;
		int k3 = i1;
		g.setColor(0xffff00);
		g.drawString(title, screenWidth / 2, k3, 17);
		k3 += fontHeight + i1;
		if (sceneIndex == 7) {
			g.setColor(0xff0000);
			g.drawString(getString(firstLine), screenWidth / 2, k3, 17);
			drawArrowLeft(g, 1, k3, (fontHeight + 1) / 2, fontHeight);
			drawArrowRight(g, screenWidth - (fontHeight + 1) / 2 - 2, k3,
					(fontHeight + 1) / 2, fontHeight);
		}
		k3 += fontHeight + i1;
		k3 -= i1 / 2;
		g.setColor(0xffff00);
		g.fillRect(0, k3 - 1, screenWidth, 1);
		int j3 = 0;
		for (int l3 = 0; l3 < 5; l3++) {
			if (l3 % 2 == 0) {
				g.setColor(0x303030);
				g.fillRect(0, k3, screenWidth, fontHeight + i1);
				g.setColor(0xffff00);
			}
			String s;
			// Scores are zero-padded to six digits, so 420 shows as 000420.
			for (s = Integer.toString(scores[l3]); s.length() < 6; s = (new StringBuffer()).append("0").append(s).toString())
				;
			// Anchor 24 is Graphics.TOP|RIGHT, so the score lines up with the right edge and the
			// name with the left.
			g.drawString(s, screenWidth - 1, k3 + i1 / 2, 24);
			g.drawString(names[l3], 1, k3 + i1 / 2, 20);
			k3 += fontHeight + i1;
		}

	}

	// input (high scores)
	private final void updateHighScores() {
		// Cycles through the 12 mission tables; LEFT from 0 gives (0+11)%12 = 11.
		if (pressedKey == Canvas.LEFT)
			firstLine = (firstLine + 11) % 12;
		if (pressedKey == Canvas.RIGHT)
			firstLine = (firstLine + 1) % 12;
		if (pressedKey == Canvas.FIRE)
			nextScene = 100;
		pressedKey = 0;
	}

	/**
	 * Inserts a score into table 12 for game mode 1, or else into the table of currentMission,
	 * under playerName.
	 */
	private static final void insertHighScore(int i) {
		int j;
		if (PlayScreen.gameMode == 1)
			j = 12;
		else
			j = currentMission;
		int scores[] = new int[5];
		for (int k = 0; k < 5; k++)
			scores[k] = readInt3(26 + (j * 5 + k) * 3);

		int l;
		// l is the first rank holding a lower score, so a tie goes below the existing entries, and
		// l = 5 means the score does not enter the table.
		for (l = 0; l < scores.length && scores[l] >= i; l++)
			;
		if (l < scores.length) {
			String names[] = new String[5];
			int k1 = 221 + (j * 16) * 5;
			for (int i1 = 0; i1 < 5; i1++)
				names[i1] = readString(k1 + i1 * 16, 16);

			// Shifts the lower entries down one rank and drops the fifth. Example: 900, 500, 500,
			// 200, 100 with a new 500 gives l = 3 and 900, 500, 500, 500, 200.
			for (int j1 = scores.length - 1; j1 > l; j1--) {
				scores[j1] = scores[j1 - 1];
				names[j1] = names[j1 - 1];
			}

			scores[l] = i;
			names[l] = playerName;
			for (int l1 = 0; l1 < 5; l1++)
				writeInt3(scores[l1], 26 + (j * 5 + l1) * 3);

			for (int i2 = 0; i2 < 5; i2++)
				writeString(names[i2], 221 + (j * 16) * 5 + i2 * 16);

			saveRecord();
		}
	}

	/**
	 * Gives the rank (0 to 5) the score would take in the table for mode j, using the same tie
	 * rule as insertHighScore; 5 means it does not enter.
	 */
	private static final int rankOf(int i, int j) {
		int k;
		if (j == 1)
			k = 12;
		else
			k = currentMission;
		int scores[] = new int[5];
		for (int l = 0; l < 5; l++)
			scores[l] = readInt3(26 + (k * 5 + l) * 3);

		int i1;
		for (i1 = 0; i1 < scores.length && scores[i1] >= i; i1++)
			;
		// A score that enters the table also sends the game to name entry (scene 15), as a side
		// effect of asking for the rank.
		if (i1 < scores.length)
			nextScene = 15;
		return i1;
	}

	// setup (name entry)
	private final void showNameEntry() {
		// Scene 15 states the 1-based rank and the score before the prompt string 3; scene 16
		// shows only the prompt.
		loadStrings("high_scores.txt");
		String s = "";
		if (sceneIndex == 15)
			s = (new StringBuffer()).append(s).append(getString(0))
					.append(rankOf(PlayScreen.score, PlayScreen.gameMode) + 1)
					.append(getString(1)).append(PlayScreen.score)
					.append(getString(2)).toString();
		s = (new StringBuffer()).append(s).append(getString(3)).toString();
		Form form = new Form(null);
		form.append(s);
		// The field starts with the current name, takes at most 7 characters and uses constraints
		// 0, which is TextField.ANY.
		nameField = new TextField("", playerName, 7, 0);
		form.append(nameField);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		Display.getDisplay(Application.instance).setCurrent(form);
	}

	// handle name entry
	public final void commandAction(Command command, Displayable displayable) {
		String s;
		// A name that is empty after newlines are replaced and spaces trimmed is ignored, and the
		// form stays up.
		if ((s = nameField.getString().replace('\n', ' ').trim()).length() <= 0)
			return;
		// A scored entry then shows the matching table: 7 for game mode 0, 8 otherwise.
		if (PlayScreen.gameMode == 0)
			nextScene = 7;
		else
			nextScene = 8;
		// A changed name is written at record offset 10. Only scene 16 saves here; in scene 15 the
		// save comes from insertHighScore.
		if (s.compareTo(playerName) != 0) {
			playerName = s;
			writeString(playerName, 10);
			if (sceneIndex == 16)
				saveRecord();
		}
		// Scene 16 is plain name entry with no score, so it returns to the main menu.
		if (sceneIndex == 15)
			insertHighScore(PlayScreen.score);
		else
			nextScene = 100;
		// view is reset and fadeCounter set to -1 before the canvas goes back on the display.
		view.reset();
		fadeCounter = -1;
		Display.getDisplay(Application.instance).setCurrent(view);
	}

	// setup (mission list)
	private final void loadMissions() {
		// maxMission is the last mission on the map: 11 when unlocked, otherwise the progress
		// stored for the current choice, capped at 11.
		if (GameConfig.allUnlocked)
			maxMission = 11;
		else
			maxMission = Math.min(11, recordData[1261 + recordData[2]]);
		loadStrings("choose_mission.txt");
		slideOffset = 0;
		mapData = loadFrameTable("map.bin", 2, false);
		missionName = getString(currentMission);
		// With only mission 0 open, map selection is skipped and the briefing opens at page 0.
		// Each briefing string starts with a marker: 'R' shows frame 6 and anything else frame 7,
		// and the text begins at index 2.
		if (maxMission == 0) {
			blinkFrame = 0;
			briefingPage = 0;
			loadStrings((new StringBuffer()).append("mission").append(currentMission).append(".txt").toString());
			String s = getString(briefingPage);
			slideOffset = slideSteps;
			if (s.charAt(0) == 'R')
				briefingIcon = 6;
			else
				briefingIcon = 7;
			lines = wrapText(s.substring(2));
			firstLine = 0;
			setSoftKeys(skipCommand, nextCommand);
			return;
		} else {
			briefingPage = -1;
			blinkFrame = slideMax;
			setSoftKeys(backCommand, selectCommand);
			return;
		}
	}

	// draw (mission map and briefing)
	private final void paintMissionSelect(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int j1 = Math.max(getFrameWidth(6), getFrameWidth(7));
		int j = Math.max(getFrameHeight(6), getFrameHeight(7));
		int l1;
		if (briefingPage < 0) {
			// l1 is the neighbouring mission the map slides from. The list wraps over
			// maxMission+1 entries.
			if (slideOffset < 0)
				l1 = (currentMission + maxMission) % (maxMission + 1);
			else
				l1 = (currentMission + 1) % (maxMission + 1);
		} else {
			l1 = currentMission;
		}
		// currentMission above 11 falls back to mission 0 so the mapData lookups below stay within
		// the 12 missions.
		if (currentMission > 11) {
			currentMission = 0;
			missionName = getString(currentMission);
		}
		// The map point moves between the current mission and its neighbour l1 with weight
		// |slideOffset|/slideSteps. Example: slideSteps 5 and offset 2 give 3/5 of the current
		// point plus 2/5 of the neighbour's.
		int j2 = (mapData[currentMission][0] * (slideSteps - Math.abs(slideOffset)) + mapData[l1][0] * Math.abs(slideOffset))
				/ slideSteps;
		int k2 = (mapData[currentMission][1] * (slideSteps - Math.abs(slideOffset)) + mapData[l1][1] * Math.abs(slideOffset))
				/ slideSteps;
		// mapData is stored at half scale and doubled here, matching the doubled map sizes used
		// below.
		j2 *= 2;
		k2 *= 2;
		int l2 = (GameConfig.labelHeight + 1) / 2;
		int i1;
		// i1 is the top of the label. While choosing, it sits near the bottom; in a briefing, it
		// leaves at least three text rows and snaps so the space under the label is a whole number
		// of rows.
		if (briefingPage < 0)
			i1 = Math.min(Math.max(2 * getFrameHeight(9), screenHeight - GameConfig.labelHeight - 3),
					screenHeight - GameConfig.labelHeight);
		else {
			i1 = Math.max(j - GameConfig.labelHeight,
					Math.min(2 * getFrameHeight(9), screenHeight - 3
							* (fontHeight + 1) - 1 - GameConfig.labelHeight));
			i1 += (screenHeight - i1 - GameConfig.labelHeight - 1)
					% (fontHeight + 1);
		}
		int k1;
		// A map that fits is centred. Otherwise it scrolls so the mission point is centred,
		// clamped so no gap shows at either edge. The vertical offset k below follows the same
		// rule.
		if (2 * getFrameWidth(9) < screenWidth)
			k1 = (screenWidth - getFrameWidth(9)) / 2;
		else {
			if ((k1 = screenWidth / 2 - j2) > 0)
				k1 = 0;
			if (k1 + 2 * getFrameWidth(9) < screenWidth)
				k1 = screenWidth - 2 * getFrameWidth(9);
		}
		int k;
		// Vertical placement works like the horizontal one, using the label bottom as the lower
		// edge.
		if (i1 + GameConfig.labelHeight >= 2 * getFrameHeight(9))
			k = Math.max(0, (i1 - 2 * getFrameHeight(9)) / 2);
		else {
			if ((k = (i1 + GameConfig.labelHeight) / 2 - k2) > 0)
				k = 0;
			if (k + 2 * getFrameHeight(9) < i1 + GameConfig.labelHeight)
				k = (i1 + GameConfig.labelHeight) - 2 * getFrameHeight(9);
		}
		// During a briefing, the map shifts sideways when the point would sit under the scroll
		// arrows at the left or under the briefing icon at the right.
		if (briefingPage >= 0)
			if (j2 + k1 <= 2 * l2 + 1
					&& k2 + k >= (i1 - 2 * l2) - 3)
				k1 = 2 * l2 + 1 - j2;
			else if (j2 + k1 >= (screenWidth - j1) - 3
					&& k2 + k >= i1 + GameConfig.labelHeight - j)
				k1 = ((screenWidth - j1) - 3) - j2;
		drawSprite(g, 9, k1, k, 20);
		// The crosshair blinks on odd blinkFrame values, but stays lit while the map slides.
		if (blinkFrame % 2 == 0 || slideOffset != 0) {
			g.setColor(0xffff00);
			g.fillRect(j2 + k1, 0, 1, screenHeight);
			g.fillRect(0, k2 + k, screenWidth, 1);
		}
		// The red frame zooms from the whole map area down to the point as blinkFrame falls.
		// Example: slideMax 5 with blinkFrame 5 gives x 0 and the full width; blinkFrame 0 gives a
		// 2-pixel box at the point.
		if (slideOffset == 0) {
			g.setColor(0xff0000);
			g.drawRect((j2 + k1 - 1) * (slideMax - blinkFrame) / slideMax,
					(k2 + k - 1) * (slideMax - blinkFrame) / slideMax,
					(screenWidth * blinkFrame + 2 * (slideMax - blinkFrame))
							/ slideMax,
					(i1 * blinkFrame + 2 * (slideMax - blinkFrame)) / slideMax);
		}
		int l = 0;
		if (briefingPage < 0)
			l = slideOffset;
		// While sliding, the neighbour's name is drawn one screen width beside the current name,
		// so the two labels move across together.
		if (l != 0) {
			drawLabel(g, getString(l1), -screenWidth * l / slideSteps
					- (l < 0 ? screenWidth : -screenWidth), i1);
		}
		if (briefingPage >= 0) {
			// The briefing icon slides in from the right edge as slideOffset falls to 0.
			drawSprite(g, briefingIcon, screenWidth + getFrameWidth(briefingIcon)
					* slideOffset / slideSteps, i1
					+ GameConfig.labelHeight, 40);
		}
		drawLabel(g, missionName, -screenWidth * l / slideSteps, i1);
		g.fillRect(0, i1 + GameConfig.labelHeight, screenWidth, screenHeight - (i1 + GameConfig.labelHeight));
		if (l != 0) {
			g.setColor(0);
			g.fillRect(-screenWidth * slideOffset / slideSteps
					- (slideOffset < 0 ? 0 : -screenWidth) - 1, i1 + GameConfig.labelHeight, 1, screenHeight
					- (i1 + GameConfig.labelHeight));
		}
		if (briefingPage >= 0) {
			if (slideOffset == 0) {
				g.setColor(0xffffff);
				if (firstLine > 0)
					drawArrowUp(g, 1, i1 - 2 * l2 - 2, 2
							* l2 - 1, l2);
				// Briefing text and its scroll arrows appear only once the slide has finished.
				if (firstLine + (((screenHeight - i1) - GameConfig.labelHeight) / (fontHeight + 1)) < lines.length)
					drawArrowDown(g, 1, i1 - l2 - 1, 2 * l2 - 1, l2);
				g.setColor(0);
				for (int i2 = 0, j3 = i1 + GameConfig.labelHeight + 1; j3 < screenHeight
						&& firstLine + i2 < lines.length; i2++, j3 += fontHeight + 1)
					g.drawString(lines[firstLine + i2], 1, j3, 20);
			}
		} else if (slideOffset == 0 && maxMission >= 1) {
			g.setColor(0xffffff);
			int arrowX = font.stringWidth(missionName) + 14 + 1;
			int k3 = i1 + GameConfig.labelHeight - 2 * l2;
			// The arrows show only where another mission exists in that direction, from 0 to
			// maxMission.
			if (currentMission > 0)
				drawArrowLeft(g, arrowX, k3, l2, 2 * l2 - 1);
			if (currentMission < maxMission)
				drawArrowRight(g, arrowX + l2 + 1, k3, l2, 2 * l2 - 1);
		}
	}

	// input (mission select)
	private final void updateMissionSelect() {
		// The zoom frame counts down only while the map is still.
		if (blinkFrame > 0 && slideOffset == 0)
			blinkFrame--;
		// Keys are ignored during a slide, so one slide finishes before the next starts.
		if (pressedKey != 0 && slideOffset == 0) {
			if (briefingPage < 0) {
				// The guards stop the modulo from ever wrapping. LEFT slides with a positive
				// offset and RIGHT with a negative one, which picks the neighbour in
				// paintMissionSelect.
				if (pressedKey == Canvas.LEFT && currentMission > 0) {
					currentMission = (currentMission + maxMission) % (maxMission + 1);
					slideOffset = slideSteps;
					missionName = getString(currentMission);
					blinkFrame = slideMax - 1;
				}
				if (pressedKey == Canvas.RIGHT && maxMission > currentMission) {
					currentMission = (currentMission + 1) % (maxMission + 1);
					slideOffset = -slideSteps;
					missionName = getString(currentMission);
					blinkFrame = slideMax - 1;
				}
			} else {
				if (pressedKey == Canvas.UP) {
					lastKeyTick = sceneTicks;
					if (firstLine > 0)
						firstLine--;
				}
				if (pressedKey == Canvas.DOWN) {
					lastKeyTick = sceneTicks;
					// Repeats the briefing-mode label position from paintMissionSelect, so
					// scrolling stops at the same last line the draw code shows.
					int j = Math.max(
							Math.max(getFrameHeight(6), getFrameHeight(7)) - GameConfig.labelHeight,
							Math.min(2 * getFrameHeight(9), (screenHeight - 3
									* (fontHeight + 1) - 1) - GameConfig.labelHeight));
					j += (screenHeight - j - GameConfig.labelHeight - 1)
							% (fontHeight + 1);
					if (firstLine + (((screenHeight - j) - GameConfig.labelHeight) / (fontHeight + 1)) < lines.length)
						firstLine++;
				}
			}
			// FIRE moves to the next briefing page; the first FIRE loads the mission's briefing
			// strings.
			if (pressedKey == Canvas.FIRE) {
				briefingPage++;
				if (briefingPage == 0) {
					blinkFrame = 0;
					loadStrings((new StringBuffer()).append("mission").append(currentMission).append(".txt").toString());
					setSoftKeys(skipCommand, nextCommand);
				}
				String s;
				// When getString gives null, the pages have run out: mission 0 goes to scene 21
				// without a shop, and other missions go to the shop (scene 17).
				if ((s = getString(briefingPage)) == null) {
					if (currentMission == 0)
						nextScene = 21;
					else
						nextScene = 17;
				} else {
					slideOffset = slideSteps;
					if (s.charAt(0) == 'R')
						briefingIcon = 6;
					else
						briefingIcon = 7;
					lines = wrapText(s.substring(2));
					firstLine = 0;
				}
			}
			// Key code -7 passes over the rest of a briefing the same way; while choosing, it goes
			// back to the main menu.
			if (pressedKey == -7)
				if (briefingPage >= 0) {
					if (currentMission == 0)
						nextScene = 21;
					else
						nextScene = 17;
				} else {
					nextScene = 100;
				}
		}
		// The slide moves one step toward 0 on each tick.
		if (slideOffset > 0) {
			slideOffset--;
			return;
		}
		if (slideOffset < 0)
			slideOffset++;
	}

	/**
	 * Stores the highest mission reached for the current choice (recordData[2]) as j+1, never
	 * lowering it. For missions below 11 it also stores the coins in that mission's
	 * three-byte slot and inserts the score into the table.
	 */
	public static final void recordResult(int i, int j) {
		if (recordData[1261 + recordData[2]] <= j)
			recordData[1261 + recordData[2]] = (byte) (j + 1);
		// Mission 11 raises only the progress byte; it stores no coins and no high score.
		if (currentMission < 11) {
			writeInt3(PlayScreen.coins, 1372 + 3 * currentMission);
			insertHighScore(i);
		}
		saveRecord();
	}

	// setup (game over)
	private final void startGameOver() {
		// figures[3] is the centred figure that strikes during the tally, and slots 0 to 2 hold
		// one figure per tallied kill type. The PlayScreen scroll values are zeroed so the
		// background draws from its origin.
		figures = new Sprite[4];
		shownCounts = new int[3];
		figures[3] = new Sprite();
		figures[3].setupCharacter(0, (screenHeight - 4) / 2, 1);
		figures[3].posX = (screenWidth - 2 * figures[3].width) / 2;
		figures[3].facing = 1;
		figures[3].animFrame = 1;
		phase = 0;
		PlayScreen.scrollX = 0;
		PlayScreen.scrollY = 0;
		PlayScreen.renderedTop = 0;
		PlayScreen.bufferOffset = 0;
		loadStrings("game_over.txt");
		lines = wrapText(getString(0));
		setSoftKeys(null, nextCommand);
	}

	// draw
	private final void paintGameOver(Graphics g) {
		PlayScreen.drawBackgroundTiles(g, 0, 0, screenWidth / 2, screenHeight / 2, 0);
		// This box-only view shows the message updateGameOver puts into lines at phase
		// killCounts.length+1. It stays up after FIRE moves phase to length+2 and the next scene
		// is pending.
		if (phase == PlayScreen.killCounts.length + 1 && nextScene < 0
				|| phase == PlayScreen.killCounts.length + 2 && nextScene >= 0) {
			int i = screenWidth - 2;
			int j = (fontHeight + 1) * lines.length + 1;
			int l1 = (screenHeight - j) / 2;
			g.setColor(0x909090);
			g.fillRect(1, l1 - 1, i + 1, 1);
			g.fillRect(0, l1 - 1, 1, j + 2);
			g.setColor(0x303030);
			g.fillRect(1, l1 + j, i + 1, 1);
			g.fillRect(1 + i, l1, 1, j);
			g.setColor(0x606060);
			g.fillRect(1, l1, i, j);
			g.setColor(0xffff00);
			for (int l = 0; l < lines.length; l++)
				g.drawString(lines[l], screenWidth / 2, l1 + 1 + l
						* (fontHeight + 1), 17);

			return;
		}
		// Font.getFont(0, 1, 16) is FACE_SYSTEM, STYLE_BOLD, SIZE_LARGE, used for the tally
		// counts; the normal font is restored after the loop.
		g.setFont(Font.getFont(0, 1, 16));
		for (int k1 = 0; k1 < 3; k1++)
			if (figures[k1] != null) {
				figures[k1].render(g);
				playSoundUnlessPlaying(0);
				if (shownCounts[k1] > 0) {
					String s = (new StringBuffer()).append("x").append(shownCounts[k1]).toString();
					// Each count is drawn twice: a black copy one pixel right and down as a
					// shadow, then red on top. Row k1 sits (k1+1)/4 of the way through the space
					// below the text.
					int j1 = screenWidth - 1;
					g.setColor(0);
					g.drawString(s,
							j1 + 1,
							lines.length
									* (fontHeight + 1)
									+ ((screenHeight - lines.length
											* (fontHeight + 1)) * (k1 + 1))
									/ 4 + 1, 40);
					g.setColor(0xff0000);
					g.drawString(s,
							j1,
							lines.length
									* (fontHeight + 1)
									+ ((screenHeight - lines.length
											* (fontHeight + 1)) * (k1 + 1))
									/ 4, 40);
				}
			}

		g.setFont(font);
		figures[3].render(g);
		int i1 = 0;
		for (int i2 = 0; i2 < lines.length; i2++)
			i1 = Math.max(i1, font.stringWidth(lines[i2]));

		i1 += 2;
		int j2 = (fontHeight + 1) * lines.length + 1;
		int j3 = (screenWidth - i1) / 2;
		g.setColor(0x909090);
		g.fillRect(j3, 2, i1 + 1, 1);
		g.fillRect(j3 - 1, 2, 1, j2 + 2);
		g.setColor(0x303030);
		g.fillRect(j3, 3 + j2, i1 + 1, 1);
		g.fillRect(j3 + i1, 3, 1, j2);
		g.setColor(0x606060);
		g.fillRect(j3, 3, i1, j2);
		g.setColor(0xffff00);
		for (int k2 = 0; k2 < lines.length; k2++)
			g.drawString(lines[k2], screenWidth / 2, 4 + k2
					* (fontHeight + 1), 17);

		// The score and rank boxes appear once the kill tally phases are over.
		if (phase >= PlayScreen.killCounts.length) {
			int k3 = 2;
			// Picks one of five rank strings by thousands of score: 2500 gives string 5, and
			// anything from 4000 up gives string 7.
			String s1 = getString(3 + Math.min(PlayScreen.score / 1000, 4));
			int k5 = Math.max(i1, 10 + font.stringWidth((new StringBuffer()).append(getString(1)).append(PlayScreen.score).toString()));
			// If the label and rank would not fit on one row, the rank goes on a line of its own
			// and k3 becomes 3 rows.
			if (10 + font.stringWidth((new StringBuffer()).append(getString(1)).append(s1).toString()) < screenWidth - 2)
				k5 = Math.max(k5, 10 + font.stringWidth((new StringBuffer()).append(getString(2)).append(s1).toString()));
			else {
				k5 = Math.max(Math.max(k5, 2 + font.stringWidth(getString(2))), 2 + font.stringWidth(s1));
				k3 = 3;
			}
			int j5 = (screenHeight + 3 + j2
					- (fontHeight + 1) * k3 - 4) / 2;
			int l3 = (screenWidth - k5) / 2;
			int l5 = fontHeight + 2;
			g.setColor(0x707070);
			g.fillRect(l3, j5 - 1, k5 + 1, 1);
			g.fillRect(l3 - 1, j5 - 1, 1, l5 + 2);
			g.setColor(0x303030);
			g.fillRect(l3, j5 + l5, k5 + 1, 1);
			g.fillRect(l3 + k5, j5, 1, l5);
			g.setColor(0x505050);
			g.fillRect(l3, j5, k5, l5);
			g.setColor(0xffff00);
			g.drawString(getString(1), l3 + 1, j5 + 1, 20);
			g.drawString(Integer.toString(PlayScreen.score), (l3 + k5) - 2, j5 + 1, 24);
			j5 += l5 + 2;
			l5 = (fontHeight + 1) * (k3 - 1)
					+ 1;
			g.setColor(0x606060);
			g.fillRect(l3, j5 - 1, k5 + 1, 1);
			g.fillRect(l3 - 1, j5 - 1, 1, l5 + 2);
			g.setColor(0x202020);
			g.fillRect(l3, j5 + l5, k5 + 1, 1);
			g.fillRect(l3 + k5, j5, 1, l5);
			g.setColor(0x353535);
			g.fillRect(l3, j5, k5, l5);
			g.setColor(0xffff00);
			g.drawString(getString(2), l3 + 1, j5 + 1, 20);
			g.drawString(s1, (l3 + k5) - 2, (j5 + 1)
					+ (fontHeight + 1) * (k3 - 2), 24);
		}
	}

	// input (game over)
	private final void updateGameOver() {
		// Phases 0 to 2 tally killCounts[0..2], one type at a time. The loop stops at the first
		// type still busy, by setting i to 0. The striker attacks on alternate ticks, and each odd
		// tick adds one to the shown count and flashes the target.
		figures[3].attackActive = 0;
		if (phase < 3) {
			int i = 1;
			int k;
			for (k = 0; k < 3 && i != 0; k++)
				if (PlayScreen.killCounts[k] != 0)
					if (shownCounts[k] < PlayScreen.killCounts[k]) {
						if (figures[k] == null) {
							figures[k] = new Sprite();
							figures[k].setupCharacter(0, 
									(lines.length * (fontHeight + 1) + ((screenHeight - lines.length
											* (fontHeight + 1)) * (k + 1)) / 4)
											/ 2, 5 + k);
							figures[k].posX = (screenWidth / 3 - figures[k].width / 2) / 2;
							figures[k].facing = 8;
						}
						i = 0;
						figures[3].attackActive = sceneTicks % 2;
						if (sceneTicks % 2 == 1) {
							shownCounts[k]++;
							figures[k].hurtTime = sceneTicks;
							figures[k].hitWeapon = 0;
						}
					} else if (figures[k].mode == 0) {
						// Once the count is complete, the figure turns into its death effect,
						// anchored bottom-centre, and is ticked until it reports dead.
						i = 0;
						figures[k].setupEffect(figures[k].posX + figures[k].width / 2,
								figures[k].posY, 0, Sprite.deathEffects[figures[k].kind]);
						figures[k].anchor = 33;
					} else {
						// The dead flag is cleared so the next tick does not stop here again, and
						// the loop can go on to the next type.
						figures[k].tick();
						if (figures[k].dead)
							figures[k].dead = false;
						else
							i = 0;
					}

			// When all three types are done, the tally moves to phase 3 and clears the figures.
			if (k >= 3 && i != 0) {
				phase = 3;
				shownCounts[0] = 0;
				shownCounts[1] = 0;
				shownCounts[2] = 0;
				figures[0] = null;
				figures[1] = null;
				figures[2] = null;
			}
		}
		// Phases from 3 up tally one further kill type each, in slot 1. Types with a zero count
		// are passed over and reset the shown count.
		if (phase >= 3 && phase < PlayScreen.killCounts.length) {
			for (; phase < PlayScreen.killCounts.length && PlayScreen.killCounts[phase] == 0; phase++)
				shownCounts[1] = 0;

			if (phase < PlayScreen.killCounts.length)
				if (shownCounts[1] < PlayScreen.killCounts[phase]) {
					if (figures[1] == null) {
						figures[1] = new Sprite();
						// Types 5+phase inside Sprite.typeFlags are characters. The types after
						// them are objects, built with kind 6, 5 or 20.
						if (5 + phase < Sprite.typeFlags.length) {
							figures[1].setupCharacter(0, 
									(lines.length * (fontHeight + 1) + (((screenHeight - lines.length
											* (fontHeight + 1)))) / 2) / 2,
									5 + phase);
							figures[1].posX = (screenWidth / 3 - figures[1].width / 2) / 2;
							figures[1].posY += getFrameHeight(Sprite.frameBase[figures[1].frameSet]) / 2;
						} else {
							int i1;
							if (5 + phase == Sprite.typeFlags.length)
								i1 = 6;
							else if (5 + phase == Sprite.typeFlags.length + 1)
								i1 = 5;
							else
								i1 = 20;
							figures[1].setupObject(0, 
									(lines.length * (fontHeight + 1) + (((screenHeight - lines.length
											* (fontHeight + 1)))) / 2) / 2, i1);
							figures[1].posX = (screenWidth / 3 - figures[1].width / 2) / 2;
							figures[1].posY += getFrameHeight(176
											+ figures[1].kind) / 2 / 2;
						}
					}
					figures[3].attackActive = sceneTicks % 2;
					// Mode 1 figures also bob one pixel down and back up each pair of ticks as
					// they are hit.
					if (sceneTicks % 2 == 1) {
						shownCounts[1]++;
						figures[1].hurtTime = sceneTicks;
						figures[1].hitWeapon = 0;
						if (figures[1].mode == 1)
							figures[1].posY++;
					} else if (figures[1].mode == 1)
						figures[1].posY--;
				} else if (!figures[1].dead) {
					// A fully tallied figure is given health -1 and run until it is dead; then the
					// next phase starts.
					if (figures[1].health >= 0)
						figures[1].health = -1;
					if (figures[1].mode == 1)
						figures[1].tick();
					else
						figures[1].update();
				} else {
					phase++;
					shownCounts[1] = 0;
					figures[0] = null;
					figures[1] = null;
					figures[2] = null;
				}
		}
		// FIRE speeds things up: during phases 0 to 2 it jumps to phase 3, during the type phases
		// it jumps to the score boxes, and after that it advances one step.
		if (pressedKey == Canvas.FIRE && nextScene < 0) {
			if (phase < 3)
				phase = 3;
			else if (phase < PlayScreen.killCounts.length)
				phase = PlayScreen.killCounts.length;
			else
				phase++;
			shownCounts[0] = 0;
			shownCounts[1] = 0;
			shownCounts[2] = 0;
			figures[0] = null;
			figures[1] = null;
			figures[2] = null;
		}
		pressedKey = 0;
		// The game-over screen ends once phase passes killCounts.length, with no scene pending.
		if (phase >= PlayScreen.killCounts.length + 1 && nextScene < 0)
			if (PlayScreen.gameMode == 0) {
				// Locked mode, the first time a mission's end is reached for the current choice:
				// mission 2 with choice 0 shows string 8, and mission 11 with choice 0 or 1 shows
				// string 9 or 10. The return keeps the message up until the next FIRE.
				if (!GameConfig.allUnlocked && phase == PlayScreen.killCounts.length + 1
						&& recordData[1261 + recordData[2]] <= currentMission)
					if (currentMission == 2 && recordData[2] == 0) {
						lines = wrapText(getString(8));
						return;
					} else if (currentMission == 11 && recordData[2] < 2) {
						lines = wrapText(getString(9 + recordData[2]));
						return;
					}
				nextScene = 11;
				// Finishing mission 11 when canContinue is set stores progress 13 and only checks
				// the rank, which may send the game to name entry. Other cases go through
				// recordResult.
				if (PlayScreen.canContinue && currentMission == 11) {
					if (recordData[1261 + recordData[2]] <= 12)
						recordData[1261 + recordData[2]] = 13;
					rankOf(PlayScreen.score, PlayScreen.gameMode);
				} else
					recordResult(PlayScreen.score, currentMission);
				if (PlayScreen.canContinue) {
					currentMission = Math.min(currentMission + 1, 11);
					// Saves the next mission as the continue point. Example: mission 4, choice 1
					// gives 2+2*13 = 28, which handleSoundInput decodes back to mission 4, choice
					// 1.
					recordData[0] = (byte) (2 + 2 * (3 * currentMission + recordData[2]));
					saveRecord();
				}
			} else {
				// Other game modes go back to the menu, or to name entry when the score enters
				// table 12.
				nextScene = 100;
				if (PlayScreen.canContinue)
					rankOf(PlayScreen.score, PlayScreen.gameMode);
			}
	}

	// setup (cut-scene after a mission)
	private final void startCutscene() {
		// Twenty figure slots; phase picks the cut-scene variant: 0, 1 or 2, or 3.
		figures = new Sprite[20];
		PlayScreen.scrollX = 0;
		PlayScreen.scrollY = 0;
		PlayScreen.renderedTop = 0;
		PlayScreen.bufferOffset = 0;
		phase = randomInt(4);
		setSoftKeys(null, nextCommand);
	}

	// draw
	private final void paintCutscene(Graphics g) {
		PlayScreen.drawBackgroundTiles(g, 0, 0, screenWidth / 2, screenHeight / 2, 0);
		for (int i = 0; i < figures.length; i++)
			if (figures[i] != null)
				figures[i].render(g);

	}

	// update
	private final void updateCutscene() {
		boolean done = false;
		// The key is held aside while figures are updated and restored at the end for the FIRE
		// check.
		int i = pressedKey;
		pressedKey = 0;
		// Variant 0: figure 0 runs right, chased by figure 1. The shared Sprite.inputKey steers
		// every update in this loop.
		if (phase == 0) {
			if (figures[0] == null) {
				figures[0] = new Sprite();
				figures[0].setupCharacter(0, 0, 1);
				figures[0].posX = (-figures[0].width - 5) / 2;
				figures[0].posY = (screenHeight / 2 + figures[0].height + 5) / 2;
				figures[0].facing = 6;
				figures[1] = new Sprite();
				figures[1].setupCharacter(0, 0, 6);
				figures[1].posX = (figures[0].posX - screenWidth / 3) / 2;
				figures[1].posY = (screenHeight / 2 + figures[1].height + 5) / 2;
				figures[1].facing = 6;
			}
			if (figures[0].facing == 6)
				Sprite.inputKey = Canvas.RIGHT;
			else
				Sprite.inputKey = Canvas.LEFT;
			for (int k = 0; k < figures.length; k++)
				if (figures[k] != null)
					figures[k].update();

			// Once the chaser passes the middle, figure 0 is rebuilt as type 3 at its spot and
			// runs left. The scene ends when it is fully off the left edge.
			if (figures[1].posX > screenWidth / 2 + 5 && figures[0].facing == 6) {
				figures[0].setupCharacter(figures[0].posX, figures[0].posY, 3);
				figures[0].facing = 4;
			}
			done = figures[0].facing == 4 && figures[0].posX + figures[0].width < 0;
		} else if (phase == 1 || phase == 2) {
			// Variants 1 and 2: the middle slot l holds the shooter. Slots below l hold figures
			// falling toward it, with the nearest in slot l-1, and slots above l are only ticked.
			int l = figures.length / 2;
			if (figures[l] == null) {
				figures[l] = new Sprite();
				figures[l].setupCharacter(0, 0, 1);
				figures[l].posX = (screenWidth - figures[l].width) / 2 / 2;
				figures[l].posY = (screenHeight - 5) / 2;
				figures[l].facing = 2;
				figures[l].animFrame = 1;
				if (phase == 2) {
					// Variant 2 fills the slots below l at once with a row of falling figures
					// spread across the width. There are as many as fit by the shooter's width, up
					// to l.
					int i1 = Math.max(0, l - screenWidth / figures[l].width);
					for (int l1 = i1; l1 < l; l1++) {
						figures[l1] = new Sprite();
						figures[l1].setupCharacter((
								((l1 - i1) * screenWidth)
										/ (l - i1) / 2), -2, 5);
						figures[l1].facing = 8;
					}

				}
			}
			// Variant 1 adds a faller every 4 ticks until tick 100, placing it in the highest free
			// slot below l.
			if (phase == 1 && sceneTicks % 4 == 0 && sceneTicks < 100) {
				int j1;
				for (j1 = l - 1; j1 >= 0 && figures[j1] != null; j1--)
					;
				if (j1 >= 0) {
					figures[j1] = new Sprite();
					figures[j1].setupCharacter(0, 0, 5);
					figures[j1].posX = randomInt(screenWidth
							- figures[j1].width) / 2;
					figures[j1].posY = -2;
					figures[j1].facing = 8;
				}
			}
			figures[l].attackActive = 0;
			// The shooter aims at slot l-1: facing 3 when the target is further right than half
			// the vertical gap, 1 when further left, otherwise 2.
			if (figures[l - 1] != null) {
				if (figures[l - 1].posX - figures[l].posX > (figures[l].posY - figures[l - 1].posY)
						/ 2)
					figures[l].facing = 3;
				else if (figures[l - 1].posX - figures[l].posX < -((figures[l].posY - figures[l - 1].posY) / 2))
					figures[l].facing = 1;
				else
					figures[l].facing = 2;
				// It fires on even ticks once the target is below a quarter of the screen height,
				// but only while slot l+1 is empty.
				if (figures[l + 1] == null && figures[l - 1].posY > screenHeight / 2 / 2
						&& sceneTicks % 2 == 0) {
					figures[l].attackActive = 1;
					figures[l - 1].health = 0;
					playSoundUnlessPlaying(0);
					figures[l - 1].hitWeapon = phase != 1 ? 0 : 2;
				}
			} else if (phase == 2 || sceneTicks > 100) {
				// With no targets left, the shooter moves up (at once in variant 2, after tick 100
				// in variant 1). The scene ends when it is above y 5.
				Sprite.inputKey = Canvas.UP;
				figures[l].update();
			}
			for (int k1 = l + 1; k1 < figures.length; k1++)
				if (figures[k1] != null)
					figures[k1].tick();

			// All fallers below l share DOWN as input, so they descend together.
			Sprite.inputKey = Canvas.DOWN;
			for (int i2 = 0; i2 < l; i2++)
				if (figures[i2] != null)
					figures[i2].update();

			// Removes dead figures from slots 0 to l and shifts each survivor up by the number of
			// dead found above it. This keeps the nearest target packed against slot l-1; for
			// example, with slot 9 dead and slot 8 alive, slot 8 moves into 9.
			int k2 = 0;
			for (int l2 = l; l2 >= 0; l2--)
				if (figures[l2] != null)
					if (figures[l2].dead) {
						figures[l2] = null;
						k2++;
					} else if (k2 > 0) {
						figures[l2 + k2] = figures[l2];
						figures[l2] = null;
					}

			// Packs the slots above l the same way, scanning down from the end of the array.
			int i3 = 0;
			for (int i4 = figures.length - 1; i4 > l; i4--)
				if (figures[i4] != null)
					if (figures[i4].dead)
						i3++;
					else if (i3 > 0) {
						figures[i4 + i3] = figures[i4];
						figures[i4] = null;
					}

			done = figures[l].posY < 5;
		}
		// Variant 3: figure 0 walks up while two type-6 figures close in from both sides. Both get
		// health 0 when they meet, and the scene ends when figure 0 leaves the top.
		if (phase == 3) {
			if (figures[0] == null) {
				figures[0] = new Sprite();
				figures[0].setupCharacter(0, 0, 1);
				figures[0].posX = (screenWidth - figures[0].width) / 2 / 2;
				figures[0].posY = (screenHeight / 2 + figures[0].height) / 2;
				figures[0].facing = 2;
				figures[1] = new Sprite();
				figures[1].setupCharacter(0, 0, 6);
				figures[1].posX = (figures[1].posX - figures[1].width - 5) / 2;
				figures[1].posY = (screenHeight / 2 + figures[1].height) / 2;
				figures[1].facing = 6;
				figures[2] = new Sprite();
				figures[2].setupCharacter((screenWidth + 5) / 2, 0, 6);
				figures[2].posY = (screenHeight / 2 + figures[2].height) / 2;
				figures[2].facing = 4;
			}
			if (figures[0].posX < figures[1].posX + 30) {
				Sprite.inputKey = Canvas.UP;
				figures[0].update();
			}
			if (!figures[1].dead) {
				if (figures[2].posX - figures[1].posX < figures[1].width) {
					figures[1].health = 0;
					figures[2].health = 0;
				}
				Sprite.inputKey = Canvas.RIGHT;
				figures[1].update();
			}
			if (!figures[2].dead) {
				Sprite.inputKey = Canvas.LEFT;
				figures[2].update();
			}
			for (int j2 = 3; j2 < figures.length; j2++)
				if (figures[j2] != null)
					figures[j2].tick();

			done = figures[0].posY < 0;
		}
		// Restores the saved key, so a FIRE press skips the cut-scene even though the figure
		// updates ran without it.
		pressedKey = i;
		if (pressedKey == Canvas.FIRE || done)
			nextScene = 12;
	}

	// setup (credits)
	private final void loadCredits() {
		loadStrings("credits.txt");
		lines = wrapText(getString(0));
		firstLine = 0;
		lastKeyTick = 0;
		setSoftKeys(null, okCommand);
	}

	// draw
	private final void paintCredits(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// In the credits, firstLine counts pixels scrolled: line n sits at screenHeight +
		// n*(fontHeight+1) - firstLine. i passes over the lines already hidden under the logo
		// header.
		int i = Math.max(0, 
				(Math.max((screenHeight - getFrameHeight(2) - getFrameHeight(1)) / 2, 0)
						+ getFrameHeight(1) + 2 - (screenHeight - firstLine))
						/ (fontHeight + 1));
		int j1 = ((screenHeight + i * (fontHeight + 1)) - firstLine);
		for (int i1 = i; j1 < screenHeight && i1 < lines.length; i1++) {
			// Lines within 20 pixels of the bottom fade in: at 10 pixels from the bottom each
			// colour channel is 0xff*10/20 = 127.
			if (j1 < screenHeight - 20)
				g.setColor(0xffffff);
			else
				g.setColor(0xff * (screenHeight - j1)
						/ 20, 0xff * (screenHeight - j1)
						/ 20, 0xff * (screenHeight - j1)
						/ 20);
			g.drawString(lines[i1], screenWidth / 2, j1, 17);
			j1 += fontHeight + 1;
		}

		int j = Math.max((screenHeight - getFrameHeight(2) - getFrameHeight(1)) / 2, 0);
		g.setColor(0);
		// The header is painted after the text, so the text scrolls up under it; a red line marks
		// its lower edge.
		g.fillRect(0, 0, screenWidth, j + getFrameHeight(1) + 1);
		g.setColor(0xff0000);
		g.fillRect(0, j + getFrameHeight(1) + 1, screenWidth, 1);
		drawSprite(g, 1, screenWidth / 2, j / 4, 17);
	}

	// input
	private final void updateCredits() {
		// The text scrolls 2 pixels per tick. UP takes off 4 for a net 2 back, stopped at 0, and
		// DOWN adds 2 for a net 4.
		firstLine += 2;
		if (nextScene < 0) {
			if (heldKey == Canvas.UP) {
				firstLine -= 4;
				if (firstLine < 0)
					firstLine = 0;
			}
			if (heldKey == Canvas.DOWN)
				firstLine += 2;
			int i = Math.max((screenHeight - getFrameHeight(2) - getFrameHeight(1)) / 2, 0);
			// The credits end on FIRE or once the last line has scrolled above the header's lower
			// edge.
			if (pressedKey == Canvas.FIRE || screenHeight
					+ lines.length * (fontHeight + 1) - firstLine < i
							+ getFrameHeight(1) + 2)
				nextScene = 100;
		}
	}
}
