/*
 * Draws one chat conversation as an LCDUI custom item: a strip of open chats across the top, the
 * header bar, message lines laid out in rows with sender labels, smileys and bold spans, a scroll
 * bar and a badge for an account that is typing. open binds the chat, contacts, registry and
 * account and computes the layout, and paint then draws everything while holding the lock of the
 * chat's line vector. traverse maps UP and DOWN to paging through the chat and LEFT and RIGHT to
 * switching chats through the strip. Most of these paths end in setForm, which rebuilds the form's
 * commands from the cursor position and the contact's state. The static form, visibleRows and
 * focusIndex are shared by every instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatItem extends CustomItem {

	public Chat chat;
    public StatusBar header;
    public UpdateService avatarCache;
    public ResourceStore resources;
    public Account account;
    /**
     * Rows of text that fit below the strip and header, computed in updateLayout and used by
     * paging and by the scroll bar.
     */
    public static int visibleRows = 0;

    /**
     * Height of one text row in pixels; open recomputes it from the account's item height and
     * padding.
     */
    public int rowHeight = 0;
    private int topIndex = 0;
    private int lastVisibleIndex = 0;
    /**
     * Colours of the sender label for own lines and for the other side's lines, read from
     * resources in open.
     */
    public int leftColor, rightColor;
    public int separatorColor;
    public MenuList messageList;
    public int messageCount = 0;
    public ContactListManager contactStore;
    public ChatRegistry chatRegistry;
    public int arrowWidth;
    /**
     * needsRedraw asks paint to draw the chat strip a second time, after the header, so the header
     * does not cover it.
     */
    public boolean repaintNeeded = false;
    public boolean needsRedraw = false;
    /**
     * The first paint that finds no marked chat clears this and resets the scroll state.
     */
    public boolean initialScroll = true;
    public boolean showAvatar = true;
    public boolean supportsFiles;
    public int stripHeight = 0;
    /**
     * Index into chat.lines of the focused line, or -1 while the chat follows its end.
     */
    public static int focusIndex = 0;
    public AppController controller = null;
    /**
     * scrollDelay is always set to 5000 / scrollStep, for example 5000 / 100 = 50; resetScroll
     * sets it to Integer.MAX_VALUE and the step to 500, so the next computation gives 10. paint
     * redraws the strip only when it is not 0.
     */
    public int scrollDelay = (Integer.MAX_VALUE), scrollOffset = 0;
    private int imageY = 0, scrollStep = 100;
    private Image headerImage;
    private int contentTop;
    public static Font font = CommandSet.defaultFont;
    public static int fontHeight = font.getHeight();
    public int margin = 0, contentWidth = 0, contentHeight = 0;
    /**
     * Form whose commands the static helpers add and remove; setForm must run before
     * updateCommands, because the helpers use it directly.
     */
    public static Form form;
    /**
     * titleIndex picks the entry of controller.typingAccounts shown as the badge, and paint sets
     * it back to 0 when it runs past the end.
     */
    private int titleIndex = 0, originX = 0;
    public ListEntry currentEntry = new ListEntry(0, "", null);
    public int titleImageWidth = 0;
    public int titleImageHeight = 0;
    /**
     * The badge's clip box starts at 2 x 2 and is set to the image size on the first badge paint.
     */
    public int clipWidth = 2;
    public int clipHeight = 2;
    public int titleImageY = 0, imageX = 0, clipY = 0, clipX = originX;
    public boolean readOnly = false;
    /**
     * Range of chat.lines drawn in the last paint: firstIndex is the first line of the top row and
     * lastIndex is the index after the last line drawn.
     */
    private int firstIndex, lastIndex;
    public int rowSpacing = fontHeight;
    /**
     * Scroll bar geometry in pixels, recomputed on each draw from contentTop, visibleRows and the
     * chat's line count.
     */
    private int scrollBarTop = 0;
    private int scrollThumbHeight = 0;
    private int scrollTotal = 0;
    private int scrollThumbOffset = 0;

    /**
     * The label is not passed on, because the item is built with an empty label. contentHeight
     * stays 0 unless bodyHeight is positive, and then getMinContentHeight and getPrefContentHeight
     * both report 0.
     */
    public ChatItem(String label, int bodyHeight) {
        super("");
        margin = AppController.getResources().getInt(153, 10);
        controller = AppController.getInstance();
        header = StatusBar.getInstance();
        resources = AppController.getResources();
        avatarCache = UpdateService.getInstance();
        messageList = new MenuList();
        messageList.highlighted = true;
        messageList.setStyle(0x03);
        messageList.setArrowImages(resources.loadImage("/leftarrow"), resources.loadImage("/rightarrow"));
        // Provisional row height; open replaces it once the account is known.
        rowHeight = fontHeight + 1;
        arrowWidth = CommandSet.defaultFont.stringWidth("<");
        imageY = resources.getInt(0x50, 10);
        contentWidth = CommandSet.screenWidth - margin;
        if (bodyHeight > 0) {
            contentHeight = bodyHeight;
        }
        visibleRows = 0;
    }

    /**
     * Derives the strip height, where the text starts and how many rows fit, then moves the header
     * below the strip when this item is the controller's current chat item.
     */
    private void updateLayout() {
        // The list strip is as high as a row, or 0 when the list is empty. paint compares it
        // with scrollOffset to decide whether to draw the strip.
        stripHeight = messageList.itemCount < 1 ? 0 : messageList.rowHeight;
        // Text starts below the header bar, the scroll offset and one strip row.
        contentTop = header.barHeight + scrollOffset + messageList.rowHeight;
        // For example, contentHeight 300, contentTop 40, scrollOffset 0 and rowHeight 16 give (300
        // - 40 + 0 - 3) / 16 = 16 rows.
        visibleRows = contentHeight - contentTop + scrollOffset - 3;
        visibleRows /= (rowHeight);
        // The header is moved only when this item is the controller's chat item, the strip has
        // entries and the registry has an active chat.
        if (controller.chatItem == this && messageList.itemCount >= 1 && chatRegistry.active != null) {
            header.setTop(stripHeight - scrollOffset);
        }
        messageList.setCellSize(resources.getColor(0x6a), resources.getColor(0x69));
    }

    /**
     * Binds the item to a chat and account, fills the chat strip, loads colours and labels,
     * computes the row height and layout, and restores the chat's unsent draft into the input box.
     */
    public final void open(Chat chat, ContactListManager contacts, ChatRegistry registry, Account account) {
        this.chat = chat;
        this.contactStore = contacts;
        this.account = account;
        // Following the end leaves the chat strip unfocused and the focus index at -1 until the
        // user scrolls up.
        this.chat.jumpToEnd = true;
        if (header != null) {
            header.hasNewIm = false;
        }
        this.chat.getSelectedLineY();
        this.chatRegistry = registry;
        // The rebuild is forced, so the strip is refilled even when the registry is unchanged.
        rebuildList(chat, true);
        headerImage = avatarCache.findTheme(account).getImage();
        leftColor = resources.getColor(0x7a);
        rightColor = resources.getColor(0x7b);
        showAvatar = account.avatarEnabled;
        supportsFiles = account.supportsFiles;
        Commands.replyCommand.setLabel(resources.getString(0xbe));
        Commands.unblockCommand.setLabel(controller.getLabel(0x6f, account));
        // The row height follows the account's item height when that is taller than the font. For
        // example, with font 14, item height 20 and padding 2 the result is 20 - 4 + 1 = 17, and
        // after the increment 18; otherwise it is 15.
        rowHeight = fontHeight;
        if (rowHeight < account.getItemHeight()) {
            rowHeight = account.getItemHeight() - 2 * account.padding + 1;
        }
        rowHeight++;
        updateLayout();
        // A chat that got lines before any chat form was laid out scrolled with no rows; it
        // follows the end again with the rows of this layout.
        this.chat.scrollToBottom();
        updateHeader();
        // The chat's saved caption becomes the text of the reply field.
        controller.inputBox.setString(this.chat.getCaption());
    }

    /**
     * Sets the header's name and avatar for the chat's speaker. The contact is looked up by any
     * name, then as a conversation contact. The name is the contact's display name when it is not
     * empty, otherwise its name, or label 0x17 when no contact is found, and it always passes
     * through resolveNickname.
     */
    private void updateHeader() {
        Contact self = null;
        String chatSpeaker = chat.speaker;
        self = contactStore.findContactByAnyName(chatSpeaker);
        if (self == null) {
            self = contactStore.findConversationContact(chatSpeaker);
        }
        Image avatarImage = null;
        String displayName;
        avatarImage = controller.getAvatarFor(self, this.account);
        if (self != null) {
            displayName = (self.displayName != null && self.displayName.length() > 0) ? self.displayName : self.getName();
        } else {
            displayName = controller.getLabel(0x17, this.account);
        }
        displayName = ContactListScreen.resolveNickname(displayName);
        header.setNameText(displayName, this.account);
        header.setAvatar(avatarImage);
    }

    public final void paint(Graphics g, int width, int height) {
        // The form goes on to paint the reply field with the same Graphics, so its clip is given back.
        int formClipX = g.getClipX(), formClipY = g.getClipY(), formClipWidth = g.getClipWidth(), formClipHeight = g.getClipHeight();
        Vector regLock = null;
        regLock = chat.lines;
        // The whole draw holds the lock of the chat's line vector, so other code that synchronizes
        // on the same vector waits until the frame is done.
        synchronized (regLock) {
            Vector pending = null;
            Account acctObj = null;
            // When the badge's typing account is this item's account, its typing state is cleared,
            // because the user is already looking at this chat.
            if ((pending = controller.typingAccounts) != null && pending.size() > 0) {
                acctObj = (Account) pending.elementAt(titleIndex);
                if (acctObj == this.account) {
                    controller.clearTyping(this.account);
                }
            }
            // A changed registry means chats were opened or closed, so the strip is refilled
            // without forcing.
            if (messageList == null || chatRegistry.changed) {
                rebuildList(this.chat, false);
            }
            chatRegistry.clearPending(this.chat);
            // Any exception while taking the strip entry of the current speaker sends the display
            // back to the controller's root form.
            try {
                if (chat != null) {
                    currentEntry = messageList.findItem(chat.speaker);
                    currentEntry.selected = false;
                }
            } catch (Exception ex) {
                controller.screens.setCurrent(controller.rootForm);
            }
            // Each marked chat's entry is shown selected in the strip, and one marked chat is
            // enough to skip the first-paint scroll reset below.
            boolean pinnedFlag = false;
            Enumeration keys = chatRegistry.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                Chat targetChat = chatRegistry.findChat(key);
                if (targetChat.marked) {
                    String speaker = targetChat.speaker;
                    if (currentEntry != null) {
                        currentEntry = messageList.findItem(speaker);
                        currentEntry.selected = true;
                    }
                    pinnedFlag = true;
                }
            }
            // First paint with no marked chats: the scroll state is reset and scrollDelay becomes
            // 5000 / 100 = 50.
            if (initialScroll && !pinnedFlag) {
                initialScroll = false;
                scrollStep = 100;
                scrollOffset = 0;
                scrollDelay = (5000 / scrollStep);
            }
            focusIndex = chat.jumpToEnd ? -1 : chat.getCursorLine();
            drawMessages(g);
            // The strip is drawn here only when the scroll offset differs from the strip height.
            if (scrollOffset != stripHeight) {
                synchronized (messageList) {
                    if (messageList.itemCount >= 1) {
                        messageList.paint(g);
                    }
                }
            }
            // needsRefresh is set by showNotify and selectCurrent, so the header's name and avatar
            // are rebuilt once after a chat switch.
            if (controller.needsRefresh) {
                updateHeader();
                controller.needsRefresh = false;
            }
            this.header.paint(g);
            // A non-zero view mode shows the header animation; otherwise a disabled chat shows the
            // offline marker.
            if (controller.viewMode != 0) {
                this.header.paintAnimation(g);
            } else if (!this.chat.enabled) {
                this.header.paintOffline(g);
            }
            // The strip is painted again after the header so it stays on top, and only once per
            // needsRedraw request.
            if (scrollDelay != 0 && needsRedraw) {
                synchronized (messageList) {
                    if (messageList.itemCount >= 1) {
                        messageList.paint(g);
                    }
                }
                needsRedraw = false;
            }
            Vector acctList = null;
            Account activeAcct = null;
            // The badge image is loaded from the typing account's protocol folder, as "/" +
            // protocol + "/title0.png".
            if ((acctList = controller.typingAccounts) != null && acctList.size() > 0) {
                if (titleIndex >= acctList.size()) {
                    titleIndex = 0;
                }
                activeAcct = (Account) acctList.elementAt(titleIndex);
                Image titleImage = resources.loadImage("/" + activeAcct.protocol + "/title0.png");
                drawTitleImage(titleImage, g);
            }
        }
        g.setClip(formClipX, formClipY, formClipWidth, formClipHeight);
    }

    /**
     * Draws the typing badge at the top left: a white box holding the image, a black triangle over
     * its lower right half and a smaller triangle in resource colour 63 inset by 2 pixels. The
     * content clip is restored afterwards.
     */
    private void drawTitleImage(Image image, Graphics g) {
        // A width of 0 means the badge was never drawn, so its size is read from the first image
        // passed in.
        if (titleImageWidth == 0) {
            titleImageHeight = image.getHeight();
            titleImageWidth = image.getWidth();
            titleImageY = 0;
            imageX = originX;
            clipWidth = titleImageWidth;
            clipHeight = titleImageHeight;
        }
        clipX = originX;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(0xffffff);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);
        // Anchor 0x14 is TOP | LEFT.
        g.drawImage(image, imageX, titleImageY, 0x14);
        g.setColor(0);
        g.fillTriangle(clipX, clipHeight, clipWidth, clipY, clipWidth, clipHeight);
        g.setColor(resources.getColor(63));
        g.fillTriangle(clipX + 2, clipHeight - 2, clipWidth - 2, clipY + 2, clipWidth - 2, clipHeight - 2);
        if (clipWidth < titleImageWidth) {
            clipWidth++;
            clipHeight++;
        }
        g.setClip(0, 0, contentWidth, contentHeight);
    }

    /**
     * Same as showNotify, for callers outside the item.
     */
    public final void show() {
        showNotify();
    }

    /**
     * Called when the item becomes visible. It resets the scroll state and the chat's scroll
     * position, takes the focus index from the chat's cursor, and asks the next paint to redraw
     * the strip and rebuild the header.
     */
    public final void showNotify() {
        stripHeight = this.messageList.rowHeight;
        header.startAnimation();
        header.subtitle = "";
        scrollDelay = (5000 / (scrollStep = 100));
        scrollOffset = 0;
        this.chat.initScrollPosition();
        focusIndex = this.chat.getCursorLine();
        if (messageList != null && AppController.listMinHeight != 0) {
            messageList.setMinHeight(AppController.listMinHeight);
        }
        needsRedraw = true;
        controller.needsRefresh = true;
        // The strip loses focus while the chat follows its end, matching what traverse sets.
        if (messageList != null && chat.jumpToEnd) {
            messageList.focused = false;
        }
    }

    /**
     * Stops scrolling until the next rebuild or chat switch, which then computes a delay of 5000 /
     * 500 = 10.
     */
    public final void resetScroll() {
        scrollDelay = (Integer.MAX_VALUE);
        scrollOffset = 0;
        scrollStep = 500;
    }

    /**
     * Refills the chat strip from the registry when it changed or when the caller forces it;
     * otherwise it only tries to reselect selectedChat's entry. Afterwards it pushes the header
     * down by one strip row when the strip is not empty and resets the scroll state.
     */
    private void rebuildList(Chat selectedChat, boolean forceRefresh) {
        if (messageList != null && AppController.listMinHeight != 0) {
            messageList.setMinHeight(AppController.listMinHeight);
        }
        messageList.clear();
        messageList.width = contentWidth;
        if (messageList != null) {
            // Each registry key becomes one entry labelled with the matching contact's name, or
            // with the key itself. The entry's tag keeps the key, and selectChat and selectCurrent
            // look chats up by that tag. The entry whose key equals selectedChat's speaker,
            // ignoring case, becomes the selection, and the first entry is selected when none
            // matches.
            if (chatRegistry.changed || forceRefresh) {
                synchronized (messageList) {
                    // Names are shortened with an ellipsis only for aim and icq accounts.
                    messageList.ellipsis = (account.hasProtocol("aim") || account.hasProtocol("icq")) ? true : false;
                    messageList.enabled = true;
                    messageList.clear();
                    Enumeration keys = chatRegistry.keys();
                    byte i = 0;
                    byte selectedIdx = 0;
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String displayKey = key;
                        Contact contact = null;
                        contact = contactStore.findContactByAnyName(key);
                        if (contact != null) {
                            displayKey = contact.getName();
                        }
                        ListEntry entry = new ListEntry(0, displayKey, null);
                        entry.tag = key;
                        if (selectedChat != null && TextUtils.equalsIgnoreCase(key, selectedChat.speaker)) {
                            selectedIdx = i;
                        }
                        messageList.addItem(entry);
                        i++;
                    }
                    messageList.setSelectedIndex(selectedIdx);
                }
                // The registry is marked saved once the strip reflects it.
                chatRegistry.markSaved();
            } else if (selectedChat != null) {
                for (int i = 0; i < messageList.itemCount; i++) {
                    ListEntry entry = messageList.getItem(i);
                    if (TextUtils.equalsIgnoreCase(selectedChat.speaker, (String) entry.tag)) {
                        messageList.setSelectedIndex((byte) i);
                        break;
                    }
                }
            }
        }
        if (messageList.itemCount >= 1) {
            header.setTop(messageList.rowHeight);
        }
        scrollDelay = (5000 / scrollStep);
        header.resetScroll();
        scrollOffset = 0;
        needsRedraw = true;
    }

    /**
     * Removes oldCommand from the form and returns a fresh ActionCommand with the new label and
     * the fixed values 1 and 0xa. Callers store the result back into the Commands field, so the
     * next removeCommandFrom finds the command that is actually on the form.
     */
    private static ActionCommand replaceCommand(ActionCommand oldCommand, String newLabel) {
        form.removeCommand(oldCommand);
        return new ActionCommand(newLabel, 1, 0xa);
    }

    /**
     * Adds baseCommand, or altCommand when baseCommand is null; most callers pass null so that the
     * second argument is the one added.
     */
    public static void addEitherCommand(Command baseCommand, Command altCommand) {
        if (baseCommand == null) {
            form.addCommand(altCommand);
        } else {
            form.addCommand(baseCommand);
        }
    }

    /**
     * Removes baseCommand, or altCommand when baseCommand is null, and does nothing when both are
     * null.
     */
    private static void removeCommandFrom(Command baseCommand, Command altCommand) {
        if (baseCommand == null) {
            if (altCommand == null) {
                return;
            }
            form.removeCommand(altCommand);
        } else {
            form.removeCommand(baseCommand);
        }
    }

    /**
     * Every optional command is removed first and then added again according to the current state,
     * so repeated calls do not stack duplicates; clear history is removed only where it is not
     * offered.
     */
    public final void updateCommands() {
        removeCommandFrom(null, Commands.inviteCommand);
        removeCommandFrom(null, Commands.unblockCommand);
        removeCommandFrom(null, Commands.deleteCommand);
        // Back is offered only when the chat has lines, so it is removed first when there are
        // none.
        int lineCount = this.chat.lines.size();
        if (lineCount <= 0) {
            removeCommandFrom(null, Commands.backCommand);
        }
        // quoteCommand and forwardCommand are removed when they exist, otherwise editCommand is
        // removed in their place.
        removeCommandFrom(Commands.quoteCommand, Commands.editCommand);
        removeCommandFrom(Commands.forwardCommand, Commands.editCommand);
        removeCommandFrom(null, Commands.editCommand);
        removeCommandFrom(null, Commands.profileCommand);
        int cursorType = 0;
        // A cursor command is offered only when the chat does not follow its end, the cursor sits
        // on a line of non-zero type and that line lies between firstIndex and lastIndex of the
        // last paint. Type 4 offers quote, and type 0x10 offers forward. The edit command stands
        // in for either one when it is null and is labelled with the paragraph's text.
        if (this.chat.lineNumber != 0) {
            focusIndex = this.chat.getCursorLine();
            cursorType = this.chat.getCursorType();
            if (!this.chat.jumpToEnd && cursorType != 0 && this.chat.getCursorLine() >= firstIndex && this.chat.getCursorLine() <= lastIndex) {
                switch (cursorType) {
                    case 4:
                        String replyText = this.chat.getParagraphText();
                        Commands.editCommand.setLabel(replyText);
                        addEitherCommand(Commands.quoteCommand, Commands.editCommand);
                        break;
                    case 0x10:
                        String fullText = this.chat.getParagraphText();
                        Commands.editCommand.setLabel(fullText);
                        addEitherCommand(Commands.forwardCommand, Commands.editCommand);
                        break;
                }
            }
        }
        // The more command needs an enabled chat, a protocol other than gtlk and file support on
        // the account; it is re-created each time with label 0x29.
        if (!readOnly) {
            form.addCommand(Commands.replyCommand);
            if (this.chat.enabled && !this.account.hasProtocol("gtlk") && supportsFiles) {
                Commands.moreCommand = replaceCommand(Commands.moreCommand, this.controller.getLabel(0x29, this.account));
                addEitherCommand(null, Commands.moreCommand);
            }
        }
        if (!readOnly) {
            addEitherCommand(null, Commands.historyCommand);
        }
        if (lineCount > 0) {
            addEitherCommand(null, Commands.backCommand);
        }
        // Contact actions depend on the account's avatarEnabled flag. On yhoo, invite is offered
        // only for a speaker in no group. On other protocols, an online contact in a group gets
        // the unblock command. Otherwise the conversation contact is looked up: an offline one
        // gets invite, and an online one or none at all gets unblock.
        if (showAvatar) {
            Contact contact = null;
            String groupName = this.contactStore.getGroupNameOf(this.chat.speaker);
            ActionCommand actionCommand = null;
            if (groupName != null) {
                contact = this.contactStore.getContactEntry(groupName, this.chat.speaker);
            }
            if (this.account.protocol.equals("yhoo")) {
                if (groupName == null) {
                    Commands.inviteCommand = replaceCommand(Commands.inviteCommand, this.controller.getLabel(0x37, this.account));
                    actionCommand = Commands.inviteCommand;
                    addEitherCommand(null, actionCommand);
                }
            } else if (contact != null && contact.online) {
                Commands.unblockCommand = replaceCommand(Commands.unblockCommand, this.controller.getLabel(0x6f, this.account));
                actionCommand = Commands.unblockCommand;
                addEitherCommand(null, actionCommand);
            } else {
                if (contact == null && this.chat != null) {
                    contact = this.contactStore.findConversationContact(this.chat.speaker);
                }
                if (contact != null && !contact.online) {
                    Commands.inviteCommand = replaceCommand(Commands.inviteCommand, this.controller.getLabel(0x37, this.account));
                    actionCommand = Commands.inviteCommand;
                } else {
                    Commands.unblockCommand = replaceCommand(Commands.unblockCommand, this.controller.getLabel(0x6f, this.account));
                    actionCommand = Commands.unblockCommand;
                }
                addEitherCommand(null, actionCommand);
            }
        }
        // Delete, with label 0x3a, is offered only when the speaker belongs to no group.
        String groupName = this.contactStore.getGroupNameOf(this.chat.speaker);
        if (groupName == null) {
            Commands.deleteCommand = replaceCommand(Commands.deleteCommand, this.controller.getLabel(0x3a, this.account));
            Commands.deleteCommand.setLabel(this.controller.getLabel(0x3a, this.account));
            addEitherCommand(null, Commands.deleteCommand);
        }
        // The profile command is re-created unless the item is read-only. It is added when the
        // speaker is in a group, and profileDetails takes its place when it is null.
        if (!readOnly) {
            Commands.profileCommand = replaceCommand(Commands.profileCommand, this.controller.getLabel(0x38, this.account));
        }
        groupName = this.contactStore.getGroupNameOf(this.chat.speaker);
        if (groupName != null) {
            addEitherCommand(Commands.profileCommand, Commands.profileDetails);
        }
        // Upload and download are added only when file transfer commands exist, and never when the
        // item is read-only.
        if (!readOnly) {
            Commands.sendFileCommand = replaceCommand(Commands.sendFileCommand, this.controller.getLabel(0x2e, this.account));
            if (Commands.fileTransferCommands.length > 0) {
                addEitherCommand(null, Commands.fileUploadCommand);
                addEitherCommand(null, Commands.fileDownloadCommand);
            }
        }
        // Clear history is kept only when the cursor type is 0 or 1 and the item is not read-only.
        if ((cursorType == 0 || cursorType == 1) && !readOnly) {
            addEitherCommand(null, Commands.clearHistoryCommand);
        } else {
            removeCommandFrom(null, Commands.clearHistoryCommand);
        }
    }

    /**
     * Every call re-derives the commands, so each path that moves the cursor or switches the chat
     * ends here.
     */
    public final void setForm(Form currentForm) {
        form = currentForm;
        updateCommands();
    }

    /**
     * Clears the content area and draws the visible rows of chat.lines, starting with the row
     * given by chat.firstVisibleLine. Lines carry their row number in weight, so each row draws
     * every consecutive line with that weight. The first line's name decides the row's sender
     * label. The method also records firstIndex and lastIndex and draws the scroll bar.
     */
    private void drawMessages(Graphics g) {
        this.messageCount = this.chat.lineNumber;
        this.chat.getSelectedLineY();
        Vector msgList = this.chat.lines;
        // A top row beyond the line count means lines were removed, so the chat's scroll position
        // is reset before the top row is read.
        if (topIndex >= messageCount) {
            this.chat.initScrollPosition();
        }
        topIndex = this.chat.firstVisibleLine;
        int rowY = contentTop - scrollOffset;
        g.setColor(0xffffff);
        g.fillRect(0, 0, contentWidth, contentHeight);
        // Drawing is clipped to the area below the strip and header.
        g.setClip(0, rowY, contentWidth, contentHeight - rowY);
        g.setFont(font);
        // The theme image is fetched the first time and drawn from the next paint on. Anchor 40 is
        // BOTTOM | RIGHT, so it sits left of the scroll bar.
        if (headerImage == null) {
            headerImage = avatarCache.findTheme(account).getImage();
        } else if (headerImage != null) {
            g.drawImage(headerImage, contentWidth - BaseScreen.scrollbarWidth - 2, imageY, 40);
        }
        rowY += 3;
        int startX = 2;
        int messageW = msgList.size();
        int startIndex = 0;
        int lowerIndex = focusIndex;
        int upperIndex = focusIndex;
        // first line belonging to the top visible row
        for (int loopVar = 0; loopVar < msgList.size(); loopVar++) {
            MessageLine ml = (MessageLine) msgList.elementAt(loopVar);
            int msgStartAddress = ml.weight;
            if (topIndex == msgStartAddress) {
                startIndex = loopVar;
                break;
            }
        }
        // widen the highlight over the lines chained to the focused one
        if (focusIndex >= startIndex && focusIndex < messageW) {
            int back = focusIndex;
            while (back >= startIndex) {
                int current = back;
                back = current - 1;
                if (((MessageLine) msgList.elementAt(current)).parent == null) {
                    break;
                }
                lowerIndex = back;
            }
            int forward = focusIndex;
            while (forward < messageW && ((MessageLine) msgList.elementAt(forward++)).next != null) {
                upperIndex = forward;
            }
        }
        firstIndex = startIndex;
        int startI = startIndex;
        boolean isHighlightOdd = false;
        // Draws at most visibleRows + 1 rows, stopping at the chat's row count. For example, top
        // 10, 8 visible rows and 30 rows in total give rows 10 to 18.
        lastVisibleIndex = (topIndex + visibleRows + 1) < chat.lineNumber ? (topIndex + visibleRows + 1) : chat.lineNumber;
        for (int rowVar = topIndex; rowVar < lastVisibleIndex; rowVar++) {
            final String ml = ((MessageLine) msgList.elementAt(startI)).name;
            g.setFont(font);
            if (ml != null) {
                // "<" marks own lines, ">" lines of the other side
                if (ml.equals("<")) {
                    g.setColor(leftColor);
                } else if (ml.equals(">")) {
                    g.setColor(rightColor);
                }
                // The sender name is cut to AppController.labelWidth and followed by ": ", and the
                // row's text starts right after it.
                String account = "";
                if (ml.equals("<")) {
                    account = this.account.getDisplayName();
                } else if (ml.equals(">")) {
                    account = this.chat.displayedSpeaker;
                }
                account = TextUtils.truncate(account, font, AppController.labelWidth, false);
                account = account + ": ";
                int widthVar = font.stringWidth(account);
                // Centres text vertically, because subtraction binds tighter than >>. For example,
                // rowHeight 18, fontHeight 14 and padding 2 give an offset of 1.
                g.drawString(account, 2, rowY + (rowHeight - fontHeight - this.account.padding >> 1), 20);
                startX = 2 + widthVar;
                // A row whose first line has focus draws its 0x04 and 0x08 spans in black instead
                // of colour 0x9c.
                isHighlightOdd = (startI == focusIndex);
            }
            // Only rows that begin with a sender label are indented; the next row starts at x = 2
            // again.
            int textX = startX;
            startX = 2;
            MessageLine text;
            // Consumes every following line that belongs to the same row and places each at its
            // own x offset, index, from the row start.
            while ((text = (MessageLine) msgList.elementAt(startI)).weight == rowVar) {
                g.setColor(0);
                if (ml != null && ml.equals("/")) {
                    g.setColor(this.separatorColor);
                }
                g.setFont(font);
                switch (text.kind) {
                    case 0x01:
                        int spanEnd;
                        int start = 0;
                        String msg = text.label;
                        int length = msg.length();
                        // A single trailing '\r' or '\n' is dropped before trimming, and an empty
                        // label stays empty.
                        if (length > 0 && (msg.charAt(length - 1) == '\r' || msg.charAt(length - 1) == '\n')) {
                            spanEnd = msg.length() - 1;
                        } else {
                            spanEnd = msg.length();
                        }
                        msg = msg.substring(start, spanEnd).trim();
                        g.drawString(msg, text.index + textX, rowY + (rowHeight - fontHeight - this.account.padding >> 1), 20);
                        break;
                    case 0x02:
                        // The smiley sheet is a grid read row by row. For example, with 8 columns,
                        // level 10 is column 2, row 1, so the sheet is shifted left by 2 cell
                        // widths and up by 1 cell height under a clip of one cell.
                        int spriteWidth = account.smileyImage.getWidth() / account.smileyCols;
                        int imgHeight = account.smileyImage.getHeight() / account.smileyRows;
                        int xOffset = (text.level % account.smileyCols) * spriteWidth;
                        int yOffset = (text.level / account.smileyCols) * imgHeight;
                        // On myspace accounts the last smiley code draws the account's customEmo
                        // image instead of a sheet cell.
                        if (account.hasProtocol("myspace") && text.level == Commands.smileyCodesA.length - 1) {
                            Image spriteImg = controller.resources.loadImage("/" + account.protocol + "/customEmo");
                            spriteImg.getWidth();
                            spriteImg.getHeight();
                            g.drawImage(spriteImg, (text.index + textX) - this.account.padding, (rowY - this.account.padding), 0x14);
                        } else {
                            g.clipRect(text.index + textX, rowY, spriteWidth - this.account.padding, imgHeight - this.account.padding);
                            g.drawImage(this.account.smileyImage, (text.index + textX) - xOffset - this.account.padding, (rowY - yOffset) - this.account.padding, 0x14);
                            // The clip goes back to the text area after the cell clip.
                            g.setClip(0, contentTop, contentWidth, contentHeight - contentTop);
                        }
                        break;
                    // Kind 0x20 takes up its place in the row but draws nothing.
                    case 0x20:
                        break;
                    default:
                        // Only kinds made of the bits 0x04, 0x08 and 0x10 are drawn, in bold.
                        // Inside the focused span they are drawn in 0xffcc33. Outside it, 0x10 is
                        // black, and 0x04 falls through to 0x08. Combinations such as 0x0c keep
                        // the colour set at the top of the loop.
                        if ((text.kind & 0x1c) == text.kind) {
                            g.setFont(CommandSet.boldFont);
                            if (startI != focusIndex && (startI < lowerIndex || startI > upperIndex)) {
                                switch (text.kind) {
                                    case 0x10:
                                        g.setColor(0);
                                        break;
                                    case 0x04:

                                    case 0x08:
                                        if (isHighlightOdd) {
                                            g.setColor(0);
                                        } else {
                                            g.setColor(0x9c);
                                        }
                                        break;

                                }
                            } else {
                                g.setColor(0xffcc33);
                            }
                            g.drawString(text.label, text.index + textX, rowY + (rowHeight - fontHeight - this.account.padding >> 1), 20);
                            g.setFont(font);
                        }
                        break;
                }
                startI++;
                // The row loop stops when the vector runs out, even if the row still expects
                // lines.
                if (startI == messageW) {
                    break;
                }
            }
            rowY += rowHeight;
        }
        this.lastIndex = startI;
        g.setClip(0, 0, contentWidth, contentHeight);
        g.setColor(0xffffff);
        drawScrollBar(g);
    }

    /**
     * Pages up by one screen of rows and rebuilds the commands for the line now under the cursor;
     * it does nothing when the chat has no lines.
     */
    private void pageBack() {
        int msgCount = this.chat.getLineCount();
        if (msgCount == 0) {
            return;
        }
        this.chat.pageUp(visibleRows);
        focusIndex = this.chat.getCursorLine();
        setForm(form);
    }

    /**
     * Pages down by one screen; reaching the chat's limit switches back to following the end.
     */
    private void pageForward() {
        this.chat.pageDown(visibleRows);
        focusIndex = this.chat.getCursorLine();
        if (this.chat.atLimit) {
            this.chat.jumpToEnd = true;
        }
        setForm(form);
    }

    /**
     * Switching needs at least two chats, and the draft is saved to the chat being left before the
     * strip moves.
     */
    private void moveNext() {
        if (messageList.itemCount > 1) {
            saveInput();
            messageList.moveRight();
            selectCurrent();
        }
    }

    private void movePrevious() {
        if (messageList.itemCount > 1) {
            saveInput();
            messageList.moveLeft();
            selectCurrent();
        }
    }

    /**
     * Makes the strip's selected entry the current chat: looks the chat up by the entry's tag,
     * restores its cursor, top row and draft, makes it the registry's active chat, resets
     * scrolling and schedules a header and strip redraw.
     */
    private void selectCurrent() {
        ListEntry entry = messageList.getSelectedItem();
        String targetKey = (String) entry.tag;
        chat = chatRegistry.findChat(targetKey);
        focusIndex = this.chat.getCursorLine();
        topIndex = this.chat.firstVisibleLine;
        this.chatRegistry.active = this.chat;
        scrollDelay = (5000 / (scrollStep));
        if (this.messageList.itemCount < 1) {
        }
        this.header.resetScroll();
        scrollOffset = 0;
        needsRedraw = true;
        needsRedraw = true;
        controller.needsRefresh = true;
        // The contact's lastActive time is set when the chat is opened through the strip, and the
        // registry is marked dirty.
        Contact foundContact = this.contactStore.findConversationContact(targetKey);
        if (foundContact != null)
            foundContact.lastActive = System.currentTimeMillis();
        chatRegistry.dirty = true;
        // Clearing jumpToEnd keeps the strip focused, so LEFT and RIGHT keep switching chats.
        this.chat.jumpToEnd = false;
        controller.inputBox.setString(this.chat.getCaption());
        setForm(form);
    }

    /**
     * A new line in another chat whose speaker is a known contact schedules the first-paint scroll
     * reset and a strip redraw; updates to this chat change nothing here.
     */
    public final void refreshChat(Chat updatedChat) {
        Contact existing = this.contactStore.findContactByAnyName(updatedChat.speaker);
        if (chat != updatedChat && existing != null) {
            initialScroll = true;
            needsRedraw = true;
            scrollOffset = 0;
        }
    }

    /**
     * The item asks for its fixed content size whatever size is offered.
     */
    public final int getMinContentWidth() {
        return contentWidth;
    }

    public final int getMinContentHeight() {
        return contentHeight;
    }

    public final int getPrefContentWidth(int preferred) {
        return contentWidth;
    }

    public final int getPrefContentHeight(int preferred) {
        return contentHeight;
    }

    public final void refresh() {
        this.repaint();
    }

    /**
     * UP leaves end-following by putting the cursor on the last line and scrolling one line, or
     * pages back when not following. LEFT and RIGHT switch chats only while the strip is focused,
     * that is, while not following the end. DOWN pages forward, and a chat with no lines goes
     * straight to end-following. The method returns false only when DOWN leaves the chat following
     * its end, which lets focus move out of the item; every other case keeps focus.
     */
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        boolean traverseOut = true;
        int lines = this.chat.lines.size();
        switch (dir) {
            case Canvas.UP:
                if (this.chat.jumpToEnd) {
                    if (lines > 0) {
                        this.chat.cursorLine = lines - 1;
                        this.chat.scroll(-1);
                    }
                    this.chat.jumpToEnd = false;
                    this.setForm(form);
                } else if (lines > 0) {
                    this.pageBack();
                }
                break;
            case Canvas.LEFT:
                if (!this.chat.jumpToEnd) {
                    this.movePrevious();
                }
                break;

            case Canvas.RIGHT:
                if (!this.chat.jumpToEnd) {
                    this.moveNext();
                }
                break;
            case Canvas.DOWN:
                if (lines > 0) {
                    this.pageForward();
                } else {
                    this.chat.jumpToEnd = true;
                }
                traverseOut = this.chat.jumpToEnd ? false : true;
                break;
        }
        // The visible rectangle is always the whole item.
        visRect_inout[0] = 0;
        visRect_inout[1] = 0;
        visRect_inout[2] = contentWidth;
        visRect_inout[3] = contentHeight;
        this.messageList.focused = this.chat.jumpToEnd ? false : true;
        this.messageList.setArrowHeld(false, false);
        TextUtils.resetKeyState();
        this.repaint();
        return traverseOut;
    }

    /**
     * Scales the thumb to the share of rows shown. For example, with contentHeight 300, a track
     * top of 41, 16 visible rows and 40 rows in total, the thumb is 259 * 16 / 40 = 103 pixels
     * high and sits 10 * 259 / 40 = 64 pixels down for top row 10.
     */
    private void updateScrollBar() {
        if (messageList != null && messageList.itemCount >= 1) {
            scrollBarTop = contentTop - scrollOffset;
        } else {
            scrollBarTop = contentTop;
        }
        // The track starts one pixel below the text area.
        scrollBarTop = scrollBarTop + 1;
        scrollThumbHeight = (contentHeight - scrollBarTop) * visibleRows / scrollTotal;
        scrollThumbOffset = topIndex * (contentHeight - scrollBarTop) / scrollTotal;
    }

    /**
     * The bar is drawn only when the chat has at least visibleRows rows: a track, a thumb and a
     * border line on each side, in resource colours 0x93, 0x94 and 0x95.
     */
    private void drawScrollBar(Graphics g) {
        scrollTotal = chat.lineNumber;
        if (scrollTotal >= visibleRows) {
            updateScrollBar();
            g.setColor(resources.getColor(0x93));
            g.fillRect(contentWidth - BaseScreen.scrollbarWidth - 2, scrollBarTop, BaseScreen.scrollbarWidth, contentHeight);
            g.setColor(resources.getColor(0x94));
            g.fillRect(contentWidth - BaseScreen.scrollbarWidth - 2, scrollBarTop + scrollThumbOffset, BaseScreen.scrollbarWidth, scrollThumbHeight);
            g.setColor(resources.getColor(0x95));
            g.drawLine(contentWidth - (BaseScreen.scrollbarWidth) - 2, scrollBarTop, contentWidth - (BaseScreen.scrollbarWidth) - 2, contentHeight);
            g.drawLine((contentWidth - 1) - 2, scrollBarTop, (contentWidth - 1) - 2, contentHeight);
        }
    }

    /**
     * Keeps the reply field's text as the current chat's caption, so switching back restores it.
     */
    private void saveInput() {
        if (chat != null) {
            chat.caption = controller.inputBox.getString();
        }
    }

}
