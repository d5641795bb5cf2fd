/*
 * Runs every actor on the play field through one class, where the mode field picks character, map
 * object or effect behaviour. update reads keys for the player or runs thinkAi for others, moves
 * through moveTo and fires. tick applies the damage other sprites left in pendingDamage and
 * advances effect timers and object destruction. Sprites find each other through the static
 * entitiesByLayer table: shots, blasts and collisions scan layers 4 and 3, and moveTo triggers
 * pickups in layer 1. The static tables filled by loadFrames, loadMoves, loadObjectInfo and
 * loadEffects must be loaded before sprites are set up, updated or drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One instance type serves every actor, and several fields change meaning with mode. For effects,
 * health is a lifetime in ticks, and animStep can hold an image index or a displayed number. For
 * objects, negative health is a burn countdown.
 */
public final class Sprite extends GameAssets{
	/**
	 * A box covers x from posX to posX + width - 1 and y from posY - height + 1 to posY, so y
	 * grows downwards and the centre is (posX + width / 2, posY - height / 2). moveTo, fireShot
	 * and explode all rely on this layout.
	 */
	public int posX;  // Left edge
	public int posY;  // Bottom edge
	/**
	 * Raises effect images above posY, and shot origins carry one too; collision boxes and shot
	 * tracing ignore it.
	 */
	public int altitude;  // Altitude above ground
	public int width;
	public int height;

	/**
	 * Projectile step length in pixels per update; setupEffect starts it at 5 and updateEffect
	 * adds 1 after every step, so projectiles speed up in flight.
	 */
	public int speed;
	/**
	 * Motion of debris effects (kind -1): each tick first takes 3 off velocityY, then adds it to
	 * altitude and adds velocityX to posX. With velocityY 18, the first tick raises altitude by
	 * 15.
	 */
	public int velocityX;
	public int velocityY;
	/**
	 * For the player these hold the aiming cursor in world pixels, kept inside the level width and
	 * the visible rows; a projectile effect copies them and flies towards them.
	 */
	public int targetX;  // Final X position
	public int targetY;  // Final Y position
	/**
	 * Persists across updates: while set, direction keys move the cursor instead of the character
	 * and FIRE ends aiming. Pressing 0 to switch weapons also clears it.
	 */
	public static boolean aiming;  // Whether the player is steering the aiming cursor
	public int outlineHeight = 0;  // Extra height drawn in the debug outline
	/**
	 * Keypad direction 1 to 9 with 5 unused: 2 up, 4 left, 6 right, 8 down, odd values diagonal.
	 * The step is ((d - 1) % 3 - 1, (d - 1) / 3 - 1), so 9 gives (1, 1), right and down.
	 */
	public int facing;  

	/**
	 * die sets it to 20 once a combo reaches three kills, and the player's update counts it down.
	 * While it is positive, the player auto-fires with weapon 0 and render may show the combo
	 * text.
	 */
	public static int comboTimer;
	/**
	 * Scene tick when the current combo reached three kills; render shows the combo text for 20
	 * ticks from it and switches font after 10.
	 */
	public static int lastHitTime;
	/**
	 * Damage collected from shots, blasts and contacts until the next tick applies it. Objects
	 * clear it every tick, characters only when it is applied, which waits while a transition
	 * runs.
	 */
	public int pendingDamage;  // Damage taken
	/**
	 * Keypad direction of the last hit, -1 for none; the setup methods reset it, and updateObject
	 * treats any positive value on type 14 as a trigger.
	 */
	public int hitDirection;  
	/**
	 * 0 and 3 are direct shots, and 4 marks blast damage from explode and hitNeighbors; the death
	 * branch in updateCharacter picks its visuals from this value.
	 */
	public int hitWeapon;  // Weapon type of the last hit
	/**
	 * Scene tick of the last damage a character took; starting at -10 keeps the two-tick hit shake
	 * in render off until a real hit.
	 */
	public int hurtTime = -10;
	/**
	 * Passed as the Graphics anchor when drawing effects: 33 is HCENTER|BOTTOM, 3 is
	 * HCENTER|VCENTER, 36 is LEFT|BOTTOM.
	 */
	public int anchor;  // Drawing anchor for effects
	public int mode;  // 0 = character, 1 = object, 2 = effect
	/**
	 * Index into frameData and moveData for the body image; setupCharacter derives it from
	 * typeFlags.
	 */
	public int frameSet;
	/**
	 * For characters, the type 0 to 12 that indexes the per-type tables below and frameData for
	 * the weapon overlay. For objects, the objectInfo row and image 176 + kind. For effects, the
	 * effectData row, a projectile direction 0 to 7, or a negative special kind.
	 */
	public int kind;
	/**
	 * Animation index into moveData[frameSet]. For eight-direction sets, 0 to 7 are idle and 8 to
	 * 15 are walking; 16 is the death animation and is kept once entered.
	 */
	public int animFrame;
	/**
	 * Step within animFrame: moveData rows hold frame, dx, dy triples, so step s reads entries 3s
	 * to 3s + 2. Effects reuse it as a tick counter, debris as its image index, and the -2 label
	 * as its shown multiplier.
	 */
	private int animStep;
	/**
	 * Equals 1 only during an update that fired; render uses it to pick the second row of weapon
	 * frames.
	 */
	public int attackActive;

	public static int inputKey;  // Latest pressed key
	/**
	 * Starts at 10, and the first alerted AI call only counts it down. Each shot taken then lowers
	 * it, and once below 0 the sprite retreats until it passes -30 and resets to 10.
	 */
	public int cooldown;  // AI attack counter, negative while retreating
	public boolean alerted;  // Whether the sprite has noticed the player
	/**
	 * Shots left per weapon 0 to 2 for playable types. Weapon 0 starts with 1 and is not spent by
	 * firing; weapons 1 and 2 lose one per shot.
	 */
	public int[] ammoCounts;
	/**
	 * Indexes weaponDamage, shotDelay and weaponRange. The player uses 0 to 2; enemies go up to 5.
	 * The value is copied onto projectiles and blasts so their damage matches the weapon.
	 */
	public int currentWeapon;
	public static int[] weaponDamage = {1, 5, 12, 50, 10, 10};  // Weapon damage
	public static int[] shotDelay = {1, 7, 10, 1, 1, 10};  // Ticks between shots per weapon
	// Shot range per weapon
	public static int[] weaponRange = {90, 90, 90, 10, 1, 90};  
	/**
	 * Scene tick of the player's last close-range hit; for 10 ticks after it kind stays 4 before
	 * returning to 1 + currentWeapon.
	 */
	public static int lastTriggerTime;
	/**
	 * Path length a projectile may still travel; updateEffect lowers it by speed each step and
	 * blasts when it reaches 0.
	 */
	public int remainingDistance;
	/**
	 * Counts updates since the last shot. A shot needs it above the weapon's shotDelay, so weapon
	 * 2, with delay 10, fires at most once every 11 updates.
	 */
	private int shotTimer;
	/**
	 * Extra weapon 0 shots owed after a manual one. A shot that finds nothing at close range sets
	 * it to 3, and the same shot already uses one, leaving two automatic follow-up shots.
	 */
	public static int bonusTimer;
	/**
	 * For characters, hit points; 0 or below means dying, and large types keep counting below 0
	 * while burning. For objects, below 0 is a burn countdown. For label effects, the ticks left.
	 */
	public int health;
	private int cooldownTimer;  // Ticks until the next spawn
	/**
	 * Type 10 starts with 6, and level data may replace that with a value of 0 or below; a
	 * negative value leaves its AI idle.
	 */
	private int charges;  // Remaining spawns or shots
	public boolean dead;
	public static int[][][] frameData; // Per-frame offsets [frameSet][frame]
	public static int[][][] moveData;  // Animations [frameSet][animation]: frame, dx, dy triples
	/**
	 * Row layout: [0] draw x offset, [1] width, [2] height, [3] type to become when destroyed
	 * (negative for none). Longer rows add [4] image offset from 211 and [5], [6] map-region
	 * offsets.
	 */
	public static int[][] objectInfo;  // Object information
	/**
	 * [effect][0] is the next effect, or negative to end; [1] and [2] shift the position when
	 * chaining; [3] is the number of ticks per effect.
	 */
	public static int[][] effectData;  // Effect information data[effectId][info]

	/**
	 * Rows are scanned from index 0 up to the first null, so each layer must be packed at the
	 * front. Layers 3 and 4 are hittable, and layer 1 holds pickups.
	 */
	public static Sprite[][] entitiesByLayer;  // Sprites by layer [layer][index]
	/**
	 * The single shared player; many rules compare against it by reference.
	 */
	public static Sprite player;
	public static boolean debugDraw = false;

	public static final int[] typeFlags = {0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 0, 1};  // 0 = base frame set, 1 = uses the previous base set, 2 = own set
	public static final int[] frameCount = {8, 8, 8, 8, 8, 4, 4, 4, 2, 1, 1, 2, 2};  // Number of facing directions
	public static final int[] frameBase = {10, 30, 46, 62, 78, 94, 102, 106, 114, 117, 223, 226, 230};  // Starting frame index in sprite sheet
	public static final int[] startWeapon = {0, 0, 1, 2, 3, 0, 5, 5, 0, 5, -1, 0, 1};  // Initial weapon
	/**
	 * Starting and maximum hit points per character type; pickUp caps healing at the player's
	 * entry.
	 */
	public static int[] hpTable = {0, GameConfig.armouredHealth, GameConfig.armouredHealth, GameConfig.armouredHealth, GameConfig.armouredHealth, 2, 1, 9, 0, 49, 9, 0, 24};
	/**
	 * die continues the combo while this is below 20, then resets it to 0.
	 */
	public static int hitWindow;  // Ticks since the last kill
	public static int comboCount;  // Consecutive kills
	public static int[] scoreTable = {0, 0, 0, 0, 0, 10, 25, 40, 0, 1000, 100, 0, 1000};  // Score per killed type
	public static int[] deathEffects = {-1, 16, 16, 16, 16, 20, 8, 24, -1, -1, -1, -1, -1};  // Effect spawned on death, -1 for none


	/**
	 * Resets the sprite into character type action at (x, y). Own-set types use themselves as
	 * frame set; others use the nearest lower type with flag 0. Type 3 walks 3, 2, 1 to 0, type 9
	 * stops at 8, and type 12 stops at 11.
	 */
	public final void setupCharacter(int x, int y, int action) {
		dead = false;
		mode = 0;
		kind = action;
		posX = x;
		posY = y;
		if (typeFlags[action] == 2) {  // Type 2 has its own frame set
			frameSet = action;
		}
		else {  
			// Go backwards until finding the base frame set
			int baseType = action;
			while(typeFlags[baseType] != 0 ){
				baseType--;
			}
			frameSet = baseType;
		}
		animFrame = 0;       // First animation frame
		animStep = 0;       // Action animation phase
		attackActive = 0;      // Attack sequence active phase
		// Starts facing up (keypad 2).
		facing = 2;
		width = 15;
		height = 10;
		shotTimer = 0;
		currentWeapon = startWeapon[action];  // Initialize with default attack
		hitDirection = -1;
		health = hpTable[action];
		// Only the playable types 0 to 4 get ammo counters. currentWeapon indexes the counters, so
		// it must stay below 3 for them.
		if (action <= 4) {
			// Initialize ammo tracking (weapon inventory)
			ammoCounts = (new int[] {0x1, 0x0, 0x0});
		}
		// Types 9, 10 and 12 need larger boxes; type 10 also gets 6 charges, used by its spawns
		// and its dying debris.
		if (action == 9) {
			width = 72;
			height = 27;
		} else if (action == 10) {
			width = 70;
			height = 15;
			charges = 6;
		} else if (action == 12) {
			width = 76;
			height = 22;
		}
		// Characters start awake, so only level data (load) can leave types 5 and 7 asleep;
		// cooldown 10 makes the first AI call a pause.
		alerted = true;
		cooldown = 10;
	}

