/*
 * Runs the sprites of a tile-map role-playing game on the field and in turn-based battles, and
 * keeps shared game state in static fields: the party and enemy rows in units and unitCounts, plus
 * inventory, gold, flagBits and saveBuffer. onInit gives each sprite type its stats, scripts and
 * start command. onMove then runs every frame: it replays chained script rows, reads player input
 * for types 0 to 3, lets monsters chase the leader and steps event scripts for type 47.
 * startBattle lines both sides up at an arena marker, performAttack applies computeDamage and
 * endBattle restores the field. saveGame and loadGame pack the party into saveBuffer.
 */
import java.util.Random;
import java.util.Vector;

/**
 * onMove walks the whole Sprite.head list and casts each entry to BattleUnit, so every sprite in
 * that list has to be of this class. Sprites of all types share these fields, and the type value
 * picks their behaviour.
 */
public final class BattleUnit extends Sprite {

	// commands with this bit run a sub command instead of an animation step
	private static final int SUB_COMMAND_MASK = 0x1000;

	/**
	 * The low two bits of direction give the facing and the higher bits the animation set.
	 * moveToward adds these values to direction & ~3, the move events add them to direction, and
	 * oppositeDir pairs left with right and down with up.
	 */
	private static final byte DIR_LEFT = 0;
	private static final byte DIR_RIGHT = 1;
	private static final byte DIR_DOWN = 2;
	private static final byte DIR_UP = 3;
	//////////////////////////////////////////
	//	action mode
	private static final byte MODE_FOLLOW = 0;
	/**
	 * mode holds one of these values, but applyCommand also copies the low byte of a script row's
	 * first column into it, so scripts can leave other values there. For a type 47 sprite,
	 * MODE_STEP means its event script is running.
	 */
	private static final byte MODE_STEP = 1;
	private static final byte MODE_DEAD = 2;
	private static final byte MODE_ATTACK = 3;
	private static final byte MODE_EVENT = 4;

	/**
	 * the direction keys: left, right, down, up
	 */
	private static int [] moveKeys = { 0x8002, 0x8003, 0x8001, 0x8000 };
	/////////////////////////////////////////////
	static BattleUnit[][] units = new BattleUnit[2][3];
	/**
	 * Count of filled slots at the front of each row of units. Row 0 is the party, whose slot 0 is
	 * the leader, and row 1 holds the enemies of the current battle, three slots each. enlist
	 * raises the count, clearSide zeroes it and the detach event recomputes it.
	 */
	static int[] unitCounts = new int[2];
	/**
	 * current unit
	 */
	static BattleUnit leader, target;
	/**
	 * the zone that started the battle, and the cursor over the interaction target
	 */
	private static BattleUnit battleZone, cursor;
	/**
	 * When zero or more, onInit places a new type 0 unit on the sprite that get returns for this
	 * index.
	 */
	static int savedUnitIndex;
	/**
	 * Marker key waiting for the next map. interact stores it when an exit must load another map
	 * first; enterMap then moves the leader to that marker and puts -1 back. While it is set,
	 * resetAll keeps the party and inventory.
	 */
	private static int queuedMove = -1;
	/**
	 * Leader position taken by startBattle before the move to the arena, and put back by
	 * endBattle.
	 */
	private static int savedX, savedY;
	/**
	 * has an active event
	 */
	static boolean useEvent;
	/**
	 * Set by beginEncounter to the unit that started the encounter.
	 */
	static BattleUnit focusUnit;

	/**
	 * Copied from posX and posY by saveHome.
	 */
	public int homeX;
	public int homeY;


	/**
	 * Looks up a type 46 marker through Sprite.findFirst(46, key) and places the leader on it. The
	 * marker limits the camera only when its waypoints[2] lies right of its posX. Otherwise, and
	 * when no marker is found, limitCameraTo(null) falls back to findFirst(46, 0). The marker, or
	 * null, is returned so startBattle can focus the camera on it.
	 */
	private static BattleUnit moveLeaderTo (int key) {
		BattleUnit ret;
		if ((ret = (BattleUnit) Sprite.findFirst(46, key)) != null) {
			leader.placeAt(ret.posX, ret.posY, true);
			if (ret.waypoints[2] - ret.posX > 0)
				limitCameraTo(ret);
			else {
				limitCameraTo(null);
			}
		} else {
			limitCameraTo(null);
		}
		return ret;
	}

	/**
	 * Grows the sprite's bounds by 15 through MathUtil.growRect and hands the grown rectangle to
	 * Camera.setBounds. A null argument looks up the default marker first, and when there is none
	 * either, the camera limits are reset.
	 */
	private static void limitCameraTo (Sprite sp) {
		if (sp == null)
			sp = Sprite.findFirst(46, 0);
		if (sp != null) {
			MathUtil.growRect(sp.bounds, 15, true);
			Camera.setBounds(sp.bounds[0], sp.bounds[1], sp.bounds[2], sp.bounds[3], 0);
			return;
		}
		Camera.resetBounds();
	}

	public static BattleUnit getUnit (int team, int idx) {
		return units[team][idx];
	}
	private static Random random = new Random();
	/**
	 * A val of zero or less returns 0 without drawing a number. Otherwise the magnitude of a
	 * random int is reduced modulo val, so a drawn magnitude of 7 with val 2 gives 1.
	 */
	private static int randomBelow (int val) {
		return val <= 0 ? 0 : Math.abs(random.nextInt()) % val;
	}

	/**
	 * Moves origin by dir through MathUtil.wrapIndex with the team count, repeating until it
	 * reaches a unit whose stats[8] is above zero. stats[8] is the value performAttack adds damage
	 * to, and zero or below means fallen. A dir of 0 returns origin untouched, and ignoreDead
	 * returns after the first step without looking at the unit.
	 */
	public static int nextAlive (int team, int origin, int dir, boolean ignoreDead) {
		if (dir == 0) {
			return origin;
		}

		BattleUnit unit;
		do {
			origin = MathUtil.wrapIndex(origin + dir, unitCounts[team]);
			if (ignoreDead) {
				return origin;
			}
			unit = units[team][origin];
		} while (unit.stats[8] <= 0);

		return origin;
	}

	/**
	 * Starts one before randomBelow(unitCounts[0]) so that the single step inside nextAlive lands
	 * on the drawn index when that unit stands, and otherwise carries on to the next living one.
	 * It reads units[0].
	 */
	public static BattleUnit pickRandomUnit (int team, boolean ignoreDead) {
		return units[0][nextAlive(0, randomBelow(unitCounts[0]) - 1, 1, false)];
	}

	/**
	 * Scans up to the first null slot and returns the index of the first member whose stats[8] is
	 * above zero. An empty or all-fallen team gives 0, the same result as a living first member.
	 */
	public static int firstAlive (int team, boolean ignoreDead) {
		BattleUnit[] grp = units[team];

		int i;
		for (i = 0; i < unitCounts[team] && grp[i] != null; i++)
			if (grp[i].stats[8] > 0) {
				return i;
			}

		return 0;
	}

	/**
	 * Returns the index of the first living member that isTouched reports as touched with the
	 * shared offsets rectangle, or -1 when there is none.
	 */
	public static int firstTouched (int team, boolean ignoreDead) {
		BattleUnit[] grp = units[team];

		int i;
		for (i = 0; i < unitCounts[team] && grp[i] != null; i++)
			if (grp[i].stats[8] > 0 && grp[i].isTouched(offsets)) return i;

		return -1;
	}

	/**
	 * An empty team, or one cut short by a null slot before any living member, counts as dead.
	 */
	public static boolean isTeamDead (int team) {
		BattleUnit[] grp = units[team];
		for (int i = 0; i < unitCounts[team] && grp[i] != null; i++) {
			if (grp[i].stats[8] > 0)
				return false;
		}
		return true;
	}

	/**
	 * Scans units[0] and reports whether any member up to the first null slot has stats[8] at zero
	 * or below.
	 */
	public static boolean anyFallen (int team) {
		BattleUnit[] grp = units[0];
		for (int i = 0; i < unitCounts[0] && grp[i] != null; i++) {
			if (grp[i].stats[8] <= 0)
				return true;
		}
		return false;
	}

	/**
	 * Clears defending on each party member, so computeDamage no longer halves their next hits and
	 * performAttack no longer answers them with command 9.
	 */
	public static void clearTurnFlags (int team) {
		for (int i = 0; i < unitCounts[0]; i++) {
			units[0][i].defending = false;
		}
	}

	/**
	 * Zeroes damage, which computeDamage adds to the attacker's result, and lastDir, which the
	 * event interpreter and performAttack also write.
	 */
	public static void resetCounters (int team) {
		for (int i = 0; i < unitCounts[team]; i++) {
			units[team][i].damage = 0;
			units[team][i].lastDir = 0;
		}
	}

	/**
	 * Moves every party member 2048 to the right of its current position through setPosition and
	 * leaves y as it is.
	 */
	public static void fleeParty (int team, int speed, int delay) {
		int i = 0;
		while (i < unitCounts[0]) {
			Actor actor = units[0][i];
			actor.setPosition(actor.posX + 2048, actor.posY + 0, false);
			i++;
		}
	}

	/**
	 * Runs command 7 on each party member whose stats[8] is above zero; fallen members are left as
	 * they are.
	 */
	public static void playVictory (int team, int players) {
		for (int i = 0; i < unitCounts[0]; i++) {
			if (units[0][i].stats[8] > 0)
				units[0][i].runCommand(7);
		}
	}
	/**
	 * Command table for party units. runCommand(n) reads entry n, and an entry without
	 * SUB_COMMAND_MASK is a row code for moveScript. For example, runCommand(6) reads 1, so
	 * applyCommand uses moveScript[5..9] = 0, 0, -1, 0, 0: mode 0, animation 0, no follow-up and
	 * flags 0.
	 */
	private static short [] idleScript = { 2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13, 14 };

	/**
	 * Rows of five that applyCommand reads at 5 * (code & 0xff). Column 0 is the new mode and
	 * column 1 the animation passed to setAnimation. Column 2 is the follow-up row code that
	 * onMove applies once the animation finishes, or -1, and column 4 is the value stored in
	 * flags. Row 3, for instance, is followed by row 9.
	 */
	private static short [] moveScript = { 1, 0, -1, 0, 0,
			0, 0, -1, 0, 0,
			2, 8, -1, 0, 0,
			4, 14, 9, 0, 0,
			3, 10, 8, 0, 0,
			3, 9, 8, 0, 0,
			17, 11, 2, 0, 0,
			26, 13, -1, 0, 0,
			3, 8, -1, 0, 0,
			4, 8, -1, 0, 0,
			5, 14, -1, 0, 0,
			17, 12, 2, 0, 0,
			27, 4, -1, 0, 0,
			27, 0, -1, 0, 0,
			27, 8, -1, 0, 0 };

	/**
	 * Command table for the NPC and monster types. Entries of -1 make runCommand do nothing; the
	 * others index rows of restScriptAlt.
	 */
	private static short [] restScript = { 0, -1, -1, 1, 3,
			4, -1, -1, -1, -1,
			6, 7, 9 };
	/**
	 * Script rows for the NPC and monster types, in the same five-column layout as moveScript.
	 */
	private static short [] restScriptAlt = { 2, 1, -1, 0, 0,
			3, 9, 2, 0, 0,
			3, 8, -1, 0, 0,
			4, 11, 0, 0, 0,
			5, 13, 5, 0, 0,
			5, 14, -1, 0, 0,
			27, 4, -1, 0, 0,
			27, 0, -1, 0, 0,
			27, 0, -1, 0, 0,
			27, 9, -1, 0, 0 };
	/**
	 * Sixty-four bytes of story state, saved as record 4. setFlag and testBit treat them as bits,
	 * with bit index i in byte i >> 3. The flag event writes whole bytes, rewardUnit marks byte 16
	 * + id for each pickup, and byte 63 holds the current slot.
	 */
	private static byte [] flagBits = new byte[64];


	public final void saveHome () {
		homeX = posX;
		homeY = posY;
	}

	/**
	 * Maps the layer 0 tile under x, y to a bit set of the kinds resolveContact tests. Tile 2, for
	 * example, gives 16408 = 0x4018 with 0x4000 set; tile 3 gives 152 = 0x98 with 0x80; tile 14
	 * gives 32792 = 0x8018 with 0x8000. Unlisted tiles give 0.
	 */
	public final int getTileAt (int x, int y) {
		if (GameCanvas.checkHash1())
			return 0;

		int flags;
		switch (Camera.tileAt(0, x, y)) {
			case 1:
				flags = 280;
				break;
			case 2:
				flags = 16408;
				break;
			case 3:
				flags = 152;
				break;
			case 7:
				flags = 16;
				break;
			case 10:
				flags = 24;
				break;
			case 11:
				flags = 4120;
				break;
			case 14:
				flags = 32792;
				break;
			default:
				flags = 0;
				break;
		}
		return flags;
	}

