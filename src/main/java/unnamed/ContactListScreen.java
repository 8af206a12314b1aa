/*
 * Draws one account's contact list below a shared status bar and chat area, and turns key presses
 * into selection moves, search filtering and menu commands. The row window lives in selectedIndex,
 * topIndex and visibleRows. After each move it is copied into the ContactListManager's focusIndex
 * and visibleCount, so setAccount and reloadContacts can restore it. setAccount has to run before
 * painting or key handling, because loadStatusIcon, the row height and the command labels all come
 * from the account. tick counts down and then slides the list up over the chat area one pixel per
 * call, while paintContent chooses the offline message, the tip or the rows by account state; menu
 * building writes into the static Commands objects and BaseScreen.overlayScreen, which other
 * screens share.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs full screen and draws its own status bar, chat strip and rows; needsRepaint, frameDelay,
 * scrollMax, scrollTarget and the command binding used throughout are inherited from BaseScreen.
 */
public final class ContactListScreen
        extends BaseScreen
{

    /**
     * Paints the highlight bar behind the selected row in paintContacts; its first two arguments
     * come from resource ints 145 and 146.
     */
    public CellPainter gradient;
    /**
     * Its width becomes iconWidth and its height feeds rowHeight in setAccount, so this icon has
     * to load from every protocol folder.
     */
    public Image statusOnlineIcon;
    /**
     * Fills the list area, the offline message area and the tip area; setColors replaces this
     * default.
     */
    private int backgroundColor = 16777215;
    /**
     * Despite the name, paintContacts draws the text of every row except the empty marker in this
     * color, whether the row is selected or not.
     */
    private int selectedColor = 0;
    /**
     * Color of the no-match message that paintContacts shows when a search finds nothing.
     */
    private int normalColor = 0;
    /**
     * Color of the tip title drawn by paintTip.
     */
    private int tipColor = 0;
    /**
     * Color for the status part of a row, the text after the '-' separator that paintContacts
     * appends to the name.
     */
    private int secondaryColor = 156;
    /**
     * Text color paintContacts uses for the row whose text equals the list's empty marker.
     */
    public int highlightColor = 0;
    /**
     * Drawn for a group whose visible flag is clear and whose state is not 1; downArrowIcon is
     * used when the state is 1.
     */
    public Image rightArrowIcon;
    public Image downArrowIcon;

    /**
     * Source of the rows (visibleItems) and of the stored selection; replaced by setAccount and
     * reloadContacts, and null until setAccount runs, which paintContent checks.
     */
    public ContactListManager contactList;
    public StatusBar statusBar;
    /**
     * Chat roster of the account; conversation rows look up their Chat here to pick the new or
     * read icon.
     */
    public ChatRegistry chatRoster;
    public ResourceStore resources;
    public UpdateService updateService;
    public MessageBox messageBox;
    public Account account;
    public boolean busy = false;

    /**
     * Rows that fit between listTop and the footer, recomputed by clampScroll; the selection is
     * kept at most visibleRows - 2 rows below topIndex.
     */
    public int visibleRows = 0;
    /**
     * Index of the first row paintContacts draws; also stored in the manager's visibleCount after
     * each move.
     */
    public int topIndex = 0;
    /**
     * Cached size of contactList.visibleItems, refreshed after each rebuild or toggle, because the
     * selection and scroll math read this value and not the vector.
     */
    public int itemCount = 0;
    public Font font;
    public Font headerFont = CommandSet.defaultFont;
    public boolean fullRepaint;
    public int iconWidth = 0;
    public int rowHeight = 0;
    /**
     * Ticks left before tick starts sliding the list; resetScroll sets it to 5000 / frameDelay,
     * and resetState sets it to Integer.MAX_VALUE, which in practice stops the slide.
     */
    public int delayCounter = Integer.MAX_VALUE;
    public int scrollOffset = 0;      // pixels the list has slid up over the chat area
    public int viewHeight = 0;        // height of the chat area above the list
    public int listTop = 0;           // top of the list: below the status bar, or the chat area
    public int selectedIndex = 0;
    public int textScroll = 0;        // horizontal text scroll for long entries
    public boolean textOverflow = false; // selected entry text overflows available width
    public int scrollTick = 0;        // frame counter for scroll pacing
    /**
     * Starting at -1 makes the first paintTip call step it to 0, which loads a tip at once.
     */
    public int tipIndex = -1;         // ticks since the current tip was shown
    /**
     * Current tip split into lines by TextUtils.wrapText; null until paintTip loads the first tip.
     */
    public Vector tipLines = null;
    public int tipInterval = 80;      // ticks between tip advances
    public AppController appController;
    /**
     * Width of 'W' in the list font, used as a right margin when fitting row text.
     */
    public int charWidth = 0;
    public int iconOffset = 0;        // vertical text offset within row for alignment

    /**
     * Set when the current tip is taller than the space above the footer, so paintTip drops one
     * line every two seconds.
     */
    private boolean tipScrolling = false;
    /**
     * First tip line drawn; advanced only while tipScrolling is set.
     */
    private int tipScrollIndex = 0;
    /**
     * Makes the next paintTip call measure the tip again and decide whether it scrolls; set for
     * each new tip and by onResume.
     */
    private boolean tipNeedsLayout = true;
    /**
     * System.currentTimeMillis() of the last tip scroll step.
     */
    private long tipScrollTime = 0L;
    /**
     * Index into bannerFrames, stepped once per paintContacts call and wrapped after 3, which
     * gives a four-frame animation.
     */
    private int blinkFrame = 0;
    /**
     * Frames drawn for groups whose visible flag is set, loaded from BANNER_ANIM_PREFIX plus 0 to
     * 3.
     */
    private Image[] bannerFrames;

    /**
     * Panel holding searchField, drawn in place of the status bar while a search is active;
     * created by showSearchBar.
     */
    public ListPanel searchBar;
    public TextInputField searchField;
    /**
     * Selection, top row and group states recorded by enterSearchMode when a search starts.
     */
    public int savedIndex = 0;
    public int savedTop = 0;
    public int[] savedSelection = null;
    /**
     * When false, updateTitle neither reapplies nor closes an active search.
     */
    public boolean searchEnabled = true;
    /**
     * One-shot request from moveDown or moveUp to take one more step; it is cleared before the
     * recursive call.
     */
    public boolean skipFlag = false;
    /**
     * Current frame in the tip icon strip, wrapped to 0 once it reaches the frame count.
     */
    public int tipFrame = 0;
    /**
     * Set on each slide step and cleared once the slide ends, and that change forces one last
     * repaint.
     */
    public boolean scrollPending = true;
    /**
     * Set during and at the end of a slide; tick clears it when it requests a repaint for a
     * changed list.
     */
    public boolean pendingScroll = false;
    /**
     * Set by applyFilter when a search matches nothing; the next tick clears it and reduces the
     * commands to the search command.
     */
    public boolean searchRequested = false;

    private static final String BANNER_ANIM_PREFIX = "/banim";
    /**
     * Must stay at least 4, because paintContacts wraps blinkFrame only after it passes 3.
     */
    private static final int BANNER_FRAME_COUNT = 4;

    /**
     * Constructs the contact list screen, looks up the shared services
     * and loads the group loading animation frames.
     */
    public ContactListScreen()
    {

        super(1022);
        super.wrapsAround = false;

        this.appController = AppController.getInstance();
        this.statusBar = StatusBar.getInstance();
        this.resources = AppController.getResources();
        this.messageBox = MessageBox.getInstance();
        super.fullScreen = true;

        this.updateService = UpdateService.getInstance();
        this.font = CommandSet.defaultFont;
        this.charWidth = this.font.charWidth('W');
        this.gradient = new CellPainter(
                GameManager.resources.getInt(145, 16),
                GameManager.resources.getInt(146, 16), 0, false, true
        );

        setHost(Messenger.getInstance().navigator, Messenger.getInstance());

        this.bannerFrames = new Image[BANNER_FRAME_COUNT];

        // Builds the paths /banim0 through /banim3 from the prefix and the loop index.
        for (int i = 0; i < bannerFrames.length; i++)
        {
            this.bannerFrames[i] = this.resources.loadImage(BANNER_ANIM_PREFIX + i, false);
        }

    }

    /**
     * Loads an icon from the current account's protocol folder.
     *
     * @param filename icon filename suffix (e.g., "/status_busy")
     * @return loaded image from the protocol-prefixed path
     */
    public final Image loadStatusIcon(String filename)
    {
        // Builds "/" + protocol + filename, so protocol "aim" with "/status_busy" gives
        // "/aim/status_busy"; the account must already be set by setAccount, or reading
        // account.protocol throws a NullPointerException.
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append("/").append(
                account.protocol);
        stringBuffer.append(filename);
        return resources
                .loadImage(stringBuffer.toString(), false);
    }

    /**
     * Switches the screen to the given account.
     * Loads the protocol icons, picks up the account's contact list and
     * chat roster, relabels the commands for the account and recomputes
     * the row layout.
     *
     * @param account account to show
     */
    public final void setAccount(Account account)
    {
        // Stored first, because loadStatusIcon and every relabel below read this field.
        this.account = account;
        String prefix = "/" + account.protocol;
        // These three icons are loaded once per account switch and reused on every paint.
        this.statusOnlineIcon = this.resources.loadImage(prefix + "/status_online", false);
        this.rightArrowIcon = this.resources.loadImage(prefix + "/rightarrow", false);
        this.downArrowIcon = this.resources.loadImage(prefix + "/downarrow", false);

        // Takes the account's list without forcing a reload (false); the visible list is rebuilt
        // at once and its modified flag toggled only when it is marked modified and this screen is
        // on top.
        this.contactList = account.getContacts(false);
        if (this.contactList.modified && this.appController.screens.current == this)
        {
            this.contactList.rebuildVisible();
            this.contactList.toggleModified();
        }
        this.chatRoster = account.getChatRoster();

        // The Commands objects are static and shared, so each switch relabels them with the texts
        // for this account.
        Commands.cmdConnect.setLabel(this.appController.getLabel(48, this.account));
        Commands.cmdParent.setLabel(this.resources.getString(5));
        Commands.cmdProfile.setLabel(this.appController.getLabel(46, this.account));
        Commands.cmdRemove.setLabel(this.appController.getLabel(59, this.account));
        Commands.cmdRename.setLabel(this.appController.getLabel(52, this.account));
        Commands.cmdBlock.setLabel(this.appController.getLabel(55, this.account));
        Commands.cmdUnblock.setLabel(this.appController.getLabel(111, this.account));
        Commands.cmdDelete.setLabel(this.appController.getLabel(56, this.account));
        Commands.cmdOptions.setLabel(this.appController.getLabel(53, this.account));
        // Accounts with protocol yhoo take the chat label from resource string 235, all others
        // from label 45.
        if (this.account.hasProtocol("yhoo"))
            Commands.cmdChat.setLabel(this.resources.getString(235));
        else
            Commands.cmdChat.setLabel(this.appController.getLabel(45, this.account));
        Commands.cmdAway.setLabel(this.appController.getLabel(28, this.account));
        Commands.cmdInvisible.setLabel(this.appController.getLabel(25, this.account));
        Commands.cmdBusy.setLabel(this.appController.getLabel(27, this.account));
        // Warn, ignore and file labels are set only when the account supports them; otherwise they
        // keep whatever label they had before.
        if (this.account.hasWarn)
            Commands.cmdWarn.setLabel(this.appController.getLabel(40, this.account));
        if (this.account.hasIgnore)
            Commands.cmdIgnore.setLabel(this.appController.resources.getString(174));
        if (this.account.hasFile)
            Commands.cmdFile.setLabel(this.appController.getLabel(108, this.account));

        // Restores the selection and top row that moveDown, moveUp and the screen callbacks stored
        // in the manager.
        this.selectedIndex = this.contactList.focusIndex;
        this.topIndex = this.contactList.visibleCount;
        this.itemCount = this.contactList.visibleItems.size();
        this.iconWidth = this.statusOnlineIcon.getWidth();
        int iconHeight = this.statusOnlineIcon.getHeight();
        int fontHeight = this.headerFont.getHeight();
        // rowHeight is the taller of the online icon and the header font, plus 1 px, and
        // iconOffset centres the text: a 16 px icon with a 12 px font gives rowHeight 17 and
        // iconOffset 2.
        this.rowHeight = iconHeight > fontHeight ? iconHeight : fontHeight;
        this.rowHeight += 1;
        this.iconOffset = iconHeight > fontHeight ? (iconHeight - fontHeight) / 2 : 0;
        ImageAsset theme;
        // The theme image becomes the static BaseScreen.titleImage that paintContacts draws in the
        // lower right corner.
        BaseScreen.titleImage = (theme = this.updateService.getTheme(this.account)).getImage();
        // clampScroll divides by rowHeight, so it has to run after the row height is known.
        clampScroll();
        refreshSelected();
    }

    /**
     * Reloads the contact list of the current account,
     * keeping the stored selection and top row.
     */
    public final void reloadContacts()
    {
        // Fetches the list when setAccount has not stored one yet.
        if (this.contactList == null)
            this.contactList = this.account.getContacts(false);
        // Toggles modified only when it is clear, before the stored selection is read.
        if (!this.contactList.modified)
            this.contactList.toggleModified();
        this.selectedIndex = this.contactList.focusIndex;
        this.topIndex = this.contactList.visibleCount;
        this.itemCount = this.contactList.visibleItems.size();
        // Replaces the list with a forced reload (true) and then toggles the new list's modified
        // flag once; the selection and counts read above come from the previous list.
        this.contactList = this.account.getContacts(true);
        this.contactList.toggleModified();
        clampScroll();
    }

    /**
     * Ensures the selected index is within valid bounds,
     * recomputes the visible row count, repositions the status bar
     * and the search bar, and adjusts topIndex so that the
     * selection stays visible.
     */
    private void clampScroll()
    {
        // An index past the end drops to the last row; 0 is left alone, so an empty list keeps
        // selectedIndex at 0 rather than -1.
        if (this.selectedIndex > 0 && this.selectedIndex >= this.itemCount)
            this.selectedIndex = this.itemCount - 1;
        // Rows that fit from listTop to the footer, counting the pixels already slid over the chat
        // area, plus 3: screen 320, listTop 40, scrollOffset 0, footer 30 and rowHeight 17 give
        // (320 - 40 + 0 - 30 + 3) / 17 = 14.
        this.visibleRows = (screenHeight - this.listTop + this.scrollOffset - BaseScreen.footerHeight + 3) / this.rowHeight;
        // The status bar moves up with the slide: viewHeight 60 and scrollOffset 20 put its top at
        // 40.
        this.statusBar.setTop(this.viewHeight - this.scrollOffset);
        if (this.searchBar != null)
            this.searchBar.setContentHeight(this.statusBar.top - 3);
        // Any marquee on the old selection starts over.
        textScroll = 0;
        textOverflow = false;
        // Keeps the selection at most visibleRows - 2 rows below topIndex: visibleRows 14,
        // topIndex 0 and selectedIndex 15 give topIndex 15 - 14 + 2 = 3.
        if (this.selectedIndex - this.topIndex > this.visibleRows - 2 && this.selectedIndex < this.itemCount)
        {
            this.topIndex = this.selectedIndex - this.visibleRows + 2;
            return;
        }
        // A selection above the window becomes the top row.
        if (this.selectedIndex < this.topIndex)
        {
            this.topIndex = this.selectedIndex;
            return;
        }
    }

    /**
     * Sets up the soft-key commands for the selected row.
     *
     * @param menuType      1 for a normal group, 2 for the all-contacts group, 3 for the conversations list
     * @param status        expansion state of the row's group
     * @param selectedEntry selected contact, or null for a group row
     * @param isLabel       true when the selected row is a text label
     */
    private void buildContextMenu(int menuType, int status, Contact selectedEntry, boolean isLabel)
    {
        // While the app is busy or the account is connecting, only the select binding is cleared
        // (for non-label rows) and no other command changes.
        if (AppController.getInstance().screenBusy || this.account.isConnecting)
        {
            if (!isLabel)
                bindCommand(this.actionHandler, null);
            return;
        }

        // Removes the row-specific commands first, so each call rebuilds them from scratch for the
        // new row.
        removeCommand(Commands.cmdChat);
        removeCommand(Commands.cmdPrimary);
        removeCommand(Commands.cmdSecondary);
        removeCommand(Commands.cmdSearch);
        Commands.cmdRemove.setLabel(this.appController.getLabel(59, this.account));

        // From state 9 up the left soft key is bound and switch removed; below 9 control skips to
        // the end, which drops the left command and offers switch.
        if (this.account.state >= 9)
        {
            removeCommand(CommandSet.cmdSwitch);
            addCommand(CommandSet.cmdLeft, 0);
            bindCommand(CommandSet.cmdLeft);
            // A null entry means a group row or a label; for a group, select is bound to
            // cmdPrimary when its state is 0 and to cmdSecondary otherwise, the same choice
            // showItemCommands makes for its top menu.
            if (selectedEntry == null)
            {
                if (this.account.state < 9)
                {
                    addCommand(CommandSet.cmdSwitch, 1);
                } else
                {
                    removeCommand(CommandSet.cmdSwitch);
                    if (status == 0)
                    {
                        if (!isLabel)
                            bindCommand(this.actionHandler, Commands.cmdPrimary);
                    } else
                    if (!isLabel)
                        bindCommand(this.actionHandler, Commands.cmdSecondary);
                    addCommand(CommandSet.cmdRight, 1);
                }
            }
            if (this.account.state >= 9)
            {
                removeCommand(CommandSet.cmdSwitch);
            }
            // A contact whose group has state 1 gets its select action from the menu type: chat
            // for types 1 and 2, replaced by unblock for blocked contacts on non-yhoo group-chat
            // accounts, and edit for the conversations list.
            if (status == 1 && selectedEntry != null)
            {
                switch (menuType)
                {
                    case 2:
                        // On the all-contacts list a blocked contact never gets chat bound to
                        // select, while cmdChat itself is still added as a command.
                        if (!selectedEntry.blocked && !isLabel)
                            bindCommand(this.actionHandler, Commands.cmdChat);
                        addCommand(Commands.cmdChat);
                        // On group-chat accounts other than "yhoo", a blocked contact replaces
                        // chat with unblock as the action.
                        if (this.account.hasGroupChat && !this.account.protocol
                                .equals("yhoo") && selectedEntry.blocked)
                        {
                            removeCommand(Commands.cmdChat);
                            if (!isLabel)
                                bindCommand(this.actionHandler, Commands.cmdUnblock);
                        }
                        break;

                    case 1:
                        if (!isLabel)
                            bindCommand(this.actionHandler, Commands.cmdChat);

                        if (this.account.hasGroupChat && !this.account.protocol
                                .equals("yhoo") && selectedEntry.blocked)
                        {
                            removeCommand(Commands.cmdChat);
                            if (!isLabel)
                                bindCommand(this.actionHandler, Commands.cmdUnblock);
                        }
                        break;

                    case 3:
                        if (this.account.state >= 9)
                            if (!isLabel)
                                bindCommand(this.actionHandler, Commands.cmdEdit);
                        // The remove label depends on whether getGroupNameOf finds a group for the
                        // contact: label 58 when it returns null, 59 otherwise.
                        String firstGroup = this.contactList.getGroupNameOf(selectedEntry.name);
                        if (firstGroup == null)
                            Commands.cmdRemove.setLabel(this.appController.getLabel(58, this.account));
                        if (firstGroup != null)
                            Commands.cmdRemove.setLabel(this.appController.getLabel(59, this.account));
                        break;

                    default:
                        break;
                }
                addCommand(CommandSet.cmdRight, 1);
            }
            // The search command is added while a search runs, and the account tabs are disabled
            // for that time.
            if (this.appController.searchActive)
                addCommand(Commands.cmdSearch, 1);
            AppController.tabs.enabled = !this.appController.searchActive;
            return;
        }
        // Below state 9 the left command is dropped and switch is offered on the right.
        removeCommand(CommandSet.cmdLeft);
        addCommand(CommandSet.cmdSwitch, 1);
    }

    /**
     * Renders the contact list screen: the chat area above the list,
     * the account status icon, the status bar or search bar, and then
     * either the empty/offline message, the tip, or the contact rows.
     */
    public final void paintContent(Graphics graphics)
    {
        // The pending refresh request is consumed here; painting below proceeds the same way
        // either way.
        if (this.appController.pendingRefresh)
        {
            this.appController.pendingRefresh = false;
        }
        if (this.contactList == null)
            return;
        // Any exception thrown while painting is caught at the end and ignored, so the frame
        // simply stops where it failed.
        try
        {
            Object currentScreen;
            // Painting is skipped while another screen is on top.
            if ((currentScreen = this.appController.screens.current) != this)
                return;
            String displayName = this.account.getDisplayName();
            String statusText;
            if (!TextUtils.isEmpty(statusText = this.account.statusText))
                this.statusBar.subtitle = statusText;
            else
                this.statusBar.subtitle = "";
            this.statusBar.setNameText(displayName, this.account);
            // A modified list is reloaded and recounted; if the selection fell off the end it
            // steps back one, so 5 rows shrinking to 4 moves index 4 to 3, except that index 0
            // stays during a search.
            if (this.contactList.modified)
            {
                this.account.getContacts(true);
                refreshSelected();
                this.itemCount = this.contactList.visibleItems.size();
                if (this.selectedIndex == this.itemCount && (!this.appController.searchActive || this.selectedIndex != 0))
                    this.selectedIndex--;
                // The flag is toggled back and iconsDirty is set, so the status icon below is
                // reloaded in this same frame.
                this.contactList.toggleModified();
                this.needsRepaint = true;
                this.appController.iconsDirty = true;
            }
            byte numAccounts;
            // With several accounts, each other account whose roster has unread chats has its tab
            // entries, matched by rosterIndex against itemId, marked dirty.
            if ((numAccounts = this.appController.countAccounts()) > 1)
            {
                for (int i = 0; i < numAccounts; i++)
                {
                    Account otherAccount;
                    ChatRegistry otherRoster;
                    if (!(otherAccount = this.appController.getAccount(i)).equals(this.account) && (otherRoster = otherAccount.getChatRoster()) != null)
                    {
                        if (otherRoster.unread)
                        {
                            int id = otherAccount.rosterIndex;
                            for (int entry = 0; entry < AppController.tabs.itemCount; entry++)
                            {
                                ListEntry listEntry;
                                if ((listEntry = AppController.tabs
                                        .getItem(entry)).itemId == id)
                                {
                                    listEntry.dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // The chat area is drawn only while the list has not fully slid over it, clipped to
            // the part still showing, which is viewHeight - scrollOffset pixels tall.
            if (this.scrollOffset != this.viewHeight)
            {
                graphics.setClip(0, 0, BaseScreen.screenWidth, this.viewHeight - this.scrollOffset);
                this.appController.paintChats(graphics, this.fullRepaint);
                graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
            // The status icon is reloaded only when iconsDirty is set; states 1 to 4 and 9 to 13
            // map to icon files, and any other state sets a null avatar.
            if (this.appController.iconsDirty)
            {
                Image statusIcon2 = null;
                switch (this.account.state)
                {
                    case 9:
                        statusIcon2 = loadStatusIcon("/status_online");
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // msn uses its own not_logged_in icon for states 1 to 4.
                        if (this.account.protocol.equals("msn"))
                        {
                            statusIcon2 = loadStatusIcon("/not_logged_in");
                        } else
                        {
                            statusIcon2 = loadStatusIcon("/status_offline");
                        }
                        break;
                    case 13:
                        // In state 13 the account of the current user shows the offline icon, and
                        // any other account shows idle.
                        if (this.account.userId.equals(this.appController.getCurrentUser()))
                        {
                            statusIcon2 = loadStatusIcon("/status_offline");
                        } else
                        {
                            statusIcon2 = loadStatusIcon("/status_idle");
                        }
                        break;
                    case 12:
                        statusIcon2 = loadStatusIcon("/status_invisible");
                        break;
                    case 11:
                        statusIcon2 = loadStatusIcon("/status_busy");
                        break;
                    case 10:
                        statusIcon2 = loadStatusIcon("/status_away");
                        break;
                    default:
                        break;
                }
                this.statusBar.setAvatar(statusIcon2);
                this.appController.iconsDirty = false;
            }
            // While a search runs, the search bar replaces the status bar on a band filled with
            // resource color 57, and the same color is written into the bar's color slot 19.
            if (this.searchBar != null && this.appController.searchActive)
            {
                graphics.setColor(this.resources.getColor(57));
                graphics.fillRect(0, this.statusBar.top, BaseScreen.screenWidth, this.statusBar.barHeight);
                this.searchBar.colors[19] = this.resources.getColor(57);
                this.searchBar.paintItems(graphics);
            } else
            {
                boolean newMessage;
                // The new-IM flag is set when the roster has unread chats or the account carries a
                // newImIcon.
                if (!(newMessage = this.account.getChatRoster().hasUnread()) && this.account.newImIcon != null)
                    newMessage = true;
                this.statusBar.hasNewIm = newMessage;
                this.statusBar.paint(graphics);
            }
            // State 2 or visible 0 shows the empty message and zeroes scrollMax and scrollTarget,
            // so no scroll position is kept.
            if (this.account.state == 2 || this.account.visible == 0)
            {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(0, this.listTop - this.scrollOffset, BaseScreen.screenWidth, BaseScreen.screenHeight - this.listTop + this.scrollOffset);
                paintEmptyMessage(graphics);
                this.scrollMax = 0;
                this.scrollTarget = 0;
                return;
            }
            // Other states below 4 show the tip in place of the rows.
            if (this.account.state < 4)
            {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(0, this.listTop, BaseScreen.screenWidth, BaseScreen.screenHeight - this.listTop);
                paintTip(graphics, true);
                this.scrollTarget = 0;
                this.scrollMax = 0;
                return;
            }
            this.needsRepaint = false;
            paintContacts(graphics);
            paintTitle(graphics);
            // scrollMax is the full height of all rows; once the list has slid over the chat area
            // and every row fits, it is zeroed.
            this.scrollMax = this.itemCount * this.rowHeight;
            if (this.scrollOffset == this.viewHeight)
            {
                if (screenHeight - this.listTop + this.scrollOffset - BaseScreen.footerHeight
                        + 3 > this.itemCount * this.rowHeight)
                {
                    this.scrollMax = 0;
                    if (this.topIndex == 0)
                    {
                        this.scrollTarget = 0;
                    }
                } else
                {
                    // After the slide, scrollTarget adds viewHeight except at the top: topIndex 3,
                    // rowHeight 17 and viewHeight 60 give 111.
                    this.scrollTarget = this.topIndex == 0 ? 0 : this.topIndex * this.rowHeight + this.viewHeight;
                }
            } else
            {
                // During the slide scrollTarget counts only the rows above the window, for example
                // 3 * 17 = 51.
                this.scrollTarget = this.topIndex * this.rowHeight;
            }
            // The scroll bar is drawn only when there is at least one row.
            if (this.contactList.visibleItems.size() > 0)
            {
                paintScrollBar(graphics);
                return;
            }
        } catch (Exception exception)
        {
        }
    }

    /**
     * Refreshes the title and layout.
     */
    public final void refresh()
    {
        updateTitle();
    }

    /**
     * Marks the list for repainting and requests a screen refresh.
     */
    public final void clearState()
    {
        // needsRepaint is set before the refresh, so the requested frame picks up the change.
        this.needsRepaint = true;
        SplashScreen.refresh();
    }

    /**
     * Relabels the chat command, recomputes the layout from the current
     * bar height, refreshes the status bar, keeps the selection visible
     * and reapplies an active search filter.
     */
    public final void updateTitle()
    {
        if (this.account.hasProtocol("yhoo"))
            Commands.cmdChat.setLabel(this.resources.getString(235));
        else
            Commands.cmdChat.setLabel(this.appController.getLabel(45, this.account));
        // Commands for the selected row are rebuilt before the layout values below change.
        refreshSelected();
        // listTop takes the value getContactCount returns, while viewHeight and the status bar top
        // both take the bar height.
        this.listTop = this.appController.getContactCount();
        this.viewHeight = AppController.getBarHeight();
        this.statusBar.setTop(AppController.getBarHeight());
        this.statusBar.setNameText(this.account.getDisplayName(), this.account);
        // resetScroll computes delayCounter from the frameDelay in force before it is set to 100
        // below; after resetState (500) that is 5000 / 500 = 10 ticks.
        resetScroll();
        if (this.account.pendingCount != 0)
            this.statusBar.startAnimation();
        this.busy = false;
        this.frameDelay = 100;
        this.fullRepaint = true;
        // Stores any top-row change in the manager, so a later setAccount restores the same
        // window.
        if (this.selectedIndex > this.topIndex + this.visibleRows - 2)
        {
            this.topIndex++;
            this.contactList.visibleCount = this.topIndex;
        } else
        if (this.selectedIndex < this.topIndex)
        {
            this.topIndex = this.selectedIndex;
            this.contactList.visibleCount = this.topIndex;
        }
        this.appController.iconsDirty = true;
        // An active search is reapplied when its text is not blank; blank text dispatches
        // cmdSearch through the app controller instead.
        if (this.appController.searchActive && this.searchEnabled)
        {
            if (this.searchField.getText().trim().length() > 0)
                applyFilter();
            else
                this.appController.dispatchCommand(Commands.cmdSearch, this);
        }
        // Not forced: the roster's unread flag is cleared only if it has no unread chats left.
        clearRosterUnread(false);
    }

    /**
     * Stops any running animation state, slows the frame rate
     * and slides the list back to its resting position.
     */
    public final void resetState()
    {
        this.busy = false;
        // A frame delay of 500 with delayCounter at Integer.MAX_VALUE keeps tick counting down
        // without sliding until resetScroll sets a real countdown.
        this.frameDelay = 500;
        this.delayCounter = Integer.MAX_VALUE;
        this.fullRepaint = false;
        // Both this class's scrollOffset and BaseScreen's field are zeroed, because tick keeps
        // them equal; the list returns below the chat area.
        this.scrollOffset = 0;
        super.scrollOffset = 0;
    }

    /**
     * Sets the colors used by the list. Only the background, selected,
     * normal, tip and secondary colors are kept.
     */
    public final void setColors(int backgroundColor, int selectedBgColor, int background, int selected, int border, int softkey, int tipBg, int tipBorder)
    {
        // The first, second and fourth arguments are not stored: background goes to
        // backgroundColor, border to selectedColor, softkey to normalColor, tipBg to tipColor and
        // tipBorder to secondaryColor.
        this.backgroundColor = background;
        this.selectedColor = border;
        this.normalColor = softkey;
        this.tipColor = tipBg;
        this.secondaryColor = tipBorder;
    }

    /**
     * Renders the contact rows: labels, contacts with their status icons
     * and status text, and group headers with arrow icons. The selected
     * row is highlighted and its text scrolls horizontally when it does
     * not fit. Shows a "no match" text when a search finds nothing.
     *
     * @param graphics the graphics context
     */
    private void paintContacts(Graphics graphics)
    {
        // Rows start at listTop shifted up by the slide, so they follow the status bar as it moves
        // over the chat area.
        int yPos = this.listTop - this.scrollOffset;

        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, yPos, screenWidth, screenHeight - yPos);
        // Anchor 40 is BOTTOM | RIGHT, which places the title image left of the scroll bar and
        // just above the footer.
        if (BaseScreen.titleImage != null)
        {
            graphics.drawImage(BaseScreen.titleImage,
                    screenWidth - BaseScreen.scrollbarWidth,
                    screenHeight - BaseScreen.footerHeight, 40
            );
        }

        // With visibleInList false only the background and the title image are drawn.
        if (!this.account.visibleInList)
            return;

        // Clips rows to the area above the footer; the clip is reset to the full screen at the
        // end.
        graphics.setClip(0, yPos, screenWidth, screenHeight
                - yPos - BaseScreen.footerHeight
        );
        // Leaves 3 px of padding before the first row.
        yPos += 3;

        Vector items = null;
        if (this.contactList == null || (items = this.contactList.visibleItems) == null)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        // Locks the Vector, so code that also synchronizes on it cannot change rows during the
        // loop.
        synchronized (items)
        {
            // Looked up once, so each contact's group can be compared to it by reference.
            EntryTable conversationsGroup = this.contactList
                    .getGroup(ContactListManager.conversationsGroupName);
            for (int i = this.topIndex; i < items.size(); i++)
            {

                int xPos = 3;
                Image icon = null;
                graphics.setFont(this.font);
                graphics.setColor(i == this.selectedIndex ? this.selectedColor : this.normalColor);
                boolean containsPrefix = false;
                Object item;
                String itemText;
                // A String row is either the list's empty marker, drawn at x 3 with the emptyitem
                // icon, or a label, indented 3 px more with the status_preauth icon.
                if ((item = items.elementAt(i)) instanceof String)
                {
                    if (TextUtils.equalsIgnoreCase(
                            itemText = (String) item, this.contactList.emptyMarker))
                    {
                        xPos = 3;
                        icon = loadStatusIcon("/emptyitem");
                    } else
                    {
                        icon = loadStatusIcon("/status_preauth");
                        xPos += 3;
                    }
                } else
                {
                    if (item instanceof Contact)
                    {
                        Contact entry;
                        itemText = (entry = (Contact) item)
                                .getName();
                        // subStatus wins over status. A non-empty subStatus is appended after '-'
                        // unless the status is offline; otherwise a status other than online or
                        // offline is appended in its resolveNickname form. In every such case
                        // containsPrefix marks the row for two-color drawing.
                        if (entry.subStatus != null && entry.subStatus.length() > 0)
                        {
                            containsPrefix = true;
                            if (entry.status == null || !entry.status.toLowerCase().equals("offline"))
                            {
                                String subStatus = entry.subStatus;
                                itemText = itemText + '-' + subStatus;
                            }
                        } else if (entry.status != null && entry.status.length() > 0)
                        {
                            containsPrefix = true;
                            if (!entry.status.toLowerCase().equals("offline")
                                    && !entry.status.toLowerCase().equals("online"))
                            {
                                String resolvedStatus = ContactListScreen.resolveNickname(entry.status);
                                itemText = itemText + '-' + resolvedStatus;
                            }
                        }
                        // An exception while choosing the icon is ignored, and the row is drawn
                        // without one.
                        try
                        {
                            xPos += 3;
                            // Conversation rows take their icon from the chat, and a marked chat
                            // advances pendingCount on each paint. Traced from 0, the first five
                            // paints show newim and the next two readim; the eighth shows newim
                            // and resets the count, so the icon blinks.
                            if (entry.group == conversationsGroup)
                            {
                                Chat chatLog;
                                if ((chatLog = this.chatRoster.findChat(entry.name)).marked)
                                {
                                    if (chatLog.pendingCount++ < 5)
                                    {
                                        icon = loadStatusIcon("/status_newim");
                                    } else if (chatLog.pendingCount++ < 10)
                                    {
                                        icon = loadStatusIcon("/status_readim");
                                    } else
                                    {
                                        icon = loadStatusIcon("/status_newim");
                                        chatLog.pendingCount = 0;
                                    }
                                } else
                                {
                                    icon = loadStatusIcon("/status_readim");
                                }
                            } else
                            {
                                icon = this.appController.getContactIcon(entry, this.account);
                            }
                        } catch (Exception e)
                        {
                        }
                    } else
                    {
                        // Group rows show an arrow chosen by state (down for state 1, right
                        // otherwise) unless the visible flag is set, in which case the current
                        // banner frame is shown.
                        EntryTable group;
                        itemText = (group = (EntryTable) item)
                                .getDisplayName();
                        icon = !group.visible
                                ? (group.state == 1 ? this.downArrowIcon : this.rightArrowIcon)
                                : this.bannerFrames[this.blinkFrame];
                        StringBuffer statusText = new StringBuffer();
                        // Ordinary groups get the describe() text after the name; special lists
                        // get their size in parentheses, for example "Name (7)".
                        if (!ContactListManager.isSpecialList(group.name))
                        {
                            String label = group.describe();
                            // Only rows that are not selected are truncated to keep the label
                            // visible, since the selected row scrolls instead: width 240,
                            // iconWidth 16, charWidth 10 and a 40 px label leave 240 - 72 = 168 px
                            // for the name.
                            if (i != this.selectedIndex)
                            {
                                int labelWidth = graphics.getFont().stringWidth(label);
                                int textWidth = graphics.getFont().stringWidth(itemText + " ");
                                int labelRightX = this.iconWidth + 6 + this.charWidth + labelWidth;
                                int availableWidth = screenWidth - labelRightX;
                                if (textWidth > availableWidth)
                                    itemText = TextUtils.truncate(itemText, graphics.getFont(), availableWidth);
                            }
                            statusText.append(itemText).append(" ").append(label);
                        } else
                        {
                            statusText.append(itemText).append(" (").append(group.size()).append(")");
                        }
                        itemText = statusText.toString();
                    }
                }
                // The selected row's gradient starts 1 px above the row and spans rowHeight.
                if (i == this.selectedIndex)
                {
                    this.gradient.paint(0, yPos - 1, screenWidth - 1, this.rowHeight, graphics);
                    graphics.setColor(this.normalColor);
                }
                if (icon != null)
                    graphics.drawImage(icon, xPos, yPos + (this.rowHeight - icon.getHeight() >> 1), 20);
                // Text starts after the icon plus twice the indent: a contact (xPos 6) with a 16
                // px icon starts at 28.
                int textX = this.iconWidth + xPos * 2;
                int textStart = 0;
                int availableWidth = screenWidth - (textX + this.charWidth);
                // Marquee for the selected row only: textOverflow keeps tick repainting, and
                // textScroll is the first character drawn.
                if (i == this.selectedIndex && graphics.getFont().stringWidth(itemText) > availableWidth)
                {
                    this.textOverflow = true;
                    textStart = this.textScroll;
                    // While the rest of the text plus 25 px does not fit, scrolling waits 28
                    // paints before the first step and then moves one character every 3 paints;
                    // once it fits, the text restarts from character 0 after scrollTick passes 10.
                    if (this.font.substringWidth(itemText, this.textScroll,
                            itemText.length() - this.textScroll) + 25 > availableWidth)
                    {
                        this.scrollTick++;
                        if (this.textScroll != 0)
                        {
                            if (this.scrollTick >= 3)
                            {
                                this.scrollTick = 0;
                                this.textScroll++;
                            }
                        } else
                        if (this.scrollTick >= 28)
                        {
                            this.scrollTick = 0;
                            this.textScroll++;
                        }
                    } else
                    {
                        this.scrollTick++;
                        if (this.scrollTick > 10)
                        {
                            textStart = 0;
                            this.textScroll = 0;
                        }
                    }
                }
                // The empty marker is drawn in highlightColor and any other text in selectedColor,
                // whether or not the row is selected.
                graphics.setColor(i == this.selectedIndex
                        ? (TextUtils.equalsIgnoreCase(itemText, this.contactList.emptyMarker)
                        ? this.highlightColor : this.selectedColor)
                        : (TextUtils.equalsIgnoreCase(itemText, this.contactList.emptyMarker)
                        ? this.highlightColor : this.selectedColor));
                int substringStart;
                int secondSubX;
                // For rows with a status, the text up to and including the '-' (char code 45) is
                // drawn in the current color and the rest in secondaryColor; "bob-Away" with
                // textStart 0 draws "bob-" and then "Away" from index 4.
                if (containsPrefix)
                {
                    int prefixLength;
                    // If the marquee has scrolled past the '-', prefixLength is negative and the
                    // whole visible text takes secondaryColor; with no '-' and textStart 0 the
                    // prefix is empty, and the same happens.
                    if ((prefixLength = itemText.indexOf(45) + 1 - textStart) >= 0)
                    {
                        graphics.drawSubstring(itemText, textStart, prefixLength, textX,
                                yPos + this.iconOffset, 20);
                        secondSubX = textX + this.font.substringWidth(itemText,
                                textStart, prefixLength);
                        substringStart = itemText.indexOf(45) + 1;
                    } else
                    {
                        secondSubX = textX;
                        substringStart = textStart;
                    }
                    graphics.setColor(this.secondaryColor);
                } else
                {
                    substringStart = textStart;
                    secondSubX = textX;
                }
                graphics.drawSubstring(itemText, substringStart,
                        itemText.length() - substringStart, secondSubX, yPos + this.iconOffset, 20);

                // Stops once the next row would start below the top of the footer.
                if ((yPos += this.rowHeight) > screenHeight - BaseScreen.footerHeight)
                {
                    break;
                }
            }
            // An empty search result shows resource string 148, wrapped and centred (anchor 17 is
            // TOP | HCENTER), and unbinds select and the left command.
            if (this.appController.searchActive && items.size() == 0)
            {
                graphics.setFont(this.headerFont);
                Vector lines = TextUtils.wrapText(
                        this.resources.getString(148), this.headerFont, screenWidth);
                graphics.setColor(this.normalColor);
                for (int vertOffset = 0; vertOffset < lines.size(); vertOffset++)
                {
                    int lineY = (this.headerFont.getHeight() + 4) * vertOffset + yPos;
                    graphics.drawString((String) lines
                            .elementAt(vertOffset), screenWidth / 2, lineY, 17);
                }
                bindCommand(this.actionHandler, null);
                removeCommand(CommandSet.cmdLeft);
            }
            // Steps the banner frame once per paint: 0, 1, 2, 3, 0.
            this.blinkFrame = ++this.blinkFrame
                    > 3 ? 0 : this.blinkFrame;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Opens the command menu for the selected row.
     */
    public final void onActivate()
    {
        Vector items;
        if ((items = this.contactList.visibleItems) != null && items.size() > this.selectedIndex)
        {
            // During a search, a negative index or an empty list opens nothing.
            if (this.appController.searchActive && (this.selectedIndex < 0 || items
                    .size() == 0))
                return;
            showItemCommands(items.elementAt(this.selectedIndex));
        }
    }

    /**
     * Updates the soft-key commands for the selected row.
     */
    public final void refreshSelected()
    {
        Vector items;
        // An index beyond the rows, as in an empty list, leaves the commands unchanged.
        if ((items = this.contactList.visibleItems) != null && items.size() > this.selectedIndex)
        {
            showContactCommands(items.elementAt(this.selectedIndex));
        }
    }

    /**
     * Classifies the selected row by the group it belongs to and sets
     * up the matching soft-key commands. Does nothing for the empty label.
     */
    private void showContactCommands(Object item)
    {
        Contact contact = null;
        boolean isLabel;
        String groupName;
        // The empty marker row gets no commands at all.
        if ((isLabel = item instanceof String) && TextUtils.equalsIgnoreCase(
                groupName = (String) item, this.contactList.emptyMarker))
            return;
        int menuType;
        EntryTable selectedGroup;
        // A label row is treated as part of the conversations list (menu type 3) and binds edit
        // when the account is in state 9 or higher.
        if (isLabel)
        {
            if (this.account.state >= 9)
                bindCommand(this.actionHandler, Commands.cmdEdit);
            menuType = 3;
            selectedGroup = this.contactList.getGroup(
                    ContactListManager.conversationsGroupName);
        } else
        {
            EntryTable group;
            if (item instanceof Contact)
            {
                contact = (Contact) item;
                // Contacts that are grouped and outside the conversations list are handled as part of the
                // all-contacts group. Otherwise their own group decides the menu.
                group = this.contactList.getGroup(
                        ContactListManager.conversationsGroupName
                ) != contact.group && contact.isGrouped()
                        ? this.contactList.getGroup(
                        ContactListManager.allGroupName) : contact.group;
                selectedGroup = group;
            } else
            {
                group = (EntryTable) item;
                selectedGroup = group;
            }
            // The all-contacts group maps to menu type 2, the conversations list to 3, and anything
            // else to 1.
            menuType = (groupName = group.getDisplayName()).equals(ContactListManager.allGroupName)
                    ? 2 : (groupName.equals(ContactListManager.conversationsGroupName) ? 3 : 1);
        }
        // The group's state is passed on as status, so a contact row gets its contact action only
        // when that group has state 1.
        buildContextMenu(menuType, selectedGroup.state, contact, isLabel);
    }

    /**
     * Fills the command menu for the given row: group commands for group
     * rows, contact commands for contacts, followed by the status and
     * general commands.
     *
     * @param item the selected row (label, contact or group)
     */
    public final void showItemCommands(Object item)
    {
        // The shared overlay menu is emptied before each build.
        BaseScreen.overlayScreen.clear();
        // Label rows get only the status and general commands.
        if (item instanceof String)
        {
            addStatusCommands(item);
            showBaseCommands();
            return;
        }
        // Keeps the menu below the status bar.
        BaseScreen.overlayScreen.reservedHeight = this.statusBar.top + this.statusBar.barHeight;
        EntryTable selectedGroup = null;
        Contact contact = null;
        if (item instanceof Contact)
        {
            contact = (Contact) item;
            selectedGroup = this.contactList.getGroup(
                    ContactListManager.conversationsGroupName
            ) != contact.group && contact.isGrouped()
                    ? this.contactList.getGroup(
                    ContactListManager.allGroupName) : contact.group;
        } else
        {
            selectedGroup = (EntryTable) item;
        }
        String groupName;
        int menuType = (groupName = selectedGroup.getDisplayName()).equals(ContactListManager.allGroupName)
                ? 2 : (groupName.equals(ContactListManager.conversationsGroupName) ? 3 : 1);
        // Group rows get a top menu whose first entry follows the group's state, as in
        // buildContextMenu.
        if (contact == null)
        {
            BaseScreen.overlayScreen.leftCommand = Commands.cmdTopMenu;
            BaseScreen.overlayScreen.addCommand(Commands.cmdTopMenu, 0);
            BaseScreen.overlayScreen.addSubCommand(selectedGroup
                    .state == 0 ? Commands.cmdPrimary : Commands.cmdSecondary, Commands.cmdTopMenu);
            // msn accounts in state 13 get no offline, ignore or avatar entries.
            if (this.account.state != 13 || !this.account.hasProtocol("msn"))
            {
                if (this.account.hasOffline)
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdOffline, Commands.cmdTopMenu);
                if (menuType == 1)
                {
                    if (this.account.hasIgnore)
                        BaseScreen.overlayScreen.addSubCommand(Commands.cmdIgnore, Commands.cmdTopMenu);
                    if (this.account.hasAvatar)
                    {
                        int canShow = 1;
                        // On icq and myspace, only empty groups get the avatar (rename) command,
                        // the same rule onHashKey follows.
                        if ((this.account.hasProtocol("icq") || this.account
                                .hasProtocol("myspace")) && selectedGroup.size() > 0)
                            canShow = 0;
                        if (canShow != 0)
                        {
                            Commands.cmdAvatar.setLabel(this.resources.getString(
                                    88));
                            BaseScreen.overlayScreen.addSubCommand(Commands.cmdAvatar, Commands.cmdTopMenu);
                        }
                    }
                }
            }
        }
        addStatusCommands(item);
        // Contact entries appear only when the contact's group has state 1; the block and unblock
        // labels are refreshed for the current account before they are added.
        if (selectedGroup.state == 1 && contact != null)
        {
            Commands.cmdBlock.setLabel(this.appController.getLabel(55, this.account));
            Commands.cmdUnblock.setLabel(this.appController.getLabel(111, this.account));
            switch (menuType)
            {
                // All-contacts list: open, with chat under it, and an actions submenu; unlike case
                // 1 this also removes cmdSecondary and leaves the cmdRename label as it is.
                case 2:
                    BaseScreen.overlayScreen.leftCommand = Commands.cmdOpen;
                    BaseScreen.overlayScreen.addCommand(Commands.cmdOpen, 0);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdDelete, Commands.cmdActions);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdRename, Commands.cmdActions);
                    // Block or unblock, whichever applies, is offered only on group-chat accounts
                    // other than yhoo.
                    if (this.account.hasGroupChat && !this.account.protocol
                            .equals("yhoo"))
                    {
                        BaseScreen.overlayScreen.addSubCommand(contact.blocked ? Commands.cmdUnblock : Commands.cmdBlock, Commands.cmdActions);
                    }
                    // Warn is not offered for the account's own user id.
                    if (this.account.hasWarn && !this.account.userId
                            .equals(contact.name))
                        BaseScreen.overlayScreen.addSubCommand(Commands.cmdWarn, Commands.cmdActions);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdDetails, Commands.cmdActions);
                    PhoneLinkList.getInstance();
                    BaseScreen.overlayScreen.addSubCommand(Commands.helpCommand, Commands.cmdActions);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdRemove, Commands.cmdActions);
                    // cmdChat is removed for blocked contacts on group-chat accounts that are not
                    // yhoo, and is then added back under cmdOpen.
                    BaseScreen.overlayScreen.removeCommand(Commands.cmdSecondary);
                    if (this.account.hasGroupChat && !this.account.protocol
                            .equals("yhoo") && contact.blocked)
                        BaseScreen.overlayScreen.removeCommand(Commands.cmdChat);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdChat, Commands.cmdOpen);
                    break;

                case 1:
                    BaseScreen.overlayScreen.leftCommand = Commands.cmdOpen;
                    BaseScreen.overlayScreen.addCommand(Commands.cmdOpen, 0);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdDelete, Commands.cmdActions);
                    Commands.cmdRename.setLabel(this.appController.getLabel(52, this.account));
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdRename, Commands.cmdActions);
                    if (this.account.hasGroupChat && !this.account.protocol
                            .equals("yhoo"))
                        BaseScreen.overlayScreen.addSubCommand(contact.blocked ? Commands.cmdUnblock : Commands.cmdBlock, Commands.cmdActions);
                    if (this.account.hasWarn && !this.account.userId
                            .equals(contact.name))
                        BaseScreen.overlayScreen.addSubCommand(Commands.cmdWarn, Commands.cmdActions);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdDetails, Commands.cmdActions);
                    PhoneLinkList.getInstance();
                    BaseScreen.overlayScreen.addSubCommand(Commands.helpCommand, Commands.cmdActions);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdRemove, Commands.cmdActions);
                    if (this.account.hasGroupChat && !this.account.protocol
                            .equals("yhoo") && contact.blocked)
                        BaseScreen.overlayScreen.removeCommand(Commands.cmdChat);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdChat, Commands.cmdOpen);
                    break;

                // Conversations list: a group menu with email and favorite, plus done when the
                // roster has conversations; delete and details appear only when the contact is
                // found under the group that getGroupNameOf returns.
                case 3:
                    BaseScreen.overlayScreen.leftCommand = Commands.cmdGroup;
                    BaseScreen.overlayScreen.addCommand(Commands.cmdGroup, 0);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdEmail, Commands.cmdGroup);
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdFavorite, Commands.cmdGroup);
                    if (this.chatRoster.hasConversations())
                        BaseScreen.overlayScreen.addSubCommand(Commands.cmdDone, Commands.cmdGroup);
                    String groupName2 = this.contactList
                            .getGroupNameOf(contact.name);
                    Contact prompt;
                    if ((prompt = this.contactList
                            .getContactEntry(groupName2, contact.name)) != null)
                    {
                        BaseScreen.overlayScreen.addSubCommand(Commands.cmdDelete, Commands.cmdActions);
                        BaseScreen.overlayScreen.addSubCommand(Commands.cmdDetails, Commands.cmdActions);
                    }
                    // On yhoo group-chat accounts block appears only when no such entry was found;
                    // on others the entry's blocked flag chooses block or unblock.
                    if (this.account.hasGroupChat)
                        if (this.account.protocol.equals("yhoo"))
                        {
                            if (prompt == null)
                                BaseScreen.overlayScreen.addSubCommand(Commands.cmdBlock, Commands.cmdActions);
                        } else
                        {
                            if (prompt != null && prompt.blocked)
                            {
                                BaseScreen.overlayScreen.addSubCommand(Commands.cmdUnblock, Commands.cmdActions);
                            } else
                            {
                                // When no contact is found in another group, this falls back to a
                                // lookup by any name. That lookup has to return an entry, because
                                // blocked is read from it next.
                                if (prompt == null)
                                    prompt = this.contactList
                                            .findContactByAnyName(contact.name);
                                BaseScreen.overlayScreen.addSubCommand(
                                        !prompt.blocked ? Commands.cmdBlock : Commands.cmdUnblock, Commands.cmdActions);
                            }
                        }
                    // Remove ends the actions submenu in every conversations-list case.
                    BaseScreen.overlayScreen.addSubCommand(Commands.cmdRemove, Commands.cmdActions);
                    break;

                default:
                    break;
            }
        }
        showBaseCommands();
    }

    /**
     * Adds the item actions, presence commands and contact management
     * commands to the command menu.
     *
     * @param item the selected row
     */
    private void addStatusCommands(Object item)
    {
        int isLabel = 0;
        Contact contact = null;
        if (item instanceof String)
        {
            isLabel = 1;
        } else if (item instanceof Contact)
        {
            contact = (Contact) item;
        }
        // Label rows get no Actions submenu.
        if (isLabel == 0)
        {
            Commands.cmdActions.setLabel(this.appController.getLabel(42, this.account));
            BaseScreen.overlayScreen.addCommand(Commands.cmdActions);
        }
        BaseScreen.overlayScreen.addCommand(Commands.cmdOptions);
        String groupName;
        // With no group name at the selected index, manage is added without move; otherwise move
        // is offered only in ordinary groups, and for contacts only when Contact.isMovable accepts
        // their type.
        if (TextUtils.isEmpty(groupName = this.contactList.getGroupNameAt(this.selectedIndex)))
        {
            BaseScreen.overlayScreen.addCommand(Commands.cmdManage);
        } else
        {
            Object selected = this.contactList.getItem(this.selectedIndex);
            boolean movable = true;
            if (selected != null && selected instanceof Contact)
            {
                movable = Contact.isMovable(((Contact) selected).type);
            }
            BaseScreen.overlayScreen.addCommand(Commands.cmdManage);
            if (!groupName.equals(ContactListManager.conversationsGroupName)
                    && !groupName.equals(ContactListManager.allGroupName) && movable)
            {
                BaseScreen.overlayScreen.addSubCommand(Commands.cmdMove, Commands.cmdManage);
            }
        }
        // Add is always offered under manage, followed by the chats and account commands.
        BaseScreen.overlayScreen.addSubCommand(Commands.cmdAdd, Commands.cmdManage);
        BaseScreen.overlayScreen.addCommand(Commands.cmdChats);
        Commands.cmdAccount.setLabel(this.appController.getLabel(11, this.account));
        BaseScreen.overlayScreen.addCommand(Commands.cmdAccount);
        // Group rows also get remove under actions.
        if (contact == null && isLabel == 0)
        {
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdRemove, Commands.cmdActions);
        }
        Commands.cmdProfile.setLabel(this.appController.getLabel(46, this.account));
        // Presence entries carry the protocol's status icons: profile for every protocol, and
        // busy, away and invisible only for the protocols each test lists.
        BaseScreen.overlayScreen.addSubCommand(Commands.cmdProfile, Commands.cmdOptions, loadStatusIcon("/status_online"));
        if (this.account.hasProtocol("msn") || this.account.hasProtocol("yhoo") || this.account.hasProtocol("gtlk"))
        {
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdBusy, Commands.cmdOptions, loadStatusIcon("/status_busy"));
        }
        if (this.account.hasProtocol("aim") || this.account.hasProtocol("msn") || this.account.hasProtocol("icq")
                || this.account.hasProtocol("myspace"))
        {
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdAway, Commands.cmdOptions, loadStatusIcon("/status_away"));
        }
        if (!this.account.protocol.equals("gtlk"))
        {
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdInvisible, Commands.cmdOptions, loadStatusIcon("/status_invisible"));
        }
        // Each custom status row is {text, code}: code 11 shows the busy icon, 10 away, 12 offline
        // and any other code online, and a code that Integer.parseInt cannot read throws
        // NumberFormatException. A new ActionCommand is made for each row, and the one at index 0
        // is highlighted.
        if (this.account.hasProtocol("yhoo") || this.account.hasProtocol("myspace") || this.account.hasProtocol("gtlk"))
        {
            for (int i = 0; i < Commands.customStatusCount; i++)
            {
                if (this.account.customStatuses[i][0] != null)
                {
                    Commands.customStatusCommands[i] = new ActionCommand(this.account.customStatuses[i][0], 1, 3);
                    String iconName;
                    if (Integer.parseInt(this.account.customStatuses[i][1]) == 11)
                    {
                        iconName = "/status_busy";
                    } else if (Integer.parseInt(this.account.customStatuses[i][1]) == 10)
                    {
                        iconName = "/status_away";
                    } else if (Integer.parseInt(this.account.customStatuses[i][1]) == 12)
                    {
                        iconName = "/status_offline";
                    } else
                    {
                        iconName = "/status_online";
                    }
                    Image icon = loadStatusIcon(iconName);
                    if (i == 0)
                    {
                        Commands.customStatusCommands[i].highlighted = true;
                    }
                    BaseScreen.overlayScreen.addSubCommand(Commands.customStatusCommands[i], Commands.cmdOptions, icon);
                }
            }
            Commands.cmdEditStatus.highlighted = true;
            Commands.cmdEditStatus.setLabel(this.appController.getLabel(14, this.account));
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdEditStatus, Commands.cmdOptions);
        }
        // The search command is added while searching and removed otherwise, so it does not carry
        // over from an earlier menu.
        if (this.appController.searchActive)
        {
            BaseScreen.overlayScreen.addCommand(Commands.cmdSearch, 0);
            return;
        }
        BaseScreen.overlayScreen.removeCommand(Commands.cmdSearch);
    }

    /**
     * Adds the general commands (file, info, close, about, help,
     * settings and the home submenu) and disables the ones that do not
     * apply while searching.
     */
    private void showBaseCommands()
    {
        // File and info entries depend on the account's capabilities; info goes under cmdTag.
        if (this.account.hasFile)
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdFile, Commands.cmdOptions);
        if (this.account.hasSearch)
        {
            Commands.cmdInfo.setLabel(this.appController.getLabel(107, this.account));
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdInfo, Commands.cmdTag);
        }
        BaseScreen.overlayScreen.addCommand(Commands.cmdClose);
        BaseScreen.overlayScreen.addCommand(Commands.cmdAbout);
        Commands.cmdSettings.setLabel(this.appController.resources.getString(157));
        BaseScreen.overlayScreen.addCommand(Commands.cmdHelp);
        BaseScreen.overlayScreen.addCommand(Commands.cmdSettings);
        BaseScreen.overlayScreen.addCommand(CommandSet.checkUpdatesCommand);
        if (!this.account.hasProtocol("aim"))
        {
            this.account.hasProtocol("yhoo");
        }
        this.resources.getInt(19, 10);
        BaseScreen.overlayScreen.addCommand(CommandSet.cmdMenuAll);
        BaseScreen.overlayScreen.addCommand(CommandSet.cmdHome);
        BaseScreen.overlayScreen.addSubCommand(Commands.cmdStatus, CommandSet.cmdHome);
        BaseScreen.overlayScreen.addSubCommand(Commands.cmdConnect, CommandSet.cmdHome);
        if (this.appController.countAccounts() > 1)
            BaseScreen.overlayScreen.addSubCommand(Commands.cmdParent, CommandSet.cmdHome);
        // While a search runs these four menus are hidden, and they come back on the next build
        // after it ends.
        Commands.cmdTopMenu.hidden = this.appController.searchActive;
        Commands.cmdManage.hidden = this.appController.searchActive;
        Commands.cmdChats.hidden = this.appController.searchActive;
        Commands.cmdInfo.hidden = this.appController.searchActive;
    }

    /**
     * Moves the selection down by one row, wrapping at the end and
     * skipping collapsed groups without online contacts.
     */
    public final void moveDown()
    {
        // Nothing to move in an empty list.
        if (this.contactList.visibleItems.size() == 0)
            return;
        if (this.itemCount > 0)
        {
            Object item;
            EntryTable group;
            // If the row being left is a group in state 1 with no flagged entries (ordinary group)
            // or no entries at all (special list), skipFlag makes the method call itself once
            // more, so the next row is passed over too.
            if ((item = this.contactList.getItem(this.selectedIndex)) != null && item instanceof EntryTable
                    && (!ContactListManager.isSpecialList((group = (EntryTable) item).name) && group.flaggedCount == 0
                    || ContactListManager.isSpecialList(group.name) && group.size() == 0) && group.state == 1)
            {
                this.skipFlag = true;
            }
            this.selectedIndex++;
            this.needsRepaint = true;
            // Wraps past the last row: with itemCount 5, index 4 moves to 0.
            this.selectedIndex %= this.itemCount;
        }
        // Scrolls one row when the selection passes visibleRows - 2 below the top; after a wrap to
        // 0, the next check moves the top back to 0.
        if (this.selectedIndex - this.topIndex > this.visibleRows - 2 && this.selectedIndex < this.itemCount)
            this.topIndex++;
        if (this.selectedIndex < this.topIndex)
            this.topIndex = this.selectedIndex;
        this.textScroll = 0;
        this.textOverflow = false;
        // Stored in the manager, so setAccount and reloadContacts restore the same place.
        this.contactList.visibleCount = this.topIndex;
        this.contactList.focusIndex = this.selectedIndex;
        if (this.skipFlag)
        {
            this.skipFlag = false;
            moveDown();
        }
        refreshSelected();
        clearState();
    }

    /**
     * Moves the selection up by one row, wrapping to the last row and
     * skipping the empty label.
     */
    public final void moveUp()
    {
        if (this.contactList.visibleItems.size() == 0)
            return;
        // From the first row the selection wraps to the last; when the list is at least as tall as
        // the window, topIndex moves so the last row is in view: itemCount 20 and visibleRows 14
        // give topIndex 8.
        if (this.selectedIndex == 0)
        {
            this.selectedIndex = this.itemCount - 1;
            if (this.visibleRows <= this.itemCount)
                this.topIndex = this.itemCount - this.visibleRows + 2;
        } else
        {
            // Leaving the top row scrolls the window up by one.
            if (this.selectedIndex == this.topIndex)
                this.topIndex--;
            this.selectedIndex--;
        }
        this.needsRepaint = true;
        Object item;
        // The empty label cannot be selected unless it is the only row. Moving up onto it calls
        // moveUp again.
        if (this.itemCount > 1 && (item = this.contactList.getItem(this.selectedIndex)) != null && item instanceof String
                && TextUtils.equalsIgnoreCase((String) item, this.contactList.emptyMarker))
        {
            this.skipFlag = true;
        }
        this.textScroll = 0;
        this.textOverflow = false;
        this.contactList.visibleCount = this.topIndex;
        this.contactList.focusIndex = this.selectedIndex;
        if (this.skipFlag)
        {
            this.skipFlag = false;
            moveUp();
        }
        refreshSelected();
        clearState();
    }

    /**
     * Acts on the selected row: labels and rows of the conversations list toggle,
     * contacts open a chat or get unblocked, and groups expand or collapse.
     */
    public final void openSelected()
    {
        // Ignored while another screen is on top.
        if (this.appController.screens.current != this)
            return;
        Object item;
        if ((item = this.contactList.getItem(this.selectedIndex)) != null)
        {
            if (item instanceof String)
            {
                this.actionHandler.onCommand(Commands.cmdToggle, this);
            } else if (ContactListManager.isContact(item))
            {
                String groupName;
                // On a group-chat account, the action for a blocked contact outside the
                // conversations list is unblock. In that list it is toggle. For an ungrouped contact outside the
                // all-contacts group, or when canOpenAll is set, it is chat.
                if (!(groupName = ((Contact) item).group.name).equals(ContactListManager.conversationsGroupName)
                        && this.account.hasGroupChat && ((Contact) item).blocked)
                {
                    this.actionHandler.onCommand(Commands.cmdUnblock, this);
                } else if (groupName.equals(ContactListManager.conversationsGroupName))
                {
                    this.actionHandler.onCommand(Commands.cmdToggle, this);
                } else if (!groupName.equals(ContactListManager.allGroupName) && !((Contact) item).isGrouped())
                {
                    this.actionHandler.onCommand(Commands.cmdChat, this);
                } else if (this.account.canOpenAll)
                {
                    this.actionHandler.onCommand(Commands.cmdChat, this);
                }
            } else
            {
                // Group rows toggle with autoGroup turned off, and itemCount is recounted because
                // the number of visible rows changes.
                this.contactList.autoGroup = false;
                this.contactList.toggleItem(item);
                this.itemCount = this.contactList.visibleItems.size();
            }
        }
        refreshSelected();
    }

    /**
     * Collapses all groups and moves the selection to the first row.
     */
    public final void resetSelection()
    {
        // clearStates resets the group states, and then index 0 is stored in the manager as both
        // focus and top.
        this.contactList.clearStates();
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.contactList.visibleCount = this.topIndex;
        this.contactList.focusIndex = this.selectedIndex;
        refreshSelected();
    }

    /**
     * Toggles the selected row. For a contact the selection first moves
     * to the all-contacts group, which is then toggled.
     */
    public final void toggleSelected()
    {
        Object item = this.contactList.getItem(this.selectedIndex);
        if (item != null)
        {
            if (ContactListManager.isContact(item))
            {
                // For a contact, the selection jumps to the all-contacts group row and topIndex
                // moves up by the same distance, floored at 0: selectedIndex 12, group at 4 and
                // topIndex 6 give topIndex 0.
                EntryTable allGroup = this.contactList.getGroup(ContactListManager.allGroupName);
                int groupIndex = this.contactList.indexOfGroup(allGroup);
                this.topIndex -= this.selectedIndex - groupIndex;
                if (this.topIndex < 0)
                    this.topIndex = 0;
                this.selectedIndex = groupIndex;
                this.contactList.visibleCount = this.topIndex;
                this.contactList.focusIndex = this.selectedIndex;
            }
            // toggleItem receives the row object itself, which is the contact when one was
            // selected.
            this.contactList.toggleItem(item);
            this.itemCount = this.contactList.visibleItems.size();
        }
    }

    /**
     * Draws the rotating tip text, optionally preceded by the welcome
     * text, with an animated tip icon. Long tips scroll one line every
     * two seconds.
     *
     * @param graphics   the graphics context
     * @param showWelcome true to place the welcome text above the tip
     */
    private void paintTip(Graphics graphics, boolean showWelcome)
    {
        // Nothing is drawn while AppController.currentTip equals noTip.
        if (AppController.currentTip != AppController.noTip)
        {
            this.needsRepaint = true;
            this.tipIndex++;
            // A new tip loads on the first call, after tipInterval calls for a tip that fits, or
            // for a scrolling tip once it has reached its last two lines and half the interval has
            // passed; with tipInterval 80, a fitting tip stays for 81 calls.
            if (this.tipIndex == 0 || this.tipIndex > this.tipInterval && !this.tipScrolling
                    || this.tipScrolling && this.tipScrollIndex >= this.tipLines.size() - 2 && this.tipIndex > this.tipInterval / 2)
            {
                this.tipIndex = 0;
                String tip;
                // Tips are resource strings TIP0, TIP1 and so on; a missing number restarts at
                // TIP0, and the next number is stored under the key TIPSEN.
                if ((tip = this.resources.getString("TIP" + AppController.currentTip)) == null)
                {
                    AppController.currentTip = 0;
                    tip = this.resources.getString("TIP" + AppController.currentTip);
                }
                int nextTip;
                if (tip != null)
                {
                    // The wrap width leaves a 3 px margin on each side.
                    this.tipLines = TextUtils.wrapText(tip, this.font, screenWidth - 6);
                    this.tipNeedsLayout = true;
                    this.tipScrollIndex = 0;
                    nextTip = AppController.currentTip + 1;
                } else
                {
                    nextTip = 0;
                }
                AppController.currentTip = nextTip;
                this.resources.setString("TIPSEN", "" + AppController.currentTip);
            }
            if (this.tipLines != null)
            {
                int lineCount = this.tipLines.size();
                int lineHeight = this.font.getHeight();
                graphics.setColor(0);
                int tipTop = 0;
                int centerX = screenWidth / 2;
                int headerLineHeight = CommandSet.defaultFont.getHeight();
                int headerTop = this.statusBar.top + this.statusBar.barHeight + 8;
                int lastLineY = 0;
                // With the welcome label, %CommunityName% and %UserID% are substituted (the user
                // id truncated to fit) and the text is drawn centred below the status bar; the tip
                // then starts below it, lowered by the tipicon height.
                if (showWelcome)
                {
                    int welcomeBottom;
                    if (this.appController.getLabel(2, this.account) != null)
                    {
                        graphics.setFont(CommandSet.defaultFont);
                        String welcome;
                        Vector lines;
                        int count = (lines = TextUtils.wrapText(welcome = ResourceStore.format(
                                ResourceStore.format(this.appController.getLabel(2, this.account), "%CommunityName%", this.account.commonName),
                                "%UserID%", TextUtils.truncate(this.account.userId, CommandSet.defaultFont, screenWidth - 9)),
                                CommandSet.defaultFont, screenWidth - 9)).size();
                        synchronized (lines)
                        {
                            for (int line = 0; line < count; line++)
                            {
                                graphics.drawString((String) lines.elementAt(line), centerX, headerTop + line * headerLineHeight + 2, 17);
                                lastLineY = headerTop + line * headerLineHeight + 2;
                            }
                        }
                        Image welcomeIcon = this.resources.loadImage("/tipicon", false);
                        int base = lastLineY;
                        welcomeBottom = welcomeIcon != null ? base + welcomeIcon.getHeight() : base + headerLineHeight;
                    } else
                    {
                        // Without the welcome label, the tip is placed roughly centred by its line
                        // count.
                        welcomeBottom = (screenHeight - lineCount * (lineHeight - 1)) / 2;
                    }
                    tipTop = welcomeBottom;
                }
                // The tip never starts above 1.5 times headerTop, so headerTop 60 puts tipTop at
                // 90 or lower on screen.
                if (tipTop < headerTop + (headerTop >> 1))
                    tipTop = headerTop + (headerTop >> 1);
                int titleY = tipTop + (CommandSet.defaultFont.getHeight() + 2);
                Image tipIcon;
                int tipIconSize = (tipIcon = this.resources.loadImage("/" + this.account.protocol + "/tipicon",
                        false)) != null ? tipIcon.getHeight() : 0;
                String title = this.resources.getString(6);
                // Title and icon are centred together, and then the title shifts right by the icon
                // width: centerX 120, a 60 px title and a 16 px icon give 120 - 38 + 16 = 98.
                int titleX = centerX - (CommandSet.defaultFont.stringWidth(title) + tipIconSize >> 1) + tipIconSize;
                graphics.setClip(0, 0, BaseScreen.getDisplayWidth(), BaseScreen.getDisplayHeight());
                graphics.setColor(this.tipColor);
                graphics.drawString(title, titleX, titleY, 20);
                graphics.setColor(0);
                int lineY = titleY + (CommandSet.defaultFont.getHeight() + 2);
                // Only the current frame shows through the clip: a 64 x 16 strip has 4 frames, and
                // tipFrame 2 shifts the image 32 px left; anchor 36 is BOTTOM | LEFT, so frames
                // sit on lineY.
                if (tipIcon != null)
                {
                    // the icon is a horizontal strip of square frames
                    int frameCount = tipIcon.getWidth() / tipIcon.getHeight();
                    int frameHeight = tipIcon.getHeight();
                    int iconX = titleX - 6 - tipIconSize;
                    this.tipFrame++;
                    if (this.tipFrame >= frameCount)
                        this.tipFrame = 0;
                    graphics.setClip(iconX, lineY - frameHeight, tipIconSize, frameHeight);
                    graphics.drawImage(tipIcon, iconX - this.tipFrame * tipIconSize, lineY, 36);
                    graphics.setClip(0, 0, BaseScreen.getDisplayWidth(), BaseScreen.getDisplayHeight());
                }
                graphics.setFont(CommandSet.defaultFont);
                graphics.drawLine(8, lineY, screenWidth - 8, lineY);
                lineY += 3;
                // Scrolling is decided once per new tip: if the lines would run below the footer,
                // tipScrolling starts and the time is noted. After that one line scrolls off for
                // each 2000 ms that passes, and Math.abs lets a clock set backwards still count.
                if (this.tipNeedsLayout)
                {
                    this.tipScrolling = false;
                    this.tipScrollIndex = 0;
                    if (lineY + lineCount * lineHeight + 2 > screenHeight - BaseScreen.footerHeight)
                    {
                        this.tipScrolling = true;
                        this.tipScrollTime = System.currentTimeMillis();
                    }
                    this.tipNeedsLayout = false;
                } else if (this.tipScrolling && Math.abs(this.tipScrollTime - System.currentTimeMillis()) > 2000L)
                {
                    this.tipScrollIndex++;
                    this.tipScrollTime = System.currentTimeMillis();
                }
                synchronized (this.tipLines)
                {
                    // Drawing starts at tipScrollIndex, so the first lines leave the top one at a
                    // time.
                    for (int line = this.tipScrollIndex; line < lineCount; line++)
                    {
                        graphics.drawString((String) this.tipLines.elementAt(line), centerX,
                                lineY + (line - this.tipScrollIndex) * lineHeight + 2, 17);
                    }
                }
                return;
            }
        }
    }

    /**
     * Draws the message shown when the account is offline or hidden,
     * offering the login command when the account is visible and the
     * tip otherwise.
     */
    private void paintEmptyMessage(Graphics graphics)
    {
        // Soft keys are cleared first; an account with visible not 0 then gets only the login
        // command.
        clearCommands();
        Vector lines;
        if (this.account.visible != 0)
        {
            addCommand(Commands.cmdLogin, 1);
            lines = TextUtils.wrapText(this.resources.getString(130), CommandSet.defaultFont, screenWidth - 6);
        } else
        {
            // An account with visible 0 shows string 141 plus the tip without the welcome text.
            lines = TextUtils.wrapText(this.resources.getString(141), CommandSet.defaultFont, screenWidth - 6);
            paintTip(graphics, false);
        }
        int lineHeight = CommandSet.defaultFont.getHeight() + 2;
        // Text sits a third of the way down the free space, but at least one line below the status
        // bar: screen 320, bar top 20, bar height 20 and two 14 px lines give (320 - 68) / 3 = 84.
        int textTop = (screenHeight - (this.statusBar.top + this.statusBar.barHeight + lineHeight * lines.size())) / 3;
        int minTop = this.statusBar.top + this.statusBar.barHeight + lineHeight;
        if (textTop < minTop)
            textTop = minTop;
        graphics.setColor(0);
        // The default font is set only for a single line; longer text keeps the font already set
        // on the graphics.
        if (lines.size() == 1)
            graphics.setFont(CommandSet.defaultFont);
        for (int line = 0; line < lines.size(); line++)
        {
            graphics.drawString((String) lines.elementAt(line), screenWidth / 2, textTop + line * lineHeight, 17);
        }
    }

    /**
     * Closes the command menu and restarts the tip layout.
     */
    public final void onResume()
    {
        // Closing the overlay and forcing a new tip layout makes paintTip measure the tip again
        // from its first line.
        BaseScreen.overlayShown = false;
        BaseScreen.overlayScreen.resetState();
        this.tipNeedsLayout = true;
        this.tipScrolling = false;
        this.tipScrollIndex = 0;
    }

    /**
     * Per-frame update: after a delay slides the list up over the chat
     * area, requests repaints when something changed, and handles a
     * search that found nothing.
     */
    public final void tick()
    {
        // Nothing happens while busy is set.
        if (!this.busy)
        {
            // The slide runs only for accounts in state 9 or higher and while nothing is being
            // edited. delayCounter counts down first, then scrollOffset grows one pixel per tick
            // until it equals viewHeight, which takes 60 ticks for a 60 px chat area.
            if (this.account != null && this.account.state >= 9 && !AppController.isEditing)
            {
                if (this.delayCounter == 0)
                {
                    if (this.scrollOffset != this.viewHeight)
                    {
                        this.scrollOffset++;
                        super.scrollOffset = this.scrollOffset;
                        this.needsRepaint = true;
                        // clampScroll runs on each step because the window gains height as the
                        // list slides up.
                        clampScroll();
                        this.needsRepaint = true;
                        this.pendingScroll = true;
                        this.scrollPending = true;
                    } else
                    {
                        // Once the list has fully slid, the status bar's own scroll is reset and
                        // one final repaint is requested.
                        this.statusBar.resetScroll();
                        if (this.scrollPending)
                        {
                            this.scrollPending = false;
                            this.pendingScroll = true;
                            this.needsRepaint = true;
                        }
                    }
                } else
                {
                    this.delayCounter--;
                }
            }
            // An unchanged list still repaints while the current account has pending items, the
            // selected row is scrolling its text, or chats are unread, which keeps those
            // animations running.
            if (!this.contactList.modified && !this.needsRepaint)
            {
                if (this.appController.currentAccount.pendingCount > 0 || this.textOverflow || this.chatRoster.hasUnread())
                {
                    super.needsRepaint = true;
                }
            } else
            {
                this.pendingScroll = false;
                super.needsRepaint = true;
            }
            // An empty search result leaves only the search command and unbinds select.
            if (this.searchRequested)
            {
                this.scrollMax = 0;
                this.scrollTarget = 0;
                this.searchRequested = false;
                BaseScreen.overlayScreen.clear();
                clearCommands();
                addCommand(Commands.cmdSearch, 1);
                bindCommand(this.actionHandler, null);
            }
            // Keeps the search bar sized to the status bar's current top while it slides.
            if (this.searchBar != null && this.appController.searchActive)
            {
                this.searchBar.setContentHeight(this.statusBar.top - 3);
                this.searchBar.tick();
            }
        }
    }

    /**
     * Called when the screen is shown; stores the selection and
     * restarts the list slide.
     */
    public final void onInit()
    {
        // resetScroll runs before the selection is stored and before BaseScreen's own setup.
        resetScroll();
        contactList.focusIndex = selectedIndex;
        super.onInit();
        // fullRepaint is set after the base call and passed to paintChats on the next paint.
        fullRepaint = true;
    }

    /**
     * Called when the screen is left; stores the selection and
     * resets the list slide.
     */
    public final void onLayoutChanged()
    {
        // Stores the selection, so setAccount can restore it when this account is shown again.
        contactList.focusIndex = selectedIndex;
        resetScroll();
        super.onLayoutChanged();
        fullRepaint = true;
    }

    private void resetScroll()
    {
        this.needsRepaint = true;
        // frameDelay must be non-zero; the countdown is 5000 / frameDelay, which is 50 ticks at a
        // delay of 100 and 10 at 500.
        this.delayCounter = 5000 / super.frameDelay;
        this.scrollOffset = 0;
        super.scrollOffset = 0;

        if (this.appController.countAccounts() == 1 && !AppController.isEditing)
        {
        }
        // The status bar and layout are reset after the offsets, so clampScroll works with
        // scrollOffset 0.
        this.statusBar.resetScroll();
        clampScroll();
    }

    /**
     * Handles a key press: navigation, search input, the message box
     * and the search toggle key.
     *
     * @param keyCode the key pressed
     */
    public final void handleKey(int keyCode)
    {
        if (AppController.flushOnKey)
            this.appController.flushInput();
        // -9999 stays when getGameAction2 throws, so none of the translated-key tests below match.
        int translatedKey = -9999;
        try
        {
            translatedKey = BaseScreen.getGameAction2(keyCode);
        } catch (Exception e)
        {
        }
        // While the overlay menu is open, every key goes to the base handler.
        if (BaseScreen.overlayShown)
        {
            this.needsRepaint = true;
            handleKeyEvent(keyCode);
            return;
        }
        // Key code -11 fires the search toggle command when one exists and no message box is open.
        if (keyCode == -11)
        {
            if (CommandSet.cmdSearchToggle != null && !MessageBox.isActive())
                this.actionHandler.onCommand(CommandSet.cmdSearchToggle, this);
            return;
        }
        // Translated keys 1, 6, 2 and 5 and the select key do nothing when visible is 0 or the
        // account is in state 2.
        if ((translatedKey == 1 || translatedKey == 6 ||
                translatedKey == 2 || translatedKey == 5 || BaseScreen.isSelectKey(keyCode))
                && (this.account.visible == 0 || this.account.state == 2))
            return;
        // The star key restarts the slide countdown and puts the list back below the chat area.
        if (keyCode == Canvas.KEY_STAR)
        {
            resetScroll();
            return;
        }

        // An open message box takes all remaining keys.
        if (MessageBox.isActive())
        {
            this.messageBox.onKey(keyCode);
            return;
        }
        // The clear key during a search submits it, which either applies or ends the filter.
        if (this.appController.searchActive && BaseScreen.isClearKey(keyCode))
        {
            submitSearch();
            return;
        }

        // A select key that is also a digit starts a search when the account is in state 9 or
        // higher and visible is 1; during a search, translated keys 2 and 5 go to the search bar
        // and the filter is applied again.
        if (translatedKey == 2 || translatedKey == 5 || BaseScreen.isSelectKey(keyCode))
        {
            if (this.account.state >= 9 && !this.appController.searchActive &&
                    BaseScreen.isDigitKey(keyCode) && this.account.visible == 1)
                enterSearchMode();
            if (this.appController.searchActive && (translatedKey == 2
                    || translatedKey == 5))
            {
                this.searchBar.handleKey(keyCode);
                applyFilter();
                return;
            }
            handleKeyEvent(keyCode);
            return;
        }

        if (this.account.state >= 9)
        {
            // Digit keys type into the search, starting it first when visible is 1; searchBar and
            // searchField are created by showSearchBar, which has to have run already.
            if (BaseScreen.isDigitKey(keyCode))
            {
                if (!this.appController.searchActive)
                    if (this.account.visible == 1)
                        enterSearchMode();
                this.searchBar.handleKey(keyCode);
                applyFilter();
                return;
            }
            handleKeyEvent(keyCode);
            return;
        }

        // While not logged in, the soft keys still reach their commands (log in), and only
        // status 4 accounts with nothing pending still take the two translated keys.
        if (BaseScreen.isLeftSoftKey(keyCode) || BaseScreen.isRightSoftKey(keyCode))
        {
            handleKeyEvent(keyCode);
            return;
        }
        if (this.account.state != 4)
            return;

        if (this.account.isPending())
            return;

        if (translatedKey == 1 || translatedKey == 6)
        {
            handleKeyEvent(keyCode);
            return;
        }
    }

    /**
     * Starts renaming the selected contact or group. Shows a message
     * instead when the contact has an open chat in the conversations list.
     * Special groups and, on ICQ, non-empty groups are not renamed.
     */
    public final void onHashKey()
    {
        Vector items;
        // Nothing happens for an out-of-range index or a label row.
        if ((items = this.contactList.visibleItems) == null || items.size() <= this.selectedIndex)
            return;
        Object item;
        if ((item = items.elementAt(this.selectedIndex)) instanceof String)
            return;
        if (item instanceof Contact)
        {
            String id = ((Contact) item).name;
            Chat chatLog = this.account.getChatRoster().findChat(id);
            String groupName = ((Contact) item).group.name;
            // A row of the conversations list with an open chat shows message 86 instead of being renamed.
            if (chatLog != null && groupName.equals(ContactListManager.conversationsGroupName))
            {
                String confirmMsg = this.appController.resources.getString(86);
                // A duration of Integer.MAX_VALUE keeps the message up until it is dismissed.
                this.messageBox.show(confirmMsg, Integer.MAX_VALUE, 1041, 1);
                return;
            }
            // Any other contact is renamed through cmdRename.
            this.appController.dispatchCommand(Commands.cmdRename, this);
            return;
        }
        // Renaming a group needs avatar support and nothing pending, and it goes through
        // cmdAvatar, the command that showItemCommands labels with string 88.
        if (!this.account.hasAvatar || this.account.isPending())
            return;
        EntryTable entry;
        String name2;
        if (ContactListManager.isSpecialList(name2 = (entry = (EntryTable) item).getDisplayName()))
            return;
        int canRename = 1;
        if (this.account.hasProtocol("icq") && entry.size() > 0)
            canRename = 0;
        if (canRename == 0)
            return;
        this.appController.dispatchCommand(Commands.cmdAvatar, this);
    }

    /**
     * Creates the search bar on first use, positions it below the
     * status bar and leaves search mode off.
     */
    public final void showSearchBar()
    {
        // Built once; later calls only resize it.
        if (this.searchBar == null)
        {
            this.searchBar = new ListPanel(1055);
            this.searchBar.showBackground = false;
            this.searchField = new TextInputField(this.resources.getString(107), 2);
            this.searchField.selected = true;
            this.searchField.t9Enabled = false;
            this.searchField.setInline(true);
            ((Item) this.searchField).focusable = true;
            this.searchField.insertText("");
            this.searchBar.addItem(this.searchField);
        }
        this.searchBar.setContentHeight(this.statusBar.top - 3);
        // Leaves searchActive false; a digit key later starts the search through enterSearchMode.
        this.appController.searchActive = false;
    }

    /**
     * Applies the search text, or leaves search mode when it is empty.
     */
    private void submitSearch()
    {
        // The search bar handles its own hash-key step first; then non-empty field text filters,
        // and empty text dispatches cmdSearch.
        this.searchBar.onHashKey();
        String caption;
        if (!TextUtils.isEmpty(caption = this.searchField.getText()))
        {
            applyFilter();
            return;
        }
        this.appController.dispatchCommand(Commands.cmdSearch, this);
    }

    /**
     * Filters the contact list by the search text and selects the
     * first match; flags an empty result for the next tick.
     */
    private void applyFilter()
    {
        // The trimmed text becomes the manager's filter, and the visible rows are rebuilt from it.
        this.contactList.filterPrefix = this.searchField.getText().trim();
        this.contactList.rebuildVisible();
        // The selection takes the value getVisibleCount returns and the window goes to the top;
        // markModified makes the next paintContent recount itemCount.
        this.selectedIndex = this.contactList.getVisibleCount();
        this.contactList.focusIndex = this.selectedIndex;
        this.topIndex = 0;
        this.contactList.visibleCount = this.topIndex;
        this.contactList.markModified();
        // With no matches, selection and top go to 0, and searchRequested lets the next tick
        // replace the commands.
        if (this.contactList.visibleItems.size() == 0)
        {
            this.searchRequested = true;
            this.selectedIndex = 0;
            this.contactList.focusIndex = this.selectedIndex;
            this.topIndex = 0;
            this.contactList.visibleCount = this.topIndex;
        }
    }

    /**
     * Turns search mode on, clears the search text and saves the
     * current selection and group states.
     */
    private void enterSearchMode()
    {
        this.appController.searchActive = true;
        // The field is emptied and the multi-tap and key state are reset before the selection is
        // saved.
        this.searchField.insertText("");
        TextUtils.clearMultiTap();
        TextUtils.resetKeyState();
        this.savedIndex = this.selectedIndex;
        this.savedTop = this.topIndex;
        this.savedSelection = this.contactList.getStates();
    }

    /**
     * Clears the unread flag of the chat roster when forced or when it
     * has no unread chats left, and then clears the selected entry's
     * dirty mark.
     *
     * @param force true to clear the flag unconditionally
     */
    public final void clearRosterUnread(boolean force)
    {
        int cleared = 0;
        // Traced: with force, the flag is cleared whenever a roster exists; without force, it is
        // cleared only when a roster exists and hasUnread returns false. A null roster with force
        // still counts as cleared.
        if (force || this.chatRoster == null || this.chatRoster.hasUnread())
        {
            if (force)
            {
                if (this.chatRoster != null)
                    this.chatRoster.unread = false;
                cleared = 1;
            }
        } else
        {
            this.chatRoster.unread = false;
            cleared = 1;
        }
        // When cleared, the selected account tab loses its dirty mark.
        if (cleared != 0 && AppController.tabs != null)
        {
            ListEntry current;
            if ((current = AppController.tabs
                    .getSelectedItem()) != null)
                current.dirty = false;
        }
    }

    /**
     * Maps a raw status text to its display name using the current
     * account's status table. Returns the input when no entry matches.
     */
    public static String resolveNickname(String alias)
    {
        try
        {
            AppController mainController = AppController.getInstance();
            // The lookup runs only for a current account whose protocol is not yhoo; otherwise the
            // text comes back unchanged.
            if (mainController.currentAccount != null && !mainController.currentAccount.protocol.equals("yhoo"))
            {
                // The account's position plus 1 is the index of an int resource holding the table
                // offset; the count is read at offset + 9, and entries start at offset + 8 and are
                // read downwards. An offset of 200 reads the count from 209 and entries from 208,
                // 207 and so on.
                int accountIdx = 1 + mainController.indexOfAccount(mainController.currentAccount);
                int sectionOffset = mainController.resources.getInt(accountIdx, 10);
                int totalAliases = mainController.resources.getInt(sectionOffset + 9, 10);
                int entryPos = sectionOffset + 8;
                for (int i = 0; i < totalAliases; i++)
                {
                    String line;
                    int sep;
                    // An entry without ':' ends the search early and returns the input unchanged.
                    if ((sep = (line = mainController.resources.getString(entryPos)).indexOf(':')) == -1)
                        return alias;
                    // Matching ignores case and surrounding spaces on both sides.
                    if (TextUtils.equalsIgnoreCase(line.substring(sep + 1).trim(), alias.trim()))
                    {
                        // The key is the text between index 3 and the ':'. It is passed to
                        // getPresenceLabel, and the text after ':' is what gets matched.
                        return mainController.getPresenceLabel(line.substring(3, sep), mainController.currentAccount);
                    }
                    entryPos--;
                }
                return alias;
            }
            return alias;
        } catch (Exception e)
        {
            // Any exception, such as a missing resource or an entry whose ':' comes before index
            // 3, returns the input unchanged.
            return alias;
        }
    }

    /**
     * Clears the dirty mark of the first entry whose account uses the
     * same protocol as the given account.
     */
    public final void clearUnread(Account account)
    {
        int count = AppController.tabs.itemCount;
        for (int i = 0; i < count; i++)
        {
            ListEntry entry = AppController.tabs.getItem(i);
            // Protocols are compared after trimming, and only the first matching tab is cleared.
            if (this.appController.findAccount(entry.itemId).protocol.trim().equals(account.protocol.trim()))
            {
                entry.dirty = false;
                return;
            }
        }
    }
}
