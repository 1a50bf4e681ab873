/*
 * One class plays several roles, and the constructor used sets the role: a racing car with
 * fixed-point physics, waypoint following, steering, collisions and damage; a wheel probe; a
 * triangle track mesh that slides probes and samples ground height; a bitmap font that measures,
 * wraps and draws text; three MIDI sound slots; a 271-byte stored profile; and HTTP request
 * helpers. Fields change meaning with the role, so one field can hold a time in one role and an
 * index in another. A car pairs updatePhysics, which probes four wheels through
 * world.sectorMap.slideOnTrack and then runs simulate, with step, which steers and sets speed.
 * Drawing goes through leader, which holds the meshes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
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
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import java.io.DataOutputStream;
import javax.microedition.m3g.Texture2D;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.rms.RecordStoreFullException;

/**
 * loadSound registers this object as the listener of every player it creates, and playerUpdate
 * ignores the events. All roles share one large field set, so what a field means depends on which
 * constructor built the object and which methods use it.
 */
public final class Vehicle implements PlayerListener {
    /**
     * openConnection and openRequest read app properties through this, so init must run before any
     * request helper is called.
     */
    public static MIDlet midlet;
    /**
     * openRequest writes this as a string field in every request header.
     */
    public static String statusText = "";
    /**
     * The wheelsOnTrack value from the previous simulate call. stepPhysics sets it to 0, so the
     * next simulate with four wheels down takes the free-fall path instead of the spring path.
     */
    private int previousWheelsOnTrack;
    /**
     * Ground height from the last simulate call. It is the average of the four wheels when all
     * four were on the track and the raw sum otherwise. settleOnWaypoint sets it to the car
     * height. simulate compares it with the new height to measure how fast the ground rises.
     */
    private int previousGroundHeight;
    /**
     * Scratch probe for adjustWheels. Only the three-boolean racing constructor creates it.
     */
    private Vehicle pairProbe;
    /**
     * checkSideImpact and resolveCollision set this to 1024 on an impact, and step lowers it by dt
     * down to 0. The steering slip term is scaled by 1024 minus this value.
     */
    private int collisionTimer;
    /**
     * Highest playerSpeedReading seen by step. updatePhysics reads it on allCars[0] to pick the
     * airborne camera side.
     */
    public int peakSpeedReading;
    /**
     * Signed sideways distance from the current waypoint segment: the cross product of the
     * position offset and the segment direction, shifted down by 10.
     */
    private int trackSideOffset;
    /**
     * Segment direction components, sine values shifted down by 4. Dotting them with a position
     * offset gives distancePastNextWaypoint and tintColor progress.
     */
    private int dirX;
    private int dirZ;
    /**
     * Route heading on the 16-bit scale, where 65536 is a full turn. The steering code aims at it
     * after updateHeadingAndTarget adds the quarter-turn offset.
     */
    private int segmentAngle;
    /**
     * Signed heading change between the current waypoint and one five points past the next, in
     * ±32768. updateCentering brakes when it is large at speed.
     */
    private int upcomingHeadingChange;
    /**
     * The side offset that steering uses. The waypoint trackers set it together with
     * trackSideOffset, then selectRacingLine and the direction flips in updateWrongWay may change
     * it.
     */
    private int sideOffset;
    private int distancePastNextWaypoint;
    /**
     * velX at the start of step. The velocity change over the step feeds brakeTime and rollRate at
     * its end.
     */
    private int velXBeforeStep;
    /**
     * Velocity across the heading, set in step from the side vector. The steering code subtracts a
     * slip term in proportion to it from headingRate.
     */
    private int sidewaysSpeed;
    private int wheelHeading;
    private int wheelSideX;
    private int ownSideGap;
    private int ownLengthGap;
    private int otherSideGap;
    /**
     * Braking flag. For AI cars moveCar, updateCentering and updateAi set it, and updateSuspension
     * widens the steering limit slightly while it is set. For the active car updateLateralPhysics
     * sets it on the brake keys. renderCar passes it to render, where it turns on the brake
     * lights.
     */
    private boolean isBraking;
    /**
     * moveCar counts this down by dt. While it is positive, updateCentering eases toward the
     * target speed at the slower rate even when above it.
     */
    private int brakeHoldTime;
    /**
     * Player steering angle, eased in updatePitch. step folds eight times this value into
     * wheelHeading and copies it to leader.animState for the front-wheel turn.
     */
    private int steerAngle;
    /**
     * Highest forward speed (kind) reached since initialize.
     */
    private int peakForwardSpeed;
    /**
     * Time since the last line switch in selectRacingLine. Past 2000 and 4000 it lowers the margin
     * needed to switch.
     */
    private int lineSwitchTimer;
    /**
     * Number of wheels below ground in the last simulate call. Steering and speed control need at
     * least 2. stepPhysics forces 4 and settleOnWaypoint sets 0.
     */
    private int contactCount;
    private int otherLengthGap;
    /**
     * Collision scratch values. checkCollision writes them on both cars and computeContact reads
     * them, so they are only meaningful right after an overlap test.
     */
    private int lengthOnPartnerSideAxis;
    private int lengthOnPartnerLengthAxis;
    private int ownSideSpeedMargin;
    private int ownLengthSpeedMargin;
    private int otherSideSpeedMargin;
    private int otherLengthSpeedMargin;
    private int centerDeltaX;
    private int centerDeltaZ;
    private int centerOnOwnSideAxis;
    private int centerOnOwnLengthAxis;
    private int centerOnOtherSideAxis;
    private int centerOnOtherLengthAxis;
    /**
     * Contact normal on the sine-table scale, and the contact point, both in position units.
     * computeContact sets them and resolveCollision uses them.
     */
    private int contactNormalX;
    private int contactNormalZ;
    private int contactPointX;
    private int contactPointZ;
    /**
     * Gap and speed margin along the axis computeContact picked.
     */
    private int contactAxisGap;
    private int contactAxisSpeedMargin;
    /**
     * Divisor for sideways grip in updateLateralPhysics. initialize sets 0 and updatePitch sets 9.
     * step runs updateLateralPhysics only when contactCount is at least 2, and in that case
     * updatePitch has just set 9 in the same step, so the division does not see the 0.
     */
    private int sideGripDivisor;
    private int rpm;
    /**
     * Cooldown in accumulateHit that limits heat credit, lowered by dt in step.
     */
    public int soundTimer;
    /**
     * Four probes, one per wheel. count and currentIndex hold x and negated z at 1/65536 world
     * unit, animState holds the ground height at the same scale, and selectedIndex holds the track
     * triangle or -1.
     */
    public Vehicle[] wheels;
    public int propModel;
    public VertexBuffer glowBuffer;
    public int shadowModel;
    public TriangleStripArray glowStrip;
    /**
     * The route, five shorts per waypoint: x and z in steps of 16 position units, heading, track
     * triangle and, read for persistent cars, an index into world.mainRoutePoints that may be
     * stored as minus the index minus one.
     */
    public short[] waypoints;
    public int tintColor;
    /**
     * Seven flame anchor points read by loadModels and drawn by renderEffects.
     */
    public float[][] flamePositions;
    public int specialModel;
    public int waypointCount;
    public int currentWaypoint;
    /**
     * Flame size. Each renderEffects call moves it a tenth of the way toward the nitro intensity.
     */
    public float flameScale;
    /**
     * Changes when the waypoint index wraps in either direction, and in moveRelativeTo. moveCar
     * uses it to work out the waypoint gap to actor 0.
     */
    public int lapsCompleted;
    /**
     * Next entry of world.checkpointPositions to reach in event modes 3 and 16.
     */
    public int nextCheckpointIndex;
    /**
     * Laps-and-waypoints gap behind actor 0, negative when this car is ahead. moveCar sets it, and
     * the AI speed and mode logic reads it.
     */
    public int waypointsBehindPlayer;
    public int entityId;
    /**
     * Waypoint gap ahead of actor 0, wrapped into half a lap. step sets Integer.MIN_VALUE for a
     * dirty car.
     */
    public int waypointsAheadOfPlayer;
    /**
     * Target top speed. Each full updatePhysics call copies topSpeed back into it, so a change to
     * maxSpeed alone lasts only until the next such call.
     */
    public int maxSpeed;
    public int acceleration;
    /**
     * Sideways grip. updatePhysics restores it from handling on each full call, like maxSpeed.
     */
    public int grip;
    public int topSpeed;
    /**
     * Seven paint rows of four ints. Only rows 0 to 3 are written to the profile record.
     */
    public int[][] carCustomization;
    /**
     * Up to three loaded sounds. A slot object keeps its player in mediaPlayer and its sound id in
     * brakeTime.
     */
    public Vehicle[] soundSlots;
    /**
     * Set when appearance data changes, so applyTexture redraws. For a racing car it also takes
     * the car out of collision tests, updatePhysics and renderCar, and it cuts step short after
     * the direction vectors.
     */
    public boolean dirtyFlag;
    /**
     * Meaning depends on the role: pitch rate for a car (integrate adds it to pitchAngle), sound
     * id for a sound slot, and a race parameter written by the setup methods.
     */
    public int brakeTime;
    public short vertexX;
    public Player mediaPlayer;
    /**
     * For a track triangle, three vertex indices with bit 15 as a direction flag. For a render
     * object, the twelve shadow corner coordinates. For a car, the route line being followed this
     * step.
     */
    public short[] activeLine;
    /**
     * For a probe, the triangle index, or -1 when off the mesh. For a triangle, the flag bits
     * matched against the mesh's timer.
     */
    public short selectedIndex;
    public Vehicle[] children;
    public int kind;
    public boolean isPolice;
    public int count;
    /**
     * For a triangle, the neighbour across each edge, negative for none. For the render object,
     * the wheel suspension offsets. For a persistent car, its alternate route.
     */
    public short[] altLine;
    public short vertexHeight;
    public Vehicle parentMenu;
    /**
     * Meaning depends on the role: font resource index, time of the last sound played, the car's
     * x-plus-z distance to the camera, or the track mesh's x origin.
     */
    public int currentIndex;
    public String[] lines;
    /**
     * Shared game state: resource tables, actors, graphics objects and timers.
     */
    public GameCanvas world;
    public boolean visible;
    public Mesh mesh;
    public int resourceId;
    /**
     * For a car, the outputs of transformPoint. For the render object, per-flame scroll offsets.
     * In readEntries and the profile, per-entry values.
     */
    public int[] screenCoords;
    /**
     * Render object for a racing car, created once by initialize. step and renderCar write its
     * wheel and shadow data.
     */
    public Vehicle leader;
    public char[] charData;
    public Mesh wingMesh;
    /**
     * Meaning depends on the role: the rotated-corner term in the collision test, a race value
     * stored by the setup methods, or the id passed to the list constructor.
     */
    public int finishTime;
    public int[] bestTimes;
    /**
     * The race setup methods set this on the opponent. For a render object it turns on the speed
     * and nitro effects that loadEffects builds.
     */
    public boolean reverseDirection;
    /**
     * Track mesh vertices, with their count in resourceId.
     */
    public Vehicle[] trackVertices;
    public String[] labelTexts;
    public int nitroTimer;
    public boolean enabled;
    /**
     * Track mesh triangles, with their count in stage.
     */
    public Vehicle[] trackTriangles;
    public int bodyModel;
    /**
     * For a car, its accumulated damage. For the track mesh, a mask that a neighbour triangle's
     * flags must share before a probe may enter it; load sets -1.
     */
    public int timer;
    public int stage;
    public boolean crashed;
    public boolean finished;
    public int[] storyProgress;
    public int elapsedTime;
    public boolean persistent;
    public boolean replay;
    public boolean onOffRamp;
    public int[] counters;
    public VertexArray cornerBuffer;
    /**
     * Heading with 8 fraction bits. 1 << 24 is a full turn, as the 360/16777216 factor in
     * updateTransform shows.
     */
    public int headingAngle;
    public int[] lapSplits;
    public VertexBuffer shadowVertexBuffer;
    /**
     * Position at 256 units per world unit, so integrate and updateTransform scale it by 1/256.
     */
    public int posX;
    public int posZ;
    public int[][] bestLapTimes;
    public TriangleStripArray shadowStrip;
    /**
     * Velocity along z. Position advances by velZ * dt >> 10.
     */
    public int velZ;
    /**
     * Meaning depends on the role: id of the last sound played, or, for the active car, the
     * race-clock time of its last ground contact.
     */
    public int pendingAction;
    /**
     * step counts this down by dt. updateAi leaves mode 7 once it is positive, and a police car
     * hit by the active car gains 2000 here. On currentEvent it holds the best lap time used in
     * event mode 7.
     */
    public int queuedCount;
    public int extraModel;
    /**
     * Four wheel anchor points from loadModels: x, y, z and a fourth value.
     */
    public float[][] wheelPositions;
    public int handling;
    public float[][] lightPositions;
    public String objectsFile;
    /**
     * Pitch angle on the 24-bit heading scale.
     */
    public int pitchAngle;
    public float[] centerPoint;
    public int levelType;
    public float[][] exhaustPositions;
    /**
     * Nitro uses left; initialize sets 3.
     */
    public int nitroCharges;
    /**
     * Set by renderCar when the camera-direction test skips the car. On currentEvent it is a flag
     * that changes lap counting and turns off the cheap far-car path.
     */
    public boolean simpleObjects;
    public Appearance appearance;
    /**
     * updateWrongWay sets this when the filtered motion runs against the route. For a persistent
     * car it halves the boosted speed in applyLevel.
     */
    public boolean wrongWay;
    /**
     * Roll rate; integrate adds it to forwardVel.
     */
    public int rollRate;
    public Appearance speedNitroAppearance;
    /**
     * Low-pass of motion along the route in updateWrongWay. The race setup methods store other
     * values here for the opponent.
     */
    public int directionFilter;
    public Appearance[] appearances;
    /**
     * Height at 256 units per world unit. For the track mesh, the origin of the second horizontal
     * axis used by toLocalY and toWorldY.
     */
    public int fixedX;
    public VertexBuffer exhaustVertices;
    public int sceneryModel;
    public TriangleStripArray speedStrip;
    /**
     * Yaw rate; integrate adds it to headingAngle.
     */
    public int headingRate;
    public int animState;
    public int overlayModel;
    /**
     * For a car, the AI mode number read by moveCar, updateAi and updateSuspension. For the track
     * mesh, the height origin. For a font, the node chosen by findClosestNode.
     */
    public int frameIndex;
    /**
     * For a car, the roll angle on the 24-bit heading scale; updateTransform rotates about z by
     * it.
     */
    public int forwardVel;
    public Transform carTransform;
    /**
     * For a car, speed smoothed as 7/8 of the old value plus 1/8 of kind per step. On
     * currentEvent, a heat meter capped at 100.
     */
    public int currentMaxSpeed;
    /**
     * Velocity along x.
     */
    public int velX;
    /**
     * Meaning depends on the role: vertical velocity for a car, coordinate shift for the track
     * mesh, or the selected child index for a list object.
     */
    public int scaleShift;
    public int variant;
    /**
     * Half extents of the collision box, 250 by 540 after initialize.
     */
    public int collisionHalfWidth;
    public int collisionHalfLength;
    /**
     * Weight of the car in resolveCollision and its side distance in transformPoint; 210 after
     * initialize.
     */
    public int nearLimit;
    /**
     * Length distance from the centre to the wheel corners, used by transformPoint; 580 after
     * initialize.
     */
    public int halfWheelbase;
    public int baseHeight;
    public int impactX;
    public int impactZ;
    /**
     * Name of the record store that holds the single profile record.
     */
    private static final String RMS_PROFILE_NAME = "FFF_profile";
    /**
     * First int of every request header that openRequest writes.
     */
    private static final int FFF_PROFILE_PROTOCOL_VER = 90001;
    /**
     * Property whose value names another property that holds the user id. When this property is
     * absent, openRequest uses a fixed default name instead.
     */
    private static final String UNITY_USER_TAG_PROP = "UNITYUSERTAG";
    private static final String UNITY_DEVICE_ID_PROP = "UNITYDEVICEID";
    private static final String UNITY_CONTENT_TYPE_PROP = "UNITYCONTENTTYPE";
    private static final String UNITY_GAME_ID_PROP = "UNITYGAMEID";
    private static final String EAP_CMD_REGISTER_USER = "REGISTERUSER";
    private static final String EAP_CMD_ADD_SCORE = "addHighScore";
    private static final String EAP_CMD_GET_SCORE = "getHighScore";
    private static final String EAP_CMD_RATE_GAME = "RATEGAME";
    private static final String EAP_CMD_LOOKUP_USER_PROP = "LookupUserProp";
    /**
     * Content type used when the content-type property is missing. The value NONE suppresses the
     * header instead.
     */
    private static final String DEFAULT_UNITYCONTENTTYPE = "*/*";
    private static final String DEFAULT_UNITYUSERTAG = "UNITYUSERID";

    /**
     * Picks the scenery file and model ids for a level and variant, then marks world.objectsReady.
     * Labelled breaks steer the flow. break done skips the shared setDrawParams for branches that
     * already called it. break withTint keeps a tint chosen by level 6's first four variants.
     * break levelSwitch falls through to tint -1. Example: level 6 with variant 7 takes the
     * default branch and ends with setDrawParams(735, 715, -1, -1).
     */
    public void setupLevelObjects(int levelType, int variant) {
        this.levelType = levelType;
        this.variant = variant;
        // A negative variant takes the next of variants 0 to 3 from this object's count, so
        // successive calls rotate through them.
        if (this.variant < 0) {
            // Cycle through the four standard variants.
            this.variant = count % 4;
            count++;
        }
        // Per-level state is cleared before the new choice. specialModel stays -1 unless a branch
        // for variants 11 to 14 sets it.
        animState = -1;
        queuedCount = 0;
        specialModel = -1;
        visible = false;
        wrongWay = false;
        dirtyFlag = false;
        // Cleared first, so a level type with no case, which returns early, leaves objectsReady
        // false.
        world.objectsReady = false;
        done: {
            int overlay;
            int body;
            int tint;
            withTint: {
                levelSwitch: switch (this.levelType) {
                    case 0:
                        {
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
                                case 11:
                                    setDrawParams(712, 694, -1, -1);
                                    specialModel = 704;
                                    break done;
                                case 12:
                                    setDrawParams(712, 694, -1, -1);
                                    specialModel = 702;
                                    break done;
                                // Variants with no case, such as 10 passed by setupCupRace, draw
                                // the plain body with the overlay model and no tint.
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
                        setModelInfo("desert_objects.m3g", 554, true, 0, 783, 779);
                        // Levels 1, 3, 5 and 7 use one body with no overlay and fall through to
                        // tint -1 below.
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
                            default:
                                overlay = 715;
                                body = 735;
                                // Leaves the level switch so the tint is set to -1 below, keeping
                                // overlay 715.
                                break levelSwitch;
                        }
                        // Skips the tint reset so the tint chosen in the switch above is used.
                        break withTint;
                    default:
                        return;
                }
                tint = -1;
            }
            setDrawParams(body, overlay, -1, tint);
        }
        // Every branch reaches this line except the early return for an unknown level.
        world.objectsReady = true;
    }

    /**
     * Only world is stored; source is not read.
     */
    public Vehicle(GameCanvas world, Vehicle source) {
        this(world, false, false, false, false);
    }

    /**
     * Builds a profile holder. The arrays have the sizes that saveProfile and loadProfile walk,
     * and setProfileDefaults fills them.
     */
    public Vehicle(boolean first) {
        carCustomization = new int[7][4];
        charData = new char[15];
        storyProgress = new int[4];
        counters = new int[4];
        lapSplits = new int[4];
        screenCoords = new int[4];
        bestLapTimes = new int[4][4];
        bestTimes = new int[4];
        setProfileDefaults();
    }

    public Vehicle(boolean first, boolean second, boolean third) {}

    public Vehicle(boolean first, boolean second) {}

    public Vehicle(Vehicle source) {}

