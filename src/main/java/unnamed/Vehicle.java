package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class Vehicle implements PlayerListener {
    public static MIDlet midlet;
    public static String statusText = "";
    private int transitionPhase;
    private int phaseStart;
    private Vehicle partner;
    private int collisionTimer;
    public int segmentIndex;
    private int lateralSpeed;
    private int dirX;
    private int dirZ;
    private int segmentAngle;
    private int nextSegment;
    private int sideOffset;
    private int targetX;
    private int targetZ;
    private int lapTime;
    private int bestLap;
    private int raceTime;
    private int checkpoint;
    private int racePosition;
    private int lapsDone;
    private boolean airborne;
    private int airTime;
    private int spinTimer;
    private int skidTimer;
    private int jumpTimer;
    private int contactCount;
    private int lastCheckpoint;
    private int steerInput;
    private int throttleInput;
    private int brakeInput;
    private int driftTimer;
    private int shakeTimer;
    private int smokeTimer;
    private int sparkTimer;
    private int flashTimer;
    private int boostTimer;
    private int boostLevel;
    private int damageLevel;
    private int repairTimer;
    private int hitCount;
    private int hitTimer;
    private int respawnTimer;
    private int stuckTimer;
    private int idleTimer;
    private int engineSound;
    private int gearIndex;
    private int rpm;
    public int soundTimer;
    public Vehicle[] wheels;
    public int propModel;
    public VertexBuffer glowBuffer;
    public int shadowModel;
    public TriangleStripArray glowStrip;
    public short[] waypoints;
    public int tintColor;
    public float[][] cornerPoints;
    public int specialModel;
    public int waypointCount;
    public int bumpX;
    public float boundsScale;
    public int bumpZ;
    public int debrisX;
    public int debrisZ;
    public int entityId;
    public int fireCooldown;
    public int maxSpeed;
    public int acceleration;
    public int grip;
    public int topSpeed;
    public int[][] boneTable;
    public Vehicle[] soundSlots;
    public boolean dirtyFlag;
    public int brakeTime;
    public short gear;
    public Player mediaPlayer;
    public short[] activeLine;
    public short selectedIndex;
    public Vehicle[] children;
    public int kind;
    public boolean isDriven;
    public int count;
    public short[] altLine;
    public short offsetX;
    public Vehicle follower;
    public int currentIndex;
    public String[] lines;
    public GameCanvas world;
    public boolean visible;
    public Mesh mesh;
    public int resourceId;
    public int[] screenCoords;
    public Vehicle leader;
    public char[] charWidths;
    public Mesh shadowMesh;
    public int finishTime;
    public int[] bestTimes;
    public boolean reverseDirection;
    public Vehicle[] neighborObjects;
    public String[] labelTexts;
    public int lapCount;
    public boolean enabled;
    public Vehicle[] childList;
    public int bodyModel;
    public int timer;
    public int stage;
    public boolean crashed;
    public boolean finished;
    public int[] pathTable;
    public int elapsedTime;
    public boolean persistent;
    public int[] counters;
    public VertexArray cornerBuffer;
    public int heading2;
    public int[] lapSplits;
    public VertexBuffer colorBuffer;
    public int posX;
    public int posZ;
    public int[][] colorTable;
    public TriangleStripArray exhaustStrip;
    public int velZ;
    public int pendingAction;
    public int queuedCount;
    public int extraModel;
    public float[][] bodyPoints;
    public int handling;
    public float[][] axlePoints;
    public String objectsFile;
    public int lateralVel;
    public float[] centerPoint;
    public int levelType;
    public float[][] exhaustPositions;
    public int lives;
    public boolean simpleObjects;
    public Appearance appearance;
    public boolean wrongWay;
    public int bounceTimer;
    public Appearance shadowAppearance;
    public int directionFilter;
    public Appearance[] appearances;
    public int fixedX;
    public VertexBuffer exhaustVertices;
    public int sceneryModel;
    public TriangleStripArray speedStrip;
    public int sideImpact;
    public int animState;
    public int overlayModel;
    public int frameIndex;
    public int forwardVel;
    public Transform carTransform;
    public int currentMaxSpeed;
    public int velX;
    public int scaleShift;
    public int variant;
    public int minRange;
    public int maxRange;
    public int nearLimit;
    public int farLimit;
    public int baseHeight;
    public int impactX;
    public int impactZ;

    /**
     * Chooses the objects file and draw models for a level type and variant. Level types 0 to 7
     * are handled. Any other value returns early and leaves world.objectsReady false, since the
     * flag is set true only at the end.
     */
    public void setupLevelObjects(int levelType, int variant) {
        this.levelType = levelType;
        this.variant = variant;
        // count % 4 stays in 0..3 only while count is not negative, because Java's remainder takes
        // the sign of the dividend.
        if (this.variant < 0) {
            // Cycle through the four standard variants.
            this.variant = count % 4;
            count++;
        }
        animState = -1;
        queuedCount = 0;
        specialModel = -1;
        visible = false;
        wrongWay = false;
        dirtyFlag = false;
        // Cleared first so the objects are not treated as ready while the fields below are half
        // set.
        world.objectsReady = false;
        // Branches that set every draw field themselves break out of this block. That skips the
        // shared setDrawParams call at its end.
        done: {
            int overlay;
            int body;
            int tint;
            // Breaking out of this block skips the tint = -1 default, so a tint picked by a branch
            // survives.
            withTint: {
                levelSwitch: switch (this.levelType) {
                    case 0:
                        {
                            // Level 0 handles special variants 11 and 12 only. Variants 13 and 14
                            // fall to the default, which has the overlay and no tint.
                            setModelInfo("la_objects.m3g", 572, false, 696, 700, 698);
                            int variantOverlay;
                            int variantTint;
                            int variantBody;
                            switch (this.variant) {
                                case 0:
                                    variantOverlay = -1;
                                    variantTint = 49214;
                                    variantBody = 712;
                                    break;
                                case 1:
                                    variantBody = 710;
                                    variantOverlay = -1;
                                    variantTint = 3740;
                                    break;
                                case 2:
                                    variantTint = 17341;
                                    variantOverlay = -1;
                                    variantBody = 708;
                                    break;
                                case 3:
                                    variantOverlay = -1;
                                    variantBody = 706;
                                    variantTint = 48055;
                                    break;
                                // Special variants keep the overlay, have no tint, and name an
                                // extra model in specialModel.
                                case 11:
                                    setDrawParams(712, 694, -1, -1);
                                    specialModel = 704;
                                    break done;
                                case 12:
                                    setDrawParams(712, 694, -1, -1);
                                    specialModel = 702;
                                    break done;
                                // Any other variant, including out-of-range ones, draws the base
                                // body with the overlay and no tint.
                                default:
                                    variantOverlay = 694;
                                    variantTint = -1;
                                    variantBody = 712;
                                    break;
                            }
                            setDrawParams(variantBody, variantOverlay, -1, variantTint);
                            break done;
                        }
                    case 1:
                        body = 781;
                        overlay = -1;
                        // Single-look levels ignore variant entirely and reach the shared call
                        // with no overlay and no tint.
                        setModelInfo("desert_objects.m3g", 554, true, 0, 783, 779);
                        break;
                    case 2:
                        {
                            setModelInfo("sf_objects.m3g", 578, false, 740, 744, 742);
                            int variantOverlay;
                            int variantTint;
                            int variantBody;
                            switch (this.variant) {
                                case 0:
                                    variantBody = 760;
                                    variantTint = 56477;
                                    variantOverlay = -1;
                                    break;
                                case 1:
                                    variantTint = 37658;
                                    variantBody = 758;
                                    variantOverlay = -1;
                                    break;
                                case 2:
                                    variantBody = 756;
                                    variantTint = 27965;
                                    variantOverlay = -1;
                                    break;
                                case 3:
                                    variantOverlay = -1;
                                    variantBody = 754;
                                    variantTint = 58269;
                                    break;
                                case 11:
                                    setDrawParams(760, 738, -1, -1);
                                    specialModel = 752;
                                    break done;
                                case 12:
                                    setDrawParams(760, 738, -1, -1);
                                    specialModel = 750;
                                    break done;
                                case 13:
                                    setDrawParams(758, 738, -1, -1);
                                    specialModel = 748;
                                    break done;
                                case 14:
                                    setDrawParams(756, 738, -1, -1);
                                    specialModel = 746;
                                    break done;
                                default:
                                    variantOverlay = 738;
                                    variantTint = -1;
                                    variantBody = 760;
                                    break;
                            }
                            setDrawParams(variantBody, variantOverlay, -1, variantTint);
                            break done;
                        }
                    case 3:
                        setModelInfo("prairie_objects.m3g", 560, true, 0, 775, 771);
                        overlay = -1;
                        body = 773;
                        break;
                    case 4:
                        {
                            setModelInfo("br_objects.m3g", 584, false, 671, 675, 673);
                            int variantOverlay;
                            int variantTint;
                            int variantBody;
                            switch (this.variant) {
                                case 0:
                                    variantTint = 2763;
                                    variantBody = 691;
                                    variantOverlay = -1;
                                    break;
                                case 1:
                                    variantOverlay = -1;
                                    variantTint = 31;
                                    variantBody = 689;
                                    break;
                                case 2:
                                    variantTint = 2535;
                                    variantOverlay = -1;
                                    variantBody = 687;
                                    break;
                                case 3:
                                    variantBody = 685;
                                    variantTint = 491;
                                    variantOverlay = -1;
                                    break;
                                case 11:
                                    setDrawParams(691, 669, -1, -1);
                                    specialModel = 683;
                                    break done;
                                case 12:
                                    setDrawParams(691, 669, -1, -1);
                                    specialModel = 681;
                                    break done;
                                case 13:
                                    setDrawParams(689, 669, -1, -1);
                                    specialModel = 679;
                                    break done;
                                case 14:
                                    setDrawParams(687, 669, -1, -1);
                                    specialModel = 677;
                                    break done;
                                default:
                                    variantOverlay = 669;
                                    variantTint = -1;
                                    variantBody = 691;
                                    break;
                            }
                            setDrawParams(variantBody, variantOverlay, -1, variantTint);
                            break done;
                        }
                    // Level types 5 and 7 share the same objects.
                    case 5:
                    case 7:
                        setModelInfo("swamp_objects.m3g", 566, true, 0, 769, 765);
                        body = 767;
                        overlay = -1;
                        break;
                    case 6:
                        setModelInfo("m_objects.m3g", 548, false, 717, 721, 719);
                        switch (this.variant) {
                            case 0:
                                body = 735;
                                overlay = -1;
                                tint = 43257;
                                break;
                            case 1:
                                body = 733;
                                tint = 10875;
                                overlay = -1;
                                break;
                            case 2:
                                overlay = -1;
                                body = 731;
                                tint = 26067;
                                break;
                            case 3:
                                overlay = -1;
                                tint = 23867;
                                body = 729;
                                break;
                            case 11:
                                setDrawParams(735, 715, -1, -1);
                                specialModel = 727;
                                break done;
                            case 12:
                                setDrawParams(735, 715, -1, -1);
                                specialModel = 725;
                                break done;
                            case 13:
                                setDrawParams(731, 715, -1, -1);
                                specialModel = 723;
                                break done;
                            // Leaving levelSwitch rather than withTint lets the shared tint = -1
                            // run.
                            default:
                                overlay = 715;
                                body = 735;
                                break levelSwitch;
                        }
                        // Variants 0 to 3 skip the tint = -1 default and keep their own tint.
                        break withTint;
                    default:
                        return;
                }
                tint = -1;
            }
            setDrawParams(body, overlay, -1, tint);
        }
        // Reached by every handled level type, both through the shared call and through the early
        // done breaks.
        world.objectsReady = true;
    }

    public Vehicle(GameCanvas world, Vehicle source) {
        this(world, false, false, false, false);
    }

    public Vehicle(boolean first) {
        boneTable = new int[7][4];
        charWidths = new char[15];
        pathTable = new int[4];
        counters = new int[4];
        lapSplits = new int[4];
        screenCoords = new int[4];
        colorTable = new int[4][4];
        bestTimes = new int[4];
        resetState2();
    }

    public Vehicle(boolean first, boolean second, boolean third) {}

    public Vehicle(boolean first, boolean second) {}

    public Vehicle(Vehicle source) {}

    /**
     * Reads a big-endian 32-bit value. The first byte needs no mask because its sign bits are
     * shifted out. Bytes 01 02 03 04 give 0x01020304.
     */
    private static int readInt(byte[] bytes, int offset) {
        return bytes[offset + 0] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Reads a big-endian 16-bit value with the top byte sign-extended, so bytes FF FE give -2, not
     * 65534.
     */
    private static int readShort(byte[] bytes, int offset) {
        return bytes[offset + 0] << 8 | bytes[offset + 1] & 0xff;
    }

    /**
     * Multiplies entity 0's elapsed time by 1000/1024, then by 572/65536. For 1024 this gives
     * 1000, then 572000 >> 16 = 8. The first product wraps once elapsedTime passes about
     * 2,147,483.
     */
    private int scaledElapsedTime() {
        return (world.actors[0].elapsedTime * 1000 >> 2 >> 8) * 572 >> 16;
    }

    /**
     * A missing app property makes getAppProperty return null, so trim throws. A URL that does not
     * open an HTTP connection fails the cast.
     */
    public static HttpConnection openConnection() {
        try {
            return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Lets a caller write "throw rethrow(e)". Errors and unchecked exceptions pass through as they
     * are; a checked exception becomes a RuntimeException carrying its text.
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * The argument order is value then offset, unlike readShort. Only the low 16 bits are written,
     * big-endian, so 0x12345 stores 23 45.
     */
    private static void writeShort(byte[] bytes, int value, int offset) {
        bytes[offset + 0] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    /**
     * Big-endian counterpart of readInt: writeInt followed by readInt at the same offset returns
     * the value unchanged.
     */
    private static void writeInt(byte[] bytes, int value, int offset) {
        bytes[offset + 0] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    public static void init(MIDlet pMidlet, String pStatusText) {
        midlet = pMidlet;
        statusText = pStatusText;
    }

    public Vehicle() {
        resetState();
    }

    public void updateTransform() {
        // Positions are 24.8 fixed point; angles use a 16-bit turn scaled to degrees.
        carTransform.setIdentity();
        // 0.00390625 is 1/256, so posX 512 places the car at 2.0. The height is raised by 20 raw
        // units.
        carTransform.postTranslate(posX * 0.00390625F, (fixedX + 20) * 0.00390625F, posZ * 0.00390625F);
        // The factor is 360/65536/256 degrees, so a value of 16384 << 8 turns 90 degrees. Yaw is
        // applied before pitch and roll, and changing that order changes the pose.
        carTransform.postRotate(heading2 * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        carTransform.postRotate(lateralVel * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        carTransform.postRotate(forwardVel * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
    }

    public void resetState() {
        selectedIndex = -1;
        animState = 0;
        currentIndex = 0;
        count = 0;
    }

    public void clearState() {
        currentIndex = -1;
        frameIndex = -1;
        resourceId = 0;
        variant = 0;
        bodyModel = 0;
        elapsedTime = 0;
    }

    public void advanceFrame() {
        frameIndex++;
        velZ = 0;
    }

    /**
     * Places the car on a track segment and lets it settle. wheels[0] must be set; its animState,
     * shifted down 8 bits, gives the start height.
     */
    public void beginMotion(int trackIndex) {
        updateWheels(trackIndex);
        fixedX = wheels[0].animState >> 8;
        phaseStart = fixedX;
        contactCount = 0;
        lateralVel = 0;
        forwardVel = 0;
        brakeTime = 0;
        bounceTimer = 0;
        sideImpact = 0;
        velX = 0;
        velZ = 0;
        scaleShift = 0;
        directionFilter = 0;
        // Two settling passes run with the same fixed step. Velocities and impact values are
        // cleared after each pass so the car starts at rest.
        updatePhysics(100, 655);
        step(100, 655);
        brakeTime = 0;
        bounceTimer = 0;
        sideImpact = 0;
        velX = 0;
        velZ = 0;
        scaleShift = 0;
        // The second pass measures from the height reached by the first.
        phaseStart = fixedX;
        updatePhysics(100, 655);
        step(100, 655);
        brakeTime = 0;
        bounceTimer = 0;
        sideImpact = 0;
        velX = 0;
        velZ = 0;
        scaleShift = 0;
    }

    /**
     * Moves by velocity times dt in 1/1024 steps, so velX 2048 with dt 512 adds 1024 to posX. Tilt
     * and bounce are zeroed before the transform is rebuilt, so it shows the car level.
     */
    public void stepPhysics(int dt) {
        finished = true;
        scaleShift = 0;
        posX += velX * dt >> 10;
        posZ += velZ * dt >> 10;
        transitionPhase = 0;
        phaseStart = 0;
        contactCount = 4;
        brakeTime = 0;
        bounceTimer = 0;
        lateralVel = 0;
        forwardVel = 0;
        updateTransform();
    }

    public void playerUpdate(Player player, String event, Object eventData) {}

    /**
     * The array is kept, not copied, so later changes by the caller show here. Each waypoint takes
     * five shorts.
     */
    public void setCollisionData(short[] points, int pointCount, int extra) {
        waypoints = points;
        waypointCount = pointCount;
    }

    private void setModelInfo(String file, int resource, boolean simple, int scenery, int prop, int shadow) {
        this.objectsFile = file;
        this.resourceId = resource;
        this.simpleObjects = simple;
        this.sceneryModel = scenery;
        propModel = prop;
        shadowModel = shadow;
    }

    /**
     * -1 marks an absent overlay, extra model or tint.
     */
    private void setDrawParams(int body, int overlay, int extra, int tint) {
        this.bodyModel = body;
        tintColor = tint;
        this.overlayModel = overlay;
        this.extraModel = extra;
    }

    public Vehicle(int kind, int count, int currentIndex, Vehicle leader) {
        this.kind = kind;
        this.count = count;
        this.currentIndex = currentIndex;
        this.leader = leader;
    }

    public Vehicle(GameCanvas world, boolean first, boolean second, boolean third) {
        this.world = world;
        count = Math.abs(world.nextRandom()) % 4;
    }

    private Vehicle(GameCanvas world, boolean first, boolean second, boolean third, boolean fourth) {
        this.world = world;
    }

    public Vehicle(GameCanvas world, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        this.world = world;
    }

    public Vehicle(GameCanvas world) {
        soundSlots = new Vehicle[3];
        this.world = world;
    }

    public Vehicle(Vehicle source, boolean first) {
        activeLine = new short[3];
        altLine = new short[3];
    }

    public Vehicle(int soundId, Player player) {
        this.mediaPlayer = player;
        this.brakeTime = soundId;
    }

    /**
     * Reads the third of the five shorts of the given waypoint. Going backwards adds a half turn,
     * and the mask keeps the angle in 0..65535. A stored -16384 gives 49152 forwards and 16384
     * backwards.
     */
    private void setAngle(int index, boolean forward) {
        int angle;
        if (!forward) {
            angle = waypoints[index * 5 + 2] + 32768;
        } else {
            angle = waypoints[index * 5 + 2];
        }
        segmentAngle = angle & 0xffff;
    }

    /**
     * After this, setBoneValue and anything else using lapSplits, wheels, bestTimes, screenCoords
     * or counters will throw. A persistent object keeps its leader.
     */
    public void release() {
        lapSplits = null;
        wheels = null;
        bestTimes = null;
        screenCoords = null;
        counters = null;
        if (!persistent && leader != null) {
            leader = null;
            leader = null;
        }
    }

    /**
     * Marks the object dirty only on a real change, so repeating the same value costs nothing.
     */
    public void setBoneValue(int boneIndex, int value) {
        if (lapSplits[boneIndex] != value) {
            dirtyFlag = true;
            lapSplits[boneIndex] = value;
        }
    }

    /**
     * Bits above 24 are dropped, so 0x80FF8000 gives 255, 128 and 0. The colour is pushed to the
     * font only while one is loaded.
     */
    public void setColor(int color) {
        // Unpacks an RGB value into the three shared channel fields.
        resourceId = color >> 16 & 0xff;
        variant = color >> 8 & 0xff;
        bodyModel = color & 0xff;
        if (currentIndex >= 0) {
            applyFontColor();
        }
    }

    /**
     * Components are stored as given, with no clamp to 0..255.
     */
    public void setColorComponents(int red, int green, int blue) {
        this.resourceId = red;
        this.variant = green;
        this.bodyModel = blue;
        if (currentIndex >= 0) {
            applyFontColor();
        }
    }

    /**
     * Points the font at its sheet: element 0 of the list whose header is the low half of the
     * entry after the font id (786 gives 788 for font 785). drawString resolves the image from
     * this element. The list holds one sheet, so the colour channels select nothing here.
     */
    private void applyFontColor() {
        overlayModel = world.getPackedValue((short) ((world.cameraTrackData[currentIndex + 1] & 0xffff) >> 0), 0);
    }

    /**
     * Setting -1 afterwards makes a second call release nothing.
     */
    public void releaseFont() {
        if (currentIndex >= 0) {
            world.releaseSprites(currentIndex);
        }
        currentIndex = -1;
    }

    /**
     * -1 stops every sound. Any failure is swallowed, so stopping a sound never throws to the
     * caller.
     */
    public void stopSound(int soundId) {
        if (soundId == -1) {
            stopAllSounds();
            return;
        }
        Player player = getSoundPlayer(soundId);
        try {
            if (player != null) {
                stopPlayer(player);
            }
            return;
        } catch (Exception | Error e) {
            return;
        }
    }

    private static void stopPlayer(Player player) {
        try {
            // 400 is Player.STARTED. A player in any other state is left alone.
            if (player.getState() == 400) {
                player.stop();
            }
            return;
        } catch (MediaException e) {
            return;
        }
    }

    /**
     * Returns null for any status other than 200, including when the status cannot be read. On
     * success the caller owns the stream, positioned after the header.
     */
    public static DataInputStream openResponseStream(HttpConnection connection) {
        try {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                responseCode = 0;
            }
            if (responseCode == 200) {
                // The header is read as a long, an int, a UTF string and an int, in that order.
                // Any change to its layout must match here.
                DataInputStream stream = ((InputConnection) connection).openDataInputStream();
                // Skip the response header.
                stream.readLong();
                stream.readInt();
                stream.readUTF();
                stream.readInt();
                return stream;
            }
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the earliest of the next space, '=' or '>' between start and end. On a tie '>' wins
     * over '=', and either wins over a space. For "a=b>" from 0 the result is 1.
     */
    private int findTokenEnd(String text, int start, int end) {
        int space = GameCanvas.findChar(text, start, end, ' ');
        int equalsSign = GameCanvas.findChar(text, start, end, '=');
        int close = GameCanvas.findChar(text, start, end, '>');
        int nearest;
        if (equalsSign < close) {
            nearest = equalsSign;
        } else {
            nearest = close;
        }
        if (space >= nearest) {
            if (equalsSign >= close) {
                return close;
            }
            return equalsSign;
        }
        return space;
    }

    /**
     * Piecewise ramp over a 256-step hue circle. It rises up to 256/6, stays at high up to 128,
     * falls up to 512/3, then stays at low. With low 0 and high 255, hue 21 gives 125, hue 85
     * gives 255 and hue 150 gives 119.
     */
    private static int hueComponent(int low, int high, int hue) {
        // Wraps only once, so hue must lie between -256 and 512.
        if (hue < 0) {
            hue += 256;
        }
        if (hue > 256) {
            hue -= 256;
        }
        if (hue * 6 >= 256) {
            if (hue * 2 >= 256) {
                if (hue * 3 < 512) {
                    return low + ((high - low) * (170 - hue) * 6 >> 8);
                }
                return low;
            }
            return high;
        }
        return low + ((high - low) * 6 * hue >> 8);
    }

    private void checkSideImpact(int velocityX, int velocityZ, int normalX, int normalZ) {
        int hit = 0;
        // Velocity is cut by 8 bits before multiplying, which keeps the product in int range.
        // Velocity (0, 25600) against normal (256, 0) gives 400.
        int cross = (velocityZ >> 8) * normalX - (velocityX >> 8) * normalZ >> 6;
        // Any non-zero cross product sets collisionTimer. While contactCount is not negative, a
        // positive result raises sideImpact to it if larger, and a negative one lowers it if
        // smaller.
        if (cross <= 0) {
            if (cross < 0) {
                hit = 1;
                collisionTimer = 1024;
                if (contactCount >= 0 && sideImpact > cross) {
                    hit = 1;
                    sideImpact = cross;
                }
            }
        } else {
            hit = 1;
            collisionTimer = 1024;
            if (contactCount >= 0 && sideImpact < cross) {
                hit = 1;
                sideImpact = cross;
            }
        }
        if (0 != 0 && hit != 0) {
            impactX = 0;
            impactZ = 0;
            Transform scratch = world.scratchTransform;
        }
    }

    /**
     * Restores defaults so the object can be reused. The leader object is created only once and
     * kept between calls.
     */
    public void initialize(int id) {
        if (leader == null) {
            leader = new Vehicle(world, false);
        }
        entityId = id;
        waypoints = null;
        waypointCount = 0;
        activeLine = null;
        altLine = null;
        isDriven = false;
        enabled = false;
        soundTimer = 0;
        queuedCount = 0;
        airborne = false;
        crashed = false;
        reverseDirection = false;
        wrongWay = false;
        persistent = false;
        dirtyFlag = false;
        simpleObjects = false;
        finished = false;
        visible = false;
        spinTimer = 0;
        bodyModel = 0;
        lapCount = 0;
        lives = 3;
        skidTimer = 0;
        fixedX = 0;
        posZ = 0;
        posX = 0;
        scaleShift = 0;
        velZ = 0;
        velX = 0;
        heading2 = 0;
        forwardVel = 0;
        lateralVel = 0;
        sideImpact = 0;
        bounceTimer = 0;
        brakeTime = 0;
        elapsedTime = 0;
        jumpTimer = 0;
        contactCount = 0;
        transitionPhase = 0;
        phaseStart = 0;
        currentIndex = 0;
        collisionTimer = 0;
        bumpX = 0;
        bumpZ = 0;
        debrisX = 0;
        debrisZ = 0;
        fireCooldown = 0;
        maxSpeed = 14000;
        topSpeed = 14000;
        acceleration = 100;
        grip = 85;
        handling = 85;
        extraModel = 128;
        // Must follow the maxSpeed assignment, or the old value would be copied.
        currentMaxSpeed = maxSpeed;
        levelType = 0;
        directionFilter = 0;
        variant = 0;
        sceneryModel = 0;
        frameIndex = 0;
        count = 0;
        timer = 0;
        segmentIndex = 0;
        lateralSpeed = 0;
        resourceId = 0;
        tintColor = 0;
        dirX = 0;
        dirZ = 0;
        segmentAngle = 0;
        nextSegment = 0;
        sideOffset = 0;
        targetX = 0;
        targetZ = 0;
        specialModel = 0;
        animState = 0;
        overlayModel = 0;
        propModel = 0;
        shadowModel = 0;
        kind = 0;
        lapTime = 0;
        bestLap = 0;
        raceTime = 0;
        stage = 0;
        checkpoint = 0;
        racePosition = 0;
        lapsDone = 0;
        lastCheckpoint = 0;
        finishTime = 0;
        steerInput = 0;
        throttleInput = 0;
        brakeInput = 0;
        driftTimer = 0;
        minRange = 250;
        maxRange = 540;
        nearLimit = 210;
        farLimit = 580;
        shakeTimer = 0;
        smokeTimer = 0;
        sparkTimer = 0;
        flashTimer = 0;
        boostTimer = 0;
        boostLevel = 0;
        damageLevel = 0;
        repairTimer = 0;
        hitCount = 0;
        hitTimer = 0;
        respawnTimer = 0;
        stuckTimer = 0;
        idleTimer = 0;
        engineSound = 0;
        impactX = 0;
        impactZ = 0;
        airTime = 0;
        gearIndex = 0;
        rpm = 0;
        baseHeight = 112;
        pendingAction = 0;
        new Vehicle();
    }

    /**
     * Smooths the velocity component along the segment direction and flags wrong-way driving with
     * hysteresis.
     */
    private void updateWrongWay() {
        boolean wrong;
        if (!wrongWay) {
            // The weights 200 and 56 sum to 256, so a steady input is approached step by step.
            // From 0 with a steady 100, one step gives 21.
            directionFilter = directionFilter * 200 + (velX * dirX + velZ * dirZ >> 10) * 56;
            directionFilter >>= 8;
            // Wrong way starts below -64 and ends only above 64, so small swings do not toggle the
            // flag.
            if (directionFilter < -64) {
                wrong = true;
                wrongWay = wrong;
            }
        } else {
            // While wrong way, the segment direction, offset, angle and lateral speed are negated
            // in place before filtering.
            dirX = -dirX;
            dirZ = -dirZ;
            sideOffset = -sideOffset;
            segmentAngle += 32768;
            lateralSpeed = -lateralSpeed;
            directionFilter = directionFilter * 200 + (velX * dirX + velZ * dirZ >> 10) * 56;
            directionFilter >>= 8;
            if (directionFilter > 64) {
                wrong = false;
                wrongWay = wrong;
            }
        }
        // reverseDirection flips the segment again, so with both flags set the two flips cancel
        // for direction, offset and angle.
        if (reverseDirection) {
            dirX = -dirX;
            dirZ = -dirZ;
            sideOffset = -sideOffset;
            segmentAngle += 32768;
        }
        // Keeps the angle in 0..65535 after the half-turn adds.
        segmentAngle &= 0xffff;
    }

    /**
     * scaleShift may be negative, and Java uses only the low five bits of a shift count, so a
     * negative count must become a left shift instead. With scaleShift 2 a delta of 100 becomes
     * 25; with -2 it becomes 400.
     */
    private int toLocalX(int value) {
        int delta = value - currentIndex;
        if (scaleShift < 0) {
            return delta << -scaleShift;
        }
        return delta >> scaleShift;
    }

    private int toLocalY(int value) {
        int delta = value - fixedX;
        if (scaleShift < 0) {
            return delta << -scaleShift;
        }
        return delta >> scaleShift;
    }

    /**
     * Mirrors the local conversions, except that Z is offset by frameIndex. A round trip loses low
     * bits while scaleShift is positive.
     */
    private int toWorldZ(int value) {
        int scaled;
        if (scaleShift >= 0) {
            scaled = value << scaleShift;
        } else {
            scaled = value >> -scaleShift;
        }
        return scaled + frameIndex;
    }

    private int toWorldY(int value) {
        int scaled;
        if (scaleShift < 0) {
            scaled = value >> -scaleShift;
        } else {
            scaled = value << scaleShift;
        }
        return scaled + fixedX;
    }

    private int toWorldX(int value) {
        int scaled;
        if (scaleShift < 0) {
            scaled = value >> -scaleShift;
        } else {
            scaled = value << scaleShift;
        }
        return scaled + currentIndex;
    }

    /**
     * Fails the assertion when no font is loaded. Takes the low 16 bits of the font's table entry
     * as a signed value and adds 2, so 0x0003000E gives 16.
     */
    public int getFontHeight() {
        boolean valid;
        if (currentIndex < 0) {
            valid = false;
        } else {
            valid = true;
        }
        GameCanvas.checkAssert(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 240);
        return (short) ((world.cameraTrackData[currentIndex + 0] & 0xffff) >> 0) + 2;
    }

    /**
     * Releases any held font first, so only one is held at a time.
     */
    public void loadFont(int fontId) {
        if (this.currentIndex >= 0) {
            world.releaseSprites(this.currentIndex);
        }
        this.currentIndex = fontId;
        world.loadSprites(this.currentIndex);
        applyFontColor();
        int stream = world.readPacked(663);
        // The character table length is the upper 16 bits of entry 664, so 0x00400000 gives 64. At
        // least two entries are needed for the signature check below.
        short length = (short) ((world.cameraTrackData[664] & ~0xffff) >> 16);
        charWidths = new char[length];
        for (int i = 0; i < length; i++) {
            charWidths[i] = world.readChar(stream);
        }
        boolean valid;
        // The font data starts with a 16-bit signature.
        if (((charWidths[0] & 0xff) << 8 | charWidths[1] & 0xff) != 146) {
            valid = false;
        } else {
            valid = true;
        }
        GameCanvas.checkAssert(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 97);
        // animState keeps the table length.
        animState = length;
        world.releaseAsset(663);
    }
}
