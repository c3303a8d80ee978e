import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The turn-based squad game on a grid of 8-pixel cells. On the player's turn the squad (type 0)
 * walks, turns and attacks with its moves; at the end of the turn every enemy (type 2 and above)
 * that sees a squad unit turns to it and hits it. The level is won when every hostage (type 1)
 * is rescued and lost when no squad unit is left.
 */
public final class Game {
	/** The record store that holds the saved game. */
	public static String saveStore = "DEMO_SAVE";
	/** The marker sheet, 8 x 2 cells. */
	public static Sheet markers;
	/** floor, message, wall, player unit, hostage, enemy, cursor */
	public static final int[] colors = new int[7];
	/** The level code the menus chose: the level, plus 100 for a level already completed. */
	public static int levelCode;
	/** Set by Unit.spend when a squad unit has too few moves; it stops a walk. */
	public static boolean outOfMoves;
	/** Set by Unit.spend when a squad unit acts, so that rescues and the level's end are checked. */
	public static boolean acted;
	/** The last message: the low 16 bits its text id, the rest its colour's index; 0 for none. */
	public static int message;
	/** How many more milliseconds the message shows on the status line. */
	public static int messageTime;

	public GameMenu menu;
	public int rescued, hostages;
	public int level;
	public byte replay;
	public int width, height;
	public byte[] map;
	public Unit[] units;
	public int count;
	public int cursorX, cursorY;
	public Unit selected;

	public Game(GameMenu menu) {
		this.menu = menu;
	}

