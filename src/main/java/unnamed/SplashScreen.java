/*
 * Drives the whole display from one full-screen canvas, created once through getInstance. Paint,
 * key and command events go to a message box when one is active, and otherwise to the BaseScreen
 * chosen with setScreen, whose onInit and onLayoutChanged are called as it is shown or replaced. A
 * background thread started by the constructor runs run. That loop ticks the current screen and
 * requests repaints at a pace set by the screen, the overlay menu, the banner animation, pausing
 * and key idleness. Once GameManager.loaded is set, paint and key presses and releases do nothing,
 * and the thread exits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single full-screen canvas. It forwards paint, keys and commands to the current BaseScreen and
 * runs its own repaint thread until GameManager.loaded is set.
 */
public final class SplashScreen extends Canvas implements CommandListener,
      Runnable {

   /**
    * Set by getInstance; refresh relies on it already existing.
    */
   private static SplashScreen instance;
   private Image bannerImage;
   private int animOffset = 0;

   private static BaseScreen currentScreen;
   private static boolean paused;
   public static boolean showAnimation = true;
   public ActionHandler fallbackHandler;
   public ActionCommand leftCommand;
   public ActionCommand rightCommand;

   static {
      paused = false;
   }

   /**
    * Records the full-screen size before anything lays out, and marks a key press so the idle
    * timer in run starts from construction.
    */
   private SplashScreen() {
      setFullScreenMode(true);
      BaseScreen.screenWidth = getWidth();
      BaseScreen.screenHeight = getHeight();
      CommandSet.setWidth(BaseScreen.screenWidth);
      CommandSet.setHeight(BaseScreen.screenHeight);
      setCommandListener(this);
      TextUtils.markPressTime();
      Thread idleThread = new Thread(this);
      idleThread.start();
   }

   public static SplashScreen getInstance() {
      if (instance == null) {
         instance = new SplashScreen();
      }
      return instance;
   }

   public final void paint(Graphics g) {
      if (GameManager.loaded) {
         return;
      }

      if (MessageBox.isActive()) {
         MessageBox.getInstance().paint(g, currentScreen);
         if (BaseScreen.overlayShown) {
            CommandMenu.getInstance().requestRedraw();
         }
         if (showAnimation) {
            drawBanner(g, BaseScreen.screenHeight);
         }
         return;
      }

      if (currentScreen != null) {
         currentScreen.paint(g);
      } else {
         try {
            g.drawImage(Image.createImage("/splashscrn.png"), getWidth()
                  / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         } catch (Exception e) {
         }
      }

      if (showAnimation) {
         drawBanner(g, BaseScreen.screenHeight);
      }
   }

   private void drawBanner(Graphics g, int screenHeight) {
      bannerImage = GameManager.resources.loadImage("/banim", false);
      // Subtraction binds tighter than the shift, so the frame is centred across the screen.
      int x = CommandSet.getWidth() - bannerImage.getHeight() >> 1;
      int y = screenHeight - 5 - bannerImage.getHeight();

      // The image is a strip of square frames, each as wide as the image is high. The clip shows
      // one frame, and the strip is shifted left by animOffset frames. On a 240-pixel-wide screen
      // with 32-pixel frames, x is 104; a 128-pixel strip holds 4 frames, so animOffset goes 0, 1,
      // 2, 3, 0.
      g.setClip(x, y, bannerImage.getHeight(), bannerImage.getHeight());
      g.drawImage(bannerImage, x - animOffset * bannerImage.getHeight(),
            y, Graphics.TOP | Graphics.LEFT);
      // Restores a full-screen clip for whatever is drawn next.
      g.setClip(0, 0, CommandSet.getWidth(), CommandSet.getHeight());
      animOffset = ++animOffset > bannerImage.getWidth()
            / bannerImage.getHeight() - 1 ? 0 : animOffset;
   }

   public static void setScreen(BaseScreen newScreen) {
      // Passing the current screen again triggers no callbacks. Otherwise the outgoing screen gets
      // onLayoutChanged before the incoming one gets onInit.
      if (newScreen != currentScreen) {
         if (currentScreen != null) {
            currentScreen.onLayoutChanged();
         }
         if (newScreen != null) {
            newScreen.onInit();
         }
      }
      currentScreen = newScreen;
   }

   public static BaseScreen getScreen() {
      return currentScreen;
   }

   public final void keyRepeated(int keyCode) {
      // Soft keys repeat into the screen only while its back command is active; other keys always
      // repeat.
      if (currentScreen != null
            && ((!BaseScreen.isRightSoftKey(keyCode) && !BaseScreen
                  .isLeftSoftKey(keyCode)) || currentScreen
                  .isBackCommandActive())) {
         currentScreen.onKeyInput(keyCode);
         repaint();
      }
   }

   public static BaseScreen getActiveScreen() {
      return currentScreen;
   }

   public final void keyPressed(int keyCode) {
      if (GameManager.loaded) {
         return;
      }

      if (MessageBox.isActive()) {
         MessageBox.getInstance().onKey(keyCode);
         TextUtils.clearMultiTap();
      } else if (currentScreen != null) {
         currentScreen.handleKey(keyCode);
      }
      // Each press resets the idle clock checked by isIdleTimeout.
      TextUtils.markPressTime();
      repaint();
   }

   public final void keyReleased(int keyCode) {
      if (GameManager.loaded) {
         return;
      }

      if (!MessageBox.isActive() && currentScreen != null) {
         currentScreen.onKeyReleased(keyCode);
      }
      TextUtils.markPressTime();
      repaint();
   }

   public final void showNotify() {
      if (currentScreen != null) {
         // While paused is set, run sleeps 2.5 seconds at a time until the canvas is shown again.
         paused = false;
         currentScreen.shown = true;
         currentScreen.onInit();
      }
   }

   public final void hideNotify() {
      if (currentScreen != null) {
         paused = true;
         currentScreen.onLayoutChanged();
      }
   }

   public final void commandAction(Command cmd, Displayable displayable) {
      if (displayable instanceof SplashScreen) {
         if (currentScreen != null) {
            // Maps the canvas's own soft commands onto the current screen's left and right
            // commands; commands from other displayables go to fallbackHandler.
            if (cmd == leftCommand) {
               currentScreen.actionHandler.onCommand(
                     currentScreen.leftCommand, currentScreen);
            } else if (cmd == rightCommand) {
               currentScreen.actionHandler.onCommand(
                     currentScreen.rightCommand, currentScreen);
            }
         }
      } else if (fallbackHandler != null) {
         fallbackHandler.onCommand(cmd, displayable);
      }

      TextUtils.markPressTime();
      repaint();
   }

   public final void run() {
      int sleepTime = 2500;
      while (!GameManager.loaded) {
         try {
            if (!paused) {
               if (showAnimation) {
                  repaint();
                  // While the banner animates, the loop repaints every 50 ms and does not tick the
                  // screen.
                  sleepTime = 50;
               } else if (isIdleTimeout()) {
                  sleepTime = 2500;
               } else {
                  if (isShown()) {
                     int delay;
                     if (BaseScreen.overlayShown) {
                        CommandMenu.getInstance().notifyPending();
                        delay = 200;
                     } else if (currentScreen != null
                           && (currentScreen.shown || currentScreen.needsRepaint)) {
                        currentScreen.tick();
                        // The screen's frameDelay, read after its tick, sets the pace.
                        delay = currentScreen.frameDelay;
                     } else {
                        delay = 50;
                     }
                     sleepTime = delay;
                  }

                  // Repainting here replaces the delay chosen above with 50 ms. When there is no
                  // enabled, shown screen, only message box mode 4 still repaints.
                  if (currentScreen == null || !currentScreen.enabled
                        || !isShown()) {
                     if (MessageBox.getInstance().mode == 4) {
                        repaint();
                        sleepTime = 50;
                     }
                  } else {
                     repaint();
                     sleepTime = 50;
                  }
               }
            } else {
               sleepTime = 2500;
            }
         } catch (Exception e) {
         }
         try {
            Thread.sleep(sleepTime);
         } catch (Exception e) {
         }
      }
   }

   public final void sizeChanged(int width, int height) {
      BaseScreen.screenWidth = width;
      CommandSet.setWidth(width);
      // Width always follows the new size, but height only grows, and only growth triggers
      // computeLayout.
      if (height > BaseScreen.screenHeight) {
         BaseScreen.screenHeight = height;
         CommandSet.setHeight(height);
         BaseScreen.computeLayout();
      }
      repaint();
   }

   public static final void refresh() {
      instance.repaint();
   }

   private static boolean isIdleTimeout() {
      // More than 90000 ms, that is 90 seconds, since the last key press or command.
      return System.currentTimeMillis() - TextUtils.getLastPressTime() > 90000L;
   }
}
