/*
 * A table-driven menu canvas runs the game's title, loading, menu and text screens, and hands
 * drawing and input to a Game sub-screen while one is open. startScreen reads a screen record from
 * a resource chunk and sets the mode, title, items and soft-key labels. Input flows from
 * onKeyEvent through pendingKey into update, which moves the selection or calls onAction. onAction
 * either opens another screen or runs a command for the current screen. A 74-int settings array is
 * stored as a 296-byte record, loaded once when the class initialises and rewritten by
 * saveSettings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMenu extends BaseCanvas {
	/**
	 * mode 0 is a selectable list, 1 a scrolling text page, 2 a splash or loading screen, and 3
	 * passes draw and update to subScreen; progress grows toward maxProgress only on screen 1.
	 */
	public int mode = 2, maxProgress = 2777, progress = 0;
	public Game subScreen;

	public static final Font menuFont = Font.getFont(64, 1, 8);
	/**
	 * Set by onKeyEvent and cleared by each update, so one press is handled at most once.
	 */
	public static int pendingKey;
	public static Object resources = Ms.resourcePath("II");
	public static int previousScreen;
	public static int nextAction;
	public static int leftCount;
	public static int rightCount;
	public static String title;
	public static boolean leftAligned;
	public static int itemIds[];
	/**
	 * Index 4 feeds Game.levelCode and the level list, 6 and 7 drive the sound and vibration
	 * flags, 8 cycles through 0-3, and 13 to 72 are summed by sumSettings.
	 */
	public static final int settings[] = new int[74];
	public static boolean fullUnlock = false;

	static {
		// Defaults are set first; a stored record replaces them only if it is exactly 296 bytes,
		// read as 4 bytes per index, so index 10 comes from byte 40.
		settings[5] = Ms.nextInt(0x200);
		settings[6] = settings[7] = settings[11] = settings[12] = 1;
		byte save[];
		if ((save = Ms.recordStore("DEMO_AVC", null)) != null && save.length == 296) {
			int offset = 74;
			while (--offset >= 0) {
				settings[offset] = (int)Ms.readLong(save, offset << 2, 4);
			}
		}
		soundEnabled = sfxEnabled = settings[6] != 0;
		vibraEnabled = settings[7] != 0;
	}

	public Sheet panel, keysPanel, titlePanel, listPanel, gridPanel, tilePanel;
	public static String stringTable;
	public static long startTime;
	public static int screenId;
	public static String items[];
	public static int selectedIndex;
	public static int firstVisible;
	public static int normalColor;
	public static int selectedColor;
	public static int titleColor;
	public static byte[] data;

	public GameMenu(MIDlet midlet) {
		super(midlet);
		startScreen(1);
		System.out.println("Welcome to the Example Studio World!");
		System.out.println("(c) www.studio.example");
	}

	/**
	 * The part flag only matters in mode 2, where true paints the background and false the
	 * overlay; modes 0 and 1 draw everything in one pass.
	 */
	public final void draw(Graphics g, boolean part) {
		g.setFont(menuFont);
		int y;

		if (mode == 3) {
			subScreen.draw(g, part);
			return;
		} else {
			if (mode == 2) {
				if (part) {
					if (screenId == 1 || screenId == 3) {
						Ms.fillClip(g, 0xffffffff);
						Sheet img;

						(img = Ms.loadSheet(resources, 14)).draw((128 - img.width) >> 1, 2);
						g.setColor(0xc0);
						g.drawString(text(screenId == 1 ? 51 : 42), 64, 84, 65);
					} else if (screenId == 2) {
						Ms.fillClip(g, 0xff500000);
						if (gridPanel == null) {
							gridPanel = Ms.loadSheet(resources, 8);
						}
					}
				} else {
					if (screenId == 1) {
						int width = 64;
						g.setColor(0xff000077);
						g.fillRect(31, 119, width + 2, 7);
						g.setColor(0xffffffff);
						g.fillRect(32, 120, width, 5);
						g.setColor(0xffff6b00);
						// Fill is 64*progress/2727, capped at 64, so the bar looks full at 2727
						// before loading ends; progress 1363 gives 31 pixels.
						g.fillRect(32, 120, Math.min(width, width * progress / (maxProgress - 50)), 5);
					} else if (screenId == 2) {
						for (int i2 = 4; --i2 >= 0;) {
							for (int i1 = 4; --i1 >= 0;) {
								tilePanel.draw(i2 * 32, i1 * 32);
							}
						}
						gridPanel.draw((128 - gridPanel.width) / 2, (128 - gridPanel.height) / 2);
						g.setColor(0xffffffff);
						g.drawString(text(51), 64, 125, 33);
						g.drawString("" + text(41) + "." + 1, 126, 2, 24);
					}
				}
			} else {
				// tilePanel is not loaded here; it comes from screen 1's loading step in update,
				// which must run first.
				if (panel == null) {
					panel = Ms.loadSheet(resources, 7, 1, 2);
					titlePanel = Ms.loadSheet(resources, 9);
					listPanel = Ms.loadSheet(resources, 10, 2, 1);
					keysPanel = Ms.loadSheet(resources, 3, 2, 1);
				}

				for (int i2 = 4; --i2 >= 0;) {
					for (int i1 = 4; --i1 >= 0;) {
						tilePanel.draw(i2 * 32, i1 * 32);
					}
				}
				titlePanel.draw(0, 22 - titlePanel.height);
				for (int i2 = 5; --i2 >= 0;) {
					y = 22 + i2 * 24;
					listPanel.drawCell(0, y, 0);
					listPanel.drawCell(122, y, 1);
				}

				if (title != null) {
					String s = title;
					// Bit 12 of elapsed alternates the title with the summed score.
					if (screenId == 5 && (super.elapsed >> 12 & 1) != 0) {
						s = text(52) + sumSettings();
					}
					g.setColor(0);
					g.drawString(s, 65, 21, 33);
					g.setColor(titleColor);
					g.drawString(s, 64, 20, 33);
				}

				if (mode == 0) {
					// With at most 6 items all rows show, offset downward, e.g. 4 items start at
					// 22+(97-68)/3 = 31. Otherwise 5 rows show and firstVisible is kept at or
					// above selectedIndex-4, so selection 7 from the top moves firstVisible to 3.
					boolean fullMenu = items.length <= 6;
					y = 22;
					int maxItems = 5;

					if (fullMenu) {
						y = 22 + (97 - items.length * 17) / 3;
						maxItems = items.length;
					} else {
						if (firstVisible < selectedIndex - 6 + 2) {
							firstVisible = selectedIndex - 6 + 2;
						} else if (firstVisible > selectedIndex) {
							firstVisible = selectedIndex;
						}
					}

					for (int i2 = 0; i2 < maxItems; i2++) {
						int idx = i2 + firstVisible;
						boolean selected = selectedIndex == idx;
						panel.drawCell(5, y, selected ? 1 : 0);
						if (selected) {
							// z steps 0-9 once per 1250 of elapsed, moving the two markers toward
							// each other.
							int z = (super.elapsed % 1250) / 125;
							Game.markers.drawCell(1 + z, 2 + y, 11);
							Game.markers.drawCell(119 - z, 2 + y, 9);
						}
						g.setColor(selected ? selectedColor : normalColor);
						g.drawString(items[idx], 20 + (selected ? 2 : 0), y + 4, 20);
						y += 17;
					}
				} else {
					g.setColor(normalColor);
					// In text mode selectedIndex is the top line shown, not a cursor.
					for (int idx = selectedIndex; idx < selectedIndex + 7; idx++) {
						if (idx < items.length) {
							g.drawString(items[idx], leftAligned ? 8 : 64, 25 + 14 * (idx - selectedIndex), leftAligned ? 20 : 17);
						}
					}
					// Thumb top is 25+98*selectedIndex/(n+1) and height 686/(n+1)+1; for 13 lines
					// the height is 50 and at index 6 the top is 67.
					if (items.length > 7) {
						g.fillRect(125, 25, 2, 98);
						y = 25 + 98 * selectedIndex / (items.length + 1);
						int height = 686 / (items.length + 1) + 1;
						g.setColor(0xffff0000);
						g.fillRect(125, y, 2, height);
					}
				}
				// A count of 1 to 3 picks cell count-1 of the key sheet.
				if (leftCount > 0 || rightCount > 0) {
					if (leftCount > 0) {
						keysPanel.drawCell(0, 119, leftCount - 1);
					}
					if (rightCount > 0) {
						keysPanel.drawCell(104, 119, rightCount - 1);
					}
				}
			}
		}
	}

	public final void update(int code) {
		int key = pendingKey;
		pendingKey = 0;
		if (mode == 3) {
			subScreen.update(code, key);
			setLights(true);
			return;
		}
		if (mode == 2) {
			// Each call adds the step code, capped at 2777/32 = 86.
			progress += Math.min(code, maxProgress / 32);
			if (screenId == 1) {
				// Loading is staged: tiles and sound at a third, then the marker sheet and seven
				// 3-byte colours at two thirds.
				if (progress >= maxProgress * 2 / 3 && Game.markers == null) {
					Game.markers = Ms.loadSheet(resources, 15, 8, 2);
					byte table[] = Ms.readChunk(resources, 0);
					for (int i1 = 7; --i1 >= 0;) {
						Game.colors[i1] = (int)Ms.readLong(table, i1 * 3, 3);
					}
				}
				if (progress >= maxProgress / 3 && tilePanel == null) {
					tilePanel = Ms.loadSheet(resources, 13);
					loadSounds(new String[] {Ms.resourcePath("S0")});
				}
				// Leaving needs both full progress and more than 2777 of super.lastTime since
				// startScreen.
				if (progress >= maxProgress && super.lastTime - startTime > 2777) {
					onAction(nextAction);
				}
			} else if (screenId == 2) {
				if (key != 0) {
					onAction(nextAction);
				}
			} else if (screenId == 3) {
				if (super.lastTime - startTime > 2777) {
					super.running = false;
				}
			}
			setLights(true);
			return;
		}
		if (key != 0) {
			// Keypad 2, 8, star and pound are mapped onto the same negative codes as the other
			// keys before dispatch.
			if (key == Canvas.KEY_NUM2) {
				key = -1;
			}
			if (key == Canvas.KEY_NUM8) {
				key = -2;
			}
			if (key == Canvas.KEY_STAR) {
				key = -6;
			}
			if (key == Canvas.KEY_POUND) {
				key = -7;
			}
			if (key == -1 || key == -2) {
				if (mode == 0) {
					if (items.length > 0) {
						// Ms.positiveMod keeps the index non-negative when stepping back from 0.
						selectedIndex = Ms.positiveMod(selectedIndex + (key == -1 ? -1 : 1), items.length);
					}
				} else {
					if (items.length > 7) {
						// Pages move 6 lines while showing 7, so one line overlaps; the bottom
						// limit is items.length-6, e.g. 14 for 20 lines.
						selectedIndex = key == -1 ? Math.max(selectedIndex - 6, 0) : Math.min(selectedIndex + 6, items.length - 7 + 1);
					}
				}
				playSound(1);
				return;
			}
			if (key == -7) {
				playSound(3);
				onAction(nextAction);
			}
			// Select keys act only while a left soft-key label is shown; text pages use the first
			// item's action.
			if (leftCount != 0 && (key == -6 || key == -5 || key == -10 || key == Canvas.KEY_NUM5)) {
				playSound(2);
				onAction(itemIds[mode == 0 ? selectedIndex : 0]);
			}
		}
	}

	public final void onKeyEvent(boolean pressed, int key) {
		if (pressed) {
			pendingKey = key;
		}
	}

	/**
	 * The string table is read once and cached until clearPanels drops it; a negative id gives
	 * null.
	 */
	public static final String text(int id) {
		if (stringTable == null) {
			stringTable = Ms.readObfuscatedString(Ms.readChunk(resources, 2));
		}
		return id >= 0 ? Ms.sliceString(stringTable, id) : null;
	}

	public final void setItems(String menuItems[]) {
		// Only text pages are word-wrapped, to 112 pixels; list items are kept as given.
		if (mode == 1 && menuItems.length > 0) {
			items = Ms.wrapText(menuItems, menuFont, 112);
		}
	}

	/**
	 * Entries below idx keep their place; those after it move down by one, in both parallel
	 * arrays.
	 */
	public final void removeItem(int idx) {
		int len;
		String newItems[] = new String[len = items.length - 1];
		int newIds[] = new int[len];
		for (int i1 = len; --i1 >= 0;) {
			int shift = i1 < idx ? 0 : 1;
			newItems[i1] = items[i1 + shift];
			newIds[i1] = itemIds[i1 + shift];
		}
		items = newItems;
		itemIds = newIds;
	}

	/**
	 * Each record is count, title id, next action, flags, then count text ids and count actions,
	 * so it takes 4+2*count bytes; with a 3-item first record, screen 1 starts at byte 10.
	 */
	public final void startScreen(int id) {
		previousScreen = screenId;
		screenId = id;
		needsRedraw = true;
		int offset = 0;
		if (data == null) {
			data = Ms.readChunk(resources, 1);
		}
		// each record: item count, title id, next action, flags, item text ids, item actions
		for (int i1 = screenId; --i1 >= 0;) {
			offset += 4 + (data[offset] << 1);
		}
		selectedIndex = firstVisible = 0;
		startTime = super.lastTime;
		leftAligned = true;
		nextAction = data[offset + 2] & 0xff;
		mode = data[offset + 3];
		// Flag byte 0x51 gives mode 1, one left label and one right label.
		leftCount = mode >> 4 & 3;
		rightCount = mode >> 6 & 3;
		mode &= 0xf;

		byte b;
		// Bytes are signed, so title ids and counts above 127 read as non-positive and give no
		// title or items.
		title = (b = data[offset + 1]) > 0 ? text(b).toUpperCase() : null;
		normalColor = mode == 1 ? 0xffccff00 : 0xff00ff00;
		selectedColor = 0xffc0ff20;
		titleColor = 0xff55aaaa;

		byte b1;
		if ((b1 = data[offset + 0]) > 0) {
			items = new String[b1];
			itemIds = new int[b1];
			for (int i1 = b1; --i1 >= 0;) {
				items[i1] = text(data[offset + 4 + i1] & 0xff);
				itemIds[i1] = data[offset + 4 + i1 + b1] & 0xff;
			}
			setItems(items);
		} else {
			items = null;
			itemIds = null;
		}

		// Per-screen edits follow and rely on the record's item counts, e.g. screen 9 writes items
		// 0-2.
		switch (id) {
		case 2:
			playMusic(true);
			return;
		case 12:
			if (subScreen.hostages > 0) {
				items[0] += " (" + subScreen.rescued + "/" + subScreen.hostages + ")";
			}
			return;
		case 7:
			items[1] += "" + (settings[4] + 1);
			// Without a saved game the first item and its action are removed.
			if (Ms.hasRecords(Game.saveStore)) {
				break;
			} else {
				removeItem(0);
				return;
			}
		case 5:
			titleColor = 0xffff6600;
			if (previousScreen == 2) {
				playMusic(false);
			}
			return;
		case 9:
			items[0] += text(new int[] {7, 8, 9, 10}[settings[8]]);
			items[1] = formatItem(4102);
			items[2] = formatItem(4359);
			return;
		case 10:
			items[0] = formatItem(9);
			items[1] = formatItem(266);
			items[2] = formatItem(523);
			items[3] = formatItem(780);
			return;
		case 11:
			int max, i1;
			// The count is settings[4]+1, capped at 6. With max 3, rows 0-2 get ids 130, 129 and
			// 128, which are commands 2, 1 and 0.
			i1 = max = Math.min(6, fullUnlock ? 6 : settings[4] + 1);

			items = new String[max];
			itemIds = new int[max];

			while (--i1 >= 0) {
				items[i1] = i1 == 0 ? text(22) + "" + max : ("" + text(19) + (max - i1) + " (" + settings[12 + max - i1] + ")");
				itemIds[i1] = 127 + max - i1;
			}
			return;
		case 15:
			if (Game.lastMessage() != null) {
				setItems(Game.lastMessage());
			}
			leftAligned = false;
			return;
		case 19:
			setItems(Game.briefing(Game.levelCode % 100));
			leftAligned = false;
			normalColor = 0xff00ffee;
			return;
		}
	}

	public final String formatItem(int id) {
		// The high byte is the label id and the low 7 bits the setting index; 4102 gives text 16
		// followed by text 12 or 13, depending on settings[6].
		return text(id >> 8) + "" + text(settings[id & 127] == 0 ? 12 : 13);
	}

	/**
	 * Ids with bit 7 clear are screen numbers; with it set, the rest is a command for the current
	 * screen.
	 */
	public final void onAction(int actionId) {
		items = null;
		if ((actionId & 0x80) == 0) {
			startScreen(actionId);
			return;
		}
		actionId ^= 0x80;

		switch (screenId) {
		case 9:
		case 10:
			if (actionId == 8) {
				settings[actionId] = Ms.positiveMod(settings[actionId] + 1, 4);
			} else {
				settings[actionId] ^= 1; //change
			}
			// Reopening the screen rebuilds the on/off labels, and the saved selection is put back
			// afterwards.
			int r = selectedIndex;
			startScreen(screenId);
			selectedIndex = r;
			saveSettings();
			return;
		case 11:
			// Levels below settings[4] get 100 added; openScreen later splits the code into
			// code%100 and code/100.
			if (actionId < settings[4]) {
				actionId += 100;
			}
			Game.levelCode = actionId;
			startScreen(19);
			return;

		case 12:
			if (actionId != 0) {
				openScreen(-actionId);
			} else {
				subScreen = null;
				startScreen(2);
			}
			return;
		case 7:
			if (actionId == 0) {
				openScreen(-1);
			} else {
				Game.levelCode = settings[4];
				startScreen(19);
			}
			return;
		case 19:
			if (subScreen == null) {
				if (actionId == 0) {
					openScreen(Game.levelCode);
				} else {
					// Returning from screen 13 goes to screen 2 instead.
					startScreen(previousScreen == 13 ? 2 : previousScreen);
				}
			} else {
				startScreen(12);
			}
			return;

		case 6:
			startScreen(subScreen != null ? 12 : 5);
			break;
		case 8:
			if (actionId != 0) {
				// Indices 12 down to 6 are zeroed, then the same defaults as the static block are
				// restored.
				for (int i1 = 13; --i1 >= 6;) {
					settings[i1] = 0;
				}
				settings[6] = settings[7] = settings[11] = settings[12] = 1;
				saveSettings();
			}
			startScreen(subScreen != null ? 12 : 5);
			return;
		case 5:
			if (Ms.hasRecords(Game.saveStore) || settings[4] > 0) {
				startScreen(7);
			} else {
				Game.levelCode = 0;
				startScreen(19);
			}
			return;
		case 14:
			// Indices 5-12 are kept. Setting screenId to 2 first makes screen 19's cancel return
			// to 2.
			for (int i1 = 74; --i1 >= 0;) {
				if (i1 > 4 && i1 < 13) {
					continue;
				}
				settings[i1] = 0;
			}
			saveSettings();
			Ms.deleteRecordStore(Game.saveStore);
			Game.levelCode = 0;
			screenId = 2;
			startScreen(19);
			return;
		}
	}

	public final void openScreen(int code) {
		clearPanels();
		startScreen(4);
		// Codes above -2 start a new Game, and a non-zero load result is the screen to show; lower
		// codes resume the current one, and -3 saves first, showing screen 17 on failure.
		if (code > -2) {
			subScreen = null;
			// The old Game is dropped and collection requested before the new one is allocated.
			System.gc();
			subScreen = new Game(this);
			int r;
			if ((r = subScreen.load(code % 100, (byte)(code / 100))) != 0) {
				subScreen = null;
				startScreen(r);
				return;
			} else if (code % 100 > 8) {
				startScreen(3);
				return;
			}
		} else {
			if (code == -3) {
				if (!subScreen.save()) {
					startScreen(17);
				}
			}
			subScreen.resume(true);
			needsRedraw = true;
		}
	}

	public final static void saveSettings() {
		soundEnabled = sfxEnabled = settings[6] != 0;
		vibraEnabled = settings[7] != 0;
		// Written as 4 bytes per index at index*4, under the same record name the static block
		// reads.
		int offset = 74;
		byte save[] = new byte[offset << 2];
		while (--offset >= 0) {
			Ms.writeLong(save, offset << 2, 4, (long)settings[offset]);
		}
		Ms.recordStore("DEMO_AVC", save);
	}

	public final static int sumSettings() {
		int sum = 0;
		// Adds indices 13 to 72, shown on screen 5 as the alternate title.
		for (int i1 = 60; --i1 >= 0;) {
			sum += settings[i1 + 13];
		}
		return sum;
	}

	public final void clearPanels() {
		// tilePanel and Game.markers are kept; the other sheets and the string table reload on
		// next use.
		panel = null;
		keysPanel = null;
		titlePanel = null;
		listPanel = null;
		gridPanel = null;
		stringTable = null;
	}
}