	/**
	 * Resets the sprite into map object type at (x, y). The box comes from its objectInfo row or,
	 * without one, from image 176 + type. Health comes from GameConfig by type, and charges
	 * restarts the spawn count.
	 */
	public final void setupObject(int x, int y, int type) {
		dead = false;
		mode = 1;
		kind = type;
		posX = x;
		posY = y;
		if (objectInfo[type] != null) {
			width = objectInfo[type][1];
			height = objectInfo[type][2];
		} else {
			width = getFrameWidth(176 + type);
			height = getFrameHeight(176 + type);
		}
		// Spawning objects 5 and 6 wait for alertEnemies before producing soldiers.
		alerted = false;
		cooldownTimer = 0;
		hitDirection = -1;
		health = GameConfig.objectHealth;
		switch (type) {
			case 5:
				health = GameConfig.bunkerHealth;
				break;
			case 6:
			case 20:
				health = GameConfig.houseHealth;
				break;
			case 28:
				health = GameConfig.barrelHealth;
				break;
			default:
				break;
		}
		charges = 0;
	}

	/**
	 * Resets the sprite into an effect at (x, y), raised by altitude. Type 1 means a projectile
	 * and needs targetX and targetY set first. It becomes direction 0 to 7: the keypad cell 0 to 8
	 * (row * 3 + column) with the centre removed. Example: a target 10 right and 20 up gives cell
	 * 1, which updateEffect turns back into keypad 2, up.
	 */
	public final void setupEffect(int x, int y, int altitude, int type) {
		dead = false;
		mode = 2;
		posX = x;
		posY = y;
		this.altitude = altitude;
		width = 0;
		height = 0;
		if (type == 1) {
			// Projectile: pick one of eight directions towards the target
			int dx = targetX - x;
			int dy = targetY - y;
			type = 0;
			// An axis counts when its distance exceeds half the other one, so when both are within
			// a factor of two, both count and a diagonal results.
			if (Math.abs(dy) > Math.abs(dx) / 2) {
				if (dy > 0) {
					type += 6;
				}
			} else {
				type += 3;
			}
			if (Math.abs(dx) > Math.abs(dy) / 2) {
				if (dx > 0) {
					type += 2;
				}
			} else {
				type++;
			}
			if (type >= 4) {
				type--;
			}
			speed = 5;
		}
		this.kind = type;
		if (type >= 0) {
			animStep = 0;
		}
	}

	/**
	 * Per-frame behaviour, dispatched by mode; damage and timers are handled separately in tick.
	 */
	public final void update() {
		if (mode == 0) {
			updateCharacter();
			return;
		}
		if (mode == 2) {
			updateEffect();
			return;
		}
		if (mode == 1) {
			updateObject();
		}
	}

	/**
	 * Advances timers and applies damage: effects age, chain or die; characters take
	 * pendingDamage; objects burn down and are destroyed or replaced.
	 */
	public final void tick() {
		if (mode == 2) {
			if (kind == -1) {
				// Flying debris
				velocityY -= 3;
				altitude += velocityY;
				posX += this.velocityX;
				// Debris is removed once it has fallen more than its image height below the ground
				// line while moving down.
				if (altitude < -getFrameHeight(animStep) && velocityY < 0) {
					dead = true;
					return;
				}
			} else {
				if (kind == 42) {
					// Descends onto the floor, then the hero appears
					posY = PlayScreen.levelHeight - 100 + (posY - PlayScreen.levelHeight + 100) * (altitude - 5) / altitude;
					altitude -= 5;
					// Clears the key pressed this tick so the descent ignores input.
					pressedKey = 0;
					if (altitude <= 0) {
						posY = PlayScreen.levelHeight - 100;
						dead = true;
						PlayScreen.player.dead = false;
						// On landing, the player is revived, added to layer 4 and placed on the
						// landing row.
						PlayScreen.addActor(PlayScreen.player, 4);
					}
					player.posY = posY;
					return;
				}
				// Text labels: health is their lifetime in ticks, and the multiplier label -2 also
				// rises one pixel per tick.
				if (kind == -2 || kind == -3 || kind == -4 || kind == -5) {
					if (kind == -2) {
						altitude++;
					}
					health--;
					dead = health <= 0;
					return;
				}
				// The blast ring runs animStep 1 to 10 and is removed on the 11th tick.
				if (kind == -6) {
					animStep++;
					dead = animStep > 10;
					return;
				}
				// After effectData[kind][3] ticks, the effect either chains into the next effect,
				// shifted by that row's offsets, or ends. Effect 40 leaves effect 41 behind when
				// it ends.
				if (++animStep > effectData[kind][3]) {
					if (effectData[kind][0] >= 0) {
						posX += effectData[kind][1];
						posY += effectData[kind][2];
						kind = effectData[kind][0];
						animStep = 0;
						return;
					}
					dead = true;
					if (kind == 40) {
						Sprite effect = new Sprite();
						effect.setupEffect(posX, posY, 0, 41);
						effect.anchor = 3;
						PlayScreen.addActor(effect, 2);
						return;
					}
				}
			}
		} else if (mode == 0) {
			// Damage waits while a transition runs. A character already at 0 or below keeps its
			// health, which lets large types count down below 0 in updateCharacter.
			if (pendingDamage > 0 && PlayScreen.transitionTimer < 0) {
				if (player == this) {
					PlayScreen.barDirty = true;
				}
				if (health > 0) {
					health = Math.max(0, health - pendingDamage);
				}
				if (this == player && health < 0) {
					health = 0;
				}
				pendingDamage = 0;
				// hurtTime drives the hit shake in render, and any applied hit wakes the sprite.
				hurtTime = sceneTicks;
				alerted = true;
				return;
			}
		} else if (mode == 1) {
			// cooldownTimer paces spawning in updateObject.
			if (cooldownTimer > 0) {
				cooldownTimer--;
			}
			// Negative health is a burn countdown that drops by one per tick.
			if (health < 0) {
				health--;
			}
			// An object whose broken type is itself takes no damage, and a burning one takes no
			// more; a lethal hit stops at -1 to start the countdown.
			if (pendingDamage > 0 && kind != objectInfo[kind][3] && health >= 0) {
				health = Math.max(health - pendingDamage, -1);
			}
			// While burning, the object hurts its surroundings each tick. A barrel jumps to -10,
			// so it is destroyed on the next tick instead of after the ten ticks other objects
			// need to pass -10.
			if (health < 0) {
				hitNeighbors();
				if (kind == 28 && health > -10) {
					health = -10;
				}
			}
			// On destruction, if the broken type has its own info row, the sprite turns into it in
			// place. Otherwise the sprite is removed, and the broken type, if any, is added as a
			// separate object on layer 0.
			if (health < -10) {
				if (objectInfo[kind][3] >= 0 && objectInfo[objectInfo[kind][3]] != null) {
					// Turn into the broken variant and redraw the affected area
					int left = PlayScreen.levelWidth;
					int right = 0;
					int top = PlayScreen.levelHeight;
					int bottom = 0;
					// The redraw rectangle is the union of the map images of the old and new
					// types; right stays 0 when neither has one, which skips the redraw.
					if (objectInfo[kind].length > 4) {
						left = posX + objectInfo[kind][5];
						right = posX + objectInfo[kind][5] + getFrameWidth(211 + objectInfo[kind][4]);
						top = posY + objectInfo[kind][6] - getFrameHeight(211 + objectInfo[kind][4]);
						bottom = posY + objectInfo[kind][6];
					}
					int brokenType = objectInfo[kind][3];
					// After this call kind is the broken type, so the following lookups read the
					// new row.
					setupObject(posX, posY, brokenType);
					if (objectInfo[kind].length > 4) {
						left = Math.min(left, posX + objectInfo[kind][5]);
						right = Math.max(right, posX + objectInfo[kind][5] + getFrameWidth(211 + objectInfo[kind][4]));
						top = Math.min(top, posY + objectInfo[kind][6] - getFrameHeight(211 + objectInfo[kind][4]));
						bottom = Math.max(bottom, posY + objectInfo[kind][6]);
					}
					if (right > 0) {
						PlayScreen.renderMapRegion(left, top, right, bottom);
					}
					// The broken variant starts with 2 health instead of its GameConfig value.
					health = 2;
					hitDirection = -1;
				} else {
					dead = true;
					if (objectInfo[kind].length > 4) {
						PlayScreen.renderMapRegion(posX + objectInfo[kind][5], posY + objectInfo[kind][6] - getFrameHeight(211 + objectInfo[kind][4]),
								posX + objectInfo[kind][5] + getFrameWidth(211 + objectInfo[kind][4]), posY + objectInfo[kind][6]);
					}
					if (objectInfo[kind][3] >= 0) {
						Sprite remains = new Sprite();
						// Remains are centred on the destroyed object's image: x moves back by its
						// draw offset and by half the width difference of the two images.
						remains.setupObject(posX - objectInfo[kind][0] + (getFrameWidth(176 + kind) - getFrameWidth(176 + objectInfo[kind][3])) / 2, posY, objectInfo[kind][3]);
						PlayScreen.addActor(remains, 0);
					}
					// In scene 21, destroying types 6, 5 and 20 is counted, and some show a tip in
					// the first missions.
					if (sceneIndex == 21) {
						if (kind == 6) {
							if (GameScreen.currentMission == 0) {
								PlayScreen.showTip(25);
							}
							// typeFlags.length - 5 is 8, so object kills are counted after the
							// character slots (kind - 5 for types 5 to 12).
							PlayScreen.killCounts[typeFlags.length - 5]++;
						}
						if (kind == 5) {
							if (GameScreen.currentMission == 0) {
								PlayScreen.showTip(29);
							}
							PlayScreen.killCounts[typeFlags.length - 5 + 1]++;
						}
						if (kind == 20) {
							if (GameScreen.currentMission == 1) {
								PlayScreen.showTip(26);
							}
							PlayScreen.killCounts[typeFlags.length - 5 + 2]++;
						}
						if (kind == 28 && GameScreen.currentMission == 0) {
							PlayScreen.showTip(24);
						}
					}
				}
			}
			// Objects drop any damage not applied this tick.
			pendingDamage = 0;
		}
	}

