package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The application controller: it builds the accounts of the services in the settings, their
 * tabs, the commands and the screens, starts the gateway transport, and handles every command the
 * screens send (Messenger forwards them to dispatchCommand and handleCommand).
 */
public final class AppController implements CommandListener {
    /** Screen ids; Messenger dispatches only 1001 to 1998. */
    public static final int CONTACTS = 1022;
    public static final int CHAT = 1021;
    public static final int LOGIN = 1010;
    public static final int STATUS = 1011;
    public static final int SETTINGS = 1012;
    public static final int TEXT = 1013;
    public static final int CONTACT = 1014;
    public static final int LINK = 1015;
    /** The stored keys of the settings form's check boxes: sound, vibration, avatars, chat header view. */
    private static final String[] SETTING_KEYS = {"SET_SOUND", "SET_VIBRATE", "SET_AVATARS", "SET_VIEWMODE"};
    /** View mode with the status bar icons on the right. */
    public final int LAYOUT_RIGHT = 1;
    /**
     * Tab item ids are FIRST_TAB plus the account's index, and findAccount(int) subtracts it
     * again. For example, the third account's tab has id 103.
     */
    private static final int FIRST_TAB = 101;

    private static AppController instance;
    public static MenuList tabs;
    public static boolean exiting;
    public static boolean suspended;
    public static boolean isEditing;
    public static boolean flushOnKey;
    public static boolean notifyEnabled = true;
    public static boolean vibrateEnabled = true;
    public static int noTip = -1;
    public static int currentTip;
    public static int listMinHeight;
    public static int labelWidth;
    public static int maxNameWidth;
    public static String currentVersion;
    public static String upgradeUrl;
    public static String upgradeMessage;
    public static String upgradeType;
    public static String serverNotice;
    public static String noticeMode;

    public Messenger messenger;
    public ResourceStore resources;
    public ScreenManager screens;
    public Vector accountList = new Vector();
    public Vector services = new Vector();
    public Vector servers = new Vector();
    public Vector typingAccounts = new Vector();
    public Account currentAccount;
    /** The account whose alert or notice is on screen. */
    public Account activeAccount;
    public ContactListScreen rosterScreen;
    public ChatItem chatItem;
    public Form rootForm;
    public TextField inputBox;
    public ListPanel loginForm;
    public ListPanel statusForm;
    public ListPanel settingsForm;
    /** The add, rename, move and rename-group forms, and the contact or group they act on. */
    public ListPanel contactForm;
    private Object formTarget;
    /** The phone-book entries offered to link, and the contact they are offered for. */
    public ListPanel linkForm;
    private Vector phoneEntries;
    private String linkedContact;
    public Object dialog;
    public Object returnScreen;
    public Object previousDisplayable;
    public MessageBox messageBox;
    public TransactionManager queue;
    public RequestProcessor processor;
    public long idleTimeout = 300000L;
    public boolean saveOnExit = true;
    public boolean searchActive;
    public boolean uiDirty;
    public boolean needsRefresh;
    public boolean needsInitialSync;
    public boolean iconsDirty;
    public boolean pendingRefresh;
    public boolean reconnecting;
    public boolean noticeFormEnabled;
    public boolean screenBusy;
    public boolean versionUpdated;
    public String notifiedVersion = "";
    public int viewMode;
    public int showAvatars = 1;

    public AppController(Messenger messenger) {
        instance = this;
        this.messenger = messenger;
        this.resources = GameManager.resources;
        this.screens = messenger.screens;
        this.messageBox = MessageBox.getInstance();
        tabs = messenger.navigator;
        // This is null when the attribute is missing; the About text then shows no version.
        currentVersion = messenger.getAppProperty("MIDlet-Version");
        GameManager.getInstance().start(messenger, UpdateService.createWithHost(this.resources.getSettingString("UPDATE_URL")));
        // For example, a 240-pixel wide screen gives 80 pixels.
        labelWidth = BaseScreen.screenWidth / 3;
        maxNameWidth = BaseScreen.screenWidth / 3;
        String tip = this.resources.getString("TIPSEN");
        // A missing TIPSEN text gives 0. A value that is not a number throws from the constructor.
        currentTip = tip == null ? 0 : Integer.parseInt(tip);
        // The order matters. showAccount below sets the labels of cmdSwitch and cmdLogin, so the
        // accounts and commands must exist first. The auto log-in loop needs the processor thread
        // started.
        loadSettings();
        initAccounts();
        initCommands();
        ChatSession.refreshTimestamp();
        this.queue = new TransactionManager();
        this.processor = new RequestProcessor(this, this.queue);
        new Thread(this.processor).start();
        this.rootForm = new Form("");
        this.inputBox = new TextField("", "", 500, TextField.ANY);
        this.rosterScreen = new ContactListScreen();
        this.rosterScreen.bindCommand(messenger, null);
        tabs.enabled = true;
        // The first account is shown, so the settings must list at least one service.
        showAccount(0);
        this.rosterScreen.showSearchBar();
        this.messageBox.dismiss();
        // the splash is gone: the canvas loop stops the banner and ticks the screen in front
        SplashScreen.showAnimation = false;
        GameManager.releaseSplash();
        for (int i = 0; i < this.accountList.size(); i++) {
            Account account = getAccount(i);
            // Log-in at start needs all three: auto log-in on, the password remembered, and a user
            // id.
            if (account.autoLogin && account.rememberPassword && !TextUtils.isEmpty(account.userId)) {
                login(account);
            }
        }
    }

    public static AppController getInstance() {
        return instance;
    }

    public static ResourceStore getResources() {
        return GameManager.resources;
    }

    /** One account per service of the settings, each with its tab and stored credentials. */
    private void initAccounts() {
        // Setting 6 holds the number of services. Setting 1 + i holds the first setting index of
        // service i.
        int count = this.resources.getInt(6, 10);
        for (int i = 0; i < count; i++) {
            // The service's settings lie at base to base + 7. For example, base 20 gives the
            // service at 20, two texts at 21 and 22, four numbers at 23 to 26 and the feature
            // letters at 27.
            int base = this.resources.getInt(1 + i, 10);
            String service = this.resources.getSetting(base);
            Account account = new Account(service, this.resources.getSetting(base + 1), null, 0, 0, 100, this.resources.getSetting(base + 2));
            account.accountType = this.resources.getInt(base + 3, 10);
            account.statusFlag = this.resources.getInt(base + 4, 10);
            account.smileyCols = this.resources.getInt(base + 5, 10);
            account.smileyRows = this.resources.getInt(base + 6, 10);
            // Each letter present switches one capability on; a letter that is missing leaves it
            // off.
            String features = this.resources.getSetting(base + 7);
            account.hasGroupChat = features.indexOf('G') >= 0;
            account.hasWarn = features.indexOf('W') >= 0;
            account.hasIgnore = features.indexOf('I') >= 0;
            account.hasFile = features.indexOf('F') >= 0;
            account.hasAvatar = features.indexOf('A') >= 0;
            account.hasOffline = features.indexOf('O') >= 0;
            account.hasSearch = features.indexOf('S') >= 0;
            account.canOpenAll = features.indexOf('C') >= 0;
            account.avatarEnabled = features.indexOf('V') >= 0;
            account.autoAdd = features.indexOf('U') >= 0;
            account.altFlag = 1;
            // This must match FIRST_TAB + index, because findAccount(int) maps a tab back the same
            // way.
            account.rosterIndex = FIRST_TAB + i;
            loadAccount(account);
            this.accountList.addElement(account);
            this.services.addElement(service);
            ListEntry tab = new ListEntry(account.rosterIndex, account.commonName, null);
            // markTab finds the tab again by the account's commonName.
            tab.tag = account.commonName;
            tabs.addItem(tab);
        }
    }

