package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Vehicle implements PlayerListener {

    private static final String RMS_PROFILE_NAME = "FFF_profile";
    private static final int FFF_PROFILE_PROTOCOL_VER = 90001;
    private static final String UNITY_USER_TAG_PROP = "UNITYUSERTAG";
    private static final String UNITY_DEVICE_ID_PROP = "UNITYDEVICEID";
    private static final String UNITY_CONTENT_TYPE_PROP = "UNITYCONTENTTYPE";
    private static final String UNITY_GAME_ID_PROP = "UNITYGAMEID";
    private static final String EAP_CMD_REGISTER_USER = "REGISTERUSER";
    private static final String EAP_CMD_ADD_SCORE = "addHighScore";
    private static final String EAP_CMD_GET_SCORE = "getHighScore";
    private static final String EAP_CMD_RATE_GAME = "RATEGAME";
    private static final String EAP_CMD_LOOKUP_USER_PROP = "LookupUserProp";
    private static final String DEFAULT_UNITYCONTENTTYPE = "*/*";
    private static final String DEFAULT_UNITYUSERTAG = "UNITYUSERID";

    public static MIDlet midlet;
    public static String statusText = "";
    private Vehicle partner;
    public Vehicle[] wheels;
    public int propModel;
    public VertexBuffer glowBuffer;
    public TriangleStripArray glowStrip;
    public float[][] cornerPoints;
    public int specialModel;
    public float boundsScale;
    public int entityId;
    public int maxSpeed;
    public int acceleration;
    public int grip;
    public int topSpeed;
    public int brakeTime;
    public short[] activeLine;
    public int kind;
    public int count;
    public short[] altLine;
    public int currentIndex;
    public GameCanvas world;
    public boolean visible;
    public Mesh mesh;
    public int[] screenCoords;
    public Vehicle leader;
    public Mesh shadowMesh;
    public int finishTime;
    public int[] bestTimes;
    public boolean reverseDirection;
    public boolean enabled;
    public int bodyModel;
    public int timer;
    public int stage;
    public boolean persistent;
    public int[] counters;
    public VertexArray cornerBuffer;
    public int[] lapSplits;
    public VertexBuffer colorBuffer;
    public TriangleStripArray exhaustStrip;
    public int velZ;
    public int extraModel;
    public float[][] bodyPoints;
    public int handling;
    public float[][] axlePoints;
    public int lateralVel;
    public float[] centerPoint;
    public float[][] exhaustPositions;
    public Appearance appearance;
    public boolean wrongWay;
    public Appearance shadowAppearance;
    public int directionFilter;
    public Appearance[] appearances;
    public VertexBuffer exhaustVertices;
    public TriangleStripArray speedStrip;
    public int animState;
    public int frameIndex;
    public Transform carTransform;
    public int currentMaxSpeed;
    public int velX;

    /**
     * Maps a level to speed, gravity and acceleration limits. For active cars level 6 is clamped
     * to 5 first. Levels -1 and 3 share the same values, and unknown levels zero everything.
     */
    public void applyLevel(int level) {
        if (this.enabled) {
            if (level == 6) {
                level = 5;
            }
        }

        int accelTarget;
        switch (level) {
            case -1:
                this.acceleration = 100;
                this.maxSpeed = 14000;
                accelTarget = 85;
                break;
            case 0:
                this.acceleration = 65;
                this.maxSpeed = 11900;
                accelTarget = 68;
                break;
            case 1:
                this.acceleration = 75;
                this.maxSpeed = 11900;
                accelTarget = 68;
                break;
            case 2:
                this.acceleration = 83;
                this.maxSpeed = 13020;
                accelTarget = 63;
                break;
            case 3:
                this.acceleration = 100;
                this.maxSpeed = 14000;
                accelTarget = 85;
                break;
            case 4:
                this.acceleration = 50;
                this.maxSpeed = 11200;
                accelTarget = 42;
                break;
            case 5:
                this.acceleration = 90;
                this.maxSpeed = 12600;
                accelTarget = 51;
                break;
            case 6:
                this.acceleration = 80;
                this.maxSpeed = 11200;
                accelTarget = 68;
                break;
            default:
                this.maxSpeed = 0;
                this.acceleration = 0;
                accelTarget = 0;
                break;
        }
        this.grip = accelTarget;

        this.extraModel = 128;
        // Non-active cars are scaled depending on the player's mode
        if (!this.enabled) {
            if (this.world.player2.frameIndex == 6 || this.world.player2.frameIndex == 1) {
                this.maxSpeed = this.maxSpeed * 3 / 4;
            } else {
                this.maxSpeed = this.maxSpeed * 5 / 4;
            }
            this.grip = this.grip * 4 / 3;
        }

        // Doubling happens after the table lookup, so level 2 ends with maxSpeed 166.
        this.acceleration *= 2;
        // A boost replaces gravityLimit outright, discarding the table value and the scaling
        // above. It is 3500 on the ground and 1750 when airborne2 is set.
        if (this.persistent) {
            this.maxSpeed = !this.wrongWay ? 3500 : 1750;
        }

        // Both copies take the final adjusted values, so they must stay after every adjustment
        // above.
        this.topSpeed = this.maxSpeed;
        this.handling = this.grip;
    }

    public void clearProfile() {
        try {
            // Deletion failures, including a missing store, are ignored, so resetState2 always
            // runs.
            RecordStore.deleteRecordStore(RMS_PROFILE_NAME);
        } catch (RecordStoreException e) {
        }
        resetState2();
        System.err.println("Profile Cleared");
    }

    public void resetProfile() {
        try {
            // A missing store is not an error here. Any other delete failure falls back to
            // clearProfile, which tries the delete again and then resets state. saveProfile(false)
            // runs in every case.
            RecordStore.deleteRecordStore(RMS_PROFILE_NAME);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            clearProfile();
        }
        saveProfile(false);
    }

    public static void closeStreams(DataInputStream inStream,
            DataOutputStream outStream, HttpConnection hConn) {
        // Each close has its own try, so one failing close never skips the others. Null arguments
        // are skipped, which lets callers pass streams that were never opened.
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
            }
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
            }
        }
        if (hConn != null) {
            try {
                hConn.close();
            } catch (IOException e) {
            }
        }
    }

    public static int rateGame(int rating, String uid) {
        DataOutputStream dout = null;
        HttpConnection hConn = null;
        DataInputStream din = null;
        int result;
        try {
            hConn = openConnection();
            dout = openRequest(hConn, 1);
            dout.writeUTF(EAP_CMD_RATE_GAME);
            dout.writeInt(rating);
            din = openResponseStream(hConn);
            result = din.readInt();
            return result;
        } catch (Exception e) {
            return 0;
        } finally {
            closeStreams(din, dout, hConn);
        }
    }

    public static DataInputStream getHighScore(int trackId, int gameId, String uid) {
        DataOutputStream dout = null;
        HttpConnection hConn = null;
        DataInputStream din = null;
        try {
            hConn = openConnection();
            dout = openRequest(hConn, 1);
            dout.writeUTF(EAP_CMD_GET_SCORE);
            dout.writeInt(trackId);
            dout.writeInt(gameId);
            dout.writeUTF("");
            din = openResponseStream(hConn);
            DataInputStream result = din;
            // A negative leading int means there is no score data. The stream is closed and null
            // is returned, so a non-null result always has its status int already consumed.
            if (din.readInt() < 0) {
                din.close();
                result = null;
            }
            // The returned stream stays open for the caller
            closeStreams(null, dout, hConn);
            return result;
        } catch (Exception e) {
            closeStreams(din, dout, hConn);
            return null;
        } catch (Throwable e) {
            closeStreams(null, dout, hConn);
            throw e;
        }
    }

    public static int addHighScore(int newScoreMills, String seconds,
            String time, StringBuffer msg) {
        DataOutputStream dout = null;
        HttpConnection hConn = null;
        DataInputStream din = null;
        // This method starts at -1, but lookupUserProp and registerUser start at 0. Each caller
        // must compare against its own method's failure value. If reading the message fails after
        // the code was read, the code is still returned and msg stays unchanged.
        int responseCode = -1;
        try {
            hConn = openConnection();
            dout = openRequest(hConn, 1);
            dout.writeUTF(EAP_CMD_ADD_SCORE);
            dout.writeInt(newScoreMills);
            dout.writeUTF("");
            dout.writeUTF("");
            din = openResponseStream(hConn);
            responseCode = din.readInt();
            msg.append(din.readUTF());
        } catch (Exception e) {
        } finally {
            closeStreams(din, dout, hConn);
        }
        return responseCode;
    }

    public static int lookupUserProp(String propertyName, StringBuffer msg) {
        DataOutputStream dout = null;
        HttpConnection hConn = null;
        DataInputStream din = null;
        int responseCode = 0;
        try {
            hConn = openConnection();
            dout = openRequest(hConn, 1);
            dout.writeUTF(EAP_CMD_LOOKUP_USER_PROP);
            dout.writeUTF(propertyName);
            din = openResponseStream(hConn);
            responseCode = din.readInt();
            msg.append(din.readUTF());
        } catch (Exception e) {
        } finally {
            closeStreams(din, dout, hConn);
        }
        return responseCode;
    }

    public static int registerUser(String webId, String webAuth, StringBuffer msg) {
        DataOutputStream dout = null;
        HttpConnection hConn = null;
        DataInputStream din = null;
        int responseCode = 0;
        try {
            hConn = openConnection();
            dout = openRequest(hConn, 1);
            dout.writeUTF(EAP_CMD_REGISTER_USER);
            dout.writeUTF(webId);
            // A null webAuth leaves the field out of the body. The server then sees only the id
            // after the command name.
            if (webAuth != null) {
                dout.writeUTF(webAuth);
            }
            din = openResponseStream(hConn);

            responseCode = din.readInt();
            msg.append(din.readUTF());
        } catch (Exception e) {
        } finally {
            closeStreams(din, dout, hConn);
        }
        return responseCode;
    }

    public static DataOutputStream openRequest(HttpConnection hConn, int cmd) {
        try {
            hConn.setRequestMethod(HttpConnection.POST);

            String contentType = midlet.getAppProperty(UNITY_CONTENT_TYPE_PROP);
            if (contentType != null) {
                contentType.trim();
                if ("NONE".equals(contentType)) {
                    contentType = null;
                }
            } else {
                contentType = DEFAULT_UNITYCONTENTTYPE;
            }
            if (contentType != null) {
                hConn.setRequestProperty("content-type", contentType);
            }

            hConn.setRequestProperty("accept", "*/*");
            DataOutputStream dout = new DataOutputStream(hConn.openOutputStream());

            String uid;
            if (midlet.getAppProperty(UNITY_USER_TAG_PROP) != null) {
                uid = midlet.getAppProperty(UNITY_USER_TAG_PROP).trim();
            } else {
                uid = DEFAULT_UNITYUSERTAG;
            }

            // Every request starts with this fixed header: protocol version int, user id UTF,
            // device id int, game id int, statusText UTF, int 0, command int. Each caller then
            // appends a command name and its arguments, so the server reads fields in exactly this
            // order.
            dout.writeInt(FFF_PROFILE_PROTOCOL_VER);

            // UNITYUSERTAG does not hold the user id itself. It names another application property
            // whose value is sent, and "UNITYUSERID" is the name used when the tag is absent. If
            // the named property is missing, the trim call fails.
            dout.writeUTF(midlet.getAppProperty(uid).trim());
            // UNITYDEVICEID must be present and numeric. Otherwise the parse or trim fails, and
            // the failure reaches the calling method, which reports its failure value.
            dout.writeInt(Integer.parseInt(midlet.getAppProperty(UNITY_DEVICE_ID_PROP).trim()));

            // The game id is optional. A missing or non-numeric UNITYGAMEID sends -1 instead of
            // failing the request.
            int gameId = -1;
            try {
                String gid = midlet.getAppProperty(UNITY_GAME_ID_PROP);
                if (gid != null) {
                    gameId = Integer.parseInt(gid.trim());
                }
            } catch (Exception e) {
                gameId = -1;
            }
            dout.writeInt(gameId);
            dout.writeUTF(statusText);
            dout.writeInt(0);
            // All callers here pass 1. The command name written right after the header tells the
            // operations apart.
            dout.writeInt(cmd);
            return dout;
        } catch (Throwable thrown) {
            // Every failure while building the request is thrown on rather than swallowed. The
            // callers' catch blocks therefore see it and close the connection.
            throw rethrow(thrown);
        }
    }

    private void loadEffects(String resources) {
        // The car mesh is loaded once and shared through the world. Later vehicles reuse the first
        // one loaded.
        if (this.world.skyMesh == null) {
            Mesh[] meshes = this.world.loadMeshes(resources, 1);
            this.world.skyMesh = meshes[0];
        }

        // Effect geometry and textures are built only for enabled vehicles. appearances must
        // already hold three slots, as the two-argument constructor allocates.
        if (this.reverseDirection) {
            VertexArray speedPositions = new VertexArray(3, 3, 2);
            VertexArray speedTexCoords = new VertexArray(3, 2, 2);
            short[] speedVertices = new short[]{-80, 0, 0, 0, 0, 1500, 80, 0, 0};
            short[] speedCoords = new short[]{0, 0, 1, 1, 2, 0};
            speedPositions.set(0, 3, speedVertices);
            speedTexCoords.set(0, 3, speedCoords);
            this.glowBuffer = new VertexBuffer();
            this.glowBuffer.setDefaultColor(-65536);
            // The 0.001 scale turns these shorts into a triangle 0.16 wide (±80) and 1.5 long.
            this.glowBuffer.setPositions(speedPositions, 0.001F, null);
            // The 0.5 scale maps the texture coordinates to (0,0), (0.5,0.5) and (1,0).
            this.glowBuffer.setTexCoords(0, speedTexCoords, 0.5F, null);
            int[] speedIndices = new int[]{0, 1, 2};
            int[] speedLengths = new int[]{3};
            this.glowStrip = new TriangleStripArray(speedIndices, speedLengths);
            short[] exhaustCorners = new short[]{-250, 0, 0, -250, 0, 1200, 250, 0, 1200,
                250, 0, 0};
            short[] exhaustCoords = new short[]{0, 0, 0, 1, 1, 1, 1, 0};
            VertexArray exhaustPositionArray = new VertexArray(4, 3, 2);
            VertexArray exhaustTexCoords = new VertexArray(4, 2, 2);
            exhaustPositionArray.set(0, 4, exhaustCorners);
            exhaustTexCoords.set(0, 4, exhaustCoords);
            this.exhaustVertices = new VertexBuffer();
            this.exhaustVertices.setDefaultColor(-65536);
            // At 0.001 scale the quad spans ±0.25 across and 1.2 along.
            this.exhaustVertices.setPositions(exhaustPositionArray, 0.001F, null);
            this.exhaustVertices.setTexCoords(0, exhaustTexCoords, 1.0F, null);
            // The corners are listed going around the quad, so the strip visits them as 0,1,3,2 to
            // form two triangles covering it.
            int[] exhaustIndices = new int[]{0, 1, 3, 2};
            int[] exhaustLengths = new int[]{4};
            this.speedStrip = new TriangleStripArray(exhaustIndices, exhaustLengths);
            Texture2D texture = GameCanvas.createTexture("speed_effect.png", GameCanvas.loadImage("speed_effect.png"), true);
            this.appearance = new Appearance();
            this.appearance.setTexture(0, texture);
            // All effect appearances share the world's polygon and blend modes, so changing those
            // objects affects every one of them.
            this.appearance.setPolygonMode(this.world.polygonMode);
            this.appearance.setCompositingMode(this.world.blendMode);
            texture = GameCanvas.createTexture("speedNitro_effect.png", GameCanvas.loadImage("speedNitro_effect.png"), true);
            this.shadowAppearance = new Appearance();
            this.shadowAppearance.setTexture(0, texture);
            this.shadowAppearance.setPolygonMode(this.world.polygonMode);
            this.shadowAppearance.setCompositingMode(this.world.blendMode);
            texture = GameCanvas.createTexture("nitro_01.png", GameCanvas.loadImage("nitro_01.png"), true);
            this.appearances[0] = new Appearance();
            this.appearances[0].setTexture(0, texture);
            this.appearances[0].setPolygonMode(this.world.polygonMode);
            this.appearances[0].setCompositingMode(this.world.blendMode);
            texture = GameCanvas.createTexture("nitro_02.png", GameCanvas.loadImage("nitro_02.png"), true);
            this.appearances[1] = new Appearance();
            this.appearances[1].setTexture(0, texture);
            this.appearances[1].setPolygonMode(this.world.polygonMode);
            this.appearances[1].setCompositingMode(this.world.blendMode);
            texture = GameCanvas.createTexture("nitro_03.png", GameCanvas.loadImage("nitro_03.png"), true);
            this.appearances[2] = new Appearance();
            this.appearances[2].setTexture(0, texture);
            this.appearances[2].setPolygonMode(this.world.polygonMode);
            this.appearances[2].setCompositingMode(this.world.blendMode);
            this.bodyModel = 0;
        }
    }

    public Vehicle(GameCanvas gc, boolean enabled) {
        this.world = gc;
        this.cornerBuffer = new VertexArray(4, 3, 2);
        this.colorBuffer = new VertexBuffer();
        // This one-element array doubles as the strip-length table: one strip of 4 vertices
        // starting at index 0.
        this.bestTimes = new int[]{4};
        this.exhaustStrip = new TriangleStripArray(0, this.bestTimes);
        // Twelve shorts are four vertices of three components, matching the four-vertex array they
        // fill.
        this.activeLine = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.altLine = new short[4];
        this.bodyPoints = new float[4][4];
        this.axlePoints = new float[4][3];
        this.centerPoint = new float[3];
        this.exhaustPositions = new float[2][3];
        this.appearances = new Appearance[3];
        this.cornerPoints = new float[7][3];
        this.screenCoords = new int[7];
        this.propModel = -1;
        this.reverseDirection = enabled;
        this.lapSplits = new int[4];
        this.reset();
        this.mesh = null;
        this.shadowMesh = null;
        this.world.compositing.setBlending(68);
        this.world.compositing.setDepthTestEnable(true);
        this.world.compositing.setDepthWriteEnable(true);
        this.world.appearance.setPolygonMode(this.world.polygonMode);
        this.world.appearance.setCompositingMode(this.world.compositing);
        this.cornerBuffer.set(0, 4, this.activeLine);
        // The 0.03125 scale is 1/32, so a stored short of 32 is one unit.
        this.colorBuffer.setPositions(this.cornerBuffer, 0.03125F, null);
        this.colorBuffer.setDefaultColor(-14869219);

        // The back-buffer graphics are created once and shared through the world.
        if (this.world.backGraphics == null) {
            this.world.backGraphics = this.world.backBuffer2.getGraphics();
        }
        this.boundsScale = 0.0F;
        this.screenCoords[0] = 0;
        this.screenCoords[1] = 32768;
        this.kind = 0;
    }

    public Vehicle(GameCanvas gc, boolean racing, boolean ranked) {
        this.world = gc;
        this.entityId = -1;
        this.lapSplits = new int[16];
        // The four wheels are separate Vehicle instances created with the no-argument constructor.
        this.wheels = new Vehicle[4];
        this.bestTimes = new int[4];
        this.screenCoords = new int[3];
        this.counters = new int[3];
        this.leader = null;
        this.partner = new Vehicle();
        this.carTransform = new Transform();
        for (int i = 0; i < 4; i++) {
            this.wheels[i] = new Vehicle();
        }
    }

    public void setupFreeRace(Vehicle opponent, int cup) {
        opponent.reverseDirection = true;
        // -2 marks a race outside a cup. Cup races store the race index here instead. applyLevel
        // later overwrites this field with accelRate.
        opponent.handling = -2;
        this.count = cup;
        // goalValue is -1 for a free race, 0 for a track race and 10000 for a timed race.
        brakeTime = -1;
        // Non-cup races use the odd course cup*2+1, while cup races use the even cup*2. Example:
        // cup 1 gives course 3 here and course 2 in setupCupRace.
        opponent.setupLevelObjects(cup * 2 + 1, 0);
        opponent.frameIndex = 0;
        opponent.kind = 2;
        opponent.stage = 0;
        opponent.directionFilter = 0;
    }

    public void setupTrackRace(Vehicle opponent, int cup) {
        opponent.reverseDirection = true;
        opponent.handling = -2;
        this.count = cup;
        brakeTime = 0;
        opponent.setupLevelObjects(cup * 2 + 1, 0);
        // targetNode is written after setupLevelObjects, so this value wins over anything setupLevelObjects set.
        opponent.specialModel = 763;
        opponent.frameIndex = 0;
        opponent.kind = 2;
        opponent.stage = 1;
        opponent.animState = 0;
        opponent.directionFilter = 0;
        finishTime = 13;
    }

    public void setupTimedRace(Vehicle opponent, int cup) {
        opponent.reverseDirection = true;
        opponent.handling = -2;
        this.count = cup;
        brakeTime = 10000;
        opponent.setupLevelObjects(cup * 2 + 1, 0);
        opponent.frameIndex = 1;
        opponent.kind = 2;
        opponent.stage = 1;
        opponent.animState = 0;
        opponent.directionFilter = 180000;
        // Clears a handicap that cup 1 race 4 may have left. Other setups leave the handicap as it
        // is.
        world.player2.currentMaxSpeed = 0;
    }

    /**
     * Race settings are looked up by cup and race index. trackId and goalValue are set on this
     * vehicle, the rest on the opponent. An unknown cup or race changes nothing beyond enabled,
     * colorAlpha and cup.
     */
    public void setupCupRace(Vehicle opponent, int cup, int race) {
        int course = cup * 2;
        opponent.reverseDirection = true;
        opponent.handling = race;
        this.count = cup;
        // Each cup first resets goalValue to 0. Only some races override it.
        switch (this.count) {
            case 0:
                brakeTime = 0;
                if (race == 0) {
                    finishTime = 2;
                    opponent.setupLevelObjects(course, 3);
                    opponent.frameIndex = 0;
                    opponent.kind = 3;
                    opponent.stage = 2;
                    opponent.directionFilter = 0;
                } else if (race == 1) {
                    finishTime = 2;
                    opponent.setupLevelObjects(course, 12);
                    opponent.frameIndex = 3;
                    opponent.kind = 3;
                    opponent.stage = 0;
                    opponent.directionFilter = 105000;
                } else if (race == 2) {
                    finishTime = 2;
                    opponent.setupLevelObjects(course, 10);
                    opponent.frameIndex = 1;
                    opponent.kind = 3;
                    opponent.stage = 1;
                    opponent.directionFilter = 180000;
                    brakeTime = 200;
                }
                break;
            case 1:
                brakeTime = 0;
                switch (race) {
                    case 0:
                        finishTime = 3;
                        opponent.setupLevelObjects(course, 12);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 50000;
                        break;
                    case 1:
                        finishTime = 11;
                        opponent.setupLevelObjects(course, 0);
                        // Races that set targetNode to -1 here override setupLevelObjects. The others keep
                        // whatever setupLevelObjects or an earlier setup left.
                        opponent.specialModel = -1;
                        opponent.frameIndex = 0;
                        opponent.kind = 3;
                        opponent.stage = 1;
                        opponent.directionFilter = 0;
                        break;
                    case 2:
                        finishTime = 3;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 2;
                        opponent.kind = 1;
                        opponent.stage = 1;
                        opponent.directionFilter = 90000;
                        brakeTime = 1000;
                        break;
                    case 3:
                        finishTime = 3;
                        opponent.setupLevelObjects(course, 13);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 50000;
                        break;
                    case 4:
                        finishTime = 11;
                        opponent.setupLevelObjects(course, 10);
                        opponent.frameIndex = 2;
                        opponent.kind = 3;
                        opponent.stage = 2;
                        opponent.directionFilter = 120000;
                        opponent.animState = 3;
                        // This handicap stays in effect until setupTimedRace clears it.
                        world.player2.currentMaxSpeed = 100;
                        break;
                    case 5:
                        finishTime = 4;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 1;
                        opponent.kind = 3;
                        opponent.stage = 1;
                        opponent.directionFilter = 180000;
                        break;
                    case 6:
                        finishTime = 5;
                        opponent.setupLevelObjects(course, 14);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 50000;
                        brakeTime = 1200;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                brakeTime = 0;
                switch (race) {
                    case 0:
                        finishTime = 7;
                        opponent.setupLevelObjects(course, 12);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 48000;
                        break;
                    case 1:
                        finishTime = 1;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 2;
                        opponent.kind = 3;
                        opponent.stage = 1;
                        opponent.directionFilter = 90000;
                        break;
                    case 2:
                        finishTime = 7;
                        opponent.setupLevelObjects(course, 2);
                        opponent.frameIndex = 0;
                        opponent.kind = 3;
                        opponent.stage = 2;
                        opponent.directionFilter = 0;
                        brakeTime = 4500;
                        break;
                    case 3:
                        finishTime = 7;
                        opponent.setupLevelObjects(course, 13);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 50000;
                        break;
                    case 4:
                        finishTime = 8;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 2;
                        opponent.kind = 3;
                        opponent.stage = 1;
                        opponent.directionFilter = 90000;
                        break;
                    case 5:
                        finishTime = 9;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 1;
                        opponent.kind = 3;
                        opponent.stage = 1;
                        opponent.directionFilter = 120000;
                        break;
                    case 6:
                        finishTime = 8;
                        opponent.setupLevelObjects(course, 14);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 30000;
                        break;
                    case 7:
                        finishTime = 8;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 1;
                        opponent.kind = 1;
                        opponent.stage = 1;
                        opponent.directionFilter = 180000;
                        brakeTime = 5500;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                brakeTime = 0;
                switch (race) {
                    case 0:
                        finishTime = 6;
                        opponent.setupLevelObjects(course, 12);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 40000;
                        break;
                    case 1:
                        finishTime = 6;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 1;
                        opponent.kind = 3;
                        opponent.stage = 1;
                        opponent.directionFilter = 200000;
                        break;
                    case 2:
                        finishTime = 6;
                        opponent.setupLevelObjects(course, 10);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 2;
                        opponent.kind = 3;
                        opponent.stage = 1;
                        opponent.directionFilter = 90000;
                        break;
                    case 3:
                        finishTime = 6;
                        opponent.setupLevelObjects(course, 13);
                        opponent.frameIndex = 3;
                        opponent.kind = 3;
                        opponent.stage = 0;
                        opponent.directionFilter = 35000;
                        break;
                    case 4:
                        finishTime = 6;
                        opponent.setupLevelObjects(course, 2);
                        opponent.specialModel = -1;
                        opponent.frameIndex = 0;
                        opponent.kind = 3;
                        opponent.stage = 3;
                        opponent.directionFilter = 0;
                        brakeTime = 90000;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
