package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {

	public int[] intTable;
	public Image[] images;
	public byte[][] byteTables;
	public boolean ready;
	public int state;
	public int stage;
	public int selection;
	public int frameCount;
	public int stateFlags;
	public int animStep;
	public int[] cameraPosition;
	public int[] cameraLook;
	public int eventFlags;
	public Transform cameraTransform;
	public Graphics3D graphics3D;
	public float aspectRatio;
	public Camera camera;
	public Transform worldTransform;
	public int controlMode;
	public short stepCount;
	public int elapsedTime3;
	public int viewIndex;
	public int aiTimer;
	public boolean visible;
	public int attackStep;
	public Vehicle camera2;
	public int cameraX, cameraY, cameraZ;
	public int animFrame;
	public float cameraDistance;
	public Vehicle player2;
	public boolean active;
	public Vehicle trackProbe;
	public int bonusCount;
	public int cameraTilt;
	public int cameraOffset;
	public int baseOffset;
	public int heightOffset;
	public int cameraPitch;
	public int bonusCount2;
	public int controlMode2;
	public int cameraMode;
	public int boostTimer;
	public int slowMotionTimer;
	public int bonusCount3;
	public int physicsTick;

	public Vehicle players[];

	public Vehicle[] decorations;

	public Vehicle[] background;

	public Vehicle[] particles;

	public int timer;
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
			// Distance grows with elapsedTime (2500 adds 1.0). frameTicks then adds ticks/40 up to
			// 750, for at most 18.75, and after that (3000-ticks)/100, which is 22.5 at 751. The
			// total is clamped to 40..120.
			this.cameraDistance += players[0].elapsedTime / 2500.0F;
			if (players[0].frameTicks > 0) {
				if (players[0].frameTicks <= 750)
					this.cameraDistance += players[0].frameTicks / 40.0F;
				else
					this.cameraDistance += (3000 - players[0].frameTicks) / 100.0F;
			}
			if (this.cameraDistance >= 120.0F) {
				this.cameraDistance = 120.0F;
			} else if (this.cameraDistance <= 40.0F) {
				this.cameraDistance = 40.0F;
			}
		}
		if (this.active)
			setProjection(this.cameraDistance);
		if (this.cameraMode == 2 || this.cameraMode == 10) {
			this.cameraOffset = this.baseOffset;
		} else {
			// elapsedTime>>5 is clamped to -300..500 (3200 gives 100). frameTicks then shifts it
			// by (ticks-1500)/50, so 750 ticks gives -15.
			this.cameraOffset = players[0].elapsedTime >> 5;
			if (this.cameraOffset < -300)
				this.cameraOffset = -300;
			else if (this.cameraOffset > 500)
				this.cameraOffset = 500;
			if (players[0].frameTicks > 0)
				this.cameraOffset += (players[0].frameTicks - 1500) / 50;
			this.cameraOffset += this.baseOffset;
		}
		// The sine and cosine results are scaled by 2^14, so the >>14 brings them back to world
		// units. For example, with cameraOffset 100 at a quarter turn, offsetX is about 100 and
		// offsetZ about 0.
		int offsetX = interpolateSine(bonusCount >> 8) * this.cameraOffset >> 14;
		int offsetZ = cosineOf(bonusCount >> 8) * this.cameraOffset >> 14;
		this.cameraTransform.setIdentity();
		// Angles are in 24-bit units (16777216 is a full turn, so 2.1457672E-5 is 360/16777216
		// degrees), and positions carry 8 fractional bits (0.00390625 is 1/256). The game's Z is
		// height and becomes the M3G Y axis, while the game's Y becomes M3G Z.
		this.cameraTransform.postTranslate((cameraX + offsetX) * 0.00390625F, (cameraZ + heightOffset) * 0.00390625F,
				(cameraY + offsetZ) * 0.00390625F);
		int pitch = this.cameraPitch;
		int twist = this.bonusCount2;
		if (this.cameraMode == 2) {
			int heading = this.animFrame;
			// When airborne with the heading outside 20..150 degrees, the mode parameters reset
			// and the free heading bonusCount is used.
			if (player2.airborne && (animFrame * 2.1457672E-5F < 20.0F || animFrame * 2.1457672E-5F > 150.0F)) {
				this.controlMode2 = 0;
				applyModeParams();
				heading = bonusCount;
			}
			this.cameraTransform.postRotate(heading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else if (this.cameraMode == 10) {
			// Mode 10 adds half a turn (8388608 of 16777216) to the heading, so the camera faces
			// the opposite way.
			float yaw = (animFrame + 8388608) * 2.1457672E-5F;
			this.cameraTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else {
			this.cameraTransform.postRotate(bonusCount * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			// The look-ahead shrinks as the camera pulls back. Distance 40 gives about 1493, 60
			// gives 1408 and 120 gives 1152.
			int lookAhead = (int) ((6.5F - this.cameraDistance / 60.0F) * 256.0F);
			// Probe the track on both sides ahead of the camera and keep the nearer hit
			this.trackProbe.count = players[0].wheels[2].count;
			this.trackProbe.currentIndex = players[0].wheels[2].currentIndex;
			this.trackProbe.animState = players[0].wheels[2].animState;
			this.trackProbe.activeIndex2 = players[0].wheels[2].activeIndex2;
			int sin = interpolateSine(bonusCount >> 8);
			int cos = cosineOf(bonusCount >> 8);
			int negCos = -cos;
			int probeX = cameraX + (sin * lookAhead >> 14) + (negCos * -300 >> 14);
			int probeY = cameraY + (cos * lookAhead >> 14) + (sin * -300 >> 14);
			this.camera2.slideOnTrack(probeX << 8, -probeY << 8, this.trackProbe);
			// When activeIndex2 is -1 the probe found no track, so the raw probe point is used
			// instead.
			if (this.trackProbe.activeIndex2 == -1) {
				this.trackProbe.count = probeX << 8;
				this.trackProbe.currentIndex = -probeY << 8;
				this.trackProbe.animState = cameraZ << 8;
			}
			int dx = (this.trackProbe.count >> 8) - cameraX;
			int dy = (-this.trackProbe.currentIndex >> 8) - cameraY;
			// This is the hit's distance along the camera's forward direction. The smaller of the
			// two sides is kept, so the camera never pushes past the nearer edge.
			int nearestDepth = dx * sin + dy * cos >> 14;
			this.trackProbe.count = players[0].wheels[3].count;
			this.trackProbe.currentIndex = players[0].wheels[3].currentIndex;
			this.trackProbe.animState = players[0].wheels[3].animState;
			this.trackProbe.activeIndex2 = players[0].wheels[3].activeIndex2;
			probeX = cameraX + (sin * lookAhead >> 14) - (negCos * -300 >> 14);
			probeY = cameraY + (cos * lookAhead >> 14) - (sin * -300 >> 14);
			this.camera2.slideOnTrack(probeX << 8, -probeY << 8, this.trackProbe);
			if (this.trackProbe.activeIndex2 == -1) {
				this.trackProbe.count = probeX << 8;
				this.trackProbe.currentIndex = -probeY << 8;
				this.trackProbe.animState = cameraZ << 8;
			}
			dx = (this.trackProbe.count >> 8) - cameraX;
			dy = (-this.trackProbe.currentIndex >> 8) - cameraY;
			int otherDepth = dx * sin + dy * cos >> 14;
			if (nearestDepth > otherDepth)
				nearestDepth = otherDepth;
			this.cameraTilt -= 0;
			// Each frame this multiplies the tilt by 200/256, about 0.78, so it decays toward
			// zero.
			this.cameraTilt = this.cameraTilt * 200 >> 8;
			this.cameraTilt += 0;
			this.cameraTransform.postRotate(-(this.cameraTilt * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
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
			stepPartIds(this.frameIds, time, this.partFrames[0], this.partCounts[0]);
			stepPartOffsets(this.frameOffsets, time, this.partFrames[1], this.partCounts[1]);
			stepPartOffsets(this.frameFlags, time, this.partFrames[2], this.partCounts[2]);
			// frameFlags[2] must be non-zero, or the integer division throws. 1024 gives a
			// distance of 64.
			this.cameraDistance = 65536 / this.frameFlags[2];
			setProjection(this.cameraDistance);
			cameraX = this.cameraPosition[0];
			cameraY = this.cameraPosition[1];
			cameraZ = this.cameraPosition[2];
			this.cameraTilt = this.cameraLook[0] + (this.frameOffsets[0] << 8);
			this.bonusCount = this.cameraLook[2] - (this.frameOffsets[1] << 8);
			this.rootTransform.setIdentity();
			this.rootTransform.postRotate(this.cameraLook[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.rootTransform.postRotate(this.cameraLook[0] * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.rootTransform.postTranslate(-(this.frameIds[0] * 0.00390625F),
					-(this.frameIds[1] * 0.00390625F), this.frameIds[2] * 0.00390625F);
			// The matrix is read row-major, so elements 3, 7 and 11 are the translation. Index 11,
			// the M3G Z axis, feeds game Y, and index 7 feeds height.
			this.rootTransform.get(this.matrixValues);
			cameraX = (int) (cameraX + this.matrixValues[3] * 256.0F);
			cameraY = (int) (cameraY + this.matrixValues[11] * 256.0F);
			cameraZ = (int) (cameraZ + this.matrixValues[7] * 256.0F);
			this.cameraTransform.setIdentity();
			this.cameraTransform.postTranslate(cameraX * 0.00390625F, cameraZ * 0.00390625F, cameraY * 0.00390625F);
			this.cameraTransform.postRotate(this.bonusCount * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.cameraTransform.postRotate(-(this.cameraTilt * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
			for (int lane = 0; lane < this.laneCount; lane++) {
				int source = lane;
				// For animSteps 24..27, or when player2.mode is 1, the lanes read their tracks in
				// reverse order.
				if (this.animStep == 27 || this.animStep == 24 || this.animStep == 25 || this.animStep == 26 || this.player2.mode == 1)
					source = this.laneCount - 1 - lane;
				// A particle moves only when both its part tracks produced a frame at this time.
				if (stepPartIds(this.frameIds, time, this.animFrames[source][0],
						this.animCounts[source][0])
						&& stepPartOffsets(this.frameOffsets, time, this.animFrames[source][1],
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
			if (!this.player2.airborne)
				computeVisibleMask();
		} else {
			// Once past the last frame, the index holds there and the vehicles are settled over 10
			// fixed-step physics passes.
			this.inputCode = (short) (this.meshCount - 1);
			for (int iteration = 0; iteration < 10; iteration++) {
				for (int v = 0; v < 4; v++)
					this.players[v].step(delta, 1310);
				for (int v = 0; v < 4; v++) {
					// Velocities are cleared after stepping and before collision, so the settle
					// passes do not build up motion.
					this.players[v].velX = 0;
					this.players[v].velZ = 0;
					this.players[v].scaleShift = 0;
				}
				for (int v = 1; v < 4; v++)
					this.players[0].checkCollision(this.players[v], delta, 1310);
				for (int v = 0; v < 4; v++)
					this.players[v].updatePhysics(delta, 1310);
			}
			if (this.animStep == 15 || this.animStep == 2
					|| this.animStep == 22 || this.animStep == 27
					|| this.animStep == 28) {
				this.player2.airborne2 = true;
				this.players[0].velX = (this.players[0].animState
						* (this.players[0].gravityLimit - this.players[0].forwardSpeed) >> 14);
				this.players[0].velZ = (this.players[0].appearanceType
						* (this.players[0].gravityLimit - this.players[0].forwardSpeed) >> 14);
				if (this.animStep == 27) {
					// animStep 27 launches the player at a quarter of the computed speed.
					this.players[0].velX >>= 2;
					this.players[0].velZ >>= 2;
				}
				if (this.animStep == 27 || this.animStep == 22
						|| this.animStep == 28) {
					this.players[1].velX = (this.players[1].animState
							* (this.players[0].gravityLimit - this.players[1].forwardSpeed) >> 14);
					this.players[1].velZ = (this.players[1].appearanceType
							* (this.players[0].gravityLimit - this.players[1].forwardSpeed) >> 14);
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
		if (this.slowMotionTimer > 0 || this.bonusCount3 != 0) {
			// Slow motion divides delta by 3, so 50 becomes 16. The timer also counts down with
			// the reduced delta, so it runs three times as long in real time.
			delta /= 3;
			this.slowMotionTimer -= delta;
			if (this.slowMotionTimer < 0)
				this.slowMotionTimer = 0;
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
		if ((this.eventFlags & 65536) == 65536) {
			this.controlMode2++;
			if (this.controlMode2 >= 3)
				this.controlMode2 = 0;
			applyModeParams();
			this.eventFlags &= ~0x10000;
		}
		if (delta != 0) {
			// Safe only because delta is non-zero here.
			int tickCount = 65536 / delta;
			// Insertion sort by bounds
			for (int i = 1; i < 10; i++) {
				int j = i;
				int key = this.background[i].boundsMaxY;
				Vehicle vehicle = this.background[i];
				while (this.background[j - 1].boundsMaxY > key) {
					this.background[j] = this.background[j - 1];
					j--;
					if (j <= 0)
						break;
				}
				this.background[j] = vehicle;
			}
			if (this.player2.airborne)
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
				if (this.player2.airborne2) {
					this.players[0].altitude = 500000000;
					if (this.animStep == 27)
						this.players[1].altitude = 500000000;
				} else {
					// Until 5000 has elapsed, the background vehicles are held still.
					for (int i = 0; i < 10; i++) {
						this.background[i].elapsedTime = 0;
						this.background[i].velX = 0;
						this.background[i].velZ = 0;
						this.background[i].cooldown2 = 0;
					}
				}
			}
			for (int i = 0; i < 10; i++) {
				if (!this.background[i].dirtyFlag
						&& this.background[i].colorHue <= 2000) {
					// Each unordered pair is tested once. Only pairs within 1500 on both axes,
					// with colorHue at most 2000, are checked.
					for (int j = i + 1; j < 10; j++) {
						if (!this.background[j].dirtyFlag
								&& this.background[j].colorHue <= 2000
								&& Math.abs(this.background[i].posX - this.background[j].posX) < 1500
								&& Math.abs(this.background[i].posZ - this.background[j].posZ) < 1500) {
							this.background[i].checkCollision(this.background[j], delta, tickCount);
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
			this.players[0].velX = (int) (this.players[0].velX * 0.95F);
			this.players[0].velZ = (int) (this.players[0].velZ * 0.95F);
			for (int i = 0; i < this.player2.animState; i++) {
				this.decorations[0].velX = (int) (this.decorations[0].velX * 0.95F);
				this.decorations[0].velZ = (int) (this.decorations[0].velZ * 0.95F);
			}
		}
		// This must run before updateCamera, which reads the cameraX/Y/Z and bonusCount set here.
		followPlayerCamera(delta);
		updateCamera();
		if (!this.player2.airborne)
			computeVisibleMask();
		updateAi();
	}

	/** Makes the camera follow the player's vehicle and turn toward its heading. */
	private void followPlayerCamera(int delta) {
		if (this.active) {
			// Position follows the player unless player2 is both crashed and airborne.
			if (!this.player2.crashed || !this.player2.airborne) {
				cameraX = this.players[0].posX;
				cameraY = this.players[0].posZ;
				cameraZ = this.players[0].fixedX;
			}
			int followMode = 0;
			if (followMode == 0) {
				this.animFrame = this.players[0].heading2;
				if (this.controlMode == 5 && !this.player2.airborne)
					this.animFrame = bonusCount + 1048576;
				if (this.controlMode == 4 && !this.player2.airborne
						&& this.player2.mode == 0) {
					Vehicle vehicle = new Vehicle();
					// Waypoints are world units >>4, so <<4 gives world units and <<12 adds the 8
					// fractional bits slideOnTrack expects.
					this.camera2.slideOnTrack(this.particles[0].waypoints[0] << 12,
							-this.particles[0].waypoints[1] << 12, vehicle);
					cameraX = this.particles[0].waypoints[0] << 4;
					cameraY = this.particles[0].waypoints[1] << 4;
					cameraZ = vehicle.animState >> 8;
					this.animFrame = (this.particles[0].waypoints[2] << 8) + 4194304;
					bonusCount = (this.particles[0].waypoints[2] << 8) + 4194304;
					this.players[0].frameTicks = 0;
					this.boostTimer = 0;
					this.controlMode2 = 10;
					applyModeParams();
					// The fixed viewpoint skips the heading easing below.
					return;
				}
				this.animFrame &= 16777215;
				if (!this.player2.airborne
						|| !(this.animFrame * 2.1457672E-5F < 45.0F) && !(this.animFrame * 2.1457672E-5F > 135.0F)) {
					// Take the shorter way round before easing toward the heading
					if (bonusCount - this.animFrame <= 8388608) {
						if (bonusCount - this.animFrame < -8388608)
							bonusCount += 16777216;
					} else
						bonusCount -= 16777216;
					bonusCount -= this.animFrame;
					// The difference is shifted down before multiplying so the product stays
					// within int range. The result is masked back to 24 bits.
					bonusCount = bonusCount >> 4;
					bonusCount = bonusCount * (interpolateCosine(-delta * 12) >> 4) >> 8;
					bonusCount += this.animFrame;
					bonusCount &= 16777215;
				}
			}
		}
	}

	/** Respawns a rival vehicle at waypoint ahead of or behind the player. */
	private void respawnRival(int index, boolean reverse) {
		int wpIndex = this.players[0].waypointIndex;
		int respawnSpeed;
		if (!reverse) {
			if (nextRandom() < 1778384896) {
				// Takes the rival 2 waypoints behind the player. On a looped track this wraps and
				// counts back a lap, and when airborne it clamps at 0.
				wpIndex -= 2;
				this.decorations[index].mode = 0;
				if (!this.player2.airborne) {
					if (wpIndex < 0) {
						wpIndex += this.decorations[index].waypointCount;
						this.decorations[index].lapCount--;
					}
				} else if (wpIndex < 0)
					wpIndex = 0;
				respawnSpeed = this.players[0].elapsedTime + 3000;
				// Speed is at least a quarter of gravityLimit.
				if (respawnSpeed < (this.decorations[index].gravityLimit >> 2))
					respawnSpeed = this.decorations[index].gravityLimit >> 2;
			} else {
				this.decorations[index].mode = 6;
				// Takes the rival 12 waypoints ahead, wrapping and counting a lap, or clamping to
				// the last waypoint when airborne.
				wpIndex += 12;
				if (!this.player2.airborne) {
					if (wpIndex >= this.decorations[index].waypointCount) {
						wpIndex -= this.decorations[index].waypointCount;
						this.decorations[index].lapCount++;
					}
				} else if (wpIndex >= this.decorations[index].waypointCount)
					wpIndex = this.decorations[index].waypointCount - 1;
				respawnSpeed = this.players[0].elapsedTime >> 1;
			}
			// Waypoints use a stride of 5 (x, y, angle, ...). The angle gets 8 extra bits plus a
			// quarter turn, masked to 24 bits.
			this.decorations[index].heading2 = ((this.decorations[index].waypoints[wpIndex
					* 5 + 2] << 8) + 4194304 & 16777215);
			this.decorations[index].airborne2 = false;
			this.decorations[index].enabled = false;
		} else {
			wpIndex += 12;
			this.decorations[index].mode = 4;
			if (!this.player2.airborne) {
				if (wpIndex >= this.decorations[index].waypointCount) {
					wpIndex -= this.decorations[index].waypointCount;
					this.decorations[index].lapCount++;
				}
			} else if (wpIndex >= this.decorations[index].waypointCount)
				wpIndex = this.decorations[index].waypointCount - 1;
			respawnSpeed = 0;
			// In reverse, half a turn is used instead of a quarter, so this rival faces the
			// opposite way to the forward respawns.
			this.decorations[index].heading2 = ((this.decorations[index].waypoints[wpIndex
					* 5 + 2] << 8) + 8388608 & 16777215);
			this.decorations[index].airborne2 = true;
			this.decorations[index].enabled = true;
		}
		if (!this.player2.airborne) {
			this.decorations[index].posZ = this.decorations[index].waypoints[wpIndex * 5
					+ 1] << 4;
		} else
			this.decorations[index].posZ = this.players[0].posZ;
		this.decorations[index].posX = this.decorations[index].waypoints[wpIndex * 5 + 0] << 4;
		this.decorations[index].waypointIndex = wpIndex;
		this.decorations[index].beginMotion(wpIndex);
		// A value of 2000 keeps the rival within the colorHue <= 2000 collision check in tick.
		this.decorations[index].colorHue = 2000;
		this.decorations[index].lifeTimer = 0;
		this.decorations[index].altitude2 = 0;
		String label = this.decorations[index].label;
		// A negated unit vector times speed, scaled back by 2^14.
		this.decorations[index].velX = (-interpolateSine(this.decorations[index].heading2 >> 8) * respawnSpeed >> 14);
		this.decorations[index].velZ = (-cosineOf(this.decorations[index].heading2 >> 8) * respawnSpeed >> 14);
		this.decorations[index].elapsedTime = 0;
		this.decorations[index].crashed = false;
		this.decorations[index].shieldCooldown = 0;
		this.decorations[index].maxDistance = this.decorations[index].gravityLimit;
		this.decorations[index].count = 0;
		this.timer = 0;
	}
}
