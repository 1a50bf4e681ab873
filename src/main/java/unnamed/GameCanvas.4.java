package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {

	public int blinkStep;
	public boolean fullSizeModels;
	public int textOffset;
	public boolean needsReload;
	public Vehicle[] actors;
	public int edgeCount2;
	public short[] boneIds;
	public int[] boneWeights;
	public String text;
	public String[] strings;
	public int color;
	public int levelIndex;
	public int stageIndex;
	public Vehicle activeMenu;
	public String[] menuItems;
	public int[] menuValues;
	public int menuBaseY;
	public int requiredCount;
	public int boxStep;
	public int itemColor;
	public boolean finished2;
	public int[] frameCounts;
	public int[] frameIndices;
	public int[] frameTimes;
	public int[][] itemCostTable;
	public int slotCount;
	public int elapsedTime;
	public Vehicle font;
	public long frameTime;
	public int lastKey;
	public Mesh[] meshes;
	public Transform[] transforms;
	public CompositingMode alphaWriteMode;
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
	public int clipHeight;
	public int cursorPos;
	public int[] checkpointTimes;
	public int finishTime;
	public int choiceIndex;
	public int scrollOffset;
	public int lastChoice;
	public Graphics3D graphics3D;
	public Transform cameraTransform2;
	public short[] sineTable;
	public int controlMode;
	public int attackStep;
	public int groupCount;
	public int endIndex;
	public Vehicle sectorMap;
	public int camX;
	public Vehicle player;
	public Vehicle player2;
	public int bonusCount2;

	/**
	 * cameraTrackData[i + 1] holds in its low 16 bits the index of a header word, whose low half
	 * is a reference count and high half a tileData slot. Only the first reference reads
	 * "/<slot>.dat", an int length followed by that many bytes.
	 */
	public final void loadAsset(int i) {
		try {
			short s = (short)((cameraTrackData[i + 1] & 0xFFFF) >> 0);
			int j = (short)((cameraTrackData[s + 0] & 0xFFFF) >> 0);
			checkAssert(j >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1663);
			j++;
			if(0 == j - 1) {
				short short_1 = (short)((cameraTrackData[s + 0] & 0xFFFF0000) >> 16);
				checkAssert(!(tileData[short_1] != null), "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1672);
				String s1 = (new StringBuffer()).append("/").append(Integer.toString(short_1)).append(".dat").toString();
				DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s1));
				tileData[short_1] = new byte[datainputstream.readInt()];
				datainputstream.readFully(tileData[short_1]);
				datainputstream.close();
			}
			// Writes back only the count half, keeping the slot number in the high half.
			cameraTrackData[s + 0] = cameraTrackData[s + 0] & 0xFFFF0000 | (j << 0);
		} catch(Throwable throwable) {
			throw Vehicle.rethrow(throwable);
		}
	}
	
	/**
	 * Must pair with an earlier loadAsset, since a zero count fails the assert. The slot's data is
	 * dropped only when the count returns to zero.
	 */
	public final void releaseAsset(int resIndex) {
		short s = (short)((cameraTrackData[resIndex + 1] & 0xFFFF) >> 0);
		int i = (short)((cameraTrackData[s + 0] & 0xFFFF) >> 0);
		checkAssert(i != 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1714);
		i--;
		if(i == 0) {
			short short_1 = (short)((cameraTrackData[s + 0] & 0xFFFF0000) >> 16);
			checkAssert(tileData[short_1] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1719);
			tileData[short_1] = null;
			System.gc();
		}
		cameraTrackData[s + 0] = cameraTrackData[s + 0] & 0xFFFF0000 | (i << 0);
	}
	
	public final void releaseSprites(int resIndex) {
		short s = (short)((cameraTrackData[resIndex + 1] & 0xFFFF) >> 0);
		short ss = (short)((cameraTrackData[s + 0] & 0xFFFF0000) >> 16);
		for(int i = 0; i < ss; i++) {
			int j = getPackedValue(s, i) + 1;
			releaseSprite((short)((cameraTrackData[j] & 0xFFFF) >> 0));
		}
	}

	public final void loadSprites(int resIndex) {
		short s = (short)((cameraTrackData[resIndex + 1] & 0xFFFF) >> 0);
		short ss = (short)((cameraTrackData[s + 0] & 0xFFFF0000) >> 16);
		for(int i = 0; i < ss; i++) {
			int j = getPackedValue(s, i) + 1;
			loadSprite((short)((cameraTrackData[j] & 0xFFFF) >> 0), false);
		}
	}

	private void loadTrack(int i) {
		int ptr = readPacked(i);
		short size = (short)((cameraTrackData[i + 1] & 0xFFFF0000) >> 16);
		short[] buffer = new short[size >> 1];
		for(int j = 0; j < size >> 1; j++) {
			buffer[j] = readShort(ptr);
		}

		sectorMap.load(buffer);
		sectorMap.timer = player2.tintColor;
		// Balances the loadAsset that readPacked made for this entry.
		releaseAsset(i);
	}
	
	private void fillSegments(short[] segments, int count, int readPtr) {
		for(int i = 0; i < count; i++) {
			int sOffset = i * 5;
			segments[sOffset + 0] = readShort(readPtr);
			segments[sOffset + 1] = (short) -readShort(readPtr);
			segments[sOffset + 2] = readShort(readPtr);
			segments[sOffset + 3] = -1;
			segments[sOffset + 4] = 0;
		}
	}

	private int averageSegmentLength(short[] segments, int count) {
		int total = 0;
		for(int i = 0; i < count; i++) {
			if(i + 1 < count) {
				int next = (i + 1) * 5;
				int dx = segments[i * 5 + 0] - segments[next + 0];
				int dy = segments[i * 5 + 1] - segments[next + 1];
				if(dx < 0) dx = -dx;
				if(dy < 0) dy = -dy;
				if(dx < dy) {
					int tmp = dx;
					dx = dy;
					dy = tmp;
				}
				// Approximates the Euclidean length from the larger and smaller delta in 1/1024
				// units. For dx 4, dy 3: 4028 + 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5.
				int dist = 1007 * dx + 441 * dy;
				if(dx < (dy << 4))
					dist -= 40 * dx;
				total += (dist + 512) >> 10;
			}
		}
		// Sums count - 1 gaps but divides by count. A count of zero throws ArithmeticException.
		return total / count;
	}

	private boolean interpolateTrack(int[] out, int time, short[][] segs, int segCount) {
		if(segCount <= 0) return false;

		if(time < 0) time = -time;
		// time is 16.16 fixed point; only its integer part selects the segment.
		int i = findKeyframe(segs, segCount, time >> 16);
		int j = i != segCount - 1 ? i + 1 : i;
		int k, l = -1, m = -1;
		// negative key times mark the control points of a curved segment
		if(segs[j][0] < 0) {
			int n = j + 1;
			if(segs[n][0] >= 0) {
				k = n;
				n = j;
			} else {
				k = n + 1;
			}
			m = n;
			checkAssert(segs[k][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 368);
			l = j;
		} else {
			k = j;
		}
		short s = segs[i][0];
		int i1 = segs[k][0];
		int j1;
		int k1;
		// Equal key times would divide by zero, so the end key's values are used as they are.
		if(s != i1) {
			int l1;
			if(l != -1) {
				for(int j2 = 0; j2 < 3; j2++) {
					frameCounts[j2] = segs[l][j2 + 1] - segs[i][j2 + 1];
					frameIndices[j2] = segs[k][j2 + 1] - segs[m][j2 + 1];
					frameTimes[j2] = segs[m][j2 + 1] - segs[l][j2 + 1];
				}

				// Gives the fraction through the segment in Q15, 0..32768. With key times 2 and 4
				// and time 3 << 16, this is (98304 - 65536) / 2 = 16384, one half.
				l1 = ((time >> 1) - (s << 15)) / (i1 - s);
				int k2 = sinInterpolated(l1 >> 1) << 1;
				int i3 = 32768 - (cosInterpolated(l1 >> 1) << 1);
				j1 = (32768 - (cosInterpolated(l1) << 1)) >> 1;
				out[0] = segs[i][1] + ((k2 * frameCounts[0]) >> 15) + ((i3 * frameIndices[0]) >> 15) + ((j1 * frameTimes[0]) >> 15);
				out[1] = segs[i][2] + ((k2 * frameCounts[1]) >> 15) + ((i3 * frameIndices[1]) >> 15) + ((j1 * frameTimes[1]) >> 15);
				k1 = segs[i][3] + ((k2 * frameCounts[2]) >> 15) + ((i3 * frameIndices[2]) >> 15) + ((j1 * frameTimes[2]) >> 15);
			} else {
				l1 = ((time >> 1) - (s << 15)) / (i1 - s);
				out[0] = segs[i][1] + ((l1 * (segs[k][1] - segs[i][1])) >> 15);
				out[1] = segs[i][2] + ((l1 * (segs[k][2] - segs[i][2])) >> 15);
				k1 = segs[i][3] + ((l1 * (segs[k][3] - segs[i][3])) >> 15);
			}
		} else {
			out[0] = segs[k][1];
			out[1] = segs[k][2];
			k1 = segs[k][3];
		}
		out[2] = k1;
		return true;
	}

	private boolean interpolateTrackSmooth(int[] out, int time, short[][] segs, int segCount) {
		if(segCount <= 0) return false;

		if(time < 0) time = -time;
		int i = findKeyframe(segs, segCount, time >> 16);
		int j = i != segCount - 1 ? i + 1 : i;
		int k = -1;
		int l = -1;
		// a negative key time holds the time of a single control point
		if(segs[j][0] < 0) {
			l = -segs[j][0];
			k = j + 1;
			checkAssert(segs[k][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 433);
			// From here k is the control point and j the end key.
			k = j;
			j = j + 1;
		}
		short short1 = segs[i][0];
		int k1 = segs[j][0];
		int l2;
		if(short1 != k1) {
			int l1;
			if(k != -1) {
				if((time >> 16) < l)
					l1 = (time - (short1 << 16)) / ((l - short1) << 3);
				else
					l1 = 0x2000 + (time - (l << 16)) / ((k1 - l) << 3);
				int i4 = (32768 - (cosInterpolated(l1) << 1)) << 1;
				int i5 = sinInterpolated(l1) << 1 << 1;
				out[0] = blendAngles(segs[i][1], segs[k][1], segs[j][1], i4, i5);
				out[1] = blendAngles(segs[i][2], segs[k][2], segs[j][2], i4, i5);
				l2 = blendAngles(segs[i][3], segs[k][3], segs[j][3], i4, i5);
			} else {
				// Fraction is 16-bit, 0..65536, unlike the Q15 value in interpolateTrack.
				l1 = (time - (short1 << 16)) / (k1 - short1);
				out[0] = interpolateAngle(segs[i][1], segs[j][1], l1);
				out[1] = interpolateAngle(segs[i][2], segs[j][2], l1);
				l2 = interpolateAngle(segs[i][3], segs[j][3], l1);
			}
		} else {
			out[0] = segs[j][1];
			out[1] = segs[j][2];
			l2 = segs[j][3];
		}
		out[2] = l2;
		return true;
	}

	private boolean intersectRay(int x, int y, float[] out) {
		int startX = actors[0].posX;
		int startY = actors[0].posZ;
		int fwdX = (37000 * sinInterpolated(actors[0].heading2 >> 8)) >> 14;
		int fwdY = (37000 * cosInterpolated(actors[0].heading2 >> 8)) >> 14;
		int angle = actors[0].heading2 + 0x400000;
		int sideX = (37000 * -sinInterpolated(angle >> 8)) >> 14;
		int sideY = (37000 * -cosInterpolated(angle >> 8)) >> 14;

		// walk the four edges of the box around the first actor
		float prevY = sideY + fwdY + startY;
		// Starts at the corner the last edge ends on, so the four edges close the box.
		float prevX = sideX + fwdX + startX;
		for(int i = 0; i < 4; i++) {
			float edgeX;
			int offY;

			if(i != 0) {
				if(i != 1) {
					if(i == 2) {
						edgeX = -sideX + fwdX + startX;
						offY = -sideY + fwdY;
					} else {
						edgeX = sideX + fwdX + startX;
						offY = sideY + fwdY;
					}
				} else {
					edgeX = -sideX - fwdX + startX;
					offY = -sideY - fwdY;
				}
			} else {
				edgeX = sideX - fwdX + startX;
				offY = sideY - fwdY;
			}
			float edgeY = offY + startY;

			float x2 = x;
			float y2 = y;
			float tmp1 = startX;
			float tmp = startY;

			float r = (prevY - edgeY) * (x2 - tmp1) - (prevX - edgeX) * (y2 - tmp);
			boolean b = false;
			// A zero determinant means the segment and edge are parallel; that edge is skipped.
			if(r != 0) {
				float r1 = 1.0F / r;
				float u = ((x2 - tmp1) * (tmp - edgeY) - (y2 - tmp) * (tmp1 - edgeX)) * r1;
				float t = ((prevX - edgeX) * (tmp - edgeY) - (prevY - edgeY) * (tmp1 - edgeX)) * r1;

				if(t >= 0 && t <= 1 && u >= 0 && u <= 1) {
					out[0] = tmp1 + t * (x2 - tmp1);
					out[1] = tmp + t * (y2 - tmp);
					b = true;
				}
			}

			if(b)
				return true;

			prevX = edgeX;
			prevY = edgeY;
		}

		// With no hit the target point itself is returned along with false.
		out[0] = x;
		out[1] = y;
		return false;
	}

	private void renderBone(int i) {
		short s = boneIds[i];
		if(transforms == null) {
			transforms = new Transform[edgeCount2];
		}

		// Transforms are built once and cached. Later changes to boneWeights or fullSizeModels do
		// not affect an index that is already cached.
		if(transforms[i] == null) {
			float x = (float)boneWeights[i * 4 + 0] * 0.00390625F;
			float y = (float)boneWeights[i * 4 + 1] * 0.00390625F;
			float z = (float)boneWeights[i * 4 + 2] * 0.00390625F;
			// 2.1457672e-05 is 360 / 2^24, so a full turn is 1 << 24, converted to the degrees
			// that Transform.postRotate takes.
			float r = (float)boneWeights[i * 4 + 3] * 2.1457672e-05F;
			transforms[i] = new Transform();
			transforms[i].setIdentity();
			transforms[i].postTranslate(x, y, z);
			transforms[i].postRotate(r, 0, 1, 0);

			if(!fullSizeModels)
				transforms[i].postScale(0.125F, 0.125F, 0.125F);
		}

		graphics3D.render(meshes[s], transforms[i]);
	}

	private void renderActors() {
		for(int i = 0; i < edgeCount2; i++) {
			short s = boneIds[i];
			int x = boneWeights[i * 4 + 0];
			int y = boneWeights[i * 4 + 1];
			int z = boneWeights[i * 4 + 2];
			int r = boneWeights[i * 4 + 3];
			// Positions repeat every textOffset units along x, once per lap of the first actor.
			int cx = x + textOffset * actors[0].bumpZ;
			if(Math.abs(cx - camX) >= 50000) continue;
			int dotx = cx - (camX + 15000);
			int dot = -sinInterpolated(bonusCount2 >> 8) * dotx;
			// Only objects on one side of the point 15000 ahead of the camera are drawn, except in
			// control mode 7, which draws all within range.
			if(dot > 0 || controlMode == 7) {
				// One shared transform is reset for each object, so nothing carries over between
				// objects.
				cameraTransform2.setIdentity();
				cameraTransform2.postTranslate(cx * 0.00390625F, y * 0.00390625F, z * 0.00390625F);
				cameraTransform2.postRotate(r * 2.1457672e-05F, 0, 1, 0);

				if(!fullSizeModels)
					cameraTransform2.postScale(0.125F, 0.125F, 0.125F);

				graphics3D.render(meshes[s], cameraTransform2);
			}
		}

	}

	private void drawProgressBars() {
		drawSprite(420, screenWidth - 19, 120);
		int laps = endIndex - groupCount;
		int total = laps * player2.kind;
		int mode = player2.frameIndex;
		int cooldown = player2.levelType;

		if(mode != 6 && cooldown != 7) {
			int current1 = actors[0].bumpX + laps * actors[0].bumpZ;
			if(current1 > total)
				current1 = total;
			// Scales progress into a 140-pixel bar whose bottom is at y 260. Half of total gives
			// 70, so y = 189. A total of zero throws ArithmeticException.
			int y1 = 260 - ((current1 << 16) / total * 140 >> 16) - 1;
			fillRect(screenWidth - 19 + 3, y1, 5, 3, 0x40FF40);
		} else {
			// Counts down so the first actor's blue marker is drawn last, on top of the others.
			for(int j = player2.stage; j >= 0; j--) {
				int current = actors[j].bumpX + laps * actors[j].bumpZ;
				if(current > total)
					current = total;
				int y = 260 - ((current << 16) / total * 140 >> 16);
				if(j == 0) {
					fillRect(screenWidth - 19 + 3, y - 1, 5, 3, 0x4040FF);
				} else {
					fillRect(screenWidth - 19 + 3, y - 1, 5, 3, 0xFF4040);
				}
			}
		}
	}

	private void drawSpeedDial() {
		needsReload = true;
		final int DIAL = 32;
		final int PAD = 8;
		final int xx = screenWidth - DIAL - PAD;
		final int xx2 = xx + DIAL / 2;

		final int y = screenHeight - DIAL - PAD - 22;
		final int yy = y + DIAL / 2;
		setClipRect(xx - 4, y - 4, 40, 40);
		if(player2.currentMaxSpeed > 100)
			player2.currentMaxSpeed = 100;

		// Maps 0..100 to 0..36 pixels in 8-bit fixed point. For 50: 12800 / 100 = 128, 128 * 36 =
		// 4608, and 4608 >> 8 = 18.
		int fill = ((player2.currentMaxSpeed << 8) / 100 * 36) >> 8;

		drawRect(xx - 4, y - 4, 40, 40, 0xFFFFFF);
		drawRect(xx - 3, y - 3, 38, 38, 0x00000000);
		drawRect(xx - 2, y - 2, 36, 36, 0x00000000);
		if(fill > 0) {
			int col = 0xFF;

			int xx1 = xx - 3;
			int xx3 = xx1 + DIAL + 5;
			int y1= y - 3;
			int yy1 = y1 + DIAL + 5;

			int height = 36;
			// Side bars grow upward from the bottom edge.
			int offset = 38 - fill;
			// A full bar makes the top edge blink, switching with bit 0x200 of elapsedTime.
			if(fill >= height) {
				if((elapsedTime & 0x200) == 0) col = 0;
				int tcol = col << 16;
				fillRect(xx1, y1, 39, 2, tcol);
			}

			int tcol = col << 16;
			fillRect(xx1, yy1, 39, 2, tcol);
			fillRect(xx1, y1 + offset, 2, fill, tcol);
			fillRect(xx3, y1 + offset, 2, fill, tcol);
		}

		drawRect(xx - 1, y - 1, 34, 34, 0xFFFFFF);
		drawLine(xx2, yy - 2, xx2, yy + 2, 0xFFFFFF);
		drawLine(xx2 - 1, yy - 1, xx2 + 1, yy - 1, 0xFFFFFF);
	}

	private void drawMenuItems(int offset, int begin, int count) {
		// offset carries 8 fractional bits.
		int y = offset >> 8;

		int total = 0;
		if(begin < 0) begin = 0;
		if(begin > requiredCount + 1) begin = requiredCount + 1;
		int index;
		for(index = 0; index < slotCount; index++) {
			// The low byte of each menu value is the number of lines the item spans. Bit 0x400
			// marks a highlighted item and bit 0x100 a centred one.
			int visStep = (menuValues[index] & 0xFF);
			if(total + visStep > begin) {
				// the first visible line falls inside this item
				int skip = begin - total;
				count += skip;
				y -= skip * menuBaseY;
				break;
			}
			total += visStep;
		}

		int end = count + begin;
		while(begin < end && index < slotCount) {
			int visStep = (menuValues[index] & 0xFF);

			// draw the item boxes
			if((menuValues[index] & 0x400) == 0x400) {
				fillRect(3, y + 2, screenWidth - 3 - 5, menuBaseY * visStep, 0x888888);
				font.setColor(color);
			} else
				font.setColor(itemColor);

			if(menuItems[index] != null && menuItems[index].length() > 0) {
				if((menuValues[index] & 0x100) == 0x100)
					font.drawWrapped(menuItems[index], 0, menuItems[index].length(), screenWidth - 8, screenWidth / 2, y - 3, 1, 0, -1, -1);
				else
					font.drawWrapped(menuItems[index], 0, menuItems[index].length(), screenWidth - 8, boxStep, y - 3, 0, 0, -1, -1);
			}
			index++;
			y += menuBaseY * visStep;
			begin += visStep;
		}
	}

	/**
	 * Writes mm:ss.hh into text, with minutes not capped at 59. 83456 gives "01:23.45", and
	 * negative input gives "00:00.00".
	 */
	private void formatTime(int millis) {
		if(millis < 0) millis = 0;
		int hundredths = millis / 10 % 100;
		int secs = millis / '\u03E8' % 60;
		int mins = millis / '\uEA60';

		text = "";
		if(mins < 10)
			text = (new StringBuffer()).append(text).append("0").toString();
		text = (new StringBuffer()).append(text).append(mins).toString();
		text = (new StringBuffer()).append(text).append(":").toString();
		if(secs < 10)
			text = (new StringBuffer()).append(text).append(0).toString();
		text = (new StringBuffer()).append(text).append(secs).toString();
		text = (new StringBuffer()).append(text).append(".").toString();
		if(hundredths < 10)
			text = (new StringBuffer()).append(text).append(0).toString();
		text = (new StringBuffer()).append(text).append(hundredths).toString();
	}
	
	private void drawScoreLine() {
		Vehicle car = activeMenu.children[activeMenu.scaleShift];
		final int idx = flagToIndex(car.count);
		final int start = car.currentIndex;
		final int end = player.currentIndex;
		final int count = player.boneTable[end][idx];
		text = (new StringBuffer()).append("").append(player.velX).toString();
		font.drawString((new StringBuffer()).append(strings[362]).append(text).toString(), 0, strings[362].length() + text.length(), (screenWidth >> 1), 16, 1);

		if(start != count) {
			int cost = 0;
			// Cost is zero when start is 0.
			if(start > 0)
				cost = itemCostTable[levelIndex][idx];
			text = (new StringBuffer()).append("").append(cost).toString();
			font.drawString((new StringBuffer()).append(strings[334]).append(text).toString(), 0, strings[334].length() + text.length(), (screenWidth >> 1), 32, 1);
		} else
			font.drawString(strings[348], 0, strings[348].length(), (screenWidth >> 1), 32, 1);
	}

	private void drawLabelValue(int yp) {
		// Modes other than 16, 5, 7 and 6 show a value of 0.
		int value = 0;
		if(player2.frameIndex == 16)
			value = player.lapSplits[stageIndex];
		else if(player2.frameIndex == 5)
			value = player.screenCoords[stageIndex];
		else {
			if(player2.frameIndex == 7)
				value = player.colorTable[stageIndex][player2.variant];
			else if(player2.frameIndex == 6)
				value = player.bestTimes[stageIndex];
		}
		updateTimeText(value);

		String text1 = new String(strings[54]);
		// Appends whatever text holds after updateTimeText.
		text1 = (new StringBuffer()).append(text1).append(" ").append(text).toString();
		font.drawWrapped(text1, 0, text1.length(), screenWidth, screenWidth >> 1, yp, 1, 0, -1, -1);
	}
}
