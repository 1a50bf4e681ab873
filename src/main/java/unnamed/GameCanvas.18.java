package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
	public int[][] itemIds;
	public int[] gridLimits;
	public int[] gridExcluded;
	public Thread gameThread;
	public int menuIndex;
	public int flags;
	public int elapsedTime;
	public boolean timerRunning;
	public Vehicle font;
	public Mesh mesh;
	public CompositingMode alphaBlend;
	public CompositingMode addBlend;
	public int[] cameraTrackData;
	public Image[] images;
	public byte[][] tileData;
	public Image[] images2;
	public long startTime3;
	public boolean running;
	public int screenWidth;
	public int screenHeight;
	public boolean loaded;
	public boolean exitRequested;
	public int clipX;
	public int clipY;
	public int cursorPos;
	public boolean finished3;
	public int[] checkpointTimes;
	public boolean hasOverlay;
	public int animTimer;
	public Transform cameraTransform;
	public int[] curveTable;
	public Vehicle player;
	public Vehicle player2;
	public int alertTimer;
	public Vehicle mainScene;
	public Vehicle mapItem;
	public String text;
	public String[] strings;
	public int color;
	public int baseTime;
	public int deadline;
	public boolean gameOver;
	public boolean overlayShown;
	public int firstVisibleRow;
	public int menuLength;
	public int menuScroll;
	public int textEnd;
	public String currentText2;
	public int stageIndex;
	public int bgColor;
	public int charWidth;
	public Vehicle rootMenu;
	public Vehicle activeMenu;
	public byte actionState;
	public int chargeLevel;
	public int menuBaseY;
	public boolean fadingOut;
	public int fadeAccum;
	public int requiredCount;
	public int accumulator;
	public int loopState;
	public int itemColor;
	public boolean gameOver2;
	public int boxWidth;
	public int boxHeight;
	public int footerHeight;
	public int textBaseY;
	public int boxLeft;
	public boolean finished2;

	private void paintMenu() {
		if (actionState != 1) {
			setClipRect(0, 0, screenWidth, this.screenHeight);
			int height = this.screenHeight;
			fillRect(0, 0, screenWidth - 0, height, 0x555555);
			fillRect(3, 3, screenWidth - 0 - 6, height - 6, 0x656c69);

			if (actionState != 7) {
				font.drawString(strings[34], 0, strings[34].length(), screenWidth >> 1, 17, 5);

				int y = 20 + 10;
				int row = this.alertTimer;
				// This test is the negation of the one guarding the optional strings[38] row. When
				// that row is hidden, the highlight for entries from index 4 on moves up one slot
				// so it stays on the drawn text.
				if ((!player2.reverseDirection || player2.visible || player2.frameIndex == 6) && this.alertTimer >= 4) {
					row--;
				}

				// The highlight top is 44 + 20*row, 3 px above each row's text at 47, 67, 87 and
				// so on.
				fillRect(0, 44 + 20 * row, screenWidth - 0, 20, 0x888888);

				font.drawString(strings[36], 0, strings[36].length(), screenWidth >> 1, 47, 5);
				font.drawString(strings[39], 0, strings[39].length(), screenWidth >> 1, 67, 5);

				text = "";
				text = "" + text + strings[328];
				text = "" + text + " ";
				text = "" + text + cursorPos;
				font.drawString(text, 0, text.length(), screenWidth >> 1, 87, 5);
				y += 20 + 20 + 20;

				// Bit 9 of elapsedTime makes the arrows blink. Each arrow shows only while
				// cursorPos can still move that way within 0..2.
				if (this.alertTimer == 2 && (elapsedTime >> 9 & 1) == 1) {
					if (cursorPos > 0)
						drawLeftArrow(20, 87);

					if (cursorPos < 2)
						drawRightArrow(screenWidth - 20 - 4, 87);
				}

				font.drawString(strings[28], 0, strings[28].length(), screenWidth >> 1, 107, 5);
				// y tracks the next free row. It is 130 here, or 150 after the optional row, and
				// the last entry is drawn 3 px above it.
				y += 20 + 20;

				if (player2.reverseDirection && !player2.visible && player2.frameIndex != 6) {
					font.drawString(strings[38], 0, strings[38].length(), screenWidth >> 1, 127, 5);
					y += 20;
				}

				font.drawString(strings[37], 0, strings[37].length(), screenWidth >> 1, y - 3, 5);

				drawStatusBar();
				drawTextAt(36, 1);
				if (this.alertTimer != 2) {
					drawTextAt(11, 0);
				}
			} else {
				font.drawWrapped(strings[42], 0, strings[42].length(), screenWidth - 24, screenWidth >> 1, this.screenHeight >> 1, 5, 0, -1, -1);
				drawStatusBar();
				drawTextAt(3, 1);
				drawTextAt(2, 0);
			}

			// The field records whether sprite 616 was drawn this frame.
			boolean hasOverlay = false;
			if ((hasOverlay = animTimer != 0)) {
				drawSprite(616, (screenWidth >> 1) - 8, (this.screenHeight >> 1) - 12);
			}
			this.hasOverlay = hasOverlay;
		} else {
			fillRect(0, 0, screenWidth, this.screenHeight, 0x656c69);

			setClipRect(0, 4, screenWidth, accumulator);
			int top = 1024 + fadeAccum;
			drawMenuItems(top, menuIndex, accumulator / menuBaseY + 1);

			fillRect(0, top, screenWidth, accumulator - top, 255);

			// The scrollbar appears only while the full list height (requiredCount * menuBaseY)
			// exceeds the visible height and no fade-out is running.
			if (requiredCount * menuBaseY > accumulator && !fadingOut) {
				setClipRect(0, 0, screenWidth, this.screenHeight);
				fillRect(screenWidth - 4, 4, 3, accumulator, 0xff0000);

				// The thumb offset and length scale with the track length (accumulator - 7). For
				// example, accumulator 107, menuBaseY 20, requiredCount 10 and menuIndex 5 give y
				// = 100*5/10 + 4 = 54 and h = 100*5/10 = 50.
				int y = (accumulator - 7) * menuIndex / requiredCount + 4;
				int h = (accumulator - 7) * (accumulator / menuBaseY) / requiredCount;

				// The clamp keeps the thumb inside the track when more rows fit than requiredCount
				// holds.
				if (h > accumulator - 7) {
					h = accumulator - 7;
				}

				fillRect(screenWidth - 3, 3 + y, 1, h, 0xffffff);
			}

			setClipRect(0, 0, screenWidth, this.screenHeight);
			drawStatusBar();
			drawTextAt(13, 1);
		}
	}


	private void paintScreen() {
		boolean showOkHint = false;
		setClipRect(0, 0, screenWidth, this.screenHeight);
		int height = this.screenHeight;
		// This is reset every paint, so the OK hint below depends only on whether a lock icon was
		// drawn in this frame.
		finished2 = false;

		// Only states 1 and 3 paint anything. Other states return before the action box and the
		// end overlay.
		if (loopState != 1) {
			if (loopState != 3) {
				return;
			}
			if (flags == 0x1002 && actionState != 1) {
				fillRect(0, 0, screenWidth, this.screenHeight, 0);
				try {
					resetMenu();
					loadMenuItems(getTextFileName(3), true);
					fadeAccum += this.screenHeight << 8;
				} catch (Exception e) {
					e.printStackTrace();
					failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
				} catch (Error e) {
					failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
				}
			} else if (actionState != 1) {
				if (activeMenu == null) {
					return;
				}

				setClipRect(0, 0, screenWidth, height);
				paintScreen(height);
				drawStatusBar();

				int count = activeMenu.children[activeMenu.scaleShift].count;

				if (actionState != 4 && actionState != 5 && actionState != 6) {
					if (activeMenu.finishTime != 9 && activeMenu.finishTime != 11
							&& activeMenu.finishTime != 10 && activeMenu.finishTime != 12) {
						if (activeMenu.finishTime != 22) {
							if (activeMenu.finishTime != 20) {
								if (activeMenu.finishTime != 24) {
									if (activeMenu.finishTime != 25) {
										// Bit 0x2000 of the selected entry's count suppresses the
										// OK hint even when count is non-zero.
										if (count != 0 && (activeMenu.children[activeMenu.scaleShift].count & 0x2000) == 0) {
											showOkHint = true;
										}
									} else if (!canResume()) {
										drawTextAt(13, 1);
									}
								} else if (!canResume()) {
									drawTextAt(13, 1);
								}
							}
						} else if (!canResume()) {
							drawTextAt(397, 0);
						}
					} else {
						boolean hasRecords = false;
						// Ids 9..12 map to slots 0..3, which are compared against player.frameIndex.
						int slot = activeMenu.finishTime - 9;
						// Any value that differs from the 59999999 sentinel, or any non-zero
						// screen coordinate, counts as a record. The outer loop stops after the
						// first index that has one.
						for (int i = 0; i < 4 && !hasRecords; i++) {
							for (int j = 0; j < 4; j++) {
								if (player.colorTable[i][j] != 59999999) {
									hasRecords = true;
								}
							}
							if (player.lapSplits[i] != 59999999 || player.screenCoords[i] != 0
									|| player.bestTimes[i] != 59999999) {
								hasRecords = true;
							}
						}
						if (hasRecords && (slot < player.frameIndex || player.enabled)) {
							drawTextAt(48, 0);
						}
					}

					if (activeMenu != rootMenu) {
						// && binds tighter than ||. So the hint is drawn for every id other than
						// 25, 24, 20 and 22, and for those ids only when canResume() is false.
						if (activeMenu.finishTime != 25 && activeMenu.finishTime != 24
								&& activeMenu.finishTime != 20 && activeMenu.finishTime != 22
								|| !canResume()) {
							drawTextAt(13, 1);
						}
					} else {
						drawTextAt(10, 1);
					}
				} else {
					drawTextAt(11, 0);
					drawTextAt(392, 1);
				}

				if (actionState == 3) {
					font.setColor(itemColor);
					// always throws NullPointerException
					int length = ((Object[]) null).length;
					return;
				}

				int centerX = screenWidth >> 1;
				boolean showTitle = true;
				int textY = (this.screenHeight >> 1) + 0;

				if (activeMenu != rootMenu) {
					if (activeMenu.finishTime == 9 || activeMenu.finishTime == 11 || activeMenu.finishTime == 10 || activeMenu.finishTime == 12) {
						showTitle = false;
					} else if (activeMenu.finishTime == 20 || activeMenu.finishTime == 21 || activeMenu.finishTime == 24 || activeMenu.finishTime == 23 || activeMenu.finishTime == 22) {
						showTitle = true;
						textY = 30;
					} else if (activeMenu.finishTime == 25) {
						showTitle = false;
					} else if (activeMenu == rootMenu || activeMenu.finishTime == 4 || activeMenu.finishTime == 13) {
						textY += 40;
						showTitle = false;
					} else if (activeMenu.finishTime == 3) {
						showTitle = false;
						textY = this.screenHeight - 40;
					} else if (activeMenu.finishTime == 7 || activeMenu.finishTime == 8) {
						showTitle = false;
						textY = this.screenHeight - 60;
					}
				} else {
					showTitle = false;
					textY = this.screenHeight - 60;
				}

				if (showTitle) {
					if (activeMenu.finishTime == 20) {
						font.drawWrapped(strings[activeMenu.forwardVel],
								0, strings[activeMenu.forwardVel].length(), screenWidth, centerX, textY + 0, 1, 1, 0, 1);
					} else {
						font.drawString(strings[activeMenu.forwardVel],
								0, strings[activeMenu.forwardVel].length(), centerX, textY, 1);
					}
					textY += 33;
				}

				if (activeMenu.finishTime == 4 || activeMenu.finishTime == 6) {
					if (activeMenu != mapItem) {
						if (stageIndex > player.frameIndex || activeMenu == mainScene && gridExcluded[stageIndex] > 0
								&& activeMenu.scaleShift == 2 && player.pathTable[stageIndex] < gridExcluded[stageIndex]) {
							// Entry 503 packs two signed 16-bit values. Half of the high half
							// shifts x and half of the low half shifts y, which centres the sprite
							// 50 px above mid-screen.
							drawSprite(502, (screenWidth >> 1) - ((short) ((cameraTrackData[503] & ~0xffff) >> 16) >> 1),
									(this.screenHeight >> 1) - ((short) ((cameraTrackData[503] & 0xffff) >> 0) >> 1) - 50);
							finished2 = true;
						}
					} else if (stageIndex >= player.frameIndex && !player.enabled
							&& activeMenu.children[activeMenu.scaleShift].kind != 47) {
						drawSprite(502, (screenWidth >> 1) - ((short) ((cameraTrackData[503] & ~0xffff) >> 16) >> 1),
								(this.screenHeight >> 1) - ((short) ((cameraTrackData[503] & 0xffff) >> 0) >> 1) - 50);
						finished2 = true;
					}
				}

				if (showOkHint && !finished2) {
					drawTextAt(11, 0);
				}

				// keep the selected row inside the three visible rows
				if (this.firstVisibleRow <= activeMenu.scaleShift) {
					// The window keeps three rows. For example, firstVisibleRow 0 and selection 4
					// give firstVisibleRow 2, so rows 2..4 are shown.
					if (activeMenu.scaleShift - this.firstVisibleRow > 2) {
						this.firstVisibleRow = activeMenu.scaleShift - 3 + 1;
					}
				} else {
					this.firstVisibleRow = activeMenu.scaleShift;
				}

				if (activeMenu != rootMenu) {
					int rowY = textY + 0;

					if (actionState != 4 && actionState != 5 && actionState != 6
							&& this.firstVisibleRow != 0 && (elapsedTime >> 9 & 1) != 0) {
						drawUpArrow(screenWidth / 2, rowY);
					}

					int carCount = activeMenu.stage;
					if (activeMenu.finishTime == 20 || activeMenu.finishTime == 21 || activeMenu.finishTime == 24 || activeMenu.finishTime == 25) {
						carCount = 0;
					}

					if (activeMenu.finishTime == 22) {
						carCount = 0;
					}

					int row = this.firstVisibleRow;
					for (int shown = 0; row < carCount && shown < 3; shown++, row++) {
						// Rows with dirtyFlag set are skipped and do not count toward the three
						// shown.
						while (row < carCount && activeMenu.children[row].dirtyFlag) {
							row++;
						}

						if (row >= carCount) {
							break;
						}

						if (row == activeMenu.scaleShift) {
							font.setColor(color);
							drawMenuItem(rowY + 1);
						} else {
							font.setColor(itemColor);
						}

						int label = activeMenu.children[row].kind;
						// On stage 3, label 83 is replaced by 84.
						if (label == 83 && stageIndex == 3) {
							label = 84;
						}

						if (label == 380) {
							int barWidth = screenWidth >> 2;
							int barColor = activeMenu.children[row].currentIndex;
							fillRect(centerX - (barWidth >> 1) - 1, rowY + 10 - 1, barWidth + 2, 10, 0xffffff);
							fillRect(centerX - (barWidth >> 1), rowY + 10, barWidth, 8, barColor);
						} else if (label == 79) {
							// Four counts give 100%, and the result is clamped. For example, 3
							// gives 75.
							int percent = player.counters[stageIndex] * 100 / 4;
							if (percent > 100) {
								percent = 100;
							}
							text = "";
							text = "" + text + strings[label];
							text = "" + text + " (";
							text = "" + text + percent;
							text = "" + text + "%)";
							font.drawString(text, 0, text.length(), centerX, rowY, 1);
						} else if (label == 395) {
							label = itemIds[stageIndex][row];
							font.drawString(strings[label], 0, strings[label].length(), centerX, rowY, 1);
						} else if (label == 328) {
							text = "";
							text = "" + text + strings[label];
							text = "" + text + " ";
							text = "" + text + cursorPos;
							font.drawString(text, 0, text.length(), centerX, rowY, 1);
							if (row == activeMenu.scaleShift && (elapsedTime >> 9 & 1) == 1) {
								if (cursorPos > 0) {
									drawLeftArrow(20, rowY + 7);
								}
								if (cursorPos < 2) {
									drawRightArrow(screenWidth - 20 - 4, rowY + 7);
								}
							}
						} else if (label == -873) {
							int[] limits;
							// A positive gridExcluded entry replaces gridLimits as the divisor.
							// Whichever is chosen must be non-zero.
							if (gridExcluded[stageIndex] <= 0) {
								limits = gridLimits;
							} else {
								limits = gridExcluded;
							}
							int percent = player.pathTable[stageIndex] * 100 / limits[stageIndex];
							if (percent > 100) {
								percent = 100;
							}
							text = "";
							text = "" + text + strings[80];
							text = "" + text + " ";
							text = "" + text + 1;
							text = "" + text + " (";
							text = "" + text + percent;
							text = "" + text + "%)";
							font.drawString(text, 0, text.length(), centerX, rowY, 1);
						} else if (label == -877) {
							int progress = player.pathTable[stageIndex];
							int percent = 0;
							// This shows progress past gridExcluded toward gridLimits and stays 0
							// until progress reaches gridExcluded. For example, excluded 40, limit
							// 100 and progress 70 give 30*100/60 = 50. The two limits must differ.
							if (gridExcluded[stageIndex] > 0 && progress >= gridExcluded[stageIndex]) {
								int range = gridLimits[stageIndex] - gridExcluded[stageIndex];
								percent = (player.pathTable[stageIndex] - gridExcluded[stageIndex]) * 100 / range;
							}
							if (percent > 100) {
								percent = 100;
							}
							this.text = "";
							this.text = new StringBuffer().append(this.text).append(this.strings[80]).toString();
							this.text = new StringBuffer().append(this.text).append(" ").toString();
							this.text = new StringBuffer().append(this.text).append(2).toString();
							this.text = new StringBuffer().append(this.text).append(" (").toString();
							this.text = new StringBuffer().append(this.text).append(percent).toString();
							this.text = new StringBuffer().append(this.text).append("%)").toString();
							font.drawString(this.text, 0, this.text.length(), centerX, rowY, 1);
						} else {
							font.drawString(strings[label], 0, strings[label].length(), centerX, rowY, 1);
						}
						rowY += 25;
					}
					// The down arrow means the loop stopped before the end of the list. A carCount
					// forced to 0 keeps it hidden.
					if (actionState != 4 && actionState != 5 && actionState != 6
							&& row != activeMenu.stage
							&& carCount > 0 && (elapsedTime >> 9 & 1) == 1) {
						drawDownArrow(screenWidth / 2, rowY + 6);
					}
				} else {
					textY += 0;
					drawMenuItem(textY + 1);
					int selected = activeMenu.scaleShift;
					int label = activeMenu.children[selected].kind;
					font.setColor(color);
					font.drawString(strings[label], 0, strings[label].length(), centerX, textY, 1);

					if ((elapsedTime & 0x200) == 0 && actionState == 0) {
						// The arrow sprites are centred in a 26 px row using the low 16 bits of
						// entry 531 as their height.
						int arrowY = textY + (26 - (short) ((cameraTrackData[531] & 0xffff) >> 0) >> 1);

						drawSprite(530, 3, arrowY + 2);
						drawSprite(526, screenWidth - 12 - 9 - 0, arrowY + 2);
					}
				}
			} else {
				fillRect(0, 0, screenWidth, this.screenHeight, 0x656c69);
				setClipRect(0, 4, screenWidth, accumulator);
				drawMenuItems(1024 + fadeAccum, menuIndex, accumulator / menuBaseY + 1);
				if (requiredCount * menuBaseY * 1 > accumulator && !fadingOut) {
					int trackHeight = accumulator + 5;
					int thumbRange = trackHeight - 7;
					setClipRect(0, 0, screenWidth, this.screenHeight);
					fillRect(screenWidth - 4, 4, 3, trackHeight, 0xff0000);
					int thumbY = thumbRange * menuIndex / requiredCount + 4;
					int thumbHeight = thumbRange * (trackHeight / menuBaseY) / requiredCount;
					if (thumbHeight > thumbRange) {
						thumbHeight = thumbRange;
					}
					fillRect(screenWidth - 3, 3 + thumbY, 1, thumbHeight, 0xffffff);
				}
				setClipRect(0, 0, screenWidth, this.screenHeight);
				drawStatusBar();
				drawTextAt(13, 1);
			}
		} else {
			fillRect(0, 0, screenWidth, this.screenHeight, 0);
			drawSprite(590, 0, 0);
			font.drawWrapped(this.strings[329], 0, this.strings[329].length(), screenWidth - 16, screenWidth >> 1, 250, 1, 0, -1, -1);
		}

		if (actionState == 4 || actionState == 5 || actionState == 6) {
			// The box is layered from outside in: a 2 px black frame, a 1 px white frame, the
			// body, then the footer strip.
			fillRect(boxLeft - 2, textBaseY - 2, boxWidth + 4, boxHeight + footerHeight + 4, 0);
			fillRect(boxLeft - 1, textBaseY - 1, boxWidth + 2, boxHeight + footerHeight + 2, 0xffffff);
			fillRect(boxLeft, textBaseY, boxWidth, boxHeight, 0x656c69);
			fillRect(boxLeft, textBaseY + boxHeight, boxWidth, footerHeight, 0x555555);
			font.setColor(bgColor);
			fillRect(boxLeft, textBaseY, boxWidth, 5, 0x555555);

			// menuScroll + textEnd is the last visible line. The down arrow shows while lines
			// remain below it, and the up arrow while lines are scrolled off the top.
			if (menuScroll + textEnd < menuLength - 1 && (elapsedTime >> 9 & 1) == 1) {
				drawDownArrow(boxLeft + (boxWidth >> 1), textBaseY + boxHeight);
			}
			if (menuScroll > 0 && (elapsedTime >> 9 & 1) == 1) {
				drawUpArrow(boxLeft + (boxWidth >> 1), textBaseY + 3);
			}
			font.drawWrapped(currentText2, 0, currentText2.length(), screenWidth - charWidth * 3, screenWidth / 2, textBaseY + 1, 1, 0, menuScroll, menuScroll + textEnd);
			if (gameOver2) {
				final String caption = new String(this.strings[281]);
				this.text = new StringBuffer().append("").append(player.elapsedTime).toString();
				final String line = new StringBuffer().append(caption).append(" ").append(this.text).toString();
				// The line is placed below menuLength + 1 rows of 20 px.
				final int lineY = textBaseY + 20 * (this.menuLength + 1);
				font.drawString(line, 0, line.length(), screenWidth >> 1, lineY, 1);
			}

			if (actionState == 4) {
				font.setColor(color);
				final int w3 = screenWidth / 3;
				// Index 0 sits at two thirds of the width and index 1 at one third. chargeLevel
				// must be 0 or 1 to pick the highlighted choice.
				final int[] x = { w3 * 2, w3 };
				final int offsetY = textBaseY + boxHeight + 1 - 0;
				fillRect(x[chargeLevel] - 40, offsetY, 80, 16, 0);
				font.drawString(this.strings[3], 0, this.strings[3].length(), x[0], offsetY - 1 - 6, 1);
				font.drawString(this.strings[2], 0, this.strings[2].length(), x[1], offsetY - 1 - 6, 1);
			} else {
				font.setColor(this.color);
				final int x2 = screenWidth >> 1;
				final int offsetY2 = textBaseY + boxHeight + 1 - 0;
				fillRect(x2 - 40, offsetY2, 80, 16, 0);
				font.drawString(this.strings[12], 0, this.strings[12].length(), x2, offsetY2 - 1 - 6, 1);
			}
		}

		// The overlay sets overlayShown, and nothing here clears it.
		if (gameOver && deadline < baseTime) {
			drawSprite(616, (screenWidth >> 1) - 8, (this.screenHeight >> 1) - 12);
			this.overlayShown = true;
		}
	}

}