    /** Reads the account's stored log-in: the id, the enciphered password and its flags. */
    private void loadAccount(Account account) {
        RecordBuffer data = new RecordBuffer();
        try {
            // The store is not created here (false). A missing store throws and ends up in the
            // catch below.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("acc" + account.protocol, false);
            data.setData(store.getRecord(1));
            store.closeRecordStore();
            // The read order must match the write order of saveAccount: id, password, salt,
            // remember byte, auto byte, away text.
            account.userId = data.readString();
            account.password = data.readString();
            account.passwordSalt = data.readString();
            account.rememberPassword = data.readByte() == 1;
            account.autoLogin = data.readByte() == 1;
            account.awayMessage = data.readString();
            // This runs only after the salt has been read, since the salt is stored after the
            // password.
            account.restorePassword();
        } catch (Exception e) {
            // Any failure, such as no store or a short record, turns auto log-in off, so the
            // constructor never logs in with partial data. Fields read before the failure keep
            // their values.
            account.autoLogin = false;
        }
    }

    /** Stores the account's log-in; the password only when it is to be remembered. */
    public void saveAccount(Account account) {
        RecordBuffer data = new RecordBuffer();
        data.resetOutput();
        // The write order must match the read order of loadAccount.
        data.writeString(account.userId);
        // When the password is not to be remembered, empty strings overwrite any password and salt
        // stored earlier.
        data.writeString(account.rememberPassword ? account.getEncryptedPassword() : "");
        data.writeString(account.rememberPassword ? account.getPasswordSalt() : "");
        data.writeByte((byte) (account.rememberPassword ? 1 : 0));
        data.writeByte((byte) (account.autoLogin ? 1 : 0));
        data.writeString(account.awayMessage);
        // The whole log-in of an account is held in record 1 of its own store.
        RecordBuffer.saveRecord("acc" + account.protocol, 1, data.toByteArray(), data.size());
    }

    /** Builds the commands the screens bind; their labels follow the account in view. */
    private void initCommands() {
        // The second argument is the MIDP command type (1 SCREEN, 2 BACK, 5 HELP, 7 EXIT, 8 ITEM)
        // and the third is the priority. dispatchCommand compares commands by identity, so two
        // commands built with the same text are still told apart.
        Commands.cmdLogin = label(0, 1, 1);
        Commands.cmdConnect = label(0, 1, 1);
        Commands.cmdStatus = label(222, 1, 1);
        Commands.cmdParent = label(5, 1, 1);
        Commands.cmdOptions = label(0, 1, 2);
        Commands.cmdProfile = label(0, 1, 1);
        Commands.cmdBusy = label(0, 1, 1);
        Commands.cmdAway = label(0, 1, 1);
        Commands.cmdInvisible = label(0, 1, 1);
        Commands.cmdEditStatus = label(0, 1, 1);
        Commands.cmdActions = label(0, 1, 2);
        Commands.cmdChat = label(0, 8, 1);
        Commands.cmdOpen = label(208, 1, 2);
        Commands.cmdGroup = label(210, 1, 2);
        Commands.cmdTopMenu = label(207, 1, 2);
        Commands.cmdPrimary = label(211, 8, 1);
        Commands.cmdSecondary = label(212, 8, 1);
        Commands.cmdToggle = label(214, 8, 1);
        Commands.cmdEdit = label(216, 8, 1);
        Commands.cmdUnblock = label(0, 8, 1);
        Commands.cmdBlock = label(0, 1, 1);
        Commands.cmdRemove = label(0, 1, 1);
        Commands.cmdDelete = label(0, 1, 1);
        Commands.cmdRename = label(0, 1, 1);
        Commands.cmdWarn = label(0, 1, 1);
        Commands.cmdIgnore = label(174, 1, 1);
        Commands.cmdFile = label(0, 1, 1);
        Commands.cmdDetails = label(213, 1, 1);
        Commands.cmdAvatar = label(88, 1, 1);
        Commands.cmdOffline = label(215, 1, 1);
        Commands.cmdManage = label(209, 1, 2);
        Commands.cmdMove = label(218, 1, 1);
        Commands.cmdAdd = label(219, 1, 1);
        Commands.cmdChats = label(217, 1, 2);
        Commands.cmdAccount = label(0, 1, 2);
        Commands.cmdSearch = label(107, 1, 1);
        Commands.cmdInfo = label(0, 1, 1);
        Commands.cmdTag = label(223, 1, 2);
        Commands.cmdEmail = label(227, 1, 1);
        Commands.cmdFavorite = label(228, 1, 1);
        Commands.cmdDone = label(229, 1, 1);
        Commands.cmdClose = label(112, 7, 1);
        Commands.cmdAbout = label(220, 1, 1);
        Commands.cmdHelp = label(132, 5, 1);
        Commands.cmdSettings = label(157, 1, 1);
        Commands.replyCommand = label(190, 1, 1);
        Commands.quoteCommand = label(232, 1, 2);
        Commands.forwardCommand = label(233, 1, 2);
        Commands.historyCommand = label(234, 1, 2);
        Commands.clearHistoryCommand = label(225, 1, 2);
        Commands.inviteCommand = label(0, 1, 10);
        Commands.unblockCommand = label(0, 1, 10);
        Commands.profileCommand = label(213, 1, 10);
        Commands.profileDetails = label(213, 1, 10);
        Commands.moreCommand = label(0, 1, 10);
        Commands.sendFileCommand = label(0, 1, 10);
        Commands.fileUploadCommand = label(0, 1, 10);
        Commands.fileDownloadCommand = label(0, 1, 10);
        // The slots start out null. indexOf skips null slots, so an unfilled slot never matches a
        // command.
        Commands.customStatusCommands = new ActionCommand[Commands.customStatusCount];
        Commands.backCommand = label(226, 2, 1);
        // no file transfers: no file commands in the chat
        Commands.fileTransferCommands = new ActionCommand[0];
        Commands.deleteCommand = label(58, 1, 10);
        Commands.editCommand = label(0, 1, 10);
        CommandSet.cmdLeft = label(207, 1, 1);
        CommandSet.cmdRight = label(112, 7, 1);
        CommandSet.cmdSwitch = label(0, 1, 1);
        CommandSet.cmdHome = label(221, 1, 2);
        CommandSet.cmdMenuAll = label(230, 1, 2);
        CommandSet.cmdSearchToggle = label(231, 1, 1);
    }

