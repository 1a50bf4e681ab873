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
	public static String sharedText = "";
	private int state;
	public int carModel;
	public VertexBuffer exhaustVertices;
	public int heading;
	public TriangleStripArray exhaustStrips;
	public float[][] exhaustPositions;
	public float exhaustScale;
	public int[][] paintColors;
	public boolean textureLoaded;
	public int listVersion;
	public int smoothedHeading;
	public int sprite_id_count;
	public int credits;
	public String[] entryNames;
	public GameCanvas game;
	public boolean enabled;
	public Mesh carMesh;
	public int[] offsets;
	public char[] playerName;
	public Mesh wingMesh;
	public int[] entryIds;
	public boolean carFlag;
	public String[] entryTexts;
	public boolean profileFlag;
	public int counter;
	public int[] scores;
	public int selectedSlot;
	public int[] ranks;
	public int[] partLevels;
	public int[][] partOptions;
	public int progress;
	public float[][] wheelPositions;
	public int step;
	public float[][] lightPositions;
	public String texturePath;
	public float[] anchorPosition;
	public float[][] markerPositions;
	public Appearance exhaustAppearance;
	public int depth;
	public int extraValue;
	public int current_location;
	public int totalScore;


	private void resetProfile() {
		this.current_location = 0;

		for( int slot = 0; slot < 4; slot++ ) {
			this.scores[slot] = 0;
			this.ranks[slot] = 0;
		}

		this.progress = 0;
		this.credits = 0;
		this.totalScore = 0;
		this.selectedSlot = 0;
		this.carFlag = false;
		this.profileFlag = false;
		this.extraValue = 0;

		for( int character = 0; character < 15; character++ ) {
			this.playerName[character] = '\0';
		}

		for( int part = 0; part < 4; part++ ) {
			// 59999999 is the value every part field gets on reset, and it is saved and loaded
			// like any other value.
			this.partLevels[part] = 59999999;
			this.offsets[part] = 0;

			for( int option = 0; option < 4; option++ ) {
				this.partOptions[part][option] = 59999999;
			}

			this.entryIds[part] = 59999999;
		}

		for( int row = 0; row < 7; row++ ) {
			for( int column = 0; column < 4; column++ ) {
				this.paintColors[row][column] = 0;
			}
		}

		this.paintColors[2][0] = 7275138;
		this.paintColors[5][0] = 10045442;
		this.paintColors[0][0] = 2134711;
		this.paintColors[1][0] = 13284864;
		this.paintColors[3][0] = 13769216;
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

			this.current_location = Vehicle.readInt32( record, 1 );
			this.progress = Vehicle.readInt32( record, 5 );
			// Bytes 5 and 9 are both written from progress, so this read gives the same value as
			// the one above on records written by saveProfile.
			this.progress = Vehicle.readInt32( record, 9 );
			this.credits = Vehicle.readInt32( record, 13 );
			this.totalScore = Vehicle.readInt32( record, 17 );
			offset = 0 + 1 + 4 + 4 + 4 + 4 + 4;

			for( int slot = 0; slot < 4; slot++ ) {
				this.scores[slot] = Vehicle.readInt32( record, offset );
				offset += 4;
				this.ranks[slot] = Vehicle.readInt32( record, offset );
				offset += 4;
			}

			for( int row = 0; row < 4; row++ ) {
				for( int column = 0; column < 4; column++ ) {
					this.paintColors[row][column] = Vehicle.readInt32( record, offset );
					offset += 4;
				}
			}

			this.selectedSlot = Vehicle.readInt32( record, offset );
			offset += 4;

			for( int character = 0; character < 15; character++ ) {
				this.playerName[character] = (char) Vehicle.readInt16( record, offset );
				offset += 2;
			}

			for( int part = 0; part < 4; part++ ) {
				this.partLevels[part] = Vehicle.readInt32( record, offset );
				offset += 4;
				this.offsets[part] = Vehicle.readInt32( record, offset );
				offset += 4;

				for( int option = 0; option < 4; option++ ) {
					this.partOptions[part][option] = Vehicle.readInt32( record, offset );
					offset += 4;
				}

				this.entryIds[part] = Vehicle.readInt32( record, offset );
				offset += 4;
			}

			this.carFlag = Vehicle.readInt16( record, offset ) != 0;
			offset += 2;
			this.profileFlag = Vehicle.readInt16( record, offset ) != 0;
			offset += 2;
			this.extraValue = Vehicle.readInt32( record, offset );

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
					this.resetProfile();
				}

				offset = 0 + 1 + 4 + 4 + 4 + 4 + 4;
				data = new byte[271];
				data[0] = 36;
				Vehicle.writeInt32( data, this.current_location, 1 );
				Vehicle.writeInt32( data, this.progress, 5 );
				Vehicle.writeInt32( data, this.progress, 9 );
				Vehicle.writeInt32( data, this.credits, 13 );
				Vehicle.writeInt32( data, this.totalScore, 17 );

				for( int slot = 0; slot < 4; slot++ ) {
					Vehicle.writeInt32( data, this.scores[slot], offset );
					offset += 4;
					Vehicle.writeInt32( data, this.ranks[slot], offset );
					offset += 4;
				}

				// Only paint rows 0 to 3 are stored; row 5's default from resetProfile is rebuilt
				// on reset and never saved.
				for( int row = 0; row < 4; row++ ) {
					for( int column = 0; column < 4; column++ ) {
						Vehicle.writeInt32( data, this.paintColors[row][column], offset );
						offset += 4;
					}
				}

				Vehicle.writeInt32( data, this.selectedSlot, offset );
				offset += 4;

				for( int character = 0; character < 15; character++ ) {
					Vehicle.writeInt16( data, this.playerName[character], offset );
					offset += 2;
				}

				for( int part = 0; part < 4; part++ ) {
					Vehicle.writeInt32( data, this.partLevels[part], offset );
					offset += 4;
					Vehicle.writeInt32( data, this.offsets[part], offset );
					offset += 4;

					for( int option = 0; option < 4; option++ ) {
						Vehicle.writeInt32( data, this.partOptions[part][option], offset );
						offset += 4;
					}

					Vehicle.writeInt32( data, this.entryIds[part], offset );
					offset += 4;
				}

				Vehicle.writeInt16( data, this.carFlag ? 1 : 0, offset );
				offset += 2;

				Vehicle.writeInt16( data, this.profileFlag ? 1 : 0, offset );
				offset += 2;

				Vehicle.writeInt32( data, this.extraValue, offset );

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

			this.listVersion = stream.readInt();
			stream.readInt();

			count = stream.readInt();

			// Arrays are only replaced when the list grows; a shorter list reuses them, so their
			// lengths stay at least the largest count seen. updateWheels indexes offsets up to 6.
			if( count > this.sprite_id_count ) {
				this.entryIds = new int[count];
				this.entryNames = new String[count];
				this.offsets = new int[count];
				this.entryTexts = new String[count];
			}

			// A negative count runs no iterations and is returned as is, like the -1 used for a
			// failed read.
			this.sprite_id_count = count;

			for( int entry = 0; entry < this.sprite_id_count; entry++ ) {
				this.entryIds[entry] = stream.readInt();
				this.entryNames[entry] = stream.readUTF();
				this.offsets[entry] = stream.readInt();

				// Cleared first so that a readUTF failure leaves null here rather than the text
				// from an earlier list.
				this.entryTexts[entry] = null;
				this.entryTexts[entry] = stream.readUTF();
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

		if( (this.game.flags & 0x2000) != 0 && this.game.controlMode == 3 ) {
			return;
		}

		if( graphics == null ) {
			GameCanvas.failAssert( 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 767 );
		}

		try {
			Graphics previous;

			this.game.loadSprite( sprite, false );
			previous = GameCanvas.screenGraphics;
			// drawSprite draws to GameCanvas.screenGraphics, so it is pointed at the target for
			// this one draw and restored before the sprite is released.
			GameCanvas.screenGraphics = graphics;
			this.game.drawSprite( sprite, 0, 0 );

			GameCanvas.screenGraphics = previous;
			this.game.releaseSprite( sprite );
			graphics.setClip( 0, 0, this.game.backBuffer2.getWidth(), this.game.backBuffer2.getHeight() );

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

		this.carFlag = flag;

		try {
			// The same model only reapplies the texture. A model id with no case below is still
			// stored but loads no meshes.
			if( (this.carModel == model) && (model >= 0) ) {
				if( apply ) {
					this.applyTexture();
				}
			} else {
				this.carModel = model;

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
		this.carMesh = this.game.loadMeshes( modelFile, 1 )[0];

		if( segment >= 0 ) {
			short[] values;
			int segmentHandle;

			values = new short[4];
			segmentHandle = this.game.openSegment( segment );

			// Each entry is a tagged point in 1/1024 units; y and z are swapped and z is negated.
			for( int point = 0; point < 18; point++ ) {
				float[] target;
				int component;
				float value;

				// The tag picks the array and the loop index picks the slot: wheels use points
				// 0-3, lights from 4, markers from 9, exhaust 11-17, so seven exhaust points to
				// match the seven flames in updateWheels. For example a stored 512 becomes 0.5.
				switch( this.game.readShort( segmentHandle ) ) {
					case 1:
						values[3] = this.game.readShort( segmentHandle );
						values[0] = this.game.readShort( segmentHandle );
						values[1] = this.game.readShort( segmentHandle );
						values[2] = this.game.readShort( segmentHandle );
						this.wheelPositions[point][0] = values[0] / 1024.0f;
						this.wheelPositions[point][1] = values[2] / 1024.0f;
						this.wheelPositions[point][2] = -(values[1] / 1024.0f);
						target = this.wheelPositions[point];
						component = 3;
						value = values[3] / 1024.0f;
						break;

					case 2:
						// Lights read a fourth value like wheels do, but only wheels keep it, in
						// their fourth component.
						values[3] = this.game.readShort( segmentHandle );
						values[0] = this.game.readShort( segmentHandle );
						values[1] = this.game.readShort( segmentHandle );
						values[2] = this.game.readShort( segmentHandle );
						this.lightPositions[point - 4][0] = values[0] / 1024.0f;
						this.lightPositions[point - 4][1] = values[2] / 1024.0f;
						target = this.lightPositions[point - 4];
						component = 2;
						value = -(values[1] / 1024.0f);
						break;

					case 3:
						values[0] = this.game.readShort( segmentHandle );
						values[1] = this.game.readShort( segmentHandle );
						values[2] = this.game.readShort( segmentHandle );
						this.anchorPosition[0] = values[0] / 1024.0f;
						this.anchorPosition[1] = values[2] / 1024.0f;
						target = this.anchorPosition;
						component = 2;
						value = -(values[1] / 1024.0f);
						break;

					case 4:
						values[0] = this.game.readShort( segmentHandle );
						values[1] = this.game.readShort( segmentHandle );
						values[2] = this.game.readShort( segmentHandle );
						this.markerPositions[point - 9][0] = values[0] / 1024.0f;
						this.markerPositions[point - 9][1] = values[2] / 1024.0f;
						target = this.markerPositions[point - 9];
						component = 2;
						value = -(values[1] / 1024.0f);
						break;

					case 5:
						values[0] = this.game.readShort( segmentHandle );
						values[1] = this.game.readShort( segmentHandle );
						values[2] = this.game.readShort( segmentHandle );
						this.exhaustPositions[point - 11][0] = values[0] / 1024.0f;
						this.exhaustPositions[point - 11][1] = values[2] / 1024.0f;
						target = this.exhaustPositions[point - 11];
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

			this.game.requestState( segment );

			// The light meshes are held on the game and loaded once for all vehicles.
			if( this.game.lightMesh0 == null ) {
				Throwable error;

				error = null;

				try {
					Mesh[] meshes;
					Appearance appearance;

					meshes = this.game.loadMeshes( "lights.m3g", 1 );
					this.game.lightMesh0 = meshes[0];
					appearance = this.game.lightMesh0.getAppearance( 0 );
					appearance.setCompositingMode( this.game.lightCompositing );
					appearance.getTexture( 0 ).setBlending( 228 );
					this.game.lightMesh1 = meshes[1];
					appearance = this.game.lightMesh1.getAppearance( 0 );
					appearance.setCompositingMode( this.game.lightCompositing );
					appearance.getTexture( 0 ).setBlending( 228 );
					this.game.lightMesh2 = meshes[2];
					appearance = this.game.lightMesh2.getAppearance( 0 );
					appearance.setCompositingMode( this.game.lightCompositing );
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

		if( this.carModel < 5 ) {
			// 46 is '.', so "car_tuner.m3g" gives "car_tuner_texture.png".
			this.texturePath = modelFile.substring( 0, modelFile.lastIndexOf( 46 ) );
			this.texturePath = new StringBuffer().append( this.texturePath ).append( "_texture.png" ).toString();

			// Base images are cached per model and loaded only on first use.
			if( this.game.iconImages[this.carModel] == null ) {
				this.game.iconImages[this.carModel] = GameCanvas.loadImage( this.texturePath );
			}

			this.textureLoaded = true;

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
		if( (this.carModel < 0) || (this.carModel >= 5) ) {
			return;
		}

		if( (this.game.iconImages[this.carModel] == null) || (!this.textureLoaded) ) {
			return;
		}

		// partLevels[2] chooses the front decal and partLevels[3] the rear one: level 1 selects
		// one sprite and any higher level another. Level 0, or a model with no case, leaves -1.
		frontLevel = this.partLevels[2];
		frontDecal = -1;

		if( frontLevel >= 1 ) {
			switch( this.carModel ) {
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

		rearLevel = this.partLevels[3];
		rearDecal = -1;

		if( rearLevel >= 1 ) {
			switch( this.carModel ) {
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

		this.game.backGraphics.setClip( 0, 0, this.game.iconImages[this.carModel].getWidth(), this.game.iconImages[this.carModel].getHeight() );
		this.game.backGraphics.drawImage( this.game.iconImages[this.carModel], 0, 0, 20 );

		this.game.backGraphics.setClip( 0, 0, this.game.iconImages[this.carModel].getWidth(), this.game.iconImages[this.carModel].getHeight() );
		this.drawDecal( this.game.backGraphics, frontDecal );

		pixelCount = this.game.iconImages[this.carModel].getWidth() * this.game.iconImages[this.carModel].getHeight();
		pixels = new int[pixelCount];

		this.game.backBuffer2.getRGB( pixels, 0, this.game.iconImages[this.carModel].getWidth(), 0, 0, this.game.iconImages[this.carModel].getWidth(), this.game.iconImages[this.carModel].getHeight() );

		// tintPalette gets the untouched pixels next to the copy it changes.
		original = new int[pixelCount];

		System.arraycopy( pixels, 0, original, 0, pixelCount );

		// The front decal is drawn before this tint and is recoloured with the body; the rear
		// decal is drawn after it and keeps its own colours.
		this.tintPalette( pixels, original );
		this.game.backGraphics.drawRGB( pixels, 0, this.game.backBuffer2.getWidth(), 0, 0, this.game.backBuffer2.getWidth(), this.game.backBuffer2.getHeight(), true );

		this.drawDecal( this.game.backGraphics, rearDecal );

		buffer = this.game.backBuffer2;

		if( this.partLevels[1] > 0 ) {
			// Two wings per model, indexed by level: model 3 at level 2 uses mesh 7.
			wing = this.game.loadMeshes( "wings.m3g", 1 )[(this.carModel * 2) + (this.partLevels[1] - 1)];
		} else {
			wing = null;
		}

		this.wingMesh = wing;

		// 99 is Image2D.RGB, so the texture has no alpha channel.
		texture = new Texture2D( new Image2D( 99, buffer ) );
		texture.setFiltering( 208, 210 );
		texture.setWrapping( 241, 241 );
		texture.setBlending( 228 );

		appearance = this.carMesh.getAppearance( 0 );
		appearance.setTexture( 0, texture );
		appearance.setCompositingMode( this.game.compositeE );
	}


	private void updateWheels( Transform transform ) {
		int intensity;
		float targetScale;
		Appearance appearance;

		if( this.game.actors == null ) {
			return;
		}

		if( this.game.actors[0].frameTicks <= 0 ) {
			return;
		}

		if( this.exhaustVertices == null ) {
			return;
		}

		// smoothedHeading is set equal to heading here, so the wrap and damping below start from a
		// difference of zero.
		this.smoothedHeading = this.heading;

		if( this.exhaustPositions[0] == null ) {
			return;
		}

		// Example: elapsedTime 100 and frameTicks 1000 give 25 - 2000 + 11000 = 9025, so
		// targetScale is about 1.8.
		intensity = (this.game.actors[0].elapsedTime / 4) - 2000 + (((3000 - this.game.actors[0].frameTicks) / 2) + 10000);

		if( intensity < 0 ) {
			return;
		}

		targetScale = intensity * 0.0002f;

		// Keep the heading difference within half a turn (angles wrap at 1 << 24).
		if( (this.smoothedHeading - this.heading) > 8388608 ) {
			this.smoothedHeading = this.smoothedHeading - 16777216;
		} else if( (this.smoothedHeading - this.heading) < -8388608 ) {
			this.smoothedHeading = this.smoothedHeading + 16777216;
		}

		this.smoothedHeading -= this.heading;
		this.smoothedHeading = ((this.smoothedHeading >> 4) * (this.game.interpolateCosine( -800 ) >> 4)) >> 8;
		this.smoothedHeading += this.heading;

		appearance = this.exhaustAppearance;
		// Eases toward the target, keeping 90% of the old scale each frame.
		this.exhaustScale = (this.exhaustScale * 9.0f + targetScale) / 10.0f;

		for( int flame = 0; flame < 7; flame++ ) {
			int color;

			this.game.tempTransform.set( transform );
			this.game.tempTransform.postTranslate( this.exhaustPositions[flame][0], this.exhaustPositions[flame][1], this.exhaustPositions[flame][2] );

			// 2.1457672E-5 is 360 / 2^24, which turns the 24-bit angle units into degrees.
			this.game.tempTransform.postRotate( (this.smoothedHeading - this.heading) * 2.1457672E-5f, 0.0f, 1.0f, 0.0f );

			this.game.tempTransform.postRotate( -(this.game.actors[0].lateralVel * 2.1457672E-5f), 1.0f, 0.0f, 0.0f );
			this.game.tempTransform.postScale( this.exhaustScale, 1.0f, this.exhaustScale );

			// Offsets stop advancing while controlMode is 3, so the flames freeze.
			if( this.game.controlMode != 3 ) {
				// Example: elapsedTime 100 advances the offset by 41. The mask keeps it in 16
				// bits.
				this.offsets[flame] += (this.game.actors[0].elapsedTime * 1700) >> 12;
				this.offsets[flame] &= 0xffff;
			}

			// 7.6293945E-6 is 1/131072, so a 16-bit offset scrolls the texture by up to half its
			// height.
			appearance.getTexture( 0 ).setTranslation( 0.0f, this.offsets[flame] * -7.6293945E-6f, 0.0f );

			appearance.getTexture( 0 ).translate( 0.0f, this.game.actors[0].elapsedTime * -7.6293945E-6f, 0.0f );

			color = ((128 + (this.game.interpolateSine( this.offsets[flame] + 49152 ) >> 7)) << 24) | 0xffffff;
			this.exhaustVertices.setDefaultColor( color );
			this.game.graphics3D.render( this.exhaustVertices, this.exhaustStrips, appearance, this.game.tempTransform );
		}
	}
}
