package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {

	public int[] gridLimits;
	public Image[] images;
	public byte[][] tileData;
	public boolean running;
	public int screenWidth;
	public int screenHeight;
	public int clipX;
	public int frameCount;
	public int stateFlags;
	public int animStep;
	public int[] cameraPosition;
	public int[] cameraLook;
	public int cameraX;
	public Transform cameraTransform;
	public Graphics3D graphics3D;
	public float aspectRatio;
	public Camera camera;
	public Transform cameraTransform2;
	public int controlMode;
	public short cursorItem;
	public int elapsedTime3;
	public int combo;
	public int bgIndex;
	public boolean needsReset;
	public int attackStep;
	public Vehicle sectorMap;
	public int camX, camY, camZ;
	public int animFrame2;
	public float cameraDistance;
	public Vehicle player2;
	public boolean overlayVisible;
	public Vehicle effects;
	public int bonusCount2;
	public int cameraRoll;
	public int cameraOffset;
	public int baseOffset;
	public int heightOffset;
	public int cameraPitch;
	public int bonusCount3;
	public int controlMode2;
	public int cameraMode;
	public int boostTimer;
	public int hitCount;
	public int bonusCount4;
	public int physicsTick;

	public Vehicle actors[];

	public Vehicle[] decorations;

	public Vehicle[] bullets;

	public Vehicle[] particles;

	public int routeIndex;
	public short meshCount;
	public short inputCode;
	public short[] partCounts;
	public short[][][] partFrames;
	public short laneCount;
	public short[][] animCounts;
	public short[][][][] animFrames;
	public int[] frameIds;
	public int[] frameOffsets;
	public int[] frameFlags;
	public Transform rootTransform;
	public float matrixValues[];

	/** Updates the 3rd-person camera position and orientation each frame. */
	private void updateCamera() {
		int roll = 0;
		this.cameraDistance = 50.0F;
		if (roll == 0) {
			// Distance grows with elapsedTime (2500 adds 1.0). lapCount then adds ticks/40 up to
			// 750, for at most 18.75, and after that (3000-ticks)/100, which is 22.5 at 751. The
			// total is clamped to 40..120.
			this.cameraDistance += actors[0].elapsedTime / 2500.0F;
			if (actors[0].lapCount > 0) {
				if (actors[0].lapCount <= 750)
					this.cameraDistance += actors[0].lapCount / 40.0F;
				else
					this.cameraDistance += (3000 - actors[0].lapCount) / 100.0F;
			}
			if (this.cameraDistance >= 120.0F) {
				this.cameraDistance = 120.0F;
			} else if (this.cameraDistance <= 40.0F) {
				this.cameraDistance = 40.0F;
			}
		}
		if (this.overlayVisible)
			setProjection(this.cameraDistance);
		if (this.cameraMode == 2 || this.cameraMode == 10) {
			this.cameraOffset = this.baseOffset;
		} else {
			// elapsedTime>>5 is clamped to -300..500 (3200 gives 100). lapCount then shifts it
			// by (ticks-1500)/50, so 750 ticks gives -15.
			this.cameraOffset = actors[0].elapsedTime >> 5;
			if (this.cameraOffset < -300)
				this.cameraOffset = -300;
			else if (this.cameraOffset > 500)
				this.cameraOffset = 500;
			if (actors[0].lapCount > 0)
				this.cameraOffset += (actors[0].lapCount - 1500) / 50;
			this.cameraOffset += this.baseOffset;
		}
		// The sine and cosine results are scaled by 2^14, so the >>14 brings them back to world
		// units. For example, with cameraOffset 100 at a quarter turn, offsetX is about 100 and
		// offsetZ about 0.
		int offsetX = sinInterpolated(bonusCount2 >> 8) * this.cameraOffset >> 14;
		int offsetZ = cosInterpolated(bonusCount2 >> 8) * this.cameraOffset >> 14;
		this.cameraTransform.setIdentity();
		// Angles are in 24-bit units (16777216 is a full turn, so 2.1457672E-5 is 360/16777216
		// degrees), and positions carry 8 fractional bits (0.00390625 is 1/256). The game's Z is
		// height and becomes the M3G Y axis, while the game's Y becomes M3G Z.
		this.cameraTransform.postTranslate((camX + offsetX) * 0.00390625F, (camZ + heightOffset) * 0.00390625F,
				(camY + offsetZ) * 0.00390625F);
		int pitch = this.cameraPitch;
		int twist = this.bonusCount3;
		if (this.cameraMode == 2) {
			int heading = this.animFrame2;
			// With simpleObjects and the heading outside 20..150 degrees, the mode parameters reset
			// and the free heading bonusCount2 is used.
			if (player2.simpleObjects && (animFrame2 * 2.1457672E-5F < 20.0F || animFrame2 * 2.1457672E-5F > 150.0F)) {
				this.controlMode2 = 0;
				applyModeParams();
				heading = bonusCount2;
			}
			this.cameraTransform.postRotate(heading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else if (this.cameraMode == 10) {
			// Mode 10 adds half a turn (8388608 of 16777216) to the heading, so the camera faces
			// the opposite way.
			float yaw = (animFrame2 + 8388608) * 2.1457672E-5F;
			this.cameraTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else {
			this.cameraTransform.postRotate(bonusCount2 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			// The look-ahead shrinks as the camera pulls back. Distance 40 gives about 1493, 60
			// gives 1408 and 120 gives 1152.
			int lookAhead = (int) ((6.5F - this.cameraDistance / 60.0F) * 256.0F);
			// Probe the track on both sides ahead of the camera and keep the nearer hit
			this.effects.count = actors[0].wheels[2].count;
			this.effects.currentIndex = actors[0].wheels[2].currentIndex;
			this.effects.animState = actors[0].wheels[2].animState;
			this.effects.selectedIndex = actors[0].wheels[2].selectedIndex;
			int sin = sinInterpolated(bonusCount2 >> 8);
			int cos = cosInterpolated(bonusCount2 >> 8);
			int negCos = -cos;
			int probeX = camX + (sin * lookAhead >> 14) + (negCos * -300 >> 14);
			int probeY = camY + (cos * lookAhead >> 14) + (sin * -300 >> 14);
			this.sectorMap.slideOnTrack(probeX << 8, -probeY << 8, this.effects);
			// When selectedIndex is -1 the probe found no track, so the raw probe point is used
			// instead.
			if (this.effects.selectedIndex == -1) {
				this.effects.count = probeX << 8;
				this.effects.currentIndex = -probeY << 8;
				this.effects.animState = camZ << 8;
			}
			int dx = (this.effects.count >> 8) - camX;
			int dy = (-this.effects.currentIndex >> 8) - camY;
			// This is the hit's distance along the camera's forward direction. The smaller of the
			// two sides is kept, so the camera never pushes past the nearer edge.
			int nearestDepth = dx * sin + dy * cos >> 14;
			this.effects.count = actors[0].wheels[3].count;
			this.effects.currentIndex = actors[0].wheels[3].currentIndex;
			this.effects.animState = actors[0].wheels[3].animState;
			this.effects.selectedIndex = actors[0].wheels[3].selectedIndex;
			probeX = camX + (sin * lookAhead >> 14) - (negCos * -300 >> 14);
			probeY = camY + (cos * lookAhead >> 14) - (sin * -300 >> 14);
			this.sectorMap.slideOnTrack(probeX << 8, -probeY << 8, this.effects);
			if (this.effects.selectedIndex == -1) {
				this.effects.count = probeX << 8;
				this.effects.currentIndex = -probeY << 8;
				this.effects.animState = camZ << 8;
			}
			dx = (this.effects.count >> 8) - camX;
			dy = (-this.effects.currentIndex >> 8) - camY;
			int otherDepth = dx * sin + dy * cos >> 14;
			if (nearestDepth > otherDepth)
				nearestDepth = otherDepth;
			this.cameraRoll -= 0;
			// Each frame this multiplies the tilt by 200/256, about 0.78, so it decays toward
			// zero.
			this.cameraRoll = this.cameraRoll * 200 >> 8;
			this.cameraRoll += 0;
			this.cameraTransform.postRotate(-(this.cameraRoll * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
			// nearestDepth*(1/256)*256*(1/256) comes to nearestDepth/256.
			this.cameraTransform.postTranslate(0.0F, 2.0F,
					nearestDepth * 0.00390625F * 256.0F * 0.00390625F);
		}
	}

	/** Advances one physics tick for the cutscene intro - steps mesh animation and physics. */
	private void updateRaceFrame(int delta) {
		this.inputCode += delta;
		if (this.inputCode < this.meshCount) {
			// The frame index is turned into 16.16 fixed time for the keyframe steppers.
			int time = this.inputCode << 16;
			interpolateTrack(this.frameIds, time, this.partFrames[0], this.partCounts[0]);
			interpolateTrackSmooth(this.frameOffsets, time, this.partFrames[1], this.partCounts[1]);
			interpolateTrackSmooth(this.frameFlags, time, this.partFrames[2], this.partCounts[2]);
			// frameFlags[2] must be non-zero, or the integer division throws. 1024 gives a
			// distance of 64.
			this.cameraDistance = 65536 / this.frameFlags[2];
			setProjection(this.cameraDistance);
			camX = this.cameraPosition[0];
			camY = this.cameraPosition[1];
			camZ = this.cameraPosition[2];
			this.cameraRoll = this.cameraLook[0] + (this.frameOffsets[0] << 8);
			this.bonusCount2 = this.cameraLook[2] - (this.frameOffsets[1] << 8);
			this.rootTransform.setIdentity();
			this.rootTransform.postRotate(this.cameraLook[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.rootTransform.postRotate(this.cameraLook[0] * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.rootTransform.postTranslate(-(this.frameIds[0] * 0.00390625F),
					-(this.frameIds[1] * 0.00390625F), this.frameIds[2] * 0.00390625F);
			// The matrix is read row-major, so elements 3, 7 and 11 are the translation. Index 11,
			// the M3G Z axis, feeds game Y, and index 7 feeds height.
			this.rootTransform.get(this.matrixValues);
			camX = (int) (camX + this.matrixValues[3] * 256.0F);
			camY = (int) (camY + this.matrixValues[11] * 256.0F);
			camZ = (int) (camZ + this.matrixValues[7] * 256.0F);
			this.cameraTransform.setIdentity();
			this.cameraTransform.postTranslate(camX * 0.00390625F, camZ * 0.00390625F, camY * 0.00390625F);
			this.cameraTransform.postRotate(this.bonusCount2 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(-(this.cameraRoll * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
			for (int lane = 0; lane < this.laneCount; lane++) {
				int source = lane;
				// For animSteps 24..27, or when player2.frameIndex is 1, the lanes read their tracks in
				// reverse order.
				if (this.animStep == 27 || this.animStep == 24 || this.animStep == 25 || this.animStep == 26 || this.player2.frameIndex == 1)
					source = this.laneCount - 1 - lane;
				// A particle moves only when both its part tracks produced a frame at this time.
				if (interpolateTrack(this.frameIds, time, this.animFrames[source][0],
						this.animCounts[source][0])
						&& interpolateTrackSmooth(this.frameOffsets, time, this.animFrames[source][1],
								this.animCounts[source][1])) {
					this.particles[lane].dirtyFlag = false;
					this.particles[lane].posX = this.cameraPosition[0];
					this.particles[lane].posZ = this.cameraPosition[1];
					this.particles[lane].fixedX = this.cameraPosition[2];
					this.particles[lane].lateralVel = this.cameraLook[0]
							+ (this.frameOffsets[0] << 8);
					this.particles[lane].forwardVel = this.cameraLook[1]
							+ (this.frameOffsets[2] << 8);
					this.particles[lane].heading2 = this.cameraLook[2]
							- (this.frameOffsets[1] << 8);
					this.rootTransform.setIdentity();
					this.rootTransform.postRotate(
							this.cameraLook[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
					this.rootTransform.postTranslate(
							-this.frameIds[0] * 0.00390625F,
							-(this.frameIds[1] * 0.00390625F),
							this.frameIds[2] * 0.00390625F);
					this.rootTransform.get(this.matrixValues);
					this.particles[lane].posX = (int) (this.particles[lane].posX + this.matrixValues[3] * 256.0F);
					this.particles[lane].posZ = (int) (this.particles[lane].posZ + this.matrixValues[11] * 256.0F);
					this.particles[lane].fixedX = (int) (this.particles[lane].fixedX + this.matrixValues[7] * 256.0F);
					this.particles[lane].currentIndex = 24999;
					this.particles[lane].updateTransform();
				}
			}
			if (!this.player2.simpleObjects)
				computeVisibleMask();
		} else {
			// Once past the last frame, the index holds there and the vehicles are settled over 10
			// fixed-step physics passes.
			this.inputCode = (short) (this.meshCount - 1);
			for (int iteration = 0; iteration < 10; iteration++) {
				for (int v = 0; v < 4; v++)
					this.actors[v].step(delta, 1310);
				for (int v = 0; v < 4; v++) {
					// Velocities are cleared after stepping and before collision, so the settle
					// passes do not build up motion.
					this.actors[v].velX = 0;
					this.actors[v].velZ = 0;
					this.actors[v].scaleShift = 0;
				}
				for (int v = 1; v < 4; v++)
					this.actors[0].checkCollision(this.actors[v], delta, 1310);
				for (int v = 0; v < 4; v++)
					this.actors[v].updatePhysics(delta, 1310);
			}
			if (this.animStep == 15 || this.animStep == 2
					|| this.animStep == 22 || this.animStep == 27
					|| this.animStep == 28) {
				this.player2.wrongWay = true;
				this.actors[0].velX = (this.actors[0].animState
						* (this.actors[0].maxSpeed - this.actors[0].kind) >> 14);
				this.actors[0].velZ = (this.actors[0].overlayModel
						* (this.actors[0].maxSpeed - this.actors[0].kind) >> 14);
				if (this.animStep == 27) {
					// animStep 27 launches the player at a quarter of the computed speed.
					this.actors[0].velX >>= 2;
					this.actors[0].velZ >>= 2;
				}
				if (this.animStep == 27 || this.animStep == 22
						|| this.animStep == 28) {
					this.actors[1].velX = (this.actors[1].animState
							* (this.actors[0].maxSpeed - this.actors[1].kind) >> 14);
					this.actors[1].velZ = (this.actors[1].overlayModel
							* (this.actors[0].maxSpeed - this.actors[1].kind) >> 14);
				}
			}
			returnToMenu();
		}
	}

	/** Advances one game logic frame - power-ups, physics, AI, camera, and input.
	 * 
	 * @param delta time elapsed since last frame */
	private void tick(int delta) {
		this.boostTimer -= delta;
		if (this.boostTimer < 0)
			this.boostTimer = 0;
		if (this.hitCount > 0 || this.bonusCount4 != 0) {
			// Slow motion divides delta by 3, so 50 becomes 16. The timer also counts down with
			// the reduced delta, so it runs three times as long in real time.
			delta /= 3;
			this.hitCount -= delta;
			if (this.hitCount < 0)
				this.hitCount = 0;
			applyModeParams();
		}
		if (this.controlMode == 1 && (this.stateFlags & 8) == 0) {
			this.elapsedTime3 += delta;
			// Integer division truncates, so this becomes true only once elapsedTime3 passes 5000.
			// For example, 5001 gives 999/1000, which is 0.
			if ((6000 - this.elapsedTime3) / 1000 <= 0)
				this.attackStep += delta;
		}
		// Bit 16 of eventFlags cycles controlMode2 through 0, 1, 2. The bit is then cleared so
		// each event counts once.
		if ((this.cameraX & 65536) == 65536) {
			this.controlMode2++;
			if (this.controlMode2 >= 3)
				this.controlMode2 = 0;
			applyModeParams();
			this.cameraX &= ~0x10000;
		}
		if (delta != 0) {
			// Safe only because delta is non-zero here.
			int tickCount = 65536 / delta;
			// Insertion sort by fireCooldown
			for (int i = 1; i < 10; i++) {
				int j = i;
				int key = this.bullets[i].fireCooldown;
				Vehicle vehicle = this.bullets[i];
				while (this.bullets[j - 1].fireCooldown > key) {
					this.bullets[j] = this.bullets[j - 1];
					j--;
					if (j <= 0)
						break;
				}
				this.bullets[j] = vehicle;
			}
			if (this.player2.simpleObjects)
				selectClosestEntity();
			for (int p = 0; p < 10; p++)
				this.particles[p].integrate(delta);
			this.physicsTick += delta;
			// Particles step in fixed 31-unit slices. The remainder carries into the next tick, so
			// the step count does not depend on frame rate.
			while (this.physicsTick >= 31) {
				for (int p = 0; p < 10; p++)
					this.particles[p].step(31, 2114);
				this.physicsTick -= 31;
			}
			if (this.elapsedTime3 < 5000) {
				if (this.player2.wrongWay) {
					this.actors[0].bodyModel = 500000000;
					if (this.animStep == 27)
						this.actors[1].bodyModel = 500000000;
				} else {
					// Until 5000 has elapsed, the background vehicles are held still.
					for (int i = 0; i < 10; i++) {
						this.bullets[i].elapsedTime = 0;
						this.bullets[i].velX = 0;
						this.bullets[i].velZ = 0;
						this.bullets[i].levelType = 0;
					}
				}
			}
			for (int i = 0; i < 10; i++) {
				if (!this.bullets[i].dirtyFlag
						&& this.bullets[i].variant <= 2000) {
					// Each unordered pair is tested once. Only pairs within 1500 on both axes,
					// with variant at most 2000, are checked.
					for (int j = i + 1; j < 10; j++) {
						if (!this.bullets[j].dirtyFlag
								&& this.bullets[j].variant <= 2000
								&& Math.abs(this.bullets[i].posX - this.bullets[j].posX) < 1500
								&& Math.abs(this.bullets[i].posZ - this.bullets[j].posZ) < 1500) {
							this.bullets[i].checkCollision(this.bullets[j], delta, tickCount);
						}
					}
				}
			}
			if (!this.player2.crashed) {
				spawnEnemies(delta);
				spawnRivals(delta);
			}
			for (int p = 0; p < 10; p++)
				this.particles[p].updatePhysics(delta, tickCount);
		}
		if (this.controlMode == 4 || this.controlMode == 5) {
			this.actors[0].velX = (int) (this.actors[0].velX * 0.95F);
			this.actors[0].velZ = (int) (this.actors[0].velZ * 0.95F);
			for (int i = 0; i < this.player2.animState; i++) {
				this.decorations[0].velX = (int) (this.decorations[0].velX * 0.95F);
				this.decorations[0].velZ = (int) (this.decorations[0].velZ * 0.95F);
			}
		}
		// This must run before updateCamera, which reads the camX/camY/camZ and bonusCount2 set here.
		followPlayerCamera(delta);
		updateCamera();
		if (!this.player2.simpleObjects)
			computeVisibleMask();
		updateAi();
	}

	/** Makes the camera follow the player's vehicle and turn toward its heading. */
	private void followPlayerCamera(int delta) {
		if (this.overlayVisible) {
			// Position follows the player unless player2 is both crashed and simpleObjects.
			if (!this.player2.crashed || !this.player2.simpleObjects) {
				camX = this.actors[0].posX;
				camY = this.actors[0].posZ;
				camZ = this.actors[0].fixedX;
			}
			int followMode = 0;
			if (followMode == 0) {
				this.animFrame2 = this.actors[0].heading2;
				if (this.controlMode == 5 && !this.player2.simpleObjects)
					this.animFrame2 = bonusCount2 + 1048576;
				if (this.controlMode == 4 && !this.player2.simpleObjects
						&& this.player2.frameIndex == 0) {
					Vehicle vehicle = new Vehicle();
					// Waypoints are world units >>4, so <<4 gives world units and <<12 adds the 8
					// fractional bits slideOnTrack expects.
					this.sectorMap.slideOnTrack(this.particles[0].waypoints[0] << 12,
							-this.particles[0].waypoints[1] << 12, vehicle);
					camX = this.particles[0].waypoints[0] << 4;
					camY = this.particles[0].waypoints[1] << 4;
					camZ = vehicle.animState >> 8;
					this.animFrame2 = (this.particles[0].waypoints[2] << 8) + 4194304;
					bonusCount2 = (this.particles[0].waypoints[2] << 8) + 4194304;
					this.actors[0].lapCount = 0;
					this.boostTimer = 0;
					this.controlMode2 = 10;
					applyModeParams();
					// The fixed viewpoint skips the heading easing below.
					return;
				}
				this.animFrame2 &= 16777215;
				if (!this.player2.simpleObjects
						|| !(this.animFrame2 * 2.1457672E-5F < 45.0F) && !(this.animFrame2 * 2.1457672E-5F > 135.0F)) {
					// Take the shorter way round before easing toward the heading
					if (bonusCount2 - this.animFrame2 <= 8388608) {
						if (bonusCount2 - this.animFrame2 < -8388608)
							bonusCount2 += 16777216;
					} else
						bonusCount2 -= 16777216;
					bonusCount2 -= this.animFrame2;
					// The difference is shifted down before multiplying so the product stays
					// within int range. The result is masked back to 24 bits.
					bonusCount2 = bonusCount2 >> 4;
					bonusCount2 = bonusCount2 * (curveValueInterpolated(-delta * 12) >> 4) >> 8;
					bonusCount2 += this.animFrame2;
					bonusCount2 &= 16777215;
				}
			}
		}
	}

	/** Respawns a rival vehicle at waypoint ahead of or behind the player. */
	private void respawnRival(int index, boolean reverse) {
		int wpIndex = this.actors[0].bumpX;
		int respawnSpeed;
		if (!reverse) {
			if (nextRandom() < 1778384896) {
				// Takes the rival 2 waypoints behind the player. On a looped track this wraps and
				// counts back a lap, and with simpleObjects it clamps at 0.
				wpIndex -= 2;
				this.decorations[index].frameIndex = 0;
				if (!this.player2.simpleObjects) {
					if (wpIndex < 0) {
						wpIndex += this.decorations[index].waypointCount;
						this.decorations[index].bumpZ--;
					}
				} else if (wpIndex < 0)
					wpIndex = 0;
				respawnSpeed = this.actors[0].elapsedTime + 3000;
				// Speed is at least a quarter of maxSpeed.
				if (respawnSpeed < (this.decorations[index].maxSpeed >> 2))
					respawnSpeed = this.decorations[index].maxSpeed >> 2;
			} else {
				this.decorations[index].frameIndex = 6;
				// Takes the rival 12 waypoints ahead, wrapping and counting a lap, or clamping to
				// the last waypoint with simpleObjects.
				wpIndex += 12;
				if (!this.player2.simpleObjects) {
					if (wpIndex >= this.decorations[index].waypointCount) {
						wpIndex -= this.decorations[index].waypointCount;
						this.decorations[index].bumpZ++;
					}
				} else if (wpIndex >= this.decorations[index].waypointCount)
					wpIndex = this.decorations[index].waypointCount - 1;
				respawnSpeed = this.actors[0].elapsedTime >> 1;
			}
			// Waypoints use a stride of 5 (x, y, angle, ...). The angle gets 8 extra bits plus a
			// quarter turn, masked to 24 bits.
			this.decorations[index].heading2 = ((this.decorations[index].waypoints[wpIndex
					* 5 + 2] << 8) + 4194304 & 16777215);
			this.decorations[index].wrongWay = false;
			this.decorations[index].reverseDirection = false;
		} else {
			wpIndex += 12;
			this.decorations[index].frameIndex = 4;
			if (!this.player2.simpleObjects) {
				if (wpIndex >= this.decorations[index].waypointCount) {
					wpIndex -= this.decorations[index].waypointCount;
					this.decorations[index].bumpZ++;
				}
			} else if (wpIndex >= this.decorations[index].waypointCount)
				wpIndex = this.decorations[index].waypointCount - 1;
			respawnSpeed = 0;
			// In reverse, half a turn is used instead of a quarter, so this rival faces the
			// opposite way to the forward respawns.
			this.decorations[index].heading2 = ((this.decorations[index].waypoints[wpIndex
					* 5 + 2] << 8) + 8388608 & 16777215);
			this.decorations[index].wrongWay = true;
			this.decorations[index].reverseDirection = true;
		}
		if (!this.player2.simpleObjects) {
			this.decorations[index].posZ = this.decorations[index].waypoints[wpIndex * 5
					+ 1] << 4;
		} else
			this.decorations[index].posZ = this.actors[0].posZ;
		this.decorations[index].posX = this.decorations[index].waypoints[wpIndex * 5 + 0] << 4;
		this.decorations[index].bumpX = wpIndex;
		this.decorations[index].beginMotion(wpIndex);
		// A value of 2000 keeps the rival within the variant <= 2000 collision check in tick.
		this.decorations[index].variant = 2000;
		this.decorations[index].sceneryModel = 0;
		this.decorations[index].timer = 0;
		String label = this.decorations[index].objectsFile;
		// A negated unit vector times speed, scaled back by 2^14.
		this.decorations[index].velX = (-sinInterpolated(this.decorations[index].heading2 >> 8) * respawnSpeed >> 14);
		this.decorations[index].velZ = (-cosInterpolated(this.decorations[index].heading2 >> 8) * respawnSpeed >> 14);
		this.decorations[index].elapsedTime = 0;
		this.decorations[index].crashed = false;
		this.decorations[index].soundTimer = 0;
		this.decorations[index].currentMaxSpeed = this.decorations[index].maxSpeed;
		this.decorations[index].count = 0;
		this.routeIndex = 0;
	}
}
