package unnamed;

import com.iplay.ff43d.FF43D;

import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
	public volatile boolean busy2;
	public int[] gridLimits;
	public int[] gridExcluded;
	private static FF43D midlet;
	public static Graphics screenGraphics;
	public CompositingMode blendMode;
	public int flags;
	public int elapsedTime;
	public boolean timerRunning;
	public Vehicle font;
	public long startTime2;
	public int lastKey;
	public Mesh mesh;
	public PolygonMode polygonMode;
	public CompositingMode alphaBlend;
	public int[] cameraTrackData;
	public Image[] images;
	public byte[][] tileData;
	public Image[] images2;
	public boolean running;
	public int screenWidth;
	public int screenHeight;
	public boolean loaded;
	public int clipX;
	public int clipY;
	public int cursorPos;
	public boolean finished3;
	public int[] checkpointTimes;
	public int animStep;
	public int[] cameraPosition;
	public int[] cameraLook;
	public int fadeLevel;
	public int elapsedTime2;
	public int inputState;
	public int battlePhase;
	public boolean bossTriggered;
	public int lastChoice;
	public int actionPhase;
	public boolean hasOverlay;
	public int animTimer;
	public int previousState;
	public int cameraX;
	public Transform cameraTransform;
	public Graphics3D graphics3D;
	public float aspectRatio;
	public Graphics graphics;
	public int controlMode;
	public short cursorItem;
	public int elapsedTime3;
	public int combo;
	public int bgIndex;
	public int countdown;
	public int attackStep;
	public short[] bodyVertices;
	public short[] frameSetOne;
	public short[] frameSetTwo;
	public short[] armVertices;
	public short[] edgeIndices;
	public int groupCount;
	public int endIndex;
	public int groupOffset;
	public Vehicle sectorMap;
	public Vehicle sectorCursor;
	public int camX;
	public int camY;
	public int camZ;
	public int animFrame2;
	public Vehicle player;
	public Vehicle player2;
	public Vehicle collisionChecker;
	public Mesh groundMesh;
	public Mesh fogMesh;
	public boolean overlayVisible;
	public Vehicle effects;
	public int bonusCount2;
	public int cameraRoll;
	public int cameraOffset;
	public int hitCount;
	public int boostTimer;
	public int bonusCount4;
	public int baseFrame;
	public int headVertexCount;
	public int blinkStep;
	public int animFrame3;
	public int dirX;
	public int baseSpeed;
	public int bonusCount5;
	public int hitFlags;
	public int pendingFlags2;
	public int doneFlags;
	public int choiceIndex2;
	public int iconId;
	public boolean isLocked;
	public String currentText;
	public int textOffset;
	public boolean needsReload;
	public int alertTimer;
	public int actionCount;
	public Vehicle[] actors;
	public Vehicle[] decorations;
	public Vehicle[] bullets;
	public Vehicle[] particles;
	public int routeIndex;
	public int lastInput;
	public int waveCount;
	public int waveIndex;
	public int collisionMask;
	public int deathTimer;
	public int lifeCount;
	public int lives;
	public int introTimer;
	public String[] strings;
	public int baseTime;
	public int levelIndex;
	public int deadline;
	public int menuItemCount;
	public int firstVisibleRow;
	public boolean confirmPending;
	public int stageIndex;
	public int menuFrames;
	public int charWidth;
	public Vehicle[] rootItems;
	public Vehicle rootMenu;
	public Vehicle activeMenu;
	public Vehicle audio;
	public byte actionState;
	public int menuBaseY;
	public boolean fadingOut;
	public int accumulator;
	public int boxStep;
	public int animTimer2;
	public boolean controlsEnabled;
	public boolean destroyed;
	public boolean hasCheckpoint;
	public boolean nameIsStored;
	public String playerName;
	public int boxWidth;
	public int boxHeight;
	public int footerHeight;
	public int textBaseY;
	public int boxLeft;
	public int charSpacing;
	public int animValueA;
	public int animValueB;
	public int animValueC;
	public int animTargetA;
	public int animTargetB;
	public int animTargetC;
	public int animValueD;
	public int animTargetD;
	public int animValueE;
	public int animTargetE;
	public boolean cutsceneDone;
	public short meshCount;
	public short boneCount;
	public short[] boneIds2;
	public short[] partCounts;
	public short[][][] partFrames;
	public short laneCount;
	public short tileTotal;
	public short[] tileIds;
	public short[][] animCounts;
	public short[][][][] animFrames;
	public String[] keyLabels;
	public int nameStartTime;
	public int lastKey2;
	public int lastKeyTime;
	public int nameLength;
	public int altNameLength;
	public char currentChar;
	public int charPos;
	public boolean nameEntryInit;
	public int inputMode;
	public boolean alignRight;
	public int holdCount;
	public char[] nameBuffer;
	public char[] nameBuffer2;
	public int[] frameCounts;
	public int[] frameIndices;
	public int[] frameTimes;
	public int[] frameIds;
	public int[] frameOffsets;
	public int[] frameFlags;
	public Transform rootTransform;
	public float[] matrixValues;

	private void updateGameState() {
		Throwable error;
		try {
			// 0x1800 equals 6144, so this block runs unless both bits 11 and 12 of flags are set.
			// With both bits set, the call does nothing.
			if ((this.flags & 0x1800) != 6144) {
				boolean disabled = true;
				if (this.player2.reverseDirection && this.player2.handling != -1 && this.player2.handling != -2
						&& !this.player2.visible && this.player2.crashed) {
					if (this.player2.finished) {
						this.player2.handling++;
					}
					int halfCooldown = this.player2.levelType / 2;
					// halfCooldown indexes both gridLimits and gridExcluded, so cooldown2 / 2 must
					// stay below their length. An action is set up only while colorAlpha is under
					// that slot's limit and is not its excluded value.
					if (this.player2.handling < this.gridLimits[halfCooldown] && this.player2.handling != this.gridExcluded[halfCooldown]) {
						this.collisionChecker.setupCupRace(this.player2, halfCooldown, this.player2.handling);
						this.player2.timer = 2;
						disabled = false;
					}
				}
				// If no car action could be set up, play leaves through state 4097. Otherwise the
				// story restarts at state 2 with a countdown of 5.
				if (disabled) {
					this.requestRepaint();
					this.changeState(4097);
					return;
				}
				this.resetState();
				this.enterState(2);
				this.countdown = 5;
			}
			return;
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
		} catch (Error e) {
			error = e;
		}
		failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 1007, error.toString());
	}

	private void updateFrame(int elapsed) {
	if (!this.needsReload) {
		int mode = this.controlMode;
		if (mode == 2 && (false || false)) {
			this.bodyVertices = this.frameSetOne = this.frameSetTwo = this.armVertices = null;
			this.baseFrame = this.headVertexCount = this.blinkStep = this.animFrame3 = 0;
			this.clearActors();
				this.releaseStageSprites();
				this.destroy();
				this.clearActors();
				this.clearScene();
				this.releaseSprite(this.player2.resourceId);
			this.clearMessage();
			this.releaseBuffers();
				if (this.actors != null) {
					for (int index = this.actors.length - 1; index >= 0; index--) {
						if (this.actors[index] != null) {
							this.actors[index].release();
							this.actors[index] = null;
						}
					}
				}

				if (this.decorations != null) {
					for (int index = this.decorations.length - 1; index >= 0; index--) {
						if (this.decorations[index] != null) {
							this.decorations[index].release();
							this.decorations[index] = null;
						}
					}
				}

				if (this.bullets != null) {
					for (int index = this.bullets.length - 1; index >= 0; index--) {
						this.bullets[index] = null;
					}

					this.bullets = null;
				}

				if (this.particles != null) {
					int index = this.particles.length - 1;
					while (index >= 0) {
						index--;
						this.particles = null;
					}

					this.particles = null;
				}

			System.gc();
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
			this.releaseMeshes();
			} else {
				if (mode == 1) {
					this.tick(elapsed);
				} else {
					if (mode != 2) {
						if (mode != 3) {
							if (mode != 4 && mode != 5 && mode != 6) {
								if (mode == 7) {
									this.updateRaceFrame(elapsed);
								}
							} else if (this.actionPhase == 0) {
								this.tick(elapsed);
								// Once elapsedTime passes 10000, state 8 follows if player2 has
								// altitude2 of 2, which is set when a car action was configured.
								// Otherwise the next phase starts and the clock restarts.
								if (this.elapsedTime > 10000) {
									if (this.player2.timer == 2) {
										this.enterState(8);
									} else {
										this.actionPhase++;
										this.elapsedTime = 0;
									}
								}
							}
						} else if (this.animTimer != 0 && this.hasOverlay) {
							if (this.animTimer == 1) {
								if (this.actionState == 7) {
									this.actionState = 0;
								} else {
									this.alertTimer = 0;
									this.animTimer = 2;
								}
							}

							// This also runs in the same call when the block above has just moved
							// animTimer from 1 to 2.
							if (this.animTimer == 2) {
								if (this.actionState == 7) {
									this.actors[0].lapCount = 0;
									this.boostTimer = 0;
									this.bonusCount4 = 0;
									if (this.alertTimer == 5) {
										this.player2.reverseDirection = false;
									}

									this.requestRepaint();
									this.changeState(4097);
								} else if (this.alertTimer != 0) {
									switch (this.alertTimer) {
										case 1:
											if (this.previousState != 2) {
												this.resetState();
												this.enterState(2);
												this.countdown = 5;
											}
											break;
										case 2:
										default:
											break;
										case 3:
											this.requestRepaint();
											this.setMessage(this.getTextFileName(1), false);
											break;
										case 4:
										case 5:
											// Setting actionState to 7 makes the next overlay pass
											// take the 4097 branch above.
											this.actionState = 7;
									}
								} else {
									// alertTimer 0 hands control back to the mode saved in
									// previousState.
									this.controlMode = this.previousState;
									this.updateHasPoints(this.cursorPos);
									this.clearScene(false);
									this.updatePlayState();
								}
							}

							// The overlay is consumed whichever branch ran.
							this.animTimer = 0;
							this.hasOverlay = false;
						}
					} else {
						// Any Exception or OutOfMemoryError from loadStage is dropped, so the
						// frame loop keeps running.
						try {
							this.loadStage(elapsed);
						} catch (Exception e) {
						} catch (OutOfMemoryError e) {
						}
					}
				}
			}
		}
	}

	// Releases the race cars: the four actors, the three decorations and the three bystanders.
	private void clearActors() {
		for (int index = 0; index < 4; index++) {
			if (this.actors != null && this.actors[index] != null) {
				this.actors[index].release();
			}
		}

		for (int index = 0; index < 3; index++) {
			if (this.decorations != null && this.decorations[index] != null) {
				this.decorations[index].release();
			}

			if (this.bystanders != null && this.bystanders[index] != null) {
				this.bystanders[index].release();
			}
		}
	}

	// Multi-tap text entry for the player name
	private void handleKeyInput(int key) {
		int i = 0;

		if (!this.alignRight) {
			// A press opens a new character slot when the key differs from the last one, or when
			// elapsedTime has moved more than 60 past lastKeyTime. Otherwise it cycles the current
			// slot. In alignRight mode the window is 1000.
			if (this.lastKeyTime < this.elapsedTime - 60 || this.lastKey2 != key) {
				// Lengths start at -1 and are capped at slot index 9. Keys 4, 512, 1024 and 64
				// never open a slot.
				if (this.nameLength < 9 && key != 64 && key != 1024 && key != 4 && key != 512) {
					this.nameLength++;
					i = 1;
				}

				this.currentChar = ' ';
				this.charPos = 0;
			}
		} else if (this.lastKeyTime < this.elapsedTime - 1000 || this.lastKey2 != key) {
			if (this.altNameLength < 9 && key != 64 && key != 1024 && key != 4 && key != 512) {
				this.altNameLength++;
				i = 1;
			}

			this.currentChar = ' ';
			this.charPos = 0;
		}

		// Every key is recorded here, deletes included, so any other key pressed after a delete
		// opens a new slot.
		this.lastKey2 = key;
		switch (key) {
			// These keys blank the current slot and step back one. At -1 the name is empty and
			// nothing changes.
			case 4:
			case 512:
			case 1024:
				if (this.alignRight) {
					if (this.altNameLength <= -1) {
						return;
					}

					this.nameBuffer[this.altNameLength--] = ' ';
				} else {
					if (this.nameLength <= -1) {
						return;
					}

					this.nameBuffer2[this.nameLength--] = ' ';
				}

				return;

			case 64:
				this.inputMode = 7;
				break;
			// Digit keys are single bits: 65536 << n for digit n.
			case 65536:
				this.advanceTypewriter(0);
				break;
			case 131072:
				this.advanceTypewriter(1);
				break;
			case 262144:
				this.advanceTypewriter(2);
				break;
			case 524288:
				this.advanceTypewriter(3);
				break;
			case 1048576:
				this.advanceTypewriter(4);
				break;
			case 2097152:
				this.advanceTypewriter(5);
				break;
			case 4194304:
				this.advanceTypewriter(6);
				break;
			case 8388608:
				this.advanceTypewriter(7);
				break;
			case 16777216:
				this.advanceTypewriter(8);
				break;
			case 33554432:
				this.advanceTypewriter(9);
				break;
			default:
				// Keys not handled above undo the slot opened earlier, so the length stays as it
				// was.
				if (i != 0) {
					if (!this.alignRight) {
						this.nameLength--;
					} else {
						this.altNameLength--;
					}
				}

				return;
		}

		if (this.alignRight) {
			this.nameBuffer[this.altNameLength] = this.currentChar;
		} else {
			// The stored character is currentChar plus 48, the code of '0'.
			this.nameBuffer2[this.nameLength] = (char) (this.currentChar + 48);
		}

		// Only keys that write a character update lastKeyTime; deletes and unhandled keys do not.
		this.lastKeyTime = this.elapsedTime;
	}

	/**
	 * Fills both name buffers with spaces and sets the keypad labels. It then loads a stored name
	 * or asks the midlet for one, or opens the menu when cutsceneDone is false. alignRight is
	 * always true afterwards.
	 */
	private void initTextInput() {
		int i;

		for (i = 0; i < 11; ++i) {
			this.nameBuffer[i] = 32;
		}

		for (i = 0; i < 10; ++i) {
			this.nameBuffer2[i] = 32;
		}

		// -1 means no character has been entered yet; the first accepted key moves the length to
		// slot 0.
		this.altNameLength = this.nameLength = -1;
		this.lastKeyTime = 0;
		// keyLabels[n] lists the characters on digit key n, in phone keypad order.
		this.keyLabels[0] = "0_";
		this.keyLabels[1] = "1";
		this.keyLabels[2] = "ABC2";
		this.keyLabels[3] = "DEF3";
		this.keyLabels[4] = "GHI4";
		this.keyLabels[5] = "JKL5";
		this.keyLabels[6] = "MNO6";
		this.keyLabels[7] = "PQRS7";
		this.keyLabels[8] = "TUV8";
		this.keyLabels[9] = "WXYZ9";
		this.nameEntryInit = true;
		this.nameStartTime = this.elapsedTime;
		this.inputMode = 4;
		if (this.cutsceneDone) {
			this.nameStartTime = this.elapsedTime;
			if (!this.destroyed) {
				boolean stored = false;
				new String(this.player.charWidths);
				// nameIsStored is set before the scan, so it is true on both paths below.
				this.nameIsStored = true;

				for (i = 0; i < 15; ++i) {
					if (this.player.charWidths[i] != '\0') {
						stored = true;
						break;
					}
				}

				if (stored) {
					this.playerName = new String();

					for (i = 0; i < 15; ++i) {
						// NUL entries are skipped, so gaps in charWidths close up in playerName.
						if (this.player.charWidths[i] != '\0' && this.player.charWidths[i] != '\0') {
							this.playerName = new StringBuffer().append(this.playerName).append(this.player.charWidths[i]).toString();
						}
					}

					this.hasCheckpoint = true;
				} else {
					// The screen is painted with introTimer at 1 before readPlayerName is called.
					this.introTimer = 1;
					this.repaint();
					this.serviceRepaints();
					this.hasCheckpoint = false;
					this.busy2 = false;
					this.playerName = midlet.readPlayerName();
					// A null or empty name counts as no checkpoint.
					this.hasCheckpoint = this.playerName != null && !this.playerName.equals("");
				}
			}

			if (!this.hasCheckpoint) {
				this.inputMode = this.nameIsStored ? 5 : 7;
			} else {
				this.inputMode = 6;
				this.holdCount = 0;
			}

			this.nameEntryInit = false;
		} else {
			this.requestPause();
			this.buildMenuTree();
			this.refreshMenu();
		}

		this.alignRight = true;
	}

	// Opens the root menu that buildMenuTree has just rebuilt.
	private void refreshMenu() {
		this.changeState(this.rootMenu);
	}

	private void configureLevel() {
		Vehicle option = this.activeMenu.children[this.activeMenu.scaleShift];
		int optionFlags = option.count;
		// Bit 0x10 schedules the option's selection. Otherwise, any of bits 20 to 24 selects a
		// bone slot through flagToIndex and marks it changed.
		if ((optionFlags & 0x10) == 0) {
			if ((optionFlags & 0x1f00000) != 0) {
				int index = flagToIndex(optionFlags);
				this.audio.setBoneValue(index, option.currentIndex);
				this.controlsEnabled = true;
				this.animTimer2 = 0;
			}
		} else {
			this.scheduleSelection(option.currentIndex);
		}

		this.deadline = this.baseTime + 2000;
		// Camera targets depend on the forwardSpeed of the selected root item; codes 251, 284 and
		// 285 share one view.
		switch (this.rootItems[this.rootMenu.scaleShift].kind) {
			case 5:
				this.animTargetA = -100;
				this.animTargetB = -389;
				this.animTargetC = -1252;
				this.animTargetD = -10;
				this.animTargetE = 200;
				break;
			case 6:
				this.animTargetA = -800;
				this.animTargetB = -289;
				this.animTargetC = 748;
				this.animTargetD = 20;
				this.animTargetE = 90;
				break;
			case 7:
				this.animTargetA = -1400;
				this.animTargetB = -389;
				this.animTargetC = -752;
				this.animTargetD = 30;
				this.animTargetE = 140;
				break;
			case 8:
				this.animTargetA = 100;
				this.animTargetB = -589;
				this.animTargetC = 1548;
				this.animTargetD = 40;
				this.animTargetE = 40;
				break;
			case 9:
				this.animTargetA = 500;
				this.animTargetB = -489;
				this.animTargetC = 1548;
				this.animTargetD = 10;
				this.animTargetE = 0;
				break;
			case 10:
				this.animTargetA = 1900;
				this.animTargetB = -889;
				this.animTargetC = -152;
				this.animTargetD = 10;
				this.animTargetE = 270;
				break;
			case 251:
			case 284:
			case 285:
				this.animTargetA = 800;
				this.animTargetB = -389;
				this.animTargetC = -752;
				this.animTargetD = 30;
				this.animTargetE = 290;
				break;
			default:
				this.animTargetA = 506;
				this.animTargetB = -305;
				this.animTargetC = 654;
				this.animTargetD = 30;
				this.animTargetE = 134;
		}
	}

	private void layoutScreen() {
		this.confirmPending = false;
		this.actionState = 0;
		this.menuItemCount = this.font.getFontHeight();
		this.menuBaseY = this.menuItemCount;
		// For example, a 320-pixel-high screen gives 294.
		this.accumulator = this.screenHeight - 4 - 22;
		this.boxStep = 3;
		this.fadingOut = false;
		this.firstVisibleRow = 0;
		this.stageIndex = 0;
		this.menuFrames = 0;
		// Each value starts equal to its target, so nothing animates when the screen opens.
		this.animTargetA = 706;
		this.animValueA = 706;
		this.animTargetB = -305;
		this.animValueB = -305;
		this.animTargetC = 754;
		this.animValueC = 754;
		this.animTargetD = 30;
		this.animValueD = 30;
		this.animTargetE = 134;
		this.animValueE = 134;
		this.charWidth = 15;
		// This leaves a 15-pixel margin on each side. A 240-pixel-wide screen gives boxWidth 210
		// and boxLeft 15.
		this.boxWidth = this.screenWidth - this.charWidth * 2;
		// A 320-pixel-high screen gives 200, which makes charSpacing 10.
		this.boxHeight = this.screenHeight / 2 + 40;
		this.footerHeight = 18;
		this.textBaseY = 50;
		this.boxLeft = this.screenWidth / 2 - this.boxWidth / 2;
		this.charSpacing = this.boxHeight / 20;
		this.createBackBuffer();
		// This is assigned after createBackBuffer, so the static reference follows whatever
		// graphics that call leaves.
		screenGraphics = this.graphics;
		this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
		this.levelIndex = this.player.currentIndex;
		this.scheduleSelection(this.levelIndex);
		this.hitCount = this.boostTimer = this.bonusCount4 = 0;
	}

	/**
	 * Returns the play fields to a fresh start and replaces the effect Vehicles with new ones.
	 * player2 must already exist, since its crashed flag is cleared here.
	 */
	private void resetState() {
		this.camX = 0;
		this.camY = 0;
		this.camZ = 0;
		this.bonusCount2 = 0;
		this.cameraRoll = 0;
		this.bodyVertices = null;
		this.frameSetOne = null;
		this.edgeIndices = null;
		this.baseFrame = 0;
		this.headVertexCount = 0;
		this.dirX = 0;
		this.baseSpeed = 0;
		this.bonusCount5 = 0;
		this.hitFlags = 0;
		this.actionCount = 1;
		this.sectorMap = new Vehicle(false, false);
		this.sectorCursor = new Vehicle();
		this.effects = new Vehicle();
		this.bullets = null;
		this.particles = null;
		this.waveCount = this.waveIndex = 0;
		this.cameraX = 0;
		this.elapsedTime3 = 0;
		this.attackStep = 0;
		this.groupCount = this.endIndex = this.groupOffset = 0;
		this.routeIndex = this.lastInput = 0;
		this.collisionMask = this.deathTimer = 0;
		this.lifeCount = this.lives = 0;
		this.combo = 0;
		this.choiceIndex2 = 0;
		this.iconId = -1;
		this.isLocked = false;
		this.previousState = 1;
		this.textOffset = 0;
		this.overlayVisible = true;
		this.pendingFlags2 = -1;
		this.doneFlags = 0;
		this.currentText = null;
		this.player2.crashed = false;
		this.fadeLevel = 0;
		this.bossTriggered = false;
	}

	/**
	 * Only the first call after initialization frees anything; later calls only set running2.
	 */
	public final synchronized void shutdown() {
		this.loaded = true;
		if (this.running) {
			this.releaseFromFlags();
			this.releaseMeshes();
			this.font.releaseFont();
			this.cameraPosition = null;
			this.cameraLook = null;
			this.boneIds2 = null;
			this.partCounts = null;
			this.partFrames = null;
			this.tileIds = null;
			this.animCounts = null;
			this.animFrames = null;
			this.frameCounts = null;
			this.frameIndices = null;
			this.frameTimes = null;
			this.frameIds = null;
			this.frameOffsets = null;
			this.frameFlags = null;
			this.rootTransform = null;
			this.matrixValues = null;
			// gc runs between release batches so memory can be reclaimed in steps.
			System.gc();
			this.player = null;
			this.collisionChecker = null;
			this.player2 = null;
			this.cameraTransform = null;
			this.clearScene();
			this.releaseSprite(616);
			this.strings = null;
			System.gc();
			this.cameraTrackData = null;
			this.running = false;
		}

		System.currentTimeMillis();
	}

	private int loadMeshData() {
		if (sceneFile(this.animStep) != null) {
			short[] data;
			try {
				// If the resource is absent, the stream wraps null and the first call on it
				// throws, which the catch turns into -1.
				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + sceneFile(this.animStep)));
				// The byte count is halved, so an odd trailing byte is never read.
				int count = stream.available() >> 1;
				data = new short[count];
				// little-endian 16-bit values
				for (int k = 0; k < count; k++) {
					data[k] = (short) ((short) stream.readUnsignedByte() | (short) stream.readUnsignedByte() << 8);
				}
				stream.close();
			} catch (Exception e) {
				return -1;
			}

			// the header holds the mesh count at [1] and the bone count at [2]
			int pos = 0 + 1 + 1 + 1;
			// The old tables are dropped before gc so their memory can be reclaimed before the new
			// ones are allocated.
			this.boneIds2 = null;
			this.partCounts = null;
			this.partFrames = null;
			this.tileIds = null;
			this.animCounts = null;
			this.animFrames = null;
			System.gc();
			// Counts are signed shorts, so a stored value above 0x7FFF reads as negative and makes
			// the allocation throw. Data too short for its counts throws on indexing. Both happen
			// outside the try and reach the caller.
			this.meshCount = data[1];
			this.partCounts = new short[3];
			this.boneCount = data[2];
			this.boneIds2 = new short[this.boneCount];
			for (int k = 0; k < this.boneCount; k++) {
				this.boneIds2[k] = data[pos++];
			}

			// Each of the three parts is a count followed by that many records of four shorts. For
			// example, two bone ids and part counts 1, 0, 0 move pos to 3 + 2 + 5 + 1 + 1 = 12.
			this.partFrames = new short[3][][];
			for (int part = 0; part < 3; part++) {
				this.partCounts[part] = data[pos++];
				this.partFrames[part] = new short[this.partCounts[part]][4];
				for (int k = 0; k < this.partCounts[part]; k++) {
					for (int m = 0; m < 4; m++) {
						this.partFrames[part][k][m] = data[pos++];
					}
				}
			}

			// laneCount and tileTotal both come before the tile ids. Each lane then has four sets
			// laid out like the parts.
			this.laneCount = data[pos++];
			this.tileTotal = data[pos++];
			this.animCounts = new short[this.laneCount][4];
			this.tileIds = new short[this.tileTotal];
			for (int k = 0; k < this.tileTotal; k++) {
				this.tileIds[k] = data[pos++];
			}

			this.animFrames = new short[this.laneCount][4][][];
			for (int lane = 0; lane < this.laneCount; lane++) {
				for (int set = 0; set < 4; set++) {
					this.animCounts[lane][set] = data[pos++];
					this.animFrames[lane][set] = new short[this.animCounts[lane][set]][4];
					for (int k = 0; k < this.animCounts[lane][set]; k++) {
						for (int m = 0; m < 4; m++) {
							this.animFrames[lane][set][k][m] = data[pos++];
						}
					}
				}
			}

			System.gc();
			// Returns the number of shorts consumed. It returns -1 when there is no scene file or
			// the read failed.
			return pos;
		}

		return -1;
	}

	/**
	 * lines must hold at least maxLines entries, and all of them are cleared first. Returns the
	 * number of '\n' characters seen, capped at maxLines. For example, "a\nb\n" gives 2, with
	 * lines[0] = "a", lines[1] = "b" and lines[2] = "". On failure it returns the index of the
	 * line being filled.
	 */
	private int loadStrings(String[] lines, String fileName, int maxLines) {
		int lastLine = 0;
		boolean done = false;

		for (int k = 0; k < maxLines; ++k) {
			lines[k] = null;
		}

		Throwable error;
		try {
			int line = 0;
			boolean reading = true;
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + fileName));
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

			while (!done) {
				lastLine = line;
				if (lines[line] == null) {
					lines[line] = "";
				}

				if (!reading) {
					String text;
					switch (this.bgIndex) {
						case 0:
							text = "English!";
							break;
						case 1:
							text = "French!";
							break;
						case 2:
							text = "Italian!";
							break;
						case 3:
							text = "German!";
							break;
						case 4:
							text = "Spanish!";
							break;
						default:
							text = "Random!";
					}

					lines[line] = text;
					++line;
				} else {
					int read = reader.read();
					char ch = (char) read;
					if (read <= -1) {
						reading = false;
						done = true;
					} else if (ch != '\n' && ch != '\r') {
						// '\r' is dropped and every other character goes through charIndex, so
						// LF and CRLF files give the same lines.
						lines[line] = lines[line] + (char) this.charIndex(read);
					} else if (ch == '\n' && ++line < maxLines) {
						lines[line] = "";
					}
				}

				if (line >= maxLines) {
					done = true;
				}
			}

			lastLine = line;
			reader.close();
			return line;
		} catch (Exception e) {
			error = e;
			e.printStackTrace();
		} catch (Error e) {
			error = e;
		}

		failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_utils.hpp", 518, error.toString());
		return lastLine;
	}
}