    /**
     * Big-endian read. The first byte stays signed, so a leading 0xFF gives a negative result:
     * bytes FF 00 00 01 give -16777215.
     */
    private static int readInt(byte[] bytes, int offset) {
        return bytes[offset + 0] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Big-endian 16-bit read with sign, so bytes 80 00 give -32768. loadProfile casts the result
     * to char, which gives back 0x8000.
     */
    private static int readShort(byte[] bytes, int offset) {
        return bytes[offset + 0] << 8 | bytes[offset + 1] & 0xff;
    }

    /**
     * Turns actor 0's elapsedTime, which step sets to its forward speed, into a display reading:
     * times 1000, down 10 bits, times 572, down 16 bits. A speed of 14000 gives 119. The
     * times-1000 step overflows above about 2.1 million.
     */
    private int playerSpeedReading() {
        return (world.actors[0].elapsedTime * 1000 >> 2 >> 8) * 572 >> 16;
    }

    /**
     * Opens the connection named by the entry-point app property. If the property is missing,
     * getAppProperty returns null and trim throws a NullPointerException, which this method does
     * not catch.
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
     * Writes the low 16 bits big-endian, the layout that readShort reads back.
     */
    private static void writeShort(byte[] bytes, int value, int offset) {
        bytes[offset + 0] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    /**
     * Writes four bytes big-endian, the layout that readInt reads back.
     */
    private static void writeInt(byte[] bytes, int value, int offset) {
        bytes[offset + 0] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * Must run before openConnection or openRequest, since both read midlet.
     */
    public static void init(MIDlet pMidlet, String pStatusText) {
        midlet = pMidlet;
        statusText = pStatusText;
    }

    /**
     * Probe constructor. resetState leaves selectedIndex at -1, so the first slideOnTrack on this
     * probe falls back to a full triangle search.
     */
    public Vehicle() {
        resetState();
    }

    /**
     * Builds carTransform from position, height and three angles. The angle factor equals
     * 360/16777216, so headingAngle, pitchAngle and forwardVel are on the 1 << 24 full-turn scale.
     * The +20 raises the model by 20/256 of a unit. Yaw is applied first, then pitch about x, then
     * roll about z.
     */
    public void updateTransform() {
        // Positions are 24.8 fixed point; angles use a 16-bit turn scaled to degrees.
        carTransform.setIdentity();
        carTransform.postTranslate(posX * 0.00390625F, (fixedX + 20) * 0.00390625F, posZ * 0.00390625F);
        carTransform.postRotate(headingAngle * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        carTransform.postRotate(pitchAngle * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        carTransform.postRotate(forwardVel * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Returns a probe or list object to its start state: no triangle and index 0.
     */
    public void resetState() {
        selectedIndex = -1;
        animState = 0;
        currentIndex = 0;
        count = 0;
    }

    /**
     * Clears the font and colour fields. currentIndex -1 marks that no font is loaded, which the
     * asserts in getFontHeight and measureText check.
     */
    public void clearState() {
        currentIndex = -1;
        frameIndex = -1;
        resourceId = 0;
        variant = 0;
        bodyModel = 0;
        elapsedTime = 0;
    }

    public void advanceChapter() {
        frameIndex++;
        velZ = 0;
    }

    /**
     * Drops the car onto waypoint trackIndex and lets the suspension settle. Two updatePhysics and
     * step passes with dt 100 and stiffness 655 move the height. Zeroing the rates and velocities
     * after each pass stops the car from sliding or spinning away while it settles. Setting
     * previousGroundHeight to fixedX before the second pass makes the ground-rise term start from
     * the settled height.
     */
    public void settleOnWaypoint(int trackIndex) {
        placeWheelsAtWaypoint(trackIndex);
        // The height starts at wheel 0's ground height, which placeWheelsAtWaypoint has copied to
        // all four wheels.
        fixedX = wheels[0].animState >> 8;
        previousGroundHeight = fixedX;
        contactCount = 0;
        pitchAngle = 0;
        forwardVel = 0;
        brakeTime = 0;
        rollRate = 0;
        headingRate = 0;
        velX = 0;
        velZ = 0;
        scaleShift = 0;
        directionFilter = 0;
        updatePhysics(100, 655);
        step(100, 655);
        brakeTime = 0;
        rollRate = 0;
        headingRate = 0;
        velX = 0;
        velZ = 0;
        scaleShift = 0;
        previousGroundHeight = fixedX;
        updatePhysics(100, 655);
        step(100, 655);
        brakeTime = 0;
        rollRate = 0;
        headingRate = 0;
        velX = 0;
        velZ = 0;
        scaleShift = 0;
    }

    /**
     * Cheap update that updatePhysics uses for a car renderCar has not drawn up close for more
     * than 3000 of summed dt. It moves by velocity alone, with no track contact. finished tells
     * the next full updatePhysics to keep its incoming velocity, and tells renderCar to put the
     * wheels back on the route before drawing. contactCount 4 keeps steering and speed control
     * running in step.
     */
    public void stepPhysics(int dt) {
        finished = true;
        scaleShift = 0;
        posX += velX * dt >> 10;
        posZ += velZ * dt >> 10;
        previousWheelsOnTrack = 0;
        previousGroundHeight = 0;
        contactCount = 4;
        brakeTime = 0;
        rollRate = 0;
        pitchAngle = 0;
        forwardVel = 0;
        updateTransform();
    }

    /**
     * Listener callback; events from the players are not acted on.
     */
    public void playerUpdate(Player player, String event, Object eventData) {}

    /**
     * extra is not read.
     */
    public void assignRoute(short[] points, int pointCount, int extra) {
        waypoints = points;
        waypointCount = pointCount;
    }

    /**
     * Stores the scenery file, resource id and model ids chosen by setupLevelObjects.
     */
    private void setModelInfo(String file, int resource, boolean simple, int scenery, int prop, int shadow) {
        this.objectsFile = file;
        this.resourceId = resource;
        this.simpleObjects = simple;
        this.sceneryModel = scenery;
        propModel = prop;
        shadowModel = shadow;
    }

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

    /**
     * Math.abs of Integer.MIN_VALUE stays negative, but its remainder by 4 is 0, so count lands in
     * 0 to 3.
     */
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

    /**
     * Sound manager: three empty slots that loadSound fills.
     */
    public Vehicle(GameCanvas world) {
        soundSlots = new Vehicle[3];
        this.world = world;
    }

    /**
     * Track triangle record: load fills three vertex indices in activeLine and three neighbour
     * indices in altLine.
     */
    public Vehicle(Vehicle source, boolean first) {
        activeLine = new short[3];
        altLine = new short[3];
    }

    /**
     * Sound slot record. The sound id is kept in brakeTime, which getSoundPlayer and releaseSound
     * match on.
     */
    public Vehicle(int soundId, Player player) {
        this.mediaPlayer = player;
        this.brakeTime = soundId;
    }

    /**
     * Sets segmentAngle from the heading of waypoint index, turned half a turn when driving
     * against the route. Example: a heading of 10000 taken backward gives 42768.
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
     * After this, setAppearanceSlot and anything else using lapSplits, wheels, bestTimes, screenCoords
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
     * dirtyFlag is set only on a real change, so repeated equal values don't make applyTexture
     * redraw. boneIndex must be below lapSplits.length.
     */
    public void setAppearanceSlot(int boneIndex, int value) {
        if (lapSplits[boneIndex] != value) {
            dirtyFlag = true;
            lapSplits[boneIndex] = value;
        }
    }

    /**
     * Example: 0x123456 gives resourceId 18, variant 52 and bodyModel 86, the target colour that
     * findClosestNode measures against.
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
     * Same as setColor, with the channels already split.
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
        overlayModel = world.getPackedValue((short) ((world.resourceTable[currentIndex + 1] & 0xffff) >> 0), 0);
    }

    /**
     * Releases the font's sprites and marks no font loaded, so a later loadFont does not release
     * the same sprites again.
     */
    public void releaseFont() {
        if (currentIndex >= 0) {
            world.releaseSprites(currentIndex);
        }
        currentIndex = -1;
    }

    /**
     * An id of -1 stops and frees every slot through stopAllSounds. Any other id only stops its
     * player if a slot holds it, and leaves it in the slot for a later replay.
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

    /**
     * A MediaException from stop is swallowed, so one failing player does not abort the callers'
     * loops over the slots.
     */
    private static void stopPlayer(Player player) {
        try {
            // A player in any other state is left alone.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            return;
        } catch (MediaException e) {
            return;
        }
    }

    /**
     * Returns a stream positioned after the fixed reply header, or null for any status other than
     * 200 or a failed status read. The callers read their reply fields at once, so a null here
     * makes that read throw, and their catch blocks turn it into their failure result.
     */
    public static DataInputStream openResponseStream(HttpConnection connection) {
        try {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                responseCode = 0;
            }
            if (responseCode == HttpConnection.HTTP_OK) {
                DataInputStream stream = connection.openDataInputStream();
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
     * Returns the smallest of the positions that findChar reports for a space, '=' and '>' between
     * start and end. Example: for "a>b=c d" from 0 the result is 1, the '>'.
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
     * HSL-to-RGB helper on a hue scale where 256 is a full turn. It ramps from low to high for hue
     * 0 to 42, holds high up to 127, ramps back down up to 170, and holds low above that. The wrap
     * only corrects one turn. Example: low 0, high 200 and hue 20 give 200*6*20 >> 8 = 93.
     */
    private static int hueComponent(int low, int high, int hue) {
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

    /**
     * In updatePhysics the first pair is the part of a wheel's move that the track blocked, and
     * the second pair is the wheel's offset from the car centre. cross is their 2D cross product
     * on a reduced scale, so it has the form of a turning moment from the push.
     */
    private void checkSideImpact(int velocityX, int velocityZ, int normalX, int normalZ) {
        int hit = 0;
        int cross = (velocityZ >> 8) * normalX - (velocityX >> 8) * normalZ >> 6;
        // Any non-zero cross product sets collisionTimer. While contactCount is not negative, a
        // positive result raises headingRate to it if larger, and a negative one lowers it if
        // smaller.
        if (cross <= 0) {
            if (cross < 0) {
                hit = 1;
                collisionTimer = 1024;
                if (contactCount >= 0 && headingRate > cross) {
                    hit = 1;
                    headingRate = cross;
                }
            }
        } else {
            hit = 1;
            collisionTimer = 1024;
            if (contactCount >= 0 && headingRate < cross) {
                hit = 1;
                headingRate = cross;
            }
        }
        if (0 != 0 && hit != 0) {
            impactX = 0;
            impactZ = 0;
            Transform scratch = world.scratchTransform;
        }
    }

    /**
     * Resets a racing car for a new race with default tuning: top speed 14000, acceleration 100,
     * grip 85, collision half extents 250 by 540, weight 210 and corner distance 580. The render
     * object in leader is created the first time only and kept across later calls.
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
        isPolice = false;
        enabled = false;
        soundTimer = 0;
        queuedCount = 0;
        isBraking = false;
        crashed = false;
        reverseDirection = false;
        wrongWay = false;
        persistent = false;
        dirtyFlag = false;
        simpleObjects = false;
        finished = false;
        visible = false;
        steerAngle = 0;
        bodyModel = 0;
        nitroTimer = 0;
        nitroCharges = 3;
        peakForwardSpeed = 0;
        fixedX = 0;
        posZ = 0;
        posX = 0;
        scaleShift = 0;
        velZ = 0;
        velX = 0;
        headingAngle = 0;
        forwardVel = 0;
        pitchAngle = 0;
        headingRate = 0;
        rollRate = 0;
        brakeTime = 0;
        elapsedTime = 0;
        lineSwitchTimer = 0;
        contactCount = 0;
        previousWheelsOnTrack = 0;
        previousGroundHeight = 0;
        currentIndex = 0;
        collisionTimer = 0;
        currentWaypoint = 0;
        lapsCompleted = 0;
        nextCheckpointIndex = 0;
        waypointsBehindPlayer = 0;
        waypointsAheadOfPlayer = 0;
        maxSpeed = 14000;
        topSpeed = 14000;
        acceleration = 100;
        grip = 85;
        handling = 85;
        extraModel = 128;
        // The smoothed speed starts from the new top speed rather than from 0.
        currentMaxSpeed = maxSpeed;
        levelType = 0;
        directionFilter = 0;
        variant = 0;
        sceneryModel = 0;
        frameIndex = 0;
        count = 0;
        timer = 0;
        peakSpeedReading = 0;
        trackSideOffset = 0;
        resourceId = 0;
        tintColor = 0;
        dirX = 0;
        dirZ = 0;
        segmentAngle = 0;
        upcomingHeadingChange = 0;
        sideOffset = 0;
        distancePastNextWaypoint = 0;
        velXBeforeStep = 0;
        specialModel = 0;
        animState = 0;
        overlayModel = 0;
        propModel = 0;
        shadowModel = 0;
        kind = 0;
        sidewaysSpeed = 0;
        wheelHeading = 0;
        wheelSideX = 0;
        stage = 0;
        ownSideGap = 0;
        ownLengthGap = 0;
        otherSideGap = 0;
        otherLengthGap = 0;
        finishTime = 0;
        lengthOnPartnerSideAxis = 0;
        lengthOnPartnerLengthAxis = 0;
        ownSideSpeedMargin = 0;
        ownLengthSpeedMargin = 0;
        collisionHalfWidth = 250;
        collisionHalfLength = 540;
        nearLimit = 210;
        halfWheelbase = 580;
        otherSideSpeedMargin = 0;
        otherLengthSpeedMargin = 0;
        centerDeltaX = 0;
        centerDeltaZ = 0;
        centerOnOwnSideAxis = 0;
        centerOnOwnLengthAxis = 0;
        centerOnOtherSideAxis = 0;
        centerOnOtherLengthAxis = 0;
        contactNormalX = 0;
        contactNormalZ = 0;
        contactPointX = 0;
        contactPointZ = 0;
        contactAxisGap = 0;
        contactAxisSpeedMargin = 0;
        impactX = 0;
        impactZ = 0;
        brakeHoldTime = 0;
        sideGripDivisor = 0;
        rpm = 0;
        baseHeight = 112;
        pendingAction = 0;
        new Vehicle();
    }

    /**
     * Low-pass filters motion along the route and flips wrongWay with hysteresis at -64 and +64.
     * Each call keeps 200/256 of the filter and adds 56/256 of the velocity dotted with the
     * direction vector. Example: from 0 with a dot of -200 the filter reads -44, then -79 on the
     * next call, which sets wrongWay. The gap between the two limits stops the flag flickering.
     */
    private void updateWrongWay() {
        if (!wrongWay) {
            directionFilter = directionFilter * 200 + (velX * dirX + velZ * dirZ >> 10) * 56;
            directionFilter >>= 8;
            if (directionFilter < -64) {
                wrongWay = true;
            }
        } else {
            // While wrongWay is set, the direction, side offsets and segment angle are negated
            // before filtering. The negated values stay for the steering code that runs later in
            // step.
            dirX = -dirX;
            dirZ = -dirZ;
            sideOffset = -sideOffset;
            segmentAngle += 32768;
            trackSideOffset = -trackSideOffset;
            directionFilter = directionFilter * 200 + (velX * dirX + velZ * dirZ >> 10) * 56;
            directionFilter >>= 8;
            if (directionFilter > 64) {
                wrongWay = false;
            }
        }
        // reverseDirection negates them again after filtering, so it changes only what later code
        // reads, not the filter.
        if (reverseDirection) {
            dirX = -dirX;
            dirZ = -dirZ;
            sideOffset = -sideOffset;
            segmentAngle += 32768;
        }
        // Keeps the angle on the 16-bit scale after the half-turn additions.
        segmentAngle &= 0xffff;
    }

    /**
     * Track mesh coordinate conversion: subtracts the x origin in currentIndex, then shifts down
     * by scaleShift, or up when it is negative. Example: origin 1000, scaleShift 2 and value 1400
     * give 100, and toWorldX(100) returns 1400.
     */
    private int toLocalX(int value) {
        int delta = value - currentIndex;
        if (scaleShift < 0) {
            return delta << -scaleShift;
        }
        return delta >> scaleShift;
    }

    /**
     * Same conversion for the second horizontal axis, with fixedX as origin. Callers pass the
     * negated z here.
     */
    private int toLocalY(int value) {
        int delta = value - fixedX;
        if (scaleShift < 0) {
            return delta << -scaleShift;
        }
        return delta >> scaleShift;
    }

    /**
     * Inverse for heights: the local height is scaled up and frameIndex, the height origin, is
     * added.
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

    /**
     * Inverse of toLocalX. Low bits dropped by the forward shift do not come back, so with shift 2
     * a value of 1403 returns as 1400.
     */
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
     * Font line height: the low half of the font's first table entry plus 2. It asserts that a
     * font is loaded.
     */
    public int getFontHeight() {
        boolean valid;
        if (currentIndex < 0) {
            valid = false;
        } else {
            valid = true;
        }
        GameCanvas.checkAssert(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 240);
        return (short) ((world.resourceTable[currentIndex + 0] & 0xffff) >> 0) + 2;
    }

    /**
     * Loads font fontId. It releases the previous font's sprites, loads the new ones, points
     * overlayModel at the sheet, and copies the packed glyph data into charData. animState keeps
     * the data length, which measureText uses as the glyph bound.
     */
    public void loadFont(int fontId) {
        if (this.currentIndex >= 0) {
            world.releaseSprites(this.currentIndex);
        }
        this.currentIndex = fontId;
        world.loadSprites(this.currentIndex);
        applyFontColor();
        int stream = world.readPacked(663);
        // The data length comes from the high half of the next table entry.
        short length = (short) ((world.resourceTable[664] & ~0xffff) >> 16);
        charData = new char[length];
        for (int i = 0; i < length; i++) {
            charData[i] = world.readChar(stream);
        }
        boolean valid;
        // The font data starts with a 16-bit signature.
        if (((charData[0] & 0xff) << 8 | charData[1] & 0xff) != 146) {
            valid = false;
        } else {
            valid = true;
        }
        GameCanvas.checkAssert(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 97);
        animState = length;
        // The packed data is released once it has been copied into charData.
        world.releaseAsset(663);
    }

    // Sets the body colour and trim indices for the given appearance; -1 picks a random one different from the current.
    public void setAppearance(int appearance) {
        if (appearance == -1) {
            do {
                // The mask keeps 0..3 even if abs returns a negative value. The loop never returns
                // the current overlayModel.
                appearance = Math.abs(this.world.nextRandom()) & 3;
            } while(appearance == this.overlayModel);

            // Only random picks are recorded in overlayModel; explicit codes leave it unchanged.
            this.overlayModel = appearance;
        }

        // lapSplits[0] is the tint colour that tintPalette applies. lapSplits[1] picks a wing
        // mesh, with values below 1 meaning none. lapSplits[2] and lapSplits[3] pick the front and
        // rear decal levels that applyTexture reads.
        switch(appearance) {
        case 0:
            this.lapSplits[0] = 8324610;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1:
            this.lapSplits[0] = 2134711;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = -1;
            break;
        case 2:
            this.lapSplits[0] = 7275138;
            this.lapSplits[3] = 2;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = -1;
            break;
        case 3:
            this.lapSplits[0] = 10045442;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = 2;
            this.lapSplits[2] = 1;
            break;
        case 768:
            this.lapSplits[0] = 7275138;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1026:
            this.lapSplits[0] = 10045442;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1281:
            this.lapSplits[0] = 16253994;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1539:
            this.lapSplits[0] = 16711680;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 2562:
            this.lapSplits[0] = 16580352;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 2816:
            this.lapSplits[0] = 16743432;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3073:
            this.lapSplits[0] = 10921638;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3329:
            this.lapSplits[0] = 740097;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 3586:
            this.lapSplits[0] = 13769216;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3841:
            this.lapSplits[0] = 10045442;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 3842:
            this.lapSplits[0] = 10921638;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3843:
            this.lapSplits[0] = 6619217;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4101:
            this.lapSplits[0] = 740097;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4357:
            this.lapSplits[0] = 15086080;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4609:
            this.lapSplits[0] = 10526880;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4864:
            this.lapSplits[0] = 7275138;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        // An unknown code asserts but still sets dirtyFlag below, with lapSplits left as it was.
        default:
            GameCanvas.failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 242);
            break;
        }

        // Set even when the values did not change, so applyTexture redraws.
        this.dirtyFlag = true;
    }

    /**
     * Sets lapSplits to -1 except slot 0. Because stage is zeroed, a later releaseTrackGeometry nulls no
     * trackTriangles entries before dropping the array.
     */
    public void resetAppearance() {
        for(int i = 0; i < 4; ++i) {
            this.lapSplits[i] = -1;
        }

        this.lapSplits[0] = 10921638;
        this.shadowModel = 0;
        this.stage = 0;
        this.animState = 0;
    }

    /**
     * Entries are nulled before the arrays are dropped, so any other holder of these arrays loses
     * them too. stage also bounds children, so afterwards selectChildByValue finds nothing.
     */
    public void releaseTrackGeometry() {
        int i;
        if (this.trackVertices != null) {
            for(i = 0; i < this.resourceId; ++i) {
                this.trackVertices[i] = null;
            }
        }

        this.trackVertices = null;
        this.resourceId = 0;
        if (this.trackTriangles != null) {
            for(i = 0; i < this.stage; ++i) {
                this.trackTriangles[i] = null;
            }
        }

        this.trackTriangles = null;
        this.stage = 0;
    }

    /**
     * cars must hold at least carCount non-null entries, and each of their leaders gets this as
     * parentMenu. canvas, lapSplits and soundSlots are not set here; they must be assigned before
     * the methods that use them.
     */
    public Vehicle(int forwardVel, Vehicle[] cars, int carCount, int effectId2) {
        this.finishTime = effectId2;
        this.children = cars;
        this.stage = carCount;
        this.forwardVel = forwardVel;

        for(int i = 0; i < this.stage; ++i) {
            if (this.children[i].leader != null) {
                this.children[i].leader.parentMenu = this;
            }
        }
    }

    /**
     * colors needs at least four entries. As in setAppearanceSlot, only a change sets dirtyFlag.
     */
    public void setAppearanceColors(int[] colors) {
        for(int i = 0; i < 4; ++i) {
            if (this.lapSplits[i] != colors[i]) {
                this.dirtyFlag = true;
                this.lapSplits[i] = colors[i];
            }
        }

    }

    /**
     * Stores the position of the first child whose currentIndex equals index into scaleShift. With
     * no match scaleShift keeps its old value.
     */
    public void selectChildByValue(int index) {
        for(int i = 0; i < this.stage; ++i) {
            if (this.children[i].currentIndex == index) {
                this.scaleShift = i;
                break;
            }
        }

    }

    private Player getSoundPlayer(int soundId) {
        for(int slot = 0; slot < 3; ++slot) {
            // A slot's brakeTime field holds its sound id; at most three sounds are held.
            if (this.soundSlots[slot] != null && this.soundSlots[slot].brakeTime == soundId) {
                return this.soundSlots[slot].mediaPlayer;
            }
        }

        return null;
    }

    /**
     * Stops, detaches, frees and closes the first slot holding soundId, then empties the slot. If
     * one of these steps throws, the rest are skipped and the slot stays filled.
     */
    public void releaseSound(int soundId) {
        for(int slot = 0; slot < 3; ++slot) {
            if (this.soundSlots[slot] != null && this.soundSlots[slot].brakeTime == soundId) {
                try {
                    this.soundSlots[slot].mediaPlayer.stop();
                    this.soundSlots[slot].mediaPlayer.removePlayerListener(this);
                    this.soundSlots[slot].mediaPlayer.deallocate();
                    this.soundSlots[slot].mediaPlayer.close();
                    this.soundSlots[slot].mediaPlayer = null;
                    this.soundSlots[slot].brakeTime = 0;
                    this.soundSlots[slot] = null;
                } catch (Exception | Error e) {
                }
                break;
            }
        }

    }

    /**
     * Frees every slot. pendingAction and currentIndex are reset so the last sound does not
     * throttle the next playSound.
     */
    public void stopAllSounds() {
        this.pendingAction = -1;
        this.currentIndex = -1;

        for(int slot = 0; slot < 3; ++slot) {
            if (this.soundSlots[slot] != null) {
                try {
                    this.soundSlots[slot].mediaPlayer.stop();
                    this.soundSlots[slot].mediaPlayer.removePlayerListener(this);
                    this.soundSlots[slot].mediaPlayer.deallocate();
                    this.soundSlots[slot].mediaPlayer.close();
                    this.soundSlots[slot].mediaPlayer = null;
                    this.soundSlots[slot].brakeTime = 0;
                    this.soundSlots[slot] = null;
                } catch (Exception | Error e) {
                }
            }
        }

    }

    /**
     * Stops every started player, then sets the shared volume step to 0, which applySettings
     * pushes to every held player.
     */
    public void refreshSounds() {
        try {
            for(int slot = 0; slot < 3; ++slot) {
                if (this.soundSlots[slot] != null) {
                    this.stopPlayer(this.soundSlots[slot].mediaPlayer);
                }
            }

            this.world.soundVolume = 0;
            this.applySettings();
        } catch (Exception | Error e) {
        }

    }

    /**
     * Starts soundId looping until stopped, loading it first if needed. Every held player is
     * stopped first, so only one held sound plays at a time.
     */
    public void playLooping(int soundId) {
        Player player = this.getSoundPlayer(soundId);
        if (player == null) {
            player = this.loadSound(soundId);
            if (player == null) {
                return;
            }
        }

        try {
            for(int slot = 0; slot < 3; ++slot) {
                if (this.soundSlots[slot] != null) {
                    this.stopPlayer(this.soundSlots[slot].mediaPlayer);
                }
            }

            player.setLoopCount(-1);
            player.start();
        } catch (Exception | Error e) {
        }
    }

    // Plays a sound once; the same sound is not restarted within a second unless forced.
    public void playSound(int soundId, boolean force) {
        // currentIndex holds the world time of the last play and pendingAction its id. Example:
        // the same id 500 after the last play is dropped; at 1000 or later, or with another id, it
        // plays.
        if (force || soundId != this.pendingAction || this.world.elapsedTime - this.currentIndex >= 1000) {
            this.pendingAction = soundId;
            this.currentIndex = this.world.elapsedTime;
            Player player = this.getSoundPlayer(soundId);
            if (player == null) {
                player = this.loadSound(soundId);
                if (player == null) {
                    return;
                }
            }

            try {
                for(int slot = 0; slot < 3; ++slot) {
                    if (this.soundSlots[slot] != null) {
                        this.stopPlayer(this.soundSlots[slot].mediaPlayer);
                    }
                }

                player.setLoopCount(1);
                player.start();
            } catch (Exception | Error e) {
            }

        }
    }

    /**
     * Volume steps 0, 1 and 2 map to levels 0, 13 and 25, and higher steps to the step times 50,
     * so step 3 asks for 150. Only a player held in a slot is changed.
     */
    public void setVolume(int a_Sound, int volume) {
        switch(volume) {
        case 0:
            volume = 0;
            break;
        case 1:
            volume = 13;
            break;
        case 2:
            volume = 25;
            break;
        default:
            volume = volume * 100 / 2;
        }

        Controllable controllable = this.getSoundPlayer(a_Sound);
        if (controllable != null) {
            ((VolumeControl)controllable.getControl("VolumeControl")).setLevel(volume);
        }

    }

    /**
     * Applies the shared volume step to every held player, with the same mapping as setVolume.
     */
    public void applySettings() {
        int level;
        switch(this.world.soundVolume) {
        case 0:
            level = 0;
            break;
        case 1:
            level = 13;
            break;
        case 2:
            level = 25;
            break;
        default:
            level = this.world.soundVolume * 100 / 2;
        }

        for(int slot = 0; slot < 3; ++slot) {
            if (this.soundSlots[slot] != null) {
                VolumeControl control = (VolumeControl)this.soundSlots[slot].mediaPlayer.getControl("VolumeControl");
                control.setLevel(level);
            }
        }

    }

    // Rotates two points by the yaw for the given quadrant and stores the combined result in screenCoords.
    private void transformPoint(int quadrant, int heightOffset, int ax, int ay, int az, int bx, int by, int bz) {
        int outX;
        int outY;
        int outZ;
        // The quadrant picks the signs: 0 uses (+halfWheelbase, +nearLimit), 1 uses (+, -), 2
        // uses (-, +), and any other value uses (-, -). Each sum is shifted by 16 once. With a
        // factor of 65536, a coordinate beyond about ±32767 overflows.
        switch(quadrant) {
        case 0:
            outX = ax * this.halfWheelbase + bx * this.nearLimit >> 16;
            outY = ay * this.halfWheelbase + by * this.nearLimit >> 16;
            outZ = az * this.halfWheelbase + bz * this.nearLimit >> 16;
            break;
        case 1:
            outX = ax * this.halfWheelbase + bx * -this.nearLimit >> 16;
            outY = ay * this.halfWheelbase + by * -this.nearLimit >> 16;
            outZ = az * this.halfWheelbase + bz * -this.nearLimit >> 16;
            break;
        case 2:
            outX = ax * -this.halfWheelbase + bx * this.nearLimit >> 16;
            outY = ay * -this.halfWheelbase + by * this.nearLimit >> 16;
            outZ = az * -this.halfWheelbase + bz * this.nearLimit >> 16;
            break;
        default:
            outX = ax * -this.halfWheelbase + bx * -this.nearLimit >> 16;
            outY = ay * -this.halfWheelbase + by * -this.nearLimit >> 16;
            outZ = az * -this.halfWheelbase + bz * -this.nearLimit >> 16;
        }

        // The third output becomes a height by adding fixedX and subtracting heightOffset, so a
        // larger reach places the wheel corner lower. Example: a = (65536, 0, 0), b = (0, 65536,
        // 0) and quadrant 0 give outX 580 and outY 210, the default corner distances.
        outZ += this.fixedX - heightOffset;
        this.screenCoords[0] = outX;
        this.screenCoords[1] = outY;
        this.screenCoords[2] = outZ;
    }

    // Converts a colour into hue, saturation and lightness, stored in out[0..2].
    private static void toHsl(int[] out, int red, int green, int blue) {
        int hue = 0;
        int minGreenBlue;
        if (green >= blue) {
            minGreenBlue = blue;
        } else {
            minGreenBlue = green;
        }

        int min;
        if (red < minGreenBlue) {
            min = red;
        } else if (green < blue) {
            min = green;
        } else {
            min = blue;
        }

        int maxGreenBlue;
        if (green <= blue) {
            maxGreenBlue = blue;
        } else {
            maxGreenBlue = green;
        }

        int max;
        if (red > maxGreenBlue) {
            max = red;
        } else if (green > blue) {
            max = green;
        } else {
            max = blue;
        }

        int delta = max - min;
        int lightness = (max + min) / 2;
        int saturation;
        // A grey colour has delta 0, so the hue stays 0 and the saturation is 0.
        if (delta != 0) {
            if (lightness < 128) {
                saturation = (delta << 8) / (max + min);
            } else {
                saturation = (delta << 8) / (512 - max - min);
            }

            // Each distance is (max minus channel) >> 3 plus half the delta, divided by the delta
            // on a 256 scale. The hue adds the difference of two of these to the start of the
            // sector where the largest channel lies.
            int distRed = ((max - red >> 3) + (delta >> 1) << 8) / delta;
            int distBlue = ((max - blue >> 3) + (delta >> 1) << 8) / delta;
            int distGreen = ((max - green >> 3) + (delta >> 1) << 8) / delta;
            if (red != max) {
                if (green != max) {
                    if (blue == max) {
                        hue = 170 + distGreen - distRed;
                    }
                } else {
                    hue = 85 + distRed - distBlue;
                }
            } else {
                hue = distBlue - distGreen;
            }

            if (hue < 0) {
                hue += 256;
            } else if (hue > 256) {
                hue -= 256;
            }
        } else {
            saturation = 0;
        }

        out[0] = hue;
        out[1] = saturation;
        out[2] = lightness;
    }

    // Oriented-box overlap test against another car; on overlap computes the contact and resolves it.
    public void checkCollision(Vehicle other, int scale, int dt) {
        // The test is skipped while either car is marked dirty. It is also skipped when both cars
        // have variant above 2000.
        if (!this.dirtyFlag && !other.dirtyFlag) {
            if (other.variant > 2000 && this.variant > 2000) {
                return;
            }

            // Heading vectors for both cars on the sine table's 16384 scale. The sine is negated
            // to match the forward vector that step builds.
            int cosSelf = this.world.cos(this.headingAngle >> 8);
            int sinSelf = -this.world.sin(this.headingAngle >> 8);
            int cosOther = this.world.cos(other.headingAngle >> 8);
            int sinOther = -this.world.sin(other.headingAngle >> 8);
            // Speed margins: the relative velocity projected on each car's side and length axes
            // and scaled by scale >> 10. Subtracting them from the gaps catches cars that would
            // pass through each other within one step.
            this.ownSideSpeedMargin = (Math.abs(sinSelf * (this.velX - other.velX) + cosSelf * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            this.ownLengthSpeedMargin = (Math.abs(-cosSelf * (this.velX - other.velX) + sinSelf * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            this.otherSideSpeedMargin = (Math.abs(sinOther * (this.velX - other.velX) + cosOther * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            this.otherLengthSpeedMargin = (Math.abs(-cosOther * (this.velX - other.velX) + sinOther * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            int diagonal = this.world.sineTable[(other.headingAngle - this.headingAngle >> 16 & 63) + 32];
            int cross = this.world.sineTable[(other.headingAngle - this.headingAngle >> 16) + 64 & 127];
            int along = this.world.sineTable[other.headingAngle - this.headingAngle >> 16 & 127];
            // finishTime and the lengthOn fields are reused as the extent each box adds along the
            // partner's axes, taken from sine table values of the heading difference. With a table
            // value of 16384 and the default half width 250, finishTime comes to 353.
            this.finishTime = diagonal * ((this.collisionHalfWidth * 92682) >> 8) >> 22;
            this.lengthOnPartnerSideAxis = along * (this.collisionHalfLength - this.collisionHalfWidth) >> 14;
            this.lengthOnPartnerLengthAxis = cross * (this.collisionHalfLength - this.collisionHalfWidth) >> 14;
            other.finishTime = diagonal * ((other.collisionHalfWidth * 92682) >> 8) >> 22;
            other.lengthOnPartnerSideAxis = along * (other.collisionHalfLength - other.collisionHalfWidth) >> 14;
            other.lengthOnPartnerLengthAxis = cross * (other.collisionHalfLength - other.collisionHalfWidth) >> 14;
            // Offset of the other car's centre, then its coordinates on both cars' side and length
            // axes.
            this.centerDeltaX = other.posX - this.posX;
            this.centerDeltaZ = other.posZ - this.posZ;
            this.centerOnOwnSideAxis = -this.centerDeltaX * sinSelf - this.centerDeltaZ * cosSelf >> 14;
            this.centerOnOwnLengthAxis = this.centerDeltaX * cosSelf - this.centerDeltaZ * sinSelf >> 14;
            this.centerOnOtherSideAxis = this.centerDeltaX * sinOther + this.centerDeltaZ * cosOther >> 14;
            this.centerOnOtherLengthAxis = -this.centerDeltaX * cosOther + this.centerDeltaZ * sinOther >> 14;
            // Each gap is the centre distance on one axis minus both boxes' extents on it, so a
            // negative gap means the projections overlap. All four axes must overlap after their
            // speed margins before a contact is computed.
            this.ownSideGap = Math.abs(this.centerOnOwnSideAxis) - other.finishTime - other.lengthOnPartnerSideAxis - this.collisionHalfWidth;
            this.ownLengthGap = Math.abs(this.centerOnOwnLengthAxis) - other.finishTime - other.lengthOnPartnerLengthAxis - this.collisionHalfLength;
            this.otherSideGap = Math.abs(this.centerOnOtherSideAxis) - this.finishTime - this.lengthOnPartnerSideAxis - other.collisionHalfWidth;
            this.otherLengthGap = Math.abs(this.centerOnOtherLengthAxis) - this.finishTime - this.lengthOnPartnerLengthAxis - other.collisionHalfLength;
            if (this.ownSideGap - this.ownSideSpeedMargin < 0 && this.ownLengthGap - this.ownLengthSpeedMargin < 0 && this.otherSideGap - this.otherSideSpeedMargin < 0 && this.otherLengthGap - this.otherLengthSpeedMargin < 0) {
                this.computeContact(other);
                this.resolveCollision(other, scale, dt);
            }

        }
    }

    // Picks the axis of least separation and derives the contact normal, point and penetration.
    private void computeContact(Vehicle other) {
        int cosSelf = this.world.cos(this.headingAngle >> 8);
        int sinSelf = -this.world.sin(this.headingAngle >> 8);
        int cosOther = this.world.cos(other.headingAngle >> 8);
        int sinOther = -this.world.sin(other.headingAngle >> 8);
        // Defaults. Every branch below overwrites all four.
        this.contactNormalX = 0;
        this.contactNormalZ = 1;
        this.contactPointX = 0;
        this.contactPointZ = 0;
        int extent;
        int offset;
        // Picks the axis with the largest gap, which is the shallowest overlap. The first branch
        // covers the other car's axes. A tie between otherSideGap and otherLengthGap goes to
        // otherLengthGap, and a tie between ownSideGap and ownLengthGap goes to ownLengthGap.
        if (this.otherSideGap > this.otherLengthGap && this.otherSideGap > this.ownSideGap && this.otherSideGap > this.ownLengthGap || this.otherSideGap <= this.otherLengthGap && this.otherLengthGap > this.ownSideGap && this.otherLengthGap > this.ownLengthGap) {
            if (this.otherSideGap > this.otherLengthGap) {
                extent = this.finishTime + this.lengthOnPartnerSideAxis + this.otherSideSpeedMargin;
                offset = this.world.sineTable[(this.headingAngle - other.headingAngle >> 16 & 127) + 64] * (this.collisionHalfLength - this.collisionHalfWidth) >> 14;
                if (this.centerOnOtherSideAxis >= 0) {
                    this.contactNormalX = -sinOther;
                    this.contactNormalZ = -cosOther;
                } else {
                    extent = -extent;
                    this.contactNormalX = sinOther;
                    offset = -offset;
                    this.contactNormalZ = cosOther;
                }

                // After the negation the normal points from this car toward the other, like the
                // normals from this car's own axes below. resolveCollision relies on that sign to
                // find closing speed.
                this.contactNormalX = -this.contactNormalX;
                this.contactNormalZ = -this.contactNormalZ;
                // The contact point is this car's corner reach along the chosen axis, placed from
                // this car's centre.
                this.contactPointX = this.posX + (sinOther * extent - cosOther * offset >> 14);
                this.contactPointZ = this.posZ + (cosOther * extent + sinOther * offset >> 14);
                // contactAxisGap keeps the chosen axis's gap and contactAxisSpeedMargin keeps that
                // axis's motion margin. Both stay in these fields after the call.
                this.contactAxisGap = this.otherSideGap;
                this.contactAxisSpeedMargin = this.otherSideSpeedMargin;
            } else {
                extent = this.finishTime + this.lengthOnPartnerLengthAxis + this.otherLengthSpeedMargin;
                offset = this.world.sineTable[((other.headingAngle - this.headingAngle >> 16) + 64 & 127) + 64] * (this.collisionHalfLength - this.collisionHalfWidth) >> 14;
                if (this.centerOnOtherLengthAxis >= 0) {
                    this.contactNormalZ = -sinOther;
                    this.contactNormalX = cosOther;
                } else {
                    this.contactNormalX = -cosOther;
                    offset = -offset;
                    extent = -extent;
                    this.contactNormalZ = sinOther;
                }

                this.contactNormalX = -this.contactNormalX;
                this.contactNormalZ = -this.contactNormalZ;
                this.contactPointX = this.posX + (sinOther * offset - cosOther * extent >> 14);
                this.contactPointZ = this.posZ + (cosOther * offset + sinOther * extent >> 14);
                this.contactAxisGap = this.otherLengthGap;
                this.contactAxisSpeedMargin = this.otherLengthSpeedMargin;
            }
        } else if (this.ownSideGap > this.ownLengthGap) {
            // On this car's axes the roles swap: the point is the other car's corner reach, placed
            // from the other car's centre.
            extent = other.finishTime + other.lengthOnPartnerSideAxis + other.ownSideSpeedMargin;
            offset = this.world.sineTable[(other.headingAngle - this.headingAngle >> 16 & 127) + 64] * (other.collisionHalfLength - other.collisionHalfWidth) >> 14;
            if (this.centerOnOwnSideAxis < 0) {
                this.contactNormalZ = cosSelf;
                this.contactNormalX = sinSelf;
                extent = -extent;
                offset = -offset;
            } else {
                this.contactNormalZ = -cosSelf;
                this.contactNormalX = -sinSelf;
            }

            this.contactPointX = other.posX + (sinSelf * extent - cosSelf * offset >> 14);
            this.contactPointZ = other.posZ + (cosSelf * extent + sinSelf * offset >> 14);
            this.contactAxisGap = this.ownSideGap;
            this.contactAxisSpeedMargin = this.ownSideSpeedMargin;
        } else {
            extent = other.finishTime + other.lengthOnPartnerLengthAxis + other.ownLengthSpeedMargin;
            offset = this.world.sineTable[((this.headingAngle - other.headingAngle >> 16) + 64 & 127) + 64] * (other.collisionHalfLength - other.collisionHalfWidth) >> 14;
            if (this.centerOnOwnLengthAxis < 0) {
                this.contactNormalZ = sinSelf;
                this.contactNormalX = -cosSelf;
                extent = -extent;
                offset = -offset;
            } else {
                this.contactNormalZ = -sinSelf;
                this.contactNormalX = cosSelf;
            }

            this.contactPointX = other.posX + (sinSelf * offset - cosSelf * extent >> 14);
            this.contactPointZ = other.posZ + (cosSelf * offset + sinSelf * extent >> 14);
            this.contactAxisGap = this.ownLengthGap;
            this.contactAxisSpeedMargin = this.ownLengthSpeedMargin;
        }

    }

    // Finds the nearest waypoint and aligns the heading with it.
    public void snapToWaypoint() {
        // The wheel probes are marked off the mesh, so their next slideOnTrack searches the
        // triangles from scratch.
        this.wheels[0].resetState();
        this.wheels[1].resetState();
        this.wheels[2].resetState();
        this.wheels[3].resetState();
        int bestDistance = 1073741824;
        int bestIndex = 0;

        for(int index = 0; index < this.waypointCount; ++index) {
            // Distances use position >> 4 to keep the squares small. The strict comparison keeps
            // the earlier waypoint on a tie.
            int dx = this.posX - (this.waypoints[index * 5 + 0] << 4) >> 4;
            int dz = this.posZ - (this.waypoints[index * 5 + 1] << 4) >> 4;
            int distance = dx * dx + dz * dz;
            if (bestDistance > distance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }

        this.currentWaypoint = bestIndex;
        // Stored headings sit a quarter turn behind the car heading, as updateHeadingAndTarget
        // records them, so 16384 is added back and the result shifted up to the 24-bit scale.
        this.headingAngle = (this.waypoints[this.currentWaypoint * 5 + 2] & 65535) + 16384 << 8;
    }

    // Moves this car so it keeps its offset from the given actor's waypoint, relative to the camera.
    public void moveRelativeTo(int actorIndex) {
        int oldHeading = this.headingAngle;
        int oldWaypoint = this.currentWaypoint;
        int waypointX = this.world.actors[actorIndex].waypoints[this.world.actors[actorIndex].currentWaypoint * 5 + 0] << 4;
        int waypointZ = this.world.actors[actorIndex].waypoints[this.world.actors[actorIndex].currentWaypoint * 5 + 1] << 4;
        int offsetX = this.posX - waypointX;
        int offsetZ = this.posZ - waypointZ;
        // The offset from the actor's waypoint is applied again around world.camX and world.camY.
        this.posX = this.world.camX + offsetX;
        this.posZ = this.world.camY + offsetZ;
        this.snapToWaypoint();
        // snapToWaypoint overwrites headingAngle, so the old heading is restored; only the waypoint
        // index comes from the snap.
        this.headingAngle = oldHeading;
        // Example: an old index of 10 and a snapped index of 3 adds a lap; a snapped index of 10
        // or more takes one away.
        this.lapsCompleted += oldWaypoint <= this.currentWaypoint ? -1 : 1;
    }

    // Advances velocities and heading by the given time step.
    public void integrate(int factor) {
        // currentIndex becomes the car's x-plus-z distance to the camera. renderCar compares it
        // with 8000 for the shadow and 25000 for the body.
        this.currentIndex = Math.abs(this.posX - this.world.camX) + Math.abs(this.posZ - this.world.camY);
        // brakeTime, rollRate and headingRate act as the rates for pitch, roll and yaw.
        this.pitchAngle += this.brakeTime * factor;
        this.forwardVel += this.rollRate * factor;
        this.headingAngle += this.headingRate * factor;
        if (false) {
            this.baseHeight += this.brakeTime * factor;
            this.impactX += this.headingRate * factor;
            if (Math.abs(this.baseHeight) > Math.abs(16777216)) {
                this.baseHeight = 0;
            } else if (Math.abs(this.baseHeight) > Math.abs(6553600)) {
                this.scaleShift -= 3584 * factor >> 10;
                if (this.fixedX < 10) {
                    this.scaleShift = 0;
                }
            } else {
                this.fixedX += this.scaleShift * factor >> 10;
            }

            if (Math.abs(this.impactX) > Math.abs(16777216)) {
                this.impactX = 0;
            }

            if (this.forwardVel > 1048576) {
                this.forwardVel = 1048576;
            } else if (this.forwardVel < -1048576) {
                this.forwardVel = -1048576;
            }
        }

        // The transform is built before the clamps below, so it uses this call's unclamped angles.
        this.updateTransform();
        if (true) {
            // Below a timer of 25600 both velocities clamp to ±2097152; at or above it they wrap.
            if (this.timer < 25600) {
                // 2097152 is one eighth of the 1 << 24 turn, so this holds pitch and roll within
                // 45 degrees.
                if (this.pitchAngle > 2097152) {
                    this.pitchAngle = 2097152;
                } else if (this.pitchAngle < -2097152) {
                    this.pitchAngle = -2097152;
                }

                if (this.forwardVel > 2097152) {
                    this.forwardVel = 2097152;
                } else if (this.forwardVel < -2097152) {
                    this.forwardVel = -2097152;
                }
            } else {
                // Wrap into the signed 24-bit range.
                this.pitchAngle += 8388608;
                this.pitchAngle &= 16777215;
                this.pitchAngle -= 8388608;
                this.forwardVel += 8388608;
                this.forwardVel &= 16777215;
                this.forwardVel -= 8388608;
            }
        }

    }

    private void updateAi(int targetSpeed) {
        // |waypointsBehindPlayer| < 1 holds only for 0. While actor 0 is within 1000 of x = 0,
        // mode is forced to 7 on every call.
        if (Math.abs(this.world.actors[0].trackSideOffset) < 1000 && Math.abs(this.waypointsBehindPlayer) < 1) {
            this.frameIndex = 7;
            if (this.elapsedTime > this.world.actors[0].elapsedTime + 5000) {
                this.isBraking = true;
            }
        }

        int rankDelta;
        // Modes 7 and 1 are handled first, so the reverseDirection toggle below never runs in
        // them. The toggle flips on every call while waypointsBehindPlayer stays below -1.
        if (this.frameIndex == 7) {
            if (this.queuedCount > 0) {
                this.frameIndex = 0;
            }
        } else if (this.frameIndex == 1) {
            if (this.waypointsBehindPlayer < 8) {
                this.frameIndex = this.world.nextRandom() < 0 ? 3 : 2;
                this.count = 0;
            }
        } else if (this.waypointsBehindPlayer < -1 && this.frameIndex != 6) {
            this.reverseDirection = !this.reverseDirection;
        } else if (!this.reverseDirection && (this.frameIndex == 6 || this.frameIndex == 0)) {
            // Example: with 100 waypoints a gap of 70 wraps to -30.
            rankDelta = this.world.actors[0].currentWaypoint - this.currentWaypoint;
            if (rankDelta < -this.waypointCount >> 1) {
                rankDelta += this.waypointCount;
            } else if (rankDelta > this.waypointCount >> 1) {
                rankDelta -= this.waypointCount;
            }

            // One waypoint counts 256 and the tintColor difference adds a fraction. Two waypoints
            // ahead with a difference of 640 gives 512 + 10 = 522.
            rankDelta = (rankDelta << 8) + (this.world.actors[0].tintColor - this.tintColor >> 6);
            if (rankDelta > -32) {
                this.upcomingHeadingChange >>= 2;
            }

            if (this.frameIndex == 6) {
                // Combined with the cut above, upcomingHeadingChange can fall to a sixteenth in one
                // call.
                // Mode 6 ends once rankDelta exceeds -250.
                this.upcomingHeadingChange >>= 2;
                if (rankDelta > -250) {
                    this.frameIndex = 0;
                } else if (this.elapsedTime > this.world.actors[0].elapsedTime - 3000) {
                    this.isBraking = true;
                }
            } else {
                if (rankDelta < 1024 && this.elapsedTime > this.world.actors[0].elapsedTime + 2000) {
                    this.isBraking = true;
                }

                if (rankDelta < -120) {
                    this.frameIndex = 7;
                }
            }
        }

    }


    /**
     * Sets speed, acceleration and grip for a difficulty level. It scales them for cars other than
     * the active one, then keeps copies in topSpeed and handling, which updatePhysics copies back
     * on each full call. Example: level 2 for an inactive car in event mode 0 ends with maxSpeed
     * 16275, grip 84 and acceleration 166.
     */
    public void applyLevel(int level) {
        // For the active car, level 6 uses level 5's values.
        if (this.enabled) {
            if (level == 6) {
                level = 5;
            }
        }

        int levelGrip;
        switch (level) {
            case -1:
                this.acceleration = 100;
                this.maxSpeed = 14000;
                levelGrip = 85;
                break;
            case 0:
                this.acceleration = 65;
                this.maxSpeed = 11900;
                levelGrip = 68;
                break;
            case 1:
                this.acceleration = 75;
                this.maxSpeed = 11900;
                levelGrip = 68;
                break;
            case 2:
                this.acceleration = 83;
                this.maxSpeed = 13020;
                levelGrip = 63;
                break;
            case 3:
                this.acceleration = 100;
                this.maxSpeed = 14000;
                levelGrip = 85;
                break;
            case 4:
                this.acceleration = 50;
                this.maxSpeed = 11200;
                levelGrip = 42;
                break;
            case 5:
                this.acceleration = 90;
                this.maxSpeed = 12600;
                levelGrip = 51;
                break;
            case 6:
                this.acceleration = 80;
                this.maxSpeed = 11200;
                levelGrip = 68;
                break;
            // An unknown level zeroes speed, acceleration and grip.
            default:
                this.maxSpeed = 0;
                this.acceleration = 0;
                levelGrip = 0;
                break;
        }
        this.grip = levelGrip;

        // extraModel scales how much a sideways velocity change tips the roll at the end of step.
        this.extraModel = 128;
        // Non-active cars are scaled depending on the player's mode
        if (!this.enabled) {
            if (this.world.currentEvent.frameIndex == 6 || this.world.currentEvent.frameIndex == 1) {
                this.maxSpeed = this.maxSpeed * 3 / 4;
            } else {
                this.maxSpeed = this.maxSpeed * 5 / 4;
            }
            this.grip = this.grip * 4 / 3;
        }

        // Doubling happens after the table lookup, so level 2 ends with acceleration 166.
        this.acceleration *= 2;
        // A boost replaces maxSpeed outright, discarding the table value and the scaling
        // above. It is 3500, or 1750 when wrongWay is set.
        if (this.persistent) {
            this.maxSpeed = !this.wrongWay ? 3500 : 1750;
        }

        this.topSpeed = this.maxSpeed;
        this.handling = this.grip;
    }

    public void clearProfile() {
        try {
            // Deletion failures, including a missing store, are ignored, so setProfileDefaults
            // always runs.
            RecordStore.deleteRecordStore(RMS_PROFILE_NAME);
        } catch (RecordStoreException e) {
        }
        setProfileDefaults();
        System.err.println("Profile Cleared");
    }

    /**
     * Rewrites the profile from the current fields. Deleting first is needed because saveProfile
     * only writes when the store does not hold exactly one record. If the delete fails for a
     * reason other than a missing store, clearProfile resets the fields to defaults first, and the
     * defaults are what get written.
     */
    public void storeProfile() {
        try {
            RecordStore.deleteRecordStore(RMS_PROFILE_NAME);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            clearProfile();
        }
        saveProfile(false);
    }

    /**
     * Closes each part if it is not null. IOExceptions are dropped so all three closes are tried.
     */
    public static void closeStreams(DataInputStream inStream,
            DataOutputStream outStream, HttpConnection hConn) {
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

    /**
     * Sends the rate command with the rating and returns the server's int, or 0 on any failure.
     * uid is not sent.
     */
    public static int rateGame(int rating, String uid) {
        DataOutputStream dout = null;
        HttpConnection hConn = null;
        DataInputStream din = null;
        try {
            hConn = openConnection();
            dout = openRequest(hConn, 1);
            dout.writeUTF(EAP_CMD_RATE_GAME);
            dout.writeInt(rating);
            din = openResponseStream(hConn);
            return din.readInt();
        } catch (Exception e) {
            return 0;
        } finally {
            closeStreams(din, dout, hConn);
        }
    }

    /**
     * Sends the get-score command with track and game ids and an empty string. On success the
     * stream comes back open, positioned after the status int, and the caller must close it. A
     * negative status returns null.
     */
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

    /**
     * Sends the score followed by two empty strings; seconds and time are not sent. Returns the
     * server status, or -1 when the request fails before the status is read. The server message is
     * appended to msg.
     */
    public static int addHighScore(int newScoreMills, String seconds,
            String time, StringBuffer msg) {
        DataOutputStream dout = null;
        HttpConnection hConn = null;
        DataInputStream din = null;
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

    /**
     * Returns the server status, or 0 on failure, with the property value appended to msg.
     */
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

    /**
     * webAuth is written only when it is not null, so without it the request body is one string
     * shorter.
     */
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

    /**
     * Sets up a POST and writes the common header: protocol version, user id, device id, game id
     * (-1 when missing or not a number), statusText, 0 and cmd. The caller writes the command
     * fields after this.
     */
    public static DataOutputStream openRequest(HttpConnection hConn, int cmd) {
        try {
            hConn.setRequestMethod(HttpConnection.POST);

            String contentType = midlet.getAppProperty(UNITY_CONTENT_TYPE_PROP);
            if (contentType != null) {
                contentType = contentType.trim();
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
            // The user id is the value of the property that this one names, or of the property
            // under the fixed default name. If that property is missing, trim throws.
            if (midlet.getAppProperty(UNITY_USER_TAG_PROP) != null) {
                uid = midlet.getAppProperty(UNITY_USER_TAG_PROP).trim();
            } else {
                uid = DEFAULT_UNITYUSERTAG;
            }

            dout.writeInt(FFF_PROFILE_PROTOCOL_VER);

            dout.writeUTF(midlet.getAppProperty(uid).trim());
            // A missing or non-numeric device id throws here, and rethrow passes it on unchanged
            // as a RuntimeException.
            dout.writeInt(Integer.parseInt(midlet.getAppProperty(UNITY_DEVICE_ID_PROP).trim()));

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
            dout.writeInt(cmd);
            return dout;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Loads the shared wheel mesh. For render objects with effects turned on, it also builds the
     * speed glow triangle, the exhaust quad and their appearances.
     */
    private void loadEffects(String resources) {
        // The wheel mesh is loaded once and shared through the world. Later vehicles reuse the
        // first one loaded.
        if (this.world.wheelMesh == null) {
            Mesh[] meshes = this.world.loadMeshes(resources, 1);
            this.world.wheelMesh = meshes[0];
        }

        if (this.reverseDirection) {
            // Three-vertex glow at a position scale of 0.001: a 0.16-unit base and a tip 1.5 units
            // out along z.
            VertexArray speedPositions = new VertexArray(3, 3, 2);
            VertexArray speedTexCoords = new VertexArray(3, 2, 2);
            short[] speedVertices = new short[]{-80, 0, 0, 0, 0, 1500, 80, 0, 0};
            short[] speedCoords = new short[]{0, 0, 1, 1, 2, 0};
            speedPositions.set(0, 3, speedVertices);
            speedTexCoords.set(0, 3, speedCoords);
            this.glowBuffer = new VertexBuffer();
            this.glowBuffer.setDefaultColor(-65536);
            this.glowBuffer.setPositions(speedPositions, 0.001F, null);
            this.glowBuffer.setTexCoords(0, speedTexCoords, 0.5F, null);
            int[] speedIndices = new int[]{0, 1, 2};
            int[] speedLengths = new int[]{3};
            this.glowStrip = new TriangleStripArray(speedIndices, speedLengths);
            // Exhaust quad 0.5 units wide and 1.2 long at the same scale. The strip order 0, 1, 3,
            // 2 makes the four corners into two triangles.
            short[] exhaustCorners = new short[]{-250, 0, 0, -250, 0, 1200, 250, 0, 1200,
                250, 0, 0};
            short[] exhaustCoords = new short[]{0, 0, 0, 1, 1, 1, 1, 0};
            VertexArray exhaustPositionArray = new VertexArray(4, 3, 2);
            VertexArray exhaustTexCoords = new VertexArray(4, 2, 2);
            exhaustPositionArray.set(0, 4, exhaustCorners);
            exhaustTexCoords.set(0, 4, exhaustCoords);
            this.exhaustVertices = new VertexBuffer();
            this.exhaustVertices.setDefaultColor(-65536);
            this.exhaustVertices.setPositions(exhaustPositionArray, 0.001F, null);
            this.exhaustVertices.setTexCoords(0, exhaustTexCoords, 1.0F, null);
            int[] exhaustIndices = new int[]{0, 1, 3, 2};
            int[] exhaustLengths = new int[]{4};
            this.speedStrip = new TriangleStripArray(exhaustIndices, exhaustLengths);
            Texture2D texture = GameCanvas.createTexture("speed_effect.png", GameCanvas.loadImage("speed_effect.png"), true);
            this.appearance = new Appearance();
            this.appearance.setTexture(0, texture);
            this.appearance.setPolygonMode(this.world.polygonMode);
            this.appearance.setCompositingMode(this.world.alphaBlendMode);
            texture = GameCanvas.createTexture("speedNitro_effect.png", GameCanvas.loadImage("speedNitro_effect.png"), true);
            this.speedNitroAppearance = new Appearance();
            this.speedNitroAppearance.setTexture(0, texture);
            this.speedNitroAppearance.setPolygonMode(this.world.polygonMode);
            this.speedNitroAppearance.setCompositingMode(this.world.alphaBlendMode);
            texture = GameCanvas.createTexture("nitro_01.png", GameCanvas.loadImage("nitro_01.png"), true);
            // Three nitro frames that render cycles through with bodyModel, which is set to 0 at
            // the end of this block.
            this.appearances[0] = new Appearance();
            this.appearances[0].setTexture(0, texture);
            this.appearances[0].setPolygonMode(this.world.polygonMode);
            this.appearances[0].setCompositingMode(this.world.alphaBlendMode);
            texture = GameCanvas.createTexture("nitro_02.png", GameCanvas.loadImage("nitro_02.png"), true);
            this.appearances[1] = new Appearance();
            this.appearances[1].setTexture(0, texture);
            this.appearances[1].setPolygonMode(this.world.polygonMode);
            this.appearances[1].setCompositingMode(this.world.alphaBlendMode);
            texture = GameCanvas.createTexture("nitro_03.png", GameCanvas.loadImage("nitro_03.png"), true);
            this.appearances[2] = new Appearance();
            this.appearances[2].setTexture(0, texture);
            this.appearances[2].setPolygonMode(this.world.polygonMode);
            this.appearances[2].setCompositingMode(this.world.alphaBlendMode);
            this.bodyModel = 0;
        }
    }

    /**
     * Render object for a car: builds the shadow quad, the effect arrays and the default
     * appearance. Each construction also resets world's shared compositing settings and
     * appearance.
     */
    public Vehicle(GameCanvas gc, boolean enabled) {
        this.world = gc;
        this.cornerBuffer = new VertexArray(4, 3, 2);
        this.shadowVertexBuffer = new VertexBuffer();
        // bestTimes doubles as the strip length array {4}, so shadowStrip is one strip over
        // vertices 0 to 3.
        this.bestTimes = new int[]{4};
        this.shadowStrip = new TriangleStripArray(0, this.bestTimes);
        this.activeLine = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.altLine = new short[4];
        this.wheelPositions = new float[4][4];
        this.lightPositions = new float[4][3];
        this.centerPoint = new float[3];
        this.exhaustPositions = new float[2][3];
        this.appearances = new Appearance[3];
        this.flamePositions = new float[7][3];
        // Seven scroll offsets, one per flame in renderEffects.
        this.screenCoords = new int[7];
        this.propModel = -1;
        this.reverseDirection = enabled;
        this.lapSplits = new int[4];
        this.resetAppearance();
        this.mesh = null;
        this.wingMesh = null;
        this.world.compositing.setBlending(68);
        this.world.compositing.setDepthTestEnable(true);
        this.world.compositing.setDepthWriteEnable(true);
        this.world.appearance.setPolygonMode(this.world.polygonMode);
        this.world.appearance.setCompositingMode(this.world.compositing);
        this.cornerBuffer.set(0, 4, this.activeLine);
        // Shadow corners are stored at 1/32 unit, matching the >> 11 that renderCar applies to
        // wheel coordinates held at 1/65536.
        this.shadowVertexBuffer.setPositions(this.cornerBuffer, 0.03125F, null);
        this.shadowVertexBuffer.setDefaultColor(-14869219);

        if (this.world.carTextureGraphics == null) {
            this.world.carTextureGraphics = this.world.carTextureImage.getGraphics();
        }
        this.flameScale = 0.0F;
        this.screenCoords[0] = 0;
        this.screenCoords[1] = 32768;
        this.kind = 0;
    }

    /**
     * Racing car. The 16 ints in lapSplits take the transform matrix in updatePhysics, bestTimes
     * holds each wheel's sink depth, and counters carries steering values between updateSuspension
     * and its helpers. leader stays null until initialize runs.
     */
    public Vehicle(GameCanvas gc, boolean racing, boolean ranked) {
        this.world = gc;
        this.entityId = -1;
        this.lapSplits = new int[16];
        this.wheels = new Vehicle[4];
        this.bestTimes = new int[4];
        this.screenCoords = new int[3];
        this.counters = new int[3];
        this.leader = null;
        this.pairProbe = new Vehicle();
        this.carTransform = new Transform();
        for (int i = 0; i < 4; i++) {
            this.wheels[i] = new Vehicle();
        }
    }

    /**
     * Sets up a free race on level cup*2+1, so cup 1 uses level 3.
     */
    public void setupFreeRace(Vehicle opponent, int cup) {
        opponent.reverseDirection = true;
        // -2 marks a race outside a cup. Cup races store the race index here instead. applyLevel
        // later overwrites this field with grip.
        opponent.handling = -2;
        this.count = cup;
        // brakeTime is -1 for a free race, 0 for a track race and 10000 for a timed race.
        brakeTime = -1;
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
        // specialModel is written after setupLevelObjects, so this value wins over anything
        // setupLevelObjects set.
        opponent.specialModel = 763;
        opponent.frameIndex = 0;
        opponent.kind = 2;
        opponent.stage = 1;
        opponent.animState = 0;
        opponent.directionFilter = 0;
        finishTime = 13;
    }

    /**
     * Timed race: the opponent starts in mode 1, and currentEvent's heat meter starts at 0.
     */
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
        world.currentEvent.currentMaxSpeed = 0;
    }

    /**
     * Race settings are looked up by cup and race index. finishTime and brakeTime are set on this
     * vehicle, the rest on the opponent. An unknown cup or race changes nothing beyond the
     * opponent's reverseDirection and handling and this vehicle's count (the cup).
     */
    public void setupCupRace(Vehicle opponent, int cup, int race) {
        // Cup races use the even level cup*2, so cup 2 plays level 4.
        int course = cup * 2;
        opponent.reverseDirection = true;
        opponent.handling = race;
        this.count = cup;
        // Each cup first resets brakeTime to 0. Only some races override it.
        switch (this.count) {
            case 0:
                brakeTime = 0;
                if (race == 0) {
                    finishTime = 2;
                    // On level 0, variant 12 adds special model 702. Variant 10 has no case there
                    // and takes the default body with its overlay.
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
                        // Races that set specialModel to -1 here override setupLevelObjects. The
                        // others keep whatever setupLevelObjects or an earlier setup left.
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
                        world.currentEvent.currentMaxSpeed = 100;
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

    /**
     * Stage 0..3 sets finishTime, and other stages leave it unchanged. finishTime, count and
     * brakeTime belong to this object, and the rest goes to target.
     */
    public void setupChapterRace(Vehicle target, int stage, int zone) {
        target.reverseDirection = true;
        target.handling = -1;
        switch (stage) {
            case 0:
                this.finishTime = 10;
                break;
            case 1:
                this.finishTime = 11;
                break;
            case 2:
                this.finishTime = 8;
                break;
            case 3:
                this.finishTime = 12;
                break;
            default:
                break;
        }
        this.count = stage;
        // brakeTime is 200 for stage 0, 1000 or 5000 for stages 1 and 2, and 6000 otherwise. Zones
        // 1..3 add 200, 300 or 350 in stages 1 and 2, so stage 1 in zone 2 gives 1300.
        switch (stage) {
            case 0:
                this.brakeTime = 200;
                break;
            case 1:
                this.brakeTime = 1000;
                switch (zone) {
                    case 1:
                        this.brakeTime += 200;
                        break;
                    case 2:
                        this.brakeTime += 300;
                        break;
                    case 3:
                        this.brakeTime += 350;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                this.brakeTime = 5000;
                switch (zone) {
                    case 1:
                        this.brakeTime += 200;
                        break;
                    case 2:
                        this.brakeTime += 300;
                        break;
                    case 3:
                        this.brakeTime += 350;
                        break;
                    default:
                        break;
                }
                break;
            default:
                this.brakeTime = 6000;
                break;
        }
        target.setupLevelObjects(stage * 2, zone);
        target.frameIndex = 0;
        target.kind = 2;
        target.stage = 2;
        target.directionFilter = 0;
    }

    /**
     * Each int in resourceTable packs two 16-bit halves. The node's link count is in the high
     * half, and each linked entry holds x, y and z. The result goes to mode, and it is -1 when the
     * node has no links.
     */
    private void findClosestNode() {
        short node = (short) (this.world.resourceTable[this.currentIndex + 1] & 0xffff);
        short linkCount = (short) ((this.world.resourceTable[node] & ~0xffff) >> 16);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;

        for (int link = 0; link < linkCount; ++link) {
            int entry = this.world.getPackedValue(node, link);
            short x = (short) ((this.world.resourceTable[entry] & ~0xffff) >> 16);
            short y = (short) (this.world.resourceTable[entry] & 0xffff);
            short z = (short) ((this.world.resourceTable[entry + 1] & ~0xffff) >> 16);
            // Entries with x above 255 are not measured. The first of them is used only if nothing
            // was chosen before it, and any measured entry later in the list replaces it.
            if (x > 255) {
                if (best == -1) {
                    best = entry;
                }
            } else {
                // Squared distance to the colour held in resourceId, variant and bodyModel.
                int distance = (x - this.resourceId) * (x - this.resourceId) + (y - this.variant) * (y - this.variant) + (z - this.bodyModel) * (z - this.bodyModel);
                if (distance < bestDistance) {
                    best = entry;
                    bestDistance = distance;
                }
            }
        }

        this.frameIndex = best;
    }

    /**
     * Builds a MIDI player from a packed sound resource, caches it in the first free slot and
     * applies the current volume. It returns the cached player when one exists, or null when
     * building fails.
     */
    public Player loadSound(int id) {
        Player cached = this.getSoundPlayer(id);
        if (cached != null) {
            return cached;
        }
        try {
            this.world.loadAsset(id);
            // resourceTable[id] is the byte offset. The low half of the next entry points to a
            // header whose high half is the data bank, and the high half of that next entry is the
            // length.
            int header = (short) (this.world.resourceTable[id + 1] & 0xffff);
            short bank = (short) ((this.world.resourceTable[header] & ~0xffff) >> 16);
            int offset = this.world.resourceTable[id];
            short length = (short) ((this.world.resourceTable[id + 1] & ~0xffff) >> 16);
            byte[] data = new byte[length];

            for (int k = 0; k < length; ++k) {
                data[k] = this.world.dataBanks[bank][k + offset];
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
            Player player = Manager.createPlayer(stream, "audio/midi");
            player.addPlayerListener(this);
            // realize and prefetch are done now so the first start does not wait for loading.
            player.realize();
            player.prefetch();
            // take the first free slot, if any
            int slot;
            for (slot = 0; slot < 3 && this.soundSlots[slot] != null; ++slot) {
            }

            // With all three slots taken the player is still returned but not cached, so
            // getSoundPlayer cannot find it later.
            if (slot < 3) {
                this.soundSlots[slot] = new Vehicle(id, player);
            }

            // setVolume finds the player through the slots, so the volume is applied only when the
            // player was cached.
            this.setVolume(id, this.world.soundVolume);
            stream.close();
            this.world.releaseAsset(id);
            return player;
        } catch (MediaException e) {
            return null;
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            return null;
        }
    }

    /**
     * Builds a track mesh from a flat short array: origin x, z and height as 32-bit values, a
     * coordinate shift, then vertices and triangles. timer -1 lets slideOnTrack enter any
     * neighbour whose flags are nonzero.
     */
    public void load(short[] values) {
        this.timer = -1;
        // Each 32-bit value is two shorts, high then low. The low one is masked so its sign does
        // not spill: 1 and -1 give 131071.
        this.fixedX = values[0] << 16;
        this.fixedX |= values[1] & 0xffff;
        this.currentIndex = values[2] << 16;
        this.currentIndex |= values[3] & 0xffff;
        this.frameIndex = values[4] << 16;
        this.frameIndex |= values[5] & 0xffff;
        this.scaleShift = values[6] - 8;
        int index = 7;
        // A shift of 0 or more clears the origin's low bits. For example a shift of 2 turns 1003
        // into 1000.
        if (this.scaleShift >= 0) {
            this.fixedX >>= this.scaleShift;
            this.fixedX <<= this.scaleShift;
            this.currentIndex >>= this.scaleShift;
            this.currentIndex <<= this.scaleShift;
            this.frameIndex >>= this.scaleShift;
            this.frameIndex <<= this.scaleShift;
        }

        // resourceId is read from slot 7, but index is already 8 here. Each child takes three
        // shorts, and the loop header supplies the third step.
        ++index;
        this.resourceId = values[7];
        this.trackVertices = new Vehicle[this.resourceId];

        for (int child = 0; child < this.resourceId; ++index) {
            this.trackVertices[child] = new Vehicle(this);
            this.trackVertices[child].vertexX = values[index];
            ++index;
            this.trackVertices[child].selectedIndex = values[index];
            ++index;
            this.trackVertices[child].vertexHeight = values[index];
            ++child;
        }

        // With resourceId 2, the children use slots 8..13 and stage sits in slot 14. Each
        // neighbour then takes seven shorts.
        this.stage = values[index];
        this.trackTriangles = new Vehicle[this.stage];
        ++index;

        for (int neighbor = 0; neighbor < this.stage; ++index) {
            this.trackTriangles[neighbor] = new Vehicle(this, false);
            this.trackTriangles[neighbor].selectedIndex = values[index];
            ++index;
            this.trackTriangles[neighbor].activeLine[0] = values[index];
            ++index;
            this.trackTriangles[neighbor].activeLine[1] = values[index];
            ++index;
            this.trackTriangles[neighbor].activeLine[2] = values[index];
            ++index;
            this.trackTriangles[neighbor].altLine[0] = values[index];
            ++index;
            this.trackTriangles[neighbor].altLine[1] = values[index];
            ++index;
            this.trackTriangles[neighbor].altLine[2] = values[index];
            ++neighbor;
        }

    }

    /**
     * AI steering: aims the heading at the route plus a side correction and any dodge offset, then
     * eases headingRate toward it.
     */
    private void updateSuspension(int dt) {
        // With fewer than two contacts, in mode 4, or before raceClock passes 5000, the turn
        // rate only decays.
        if (this.contactCount < 2 || this.frameIndex == 4 || this.world.raceClock <= 5000) {
            this.headingRate = this.headingRate * this.world.curveValueInterpolated(-dt * 8) >> 16;
            return;
        }

        // Police cars in modes 3 and 2 aim a quarter turn to one side or the other.
        int heading = this.segmentAngle;
        if (this.isPolice) {
            if (this.frameIndex == 3) {
                heading += 16384;
            } else if (this.frameIndex == 2) {
                heading -= 16384;
            }
        }

        // headingAngle keeps the heading with 8 fraction bits inside 24 bits. Shifting it right by 8
        // gives the heading scale, where 65536 is a full turn and 16384 a quarter turn.
        this.headingAngle &= 0xffffff;
        int diff = this.segmentAngle - (this.headingAngle >> 8);
        // keep the target heading on the same turn as the current one
        if (diff <= 32768) {
            if (diff < -32768) {
                heading += 65536;
            }
        } else {
            heading -= 65536;
        }

        // The steering limit shrinks as forward speed grows: kind 5000 gives (1104000 - 220000) >>
        // 8 = 3453.
        int steerLimit = 1104000 - Math.abs(this.kind) * 44 >> 8;
        if (steerLimit > 16384) {
            steerLimit = 16384;
        }

        // Braking widens the limit by 1/512.
        if (this.isBraking) {
            steerLimit += steerLimit >> 9;
        }

        if (steerLimit > 16384) {
            steerLimit = 16384;
        }

        if (this.isPolice && Math.abs(diff) > 32768) {
            steerLimit *= 3;
            if (steerLimit > 16384) {
                steerLimit = 16384;
            }
        }

        // Below a forward speed of 1024 the allowed steer shrinks in proportion to speed.
        int absSpeed = Math.abs(this.kind >> 2);
        if (absSpeed > 256) {
            absSpeed = 256;
        }

        int maxSteer = steerLimit * absSpeed >> 8;
        // Side correction: four times the side offset, clamped to the limit and subtracted from
        // the route heading.
        int steerInput = this.sideOffset << 2;
        if (steerInput <= maxSteer) {
            if (steerInput < -maxSteer) {
                steerInput = -maxSteer;
            }
        } else {
            steerInput = maxSteer;
        }

        // While levelType is positive, steering is reversed.
        if (this.levelType > 0) {
            steerInput = -steerInput;
        }

        int targetHeading = heading - steerInput;
        // Police cars let applySteer rewrite the target heading through counters. Other cars let
        // chooseSteer put a dodge target in counters[2].
        if (this.isPolice) {
            this.counters[0] = targetHeading;
            this.counters[1] = diff;
            this.counters[2] = 0;
            this.applySteer();
            targetHeading = this.counters[0];
        } else {
            this.counters[2] = 0;
            this.chooseSteer();
        }

        // resourceId moves toward the target by 2 per dt unit and never overshoots it.
        int springTarget = this.counters[2];
        if (this.resourceId >= springTarget) {
            if (this.resourceId > springTarget) {
                this.resourceId -= dt << 1;
                if (this.resourceId < springTarget) {
                    this.resourceId = springTarget;
                }
            }
        } else {
            this.resourceId += dt << 1;
            if (this.resourceId > springTarget) {
                this.resourceId = springTarget;
            }
        }

        // springDiff is how far the target plus the eased offset lies from the current heading,
        // clamped to the steering limit.
        int springDiff = targetHeading + this.resourceId - (this.headingAngle >> 8);
        if (springDiff <= maxSteer) {
            if (springDiff < -maxSteer) {
                springDiff = -maxSteer;
            }
        } else {
            springDiff = maxSteer;
        }

        // A police car sliding sideways faster than two thirds of its forward speed enters mode 8.
        // In that mode steering only decays until count passes 2000.
        if (this.isPolice && this.frameIndex != 8 && Math.abs(this.sidewaysSpeed) * 3 > Math.abs(this.kind) << 1) {
            this.frameIndex = 8;
            this.count = 0;
        }

        int turnRate;
        if (this.isPolice && this.frameIndex == 8) {
            if (this.count > 2000) {
                this.frameIndex = 0;
                this.count = 0;
            }

            turnRate = this.headingRate * this.world.curveValueInterpolated(-dt * 8) >> 16;
        } else {
            // Subtracting springDiff, damping, shrinking by dt*4 toward zero and adding springDiff
            // back makes headingRate settle at springDiff.
            this.headingRate -= springDiff;
            this.headingRate = this.headingRate * this.world.curveValueInterpolated(-dt * 75) >> 16;
            if (this.headingRate <= 0) {
                this.headingRate += dt * 4;
                if (this.headingRate > 0) {
                    this.headingRate = 0;
                }
            } else {
                this.headingRate -= dt * 4;
                if (this.headingRate < 0) {
                    this.headingRate = 0;
                }
            }

            turnRate = this.headingRate + springDiff;
        }

        this.headingRate = turnRate;
        int slide = this.sidewaysSpeed * 80 >> 8;
        if (slide <= 16384) {
            if (slide < -16384) {
                slide = -16384;
            }
        } else {
            slide = 16384;
        }

        // Example: sidewaysSpeed 1000, collisionTimer 0 and dt 16 give a slide of 312 and a slip
        // of 48.
        int slip = (slide * (1024 - this.collisionTimer) >> 10) * dt * 20 >> 11;
        this.headingRate -= slip;
    }

    /**
     * Player steering from the two turn inputs: steerAngle eases toward a speed-limited turn, then
     * headingRate eases toward steerAngle.
     */
    private void updatePitch(int dt) {
        if (this.contactCount < 2) {
            this.headingRate = this.headingRate * this.world.curveValueInterpolated(-dt * 8) >> 16;
            this.rpm = 0;
            return;
        }

        int damping = 40;
        if (this.bodyModel <= 0) {
            // Below zero bodyModel, damping grows. A bodyModel of -1024 gives 40 + 12 = 52.
            damping = 40 + (12 * (-this.bodyModel >> 4) >> 6);
        }

        // Example: kind 5000 and grip 85 give 3453 * 85 >> 6 = 4586.
        int turnLimit = (1104000 - Math.abs(this.kind) * 44 >> 8) * this.grip >> 6;
        if (turnLimit > 16384) {
            turnLimit = 16384;
        }

        int speedFactor = this.kind >> 2;
        if (speedFactor <= 256) {
            if (speedFactor < -256) {
                speedFactor = -256;
            }
        } else {
            speedFactor = 256;
        }

        int turn = turnLimit * speedFactor >> 8;
        if (this.bodyModel <= 0) {
            // A bodyModel of -1024 adds half of turn again, capped at 16384.
            turn += turn * (-this.bodyModel >> 4) >> 7;
            if (turn > 16384) {
                turn = 16384;
            }
        }

        // Bits 4 and 0x100000 are one turn direction, and bits 8 and 0x400000 the other.
        if ((this.world.raceKeysDown & 4) != 4 && (this.world.raceKeysDown & 0x100000) != 0x100000) {
            if ((this.world.raceKeysDown & 8) != 8 && (this.world.raceKeysDown & 0x400000) != 0x400000) {
                // With neither input set, steerAngle decays to zero and rpm falls by 2 per dt
                // unit. rpm is then held within 0..2000.
                this.steerAngle = this.steerAngle * this.world.curveValueInterpolated(-dt * 20) >> 16;
                this.rpm -= dt * 2;
            } else {
                // A positive headingRate raises the turn before the cap.
                if (this.headingRate > 0) {
                    turn += this.headingRate * 2;
                }

                if (turn > 16384) {
                    turn = 16384;
                }

                // Adding, scaling and subtracting turn makes steerAngle settle at -turn instead of
                // zero.
                this.steerAngle += turn;
                this.steerAngle = this.steerAngle * this.world.curveValueInterpolated(-dt * damping) >> 16;
                this.steerAngle -= turn;
            }
        } else {
            if (this.headingRate < 0) {
                turn -= this.headingRate * 2;
            }

            if (turn > 16384) {
                turn = 16384;
            }

            // Here steerAngle settles at +turn.
            this.steerAngle -= turn;
            this.steerAngle = this.steerAngle * this.world.curveValueInterpolated(-dt * damping) >> 16;
            this.steerAngle += turn;
        }

        if (this.rpm > 2000) {
            this.rpm = 2000;
        } else if (this.rpm < 0) {
            this.rpm = 0;
        }

        if (this.rpm <= 2000) {
        }

        // updateLateralPhysics divides grip by this, so the active car's side grip is grip / 9 per
        // dt unit.
        this.sideGripDivisor = 9;
        // Subtracting steerAngle, damping, then adding it back makes headingRate settle toward
        // steerAngle.
        this.headingRate -= this.steerAngle;
        this.headingRate = this.headingRate * this.world.curveValueInterpolated(-dt * 125) >> 16;
        if (this.headingRate <= 0) {
            this.headingRate += dt * 4;
            if (this.headingRate > 0) {
                this.headingRate = 0;
            }
        } else {
            this.headingRate -= dt * 4;
            if (this.headingRate < 0) {
                this.headingRate = 0;
            }
        }

        this.headingRate += this.steerAngle;
        int slide = this.sidewaysSpeed * 80 >> 8;
        if (slide <= 16384) {
            if (slide < -16384) {
                slide = -16384;
            }
        } else {
            slide = 16384;
        }

        int slip = (slide * (1024 - this.collisionTimer) >> 10) * dt * 20 >> 11;
        this.headingRate -= slip;
    }

    /**
     * overlapGain and separationGain are checkCollision's scale and dt. The method applies a spin
     * impulse, then a linear impulse along the contact normal, and splits both between the cars by
     * their nearLimit weights.
     */
    private void resolveCollision(Vehicle other, int overlapGain, int separationGain) {
        // contactAxisGap stays reduced by contactAxisSpeedMargin after this call, and both overlap
        // and separation below are measured from the reduced value.
        this.contactAxisGap -= this.contactAxisSpeedMargin;
        // Algebraically, overlap is the incoming gap negated and separation is the incoming gap.
        // Example: a gap of -40 with overlapGain 16 pushes by 40 * 16 >> 2 = 160. A gap of 30
        // gives no push and a slack of 30 * dt >> 6.
        int overlap = -this.contactAxisGap - this.contactAxisSpeedMargin;
        int overlapPush;
        if (overlap < 0) {
            overlapPush = 0;
        } else {
            overlapPush = overlap * overlapGain >> 2;
        }

        int separation = this.contactAxisGap + this.contactAxisSpeedMargin;
        int separationSlack;
        if (separation < 0) {
            separationSlack = 0;
        } else {
            separationSlack = separation * separationGain >> 6;
        }

        // closing speed along the contact normal
        int closing = (this.velX - other.velX) * this.contactNormalX + (this.velZ - other.velZ) * this.contactNormalZ >> 14;
        // contactNormalX and contactNormalZ hold the contact normal with 1.0 = 16384, hence the
        // >> 14. Only approaching bodies register a hit, and both sides receive it.
        if (closing > 0) {
            other.accumulateHit(closing, this);
            this.accumulateHit(closing, other);
        }

        // Lever arms: the contact point's offset from each centre crossed with the normal. The
        // spin terms below use them to include rotation in the closing speed.
        int armX = this.contactPointX - this.posX;
        int armZ = this.contactPointZ - this.posZ;
        int lever = this.contactNormalZ * armX - this.contactNormalX * armZ >> 14;
        int otherArmX = this.contactPointX - other.posX;
        int otherArmZ = this.contactPointZ - other.posZ;
        int otherLever = this.contactNormalZ * otherArmX - this.contactNormalX * otherArmZ >> 14;
        int spinImpulse = closing - ((lever * (this.headingRate >> 8) - otherLever * (other.headingRate >> 8) >> 8) * 1608 >> 16) - separationSlack;
        // Contact releases grip on bodies that are not police cars. A collisionTimer of 1024 zeroes
        // the slip term in the steering updates.
        if (spinImpulse > 0) {
            if (!this.isPolice) {
                this.collisionTimer = 1024;
            }

            if (!other.isPolice) {
                other.collisionTimer = 1024;
            }

            // With equal weights of 210 the impulse splits evenly, and each car turns by its own
            // lever arm.
            int share = (spinImpulse << 8) / (this.nearLimit + other.nearLimit);
            this.headingRate += lever * share * other.nearLimit >> 13;
            other.headingRate -= otherLever * share * this.nearLimit >> 13;
        }

        // This recomputes the spin term from headingRate after the spin impulse above has
        // changed it, so the linear impulse sees the corrected rotation. Moving the spin block
        // below this line changes the result.
        int impulse = ((this.velX - other.velX) * this.contactNormalX + (this.velZ - other.velZ) * this.contactNormalZ >> 14)
                - ((lever * (this.headingRate >> 8) - otherLever * (other.headingRate >> 8) >> 8) * 1608 >> 16) - separationSlack + overlapPush;
        if (impulse > 0) {
            if (!this.isPolice) {
                this.collisionTimer = 1024;
            }

            if (!other.isPolice) {
                other.collisionTimer = 1024;
            }

            if ((!other.enabled || !this.isPolice) && (!this.enabled || !other.isPolice) && this.enabled && other.persistent) {
                Math.abs((this.headingAngle >> 16 & 0xff) - (other.headingAngle >> 16 & 0xff));
            }

            // Each body's change is weighted by the other body's nearLimit, so the body with the
            // smaller nearLimit moves more. The two nearLimit values must not sum to zero, or
            // this division throws.
            int share = impulse / (this.nearLimit + other.nearLimit);
            this.velX -= this.contactNormalX * share * other.nearLimit >> 15;
            this.velZ -= this.contactNormalZ * share * other.nearLimit >> 15;
            other.velX += this.contactNormalX * share * this.nearLimit >> 15;
            other.velZ += this.contactNormalZ * share * this.nearLimit >> 15;
            this.rollRate += impulse * (-this.contactNormalX * this.overlayModel + this.contactNormalX * this.animState >> 14) >> 15;
            other.rollRate += impulse * (this.contactNormalX * other.overlayModel - this.contactNormalX * other.animState >> 14) >> 15;
        }

    }

    /**
     * Recolours greenish pixels of source into target with the hue of the tint in lapSplits[0].
     * Saturation and lightness are scaled by how the tint differs from source[0]. Other pixels
     * keep whatever target already held.
     */
    private void tintPalette(int[] target, int[] source) {
        if (this.lapSplits[0] >= 1) {
            int tint = this.lapSplits[0];
            int[] baseHsl = new int[3];
            int[] tintHsl = new int[3];
            int index = 0;
            int[] pixelHsl = new int[3];
            this.toHsl(baseHsl, (0xff0000 & source[0]) >> 16, (0xff00 & source[0]) >> 8, 0xff & source[0]);
            this.toHsl(tintHsl, (0xff0000 & tint) >> 16, (0xff00 & tint) >> 8, 0xff & tint);
            // Example: equal saturations give a scale of 255, just under unchanged.
            int saturationScale = 255 + tintHsl[1] - baseHsl[1];
            int lightnessScale = 255 + tintHsl[2] - baseHsl[2];
            int length = target.length;

            for (; index < length; index++) {
                int redWeight = ((0xff0000 & source[index]) >> 16) * 2;
                int green = (0xff00 & source[index]) >> 8;
                int pixel = source[index];
                // only greenish pixels are recoloured
                if (green > redWeight) {
                    int grey;
                    // Bright greens get grey added, which gives a lighter result: green 255
                    // becomes grey 190, and green 200 gives 29.
                    if (green > 190) {
                        grey = (green - 190) * 190 / 65;
                    } else {
                        grey = 0;
                    }

                    this.toHsl(pixelHsl, grey, green, grey);
                    int saturation = pixelHsl[1] * saturationScale >> 8;
                    if (saturation > 255) {
                        saturation = 255;
                    }

                    int lightness = pixelHsl[2] * lightnessScale >> 8;
                    if (lightness > 255) {
                        lightness = 255;
                    }

                    int hue = tintHsl[0];
                    int red;
                    int greenOut;
                    if (saturation != 0) {
                        int upper;
                        if (lightness < 128) {
                            upper = lightness * (255 + saturation) >> 8;
                        } else {
                            upper = lightness + saturation - (saturation * lightness >> 8);
                        }

                        // HSL to RGB: upper and lower bound the channels, and each channel reads
                        // hueComponent a third of a turn apart.
                        int lower = 2 * lightness - upper;
                        red = hueComponent(lower, upper, hue + 85);
                        greenOut = hueComponent(lower, upper, hue);
                        // lightness is reused from here on to hold the blue channel.
                        lightness = hueComponent(lower, upper, hue - 85);
                        if (red > 255) {
                            red = 255;
                        }

                        if (greenOut > 255) {
                            greenOut = 255;
                        }

                        if (lightness > 255) {
                            lightness = 255;
                        }
                    } else {
                        red = lightness;
                        greenOut = lightness;
                    }

                    // Alpha is forced to opaque.
                    target[index] = 0xff000000 | (red << 16 | greenOut << 8 | lightness);
                }
            }
        }
    }

    /**
     * Full physics update for one car. It copies the transform, probes the four wheel corners on
     * the track, pushes velocity back from blocked moves and records sink depths. For the active
     * car it also sets camera cues. Then it runs simulate, updateTransform and adjustWheels.
     */
    public void updatePhysics(int dt, int stiffness) {
        if (!this.dirtyFlag) {
            int savedVelX = this.velX;
            int savedVelZ = this.velZ;
            boolean restoreVelocity = false;
            // A car renderCar has not drawn up close for more than 3000 of summed dt takes the
            // cheap path, except in event mode 2 or with currentEvent.simpleObjects set.
            if (this.variant > 3000 && this.world.currentEvent.frameIndex != 2 && !this.world.currentEvent.simpleObjects) {
                this.stepPhysics(dt);
                return;
            }

            if (this.finished) {
                this.finished = false;
                restoreVelocity = true;
            }

            // The 4x4 matrix goes into lapSplits as 16.16 fixed point. Element 5 is the up
            // component of the car's y axis, which is negative when the car is upside down.
            this.carTransform.get(this.world.carMatrixValues);

            for (int k = 0; k < 16; ++k) {
                this.lapSplits[k] = (int) (this.world.carMatrixValues[k] * 65536.0F);
            }

            int reach = 70;
            int zAxisX = this.lapSplits[8];
            int zAxisZ = -this.lapSplits[10];
            int yAxisZ = -this.lapSplits[6];
            int xAxisX = this.lapSplits[0];
            int xAxisZ = -this.lapSplits[2];
            int yAxisX = this.lapSplits[4];
            // Any value of element 5 between -65536 and -1 shifts down to -1, so an overturned car
            // uses a reach of 420.
            if (this.lapSplits[5] < 0) {
                reach = 70 + (this.lapSplits[5] >> 16) * -350;
            }

            int dx = 0;
            int wheel = 0;
            int groundSum = 0;
            // Predicted position for this step. It is recomputed after each wheel from the pushed
            // velocity.
            int wheelX = this.posX + (this.velX * dt >> 10);
            int dy = 0;
            int wheelZ = this.posZ + (this.velZ * dt >> 10);
            int dz = 0;
            int contacts = 0;
            int sunk = 0;

            // screenCoords is both input and output for transformPoint, and each wheel starts
            // from the previous wheel's offsets. After each wheel the predicted position is
            // recomputed from the updated velocity, so later wheels see the earlier pushes.
            while (wheel < 4) {
                this.screenCoords[0] = dx;
                this.screenCoords[1] = dz;
                this.screenCoords[2] = dy;
                this.transformPoint(wheel, reach, zAxisX, zAxisZ, yAxisZ, xAxisX, xAxisZ, yAxisX);
                dx = this.screenCoords[0];
                dz = this.screenCoords[1];
                int probeZ = wheelZ + dz;
                dy = this.screenCoords[2];
                this.bestTimes[wheel] = 0;
                int probeX = wheelX + dx;
                // The probe slides from where the wheel was to the new corner. z is negated to
                // match the mesh's convention.
                this.world.sectorMap.slideOnTrack(probeX << 8, -probeZ << 8, this.wheels[wheel]);
                if (this.wheels[wheel].selectedIndex != -1) {
                    int ground = this.wheels[wheel].animState >> 8;
                    // A corner below the ground records its depth in bestTimes, which simulate
                    // turns into pitch and roll.
                    if (dy < ground) {
                        this.bestTimes[wheel] = ground - dy;
                        ++sunk;
                    }

                    // offX and offZ are the part of the move the track blocked, and the velocity
                    // loses it scaled by stiffness. Example: offX 6400 with stiffness 655 takes
                    // 255 from velX.
                    int offX = (probeX << 8) - this.wheels[wheel].count;
                    int offZ = (probeZ << 8) + this.wheels[wheel].currentIndex;
                    int pushX = (offX >> 6) * stiffness >> 8;
                    this.velX -= pushX;
                    ++contacts;
                    int pushZ = (offZ >> 6) * stiffness >> 8;
                    this.velZ -= pushZ;
                    groundSum += ground;
                    if (pushX != 0 || pushZ != 0) {
                        // A large push counts as a hit with no other car and goes through
                        // accumulateHit's thresholds.
                        int hit = pushX * pushX + pushZ * pushZ >> 13;
                        if (hit > 1000) {
                            this.accumulateHit(hit, null);
                        }
                    }

                    this.checkSideImpact(offX, offZ, dx, dz);
                }

                ++wheel;
                wheelX = this.posX + (this.velX * dt >> 10);
                wheelZ = this.posZ + (this.velZ * dt >> 10);
            }

            if (this.enabled) {
                if (sunk <= 0) {
                    // With no wheel sunk, more than 200 since the last contact and the car rising,
                    // the camera gets side 1 or 2 depending on allCars[0].peakSpeedReading.
                    if (this.pendingAction < this.world.raceClock - 200 && this.scaleShift > 0) {
                        int bonus;
                        if (this.world.allCars[0].peakSpeedReading > 0) {
                            bonus = 1;
                        } else {
                            bonus = 2;
                        }
                        this.world.airborneCameraSide = bonus;
                    }
                } else {
                    // A landing after more than 100 without contact starts slow motion.
                    if (this.pendingAction < this.world.raceClock - 100) {
                        this.world.slowMotionTimer = 1000;
                    }

                    this.world.airborneCameraSide = 0;
                    this.world.chaseCameraActive = true;
                    this.world.applyModeParams();
                    // pendingAction keeps the race time of the last ground contact for the two
                    // tests above.
                    this.pendingAction = this.world.raceClock;
                }
            }

            // Both limits are reset on every step. setupChapterRace leaves handling at -1.
            this.maxSpeed = this.topSpeed;
            this.grip = this.handling;
            // The position moves to the prediction made from the pushed velocity.
            this.posX = wheelX;
            this.posZ = wheelZ;
            // The first full update after the cheap path keeps the velocity it came in with, so
            // this step's wall pushes are dropped.
            if (restoreVelocity) {
                this.velX = savedVelX;
                this.velZ = savedVelZ;
            }

            if (0 == 0) {
                this.simulate(dt, stiffness, contacts, sunk, groundSum);
            }

            this.updateTransform();
            this.adjustWheels(dt);
        }
    }

    /**
     * Sums glyph advances. Each glyph record is 10 chars at 6 + code * 10, with the advance at
     * offset 4. A character whose record lies past the loaded data adds nothing. Example: 'A' (65)
     * reads charData[660].
     */
    public int measureText(String text, int start, int length) {
        boolean valid;
        if (this.currentIndex < 0) {
            valid = false;
        } else {
            valid = true;
        }
        int width = 0;
        int end = start + length;
        GameCanvas.checkAssert(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 15);

        for (; start < end; ++start) {
            int glyph = 6 + text.charAt(start) * 10 + 4;
            if (glyph < this.animState) {
                // Character 0x8E gets 10 extra width, the same as drawString gives it.
                if ('\u008e' == text.charAt(start)) {
                    width += 10;
                }

                width += this.charData[glyph];
            }
        }

        return width;
    }

    /**
     * Draws text with the loaded font. Anchor bit 1 centres and bit 2 right-aligns horizontally;
     * bit 4 centres and bit 8 bottom-aligns vertically. Example: a width of 40 with bit 1 moves x
     * left by 20.
     */
    public void drawString(String text, int start, int length, int x, int y, int anchor) {
        int width = measureText(text, start, length);
        int height = getFontHeight();
        if ((anchor & 1) != 0) {
            width >>= 1;
            x -= width;
        } else if ((anchor & 2) != 0) {
            x -= width;
        }
        if ((anchor & 4) == 0) {
            if ((anchor & 8) != 0) {
                y -= height;
            }
        } else {
            height >>= 1;
            y -= height;
        }
        boolean indexValid;
        if (this.currentIndex < 0) {
            indexValid = false;
        } else {
            indexValid = true;
        }
        GameCanvas.checkAssert(indexValid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 120);
        boolean resourceValid;
        if (overlayModel >= 0) {
            resourceValid = true;
        } else {
            resourceValid = false;
        }
        GameCanvas.checkAssert(resourceValid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 121);
        int savedIndex = this.currentIndex;
        // resolve the font's image through the resource table
        int base = overlayModel + 1;
        // The low half of resourceTable[overlayModel+1], plus 2, names an entry; its high half names
        // a slot, and that slot's high half is the image.
        int entry = (short) ((world.resourceTable[base] & 0xffff) >> 0) + 2;
        int imageSlot = (short) ((world.resourceTable[entry] & ~0xffff) >> 16) + 0;
        short image = (short) ((world.resourceTable[imageSlot] & ~0xffff) >> 16);
        int end = start + length;
        for (; start < end; start++) {
            // each glyph record is 10 bytes after a 6 byte header
            int glyph = 6 + text.charAt(start) * 10;
            // Glyph fields are a y offset at 2, the advance at 4, the height at 5, source x at 6
            // and source y at 8. The 16-bit fields are stored high byte first.
            int srcX = (charData[glyph + 6] & 0xff) << 8 | charData[glyph + 6 + 1] & 0xff;
            int srcY = (charData[glyph + 8] & 0xff) << 8 | charData[glyph + 8 + 1] & 0xff;
            int advance = charData[glyph + 4];
            char glyphHeight = charData[glyph + 5];
            int offsetY = (charData[glyph + 2] & 0xff) << 8 | charData[glyph + 2 + 1] & 0xff;
            if ('"' == text.charAt(start)) {
                offsetY += 0;
            }
            if ('\'' == text.charAt(start)) {
                offsetY += 4;
            }
            if ('\u008e' == text.charAt(start)) {
                advance += 10;
            }
            if ('$' == text.charAt(start)) {
                offsetY += 2;
            }
            // The image is placed so the glyph's source rectangle lands at x, y + offsetY, clipped
            // to advance by height.
            world.drawClippedImage(image, x - srcX * 1, y - srcY * 1 + offsetY * 1, x, y + offsetY * 1, advance * 1, glyphHeight * 1, false);
            x += advance + 0;
        }
    }

    /**
     * Wraps text into lines no wider than maxWidth and draws lines firstLine to lastLine; -1 in
     * both draws them all. Vertical anchoring applies to the whole block once, then only the
     * horizontal bits go to drawString. Lines break at spaces, '=' or '>', and a following '!',
     * '.' or '?' stays on the same line.
     */
    public void drawWrapped(String text, int start, int length, int maxWidth, int x, int y, int anchor, int lineSpacing, int firstLine, int lastLine) {
        int line = 0;
        int end = start + length;
        if ((anchor & 0xc) != 0) {
            int blockHeight = measureWrapped(text, start, length, maxWidth, lineSpacing);
            if ((anchor & 4) == 0) {
                if ((anchor & 8) != 0) {
                    y -= blockHeight;
                }
            } else {
                blockHeight >>= 1;
                y -= blockHeight;
            }
            anchor = anchor & 3 | 0;
        }
        while (true) {
            if (start < end && (text.charAt(start) == ' ' || text.charAt(start) == '=' || text.charAt(start) == '>')) {
                start++;
                continue;
            }
            if (start >= end) {
                return;
            }
            int breakPos = findTokenEnd(text, start, end);
            if (breakPos + 1 < end) {
                int next = breakPos + 1;
                if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                    breakPos = findTokenEnd(text, next, end);
                }
            }
            int lineEnd;
            // Extends the line token by token while it still fits, keeping the last break that
            // fitted in lineEnd.
            do {
                lineEnd = breakPos;
                if (lineEnd >= end - 1) {
                    break;
                }
                breakPos = findTokenEnd(text, lineEnd + 1, end);
                if (breakPos + 1 < end) {
                    int next = breakPos + 1;
                    if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                        breakPos = findTokenEnd(text, next, end);
                    }
                }
            } while (measureText(text, start, breakPos - start) <= maxWidth);
            // A single token that is too wide is cut character by character, and the assert fires
            // if nothing is left.
            while (measureText(text, start, lineEnd - start) > maxWidth) {
                boolean lineNotEmpty;
                if (--lineEnd > start) {
                    lineNotEmpty = true;
                } else {
                    lineNotEmpty = false;
                }
                GameCanvas.checkAssert(lineNotEmpty, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 532);
            }
            int trimmed;
            // drop trailing spaces of the line
            for (trimmed = lineEnd; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--) {}
            if (start >= trimmed) {
                break;
            }
            // Lines before firstLine are measured but not drawn, and y does not move for them, so
            // drawing starts at firstLine in the starting position.
            if (firstLine == -1 || lastLine == -1 || line >= firstLine && line <= lastLine) {
                drawString(text, start, trimmed - start, x, y, anchor);
                y += getFontHeight() * 1 + lineSpacing;
            }
            if (++line > lastLine && lastLine != -1) {
                return;
            }
            start = lineEnd;
        }
    }

    /**
     * Counts wrapped lines without drawing; x is not read. Only leading spaces are skipped here,
     * while drawWrapped also skips '=' and '>'.
     */
    public int countWrappedLines(String text, int start, int length, int maxWidth, int x, int anchor, int lineSpacing) {
        int lines = 0;
        int end = start + length;
        if ((anchor & 0xc) != 0) {
            // Only the side effect of setting nitroTimer (the widest line) is kept.
            measureWrapped(text, start, length, maxWidth, lineSpacing);
        }
        while (true) {
            if (start < end && text.charAt(start) == ' ') {
                start++;
                continue;
            }
            if (start >= end) {
                return lines;
            }
            // Breaks here are found at spaces directly; only the punctuation step uses findTokenEnd.
            int breakPos = GameCanvas.findChar(text, start, end, ' ');
            if (breakPos + 1 < end) {
                int next = breakPos + 1;
                if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                    breakPos = findTokenEnd(text, next, end);
                }
            }
            int lineEnd;
            do {
                lineEnd = breakPos;
                if (lineEnd >= end - 1) {
                    break;
                }
                breakPos = GameCanvas.findChar(text, lineEnd + 1, end, ' ');
                if (breakPos + 1 < end) {
                    int next = breakPos + 1;
                    if (text.charAt(next) == '!' || text.charAt(next) == '.' || text.charAt(next) == '?') {
                        breakPos = findTokenEnd(text, next, end);
                    }
                }
            } while (measureText(text, start, breakPos - start) <= maxWidth);
            while (measureText(text, start, lineEnd - start) > maxWidth) {
                boolean lineNotEmpty;
                if (--lineEnd <= start) {
                    lineNotEmpty = false;
                } else {
                    lineNotEmpty = true;
                }
                GameCanvas.checkAssert(lineNotEmpty, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 398);
            }
            int trimmed;
            // drop trailing spaces of the line
            for (trimmed = lineEnd; trimmed >= start && text.charAt(trimmed - 1) == ' '; trimmed--) {}
            if (start >= trimmed) {
                break;
            }
            start = lineEnd;
            // The result is dropped; the call still asserts that a font is loaded.
            getFontHeight();
            lines++;
        }
        return lines;
    }

    // returns the height of the wrapped text and stores its widest line in nitroTimer
    private int measureWrapped(String text, int start, int length, int maxWidth, int lineSpacing) {
        int end = start + length;
        nitroTimer = 0;
        int total = 0;
        while (true) {
            int lineStart = start;
            if (lineStart < end && text.charAt(lineStart) == ' ') {
                start = lineStart + 1;
                continue;
            }
            if (lineStart >= end) {
                return total;
            }
            int breakPos = GameCanvas.findChar(text, lineStart, end, ' ');
            do {
                start = breakPos;
                if (start >= end - 1) {
                    break;
                }
                breakPos = GameCanvas.findChar(text, start + 1, end, ' ');
            } while (measureText(text, lineStart, breakPos - lineStart) <= maxWidth);
            int width;
            while (true) {
                width = measureText(text, lineStart, start - lineStart);
                if (width <= maxWidth) {
                    break;
                }
                boolean lineNotEmpty;
                if (--start > lineStart) {
                    lineNotEmpty = true;
                } else {
                    lineNotEmpty = false;
                }
                GameCanvas.checkAssert(lineNotEmpty, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndshare\\cfont_share.hpp", 303);
            }
            if (nitroTimer < width) {
                nitroTimer = width;
            }
            // Example: three lines with a font height of 14 and spacing 2 give 48.
            total += getFontHeight() + lineSpacing;
        }
    }

    // interpolates the height of the triangle's plane at the given point
    private int heightAt(int area, int x, int y) {
        Vehicle tri = trackTriangles[area];
        // Bit 15 of a vertex index is a direction flag and is masked off. Vertex coordinates in
        // vertexX and selectedIndex and the height in vertexHeight are shifted by 8 to match x
        // and y.
        Vehicle p0 = trackVertices[tri.activeLine[0] & 0x7fff];
        Vehicle p1 = trackVertices[tri.activeLine[1] & 0x7fff];
        Vehicle p2 = trackVertices[tri.activeLine[2] & 0x7fff];
        long relX = x - ((long) p0.vertexX << 8);
        long relY = y - ((long) p0.selectedIndex << 8);
        long ey = (long) (p2.vertexX - p1.vertexX) << 8;
        long ex = (long) (p2.selectedIndex - p1.selectedIndex) << 8;
        long by = (long) (p1.vertexX - p0.vertexX) << 8;
        long bx = (long) (p1.selectedIndex - p0.selectedIndex) << 8;
        long height = (long) p0.vertexHeight << 8;
        // Solves the plane through the three vertices by Cramer's rule in 64 bits. A degenerate
        // triangle, with determinant 0, returns vertex 0's height.
        long determinant = ey * bx - ex * by;
        if (determinant != 0L) {
            height += (long) (int) ((((long) (p2.vertexHeight - p1.vertexHeight) << 8) * (relX * bx - relY * by)
                    + ((long) (p1.vertexHeight - p0.vertexHeight) << 8) * (relY * ey - relX * ex)) / determinant);
        }
        return (int) height;
    }

    private void locateTriangle(int x, int y, Vehicle room) {
        // This stays -1 when none of the first stage triangles contains the point. The room's
        // position and height are then left untouched here.
        room.selectedIndex = -1;
        for (int i = 0; i < stage; i++) {
            int j = 0;
            Vehicle tri = trackTriangles[i];
            for (; j < 3; j++) {
                int k;
                if (j >= 2) {
                    k = 0;
                } else {
                    k = j + 1;
                }
                Vehicle p0;
                Vehicle p1;
                boolean invert;
                if (tri.activeLine[j] < 0) {
                    p0 = trackVertices[tri.activeLine[k] & 0x7fff];
                    p1 = trackVertices[tri.activeLine[j] & 0x7fff];
                    invert = true;
                } else {
                    invert = false;
                    p0 = trackVertices[tri.activeLine[j] & 0x7fff];
                    p1 = trackVertices[tri.activeLine[k] & 0x7fff];
                }
                long edgeTest = (x - ((long) p0.vertexX << 8)) * ((long) (p1.selectedIndex - p0.selectedIndex) << 8)
                        + (y - ((long) p0.selectedIndex << 8)) * ((long) (p0.vertexX - p1.vertexX) << 8);
                // A point exactly on an edge (a test of 0) counts as inside an unflagged edge and
                // outside a flagged one.
                if (!invert ? edgeTest > 0L : edgeTest <= 0L) {
                    break;
                }
            }
            // j reaches 3 only when no edge rejected the point. The search is linear and the first
            // such triangle wins.
            if (j == 3) {
                room.selectedIndex = (short) i;
                room.count = toWorldX(x);
                room.currentIndex = toWorldY(y);
                room.animState = toWorldZ(heightAt(i, x, y));
                return;
            }
        }
    }

    /**
     * Moves probe room toward newX, newZ across the track mesh. Each pass checks the current
     * triangle's edges. If the target lies outside an edge that the move crosses, the probe either
     * enters the neighbour or the target slides along the edge. Up to seven passes run before a
     * full search takes over.
     */
    public void slideOnTrack(int newX, int newZ, Vehicle room) {
        // Positions move into local units for the edge tests. They are converted back with
        // toWorldX and toWorldY only when a triangle holds the result.
        room.count = toLocalX(room.count);
        room.currentIndex = toLocalY(room.currentIndex);
        int posW = toLocalX(newX);
        int posH = toLocalY(newZ);
        short prevTri = room.selectedIndex;
        int prevEdgeIndex = -1;
        int bounceCount = 0;
        while (bounceCount <= 6 && room.selectedIndex != -1) {
            Vehicle tri = trackTriangles[room.selectedIndex];
            int edgeIndex = 0;
            while (true) {
                if (edgeIndex < 3) {
                    int nextEdgeIndex;
                    if (edgeIndex >= 2) {
                        nextEdgeIndex = 0;
                    } else {
                        nextEdgeIndex = edgeIndex + 1;
                    }
                    Vehicle edgeStart;
                    Vehicle edgeEnd;
                    boolean invert;
                    if (tri.activeLine[edgeIndex] < 0) {
                        edgeStart = trackVertices[tri.activeLine[nextEdgeIndex] & 0x7fff];
                        edgeEnd = trackVertices[tri.activeLine[edgeIndex] & 0x7fff];
                        invert = true;
                    } else {
                        edgeStart = trackVertices[tri.activeLine[edgeIndex] & 0x7fff];
                        edgeEnd = trackVertices[tri.activeLine[nextEdgeIndex] & 0x7fff];
                        invert = false;
                    }
                    // Side of the target relative to this edge, by the same sign rule as
                    // locateTriangle.
                    long withinTriDist = (posW - ((long) edgeStart.vertexX << 8)) * ((long) (edgeEnd.selectedIndex - edgeStart.selectedIndex) << 8)
                            + (posH - ((long) edgeStart.selectedIndex << 8)) * ((long) (edgeStart.vertexX - edgeEnd.vertexX) << 8);
                    // target still on the inner side of this edge
                    if ((!invert || withinTriDist > 0L) && (invert || withinTriDist <= 0L)) {
                        edgeIndex++;
                        continue;
                    }
                    int nextEdgeX = posH - room.currentIndex;
                    int nextEdgeY = room.count - posW;
                    // ey and ex give the sides of the two edge ends relative to the line of
                    // motion, and withinEdge gives the side of the start point. Together they
                    // decide whether this edge blocks the move.
                    long ey = (long) ((edgeStart.vertexX << 8) - room.count) * nextEdgeX + (long) ((edgeStart.selectedIndex << 8) - room.currentIndex) * nextEdgeY;
                    long ex = (long) ((edgeEnd.vertexX << 8) - room.count) * nextEdgeX + (long) ((edgeEnd.selectedIndex << 8) - room.currentIndex) * nextEdgeY;
                    long withinEdge = (room.count - ((long) edgeStart.vertexX << 8)) * ((long) (edgeEnd.selectedIndex - edgeStart.selectedIndex) << 8)
                            + (room.currentIndex - ((long) edgeStart.selectedIndex << 8)) * ((long) (edgeStart.vertexX - edgeEnd.vertexX) << 8);
                    boolean crosses;
                    if (invert) {
                        if (ey <= 0L && ex > 0L || withinEdge <= 0L) {
                            crosses = true;
                        } else {
                            crosses = false;
                        }
                    } else if (ey > 0L && ex <= 0L || withinEdge > 0L) {
                        crosses = true;
                    } else {
                        crosses = false;
                    }
                    if (!crosses) {
                        edgeIndex++;
                        continue;
                    }
                    // A negative neighbour index, or a neighbour whose selectedIndex flags share
                    // no bit with timer, acts as a wall. Otherwise the probe moves into the
                    // neighbour and retests from there.
                    short nextTriIndex = tri.altLine[edgeIndex];
                    if (nextTriIndex >= 0 && (trackTriangles[nextTriIndex].selectedIndex & this.timer) != 0) {
                        prevEdgeIndex = -1;
                        prevTri = room.selectedIndex;
                        room.selectedIndex = nextTriIndex;
                    } else {
                        if (prevEdgeIndex == edgeIndex && prevTri == room.selectedIndex) {
                            prevEdgeIndex = edgeIndex;
                            edgeIndex++;
                            continue;
                        }
                        if (prevEdgeIndex != -1 && prevTri == room.selectedIndex) {
                            // blocked on a second edge: stay where we are
                            posW = room.count;
                            edgeIndex = 3;
                            posH = room.currentIndex;
                        } else {
                            // slide the target along the blocking edge
                            long ux = (long) (edgeEnd.vertexX - edgeStart.vertexX) << 8;
                            long uy = (long) (edgeEnd.selectedIndex - edgeStart.selectedIndex) << 8;
                            long dlen = (uy * uy + ux * ux) * 4;
                            long dist = (uy * (posW - (edgeStart.vertexX << 8)) - ux * (posH - (edgeStart.selectedIndex << 8))) * 5;
                            posW -= (int) (dist * uy / dlen);
                            posH += (int) (ux * dist / dlen);
                            prevEdgeIndex = edgeIndex;
                        }
                    }
                }
                // A pass that changed triangle or target starts over from the new triangle.
                if (edgeIndex != 3) {
                    bounceCount++;
                    break;
                }
                if (room.selectedIndex >= 0) {
                    room.count = toWorldX(posW);
                    room.currentIndex = toWorldY(posH);
                    room.animState = toWorldZ(heightAt(room.selectedIndex, posW, posH));
                    return;
                }
                return;
            }
        }
        // No triangle held the probe within the passes, so the whole mesh is searched at the
        // target.
        locateTriangle(posW, posH, room);
    }

    /**
     * Puts all four wheel probes at waypoint i: its triangle index, and its x and negated z
     * shifted by 12 to the probes' 1/65536 scale.
     */
    private void placeWheelsAtWaypoint(int i) {
        int base = i * 5;
        int triSlot = base + 3;
        int xSlot = base + 0;
        int zSlot = base + 1;
        wheels[0].selectedIndex = waypoints[triSlot];
        wheels[0].count = waypoints[xSlot] << 12;
        wheels[0].currentIndex = -waypoints[zSlot] << 12;
        wheels[1].selectedIndex = waypoints[triSlot];
        wheels[1].count = waypoints[xSlot] << 12;
        wheels[1].currentIndex = -waypoints[zSlot] << 12;
        wheels[2].selectedIndex = waypoints[triSlot];
        wheels[2].count = waypoints[xSlot] << 12;
        wheels[2].currentIndex = -waypoints[zSlot] << 12;
        wheels[3].selectedIndex = waypoints[triSlot];
        wheels[3].count = waypoints[xSlot] << 12;
        wheels[3].currentIndex = -waypoints[zSlot] << 12;
        Vehicle camera = world.sectorMap;
        Vehicle wheel = wheels[0];
        String name = camera.objectsFile;
        // Height is sampled once for wheel 0 on sectorMap's track and copied to the others. With
        // triangle -1 the old height is kept.
        if (wheel.selectedIndex != -1) {
            wheel.animState = camera.toWorldZ(camera.heightAt(wheel.selectedIndex, camera.toLocalX(wheel.count), camera.toLocalY(wheel.currentIndex)));
        }
        wheels[1].animState = wheels[0].animState;
        wheels[2].animState = wheels[0].animState;
        wheels[3].animState = wheels[0].animState;
    }

    /**
     * For the active car, checks whether the track blocks the line between wheel pairs and nudges
     * the velocity away. Each blocked pair adds 10 * dt >> 14 of a heading vector; with dt 16 and
     * a full component of 16384 that is 160.
     */
    private void adjustWheels(int dt) {
        if (enabled) {
            int blockedPairs = 0;
            int s = -world.sinInterpolated(headingAngle >> 8);
            int c = -world.cosInterpolated(headingAngle >> 8);
            // pairProbe is a scratch probe that starts on one wheel and slides toward another;
            // ending anywhere but the target means that pair is blocked. Pairs 0-1 and 2-3 push in
            // opposite directions along one heading axis, and pairs 0-2 and 1-3 along the
            // perpendicular axis.
            pairProbe.count = wheels[0].count;
            pairProbe.currentIndex = wheels[0].currentIndex;
            pairProbe.animState = wheels[0].animState;
            pairProbe.selectedIndex = wheels[0].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[1].count, wheels[1].currentIndex, pairProbe);
            int tmp = -s;
            if (pairProbe.count != wheels[1].count || pairProbe.currentIndex != wheels[1].currentIndex) {
                blockedPairs = 1;
                velX -= s * 10 * dt >> 14;
                velZ -= c * 10 * dt >> 14;
            }
            pairProbe.count = wheels[2].count;
            pairProbe.currentIndex = wheels[2].currentIndex;
            pairProbe.animState = wheels[2].animState;
            pairProbe.selectedIndex = wheels[2].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[3].count, wheels[3].currentIndex, pairProbe);
            if (pairProbe.count != wheels[3].count || pairProbe.currentIndex != wheels[3].currentIndex) {
                velX += s * 10 * dt >> 14;
                velZ += c * 10 * dt >> 14;
                blockedPairs |= 2;
            }
            pairProbe.count = wheels[0].count;
            pairProbe.currentIndex = wheels[0].currentIndex;
            pairProbe.animState = wheels[0].animState;
            pairProbe.selectedIndex = wheels[0].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[2].count, wheels[2].currentIndex, pairProbe);
            if (pairProbe.count != wheels[2].count || pairProbe.currentIndex != wheels[2].currentIndex) {
                velX += c * 10 * dt >> 14;
                velZ += tmp * 10 * dt >> 14;
                blockedPairs |= 4;
            }
            pairProbe.count = wheels[1].count;
            pairProbe.currentIndex = wheels[1].currentIndex;
            pairProbe.animState = wheels[1].animState;
            pairProbe.selectedIndex = wheels[1].selectedIndex;
            world.sectorMap.slideOnTrack(wheels[3].count, wheels[3].currentIndex, pairProbe);
            if (pairProbe.count != wheels[3].count || pairProbe.currentIndex != wheels[3].currentIndex) {
                blockedPairs |= 8;
                velX -= c * 10 * dt >> 14;
                velZ -= tmp * 10 * dt >> 14;
            }
            // blockedPairs gets one bit per blocked pair (1, 2, 4, 8). Any block adds dt to
            // world.stuckAgainstWallTime, and a free step clears it.
            if (blockedPairs != 0) {
                // stuck against walls too long: reset to the current waypoint
                world.stuckAgainstWallTime += dt;
                if (world.stuckAgainstWallTime > 4000) {
                    // Stuck for more than 4000: jump back to the current waypoint and settle
                    // there.
                    posX = waypoints[currentWaypoint * 5 + 0] << 4;
                    posZ = waypoints[currentWaypoint * 5 + 1] << 4;
                    settleOnWaypoint(currentWaypoint);
                    return;
                }
            } else {
                world.stuckAgainstWallTime = 0;
            }
        }
    }

    private void simulate(int dt, int stiffness, int wheelsOnTrack, int sunkWheels, int groundHeight) {
        // Vertical motion runs only when wheelsOnTrack is 4. groundHeight arrives as the sum of
        // the wheels' ground heights and is divided by 4 first; that quarter is what
        // previousGroundHeight keeps.
        if (wheelsOnTrack == 4) {
            int sinkAllowance = 48;
            groundHeight >>= 2;
            // Below 32768, horizontal velocity loses 8% per call regardless of dt, and the lowest
            // allowed y becomes groundHeight+200 instead of groundHeight-48. An active vehicle
            // staying here more than 4000 of summed dt is reset to its waypoint.
            if (lapSplits[5] < 32768) {
                velX = (int) (velX * 0.92F);
                velZ = (int) (velZ * 0.92F);
                sinkAllowance = -200;
                if (enabled) {
                    this.world.raceKeysDown = 0;
                    this.world.overturnedTime += dt;
                    if (this.world.overturnedTime > 4000) {
                        brakeTime = 0;
                        pitchAngle = 0;
                        this.rollRate = 0;
                        forwardVel = 0;
                        this.world.overturnedTime = 0;
                        if (currentWaypoint * 5 + 1 < waypoints.length) {
                            posX = waypoints[currentWaypoint * 5 + 0] << 4;
                            posZ = waypoints[currentWaypoint * 5 + 1] << 4;
                        }
                        settleOnWaypoint(currentWaypoint);
                        return;
                    }
                }
            } else if (enabled) {
                this.world.overturnedTime = 0;
            }
            // previousWheelsOnTrack holds the previous call's wheelsOnTrack, so the spring path runs
            // only on the second consecutive call with wheelsOnTrack 4 and sunkWheels above 0.
            // groundRise is the ground's rise since then times stiffness, shifted down 6.
            if (this.previousWheelsOnTrack == 4 && sunkWheels > 0) {
                // Spring path: a damped oscillation of heightAboveFloor, with decay from
                // curveValue and phase from the sin and cos of an angle that grows with dt.
                int groundRise = (groundHeight - this.previousGroundHeight) * stiffness >> 6;
                int relativeVelY = scaleShift - groundRise << 8 << 8;
                int floor = groundHeight - 8;
                int heightAboveFloor = fixedX - floor << 8;
                int mr = (relativeVelY + heightAboveFloor * 39) / 2453;
                int decay = this.world.curveValue(dt * -10000 >> 18);
                int angle = 100000 * dt >> 18;
                int sinAngle = this.world.sin(angle);
                int cosAngle = this.world.cos(angle);
                int springOffset = decay * (heightAboveFloor * sinAngle + mr * cosAngle >> 16) >> 14;
                if (springOffset < -2500) {
                    springOffset = -2500;
                }
                int springY = (springOffset >> 8) + floor;
                int springVelY = (-39 * springOffset + (2453 * decay >> 12) * (-heightAboveFloor * cosAngle + mr * sinAngle >> 18) >> 8 >> 8) + groundRise;
                // Example: fixedX 1000, scaleShift 0 and dt 16 give a fall of 3584 * 256 >> 20 =
                // 0, and scaleShift then drops by 56.
                int fallY = fixedX + (scaleShift * dt >> 10) - (3584 * dt * dt >> 20);
                // The higher result wins: the spring when it holds y at or above free fall,
                // otherwise free fall. Gravity takes 3584*dt>>10 from scaleShift, which is 56 for
                // a dt of 16.
                if (springY >= fallY) {
                    scaleShift = springVelY;
                    fixedX = springY;
                } else {
                    fixedX = fallY;
                    scaleShift -= 3584 * dt >> 10;
                }
                if (fixedX < groundHeight - sinkAllowance) {
                    fixedX = groundHeight - sinkAllowance;
                    if (scaleShift < groundRise) {
                        scaleShift = groundRise;
                    }
                }
            } else {
                fixedX += (scaleShift * dt >> 10) - (3584 * dt * dt >> 20);
                scaleShift -= 3584 * dt >> 10;
                if (fixedX < groundHeight - sinkAllowance) {
                    fixedX = groundHeight - sinkAllowance;
                }
            }
        }
        // These are stored for the next call, and the previousWheelsOnTrack == 4 test above
        // relies on that.
        previousWheelsOnTrack = wheelsOnTrack;
        previousGroundHeight = groundHeight;
        contactCount = sunkWheels;
        // 2097152 is 1<<21. Past it, pitchAngle flips the sign of the brakeTime update. Apart from
        // forwardVel exactly at the threshold, rollRate falls when exactly one of the two speeds
        // is past it.
        if (Math.abs(pitchAngle) > 2097152) {
            // brakeTime follows (bestTimes[0]+bestTimes[1]) minus (bestTimes[2]+bestTimes[3]),
            // shifted by 3. rollRate follows (bestTimes[0]+bestTimes[2]) minus
            // (bestTimes[1]+bestTimes[3]), shifted by 2.
            brakeTime -= (bestTimes[0] - bestTimes[2] + (bestTimes[1] - bestTimes[3])) * dt >> 3;
            if (Math.abs(forwardVel) < 2097152) {
                rollRate -= (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            } else {
                rollRate += (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            }
        } else {
            // Example: only bestTimes[0] at 8 with dt 16, below both thresholds, adds 16 to
            // brakeTime and 32 to rollRate.
            brakeTime += (bestTimes[0] - bestTimes[2] + (bestTimes[1] - bestTimes[3])) * dt >> 3;
            if (Math.abs(forwardVel) > 2097152) {
                rollRate -= (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            } else {
                rollRate += (bestTimes[0] - bestTimes[1] + (bestTimes[2] - bestTimes[3])) * dt >> 2;
            }
        }
        // Both values are scaled by curveValueInterpolated of an angle growing with dt and
        // sunkWheels, then shifted by 16. When lapSplits[5] is positive, rollRate uses 5 instead
        // of 10.
        if (lapSplits[5] > 0) {
            brakeTime = brakeTime * world.curveValueInterpolated(-dt * 20 * sunkWheels) >> 16;
            rollRate = rollRate * world.curveValueInterpolated(-dt * 5 * sunkWheels) >> 16;
        } else {
            brakeTime = brakeTime * world.curveValueInterpolated(-dt * 20 * sunkWheels) >> 16;
            rollRate = rollRate * world.curveValueInterpolated(-dt * 10 * sunkWheels) >> 16;
        }
    }

    /**
     * Resets the profile fields to defaults. Every stored time starts at 59999999.
     */
    private void setProfileDefaults() {
        this.fixedX = 0;

        for( int slot = 0; slot < 4; slot++ ) {
            this.storyProgress[slot] = 0;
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
            this.charData[character] = '\0';
        }

        for( int part = 0; part < 4; part++ ) {
            this.lapSplits[part] = 59999999;
            this.screenCoords[part] = 0;

            for( int option = 0; option < 4; option++ ) {
                this.bestLapTimes[part][option] = 59999999;
            }

            this.bestTimes[part] = 59999999;
        }

        for( int row = 0; row < 7; row++ ) {
            for( int column = 0; column < 4; column++ ) {
                this.carCustomization[row][column] = 0;
            }
        }

        // Rows 0, 1, 2, 3 and 5 get a fixed first value, and rows 4 and 6 stay 0.
        this.carCustomization[2][0] = 7275138;
        this.carCustomization[5][0] = 10045442;
        this.carCustomization[0][0] = 2134711;
        this.carCustomization[1][0] = 13284864;
        this.carCustomization[3][0] = 13769216;
    }

    /**
     * Reads the single profile record into the fields. saveProfile(true) first makes sure the
     * store holds one record, writing defaults when it does not. A wrong record count, length or
     * tag, or a store error, ends in clearProfile.
     */
    public void loadProfile() {
        this.saveProfile( true );

        try {
            RecordStore store;
            byte[] record;
            int offset;

            store = RecordStore.openRecordStore( RMS_PROFILE_NAME, false );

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
            // currentIndex (121), 15 UTF-16 name chars (151), 4 parts of 28 bytes (263), two
            // shorts (267), velZ (271). It must match saveProfile field for field.
            if( record.length != 271 ) {
                this.clearProfile();

                return;
            }

            // 36 is the tag byte that saveProfile writes first.
            if( record[0] != 36 ) {
                this.clearProfile();

                return;
            }

            this.fixedX = Vehicle.readInt( record, 1 );
            this.frameIndex = Vehicle.readInt( record, 5 );
            // Bytes 5 and 9 are both written from frameIndex, so this read gives the same value as
            // the one above on records written by saveProfile.
            this.frameIndex = Vehicle.readInt( record, 9 );
            this.velX = Vehicle.readInt( record, 13 );
            this.elapsedTime = Vehicle.readInt( record, 17 );
            offset = 0 + 1 + 4 + 4 + 4 + 4 + 4;

            for( int slot = 0; slot < 4; slot++ ) {
                this.storyProgress[slot] = Vehicle.readInt( record, offset );
                offset += 4;
                this.counters[slot] = Vehicle.readInt( record, offset );
                offset += 4;
            }

            for( int row = 0; row < 4; row++ ) {
                for( int column = 0; column < 4; column++ ) {
                    this.carCustomization[row][column] = Vehicle.readInt( record, offset );
                    offset += 4;
                }
            }

            this.currentIndex = Vehicle.readInt( record, offset );
            offset += 4;

            for( int character = 0; character < 15; character++ ) {
                this.charData[character] = (char) Vehicle.readShort( record, offset );
                offset += 2;
            }

            for( int part = 0; part < 4; part++ ) {
                this.lapSplits[part] = Vehicle.readInt( record, offset );
                offset += 4;
                this.screenCoords[part] = Vehicle.readInt( record, offset );
                offset += 4;

                for( int option = 0; option < 4; option++ ) {
                    this.bestLapTimes[part][option] = Vehicle.readInt( record, offset );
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
            GameCanvas.recordStoreFull = true;
        } catch( RecordStoreException ex ) {
        }

        this.clearProfile();
    }

    // Writes a fresh profile record only when the store does not hold exactly one record.
    private void saveProfile( boolean reset ) {
        try {
            RecordStore store;

            store = RecordStore.openRecordStore( RMS_PROFILE_NAME, true );

            if( store.getNumRecords() != 1 ) {
                byte[] data;
                int offset;

                // With several records, the store is deleted and created again empty.
                if( store.getNumRecords() > 0 ) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore( RMS_PROFILE_NAME );
                    store = RecordStore.openRecordStore( RMS_PROFILE_NAME, true );
                }

                // reset fills the fields with defaults before writing. storeProfile passes false
                // so the current values are written.
                if( reset ) {
                    this.setProfileDefaults();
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
                    Vehicle.writeInt( data, this.storyProgress[slot], offset );
                    offset += 4;
                    Vehicle.writeInt( data, this.counters[slot], offset );
                    offset += 4;
                }

                // Only paint rows 0 to 3 are stored; row 5's default from setProfileDefaults is
                // rebuilt on reset and never saved.
                for( int row = 0; row < 4; row++ ) {
                    for( int column = 0; column < 4; column++ ) {
                        Vehicle.writeInt( data, this.carCustomization[row][column], offset );
                        offset += 4;
                    }
                }

                Vehicle.writeInt( data, this.currentIndex, offset );
                offset += 4;

                for( int character = 0; character < 15; character++ ) {
                    Vehicle.writeShort( data, this.charData[character], offset );
                    offset += 2;
                }

                for( int part = 0; part < 4; part++ ) {
                    Vehicle.writeInt( data, this.lapSplits[part], offset );
                    offset += 4;
                    Vehicle.writeInt( data, this.screenCoords[part], offset );
                    offset += 4;

                    for( int option = 0; option < 4; option++ ) {
                        Vehicle.writeInt( data, this.bestLapTimes[part][option], offset );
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
            // Cleared after every pass that succeeds, including one that wrote nothing.
            GameCanvas.recordStoreFull = false;

            return;
        } catch( RecordStoreFullException ex ) {
            GameCanvas.recordStoreFull = true;
        } catch( RecordStoreException ex ) {
        }

        this.clearProfile();
    }

    // Returns the number of entries read, or -1 when reading fails.
    public int readEntries( DataInputStream stream ) {
        int count;

        try {
            // Header: a string, an int, the value kept in brakeTime, an int, then the entry count.
            // Each entry is an int, a string, an int and a string.
            stream.readUTF();
            stream.readInt();

            this.brakeTime = stream.readInt();
            stream.readInt();

            count = stream.readInt();

            // Arrays are only replaced when the list grows; a shorter list reuses them, so their
            // lengths stay at least the largest count seen. renderEffects indexes screenCoords up
            // to 6.
            if( count > this.count ) {
                this.bestTimes = new int[count];
                this.lines = new String[count];
                this.screenCoords = new int[count];
                this.labelTexts = new String[count];
            }

            this.count = count;

            for( int entry = 0; entry < this.count; entry++ ) {
                this.bestTimes[entry] = stream.readInt();
                this.lines[entry] = stream.readUTF();
                this.screenCoords[entry] = stream.readInt();

                // Cleared first, so a failed read leaves null instead of the previous list's
                // label.
                this.labelTexts[entry] = null;
                this.labelTexts[entry] = stream.readUTF();
            }
        } catch( IOException ex ) {
            count = -1;
        } finally {
            try {
                stream.close();
            } catch( IOException ex ) {
            }
        }

        return count;
    }

    /**
     * Draws sprite into the car texture by pointing the shared screenGraphics at graphics for the
     * call. It then restores screenGraphics and resets the clip to the whole texture. A sprite
     * below 1 means no decal.
     */
    private void drawDecal( Graphics graphics, int sprite ) {
        Throwable error;

        if( sprite < 1 ) {
            return;
        }

        if( (this.world.flags & 0x2000) != 0 && this.world.inGameState == 3 ) {
            return;
        }

        if( graphics == null ) {
            GameCanvas.failAssert( 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 767 );
        }

        try {
            Graphics previous;

            this.world.loadSprite( sprite, false );
            previous = GameCanvas.screenGraphics;
            GameCanvas.screenGraphics = graphics;
            this.world.drawSprite( sprite, 0, 0 );

            GameCanvas.screenGraphics = previous;
            this.world.releaseSprite( sprite );
            graphics.setClip( 0, 0, this.world.carTextureImage.getWidth(), this.world.carTextureImage.getHeight() );

            return;
        } catch( Exception ex ) {
            error = ex;
            ex.printStackTrace();
        } catch( Error err ) {
            error = err;
        }

        GameCanvas.failAssertDetail( 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_java.h", 782, error.toString() );
    }

    public void setCarModel( int model, boolean withEffects, boolean apply ) {
        Throwable error;

        GameCanvas.checkAssert( model >= 0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 255 );

        this.reverseDirection = withEffects;

        try {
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
                        this.wheelPositions[point][0] = values[0] / 1024.0f;
                        this.wheelPositions[point][1] = values[2] / 1024.0f;
                        this.wheelPositions[point][2] = -(values[1] / 1024.0f);
                        target = this.wheelPositions[point];
                        component = 3;
                        value = values[3] / 1024.0f;
                        break;

                    case 2:
                        values[3] = this.world.readShort( segmentHandle );
                        values[0] = this.world.readShort( segmentHandle );
                        values[1] = this.world.readShort( segmentHandle );
                        values[2] = this.world.readShort( segmentHandle );
                        this.lightPositions[point - 4][0] = values[0] / 1024.0f;
                        this.lightPositions[point - 4][1] = values[2] / 1024.0f;
                        target = this.lightPositions[point - 4];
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
                        this.flamePositions[point - 11][0] = values[0] / 1024.0f;
                        this.flamePositions[point - 11][1] = values[2] / 1024.0f;
                        target = this.flamePositions[point - 11];
                        component = 2;
                        value = -(values[1] / 1024.0f);
                        break;

                    default:
                        continue;
                }

                target[component] = value;
            }

            this.world.releaseAsset( segment );

            if( this.world.unusedLightMesh == null ) {
                Throwable error;

                error = null;

                try {
                    Mesh[] meshes;
                    Appearance appearance;

                    meshes = this.world.loadMeshes( "lights.m3g", 1 );
                    this.world.unusedLightMesh = meshes[0];
                    appearance = this.world.unusedLightMesh.getAppearance( 0 );
                    appearance.setCompositingMode( this.world.additiveMode );
                    appearance.getTexture( 0 ).setBlending( 228 );
                    this.world.brakeLightMesh = meshes[1];
                    appearance = this.world.brakeLightMesh.getAppearance( 0 );
                    appearance.setCompositingMode( this.world.additiveMode );
                    appearance.getTexture( 0 ).setBlending( 228 );
                    this.world.sirenLightMesh = meshes[2];
                    appearance = this.world.sirenLightMesh.getAppearance( 0 );
                    appearance.setCompositingMode( this.world.additiveMode );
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
            this.objectsFile = modelFile.substring( 0, modelFile.lastIndexOf( 46 ) );
            this.objectsFile = new StringBuffer().append( this.objectsFile ).append( "_texture.png" ).toString();

            if( this.world.carBaseTextures[this.propModel] == null ) {
                this.world.carBaseTextures[this.propModel] = GameCanvas.loadImage( this.objectsFile );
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

        if( (this.propModel < 0) || (this.propModel >= 5) ) {
            return;
        }

        if( (this.world.carBaseTextures[this.propModel] == null) || (!this.dirtyFlag) ) {
            return;
        }

        // lapSplits[2] chooses the front decal and lapSplits[3] the rear one: level 1 selects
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

        this.world.carTextureGraphics.setClip( 0, 0, this.world.carBaseTextures[this.propModel].getWidth(), this.world.carBaseTextures[this.propModel].getHeight() );
        this.world.carTextureGraphics.drawImage( this.world.carBaseTextures[this.propModel], 0, 0, Graphics.TOP | Graphics.LEFT );

        this.world.carTextureGraphics.setClip( 0, 0, this.world.carBaseTextures[this.propModel].getWidth(), this.world.carBaseTextures[this.propModel].getHeight() );
        this.drawDecal( this.world.carTextureGraphics, frontDecal );

        pixelCount = this.world.carBaseTextures[this.propModel].getWidth() * this.world.carBaseTextures[this.propModel].getHeight();
        pixels = new int[pixelCount];

        this.world.carTextureImage.getRGB( pixels, 0, this.world.carBaseTextures[this.propModel].getWidth(), 0, 0, this.world.carBaseTextures[this.propModel].getWidth(), this.world.carBaseTextures[this.propModel].getHeight() );

        original = new int[pixelCount];

        System.arraycopy( pixels, 0, original, 0, pixelCount );

        this.tintPalette( pixels, original );
        this.world.carTextureGraphics.drawRGB( pixels, 0, this.world.carTextureImage.getWidth(), 0, 0, this.world.carTextureImage.getWidth(), this.world.carTextureImage.getHeight(), true );

        this.drawDecal( this.world.carTextureGraphics, rearDecal );

        buffer = this.world.carTextureImage;

        if( this.lapSplits[1] > 0 ) {
            wing = this.world.loadMeshes( "wings.m3g", 1 )[(this.propModel * 2) + (this.lapSplits[1] - 1)];
        } else {
            wing = null;
        }

        this.wingMesh = wing;

        texture = new Texture2D( new Image2D( 99, buffer ) );
        texture.setFiltering( 208, 210 );
        texture.setWrapping( 241, 241 );
        texture.setBlending( 228 );

        appearance = this.mesh.getAppearance( 0 );
        appearance.setTexture( 0, texture );
        appearance.setCompositingMode( this.world.defaultOpaqueMode );
    }

    private void renderEffects( Transform transform ) {
        int intensity;
        float targetScale;
        Appearance appearance;

        if( this.world.actors == null ) {
            return;
        }

        if( this.world.actors[0].nitroTimer <= 0 ) {
            return;
        }

        if( this.glowBuffer == null ) {
            return;
        }

        // kind is set equal to shadowModel here, so the wrap and damping below start from a
        // difference of zero.
        this.kind = this.shadowModel;

        if( this.flamePositions[0] == null ) {
            return;
        }

        // Example: elapsedTime 100 and nitroTimer 1000 give 25 - 2000 + 11000 = 9025, so
        // targetScale is about 1.8.
        intensity = (this.world.actors[0].elapsedTime / 4) - 2000 + (((3000 - this.world.actors[0].nitroTimer) / 2) + 10000);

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
        this.flameScale = (this.flameScale * 9.0f + targetScale) / 10.0f;

        for( int flame = 0; flame < 7; flame++ ) {
            int color;

            this.world.scratchTransform.set( transform );
            this.world.scratchTransform.postTranslate( this.flamePositions[flame][0], this.flamePositions[flame][1], this.flamePositions[flame][2] );

            this.world.scratchTransform.postRotate( (this.kind - this.shadowModel) * 2.1457672E-5f, 0.0f, 1.0f, 0.0f );

            this.world.scratchTransform.postRotate( -(this.world.actors[0].pitchAngle * 2.1457672E-5f), 1.0f, 0.0f, 0.0f );
            this.world.scratchTransform.postScale( this.flameScale, 1.0f, this.flameScale );

            // Offsets stop advancing while inGameState is 3, so the flames freeze.
            if( this.world.inGameState != 3 ) {
                this.screenCoords[flame] += (this.world.actors[0].elapsedTime * 1700) >> 12;
                this.screenCoords[flame] &= 0xffff;
            }

            appearance.getTexture( 0 ).setTranslation( 0.0f, this.screenCoords[flame] * -7.6293945E-6f, 0.0f );

            appearance.getTexture( 0 ).translate( 0.0f, this.world.actors[0].elapsedTime * -7.6293945E-6f, 0.0f );

            color = ((128 + (this.world.sinInterpolated( this.screenCoords[flame] + 49152 ) >> 7)) << 24) | 0xffffff;
            this.glowBuffer.setDefaultColor( color );
            this.world.graphics3D.render( this.glowBuffer, this.glowStrip, appearance, this.world.scratchTransform );
        }
    }

    public void render(Transform transform, boolean drawShadow) {
        if (mesh != null) {
            world.graphics3D.render(mesh, transform);
        }
        for (int n = 0; n < 4; n++) {
            world.worldTransform.set(transform);
            world.worldTransform.postTranslate(wheelPositions[n][0], wheelPositions[n][1] + altLine[n] * 0.00390625f, wheelPositions[n][2]);
            if (n < 2) {
                world.worldTransform.postRotate(animState >> 7, 0.0f, 1.0f, 0.0f);
            }
            world.worldTransform.postRotate(-stage >> 5, 1.0f, 0.0f, 0.0f);
            if (wheelPositions[n][0] > 0.0f) {
                world.worldTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
            }
            world.graphics3D.render(world.wheelMesh, world.worldTransform);
        }
        if (wingMesh != null) {
            world.graphics3D.render(wingMesh, transform);
        }
        if (drawShadow && world.brakeLightMesh != null) {
            // angle difference wrapped into the signed 24-bit range
            int yawDiff = shadowModel - (world.cameraYaw & 0xffffff);
            if (yawDiff <= 0x800000) {
                if (yawDiff < -0x800000) {
                    yawDiff += 0x1000000;
                }
            } else {
                yawDiff -= 0x1000000;
            }
            float angleDegrees = Math.abs(yawDiff) * 2.1457672e-05f;
            if (angleDegrees < 90.0f) {
                float lightScale = 0.7f * ((60f - angleDegrees) / 60f);
                if (lightScale > 0.0f) {
                    world.worldTransform.set(transform);
                    world.worldTransform.postTranslate(lightPositions[2][0], lightPositions[2][1], lightPositions[2][2]);
                    world.worldTransform.postScale(lightScale, lightScale, lightScale);
                    world.graphics3D.render(world.brakeLightMesh, world.worldTransform);
                    world.worldTransform.set(transform);
                    world.worldTransform.postTranslate(lightPositions[3][0], lightPositions[3][1], lightPositions[3][2]);
                    world.worldTransform.postScale(lightScale, lightScale, lightScale);
                    world.graphics3D.render(world.brakeLightMesh, world.worldTransform);
                }
            }
        }
        if (reverseDirection && (world.flags & 0x1000) != 4096) {
            if (world.actors != null && world.actors[0].nitroTimer > 0) {
                // The exhaust appearance cycles through indices 0 to 2. It is reset before
                // indexing so a stale value can't overrun the array, and it freezes while
                // inGameState is 3.
                if (bodyModel > 2) {
                    bodyModel = 0;
                }
                Appearance appearance = appearances[bodyModel];
                if (world.inGameState != 3) {
                    bodyModel++;
                }
                for (int pipe = 0; pipe < 2; pipe++) {
                    world.worldTransform.set(transform);
                    world.worldTransform.postTranslate(exhaustPositions[pipe][0], exhaustPositions[pipe][1], exhaustPositions[pipe][2]);
                    world.graphics3D.render(exhaustVertices, speedStrip, appearance, world.worldTransform);
                }
            }
            renderEffects(transform);
        }
    }

    public void renderCar() {
        if(dirtyFlag)return;
        if (enabled && world.cameraMode == 2) {
            variant = 0;
            return;
        }
        int i = -world.sinInterpolated(world.cameraYaw >> 8);
        int j = -world.cosInterpolated(world.cameraYaw >> 8);
        simpleObjects = (posX - world.camX) * i + (posZ - world.camY) * j < -25165824;
        if (simpleObjects) {
            return;
        }
        if (currentIndex < 8000) {
            Vehicle vehicle = leader;
            vehicle.activeLine[0] = (short) (wheels[0].count >> 11);
            vehicle.activeLine[1] = (short) ((wheels[0].animState >> 11) + 2);
            vehicle.activeLine[2] = (short) (-wheels[0].currentIndex >> 11);
            vehicle.activeLine[3] = (short) (wheels[1].count >> 11);
            vehicle.activeLine[4] = (short) ((wheels[1].animState >> 11) + 2);
            vehicle.activeLine[5] = (short) (-wheels[1].currentIndex >> 11);
            vehicle.activeLine[6] = (short) (wheels[2].count >> 11);
            vehicle.activeLine[7] = (short) ((wheels[2].animState >> 11) + 2);
            vehicle.activeLine[8] = (short) (-wheels[2].currentIndex >> 11);
            vehicle.activeLine[9] = (short) (wheels[3].count >> 11);
            vehicle.activeLine[10] = (short) ((wheels[3].animState >> 11) + 2);
            vehicle.activeLine[11] = (short) (-wheels[3].currentIndex >> 11);
            vehicle.cornerBuffer.set(0, 4, vehicle.activeLine);
            vehicle.world.graphics3D.render(vehicle.shadowVertexBuffer, vehicle.shadowStrip, vehicle.world.appearance, null);
        }
        if (currentIndex < 25000) {
            variant = 0;
            if(finished){
                placeWheelsAtWaypoint(currentWaypoint);
                scaleShift = 0;
                fixedX = wheels[0].animState >> 8;
                previousGroundHeight = fixedX;
                contactCount = 0;
                updateTransform();
            }
            leader.render(carTransform, isBraking);
            if (isPolice) {
                Vehicle vehicle = leader;
                Transform transform = carTransform;
                if (vehicle.world.brakeLightMesh != null && vehicle.world.sirenLightMesh != null) {
                    int blinkOffset = (Math.abs(entityId) + 1) * 100;
                    if (timer < 19200) {
                        if ((vehicle.world.elapsedTime + blinkOffset >> 7 & 2) == 2) {
                            vehicle.world.worldTransform.set(transform);
                            vehicle.world.worldTransform.postTranslate(vehicle.lightPositions[0][0], vehicle.lightPositions[0][1], vehicle.lightPositions[0][2]);
                            vehicle.world.graphics3D.render(vehicle.world.sirenLightMesh, vehicle.world.worldTransform);
                        }
                        if (((vehicle.world.elapsedTime + blinkOffset >> 7) + 1 & 2) == 2) {
                            vehicle.world.worldTransform.set(transform);
                            vehicle.world.worldTransform.postTranslate(vehicle.lightPositions[1][0], vehicle.lightPositions[1][1], vehicle.lightPositions[1][2]);
                            vehicle.world.graphics3D.render(vehicle.world.brakeLightMesh, vehicle.world.worldTransform);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a collision of the given strength into damage. Only inGameState 1 applies it. Hits
     * under 1000 after scaling are ignored, and hits are capped at 15000.
     */
    private void accumulateHit(int strength, Vehicle other) {
        if (!isPolice) {
            strength = (int) (world.damageMultiplier * strength);
            if (world.inGameState == 1) {
                if (world.currentEvent.frameIndex == 5) {
                    strength <<= 1;
                }
                if (strength >= 1000) {
                    if (strength > 15000) {
                        strength = 15000;
                    }
                    if (enabled) {
                        if (world.currentEvent.currentMaxSpeed < 100 && soundTimer <= 0) {
                            // The cooldown lets a hit credit currentMaxSpeed at most once per 1500
                            // ticks, and the credit is capped at 100.
                            soundTimer = 1500;
                            int heat = world.heatPerHit;
                            if (world.currentEvent.frameIndex == 7) {
                                heat = 0;
                            }
                            if ((world.cheatFlags & 4) != 0) {
                                heat = 0;
                            }
                            if (other != null && !other.isPolice && !other.persistent) {
                                heat = 0;
                            }
                            if (heat > 0) {
                                world.currentEvent.currentMaxSpeed += heat;
                                if (world.currentEvent.currentMaxSpeed > 100) {
                                    world.currentEvent.currentMaxSpeed = 100;
                                }
                            }
                        }
                        if (strength > 7000 && other != null) {
                            if (!world.currentEvent.simpleObjects) {
                                world.impactCameraTimer = 450;
                            }
                            scaleShift += strength >> 4;
                            brakeTime += world.nextRandom() & 0x1ff;
                        }
                        if ((world.cheatFlags & 1) == 0 && other != null && !other.persistent && (other.isPolice || world.currentEvent.frameIndex == 2 || world.currentEvent.frameIndex == 5)) {
                            if (timer < 89600) {
                                if (world.currentEvent.visible && (world.shownTipFlags & 0x10) == 0 && world.actors[0].timer > 0) {
                                    world.pendingTip = 16;
                                    world.enterState(9);
                                }
                                if (world.currentEvent.frameIndex != 6 && world.currentEvent.frameIndex != 1 || other.persistent) {
                                    timer += strength;
                                }
                            }
                            if (timer <= 44800) {
                            }
                            if (timer >= 89600) {
                                for (int k = 0; k < world.currentEvent.animState; k++) {
                                    world.copCars[k].frameIndex = 4;
                                }
                                world.enterState(5);
                                return;
                            }
                        }
                    } else if (!persistent) {
                        if ((world.currentEvent.frameIndex == 6 || world.currentEvent.frameIndex == 1) && timer < 89600) {
                            if ((world.currentEvent.frameIndex == 1 || world.currentEvent.frameIndex == 6) && other != null) {
                                if (other.enabled) {
                                    strength /= world.currentEvent.levelType / 4 + 1;
                                } else {
                                    strength = 0;
                                }
                            }
                            timer += strength;
                            if (timer <= 44800) {
                            }
                            if (timer >= 89600) {
                                frameIndex = 4;
                                scaleShift += 600;
                            }
                        }
                    } else if (timer < 5120) {
                        timer += strength;
                        if (timer >= 5120) {
                            frameIndex = 4;
                            scaleShift += 600;
                            return;
                        }
                    }
                }
            }
        } else if (other != null && other.enabled) {
            // A police car hit by the active car only extends its countdown (queuedCount).
            queuedCount += 2000;
            return;
        }
    }

    /**
     * Chooses a sideways steering offset into resourceId. Close to actor 0 it swerves away.
     * Otherwise it dodges the first car found just ahead within the lateral window.
     */
    private void chooseSteer() {
        if (world.currentEvent.frameIndex != 2 && world.raceClock > 10000) {
            int dx = world.actors[0].posX - posX >> 4;
            int k = world.actors[0].posZ - posZ >> 4;
            int distanceSq = dx * dx + k * k;
            if (distanceSq < 20000) {
                resourceId = world.actors[0].trackSideOffset - trackSideOffset >= 0 ? -5000 : 5000;
                k = resourceId;
                resourceId = k * (20000 - distanceSq) / 20000;
                return;
            }
        }
        if (persistent) {
            return;
        }
        int lateralWindow = 750;
        int steerTarget = counters[2];
        if (persistent) {
            lateralWindow = 600;
        }
        int carIndex = -1;
        boolean found = false;
        do {
            if (carIndex < 0) {
                break;
            }
            Vehicle other = world.sortedCars[carIndex];
            if (other.dirtyFlag || other.currentWaypoint - currentWaypoint != 0) {
                carIndex--;
                continue;
            }
            int aheadDistance = (other.tintColor - tintColor >> 6);
            if (aheadDistance > 0 && aheadDistance < 400) {
                int lateralGap = other.trackSideOffset - trackSideOffset;
                if (Math.abs(lateralGap) < lateralWindow) {
                    counters[0] = carIndex;
                    counters[1] = lateralGap;
                    counters[2] = aheadDistance;
                    found = true;
                    break;
                }
            }
            carIndex--;
        } while (true);
        if (!found) {
            // look for a car ahead within the same or the next waypoint
            int nextIndex = 1;
            do {
                if (nextIndex < 10) {
                    Vehicle other = world.sortedCars[nextIndex];
                    if (other.dirtyFlag) {
                        nextIndex++;
                    } else {
                        int waypointGap = other.currentWaypoint - currentWaypoint;
                        if (waypointGap <= 1) {
                            int aheadDistance = ((waypointGap << 8) + (other.tintColor - tintColor >> 6));
                            if (aheadDistance > 10 && aheadDistance < 400) {
                                int lateralGap = other.trackSideOffset - trackSideOffset;
                                if (Math.abs(lateralGap) < lateralWindow) {
                                    counters[0] = nextIndex;
                                    counters[1] = lateralGap;
                                    counters[2] = aheadDistance;
                                    found = true;
                                    break;
                                }
                            }
                            nextIndex++;
                        } else {
                            break;
                        }
                    }
                } else {
                    break;
                }
            } while (true);
        }
        if (found) {
            carIndex = counters[0];
            int offset = counters[1];
            int aheadDistance = counters[2];
            Vehicle other = world.sortedCars[carIndex];
            if (other.isPolice || other.persistent) {
                if (aheadDistance < 300) {
                    int dodgeOffset = 3500;
                    if (elapsedTime - other.elapsedTime > 5000 || other.elapsedTime < 1000) {
                        dodgeOffset = 5000;
                    }
                    // Aims dodgeOffset to the far side of the other car, clamped so it never
                    // crosses to the other car's side. With offset 1000 and dodgeOffset 3500 the
                    // result is -2500. With offset 4000 it gives 500, which is clamped to 0.
                    int swerve = dodgeOffset == 0 ? 0 : offset > 0 ? -dodgeOffset + offset : dodgeOffset + offset;
                    if (offset > 0 && swerve > 0) {
                        swerve = 0;
                    }
                    if (offset < 0 && swerve < 0) {
                        swerve = 0;
                    }
                    if (swerve > 5000) {
                        swerve = 5000;
                        steerTarget = 5000;
                    } else if (swerve < -5000) {
                        swerve = -5000;
                        steerTarget = -5000;
                    } else {
                        steerTarget = swerve;
                    }
                    resourceId = swerve;
                }
            } else if (aheadDistance < 200) {
                steerTarget = offset > 0 ? -1100 : 1100;
                if (aheadDistance < 90) {
                    steerTarget >>= 1;
                }
                resourceId = steerTarget;
            }
        }
        counters[2] = steerTarget;
    }

    private void applySteer() {
        int targetHeading = counters[0];
        int headingDiff = counters[1];
        int steerTarget = counters[2];
        if (frameIndex == 7) {
            distancePastNextWaypoint = (GameCanvas.computeAngle(-(world.actors[0].posX - posX) << 16, -(world.actors[0].posZ - posZ) << 16) & 0xffffff) >> 8;
            targetHeading = distancePastNextWaypoint;
            headingDiff = distancePastNextWaypoint - (headingAngle >> 8);
            if (headingDiff > 32768) {
                targetHeading -= 65536;
            } else if (headingDiff < -32768) {
                targetHeading += 65536;
            }
            resourceId = 0;
        } else if (!reverseDirection && (frameIndex == 0 || frameIndex == 6)) {
            int waypointGap = world.actors[0].currentWaypoint - currentWaypoint;
            if (waypointGap < -waypointCount >> 1) {
                waypointGap += waypointCount;
            } else if (waypointGap > waypointCount >> 1) {
                waypointGap -= waypointCount;
            }
            int playerLead = ((waypointGap << 8) + (world.actors[0].tintColor - tintColor >> 6));
            if (playerLead < -90) {
                if (frameIndex == 6) {
                    int pull = world.actors[0].trackSideOffset - trackSideOffset << 1;
                    steerTarget = world.aiLateralPullLimit + (playerLead >> 2);
                    if (steerTarget < 0) {
                        steerTarget = 0;
                    }
                    if (pull > steerTarget) {
                        pull = steerTarget;
                    } else if (pull < -steerTarget) {
                        pull = -steerTarget;
                    }
                    steerTarget = pull;
                    resourceId = steerTarget;
                    targetHeading += pull;
                } else {
                    int pull = world.actors[0].trackSideOffset - trackSideOffset;
                    if (pull > world.aiLateralPullLimit) {
                        pull = world.aiLateralPullLimit;
                    } else if (pull < -world.aiLateralPullLimit) {
                        pull = -world.aiLateralPullLimit;
                    }
                    steerTarget = pull;
                    targetHeading += pull / 2;
                }
            }
        }
        counters[0] = targetHeading;
        counters[1] = headingDiff;
        counters[2] = steerTarget;
    }

    /**
     * Advances one update of dt ticks. The direction vectors are recomputed even for a dirty car,
     * and only then does the method return.
     */
    public void step(int dt, int unused) {
        if (soundTimer > 0) {
            soundTimer -= dt;
        }
        if (queuedCount > 0) {
            queuedCount -= dt;
        }
        velXBeforeStep = velX;
        specialModel = velZ;
        animState = -world.sinInterpolated(headingAngle >> 8);
        overlayModel = -world.cosInterpolated(headingAngle >> 8);
        propModel = overlayModel;
        shadowModel = -animState;
        kind = (velX * animState + velZ * overlayModel) >> 14;
        sidewaysSpeed = (velX * propModel + velZ * shadowModel) >> 14;
        wheelHeading = (headingAngle + steerAngle * 8) >> 8;
        wheelSideX = -world.cosInterpolated(wheelHeading);
        stage = world.sinInterpolated(wheelHeading);
        if(dirtyFlag){
            waypointsAheadOfPlayer = Integer.MIN_VALUE;
            return;
        }
        count += dt;
        variant += dt;
        sceneryModel += dt;
        int suspension;
        leader.stage += kind;
        leader.animState = steerAngle;
        for (int wheel = 0; wheel < 4; wheel++) {
            suspension = bestTimes[wheel] - 70 - 10;
            if (suspension > 36) {
                suspension = 36;
            } else if (suspension < -36) {
                suspension = -36;
            }
            leader.altLine[wheel] = (short) suspension;
        }

        if (peakForwardSpeed < kind) {
            peakForwardSpeed = kind;
        }
        elapsedTime = kind;
        if (playerSpeedReading() > peakSpeedReading) {
            peakSpeedReading = playerSpeedReading();
        }
        currentMaxSpeed = currentMaxSpeed * 224 + (kind << 5) >> 8;
        switch (world.currentEvent.frameIndex) {
            case 3:
            case 16:
                if (nextCheckpointIndex < world.checkpointCount) {
                    int checkpointDx = world.checkpointPositions[nextCheckpointIndex * 3 + 0] - posX;
                    int checkpointDz = world.checkpointPositions[nextCheckpointIndex * 3 + 1] - posZ;
                    int checkpointDistance = Math.abs(checkpointDx) + Math.abs(checkpointDz);
                    if (Math.abs(checkpointDx) >= Math.abs(checkpointDz)) {
                        checkpointDx = checkpointDz;
                    }
                    if (checkpointDistance - (Math.abs(checkpointDx) >> 1) < 2560) {
                        nextCheckpointIndex++;
                        if (enabled) {
                            world.showMessage(world.strings[350], false);
                        }
                    }
                }
                break;
        }
        updateHeadingAndTarget(dt);
        updateWaypointOffset();
        updateWrongWay();
        if (!enabled) {
            updateSuspension(dt);
        } else {
            updatePitch(dt);
        }
        if (contactCount >= 2) {
            if (!enabled) {
                moveCar(dt);
            } else {
                updateLateralPhysics(dt);
            }
        }
        int deltaVelX = velX - velXBeforeStep;
        int deltaVelZ = velZ - specialModel;
        // The velocity change along the heading feeds brakeTime. The sideways change, scaled by
        // extraModel/256, reduces rollRate.
        int forwardChange = (deltaVelX * animState + deltaVelZ * overlayModel) >> 14;
        brakeTime += forwardChange << 1;
        int sideChange = (deltaVelX * wheelSideX + deltaVelZ * stage) >> 14;
        rollRate -= (extraModel * sideChange) >> 8;
        leader.shadowModel = headingAngle & 0xffffff;
        collisionTimer -= dt;
        if (collisionTimer < 0) {
            collisionTimer = 0;
        }
    }

    private void moveCar(int dt) {
        if (brakeHoldTime > 0) {
            brakeHoldTime -= dt;
        }
        isBraking = false;
        int progressGap;
        int ownLaps;
        if (frameIndex == 2 || frameIndex == 3) {
            if (count > 3000) {
                frameIndex = 0;
            }
            isBraking = true;
        }
        if (frameIndex == 4 || frameIndex == 9) {
            isBraking = true;
        }
        if (reverseDirection) {
            // With reverseDirection set, waypoints count in reverse. The extra lap added on both sides cancels
            // out.
            progressGap = -world.actors[0].currentWaypoint + (1 + world.actors[0].lapsCompleted) * waypointCount - -currentWaypoint;
            ownLaps = 1 + lapsCompleted;
        } else {
            progressGap = world.actors[0].currentWaypoint + world.actors[0].lapsCompleted * waypointCount - currentWaypoint;
            ownLaps = lapsCompleted;
        }
        waypointsBehindPlayer = progressGap - ownLaps * waypointCount;
        // A negative gap means this car is ahead of actor 0, so a police car brakes.
        if (isPolice && waypointsBehindPlayer < 0) {
            isBraking = true;
        }
        if (!isBraking) {
            updateCentering(dt);
        }
        if (isBraking) {
            // brake along the heading
            int brakeRate = 4;
            if (isPolice) {
                brakeRate = 6;
            }
            int speed = kind;
            if (speed > 0) {
                int brake = dt * brakeRate;
                if (brake > speed) {
                    brake = speed;
                }
                velX -= animState * brake >> 14;
                velZ -= overlayModel * brake >> 14;
            } else if (speed < 0) {
                int brake = dt * brakeRate;
                if (brake > -speed) {
                    brake = -speed;
                }
                velX += animState * brake >> 14;
                velZ += overlayModel * brake >> 14;
            }
        }
        // damp the sideways velocity
        int sideSpeed = (velX * wheelSideX + velZ * stage) >> 14;
        if (sideSpeed > 0) {
            int sideDamping = (dt * grip) >> 3;
            if (sideDamping > sideSpeed) {
                sideDamping = sideSpeed;
            }
            velX -= (wheelSideX * sideDamping) >> 14;
            velZ -= (stage * sideDamping) >> 14;
        } else {
            int sideDamping = (dt * grip) >> 3;
            if (sideDamping > -sideSpeed) {
                sideDamping = -sideSpeed;
            }
            velX += (wheelSideX * sideDamping) >> 14;
            velZ += (stage * sideDamping) >> 14;
        }
    }

    private void updateLateralPhysics(int dt) {
        int newSpeed;
        int speed;
        int change;
        isBraking = false;
        crashed = false;
        if ((world.raceKeysDown & 2) == 2 || (world.raceKeysDown & 0x1000000) == 0x1000000) {
            bodyModel = -1024;
            isBraking = true;
        } else if ((world.raceKeysDown & 0x200000) != 0 || (world.raceKeysDown & 0x100) != 0) {
            if (world.raceClock > 5000 && nitroCharges > 0) {
                if (nitroTimer <= 0) {
                    nitroTimer = 3000;
                    world.slowMotionTimer = 3000;
                    nitroCharges--;
                }
            }
        } else if (world.inGameState == 1) {
            bodyModel = 500000000;
        }
        if (nitroTimer > 0) {
            nitroTimer -= dt;
            if (nitroTimer < 0) {
                nitroTimer = 0;
            }
        }
        if (bodyModel <= 0 && nitroTimer <= 0) {
            if (isBraking && kind < 64) {
                newSpeed = ((15000 + kind) * world.curveValueInterpolated(-dt >> 1) >> 16) - 15000;
                // Speed changes are applied along (animState, overlayModel), scaled down by
                // 16384.
                velX += (animState * (newSpeed - kind)) >> 14;
                velZ += (overlayModel * (newSpeed - kind)) >> 14;
                isBraking = false;
                crashed = true;
            } else if (kind > 0) {
                // Braking scales with -bodyModel and elapsed time, and is capped at the current
                // speed so it cannot reverse direction. For example, dt 20 and bodyModel -1024 give
                // 80.
                int brake = dt * 4 * -bodyModel >> 10;
                if (brake > kind) {
                    brake = kind;
                }
                velX -= brake * animState >> 14;
                velZ -= brake * overlayModel >> 14;
            } else if (kind < 0) {
                int brake = dt * 4 * -bodyModel >> 10;
                if (brake > -kind) {
                    brake = -kind;
                }
                velX += brake * animState >> 14;
                velZ += brake * overlayModel >> 14;
            }
        } else {
            if (kind > -16) {
                speed = kind;
                if (nitroTimer > 0) {
                    // maxSpeed is raised by 3000 only for this one calculation while
                    // nitroTimer runs, then restored on the next line.
                    maxSpeed += 3000;
                    speed = ((speed - maxSpeed) * world.curveValueInterpolated(-dt * (acceleration + 300) >> 8) >> 16) + maxSpeed;
                    maxSpeed -= 3000;
                } else
                    speed = ((speed - maxSpeed) * world.curveValueInterpolated(-dt * acceleration >> 8) >> 16) + maxSpeed;
                velX += (animState * (speed - kind)) >> 14;
                velZ += (overlayModel * (speed - kind)) >> 14;
            } else if ((change = dt * 4) > -kind) {
                change = -kind;
                velX += (animState * change) >> 14;
                velZ += (overlayModel * change) >> 14;
            } else {
                velX += (animState * change) >> 14;
                velZ += (overlayModel * change) >> 14;
            }
        }
        // The velocity component along (wheelSideX, stage) is removed at grip / sideGripDivisor
        // per time unit, capped so it stops at zero instead of overshooting. sideGripDivisor must
        // be nonzero.
        speed = (velX * wheelSideX + velZ * stage) >> 14;
        if (speed > 0) {
            change = dt * grip / sideGripDivisor;
            if (change > speed)
                change = speed;
            velX -= change * wheelSideX >> 14;
            velZ -= change * stage >> 14;
        } else {
            change = dt * grip / sideGripDivisor;
            if (change > -speed) {
                change = -speed;
            }
            velX += (change * wheelSideX) >> 14;
            velZ += (change * stage) >> 14;
        }
    }

    private void updateCentering(int dt) {
        int speed;
        int targetSpeed;
        int value;
        levelType -= dt;
        // levelType is floored at -4000. At the floor it restarts at 1500 (3000 for a police car)
        // if currentMaxSpeed is under maxSpeed / 32.
        if (levelType < -4000) {
            levelType = -4000;
            if (currentMaxSpeed < maxSpeed >> 5) {
                levelType = 1500;
                if (isPolice) {
                    levelType += 1500;
                }
            }
        }
        if (levelType > 0 && (!isPolice && !persistent || waypointsBehindPlayer > 2)) {
            value = ((15000 + kind) * world.curveValueInterpolated(-dt >> 1) >> 16) - 15000;
            velX += (animState * (value - kind)) >> 14;
            velZ += (overlayModel * (value - kind)) >> 14;
        } else if (kind > -64) {
            targetSpeed = maxSpeed;
            if (!persistent) {
                speed = 0;
                if (waypointsBehindPlayer > 0) {
                    if (waypointsBehindPlayer >= world.aiCatchUpGap) {
                        speed = world.aiCatchUpBoost << 8;
                    }
                } else if (waypointsBehindPlayer < 0) {
                    // Here waypointsBehindPlayer is between -aiLeadSlowdownRange and 0, so the
                    // divisor stays positive.
                    speed = (waypointsBehindPlayer <= -world.aiLeadSlowdownRange) ? (-world.aiLeadSlowdown << 8) : ((-world.aiLeadSlowdown << 8) / (world.aiLeadSlowdownRange + waypointsBehindPlayer));
                }
                if (world.currentEvent.frameIndex == 2) {
                    speed <<= 1;
                }
                targetSpeed += speed;
                if (targetSpeed < 6400) {
                    targetSpeed = 6400;
                }
                if (isPolice) {
                    updateAi(targetSpeed);
                } else {
                    // The reduction grows with the slot. Slot 1 loses nothing and slot 3 loses a
                    // quarter of maxSpeed.
                    targetSpeed -= (entityId - 1) * (maxSpeed >> 3);
                }
            }
            if (isBraking || ((kind * (Math.abs(upcomingHeadingChange) >> 8)) > 307200)) {
                isBraking = true;
                brakeHoldTime = 1000;
            } else {
                if (kind >= targetSpeed && brakeHoldTime <= 0) {
                    if (kind <= targetSpeed) {
                        return;
                    }
                    // above the target speed: decay faster
                    value = -(dt * acceleration) / 24;
                } else {
                    // Each branch moves speed toward targetSpeed with target + (speed - target) *
                    // f >> 16. The divisor 24 here makes a far larger step than the shift of 8.
                    value = -(dt * acceleration) >> 8;
                }
                speed = ((kind - targetSpeed) * world.curveValueInterpolated(value) >> 16) + targetSpeed;
                velX += (animState * (speed - kind)) >> 14;
                velZ += (overlayModel * (speed - kind)) >> 14;
            }
        } else {
            isBraking = true;
        }
    }

    private void updateHeadingAndTarget(int dt) {
        int dz;
        int dx;
        int leaderDistSq;
        int targetAngle;
        if (world.currentEvent.frameIndex == 2) {
            if (enabled) {
                // record the driven path as waypoints
                int gapSquared = 268435455;
                if (currentWaypoint > 0) {
                    int prevDx = waypoints[(currentWaypoint - 1) * 5 + 0] - (posX >> 4);
                    int prevDz = waypoints[(currentWaypoint - 1) * 5 + 1] - (posZ >> 4);
                    gapSquared = prevDx * prevDx + prevDz * prevDz;
                }
                if (gapSquared >= 10000) {
                    waypoints[currentWaypoint * 5 + 0] = (short) (posX >> 4);
                    waypoints[currentWaypoint * 5 + 1] = (short) (posZ >> 4);
                    // Headings are 16-bit with 65536 as a full turn. The stored value is headingAngle
                    // shifted down by 8, less a quarter turn of 16384, masked to 16 bits.
                    waypoints[currentWaypoint * 5 + 2] = (short) (((headingAngle >> 8) - 16384) & 0xFFFF);
                    if (currentWaypoint > 0) {
                        waypoints[(currentWaypoint - 1) * 5 + 2] = (short) ((((GameCanvas.computeAngle(-(waypoints[currentWaypoint * 5 + 0] - waypoints[(currentWaypoint - 1) * 5 + 0]) << 16, -(waypoints[currentWaypoint * 5 + 1] - waypoints[(currentWaypoint - 1) * 5 + 1]) << 16) & 0xFFFFFF) >> 8) - 16384) & 0xFFFF);
                    }
                    currentWaypoint = (currentWaypoint + 1) % waypointCount;
                }
                if (world.actors[1].currentWaypoint < currentWaypoint) {
                    for (int j = currentWaypoint; j < waypointCount; j++) {
                        waypoints[j * 5 + 0] = (short) (posX >> 4);
                        waypoints[j * 5 + 1] = (short) (posZ >> 4);
                        waypoints[j * 5 + 2] = (short) (((headingAngle >> 8) - 16384) & 0xFFFF);
                    }
                    for (int k = 0; k < world.actors[1].currentWaypoint - 2; k++) {
                        waypoints[k * 5 + 0] = (short) (posX >> 4);
                        waypoints[k * 5 + 1] = (short) (posZ >> 4);
                        waypoints[k * 5 + 2] = (short) (((headingAngle >> 8) - 16384) & 0xFFFF);
                    }
                    return;
                }
                for (int j = currentWaypoint; j < world.actors[1].currentWaypoint - 2; j++) {
                    waypoints[j * 5 + 0] = (short) (posX >> 4);
                    waypoints[j * 5 + 1] = (short) (posZ >> 4);
                    waypoints[j * 5 + 2] = (short) (((headingAngle >> 8) - 16384) & 0xFFFF);
                }
                return;
            }
            // follow the path recorded by the first actor
            waypoints = world.actors[0].waypoints;
            waypointCount = world.actors[0].waypointCount;
            dx = (world.actors[0].posX - posX) >> 4;
            dz = (world.actors[0].posZ - posZ) >> 4;
            leaderDistSq = (dx * dx) + (dz * dz);
            // If this actor is more than 1000 units from actors[0] (1000000 squared), and the
            // variant and elapsedTime conditions hold, it is moved onto the next recorded point
            // with all motion state cleared.
            if (leaderDistSq > 1000000 && variant > 3000 && elapsedTime < 3000) {
                int nextWaypoint = (1 + currentWaypoint) % waypointCount;
                variant = 0;
                currentWaypoint = nextWaypoint;
                brakeTime = pitchAngle = rollRate = (forwardVel = (headingRate = 0));
                posX = waypoints[currentWaypoint * 5 + 0] << 4;
                posZ = waypoints[currentWaypoint * 5 + 1] << 4;
                scaleShift = (elapsedTime = 0);
                velX = (velZ = 0);
                settleOnWaypoint(currentWaypoint);
            }
            if (leaderDistSq > 500000) {
                dx = waypoints[currentWaypoint * 5 + 0] - (posX >> 4);
                dz = waypoints[currentWaypoint * 5 + 1] - (posZ >> 4);
                if (dx * dx + dz * dz < 50000) {
                    currentWaypoint = (1 + currentWaypoint) % waypointCount;
                }
            } else if (world.actors[0].currentWaypoint > 0) {
                currentWaypoint = world.actors[0].currentWaypoint - 1;
            }
            targetAngle = GameCanvas.computeAngle(-dx << 20, -dz << 20) & 0xFFFFFF;
            targetAngle >>= 8;
        } else {
            if (wrongWay) {
                trackPreviousWaypoint();
            } else {
                advanceWaypointForward(dt);
            }
            targetAngle = segmentAngle + 16384;
        }
        segmentAngle = targetAngle;
    }

    private void updateWaypointOffset() {
        int routeIndex;
        if (persistent && !world.currentEvent.simpleObjects) {
            routeIndex = waypoints[currentWaypoint * 5 + 4];
            if (routeIndex < 0) {
                routeIndex = -routeIndex - 1;
            }
            waypointsAheadOfPlayer = routeIndex - world.actors[0].currentWaypoint;
            int routeAngle = -world.mainRoutePoints[routeIndex * 5 + 2] >> 8;
            int dx = posX - (world.mainRoutePoints[routeIndex * 5 + 0] << 4);
            int dz = posZ - (world.mainRoutePoints[routeIndex * 5 + 1] << 4);
            trackSideOffset = dx * (-world.sin(routeAngle) >> 4) - dz * (-world.cos(routeAngle) >> 4) >> 10;
            tintColor = 0;
        } else {
            waypointsAheadOfPlayer = currentWaypoint - world.actors[0].currentWaypoint;
        }
        // wrap the offset into half a lap in either direction
        if (waypointsAheadOfPlayer > waypointCount >> 1) {
            waypointsAheadOfPlayer -= waypointCount;
        } else if (waypointsAheadOfPlayer < -waypointCount >> 1) {
            waypointsAheadOfPlayer += waypointCount;
        }
    }

    private void selectRacingLine(int dt) {
        int lineAngle;
        int dz;
        int switchMargin;
        int dx;
        if (!persistent) {
            if (waypoints == world.mainRoutePoints) {
                switchMargin = 300;
                activeLine = world.alternateRoutePoints;
                lineAngle = -activeLine[currentWaypoint * 5 + 2] >> 8;
                dx = posX - (activeLine[currentWaypoint * 5 + 0] << 4);
                dz = posZ - (activeLine[currentWaypoint * 5 + 1] << 4);
                int distance = dx * (-world.sin(lineAngle) >> 4) - dz * (-world.cos(lineAngle) >> 4) >> 10;
                lineSwitchTimer += dt;
                if (Math.abs(sideOffset - distance) < 100) {
                    if (lineSwitchTimer > 2000) {
                        switchMargin = 100;
                    }
                    if (lineSwitchTimer > 4000) {
                        switchMargin = 0;
                    }
                }
                if (visible) {
                    if (Math.abs(sideOffset) < Math.abs(distance) - switchMargin) {
                        visible = false;
                        activeLine = world.mainRoutePoints;
                        lineSwitchTimer = 0;
                    } else {
                        activeLine = world.alternateRoutePoints;
                        sideOffset = distance;
                    }
                } else if (Math.abs(distance) < Math.abs(sideOffset) - switchMargin) {
                    visible = true;
                    activeLine = world.alternateRoutePoints;
                    lineSwitchTimer = 0;
                    sideOffset = distance;
                } else {
                    activeLine = world.mainRoutePoints;
                }
            } else {
                activeLine = waypoints;
            }
        } else if (altLine != null) {
            activeLine = altLine;
            lineAngle = -activeLine[currentWaypoint * 5 + 2] >> 8;
            dx = posX - (activeLine[currentWaypoint * 5 + 0] << 4);
            dz = posZ - (activeLine[currentWaypoint * 5 + 1] << 4);
            sideOffset = dx * (-world.sin(lineAngle) >> 4) - dz * (-world.cos(lineAngle) >> 4) >> 10;
        }
    }

    private void advanceWaypointForward(int dt) {
        int advanced = 0;
        int nextWaypoint;
        int dx;
        int dz;
        while (true) {
            nextWaypoint = currentWaypoint + 1;
            if (nextWaypoint >= waypointCount) {
                nextWaypoint = 0;
            }
            dx = posX - (waypoints[nextWaypoint * 5 + 0] << 4);
            dz = posZ - (waypoints[nextWaypoint * 5 + 1] << 4);
            segmentAngle = waypoints[currentWaypoint * 5 + 2] & 0xFFFF;
            dirZ = -world.sin(-segmentAngle >> 8) >> 4;
            dirX = -world.cos(-segmentAngle >> 8) >> 4;
            distancePastNextWaypoint = dx * dirX + dz * dirZ;
            // Checking advanced allows at most one waypoint advance per call, even when the actor is
            // past several.
            if (distancePastNextWaypoint < 0 || advanced > 0) {
                break;
            }
            currentWaypoint = nextWaypoint;
            advanced++;
            // A lap is counted only when the index wraps to 0, and only for an actor that is
            // neither a police car nor boosted.
            if (nextWaypoint == 0 && world.inGameState == 1 && !isPolice && !persistent && !world.currentEvent.simpleObjects) {
                if (world.currentEvent.frameIndex == 7 && lapsCompleted > -1 && enabled && world.currentLapTime < world.currentEvent.queuedCount) {
                    world.currentEvent.queuedCount = world.currentLapTime;
                }
                lapsCompleted++;
                world.currentLapTime = 0;
            }
        }
        sideOffset = (trackSideOffset = (dx * dirZ - dz * dirX) >> 10);
        if (world.currentEvent.frameIndex != 2) {
            selectRacingLine(dt);
        }
        int curDx = posX - (waypoints[currentWaypoint * 5 + 0] << 4);
        int curDz = posZ - (waypoints[currentWaypoint * 5 + 1] << 4);
        int distFromCurrent = (curDx * dirX + curDz * dirZ);
        int segmentLength = (-distancePastNextWaypoint + distFromCurrent) >> 10;
        if (segmentLength != 0) {
            // tintColor is the progress from currentWaypoint toward the next point on a 0 to 16384
            // scale; a point halfway along gives 8192, and the heading blends at 452 and 533 read
            // this scale with a shift of 14.
            tintColor = (distFromCurrent << 4) / segmentLength;
        } else {
            tintColor = 0;
        }
        if (enabled) {
            setAngle(currentWaypoint, true);
        } else {
            if (activeLine == null) {
                return;
            }
            int lookAhead = kind * 200 >> 8;
            int waypointsAhead = kind >> 12;
            int lookAheadFraction = lookAhead - (waypointsAhead << 12);
            // A negative speed clamps the look-ahead to zero waypoints. Otherwise kind >> 12 whole
            // waypoints are skipped ahead.
            if (waypointsAhead < 0) {
                waypointsAhead = 0;
                lookAheadFraction = 0;
            }
            int aheadIndex = currentWaypoint + waypointsAhead;
            int aheadNextIndex = currentWaypoint + 1 + waypointsAhead;
            if (aheadIndex >= waypointCount) {
                aheadIndex -= waypointCount;
            }
            if (aheadNextIndex >= waypointCount) {
                aheadNextIndex -= waypointCount;
            }
            segmentAngle = activeLine[aheadIndex * 5 + 2] & 0xFFFF;
            int nextAngle = activeLine[aheadNextIndex * 5 + 2] & 0xFFFF;
            if ((nextAngle - segmentAngle) > 32768) {
                nextAngle -= 65536;
            }
            if ((nextAngle - segmentAngle) < -32768) {
                nextAngle += 65536;
            }
            int extraDistance = lookAheadFraction * (-distancePastNextWaypoint + distFromCurrent) >> 12;
            int segmentSpan = (-distancePastNextWaypoint + distFromCurrent) >> 10;
            int blend;
            if (segmentSpan != 0) {
                blend = (distFromCurrent + extraDistance << 4) / segmentSpan;
            } else {
                blend = 0;
            }
            segmentAngle += (nextAngle - segmentAngle) * blend >> 14;
            // upcomingHeadingChange is the signed heading change five waypoints past the next one,
            // wrapped to ±32768. updateCentering uses it as a cornering test.
            int cornerIndex = nextWaypoint + 5;
            if (cornerIndex >= waypointCount) {
                cornerIndex -= waypointCount;
            }
            upcomingHeadingChange = (activeLine[currentWaypoint * 5 + 2] & 0xFFFF) - (activeLine[cornerIndex * 5 + 2] & 0xFFFF);
            upcomingHeadingChange &= 0xFFFF;
            if (upcomingHeadingChange > 32768) {
                upcomingHeadingChange -= 65536;
            } else if (upcomingHeadingChange < -32768) {
                upcomingHeadingChange += 65536;
            }
        }
        if (!persistent) {
            activeLine = null;
        }
    }

    private void trackPreviousWaypoint() {
        int steps = 0;
        int prevWaypoint;
        int value;
        int dz;
        while (true) {
            prevWaypoint = currentWaypoint - 1;
            // With currentEvent.simpleObjects set and no laps counted, it stops at the start instead
            // of wrapping to the last waypoint.
            if (prevWaypoint <= 0) {
                if (world.currentEvent.simpleObjects && lapsCompleted <= 0) {
                    return;
                }
                prevWaypoint = waypointCount - 1;
            }
            value = posX - (waypoints[prevWaypoint * 5 + 0] << 4);
            dz = posZ - (waypoints[prevWaypoint * 5 + 1] << 4);
            segmentAngle = (waypoints[prevWaypoint * 5 + 2] + 32768) & 0xFFFF;
            dirZ = -world.sin(-segmentAngle >> 8) >> 4;
            dirX = -world.cos(-segmentAngle >> 8) >> 4;
            distancePastNextWaypoint = (value * dirX + dz * dirZ);
            if (distancePastNextWaypoint < 0 || steps > 0) {
                break;
            }
            steps++;
            currentWaypoint = prevWaypoint;
            if (prevWaypoint != waypointCount - 1 || world.currentEvent.simpleObjects) {
                continue;
            }
            // Stepping back across the wrap undoes a lap, unless currentEvent.simpleObjects is set.
            lapsCompleted--;
        }
        sideOffset = (trackSideOffset = (value * dirZ - dz * dirX) >> 10);
        int curDx = posX - (waypoints[currentWaypoint * 5 + 0] << 4);
        int curDz = posZ - (waypoints[currentWaypoint * 5 + 1] << 4);
        int distFromCurrent = (curDx * dirX + curDz * dirZ);
        tintColor = (distFromCurrent << 4) / ((-distancePastNextWaypoint + distFromCurrent) >> 10);
        if (enabled) {
            setAngle(prevWaypoint, false);
        } else {
            int lookAhead = kind * 200 >> 8;
            int waypointsAhead = kind >> 12;
            int lookAheadFraction = lookAhead - (waypointsAhead << 12);
            if (waypointsAhead < 0) {
                waypointsAhead = 0;
                lookAheadFraction = 0;
            }
            int aheadIndex = currentWaypoint - 1 - waypointsAhead;
            int aheadNextIndex = currentWaypoint - 2 - waypointsAhead;
            if (aheadIndex < 0) {
                aheadIndex += waypointCount;
            }
            if (aheadNextIndex < 0) {
                aheadNextIndex += waypointCount;
            }
            segmentAngle = (waypoints[aheadIndex * 5 + 2] + 32768) & 0xFFFF;
            int nextAngle = (waypoints[aheadNextIndex * 5 + 2] + 32768) & 0xFFFF;
            if ((nextAngle - segmentAngle) > 32768) {
                nextAngle -= 65536;
            }
            if ((nextAngle - segmentAngle) < -32768) {
                nextAngle += 65536;
            }
            int extraDistance = lookAheadFraction * (-distancePastNextWaypoint + distFromCurrent) >> 12;
            int blend = (distFromCurrent + extraDistance << 4) / ((-distancePastNextWaypoint + distFromCurrent) >> 10);
            value = (prevWaypoint - 5);
            segmentAngle += (nextAngle - segmentAngle) * blend >> 14;
            if (value < 0) {
                value += waypointCount;
            }
            upcomingHeadingChange = (waypoints[currentWaypoint * 5 + 2] & 0xFFFF) - (waypoints[value * 5 + 2] & 0xFFFF);
            upcomingHeadingChange &= 0xFFFF;
            if (upcomingHeadingChange > 32768) {
                upcomingHeadingChange -= 65536;
            } else if (upcomingHeadingChange < -32768) {
                upcomingHeadingChange += 65536;
            }
        }
        if (persistent && altLine != null) {
            activeLine = altLine;
            int lineAngle = -activeLine[currentWaypoint * 5 + 2] >> 8;
            curDx = posX - (activeLine[currentWaypoint * 5 + 0] << 4);
            curDz = posZ - (activeLine[currentWaypoint * 5 + 1] << 4);
            sideOffset = -(curDx * (-world.sin(lineAngle) >> 4) - curDz * (-world.cos(lineAngle) >> 4) >> 10);
        }
    }
}
