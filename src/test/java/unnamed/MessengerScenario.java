package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gateway.Gateway;
import gateway.Gateway.Node;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;


/**
 * The steps of MessengerTest. MessengerTest loads this class through the MIDlet's class loader, so
 * it sees the classes of the running MIDlet.
 */
public class MessengerScenario {
    /**
     * The device's key codes for the arrows, FIRE and the soft keys; -8 below is the clear key.
     */
    private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by attach once the MIDlet shows its first screen.
     */
    private static AppController app;

    /** What the MIDlet handed to the device through platformRequest (set by MessengerTest). */
    public static StringBuffer platformRequests;

    public static void attach() throws Exception {
        app = waitFor(new Callable<AppController>() {
            public AppController call() throws Exception {
                return SplashScreen.getScreen() != null ? AppController.getInstance() : null;
            }
        });
    }

    /**
     * Tries every 50 ms up to 200 times, about 10 s; null and Boolean.FALSE mean not yet, any
     * other value is returned.
     */
    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Runs action on the device's event thread, where the device delivers keys, and waits for it. */
    static void onEventThread(final Runnable action) {
        // done holds TRUE or what the action threw, so the waiting thread can throw it again.
        final Object[] done = new Object[1];
        javax.microedition.lcdui.Display.getDisplay(GameManager.getMidlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                    done[0] = Boolean.TRUE;
                } catch (Throwable e) {
                    done[0] = e;
                }
            }
        });
        try {
            waitFor(new Callable<Object>() {
                public Object call() {
                    return done[0];
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runnable.run throws no checked exceptions, so only unchecked ones and errors can arrive
        // here.
        if (done[0] instanceof RuntimeException) {
            throw (RuntimeException) done[0];
        }
        if (done[0] instanceof Error) {
            throw (Error) done[0];
        }
    }

    /**
     * Each key is pressed and released in its own event-thread call, in the given order.
     */
    static void press(int... keys) {
        for (final int key : keys) {
            onEventThread(new Runnable() {
                public void run() {
                    SplashScreen.getInstance().keyPressed(key);
                    SplashScreen.getInstance().keyReleased(key);
                }
            });
        }
    }

    /** The chat item's traverse, which a phone runs for a key. */
    static void traverse(final int direction) {
        onEventThread(new Runnable() {
            public void run() {
                app.chatItem.traverse(direction, 0, 0, new int[4]);
            }
        });
    }

    /** Opens the chat with name as a phone does, on the event thread. */
    static void openChat(final Account account, final String name) {
        onEventThread(new Runnable() {
            public void run() {
                app.openChat(account, name);
            }
        });
    }

    /** The chat form's command, which a phone runs on the event thread. */
    static void command(final javax.microedition.lcdui.Command command) {
        onEventThread(new Runnable() {
            public void run() {
                app.commandAction(command, app.rootForm);
            }
        });
    }

    /** Types lower-case letters by multi-tap; a letter on the same key as the one before needs the commit pause. */
    static void type(String text) throws InterruptedException {
        // Phone keys 2 to 9; e.g. "c" is the third letter on '2', so '2' is pressed three times.
        String[] keys = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        for (char c : text.toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                // indexOf gives -1 on keys without the letter, so nothing is pressed for them.
                for (int n = 0; n <= keys[k].indexOf(c); n++) {
                    // '2' + k is the key's character code, as the device reports digit keys.
                    press('2' + k);
                }
            }
        }
        // Waits until the last letter is committed before the next step.
        Thread.sleep(1700);
    }

    /**
     * The right soft key opens the login form; a null user keeps the id already in the form; DOWN
     * moves to the password, the left soft key sends.
     */
    static void logIn(String user, String password) throws Exception {
        press(RIGHT_SOFT);
        assertSame(app.loginForm, SplashScreen.getScreen());
        if (user != null) {
            type(user);
        }
        press(DOWN);
        type(password);
        press(LEFT_SOFT);
    }

    public static void startsOnTheOfflineContactListOfTheFirstAccount() {
        assertSame(app.rosterScreen, SplashScreen.getScreen());
        assertEquals("gtlk", app.currentAccount.protocol);
        // State 1 is the offline account here.
        assertEquals(1, app.currentAccount.state);
        assertSame(CommandSet.cmdSwitch, app.rosterScreen.rightCommand);
        assertEquals("AIM", AppController.tabs.getItem(1).label);
        // the suite's descriptor gives the version that "Über" shows
        assertEquals("1.0.0", AppController.currentVersion);
    }

    public static void tabsSwitchAccounts() {
        press(RIGHT);
        assertEquals("aim", app.currentAccount.protocol);
        press(LEFT);
        assertEquals("gtlk", app.currentAccount.protocol);
    }

    public static void shippedTextsColoursAndKeysLoad() {
        assertEquals("OK", GameManager.resources.getString(184));
        // SKLC and UPDATE_URL come from Strings.appStrings, UPDATE_URL being its last key.
        assertEquals(0x000000, GameManager.resources.getColor("SKLC"));
        assertEquals("http://127.0.0.1:18080/update?", GameManager.resources.getSettingString("UPDATE_URL"));
    }

    /** '#' moves a field to its next input mode; key '1' opens the symbol picker, whose choice goes in and to the front of the recent ones. */
    public static void textEntryModesAndTheSymbolPicker() throws Exception {
        press(RIGHT_SOFT);
        TextInputField user = (TextInputField) app.loginForm.selectedItem;
        type("a");
        press('#');
        assertEquals("ABC", user.getModeName());
        type("b");
        press('#', '#', '#', '#');
        assertEquals("abc", user.getModeName());
        for (int i = 0; i < 2; i++) {
            press('1');
            assertTrue(SplashScreen.getScreen() instanceof ContextMenu);
            press(FIRE);
            assertSame(app.loginForm, SplashScreen.getScreen());
        }
        assertEquals("aB,.", user.getText());
        // RIGHT moves the picker's cursor to the next symbol; the clear key deletes, '*' types a space
        press('1', RIGHT, FIRE, -8, -8, '*');
        assertEquals("aB, ", user.getText());
        press(RIGHT_SOFT);
    }

    /** Lists, records and settings come back from the stores as they were given, and a failed write leaves a store usable. */
    public static void storedListsAndRecordsComeBackWhole() throws Exception {
        Account account = new Account("zz", "Test", null, 0, 0, 100, "x");
        account.userId = "tester";
        // a header differing only in its last payload byte does not match
        account.setHeader(new byte[] {1, 2, 3, 4}, 4);
        // The compared array carries the length 4 in its first two bytes, then the payload.
        assertTrue(account.matchesHeader(new byte[] {0, 4, 1, 2, 3, 4}));
        assertFalse(account.matchesHeader(new byte[] {0, 4, 1, 2, 3, 9}));

        // a group holding a label is stored and read back with the group after it, given members and removed
        ContactListManager lists = new ContactListManager();
        lists.addContactToGroup("b", "carl", "Carl", 0);
        lists.addGroupLabel("b", "Hinweis");
        lists.addContactToGroup("c", "dora", "Dora", 0);
        assertTrue(lists.saveToStore(account));
        ContactListManager stored = new ContactListManager();
        stored.loadFromStore(account);
        assertEquals("Dora", stored.getContactEntry("c", "dora").getName());
        java.util.Vector members = new java.util.Vector();
        members.addElement("eve");
        // The members are replaced: carl is gone once only eve is given.
        lists.setGroupMembers("b", members, new java.util.Vector());
        assertEquals(null, lists.getContactEntry("b", "carl"));
        // An unknown group is made with the given members.
        lists.setGroupMembers("d", members, new java.util.Vector());
        assertNotNull(lists.getContactEntry("d", "eve"));
        lists.removeGroup("b");
        assertEquals(null, lists.getGroup("b"));

        // a conversation that can't be written stays unsaved
        ChatRegistry chats = new ChatRegistry(lists, account);
        chats.openConversation("zed");
        lists.clearContacts();
        assertFalse(chats.saveConversations(account));
        // A failed save leaves the registry marked dirty.
        assertTrue(chats.dirty);

        // the last key of the settings header takes its value
        String header = GameManager.resources.getSetting(0);
        // The number of colons plus one is the last key's slot, e.g. 350 with the shipped
        // settings.
        int last = header.length() - header.replace(":", "").length() + 1;
        assertTrue(GameManager.resources.setSettingValue(last, GameManager.resources.getSetting(last)));

        // a failed save and a failed delete close the store again, so it can be deleted
        byte[] data = {0, 1, 'x'};
        // Two saves into the new store, records 1 and 2.
        RecordBuffer.saveRecord("review", -1, data, 3);
        RecordBuffer.saveRecord("review", -1, data, 3);
        RecordBuffer.deleteRecord("review", 1);
        // Saving over the deleted record 1 fails with -1.
        assertEquals(-1, RecordBuffer.saveRecord("review", 1, data, 3));
        assertTrue(RecordBuffer.deleteStore("review"));
        RecordBuffer.saveRecord("review", -1, data, 3);
        // The new store holds only record 1, so deleting record 2 fails.
        assertFalse(RecordBuffer.deleteRecord("review", 2));
        assertTrue(RecordBuffer.deleteStore("review"));

        // a stored key is rewritten in place with success
        assertTrue(GameManager.resources.storeBytes(null, "reviewimg", data, 0, 3));
        // The second write is shorter, 2 bytes over the stored 3.
        assertTrue(GameManager.resources.storeBytes(null, "reviewimg", data, 0, 2));

        // a key is removed whole, past a deleted record, and not a longer key it begins
        for (String key : new String[] {"img2", "gone", "img"}) {
            RecordBuffer record = new RecordBuffer();
            record.resetOutput();
            record.writeString(key);
            RecordBuffer.saveRecord("reviewkeys", -1, record.toByteArray(), record.size());
        }
        // Record 2 is "gone"; "img2" stays as record 1 though it begins with "img".
        RecordBuffer.deleteRecord("reviewkeys", 2);
        assertTrue(GameManager.resources.removeFromStore("reviewkeys", "img"));
        javax.microedition.rms.RecordStore keys = javax.microedition.rms.RecordStore.openRecordStore("reviewkeys", false);
        // Only "img2" is left, still as record 1.
        assertEquals(1, keys.getNumRecords());
        assertNotNull(keys.getRecord(1));
        keys.closeRecordStore();
    }

    /** An offscreen picture of what paint draws. */
    static int[] picture(Item item) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(120, 40);
        item.paint(image.getGraphics(), 0, 0);
        return pixels(image);
    }

    static int[] pixels(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[120 * 40];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 40);
        return rgb;
    }

    /** Menus, lists and grids keep a selection inside their items when items go, and paint without the optional parts. */
    public static void listsMenusAndGridsKeepValidSelections() throws Exception {
        CommandMenu menu = CommandMenu.getInstance();
        javax.microedition.lcdui.Command first = new javax.microedition.lcdui.Command("a", 1, 1);
        javax.microedition.lcdui.Command second = new javax.microedition.lcdui.Command("b", 1, 1);
        javax.microedition.lcdui.Command sub = new javax.microedition.lcdui.Command("c", 1, 1);
        menu.clear();
        menu.addCommand(first);
        menu.addCommand(second);
        CommandMenu.selectedIndex = 1;
        menu.removeCommand(second);
        // Removing the selected last command moves the selection onto the one left.
        assertEquals(0, CommandMenu.selectedIndex);
        // the open sub menu loses its last entry
        menu.addSubCommand(sub, first);
        menu.openSubMenu();
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        menu.paint(g, app.rosterScreen);
        menu.removeSubCommand(sub, first);
        // This paint runs with an open sub menu that has no entries left.
        menu.paint(g, app.rosterScreen);
        menu.clear();

        MenuList tabs = new MenuList();
        // A selection of 2 with no items still yields the first item added.
        tabs.setSelectedIndex((byte) 2);
        tabs.addItem(new ListEntry(1, "x", null));
        assertEquals("x", tabs.getSelectedItem().label);
        tabs.addItem(new ListEntry(2, "y", null));
        tabs.setSelectedIndex((byte) 1);
        tabs.clear();
        tabs.addItem(new ListEntry(3, "z", null));
        // After clear the old index 1 is out of range; the one new item is selected.
        assertEquals("z", tabs.getSelectedItem().label);

        java.util.Vector rows = new java.util.Vector();
        rows.addElement(new ListRow(5, "a"));
        rows.addElement(new ListRow(5, "b"));
        FocusTracker tracker = new FocusTracker(rows, null);
        ((ListRow) rows.elementAt(1)).checked = true;
        // Selecting the checked second row puts the focus on index 1.
        tracker.onItemSelected((Item) rows.elementAt(1), 5);
        assertEquals(1, tracker.getFocusedIndex());

        // an empty list moves up; an unfocusable row is selected with no selection before
        ListPanel panel = new ListPanel(0);
        panel.moveUp();
        ListRow label = new ListRow(0, "a");
        label.focusable = false;
        panel.addItem(label);
        panel.selectItem(label);
        // a password field arriving starts the 30 s without a key afresh
        panel.addItem(new TextInputField("Passwort", 3));
        panel.tick();
        assertFalse(ListPanel.timedOut);

        // a radio row without radio icons and a drop-down with no entries paint
        ListRow radio = new ListRow(6, "r");
        panel.addItem(radio);
        picture(radio);
        SubPanel dropDown = new SubPanel("d");
        dropDown.setItems(new String[0]);
        panel.addItem(dropDown);
        picture(dropDown);

        // a cell highlighted with both separators and then plain is painted as a plain cell
        javax.microedition.lcdui.Image plain = javax.microedition.lcdui.Image.createImage(120, 40);
        javax.microedition.lcdui.Image again = javax.microedition.lcdui.Image.createImage(120, 40);
        CellPainter cell = new CellPainter(0x2F63A8, 0xFFFFFF, 0, false, false);
        cell.setHighlight(false, 0, 0xFF0000);
        cell.paint(0, 0, 120, 40, plain.getGraphics());
        cell.setHighlight(true, 5, 0xFF0000);
        cell.setHighlight(false, 0, 0xFF0000);
        cell.paint(0, 0, 120, 40, again.getGraphics());
        assertTrue(java.util.Arrays.equals(pixels(plain), pixels(again)));

        PagedGrid grid = new PagedGrid(0);
        grid.setGridSize(0, 3);
        assertEquals(4, grid.pageSize);
    }

    /** Text is wrapped, masked and limited as given; images and boxes come out whole. */
    public static void textImagesAndBoxesComeOutWhole() throws Exception {
        javax.microedition.lcdui.Font font = CommandSet.defaultFont;
        java.util.Vector word = new java.util.Vector();
        word.addElement("abcdefghijklmnopqrstuvwxyz");
        java.util.Vector lines = TextUtils.wrapLines(word, font, 40, 99, 40);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) < 40);
            joined.append(lines.elementAt(i));
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", joined.toString());

        // two password fields: the second shows its own mask, as a field alone would
        ListPanel form = new ListPanel(0);
        TextInputField first = new TextInputField("a", 3), second = new TextInputField("b", 3), alone = new TextInputField("b", 3);
        form.addItem(first);
        form.addItem(second);
        form.addItem(alone);
        first.insertText("abcdef");
        second.insertText("g");
        int[] shown = picture(second);
        alone.insertText("g");
        assertTrue(java.util.Arrays.equals(picture(alone), shown));

        // a full numeric field takes no further digit
        TextInputField number = new TextInputField("n", 1);
        form.addItem(number);
        number.maxLength = 2;
        number.handleKey('1');
        number.handleKey('2');
        number.handleKey('3');
        assertEquals("12", number.getText());

        // The bytes of /tipicon decode to an image.
        assertNotNull(new ImageAsset("u", null, null, GameManager.resources.getResourceBytes("/tipicon"), "t").getImage());
        ImageListView view = new ImageListView(12);
        view.addItem("a");
        assertEquals("0", view.getSelectedKey());

        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        MessageBox box = MessageBox.getInstance();
        box.show("bitte warten", 2147483647L, 200, 4, null);
        box.paint(g, app.rosterScreen);
        app.messenger.onCommand(CommandSet.closeCommand, box);
        assertFalse(MessageBox.isActive());

        // a base64 avatar with a byte above 127 decodes the rest
        assertEquals("ABC", new String(ContactParser.decode(new byte[] {'Q', 'U', (byte) 0xC3, 'J', 'D'}, 5)));
    }

    public static void wrongPasswordIsRefusedAndTheAccountStaysOffline() throws Exception {
        logIn("bob", "falsch");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MessageBox.isActive();
            }
        });
        // The refused log-in leaves the account at state 1.
        assertEquals(1, app.currentAccount.state);
        // The left soft key closes the error box.
        press(LEFT_SOFT);
        assertFalse(MessageBox.isActive());
    }

    public static void loginLoadsTheContactList() throws Exception {
        // the form keeps the user id of the refused log-in
        logIn(null, "geheim");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // State 9 or above means the contact list has been loaded.
                return app.currentAccount.state >= 9;
            }
        });
        // The id typed in the refused log-in is the one used.
        assertEquals("bob", app.currentAccount.userId);
        assertNotNull(app.currentAccount.getContacts(false).getGroup("Kontakte"));
        assertSame(CommandSet.cmdLeft, app.rosterScreen.leftCommand);
    }

    private static String ben;

    public static void messagesCrossTheGatewayBothWays() throws Exception {
        ben = clientLogIn("ben");
        sayToBob(ben, "hallo");
        Chat chat = waitFor(new Callable<Chat>() {
            public Chat call() throws Exception {
                return app.currentAccount.getChatRoster().findChat("ben");
            }
        });
        assertTrue(containsWord(chat, "hallo"));
        assertTrue(app.currentAccount.getChatRoster().hasUnread());

        // FIRE closes the open-conversations list; "Unterhaltungen" selects it and opens it again
        press(FIRE, DOWN);
        app.messenger.onCommand(Commands.cmdChats, app.rosterScreen);
        // Gives the list time to be rebuilt before the next key.
        Thread.sleep(500);
        // the conversation row under the open-conversations label opens the chat form
        press(DOWN);
        Thread.sleep(500);
        press(FIRE);
        assertSame(app.rootForm, app.screens.current);
        app.inputBox.setString("servus");
        command(Commands.replyCommand);
        assertTrue(containsWord(chat, "servus"));
        // ben's client polls until the gateway hands over bob's reply.
        Node delivered = waitFor(new Callable<Node>() {
            public Node call() throws Exception {
                return post(ben, new Node("Polling-Request")).find("Session/Transaction/TransactionContent/NewMessage");
            }
        });
        assertEquals("servus", delivered.text("ContentData"));
        // Users are addressed as wv: followed by the user id.
        assertEquals("wv:bob", delivered.text("MessageInfo/Sender/User/UserID"));
        command(CommandSet.backCommand);
        assertSame(app.rosterScreen, app.screens.current);
    }

    public static void switchingChatsKeepsTheirDrafts() throws Exception {
        String carl = clientLogIn("carl");
        sayToBob(carl, "moin");
        waitFor(new Callable<Chat>() {
            public Chat call() throws Exception {
                return app.currentAccount.getChatRoster().findChat("carl");
            }
        });
        openChat(app.currentAccount, "ben");
        app.inputBox.setString("entwurf");
        traverse(javax.microedition.lcdui.Canvas.UP);
        traverse(javax.microedition.lcdui.Canvas.RIGHT);
        assertEquals("carl", app.chatItem.chat.speaker);
        // Each chat keeps its own draft: carl's is empty and ben's still holds "entwurf".
        assertEquals("", app.inputBox.getString());
        traverse(javax.microedition.lcdui.Canvas.LEFT);
        assertEquals("ben", app.chatItem.chat.speaker);
        assertEquals("entwurf", app.inputBox.getString());
        command(CommandSet.backCommand);
    }

    /** With the chat cursor on a link or a number, the chat's commands hand it to the phone. */
    public static void linksAndNumbersUnderTheCursorGoToThePhone() throws Exception {
        String carl = clientLogIn("carl");
        sayToBob(carl, "ruf 0301234 an oder http://a.de");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return containsWord(app.currentAccount.getChatRoster().findChat("carl"), "/a.de");
            }
        });
        openChat(app.currentAccount, "carl");
        traverse(javax.microedition.lcdui.Canvas.UP);
        command(Commands.quoteCommand);
        traverse(javax.microedition.lcdui.Canvas.UP);
        command(Commands.forwardCommand);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return platformRequests.toString().indexOf("tel:0301234") >= 0;
            }
        });
        assertTrue(platformRequests.toString().indexOf("http://a.de") >= 0);
        // a short digit group at the end is no number
        TextUtils.resetToken();
        assertEquals(0, TextUtils.findHighlights("zimmer 12345", new java.util.Vector()).size());
        command(CommandSet.backCommand);
    }

    public static void conversationIsStoredAndClosesFromTheList() throws Exception {
        final Account account = app.currentAccount;
        account.getChatRoster().saveConversations(account);
        ChatRegistry stored = new ChatRegistry(account.getContacts(false), account);
        stored.loadConversations(account.userId);
        assertTrue(containsWord(stored.findChat("ben"), "servus"));

        // more lines than the chat shows: "Verlauf" puts the first one at the top, DOWN pages forward again
        for (String word : new String[] {"eins", "zwei", "drei", "vier", "fuenf", "sechs", "sieben", "acht", "neun", "zehn"}) {
            sayToBob(ben, word);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return containsWord(account.getChatRoster().findChat("ben"), "zehn");
            }
        });
        openChat(account, "ben");
        // Opened, the chat shows its latest lines, so the first visible line is past 0.
        assertTrue(app.chatItem.chat.firstVisibleLine > 0);
        command(Commands.historyCommand);
        assertEquals(0, app.chatItem.chat.firstVisibleLine);
        traverse(javax.microedition.lcdui.Canvas.DOWN);
        assertTrue(app.chatItem.chat.firstVisibleLine > 0);
        command(CommandSet.backCommand);

        java.util.Vector items = app.rosterScreen.contactList.visibleItems;
        for (int i = 0; i < items.size(); i++) {
            // ben's row inside the open-conversations group is the one removed, not his contact
            // row.
            if (items.elementAt(i) instanceof Contact && ((Contact) items.elementAt(i)).name.equals("ben")
                    && ((Contact) items.elementAt(i)).group.name.equals(ContactListManager.conversationsGroupName)) {
                app.rosterScreen.selectedIndex = i;
            }
        }
        app.messenger.onCommand(Commands.cmdRemove, app.rosterScreen);
        assertEquals(null, account.getChatRoster().findChat("ben"));
        // Back at the top for the steps that follow.
        app.rosterScreen.selectedIndex = 0;
    }

    public static void searchFiltersTheListAndLeavingRestoresIt() {
        int before = app.rosterScreen.contactList.visibleItems.size();
        // Digit keys on the contact list start a search that narrows the list.
        press('2', '2');
        assertTrue(app.searchActive);
        java.util.Vector items = app.rosterScreen.contactList.visibleItems;
        assertTrue(items.size() < before);
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            found |= items.elementAt(i) instanceof Contact && ((Contact) items.elementAt(i)).name.equals("ben");
        }
        assertTrue(found);
        // cmdSearch ends the search and the full list comes back.
        app.messenger.onCommand(Commands.cmdSearch, app.rosterScreen);
        assertFalse(app.searchActive);
        assertEquals(before, app.rosterScreen.contactList.visibleItems.size());
    }

    private static String dora;

    /** Selects the row of name outside the open-conversations list, once the list has been rebuilt with it. */
    static void selectContact(final String name) throws Exception {
        // The index of the row, or null while the list doesn't show it yet.
        app.rosterScreen.selectedIndex = waitFor(new Callable<Integer>() {
            public Integer call() throws Exception {
                java.util.Vector items = app.rosterScreen.contactList.visibleItems;
                for (int i = 0; i < items.size(); i++) {
                    if (items.elementAt(i) instanceof Contact && ((Contact) items.elementAt(i)).name.equals(name)
                            && !((Contact) items.elementAt(i)).group.name.equals(ContactListManager.conversationsGroupName)) {
                        return i;
                    }
                }
                return null;
            }
        });
    }

    /** Selects the row of the group name, once the list shows it. */
    static void selectGroup(final String name) throws Exception {
        app.rosterScreen.selectedIndex = waitFor(new Callable<Integer>() {
            public Integer call() throws Exception {
                ContactListManager list = app.currentAccount.getContacts(false);
                int index = list.indexOfGroup(list.getGroup(name));
                return index >= 0 ? index : null;
            }
        });
    }

    /**
     * Polls the gateway as session until the named primitive arrives, for up to waitFor's 10 s.
     */
    static Node poll(final String session, final String primitive) throws Exception {
        return waitFor(new Callable<Node>() {
            public Node call() throws Exception {
                return post(session, new Node("Polling-Request")).find("Session/Transaction/TransactionContent/" + primitive);
            }
        });
    }

    public static void addedContactIsListedAndAskedForPermission() throws Exception {
        // dora is online, so the list shows her in her group once her presence is fetched
        dora = clientLogIn("dora");
        app.rosterScreen.selectedIndex = 0;
        app.messenger.onCommand(Commands.cmdAdd, app.rosterScreen);
        type("dora");
        press(LEFT_SOFT);
        // Adding dora sends her a permission request from bob.
        assertEquals("wv:bob", poll(dora, "PresenceAuth-Request").text("UserID"));
        post(dora, new Node("PresenceAuth-User").add(new Node("UserID", "wv:bob")).add(new Node("Acceptance", 0x2C)));
        // bob's phone goes on after she allowed: its next presence poll, made due now, shows her online
        app.currentAccount.nextCheckTime = 1;
        waitForOnline("dora");
    }

    /** Waits until the list shows name online in "Kontakte". */
    static void waitForOnline(final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Contact contact = app.currentAccount.getContacts(false).getContactEntry("Kontakte", name);
                return contact != null && contact.isOnline();
            }
        });
    }

    /** bob's presence as the gateway gives it to the user of session. */
    static Node presenceOfBob(String session) throws Exception {
        return post(session, new Node("GetPresence-Request").add(new Node("User").add(new Node("UserID", "wv:bob"))))
            .find("Session/Transaction/TransactionContent/GetPresence-Response/Presence/PresenceSubList");
    }

    public static void addMeRequestIsAllowed() throws Exception {
        // dora adds bob to her list, which brings bob's phone the add-me box of type 1047.
        post(dora, new Node("ListManage-Request").add(new Node("ContactList", "wv:dora/Kontakte"))
            .add(new Node("AddNickList").add(new Node("NickName").add(new Node("Name", "bob")).add(new Node("UserID", "wv:bob")))));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MessageBox.isActive() && MessageBox.getInstance().type == 1047;
            }
        });
        // until bob answers, dora sees him offline
        assertEquals(0x0B, presenceOfBob(dora).token("OnlineStatus/PresenceValue"));
        // The first left soft key leads to a second box, type 1004; the second one allows dora.
        press(LEFT_SOFT);
        assertEquals(1004, MessageBox.getInstance().type);
        press(LEFT_SOFT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return presenceOfBob(dora).token("OnlineStatus/PresenceValue") == 0x2C;
            }
        });
    }

    public static void renamedContactKeepsItsNewName() throws Exception {
        selectContact("dora");
        app.messenger.onCommand(Commands.cmdRename, app.rosterScreen);
        // The typed letter is appended to the shown name, giving "dorax".
        type("x");
        press(LEFT_SOFT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "dorax".equals(app.currentAccount.getContacts(false).getContactEntry("Kontakte", "dora").getName());
            }
        });

        // moved to a new group, she keeps her name
        app.messenger.onCommand(Commands.cmdMove, app.rosterScreen);
        ((TextInputField) app.contactForm.getItem(0)).clear();
        // The group field was cleared first, so only "arbeit" is in it.
        type("arbeit");
        press(LEFT_SOFT);
        assertEquals("dorax", app.currentAccount.getContacts(false).getContactEntry("arbeit", "dora").getName());
        // the answers to the removal, the new group and the addition each bring a notice
        closeNotices();

        // the group's new name is kept by the gateway, with her name in it, so the next log-in has both
        final ContactListManager list = app.currentAccount.getContacts(false);
        selectGroup("arbeit");
        app.messenger.onCommand(Commands.cmdAvatar, app.rosterScreen);
        type("x");
        press(LEFT_SOFT);
        // A second session of bob reads what the gateway keeps in the renamed group.
        final String bob = clientLogIn("bob");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Node nick = post(bob, new Node("ListManage-Request").add(new Node("ContactList", "wv:bob/arbeitx"))
                    .add(new Node("ReceiveList", 0x2C))).find("Session/Transaction/TransactionContent/ListManage-Response/NickList/NickName");
                return list.getGroup("arbeitx") != null && nick != null && "dorax".equals(nick.text("Name"));
            }
        });
        // the stored list, which the next log-in starts from, keeps her name too
        ContactListManager stored = new ContactListManager();
        stored.loadFromStore(app.currentAccount);
        assertEquals("dorax", stored.getContactEntry("arbeitx", "dora").getName());
    }

    static boolean delivered(String session) throws Exception {
        // A reply carrying a MessageID counts as delivered.
        return sayToBob(session, "?").find("Session/Transaction/TransactionContent/SendMessage-Response/MessageID") != null;
    }

    public static void blockedContactCantWriteUntilUnblocked() throws Exception {
        selectContact("dora");
        app.messenger.onCommand(Commands.cmdBlock, app.rosterScreen);
        // Keeps sending from dora until bob's block makes the gateway refuse her message.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !delivered(dora);
            }
        });
        app.messenger.onCommand(Commands.cmdUnblock, app.rosterScreen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return delivered(dora);
            }
        });

        // blocked by dora, bob's message is refused; the closed error leaves the list drawn again
        post(dora, new Node("BlockEntity-Request").add(new Node("BlockList").add(new Node("AddList").add(new Node("UserID", "wv:bob")))));
        openChat(app.currentAccount, "dora");
        app.inputBox.setString("hallo");
        command(Commands.replyCommand);
        closeNotice();
        assertSame(app.rosterScreen, app.screens.current);
        post(dora, new Node("BlockEntity-Request").add(new Node("BlockList").add(new Node("RemoveList").add(new Node("UserID", "wv:bob")))));
    }

    public static void removedContactLeavesTheList() throws Exception {
        // dora in "Kontakte" too
        final ContactListManager list = app.currentAccount.getContacts(false);
        selectGroup("Kontakte");
        app.messenger.onCommand(Commands.cmdAdd, app.rosterScreen);
        type("dora");
        press(LEFT_SOFT);
        closeNotice();
        waitForOnline("dora");
        // The group's count before the removal, compared again after it.
        String count = list.getGroup("Kontakte").describe();
        // removed from her first group, she stays online in "Kontakte", and each group counts right
        selectContact("dora");
        app.messenger.onCommand(Commands.cmdRemove, app.rosterScreen);
        assertEquals(null, list.getContactEntry("arbeitx", "dora"));
        assertEquals("(0/0)", list.getGroup("arbeitx").describe());
        assertTrue(list.getContactEntry("Kontakte", "dora").isOnline());
        assertEquals(count, list.getGroup("Kontakte").describe());
        // the gateway's answer shows "dora removed"; the user closes it
        closeNotice();
        assertFalse(MessageBox.isActive());
        // off the emptied group's "(leer)" row, which takes no soft keys
        app.rosterScreen.selectedIndex = 0;
    }

    /** Waits for the notice of the gateway's answer and closes it with a key, as its timer would close a form opened meanwhile. */
    static void closeNotice() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MessageBox.isActive();
            }
        });
        press(LEFT_SOFT);
    }

    /** Closes each notice the gateway's answers bring, until none has come for longer than a notice stays open. */
    static void closeNotices() throws Exception {
        long quietSince = System.currentTimeMillis();
        // Ends after 3.5 s without a notice; each closed notice starts the wait again.
        while (System.currentTimeMillis() - quietSince < 3500) {
            if (MessageBox.isActive()) {
                press(LEFT_SOFT);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    /** A contact linked to an entry of the phone's address book keeps the link over a restart until it is unlinked. */
    public static void phoneBookLinkIsKeptUntilUnlinked() throws Exception {
        selectContact("dora");
        app.messenger.onCommand(Commands.helpCommand, app.rosterScreen);
        assertSame(app.linkForm, SplashScreen.getScreen());
        press(LEFT_SOFT);
        // Drops the cached list, so getInstance reads the store as after a restart.
        PhoneLinkList.clearInstance();
        assertEquals("Anna Berger", PhoneLinkList.getInstance().getValueFor("dora"));
        app.messenger.onCommand(Commands.helpCommand, app.rosterScreen);
        // DOWN then FIRE in the link form removes the link.
        press(DOWN, FIRE);
        assertSame(app.rosterScreen, SplashScreen.getScreen());
        PhoneLinkList.clearInstance();
        assertEquals("", PhoneLinkList.getInstance().getValueFor("dora"));
    }

    public static void ownStatusReachesOtherUsers() throws Exception {
        app.messenger.onCommand(Commands.cmdBusy, app.rosterScreen);
        app.messenger.onCommand(Commands.cmdEditStatus, app.rosterScreen);
        assertSame(app.statusForm, SplashScreen.getScreen());
        type("weg");
        press(LEFT_SOFT);
        Node presence = waitFor(new Callable<Node>() {
            public Node call() throws Exception {
                Node own = presenceOfBob(ben);
                return own != null && "weg".equals(own.text("StatusText/PresenceValue")) ? own : null;
            }
        });
        assertEquals(0x64, presence.token("UserAvailability/PresenceValue"));
        // The status change leaves the account at state 11.
        assertEquals(11, app.currentAccount.state);

        // a change the gateway refuses shows the error and goes back to the last status
        app.messenger.onCommand(Commands.cmdEditStatus, app.rosterScreen);
        // 51 pairs of '2' and '3' type 102 letters, a text the gateway refuses.
        for (int i = 0; i < 51; i++) {
            press('2', '3');
        }
        // Commits the last letter before sending.
        Thread.sleep(1700);
        press(LEFT_SOFT);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MessageBox.isActive();
            }
        });
        assertEquals(11, app.currentAccount.state);
        press(LEFT_SOFT);
        // the own phone keeps the text that was sent: the form opens with it
        app.messenger.onCommand(Commands.cmdEditStatus, app.rosterScreen);
        assertEquals("weg", ((TextInputField) app.statusForm.getItem(0)).getText());
        press(RIGHT_SOFT);
    }

    public static void logoutTakesTheAccountOffline() throws Exception {
        app.dispatchCommand(Commands.cmdStatus, app.rosterScreen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // the log-in command is back on the soft key once the list is drawn again
                return app.currentAccount.state == 1 && app.rosterScreen.rightCommand == CommandSet.cmdSwitch;
            }
        });
    }

    /** A setting saved in the settings form is in force at once and read back from the store at the next start. */
    public static void settingsAreSavedAndInForce() {
        boolean vibrate = AppController.vibrateEnabled;
        app.messenger.onCommand(Commands.cmdSettings, app.rosterScreen);
        assertSame(app.settingsForm, SplashScreen.getScreen());
        // key 1 on a check-box row is the row's, which takes no digit
        press('1');
        ((ListRow) app.settingsForm.getItem(1)).checked = !vibrate;
        press(LEFT_SOFT);
        assertSame(app.rosterScreen, SplashScreen.getScreen());
        assertEquals(!vibrate, AppController.vibrateEnabled);
        // Reloading the settings reads back what the form stored.
        GameManager.resources.load("OMC", Strings.appStrings, Config.appConfig);
        // The stored value is "1" for vibration on, "0" for off.
        assertEquals(vibrate ? "0" : "1", GameManager.resources.getString("SET_VIBRATE"));
    }

    static void checkForUpdates() throws Exception {
        app.messenger.onCommand(CommandSet.checkUpdatesCommand, app.rosterScreen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MessageBox.isActive();
            }
        });
    }

    public static void updateCheckFindsNoNewVersion() throws Exception {
        checkForUpdates();
        // Type 200 is the box for no newer version, with no upgrade URL set.
        assertEquals(200, MessageBox.getInstance().type);
        assertEquals(null, AppController.upgradeUrl);
        press(LEFT_SOFT);
        assertFalse(MessageBox.isActive());
    }

    public static void forcedUpdateIsOffered() throws Exception {
        checkForUpdates();
        // Type 1007 is the box of a forced update.
        assertEquals(1007, MessageBox.getInstance().type);
        assertEquals("http://127.0.0.1:18080/neu.jad", GameManager.resources.getString("NEW_MIDLET_URL"));
        // a forced update can't be declined: the box stays until it is accepted, which ends the MIDlet
        press(RIGHT_SOFT);
        assertTrue(MessageBox.isActive());
        // Closed directly, so the MIDlet keeps running for the steps that follow.
        MessageBox.getInstance().dismiss();
    }

    /** Exit keeps what arrived since the last save: the conversation is read back from the store. */
    public static void exitSavesTheConversations() throws Exception {
        logIn(null, "geheim");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return app.currentAccount.state >= 9;
            }
        });
        String carl = clientLogIn("carl");
        sayToBob(carl, "tschuess");
        final Account account = app.currentAccount;
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Chat chat = account.getChatRoster().findChat("carl");
                return chat != null && containsWord(chat, "tschuess");
            }
        });
        // Exit saves the conversations, which a new registry then reads from the store.
        app.messenger.onCommand(CommandSet.exitCommand, app.rosterScreen);
        ChatRegistry stored = new ChatRegistry(account.getContacts(false), account);
        stored.loadConversations(account.userId);
        assertTrue(containsWord(stored.findChat("carl"), "tschuess"));
    }

    private static boolean containsWord(Chat chat, String word) {
        for (int i = 0; i < chat.lines.size(); i++) {
            MessageLine line = (MessageLine) chat.lines.elementAt(i);
            // A word can be in a line's name or in its label.
            if (word.equals(line.name) || word.equals(line.label)) {
                return true;
            }
        }
        return false;
    }

    /** Logs a second client in with the gateway's codec; its session id. */
    private static String clientLogIn(String user) throws Exception {
        // The reply's SessionID is what later posts of this client pass as session.
        return post(null, new Node("Login-Request").add(new Node("UserID", "wv:" + user))
            .add(new Node("Password", "geheim"))).text("Session/SessionDescriptor/SessionID");
    }

    /** A message of a second client to bob; the gateway's answer. */
    private static Node sayToBob(String session, String text) throws Exception {
        return post(session, new Node("SendMessage-Request")
            .add(new Node("MessageInfo").add(new Node("Recipient").add(new Node("User").add(new Node("UserID", "wv:bob")))))
            .add(new Node("ContentData", text)));
    }

    /** One transaction of a second client, written with the gateway's own codec. */
    private static Node post(String session, Node primitive) throws Exception {
        // Without a session the descriptor carries another SessionType and no SessionID, as a
        // log-in needs.
        Node descriptor = new Node("SessionDescriptor").add(new Node("SessionType", session == null ? 0x19 : 0x11));
        if (session != null) {
            descriptor.add(new Node("SessionID", session));
        }
        Node message = new Node("WV-CSP-Message").add(new Node("Session").add(descriptor)
            .add(new Node("Transaction")
                .add(new Node("TransactionDescriptor").add(new Node("TransactionMode", 0x20)).add(new Node("TransactionID", "t1")))
                .add(new Node("TransactionContent").add(primitive))));
        // Always the gtlk gateway, the service of bob's first account.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/imps/gtlk").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(Gateway.encode(message));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads the whole reply before decoding it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
        }
        return Gateway.decode(reply.toByteArray());
    }
}