    /** A command with the language text at index; 0 leaves the label to the account in view. */
    private ActionCommand label(int index, int type, int priority) {
        return new ActionCommand(index == 0 ? "" : this.resources.getString(index), type, priority);
    }

    /** The prompt commands of an add-me request, built when the first one arrives. */
    public void loadEmoticons() {
        Commands.okItem = new ActionCommand(this.resources.getString(184), 1, 1);
        Commands.primaryItem = new ActionCommand(this.resources.getString(236), 1, 1);
        Commands.secondaryItem = new ActionCommand(this.resources.getString(246), 1, 2);
    }

    /** Shows the contact list of the account at index. */
    private void showAccount(int index) {
        this.currentAccount = getAccount(index);
        // Both labels are text 48 of the account's own section, so they change with the tab.
        CommandSet.cmdSwitch.setLabel(getLabel(48, this.currentAccount));
        Commands.cmdLogin.setLabel(getLabel(48, this.currentAccount));
        tabs.selectItemById(this.currentAccount.rosterIndex);
        StatusBar bar = StatusBar.getInstance();
        bar.setAccount(this.currentAccount);
        this.rosterScreen.setAccount(this.currentAccount);
        this.rosterScreen.updateTitle();
        this.screens.setCurrent(this.rosterScreen);
    }

    public Account getAccount(int index) {
        return (Account) this.accountList.elementAt(index);
    }

    public byte countAccounts() {
        return (byte) this.accountList.size();
    }

    public int indexOfAccount(Account account) {
        return this.accountList.indexOf(account);
    }

    /** The account of a tab. */
    public Account findAccount(int itemId) {
        return getAccount(itemId - FIRST_TAB);
    }

    /** The account of a service. */
    public Account findAccount(String service) {
        return getAccount(this.services.indexOf(service));
    }

    /** The phone-book slot of the account in view. */
    public int getSlot() {
        return indexOfAccount(this.currentAccount);
    }

    /** A label of the account's service section of the language texts. */
    public String getLabel(int n, Account account) {
        if (account == null) {
            account = this.currentAccount;
        }
        // Language text 1 + account index holds the number where that account's section starts,
        // and n is the offset into it. For example, if that text is "300", getLabel(48, …) reads
        // text 348.
        return this.resources.getString(Integer.parseInt(this.resources.getString(1 + indexOfAccount(account))) + n);
    }

    /** The text the language file gives a gateway code, such as "_549". */
    public static String lookupMessage(String code, Account account) {
        return GameManager.resources.getString(code);
    }

    public String getPresenceLabel(String key, Account account) {
        // An empty key stands for the account's own state. A key that is not a number throws.
        int state = TextUtils.isEmpty(key) ? account.state : Integer.parseInt(key);
        return state == 10 ? "Away" : state == 11 ? "Busy" : state == 12 ? "Offline" : state == 13 ? "Idle" : "Online";
    }

    /** msn sends its log-in presence unless the account signs in invisible. */
    public boolean getLoginName() {
        return this.currentAccount != null && this.currentAccount.invisible;
    }

    /** The presence label that means offline. */
    public String getNickname() {
        return "Offline";
    }

    public String getCurrentUser() {
        return this.currentAccount.userId;
    }

    /** Height of the account tabs above the status bar. */
    public static int getBarHeight() {
        return tabs.rowHeight;
    }

    /** Top of the contact list: below the tabs and the status bar. */
    public int getContactCount() {
        return getBarHeight() + StatusBar.getInstance().barHeight;
    }

    public void paintChats(Graphics g, boolean full) {
        tabs.paint(g);
    }

    public Image getContactIcon(Contact contact, Account account) {
        // flags 1 is online, 2 and 9 are busy, 6 is away, and every other value is offline. The
        // image path is "/" + protocol + "/status_…".
        String icon = contact.flags == 1 ? "/status_online" : contact.flags == 2 || contact.flags == 9 ? "/status_busy" : contact.flags == 6 ? "/status_away" : "/status_offline";
        return this.resources.loadImage("/" + account.protocol + icon);
    }

    public Image getAvatarFor(Contact contact, Account account) {
        // This is null when there is no contact or when avatars are switched off in the settings.
        return contact != null && this.showAvatars != 0 ? contact.avatar : null;
    }

    public void clearTyping(Account account) {
        this.typingAccounts.removeElement(account);
    }

    public void flushInput() {
        TextUtils.resetKeyState();
    }

    /** A reply with news for the account's list arrived: the list is drawn again. */
    public void flushAccount(Account account) {
        // Every account marks the interface dirty, but only the account in view has its list
        // redrawn at once.
        this.uiDirty = true;
        if (account == this.currentAccount) {
            account.getContacts(false).markModified();
            SplashScreen.refresh();
        }
    }

    public static void notifyAccountChanged(Account account) {
        if (account == instance.currentAccount) {
            StatusBar.getInstance().setNameText(account.getDisplayName(), account);
            instance.iconsDirty = true;
        }
    }

    public void notifyChanged(Contact contact) {
        this.uiDirty = true;
    }

    public void refreshBuddy(Contact contact) {
        this.uiDirty = true;
        SplashScreen.refresh();
    }

    public void notifyNewMessage() {
        this.uiDirty = true;
        SplashScreen.refresh();
    }

    public void showChat(String speaker) {
        if (this.chatItem != null && this.screens.current == this.rootForm) {
            this.chatItem.refresh();
        }
    }

    /** Marks the tab of an account with unread chats. */
    public void onChatUpdated(Account account) {
        markTab(account, true);
    }

    public void onChatCleared(Account account) {
        markTab(account, false);
    }

    private void markTab(Account account, boolean unread) {
        ListEntry tab = tabs.findItem(account.commonName);
        if (tab != null) {
            tab.dirty = unread;
        }
        // The tab icons are redrawn even when no tab of that name is found.
        this.iconsDirty = true;
    }