	/**
	 * Sets up level 0..9 from II.z chunk 16 + level, or for level -1 the saved game. Returns 0, or
	 * 18 when there is no saved game.
	 */
	public final int load(int level, byte replay) {
		message = messageTime = 0;
		outOfMoves = acted = false;
		try {
			DataInputStream save = null;
			if (level < 0) {
				byte[] record = Ms.recordStore(saveStore, null);
				if (record == null) {
					return 18;
				}
				save = new DataInputStream(new ByteArrayInputStream(record));
				level = save.readByte();
				replay = save.readByte();
				rescued = save.readByte();
			}
			// width, height, the cells, the unit count, then per unit x, y, group, heading, type, kind
			byte[] data = Ms.readChunk(GameMenu.resources, 16 + level);
			width = data[0];
			height = data[1];
			map = new byte[width * height];
			System.arraycopy(data, 2, map, 0, map.length);
			int offset = 2 + map.length;
			units = new Unit[count = save != null ? save.readByte() : data[offset++]];
			for (int i = 0; i < count; i++) {
				Unit unit;
				if (save != null) {
					(unit = new Unit()).serialize(null, save);
				} else {
					unit = new Unit(data[offset], data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 4]);
					unit.kind = data[offset + 5];
					unit.powerMax = unit.power;
					unit.moves = (byte)unit.getReach();
					offset += 6;
				}
				units[i] = unit;
			}
		} catch (Exception e) {
			return 18;
		}
		this.level = level;
		this.replay = replay;
		levelCode = level + 100 * replay;
		hostages = rescued;
		for (int i = count; --i >= 0;) {
			if (units[i].type == 1) {
				hostages++;
			} else if (units[i].type == 0) {
				cursorX = units[i].x;
				cursorY = units[i].y;
			}
		}
		return 0;
	}

	/** Saves the level, replay, rescued and the units; false when the store refuses. */
	public final boolean save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(level);
			out.writeByte(replay);
			out.writeByte(rescued);
			out.writeByte(count);
			for (int i = 0; i < count; i++) {
				units[i].serialize(out, null);
			}
			return Ms.recordStore(saveStore, bytes.toByteArray()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Play resumes from the pause menu; drop also drops the key and the message from before. */
	public final void resume(boolean drop) {
		if (drop) {
			GameMenu.pendingKey = 0;
			messageTime = 0;
		}
	}

	public static final String[] lastMessage() {
		return message == 0 ? null : new String[] {GameMenu.text(message & 0xffff)};
	}

	public static final String[] briefing(int level) {
		return new String[] {GameMenu.text(19) + (level + 1), GameMenu.text(60 + level)};
	}

	public static final void showMessage(int msg) {
		message = msg;
		messageTime = 2000;
	}

	/** Runs one frame with the key pressed since the last one (0 for none). */
	public final void update(int ms, int key) {
		messageTime -= ms;
		if (menu.paused || key == Canvas.KEY_POUND || key == -7) {
			menu.paused = false;
			menu.onAction(menu.nextAction);
			return;
		}
		if (key == Canvas.KEY_NUM4 || key == -3 || key == Canvas.KEY_NUM6 || key == -4) {
			cursorX = Ms.median(0, cursorX + (key == Canvas.KEY_NUM4 || key == -3 ? -1 : 1), width - 1);
		}
		if (key == Canvas.KEY_NUM2 || key == -1 || key == Canvas.KEY_NUM8 || key == -2) {
			cursorY = Ms.median(0, cursorY + (key == Canvas.KEY_NUM2 || key == -1 ? -1 : 1), height - 1);
		}
		if (key == Canvas.KEY_NUM5 || key == -5) {
			act();
		}
		if (key == Canvas.KEY_NUM0) {
			endTurn();
		}
	}

	public final void act() {
		Unit unit = unitAt(cursorX, cursorY);
		if (unit != null && unit.type == 0) {
			selected = unit;
			return;
		}
		if (selected == null) {
			return;
		}
		outOfMoves = false;
		if (unit != null && unit.type > 1) {
			if (!selected.isHeadingToward(cursorX, cursorY)) {
				if (selected.spend(1)) {
					selected.heading = (byte)selected.directionTo(cursorX, cursorY);
				}
			} else if (distance(selected, cursorX, cursorY) <= selected.getReach() && selected.spend(2)) {
				unit.power -= selected.computeA() / 4;
				selected.counter++;
				if (unit.power <= 0) {
					showMessage((3 << 16) + 33);
				}
			}
		} else if (map[cursorX + cursorY * width] != 127) {
			byte[] grid = new byte[map.length];
			System.arraycopy(map, 0, grid, 0, map.length);
			for (int i = count; --i >= 0;) {
				grid[units[i].x + units[i].y * width] = 127;
			}
			// The flood starts at the target, so the headings run from the unit toward it.
			byte[] path = Unit.findPath(grid, width, height, selected.x, selected.y, cursorX, cursorY);
			for (int i = 0; path != null && i < path.length; i++) {
				selected.spend(1);
				if (outOfMoves) {
					break;
				}
				selected.step(path[i]);
			}
		}
		if (acted) {
			acted = false;
			check();
		}
	}

	/** Rescues the hostages that squad units stand on, then ends the level or the turn. */
	public final void check() {
		int moves = 0;
		for (int i = count; --i >= 0;) {
			Unit unit = units[i];
			if (unit.type == 0) {
				moves += unit.moves;
				Unit hostage = unitAt(unit.x, unit.y, 1);
				if (hostage != null) {
					hostage.power = 0;
					rescued++;
					showMessage((4 << 16) + 32);
				}
			}
		}
		removeLost();
		if (rescued >= hostages) {
			int score = 0;
			for (int i = count; --i >= 0;) {
				if (units[i].type == 0) {
					score += units[i].power;
				}
			}
			int[] settings = GameMenu.settings;
			if (score > settings[13 + level]) {
				settings[13 + level] = score;
			}
			if (replay == 0) {
				settings[4] = level + 1;
			}
			GameMenu.saveSettings();
			levelCode = level + 1 + (level + 1 < settings[4] ? 100 : 0);
			menu.subScreen = null;
			menu.startScreen(13);
		} else if (moves == 0 && GameMenu.settings[10] != 0) {
			endTurn();
		}
	}

	public final void endTurn() {
		for (int i = count; --i >= 0;) {
			Unit enemy = units[i];
			if (enemy.type > 1) {
				Unit target = null;
				for (int j = count; --j >= 0;) {
					if (units[j].type == 0 && units[j].power > 0 && sees(enemy, units[j].x, units[j].y)) {
						target = units[j];
					}
				}
				if (target == null) {
					enemy.heading = (byte)(enemy.heading + 1 & 7);
				} else {
					enemy.heading = (byte)enemy.directionTo(target.x, target.y);
					target.power -= enemy.computeA() / 4 + 4 * GameMenu.settings[8];
					BaseCanvas.vibrate(true, 200);
					if (target.power <= 0) {
						showMessage((5 << 16) + 34);
					}
				}
			}
		}
		removeLost();
		int squad = 0;
		for (int i = count; --i >= 0;) {
			if (units[i].type == 0) {
				units[i].moves = (byte)units[i].getReach();
				squad++;
			}
		}
		if (squad == 0) {
			menu.subScreen = null;
			menu.startScreen(16);
		}
	}

	/** Whether the enemy sees the cell (x, y): it faces it, within getReach() cells. */
	public static final boolean sees(Unit enemy, int x, int y) {
		return enemy.isHeadingToward(x, y) && distance(enemy, x, y) <= enemy.getReach();
	}

	public static final int distance(Unit unit, int x, int y) {
		return Math.max(Math.abs(x - unit.x), Math.abs(y - unit.y));
	}

	public final Unit unitAt(int x, int y) {
		return unitAt(x, y, -1);
	}

	/** The unit at (x, y), of the given type unless that is -1. */
	public final Unit unitAt(int x, int y, int type) {
		for (int i = count; --i >= 0;) {
			if (units[i].x == x && units[i].y == y && (type < 0 || units[i].type == type)) {
				return units[i];
			}
		}
		return null;
	}

	/** Drops the units whose power is gone: the fallen and the rescued. */
	public final void removeLost() {
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (units[i].power > 0) {
				units[n++] = units[i];
			}
		}
		count = n;
		if (selected != null && selected.power <= 0) {
			selected = null;
		}
	}

	public final void draw(Graphics g, boolean changed) {
		int[] settings = GameMenu.settings;
		Ms.fillClip(g, 0);
		for (int y = height; --y >= 0;) {
			for (int x = width; --x >= 0;) {
				boolean wall = map[x + y * width] == 127;
				int color = colors[wall ? 2 : 0];
				if (!wall && settings[11] != 0) {
					for (int i = count; --i >= 0;) {
						if (units[i].type > 1 && sees(units[i], x, y)) {
							// half the floor's colour and half the enemy's
							color = ((color & 0xfefefe) >> 1) + ((colors[5] & 0xfefefe) >> 1);
							break;
						}
					}
				}
				g.setColor(color);
				g.fillRect(x << 3, y << 3, 8, 8);
			}
		}
		if (settings[9] != 0) {
			g.setColor(0);
			for (int x = width; --x > 0;) {
				g.drawLine(x << 3, 0, x << 3, (height << 3) - 1);
			}
			for (int y = height; --y > 0;) {
				g.drawLine(0, y << 3, (width << 3) - 1, y << 3);
			}
		}
		for (int i = count; --i >= 0;) {
			Unit unit = units[i];
			int x = (unit.x << 3) + 4, y = (unit.y << 3) + 4;
			g.setColor(colors[unit.type == 0 ? 3 : unit.type == 1 ? 4 : 5]);
			g.fillRect(x - 3, y - 3, 6, 6);
			g.setColor(0);
			g.drawLine(x, y, x + 3 * Unit.dxTable[unit.heading], y + 3 * Unit.dyTable[unit.heading]);
		}
		g.setColor(colors[6]);
		if (selected != null) {
			g.drawRect(selected.x << 3, selected.y << 3, 7, 7);
		}
		g.drawRect((cursorX << 3) - 1, (cursorY << 3) - 1, 9, 9);

		g.setColor(0);
		g.fillRect(0, 116, 128, 12);
		String status = null;
		if (messageTime > 0 && settings[12] != 0) {
			g.setColor(colors[message >>> 16]);
			status = GameMenu.text(message & 0xffff);
		} else if (selected != null) {
			g.setColor(colors[3]);
			status = GameMenu.text(30) + selected.moves + GameMenu.text(31) + selected.power;
		}
		if (status != null) {
			g.drawString(status, 1, 128, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
}
