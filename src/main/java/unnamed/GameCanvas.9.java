package unnamed;

import com.iplay.ff43d.FF43D;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {

	public int[][] frameTable;

	public int[][] itemIds;

	public int[] backgroundIds;

	public int[] altBackgroundIds;

	public int[] portraitIds;

	public int[] cornerIcons;

	public int[] glowMeshIds;

	public int[] shadowMeshIds;

	public int[] iconMeshIds;

	private static FF43D midlet;

	public static boolean initialized2;

	public int stage;

	public int menuIndex;

	public int slotCount;

	public int flags;

	public int elapsedTime;

	public boolean timerRunning;

	public boolean gameStarted;

	public boolean canEnterCode;

	public Vehicle font;

	public int lastKey;

	public Mesh[] meshes;

	public Transform[] transforms;

	public Transform worldTransform;

	public Mesh mesh;

	public CompositingMode alphaWriteMode;

	public int[] cameraTrackData;

	public byte[][] tileData;

	public Image[] images2;

	public long startTime3;

	public int screenWidth;

	public int screenHeight;

	public boolean loaded;

	public int clipY;

	public int clipWidth;

	public int clipHeight;

	public boolean finished3;

	public int[] checkpointTimes;

	public int finishTime;

	public int pendingFlags;

	public Graphics3D graphics3D;

	public short[] sineTable;

	public int[] curveTable;

	public int controlMode;

	public byte moveDirection;

	public short cursorItem;

	public int combo;

	public int bgIndex;

	public int countdown;

	public short[] bodyVertices;

	public short[] frameSetOne;

	public short[] edgeIndices;

	public Vehicle sectorMap;

	public Vehicle sectorCursor;

	public float cameraDistance;

	public Vehicle player;

	public Vehicle player2;

	public Vehicle collisionChecker;

	public Mesh groundMesh;

	public Mesh fogMesh;

	public Vehicle effects;

	public int bonusCount3;

	public int baseFrame;

	public int headVertexCount;

	public int animFrame3;

	public int dirX;

	public int baseSpeed;

	public int bonusCount5;

	public int hitFlags;

	public int tickCount;

	public int[] offsets;

	public int[] digitImages;

	public int anchorTime;

	public boolean busy;

	public Vehicle[] actors;

	public Vehicle[] decorations;

	public Vehicle[] bystanders;

	public int[] rangeTable;

	public short[] pointPositions;

	public short[] edgeFrom;

	public short[] edgeTo;

	public int[] vehicleTypes;

	public String text;

	public int introTimer;

	public int language;

	public String[] strings;

	public Vehicle titleItem;

	public int color;

	public boolean confirmPending;

	public int stageIndex;

	public int bgColor;

	public int grayColor;

	public Vehicle activeMenu;

	public Vehicle audio;

	public String[] menuItems;

	public int[] menuValues;

	public byte actionState;

	public boolean fadingOut;

	public int fadeAccum;

	public boolean garageLoaded;

	public int requiredCount;

	public int boxStep;

	public int loopState;

	public int itemColor;

	public Mesh[] garageMeshes;

	public boolean finished2;

	public final Mesh[] loadMeshes(String name, int mode) {

		String path = "/" + name;

		int attempts = 0;

		boolean done = false;

		Object3D[] objects = null;

		// retry the load, giving up after the fourth failure; that failure goes on unchecked, as in
		// loadAsset
		do {

			attempts++;

			try {

				objects = Loader.load(path);

				done = true;

			} catch (Exception e) {

				if (attempts > 3) {
					throw Vehicle.rethrow(e);
				}

			}

		} while (!done);

		// The meshes are counted first so the result array has exactly one slot per Mesh, in load
		// order. Non-mesh objects are skipped.
		int meshCount = 0;

		for (int i = 0; i < objects.length; i++) {

			if (objects[i] instanceof Mesh) {
				meshCount++;
			}

		}

		int next = 0;

		Mesh[] result = new Mesh[meshCount];

		for (int i = 0; i < objects.length; i++) {

			if (objects[i] instanceof Mesh) {

				result[next] = (Mesh) objects[i];

				next++;

			}

		}

		// Mode 3 also keeps a copy in the meshes field and leaves lastKey equal to the mesh count.
		if (mode == 3) {

			int k = 0;

			int length = result.length;

			meshes = new Mesh[length];

			lastKey = 0;

			for (; k < length; k++) {

				meshes[lastKey] = result[k];

				lastKey++;

			}

		}

		return result;
	}

	private void loadMenuItems(String source, boolean fading) {

		boxStep = 3;

		itemColor = grayColor;

		color = bgColor;

		System.gc();

		this.menuItems = new String[128];

		menuValues = new int[128];

		slotCount = loadStrings(this.menuItems, source, 128);

		requiredCount = 1;

		int controlFlag = 0;

		int i = 0;

		while (i >= 0 && i < slotCount) {

			// A 0x500 heading flag lasts for one line only. It is cleared before the next line is
			// processed, while 0x100 from "\c" carries on until a "\l" line clears it.
			if ((controlFlag & 0x500) == 0x500) {
				controlFlag &= ~0x500;
			}

			if (menuItems[i].length() >= 2 && menuItems[i].charAt(0) == '\\') {

				boolean erasePhase = true;

				switch (menuItems[i].charAt(1)) {

					case 'a':
						menuItems[i] = "" + midlet.getAppProperty("MIDlet-Name");
						erasePhase = false;
						break;

					case 'c':
						controlFlag = 0x100;
						break;

					case 'l':
						controlFlag &= ~0x100;
						break;

					case 'h':
						controlFlag = 0x500;
						break;

					case 'n':
						menuItems[i] = "v" + midlet.getAppProperty("MIDlet-Version");
						erasePhase = false;
						break;

					case 'v':
						menuItems[i] = "" + midlet.getAppProperty("MIDlet-Vendor");
						erasePhase = false;
						break;
				}

				// The "\c", "\l" and "\h" markers only set flags, so their two-character prefix is
				// stripped. "\a", "\n" and "\v" replace the whole line with a MIDlet property
				// instead.
				if (erasePhase) {
					menuItems[i] = menuItems[i].substring(2);
				}

			}

			// Each menuValues entry keeps the style flags above bit 7 and the line count in the
			// low byte. The old count is masked off here before the new one is merged in.
			int calculationFlag = controlFlag & ~0xff;
			int height = font.countWrappedLines(this.menuItems[i], 0, this.menuItems[i].length(), screenWidth - 8, 0, 1, 0);

			// An empty or unwrappable line still takes one row, so totalHeight and the row layout
			// never see a zero-height entry.
			if (height < 1) {
				height = 1;
			}

			// The line count must stay below 255 so it fits the low byte without corrupting the
			// flag bits.
			checkAssert(height < 255, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 3937);

			requiredCount += height;

			controlFlag = calculationFlag | height;

			menuValues[i] = controlFlag;

			i++;
		}

		fadingOut = fading;

		confirmPending = false;

		actionState = 1;

		fadeAccum = 0;

		menuIndex = 0;
	}

	private void drawMenuAt(int panel) {

		font.setColor(0xffffff);

		switch (panel) {

			case 0:
				font.drawString(this.strings[75], 0, this.strings[75].length(), screenWidth >> 1, 0, 1);
				break;

			case 1:
				font.drawString(this.strings[76], 0, this.strings[76].length(), screenWidth >> 1, 0, 1);
				break;

			case 2:
				font.drawString(this.strings[77], 0, this.strings[77].length(), screenWidth >> 1, 0, 1);
				break;

			case 3:
				font.drawString(this.strings[78], 0, this.strings[78].length(), screenWidth >> 1, 0, 1);
				break;

		}

		int centerY = 15;

		// This toggles every 512 time units, bobbing the side arrows by one pixel.
		if ((elapsedTime >> 9 & 1) == 1) {
			centerY--;
		}

		if (actionState == 0) {

			// The sprite's height is in the low 16 bits of its track entry. It is centred in a
			// 26-pixel band, so a height of 10 gives an offset of 8.
			int frameX = 0 + (26 - (short) ((this.cameraTrackData[531] & 0xffff) >> 0) >> 1);

			drawSprite(530, centerY - 9 - 0, frameX + 2);

			drawSprite(526, screenWidth - centerY - 9 - 0, frameX + 2);

		}

		int playerIndex = player.frameIndex;

		if (panel < playerIndex || player.enabled)
		{

			updateTimeText(player.lapSplits[panel]);

			int startY = 0 + 30;

			int i = 0;

			int message = -1;

			// Ten rows are drawn. Rows 3 and 5 are 10-pixel spacers, and row 4 is a label with an
			// empty value. Rows 6 to 9 take their label from itemIds and their value from
			// colorTable.
			for (; i < 10; i++) {

				switch (i) {

					case 0:

						message = 45;

						break;

					case 1:

						message = 44;

						updateTimeText(player.screenCoords[panel]);

						break;

					case 2:

						message = 46;

						updateTimeText(player.bestTimes[panel]);

						break;

					case 3:

						message = -1;

						break;

					case 4:

						message = 43;

						text = "";

						break;

					case 5:

						message = -1;

						break;

					case 6:

					case 7:

					case 8:

					case 9:

						message = itemIds[panel][i - 6];

						updateTimeText(player.colorTable[panel][i - 6]);

						break;

				}

				if (message != -1) {

					int firstTextWidth = 0;

					if (!text.equals("")) {
						firstTextWidth = font.measureText(text, 0, text.length());
					}

					// The label wraps inside the width left after the right-aligned value. Each
					// extra wrapped line pushes the value and the following rows down by 20
					// pixels.
					font.drawWrapped(this.strings[message], 0, this.strings[message].length(), screenWidth - firstTextWidth, 0, startY, 0, 1, 0, 1);

					int IDLength = font.countWrappedLines(this.strings[message], 0, this.strings[message].length(), screenWidth - firstTextWidth, 0, 1, 0);

					if (IDLength != 1) {
						startY = startY + 20 * (IDLength - 1);
					}

					font.drawString(text, 0, text.length(), screenWidth - 1, startY, 2);

					startY = startY + 20;

				} else //換行のみ
				{
					startY = startY + 10;
				}

			}

		} else //タイム無し
		{

			// Width is in the high 16 bits and height in the low 16 bits. Both are halved to
			// centre sprite 502 horizontally, 50 pixels above the screen centre.
			int halfWidth = (short) ((this.cameraTrackData[503] & ~0xffff) >> 16) >> 1;

			int halfHeight = (short) ((this.cameraTrackData[503] & 0xffff) >> 0) >> 1;

			drawSprite(502, (screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight - 50);

			finished2 = true;

		}

	}

	private void drawLoading() {

		setClipRect(0, 0, screenWidth, screenHeight);

		fillRect(0, 0, screenWidth, screenHeight, 0);

		font.setColorComponents(255, 255, 255);

		// On a 240x320 screen this gives a 192x12 bar at (24, 288) with a 187x6 fill at (26, 291).
		// The caption then sits at y 258.
		int barHeight = (int) (screenHeight * 0.04F);

		int barWidth = (int) (screenWidth * 0.8F);

		int barTop = (int) (screenHeight - screenHeight * 0.1F);

		int barLeft = (int) (screenWidth * 0.1F);

		int innerHeight = (int) (screenHeight * 0.02F);

		int innerTop = barTop + (barHeight - innerHeight) / 2;

		int innerWidth = (int) (screenWidth * 0.78F);

		int innerLeft = barLeft + (barWidth - innerWidth) / 2;

		int textY = barTop - 30;

		if (countdown < 15) {
			font.drawString(strings[32], 0, strings[32].length(), screenWidth >> 1, textY, 1);
		}

		if (!player2.simpleObjects && (!player2.reverseDirection || player2.handling == -1)) {

			int playerType = player2.levelType / 2;

			int i = player2.variant;

			if (i < 4) {

				textY -= 20;

				int id = itemIds[playerType][i];

				font.drawString(strings[id], 0, strings[id].length(), screenWidth >> 1, textY, 1);

			}

		}

		if (countdown < 15) {

			fillRect(barLeft, barTop, barWidth, barHeight, 16777215);

			int progressWidth = countdown;

			if (countdown < 15) {
				// A countdown value from 0 to 14 scales the red fill linearly. At 14 the fill is
				// 14/15 of innerWidth.
				progressWidth = progressWidth * innerWidth / 15;
			}

			fillRect(innerLeft, innerTop, progressWidth, innerHeight, 16711680);

		} else {

			drawStatusBar();

			drawTextAt(390, 0);

		}

		// A negative countdown moves one step toward zero on each HUD draw.
		if (countdown < 0) {
			countdown++;
		}

		// Nothing below is drawn while player2 is visible, or in the altitude-2, alpha -2 state.
		if (player2.visible || (player2.timer == 2 && player2.handling == -2)) {

			return;
		}

		// For a screen height of 320 this places the info text at y 31. Cases 6 and 7 replace it
		// with their own row.
		int infoTop = ((screenHeight >> 2) + 10 >> 1) - 14;

		switch (player2.frameIndex) {

			case 1:
				font.drawWrapped(strings[59], 0, strings[59].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
				break;

			case 2:
				font.drawWrapped(strings[60], 0, strings[60].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
				break;

			case 3:
				font.drawWrapped(strings[62], 0, strings[62].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
				break;

			case 5:
				drawLabelValue(textY - 40);
				font.drawWrapped(strings[57], 0, strings[57].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
				break;

			case 6:
				drawLabelValue(textY - 40);
				infoTop = 10;
				font.drawWrapped(strings[58], 0, strings[58].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
				break;

			case 7:
				drawLabelValue(textY - 40);
				infoTop = (screenHeight >> 2) + 10 - 14;
				font.drawWrapped(strings[55], 0, strings[55].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
				break;

			case 16:
				drawLabelValue(textY - 40);
				font.drawWrapped(strings[56], 0, strings[56].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
				break;

			default:

				if (!player2.dirtyFlag && player2.frameIndex != 0) {
					font.drawWrapped(strings[64], 0, strings[64].length(), screenWidth - 16, screenWidth >> 1, 6, 1, 0, -1, -1);
				} else {
					font.drawWrapped(strings[33], 0, strings[33].length(), screenWidth - 16, screenWidth >> 1, 6, 1, 0, -1, -1);
				}

				break;

		}

	}

	private void selectFrames() {

		// All ten slots start at -1, and the four actors are marked dirty, so stale choices from
		// the previous frame never survive.
		for (int i = 0; i < 10; i++) {
			vehicleTypes[i] = -1;
		}

		for (int i = 0; i < 4; i++) {
			actors[i].dirtyFlag = true;
		}

		vehicleTypes[0] = player.currentIndex;

		if (!player2.visible) {

			if (player2.reverseDirection && player2.handling != -1) {

				switch (stageIndex) {

					case 0: {

						switch (player2.handling) {

							case 0: {

								vehicleTypes[1] = 2816;
								vehicleTypes[2] = 3073;

							}
							break;

							case 2: {

								vehicleTypes[1] = 3329;

							}
							break;

						}

						if (player2.simpleObjects && collisionChecker.count == player.frameIndex) {

							vehicleTypes[0] = 1;

						}

					}
					break;

					case 1: {

						switch (player2.handling) {

							case 1: {

								vehicleTypes[1] = 3586;

							}
							break;

							case 2: {

								vehicleTypes[1] = 3842;

							}
							break;

							case 4: {

								vehicleTypes[1] = 6;
								vehicleTypes[2] = 6;

							}
							break;

							case 5: {

								vehicleTypes[0] = 1281;
								vehicleTypes[1] = 6;

							}
							break;

							case 6: {

								vehicleTypes[0] = 1281;

							}
							break;

						}

						if (player2.simpleObjects) {

							vehicleTypes[0] = 1281;
							vehicleTypes[1] = 5;
							vehicleTypes[2] = -1;
							vehicleTypes[3] = -1;

						}

					}
					break;

					case 2: {

						switch (player2.handling) {

							case 1: {

								vehicleTypes[1] = 6;

							}
							break;

							case 5: {

								vehicleTypes[0] = 1281;

							}
							// Case 5 falls through on purpose, so it sets both the lead entry and
							// entry 1.
							case 4: 
							case 7: {

								vehicleTypes[1] = 3843;

							}
							break;

						}

						if (player2.simpleObjects && collisionChecker.count == player.frameIndex) {

							vehicleTypes[0] = 3;

						}

					}
					break;

					case 3: {

						switch (player2.handling) {

							case 1: {

								vehicleTypes[1] = 3841;

							}
							break;

							case 2: {

								vehicleTypes[1] = 4101;

							}
							break;

							case 4: {

								vehicleTypes[1] = 4357;
								vehicleTypes[2] = 4609;
								vehicleTypes[3] = 4864;

							}
							break;

						}

						if (player2.simpleObjects) {

							vehicleTypes[0] = 6;
							vehicleTypes[1] = 3;

						}

					}
					break;

				}

			}

		} else {

			switch (player2.handling) {

				case 1: {

					vehicleTypes[0] = 768;

				}
				break;

				case -2: 
				case 0: {

					vehicleTypes[0] = 1026;
					vehicleTypes[1] = 768;

				}
				break;

			}

		}

		// Mode 6 overrides whatever the stage switch chose for the first two entries.
		if (player2.frameIndex == 6) {

			vehicleTypes[0] = 6;
			vehicleTypes[1] = 2562;

		}

		if (vehicleTypes[0] == -1) {

			vehicleTypes[0] = player.currentIndex;

		}

		// Only values up to 255 are used as a boneTable index. Larger packed values skip the bone
		// transform.
		if (vehicleTypes[0] <= 255) {
			actors[0].leader.setAppearanceColors(player.boneTable[vehicleTypes[0]]);
		}

	}

	private void releaseStageSprites() {

		releaseSprite(364);

		for (int i = 0; i < 9; i++) {
			releaseSprite(iconMeshIds[i]);
		}

		// The sprites chosen by index here follow the language. The game teardown in
		// releaseFromFlags picks the same tables by bgIndex.
		releaseSprite(portraitIds[language]);

		releaseSprite(backgroundIds[language]);

		releaseSprite(altBackgroundIds[language]);

		releaseSprite(360);

		releaseSprite(356);

		releaseSprite(352);

		releaseSprite(348);

		releaseSprite(344);

		releaseSprite(340);

		releaseSprite(336);

		releaseSprite(332);

		releaseSprite(328);

		releaseSprite(324);

		digitImages = null;

		releaseSprite(376);

		releaseSprite(372);

		releaseSprite(320);

		releaseSprite(316);

		releaseSprite(280);

		releaseSprite(276);

		releaseSprite(glowMeshIds[language]);

		releaseSprite(shadowMeshIds[language]);

		releaseSprite(272);

		releaseSprite(368);

		System.gc();

	}

	private void releaseFromFlags() {

		gameStarted = false;

		canEnterCode = false;

		// Only the first matching flag runs, checked as game, then garage, then menu. An exception
		// or Error is reported rather than thrown, but the rest of that branch is skipped. The two
		// flags above are cleared even when this happens.
		try {

			if ((flags & 8192) != 0) { //game

				finishTime = -1;

				returnToMenu();

				destroy();

				releaseSprite(364);

				for (int i = 0; i < 9; i++) {
					releaseSprite(iconMeshIds[i]);
				}

				for (int i = 0; i < 3; i++) {
					releaseSprite(frameTable[bgIndex][i]);
				}

				releaseSprite(portraitIds[bgIndex]);

				releaseSprite(backgroundIds[bgIndex]);

				releaseSprite(altBackgroundIds[bgIndex]);

				releaseSprite(360);

				releaseSprite(356);

				releaseSprite(352);

				releaseSprite(348);

				releaseSprite(344);

				releaseSprite(340);

				releaseSprite(336);

				releaseSprite(332);

				releaseSprite(328);

				releaseSprite(324);

				digitImages = null;

				releaseSprite(376);

				releaseSprite(372);

				releaseSprite(320);

				releaseSprite(316);

				releaseSprite(280);

				releaseSprite(276);

				releaseSprite(308);

				releaseSprite(304);

				releaseSprite(296);

				releaseSprite(292);

				releaseSprite(288);

				releaseSprite(284);

				releaseSprite(300);

				releaseSprite(420);

				releaseSprite(cornerIcons[bgIndex]);

				releaseSprite(glowMeshIds[bgIndex]);

				releaseSprite(shadowMeshIds[bgIndex]);

				releaseSprite(272);

				releaseSprite(368);

				clearScene();

				releaseSprite(player2.resourceId);

				clearMessage();

				if (rangeTable != null) {

					rangeTable = null;

					rangeTable = null;

				}

				if (pointPositions != null) {

					pointPositions = null;

					pointPositions = null;

				}

				if (edgeFrom != null) {

					edgeFrom = null;

					edgeFrom = null;

				}

				if (edgeTo != null) {

					edgeTo = null;

					edgeTo = null;

				}

				releaseBuffers();

				flushPendingCommands();

				tickCount = 0;

				if (offsets != null) {

					offsets = null;

					offsets = null;

				}

				for (int i = 0; i < 4; i++) {

					if (actors != null) {

						if (actors[i] != null) {

							actors[i].release();

						}

					}

				}

				// Decorations 1 and 2 drop their leader before all three are released. Decoration
				// 0 keeps its own.
				for (int i = 1; i < 3; i++) {

					if (decorations != null) {

						if (decorations[i] != null) {
							decorations[i].leader = null;
						}

					}

				}

				for (int i = 0; i < 3; i++) {

					if (decorations != null) {

						if (decorations[i] != null) {

							decorations[i].release();

						}

					}

				}

				for (int i = 0; i < 3; i++) {

					if (bystanders != null) {

						if (bystanders[i] != null) {

							bystanders[i].release();

						}

					}

				}

				if (bodyVertices != null) {
					bodyVertices = null;
				}

				if (frameSetOne != null) {
					frameSetOne = null;
				}

				if (edgeIndices != null) {
					edgeIndices = null;
				}

				if (player2.extraModel != -1) {

					releaseSprite(player2.extraModel);

				}

				baseFrame = 0;

				headVertexCount = 0;

				dirX = 0;

				baseSpeed = 0;

				bonusCount5 = 0;

				hitFlags = 0;

				sectorMap.clearNearby();

				sectorCursor = null;

				effects = null;

				sineTable = null;

				curveTable = null;

				releaseMeshes();

			} else if ((flags & 4096) != 0) { //garage

				activeMenu = null;

				releaseSprite(542);

				releaseSprite(522);

				releaseSprite(530);

				releaseSprite(526);

				releaseSprite(502);

				destroy();

				garageLoaded = false;

				clearScene();

				timerRunning = true;

				loopState = 2;

				garageMeshes = null;

				audio = null;

				audio = null;

				System.gc();

				releaseMeshes();

				return;

			} else if ((flags & 16384) != 0) { //menu

				freeMenuResources();

			}

		} catch (Exception ex) {

			ex.printStackTrace();

			failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 252, ex.toString());

		} catch (Error err) {

			failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 252, err.toString());

		}

	}

	private void initFromFlags() {

		try {

			if ((flags & 8192) != 0) {

				init3D();
				createBackBuffer();
				anchorTime = 0;
				updatePlayState();
				actors = new Vehicle[4];
				decorations = new Vehicle[3];
				bystanders = new Vehicle[3];
				busy = false;

				resetState();

				int streamId = readPacked(666);

				// The byte size sits in the high 16 bits of the track entry and is cast to short.
				// Halving it gives the number of 16-bit values, so an odd size drops its last
				// byte.
				int size = (short) ((cameraTrackData[667] & ~0xffff) >> 16);

				sineTable = new short[size >> 1];

				for (int i = 0; i < (size >> 1); i++) {

					// Java evaluates the left operand first, so the first byte read is the low
					// byte: bytes 0x34 then 0x12 give 0x1234. The result is cast to short, so
					// values above 0x7FFF come out negative.
					short s = (short) (readChar(streamId) | (readChar(streamId) << 8));

					sineTable[i] = s;

				}

				releaseAsset(666);

				streamId = readPacked(660);

				// Same packing as the index block, but the size is divided by 4 because each entry
				// is a 32-bit int.
				size = (short) ((cameraTrackData[661] & ~0xffff) >> 16);

				curveTable = new int[size >> 2];

				for (int i = 0; i < (size >> 2); i++) {

					// Four bytes, least significant first. The same left-to-right evaluation order
					// sets the byte order, so the reads must not be reordered or split into
					// separate statements.
					int l = readChar(streamId) | (readChar(streamId) << 8) | (readChar(streamId) << 16) | (readChar(streamId) << 24);

					curveTable[i] = l;

				}

				releaseAsset(660);

				controlMode = 2;

				enterState(2);

			} else if ((flags & 4096) != 0) {

				init3D();

				switchLoopState();

			} else {

				if ((flags & 0x4000) != 0) { //menu

					loadSound(642);

					clearScene();

					// A stage of -99 survives returning to the menu. Any other stage resets to 0.
					if (stage != -99) {
						stage = 0;
					}

					introTimer = 1;
				}

			}

			// This point is reached only if setup did not throw. After a failure, gameStarted
			// stays as it was.
			gameStarted = true;

			canEnterCode = false;

		} catch (Exception ex) {

			ex.printStackTrace();

			failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 214, ex.toString());

		} catch (Error err) {

			failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 214, err.toString());

		}

	}

}
