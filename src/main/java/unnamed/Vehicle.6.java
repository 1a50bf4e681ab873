package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class Vehicle implements PlayerListener {
	public static MIDlet midlet;
	public static String statusText = "";
	private int transitionPhase;
	public int propModel;
	public VertexBuffer glowBuffer;
	public int shadowModel;
	public TriangleStripArray glowStrip;
	public float[][] cornerPoints;
	public float boundsScale;
	public int[][] boneTable;
	public boolean dirtyFlag;
	public int brakeTime;
	public int kind;
	public int count;
	public int velX;
	public String[] lines;
	public GameCanvas world;
	public boolean visible;
	public Mesh mesh;
	public int[] screenCoords;
	public char[] charWidths;
	public Mesh shadowMesh;
	public int[] bestTimes;
	public boolean reverseDirection;
	public String[] labelTexts;
	public boolean enabled;
	public int bodyModel;
	public int[] pathTable;
	public int currentIndex;
	public int[] counters;
	public int[] lapSplits;
	public int[][] colorTable;
	public int frameIndex;
	public float[][] bodyPoints;
	public int handling;
	public float[][] axlePoints;
	public String objectsFile;
	public float[] centerPoint;
	public float[][] exhaustPositions;
	public Appearance appearance;
	public int bounceTimer;
	public int velZ;
	public int fixedX;
	public int elapsedTime;


	private void resetState2() {
		this.fixedX = 0;

		for( int slot = 0; slot < 4; slot++ ) {
			this.pathTable[slot] = 0;
			this.counters[slot] = 0;
		}

		this.frameIndex = 0;
		this.velX = 0;
		this.elapsedTime = 0;
		this.currentIndex = 0;
		this.reverseDirection = false;
		this.enabled = false;
		this.velZ = 0;

		for( int character = 0; character < 15; character++ ) {
			this.charWidths[character] = '\0';
		}

		for( int part = 0; part < 4; part++ ) {
			// 59999999 is the value every part field gets on reset, and it is saved and loaded
			// like any other value.
			this.lapSplits[part] = 59999999;
			this.screenCoords[part] = 0;

			for( int option = 0; option < 4; option++ ) {
				this.colorTable[part][option] = 59999999;
			}

			this.bestTimes[part] = 59999999;
		}

		for( int row = 0; row < 7; row++ ) {
			for( int column = 0; column < 4; column++ ) {
				this.boneTable[row][column] = 0;
			}
		}

		this.boneTable[2][0] = 7275138;
		this.boneTable[5][0] = 10045442;
		this.boneTable[0][0] = 2134711;
		this.boneTable[1][0] = 13284864;
		this.boneTable[3][0] = 13769216;
	}


	public void loadProfile() {
		this.saveProfile( true );

		try {
			RecordStore store;
			byte[] record;
			int offset;

			// Opened without create: the saveProfile(true) call above has already made sure the
			// store exists and holds one record, writing defaults if it did not.
			store = RecordStore.openRecordStore( "FFF_profile", false );

			if( store.getNumRecords() != 1 ) {
				store.closeRecordStore();
				this.clearProfile();

				return;
			}

			record = store.getRecord( 1 );
			store.closeRecordStore();

			if( record == null ) {
				this.clearProfile();

				return;
			}

			// Layout is 1 tag byte, five ints (21), 4 slot pairs (53), 4x4 paint ints (117),
			// selectedSlot (121), 15 UTF-16 name chars (151), 4 parts of 28 bytes (263), two
			// shorts (267), extraValue (271). It must match saveProfile field for field.
			if( record.length != 271 ) {
				this.clearProfile();

				return;
			}

			if( record[0] != 36 ) {
				this.clearProfile();

				return;
			}

			this.fixedX = Vehicle.readInt( record, 1 );
			this.frameIndex = Vehicle.readInt( record, 5 );
			// Bytes 5 and 9 are both written from progress, so this read gives the same value as
			// the one above on records written by saveProfile.
			this.frameIndex = Vehicle.readInt( record, 9 );
			this.velX = Vehicle.readInt( record, 13 );
			this.elapsedTime = Vehicle.readInt( record, 17 );
			offset = 0 + 1 + 4 + 4 + 4 + 4 + 4;

			for( int slot = 0; slot < 4; slot++ ) {
				this.pathTable[slot] = Vehicle.readInt( record, offset );
				offset += 4;
				this.counters[slot] = Vehicle.readInt( record, offset );
				offset += 4;
			}

			for( int row = 0; row < 4; row++ ) {
				for( int column = 0; column < 4; column++ ) {
					this.boneTable[row][column] = Vehicle.readInt( record, offset );
					offset += 4;
				}
			}

			this.currentIndex = Vehicle.readInt( record, offset );
			offset += 4;

			for( int character = 0; character < 15; character++ ) {
				this.charWidths[character] = (char) Vehicle.readShort( record, offset );
				offset += 2;
			}

			for( int part = 0; part < 4; part++ ) {
				this.lapSplits[part] = Vehicle.readInt( record, offset );
				offset += 4;
				this.screenCoords[part] = Vehicle.readInt( record, offset );
				offset += 4;

				for( int option = 0; option < 4; option++ ) {
					this.colorTable[part][option] = Vehicle.readInt( record, offset );
					offset += 4;
				}

				this.bestTimes[part] = Vehicle.readInt( record, offset );
				offset += 4;
			}

			this.reverseDirection = Vehicle.readShort( record, offset ) != 0;
			offset += 2;
			this.enabled = Vehicle.readShort( record, offset ) != 0;
			offset += 2;
			this.velZ = Vehicle.readInt( record, offset );

			GameCanvas.checkAssert( (offset + 4) == 271, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 218 );

			return;
		} catch( RecordStoreFullException ex ) {
			GameCanvas.initialized2 = true;
		} catch( RecordStoreException ex ) {
		}

		this.clearProfile();
	}


	// Writes a fresh profile record only when the store does not hold exactly one record.
	private void saveProfile( boolean reset ) {
		try {
			RecordStore store;

			store = RecordStore.openRecordStore( "FFF_profile", true );

			if( store.getNumRecords() != 1 ) {
				byte[] data;
				int offset;

				// Dropping a store with several records and recreating it makes the new profile
				// the first record of a new store, which is the id 1 that loadProfile reads.
				if( store.getNumRecords() > 0 ) {
					store.closeRecordStore();
					RecordStore.deleteRecordStore( "FFF_profile" );
					store = RecordStore.openRecordStore( "FFF_profile", true );
				}

				if( reset ) {
					this.resetState2();
				}

				offset = 0 + 1 + 4 + 4 + 4 + 4 + 4;
				data = new byte[271];
				data[0] = 36;
				Vehicle.writeInt( data, this.fixedX, 1 );
				Vehicle.writeInt( data, this.frameIndex, 5 );
				Vehicle.writeInt( data, this.frameIndex, 9 );
				Vehicle.writeInt( data, this.velX, 13 );
				Vehicle.writeInt( data, this.elapsedTime, 17 );

				for( int slot = 0; slot < 4; slot++ ) {
					Vehicle.writeInt( data, this.pathTable[slot], offset );
					offset += 4;
					Vehicle.writeInt( data, this.counters[slot], offset );
					offset += 4;
				}

				// Only paint rows 0 to 3 are stored; row 5's default from resetState2 is rebuilt
				// on reset and never saved.
				for( int row = 0; row < 4; row++ ) {
					for( int column = 0; column < 4; column++ ) {
						Vehicle.writeInt( data, this.boneTable[row][column], offset );
						offset += 4;
					}
				}

				Vehicle.writeInt( data, this.currentIndex, offset );
				offset += 4;

				for( int character = 0; character < 15; character++ ) {
					Vehicle.writeShort( data, this.charWidths[character], offset );
					offset += 2;
				}

				for( int part = 0; part < 4; part++ ) {
					Vehicle.writeInt( data, this.lapSplits[part], offset );
					offset += 4;
					Vehicle.writeInt( data, this.screenCoords[part], offset );
					offset += 4;

					for( int option = 0; option < 4; option++ ) {
						Vehicle.writeInt( data, this.colorTable[part][option], offset );
						offset += 4;
					}

					Vehicle.writeInt( data, this.bestTimes[part], offset );
					offset += 4;
				}

				Vehicle.writeShort( data, this.reverseDirection ? 1 : 0, offset );
				offset += 2;

				Vehicle.writeShort( data, this.enabled ? 1 : 0, offset );
				offset += 2;

				Vehicle.writeInt( data, this.velZ, offset );

				GameCanvas.checkAssert( (offset + 4) == 271, "d:\\ptotest\\ff_fugitive\\src\\metagame.h", 281 );

				store.addRecord( data, 0, 271 );
			}

			store.closeRecordStore();
			GameCanvas.initialized2 = false;

			return;
		} catch( RecordStoreFullException ex ) {
			GameCanvas.initialized2 = true;
		} catch( RecordStoreException ex ) {
		}

		this.clearProfile();
	}


	// Returns the number of entries read, or -1 when reading fails.
	public int readEntries( DataInputStream stream ) {
		int count;

		try {
			stream.readUTF();
			stream.readInt();

			this.brakeTime = stream.readInt();
			stream.readInt();

			count = stream.readInt();

			// Arrays are only replaced when the list grows; a shorter list reuses them, so their
			// lengths stay at least the largest count seen. renderEffects indexes offsets up to 6.
			if( count > this.count ) {
				this.bestTimes = new int[count];
				this.lines = new String[count];
				this.screenCoords = new int[count];
				this.labelTexts = new String[count];
			}

			// A negative count runs no iterations and is returned as is, like the -1 used for a
			// failed read.
			this.count = count;

			for( int entry = 0; entry < this.count; entry++ ) {
				this.bestTimes[entry] = stream.readInt();
				this.lines[entry] = stream.readUTF();
				this.screenCoords[entry] = stream.readInt();

				// Cleared first so that a readUTF failure leaves null here rather than the text
				// from an earlier list.
				this.labelTexts[entry] = null;
				this.labelTexts[entry] = stream.readUTF();
			}
		} catch( IOException ex ) {
			count = -1;
		} finally {
			try {
				// The stream is always closed, on success or failure, so the caller cannot read
				// from it again.
				stream.close();
			} catch( IOException ex ) {
			}
		}

		return count;
	}


	private void drawDecal( Graphics graphics, int sprite ) {
		Throwable error;

		// Values below 1, such as the -1 that applyTexture uses for "no decal", draw nothing.
		if( sprite < 1 ) {
			return;
		}

		if( (this.world.flags & 0x2000) != 0 && this.world.controlMode == 3 ) {
			return;
		}

		if( graphics == null ) {
			GameCanvas.failAssert( 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 767 );
		}

		try {
			Graphics previous;

			this.world.loadSprite( sprite, false );
			previous = GameCanvas.screenGraphics;
			// drawSprite draws to GameCanvas.screenGraphics, so it is pointed at the target for
			// this one draw and restored before the sprite is released.
			GameCanvas.screenGraphics = graphics;
			this.world.drawSprite( sprite, 0, 0 );

			GameCanvas.screenGraphics = previous;
			this.world.releaseSprite( sprite );
			graphics.setClip( 0, 0, this.world.backBuffer2.getWidth(), this.world.backBuffer2.getHeight() );

			return;
		} catch( Exception ex ) {
			error = ex;
			ex.printStackTrace();
		} catch( Error err ) {
			error = err;
		}

		GameCanvas.failAssertDetail( 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 782, error.toString() );
	}


	public void setCarModel( int model, boolean flag, boolean apply ) {
		Throwable error;

		GameCanvas.checkAssert( model >= 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 255 );

		this.reverseDirection = flag;

		try {
			// The same model only reapplies the texture. A model id with no case below is still
			// stored but loads no meshes.
			if( (this.propModel == model) && (model >= 0) ) {
				if( apply ) {
					this.applyTexture();
				}
			} else {
				this.propModel = model;

				switch( model ) {
					case 0:
					case 5:
						this.loadModels( "car_tuner.m3g", "wheel.m3g", 645, apply );
						break;

					case 1:
						this.loadModels( "car_sports.m3g", "wheel.m3g", 649, apply );
						break;

					case 2:
					case 4:
						this.loadModels( "car_performance.m3g", "wheel.m3g", 653, apply );
						break;

					case 3:
						this.loadModels( "car_exotic.m3g", "wheel.m3g", 655, apply );
						break;

					case 6:
						this.loadModels( "car_police_suv.m3g", "wheel.m3g", 647, apply );
						break;
				}
			}

			return;
		} catch( Exception ex ) {
			error = ex;
			ex.printStackTrace();
		} catch( Error err ) {
			error = err;
		}

		GameCanvas.failAssertDetail( 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 323, error.toString() );
	}


	private void loadModels( String modelFile, String wheelFile, int segment, boolean apply ) {
		this.mesh = this.world.loadMeshes( modelFile, 1 )[0];

		if( segment >= 0 ) {
			short[] values;
			int segmentHandle;

			values = new short[4];
			segmentHandle = this.world.readPacked( segment );

			// Each entry is a tagged point in 1/1024 units; y and z are swapped and z is negated.
			for( int point = 0; point < 18; point++ ) {
				float[] target;
				int component;
				float value;

				// The tag picks the array and the loop index picks the slot: wheels use points
				// 0-3, lights from 4, markers from 9, exhaust 11-17, so seven exhaust points to
				// match the seven flames in renderEffects. For example a stored 512 becomes 0.5.
				switch( this.world.readShort( segmentHandle ) ) {
					case 1:
						values[3] = this.world.readShort( segmentHandle );
						values[0] = this.world.readShort( segmentHandle );
						values[1] = this.world.readShort( segmentHandle );
						values[2] = this.world.readShort( segmentHandle );
						this.bodyPoints[point][0] = values[0] / 1024.0f;
						this.bodyPoints[point][1] = values[2] / 1024.0f;
						this.bodyPoints[point][2] = -(values[1] / 1024.0f);
						target = this.bodyPoints[point];
						component = 3;
						value = values[3] / 1024.0f;
						break;

					case 2:
						// Lights read a fourth value like wheels do, but only wheels keep it, in
						// their fourth component.
						values[3] = this.world.readShort( segmentHandle );
						values[0] = this.world.readShort( segmentHandle );
						values[1] = this.world.readShort( segmentHandle );
						values[2] = this.world.readShort( segmentHandle );
						this.axlePoints[point - 4][0] = values[0] / 1024.0f;
						this.axlePoints[point - 4][1] = values[2] / 1024.0f;
						target = this.axlePoints[point - 4];
						component = 2;
						value = -(values[1] / 1024.0f);
						break;

					case 3:
						values[0] = this.world.readShort( segmentHandle );
						values[1] = this.world.readShort( segmentHandle );
						values[2] = this.world.readShort( segmentHandle );
						this.centerPoint[0] = values[0] / 1024.0f;
						this.centerPoint[1] = values[2] / 1024.0f;
						target = this.centerPoint;
						component = 2;
						value = -(values[1] / 1024.0f);
						break;

					case 4:
						values[0] = this.world.readShort( segmentHandle );
						values[1] = this.world.readShort( segmentHandle );
						values[2] = this.world.readShort( segmentHandle );
						this.exhaustPositions[point - 9][0] = values[0] / 1024.0f;
						this.exhaustPositions[point - 9][1] = values[2] / 1024.0f;
						target = this.exhaustPositions[point - 9];
						component = 2;
						value = -(values[1] / 1024.0f);
						break;

					case 5:
						values[0] = this.world.readShort( segmentHandle );
						values[1] = this.world.readShort( segmentHandle );
						values[2] = this.world.readShort( segmentHandle );
						this.cornerPoints[point - 11][0] = values[0] / 1024.0f;
						this.cornerPoints[point - 11][1] = values[2] / 1024.0f;
						target = this.cornerPoints[point - 11];
						component = 2;
						value = -(values[1] / 1024.0f);
						break;

					default:
						// An unknown tag reads nothing further for this point and leaves its slot
						// unchanged.
						continue;
				}

				target[component] = value;
			}

			this.world.releaseAsset( segment );

			// The light meshes are held on the game and loaded once for all vehicles.
			if( this.world.horizonMesh == null ) {
				Throwable error;

				error = null;

				try {
					Mesh[] meshes;
					Appearance appearance;

					meshes = this.world.loadMeshes( "lights.m3g", 1 );
					this.world.horizonMesh = meshes[0];
					appearance = this.world.horizonMesh.getAppearance( 0 );
					appearance.setCompositingMode( this.world.lightCompositing );
					appearance.getTexture( 0 ).setBlending( 228 );
					this.world.groundMesh = meshes[1];
					appearance = this.world.groundMesh.getAppearance( 0 );
					appearance.setCompositingMode( this.world.lightCompositing );
					appearance.getTexture( 0 ).setBlending( 228 );
					this.world.fogMesh = meshes[2];
					appearance = this.world.fogMesh.getAppearance( 0 );
					appearance.setCompositingMode( this.world.lightCompositing );
					appearance.getTexture( 0 ).setBlending( 228 );
				} catch( Exception ex ) {
					error = ex;
					ex.printStackTrace();
				} catch( Error err ) {
					error = err;
				}

				if( error != null ) {
					GameCanvas.failAssertDetail( 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 372, error.toString() );
				}
			}

			this.loadEffects( wheelFile );
		}

		if( this.propModel < 5 ) {
			// 46 is '.', so "car_tuner.m3g" gives "car_tuner_texture.png".
			this.objectsFile = modelFile.substring( 0, modelFile.lastIndexOf( 46 ) );
			this.objectsFile = new StringBuffer().append( this.objectsFile ).append( "_texture.png" ).toString();

			// Base images are cached per model and loaded only on first use.
			if( this.world.iconImages[this.propModel] == null ) {
				this.world.iconImages[this.propModel] = GameCanvas.loadImage( this.objectsFile );
			}

			this.dirtyFlag = true;

			if( apply ) {
				this.applyTexture();
			}
		}
	}


	public void applyTexture() {
		int frontLevel;
		int frontDecal;
		int rearLevel;
		int rearDecal;
		int pixelCount;
		int[] pixels;
		int[] original;
		Image buffer;
		Mesh wing;
		Texture2D texture;
		Appearance appearance;

		// Models 5 and 6 get no texture, and neither does model 4, which has no decal cases below.
		if( (this.propModel < 0) || (this.propModel >= 5) ) {
			return;
		}

		if( (this.world.iconImages[this.propModel] == null) || (!this.dirtyFlag) ) {
			return;
		}

		// partLevels[2] chooses the front decal and partLevels[3] the rear one: level 1 selects
		// one sprite and any higher level another. Level 0, or a model with no case, leaves -1.
		frontLevel = this.lapSplits[2];
		frontDecal = -1;

		if( frontLevel >= 1 ) {
			switch( this.propModel ) {
				case 0:

					if( frontLevel == 1 ) {
						frontDecal = 36;
					} else {
						frontDecal = 32;
					}

					break;

				case 1:

					if( frontLevel == 1 ) {
						frontDecal = 26;
					} else {
						frontDecal = 22;
					}

					break;

				case 2:

					if( frontLevel == 1 ) {
						frontDecal = 16;
					} else {
						frontDecal = 12;
					}

					break;

				case 3:

					if( frontLevel == 1 ) {
						frontDecal = 6;
					} else {
						frontDecal = 2;
					}

					break;
			}
		}

		rearLevel = this.lapSplits[3];
		rearDecal = -1;

		if( rearLevel >= 1 ) {
			switch( this.propModel ) {
				case 0:

					if( rearLevel == 1 ) {
						rearDecal = 146;
					} else {
						rearDecal = 142;
					}

					break;

				case 1:

					if( rearLevel == 1 ) {
						rearDecal = 136;
					} else {
						rearDecal = 132;
					}

					break;

				case 2:

					if( rearLevel == 1 ) {
						rearDecal = 126;
					} else {
						rearDecal = 122;
					}

					break;

				case 3:

					if( rearLevel == 1 ) {
						rearDecal = 116;
					} else {
						rearDecal = 112;
					}

					break;
			}
		}

		this.world.backGraphics.setClip( 0, 0, this.world.iconImages[this.propModel].getWidth(), this.world.iconImages[this.propModel].getHeight() );
		this.world.backGraphics.drawImage( this.world.iconImages[this.propModel], 0, 0, 20 );

		this.world.backGraphics.setClip( 0, 0, this.world.iconImages[this.propModel].getWidth(), this.world.iconImages[this.propModel].getHeight() );
		this.drawDecal( this.world.backGraphics, frontDecal );

		pixelCount = this.world.iconImages[this.propModel].getWidth() * this.world.iconImages[this.propModel].getHeight();
		pixels = new int[pixelCount];

		this.world.backBuffer2.getRGB( pixels, 0, this.world.iconImages[this.propModel].getWidth(), 0, 0, this.world.iconImages[this.propModel].getWidth(), this.world.iconImages[this.propModel].getHeight() );

		// tintPalette gets the untouched pixels next to the copy it changes.
		original = new int[pixelCount];

		System.arraycopy( pixels, 0, original, 0, pixelCount );

		// The front decal is drawn before this tint and is recoloured with the body; the rear
		// decal is drawn after it and keeps its own colours.
		this.tintPalette( pixels, original );
		this.world.backGraphics.drawRGB( pixels, 0, this.world.backBuffer2.getWidth(), 0, 0, this.world.backBuffer2.getWidth(), this.world.backBuffer2.getHeight(), true );

		this.drawDecal( this.world.backGraphics, rearDecal );

		buffer = this.world.backBuffer2;

		if( this.lapSplits[1] > 0 ) {
			// Two wings per model, indexed by level: model 3 at level 2 uses mesh 7.
			wing = this.world.loadMeshes( "wings.m3g", 1 )[(this.propModel * 2) + (this.lapSplits[1] - 1)];
		} else {
			wing = null;
		}

		this.shadowMesh = wing;

		// 99 is Image2D.RGB, so the texture has no alpha channel.
		texture = new Texture2D( new Image2D( 99, buffer ) );
		texture.setFiltering( 208, 210 );
		texture.setWrapping( 241, 241 );
		texture.setBlending( 228 );

		appearance = this.mesh.getAppearance( 0 );
		appearance.setTexture( 0, texture );
		appearance.setCompositingMode( this.world.compositeE );
	}


	private void renderEffects( Transform transform ) {
		int intensity;
		float targetScale;
		Appearance appearance;

		if( this.world.actors == null ) {
			return;
		}

		if( this.world.actors[0].lapCount <= 0 ) {
			return;
		}

		if( this.glowBuffer == null ) {
			return;
		}

		// smoothedHeading is set equal to heading here, so the wrap and damping below start from a
		// difference of zero.
		this.kind = this.shadowModel;

		if( this.cornerPoints[0] == null ) {
			return;
		}

		// Example: elapsedTime 100 and frameTicks 1000 give 25 - 2000 + 11000 = 9025, so
		// targetScale is about 1.8.
		intensity = (this.world.actors[0].elapsedTime / 4) - 2000 + (((3000 - this.world.actors[0].lapCount) / 2) + 10000);

		if( intensity < 0 ) {
			return;
		}

		targetScale = intensity * 0.0002f;

		// Keep the heading difference within half a turn (angles wrap at 1 << 24).
		if( (this.kind - this.shadowModel) > 8388608 ) {
			this.kind = this.kind - 16777216;
		} else if( (this.kind - this.shadowModel) < -8388608 ) {
			this.kind = this.kind + 16777216;
		}

		this.kind -= this.shadowModel;
		this.kind = ((this.kind >> 4) * (this.world.curveValueInterpolated( -800 ) >> 4)) >> 8;
		this.kind += this.shadowModel;

		appearance = this.appearance;
		// Eases toward the target, keeping 90% of the old scale each frame.
		this.boundsScale = (this.boundsScale * 9.0f + targetScale) / 10.0f;

		for( int flame = 0; flame < 7; flame++ ) {
			int color;

			this.world.scratchTransform.set( transform );
			this.world.scratchTransform.postTranslate( this.cornerPoints[flame][0], this.cornerPoints[flame][1], this.cornerPoints[flame][2] );

			// 2.1457672E-5 is 360 / 2^24, which turns the 24-bit angle units into degrees.
			this.world.scratchTransform.postRotate( (this.kind - this.shadowModel) * 2.1457672E-5f, 0.0f, 1.0f, 0.0f );

			this.world.scratchTransform.postRotate( -(this.world.actors[0].lateralVel * 2.1457672E-5f), 1.0f, 0.0f, 0.0f );
			this.world.scratchTransform.postScale( this.boundsScale, 1.0f, this.boundsScale );

			// Offsets stop advancing while controlMode is 3, so the flames freeze.
			if( this.world.controlMode != 3 ) {
				// Example: elapsedTime 100 advances the offset by 41. The mask keeps it in 16
				// bits.
				this.screenCoords[flame] += (this.world.actors[0].elapsedTime * 1700) >> 12;
				this.screenCoords[flame] &= 0xffff;
			}

			// 7.6293945E-6 is 1/131072, so a 16-bit offset scrolls the texture by up to half its
			// height.
			appearance.getTexture( 0 ).setTranslation( 0.0f, this.screenCoords[flame] * -7.6293945E-6f, 0.0f );

			appearance.getTexture( 0 ).translate( 0.0f, this.world.actors[0].elapsedTime * -7.6293945E-6f, 0.0f );

			color = ((128 + (this.world.sinInterpolated( this.screenCoords[flame] + 49152 ) >> 7)) << 24) | 0xffffff;
			this.glowBuffer.setDefaultColor( color );
			this.world.graphics3D.render( this.glowBuffer, this.glowStrip, appearance, this.world.scratchTransform );
		}
	}
}