    public void setBusy(boolean busy) {
        this.screenBusy = busy;
    }

    /** Keeps a server address the gateway advertises. */
    public void addServer(String address, Account account) {
        this.servers.addElement(address);
    }

    public static String normalizeAddress(String address) {
        // The address is trimmed before the prefix is stripped, so leading spaces cannot hide the
        // prefix. null stays null.
        return address == null ? null : ChatSession.stripPrefix(address.trim()).toLowerCase();
    }

    public static String toMsnForm(String name) {
        // Only a name without '@' gets the domain appended. null and full addresses are returned
        // as they are.
        return name != null && name.indexOf('@') < 0 ? name + "@hotmail.com" : name;
    }

    public static String toMsnName(String name) {
        return name != null && name.indexOf('@') > 0 ? name.substring(0, name.indexOf('@')) : name;
    }

    /** Screen id of a screen or displayable. */
    public int screenIdOf(Object screen) {
        if (screen instanceof BaseScreen) {
            return ((BaseScreen) screen).ownerId;
        }
        // The null check keeps a null screen from matching while rootForm is still null. Anything
        // else gives 0.
        return screen == this.rootForm && screen != null ? CHAT : 0;
    }

    /** The account lost its connection or logged out: it is offline again. */
    public void refreshAccount(Account account) {
        // Queued requests of the account are cancelled first, so none is sent after it went
        // offline. State 1 is offline.
        this.queue.cancelFor(account);
        account.pendingCount = 0;
        account.queued = false;
        account.setHeader(Commands.zeroPair, 2);
        account.setState((byte) 1);
        if (account == this.currentAccount) {
            this.rosterScreen.updateTitle();
        }
        SplashScreen.refresh();
    }

    /** Sends the account's stored log-in to its gateway. */
    public void login(Account account) {
        account.setCredentials(account.userId, account.password, account.rememberPassword, account.autoLogin, account.autoSignIn);
        // The entries are stored before the log-in is sent, so a stored log-in never lags behind
        // the one in use.
        saveAccount(account);
        this.needsInitialSync = true;
        this.processor.sendCredentials(account.userId, account.password.getBytes(), account);
    }

    /** The log-in form: user id, masked password, remember password and log in at start. */
    private void showLoginForm() {
        Account account = this.currentAccount;
        this.loginForm = new ListPanel(LOGIN);
        // The item order (id, password, remember, auto) is the one that submitLogin and the save
        // branch read by index 0 to 3.
        TextInputField user = new TextInputField(this.resources.getString(247), 2);
        user.insertText(account.userId);
        user.advanceOnDown = true;
        TextInputField password = new TextInputField(this.resources.getString(248), 3);
        // The password is filled in only when it is remembered.
        password.insertText(account.rememberPassword ? account.password : "");
        password.advanceOnDown = true;
        ListRow remember = new ListRow(4, this.resources.getString(249));
        remember.checked = account.rememberPassword;
        ListRow auto = new ListRow(4, this.resources.getString(7));
        auto.checked = account.autoLogin;
        this.loginForm.addItem(user);
        this.loginForm.addItem(password);
        this.loginForm.addItem(remember);
        this.loginForm.addItem(auto);
        // unless offline ("Mein Konto"), the form saves its check boxes instead of logging in
        openDialog(this.loginForm, account.state == 1 ? Commands.cmdLogin : CommandSet.saveCommand);
    }

    /** Takes the log-in form's entries and logs the account in. */
    private void submitLogin() {
        Account account = this.currentAccount;
        // The id is trimmed but the password is not, so spaces in a password count.
        account.userId = ((TextInputField) this.loginForm.getItem(0)).getText().trim();
        account.password = ((TextInputField) this.loginForm.getItem(1)).getText();
        account.rememberPassword = ((ListRow) this.loginForm.getItem(2)).checked;
        account.autoLogin = ((ListRow) this.loginForm.getItem(3)).checked;
        closeDialog();
        // With an empty id the form closes without logging in.
        if (!TextUtils.isEmpty(account.userId)) {
            login(account);
        }
    }

    /** The selected row of the contact list: a Contact, a group or a label. */
    private Object selectedRow() {
        return this.rosterScreen.contactList.getItem(this.rosterScreen.selectedIndex);
    }

    /** The selected row of the contact list is one of the open-conversations list (S#80). */
    private boolean isConversationRow() {
        Object item = selectedRow();
        // The group check comes first, because a contact without a group is never a conversation
        // row.
        return item instanceof Contact && ((Contact) item).group != null
            && ((Contact) item).group.name.equals(ContactListManager.conversationsGroupName);
    }

    /** Opens the chat with name in the chat form: the messages above, the reply field below. */
    public void openChat(Account account, String name) {
        ChatRegistry registry = account.getChatRoster();
        Chat chat = registry.openConversation(name);
        // The item, its fields and the form's commands are added once; later chats reuse the same
        // form. For example, a 300-pixel form with a 16-pixel font gives the item 236 pixels.
        if (this.chatItem == null) {
            // the form's own height less four lines of its font (the chat item's label line, the reply
            // field's label, text line and frame), so that the reply field is in view below the messages
            this.chatItem = new ChatItem("", this.rootForm.getHeight() - 4 * Font.getDefaultFont().getHeight());
            this.rootForm.append(this.chatItem);
            this.rootForm.append(this.inputBox);
            // the way back to the list; the chat's own close command comes and goes with its lines
            this.rootForm.addCommand(CommandSet.backCommand);
            this.rootForm.setCommandListener(this);
        }
        this.chatItem.open(chat, account.getContacts(false), registry, account);
        this.chatItem.setForm(this.rootForm);
        this.screens.addItem(this.rootForm);
    }

    /** Commands of the chat form go the way of every screen's commands. */
    public void commandAction(Command command, Displayable displayable) {
        this.messenger.onCommand(command, displayable);
    }

    /** Ends the search: the whole list again, with the selection and the groups as they were. */
    private void leaveSearch() {
        ContactListScreen screen = this.rosterScreen;
        this.searchActive = false;
        tabs.enabled = true;
        screen.searchField.clear();
        screen.contactList.filterPrefix = "";
        if (screen.savedSelection != null) {
            screen.contactList.setStates(screen.savedSelection);
        }
        screen.contactList.rebuildVisible();
        screen.selectedIndex = screen.savedIndex;
        screen.topIndex = screen.savedTop;
        screen.contactList.markModified();
    }

