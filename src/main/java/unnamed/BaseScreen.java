/*
 * Base class for Canvas-drawn screens: each screen keeps its left, right and default soft-key
 * commands, an optional image/text title block, a small item array and its scroll state, while
 * static fields hold the layout geometry that computeLayout derives from screenWidth and
 * screenHeight, plus the shared CommandMenu overlay and MessageBox. Keys travel onKeyInput →
 * handleKey → handleKeyEvent, which sends them to the overlay while overlayShown is set and
 * otherwise to overridable hooks or to actionHandler.onCommand. paint draws either the overlay or
 * content, command labels and scroll bar, in that order. The constructor runs computeLayout, so
 * the screen size must already be set.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {
    /**
     * Set with messenger through setHost; its itemCount gates goNext/goPrevious and its rowHeight
     * moves the title text and shortens the scroll track.
     */
    public MenuList menu;
    /**
     * Null until allocateItems gets a count of at least 1; clearItems sets it back to null, after
     * which getItem returns null for every index.
     */
    private Object[] items = null;
    public Messenger messenger;
    /**
     * When true, handleKeyEvent tries handleCommandKey before the game-action switch; when false
     * it tries it only after the switch falls through. While a screen is inactive and this is
     * true, no key is handled at all.
     */
    private static boolean keyFilterActive = false;
    public static String noMatchesText = "No matches found";
    /**
     * isLeftSoftKey matches a code against every entry here, and rightSoftCodes plays the same
     * role for the right key.
     */
    public static final int[] leftSoftCodes = { -6, -21, 21 };
    public static final int[] rightSoftCodes = { -7, -22, 22 };
    public boolean enabled = true;
    public boolean shown = false;
    public boolean flagJ = false;
    public int timeout = 2500;
    /**
     * Set by setSuspended; while true, navigation keys are skipped, paint draws content only once
     * and paintCommands shows only a Cancel label.
     */
    private boolean inactive = false;
    private boolean firstPaint = true;
    /**
     * Taken from CommandMenu.getInstance by the first screen constructed and shared by all; while
     * overlayShown is true it receives navigation keys and paints in place of the screen.
     */
    public static CommandMenu overlayScreen;
    public static boolean overlayShown;
    public static Image titleImage;
    public Image image = null;
    public String text = null;
    public Image icon = null;
    public static Image backgroundPattern;
    public static boolean patternEnabled;
    public ActionHandler actionHandler = null;
    /**
     * The command FIRE triggers through activate; its label is drawn centred in the middle third
     * of the soft-key row.
     */
    public ActionCommand defaultCommand = new ActionCommand(GameManager.resources.getString(184), 4, 1);
    public ActionCommand homeCommand = new ActionCommand("HOME", 4, 1);
    public ActionCommand leftCommand = null;
    public ActionCommand rightCommand = null;
    /**
     * Identity marker for the left command that opens the overlay menu; set by bindCommand and
     * compared in executeLeftCommand.
     */
    public static ActionCommand activeLeftCommand;
    /**
     * Zero until assigned from outside; computeLayout, minButtonWidth and every full-width fill
     * derive from this and screenHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static final Font defaultFont;
    public static int lineHeight;
    public static int largeFontHeight;
    /**
     * Returned as the scroll position by getScrollPos.
     */
    public int cursor = 0;
    /**
     * Height of the title block set by setImage and its siblings; paintBackground fills from here
     * down and the scroll track starts here.
     */
    public int contentHeight = 0;
    public static int footerHeight;
    public static Image footerImage;
    /**
     * Holds the same array object as CommandSet.colors, so the writes in initSoftKeys are seen
     * here; slot 3 is the highlight colour and slot 4 the soft-key text colour.
     */
    public static int[] colors;
    /**
     * Built per screen by initColors; this class reads slot 1 for the band behind the image and
     * slot 2 for title text.
     */
    public int[] paletteColors;
    /**
     * Soft-key geometry from computeLayout: for each side X is the bar's left edge and Y its top,
     * Pad is the label's x anchor and Height the label's bottom y, matching the argument order of
     * paintSoftKeyLabel.
     */
    public static int leftCmdX;
    public static int rightCmdX;
    public static int leftCmdY;
    public static int rightCmdY;
    public static int leftCmdPad;
    public static int rightCmdPad;
    public static int leftCmdHeight;
    public static int rightCmdHeight;
    public static int buttonHeight;
    public static int buttonWidth;
    /**
     * The centre key's bar x and top, then its label x anchor and bottom y, in the same roles.
     */
    public static int leftButtonX;
    public static int rightButtonY;
    public static int centerButtonX;
    public static int centerButtonY;
    public boolean showCancel = true;
    /**
     * Thumb offset inside the track, recomputed on every paintScrollBar.
     */
    private int scrollOffsetTop = 0;
    private int scrollThumbHeight = 0;
    /**
     * Current scroll position and total scrollable height; paintScrollBar sizes and places the
     * thumb from their ratio to scrollTrackHeight.
     */
    public int scrollTarget = 0;
    public int scrollMax = 0;
    /**
     * Horizontal offset and width of the content; paintScrollBar shows left/right arrows from
     * them.
     */
    public int scrollX = 0;
    public int contentWidth = 0;
    public int scrollTrackHeight = 0;
    /**
     * Replaced by every constructor with the resource value, default 10.
     */
    public static int scrollbarWidth;
    public boolean layoutDirty = false;
    public static Image headerImage;
    public static Image arrowLeftImage;
    public static Image arrowRightImage;
    private static int headerCenterX;
    private static int headerY;
    public static Vector history;
    public static int savedX;
    public static int savedY;
    public static boolean compactLayout;
    /**
     * Read by paintBackground: when false and a footer image exists, the fill stops above the
     * footer.
     */
    public static boolean hasTitle;
    public int textAlign = Graphics.LEFT;
    public static MessageBox sharedMessageBox;
    public boolean flagQ = false;
    public boolean needsRepaint = true;
    public static int frameDelay;
    /**
     * Static painter shared by soft-key bars, buttons and the compact footer; paintSoftKeyLabel
     * recreates it if it is still null.
     */
    private static CellPainter focusBar;
    private CellPainter headerBar;
    public int ownerId = -1;
    public static boolean keyPending;
    /** Top offset of a message box over the screen. */
    public static int contentTop;
    public static int activeSoftKey;
    /** Lines shown, from textTop in textColor, by a grid that has no cells. */
    public static Vector messageLines;
    public static int textColor;
    public static int textTop;
    public boolean hasScrollBar;
    public boolean wrapsAround = true;
    public boolean fullScreen;
    public boolean mirrored;
    public boolean hasSubtitle = false;
    /**
     * Fixed per instance from screenWidth as it stood when the screen was built; paintButton
     * widens narrower buttons to it.
     */
    public final int minButtonWidth = screenWidth / 3;
    private boolean titleHidden = false;
    /**
     * While true and a menu is set, updateScrollGeometry reserves one menu row above the scroll
     * track.
     */
    public boolean flagT = true;
    /**
     * Top of the scroll track and an upward shift applied to the whole bar.
     */
    public int scrollBarTop = 0;
    public int scrollOffset = 0;

    static {
        (new int[1])[0] = -999;
        
        // defaultFont, both line heights, the colors array and frameDelay are taken from
        // CommandSet when this class initialises.
        overlayScreen = null;
        overlayShown = false;
        titleImage = null;
        patternEnabled = false;
        activeLeftCommand = null;
        screenWidth = 0;
        screenHeight = 0;
        defaultFont = CommandSet.defaultFont;
        lineHeight = defaultFont.getHeight();
        largeFontHeight = CommandSet.boldFont.getHeight();
        footerHeight = 0;
        footerImage = null;
        colors = CommandSet.colors;
        leftCmdX = 0;
        rightCmdX = 0;
        leftCmdY = 0;
        rightCmdY = 0;
        leftCmdPad = 0;
        rightCmdPad = 0;
        leftCmdHeight = 0;
        rightCmdHeight = 0;
        buttonHeight = 0;
        buttonWidth = 0;
        // Only a starting value; each constructor overwrites it.
        scrollbarWidth = 1;
        headerImage = null;
        arrowLeftImage = null;
        arrowRightImage = null;
        headerCenterX = 0;
        headerY = 0;
        history = null;
        savedX = 0;
        savedY = 0;
        compactLayout = false;
        hasTitle = false;
        frameDelay = CommandSet.selectedIndex;
        keyPending = false;
    }

    /**
     * ownerId is stored before computeLayout; the message box and overlay singletons are fetched
     * only while the shared fields are still null, so later screens reuse them.
     */
    public BaseScreen(int ownerId) {
        this.ownerId = ownerId;
        computeLayout();

        if (sharedMessageBox == null) {
            sharedMessageBox = MessageBox.getInstance();
        }

        if (overlayScreen == null) {
            overlayScreen = CommandMenu.getInstance();
        }

        initColors();
        initSoftKeys();
        // setBarColors can later replace this painter with other colours.
        this.headerBar = new CellPainter(GameManager.resources.getColor("HBARLG"), GameManager.resources.getColor("HBARDG"), 0, false, false);
        initFocusBar();
        scrollbarWidth = GameManager.resources.getInt(150, 10);
    }

    private static void initFocusBar() {
        focusBar = new CellPainter(GameManager.resources.getColor("FBARLG"), GameManager.resources.getColor("FBARDG"), 0, false, false);
    }

    /**
     * Writes into CommandSet.colors, the same array as colors, so the change affects every screen
     * at once.
     */
    private static void initSoftKeys() {
        CommandSet.colors[4] = GameManager.resources.getColor("SKLC");
        CommandSet.colors[0] = GameManager.resources.getColor(86);
        CommandSet.colors[1] = GameManager.resources.getColor(87);
        CommandSet.colors[2] = GameManager.resources.getColor(88);
        CommandSet.colors[3] = GameManager.resources.getColor(89);
    }

    /**
     * Fills the left slot first, then the right; a third command is ignored while both slots are
     * taken.
     */
    public final void addCommand(ActionCommand command) {
        if (this.leftCommand == null) {
            this.leftCommand = command;
        } else if (rightCommand == null) {
            rightCommand = command;
        }
    }

    /**
     * Index 0 replaces the left command; any other index replaces the right one.
     */
    public final void addCommand(ActionCommand command, int index) {
        if (index == 0) {
            this.leftCommand = command;
        } else {
            rightCommand = command;
        }
    }

    /**
     * Compares by identity and clears only the first slot that matches, so a command held in both
     * slots leaves the right one set.
     */
    public final void removeCommand(Command command) {
        if (this.leftCommand == command) {
            this.leftCommand = null;
        } else if (rightCommand == command) {
            rightCommand = null;
        }
    }

    /**
     * Example with a 240×320 screen, 16-pixel font and no footer image: buttonWidth 80,
     * buttonHeight 20, bars at y 300 and x 0, 80 and 160, labels anchored at x 5, 120 and 235 with
     * bottoms at 318, and footerHeight 20.
     */
    public static void computeLayout() {
        if (footerImage == null) {
            // The footer image is loaded only on the first call that finds it null; later calls
            // reuse it.
            setFooterImage(GameManager.resources.loadImage("/im_footer", false));
        }

        buttonWidth = screenWidth / 3;
        buttonHeight = CommandSet.defaultFont.getHeight() + 4;
        // Ends as the footer image's height when one is loaded, else the font height plus 4.
        buttonHeight = footerImage == null ? (CommandSet.defaultFont.getHeight() + 4) : footerImage.getHeight();
        int softkeyTopY = screenHeight - buttonHeight;
        leftCmdY = softkeyTopY;
        rightCmdY = softkeyTopY;
        int softkeyBottomY = screenHeight - 2;
        rightCmdHeight = softkeyBottomY;
        leftCmdHeight = softkeyBottomY;
        int halfWidth = buttonWidth;
        leftCmdX = 0;
        leftButtonX = halfWidth;
        rightCmdX = halfWidth * 2;
        leftCmdPad = 5;
        centerButtonX = halfWidth + (halfWidth / 2);
        rightCmdPad = screenWidth - 5;
        rightButtonY = screenHeight - buttonHeight;
        centerButtonY = screenHeight - 2;
        footerHeight = footerImage != null ? footerImage.getHeight() : buttonHeight;
        headerCenterX = screenWidth / 2;
        // With a footer image headerY is the footer's vertical centre, screenHeight minus
        // footerHeight/2; without one it sits one pixel above a header-image-high strip at the
        // bottom.
        if (headerImage != null) {
            int arrowY = footerImage == null ? screenHeight - headerImage.getHeight() : screenHeight;
            int offset = footerImage == null ? 1 : footerHeight >> 1;
            headerY = arrowY - offset;
        }

        // Compact layout shrinks buttons to the bare font height and recomputes the centre anchor
        // from the new width.
        if (compactLayout) {
            buttonWidth = screenWidth / 3;
            buttonHeight = CommandSet.defaultFont.getHeight();
            leftCmdPad = 5;
            int compactBottom = screenHeight - 2;
            rightCmdHeight = compactBottom;
            leftCmdHeight = compactBottom;
            centerButtonX = buttonWidth + (buttonWidth / 2);
            rightCmdPad = screenWidth - 5;
            centerButtonY = screenHeight - 2;
        }

        // The overlay menu is laid out again after the shared geometry changes.
        CommandMenu.getInstance().initLayout();
    }

    public final void setNavigator(ActionHandler actionHandler, ActionCommand homeCommand) {
        this.actionHandler = actionHandler;
        this.homeCommand = homeCommand;
    }

    /**
     * Makes the left soft key open the overlay menu instead of sending this command to the
     * actionHandler.
     */
    public final void bindCommand(ActionCommand command) {
        this.leftCommand = command;
        activeLeftCommand = this.leftCommand;
    }

    public final void bindCommand(ActionHandler actionHandler, ActionCommand defaultCommand) {
        this.actionHandler = actionHandler;
        this.defaultCommand = defaultCommand;
    }

    public static void setTitleImage(Image titleImage) {
        BaseScreen.titleImage = titleImage;
    }

    public void setContentHeight(int height) {
        this.contentHeight = height;
    }

    /**
     * contentHeight becomes the image height, or 0 for a null image.
     */
    public void setImage(Image img) {
        this.image = img;
        this.contentHeight = this.image == null ? 0 : this.image.getHeight();
    }

    /**
     * Example with largeFontHeight 18: a 40-pixel image plus a non-empty label gives 18+4+40 = 62,
     * the image alone 40, the label alone 22, neither 0; the label is cut to the full screen
     * width.
     */
    public void setImageAndText(Image img, String label) {
        this.image = img;
        int textWidth = screenWidth;
        this.text = TextUtils.truncate(label, CommandSet.defaultFont, textWidth);
        if (this.image != null && !TextUtils.isEmpty(label)) {
            this.contentHeight = largeFontHeight + 4 + this.image.getHeight();
        } else {
            this.contentHeight = this.image != null ? this.image.getHeight() : (!TextUtils.isEmpty(label) ? largeFontHeight + 4 : 0);
        }

    }

    /**
     * As setImageAndText, but the label is cut to the width left beside the icon, and a taller
     * icon sets the height: a 24-pixel icon with a 40-pixel image and largeFontHeight 18 gives
     * 24+4+40 = 68.
     */
    public void setImageTextAndIcon(Image img, String label, Image icon) {
        this.image = img;
        int textWidth = screenWidth;
        this.icon = icon;
        if (this.icon != null) {
            textWidth -= this.icon.getWidth();
        }

        this.text = TextUtils.truncate(label, CommandSet.defaultFont, textWidth);
        if (this.image != null && !TextUtils.isEmpty(label)) {
            this.contentHeight = largeFontHeight + 4 + this.image.getHeight();
        } else {
            this.contentHeight = this.image != null ? this.image.getHeight() : (!TextUtils.isEmpty(label) ? largeFontHeight + 4 : 0);
        }

        if (this.icon != null && this.icon.getHeight() > largeFontHeight) {
            this.contentHeight = this.icon.getHeight() + 4 + (this.image != null ? this.image.getHeight() : 0);
        }

    }

    public int getScrollPos() {
        return this.cursor;
    }

    public final void clearCommands() {
        this.leftCommand = null;
        this.rightCommand = null;
    }

    /**
     * Soft-key codes go on to handleKey only while isBackCommandActive; every other key always
     * does.
     */
    public void onKeyInput(int keyCode) {
        if ((!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)) || isBackCommandActive()) {
            handleKey(keyCode);
        }
    }

    public void handleKey(int keyCode) {
        handleKeyEvent(keyCode);
    }

    public void onKeyReleased(int keyCode) {

    }

    /**
     * Suspends the screen in front, so it paints only once and offers just "Cancel", or resumes
     * it.
     */
    public static void setSuspended(boolean suspended) {
        BaseScreen screen = SplashScreen.getScreen();
        if (screen != null) {
            screen.inactive = suspended;
            // firstPaint is re-armed in both directions, but paint reads it only while the screen
            // is inactive.
            screen.firstPaint = true;
        }
    }

    /**
     * Turns on the command-key first handling of keys for every screen.
     */
    public static void setActive(boolean active) {
        keyFilterActive = active;
    }

    public static void setFrameDelay(int delay) {
        BaseScreen.frameDelay = delay;
    }

    /**
     * Steps run as: digits, the star key, command keys when keyFilterActive, then getGameAction. A
     * digit not consumed by handleCustomKey still reaches the game-action switch, so a digit that
     * getGameAction maps to a direction still moves.
     */
    public final void handleKeyEvent(int keyCode) {
        if (!this.inactive) {
            if (isDigitKey(keyCode)) {
                // While the overlay is open, digits go only to it.
                if (overlayShown) {
                    closeOverlayOnKey(keyCode);
                    return;
                }

                if (handleCustomKey(keyCode)) {
                    return;
                }
            } else if (keyCode == Canvas.KEY_STAR) {
                if (overlayShown) {
                    if (overlayShown && overlayScreen.handleKey(keyCode)) {
                        overlayShown = false;
                        overlayScreen.resetState();
                    }
                } else {
                    this.onStarKey();
                }
            }

            if (keyFilterActive && handleCommandKey(keyCode)) {
                return;
            }

            int gameAction = ((Canvas) ScreenManager.getInstance().canvas).getGameAction(keyCode);
            switch (gameAction) {
                case Canvas.DOWN:
                    if (overlayShown) {
                        overlayScreen.moveDown();
                    } else {
                        this.moveDown();
                    }
                    return;
                // Keys that map to no direction or FIRE go to handleSystemKey for the back and '#'
                // keys.
                default:
                    boolean handled = this.handleSystemKey(keyCode);
                    if (handled) {
                        return;
                    }
                    break;
                case Canvas.FIRE:
                    if (overlayShown) {
                        // selectCurrent returning true means the choice is made, so the overlay
                        // closes and its state is reset.
                        if (overlayScreen.selectCurrent()) {
                            overlayShown = false;
                            overlayScreen.resetState();
                        }
                    } else {
                        this.activate();
                    }
                    return;
                case Canvas.LEFT:
                    if (overlayShown) {
                        overlayScreen.closeSubMenu();
                    } else {
                        this.goPrevious();
                    }
                    return;
                case Canvas.RIGHT:
                    if (overlayShown) {
                        overlayScreen.openSubMenu();
                    } else {
                        this.goNext();
                    }
                    return;
                case Canvas.UP:
                    if (overlayShown) {
                        overlayScreen.moveUp();
                    } else {
                        this.moveUp();
                    }
                    return;
            }
        }

        // Reached when the screen is inactive or no step returned; soft keys are tried here only
        // if keyFilterActive did not try them earlier.
        if (!keyFilterActive) {
            handleCommandKey(keyCode);
        }

    }

    public static void closeOverlayOnKey(int keyCode) {
        // handleKey returning true means the overlay consumed the key and should close.
        if (overlayShown && overlayScreen.handleKey(keyCode)) {
            overlayShown = false;
            overlayScreen.resetState();
        }
    }

    public void moveDown() {
    }

    public void moveUp() {
    }

    public void setHost(MenuList menu, Messenger messenger) {
        this.menu = menu;
        this.messenger = messenger;
    }

    /**
     * Does nothing while the menu has 0 or 1 items; with no menu only the messenger hears
     * onKey(2), while goPrevious sends 1.
     */
    public void goNext() {
        if (this.menu == null || this.menu.itemCount > 1) {
            if (this.menu != null) {
                this.menu.moveRight();
            }

            if (this.messenger != null) {
                this.messenger.onKey(2);
            }
        }

    }

    public void goPrevious() {
        if (this.menu == null || this.menu.itemCount > 1) {
            if (this.menu != null) {
                this.menu.moveLeft();
            }

            if (this.messenger != null) {
                this.messenger.onKey(1);
            }
        }

    }

    /**
     * Returning true stops a digit key from reaching the later steps of handleKeyEvent.
     */
    public boolean handleCustomKey(int keyCode) {
        return false;
    }

    /**
     * FIRE runs the left command only when it is also the default command and the screen is
     * active. Otherwise the default command goes to the actionHandler, which must be set or a
     * NullPointerException follows.
     */
    public void activate() {
        if (this.leftCommand != null && this.defaultCommand == this.leftCommand && !this.inactive) {
            this.executeLeftCommand();
        } else {
            this.actionHandler.onCommand(this.defaultCommand, this);
        }

    }

    /**
     * The overlay-opening command first sends updateCommand so the actionHandler can fill the menu.
     * The menu is shown only if it then has items.
     */
    public void executeLeftCommand() {
        if (!overlayShown) {
            // The overlay-opening command is recognised by identity; any other left command goes
            // straight to the actionHandler, and while the overlay is open the left key does
            // nothing.
            if (this.leftCommand != null && activeLeftCommand == this.leftCommand) {
                this.actionHandler.onCommand(CommandSet.updateCommand, this);
                if (overlayScreen.itemCount > 0) {
                    overlayShown = true;
                    overlayScreen.requestRedraw();
                }
            } else if (this.leftCommand != null) {
                this.actionHandler.onCommand(this.leftCommand, this);
            }
        }

    }

    /**
     * An open overlay is closed first; otherwise, only when a right command exists, an inactive
     * screen with showCancel sends previousCommand, which matches its Cancel label.
     */
    public void executeRightCommand() {
        if (overlayShown) {
            overlayShown = false;
            overlayScreen.resetState();
        } else if (this.rightCommand != null) {
            if (this.inactive && this.showCancel) {
                this.actionHandler.onCommand(CommandSet.previousCommand, this);
            } else {
                this.actionHandler.onCommand(this.rightCommand, this);
            }
        }

    }

    /**
     * The 8×8 image is created only the first time the pattern is enabled; disabling keeps it.
     */
    public static void setBackgroundPattern(boolean enabled) {
        BaseScreen.patternEnabled = enabled;
        if (BaseScreen.patternEnabled && backgroundPattern == null) {
            backgroundPattern = TextUtils.createBlankImage(8, 8);
        }

    }

    /**
     * Labels and scroll bar are painted after the content so they stay on top of it.
     */
    public final void paint(Graphics graphics) {
        if (this.inactive) {
            if (this.firstPaint) {
                this.paintContent(graphics);
                this.firstPaint = false;
            }

            return;
        }

        if (overlayShown) {
            // The overlay paints in place of content, labels and scroll bar and receives this
            // screen.
            overlayScreen.paint(graphics, this);
        } else {
            this.paintContent(graphics);
            this.paintCommands(graphics);
            this.paintScrollBar(graphics);
        }

    }

    public void paintContent(Graphics graphics) {
    }

    public void paintCommands(Graphics graphics) {
        if (this.inactive) {
            if (this.showCancel) {
                if (compactLayout) {
                    paintFooter(graphics);
                }

                paintSoftKeyLabel(graphics, rightCmdX, rightCmdY, rightCmdPad, rightCmdHeight, "Cancel", Graphics.RIGHT);
            }

        } else {
            // The compact footer strip is drawn when any of the three commands is set, before the
            // labels.
            if (compactLayout && (this.leftCommand != null || this.rightCommand != null || this.defaultCommand != null)) {
                paintFooter(graphics);
            }

            if (footerImage != null && (this.leftCommand != null || this.rightCommand != null)) {
                // The footer image is anchored at bottom-left so it sits on the screen's lower
                // edge.
                graphics.drawImage(footerImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }

            if (this.leftCommand != null) {
                paintSoftKeyLabel(graphics, leftCmdX, leftCmdY, leftCmdPad, leftCmdHeight, this.leftCommand.label, Graphics.LEFT);
            }

            if (this.defaultCommand != null) {
                paintSoftKeyLabel(graphics, leftButtonX, rightButtonY, centerButtonX, centerButtonY, this.defaultCommand.label, Graphics.HCENTER);
            }

            if (this.rightCommand != null) {
                paintSoftKeyLabel(graphics, rightCmdX, rightCmdY, rightCmdPad, rightCmdHeight, this.rightCommand.label, Graphics.RIGHT);
            }

        }
    }

    public static void setCompactLayout(boolean compact) {
        compactLayout = compact;
    }

    /**
     * Draws only in compact layout, through paintHeader with the shared colors.
     */
    public static void paintFooter(Graphics graphics) {
        paintHeader(graphics, colors);
    }

    /**
     * Narrower widths are raised to minButtonWidth; the outline is two offset rectangles, giving a
     * 2-pixel border, and the label is centred 3 pixels below the top.
     */
    public final void paintButton(Graphics graphics, int x, int y, int width, int height, String label, boolean outlined, int outlineColor) {
        if (width < this.minButtonWidth) {
            width = this.minButtonWidth;
        }

        focusBar.setHighlight(true, 5, colors[3]);
        focusBar.paint(x, y, width, height, graphics);
        if (outlined) {
            graphics.setColor(outlineColor);
            graphics.drawRect(x, y, width - 1, height);
            graphics.drawRect(x + 1, y + 1, width - 1, height - 1);
        }

        graphics.setColor(colors[4]);
        graphics.drawString(label, x + (width >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * In compact layout paints a full-width bar footerHeight tall at the bottom, highlighted with
     * colours slot 3; otherwise it draws nothing.
     */
    public static void paintHeader(Graphics graphics, int[] colours) {
        if (compactLayout) {
            focusBar.setHighlight(true, 5, colours[3]);
            focusBar.paint(0, screenHeight - footerHeight, screenWidth, footerHeight, graphics);
        }

    }

    public static void paintSoftKeyLabel(Graphics graphics, int x, int y, int width, int height, String label, int align) {
        // Lets labels be painted before any screen has created the shared painter.
        if (focusBar == null) {
            initSoftKeys();
            initFocusBar();
            paintHeader(graphics, colors);
        }

        // The per-key background bar is drawn only when neither the compact footer nor the footer
        // image provides one.
        if (!compactLayout && footerImage == null) {
            focusBar.setHighlight(true, 5, GameManager.resources.getInt("SKBGRD", 16));
            focusBar.paint(x, y, buttonWidth, buttonHeight, graphics);
        }

        graphics.setColor(colors[4]);
        graphics.setFont(CommandSet.boldFont);
        if (footerImage != null) {
            // Centres the text in the footer: with screenHeight 320, footerHeight 30 and a
            // 16-pixel bold font, the bottom is 320-15+8 = 313, so the text spans 297–313 around
            // the footer centre 305.
            height = screenHeight - (footerHeight >> 1) + (CommandSet.boldFont.getHeight() >> 1);
        }

        graphics.drawString(label, width, height, Graphics.BOTTOM | align);
    }

    public final void paintTitle(Graphics graphics) {
        paintTextBlock(graphics, 0);
    }

    /**
     * logoHeight is the top of the block; an image band is filled with paletteColors[1] behind the
     * image before the text is drawn below it.
     */
    public final void paintTextBlock(Graphics graphics, int logoHeight) {
        if (this.image != null) {
            graphics.setColor(this.paletteColors[1]);
            graphics.fillRect(0, logoHeight, screenWidth, this.image.getHeight());
            graphics.drawImage(this.image, screenWidth / 2, logoHeight, Graphics.HCENTER | Graphics.TOP);
        }

        if (!TextUtils.isEmpty(this.text)) {
            int headerOffset = 0;
            graphics.setFont(CommandSet.defaultFont);
            if (this.hasSubtitle) {
                graphics.setFont(CommandSet.boldFont);
            }

            headerOffset = lineHeight;
            if (!this.titleHidden) {
                // Without an image the bar covers the whole contentHeight; with one it is
                // lineHeight+4 high directly under the image.
                this.headerBar.paint(0, this.image == null ? logoHeight : logoHeight + this.image.getHeight(), screenWidth, this.image == null ? this.contentHeight : headerOffset + 4, graphics);
            }

            if (this.hasSubtitle) {
                graphics.setColor(GameManager.resources.getInt(95, 16));
            } else {
                graphics.setColor(this.paletteColors[2]);
            }

            // Text top: with logoHeight 0 it goes below the image (a 40-pixel image puts it at 41)
            // or, with no image but a menu, at rowHeight-4+1; a non-zero logoHeight is used as is.
            int fontOffset = this.image == null ? 0 : this.image.getHeight();
            if (this.menu != null && this.image == null) {
                fontOffset = this.menu.rowHeight - 4;
            }

            logoHeight = logoHeight == 0 ? logoHeight + fontOffset : logoHeight;
            int iconOffset = logoHeight + 1;
            int texelWidth = 0;
            if (this.icon != null) {
                texelWidth = this.icon.getWidth();
                // The clip is reset to the full screen afterwards, so any clip the caller set is
                // lost.
                // Centres the icon vertically within contentHeight below fontOffset.
                int iconY = fontOffset + (this.contentHeight - fontOffset - this.icon.getHeight()) / 2;
                graphics.setClip(3, iconY, texelWidth, this.icon.getHeight());
                graphics.drawImage(this.icon, 3, iconY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            // Only left alignment makes room for the icon; centre and right ignore it, with a
            // 4-pixel margin on the right.
            if (this.textAlign == Graphics.LEFT) {
                graphics.drawString(this.text, 4 + texelWidth, iconOffset, Graphics.TOP | Graphics.LEFT);
            } else if (this.textAlign == Graphics.HCENTER) {
                graphics.drawString(this.text, screenWidth / 2, iconOffset, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(this.text, screenWidth - 4, iconOffset, Graphics.TOP | Graphics.RIGHT);
            }
        }

    }

    /**
     * Fills from the bottom of the title block, contentHeight, downward.
     */
    public void paintBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        // the footer strip is left free only when a footer image is drawn
        graphics.fillRect(0, this.contentHeight, screenWidth, !hasTitle && footerImage != null ? (screenHeight - this.contentHeight) - footerHeight : screenHeight - this.contentHeight);
    }

    public final void setBarColors(int from, int to) {
        this.headerBar = new CellPainter(from, to, 0, false, false);
    }

    /**
     * A count below 1 keeps the current array; a new array drops every stored item.
     */
    public final void allocateItems(int count) {
        if (count >= 1) {
            this.items = new Object[count];
        }
    }

    /**
     * Null items and indices at or past the end are ignored; a negative index is not checked and
     * makes the array access throw.
     */
    public final void setItem(Object item, int index) {
        if (this.items != null && index < this.items.length && item != null) {
            this.items[index] = item;
        }
    }

    /**
     * Returns null when no array exists or the index is at or past its end.
     */
    public Object getItem(int index) {
        Object item = null;
        if (this.items != null && index < this.items.length) {
            item = this.items[index];
        }

        return item;
    }

    public void clearItems() {
        this.items = null;
    }

    /**
     * Mixes resource colours with fixed RGB literals in 22 slots; this class reads only slots 1
     * and 2.
     */
    private void initColors() {
        this.paletteColors = new int[]{GameManager.resources.getColor(56), 16777215, GameManager.resources.getColor(50), 16777215, 0, GameManager.resources.getColor(52), 0, GameManager.resources.getColor(45),
                GameManager.resources.getColor(47), GameManager.resources.getColor(141), GameManager.resources.getColor(51), 0, GameManager.resources.getColor(49), 16777215, 13421772, 12303291, 16777215,
                GameManager.resources.getColor(58), GameManager.resources.getColor(59), 0, GameManager.resources.getColor(46), GameManager.resources.getColor(48)};
    }

    /**
     * The loops run to cols and rows inclusive so a partial tile covers the right and bottom
     * edges: 240/8 = 30 gives 31 columns, 248 pixels wide.
     */
    public static void paintTiledBackground(Graphics graphics) {
        if (backgroundPattern != null) {
            int tileW = backgroundPattern.getWidth();
            int tileH = backgroundPattern.getHeight();
            int cols = screenWidth / tileW;
            int rows = screenHeight / tileH;

            for (int col = 0; col <= cols; ++col) {
                for (int row = 0; row <= rows; ++row) {
                    graphics.drawImage(backgroundPattern, col * tileW, row * tileH, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Example: screenHeight 320, footerHeight 20, contentHeight 40, scrollOffset 0 and a 24-pixel
     * menu row give a 236-pixel track starting at y 64.
     */
    public final void updateScrollGeometry() {
        this.scrollTrackHeight = (screenHeight - footerHeight);
        this.scrollBarTop = this.contentHeight;
        this.scrollTrackHeight -= this.contentHeight;
        this.scrollTrackHeight += this.scrollOffset;
        if (this.menu != null && this.flagT) {
            this.scrollTrackHeight -= this.menu.rowHeight;
            this.scrollBarTop += this.menu.rowHeight;
        }

        this.layoutDirty = true;
    }

    public final void paintScrollBar(Graphics graphics) {
        this.updateScrollGeometry();
        // Shown when content is taller than the track or already scrolled, and never when
        // scrollMax is 0, which also keeps the division below from running.
        if ((this.scrollMax > this.scrollTrackHeight || this.scrollTarget > 0) && this.scrollMax > 0) {
            // Per-mille scale: a 236 track over scrollMax 472 gives scale 500, a 118-pixel thumb,
            // and scrollTarget 100 puts its top at 50.
            int scale = this.scrollTrackHeight * 1000 / this.scrollMax;
            this.scrollThumbHeight = this.scrollTrackHeight * scale / 1000;
            int target = this.scrollTarget - this.scrollOffset;
            // A negative difference falls back to the raw scrollTarget.
            if (target < 0) {
                target = this.scrollTarget;
            }

            this.scrollOffsetTop = target * scale / 1000;
            // The clip limits drawing to the track and is reset to the full screen afterwards.
            graphics.setClip(screenWidth - scrollbarWidth, this.scrollBarTop - this.scrollOffset, scrollbarWidth, this.scrollTrackHeight);
            graphics.setColor(GameManager.resources.getColor("CST"));
            graphics.fillRect(screenWidth - scrollbarWidth, this.scrollBarTop - this.scrollOffset, scrollbarWidth, this.scrollTrackHeight);
            graphics.setColor(GameManager.resources.getColor("CSC"));
            graphics.fillRect(screenWidth - scrollbarWidth, this.scrollOffsetTop + this.scrollBarTop - this.scrollOffset, scrollbarWidth, this.scrollThumbHeight);
            graphics.setColor(GameManager.resources.getColor("CSB"));
            graphics.drawLine(screenWidth - scrollbarWidth, this.scrollBarTop - this.scrollOffset, screenWidth - scrollbarWidth, this.scrollBarTop - this.scrollOffset + this.scrollTrackHeight);
            graphics.drawLine(screenWidth - 1, this.scrollBarTop - this.scrollOffset, screenWidth - 1, this.scrollBarTop - this.scrollOffset + this.scrollTrackHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // The left arrow shows once content has moved left; the right one while content still
        // reaches past the right edge.
        if (this.contentWidth > screenWidth && arrowLeftImage != null && arrowRightImage != null) {
            if (this.scrollX < 0) {
                graphics.drawImage(arrowLeftImage, headerCenterX - arrowLeftImage.getWidth() - 1, headerY, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (this.contentWidth + this.scrollX > screenWidth) {
                graphics.drawImage(arrowRightImage, headerCenterX + arrowRightImage.getWidth() + 1, headerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    public static void setFooterImage(Image img) {
        footerImage = img;
    }

    public static boolean isDigitKey(int keyCode) {
        return (keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9);
    }

    /**
     * Scans every code without stopping at a match, returning true if any matches.
     */
    public static boolean isLeftSoftKey(int keyCode) {
        boolean match = false;
        int index = 0;

        while(index < leftSoftCodes.length) {
            if (keyCode == leftSoftCodes[index]) {
                match = true;
            }

            ++index;
        }

        return match;
    }

    public static boolean isRightSoftKey(int keyCode) {
        boolean match = false;
        int index = 0;

        while(index < rightSoftCodes.length) {
            if (keyCode == rightSoftCodes[index]) {
                match = true;
            }

            ++index;
        }

        return match;
    }

    /**
     * True only when the right slot holds CommandSet.clearCommand itself.
     */
    public final boolean isBackCommandActive() {
        return rightCommand == CommandSet.clearCommand;
    }

    /**
     * Any exception from getGameAction, such as one for an invalid key code, is swallowed and
     * reported as false.
     */
    public static boolean isSelectKey(int keyCode) {
        boolean isSelect = false;

        try {
            int gameAction;
            if ((gameAction = ((Canvas) ScreenManager.getInstance().canvas).getGameAction(keyCode)) == Canvas.FIRE) {
                isSelect = true;
            }
        } catch (Exception e) {
        }

        return isSelect;
    }

    public void tick() {
    }

    /**
     * secondaryImg is not used, and headerImg must be non-null; headerY here differs from what
     * computeLayout sets when a footer image exists, until computeLayout runs again.
     */
    public static void setHeaderImages(Image headerImg, Image secondaryImg) {
        headerImage = headerImg;
        headerCenterX = screenWidth / 2;
        headerY = screenHeight - headerImage.getHeight() - 1;
    }

    /**
     * Returns 0 both for KEY_NUM0 and for any non-digit key.
     */
    public static final int digitValue(int keyCode) {
        return (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) ? 0 : keyCode - Canvas.KEY_NUM0;
    }

    /**
     * Code -11 is always consumed: it closes an open submenu while keeping the overlay, otherwise
     * hides the overlay, or with no overlay sends deleteCommand unless a message box is up. The
     * left soft key counts only with a left command on an active screen; the right one always
     * counts.
     */
    public final boolean handleCommandKey(int keyCode) {
        if (keyCode == -11) {
            if (overlayShown) {
                if (overlayScreen.subMenuOpen) {
                    setOverlayActive(true);
                    overlayScreen.closeSubMenu();
                } else {
                    setOverlayActive(false);
                }
            } else if (CommandSet.deleteCommand != null && !MessageBox.isActive()) {
                this.actionHandler.onCommand(CommandSet.deleteCommand, this);
            }

            return true;
        } else if (this.leftCommand != null && isLeftSoftKey(keyCode) && !this.inactive) {
            this.executeLeftCommand();
            return true;
        } else if (isRightSoftKey(keyCode)) {
            this.executeRightCommand();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing before any overlay exists; unlike the other ways of closing it, this does not
     * reset the overlay's state.
     */
    public static void setOverlayActive(boolean active) {
        if (overlayScreen != null) {
            overlayShown = active;
            SplashScreen.refresh();
        }

    }

    /**
     * Code -8, the one isClearKey also tests, is consumed even while the overlay is open, but
     * onBackKey runs only when it is closed.
     */
    private boolean handleSystemKey(int keyCode) {
        switch (keyCode) {
            case -8:
                if (!overlayShown) {
                    this.onBackKey();
                }

                return true;
            // '#' toggles the Item flag and calls onHashKey, unless the overlay consumes it.
            case Canvas.KEY_POUND:
                if (overlayShown && overlayScreen.handleKey(keyCode)) {
                    overlayShown = false;
                    overlayScreen.resetState();
                    // not consumed here, so the key still goes on to the command keys
                    return false;
                } else {
                    Item.toggleFlag();
                    this.onHashKey();
                }

                return true;
            default:
                return false;
        }
    }

    public void onHashKey() {
    }

    public void onStarKey() {
    }

    public void onBackKey() {
    }

    public void onInit() {
    }

    public void onLayoutChanged() {
    }

    /**
     * Size of the SplashScreen instance, which must be a Displayable.
     */
    public static int getDisplayWidth() {
        return ((Displayable) SplashScreen.getInstance()).getWidth();
    }

    public static int getDisplayHeight() {
        return ((Displayable) SplashScreen.getInstance()).getHeight();
    }

    public static boolean isClearKey(int keyCode) {
        return keyCode == -8;
    }

    /**
     * Game action as mapped by the SplashScreen instance, which must be a Canvas.
     */
    public static int getGameAction2(int keyCode) {
        return ((Canvas) SplashScreen.getInstance()).getGameAction(keyCode);
    }
}