	/**
	 * Runs one character step: reads keys or asks thinkAi, picks a walk or idle animation, and
	 * plays the dying sequence. It then advances the animation, moving through moveTo, and finally
	 * fires if asked and the weapon is ready.
	 */
	private final void updateCharacter() {
		if (dead) {
			return;
		}
		shotTimer++;
		int direction = -1;
		int fire = 0;
		// In scenes 20 and 21, input and AI pause during a transition and non-player characters
		// use thinkAi; in other scenes every character takes the key path.
		if (PlayScreen.transitionTimer < 0 || sceneIndex != 20 && sceneIndex != 21) {
			if (this != PlayScreen.player && (sceneIndex == 20 || sceneIndex == 21)) {
				int[] decision = thinkAi();
				direction = decision[0];
				fire = decision[1] != 0 ? 1 : 0;
			} else {
				if (comboTimer > 0) {
					comboTimer--;
				}
				if (lastTriggerTime + 10 < sceneTicks && (sceneIndex == 20 || sceneIndex == 21)) {
					kind = 1 + this.currentWeapon;
				}
				int key;
				// A key pressed this tick (pressedKey) comes first, then the last press while it is held and unused.
				if ((key = pressedKey) == 0) {
					key = inputKey;
				}
				// Arrow keys map to keypad directions 2, 4, 6 and 8; digit keys 1 to 9 give their
				// own direction.
				switch (key) {
					case Canvas.UP:
						direction = 2;
						break;
					case Canvas.LEFT:
						direction = 4;
						break;
					case Canvas.RIGHT:
						direction = 6;
						break;
					case Canvas.DOWN:
						direction = 8;
						break;
					case Canvas.FIRE:
						fire = 1;
						break;
					case Canvas.KEY_STAR:
						// '*' finishes the level when cheats are enabled
						if (GameConfig.cheatsEnabled) {
							PlayScreen.canContinue = true;
							PlayScreen.transitionTimer = 0;
							inputKey = 0;
						}
						break;
					case Canvas.KEY_NUM0:
						// '0' switches to the next weapon with ammo
						bonusTimer = 0;
						aiming = false;
						this.currentWeapon++;
						// Cycles to the next of weapons 1 and 2 with ammo and wraps to 0.
						while (this.currentWeapon < 3 && ammoCounts[this.currentWeapon] <= 0) {
							this.currentWeapon++;
						}
						if (this.currentWeapon >= 3) {
							this.currentWeapon = 0;
						}
						kind = 1 + this.currentWeapon;
						PlayScreen.iconDirty = true;
						inputKey = 0;
						break;
					default:
						if (key > Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
							direction = key - Canvas.KEY_NUM0;
						}
						break;
				}
				// Aiming reach in Manhattan pixels from the centre; for the 15 by 10 player this
				// is 90 + 7 + 5 = 102.
				int range = weaponRange[2] + width / 2 + height / 2;
				if (aiming) {
					// Move the aiming cursor, kept within range of the sprite's center
					if (direction > 0) {
						// The cursor steps 5 pixels in the keypad direction and is accepted while
						// within reach; otherwise it is put on the edge of the reach diamond.
						int cursorX = targetX + ((direction - 1) % 3 - 1) * 5;
						int cursorY = targetY + ((direction - 1) / 3 - 1) * 5;
						if (Math.abs(cursorX - this.posX - width / 2) + Math.abs(cursorY - posY + height / 2) <= range) {
							targetX = cursorX;
							targetY = cursorY;
						} else if (direction != 2 && direction != 8) {
							if (direction == 4 || direction == 6) {
								if (cursorX < this.posX + width / 2 - range) {
									cursorX = this.posX + width / 2 - range;
								} else if (cursorX > this.posX + width / 2 + range) {
									cursorX = this.posX + width / 2 + range;
								}
								// Horizontal steps clamp x to the reach, then set y on the diamond
								// edge on the cursor's side. Example: centre (100, 200), reach
								// 102, cursor (150, 260): 50 + 60 exceeds 102, so x stays 150 and
								// y becomes 200 + (102 - 50) = 252.
								int clampedY = posY - height / 2 + (cursorY < posY - height / 2 ? -1 : 1) * (range - Math.abs(cursorX - this.posX - width / 2));
								targetX = cursorX;
								targetY = clampedY;
							}
						} else {
							if (cursorY < posY - height / 2 - range) {
								cursorY = posY - height / 2 - range;
							} else if (cursorY > posY - height / 2 + range) {
								cursorY = posY - height / 2 + range;
							}
							// Vertical steps do the same with the axes swapped.
							targetX = this.posX + width / 2 + (cursorX < this.posX + width / 2 ? -1 : 1) * (range - Math.abs(cursorY - posY + height / 2));
							targetY = cursorY;
						}
						// Keeps the cursor within the level width and the visible rows.
						if (targetX < 0) {
							targetX = 0;
						} else if (targetX >= PlayScreen.levelWidth) {
							targetX = PlayScreen.levelWidth;
						}
						if (targetY < PlayScreen.scrollY) {
							targetY = PlayScreen.scrollY;
						} else if (targetY > PlayScreen.scrollY + viewHeight) {
							targetY = PlayScreen.scrollY + viewHeight;
						}
					}
					// While aiming, the character does not walk; FIRE confirms the target and ends
					// aiming.
					direction = -1;
					if (fire != 0) {
						aiming = false;
						inputKey = 0;
					}
				} else if (fire != 0 && this.currentWeapon == 2) {
					targetX = this.posX + width / 2 + (range - 2) * ((facing - 1) % 3 - 1) / (1 + facing % 2);
					targetY = posY - height / 2 + (range - 2) * ((facing - 1) / 3 - 1) / (1 + facing % 2);
					if (targetX < 0) {
						targetX = 0;
					} else if (targetX >= PlayScreen.levelWidth) {
						targetX = PlayScreen.levelWidth;
					}
					if (targetY < PlayScreen.scrollY) {
						targetY = PlayScreen.scrollY;
					} else if (targetY > PlayScreen.scrollY + viewHeight) {
						targetY = PlayScreen.scrollY + viewHeight;
					}
					if (PlayScreen.gameMode == 0) {
						aiming = true;
						fire = 0;
					}
					inputKey = 0;
				}
				// Faces the eight-way direction nearest the cursor, using the same half-distance
				// rule as the projectile directions in setupEffect.
				if (aiming) {
					// Face towards the cursor
					int dx = targetX - this.posX - width / 2;
					int dy = targetY - posY + height / 2;
					facing = 1;
					if (Math.abs(dy) > Math.abs(dx) / 2) {
						if (dy > 0) {
							facing += 6;
						}
					} else {
						facing += 3;
					}
					if (Math.abs(dx) > Math.abs(dy) / 2) {
						if (dx > 0) {
							facing += 2;
						}
					} else {
						facing++;
					}
				}
				// Combo and bonus timers keep weapon 0 firing without input.
				if (fire == 0 && this.currentWeapon == 0 && (comboTimer > 0 || bonusTimer > 0) && (sceneIndex == 20 || sceneIndex == 21)) {
					fire = 1;
				}
			}
		}
		int animation = -1;
		// Eight-direction sets walk with animations 8 to 15 for directions 1 to 4 and 6 to 9;
		// direction 6 gives 8 + 4 = 12. Two-direction sets only walk left (2) or right (3);
		// single-direction sets use 1.
		if (direction > 0) {
			facing = direction;
			if (frameCount[frameSet] == 8) {
				if (direction >= 6) {
					direction -= 2;
				} else {
					direction--;
				}
				animation = 8 + direction;
			} else if (frameCount[frameSet] == 2) {
				if (direction == 4) {
					animation = 2;
				}
				if (direction == 6) {
					animation = 3;
				}
			} else if (frameCount[frameSet] == 1 && direction > 0) {
				animation = 1;
			}
		}
		// Types 9 and above burn down before dying. Health keeps dropping, type 10 throws a debris
		// piece every third tick while charges remain, and nearby sprites are hurt each tick. die
		// runs below -20, or below -30 for type 12.
		if (health <= 0) {
			if (kind >= 9) {
				health--;
				if (kind == 10 && charges > 0 && Math.abs(health) % 3 == 2 && (sceneIndex == 20 || sceneIndex == 21)) {
					Sprite debris = new Sprite();
					debris.setupEffect(this.posX + width / 2, posY + height / 2, 15, -1);
					debris.animStep = 170;
					debris.velocityX = 5;
					debris.anchor = 33;
					debris.velocityY = 18;
					PlayScreen.addActor(debris, 2);
					charges--;
				}
				hitNeighbors();
				if (health < -20 && kind != 12 || health < -30) {
					die();
				}
				return;
			}
			// Smaller types die at once; the remains depend on hitWeapon and type.
			die();
			// Half of all weapon 3 kills split into two debris pieces: the body's current frame
			// flies left and the weapon frame flies right.
			if (hitWeapon == 3 && kind != 6 && randomInt(2) == 0) {
				// Body and weapon fly apart
				Sprite debris = new Sprite();
				int frame = moveData[frameSet][animFrame][animStep * 3];
				// The altitude makes the bottom-anchored debris image sit where drawFrame drew the
				// frame, whose top is at posY - 14 + offset.
				debris.setupEffect(this.posX + 3 + frameData[frameSet][frame][0], posY, 14 - frameData[frameSet][frame][1] - getFrameHeight(frameBase[frameSet] + frame), -1);
				debris.velocityX = -5;
				debris.animStep = frameBase[frameSet] + frame;
				debris.anchor = 36;
				debris.velocityY = 10;
				PlayScreen.addActor(debris, 2);
				int weaponFrame;
				// The weapon frame uses the four-direction order: up 0, right 1, down 2, left 3.
				if (facing < 4) {
					weaponFrame = 0;
				} else if (facing == 4) {
					weaponFrame = 3;
				} else if (facing == 6) {
					weaponFrame = 1;
				} else {
					weaponFrame = 2;
				}
				Sprite weaponDebris = new Sprite();
				weaponDebris.setupEffect(this.posX + 3 + frameData[kind][weaponFrame][0], posY, 14 - frameData[kind][weaponFrame][1], -1);
				weaponDebris.velocityX = 5;
				weaponDebris.animStep = frameBase[kind] + weaponFrame;
				weaponDebris.anchor = 36;
				weaponDebris.velocityY = 10;
				PlayScreen.addActor(weaponDebris, 2);
			} else if (kind == 6) {
				explode(15);
				Sprite blast = new Sprite();
				blast.setupEffect(this.posX + width / 2, posY, 0, 8);
				blast.anchor = 33;
				PlayScreen.addActor(blast, 2);
				dead = true;
			} else if (hitWeapon != 4 && (hitWeapon == 0 || hitWeapon == 3 || kind >= 5)) {
				// Weapons other than 0 and 3 leave a remains effect on types 5 and 7: effect 34
				// for type 7 and effect 28 for type 5. In scenes 20 and 21, half of type 5 kills
				// use effect 36 instead, centred and drawn on layer 5.
				if (hitWeapon != 0 && hitWeapon != 3) {
					if (kind <= 7) {
						int effect = -1;
						if (kind == 5) {
							if (sceneIndex != 21 && sceneIndex != 20 || randomInt(2) != 0) {
								effect = 28;
							} else {
								effect = 36;
							}
						}
						if (kind == 7) {
							effect = 34;
						}
						Sprite remains = new Sprite();
						remains.setupEffect(this.posX + width / 2, posY, 0, effect);
						if (effect != 36) {
							remains.anchor = 33;
							PlayScreen.addActor(remains, 2);
						} else {
							remains.posY -= getFrameHeight(125 + effect) / 2;
							remains.anchor = 3;
							PlayScreen.addActor(remains, 5);
						}
					}
				} else {
					// Weapon 0 and 3 kills play death animation 16 and add the type's death effect
					// once, on the first tick; without that animation the update stops here.
					animation = 16;
					if (animFrame != 16 && deathEffects[kind] >= 0) {
						Sprite remains = new Sprite();
						remains.setupEffect(this.posX + width / 2, posY, 0, deathEffects[kind]);
						remains.anchor = 33;
						PlayScreen.addActor(remains, 2);
					}
					if (16 >= moveData[frameSet].length || moveData[frameSet][16] == null || moveData[frameSet][16].length <= 0) {
						return;
					}
				}
			} else {
				Sprite debris = new Sprite();
				debris.setupEffect(this.posX + width / 2, posY, 0, -1);
				debris.velocityX = hitDirection == 4 ? -5 : 5;
				if (kind == 7) {
					debris.animStep = 171;
					debris.velocityX = -5;
				} else if (kind == 5) {
					debris.animStep = 170;
					debris.velocityX = 5;
				} else {
					debris.animStep = 169;
				}
				debris.anchor = 33;
				debris.velocityY = 18;
				PlayScreen.addActor(debris, 2);
			}
		}
		if (animFrame == 16) {
			animation = animFrame;
		}
		// Idle pose: eight-direction sets use animations 0 to 7 by facing, skipping 5; other sets
		// use 0.
		if (animation == -1) {
			if (frameCount[frameSet] == 8) {
				if (facing < 6) {
					animation = 0 + facing - 1;
				} else {
					animation = 0 + facing - 2;
				}
			} else {
				animation = 0;
			}
		}
		// An animation the set lacks leaves the current one running.
		if (animation >= moveData[frameSet].length) {
			animation = -1;
		}
		// Tip 19 + spot shows while the player stands within the 10 pixels up to a spot's row on
		// that spot's level.
		if (this == player && sceneIndex == 21) {
			// Hint spots: {level number, y position}
			int[][] hintSpots = {{1, 1277}, {1, 1762}, {2, 1500}, {3, 1756}};
			int shownCount = 0;
			for (int spot = 0; spot < hintSpots.length; spot++) {
				if (GameScreen.currentMission + 1 == hintSpots[spot][0] && posY <= hintSpots[spot][1] && posY >= hintSpots[spot][1] - 10) {
					PlayScreen.showTip(19 + spot);
				}
			}
		}
		// Repeating the same animation advances one step, wrapping after the last triple, and
		// moves by that step's dx, dy through moveTo so collisions apply. A new animation restarts
		// at step 0 without moving. A 12-entry row has 4 steps.
		if (animation >= 0 || hitDirection >= 0) {
			if (animation == animFrame) {
				animStep++;
				if (animStep >= moveData[frameSet][animFrame].length / 3) {
					animStep = 0;
				}
				moveTo(this.posX + moveData[frameSet][animFrame][animStep * 3 + 1], posY + moveData[frameSet][animFrame][animStep * 3 + 2], width, height, false);
			} else if (animation >= 0) {
				animStep = 0;
			} else {
				animation = animFrame;
			}
			animFrame = animation;
		}
		// Four-direction weapon overlays cannot show diagonals, so odd facings snap to up or down;
		// single-direction ones face down.
		if (frameCount[kind] == 4 && facing % 2 == 1) {
			if (facing < 4) {
				facing = 2;
			} else {
				facing = 8;
			}
		} else if (frameCount[kind] == 1) {
			facing = 8;
		}
		attackActive = 0;
		if (fire != 0 && kind != 6) {
			int delay = shotDelay[this.currentWeapon];
			int[] origin;
			// Fires once shotTimer exceeds the weapon's delay; the muzzle position comes from the
			// current weapon frame.
			if ((shotTimer < 0 || shotTimer > delay) && (origin = getShotOrigin()) != null) {
				shotTimer = 0;
				attackActive = 1;
				if (this == player) {
					// Try a close-range hit first
					int savedWeapon = this.currentWeapon;
					// The player first tries a weapon 3 shot of range 10. fireShot returns a
					// target only for a character of type 7 or below, which then takes 50 damage
					// instead of the normal shot, and kind stays 4.
					this.currentWeapon = 3;
					kind = 4;
					Sprite target = fireShot(origin, weaponRange[this.currentWeapon], false);
					this.currentWeapon = savedWeapon;
					if (target != null) {
						lastTriggerTime = sceneTicks;
						return;
					}
					// A weapon 0 shot that found nothing close starts two automatic follow-up
					// shots through bonusTimer.
					if (bonusTimer <= 0 && (sceneIndex == 20 || sceneIndex == 21) && this.currentWeapon == 0) {
						bonusTimer = 3;
					}
					kind = 1 + this.currentWeapon;
					if (bonusTimer > 0) {
						bonusTimer--;
					}
				}
				// Every weapon except 1 wakes enemies and plays its sound here; weapon 1's burst
				// in fireShot plays its own.
				if (this.currentWeapon != 1) {
					alertEnemies(origin[0], origin[1]);
					playSoundUnlessPlaying(this.currentWeapon);
				}
				// Weapons 2 and 5 launch a projectile effect that flies to a target; the others
				// hit at once along the facing.
				if (this.currentWeapon != 2 && this.currentWeapon != 5) {
					fireShot(origin, weaponRange[this.currentWeapon], false);
				} else {
					Sprite projectile = new Sprite();
					if (player == this) {
						projectile.targetX = targetX;
						projectile.targetY = targetY;
					} else {
						// Enemies aim their projectiles range pixels along facing, without halving
						// diagonals.
						projectile.targetX = origin[0] + weaponRange[this.currentWeapon] * ((facing - 1) % 3 - 1);
						projectile.targetY = origin[1] + weaponRange[this.currentWeapon] * ((facing - 1) / 3 - 1);
					}
					if (kind == 9) {
						projectile.setupEffect(origin[0] - 4, origin[1] + 11, origin[2], 1);
					} else {
						projectile.setupEffect(origin[0], origin[1], origin[2], 1);
					}
					projectile.anchor = 3;
					// The projectile carries range and weapon, so its own fireShot calls deal this
					// weapon's blast.
					projectile.remainingDistance = weaponRange[this.currentWeapon];
					projectile.currentWeapon = this.currentWeapon;
					PlayScreen.addActor(projectile, 2);
				}
				// Only the player spends ammo, and only for weapons 1 and 2. When a weapon runs
				// dry it steps down to the next one with ammo, with kind following at 1 + weapon.
				if (this == player && this.currentWeapon != 0 && this.currentWeapon != 3) {
					ammoCounts[this.currentWeapon]--;
					while (this.currentWeapon > 0 && ammoCounts[this.currentWeapon] <= 0) {
						this.currentWeapon--;
						kind--;
					}
					PlayScreen.iconDirty = true;
				}
			}
		}
	}

