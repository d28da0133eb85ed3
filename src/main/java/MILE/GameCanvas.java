/*
 * Runs the game loop on its own thread and offers static services to the game code: drawing
 * through the current Graphics with a camera offset, camera following inside world bounds, key
 * tracking, simple sound control, image and resource loading, and a pseudo-random generator. run()
 * calls GameMain.init once per restart. Then, each time a frame is due, it updates the key arrays,
 * repaints synchronously so that paint hands the Graphics to GameMain.paint, and services the
 * queued sound. Key events write keyState, and updateKeys turns it into keyCurr, keyPrev and the
 * one-frame keyPressed edges. Nearly all state is in static fields, so the draw helpers write to
 * whatever Graphics the latest paint call stored.
 */
package MILE;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that is also the Runnable for its own loop thread; each instance owns the GameMain
 * created in its constructor, while the camera, key and sound state is static and shared.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Each call creates and starts a new thread running run(); the stored reference is what run()
   * checks to keep going.
   */
  public final void startLoop() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * The thread is not interrupted, so the frame in progress finishes and run() returns at its next
   * check of the field.
   */
  public final void stopLoop() {
    this.thread = null;
  }

  /**
   * The platform calls this when the canvas becomes visible; it is forwarded only once a game
   * exists.
   */
  public final void showNotify() {
    if (this.game != null) {
      this.game.resume();
    }
  }

  public final void hideNotify() {
    if (this.game != null) {
      this.game.pause();
      // Keys held at the moment the canvas is hidden read as released when it returns, instead of
      // staying down until a release event arrives.
      GameCanvas.clearKeys();
    }
  }

  public final void run() {
    // Time of the last frame, kept outside both loops so it survives restarts; starting at 0 makes
    // the first frame run at once.
    long millis = 0;
    do {
      while (GameCanvas.exitFlag == 0) {
        setFullScreenMode(true);
        sizeChanged(GameCanvas.screenWidth, GameCanvas.screenHeight);
        System.out.println("SCREENRESX: " + GameCanvas.screenWidth + " SCREENRESY: " + GameCanvas.screenHeight);
        // Setting restartFlag to nonzero ends the inner loop and re-runs init. A nonzero exitFlag
        // leaves both loops and exits the app.
        this.game.init(this);
        // Reset after init, so a restart requested during init itself is discarded.
        GameCanvas.restartFlag = 0;
        while (GameCanvas.restartFlag == 0) {
          // stopLoop clears thread, and the loop then ends without exiting the app.
          if (this.thread == null) {
            return;
          }
          long now = System.currentTimeMillis();
          if (isShown()) {
            // With fps 16 the limit is 1000 / 16 = 62 ms in integer math, so a frame runs only
            // once 63 ms or more have passed, just under 16 frames a second. fps must not be zero.
            // Between frames, and while the canvas is not shown, the loop keeps polling without
            // sleeping.
            if (now - millis > 1000 / this.fps) {
              // Keys are updated before repainting so paint sees this frame's keyPressed edges;
              // serviceRepaints blocks until paint has finished, so sound and frameCount follow
              // the drawing.
              updateKeys();
              millis = now;
              repaint();
              serviceRepaints();
              Thread.yield();
              updateSound();
              GameCanvas.frameCount++;
            }
          }
        }
      }
      // Reached only once exitFlag is nonzero; the break ends the do/while after this single pass.
      MILEENTRY.exitApp();
      break;
    }
    while (true);
  }

  public final void paint(Graphics graphics) {
    // The static draw helpers below use this reference, so it must be set before game.paint draws
    // anything.
    GameCanvas.graphics = graphics;
    this.game.paint(this);
  }

  /**
   * A linear congruential step in 32-bit int arithmetic. The seed wraps and can turn negative, and
   * the division truncates toward zero, so results lie between -32767 and 32767 and callers taking
   * a remainder can get negative values.
   */
  static final int nextRandom() {
    GameCanvas.randomSeed = GameCanvas.randomSeed * 1103515245 + 12345;
    return GameCanvas.randomSeed / 65536 % 32768;
  }

  /**
   * For Integer.MIN_VALUE the negation overflows and the same negative value is returned.
   */
  static final int abs(int value) {
    return value < 0 ? -value : value;
  }

  static final void centerView() {
    GameCanvas.viewWidth = GameCanvas.screenWidth;
    GameCanvas.viewHeight = GameCanvas.screenHeight;
    // Because the view was just made equal to the screen, both offsets come out as 0; for example
    // (176 - 176) >> 1 = 0.
    GameCanvas.offsetX = GameCanvas.screenWidth - GameCanvas.viewWidth >> 1;
    GameCanvas.offsetY = GameCanvas.screenHeight - GameCanvas.viewHeight >> 1;
  }

  /**
   * Sets the world bounds that followTarget clamps against; the camera's largest position is maxX
   * - viewWidth, not maxX.
   */
  static final void setBounds(int left, int top, int right, int bottom) {
    GameCanvas.minX = left;
    GameCanvas.minY = top;
    GameCanvas.maxX = right;
    GameCanvas.maxY = bottom;
  }

  /**
   * Mode 1 snaps the camera so the target is centered. Mode 2 steps 16 px horizontally or 12 px
   * vertically when the target is more than 8 px from center. Any other mode moves halfway each
   * call; for example, camera 0 and desired 100 give 50, then 75.
   */
  static final void followTarget(int centerX, int centerY, int followMode) {
    int desiredX = 0;
    int desiredY = 0;
    if (followMode == 1) {
      desiredX = centerX - (GameCanvas.viewWidth >> 1);
      GameCanvas.cameraX = desiredX;
    } else if (followMode == 2) {
      if (abs(centerX - (GameCanvas.viewWidth >> 1) - GameCanvas.cameraX) > 8) {
        if (centerX - (GameCanvas.viewWidth >> 1) > GameCanvas.cameraX) {
          GameCanvas.cameraX += 16;
        } else {
          GameCanvas.cameraX -= 16;
        }
      }
    } else {
      desiredX = centerX - (GameCanvas.viewWidth >> 1);
      // Addition binds tighter than the shift, so this is (cameraX + desiredX) >> 1; the
      // arithmetic shift rounds negative sums down.
      GameCanvas.cameraX = GameCanvas.cameraX + desiredX >> 1;
    }
    if (GameCanvas.shakeTime > 0) {
      // nextRandom() % 3 - 2 lies between -4 and 0, so subtracting it moves the camera 0 to 4 px
      // right before clamping.
      GameCanvas.cameraX -= nextRandom() % 3 - 2;
    }
    // The max clamp comes before the min clamp, so when the world is narrower than the view, minX
    // wins; for example, minX 0, maxX 100 and view 176 first give -76, then 0.
    if (GameCanvas.cameraX > GameCanvas.maxX - GameCanvas.viewWidth) {
      GameCanvas.cameraX = GameCanvas.maxX - GameCanvas.viewWidth;
    }
    if (GameCanvas.cameraX < GameCanvas.minX) {
      GameCanvas.cameraX = GameCanvas.minX;
    }
    if (followMode == 1) {
      desiredY = centerY - (GameCanvas.viewHeight >> 1);
      GameCanvas.cameraY = desiredY;
    } else if (followMode == 2) {
      if (abs(centerY - (GameCanvas.viewHeight >> 1) - GameCanvas.cameraY) > 8) {
        if (centerY - (GameCanvas.viewHeight >> 1) > GameCanvas.cameraY) {
          GameCanvas.cameraY += 12;
        } else {
          GameCanvas.cameraY -= 12;
        }
      }
    } else {
      desiredY = centerY - (GameCanvas.viewHeight >> 1);
      GameCanvas.cameraY = GameCanvas.cameraY + desiredY >> 1;
    }
    if (GameCanvas.shakeTime > 0) {
      // nextRandom() % 4 - 3 lies between -6 and 0, so the vertical jitter is 0 to 6 px down.
      GameCanvas.cameraY -= nextRandom() % 4 - 3;
    }
    if (GameCanvas.cameraY > GameCanvas.maxY - GameCanvas.viewHeight) {
      GameCanvas.cameraY = GameCanvas.maxY - GameCanvas.viewHeight;
    }
    if (GameCanvas.cameraY < GameCanvas.minY) {
      GameCanvas.cameraY = GameCanvas.minY;
    }
    if (GameCanvas.shakeTime > 0) {
      // Decremented once per call, so shakeTime counts followTarget calls rather than time.
      --GameCanvas.shakeTime;
    }
  }

  /**
   * Delegates to the two-argument form.
   */
  public static final Sprite loadImage(Sprite currentImage, String imageFile, int loadMode) {
    return GameCanvas.loadImage(currentImage, imageFile);
  }

  /**
   * A non-null currentImage is returned unchanged. A caller that passes its own field therefore
   * loads each image once, and after a failed load the field is still null, so the next call tries
   * again.
   */
  public static final Sprite loadImage(Sprite currentImage, String imageFile) {
    if (currentImage != null) {
      return currentImage;
    }
    if (!imageFile.endsWith(".png")) {
      // Names without the extension get ".png" appended, so "hero" and "hero.png" load the same
      // resource.
      imageFile = imageFile + ".png";
    }
    try {
      // The Sprite exists before createImage runs, so when createImage throws, its image stays
      // null and the check below returns null.
      currentImage = new Sprite();
      currentImage.image = Image.createImage(imageFile);
    } catch (Exception ignored) {
    }
    if (currentImage.image != null) {
      currentImage.width = currentImage.image.getWidth();
      currentImage.height = currentImage.image.getHeight();
      // Running estimate of image memory at two bytes per pixel; a 16x16 image adds 512.
      GameCanvas.imageBytes += currentImage.width * currentImage.height * 2;

      return currentImage;
    } else {
      return null;
    }
  }

  static final void drawSprite(Sprite sprite, int x, int y, int sourceWidth, int sourceHeight, int sourceX, int sourceY, int transformType) {
    // World to screen: offset + world - camera. For example, offset 0, x 200 and cameraX 150 draw
    // at 50. The result also stays in drawX and drawY after the call.
    GameCanvas.drawX = GameCanvas.offsetX + x - GameCanvas.cameraX;
    GameCanvas.drawY = GameCanvas.offsetY + y - GameCanvas.cameraY;
    GameCanvas.drawRegion(sprite, GameCanvas.drawX, GameCanvas.drawY, sourceWidth, sourceHeight, sourceX, sourceY, transformType);
  }

  /**
   * Draws a sourceX, sourceY, width by height region of the sprite with its top-left at destX,
   * destY. Null sprites or images are skipped without drawing.
   */
  public static final void drawRegion(Sprite sprite, int destX, int destY, int width, int height, int sourceX, int sourceY, int transformType) {
    int transform = 0;
    int clipW = 0;
    int clipH = 0;
    if (sprite == null) {
      return;
    }
    if (sprite.image == null) {
      return;
    }
    // Bit 0 maps to the MIDP mirror transform. Bit 1 maps to mirror-rotate-180, a vertical flip.
    // Both together give TRANS_ROT180.
    if ((transformType & 1) == 1) {
      transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
    }
    if ((transformType & 2) == 2) {
      transform = (javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 | transform);
    }
    // the region is drawn if it overlaps the screen, also when it is larger than the screen
    if (destX >= GameCanvas.screenWidth || destX + width < 0 || destY >= GameCanvas.screenHeight || destY + height < 0) {
      return;
    }
    // Regions reaching past the image are skipped, because Graphics.drawRegion throws
    // IllegalArgumentException for a source area outside the image.
    if ((sourceX + width) > sprite.width) {
      return;
    }
    if ((sourceY + height) > sprite.height) {
      return;
    }
    // Negative sizes are raised to 0 before reaching drawRegion.
    clipW = width;
    clipH = height;
    if (clipW < 0) {
      clipW = 0;
    }
    if (clipH < 0) {
      clipH = 0;
    }
    // The clip is not reset here, so the clip already on the Graphics applies; the shape helpers
    // below reset it to the full screen.
    GameCanvas.graphics.drawRegion(
        sprite.image,
        sourceX, sourceY, clipW, clipH, transform, destX, destY, Graphics.TOP | Graphics.LEFT
    );
  }

  /**
   * Draws the whole image with its top-left corner at drawX, drawY in screen coordinates, without
   * the camera offset.
   */
  public static final void drawImage(Sprite image, int drawX, int drawY) {
    if (image == null) {
      return;
    }
    if (image.image == null) {
      return;
    }
    // the image is drawn if it overlaps the screen, also when it is larger than the screen
    if (drawX >= GameCanvas.screenWidth || drawX + image.width < 0 || drawY >= GameCanvas.screenHeight || drawY + image.height < 0) {
      return;
    }
    GameCanvas.graphics.drawImage(image.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
  }

  public static final void fillRect(int fillX, int fillY, int fillWidth, int fillHeight, int color) {
    // Resetting the clip to the full screen keeps an earlier clip from cutting this shape. The
    // color is a 0xRRGGBB value.
    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
  }

  public static final void drawLine(int startX, int startY, int endX, int endY, int color) {
    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.drawLine(startX, startY, endX, endY);
  }

  public static final void drawRect(int rectX, int rectY, int rectWidth, int rectHeight, int color) {
    GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.graphics.setColor(color);
    GameCanvas.graphics.drawRect(rectX, rectY, rectWidth, rectHeight);
  }

  /**
   * Only requests a repaint and returns; unlike the loop, it does not wait for paint to finish.
   */
  public final void refresh() {
    repaint();
  }

  /**
   * A previous Sound is unloaded first; a new Sound is created and loaded on each call, and the
   * caller must keep the returned reference.
   */
  static final Sound loadSound(Sound sound, String soundFile) {
    if (sound != null) {
      sound.unload();
    }
    sound = new Sound();
    sound.fileName = soundFile;
    sound.load();
    return sound;
  }

  /**
   * Queues the sound for updateSound to play on the next frame; while soundOn is false the call
   * changes nothing.
   */
  static final void setSound(Sound sound, int soundId) {
    if (GameCanvas.soundOn) {
      GameCanvas.currentSound = sound;
    }
  }

  /**
   * Traced: on frame N a queued sound starts, soundPlaying becomes true and the timer is reset to
   * 0. On frame N+1 the timer becomes 1, which is greater than 0, so the sound is stopped and the
   * queue is cleared, about one frame interval after it started.
   */
  final void updateSound() {
    if (!GameCanvas.soundPlaying) {
      if (GameCanvas.currentSound != null) {
        GameCanvas.currentSound.play(1, 255);
        GameCanvas.soundPlaying = true;
        System.out.println("Player sound" + GameCanvas.currentSound);
      }
      GameCanvas.soundTimer = 0;
      return;
    }
    ++GameCanvas.soundTimer;
    if (GameCanvas.soundTimer > 0) {
      GameCanvas.soundPlaying = false;
      GameCanvas.currentSound.stop();
      GameCanvas.currentSound = null;
    }
  }

  /**
   * Plays directly and bypasses the currentSound queue, so updateSound never stops these sounds.
   * It is gated by soundOn, while stopSound is gated by sfxOn.
   */
  static final void playSound(Sound tune) {
    if (!GameCanvas.soundOn) {
      System.out.println("PlayTune: SoundOn is false");
      return;
    }

    if (tune == null) {
      System.out.println("PlayTune: Sound is null");
      return;
    }

    tune.play(-1, 255);
  }

  static final void stopSound(Sound sound) {
    if (!GameCanvas.sfxOn) {
      return;
    }
    if (sound == null) {
      return;
    }
    sound.stop();
  }

  /**
   * Runs once per frame: keyPrev takes last frame's keyCurr, keyCurr takes the current raw
   * keyState, and the derived slots 18 to 30 are rebuilt in both arrays from their source slots.
   */
  final void updateKeys() {
    for (int i = 0; i < 31; ++i) {
      GameCanvas.keyPrev[i] = GameCanvas.keyCurr[i];
    }
    // slots 18 to 30 combine direction, number and soft keys
    GameCanvas.keyPrev[19] = GameCanvas.keyCurr[0] | GameCanvas.keyCurr[5];
    GameCanvas.keyPrev[20] = GameCanvas.keyCurr[1] | GameCanvas.keyCurr[11];
    GameCanvas.keyPrev[21] = GameCanvas.keyCurr[2] | GameCanvas.keyCurr[7];
    GameCanvas.keyPrev[22] = GameCanvas.keyCurr[3] | GameCanvas.keyCurr[9];
    GameCanvas.keyPrev[23] = GameCanvas.keyCurr[8] | GameCanvas.keyCurr[18] | GameCanvas.keyCurr[16];
    GameCanvas.keyPrev[18] = GameCanvas.keyCurr[8] | GameCanvas.keyCurr[18];
    GameCanvas.keyPrev[25] = GameCanvas.keyCurr[11];
    GameCanvas.keyPrev[26] = GameCanvas.keyCurr[14];
    GameCanvas.keyPrev[24] = GameCanvas.keyCurr[13];
    GameCanvas.keyPrev[27] = GameCanvas.keyCurr[4];
    GameCanvas.keyPrev[28] = GameCanvas.keyCurr[6];
    GameCanvas.keyPrev[29] = GameCanvas.keyCurr[10];
    GameCanvas.keyPrev[30] = GameCanvas.keyCurr[12];
    for (int i = 0; i < 31; ++i) {
      GameCanvas.keyCurr[i] = GameCanvas.keyState[i];
    }
    // Slot 19 is set when raw slot 0 or 5 is down, and the other combined slots work the same way.
    // Slot 18 is overwritten with 8 or 18, so its raw value is only read from keyState.
    GameCanvas.keyCurr[19] = GameCanvas.keyState[0] | GameCanvas.keyState[5];
    GameCanvas.keyCurr[20] = GameCanvas.keyState[1] | GameCanvas.keyState[11];
    GameCanvas.keyCurr[21] = GameCanvas.keyState[2] | GameCanvas.keyState[7];
    GameCanvas.keyCurr[22] = GameCanvas.keyState[3] | GameCanvas.keyState[9];
    GameCanvas.keyCurr[23] = GameCanvas.keyState[8] | GameCanvas.keyState[18] | GameCanvas.keyState[16];
    GameCanvas.keyCurr[18] = GameCanvas.keyState[8] | GameCanvas.keyState[18];
    GameCanvas.keyCurr[25] = GameCanvas.keyState[11];
    GameCanvas.keyCurr[26] = GameCanvas.keyState[14];
    GameCanvas.keyCurr[24] = GameCanvas.keyState[13];
    GameCanvas.keyCurr[27] = GameCanvas.keyState[4];
    GameCanvas.keyCurr[28] = GameCanvas.keyState[6];
    GameCanvas.keyCurr[29] = GameCanvas.keyState[10];
    GameCanvas.keyCurr[30] = GameCanvas.keyState[12];
    // A slot reads 1 only on the frame it goes from up to down; a key held for three frames gives
    // 1, 0, 0.
    for (int i = 0; i < 31; ++i) {
      if (GameCanvas.keyCurr[i] != 0 && GameCanvas.keyPrev[i] == 0) {
        GameCanvas.keyPressed[i] = 1;
      } else {
        GameCanvas.keyPressed[i] = 0;
      }
    }
  }

  /**
   * Clears raw slots 0 to 23 but not keyCurr or keyPrev, so derived values and edges settle on the
   * next updateKeys.
   */
  public static final void clearKeys() {
    GameCanvas.keyState[0] = 0;
    GameCanvas.keyState[1] = 0;
    GameCanvas.keyState[2] = 0;
    GameCanvas.keyState[3] = 0;
    GameCanvas.keyState[18] = 0;
    GameCanvas.keyState[16] = 0;
    GameCanvas.keyState[17] = 0;
    GameCanvas.keyState[4] = 0;
    GameCanvas.keyState[5] = 0;
    GameCanvas.keyState[6] = 0;
    GameCanvas.keyState[7] = 0;
    GameCanvas.keyState[8] = 0;
    GameCanvas.keyState[9] = 0;
    GameCanvas.keyState[10] = 0;
    GameCanvas.keyState[11] = 0;
    GameCanvas.keyState[12] = 0;
    GameCanvas.keyState[13] = 0;
    GameCanvas.keyState[14] = 0;
    GameCanvas.keyState[15] = 0;
    GameCanvas.keyState[19] = 0;
    GameCanvas.keyState[20] = 0;
    GameCanvas.keyState[21] = 0;
    GameCanvas.keyState[22] = 0;
    GameCanvas.keyState[23] = 0;
  }

  /**
   * The negative codes are device key codes for directions, select and soft keys.
   */
  protected final void keyPressed(int keyCode) {
    // Each code sets exactly one raw slot. The two codes -7 and -8 share slot 17, which updateKeys
    // copies but folds into no combined slot.
    switch (keyCode) {
      case -6:
        GameCanvas.keyState[16] = 1;
        return;
      case -7:
      case -8:
        GameCanvas.keyState[17] = 1;
        return;
      case -5:
        GameCanvas.keyState[18] = 1;
        return;
      case -3:
        GameCanvas.keyState[2] = 1;
        return;
      case -2:
        GameCanvas.keyState[1] = 1;
        return;
      case -1:
        GameCanvas.keyState[0] = 1;
        return;
      case -4:
        GameCanvas.keyState[3] = 1;
        return;
      case KEY_NUM0:
        GameCanvas.keyState[13] = 1;
        return;
      case KEY_NUM1:
        GameCanvas.keyState[4] = 1;
        return;
      case KEY_NUM2:
        GameCanvas.keyState[5] = 1;
        return;
      case KEY_NUM3:
        GameCanvas.keyState[6] = 1;
        return;
      case KEY_NUM4:
        GameCanvas.keyState[7] = 1;
        return;
      case KEY_NUM5:
        GameCanvas.keyState[8] = 1;
        return;
      case KEY_NUM6:
        GameCanvas.keyState[9] = 1;
        return;
      case KEY_NUM7:
        GameCanvas.keyState[10] = 1;
        return;
      case KEY_NUM8:
        GameCanvas.keyState[11] = 1;
        return;
      case KEY_NUM9:
        GameCanvas.keyState[12] = 1;
        return;
      case KEY_STAR:
        GameCanvas.keyState[14] = 1;
        return;
      case KEY_POUND:
        GameCanvas.keyState[15] = 1;
        break;
      default:
        break;
    }
  }

  protected final void keyReleased(int keyCode) {
    // Mirrors keyPressed slot for slot, so each slot returns to 0 on the release of the key that
    // set it.
    switch (keyCode) {
      case -5:
        GameCanvas.keyState[18] = 0;
        return;
      case -6:
        GameCanvas.keyState[16] = 0;
        return;
      case -4:
        GameCanvas.keyState[3] = 0;
        return;
      case -3:
        GameCanvas.keyState[2] = 0;
        return;
      case -2:
        GameCanvas.keyState[1] = 0;
        return;
      case -1:
        GameCanvas.keyState[0] = 0;
        return;
      case -7:
      case -8:
        GameCanvas.keyState[17] = 0;
        return;
      case KEY_NUM9:
        GameCanvas.keyState[12] = 0;
        return;
      case KEY_NUM8:
        GameCanvas.keyState[11] = 0;
        return;
      case KEY_NUM7:
        GameCanvas.keyState[10] = 0;
        return;
      case KEY_NUM6:
        GameCanvas.keyState[9] = 0;
        return;
      case KEY_NUM5:
        GameCanvas.keyState[8] = 0;
        return;
      case KEY_NUM4:
        GameCanvas.keyState[7] = 0;
        return;
      case KEY_NUM3:
        GameCanvas.keyState[6] = 0;
        return;
      case KEY_NUM2:
        GameCanvas.keyState[5] = 0;
        return;
      case KEY_NUM1:
        GameCanvas.keyState[4] = 0;
        return;
      case KEY_NUM0:
        GameCanvas.keyState[13] = 0;
        return;
      case KEY_POUND:
        GameCanvas.keyState[15] = 0;
        break;
      case KEY_STAR:
        GameCanvas.keyState[14] = 0;
        return;
      default:
        break;
    }
  }

  /**
   * Resolved through Object's class; per Class.getResourceAsStream, a name without a leading '/'
   * is looked up relative to the java.lang package.
   */
  static final InputStream openResource(String fileName) {
    return Object.class.getResourceAsStream(fileName);
  }

  /**
   * Fills buffer from the start and returns the number of bytes read: 0 for a missing resource,
   * the file length if it fits, otherwise buffer.length. For example, a 5000-byte file into a
   * 4096-byte buffer returns 4096.
   */
  static final int readResource(String fileName, byte[] buffer) {
    int count = 0;
    int total = 0;
    try {
      InputStream stream = GameCanvas.openResource(fileName);
      if (stream == null) {
        return 0;
      }
      DataInputStream dataStream = new DataInputStream(stream);
      do {
        // A single read may return fewer bytes than asked for, so the loop repeats until end of
        // stream or a full buffer.
        count = dataStream.read(buffer, total, buffer.length - total);
        if (count != -1) {
          total += count;
        }
      } while (count != -1 && total < buffer.length);
      dataStream.close();
      return total;
    } catch (Exception ignored) {
      // On an I/O error the bytes already read stay in buffer and their count is returned.
      return total;
    }
  }

  static Graphics graphics;
  static int imageBytes;
  static boolean soundOn;
  static boolean sfxOn;
  static boolean soundPlaying;
  static Sound currentSound;
  static int soundTimer;
  /**
   * Raw per-slot key state written by the key event handlers; 31 slots, of which 19 to 30 are only
   * filled by updateKeys.
   */
  static int[] keyState;
  static int[] keyPrev;
  static int[] keyCurr;
  /**
   * One-frame press edges computed by updateKeys from keyCurr and keyPrev.
   */
  static int[] keyPressed;
  /**
   * Volatile so that a null set by stopLoop from another thread is seen by the loop.
   */
  private volatile Thread thread;
  GameMain game;
  static int exitFlag;
  static int restartFlag;
  static int randomSeed;
  static int screenWidth;
  static int screenHeight;

  static {
    GameCanvas.keyState = new int[31];
    GameCanvas.keyPrev = new int[31];
    GameCanvas.keyCurr = new int[31];
    GameCanvas.keyPressed = new int[31];
    GameCanvas.exitFlag = 0;
    GameCanvas.restartFlag = 0;
    // A fixed seed, so nextRandom gives the same sequence on every launch.
    GameCanvas.randomSeed = 564356;
    GameCanvas.screenWidth = 176;
    GameCanvas.screenHeight = 220;
    GameCanvas.offsetX = 0;
    GameCanvas.offsetY = 0;
    GameCanvas.maxX = 0;
    GameCanvas.minX = 0;
    GameCanvas.viewWidth = 176;
    GameCanvas.maxY = 0;
    GameCanvas.minY = 0;
    // Differs from screenHeight until centerView copies the screen size into the view.
    GameCanvas.viewHeight = 176;
    GameCanvas.cameraX = 0;
    GameCanvas.cameraY = 0;
    GameCanvas.shakeTime = 0;
    GameCanvas.imageBytes = 0;
    GameCanvas.drawX = 0;
    GameCanvas.drawY = 0;
    GameCanvas.currentSound = null;
    GameCanvas.soundPlaying = false;
    GameCanvas.soundTimer = 0;
    GameCanvas.soundOn = true;
    GameCanvas.sfxOn = true;
  }

  /**
   * Target frames per second, used as a divisor in run().
   */
  int fps = 16;
  /**
   * Incremented once per frame that the loop actually draws.
   */
  static int frameCount;
  static int offsetX;
  static int offsetY;
  static int maxX;
  static int minX;
  static int viewWidth;
  static int maxY;
  static int minY;
  static int viewHeight;
  static int cameraX;
  static int cameraY;
  static int shakeTime;
  /**
   * Screen position computed by the last drawSprite call.
   */
  static int drawX;
  static int drawY;

  /**
   * The loop later calls init and paint on this GameMain.
   */
  public GameCanvas() {
    this.game = new GameMain();
  }
}