	/**
	 * Resets the per-sprite state every type shares, then sets up by type: types 0 to 3 get a
	 * party class and the idle tables, types 4 to 27 the rest tables, and 28, 46 and 47 their
	 * roles in onMove. Only types 0 to 3 set a start command; the others keep -1, which runCommand
	 * ignores.
	 */
	public final void onInit () {
		flags = 0;
		collisionResult = 0;
		collisionEnabled = false;
		collidesWithTiles = false;
		collidesWithSprites = false;
		paused = false;
		locked = false;
		mode = MODE_FOLLOW;
		idleTicks = 0;
		lastCommand = -1;
		interactFlags = 0;
		chosenUnit = null;
		needsReorder = true;
		dialogId = 0;
		peaceful = true;
		scriptPos = 0;
		// stats[29] is the skill count that pushSkill appends after, so clearing it here lets the
		// class setup below push a fresh list.
		stats[29] = 0;

		int startCommand = -1;
		switch (type) {
			case 0:
				// Enlisting first makes this unit slot 0, and so the leader and camera focus, when
				// the party row is empty.
				enlist(0);
				collidesWithTiles = true;
				collidesWithSprites = true;
				collisionEnabled = true;
				locked = true;
				initClass(0, 1);
				pushSkill(32);
				pushSkill(23);
				addToBag(36, 2);
				addToBag(39, 2);
				gold = 100;
				if (savedUnitIndex >= 0) {
					Sprite sp = get(savedUnitIndex);
					placeAt(sp.posX, sp.posY, true);
				}
				commands = idleScript;
				script = moveScript;
				startCommand = 6;
				break;
			case 1:
				initClass(2, 5);
				pushSkill(32);
				pushSkill(29);
				commands = idleScript;
				script = moveScript;
				startCommand = 6;
				break;
			case 2:
				initClass(1, 3);
				pushSkill(32);
				commands = idleScript;
				script = moveScript;
				startCommand = 6;
				break;
			case 3:
				initClass(3, 8);
				pushSkill(32);
				pushSkill(23);
				commands = idleScript;
				script = moveScript;
				startCommand = 6;
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
				 // updateAnimState records whether the sprite was created moving horizontally,
				 // vertically or not at all. onMove runs its stop-and-turn logic only for units
				 // whose movementKind is not 0.
				 updateAnimState();
				 this.dialogId = 0;
				 // 0x40000 marks a unit the leader can talk to
				 interactFlags |= 0x40000;
				 mode = MODE_FOLLOW;
				 commands = restScript;
				 script = restScriptAlt;
				 break;

			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				// Monster types. With peaceful false they chase the leader in onMove and deal half
				// damage in computeDamage. The chain below picks a class id per type, with a
				// random level for the first six checked; type 19, for example, is class 4 at
				// level 1 or 2.
				updateAnimState();
				peaceful = false;
				if (this.type == 19) {
					initClass(4, randomBelow(2) + 1);
				} else {
					if (this.type == 18) {
						initClass(5, randomBelow(2) + 2);
					} else {
						if (this.type == 21) {
							initClass(6, randomBelow(2) + 3);
						} else {
							if (this.type == 20) {
								initClass(7, randomBelow(2) + 4);
							} else {
								if (this.type == 22) {
									initClass(8, randomBelow(2) + 5);
								} else {
									if (this.type == 23) {
										initClass(9, randomBelow(2) + 6);
									} else {
										if (this.type == 27) {
											initClass(10, 4);
										} else {
											if (this.type == 24) {
												initClass(11, 6);
											} else {
												if (this.type == 25) {
													initClass(12, 10);
												} else {
													if (this.type == 26) {
														initClass(13, 12);
													} else {
														initClass(4, randomBelow(3) + 1);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				mode = MODE_FOLLOW;
				commands = restScript;
				script = restScriptAlt;
				break;
			case 28:
				// rewardUnit stores 1 in flagBits[16 + direction - 3] for a collected reward, so a
				// type 28 sprite whose entry is already set is hidden as soon as it is created.
				// Either way it becomes a target the leader can interact with.
				if (flagBits[16 + this.direction - 3] > 0) {
					hide(false);
				}
				interactFlags |= 0x40000;
				break;
			case 46:
				// Type 46 sprites are invisible markers that moveLeaderTo, limitCameraTo,
				// startBattle and the marker case of onMove look up.
				visible = false;
				break;
			case 47:
				// An event sprite starts its script at once when isTriggered holds and the bit at
				// index direction is clear; a set bit keeps it from running. Its direction also
				// selects its row of eventScripts.
				if (isTriggered() && !testBit(direction)) {
					mode = MODE_STEP;
					useEvent = true;
				}
				script = eventScripts[direction];
				scriptPos = 0;
				visible = false;
				break;
			default:
				// Sprites of any other type stop updating.
				updating = false;
				break;
		}


		runCommand(startCommand);
	}
	/**
	 * Command table and script rows chosen by type in onInit. runCommand reads commands, and
	 * applyCommand reads script.
	 */
	private short [] commands;
	private short [] script;

	////////////////////////////////////////////////////
	private int idleTicks;
	/**
	 * Reset to -1 at the start of each onMove and run at its end. A command queued during the
	 * frame, by runSubCommand or by the attack and event cases, therefore runs after everything
	 * else.
	 */
	private int queuedCommand;
	private int mode;
	/**
	 * Bit 0x40000 marks a sprite the leader can target. checkContact and the target search in
	 * onMove read it.
	 */
	private int interactFlags;
	/**
	 * Follow-up row code from the last applied script row, or -1. onMove reapplies it whenever
	 * finished is set.
	 */
	private int lastCommand;
	////////////////////////////////////////////////////

	private int hitTileY;
	/**
	 * Per-frame step. It clears queuedCommand, replays the follow-up row once an animation has
	 * finished and runs the behaviour of the sprite's type. It then ticks idleTicks and cooldown
	 * and finally runs any queued command.
	 */
	public final void onMove () {
		queuedCommand = -1;
		if (animFrame == -1)
			animFrame = 0;

		if (lastCommand != -1 && finished) {
			// A follow-up with SUB_COMMAND_MASK runs its sub command. Any other value is applied
			// directly as a row code, without going through the commands table.
			if ((lastCommand & SUB_COMMAND_MASK) != 0 && lastCommand >= 0)
				runCommand(runSubCommand(lastCommand & ~SUB_COMMAND_MASK));
			else
				applyCommand(lastCommand);
		}

		BattleUnit unit;
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
				switch (mode) {
					case MODE_FOLLOW:
						boolean done = false;
						// A held pointer becomes an injected action on ids 0 and 4. The action is
						// 16388 when the pointer lies inside the current target's rect, otherwise
						// 16384 to 16387 by the larger axis from the leader. For example, dx 30
						// and dy -10 compare 900 with 100, so the horizontal branch picks 16387
						// for dx >= 0.
						if (Platform.isHeld(63)) {
							int x = Platform.pointerX + Camera.viewX,
									y = Platform.pointerY + Camera.viewY;

							int d;
							if (target != null && MathUtil.rectContainsPoint(target.rect, x, y)) {
								d = 16388;
							} else {
								int dx = x - leader.posX;
								int dy = y - leader.posY;
								if (dx * dx > dy * dy)
									d = dx >= 0 ? 16387 : 16386;
								else {
									d = dy >= 0 ? 16385 : 16384;
								}
							}
							Platform.injectAction(0, d);
							Platform.injectAction(4, d);
						}

						// The first held direction key picks animation 4..7; otherwise direction & 3
						// keeps the idle set.
						for (int i = 0; i < moveKeys.length; i++) {
							if ((Platform.isHeld(moveKeys[i]))) {
								setAnimation(i + 4, 1039);
								done = true;
								break;
							}
						}
						if (!done) {
							setAnimation(direction & 3, 1039);
						}

						// pick the nearest unit the leader can interact with
						target = null;
						unit = (BattleUnit) Sprite.head;
						int nearestDist = 50;

						while (unit != null) {
							int dist;
							if ((unit.interactFlags & 0x40000) != 0 && (dist = MathUtil.approxLength(unit.posX - posX, unit.posY - posY)) < nearestDist) {
								nearestDist = dist;
								target = unit;
							}
							unit = (BattleUnit) unit.next;
						}

						// A type 28 target hides the cursor, but the cursor is still moved onto
						// it.
						if (target != null) {
							cursor.visible = true;
							switch (target.type) {
								case 28:
									cursor.visible = false;
									break;
							}
							cursor.setAnimation(0, 1024);
							cursor.placeAt(target.posX, target.posY, false);
						} else {
							cursor.visible = false;
						}
						break;

					// Each frame in which waypoints[0] differs from posX applies performAttack and
					// stops camera effects. When the attack animation ends, shaking and flashing
					// stop, and command 0 is queued once chosenUnit.isFinished returns true.
					case MODE_ATTACK:
						if (waypoints[0] - posX != 0) {
							performAttack();
							Camera.stopEffects();
						}
						if (finished) {
							Camera.shaking = false;
							Camera.flashing = false;

							if (chosenUnit.isFinished()) {
								queuedCommand = 0;
							}
						}
						break;

					// scriptPos works as a countdown here. It drops by one for each frame in which
					// finished is set, and command 0 is queued when it reaches zero.
					case MODE_EVENT:
						if (finished && --scriptPos <= 0) {
							queuedCommand = 0;
						}
						break;
				}
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:

				switch (mode) {
					case MODE_FOLLOW:
						int turnDelay = 30;

						// Only units created moving turn around. After turnDelay frames standing
						// still, they take the walking animation of the paired direction, even to
						// odd and odd to even, so direction 2 shows animation 3 + 4 = 7.
						if (movementKind != 0) {
							if (velX == 0 && velY == 0) {
								++idleTicks;
								if (idleTicks >= turnDelay) {
									setAnimation(((direction & 1) != 0 ? direction - 1 : direction + 1) + 4, 15);
								}
							} else if (!MathUtil.rectContainsPoint(bounds, posX + velX, posY + velY) ||
									collisionResult != 0) {
								stopMoving();
							}
						}

						// Units that are not peaceful chase the leader once its hit box touches their
						// bounds and it is within 50.
						if (!peaceful && MathUtil.rectsOverlap(bounds, leader.rect)) {
							 if (MathUtil.approxLength(posX - leader.posX, posY - leader.posY) < 50) {
								// The leader is frozen while the monster closes in. MODE_STEP then
								// hands over to the distance check that starts the encounter.
								mode = MODE_STEP;
								leader.updating = false;
								BattleUnit bu2 = leader;
								BattleUnit bu1 = this;
								moveToward(bu2);
								bu1.setAnimation(bu1.direction + 4, 15);
								// Speed is speedY if set, else speedX, made positive; zero falls
								// back to 1280.
								int sp = bu1.speedY != 0 ? bu1.speedY : bu1.speedX;
								if (sp < 0)
									sp = -sp;
								else if (sp == 0) {
									sp = 1280;
								}
								// The angle from this unit to the leader feeds the cosine and sine
								// lookups, so the speed is split between the two axes along that
								// line.
								int dir = MathUtil.computeAngle(bu2.posX - bu1.posX, bu2.posY - bu1.posY, true);
								bu1.setVelX(MathUtil.cosLookup(sp, dir));
								bu1.setVelY(MathUtil.sinLookup(sp, dir));
							}
						}
						break;


					// Under 20 pixels from the leader the encounter begins. The check runs every
					// frame while the unit stays in MODE_STEP.
					case MODE_STEP:
						if (MathUtil.approxLength(posX - leader.posX, posY - leader.posY) < 20) {
							beginEncounter();
						}
						break;
					case MODE_ATTACK:
						if (waypoints[0] - posX != 0)
							performAttack();
						if (finished) {
							Camera.shaking = false;
							Camera.flashing = false;

							if (chosenUnit.isFinished()) {
								queuedCommand = 0;
							}
						}

						break;

				}

				break;
			case 28:
				// A type 28 sprite facing 2 hides itself once no popup is open.
				if (direction == 2) {
					if (!GameCanvas.popupOpen)
						hide(false);
				}
				break;
			case 46:
				// A marker whose rect strictly overlaps the leader's runs interact, which decides
				// whether to move the leader.
				unit = this;
				if (MathUtil.rectsOverlapStrict(unit.rect, leader.rect))
					unit.interact();
				break;
			case 47:
				unit = this;
				// An idle event sprite starts only when its bounds overlap the leader and its flag
				// bit is clear. It then sets lastDir to -1 so that a first delay opcode restarts
				// idleTicks, and it raises useEvent.
				if (unit.mode == MODE_FOLLOW) {
					if (MathUtil.rectsOverlap(unit.bounds, leader.rect)) {
						if (!testBit(unit.direction)) {
							unit.mode = MODE_STEP;
							unit.lastDir = -1;
							useEvent = true;
							unit.markPending();
						} else {
							break;
						}
					} else {
						break;
					}
				}
				// Interpreter loop. Each pass runs the opcode at scriptPos, records it in lastDir
				// and moves scriptPos on by delta, the opcode plus its operands. An opcode that
				// must wait clears advance, which also ends the loop, so the same opcode runs
				// again next frame. Dialog, message, slot and auto-save end the frame's loop but
				// still advance past themselves.
				boolean loop = true;
				int delta = 1;
				BattleUnit bu;
				while (loop) {

					boolean advance = true;
					switch (unit.script[unit.scriptPos]) {
						default:
							break;
						// -1 ends the script for good: the sprite hides and useEvent is cleared.
						case -1:
							unit.hide(false);
							useEvent = false;
							advance = false;
							break;
						case EVENT_delay:
							// The operand is a frame count. idleTicks restarts only when the
							// previous opcode was not also a delay; since lastDir holds the delay
							// while waiting, the count keeps running across frames. idleTicks
							// rises once per frame at the end of onMove, so an operand of 30 waits
							// about thirty frames.
							if (unit.lastDir != EVENT_delay) {
								unit.idleTicks = 0;
							}
							if (unit.idleTicks < unit.script[unit.scriptPos + 1])
								advance = false;
							delta = 2;
							break;
						// Operands are sprite id, command and facing. The facing is added to the
						// animation set of the direction left after the command runs; a negative
						// facing keeps dr, the facing the unit had before. A missing sprite skips
						// the step.
						case EVENT_command:
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null) {
								int dir = bu.direction;
								int dr = dir & 3;
								bu.runCommand(unit.script[unit.scriptPos + 2]);
								if (unit.script[unit.scriptPos + 3] >= 0) {
									bu.setAnimation((bu.direction & 0xfffffffc) + unit.script[unit.scriptPos + 3], 15);
								} else {
									bu.setAnimation((bu.direction & 0xfffffffc) + dr, 15);

								}
							}
							delta = 4;
							break;
						case EVENT_spawn:
							// Operands are a slot index, then the four values passed to spawn. The
							// new sprite's slotIndex is set from the first.
							BattleUnit sp = (BattleUnit) spawn(unit.script[unit.scriptPos + 2], unit.script[unit.scriptPos + 3], unit.script[unit.scriptPos + 4], unit.script[unit.scriptPos + 5]);
							sp.slotIndex = unit.script[unit.scriptPos + 1];
							delta = 6;
							break;

						case EVENT_place:
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null)
								bu.placeAt(unit.script[unit.scriptPos + 2], unit.script[unit.scriptPos + 3], true);
							delta = 4;
							break;
						case EVENT_hide:
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null)
								bu.hide(false);
							delta = 2;
							break;

						case EVENT_dialog:
							// Opens info text by id and ends this frame's run. The script resumes
							// with the next opcode on a later frame.
							GameCanvas.openInfo(unit.script[unit.scriptPos + 1]);
							loop = false;
							delta = 2;
							break;

						case EVENT_flag:
							// Writes a whole byte of flagBits, unlike set_flag below, which sets a
							// single bit.
							flagBits[unit.script[unit.scriptPos + 1]] = (byte) unit.script[unit.scriptPos + 2];
							delta = 3;
							break;

						case EVENT_encounter:
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null)
								bu.beginEncounter();
							delta = 2;
							break;
						case EVENT_wait_battle:
							// Waits while a battle is running or GameCanvas.scrollX is zero or
							// more.
							if (GameCanvas.inBattle || GameCanvas.scrollX >= 0)
								advance = false;
							delta = 1;
							break;
						case EVENT_slot:
							// Records the slot in flagBits[63], shows the task update, then ends
							// this frame's run.
							setSlot(unit.script[unit.scriptPos + 1], true);
							loop = false;
							delta = 2;
							break;
						// Snaps to the goal once it is within one step (|dx| <= |velX|). Otherwise
						// it starts command 10 while stopped and retries next frame. The direction
						// offset is 0 when moving left and 1 when moving right. A missing unit
						// skips the step.
						case EVENT_move_x: {
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null)
								if (Math.abs(bu.posX - unit.script[unit.scriptPos + 2]) <= Math.abs(bu.velX)) {
									bu.placeAt(unit.script[unit.scriptPos + 2], bu.posY, true);
								} else {
									if (bu.velX == 0) {
										bu.runCommand(10);
										bu.setAnimation(bu.direction + ((bu.posX > unit.script[unit.scriptPos + 2]) ? DIR_LEFT : DIR_RIGHT), 15);
									}
									advance = false;
								}
							delta = 3;
							break;
						}
						case EVENT_move_y: {
							// Mirror of the x case on posY and velY. A unit below its goal, with
							// the larger y, adds DIR_UP; otherwise it adds DIR_DOWN.
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null)
								if (Math.abs(bu.posY - unit.script[unit.scriptPos + 2]) <= Math.abs(bu.velY)) {
									bu.placeAt(bu.posX, unit.script[unit.scriptPos + 2], true);
								} else {
									if (bu.velY == 0) {
										bu.runCommand(10);
										bu.setAnimation(bu.direction + ((bu.posY > unit.script[unit.scriptPos + 2]) ? DIR_UP : DIR_DOWN), 15);
									}
									advance = false;
								}
							delta = 3;
							break;
						}
						case EVENT_shake:
							// The single operand sets both Camera.speed and Camera.shakeTime, and
							// camera focus is cleared.
							Camera.focus = null;
							Camera.speed = unit.script[unit.scriptPos + 1];
							Camera.shakeTime = unit.script[unit.scriptPos + 1];
							delta = 2;
							break;
						case EVENT_center:
							// Centres the camera on x, y and waits until shakeTime has run out,
							// centring again on each frame in the meantime.
							Camera.centerOn(unit.script[unit.scriptPos + 1], unit.script[unit.scriptPos + 2]);
							if (Camera.shakeTime > 0)
								advance = false;
							delta = 3;
							break;
						case EVENT_viewport: {
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							// Camera.focus becomes the sprite with that id, or null when get finds
							// none.
							Camera.focus = bu;
							delta = 2;
							break;
						}
						case EVENT_enlist:
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null) {
								bu.enlist(unit.script[unit.scriptPos + 2]);
							}
							delta = 3;
							break;
						case EVENT_message:
							GameCanvas.showMessage(GameCanvas.strings[unit.script[unit.scriptPos + 1]]);
							loop = false;
							delta = 2;
							break;
						case EVENT_interact:
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null) {
								bu.interact();
							}
							delta = 2;
							break;
						case EVENT_detach: {
							// Removes the sprite from the team row given by operand 2, shifting
							// every later entry one slot left and clearing the last slot. The
							// count becomes the number of entries before the first null, minus the
							// removed one: [A, B, C] without B becomes [A, C, null] with count 2.
							// For the party, slot 0 becomes leader and camera focus.
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null) {
								BattleUnit target = bu;
								boolean flag = false;
								int teamId = unit.script[unit.scriptPos + 2];
								BattleUnit teamArray[] = units[teamId];
								int finalCount = 0;
								int i = 0;
								while (i < teamArray.length) {
									if (teamArray[i] == null)
										break;
									finalCount++;
									if (teamArray[i] == target) {
										flag = true;
										finalCount--;
									}
									if (flag) {
										teamArray[i] = (i < teamArray.length - 1) ? teamArray[i + 1] : null;
									}
									i++;
								}

								unitCounts[teamId] = finalCount;

								if (teamId == 0)
									Camera.focus = leader = teamArray[0];
							}
							delta = 3;
							break;
						}
						case EVENT_exit:
							Camera.exitTo(unit.script[unit.scriptPos + 1]);
							delta = 2;
							break;
						case EVENT_auto_save:
							// The leader is moved to the operand point only while saveGame runs,
							// so the record stores that point; the leader is then put back.
							int saveX = leader.posX;
							int saveY = leader.posY;
							leader.placeAt(unit.script[unit.scriptPos + 1], unit.script[unit.scriptPos + 2], false);
							saveGame("sj2", 2);
							leader.placeAt(saveX, saveY, false);
							GameCanvas.showMessage("自动保存游戏完成");
							loop = false;
							delta = 3;
							break;
						case EVENT_track:
							// Centres on the sprite's current position and waits while shakeTime
							// is above zero. A missing sprite advances at once.
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null) {
								Camera.centerOn(bu.posX, bu.posY);
								if (Camera.shakeTime > 0)
									advance = false;
							}
							delta = 2;
							break;
						case EVENT_set_dialog:
							// Operands are sprite id, dialog id and two more values. Those two are
							// copied into talkFlag together with the sprite id, but only when
							// neither of them is -1.
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null) {
								bu.dialogId = unit.script[unit.scriptPos + 2];
							}
							if (unit.script[unit.scriptPos + 3] != -1 && unit.script[unit.scriptPos + 4] != -1) {
								talkFlag[0] = unit.script[unit.scriptPos + 3];
								talkFlag[1] = unit.script[unit.scriptPos + 4];
								talkFlag[2] = unit.script[unit.scriptPos + 1];

							}
							delta = 5;
							break;
						case EVENT_set_bounds:
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null)
								bu.setBounds(unit.script[unit.scriptPos + 2],
								             unit.script[unit.scriptPos + 3],
								             unit.script[unit.scriptPos + 4],
								             unit.script[unit.scriptPos + 5]);
							delta = 6;
							break;
						case EVENT_reward:
							// An operand 1 of 0 changes gold by operand 2, floored at 0. Any other
							// value is an inventory index passed with operand 2 to addToBag, which
							// keeps the count between 0 and 99.
							if (unit.script[unit.scriptPos + 1] == 0) {
								short n = unit.script[unit.scriptPos + 2];
								gold += n;
								if (gold < 0)
									gold = 0;
							} else {
								addToBag(unit.script[unit.scriptPos + 1], unit.script[unit.scriptPos + 2]);
							}
							delta = 3;
							break;
						case EVENT_set_flag:
							// Sets or clears a single bit of flagBits; these bits are what event
							// sprites test before starting.
							setFlag(unit.script[unit.scriptPos + 1], unit.script[unit.scriptPos + 2]);
							delta = 3;
							break;
						case EVENT_stop:
							// Ends the run without hiding. The sprite returns to MODE_FOLLOW at
							// position 0, so it can run again if the leader overlaps it while its
							// bit is still clear.
							unit.mode = MODE_FOLLOW;
							unit.scriptPos = 0;
							useEvent = false;
							advance = false;
							break;

						case EVENT_init_bu: {
							// Rebuilds the unit at a new level. initClass reloads its class at
							// operand 2, then the level and skill pairs from index 28 of the class
							// row are walked. Class 0 has the pairs (2, 24), (4, 25) and (6, 26),
							// so level 4 pushes 24 and 25. For the pair above the level, the entry
							// at the current skill count is zeroed and the count drops by one.
							bu = (BattleUnit) get(unit.script[unit.scriptPos + 1]);
							if (bu != null) {
								bu.initClass(bu.stats[28], unit.script[unit.scriptPos + 2]);
								short lv = unit.script[unit.scriptPos + 2];
								BattleUnit target = bu;
								short type = bu.stats[28];
								short classRow[] = classTable[type];
								for (int i = 28; i < classRow.length && i + 1 < classRow.length; i += 2) {
									if (classRow[i] <= lv)
										target.pushSkill(classRow[i + 1]);
									else {
										target.stats[30 + target.stats[29]] = (short) 0;
										target.stats[29]--;
									}
								}
							}
							delta = 3;
							break;
						}

						case EVENT_end_story: {
							// Switches to credits. An image index other than -1 loads that entry
							// of imagePaths. The dialog entry given by operand 2 is split at each
							// '+' and wrapped by wrapText into GameCanvas.creditLines, with
							// scrolling starting at the screen width. For example, "ab+c" splits
							// into "ab" and "c".
							GameCanvas.creditsMode = true;

							if (unit.script[unit.scriptPos + 1] != -1)
								GameCanvas.creditsImage = Platform.loadImage(unit.imagePaths[unit.script[unit.scriptPos + 1]]);
							String str = unit.dialogs[unit.script[unit.scriptPos + 2]];

							Vector v = new Vector();

							StringBuffer sb = new StringBuffer();

							String a[] = null;

							// lines are separated by '+'
							for (int i = 0; i < str.length(); i++) {
								if (str.charAt(i) != '+')
									sb.append(str.charAt(i));


								// A '+' closes the current line, and so does the last character. A
								// trailing '+' therefore adds no empty line, since both tests fall
								// on the same character.
								if (str.charAt(i) == '+' || i == str.length() - 1) {
									v.addElement(sb.toString());
									sb = new StringBuffer();
								}

							}

							a = new String[v.size()];

							for (int k = 0; k < a.length; k++) {
								a[k] = (String) v.elementAt(k);
								System.out.println("a: " + a[k]);
							}

							v.removeAllElements();
							for (int k = 0; k < a.length; k++) {
								System.out.println(a[k]);
								String [] ss = wrapText(a[k]);
								for (int h = 0; h < ss.length; h++) {
									System.out.println("ss: " + ss[h]);

									v.addElement(ss[h]);
								}
							}

							String [] v1 = new String[v.size()];

							for (int k =  0; k < v1.length; k++) {
								v1[k] = (String) v.elementAt(k);
							}

							GameCanvas.creditLines = v1;
							GameCanvas.creditScroll = Platform.screenWidth;

							delta = 3;
							break;
						}
						case EVENT_cutscene: {
							// Copies the loaded level into GameCanvas.rainLevel and moves on by
							// one.
							GameCanvas.rainLevel = GameCanvas.loadedLevel;
							delta = 1;
							break;
						}
					}
					// lastDir is written before advancing, so on the next pass or frame the delay
					// opcode can tell whether it is being re-entered.
					unit.lastDir = (unit.script[unit.scriptPos]);
					if (advance)
						unit.scriptPos += delta;
					else
						loop = false;
				}

				break;
		}
		// Both counters tick once per frame for every type, after the type's logic.
		idleTicks++;
		cooldown--;
		if (queuedCommand != -1)
			runCommand(queuedCommand);
	}

	/**
	 * Splits str into lines of count characters, where count is how many copies of one wide glyph
	 * fit in 220 pixels; the last line takes the rest. With a glyph 12 wide, count is 18, and a
	 * 40-character line becomes lines of 18, 18 and 4 characters. An empty string gives no lines.
	 */
	private static String[] wrapText (String str) {
		final int count = 220 / Platform.font.stringWidth("游");

		String [] a = null;

		int len;

		if (str.length() % count == 0)
			len = str.length() / count;
		else
			len = str.length() / count + 1;

		a = new String[len];

		for (int i = 0; i < a.length; i++) {
			if (i < a.length - 1)
				a[i] = str.substring(i * count, (i + 1) * count);
			else
				a[i] = str.substring(i * count, str.length());
			System.out.println("tt: " + a[i]);
		}

		return a;
	}
	private int cooldown;

	private int dialogId;

	/**
	 * False for monster types; such units chase the leader and deal half damage.
	 */
	boolean peaceful;

	/**
	 * A defending target takes half damage in computeDamage and is given command 9 instead of 4
	 * when hit.
	 */
	boolean defending;
	/**
	 * For a hit unit, damage is the last change performAttack added to its stats[8]. For an
	 * attacker, it is the amount pickAction took from actionData, which computeDamage adds again.
	 * lastDir is zeroed by performAttack and holds the last opcode for event sprites.
	 */
	int damage, lastDir;
	/**
	 * Serves as the script index for event sprites, as a countdown for MODE_EVENT, and as a hit
	 * countdown that performAttack sets to 25 and isFinished lowers.
	 */
	int scriptPos;
	/**
	 * 1 when created moving along x, 2 when moving along y only, 0 when standing; set by
	 * updateAnimState.
	 */
	private int movementKind;

	public final int getDialogId () {
		return dialogId;
	}

	/**
	 * picks a random action of this unit's class
	 */
	public final void pickAction () {
		// Rolls 0 to 31 and walks the class row's trailing pairs from the end toward index 30,
		// taking the first pair whose threshold the roll reaches. actionData rows are 9 wide, so
		// the action id is multiplied by 9. Rows of 29 entries, like the monster classes, have no
		// pairs and keep action 0. Class 0 with a roll of 10 meets (6, 26) first, giving index
		// 234.
		int roll = randomBelow(32);
		short[] table = classTable[stats[28]];
		GameCanvas.actionIndex = 0;
		for (int i = table.length - 2; i > 28; i -= 2) {
			if (roll >= table[i]) {
				GameCanvas.actionIndex = table[i + 1] * 9;
				break;
			}
		}
		// damage takes column 0 of the chosen action row, which computeDamage later adds to the
		// hit.
		damage = actionData[GameCanvas.actionIndex];
	}

	/**
	 * Sets focusUnit, then resets the scroll and plays sound 1 through GameCanvas.
	 */
	private void beginEncounter () {
		focusUnit = this;
		GameCanvas.resetScroll();
		GameCanvas.playSound(1, -1);
	}

	/**
	 * The unit hit by performAttack. Single-target attacks read it, area attacks leave it at the
	 * last unit hit, and MODE_ATTACK waits on its isFinished.
	 */
	BattleUnit chosenUnit;
	/**
	 * Runs after a map loads. With a queued move, the party's slots are reattached and the leader
	 * is put on the marker the exit chose. Otherwise the camera takes the default marker's limits
	 * and the party is read from the save: stage mode -2 loads it as stored, and any other mode
	 * loads it with the stage's start row and saves at once. In both cases the hidden interaction
	 * cursor is spawned.
	 */
	public static void enterMap () {
		if (queuedMove >= 0) {
			for (int i = 0; i < unitCounts[0]; i++) {
				units[0][i].attachSlot();
			}
			moveLeaderTo(queuedMove);
			queuedMove = -1;
		} else {
			limitCameraTo(null);

			if (GameCanvas.stageMode == -2) {
				loadGame("sj2", 2, 2, null);
			} else {
				loadGame("sj2", 2, 2, GameCanvas.stageTable[GameCanvas.stageIndex]);
				saveGame("sj2", 2);
			}

		}
		cursor = (BattleUnit) spawn(36, -1, 0, 0);
		cursor.markPending();
		cursor.visible = false;

		GameCanvas.playBgm();
	}

	public static void resetAll () {
		target = null;
		// While a move between maps is queued, the party and inventory survive; otherwise both are
		// cleared along with the leader. Enemies are always cleared.
		if (queuedMove == -1) {
			leader = null;
			clearSide(0);
			for (int i = 0 ; i < inventory.length; i++) {
				inventory[i] = 0;
			}
		}

		clearSide(1);

	}

	/**
	 * Filled by the set_dialog event with two values and a sprite id.
	 */
	static int [] talkFlag = { 4, 0, 27 };

	/**
	 * Takes the first empty slot of the team row and sets the count to that slot plus one, so [A,
	 * null, null] puts this unit at 1 with count 2. A full row leaves the unit out. In the party,
	 * slot 0 becomes leader and camera focus, and any other member is hidden and frozen.
	 */
	private void enlist (int team) {
		BattleUnit[] grp = units[team];
		int i;
		for (i = 0; i < grp.length; i++) {
			if (grp[i] == null) {
				grp[i] = this;
				unitCounts[team] = i + 1;
				break;
			}
		}
		if (i == grp.length)
			return;

		markPending();
		if (team == 0) {
			Camera.focus = leader = grp[0];
			if (this != leader) {
				visible = false;
				updating = false;
			}
			markDone();
		}
	}

	/**
	 * Hides each unit up to the first empty slot, empties those slots and zeroes the count.
	 */
	private static void clearSide (int team) {
		BattleUnit[] grp = units[team];
		for (int i = 0; i < grp.length && grp[i] != null; i++) {
			grp[i].hide(false);
			grp[i] = null;
		}
		unitCounts[team] = 0;
	}

	/**
	 * Starts a battle for this unit when it stands inside a type 46 marker whose waypoints[0] is 2
	 * past its posX. The leader goes to the marker keyed by that marker's oppositeDir, the enemy
	 * row is rebuilt from this unit and any extras, both sides are lined up on screen and the
	 * battle screen is turned on. Without such a marker nothing starts.
	 */
	public final void startBattle () {
		BattleUnit unit = this, hit = null, arena;
		for (Sprite sp = Sprite.head; sp != null; sp = sp.next) {
			if (sp.type == 46 && sp.waypoints[0] - sp.posX == 2 &&
			    MathUtil.rectContainsPoint(sp.bounds, unit.posX, unit.posY)) {
				hit = (BattleUnit) sp;
				break;
			}
		}

		if (hit != null) {
			savedX = leader.posX;
			savedY = leader.posY;
			battleZone = hit;
			if ((arena = moveLeaderTo(hit.oppositeDir())) != null) {
				Camera.focus = arena;
				Camera.centerOn(arena.posX, arena.posY);
				clearSide(1);
				unit.enlist(1);

				// Extras are skipped when bit 0 of entry 28 in the class row is set. Otherwise 0
				// or 1 is rolled, and one more is added when the party has more than one member,
				// so a party of two with a roll of 1 faces three enemies.
				if (!unit.hasFlag(0, 1)) {
					int extra = randomBelow(2);
					if (unitCounts[0] > 1)
						extra += 1;

					for (int i = 0; i < extra; i++) {
						BattleUnit b = (BattleUnit) spawn(unit.type, -1, 0, 0);
						b.enlist(1);
					}
				}

				// The vertical gap shrinks as the team grows: a 240-wide screen and three members
				// give 240 / 16 = 15.
				int partyGap = Platform.screenWidth / (4 * (unitCounts[0] + 1));

				int enemyGap = Platform.screenWidth / (4 * (unitCounts[1] + 1));

				// Both sides start at half the screen width minus 15, which is 105 for a width of
				// 240, and each row moves down by the gap plus 15.
				int partyY = Platform.screenWidth - Platform.screenWidth / 2 - 15;
				int enemyY = Platform.screenWidth - Platform.screenWidth / 2 - 15;
				int baseX = Platform.screenHeight / 6 + 20;
				// The offsets from the base are -30, -10 and -30, and the party is mirrored across
				// screenWidth. With height 320 the base is 73, so enemies stand at 43, 63 and 43
				// and, 240 pixels wide, the party at 197, 177 and 197.
				int deltas[] = {30, -20, 20};
				for (int i = 0; i < 3; i++) {
					baseX -= deltas[i];

					// placeUnit skips empty slots, and each unit turns toward the other side's
					// first unit.
					placeUnit(units[1][i], units[0][0], Camera.viewX + baseX, Camera.viewY + enemyY);
					placeUnit(units[0][i], units[1][0], Camera.viewX + Platform.screenWidth - baseX, Camera.viewY + partyY);

					partyY += partyGap + 15;
					enemyY += enemyGap + 15;
				}

				GameCanvas.setBattle(true, 0);
				return;
			}
		}
		// With no battle, the leader resumes updating and this sprite is hidden.
		leader.updating = true;
		hide(false);
	}

	/**
	 * Puts a unit on its battle spot facing the opponent, makes it update and show, clears
	 * defending and runs command 0.
	 */
	private static void placeUnit (BattleUnit unit, BattleUnit opponent, int x, int y) {
		if (unit == null)
			return;
		unit.placeAt(x, y, true);
		if (opponent != null)
			unit.moveToward(opponent);
		unit.updating = true;
		unit.visible = true;
		unit.defending = false;
		unit.runCommand(0);
	}

	/**
	 * Leaves battle. Enemies are cleared, every party member but the leader is hidden again,
	 * fallen members get stats[8] of 1 and command 6 runs on each member. The leader then returns
	 * to the point saved before the fight.
	 */
	public static void endBattle (boolean finished) {
		GameCanvas.setBattle(false, 0);
		Camera.focus = leader;
		clearSide(1);
		for (int i = 0; i < unitCounts[0]; i++) {
			BattleUnit unit = units[0][i];
			if (i > 0) {
				unit.updating = false;
				unit.visible = false;
			}
			// A fallen member comes back with stats[8] at 1, passed through setStat's clamp.
			if (unit.stats[8] <= 0)
				unit.setStat(8, 1);
			unit.runCommand(6);
		}
		// Needs battleZone set by startBattle.
		moveLeaderTo(battleZone.direction);
		leader.placeAt(savedX, savedY, true);
		Camera.locked = false;
		Camera.centerOn(savedX, savedY);
		GameCanvas.closePopup();
		GameCanvas.playBgm();
	}

	/**
	 * @return true once the count has run out on a fallen unit
	 */
	public final boolean isFinished () {
		// Each call lowers the count by one. After performAttack sets it to 25, the 25th call
		// reaches zero, and from then on only a unit at zero or below or in MODE_DEAD reports
		// true.
		if (--scriptPos <= 0) {
			if (mode != MODE_DEAD && stats[8] > 0)
				return false;
			else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the current action, the actionData row at GameCanvas.actionIndex. Column 6 chooses
	 * one target or all, and each hit unit gets damage from computeDamage, a 25-frame countdown
	 * and a hit, defend or fall command. Columns 2 and 3 push the target aside, and column 1 holds
	 * screen effect bits.
	 */
	private void performAttack () {
		scriptPos = 0;

		// The push applies only for a chosen action, index above 0, with a positive x offset and a
		// y offset of zero or more.
		boolean moveFlag = GameCanvas.actionIndex > 0 && actionData[GameCanvas.actionIndex + 2] > 0 && actionData[GameCanvas.actionIndex + 3] >= 0;

		// Column 6 equal to -2 hits every living unit of one side: units[1] when targetsEnemies is
		// set and units[0] otherwise. chosenUnit ends as the last unit hit.
		if (actionData[GameCanvas.actionIndex + 6] == -2) {
			int idx = GameCanvas.targetsEnemies ? 1 : 0;
			int n = unitCounts[idx];
			BattleUnit b;

			for (int i = 0; i < n; i++) {
				b = units[idx][i];
				if (b.stats[8] > 0) {
					b.scriptPos = 25;
					b.damage = computeDamage(this, b);
					b.lastDir = 0;
					// Command 5 when stats[8] ends at zero or below, else 9 for a defender and 4
					// otherwise. A stats[8] of 20 hit by -25 is clamped to 0 by setStat and gets
					// command 5.
					b.runCommand(b.addStat(8, b.damage) > 0 ? b.defending ? 9 : 4 : 5);

					chosenUnit = b;
					if (moveFlag)
						b.offsetBy(actionData[GameCanvas.actionIndex + 2], actionData[GameCanvas.actionIndex + 3], false);
				}
			}
		} else {
			chosenUnit.scriptPos = 25;
			chosenUnit.damage = computeDamage(this, chosenUnit);
			chosenUnit.lastDir = 0;
			if (chosenUnit.addStat(8, chosenUnit.damage) <= 0) {
				chosenUnit.runCommand(5);
				System.out.println("dead");
			} else
				chosenUnit.runCommand(chosenUnit.defending ? 9 : 4);

			if (moveFlag)
				chosenUnit.offsetBy(actionData[GameCanvas.actionIndex + 2], actionData[GameCanvas.actionIndex + 3], false);
		}

		// Bit 1 of column 1 flashes the camera twice from frame 0; bit 2 stops camera effects.
		if ((actionData[GameCanvas.actionIndex + 1] & 1) != 0) {
			System.out.println("effect1");
			Camera.flashing = true;
			Camera.flashFrame = 0;
			Camera.flashCount = 2;
		}
		if ((actionData[GameCanvas.actionIndex + 1] & 2) != 0) {
			System.out.println("effect2");
			Camera.stopEffects();
		}
	}
	/**
	 * Only a moving unit changes. Subtracting 4 steps from the walking set back to the standing
	 * set, and idleTicks restarts so the turn delay in onMove counts from here.
	 */
	private void stopMoving () {
		if (velX != 0 || velY != 0) {
			setAnimation(direction - 4, 15);
			idleTicks = 0;
		}
	}
	private void updateAnimState () {
		if (velX != 0) {
			movementKind = 1;
		} else if (velY != 0) {
			movementKind = 2;
		} else {
			movementKind = 0;
		}
	}

	/**
	 * The marker's waypoints[0] - posX picks how it fires. 0 moves the leader as soon as interact
	 * runs; 1 does so only when action 32772 is pressed or the offsets rectangle is touched,
	 * falling through to the same code; other values do nothing.
	 */
	private void interact () {
		int dx;

		switch (dx = waypoints[0] - posX) {
			default:
				break;
			case 1:
				if (!(Platform.isPressed(32772) ||
				      isTouched(offsets)))
					break;
			case 0: {
				int dy = waypoints[1] - posY;

				// The leader lands on the marker keyed by this marker's opposite direction.
				int d = oppositeDir();

				// A dy between 1 and mapCount loads map dy - 1 first and leaves the move to
				// enterMap; otherwise the move happens at once.
				if (dy <= 0 || dy > GameCanvas.mapCount)
					moveLeaderTo(d);
				else {
					Camera.exitTo(dy - 1);
					queuedMove = d;
				}
				break;
			}
		}
	}

	/**
	 * Swaps the facing within its pair, 0 with 1 and 2 with 3, keeping the higher bits, so
	 * direction 6 gives 7.
	 */
	private int oppositeDir () {
		return (direction & 1) == 0 ? direction + 1 : direction - 1;
	}
	private void moveToward (BattleUnit unit) {
		// stopMoving first drops a moving unit back to its standing set, so the new facing is set
		// on that set.
		stopMoving();
		int d = direction;
		int dir = direction & 0xfffffffc;
		int relX = unit.posX - this.posX;
		int relY = unit.posY - this.posY;
		// Within 10 pixels horizontally the unit faces vertically (DIR_DOWN when the other is
		// below, DIR_UP above), else horizontally. direction & ~3 keeps the animation set.
		if (relX < 10 && relX > -10) {
			dir += relY > 0 ? DIR_DOWN : DIR_UP;
		} else {
			dir += relX > 0 ? DIR_RIGHT : DIR_LEFT;
		}

		setAnimation(dir, 15);
	}

	/**
	 * Turns both units toward each other.
	 */
	public final void engage (BattleUnit b) {
		this.moveToward(b);
		b.moveToward(this);
	}

	/**
	 * Party money. The reward event floors it at 0, and saveGame writes it to bytes 3 to 6 of the
	 * save header.
	 */
	static int gold;

	/**
	 * Rectangle passed to isTouched by firstTouched and interact.
	 */
	public static short [] offsets = { -10, -40, 10, 0 };


	/**
	 * Only the leader type reports contact, 1536 = 0x600, and only against sprites flagged 0x40000
	 * as interaction targets.
	 */
	public final int checkContact (Sprite other) {
		int ret = 0;
		BattleUnit otherUnit = (BattleUnit) other;

		switch (this.type) {
			case 0:
				if ((otherUnit.interactFlags & 0x40000) != 0)
					ret = 1536;
				break;
			default:
				break;
		}
		return ret;
	}
	public final int resolveContact (int tileX, int tileY, int tile, int code, int soFar) {
		// The code bit itself, 8 or 16, is kept in the result. That is how case 16 tells a first
		// contact, where soFar lacks 0x10, from later ones.
		int ret = soFar | code;


		switch (code) {
			case 8:
				// Under code 8 a single winner is kept. 0x80 beats all, 0x1000 beats 0x100, and
				// among several 0x1000 hits the smallest tileY wins. 0x100 counts only when
				// nothing stronger was seen, and hitTileY keeps the winner's tileY.
				if ((tile & 0x1180) != 0) {
					if ((tile & 0x80) != 0) {
						ret |= 0x80;
						hitTileY = tileY;
					} else if ((soFar & 0x80) == 0) {
						if ((tile & 0x1000) != 0) {
							// Two 0x1000 hits at tileY 5 and then 3 leave hitTileY at 3, and a
							// later 0x100 hit is then ignored.
							if ((soFar & 0x1000) == 0 || tileY < hitTileY) {
								ret |= 0x1000;
								hitTileY = tileY;
							}
						} else if ((soFar & 0x1000) == 0 && (tile & 0x100) != 0) {
							ret |= 0x100;
							hitTileY = tileY;
						}
					}
				}
				break;


			case 16:
				// Under code 16 the first contact sets 0x4000 and 0x8000 from tile. Later
				// contacts clear any bit the two disagree on, so a bit survives only if every
				// contact had it.
				if ((soFar & 0x10) == 0) {
					if ((tile & 0x4000) != 0)
						ret |= 0x4000;
					if ((tile & 0x8000) != 0)
						ret |= 0x8000;
				} else {
					if ((((soFar & 0x4000) != 0 ? 1 : 0) ^ ((tile & 0x4000) != 0 ? 1 : 0)) != 0) {
						ret &= ~0x4000;
					}
					if ((((soFar & 0x8000) != 0 ? 1 : 0) ^ ((tile & 0x8000) != 0 ? 1 : 0)) != 0) {
						ret &= ~0x8000;
					}
				}

				break;

			default:
				break;

		}


		return ret;
	}

	/**
	 * Maps a command index through the commands table; -1 is ignored. Entries carrying
	 * SUB_COMMAND_MASK go to runSubCommand, which always returns -1, so the recursive call does
	 * nothing and only runSubCommand's side effect remains. For example idleScript[8] = 4097 =
	 * 0x1001 runs runSubCommand(1).
	 */
	public final void runCommand (int cmd) {
		// The -1 entries of restScript reach this point and do nothing.
		if (cmd == -1)
			return;

		int code;
		if (((code = commands[cmd]) & SUB_COMMAND_MASK) != 0)
			runCommand(runSubCommand(code & ~SUB_COMMAND_MASK));
		else
			applyCommand(code);
	}

	/**
	 * Turns a row code into a mode and animation change. Negative codes only hide or show the
	 * sprite. Otherwise the low byte picks a script row and the high byte carries options: 0x800
	 * flips, 0x400 forces a restart even when mode and animation are unchanged, 0x4000 passes 12
	 * instead of 15 to setAnimation, and 0x2000 restarts idleTicks.
	 */
	private void applyCommand (int code) {
		if (GameCanvas.checkHash0())
			return;

		if (code < 0) {
			switch (code) {
				case -5:
					hide(true);
					break;
				case -4:
					hide(false);
					return;
				case -3:
					setVisible(true);
					return;
				case -2:
					setVisible(false);
					return;
				default:
					break;
			}
			return;
		}

		int high = code & 0xff00;

		// Rows are five wide, so code 0x0803 reads script[15..19] with the flip bit set.
		int idx = 5 * (code & 0xff);

		boolean flip = (high & 0x800) != 0;
		int nextMode = script[idx] & 0xff;
		short nextDir = script[idx + 1];
		// The follow-up is replayed by onMove whenever finished is set, which chains rows; -1 ends
		// the chain.
		lastCommand = script[idx + 2];
		flags = script[idx + 4];

		// When mode and animation both match and 0x400 is not set, only the flip is applied,
		// through setAnimation on the new flip state. Otherwise flipped is toggled before the mode
		// change and the full animation switch.
		if (nextMode == this.mode && nextDir == this.direction && (high & 0x400) == 0) {
			if (flip)
				setAnimation(!flipped, 15);
		} else {
			if (flip)
				this.flipped = !this.flipped;

			this.mode = nextMode;

			setAnimation(nextDir, (high & 0x4000) == 0 ? 15 : 12);
		}


		if ((high & 0x2000) != 0)
			idleTicks = 0;
	}
	/**
	 * Sub command 1 queues command 0 unless the unit is in MODE_EVENT; other ids do nothing.
	 */
	private int runSubCommand (int id) {

		switch (id) {
			case 1:
				if (this.mode != MODE_EVENT) queuedCommand = 0;
				break;
			default:
				break;
		}
		return -1;
	}
	//////////////////////////////////////////
	public final int getStatOffset (int idx) {
		// Turns a stat holding an actionData id into the offset of that id's nine-column row, so
		// 13 gives 117.
		return stats[idx] * 9;
	}


	/**
	 * For index 8 and up, the value is capped at the next entry, the maximum of that group; for
	 * any index it is floored at 0. For example, stats[8] at 10 with a max of 40 stores 0 after
	 * addStat(8, -15).
	 */
	public final int setStat (int idx, int val) {
		if (idx >= 8 && val > stats[idx + 1])
			val = stats[idx + 1];
		else if (val < 0)
			val = 0;

		stats[idx] = (short) val;
		return val;
	}


	/**
	 * Returns the stored value after clamping, which performAttack uses to detect a fall.
	 */
	public final int addStat (int idx, int d) {
		return setStat(idx, stats[idx] + d);
	}


	public final int getStat (int idx) {
		return stats[idx];
	}


	public final void recalcStats (boolean keepCurrent, boolean force) {
		int i, j;
		// The four groups start at stats 8, 13, 18 and 23, and each gear id in stats[2..4] adds
		// actionData[id * 9 + group]. Only the groups at 8 and 13 follow keepCurrent; the other two
		// always refill.
		for (i = 0, j = 8; i < 4; i++, j += 5) {
			int n = 0;

			for (int k = 2; k <= 4; k++) {
				int itemId;
				if ((itemId = stats[k]) > 0)
					n += actionData[itemId * 9 + i];
			}

			// The gear bonus is rebuilt from zero each time, so a gear slot holding 0 adds
			// nothing.
			stats[j + 4] = (short) n;

			recalcStat (j, i == 0 || i == 1 ? keepCurrent : false);
		}
	}


	private void recalcStat (int idx, boolean keepCurrent) {
		if (GameCanvas.checkHash0())
			return;

		// Max = stats[idx + 4] + stats[idx + 2] + level * stats[idx + 3] / 8. With 55 and 96 in
		// the last two and level 1 with no gear, the max is 55 + 12 = 67.
		stats[idx + 1] = (short) (stats[idx + 4] + stats[idx + 2] + (stats[0] * stats[idx + 3] >> 3));
		// keepCurrent true keeps the current value, clamped to the new max; false sets current to
		// max.
		setStat(idx, stats[idx + (keepCurrent ? 0 : 1)]);
	}

	/**
	 * The raw hit is attacker level * attacker stats[18] / target level, plus attacker stats[18]
	 * squared / target stats[23]. Levels 2 and 1, a stats[18] of 20 and a target stats[23] of 10
	 * give 40 + 40 = 80.
	 */
	private static int computeDamage (BattleUnit attacker, BattleUnit target) {
		int n = attacker.stats[0] * attacker.stats[18] / target.stats[0] + attacker.stats[18] * attacker.stats[18] / target.stats[23];
		// Attackers that are not peaceful, the monster types, deal half.
		if (!attacker.peaceful)
			n >>= 1;

		// A result of 0 or less becomes 1. Otherwise a quarter k sets the spread: 80 has k 20 and
		// adds randomBelow(20) - 10, and a defending target halves what remains.
		if (n <= 0)
			n = 1;
		else {
			int k;
			if ((k = n >> 2) > 0) {
				n += randomBelow(k) - (k >> 1);
			}
			if (target.defending) {
				n >>= 1;
			}
		}
		// The result is made negative and at least 1 in size, so addStat on stats[8] lowers it;
		// the attacker's own damage field is added after that.
		n = -(n <= 0 ? 1 : n);

		n += attacker.damage;

		return n;
	}

	public final int lookupLevelValue (int level) {
		short row[] = classTable[stats[28]];

		// Returns the skill paired with exactly that level in the pairs from index 28, or -1.
		for (int i = 28; i < row.length; i += 2)
			if (row[i] == level)
				return row[i + 1];

		return -1;
	}

	/**
	 * Reads only bit 0 of entry 28 in the unit's class row; startBattle uses the result to decide
	 * whether to add extra enemies.
	 */
	public final boolean hasFlag (int idx, int flag) {
		short row[] = classTable[stats[28]];
		if (row.length <= 28 || (row[28] & 1) == 0)
			return false;

		return true;
	}

	/**
	 * Adds to a byte count and keeps it between 0 and 99, so 98 + 5 stores 99; the clamped count
	 * is returned.
	 */
	public static int addToBag (int type, int val) {
		int n = inventory[type];
		n += val;

		if (n <= 0)
			n = 0;
		else if (n > 99)
			n = 99;

		inventory[type] = (byte) n;
		return n;
	}


	/**
	 * Returns -1 at the last level of expTable, the new level after a level-up, or 0 otherwise. At
	 * most one level is gained per call: level 1 with 10 exp plus 10 reaches the 15 needed,
	 * leaving 5 exp at level 2, and all four stat groups are refilled.
	 */
	public final int addExp (int diff) {
		int level, newLevel, exp;
		if ((level = stats[0]) == expTable.length - 1)
			return -1;

		if ((exp = stats[1] + diff) >= expTable[level]) {
			exp -= expTable[level];

			if (++level == expTable.length - 1)
				exp = 0;

			stats[0] = (short) level;
			for (int i = 8; i < 28; i += 5)
				recalcStat (i, false);

			newLevel = level;
		} else {
			newLevel = 0;
		}
		stats[1] = (short) exp;
		return newLevel;
	}

	/**
	 * Skills sit in stats[30..37], with their count in stats[29].
	 */
	public final void pushSkill (int skillId) {

		stats[30 + stats[29]] = (short) skillId;
		stats[29]++;
	}
	/**
	 * Copies only entries 0 to 27, so the skill list from 29 up is left alone. Entry 28 records
	 * the class, the level is capped at 99 and all groups are refilled.
	 */
	private void initClass (int classId, int level) {

		System.arraycopy(classTable[classId], 0, stats, 0, 28);
		stats[28] = (short) classId;

		stats[0] = (short) Math.min(level, 99);

		recalcStats (false, true);
	}

	/**
	 * Experience needed to leave each level, indexed by stats[0]; addExp treats the last index as
	 * the cap.
	 */
	public static final short expTable[] = {
			0,15,45,95,145,205,275,355,445,545,
			655,775,905,1045,1195,1335,2710,3320,4520,5820,
			6900,8024,9000,9500,9700,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000,10000,10000,10000,10000,10000,10000,10000,
			10000,10000,10000
	};

	/**
	 * Rows of nine shorts, indexed by id * 9. performAttack reads columns 0, 1, 2, 3 and 6 of the
	 * action row, recalcStats reads columns 0 to 3 of each gear item as group bonuses, and
	 * GameCanvas.itemName is given type * 9.
	 */
	public static final short [] actionData = { 0, 0, 0, 0, -1, -1, 1, 0, -1, 0, 0, 2, 0, 55, 56, 1, 240, 5, 0, 0, 4, 0, 57, 58,
			1, 1060, 5, 0, 0, 8, 0, 59, 60, 1, 3380, 5, 0, 0, 10, 0, 61, 62, 1, 9500, 5, 0, 0, 2, 0, 65, 66, 1, 235, 4,
			0, 0, 4, 0, 67, 68, 1, 990, 4, 0, 0, 7, 0, 69, 70, 1, 2470, 4, 0, 0, 10, 5, 71, 72, 1, 4550, 4, 0, 0, 2, 0,
			73, 74, 1, 6030, 4, 0, 0, 5, 0, 75, 76, 1, 600, 5, 0, 0, 8, 0, 77, 78, 1, 1800, 5, 0, 0, 10, 0, 79, 80, 1,
			4300, 5, 0, 0, 0, 4, 81, 82, 2, 265, 6, 0, 0, 0, 8, 83, 84, 2, 890, 6, 0, 0, 0, 15, 85, 86, 2, 1680, 6, 0,
			0, 0, 18, 87, 88, 2, 4200, 8, 0, 0, 0, 22, 89, 90, 2, 6000, 8, 0, 0, 0, 4, 91, 92, 2, 200, 9, 0, 0, 0, 6,
			93, 94, 2, 800, 9, 0, 0, 0, 16, 95, 96, 2, 1800, 9, 0, 0, 0, 19, 97, 98, 2, 4500, 7, 0, 0, 0, 22, 91, 92, 2,
			6000, 7, -10, 1, 49, 0, 125, 126, -1, 8, 5, -16, 2, 49, 1, 127, 128, -1, 12, 5, -18, 2, 49, 2, 129, 130, -2,
			18, 5, -20, 2, 49, 3, 131, 132, -2, 23, 5, -8, 1, 50, 0, 133, 134, -1, 9, 5, -15, 2, 50, 1, 135, 136, -1,
			18, 5, -12, 1, 51, 0, 137, 138, -1, 11, 5, -19, 1, 51, 2, 139, 140, -1, 21, 5, -24, 2, 51, 3, 141, 142, -2,
			27, 5, 35, 0, 51, 1, 143, 144, -1, 5, 0, 60, 0, 50, 2, 145, 146, -1, 10, 5, 300, 0, 50, 3, 147, 148, -2, 18,
			5, 250, 0, 51, 1, 149, 150, -1, 12, 5, 30, 0, 0, 0, 101, 102, 0, 80, 0, 80, 0, 0, 0, 103, 104, 0, 280, 0,
			150, 0, 0, 0, 105, 106, 0, 450, 0, 0, 20, 0, 0, 107, 108, 0, 120, 1, 0, 60, 0, 0, 109, 110, 0, 430, 1, 0,
			120, 0, 0, 111, 112, 0, 650, 1, 40, 35, 0, 0, 113, 114, 0, 380, 3, 80, 150, 0, 0, 115, 116, 0, 500, 3, 180,
			240, 0, 0, 117, 118, 0, 800, 3, 1000, 0, 0, 0, 119, 120, 0, 550, 3, 0, 1000, 0, 0, 121, 122, 0, 950, 3,
			1000, 1000, 0, 0, 123, 124, 0, 1080, 3 };

	static final byte [] itemList = { 36, 37, 38, 39, 40, 41, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 42, 43, 44, 45, 46, 47 };

	/**
	 * One byte count per index, sized to actionData so any row id can serve as an item index;
	 * saved as record 3.
	 */
	static byte inventory[] = new byte[actionData.length];


	/**
	 * computeScore writes totals into entries 0 and 1 and, from COMBO_END on, up to three pairs of
	 * item id and count.
	 */
	static int[] scores = new int[8];
	static int comboCount;
	//////////////////////////////////////////
	short[] stats = new short[38];

	/**
	 * initClass copies these rows into stats[0..27]. Entry 0 is replaced by the level, entry 1 is
	 * experience for the party and the comboTable row for enemies, and entries 2 to 4 are gear
	 * ids. The groups of five from 8, 13, 18 and 23 hold a current value, its max and the three
	 * inputs recalcStat sums into that max. Longer rows carry level and skill pairs from 28 on;
	 * shorter rows hold a flag bit there.
	 */
	private static short [] classTable[] = {
			{ 1, 0, 1, 13, 0, 1, 32, 0, 0, 0, 55, 96, 0, 0, 0, 25, 48, 0, 0, 0, 8, 24, 0, 0, 0,
			  15, 96, 0, 2, 24, 4, 25, 6, 26 },
			{ 1, 0, 5, 18, 0, 4, 33, 1, 0, 0, 50, 80, 0, 0, 0, 28, 56, 0, 0, 0, 5, 16, 0, 0, 0, 12, 64, 0, 3, 27, 4, 28,
			  5, 33, 6, 34 },
			{ 1, 0, 10, 18, 0, 3, 34, 3, 0, 0, 55, 80, 0, 0, 0, 18, 40, 0, 0, 0, 7, 24, 0, 0, 0, 14, 64, 0, 3, 35, 5, 30,
			  6, 31 },
			{ 1, 0, 1, 13, 0, 2, 35, 2, 0, 0, 65, 96, 0, 0, 0, 25, 40, 0, 0, 0, 8, 24, 0, 0, 0, 15, 72, 0, 4, 24, 6, 25,
			  7, 26 },
			{ 1, 0, 0, 0, 0, 1, 32, 1, 0, 0, 40, 32, 0, 0, 0, 12, 16, 0, 0, 0, 4, 16, 0, 0, 0, 8, 40, 0, 0 },
			{ 1, 1, 0, 0, 0, 1, 32, 1, 0, 0, 55, 32, 0, 0, 0, 8, 16, 0, 0, 0, 4, 16, 0, 0, 0, 7, 40, 0, 0 },
			{ 1, 2, 0, 0, 0, 1, 32, 1, 0, 0, 130, 72, 0, 0, 0, 16, 32, 0, 0, 0, 5, 24, 0, 0, 0, 4, 24, 0, 0 },
			{ 1, 3, 0, 0, 0, 1, 32, 1, 0, 0, 125, 48, 0, 0, 0, 18, 32, 0, 0, 0, 5, 16, 0, 0, 0, 4, 48, 0, 0 },
			{ 1, 4, 0, 0, 0, 1, 32, 1, 0, 0, 180, 64, 0, 0, 0, 16, 48, 0, 0, 0, 5, 16, 0, 0, 0, 8, 40, 0, 0 },
			{ 1, 5, 0, 0, 0, 1, 32, 1, 0, 0, 195, 64, 0, 0, 0, 26, 64, 0, 0, 0, 5, 24, 0, 0, 0, 8, 48, 0, 0 },
			{ 1, 9, 0, 0, 0, 1, 32, 1, 0, 0, 250, 64, 0, 0, 0, 16, 48, 0, 0, 0, 5, 16, 0, 0, 0, 8, 40, 0, 1 },
			{ 1, 6, 0, 0, 0, 1, 32, 1, 0, 0, 400, 64, 0, 0, 0, 21, 32, 0, 0, 0, 5, 16, 0, 0, 0, 8, 48, 0, 1 },
			{ 1, 7, 0, 0, 0, 1, 32, 1, 0, 0, 700, 80, 0, 0, 0, 22, 24, 0, 0, 0, 6, 24, 0, 0, 0, 8, 48, 0, 1 },
			{ 1, 8, 0, 0, 0, 1, 32, 1, 0, 0, 900, 120, 0, 0, 0, 15, 40, 0, 0, 0, 6, 24, 0, 0, 0, 8, 48, 0, 1 }
		};

	/**
	 * Index in scores where the item and count pairs begin.
	 */
	private static final int COMBO_END = 2;

	/**
	 * Each row holds two per-level weights for scores[0] and scores[1], then triples of low bound,
	 * item id and high bound from index 2.
	 */
	private static short comboTable[][] = {
			{ 2, 2, 1, 36, 24, 25, 1, 27, 28, 1, 30 },

			{ 4, 4, 1, 39, 24, 25, 13, 27, 28, 18, 30 },

			{ 8, 4, 1, 37, 18, 19, 40, 27, 28, 2, 30 },

			{ 8, 6, 1, 37, 15, 16, 40, 27, 28, 6, 30 },

			{ 8, 8, 1, 37, 9, 10, 42, 21, 22, 40, 28, 29, 10, 30 },

			{ 10, 8, 1, 37, 9, 10, 42, 21, 22, 40, 28, 29, 3, 30 },

			{ 15, 10, 1, 43, 12, 13, 40, 26, 27, 19, 28, 29, 14, 30 },

			{ 20, 10, 1, 43, 12, 13, 40, 26, 27, 20, 28, 29, 15, 30 },

			{ 20, 10, 1, 41, 15, 16, 44, 30 },

			{ 12, 10, 1, 37, 9, 10, 42, 21, 22, 40, 28, 29, 10, 30 },

	};

	/**
	 * Scores the enemy row. Each enemy adds its weights times its level, then draws rate =
	 * randomBelow(32) + (level - 1) * 32 and walks its triples from the last, collecting the items
	 * whose bounds hold rate. Level 1 with rate 26 on row 0 misses 28..30, matches 25..27 and adds
	 * item 1. A repeated item raises its count, and collection stops at three kinds.
	 */
	public static void computeScore () {
		comboCount = 0;
		scores[0] = 0;
		scores[1] = 0;

		BattleUnit actors[] = units[1];
		short combo, level;
		int rate;
		short row[];
		for (int i = 0; i < unitCounts[1]; i++) {
			combo = actors[i].stats[1];
			level = actors[i].stats[0];
			// combo comes from stats[1], copied from the class table by initClass, and indexes
			// comboTable; a negative combo skips the unit.
			if (combo < 0) continue;

			row = comboTable[combo];

			scores[0] += row[  0] * level;
			scores[1] += row[  1] * level;

			rate = randomBelow(32) + ((level - 1) << 5);

			for (int j = row.length - 3; j > 1; j -= 3) {

				int k;
				if (row[j] <= rate && rate <= row[j + 2]) {
					k = (comboCount << 1) + COMBO_END;
					for (int i1 = COMBO_END; i1 < k; i1 += 2) {
						if (scores[i1] == row[j + 1]) {
							scores[i1 + 1]++;
							k = -1;
							break;
						}
					}

					if (k > 0) {
						scores[k] = row[j + 1];
						scores[k + 1] = 1;
						comboCount++;

						if (comboCount >= 3)
							return;
					}
				} else if ((rate & 0xffffffe0) > (row[j + 2] & 0xffffffe0)) {
					rate -= 32;
					j += 3;
				}
			}
		}
	}


	/**
	 * Writes the party into saveBuffer and stores it as record 2, inventory as record 3 and
	 * flagBits as record 4.
	 */
	public static void saveGame (String id, int slot) {
		int idx = 0;
		final byte buf[] = saveBuffer;
		byte[] inv = inventory;
		BattleUnit ps;

		buf[idx++] = (byte) unitCounts[0];
		buf[idx++] = (byte) GameCanvas.stageIndex;
		buf[idx++] = (byte) GameCanvas.loadedLevel;

		MathUtil.writeInt(buf, idx, gold);

		idx += 4;

		// The header is 7 bytes: count, stageIndex, loadedLevel and 4-byte gold. Each unit then
		// gets a 35-byte slot: type, 4-byte x, 4-byte y, level byte, 4-byte stats[1], three gear
		// bytes, 4-byte stats[8], 4-byte stats[13] and nine bytes of stats[29..37]. That uses 34
		// bytes, and 7 + 3 * 35 = 112 fills saveBuffer, so three units fit.
		for (int i = 0; i < unitCounts[0]; i++) {
			// Each unit's slot starts at a fixed stride of 35 after the header.
			int k = idx + i * 35;
			ps = units[0][i];

			buf[k++] = (byte) ps.type;
			MathUtil.writeInt(buf, k, ps.posX);
			k += 4;
			MathUtil.writeInt(buf, k, ps.posY);
			k += 4;
			for (int j = 0; j < 5; j++) {
				if (j == 1) {
					MathUtil.writeInt(buf, k, ps.stats[j]);
					k += 4;
				} else
					buf[k++] = (byte) ps.stats[j];
			}
			MathUtil.writeInt(buf, k, ps.stats[8]);
			k += 4;


			MathUtil.writeInt(buf, k, ps.stats[13]);
			k += 4;
			for (int j = 0; j < 9; j++)
				buf[k++] = (byte) ps.stats[j + 29];
		}

		Platform.transferRecord(id, true, 2, buf, 0, saveBuffer.length);
		Platform.transferRecord(id, true, 3, inv, 0, inventory.length);

		Platform.transferRecord(id, true, 4, flagBits, 0, flagBits.length);


	}

	/**
	 * Step 1 only reads flagBits and saveBuffer and reports whether the buffer record had data.
	 * Other steps rebuild the party from saveBuffer: a count of 0 is read as 1, the first unit may
	 * come from the start row, and each unit's stats are restored and its maxima recomputed.
	 */
	public static boolean loadGame (String id, int slot, int step, short[] start) {
		if (step == 1) {
			Platform.transferRecord(id, false, 4, flagBits, 0, flagBits.length);
			if (Platform.transferRecord(id, false, 2, saveBuffer, 0, saveBuffer.length) > 0)
				return true;
			return false;
		}

		final byte buf[] = saveBuffer;
		if (buf[0] == 0)
			buf[0] = 1;

		int idx = 7;
		for (int i = 0; i < buf[0]; i++) {
			BattleUnit ps;
			// With a start row, the first unit is spawned from entries 1 to 4 of that row instead
			// of the saved type and position.
			if (start != null && i == 0)
				ps = (BattleUnit) spawn(start[1], start[2], start[3], start[4]);
			else
				ps = (BattleUnit) spawn(buf[idx], -1, MathUtil.readInt(buf, idx + 1), MathUtil.readInt(buf, idx + 5));
			ps.attachSlot();

			// a new game keeps the first unit as created
			if (start != null && GameCanvas.stageIndex == 0)
				return true;

			// Stats begin 9 bytes into the slot, after type and position. Bytes are masked with
			// 0xff so values 128 to 255 read back as positive.
			int k = idx + 9;
			for (int j = 0; j < 5; j++) {
				if (j == 1) {
					ps.stats[j] = (short) MathUtil.readInt(buf, k);
					k += 4;
				} else
					ps.stats[j] = (short) (buf[k++] & 0xff);
			}
			ps.stats[8] = (short) MathUtil.readInt(buf, k);
			k += 4;
			ps.stats[13] = (short) MathUtil.readInt(buf, k);
			k += 4;
			for (int j = 0; j < 9; j++)
				ps.stats[j + 29] = (short) (buf[k++] & 0xff);

			// keepCurrent is true, so stats[8] and stats[13] keep their saved values, clamped to
			// the new maxima.
			ps.recalcStats(true, true);
			// Only units after the first are enlisted here.
			if (i != 0)
				ps.enlist(0);
			idx += 35;
		}

		// Gold comes from header offset 3 and inventory from record 3; flagBits are read only by
		// step 1.
		gold = MathUtil.readInt(buf, 3);
		Platform.transferRecord(id, false, 3, inventory, 0, inventory.length);
		return true;
	}

	/**
	 * Credits images chosen by the end_story event.
	 */
	private String [] imagePaths = { "/res/cg1.png", "/res/cg2.png" };

	/**
	 * Credits text for the end_story event, where '+' separates lines.
	 */
	private String [] dialogs = {
			"\u4f17\u91cc\u5bfb\u5979\u5343\u767e\u5ea6+\u84e6\u7136\u56de\u9996+\u90a3\u4eba\u5374\u5728\u706f\u706b\u9611\u73ca\u5904\u2014\u2014\u793a\u4f8b\u7ad9+\uff57\uff41\uff50\uff0e\uff53\uff41\uff4d\uff50\uff4c\uff45\uff0e\uff45\uff58\uff41\uff4d\uff50\uff4c\uff45\u514d\u8d39\u5206\u4eab+\u662f\u524d\u4e16\u7684\u7f18+\u6216\u4eca\u4e16\u7684\u60c5+\u5728\u770b\u5230\u4f60\u7684\u4e00\u77ac\u95f4+\u2014\u2014\u4e00\u5207\u90fd\u4e86\u7136",
			"\u4e00\u4e2a\u662f\u9606\u82d1\u4ed9\u8469+\u4e00\u4e2a\u662f\u7f8e\u7389\u65e0\u7455+\u82e5\u8bf4\u6ca1\u5947\u7f18+\u5374\u53c8\u9047\u7740\u4ed6+\u662f\u4ec0\u4e48\u6837\u7684\u7f18\u5206+\u8ba9\u6211\u4eec\u9047\u89c1+\u53c8\u662f\u4ec0\u4e48\u6837\u7684\u5b7d+\u8ba9\u6211\u4eec\u6700\u7ec8\u964c\u8def",
			"\u5b5f\u6dee\u5b89\u770b\u7740\u82cf\u5a49\u88ab\u6697\u6708\u6559\u4e3b\u63b3\u8d70\uff0c\u81ea\u5df1\u5374\u65e0\u80fd\u4e3a\u529b\uff0c\u6697\u81ea\u4e0b\u5b9a\u51b3\u5fc3\uff0c\u4e00\u5b9a\u8981\u627e\u5230\u6697\u6708\u6559\u7684\u603b\u575b\uff0c\u6551\u51fa\u82cf\u5a49\u3002+\u5f20\u5cb3\u4f73\u5728\u6700\u540e\u4e00\u523b\u8d76\u5230\u4e86\u9ed1\u98ce\u5be8\uff0c\u5374\u4e00\u76f4\u6ca1\u6709\u8fdb\u53bb\uff0c\u5979\u770b\u7740\u5b5f\u6dee\u5b89\u4e3a\u82cf\u5a49\u62c5\u5fc3\u7684\u795e\u8272\uff0c\u5fc3\u4e2d\u6697\u6697\u96be\u8fc7\u3002+\u4e71\u4e16\u7ea2\u5c18\u4e2d\uff0c\u8fd9\u4e9b\u88ab\u60c5\u4e1d\u7f20\u7ed5\u7684\u5e74\u8f7b\u4eba\uff0c\u6700\u7ec8\u80fd\u4e0e\u5fc3\u7231\u4e4b\u4eba\u957f\u76f8\u601d\u5b88\u5417\uff1f+\u4ed6\u4eec\u80cc\u8d1f\u7684\u90a3\u4e9b\u6545\u4e8b\u5462\u2026\u2026\u6c5f\u6e56\uff0c\u5929\u4e0b\uff0c\u7231\u6068\u60c5\u4ec7\uff0c\u5c06\u4f1a\u4f55\u53bb\u4f55\u4ece\u2026\u2026+\u656c\u8bf7\u671f\u5f85\u300a\u9b54\u5251\u60c5\u7f18\u300b\u7eed\u96c6\u2026\u2026\u770b\u4fd7\u4e16\u7231\u4fa3\u8c01\u53ef\u6c38\u76f8\u604b\u3002                                                                                                     "
	};

	/**
	 * Seven header bytes plus three 35-byte unit slots.
	 */
	static byte [] saveBuffer = new byte[112];


	/**
	 * Reward for each pickup, indexed by target.direction - 3 in rewardUnit; values of 0 or more
	 * are inventory indices.
	 */
	private static byte[] rewards = { 36, 39, 41, 37, 36, 2, -5, -2, 40, -8, 42, -3, 37, 41, -26, 43, 38, 41, 43, 42, -10, 38,
			41, 40, 41, 45, -20, 42, 40, 41, 45 };

	/**
	 * Opcodes of eventScripts; each case's delta is one plus its operand count.
	 */
	private static final int EVENT_command = 0;
	private static final int EVENT_delay = 1;
	private static final int EVENT_spawn = 2;
	private static final int EVENT_place = 3;
	private static final int EVENT_hide = 4;
	private static final int EVENT_dialog = 5;
	private static final int EVENT_flag = 6;
	private static final int EVENT_encounter = 7;
	private static final int EVENT_wait_battle = 8;
	private static final int EVENT_slot = 9;
	private static final int EVENT_move_x = 10;
	private static final int EVENT_move_y = 11;
	private static final int EVENT_shake = 12;
	private static final int EVENT_center = 13;
	private static final int EVENT_viewport = 14;
	private static final int EVENT_enlist = 15;
	private static final int EVENT_message = 16;
	private static final int EVENT_interact = 17;
	private static final int EVENT_detach = 18;
	private static final int EVENT_exit = 19;
	private static final int EVENT_auto_save = 20;
	private static final int EVENT_track = 21;
	private static final int EVENT_set_dialog = 22;
	private static final int EVENT_set_bounds = 23;
	private static final int EVENT_reward = 24;
	private static final int EVENT_set_flag = 25;
	private static final int EVENT_stop = 26;
	private static final int EVENT_init_bu = 27;
	private static final int EVENT_end_story = 28;
	private static final int EVENT_cutscene = 29;

	static final short[][] dialogTable = { { 1024, 0, 151 }, { 1024, 0, 202, 0, 1, 203, 1024, 0, 204, 0, 1, 205 },
			{ 1024, 1, 207, 0, 0, 208 },
			{ 1024, 1, 211, 0, 0, 212, 1024, 1, 213, 0, 0, 214, 1024, 1, 215, 0, 0, 216, 1024, 1, 217 },
			{ 0, 0, 221, 1024, 1, 222, 0, 0, 223, 1024, 1, 224 },
			{ 1024, 1, 227, 0, 0, 228, 1024, 1, 229, 0, 0, 230, 1024, 1, 231, 0, 0, 232, 1024, 1, 233 },
			{ 1024, 1, 235, 0, 0, 236, 1024, 1, 237, 0, 0, 238, 1024, 1, 239, 0, 0, 240, 1024, 1, 241 },
			{ 0, 0, 243, 1024, 1, 244, 0, 0, 245, 1024, 1, 246, 0, 0, 247, 1024, 1, 248, 0, 0, 249, 1024, 1, 250 },
			{ 1024, 1, 274 }, { 1024, 1, 276 }, { 1024, 1, 252 }, { 1024, 1, 254 },
			{ 0, 0, 256, 1024, 1, 257, 0, 0, 258, 1024, 1, 259, 0, 0, 260, 1024, 1, 261, 0, 0, 262 },
			{ 1024, 1, 264, 0, 0, 265, 1024, 1, 266 }, { 0, 0, 268 }, { 1024, 1, 270 }, { 1024, 1, 272 },
			{ 1024, 1, 278, 0, 0, 279, 1024, 1, 280, 0, 0, 281, 1024, 1, 282 }, { 0, 0, 284, 0, 0, 285, 0, 0, 286 },
			{ 0, 0, 288 }, { 0, 0, 290 }, { 0, 0, 292 }, { 1024, 1, 294, 0, 0, 295, 1024, 1, 296, 0, 0, 297 }, { 1024, 1, 299 },
			{ 0, 0, 209 }, { 0, 0, 218 }, { 0, 0, 219 }, { 0, 0, 225 }, { 1024, 1, 301 }, { 1024, 1, 303 }, { 1024, 1, 305 },
			{ 1024, 1, 307, 0, 0, 308 }, { 0, 0, 310 }, { 0, 0, 312 }, { 0, 0, 314 }, { 0, 0, 316 }, { 0, 0, 318 }, { 0, 0, 320 },
			{ 0, 0, 322 }, { 0, 0, 324 }, { 0, 0, 326, 0, 0, 327, 0, 0, 328, 0, 0, 329, 0, 0, 330, 0, 0, 331 },
			{ 1024, 1, 333, 0, 0, 334, 1024, 1, 335, 0, 0, 336, 1024, 1, 337, 0, 0, 338, 1024, 1, 339, 0, 0, 340 },
			{ 1024, 1, 342, 1024, 4, 343 },
			{ 1024, 1, 345, 1024, 4, 346, 1024, 1, 347, 1024, 4, 348, 1024, 1, 349, 1024, 4, 350, 1024, 1, 351, 1024, 4,
			  352, 1024, 1, 353, 1024, 4, 354, 1024, 1, 355, 1024, 4, 356, 1024, 1, 357, 1024, 4, 358 },
			{ 1024, 1, 366, 0, 0, 367 }, { 0, 0, 369, 0, 0, 370, 0, 0, 371, 0, 0, 372 },
			{ 1024, 1, 374, 0, 0, 375, 1024, 1, 376, 0, 0, 377, 1024, 4, 378 }, { 0, 0, 380 },
			{ 0, 0, 382, 0, 0, 383, 0, 0, 384, 0, 0, 385, 0, 0, 386 },
			{ 0, 0, 388, 1024, 1, 389, 1024, 4, 390, 1024, 1, 391, 1024, 4, 392, 1024, 1, 393, 1024, 4, 394, 1024, 1,
			  395 }, { 0, 0, 397 }, { 0, 0, 399 }, { 1024, 4, 360, 1024, 1, 361, 1024, 4, 362, 1024, 1, 363, 1024, 4, 364 },
			{ 1024, 4, 556 }, { 0, 0, 407, 1024, 4, 408, 0, 0, 409, 1024, 4, 410, 0, 0, 411, 1024, 4, 412, 1024, 1, 413 },
			{ 0, 0, 401, 1024, 1, 402 }, { 1024, 1, 404, 0, 0, 405 }, { 0, 0, 415 }, { 0, 0, 417 }, { 0, 0, 419 }, { 0, 0, 421 },
			{ 0, 0, 423 }, { 0, 0, 425 }, { 0, 0, 427 }, { 0, 0, 429 }, { 0, 0, 431 }, { 0, 0, 433, 0, 0, 434 }, { 0, 0, 436 },
			{ 0, 0, 438 }, { 0, 0, 440 }, { 0, 0, 442 }, { 0, 0, 444 }, { 1024, 1, 446, 1024, 4, 447 },
			{ 1024, 4, 449, 1024, 1, 450, 1024, 4, 451, 1024, 1, 452 }, { 1024, 1, 454, 1024, 4, 455 }, { 1024, 1, 457 },
			{ 1024, 1, 459, 0, 0, 460, 1024, 1, 461 }, { 1024, 1, 463 },
			{ 1024, 3, 465, 1024, 4, 466, 1024, 1, 467, 1024, 3, 468, 1024, 1, 469, 1024, 3, 470, 1024, 4, 471, 1024, 3,
			  472, 1024, 4, 473, 1024, 1, 474, 1024, 4, 475, 1024, 3, 476, 1024, 4, 477, 1024, 3, 478, 1024, 1, 479, 1024,
			  3, 480, 1024, 1, 481, 1024, 3, 482, 1024, 1, 483, 1024, 3, 484 }, { 1024, 4, 488, 1024, 1, 489 },
			{ 1024, 1, 491, 0, 0, 492 }, { 1024, 1, 494, 1024, 3, 495 },
			{ 1024, 2, 497, 1024, 4, 498, 1024, 2, 499, 1024, 4, 500, 1024, 2, 501, 1024, 4, 502, 1024, 2, 503, 1024, 4,
			  504 }, { 1024, 2, 506 }, { 1024, 3, 486 }, { 0, 0, 508, 1024, 1, 509, 0, 0, 510, 1024, 1, 511, 1024, 3, 512 },
			{ 1024, 2, 514, 1024, 1, 515, 1024, 2, 516, 1024, 1, 517, 1024, 2, 518, 1024, 1, 519, 1024, 2, 520, 1024, 3,
			  521, 1024, 2, 522, 1024, 3, 523, 1024, 2, 524, 1024, 3, 525, 1024, 1, 526 },
			{ 0, 0, 528, 1024, 3, 529, 0, 0, 530, 1024, 3, 531, 0, 0, 532, 1024, 3, 533, 0, 0, 534, 1024, 3, 535, 1024,
			  1, 536, 0, 0, 537, 1024, 3, 538, 0, 0, 539, 1024, 1, 540 }, { 0, 0, 542 },
			{ 1024, 3, 544, 0, 0, 545, 1024, 3, 546, 0, 0, 547, 1024, 3, 548, 0, 0, 549, 1024, 1, 550 }, { 0, 0, 552 },
			{ 1024, 1, 554 }, { 1024, 1, 558 }, { 0, 0, 560 }, { 0, 0, 562 }, { 0, 0, 563 }, { 0, 0, 564 }, { 0, 0, 566 },
			{ 0, 0, 567 }, { 0, 0, 568 }, { 0, 0, 569 }, { 0, 0, 571 },
			{ 0, 0, 573, 0, 0, 574, 0, 0, 575, 0, 0, 576, 0, 0, 577, 0, 0, 578, 0, 0, 579, 0, 0, 580, 0, 0, 581, 0, 0,
			  582, 0, 0, 583, 0, 0, 584 }, { 0, 0, 586, 1024, 4, 587, 0, 0, 588, 1024, 4, 589, 0, 0, 590 },
			{ 1024, 2, 592, 0, 0, 593, 1024, 1, 594, 0, 0, 595, 1024, 2, 596, 0, 0, 597, 1024, 1, 598, 0, 0, 599, 1024,
			  2, 600, 1024, 1, 601, 0, 0, 602 }, { 0, 0, 604, 1024, 1, 605 }, { 1024, 2, 607, 0, 0, 608 },
			{ 1024, 2, 610, 0, 0, 611, 1024, 2, 612 } };

	/**
	 * One opcode stream per event sprite, chosen by the sprite's direction and run by the
	 * interpreter in onMove.
	 */
	private static short[][] eventScripts = { { 0, 0, 11, 2, 12, 0, 13, 440, 145, 5, 1, 12, 0, 21, 0, 14, 0, 25, 0, 1, 25, 1, 0, 25,
			2, 1, 25, 3, 1, 25, 4, 1, 25, 5, 1, 25, 6, 1, 25, 7, 1, 25, 8, 0, 25, 9, 1, 25, 10, 1, 25, 11, 1, 25, 12, 1,
			25, 13, 1, 25, 14, 1, 25, 15, 1, 25, 16, 0, 25, 17, 1, 25, 18, 1, 25, 19, 0, 25, 20, 0, 25, 21, 1, 25, 22,
			1, 25, 23, 1, 25, 24, 1, 25, 25, 0, 25, 26, 0, 25, 27, 1, 25, 28, 1, 25, 29, 1, 25, 30, 1, 25, 31, 1, 25,
			32, 1, 25, 33, 0, 25, 34, 1, 25, 35, 1, 25, 36, 1, 25, 37, 1, 25, 38, 1, 25, 39, 1, 25, 40, 0, 25, 41, 0,
			25, 42, 1, 25, 43, 0, 25, 44, 0, 25, 45, 1, 25, 46, 1, 25, 47, 1, 14, 0, 0, 0, 6, 2, -1 },
			{ 0, 0, 11, 2, 10, 0, 140, 11, 0, 240, 0, 0, 11, 2, 0, 1, 11, 3, 5, 2, 9, 0, 25, 1, 1, 25, 2, 0, 25, 17, 0,
			  14, 0, 0, 0, 6, 2, -1 },
			{ 0, 0, 11, 3, 11, 0, 140, 10, 0, 225, 0, 0, 11, 3, 5, 3, 16, 153, 9, 1, 25, 2, 1, 25, 3, 0, 25, 19, 0, 14,
			  0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 3, 11, 0, 135, 0, 0, 11, 3, 5, 4, 16, 155, 16, 156, 25, 3, 1, 25, 4, 0, 25, 17, 1, 25, 18, 0, 14,
			  0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 3, 11, 0, 140, 10, 0, 225, 0, 0, 11, 3, 5, 5, 16, 158, 16, 159, 9, 2, 25, 4, 1, 25, 5, 0, 25, 16,
			  1, 25, 45, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 3, 11, 0, 305, 10, 0, 145, 0, 0, 11, 3, 5, 6, 9, 3, 25, 5, 1, 25, 6, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 3, 2, -2, 7, 2, 140, 135, 0, 0, 10, 3, 0, -2, 10, 2, 1, 20, 0, 0, 11, 3, 0, -2, 11, 2, 5, 7, 11,
			  -2, 345, 4, -2, 25, 6, 1, 25, 7, 0, 25, 8, 1, 25, 9, 0, 14, 0, 0, 0, 6, 2, -1 },
			{ 0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 8, 14, 0, 0, 0, 6, 2, 26 },
			{ 0, 0, 11, 0, 0, 0, 10, 0, 1, 10, 0, 0, 11, 0, 5, 9, 14, 0, 0, 0, 6, 0, 26 },
			{ 0, 0, 11, 1, 11, 0, 280, 10, 0, 345, 0, 0, 11, 3, 5, 10, 2, -2, 21, 2, 335, 90, 12, 10, 21, -2, 14, -2, 11,
			  -2, 210, 0, -2, 12, 1, 1, 20, 3, 1, 1070, 90, 0, -2, 11, 2, 12, 10, 21, 0, 14, 0, 5, 11, 11, -2, 250, 0, -2,
			  11, 2, 5, 12, 12, 0, 13, 195, 770, 16, 161, 12, 0, 21, 0, 14, 0, 7, 1, 8, 0, 0, 11, 3, 5, 13, 11, -2, 210,
			  0, -2, 11, 3, 5, 14, 11, -2, 90, 4, -2, 5, 15, 0, 0, 11, 0, 1, 10, 0, 0, 11, 1, 1, 10, 0, 0, 11, 3, 5, 16,
			  25, 9, 1, 25, 10, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 3, 11, 0, 250, 10, 0, 135, 0, 0, 11, 3, 5, 17, 9, 4, 25, 10, 1, 25, 11, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 0, 10, 0, 470, 11, 0, 500, 10, 0, 395, 0, 0, 11, 3, 5, 18, 2, -2, 20, 2, 580, 520, 10, -2, 395,
			  11, -2, 510, 0, -2, 11, 3, 1, 5, 11, -2, 520, 10, -2, 235, 4, -2, 0, 0, 11, 0, 5, 19, 0, 0, 11, 3, 1, 5, 0,
			  0, 11, 2, 1, 5, 0, 0, 11, 0, 1, 5, 11, 0, 530, 10, 0, 330, 0, 0, 11, 0, 5, 20, 0, 0, 11, 3, 1, 5, 0, 0, 11,
			  2, 1, 5, 0, 0, 11, 0, 5, 21, 25, 11, 1, 25, 12, 0, 25, 45, 1, 25, 46, 0, 14, 0, 0, 0, 6, 0, -1 },
			{ 0, 0, 11, 3, 11, 0, 305, 10, 0, 145, 0, 0, 11, 3, 5, 22, 25, 12, 1, 25, 13, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 3, 5, 23, 12, 0, 13, 440, 145, 3, 0, 80, 130, 0, 0, 11, 2, 2, -2, 8, 1, 85, 230, 2, -3, 11, 0,
			  120, 230, 16, 163, 12, 0, 21, 0, 14, 0, 1, 10, 5, 40, 1, 10, 11, 0, 210, 10, 0, 105, 0, 0, 11, 2, 5, 41, 11,
			  -2, 295, 4, -2, 11, -3, 295, 4, -3, 9, 5, 25, 13, 1, 25, 21, 0, 25, 46, 1, 25, 47, 0, 14, 0, 0, 0, 6, 2, -1 },
			{ 0, 0, 11, 1, 29, 3, 0, 95, 250, 5, 28, 0, 0, 11, 0, 1, 5, 0, 0, 11, 1, 1, 5, 0, 0, 11, 3, 5, 29, 25, 14, 1,
			  14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 3, 12, 10, 21, 1, 14, 1, 5, 30, 10, 0, 235, 11, 0, 145, 0, 0, 11, 3, 1, 10, 28, 0, 0, 1, 5, 5,
			  31, 0, 1, 11, 2, 1, 20, 25, 15, 1, 14, 0, 0, 0, 6, 3, 17, 2, -1 }, { 1, 1, 22, 1, 24, 0, 0, -1 },
			{ 1, 1, 22, 3, 25, 0, 0, -1 }, { 1, 1, 22, 3, 26, 0, 0, -1 }, { 1, 1, 22, 1, 27, 0, 0, -1 },
			{ 0, 0, 11, 2, 25, 20, 1, 14, 0, 0, 0, 6, 2, -1 },
			{ 0, 0, 11, -1, 5, 39, 25, 21, 1, 25, 22, 0, 14, 0, 0, 0, 6, -1, 17, 105, -1 },
			{ 0, 0, 11, 3, 11, 0, 110, 10, 0, 345, 0, 0, 11, 3, 5, 42, 2, -2, 2, 1, 465, 230, 10, -2, 370, 11, -2, 110,
			  0, -2, 11, 0, 5, 53, 0, 0, 11, 1, 5, 43, 10, -2, 345, 4, -2, 15, -2, 0, 16, 46, 9, 6, 25, 22, 1, 25, 23, 0,
			  14, 0, 0, 0, 6, -1, -1 },
			{ 0, 0, 11, 3, 11, 0, 820, 10, 0, 480, 0, 0, 11, 3, 2, -2, 2, 1, 510, 965, 11, -2, 820, 0, -2, 11, 0, 0, 0,
			  11, 1, 5, 52, 10, -2, 480, 4, -2, 9, 7, 25, 23, 1, 25, 24, 0, 14, 0, 0, 0, 6, -1, -1 },
			{ 0, 0, 11, -1, 5, 44, 11, 0, 320, 10, 0, 170, 11, 0, 410, 10, 0, 240, 0, 0, 11, 2, 2, -2, 2, 2, 240, 410,
			  10, -2, 260, 0, -2, 11, 2, 12, 10, 21, 31, 0, 35, 11, 1, 0, 31, 11, 1, 0, 34, 11, 0, 5, 45, 12, 10, 21, 0,
			  14, 0, 10, 0, 150, 0, 0, 11, 0, 10, -2, 170, 0, -2, 11, 0, 5, 46, 2, -4, 27, 2, 445, 35, 7, -4, 8, 5, 47, 2,
			  -3, 9, 1, 255, 385, 10, -3, 150, 0, -3, 11, 0, 5, 48, 0, -3, 11, 2, 5, 49, 10, -2, 150, 4, -2, 9, 8, 25, 24,
			  1, 25, 27, 0, 14, 0, 0, 0, 6, -1, -1 },
			{ 1, 1, 22, 31, 50, 0, 0, 22, 34, 51, 0, 0, 22, 28, 97, 0, 0, 22, 29, 98, 0, 0, 22, 30, 99, 0, 0, 22, 35,
			  100, 0, 0, -1 },
			{ 1, 1, 22, 155, 57, 0, 0, 22, 148, 58, 0, 0, 22, 147, 59, 0, 0, 22, 151, 60, 0, 0, 22, 143, 61, 0, 0, 22,
			  144, 62, 0, 0, 22, 145, 63, 0, 0, 22, 146, 64, 0, 0, 22, 150, 65, 0, 0, 22, 152, 66, 0, 0, 22, 153, 66, 0,
			  0, 22, 149, 67, 0, 0, 22, 154, 68, 0, 0, 22, 142, 70, 0, 0, -1 },
			{ 0, 0, 11, -1, 5, 55, 9, 9, 25, 27, 1, 25, 28, 0, 14, 0, 0, 0, 6, -1, -1 },
			{ 0, 0, 11, -1, 5, 56, 25, 28, 1, 25, 29, 0, 14, 0, 0, 0, 6, -1, -1 },
			{ 0, 0, 11, -1, 5, 54, 9, 10, 25, 29, 1, 25, 30, 0, 14, 0, 0, 0, 6, -1, -1 },
			{ 0, 0, 11, -1, 5, 72, 16, 165, 5, 73, 25, 30, 1, 25, 31, 0, 25, 43, 1, 14, 0, 0, 0, 6, -1, 17, 173, -1 },
			{ 0, 0, 11, -1, 5, 74, 9, 11, 25, 31, 1, 25, 32, 0, 14, 0, 0, 0, 6, -1, -1 },
			{ 0, 0, 11, 3, 2, -2, 24, 3, 170, 170, 11, 0, 210, 10, 0, 170, 0, 0, 11, 3, 2, -4, 2, 3, 170, 210, 10, -4,
			  190, 0, -4, 11, 3, 5, 75, 0, -2, 11, 2, 1, 5, 7, -2, 8, 0, 0, 11, 3, 2, -2, 20, 2, 170, 170, 5, 76, 11, 0,
			  190, 0, 0, 11, 3, 5, 77, 28, 1, 1, 1, 1, 0, -4, 11, 3, 5, 78, 11, -2, 95, 4, -2, 1, 20, 2, -2, 1, 1, 170,
			  95, 11, -2, 170, 0, -2, 11, 2, 5, 84, 11, -2, 190, 4, -2, 10, -4, 170, 11, -4, 190, 4, -4, 15, 2, 0, 16, 47,
			  9, 12, 25, 32, 1, 25, 33, 1, 25, 34, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 2, 0, 0, 10, 2, 1, 5, 0, 0, 11, 2, 5, 101, 14, 0, 0, 0, 6, 2, 26 },
			{ 0, 0, 11, 0, 10, 0, 250, 11, 0, 75, 0, 0, 11, 2, 2, -2, 2, 2, 250, 75, 2, -3, 1, 2, 250, 75, 10, -3, 280,
			  0, -3, 11, 2, 11, -2, 110, 0, -2, 11, 3, 5, 79, 11, -2, 175, 10, -2, 160, 11, -2, 330, 4, -2, 10, -3, 250,
			  4, -3, 18, 1, 0, 16, 49, 9, 13, 25, 34, 1, 25, 35, 0, 14, 0, 0, 0, 6, 2, -1 },
			{ 0, 0, 11, 0, 11, 0, 410, 10, 0, 140, 0, 0, 11, 0, 2, -2, 1, 2, 140, 410, 11, -2, 390, 0, -2, 11, 0, 5, 80,
			  0, 0, 11, 3, 0, -2, 11, 2, 5, 81, 10, 0, 225, 11, 0, 400, 0, 0, 11, 1, 10, -2, 255, 11, -2, 400, 0, -2, 11,
			  0, 17, 40, 25, 35, 1, 25, 36, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 0, 2, -2, 3, 1, 110, 220, 2, -3, 2, 0, 150, 220, 0, -2, 11, 1, 0, -3, 11, 0, 12, 10, 21, -3, 5,
			  82, 11, -3, 300, 4, -3, 5, 83, 17, 6, 25, 36, 1, 25, 37, 0, 14, 0, 0, 0, 6, 3, -1 },
			{ 0, 0, 11, 0, 3, 0, 225, 400, 0, 0, 11, 1, 2, -2, 1, 2, 255, 400, 0, -2, 11, 0, 2, -3, 12, 2, 250, 540, 11,
			  -3, 490, 10, -3, 180, 11, -3, 400, 10, -3, 195, 0, -3, 11, 1, 0, 0, 11, 0, 0, -2, 11, 0, 5, 85, 10, -3, 180,
			  11, -3, 485, 10, -3, 245, 11, -3, 540, 4, -3, 11, -2, 410, 4, -2, 9, 14, 25, 37, 1, 25, 38, 0, 14, 0, 0, 0,
			  6, 1, -1 },
			{ 0, 0, 11, 2, 2, -2, 3, 1, 440, 760, 0, -2, 11, 3, 11, 0, 720, 10, 0, 440, 0, 0, 11, 2, 5, 86, 11, -2, 720,
			  4, -2, 15, 170, 0, 16, 48, 25, 38, 1, 25, 39, 0, 25, 40, 1, 14, 0, 0, 0, 6, 2, -1 },
			{ 0, 0, 11, 3, 10, 0, 730, 11, 0, 145, 0, 0, 11, 3, 2, -2, 1, 3, 730, 145, 10, -2, 710, 0, -2, 11, 3, 2, -3,
			  3, 3, 730, 145, 10, -3, 750, 0, -3, 11, 3, 5, 87, 7, 38, 8, 2, -4, 25, 2, 725, 100, 0, -4, 11, 2, 0, 0, 11,
			  3, 5, 88, 11, -4, 55, 4, -4, 10, -2, 730, 4, -2, 10, -3, 730, 4, -3, 9, 15, 25, 39, 1, 25, 42, 0, 14, 0, 0,
			  0, 6, 3, -1 }, { 0, 0, 11, 2, 0, 0, 10, 2, 1, 10, 0, 0, 11, 2, 5, 92, 14, 0, 0, 0, 6, 2, 26 },
			{ 1, 1, 22, 99, 32, 0, 0, 22, 98, 33, 0, 0, 22, 100, 34, 0, 0, 22, 95, 35, 0, 0, 22, 96, 36, 0, 0, 22, 97,
			  37, 0, 0, 22, 104, 38, 0, 0, -1 },
			{ 0, 0, 11, 3, 11, 0, 230, 10, 0, 175, 0, 0, 11, 3, 2, -2, 1, 3, 175, 230, 10, -2, 155, 0, -2, 11, 3, 2, -3,
			  3, 3, 175, 230, 10, -3, 195, 0, -3, 11, 3, 5, 89, 7, 4, 8, 2, -4, 26, 2, 195, 160, 0, -4, 11, 2, 0, 0, 11,
			  3, 5, 90, 10, -4, 155, 11, -4, 220, 0, -4, 11, 2, 2, -5, 50, 2, 155, 235, 1, 5, 4, -4, 4, -2, 1, 10, 4, -5,
			  0, 0, 11, 0, 0, -3, 11, 0, 10, 0, 165, 0, 0, 11, 0, 5, 91, 28, -1, 2, 1, 1, 25, 42, 1, 14, 0, 0, 0, 6, 3,
			  19, -1, -1 }, { 1, 1, 4, 165, -1 }, { 1, 1, 22, 9, 93, 0, 0, -1 }, { 1, 1, 22, 1, 94, 0, 0, -1 },
			{ 1, 1, 22, 1, 95, 0, 0, -1 }, { 1, 1, 22, 1, 96, 0, 0, -1 },
			{ 0, 0, 11, 1, 2, -2, 10, 1, 120, 760, 2, -3, 10, 1, 125, 785, 2, -4, 12, 1, 100, 770, 12, 0, 21, -2, 14, -2,
			  0, -2, 10, 1, 0, -3, 10, 1, 0, -4, 10, 1, 1, 30, 0, -2, 11, 0, 0, -3, 11, 0, 0, -4, 11, 1, 5, 102, 25, 48,
			  1, 25, 14, 1, 14, 0, 0, 0, 6, 1, 17, 175, -1 },
			{ 0, 0, 11, 0, 12, 0, 13, 445, 150, 16, 167, 2, -2, 6, 3, 170, 210, 2, -3, 4, 2, 170, 170, 12, 0, 21, -3, 5,
			  103, 25, 49, 1, 14, 0, 0, 0, 6, 3, 17, 14, -1 },
			{ 0, 0, 11, 1, 12, 0, 13, 480, 150, 16, 168, 3, 0, 60, 260, 2, -2, 5, 1, 55, 285, 2, -3, 6, 0, 75, 270, 12,
			  0, 21, 0, 1, 5, 12, 0, 13, 480, 150, 3, 0, 145, 255, 3, -2, 145, 270, 3, -3, 160, 260, 1, 1, 12, 0, 21, 0,
			  1, 5, 12, 0, 13, 480, 150, 3, 0, 160, 135, 3, -2, 160, 150, 3, -3, 190, 140, 1, 1, 12, 0, 21, 0, 1, 5, 5,
			  104, 2, -4, 26, 0, 480, 150, 27, -4, 80, 27, 9, 99, 27, 0, 99, 15, 9, 0, 7, -4, 8, 27, 9, 8, 27, 0, 1, 18,
			  9, 0, 0, 0, 11, 1, 3, 0, 160, 135, 12, 0, 21, -2, 5, 105, 0, 0, 11, 2, 10, -3, 160, 11, -3, 135, 0, -3, 11,
			  3, 2, -4, 50, 2, 160, 140, 1, 5, 1, 10, 4, -4, 0, -2, 11, 3, 5, 106, 25, 50, 1, 14, 0, 0, 0, 6, 3, 17, 5,
			  -1 },
			{ 0, 0, 11, 2, 3, 0, 155, 260, 2, -2, 5, 3, 135, 301, 1, 5, 12, 0, 21, -2, 5, 107, 25, 51, 1, 25, 14, 0, 14,
			  0, 0, 0, 6, 3, 17, 59, -1 },
			// 52: a message, quest 1 and an auto-save at the start point, once
			{ 0, 0, 11, 3, 16, 153, 9, 1, 20, 800, 200, 25, 52, 1, 14, 0, 0, 0, 6, 3, -1 } };


	/**
	 * Bit index i lives in byte i >> 3 at bit i & 7, so index 52 is bit 4 of byte 6.
	 */
	public static void setFlag (int index, int val) {
		byte[] a = flagBits;

		int offset = index & 7;
		index = (index - offset) >> 3;

		int mask = 1 << offset;

		if (val == 0)
			a[index] &= ~mask;
		else
			a[index] |= mask;
	}

	/**
	 * Uses the same layout as setFlag.
	 */
	private static boolean testBit (int index) {
		byte[] a = flagBits;

		int offset = index & 7;
		index = (index - offset) >> 3;

		return (a[index] & (1 << offset)) != 0;
	}

	/**
	 * Byte 63 holds the current slot; autoStart also shows the task update.
	 */
	public static void setSlot (int slot, boolean autoStart) {
		flagBits[63] = (byte) slot;

		if (autoStart)
			GameCanvas.showTaskUpdate(slot);
	}

	public static int getSlot () {
		return flagBits[63];
	}

	public static void rewardUnit (BattleUnit target) {
		// Marks byte 16 + id, so onInit hides a type 28 sprite with this direction when it is
		// created again. It then pays out: an entry of -5 adds 50 gold, and a non-negative entry
		// adds one of that item. A message shows the gain, and animation 2 plays.
		int id = target.direction - 3;
		int flagIdx = 16 + id;
		flagBits[flagIdx] = 1;

		byte type;
		// negative entries are money in units of 10
		if ((type = rewards[id]) < 0) {
			type = (byte) -type;
			gold += 10 * type;
			GameCanvas.showMessage("获得:" + 10*type + "两");
		} else {
			addToBag(type, 1);
			GameCanvas.showMessage("获得:" + GameCanvas.itemName(type * 9));
		}
		target.setAnimation(2, 0);
	}

	/**
	 * Clears all story state, flags and slot alike.
	 */
	public static void clearBits () {
		for (int i = 0; i < 64; i++)
			flagBits[i] = 0;
	}
 }