	// Returns {x, y, altitude, direction} of the weapon's muzzle
	private final int[] getShotOrigin() {
		// Picks the weapon frame for the current facing from frameData[kind] and offsets the
		// muzzle by 3 plus entries [2] and [3]. Eight-direction weapons use frames 8 to 15 (facing
		// 6 gives 12), four-direction ones use 4 to 7, and type 12 alternates 2 and 3 with its
		// animation and shoots down.
		int frame;
		if (kind == 12) {
			frame = 2 + animFrame % 2;
		} else if (frameCount[kind] == 8) {
			if (facing < 6) {
				frame = 7 + facing;
			} else {
				frame = 6 + facing;
			}
		} else if (frameCount[kind] == 4) {
			if (facing < 4) {
				frame = 4;
			} else if (facing == 4) {
				frame = 7;
			} else if (facing == 6) {
				frame = 5;
			} else {
				frame = 6;
			}
		} else {
			frame = 1;
		}
		// Side shots of four-direction weapons leave from mid-height, with the frame offset moved
		// into the altitude.
		if (frameCount[kind] == 4 && (facing == 4 || facing == 6)) {
			return new int[]{posX + 3 + frameData[kind][frame][2], posY - height / 2, 14 + frameData[kind][frame][3] - height / 2, kind == 12 ? 8 : facing};
		}
		return new int[]{posX + 3 + frameData[kind][frame][2], posY - frameData[kind][frame][3], 14, kind == 12 ? 8 : facing};
	}

	/**
	 * Marks the sprite dead and, in scenes 20 and 21, scores the kill or starts the end
	 * transition.
	 */
	private final void die() {
		dead = true;
		if (sceneIndex != 20 && sceneIndex != 21) {
			return;
		}
		if (this != PlayScreen.player) {
			// Kills less than 20 ticks apart extend the combo, up to 10; otherwise it restarts at
			// 1.
			if (hitWindow < 20) {
				if (comboCount < 10) {
					comboCount++;
				}
			} else {
				comboCount = 1;
			}
			hitWindow = 0;
			// killCounts starts at index 0 with type 5.
			PlayScreen.killCounts[kind - 5]++;
			// From the third kill in a row, the score is multiplied by combo - 1 and a -2 label
			// shows this for 10 ticks. Example: a fourth kill of a type 6 scores 25 *
			// scoreMultiplier * 3.
			if (comboCount >= 3) {
				if (comboCount == 3) {
					lastHitTime = sceneTicks;
					playSound(3);
				}
				comboTimer = 20;
				PlayScreen.addScore(scoreTable[kind] * PlayScreen.scoreMultiplier * Math.min(comboCount - 1, 10));
				Sprite label = new Sprite();
				label.setupEffect(posX + width / 2, posY - height / 2, 20, -2);
				label.animStep = Math.min(comboCount - 1, 10);
				label.health = 10;
				PlayScreen.addActor(label, 2);
			} else {
				PlayScreen.addScore(scoreTable[kind] * PlayScreen.scoreMultiplier);
			}
		} else if (PlayScreen.transitionTimer < 0) {
			PlayScreen.transitionTimer = 0;
		}
		// Killing type 12 while the player lives ends the level with continue allowed.
		if (kind == 12 && player.health > 0 && PlayScreen.transitionTimer < 0) {
			PlayScreen.transitionTimer = 0;
			PlayScreen.canContinue = true;
		}
	}

	/**
	 * Blasts around the box centre with the given radius: plays a sound by size, vibrates, leaves
	 * a crater object, wakes enemies and damages sprites in layers 4 and 3. Damage is
	 * weaponDamage[currentWeapon] of this sprite, so callers set currentWeapon first.
	 */
	private final void explode(int radius) {
		if (radius < 20) {
			playSound(1);
		} else {
			playSound(5);
		}
		vibrate();
		int centerX = posX + width / 2;
		int centerY = posY - height / 2;
		// The crater is left out only in scene 21, game mode 0, mission 70, when it would reach
		// above row 120.
		if (sceneIndex != 21 || PlayScreen.gameMode != 0 || GameScreen.currentMission != 70 || centerY - getFrameHeight(183) / 2 >= 120) {
			Sprite crater = new Sprite();
			crater.setupObject(centerX - getFrameWidth(183) / 2, centerY + getFrameHeight(183) / 2, 7);
			PlayScreen.addActor(crater, 0);
		}
		int radiusSquared = radius * radius;
		alertEnemies(centerX, centerY);
		for (int layer = 4; layer >= 3; layer--) {
			if (entitiesByLayer[layer] != null) {
				for (int index = 0; index < entitiesByLayer[layer].length && entitiesByLayer[layer][index] != null; index++) {
					Sprite other = entitiesByLayer[layer][index];
					// Distance runs from the centre to the nearest edge of the other box (0
					// inside), with the vertical part scaled by scaleDistance. With radius 15, 10
					// across and 8 up gives 100 + 13 * 13 = 269, no hit; 10 across alone gives 100
					// < 225, a hit.
					int dx = Math.max(0, Math.abs(other.posX + other.width / 2 - centerX) - other.width / 2);
					int dy = scaleDistance(Math.max(0, Math.abs(other.posY - other.height / 2 - centerY) - other.height / 2));
					if (dx * dx + dy * dy < radiusSquared) {
						// Damage replaces any pending amount instead of adding to it.
						other.pendingDamage = weaponDamage[currentWeapon];
						other.hitWeapon = 4;
						if (other.posX + other.width / 2 > centerX) {
							other.hitDirection = 6;
						} else {
							other.hitDirection = 4;
						}
					}
				}
			}
		}
	}

	/**
	 * Hurts sprites reaching within 5 pixels of this box with 1 damage, counted as a blast;
	 * burning objects and dying large characters call it each tick. The player is skipped, and in
	 * layer 3 only types 2, 4 and 25 are hit.
	 */
	public final void hitNeighbors() {
		if (kind == 28) {
			playSoundUnlessPlaying(1);
		} else {
			playSoundUnlessPlaying(5);
		}
		vibrate();
		PlayScreen.shakeTimer = Math.max(1, PlayScreen.shakeTimer);
		int hitCount = 0;
		int layerCount = 0;
		for (int layer = 4; layer >= 3; layer--) {
			if (entitiesByLayer[layer] != null) {
				for (int index = 0; index < entitiesByLayer[layer].length && entitiesByLayer[layer][index] != null; index++) {
					Sprite other;
					if ((other = entitiesByLayer[layer][index]) != player && (layer != 3 || other.kind == 4 || other.kind == 2 || other.kind == 25)
							&& other.posX < posX + width + 5 && other.posX + other.width > posX - 5 && other.posY > posY - height - 5 && other.posY - other.height < posY + 5) {
						other.pendingDamage = 1;
						other.hitWeapon = 4;
						if (other.posX + other.width / 2 > posX + width / 2) {
							other.hitDirection = 6;
						} else {
							other.hitDirection = 4;
						}
					}
				}
			}
		}
	}

