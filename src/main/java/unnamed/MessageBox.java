/*
 * Draws one modal message at a time over the current screen through a single shared instance:
 * wrapped text in a bordered box, a centred image, or a frame animation, with up to two soft-key
 * commands. Each show overload passes canShow, then setup, which resets the previous message and
 * lays out the text, then startTimer. startTimer brings the canvas forward and starts a thread
 * that fires the close command on the listener when the duration runs out. paint is driven from
 * outside with a Graphics and the background screen, and onKey maps soft keys to commands and
 * up/down to scrolling. listener must be set before a timeout or key press reaches it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox implements Runnable {
    private static MessageBox instance = null;
    private static ScreenManager screen;

    private Thread thread;

    /**
     * Static, so it tracks whether any message is up. startTimer sets it, reset and dismiss clear
     * it, and canShow reads it.
     */
    private static boolean active = false;
    private boolean paused;
    /**
     * Set when a message starts; the transition paint path redraws the background screen only
     * while it is set, then clears it.
     */
    public boolean shown;
    public boolean dirty;

    private Vector lines = new Vector();
    public Object payload;
    public int type = 0;

    private long durationMs = 0L;
    private long elapsedTicks = 0L;
    /**
     * Counts 300 ms ticks, so maxTicks is durationMs / 300, e.g. 4000 ms gives 13 ticks and
     * Integer.MAX_VALUE ms gives 7158278.
     */
    private long maxTicks = 0L;
    private Image image;

    /**
     * When true, paint draws the background screen instead of filling with colors[0]; setPaused
     * and dismiss copy paused into it.
     */
    private boolean transition = false;
    private ActionCommand leftCommand = CommandSet.acceptCommand;
    private ActionCommand rightCommand = CommandSet.declineCommand;

    private int textWidth = 0;
    private int textY = 0;
    private int boxX = 0;
    private int boxY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;

    private Font font = CommandSet.defaultFont;
    /**
     * By use below: 0 full-screen fill, 1 image colour, 2 and 3 box painter colours with 3 also
     * the border, 4 text, 5 top bar fill, 6 top bar text, 7 box shadow.
     */
    private int[] colors;

    /**
     * 0 gives a lone close command, 1 keeps accept/decline, 2 takes the image paint path, 3 hides
     * soft keys and footer, 4 shows one line above the pop animation.
     */
    public int mode = 0;
    public boolean scrollable = false;
    /**
     * Index of the first wrapped line drawn; moved only by the scroll methods, and only while
     * scrollable.
     */
    private int firstLine = 0;
    private int lineHeight = 0;
    private int visibleLines = 0;
    private static int scrollBarWidth = 1;
    private int totalHeight = 0;
    private int lineCount = 0;
    private boolean noBackground = false;
    private Image icon;
    private String iconText;
    private int topOffset = 0;
    public ActionHandler listener;

    private CellPainter boxPainter;
    private int extraTop = 0;
    private int minHeight = 0;
    private Image popAnimation;
    /**
     * Current frame of the pop animation strip, advanced once per paint in mode 4.
     */
    private int animFrame = 0;

    public Image topImage;
    public String topText;
    public int topBarHeight = 0;

    /**
     * Runs on the first getInstance, so GameManager.resources must already exist. minHeight is
     * read as a percentage and converted to pixels, e.g. 30 on a 320-pixel screen gives 96.
     */
    private MessageBox() {
        this.computeLayout();
        this.resetCommands();
        this.boxPainter = new CellPainter(16777215, 13421772, 0, false, false);
        // initColors passes colours to boxPainter, so the painter has to be created on the line
        // before.
        this.initColors();
        scrollBarWidth = GameManager.resources.getInt(150, 10);
        this.minHeight = GameManager.resources.getInt(166, 10);
        this.minHeight = BaseScreen.screenHeight * this.minHeight / 100;
    }

    private void initColors() {
        this.colors = new int[]{GameManager.resources.getColor("CPTB"), GameManager.resources.getColor("CPIB"), GameManager.resources.getColor(42), GameManager.resources.getColor(43), GameManager.resources.getColor("CPF"), 0, 16777215, GameManager.resources.getColor("CPB")};
        this.boxPainter.setColors(this.colors[2], this.colors[3]);
    }

    /**
     * The box takes 80% of the screen width, centred and then shifted 3 px left, and text gets 20
     * px less. E.g. width 240 gives box 192, x 21, text 172.
     */
    private void computeLayout() {
        this.boxWidth = BaseScreen.screenWidth * 8 / 10;
        this.boxX = (BaseScreen.screenWidth - this.boxWidth) / 2 - 3;
        this.textWidth = this.boxWidth - 20;
    }

    public static MessageBox getInstance() {
        if (instance == null) {
            instance = new MessageBox();
            screen = ScreenManager.getInstance();
        }

        return instance;
    }

    public final void show(Image image, long duration, int type) {
        if (this.canShow()) {
            this.setup(image, (String) null, duration, type, 3, (Object) null, (Image) null, (String) null);
            this.startTimer();
        }
    }

    public final void show(Image image, String text, long duration, int type, int mode) {
        if (this.canShow()) {
            this.setup(image, text, duration, type, mode, (Object) null, (Image) null, (String) null);
            this.startTimer();
        }
    }

    public final void show(String text, long duration, int type) {
        if (this.canShow()) {
            this.setup((Image) null, text, duration, type, 0, (Object) null, (Image) null, (String) null);
            this.startTimer();
        }
    }

    public final void show(String text, long duration, int type, int mode) {
        if (this.canShow()) {
            if (mode == 4) {
                this.popAnimation = GameManager.resources.loadImage("/popanim", false);
            }

            this.setup((Image) null, text, duration, type, mode, (Object) null, (Image) null, (String) null);
            this.startTimer();
        }
    }

    public final void show(String text, long duration, int type, int mode, Object payload) {
        if (this.canShow()) {
            this.setup((Image) null, text, duration, type, mode, payload, (Image) null, (String) null);
            this.startTimer();
        }
    }

    /**
     * Refuses only while a message is active and of type 1007, so such a box cannot be
     * overwritten; any other active message is replaced.
     */
    private boolean canShow() {
        return !active || this.type != 1007;
    }

    /**
     * reset must run before the fields are assigned, because it clears image, payload, type, icon
     * and the top bar fields. icon and durationMs are set before wrapText, which sizes the box
     * around the icon height and may stretch the duration. With null text the line list stays
     * empty, so paintList draws nothing.
     */
    private void setup(Image image, String text, long duration, int type, int mode, Object payload, Image icon, String iconText) {
        CommandMenu.getInstance().clear();
        this.reset();
        this.icon = icon;
        this.iconText = iconText;
        this.image = image;
        this.payload = payload;
        this.type = type;
        this.mode = mode;
        if (mode == 4 && this.popAnimation == null)
            this.popAnimation = GameManager.resources.loadImage("/popanim", false);
        this.durationMs = duration;
        if (text != null) {
            this.lines = this.wrapText(text);
            this.totalHeight = this.lines.size() * this.lineHeight;
        }

        // Mode 2 leaves the commands untouched, and reset does not clear them, so commands from an
        // earlier setCommands carry over.
        this.setCommandsForType(mode);
    }

    /**
     * Switches to the shared canvas unless a BaseScreen or SplashScreen is current. reset always
     * nulls thread, so each show starts its own timer thread, and an older thread ends without
     * firing.
     */
    private void startTimer() {
        Object current = ScreenManager.getInstance().current;
        if (!(current instanceof BaseScreen) && !(current instanceof SplashScreen)) {
            ScreenManager.getInstance().setCurrent(ScreenManager.getInstance().canvas);
            this.transition = false;
            BaseScreen.setSuspended(false);
        }

        this.shown = true;
        this.maxTicks = this.durationMs / 300L;
        this.elapsedTicks = 0L;
        active = true;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

        SplashScreen.refresh();
    }

    public final void run() {
        // Ticks every 300 ms until the display duration has elapsed or the box was replaced
        try {
            do {
                ++this.elapsedTicks;
                Thread.sleep(300L);
            } while (Thread.currentThread() == this.thread && this.elapsedTicks < this.maxTicks);
        } catch (Exception ignored) {
        }

        // Only the thread still stored fires close, so a timer whose box was replaced or dismissed
        // ends silently. The loop sleeps at least once, so even a zero duration closes after about
        // 300 ms.
        if (Thread.currentThread() == this.thread) {
            this.listener.onCommand(CommandSet.closeCommand, this);
        }

    }

    public static boolean isActive() {
        return active;
    }

    /**
     * The clear key is ignored. The right soft key fires the right command. The left soft key
     * fires the left command in modes 0 and 1 and the right command in every other mode. Other
     * keys go through getGameAction: UP (1) scrolls up and DOWN (6) scrolls down.
     */
    public final void onKey(int keyCode) {
        if (!BaseScreen.isClearKey(keyCode)) {
            if (BaseScreen.isRightSoftKey(keyCode)) {
                this.fireRightCommand();
            } else if (BaseScreen.isLeftSoftKey(keyCode)) {
                if (this.mode != 0 && this.mode != 1) {
                    if (this.mode != 1) {
                        this.fireRightCommand();
                    }
                } else {
                    this.fireLeftCommand();
                }

            } else {
                int gameAction = ((Canvas) ScreenManager.getInstance().canvas).getGameAction(keyCode);
                switch (gameAction) {
                    case 1:
                        this.scrollUp();
                        break;
                    case 6:
                        this.scrollDown();
                }

            }
        }
    }

    /**
     * Clears the screen only when dirty was set elsewhere. image is nulled under the lock because
     * paintImage is synchronized and reads it. Dropping thread makes any running timer exit
     * without firing close.
     */
    private void reset() {
        if (this.dirty) {
            this.dirty = false;
            screen.clearScreen();
        }

        synchronized (this) {
            this.image = null;
        }

        this.thread = null;
        active = false;
        this.payload = null;
        this.lines.removeAllElements();
        this.totalHeight = 0;
        this.type = 0;
        this.elapsedTicks = 0L;
        this.maxTicks = 0L;
        this.icon = null;
        this.iconText = null;
        this.topImage = null;
        this.topText = null;
        System.gc();
    }

    /**
     * Restores the transition and suspended state recorded by setPaused, then resets and flags the
     * command menu for a repaint.
     */
    public final void dismiss() {
        this.transition = this.paused;
        BaseScreen.setSuspended(this.paused);
        this.reset();
        active = false;
        CommandMenu.repaintPending = true;
        SplashScreen.refresh();
    }

    public final void resetCommands() {
        this.leftCommand = CommandSet.acceptCommand;
        this.rightCommand = CommandSet.declineCommand;
    }

    /**
     * With noBackground only the soft-key labels are painted. In transition mode the background
     * screen is drawn only on the first paint after a show. The clip is widened 20 px below the
     * screen while the content is drawn.
     */
    public final void paint(Graphics g, BaseScreen background) {
        int softY;
        int softHeight;
        int softWidth;
        if (!this.noBackground) {
            if (this.transition) {
                if (this.shown && background != null) {
                    background.paintContent(g);
                    BaseScreen.paintTiledBackground(g);
                }

                this.shown = false;
            } else {
                g.setColor(this.colors[0]);
                g.fillRect(0, this.topBarHeight, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }

            this.paintTopBar(g);
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight + 20);
            // Mode 2 or any image takes the image path; everything else is drawn as text.
            if (this.mode == 2 || this.image != null) {
                this.paintImage(g);
            } else {
                this.paintList(g);
            }

            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            if (this.mode != 2 && this.mode != 3 && background != null) {
                BaseScreen.paintFooter(g);
            }
        }

        // Mode 3 shows no labels. The right label uses anchor 8, which is Graphics.RIGHT.
        if (this.mode != 3) {
            if (this.leftCommand != null) {
                int softX = BaseScreen.leftCmdX;
                softWidth = BaseScreen.leftCmdPad;
                softY = BaseScreen.leftCmdY;
                softHeight = BaseScreen.leftCmdHeight;
                BaseScreen.paintSoftKeyLabel(g, softX, softY, softWidth, softHeight, this.leftCommand.label, Graphics.LEFT);
            }

            if (this.rightCommand != null) {
                BaseScreen.paintSoftKeyLabel(g, BaseScreen.rightCmdX, BaseScreen.rightCmdY, BaseScreen.rightCmdPad, BaseScreen.rightCmdHeight, this.rightCommand.label, 8);
            }
        }

    }

    /**
     * Synchronized with the nulling of image in reset. The image is drawn at the screen centre
     * with anchor 3, HCENTER|VCENTER.
     */
    private synchronized void paintImage(Graphics g) {
        if (this.image != null) {
            g.setColor(this.colors[1]);
            if (this.image == null) {
                this.boxPainter.paint(0, 0, CommandSet.getWidth(), CommandSet.getHeight(), g);
            }

            g.drawImage(this.image, BaseScreen.screenWidth / 2, BaseScreen.screenHeight / 2, 3);
        }

    }

    /**
     * The shadow is filled 2 px down and right before the clip narrows to the box, so it shows
     * along two edges only.
     */
    private void paintList(Graphics g) {
        int y;
        int anchor;
        if (this.lines.size() > 0) {
            g.setColor(this.colors[7]);
            g.fillRect(this.boxX + 2, this.boxY + 2, this.boxWidth + 2, this.boxHeight + 2);
            g.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            g.setColor(this.colors[2]);
            this.boxPainter.paint(this.boxX, this.boxY, this.boxWidth, this.boxHeight, g);
            y = this.textY;
            String text = null;
            g.setColor(this.colors[4]);
            g.setFont(this.font);
            // Anchor 33 is HCENTER|BOTTOM, so lines are centred on textX with y as their baseline
            // edge.
            anchor = 33;
            int textX = (BaseScreen.screenWidth - 5) / 2;
            int pos;
            int animY;
            if (this.mode == 4) {
                // y is reused as the height of the text-plus-animation block, which pos centres in
                // the box. E.g. font 14 and animation 32 give 49; with box height 95, pos is boxY
                // + 23.
                y = this.font.getHeight() + 3 + this.popAnimation.getHeight();
                pos = this.boxY + (this.boxHeight - y) / 2;
                text = null;
                if (this.lines != null && this.lines.size() > 0) {
                    text = (String) this.lines.elementAt(0);
                    g.drawString(text, (CommandSet.getWidth() - this.font.stringWidth(text)) / 2, pos, 20);
                }

                // Without text the animation is centred in the box; with text it sits 3 px below
                // the line.
                animY = this.boxY + (this.boxHeight - this.popAnimation.getHeight() >> 1);
                if (text != null && text.length() > 0) {
                    animY = pos + this.font.getHeight() + 3;
                }

                // The animation strip holds square frames side by side; only the current one is shown
                g.setClip(CommandSet.getWidth() - this.popAnimation.getHeight() >> 1, animY, this.popAnimation.getHeight(), this.popAnimation.getHeight());
                // The shift binds looser than the minus, so the clip's x is (width - frame height)
                // / 2. The strip is moved left by animFrame frame widths so the current frame
                // lands in that clip.
                g.drawImage(this.popAnimation, (CommandSet.getWidth() - this.popAnimation.getHeight() >> 1) - this.animFrame * this.popAnimation.getHeight(), animY, 20);
                g.setClip(0, 0, CommandSet.getWidth(), CommandSet.getHeight());
                ++this.animFrame;
                // Frames = strip width / height, e.g. 128 by 32 gives 4, so animFrame runs 0 to 3
                // and wraps to 0.
                this.animFrame = this.animFrame > this.popAnimation.getWidth() / this.popAnimation.getHeight() - 1 ? 0 : this.animFrame;
            } else {
                int lineIndex;
                if (this.icon != null) {
                    // Anchor 36 is LEFT|BOTTOM. The icon sits at x 8, and its text is truncated to
                    // fit the box width minus 11 plus the icon width.
                    anchor = 36;
                    textX = this.boxX + 3;
                    y += this.icon.getHeight();
                    g.drawImage(this.icon, 8, y, 36);
                    if (this.iconText != null) {
                        pos = 11 + this.icon.getWidth();
                        text = TextUtils.truncate(this.iconText, this.font, this.boxWidth - pos);
                        g.drawString(text, pos, y, 36);
                    }

                    y += 3;
                }

                y += BaseScreen.lineHeight;

                // Lines from firstLine on are drawn at BaseScreen.lineHeight + 3 intervals; the
                // box clip hides those past the bottom.
                for (lineIndex = this.firstLine; lineIndex < this.lines.size(); ++lineIndex) {
                    text = (String) this.lines.elementAt(lineIndex);
                    g.drawString(text, textX, y, anchor);
                    y = y + BaseScreen.lineHeight + 3;
                }
            }

            // Two nested rectangles in colors[3] give a 2-px border.
            g.setColor(this.colors[3]);
            g.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
            g.drawRect(this.boxX + 1, this.boxY + 1, this.boxWidth - 3, this.boxHeight - 3);
            if (this.scrollable) {
                this.paintScrollBar(g, this.lines.size());
            }
        }

    }

    /**
     * Besides wrapping, sets the box geometry, the scroll state and the text start for the new
     * text.
     */
    private Vector wrapText(String text) {
        this.topOffset = BaseScreen.contentTop;
        this.firstLine = 0;
        this.scrollable = false;
        // Scrolling uses this height, while the box sizing below uses BaseScreen.lineHeight.
        this.lineHeight = CommandSet.defaultFont.getHeight() + 3;
        Vector wrapped = TextUtils.wrapText(text, this.font, this.textWidth);
        this.lineCount = wrapped.size();
        int iconExtra = 0;
        if (this.icon != null) {
            iconExtra = this.icon.getHeight() + 3;
        }

        // Each line costs BaseScreen.lineHeight plus a 3-px gap, plus the icon block and three
        // line heights of padding. E.g. 4 lines at 15 with no icon gives 60 + 12 + 45 = 117, then
        // raised to minHeight if smaller.
        this.boxHeight = this.lineCount * BaseScreen.lineHeight + this.lineCount * 3 + iconExtra + BaseScreen.lineHeight * 3;
        if (this.boxHeight < this.minHeight) {
            this.boxHeight = this.minHeight;
        }

        int top = BaseScreen.lineHeight;
        if (this.topImage != null && this.topBarHeight > BaseScreen.lineHeight) {
            top = this.topBarHeight;
        }

        int boxTop;
        // Too tall for the screen: clamp the box and make it scrollable
        if (this.boxHeight > BaseScreen.screenHeight - this.topOffset - (boxTop = (top += this.extraTop) + 6)) {
            // E.g. screen 320, topOffset 40, line height 15 and boxTop 21 give height 250; with a
            // scroll line height of 17 that leaves (250 - 12) / 17 = 14 visible lines.
            this.boxHeight = BaseScreen.screenHeight - this.topOffset - boxTop - BaseScreen.lineHeight + 6;
            this.boxY = boxTop + iconExtra;
            this.visibleLines = (this.boxHeight - iconExtra - 12) / this.lineHeight;
            if (!this.noBackground) {
                this.scrollable = true;
            }

            // A 4000 ms message that needs scrolling is stretched to 12000 ms, 40 ticks.
            if (this.durationMs == 4000L) {
                this.durationMs = 12000L;
                this.maxTicks = this.durationMs / 300L;
            }

            this.textY = this.boxY + BaseScreen.lineHeight + 3;
        } else {
            // A box that fits sits 6 px above screenHeight - topOffset; if that puts it above y
            // 20, it is pinned at 5.
            this.boxY = BaseScreen.screenHeight - this.topOffset - this.boxHeight - 6;
            if (this.boxY < 20) {
                this.boxY = 5;
            }

            // Centres the line block vertically. E.g. boxY 137, height 117 and 4 lines at 15 give
            // 137 + 58 - 30 - 6 = 159.
            this.textY = this.boxY + this.boxHeight / 2 - this.lineCount * BaseScreen.lineHeight / 2 - 3 * this.lineCount / 2;
        }

        return wrapped;
    }

    private void scrollDown() {
        // Stops once the last visible line reaches the last wrapped line.
        if (this.firstLine + this.visibleLines < this.lines.size() && this.scrollable) {
            ++this.firstLine;
        }

    }

    private void scrollUp() {
        if (this.firstLine > 0 && this.scrollable) {
            --this.firstLine;
        }

    }

    /**
     * Mode 0 gets close on the left only. Mode 1 refills only the empty slots. Modes 3 and 4 get
     * none.
     */
    private void setCommandsForType(int mode) {
        if (mode == 0) {
            this.rightCommand = null;
            this.leftCommand = CommandSet.closeCommand;
        } else if (mode == 1) {
            if (this.leftCommand == null) {
                this.leftCommand = CommandSet.acceptCommand;
            }

            if (this.rightCommand == null) {
                this.rightCommand = CommandSet.declineCommand;
            }
        } else if (mode == 3 || mode == 4) {
            this.leftCommand = null;
            this.rightCommand = null;
        }

    }

    /**
     * Drawn only when there are more lines than fit. The thumb scales by barHeight / totalHeight
     * in thousandths. E.g. bar 246 and total 340 give ratio 723 and thumb 177, and firstLine 2 at
     * 17 px gives offset 34 * 723 / 1000 = 24.
     */
    private void paintScrollBar(Graphics g, int lineCount) {
        if (lineCount > this.visibleLines) {
            int barX = this.boxX + this.boxWidth - scrollBarWidth;
            int barY = this.boxY + 2;
            int barOffset = this.firstLine * this.lineHeight;
            int barHeight = this.boxHeight - 4;
            int ratio = barHeight * 1000 / this.totalHeight;
            int thumbHeight = barHeight * ratio / 1000;
            int thumbOffset = barOffset * ratio / 1000;
            g.setClip(barX, barY, scrollBarWidth, barHeight);
            g.setColor(GameManager.resources.getColor("CST"));
            g.fillRect(barX, barY, scrollBarWidth, barHeight);
            g.setColor(GameManager.resources.getColor("CSC"));
            g.fillRect(barX, barY + thumbOffset, scrollBarWidth, thumbHeight);
            g.setColor(GameManager.resources.getColor("CSB"));
            g.drawLine(barX, barY, barX, barY + barHeight);
            g.drawLine(barX + scrollBarWidth - 1, barY, barX + scrollBarWidth - 1, barY + barHeight);
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        }

    }

    /**
     * Nothing happens without both a command in the slot and a listener.
     */
    private void fireRightCommand() {
        if (this.rightCommand != null && this.listener != null) {
            this.listener.onCommand(this.rightCommand, this);
        }

    }

    private void fireLeftCommand() {
        if (this.leftCommand != null && this.listener != null) {
            this.listener.onCommand(this.leftCommand, this);
        }

    }

    public final void clearCommands() {
        this.leftCommand = null;
        this.rightCommand = null;
    }

    public final void setCommands(ActionCommand leftCommand, ActionCommand rightCommand) {
        this.assignCommands(leftCommand, rightCommand);
    }

    private void assignCommands(ActionCommand leftCommand, ActionCommand rightCommand) {
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
    }

    /**
     * Fills the left slot first, then the right; ignored once both are set.
     */
    public final void addCommand(ActionCommand command) {
        if (this.leftCommand == null) {
            this.leftCommand = command;
        } else if (this.rightCommand == null) {
            this.rightCommand = command;
        }

    }

    /**
     * Stored so that dismiss can restore this state after the message closes.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        this.transition = paused;
        BaseScreen.setSuspended(paused);
    }

    /**
     * The bar is filled with colors[5] once, whether by image or by text. The image is drawn at
     * the top centre (anchor 17, HCENTER|TOP), and the text is centred vertically in the bar.
     */
    private void paintTopBar(Graphics g) {
        if (this.topImage != null) {
            g.setColor(this.colors[5]);
            g.fillRect(0, 0, BaseScreen.screenWidth, this.topBarHeight);
            g.drawImage(this.topImage, BaseScreen.screenWidth / 2, 0, 17);
        }

        if (!TextUtils.isEmpty(this.topText)) {
            if (this.topImage == null) {
                g.setColor(this.colors[5]);
                g.fillRect(0, 0, BaseScreen.screenWidth, this.topBarHeight);
            }

            g.setFont(CommandSet.defaultFont);
            g.setColor(this.colors[6]);
            int textTop = (this.topBarHeight - CommandSet.defaultFont.getHeight()) / 2;
            g.drawString(this.topText, BaseScreen.screenWidth / 2, textTop, 17);
        }

    }
}