    /** Sends the account's own status (9 online, 10 away, 11 busy, 12 invisible) with its text. */
    private void setStatus(Account account, int state, String text) {
        // Below state 9 the account is not logged in, and nothing is sent.
        if (account.state < 9) {
            return;
        }
        ChatSession request = this.processor.buildCommand(state, account);
        // With no text, the request keeps the text the processor built.
        if (text != null) {
            request.setRawSender(text);
            request.setTarget(text, false);
        }
        // The own state is set before sending, so the list shows the new status at once.
        account.setState((byte) state);
        this.uiDirty = true;
        this.processor.submitAndWait(request);
    }

    /** The status-text form: one text field with the current text. */
    private void showStatusForm() {
        this.statusForm = new ListPanel(STATUS);
        TextInputField text = new TextInputField(getLabel(14, this.currentAccount), 2);
        if (this.currentAccount.awayMessage != null) {
            text.insertText(this.currentAccount.awayMessage);
        }
        this.statusForm.addItem(text);
        openDialog(this.statusForm, CommandSet.okCommand);
    }

    /** A form of text fields, one per label, with confirm on the left soft key; target is the row it acts on. */
    private void openContactForm(ActionCommand confirm, Object target, String[] labels, String[] values) {
        this.contactForm = new ListPanel(CONTACT);
        this.formTarget = target;
        // labels and values must be the same length. Field i is read back with formText(i).
        for (int i = 0; i < labels.length; i++) {
            TextInputField field = new TextInputField(labels[i], 2);
            field.insertText(values[i]);
            field.advanceOnDown = true;
            this.contactForm.addItem(field);
        }
        openDialog(this.contactForm, confirm);
    }

    private String formText(int index) {
        return ((TextInputField) this.contactForm.getItem(index)).getText().trim();
    }

    /** Sends a contact-list or block-list request of the account and counts it as pending until its reply. */
    private void sendListRequest(ChatSession request) {
        this.processor.submitAndWait(request);
        // The count is raised once per request sent.
        request.account.pendingCount++;
    }

    /**
     * Adds name, shown as label, to group, creating the group first (1032) when the list has none
     * of that name. The entry is in the list at once; a refused add takes it out again.
     */
    private void addToGroup(Account account, String group, String name, String label) {
        // The group is created first, on the server and in the list, so the add request goes to a
        // group that exists. A second add to the same group then finds it and sends no create
        // request.
        if (account.getContacts(false).getGroup(group) == null) {
            ChatSession create = this.processor.createRequest(1032, account);
            create.setKeyword(group, group);
            sendListRequest(create);
            account.getContacts(false).getOrCreateGroup(group);
        }
        account.getContacts(false).addContactToGroup(group, name, label, 0);
        ChatSession add = this.processor.createRequest(1037, account);
        add.setContactLabel(group, label, name, (byte) 2);
        sendListRequest(add);
    }

    /** Takes name out of the groups, here and on the server. */
    private void removeFromGroups(Account account, String name, Vector groups) {
        Vector ids = new Vector();
        ids.addElement(name);
        // One request takes the name out of all the groups; the local list is updated group by
        // group.
        ChatSession remove = this.processor.createRequest(1037, account);
        remove.setLists(groups, ids);
        for (int i = 0; i < groups.size(); i++) {
            account.getContacts(false).removeMember((String) groups.elementAt(i), name);
        }
        sendListRequest(remove);
        this.rosterScreen.contactList.markModified();
    }

    /** The phone-book link of a contact: the linked entry with its numbers and an unlink button, or the phone's entries to pick one. */
    private void showPhoneLink(String name) {
        PhoneLinkList links = PhoneLinkList.getInstance();
        this.linkedContact = name;
        String linked = links.getValueFor(name);
        // An empty value means the contact has no phone-book entry linked.
        if (linked.length() > 0) {
            Vector numbers = links.getEntryValues(name);
            StringBuffer text = new StringBuffer(linked);
            for (int i = 0; numbers != null && i < numbers.size(); i++) {
                text.append("\n").append(numbers.elementAt(i));
            }
            // The help command serves as the unlink button; dispatchCommand handles it when the
            // sender is this dialog.
            showText(text.toString(), Commands.helpCommand, this.resources.getString(165));
        } else {
            this.phoneEntries = links.loadPhoneContacts(false);
            this.linkForm = new ListPanel(LINK);
            // The rows follow the order of phoneEntries, so the selected row's index picks the
            // entry to link.
            for (int i = 0; i < this.phoneEntries.size(); i++) {
                PersonName person = (PersonName) this.phoneEntries.elementAt(i);
                this.linkForm.addItem(new ListRow(4, person.getDisplayName() + (person.parts.size() > 0 ? " " + person.parts.elementAt(0) : "")));
            }
            openDialog(this.linkForm, CommandSet.okCommand);
        }
    }