	// Traces a shot from origin {x, y, altitude, direction}; returns the sprite hit first
	private final Sprite fireShot(int[] origin, int range, boolean probeOnly) {
		// Shots exist only in scenes 20 and 21.
		if (sceneIndex != 20 && sceneIndex != 21) {
			return null;
		}
		// Finds the nearest sprite along the direction within range in layers 4 then 3, skipping
		// itself and type 9 objects. Each hit shortens range to its distance, so a later candidate
		// must be strictly closer and ties keep the first. Example: direction 6 from x 100, range
		// 90, a box at x 130 hits, giving range 30 and hitX 130.
		Sprite hit = null;
		int startX = origin[0];
		int startY = origin[1];
		int unusedAltitude = 0;
		int direction = origin[3];
		// The player's shots hit layer 4 sprites up to 10 pixels beside the line; layer 3 gets no
		// margin.
		int margin = this == player ? 10 : 0;
		// Without a hit, the end point is range along the direction, halved on diagonals.
		int hitX = startX + range * ((direction - 1) % 3 - 1) / (1 + direction % 2);
		int hitY = startY + range * ((direction - 1) / 3 - 1) / (1 + direction % 2);
		for (int layer = 4; layer >= 3; layer--) {
			if (entitiesByLayer[layer] != null) {
				if (layer == 3) {
					margin = 0;
				}
				for (int index = 0; index < entitiesByLayer[layer].length && entitiesByLayer[layer][index] != null; index++) {
					Sprite other;
					if ((other = entitiesByLayer[layer][index]) != this && (other.mode != 1 || other.kind != 9)) {
						if (direction == 2) {
							if (startX >= other.posX - margin && startX < other.posX + other.width + margin && startY >= other.posY - other.height && startY - range < other.posY) {
								range = startY - other.posY;
								hit = other;
								hitY = other.posY;
							}
						} else if (direction == 8) {
							if (startX >= other.posX - margin && startX < other.posX + other.width + margin && startY < other.posY && startY + range > other.posY - other.height) {
								range = other.posY - other.height - startY;
								hit = other;
								hitY = other.posY - other.height;
							}
						} else if (direction == 6) {
							if (startY <= other.posY + margin && startY > other.posY - other.height - margin && startX < other.posX + other.width && startX + range > other.posX) {
								range = other.posX - startX;
								hit = other;
								hitX = other.posX;
							}
						} else if (direction == 4) {
							if (startY <= other.posY + margin && startY > other.posY - other.height - margin && startX - range < other.posX + other.width && startX >= other.posX) {
								range = startX - other.posX - other.width;
								hit = other;
								hitX = other.posX + other.width;
							}
						} else if (direction == 1) {
							// Diagonals use Manhattan distance to the box, counting 0 on an axis
							// that already overlaps it.
							if (startX >= other.posX && startY > other.posY - other.height
									&& Math.max(startX - other.posX - other.width, 0) + Math.max(startY - other.posY, 0) < range) {
								range = Math.max(startX - other.posX - other.width, 0) + Math.max(startY - other.posY, 0);
								hit = other;
								hitX = Math.min(other.posX + other.width, startX);
								hitY = Math.min(other.posY, startY);
							}
						} else if (direction == 3) {
							if (startX < other.posX + other.width && startY > other.posY - other.height
									&& Math.max(other.posX - startX, 0) + Math.max(startY - other.posY, 0) < range) {
								range = Math.max(other.posX - startX, 0) + Math.max(startY - other.posY, 0);
								hit = other;
								hitX = Math.max(other.posX, startX);
								hitY = Math.min(other.posY, startY);
							}
						} else if (direction == 7) {
							if (startX >= other.posX && startY <= other.posY
									&& Math.max(startX - other.posX - other.width, 0) + Math.max(other.posY - other.height - startY, 0) < range) {
								range = Math.max(startX - other.posX - other.width, 0) + Math.max(other.posY - other.height - startY, 0);
								hit = other;
								hitX = Math.min(other.posX + other.width, startX);
								hitY = Math.max(other.posY - other.height, startY);
							}
						} else if (direction == 9 && startX < other.posX + other.width && startY <= other.posY
								&& Math.max(other.posX - startX, 0) + Math.max(other.posY - other.height - startY, 0) < range) {
							range = Math.max(other.posX - startX, 0) + Math.max(other.posY - other.height - startY, 0);
							hit = other;
							hitX = Math.max(other.posX, startX);
							hitY = Math.max(other.posY - other.height, startY);
						}
					}
				}
			}
		}
		// Probes only report the first hit; thinkAi uses them to check its line of fire.
		if (probeOnly) {
			return hit;
		}
		// Weapon 3 acts only on characters of type 7 or below; any other result counts as a miss.
		if (currentWeapon == 3 && (hit == null || hit.mode != 0 || hit.kind > 7)) {
			return null;
		}
		// Weapon 1 bursts at the hit point or at the end of its path, with radius 12 and weapon
		// 1's damage.
		if (currentWeapon == 1) {
			Sprite blast = new Sprite();
			blast.setupEffect(hitX, hitY, 0, 12);
			blast.anchor = 33;
			PlayScreen.addActor(blast, 2);
			blast.currentWeapon = 1;
			blast.explode(12);
		}
		if (hit != null) {
			// Weapons 2 and 5 are projectiles: this sprite moves to the hit point, blasts with
			// radius 30 and becomes the -6 ring. Weapons 0 and 3 add their damage and direction to
			// the target. Weapon 1 only records hitWeapon, since its damage comes from the burst.
			if (currentWeapon != 0 && currentWeapon != 3) {
				if (currentWeapon == 2 || currentWeapon == 5) {
					posX = hitX;
					posY = hitY;
					altitude = 0;
					explode(30);
					kind = -6;
					anchor = 33;
				}
			} else {
				hit.pendingDamage += weaponDamage[currentWeapon];
				hit.hitDirection = direction;
				if (currentWeapon == 0) {
					alertEnemies(hit.posX, hit.posY);
				}
			}
			hit.hitWeapon = currentWeapon;
		}
		// This condition holds only when currentWeapon is 5.
		if (this == player && currentWeapon != 2 && currentWeapon != 3 && currentWeapon == 5) {
			if (hit != null) {
				// The cursor is shown above the hit target, or at the path's end, for 4 ticks.
				player.targetX = hit.posX + hit.width / 2;
				player.targetY = hit.posY - hit.height / 2 - getFrameHeight(124) / 2 - 10;
			} else {
				player.targetX = hitX;
				player.targetY = hitY;
			}
			PlayScreen.cursorShownUntil = sceneTicks + 4;
		}
		return hit;
	}

	// Moves and resizes the sprite, pushing it out of obstacles; with testOnly only checks the spot
	public final boolean moveTo(int x, int y, int newWidth, int newHeight, boolean testOnly) {
		if (sceneIndex != 20 && sceneIndex != 21) {
			this.posX = x;
			posY = y;
			return true;
		}
		Sprite[] nearby = new Sprite[20];
		int nearbyCount = 0;
		int doubleCenterX = 2 * x + newWidth;
		int doubleCenterY = 2 * y - newHeight;
		// Each clamp or push counts as a correction; with testOnly, the first one returns false
		// instead.
		int corrections = 0;
		if (x < 0) {
			if (testOnly) {
				return false;
			}
			corrections++;
			x = 0;
		}
		if (x + newWidth > PlayScreen.levelWidth) {
			if (testOnly) {
				return false;
			}
			corrections++;
			x = PlayScreen.levelWidth - newWidth;
		}
		int minTop = PlayScreen.minScrollY + 15;
		// In scene 21, game mode 0, mission 70, every sprite except type 12 characters keeps its
		// top at row 120 or below.
		if (sceneIndex == 21 && PlayScreen.gameMode == 0 && GameScreen.currentMission == 70 && (mode != 0 || kind != 12)) {
			minTop = 120;
		}
		if (y - newHeight + 1 < minTop) {
			if (testOnly) {
				return false;
			}
			corrections++;
			y = minTop + newHeight - 1;
		}
		int maxY = PlayScreen.levelHeight;
		if (this == player) {
			// The player is also held above renderedTop plus half the map image height.
			maxY = Math.min(PlayScreen.renderedTop + PlayScreen.mapImage.getHeight() / 2, maxY);
		}
		if (y >= maxY) {
			if (testOnly) {
				return false;
			}
			corrections++;
			y = maxY - 1;
		}
		for (int layer = entitiesByLayer.length - 1; layer >= 3; layer--) {
			if (entitiesByLayer[layer] != null) {
				for (int index = 0; index < entitiesByLayer[layer].length && entitiesByLayer[layer][index] != null; index++) {
					Sprite other;
					int gap;
					// gap is the larger of the doubled horizontal and vertical separations:
					// negative means overlap, below 30 means near. 10-wide boxes at x 0 and 5 give
					// |10 - 20| - 20 = -10, a 5-pixel overlap. Up to 19 near sprites are
					// remembered, and test moves ignore the player.
					if ((other = entitiesByLayer[layer][index]) != this && (other != player || !testOnly) && (gap = Math.max(Math.abs(doubleCenterX - other.posX * 2 - other.width)
							- newWidth - other.width, Math.abs(doubleCenterY - other.posY * 2 + other.height) - newHeight - other.height)) < 30 && nearbyCount < nearby.length - 1) {
						nearby[nearbyCount] = entitiesByLayer[layer][index];
						nearbyCount++;
						if (gap < 0) {
							if (testOnly && (mode != 0 || kind <= 7 || other != player)) {
								return false;
							}
							// A character overlapping a type 9 object gains 1 pending damage for
							// each real move that overlaps it.
							if (mode == 0 && other.mode == 1 && other.kind == 9) {
								pendingDamage++;
							}
							// Large characters (type 9 and above) hurt the player by contact,
							// counted as a weapon 0 hit.
							if (mode == 0 && kind >= 9 && other == player && !testOnly) {
								player.pendingDamage++;
								player.hitWeapon = 0;
							}
							// Only one push is allowed; a second overlap, or an overlap after a
							// bounds clamp, refuses the move.
							if (corrections != 0) {
								return false;
							}
							corrections++;
							int offsetX = doubleCenterX - other.posX * 2 - other.width;
							int offsetY = doubleCenterY - other.posY * 2 + other.height;
							// Pushes out along the axis with the smaller overlap, towards the side
							// of the other box where this centre lies, leaving the boxes flush.
							if (Math.abs(offsetX) - newWidth - other.width >= Math.abs(offsetY) - newHeight - other.height) {
								if (offsetX <= 0) {
									x = other.posX - newWidth;
								} else {
									x = other.posX + other.width;
								}
								doubleCenterX = 2 * x + newWidth;
							} else {
								if (offsetY <= 0) {
									y = other.posY - other.height;
								} else {
									y = other.posY + newHeight;
								}
								doubleCenterY = 2 * y - newHeight;
							}
						}
					}
				}
			}
		}
		if (testOnly) {
			return true;
		}
		// After corrections, the final spot must again be within bounds and clear of every
		// remembered sprite.
		if (corrections > 0) {
			if (x < 0 || x + newWidth > PlayScreen.levelWidth || y - newHeight + 1 < minTop || y >= maxY) {
				return false;
			}
			for (int index = 0; index < nearby.length && nearby[index] != null; index++) {
				Sprite other = nearby[index];
				int gap;
				if ((gap = Math.max(Math.abs(doubleCenterX - other.posX * 2 - other.width) - newWidth - other.width,
						Math.abs(doubleCenterY - other.posY * 2 + other.height) - newHeight - other.height)) < 0) {
					return false;
				}
			}
		}
		this.posX = x;
		posY = y;
		this.width = newWidth;
		this.height = newHeight;
		// Committed moves collect the layer 1 items the box overlaps: the player takes them all,
		// and any sprite sets off type 15.
		if (entitiesByLayer[1] != null) {
			for (int index = 0; index < entitiesByLayer[1].length && entitiesByLayer[1][index] != null; index++) {
				Sprite item = entitiesByLayer[1][index];
				int gap;
				if ((this == player || item.kind == 15) && (gap = Math.max(Math.abs(doubleCenterX - item.posX * 2 - item.width) - newWidth - item.width,
						Math.abs(doubleCenterY - item.posY * 2 + item.height) - newHeight - item.height)) < 0) {
					item.pickUp();
				}
			}
		}
		return true;
	}

