/*
 * Draws the single shared status bar: a background badge, an optional avatar and new-message icon,
 * a centred name or status line, a two-frame activity animation and a bottom line. setAccount
 * loads the account's protocol images and runs recalculateLayout, which sizes the bar from the
 * font and first frame and does nothing until frames exist. paint relies on setAvatar having
 * created the badge painter and on an account being set. It shows overrideText in place of text
 * whenever overrideText is non-null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar {
   private static StatusBar instance;
   private int scrollOffset;
   private String text;
   public String subtitle;
   private String overrideText;
   private int textY;
   public int top;
   private int iconX;
   private Font textFont;
   private int fillColor;
   private int defaultColor;
   private int lineColor;
   private int lineThickness;
   private Vector frames;
   private int frameIndex;
   private int frameTicks;
   private boolean animate;
   private int iconWidth;
   private int iconY;
   private int maxTextWidth;
   public int barHeight;
   private int textColor;
   private Image offlineIcon;
   private Image avatarImage;
   private Account account;
   private int barWidth;
   private CellPainter badge;
   /**
    * The bar width from the first layout; later layouts never change it.
    */
   private int initialWidth;
   private Image newImIcon;
   public boolean hasNewIm;
   public int extraWidth;

   static {
      instance = null;
   }

   private StatusBar() {
      this.top = 0;
      this.iconX = 0;
      this.fillColor = 16777215;
      this.defaultColor = 0;
      this.lineColor = 0;
      this.lineThickness = 1;
      this.frameIndex = 0;
      this.frameTicks = 0;
      this.animate = true;
      this.iconWidth = 0;
      this.iconY = 0;
      this.textY = 0;
      this.maxTextWidth = 0;
      this.barHeight = 0;
      this.barWidth = 0;
      this.newImIcon = null;
      this.hasNewIm = false;
      this.scrollOffset = 0;
      this.frames = new Vector(2);
      this.avatarImage = null;
      this.loadColors();
      this.extraWidth = AppController.getResources().getInt(153, 10);
   }

   public final void setAvatar(Image avatar) {
      this.avatarImage = avatar;
      // The badge painter is created only here, so paint needs this called first; it is rebuilt on
      // every call.
      this.badge = new CellPainter(GameManager.resources.getColor("SBLC"), GameManager.resources.getColor("SBDC"), 0, false, false);
      int avatarHeight = 0;
      if(this.avatarImage != null) {
         avatarHeight = this.avatarImage.getHeight();
      }

      // Centres the avatar vertically; with no avatar the offset is half the bar height.
      this.iconY = this.top + (this.barHeight - avatarHeight) / 2;
   }

   public final void setAccount(Account account) {
      this.account = account;
      ResourceStore resources = AppController.getResources();
      // Images come from a folder named after the account's protocol; frame 0 is nw_activity2 and
      // frame 1 is nw_activity1.
      String basePath = "/" + account.protocol;
      this.frames.removeAllElements();
      this.frames.addElement(resources.loadImage(basePath + "/nw_activity2"));
      this.frames.addElement(resources.loadImage(basePath + "/nw_activity1"));
      this.overrideText = this.account.statusText;
      // Layout runs only once the frames exist, since it measures frame 0.
      this.recalculateLayout();
      this.newImIcon = resources.loadImage(basePath + "/status_newim");
      this.hasNewIm = false;
   }

   public final void resetScroll() {
      this.scrollOffset = 0;
   }

   public final void recalculateLayout() {
      if(!this.frames.isEmpty()) {
         this.iconWidth = ((Image)this.frames.elementAt(0)).getWidth();
         this.barWidth = CommandSet.getWidth();
         AppController controller;
         // In the right-hand layout, the bar is shortened from the screen width by extraWidth.
         if((controller = AppController.getInstance()).viewMode == controller.LAYOUT_RIGHT) {
            this.barWidth = CommandSet.screenWidth - this.extraWidth;
         }

         this.iconX = this.barWidth - this.iconWidth;
         this.textFont = CommandSet.defaultFont;
         int fontHeight = this.textFont.getHeight();
         int frameHeight = ((Image)this.frames.elementAt(0)).getHeight();
         // Bar height is the taller of font and frame, plus 4. Example: font 15 and frame 12 give
         // 19.
         this.barHeight = fontHeight > frameHeight?fontHeight:frameHeight;
         this.barHeight += 4;
         int avatarHeight = 0;
         if(this.avatarImage != null) {
            avatarHeight = this.avatarImage.getHeight();
         }

         this.iconY = this.top + (this.barHeight - avatarHeight) / 2;
         // Example at top 0, bar 19, font 15: textY = 2, with 2 pixels above and 2 below, so no
         // shift.
         this.textY = this.top + (this.barHeight - fontHeight) / 2;
         int spaceAbove = this.textY - this.top;
         int spaceBelow = this.barHeight - (this.textY + fontHeight);
         if(spaceAbove < spaceBelow) {
            this.textY += (spaceBelow - spaceAbove >> 1);
         }

         // Text may use the width up to the frame, less a 2-pixel margin on each side.
         this.maxTextWidth = this.iconX - 2 - 2;
         if(this.initialWidth == 0) {
            this.initialWidth = this.barWidth;
         }

      }
   }

   private void loadColors() {
      this.fillColor = GameManager.resources.getInt(115, 16);
      this.defaultColor = GameManager.resources.getInt(118, 16);
      this.textColor = this.defaultColor;
      GameManager.resources.getInt(116, 16);
      GameManager.resources.getInt(117, 16);
   }

   /**
    * Created on the first call; every later call returns that same object.
    */
   public static StatusBar getInstance() {
      if(instance == null) {
         instance = new StatusBar();
      }

      return instance;
   }

   /**
    * iconY and textY are measured from top, so the layout is redone.
    */
   public final void setTop(int top) {
      this.top = top;
      this.recalculateLayout();
   }

   /**
    * The status text is shown only for the current account, but it is stored on any account once a
    * current account is set.
    */
   public final void setStatusText(String status, Account account) {
      if(account == this.account) {
         this.overrideText = status;
      }

      if(this.account != null) {
         account.statusText = status;
      }

   }

   /**
    * Names for other accounts are dropped rather than stored.
    */
   public final void setNameText(String name, Account account) {
      if(this.account == account) {
         this.text = name;
      }

   }

   public final void paint(Graphics graphics) {
      if(GameManager.loaded) {
         return;
      }

      graphics.setColor(16777215);
      graphics.fillRect(0, this.top, this.barWidth, this.barHeight);
      graphics.setColor(this.fillColor);
      // The badge spans from the left edge to barWidth - scrollOffset, since iconX + iconWidth
      // equals barWidth.
      this.badge.paint(0, this.top, this.iconX - this.scrollOffset + this.iconWidth, this.barHeight, graphics);
      graphics.setFont(CommandSet.defaultFont);
      int x = 2;
      // x tracks where the text area starts, moving right past the avatar and the new-message
      // icon, each with a 2-pixel gap.
      if(this.avatarImage != null) {
         graphics.drawImage(this.avatarImage, 2, this.iconY, 20);
         x = 2 + this.avatarImage.getWidth() + 2;
      }

      if(this.hasNewIm) {
         graphics.drawImage(this.newImIcon, x + 2 - this.scrollOffset, this.iconY, 20);
         x += this.newImIcon.getWidth() + 2;
      }

      if(TextUtils.isEmpty(this.text)) {
         this.text = "";
      }

      graphics.setColor(this.textColor);
      graphics.setFont(this.textFont);
      String label = this.overrideText == null?this.text:this.overrideText;
      // Text is centred (anchor 17, HCENTER|TOP) in the space left. Example: maxTextWidth 120, x
      // 2, no scroll gives available 118 and textX 2 + 59 + 2 = 63.
      int available = this.maxTextWidth - this.scrollOffset - x;
      int textX = x + available / 2 + 2;
      String shown;
      // A subtitle is added only when no status override is shown. For aim and icq accounts the
      // whole joined string is cut with '...'; for others, the name and ' - subtitle' each get
      // half the width.
      if(!TextUtils.isEmpty(this.subtitle) && this.overrideText == null) {
         if(this.account.hasProtocol("aim") || this.account.hasProtocol("icq")) {
            shown = label + " - " + this.subtitle;
            shown = TextUtils.truncateWithSuffix(this.textFont, shown, available, "...");
         } else {
            shown = TextUtils.truncate(label, this.textFont, available / 2);
            String suffix = " - " + this.subtitle;
            shown = shown + TextUtils.truncate(suffix, this.textFont, available / 2);
         }
      } else if(!this.account.hasProtocol("aim") && !this.account.hasProtocol("icq")) {
         shown = TextUtils.truncate(label, this.textFont, available);
      } else {
         shown = TextUtils.truncateWithSuffix(this.textFont, label, available, "...");
      }

      graphics.drawString(shown, textX, this.textY, 17);
      if(AppController.getInstance().showAvatars >= 1) {
         this.paintAnimation(graphics);
      }

      // The line colour is looked up at every paint, through a colour index found from the
      // account's icon index.
      int iconIndex = 1 + AppController.getInstance().indexOfAccount(this.account);
      int colorIndex = AppController.getResources().getInt(iconIndex, 10);
      this.lineColor = AppController.getResources().getInt(colorIndex + 19, 16);
      graphics.setColor(this.lineColor);
      graphics.drawLine(0, this.top + this.barHeight - this.lineThickness, this.barWidth, this.top + this.barHeight - this.lineThickness);
   }

   public final void startAnimation() {
      // startAnimation and resumeAnimation do the same thing.
      this.animate = true;
   }

   public final void stopAnimation() {
      this.animate = false;
   }

   public final void resumeAnimation() {
      this.animate = true;
   }

   public final void paintAnimation(Graphics graphics) {
      // While animation is stopped, the counters reset each paint, so the frame is always chosen as 0.
      if(!this.animate) {
         this.frameIndex = 1;
         this.frameTicks = 0;
      }

      byte nextFrame = 0;
      // frameTicks rises once per paint up to 4, then twice per paint. From a reset, paints 1-4
      // show frame 0 and paints 5-6 show frame 1, and the 7th shows frame 0 and resets the count,
      // so frame 1 appears in two paints out of seven.
      if(this.frameTicks++ > 3) {
         if(this.frameTicks++ <= 7) {
            nextFrame = 1;
         } else {
            this.frameTicks = 0;
         }
      }

      this.frameIndex = nextFrame;
      graphics.setColor(this.fillColor);
      if(this.frames.elementAt(this.frameIndex) != null) {
         // Anchor 24 is RIGHT|TOP, so the frame's right edge sits 2 pixels inside the bar, shifted
         // left by scrollOffset.
         graphics.drawImage((Image)this.frames.elementAt(this.frameIndex), this.barWidth - 2 - this.scrollOffset, this.iconY, 24);
      }

      graphics.setColor(this.lineColor);
      graphics.drawLine(0, this.top + this.barHeight - this.lineThickness, this.barWidth, this.top + this.barHeight - this.lineThickness);
   }

   /**
    * Drawn at the frame's spot but without scrollOffset, and only when an offline icon is present.
    */
   public final void paintOffline(Graphics graphics) {
      graphics.setColor(this.fillColor);
      if(this.offlineIcon != null) {
         graphics.drawImage(this.offlineIcon, this.barWidth - 2, this.iconY, 24);
      }

   }
}