    /** text for a mailto: URL: letters and digits as they are, every other UTF-8 byte as %XX. */
    private static String mailText(String text) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // This falls back to the platform's default encoding when UTF-8 is not supported.
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // For example, "a b" gives "a%20b", and "é" gives its two UTF-8 bytes as "%C3%A9".
            if (b >= '0' && b <= '9' || b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** The details of a contact in a TextPanel: its name, user id, status text and group. */
    private void showDetails(Account account, String name) {
        Contact contact = account.getContacts(false).findContactByAnyName(name);
        StringBuffer text = new StringBuffer(contact.getNickname());
        text.append("\n").append(this.resources.getString(9)).append(": ").append(contact.name);
        if (!TextUtils.isEmpty(contact.note)) {
            text.append("\n").append(this.resources.getString(8)).append(": ").append(contact.note);
        }
        text.append("\n").append(this.resources.getString(11)).append(": ").append(contact.group.getDisplayName());
        showText(text.toString(), null, null);
    }

    /** The stored settings in force: a check box saved as "1" is on; an unsaved one keeps its default. */
    private void loadSettings() {
        boolean[] values = new boolean[SETTING_KEYS.length];
        for (int i = 0; i < values.length; i++) {
            String value = this.resources.getString(SETTING_KEYS[i]);
            // An unsaved key defaults to on for sound, vibration and avatars (i < 3), and to off
            // for the view mode.
            values[i] = value == null ? i < 3 : value.equals("1");
        }
        notifyEnabled = values[0];
        vibrateEnabled = values[1];
        this.showAvatars = values[2] ? 1 : 0;
        this.viewMode = values[3] ? LAYOUT_RIGHT : 0;
    }

    /** The settings form: a check box for each setting, saved with saveCommand. */
    private void showSettings() {
        // The order follows SETTING_KEYS and the language texts 158 to 161. The save branch reads
        // the rows back by the same index.
        boolean[] values = {notifyEnabled, vibrateEnabled, this.showAvatars != 0, this.viewMode != 0};
        this.settingsForm = new ListPanel(SETTINGS);
        for (int i = 0; i < values.length; i++) {
            ListRow row = new ListRow(4, this.resources.getString(158 + i));
            row.checked = values[i];
            this.settingsForm.addItem(row);
        }
        openDialog(this.settingsForm, CommandSet.saveCommand);
    }

    /** Help, About and details: the text in a TextPanel with an optional action button, back on the right soft key. */
    private void showText(String text, ActionCommand action, String actionLabel) {
        TextPanel panel = new TextPanel(TEXT);
        panel.setText(text);
        if (action != null) {
            panel.setAction(action, actionLabel);
        }
        openDialog(panel, null);
        panel.layoutContent();
    }

    /** Puts a form of the account in view in front, with confirm (if any) on the left soft key and back on the right. */
    private void openDialog(BaseScreen form, ActionCommand confirm) {
        form.setImageAndText(null, this.currentAccount.commonName);
        if (confirm != null) {
            // Slot 0 is the left soft key and slot 1 is the right one.
            form.addCommand(confirm, 0);
        }
        form.addCommand(CommandSet.backCommand, 1);
        form.bindCommand(this.messenger, confirm);
        // The back command closes a form only while it is this dialog.
        this.dialog = form;
        this.screens.addItem(form);
    }

    /** Takes the form in front away and shows the screen under it. */
    private void closeDialog() {
        this.screens.goBack();
        // Clearing the dialog keeps a later back command from another screen from closing
        // anything.
        this.dialog = null;
    }

    private static int indexOf(Object[] items, Object item) {
        for (int i = 0; items != null && i < items.length; i++) {
            // Matching is by identity. null entries never match, and a null or missing array gives
            // -1.
            if (items[i] != null && items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** Messenger forwards LEFT (1) and RIGHT (2) here once the tab bar moved: the tab's account is shown. */
    public void onKey(int key) {
        ListEntry tab = tabs.getSelectedItem();
        // Only the contact list follows the tabs; other screens stay in front.
        if (tab != null && this.screens.current == this.rosterScreen) {
            showAccount(indexOfAccount(findAccount(tab.itemId)));
        }
    }

    /** Handles a command of a screen. */
    public void dispatchCommand(Command command, Object sender) {
        // The first matching branch wins. Commands shared by several screens are told apart by
        // sender, so the order of the branches matters.
        Account account = this.currentAccount;
        if (command == CommandSet.updateCommand) {
            this.rosterScreen.onActivate();
        } else if (command == Commands.cmdLogin && sender == this.loginForm) {
            submitLogin();
        } else if (command == CommandSet.saveCommand && sender == this.loginForm) {
            // the user id and password stay those of the session
            account.rememberPassword = ((ListRow) this.loginForm.getItem(2)).checked;
            account.autoLogin = ((ListRow) this.loginForm.getItem(3)).checked;
            saveAccount(account);
            closeDialog();
        } else if (command == CommandSet.backCommand && this.dialog != null && sender == this.dialog) {
            closeDialog();
        } else if (command == Commands.cmdSettings) {
            showSettings();
        } else if (command == CommandSet.saveCommand && sender == this.settingsForm) {
            for (int i = 0; i < SETTING_KEYS.length; i++) {
                // The new values are stored, then loadSettings puts them in force.
                this.resources.setString(SETTING_KEYS[i], ((ListRow) this.settingsForm.getItem(i)).checked ? "1" : "0");
            }
            this.resources.saveUpdatedSettings();
            loadSettings();
            closeDialog();
        } else if (command == Commands.cmdHelp) {
            showText(this.resources.getString(162), null, null);
        } else if (command == Commands.cmdAbout) {
            showText(this.resources.getString(163) + "\n" + (currentVersion == null ? "" : currentVersion), null, null);
        } else if (command == CommandSet.checkUpdatesCommand) {
            UpdateService.getInstance().enqueue("checkforupdates", this.resources.getSettingString("UPDATE_URL"));
        } else if (command == Commands.cmdLogin || command == Commands.cmdConnect || command == CommandSet.cmdSwitch) {
            // The log-in form opens only while the account is offline (state 1). Otherwise the
            // command does nothing.
            if (account.state == 1) {
                showLoginForm();
            }
        } else if (command == Commands.cmdAccount) {
            // the account's log-in data, in the log-in form
            showLoginForm();
        } else if (command == Commands.cmdChats) {
            // the open conversations are the list's first group: the selection goes to it, and it opens
            int[] states = this.rosterScreen.contactList.getStates();
            // The selection is reset before the new states are applied.
            states[0] = 1;
            this.rosterScreen.resetSelection();
            this.rosterScreen.contactList.setStates(states);
        } else if (command == Commands.cmdStatus) {
            if (account.state >= 9) {
                this.processor.dispatchCommand(287, account);
            }
        } else if (command == Commands.cmdProfile || command == Commands.cmdBusy || command == Commands.cmdAway || command == Commands.cmdInvisible) {
            // Profile sets 9, Away 10, Busy 11 and Invisible 12, each keeping the current away
            // text.
            setStatus(account, command == Commands.cmdProfile ? 9 : command == Commands.cmdAway ? 10 : command == Commands.cmdBusy ? 11 : 12, account.awayMessage);
        } else if (command == Commands.cmdEditStatus) {
            showStatusForm();
        } else if (command == CommandSet.okCommand && sender == this.statusForm) {
            // The form's field is still read after it closes. The state stays as it is and only
            // the text changes.
            closeDialog();
            setStatus(account, account.state, ((TextInputField) this.statusForm.getItem(0)).getText());
        } else if (indexOf(Commands.customStatusCommands, command) >= 0) {
            // A custom status is a pair: [0] is the text and [1] is the state number as a string,
            // at the same index as its command.
            String[] status = account.customStatuses[indexOf(Commands.customStatusCommands, command)];
            setStatus(account, Integer.parseInt(status[1]), status[0]);
        } else if (command == Commands.replyCommand && sender == this.rootForm) {
            String text = this.inputBox.getString();
            // An empty reply sends nothing and leaves the field as it is.
            if (!TextUtils.isEmpty(text)) {
                ChatRegistry registry = this.chatItem.account.getChatRoster();
                registry.sendOpen(text);
                this.processor.sendMessage(text, null, registry.active.speaker, this.chatItem.account, false);
                this.inputBox.setString("");
                this.chatItem.updateCommands();
                this.chatItem.refresh();
            }
        } else if ((command == Commands.quoteCommand || command == Commands.forwardCommand) && sender == this.rootForm) {
            // the link or number under the cursor goes to the phone: open it, or dial it
            String target = this.chatItem.chat.getParagraphText();
            try {
                // Forward dials the text as a "tel:" URL and quote opens it as it is. A refused
                // request is ignored.
                this.messenger.platformRequest(command == Commands.forwardCommand ? "tel:" + target : target);
            } catch (Exception e) {
            }
        } else if (command == Commands.clearHistoryCommand && sender == this.rootForm) {
            // the conversation starts again empty
            Account chatAccount = this.chatItem.account;
            String speaker = this.chatItem.chat.speaker;
            chatAccount.getChatRoster().removeConversation(speaker);
            // The form is left before openChat puts it in front again with the emptied
            // conversation.
            this.screens.goBack();
            openChat(chatAccount, speaker);
        } else if (command == Commands.historyCommand && sender == this.rootForm) {
            // back to the first stored line; DOWN pages forward again
            this.chatItem.chat.jumpToEnd = false;
            this.chatItem.chat.cursorLine = 0;
            this.chatItem.chat.firstVisibleLine = 0;
            this.chatItem.setForm(this.rootForm);
            this.chatItem.refresh();
        } else if (command == Commands.cmdRemove && isConversationRow()) {
            account.getChatRoster().removeConversation(((Contact) selectedRow()).name);
            this.rosterScreen.contactList.markModified();
        } else if (command == Commands.helpCommand && sender == this.rosterScreen && selectedRow() instanceof Contact) {
            showPhoneLink(((Contact) selectedRow()).name);
        } else if (command == Commands.helpCommand && sender == this.dialog) {
            PhoneLinkList.getInstance().removeByLabel(this.linkedContact);
            closeDialog();
        } else if (command == CommandSet.okCommand && sender == this.linkForm) {
            int index = this.linkForm.items.indexOf(this.linkForm.selectedItem);
            // With no row selected the index is -1, and nothing is linked.
            if (index >= 0) {
                PhoneLinkList.getInstance().addEntry(this.linkedContact, (PersonName) this.phoneEntries.elementAt(index));
            }
            closeDialog();
        } else if (command == Commands.cmdEmail && isConversationRow()) {
            // the conversation goes to the phone's mail as the body of a new message
            Chat chat = account.getChatRoster().findChat(((Contact) selectedRow()).name);
            StringBuffer body = new StringBuffer();
            for (int i = 0; i < chat.lines.size(); i++) {
                MessageLine line = (MessageLine) chat.lines.elementAt(i);
                // Only lines named "<" (own) or ">" (the other side) start a new line with the
                // speaker's name; other lines carry on the text before them.
                if ("<".equals(line.name) || ">".equals(line.name)) {
                    body.append(i > 0 ? "\n" : "").append(line.name.equals("<") ? account.getDisplayName() : chat.displayedSpeaker).append(": ");
                }
                body.append(line.label);
            }
            try {
                this.messenger.platformRequest("mailto:?subject=" + mailText(chat.displayedSpeaker) + "&body=" + mailText(body.toString()));
            } catch (Exception e) {
            }
        } else if (command == Commands.cmdAdd && sender != this.contactForm || command == Commands.cmdFavorite && isConversationRow()) {
            // the add form, in the group of the selected row; "Zu Kontakten" offers the person of the conversation
            Object row = selectedRow();
            String group = row instanceof Contact ? ((Contact) row).group.name : row instanceof EntryTable ? ((EntryTable) row).name : "";
            // A special list or a row without a group gives the first group of the list, and ""
            // when there is none.
            if (group.length() == 0 || ContactListManager.isSpecialList(group)) {
                group = account.getContacts(false).getFirstGroupName();
            }
            openContactForm(Commands.cmdAdd, null, new String[] {this.resources.getString(9), this.resources.getString(11)},
                new String[] {command == Commands.cmdFavorite ? ((Contact) row).name : "", group == null ? "" : group});
        } else if (command == Commands.cmdAdd) {
            // Both the name and the group are needed; otherwise the form stays open.
            if (formText(0).length() > 0 && formText(1).length() > 0) {
                String name = ChatSession.stripPrefix(formText(0));
                addToGroup(account, formText(1), name, name);
                closeDialog();
            }
        } else if ((command == Commands.cmdRemove || command == Commands.cmdDelete) && selectedRow() instanceof Contact) {
            // remove takes the contact out of its group, delete out of every group
            Contact contact = (Contact) selectedRow();
            Vector groups = account.getContacts(false).getGroupNamesContaining(contact.name);
            // Remove on a row of a special list acts like delete and takes the contact out of
            // every group.
            if (command == Commands.cmdRemove && !ContactListManager.isSpecialList(contact.group.name)) {
                groups = new Vector();
                groups.addElement(contact.group.name);
            }
            removeFromGroups(account, contact.name, groups);
        } else if (command == Commands.cmdRemove && selectedRow() instanceof EntryTable) {
            ChatSession remove = this.processor.createRequest(1037, account);
            remove.setNameOnly(((EntryTable) selectedRow()).name);
            sendListRequest(remove);
        } else if ((command == Commands.cmdRename || command == Commands.cmdMove) && sender != this.contactForm) {
            // only a contact row; a row of a special list acts on the contact's own group
            if (selectedRow() instanceof Contact) {
                Contact contact = (Contact) selectedRow();
                boolean rename = command == Commands.cmdRename;
                String group = account.getContacts(false).getGroupNameOf(contact.name);
                openContactForm((ActionCommand) command, contact.name, new String[] {rename ? getLabel(52, account) : this.resources.getString(11)},
                    new String[] {rename ? contact.getName() : group});
            }
        } else if (command == Commands.cmdRename) {
            // the new name in every group that holds the contact
            String name = (String) this.formTarget;
            // One request is sent per group, each counted as pending.
            Vector groups = account.getContacts(false).getGroupNamesContaining(name);
            for (int i = 0; i < groups.size(); i++) {
                ChatSession rename = this.processor.createRequest(1037, account);
                rename.setContactLabel((String) groups.elementAt(i), formText(0), name, (byte) 7);
                sendListRequest(rename);
            }
            closeDialog();
        } else if (command == Commands.cmdMove) {
            String name = (String) this.formTarget;
            String group = account.getContacts(false).getGroupNameOf(name);
            // The contact is moved only to a non-empty group that differs from its own.
            if (formText(0).length() > 0 && !formText(0).equals(group)) {
                // the contact keeps its name in the new group
                String label = account.getContacts(false).getContactEntry(group, name).getName();
                Vector groups = new Vector();
                groups.addElement(group);
                removeFromGroups(account, name, groups);
                addToGroup(account, formText(0), name, label);
            }
            closeDialog();
        } else if (command == Commands.cmdAvatar && sender != this.contactForm) {
            EntryTable group = (EntryTable) selectedRow();
            // formTarget keeps the group row, so its old name is still known when the form is
            // submitted.
            openContactForm(Commands.cmdAvatar, group, new String[] {this.resources.getString(88)}, new String[] {group.name});
        } else if (command == Commands.cmdAvatar) {
            ChatSession rename = this.processor.createRequest(1037, account);
            rename.setListRename(((EntryTable) this.formTarget).name, formText(0));
            sendListRequest(rename);
            closeDialog();
        } else if ((command == Commands.cmdBlock || command == Commands.cmdUnblock) && selectedRow() instanceof Contact
                || (command == Commands.inviteCommand || command == Commands.unblockCommand) && sender == this.rootForm) {
            // From the chat form the name is the chat's speaker; otherwise it is the selected
            // contact.
            String name = sender == this.rootForm ? this.chatItem.chat.speaker : ((Contact) selectedRow()).name;
            ChatSession block = this.processor.createRequest(1542, account);
            // cmdBlock and inviteCommand block; cmdUnblock and unblockCommand unblock.
            block.setBlocked(name, command == Commands.cmdBlock || command == Commands.inviteCommand);
            sendListRequest(block);
        } else if (command == Commands.cmdOffline) {
            // the contacts that are not online are listed under "all contacts": open or close it
            EntryTable offline = account.getContacts(false).getGroup(ContactListManager.allGroupName);
            // The state toggles between 0 and 1.
            offline.state = offline.state == 0 ? 1 : 0;
            this.rosterScreen.contactList.markModified();
        } else if (command == Commands.cmdDetails) {
            showDetails(account, ((Contact) selectedRow()).name);
        } else if ((command == Commands.profileCommand || command == Commands.profileDetails) && sender == this.rootForm) {
            showDetails(this.chatItem.account, this.chatItem.chat.speaker);
        } else if (command == Commands.cmdDone) {
            account.getChatRoster().clearAll();
            this.rosterScreen.contactList.markModified();
        } else if ((command == CommandSet.backCommand || command == Commands.backCommand) && sender == this.rootForm) {
            // Text not yet sent is kept in the chat's caption when the form is left.
            this.chatItem.chat.caption = this.inputBox.getString();
            this.screens.goBack();
        } else if ((command == Commands.cmdSearch || command == CommandSet.cmdSearchToggle) && this.searchActive) {
            leaveSearch();
        } else if (command == Commands.cmdParent) {
            tabs.moveRight();
            // This does what Messenger does for the RIGHT key after moving the tabs.
            onKey(2);
        } else if (command == Commands.cmdPrimary || command == Commands.cmdSecondary || command == Commands.cmdToggle
                || command == Commands.cmdEdit || command == Commands.cmdChat) {
            // a contact row, also one of the open-conversations list, opens its chat; a group row
            // expands or collapses
            Object item = selectedRow();
            if (item instanceof Contact) {
                openChat(account, ((Contact) item).name);
            } else if (command != Commands.cmdToggle && command != Commands.cmdChat) {
                this.rosterScreen.openSelected();
            }
        } else if (command == CommandSet.cmdRight || command == Commands.cmdClose || command == CommandSet.exitCommand) {
            // The flag is set before destroyApp, so code run during shutdown sees the exit.
            exiting = true;
            this.messenger.destroyApp(true);
        }
        // The screen is redrawn after every command, including one that matched no branch.
        SplashScreen.refresh();
    }

    /** A message box closed with command; 0 keeps it open. */
    public int handleCommand(Command command, Object sender) {
        if (this.messageBox.type == 1007) {
            // Box 1007 is the forced update box, and GameManager decides whether it closes.
            return GameManager.getInstance().handleCommand(command) ? 1 : 0;
        }
        // an add-me request: OK asks to allow or deny it (the box stays for that question), Later keeps it
        if (this.messageBox.type == 1047 && command == Commands.okItem) {
            this.processor.handleAuthRequest((ChatSession) this.messageBox.payload);
            return 0;
        }
        if (this.messageBox.type == 1004 && (command == Commands.primaryItem || command == Commands.secondaryItem)) {
            ChatSession request = (ChatSession) this.messageBox.payload;
            // Primary answers true and secondary false. Any other command closes the box without
            // an answer.
            this.processor.requestStatus(command == Commands.primaryItem, ChatSession.stripPrefix(request.subject), request.account);
        }
        // Any other case closes the box.
        return 1;
    }

    public void resume() {
        suspended = false;
        if (this.screens.current != null) {
            // Setting the current screen again shows it once the application is resumed.
            this.screens.setCurrent(this.screens.current);
        }
    }

    public void pause() {
        suspended = true;
        // Everything is saved whenever the application is paused, because it may not be resumed.
        persist();
    }

    /** Keeps the accounts, their lists and conversations, and the settings. */
    public void save() {
        for (int i = 0; i < this.accountList.size(); i++) {
            Account account = getAccount(i);
            // Each account stores its log-in, then its contact list, then its conversations. The
            // settings are stored once after all accounts.
            saveAccount(account);
            account.getContacts(false).saveToStore(account);
            account.getChatRoster().saveConversations(account);
        }
        this.resources.saveUpdatedSettings();
    }

    public void persist() {
        save();
    }

    public void handleAuth(String sender, ChatSession request) {
        this.processor.requestStatus(true, sender, request.account);
    }

    public void showAlert(Account account) {
        MessageBox.getInstance().show(this.resources.getString(17), Integer.MAX_VALUE, 200, 0);
        this.activeAccount = null;
    }

    public void showAlertForm() {
        MessageBox.getInstance().show(this.resources.getString(10), Integer.MAX_VALUE, 200, 0);
        this.activeAccount = null;
    }

    public void showNoticeForm() {
        showNoticeAlert();
    }

    public void showNoticeAlert() {
        MessageBox.getInstance().show(serverNotice, Integer.MAX_VALUE, 200, 0);
    }

    /** The answer of the update check: a forced update in box 1007, a new version or none as a notice. */
    public void showUpdate(String url, String text, boolean forced) {
        upgradeUrl = url;
        upgradeMessage = text;
        if (forced) {
            handleNotice(false);
        } else {
            // Text 164 is shown when no URL came; otherwise the message is shown with the URL
            // below it.
            MessageBox.getInstance().show(url == null ? this.resources.getString(164) : text + "\n" + url, Integer.MAX_VALUE, 200, 0);
        }
    }

    /** An upgrade notice: a forced one is offered at once. */
    public void handleNotice(boolean quiet) {
        // A quiet notice, or one without a URL, shows nothing.
        if (!quiet && upgradeUrl != null) {
            // The URL is stored before box 1007 is shown, so that the box's handler can find it.
            this.resources.setString("NEW_MIDLET_URL", upgradeUrl);
            MessageBox.getInstance().show(upgradeMessage == null ? "" : upgradeMessage, Integer.MAX_VALUE, 1007, 1);
        }
    }
}