	/**
	 * Applies a collected item to the player and removes it, unless the player is dead. Type 10
	 * heals 10 up to the type's maximum, 11 and 12 give ammo for weapons 1 and 2, 15 blows up with
	 * radius 15 and weapon 2 damage, 29 and 30 give 1000 points, and 32 gives 50 coins.
	 */
	private final void pickUp() {
		if (player.health <= 0) {
			return;
		}
		dead = true;
		int weapon = -1;
		switch (kind) {
			case 10:
				player.health = Math.min(player.health + 10, hpTable[player.kind]);
				PlayScreen.barDirty = true;
				break;
			case 11:
				weapon = 1;
				break;
			case 12:
				weapon = 2;
				break;
			case 15:
				{
					currentWeapon = 2;
					explode(15);
					Sprite blast = new Sprite();
					blast.setupEffect(posX, posY - height / 2, 0, 8);
					blast.anchor = 33;
					PlayScreen.addActor(blast, 2);
					break;
				}
			case 29:
			case 30:
				{
					PlayScreen.addScore(1000);
					playSound(4);
					Sprite label = new Sprite();
					label.setupEffect(player.posX + player.width / 2, player.posY - player.height / 2, 40, -4);
					label.health = 10;
					PlayScreen.addActor(label, 2);
					break;
				}
			case 32:
				{
					PlayScreen.coins += 50;
					Sprite label = new Sprite();
					label.setupEffect(player.posX + player.width / 2, player.posY - player.height / 2, 40, -5);
					label.health = 10;
					PlayScreen.addActor(label, 2);
					break;
				}
			default:
				break;
		}
		if (weapon >= 0) {
			if (GameScreen.currentMission == 0) {
				PlayScreen.showTip(27);
			}
			PlayScreen.iconDirty = true;
			// Switches to the new weapon only when it ranks above the current one and had no ammo.
			if (weapon > player.currentWeapon && player.ammoCounts[weapon] == 0) {
				player.currentWeapon = weapon;
				player.kind = 1 + weapon;
				bonusTimer = 0;
			}
			// Weapon 1 ammo grows by 8 up to 24; weapon 2 ammo grows by 4 up to 12.
			if (weapon == 1) {
				player.ammoCounts[weapon] = Math.min(player.ammoCounts[weapon] + 8, 24);
				return;
			}
			player.ammoCounts[weapon] = Math.min(player.ammoCounts[weapon] + 4, 12);
		}
	}

	// Returns {direction, fire} for computer-controlled characters
	private final int[] thinkAi() {
		// Chooses movement and firing for non-player characters; moveTo with testOnly checks each
		// candidate 5-pixel step without moving.
		if (player.dead) {
			return new int[]{-1, 0};
		}
		int direction = -1;
		int fire = 0;
		// Type 10 drives left while free. When blocked, it spawns a type 5 soldier at its right
		// edge every 21 calls while charges remain; negative charges leave it idle.
		if (kind == 10) {
			if (charges < 0) {
				return new int[]{-1, 0};
			}
			if (moveTo(posX - 5, posY, width, height, true)) {
				return new int[]{4, 0};
			}
			if (charges > 0) {
				if (cooldownTimer <= 0) {
					Sprite spawned = new Sprite();
					spawned.setupCharacter(posX + width, posY, 5);
					// A spawn counts only if the soldier could actually be placed.
					if (spawned.moveTo(posX + width, posY, spawned.width, spawned.height, false)) {
						charges--;
						cooldownTimer = 20;
						PlayScreen.addActor(spawned, 4);
					}
				} else {
					cooldownTimer--;
				}
			}
			return new int[]{-1, 0};
		}
		// Type 12 patrols, with animFrame parity holding its direction (even left, odd right), and
		// turns when blocked. It fires while its muzzle is within 20 pixels of the player's box
		// horizontally.
		if (kind == 12) {
			int move;
			if (animFrame % 2 == 0) {
				if (moveTo(posX - 3, posY, width, height, true)) {
					move = 4;
				} else {
					move = 6;
				}
			} else if (moveTo(posX + 3, posY, width, height, true)) {
				move = 6;
			} else {
				move = 4;
			}
			int[] origin = getShotOrigin();
			int shotCount = 0;
			if (origin[0] > player.posX - 20 && origin[0] < player.posX + player.width + 20 && player.health > 0) {
				fire = 1;
			}
			return new int[]{move, fire};
		}
		if (!alerted) {
			// Wander randomly until the player is noticed
			if (kind <= 7 && randomInt(50) == 0 && (direction = 1 + randomInt(9)) == 5) {
				direction = -1;
			}
			checkAwareness();
			return new int[]{direction, 0};
		}
		// Vector from this centre to the player's centre.
		int dx = player.posX + player.width / 2 - posX - width / 2;
		int dy = player.posY - player.height / 2 - posY + height / 2;
		int lastMove = -1;
		// Direction of the current walking animation: animations 8 to 15 map to keypad 1 to 4 and
		// 6 to 9, so animation 12 gives 1 + 4 = 5, raised to 6.
		if (animFrame >= 8 && animFrame < 8 + frameCount[frameSet] && (lastMove = 1 + animFrame - 8) > 4) {
			lastMove++;
		}
		if (kind != 6) {
			if (kind == 9) {
				// Type 9 writes its range into the shared weaponRange table.
				weaponRange[currentWeapon] = 90;
			}
			int waitTicks = 0;
			// Cooldown cycle: at 10 the call only counts down; after that, a probe shot that would
			// hit the player fires and counts down. Below 0, the sprite walks away from the player
			// until -30, then restarts at 10.
			if (cooldown >= 0) {
				if (cooldown == 10) {
					cooldown--;
					lastMove = -1;
				} else if (fireShot(getShotOrigin(), weaponRange[currentWeapon], true) == player) {
					fire = 1;
					cooldown--;
				}
			} else {
				// Retreat for a while
				lastMove = -1;
				dx = -dx;
				dy = -dy;
				cooldown--;
				if (cooldown < -30) {
					cooldown = 10;
				}
			}
		} else if (Math.abs(dx) + Math.abs(dy) < (width + height + player.width + player.height) / 2 + 3) {
			pendingDamage = 1;
			hitWeapon = 0;
		}
		// Preference per keypad direction: 2 = towards the target, lower values as fallbacks
		int[] preference = new int[10];
		// Odd entries stay -1, so diagonals are not picked directly; they come from combining two
		// axes.
		for (int index = 1; index < 10; index += 2) {
			preference[index] = -1;
		}
		int stepX;
		// stepX is ±2 towards a player more than 3 pixels away. If the last move had a horizontal
		// sense that is not already towards the player, that sense gets weight 1 instead,
		// favouring the current course. The opposite direction gets the negative weight.
		if (dx < -3) {
			stepX = -2;
		} else if (dx > 3) {
			stepX = 2;
		} else {
			stepX = 0;
		}
		if (lastMove > 0 && frameCount[frameSet] != 2 && (lastMove - 1) % 3 - 1 != 0 && stepX != 2 * ((lastMove - 1) % 3 - 1)) {
			stepX = (lastMove - 1) % 3 - 1;
		}
		if (stepX != 0) {
			preference[4] = -stepX;
			preference[6] = stepX;
		}
		// Two-direction sets get no vertical preferences.
		if (frameCount[frameSet] != 2) {
			int stepY;
			if (dy < -3) {
				stepY = -2;
			} else if (dy > 3) {
				stepY = 2;
			} else {
				stepY = 0;
			}
			if (lastMove > 0 && (lastMove - 1) / 3 - 1 != 0 && stepY != 2 * ((lastMove - 1) / 3 - 1)) {
				stepY = (lastMove - 1) / 3 - 1;
			}
			if (stepY != 0) {
				preference[2] = -stepY;
				preference[8] = stepY;
			}
		}
		// When not firing, every free direction of weight 2 is combined into one keypad move; for
		// example, 6 and 8 give 5 + 1 + 3 = 9.
		if (fire == 0) {
			direction = 5;
			for (int candidate = 2; candidate < 9; candidate += 2) {
				if (preference[candidate] == 2) {
					if (!moveTo(posX + 5 * ((candidate - 1) % 3 - 1), posY + 5 * ((candidate - 1) / 3 - 1), width, height, true)) {
						preference[candidate] = -1;
					} else {
						direction += candidate - 5;
					}
				}
			}
			// With no free weight-2 direction, the AI takes the first free weight-1 one, then the
			// first free weight-0 one; if none is free, direction ends above 8 and is dropped.
			if (direction == 5 && frameCount[frameSet] != 2) {
				for (direction = 2; direction <= 8
						&& (preference[direction] != 1 || !moveTo(posX + 5 * ((direction - 1) % 3 - 1), posY + 5 * ((direction - 1) / 3 - 1), width, height, true)); direction += 2) {}
				if (direction > 8) {
					for (direction = 2; direction <= 8
							&& (preference[direction] != 0 || !moveTo(posX + 5 * ((direction - 1) % 3 - 1), posY + 5 * ((direction - 1) / 3 - 1), width, height, true)); direction += 2) {}
				}
			} else if (!moveTo(posX + 5 * ((direction - 1) % 3 - 1), posY + 5 * ((direction - 1) / 3 - 1), width, height, true)) {
				if (lastMove >= 0 && preference[lastMove] == 2) {
					direction = lastMove;
				} else {
					for (direction = 2; preference[direction] != 2; direction += 2) {}
				}
			}
		}
		// 5 and the past-the-end 10 mean no move.
		if (direction > 9 || direction == 5) {
			direction = -1;
		}
		// Type 7 holds fire until cooldown has dropped to 9 - difficulty or less; with difficulty
		// 2, that is 7.
		if (fire != 0 && kind == 7 && cooldown > 9 - GameConfig.difficulty) {
			fire = 0;
		}
		return new int[]{direction, fire};
	}

	// Wakes the sprite when the player is close and in front of it
	private final void checkAwareness() {
		// Game mode 1 and type 6 are always awake. Others wake when the player is within 100
		// Manhattan pixels of their centre and on the side they face: up for facings 1 to 3, left
		// for 4, right for 6, down otherwise.
		if (PlayScreen.gameMode == 1 || kind == 6) {
			alerted = true;
		}
		if (alerted) {
			return;
		}
		if (Math.abs(posX + width / 2 - player.posX - player.width / 2) + Math.abs(posY - height / 2 - player.posY + player.height / 2) > 100) {
			return;
		}
		if (facing < 4) {
			alerted = player.posY < posY;
			return;
		}
		if (facing == 4) {
			alerted = player.posX < posX;
			return;
		}
		if (facing == 6) {
			alerted = player.posX > posX;
			return;
		}
		alerted = player.posY > posY;
	}

