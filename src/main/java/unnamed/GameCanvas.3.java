package unnamed;

import com.iplay.ff43d.FF43D;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public volatile int stateCode;
  public volatile boolean busy2;
  public volatile int pendingValue;
  private static FF43D midlet;
  public static boolean initialized2;
  public static int variant;
  public static Graphics screenGraphics;
  public CompositingMode blendMode;
  public Thread gameThread;
  public int flags, elapsedTime;
  public boolean timerRunning;
  public Vehicle font;
  public long startTime;
  public Mesh[] meshes;
  public Transform[] transforms;
  public Transform worldTransform;
  public PolygonMode fillPolygonMode, polygonMode;
  public CompositingMode alphaBlend, addBlend, blendReplace, altBlendMode,
    compositeE, alphaWriteMode;
  public int[] cameraTrackData;
  public Image[] images;
  public byte[][] tileData;
  public Image[] images2;
  public long startTime3;
  public boolean running;
  public int clipX, clipY, clipWidth, clipHeight;
  public boolean confirmed2;
  public int cursorPos;
  public boolean finished3;
  public boolean hasCatalogUrl;
  public int frameCount;
  public int codeIndex;
  public int[] checkpointTimes;
  public int finishTime;
  public int[] cameraPosition;
  public int elapsedTime2;
  public int inputState, battlePhase, charIndex;
  public int lastChoice, pendingFlags;
  public int actionPhase;
  public int previousState;
  public int cameraX;
  public Background backgroundA, background;
  public Camera camera;
  public Transform viewTransform, spareTransform;
  public float[] angleTable;
  public float[] angleSteps;
  public Graphics graphics;
  public int controlMode;
  public int elapsedTime3;
  public int combo;
  public int countdown;
  public boolean needsReset;
  public boolean finished;
  public short[] bodyVertices;
  public int endIndex, groupCount;
  public int camX, camY, camZ;
  public Vehicle player, player2;
  public Appearance appearance;
  public Mesh groundMesh, fogMesh;
  public int bonusCount2, cameraRoll, cameraOffset;
  public int edgeCount;
  public int[] edgePairs;
  public int alertTimer;
  public Image[] iconImages;
  public Vehicle[] actors;
  public int collisionMask;
  public int deathTimer, lifeCount, lives;
  public boolean[] visibleFlags;
  public int pointCount;
  public short[] pointPositions;
  public short[] boneIds;
  public int[] boneWeights;
  public Vehicle menuScene;
  public String text;
  public int language;
  public String[] strings;
  public Vehicle languageItem;
  public int baseTime;
  public int levelIndex;
  public int nextSceneIndex;
  public int deadline;
  public boolean gameOver, awaiting;
  public int inputDelay;
  public Vehicle rootMenu, activeMenu, audio;
  public byte actionState;
  public int animTimer2;
  public boolean controlsEnabled;
  public boolean destroyed, hasCheckpoint;
  public int pauseTicks;
  public boolean confirmed, hasDetails, errorFlag;
  public int startOffset;
  public String[] fallbackStrings;
  public String playerName, localeFallback;
  public boolean canSaveA, canSaveB;
  public int stageSelect;
  public String[] keyLabels;
  public char currentChar;
  public int charPos;
  public boolean nameEntryInit;

  // Shortens the text until it fits between left and right, appending "..."
  private String truncateText(String text, int left, int right)
  {
    int length = text.length();
    int width = this.font.measureText(text, 0, length);
    int ellipsisWidth = this.font.measureText("...", 0, 3);
    new String(text);
    if (width <= right - left)
      return text;
    // The width is remeasured after each one-character cut. The result plus "..." must fit within
    // right - left, so that span has to be at least as wide as "...".
    for (; width + ellipsisWidth > right - left; width = this.font.measureText(text, 0, length))
    {
      text = text.substring(0, length - 1);
      length = text.length();
    }
    return new StringBuffer().append(text).append("...").toString();
  }

  public static void failAssertDetail(int condition, String file, int line, String error)
  {
    if (condition != 0)
      return;
    showError("Assert", new StringBuffer().append(file).append(" Line=").append(line).append(" Error: ").append(error).toString());
  }

  public static void checkAssert(boolean condition, String file, int line)
  {
    if (condition) return;
    showError("Assert", new StringBuffer().append(file).append(" Line=").append(line).toString());
  }

  public static void failAssert(int condition, String file, int line)
  {
    if (condition != 0)
      return;
    showError("Assert", new StringBuffer().append(file).append(" Line=").append(line).toString());
  }

  public static boolean isPlatformOne()
  {
    return variant == 1;
  }

  public static boolean isPlatformThree()
  {
    return variant == 3;
  }

  public static boolean isPlatformTwo()
  {
    return variant == 2;
  }

  private boolean isIdleTimeout()
  {
    // True once more than 20000 time units have passed since the last recorded activity.
    return this.elapsedTime - this.startOffset > 20000;
  }

  private boolean canResume()
  {
    return (!this.busy2) && (!this.errorFlag);
  }

  private boolean isUnityDemo()
  {
    return (((MIDlet)midlet).getAppProperty("UNITYDEMOMODE") != null) && (((MIDlet)midlet).getAppProperty("UNITYDEMOMODE").equals("Y"));
  }

  private boolean isAheadOfPlayer()
  {
    return this.activeMenu.children[this.activeMenu.scaleShift].currentIndex > this.player.frameIndex;
  }

  private boolean isPlayable()
  {
    if (this.previousState == 2)
      return (this.alertTimer != 1) && (this.alertTimer != 4) && (this.alertTimer != 5) && (this.alertTimer != 3);
    return (this.alertTimer != 4) || ((this.player2.reverseDirection) && (!this.player2.visible) && (this.player2.frameIndex != 6));
  }

  private boolean isSpecialKey(int key, int state)
  {
    // Integer division makes levelType / 2 equal 1 only for 2 and 3, so only those two values
    // block key 16.
    return ((key == 3) && (state == 0)) || ((key == 16) && (!this.player2.visible) && (this.player2.levelType / 2 != 1) && (state == 0));
  }

  public final void setRunState(boolean succeeded, boolean failed)
  {
    if (this.destroyed)
      return;
    this.hasDetails = true;
    // Failure wins over success. When neither is set, busy2 goes true and hasDetails is cleared.
    if (failed)
    {
      this.errorFlag = true;
      return;
    }
    if (succeeded)
    {
      this.busy2 = true;
      this.elapsedTime = 0;
      return;
    }
    this.busy2 = true;
    this.hasDetails = false;
  }

  public final void setRunning(boolean success)
  {
    if (this.destroyed)
      return;
    if (!success)
    {
      this.errorFlag = true;
      this.pauseTicks = 0;
      this.busy2 = false;
      return;
    }
    // fallbackStrings must have at least 10 entries; null ones are skipped.
    for (int i = 0; i < 10; i++)
      if (this.fallbackStrings[i] != null)
        this.fallbackStrings[i] = mapText(this.fallbackStrings[i]);
    this.busy2 = true;
    this.elapsedTime = 0;
  }

  private void updateTimeText(int time)
  {
    // Both 59999999 and 0 show the placeholder instead of a time.
    if ((time != 59999999) && (time != 0))
    {
      formatTime(time);
      return;
    }
    this.text = "--:--.--";
  }

  private void changeState(int newFlags)
  {
    // 0x1800 is 6144. The fog mesh is kept only when both of these flag bits are set.
    if ((this.flags & 0x1800) != 6144)
      releaseFromFlags();
    System.gc();
    this.flags = newFlags;
    initFromFlags();
  }

  private void updateHasPoints(int cursorPos)
  {
    this.cursorPos = cursorPos;
    this.confirmed2 = (cursorPos > 0);
  }

  private void handleKeyEvent(int keys)
  {
    if ((keys & 0x200) == 512)
      this.needsReset = true;
    // The 0x80 bit takes effect only after countdown reaches 15. The next state is 8 when
    // player2.timer is 2, and 7 otherwise.
    if ((this.countdown >= 15) && ((keys & 0x80) == 128))
    {
      releaseSprite(536);
      enterState(this.player2.timer == 2 ? 8 : 7);
    }
  }

  private void releaseBuffers()
  {
    if (this.boneIds != null)
    {
      this.boneIds = null;
      this.boneIds = null;
    }
    if (this.boneWeights != null)
    {
      this.boneWeights = null;
      this.boneWeights = null;
    }
    if (this.visibleFlags != null)
    {
      this.visibleFlags = null;
      this.visibleFlags = null;
    }
    if (this.edgePairs != null)
    {
      this.edgePairs = null;
      this.edgePairs = null;
    }
  }

  private void flushPendingCommands()
  {
    // Each pending bit releases one sprite. Both the bits and lastChoice are cleared afterwards,
    // so each release happens once.
    if ((this.pendingFlags & 0x1) != 0)
      releaseSprite(this.lastChoice);
    if ((this.pendingFlags & 0x2) != 0)
      releaseSprite(56);
    if ((this.pendingFlags & 0x4) != 0)
      releaseSprite(52);
    if ((this.pendingFlags & 0x8) != 0)
      releaseSprite(82);
    this.pendingFlags = 0;
    this.lastChoice = 0;
  }

  private void enterNextState()
  {
    this.cameraX = 0;
    if (this.controlMode != 2)
    {
      if (this.controlMode != 3)
        this.previousState = this.controlMode;
      enterState(3);
    }
    else
    {
      this.needsReset = true;
      triggerAction();
      resetInput();
    }
  }

  // Drops the held direction and its auto-repeat timer, the key state resetScene(boolean) also
  // clears.
  private void resetInput()
  {
    this.moveDirection = 0;
    this.cursorItem = 0;
  }

  private void returnToMenu()
  {
    if (this.controlMode != 3)
      enterState(this.finishTime);
  }

  private void showResults()
  {
    this.player2.crashed = true;
    if (this.controlMode != 4)
      enterState(4);
  }

  private static void deleteLocaleStore()
  {
    try
    {
      RecordStore.deleteRecordStore("currentLanguage2");
    }
    catch (Exception localException)
    {
    }
  }

  private void saveLocale()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("currentLanguage2", true);
      byte[] languageBytes = new byte[1];
      languageBytes[0] = (byte)this.language;
      // Anything other than exactly one record is replaced by a fresh store, so that the language
      // is always record 1.
      if (localRecordStore.getNumRecords() != 1)
      {
        localRecordStore.closeRecordStore();
        RecordStore.deleteRecordStore("currentLanguage2");
        localRecordStore = RecordStore.openRecordStore("currentLanguage2", true);
        localRecordStore.addRecord(languageBytes, 0, 1);
      }
      else
      {
        byte[] record = localRecordStore.getRecord(1);
        record[0] = (byte)this.language;
        localRecordStore.setRecord(1, record, 0, 1);
      }
      localRecordStore.closeRecordStore();
    }
    catch (RecordStoreFullException localRecordStoreFullException)
    {
      // A full store only sets initialized2. Any other failure removes the store.
      initialized2 = true;
    }
    catch (Exception localException)
    {
      deleteLocaleStore();
    }
  }

  private void startThread2()
  {
    if (this.destroyed)
      return;
    try
    {
      String status = Vehicle.statusText;
      if (0 != 0)
        Thread.sleep(1000L);
      Thread loadThread = new Thread(midlet);
      if (0 != 0)
        Thread.sleep(1000L);
      loadThread.start();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private boolean startLoad(String name, String fallback)
  {
    if (this.destroyed)
      return false;
    // When a checkpoint exists, no load starts, but the call still reports success.
    if (!this.hasCheckpoint)
    {
      if ((variant == 2) || (variant == 3))
      {
        // Variants 2 and 3 need a fallback and fail without one.
        if (fallback == null)
          return false;
        this.localeFallback = new String(fallback);
      }
      this.playerName = new String(name);
      try
      {
        this.stateCode = 0;
        new Thread(midlet).start();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        return false;
      }
    }
    return true;
  }

  private void restartGame()
  {
    syncStartOffset();
    if (this.destroyed)
      return;
    // Each entry point clears busy2 and errorFlag and sets stateCode before the loader thread
    // starts. setRunState and setRunning later report the outcome through these flags.
    this.pendingValue = 0;
    this.stateCode = 5;
    this.busy2 = false;
    this.errorFlag = false;
    startThread2();
  }

  private boolean beginIntro()
  {
    syncStartOffset();
    if (this.destroyed)
      return false;
    this.errorFlag = false;
    this.busy2 = false;
    this.stateCode = 4;
    startThread2();
    return true;
  }

  private boolean resumeGame(boolean unused)
  {
    syncStartOffset();
    if (this.destroyed)
      return false;
    this.busy2 = false;
    this.errorFlag = false;
    if (this.canSaveB)
    {
      this.stateCode = 3;
      this.stageSelect = 5;
      startThread2();
      return true;
    }
    this.busy2 = false;
    this.errorFlag = true;
    return false;
  }

  private boolean beginStage(int value)
  {
    syncStartOffset();
    if (this.destroyed)
      return false;
    this.busy2 = false;
    this.errorFlag = false;
    if (this.canSaveA)
    {
      this.pendingValue = value;
      this.stateCode = 1;
      startThread2();
      return true;
    }
    return false;
  }

  private boolean beginTraining(int value)
  {
    syncStartOffset();
    // The confirmed flag lets training start only once. Nothing in this class clears it.
    if ((this.destroyed) || (this.confirmed))
      return false;
    this.confirmed = true;
    this.errorFlag = false;
    this.busy2 = false;
    this.pendingValue = value;
    this.stateCode = 2;
    startThread2();
    return true;
  }

  private void scheduleSelection(int sceneIndex)
  {
    this.gameOver = false;
    this.awaiting = false;
    // The net effect is awaiting false and gameOver true, with the scene chosen after 2000 time
    // units from baseTime.
    this.awaiting = true;
    if (this.awaiting)
    {
      this.gameOver = true;
      this.awaiting = false;
      this.nextSceneIndex = sceneIndex;
      this.deadline = (this.baseTime + 2000);
    }
  }

  private void tickIdle(int delta)
  {
    if ((this.activeMenu != null) && (this.controlsEnabled) && ((this.activeMenu.children[this.activeMenu.scaleShift].count & 0x1F00000) != 0))
    {
      this.animTimer2 += delta;
      // Acts only after more than 1000 time units have accumulated while awaiting is set, then
      // resets the timer.
      if ((this.animTimer2 > 1000) && this.awaiting)
      {
        requestRepaint();
        this.audio.applyTexture();
        this.controlsEnabled = false;
        this.animTimer2 = 0;
      }
    }
  }

  private void selectNextEntry()
  {
    // At least one entry with a nonzero count and dirtyFlag clear must exist. Otherwise this loop
    // never ends.
    if (this.activeMenu.stage < 1)
      return;
    int found = 0;
    do
    {
      // Wraps from the last entry back to 0.
      this.activeMenu.scaleShift += 1;
      if (this.activeMenu.scaleShift >= this.activeMenu.stage)
        this.activeMenu.scaleShift = 0;
      Vehicle localVehicle = this.activeMenu.children[this.activeMenu.scaleShift];
      if ((localVehicle.count != 0) && (!localVehicle.dirtyFlag))
        found = 1;
    }
    while (found == 0);
    configureLevel();
  }

  private void selectPrevEntry()
  {
    if (this.activeMenu.stage < 1)
      return;
    int found = 0;
    do
    {
      // Wraps from 0 to the last entry.
      this.activeMenu.scaleShift -= 1;
      if (this.activeMenu.scaleShift < 0)
        this.activeMenu.scaleShift = (this.activeMenu.stage - 1);
      Vehicle localVehicle = this.activeMenu.children[this.activeMenu.scaleShift];
      if ((localVehicle.count != 0) && (!localVehicle.dirtyFlag))
        found = 1;
    }
    while (found == 0);
    configureLevel();
  }

  private void activateEntry()
  {
    if (this.activeMenu.follower != null)
    {
      this.inputDelay = 0;
      if (this.actionState == 2)
        this.actionState = 0;
      if ((this.activeMenu == this.menuScene) || (this.activeMenu == this.languageItem))
      {
        scheduleSelection(this.player.currentIndex);
        this.actionState = 0;
      }
      changeState(this.activeMenu.follower);
      this.deadline = (this.baseTime + 2000);
      return;
    }
    // With no follower, the last root entry is selected and the current entry's count is forced to
    // 1 before dialog 31 opens.
    this.rootMenu.scaleShift = (this.rootMenu.stage - 1);
    this.activeMenu.children[this.activeMenu.scaleShift].count = 1;
    showTextPopup(31);
  }

  // Draws three stat bars; each stat runs from 50 (empty) to 100 (60 px)
  private void drawCarStats()
  {
    if (this.awaiting)
    {
      int firstStat;
      int thirdStat;
      int secondStat;
      switch (this.levelIndex)
      {
        case 0:
          firstStat = 85;
          secondStat = 65;
          thirdStat = 80;
          break;
        case 1:
          firstStat = 85;
          thirdStat = 80;
          secondStat = 75;
          break;
        case 2:
          firstStat = 93;
          thirdStat = 75;
          secondStat = 83;
          break;
        case 3:
          secondStat = 100;
          firstStat = 100;
          thirdStat = 100;
          break;
        case 4:
          firstStat = 80;
          secondStat = 50;
          thirdStat = 50;
          break;
        case 5:
          firstStat = 90;
          thirdStat = 60;
          secondStat = 90;
          break;
        default:
          firstStat = 50;
          secondStat = 50;
          thirdStat = 50;
          break;
      }
      fillRect(9, 9, 152, 77, 8421504);
      fillRect(10, 10, 150, 75, 0);
      this.font.setColor(16777215);
      this.font.drawString(this.strings[374], 0, this.strings[374].length(), 15, 15, 0);
      fillRect(84, 19, 62, 17, 16777215);
      fillRect(85, 20, 60, 15, 0);
      // Bar width is (stat - 50) * 60 / 50: a stat of 85 gives 42 px, and 100 gives the full 60.
      fillRect(85, 20, (firstStat - 50) * 60 / 50, 15, 10502208);
      this.font.drawString(this.strings[375], 0, this.strings[375].length(), 15, 35, 0);
      fillRect(84, 39, 62, 17, 16777215);
      fillRect(85, 40, 60, 15, 0);
      fillRect(85, 40, (secondStat - 50) * 60 / 50, 15, 4235328);
      this.font.drawString(this.strings[376], 0, this.strings[376].length(), 15, 55, 0);
      fillRect(84, 59, 62, 17, 16777215);
      fillRect(85, 60, 60, 15, 0);
      fillRect(85, 60, (thirdStat - 50) * 60 / 50, 15, 4210848);
      if (this.levelIndex == this.player.currentIndex)
        this.font.drawString(this.strings[348], 0, this.strings[348].length(), 15, 95, 0);
    }
  }

  // Steps through the label one character per call, wrapping at its end
  private void advanceTypewriter(int index)
  {
    if (this.charPos < this.keyLabels[index].length())
    {
      char next;
      // When typing is disabled, charPos does not advance and the index itself, cast to char,
      // becomes the current character.
      if (this.nameEntryInit)
        next = this.keyLabels[index].charAt(this.charPos++);
      else
        next = (char)index;
      this.currentChar = next;
    }
    if (this.charPos == this.keyLabels[index].length())
      this.charPos = 0;
  }

  public final void applyPlayerName(String name)
  {
    if (name != null)
    {
      this.hasCheckpoint = true;
      String mapped = mapText(name);
      // A reference comparison, so an equal but distinct string still triggers the update.
      if (mapped != this.playerName)
      {
        this.playerName = mapped;
        // Reads exactly 15 characters, so the mapped name must be at least 15 long. copyPlayerName
        // instead stops at the shorter length.
        for (int i = 0; i < 15; i++)
          this.player.charWidths[i] = this.playerName.charAt(i);
        this.player.resetProfile();
      }
      return;
    }
    this.hasCheckpoint = false;
  }

  private void copyPlayerName()
  {
    if (this.destroyed)
      return;
    char[] nameChars = this.playerName.toCharArray();
    for (int i = 0; i < 15 && i < nameChars.length; i++)
      this.player.charWidths[i] = nameChars[i];
    this.player.resetProfile();
  }

  /**
   * Drops every reference to the 3D objects so the collector can reclaim them.
   */
  private void releaseMeshes()
  {
    if (this.meshes != null)
    {
      for (int i = 0; i < this.meshes.length; i++)
        this.meshes[i] = null;
      this.meshes = null;
    }
    if (this.transforms != null)
    {
      for (int i = 0; i < this.transforms.length; i++)
        this.transforms[i] = null;
      this.transforms = null;
    }
    this.fillPolygonMode = null;
    this.polygonMode = null;
    this.compositeE = null;
    this.addBlend = null;
    this.alphaBlend = null;
    this.blendMode = null;
    this.alphaWriteMode = null;
    this.blendReplace = null;
    this.altBlendMode = null;
    this.worldTransform = null;
    this.viewTransform = null;
    this.spareTransform = null;
    this.angleTable = null;
    this.backgroundA = null;
    this.background = null;
    this.camera = null;
  }

  private void selectClosestEntity()
  {
    // Visits actors 0 to player2.stage (the car count) inclusive, so actors needs that many + 1
    // entries. It stops at the first actor it places.
    for (int i = 0; i < this.player2.stage + 1; i++)
      if (this.actors[i].bumpX < this.groupCount)
      {
        if ((this.actors[i].bumpX < this.endIndex) && (this.actors[i].bumpZ > 0))
        {
          placeActors(i, this.actors[0].waypoints, this.groupCount);
          break;
        }
      }
      else
      {
        if (i == 0)
          this.elapsedTime2 += 1;
        placeActors(i, this.actors[0].waypoints, this.endIndex);
        break;
      }
  }

  private void checkEntityHits()
  {
    int posX = this.actors[0].posX;
    int posZ = this.actors[0].posZ;
    int posY = this.actors[0].fixedX;
    for (int i = 0; i < this.edgeCount; i++)
      if (this.player2.variant == this.edgePairs[(i * 2 + 0)])
      {
        int edge = this.edgePairs[(i * 2 + 1)];
        // boneWeights holds four ints per edge, with x, y, z in the first three. This is a
        // Manhattan distance, and anything under 40000 counts as a hit.
        int distance = Math.abs(posX - this.boneWeights[(edge * 4 + 0)]) + Math.abs(posY - this.boneWeights[(edge * 4 + 1)]) + Math.abs(posZ - this.boneWeights[(edge * 4 + 2)]);
        if (distance >= 40000)
          continue;
        renderBone(edge);
      }
  }

  // Finds the three points nearest to the camera and the visible angle sectors
  private void computeVisibleMask()
  {
    if (this.pointPositions != null)
    {
      // Shifting the camera coordinates right by 8 brings them to the same scale as
      // pointPositions, which holds x, y, z triples.
      int x = this.camX >> 8;
      int y = this.camY >> 8;
      int z = this.camZ >> 8;
      int bestIndex = 0;
      int secondIndex = 0;
      int thirdIndex = 0;
      // Squared distances are compared, so no square root is needed. With fewer than three points,
      // the unused nearest indices stay 0.
      int bestDist = 500000000;
      int secondDist = 500000000;
      int thirdDist = 500000000;
      for (int i = 0; i < this.pointCount; i++)
      {
        int dx = this.pointPositions[(i * 3 + 0)] - x;
        int dy = this.pointPositions[(i * 3 + 1)] - y;
        int dz = this.pointPositions[(i * 3 + 2)] - z;
        int dist = dx * dx + dy * dy + dz * dz;
        // Keeps a running top three: a closer point pushes the current best and second down one
        // place.
        if (dist < bestDist)
        {
          thirdIndex = secondIndex;
          thirdDist = secondDist;
          secondIndex = bestIndex;
          secondDist = bestDist;
          bestIndex = i;
          bestDist = dist;
        }
        else if (dist < secondDist)
        {
          thirdIndex = secondIndex;
          thirdDist = secondDist;
          secondIndex = i;
          secondDist = dist;
        }
        else if (dist < thirdDist)
        {
          thirdIndex = i;
          thirdDist = dist;
        }
      }
      this.deathTimer = bestIndex;
      this.lifeCount = secondIndex;
      this.lives = thirdIndex;
      // The camera angle's upper 16 bits are split into 16 sectors of 16 units each. The sector of
      // the angle and of the angle ±11 and ±22 is marked. For angle 40, the sectors are 2, 1, 3, 1
      // and 3, so the mask is 0xE. The & 0xF wraps negative values: -17 >> 4 is -2, which becomes
      // sector 14.
      this.collisionMask = (1 << (bonusTotal() >> 16 >> 4 & 0xF) | 1 << ((bonusTotal() >> 16) - 11 >> 4 & 0xF) | 1 << ((bonusTotal() >> 16) + 11 >> 4 & 0xF) | 1 << ((bonusTotal() >> 16) - 22 >> 4 & 0xF) | 1 << ((bonusTotal() >> 16) + 22 >> 4 & 0xF));
    }
  }

  /**
   * The rectangle x, y, w, h is cut to the area starting at clipX, clipY with width menuIndex2 and
   * height counter. The image itself is drawn at j, k.
   */
  public final void drawClippedImage(int i, int j, int k, int x, int y, int w, int h, boolean b) {
	if (x < this.clipX) {
	  // For example, with clipX 10, x 4 and w 20, the rectangle becomes x 10 and w 14.
	  w -= this.clipX - x; x = this.clipX;
	}
	 
	if (x + w > this.clipX + this.clipWidth) w = this.clipX + this.clipWidth - x;
	 
	if (y < this.clipY) {
	  h -= this.clipY - y; y = this.clipY;
	}
	
	if (y + h > this.clipY + this.clipHeight) h = this.clipY + this.clipHeight - y;
	
	if ((w <= 0) || (h <= 0)) return;   
	// The clip is set before the null checks, so it stays in effect on screenGraphics even when
	// nothing is drawn.
	screenGraphics.setClip(x, y, w, h);

	if (this.images[i] == null) return;
	if ((b) && (this.images2[i] == null)) return;

	if (b) {
	  checkAssert(this.images2[i] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1613);
	  // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
	  screenGraphics.drawImage(this.images2[i], j, k, 20);
	} else screenGraphics.drawImage(this.images[i], j, k, 20);
   }

  // Sprite entries pack two signed 16-bit values per int: high half and low half
  public final void drawSprite(int sprite, int x, int y)
  {
    int adjust = sprite == 526 ? 1 : 0;
    // Casting to short sign-extends each half, so offsets may be negative: a high half of 0xFFF6
    // gives -10.
    int left = x + (short)((this.cameraTrackData[(sprite + 0)] & 0xFFFF0000) >> 16);
    int top = y + (short)((this.cameraTrackData[(sprite + 0)] & 0xFFFF) >> 0);
    int width = 0 + (short)((this.cameraTrackData[(sprite + 1)] & 0xFFFF0000) >> 16);
    int height = 0 + (short)((this.cameraTrackData[(sprite + 1)] & 0xFFFF) >> 0);
    // The anchor offsets are subtracted from the clip origin to give the image's top-left corner.
    // Sprite 526 is shifted one extra pixel left.
    int drawX = left - (adjust + (short)((this.cameraTrackData[(sprite + 2)] & 0xFFFF) >> 0));
    int drawY = top - (0 + (short)((this.cameraTrackData[(sprite + 3)] & 0xFFFF0000) >> 16));
    int imageEntry = 0 + (short)((this.cameraTrackData[(sprite + 2)] & 0xFFFF0000) >> 16);
    // The image slot comes from the high half of the indirect entry, as in loadSprite and
    // releaseSprite.
    drawClippedImage((short)((this.cameraTrackData[(imageEntry + 0)] & 0xFFFF0000) >> 16), drawX, drawY, left, top, width, height, false);
  }

  // Decrements the image's reference count and frees it when it reaches zero
  public final void releaseSprite(int sprite)
  {
    // The table packs two signed 16-bit halves per int. The word at sprite+2 holds, in its high
    // half, the index of an image entry in this same table. That entry's high half is the image
    // slot and its low half is the reference count. For example, 0x00070002 means slot 7 with two
    // users; one release leaves 0x00070001.
    short imageEntry = (short)((this.cameraTrackData[(sprite + 2)] & 0xFFFF0000) >> 16);
    int refCount = (short)((this.cameraTrackData[(imageEntry + 0)] & 0xFFFF) >> 0) - 1;
    short imageIndex = (short)((this.cameraTrackData[(imageEntry + 0)] & 0xFFFF0000) >> 16);
    if (refCount == 0)
    {
      checkAssert(this.images[imageIndex] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1518);
      this.images[imageIndex] = null;
    }
    // Releasing an image that is not loaded keeps the count at zero instead of storing -1 in the
    // low half.
    if (refCount < 0)
      refCount = 0;
    // The mask -65536 is 0xFFFF0000. It keeps the image slot and clears the old count before the
    // new one is ORed in.
    this.cameraTrackData[(imageEntry + 0)] &= -65536;
    this.cameraTrackData[(imageEntry + 0)] |= refCount << 0;
  }

  // Loads the image on first use and increments its reference count
  public final void loadSprite(int sprite, boolean withAlternate)
  {
    // Uses the same packed layout as releaseSprite. The resource id that builds the file name is
    // the low half of the word after the image entry.
    int imageEntry = (short)((this.cameraTrackData[(sprite + 2)] & 0xFFFF0000) >> 16);
    short refCount = (short)((this.cameraTrackData[(imageEntry + 0)] & 0xFFFF) >> 0);
    short imageIndex = (short)((this.cameraTrackData[(imageEntry + 0)] & 0xFFFF0000) >> 16);
    short resourceId = (short)((this.cameraTrackData[(imageEntry + 0 + 1)] & 0xFFFF) >> 0);
    int newCount = refCount + 1;
    checkAssert(refCount >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1318);
    // Only the first user loads the file. Later calls just bump the count, so every load must be
    // paired with one releaseSprite.
    if (0 == refCount)
    {
      String path = new StringBuffer().append("/").append(Integer.toString(resourceId)).append(".png").toString();
      // If createImage throws, the count is not written back. The next call then still sees zero
      // and retries the load. The IOException goes on unchecked, as in loadAsset.
      try
      {
        this.images[imageIndex] = Image.createImage(path);
        if (withAlternate)
          this.images2[imageIndex] = Image.createImage(new StringBuffer().append("/f/").append(Integer.toString(resourceId)).append(".png").toString());
      }
      catch (IOException e)
      {
        throw Vehicle.rethrow(e);
      }
    }
    // Stores the count only after the images exist, with the image slot kept in the high half.
    this.cameraTrackData[(imageEntry + 0)] &= -65536;
    this.cameraTrackData[(imageEntry + 0)] |= newCount << 0;
  }
}