	/**
	 * Wakes every sprite in layer 4 and the spawning objects (types 5 and 6) in layer 3; in game
	 * mode 1 it changes nothing.
	 */
	private static final void alertEnemies(int x, int y) {
		if (PlayScreen.gameMode == 1) {
			return;
		}
		if (entitiesByLayer[4] != null) {
			for (int index = 0; index < entitiesByLayer[4].length && entitiesByLayer[4][index] != null; index++) {
				entitiesByLayer[4][index].alerted = true;
			}
		}
		if (entitiesByLayer[3] != null) {
			for (int index = 0; index < entitiesByLayer[3].length && entitiesByLayer[3][index] != null; index++) {
				if (entitiesByLayer[3][index].kind == 6 || entitiesByLayer[3][index].kind == 5) {
					entitiesByLayer[3][index].alerted = true;
				}
			}
		}
	}

	private final void updateEffect() {
		// Projectile kinds 0 to 7 are directions: kind + 1, or kind + 2 from 4 on, gives the
		// keypad direction, so 4 gives 6. Each update traces a shot of min(remainingDistance,
		// speed) ahead; a hit makes fireShot blast and turn the sprite into the ring.
		if (kind >= 0 && kind < 8) {
			// Projectile flying towards its target
			if (fireShot(new int[]{posX, posY, altitude, kind - 0 + (kind - 0 < 4 ? 1 : 2)}, Math.min(remainingDistance, speed), false) == null) {
				int distance;
				if ((distance = Math.abs(targetX - posX) + Math.abs(targetY - posY)) <= speed) {
					posX = targetX;
					posY = targetY;
					altitude = 0;
					remainingDistance = 0;
				} else {
					// Without a hit, the projectile steps speed pixels along the
					// Manhattan-normalised path and lowers altitude in proportion to the distance
					// left; a target 60 right at speed 5 means a 5-pixel step. At the target, or
					// once the range is spent, it blasts with radius 30 and becomes the ring.
					posX += (targetX - posX) * speed / distance;
					posY += (targetY - posY) * speed / distance;
					altitude -= altitude * speed / Math.min(distance, remainingDistance);
					remainingDistance -= speed;
				}
				if (remainingDistance <= 0) {
					explode(30);
					kind = -6;
					altitude = 0;
					anchor = 33;
				}
			}
			speed++;
		}
		// Effect 38 leaves an effect 43 on layer 6 every update.
		if (kind == 38) {
			Sprite effect = new Sprite();
			effect.setupEffect(posX, posY, 0, 43);
			effect.anchor = 3;
			PlayScreen.addActor(effect, 6);
		}
	}

	private final void updateObject() {
		// Spawning objects 5 and 6, once awake and standing, place a type 5 soldier centred 46
		// pixels from their left edge just below them. They spawn up to 5 in total, one per 70
		// ticks of cooldownTimer, which tick counts down. A blocked spot waits for a later update.
		if ((kind == 6 || kind == 5) && charges < 5 && alerted && health > 0 && cooldownTimer <= 0) {
			Sprite spawned = new Sprite();
			spawned.setupCharacter(posX, posY, 5);
			int spawnX = posX + 46 - spawned.width / 2;
			if (spawned.moveTo(spawnX, posY + spawned.height, spawned.width, spawned.height, true)) {
				spawned.posX = spawnX;
				spawned.posY = posY + spawned.height;
				charges++;
				cooldownTimer = 70;
				PlayScreen.addActor(spawned, 4);
			}
		}
		// Type 14 blows up once anything marks a hit direction on it, with radius 15 and weapon 2
		// damage.
		if (kind == 14 && hitDirection > 0) {
			dead = true;
			currentWeapon = 2;
			explode(15);
			Sprite blast = new Sprite();
			blast.setupEffect(posX + width / 2, posY - height / 2, 0, 8);
			blast.anchor = 33;
			PlayScreen.addActor(blast, 2);
		}
		// Types 29 and 30 alternate every 5 ticks, phased by posX, and sparkle with a -3 label
		// every 50 ticks.
		if (kind == 29 || kind == 30) {
			kind = 29 + (posX + sceneTicks) / 5 % 2;
			if (sceneTicks % 50 == 0) {
				Sprite sparkle = new Sprite();
				sparkle.setupEffect(posX + width / 2, posY - height / 2, 40, -3);
				sparkle.health = 5;
				PlayScreen.addActor(sparkle, 2);
			}
		}
	}

	/**
	 * Stores the latest key for the player's next update; a key pressed this tick (pressedKey)
	 * takes precedence there.
	 */
	public final void onKey(int key) {
		Sprite.inputKey = key;
	}

	/**
	 * Clears the stored key.
	 */
	public final void onIdle() {
		inputKey = 0;
	}

	/**
	 * Draws the sprite at its world position minus the scroll offset. drawSprite takes doubled
	 * coordinates, so positions are doubled here, while drawFrame doubles on its own. Dead sprites
	 * draw nothing.
	 */
	public final void render(Graphics graphics) {
		if (dead) {
			return;
		}
		// Debug mode draws only the box outline, extended upwards by outlineHeight.
		if (debugDraw) {
			graphics.setColor(0);
			graphics.drawLine(posX - PlayScreen.scrollX, posY - PlayScreen.scrollY, posX + width - 1 - PlayScreen.scrollX, posY - PlayScreen.scrollY);
			graphics.drawLine(posX - PlayScreen.scrollX, posY - height - PlayScreen.scrollY, posX + width - 1 - PlayScreen.scrollX, posY - height - PlayScreen.scrollY);
			graphics.drawLine(posX - PlayScreen.scrollX, posY - height - outlineHeight - PlayScreen.scrollY, posX + width - 1 - PlayScreen.scrollX, posY - height - outlineHeight - PlayScreen.scrollY);
			graphics.drawLine(posX - PlayScreen.scrollX, posY - PlayScreen.scrollY, posX - PlayScreen.scrollX, posY - height - outlineHeight - PlayScreen.scrollY);
			graphics.drawLine(posX + width - 1 - PlayScreen.scrollX, posY - PlayScreen.scrollY, posX + width - 1 - PlayScreen.scrollX, posY - height - outlineHeight - PlayScreen.scrollY);
			return;
		}
		if (mode == 0) {
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			int sinkOffset = 0;
			// Type 12 sinks once its health passes -20: the clip cuts at its ground line, and the
			// image moves down one image height per 10 further points lost, so health -25 gives
			// half its height. The previous clip is restored at the end.
			if (health < -20 && kind == 12) {
				// Sinks into the ground
				clipX = graphics.getClipX();
				clipY = graphics.getClipY();
				clipWidth = graphics.getClipWidth();
				clipHeight = graphics.getClipHeight();
				sinkOffset = (-20 - health) * getFrameHeight(226) / 10;
				graphics.clipRect(0, 0, screenWidth, posY - PlayScreen.scrollY);
			}
			// Own-set types draw the body bottom-left anchored at posY. Other types draw from the
			// frame's top with drawFrame's offsets and add a weapon overlay.
			if (typeFlags[frameSet] == 2) {
				drawFrame(graphics, frameSet, moveData[frameSet][animFrame][animStep * 3], posX - PlayScreen.scrollX, posY - PlayScreen.scrollY, 36);
			} else {
				drawFrame(graphics, frameSet, moveData[frameSet][animFrame][animStep * 3], posX - PlayScreen.scrollX, posY - PlayScreen.scrollY + sinkOffset, 20);
			}
			int drawX = posX - PlayScreen.scrollX;
			int drawY = posY - PlayScreen.scrollY;
			if (typeFlags[frameSet] != 2) {
				// A weapon 0 hit in the last two ticks shakes the overlay; playable types bob 1
				// pixel every 4 ticks.
				if (hurtTime > sceneTicks - 2 && hitWeapon == 0 && kind != 9) {
					drawX += randomInt(2);
					drawY += sceneTicks % 2;
				}
				if (kind < 5 && sceneTicks / 4 % 2 == 0) {
					drawY++;
				}
				// Overlay frame = attackActive * frameCount + direction index, so firing shows the
				// second row. The eight-way order skips 5, the four-way order is up, right, down,
				// left, and type 12 uses its patrol side.
				int directionFrame = this.facing;
				if (kind == 12) {
					directionFrame = animFrame % 2;
				} else if (frameCount[kind] == 8) {
					if (directionFrame >= 6) {
						directionFrame -= 2;
					} else {
						directionFrame--;
					}
				} else if (frameCount[kind] == 4) {
					if (directionFrame < 4) {
						directionFrame = 0;
					} else if (directionFrame == 4) {
						directionFrame = 3;
					} else if (directionFrame == 6) {
						directionFrame = 1;
					} else {
						directionFrame = 2;
					}
				} else {
					directionFrame = 0;
				}
				drawFrame(graphics, kind, attackActive * frameCount[kind] + directionFrame, drawX, drawY + sinkOffset, 36);
			}
			int screenX = posX - PlayScreen.scrollX;
			int screenY = posY - PlayScreen.scrollY;
			// Combo text (string 15) rises one pixel per tick for 20 ticks after lastHitTime, in a
			// large bold system font after 10. It is drawn in the warning colour, then the level
			// colour; in scene 20 the first copy sits 1 pixel off as a shadow.
			if (this == player && health > 0 && comboTimer > 0 && (sceneIndex == 21 || sceneIndex == 20) && lastHitTime + 20 > sceneTicks) {
				if (sceneIndex == 21) {
					if (lastHitTime + 10 < sceneTicks) {
						graphics.setFont(Font.getFont(0, 1, 16));
					}
					graphics.setColor(PlayScreen.warningColors[PlayScreen.levelKind]);
					graphics.drawString(getString(15), 2 * (screenX + width / 2), 2 * (screenY - sceneTicks + lastHitTime - 30), 33);
					graphics.setColor(PlayScreen.levelColors[PlayScreen.levelKind]);
					graphics.drawString(getString(15), 2 * (screenX + width / 2), 2 * (screenY - sceneTicks + lastHitTime - 30), 33);
					graphics.setFont(font);
				} else if (sceneIndex == 20) {
					if (lastHitTime + 10 < sceneTicks) {
						graphics.setFont(Font.getFont(0, 1, 16));
					}
					graphics.setColor(PlayScreen.warningColors[PlayScreen.levelKind]);
					graphics.drawString(getString(15), 2 * (screenX + width / 2 - PlayScreen.scrollX + 1), 2 * (screenY - sceneTicks + lastHitTime - altitude - PlayScreen.scrollY + 1 - 30), 33);
					graphics.setColor(PlayScreen.levelColors[PlayScreen.levelKind]);
					graphics.drawString(getString(15), 2 * (screenX + width / 2 - PlayScreen.scrollX), 2 * (screenY - sceneTicks + lastHitTime - altitude - PlayScreen.scrollY - 30), 33);
					graphics.setFont(font);
				}
			}
			// Large types hit by weapon 0 from directions 1 to 3 get a 2 by 2 spark over the
			// middle half of their width, 30 to 37 pixels above their base.
			if (kind > 7 && hurtTime > sceneTicks - 2 && hitDirection > 0 && hitDirection < 4 && hitWeapon == 0) {
				graphics.setColor(16755370);
				graphics.fillRect(2 * (screenX + width / 4 + randomInt(width / 2)), 2 * (screenY - 30 - randomInt(8)), 2, 2);
			}
			if (sinkOffset > 0) {
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		} else if (mode == 1) {
			// Objects are not drawn into the map image itself. Type 32 shows image 209 on one tick
			// in six and 210 otherwise. An object whose broken type differs is drawn 1 pixel
			// higher while damage is pending.
			if (graphics != PlayScreen.mapGraphics) {
				if (kind == 32) {
					drawSprite(graphics, 176 + (kind + (sceneTicks % 6 == 5 ? 1 : 2)), 2 * (posX - PlayScreen.scrollX - (objectInfo[kind] == null ? 0 : objectInfo[kind][0])),
							2 * (posY - PlayScreen.scrollY - (objectInfo[kind] != null && objectInfo[kind][3] != kind && pendingDamage != 0 ? 1 : 0)), 36);
				} else {
					drawSprite(graphics, 176 + kind, 2 * (posX - PlayScreen.scrollX - (objectInfo[kind] == null ? 0 : objectInfo[kind][0])),
							2 * (posY - PlayScreen.scrollY - (objectInfo[kind] != null && objectInfo[kind][3] != kind && pendingDamage != 0 ? 1 : 0)), 36);
				}
				if (kind == 15 && sceneTicks / 4 % 2 == 0) {}
			}
		} else if (mode == 2) {
			if (kind == -1) {
				// Debris below the ground line is clipped at posY so it sinks out of view.
				if (altitude < 0) {
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					graphics.clipRect(0, 0, screenWidth, posY - PlayScreen.scrollY);
					drawSprite(graphics, animStep, 2 * (posX - PlayScreen.scrollX), 2 * (posY - altitude - PlayScreen.scrollY), anchor);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				} else {
					drawSprite(graphics, animStep, 2 * (posX - PlayScreen.scrollX), 2 * (posY - altitude - PlayScreen.scrollY), anchor);
				}
			} else if (kind == -2) {
				// Labels change colour when fewer than 6, then fewer than 3, ticks of life remain.
				if (health < 3) {
					graphics.setColor(16711680);
				} else if (health < 6) {
					graphics.setColor(5570560);
				} else {
					graphics.setColor(0);
				}
				graphics.drawString("x" + animStep, 2 * (posX - PlayScreen.scrollX),
						2 * (posY - altitude - PlayScreen.scrollY), 33);
			} else if (kind != -4 && kind != -3 && kind != -5) {
				if (kind == -6) {
					// Expanding ring of blast images
					int savedClipX = 0;
					int savedClipY = 0;
					int savedClipWidth = 0;
					int savedClipHeight = 0;
					// Rings of radius 12 and 24 pixels, with diagonals at 72/100 of that, show
					// images 12 to 15, each starting two steps after the inner ring, so the blast
					// spreads outwards. At animStep 3 the centre shows image 15, ring 1 image 13
					// and ring 2 nothing. Upper rows draw first, then the middle row, then lower
					// rows.
					for (int ring = 2; ring >= 1; ring--) {
						int image = 12 + animStep - 2 * ring;
						if (animStep - 2 * Math.abs(ring) >= 0 && animStep - 2 * Math.abs(ring) < 4) {
							drawSprite(graphics, 125 + image, 2 * (posX - PlayScreen.scrollX), 2 * (posY - altitude - PlayScreen.scrollY - ring * 12), 3);
							drawSprite(graphics, 125 + image, 2 * (posX - PlayScreen.scrollX - ring * 12 * 72 / 100),
									2 * (posY - altitude - PlayScreen.scrollY - ring * 12 * 72 / 100), 3);
							drawSprite(graphics, 125 + image, 2 * (posX - PlayScreen.scrollX + ring * 12 * 72 / 100),
									2 * (posY - altitude - PlayScreen.scrollY - ring * 12 * 72 / 100), 3);
						}
					}
					for (int ring = 2; ring >= -2; ring--) {
						int image = 12 + animStep - 2 * Math.abs(ring);
						if (animStep - 2 * Math.abs(ring) >= 0 && animStep - 2 * Math.abs(ring) < 4) {
							drawSprite(graphics, 125 + image, 2 * (posX - PlayScreen.scrollX + ring * 12), 2 * (posY - altitude - PlayScreen.scrollY), 3);
						}
					}
					for (int ring = 1; ring <= 2; ring++) {
						int image = 12 + animStep - 2 * ring;
						if (animStep - 2 * Math.abs(ring) >= 0 && animStep - 2 * Math.abs(ring) < 4) {
							drawSprite(graphics, 125 + image, 2 * (posX - PlayScreen.scrollX - ring * 12 * 72 / 100),
									2 * (posY - altitude - PlayScreen.scrollY + ring * 12 * 72 / 100), 3);
							drawSprite(graphics, 125 + image, 2 * (posX - PlayScreen.scrollX + ring * 12 * 72 / 100),
									2 * (posY - altitude - PlayScreen.scrollY + ring * 12 * 72 / 100), 3);
							drawSprite(graphics, 125 + image, 2 * (posX - PlayScreen.scrollX), 2 * (posY - altitude - PlayScreen.scrollY + ring * 12), 3);
						}
					}
				} else {
					drawSprite(graphics, 125 + kind, 2 * (posX - PlayScreen.scrollX), 2 * (posY - altitude - PlayScreen.scrollY), anchor);
				}
			} else {
				if (health < 3) {
					graphics.setColor(16711680);
				} else if (health < 6) {
					graphics.setColor(5570560);
				} else {
					graphics.setColor(0);
				}
				// Labels -3, -4 and -5 show strings 16, 17 and 18.
				graphics.drawString(getString(16 - kind - 3), 2 * (posX - PlayScreen.scrollX), 2 * (posY - altitude - PlayScreen.scrollY), 33);
			}
		}
		if ((mode == 1 || mode == 0) && health < 0) {
			// Flames over a destroyed sprite
			int spriteHeight;
			// Cells 17 pixels apart across the image get flame image 137 + n % 4, where n grows
			// with burn time scaled by (width + height) / 8 and shrinks with distance from the
			// centre. Fire therefore spreads from the middle as health falls; a 40 by 30 sprite at
			// health -4 starts from 70 * -4 / -8 = 35.
			for (int row = (spriteHeight = mode == 1 ? getFrameHeight(176 + kind) : getFrameHeight(frameBase[frameSet])) - 8; row >= 0; row -= 17) {
				for (int column = Math.max(0, width - 8); column >= 0; column -= 17) {
					int flame;
					if ((flame = (width + spriteHeight) * health / -8 - Math.abs(row - spriteHeight / 2) - Math.abs(column - width / 2) - column % 3 - row % 2)
							>= 0) {
						drawSprite(graphics, 137 + flame % 4, 2 * (posX + column - PlayScreen.scrollX + (column + flame / 4) % 17 - 8),
								2 * (posY - row - PlayScreen.scrollY + (row + column + flame / 4) % 17 - 8), 3);
					}
				}
			}
		}
	}

	/**
	 * Reads char_frames.bin once: a set count, then per set a frame count, then per frame 2 signed
	 * bytes for base sets (typeFlags 0) or 4 for others, adding the muzzle offsets used by
	 * getShotOrigin. On a read error the message is printed and the table keeps what was read, so
	 * later calls return early.
	 */
	public static final void loadFrames() {
		if (frameData != null) {
			return;
		}
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Application.loadResource("char_frames.bin")));
			frameData = new int[stream.readByte()][][];
			for (int set = 0; set < frameData.length; set++) {
				frameData[set] = new int[stream.readByte()][];
				for (int frame = 0; frame < frameData[set].length; frame++) {
					int size = 4;
					if (typeFlags[set] == 0) {
						size = 2;
					}
					frameData[set][frame] = new int[size];
					for (int value = 0; value < frameData[set][frame].length; value++) {
						frameData[set][frame][value] = stream.readByte();
					}
				}
			}
			return;
		} catch (Exception e) {
			System.out.println("Wrong input for frames: " + e);
			return;
		}
	}

	/**
	 * Reads 44 rows from effects.bin once: the next-effect byte, then dx, dy and duration, or only
	 * the duration when the next effect is negative. On a read error the table keeps what was
	 * read.
	 */
	public static final void loadEffects() {
		if (effectData != null) {
			return;
		}
		try {
			byte[] bytes = Application.loadResource("effects.bin");
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
			effectData = new int[44][];
			for (int effect = 0; effect < effectData.length; effect++) {
				effectData[effect] = new int[4];
				effectData[effect][0] = stream.readByte();
				// Rows with a negative next effect hold only one more byte, their duration.
				if (effectData[effect][0] >= 0) {
					for (int value = 1; value < 4; value++) {
						effectData[effect][value] = stream.readByte();
					}
				} else {
					effectData[effect][3] = stream.readByte();
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads objects_info.bin once: a row count, then per type a length byte and that many signed
	 * values. A length of 0 leaves the row null, so setupObject sizes from the image. Row 13 is
	 * cleared after loading, so type 13 counts as having no info.
	 */
	public static final void loadObjectInfo() {
		if (objectInfo != null) {
			return;
		}
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Application.loadResource("objects_info.bin")));
			objectInfo = new int[stream.readByte()][];
			for (int type = 0; type < objectInfo.length; type++) {
				byte size;
				if ((size = stream.readByte()) > 0) {
					objectInfo[type] = new int[size];
					for (int value = 0; value < objectInfo[type].length; value++) {
						objectInfo[type][value] = stream.readByte();
					}
				}
			}
			objectInfo[13] = null;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads char_moves.bin once: per set an animation count, then per animation a length byte and
	 * that many frame, dx, dy values. Empty animations stay null, which updateCharacter checks for
	 * animation 16.
	 */
	public static final void loadMoves() {
		if (moveData != null) {
			return;
		}
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Application.loadResource("char_moves.bin")));
			moveData = new int[stream.readByte()][][];
			for (int set = 0; set < moveData.length; set++) {
				moveData[set] = new int[stream.readByte()][];
				for (int animation = 0; animation < moveData[set].length; animation++) {
					byte size;
					if ((size = stream.readByte()) > 0) {
						moveData[set][animation] = new int[size];
						for (int value = 0; value < moveData[set][animation].length; value++) {
							moveData[set][animation][value] = stream.readByte();
						}
					}
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads one level entry: mode, type and an unsigned x byte (-56 becomes 200), with y taken
	 * from PlayScreen.nextSpawnRow. Characters then read an alerted flag for types 5 and 7, and
	 * type 10 reads a spawn byte that is used only when 0 or below; characters start facing down.
	 * Any other mode becomes an object.
	 */
	public final void load(DataInputStream stream) throws Exception {
		mode = stream.readByte();
		kind = stream.readByte();
		posX = stream.readByte();
		posY = PlayScreen.nextSpawnRow;
		if (posX < 0) {
			posX += 256;
		}
		if (mode == 0) {
			setupCharacter(posX, posY, kind);
			if (kind == 7 || kind == 5) {
				alerted = stream.readBoolean();
			}
			byte spawnCount;
			if (mode == 0 && kind == 10 && (spawnCount = stream.readByte()) <= 0) {
				charges = spawnCount;
			}
			facing = 8;
			return;
		}
		setupObject(posX, posY, kind);
	}

	/**
	 * Integer scaling by 91/56, so 8 becomes 13.
	 */
	private static final int scaleDistance(int distance) {
		return 91 * distance / 56;
	}

	/**
	 * Draws a frame of the set at screen (x, y), doubling the coordinates for drawSprite and
	 * skipping sets or frames that frameData lacks. Sets other than own sets shift 3 right and 14
	 * up plus the frame's offsets; own sets use only the offsets.
	 */
	public static final void drawFrame(Graphics graphics, int set, int frame, int x, int y, int anchor) {
		if (frameData != null && set < frameData.length && frame < frameData[set].length) {
			if (typeFlags[set] != 2) {
				drawSprite(graphics, frameBase[set] + frame, 2 * (x + 3 + frameData[set][frame][0]), 2 * (y - 14 + frameData[set][frame][1]), anchor);
				return;
			}
			drawSprite(graphics, frameBase[set] + frame, 2 * (x + frameData[set][frame][0]), 2 * (y + frameData[set][frame][1]), anchor);
		}
	}
}
