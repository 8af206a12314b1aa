/*
 * Holds one chat service's account: login details, status flags, a two-byte length-prefixed
 * header, the protocol's smiley table and a poll tier. The constructor fills defaults, writes the
 * first header and loads the protocol's smiley codes and sheet image. The contact list manager and
 * the chat registry are created on demand. getChatRoster builds on getContacts(false), so the
 * contact list is loaded before the registry. Credentials pass through the fields array, which
 * setLoginFields and restorePassword refill before the TextUtils password helpers read it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Per-service account state: credentials, flags, the smiley table and a lazily built
 * contact list and chat registry.
 */
public final class Account
{
	public String loginName = null;
    public boolean connected;
    public boolean enabled;
    public String protocol;
    public String commonName;
    public String serverName;
    /**
     * Null until the first getContacts call, and read only through that method.
     */
    private ContactListManager contactList;
    public int smileyRows;
    public int smileyCols;
    public int cacheSize;
    public Image smileyImage;
    /**
     * The code table that loadSmilies picks for this protocol; smileyList holds the same entries
     * in the same order.
     */
    public String smileyCodes[] = null;
    /**
     * findSmiley searches it with an upper-cased code, so only entries stored in upper case can
     * match.
     */
    private Vector smileyList;
    public long lastSeenTime;
    public long lastSentTime;
    /**
     * incrementRetry raises it and resetRetry sets it back to zero.
     */
    public int retryCount;
    public boolean rememberPassword;
    public boolean autoLogin;
    public boolean autoSignIn;
    public String presence;
    public String userId;
    public String password;
    public String passwordSalt;
    public String displayName;
    public long lastActivity;
    /**
     * Bytes 0 and 1 hold a big-endian length and the payload starts at byte 2, so the 128 bytes
     * leave room for 126 payload bytes.
     */
    public byte headerBytes[];
    /**
     * decrementPending counts it down. isPending is true only while it stays above zero, and it
     * can fall below zero.
     */
    public int pendingCount;
    /**
     * Values of 9 and above make setState refresh the contact list screen and make needsCheck
     * return true.
     */
    public byte state;
    public byte flag;
    public int maxNameLength;
    public int maxPasswordLength;
    public int maxLength;
    public boolean invisible;
    public boolean visibleInList;
    public boolean blocked;
    public boolean online;
    public boolean active;
    public String awayMessage;
    public String statusText;
    /**
     * The constructor sets it to -1, and hasRosterIndex treats 0 as unset as well.
     */
    public int rosterIndex;
    public boolean expanded;
    public String groupName;
    public boolean selected;
    /**
     * Null until getChatRoster builds it. clearChatRoster drops it, so the next call builds a new
     * one.
     */
    private ChatRegistry chatRoster;
    public boolean supportsEmoticons;
    public boolean supportsGroups;
    public boolean visibleSmilies;
    public String lastMessage;
    public boolean notify;
    public int unreadCount;
    public boolean dirty;
    public boolean typing;
    public String displayText;
    public String savedName;
    public String savedPassword;
    public boolean savedAutoLogin;
    public boolean savedRemember;
    public String profileUrl;
    public String serviceUrl;
    public String statusUrl;
    public boolean verified;
    public String avatarUrl;
    public boolean secure;
    public int selectedIndex;
    public boolean busy;
    public boolean waiting;
    public boolean loaded;
    public boolean changed;
    public boolean locked;
    public boolean inviting;
    public boolean enabledFlag;
    public boolean muted;
    public Vector messages;
    public Hashtable cache;
    public String extraInfo;
    public boolean requiresAuth;
    /**
     * One row for each of Commands.customStatusCount custom statuses, with two strings per row.
     */
    public String customStatuses[][];
    public boolean scrolling;
    public int rowCount;
    /**
     * Slot 0 is the user id, slot 1 the password and slot 2 the salt; the TextUtils password
     * helpers work on this array.
     */
    public String fields[];
    /** CSP version the gateway of this service speaks: 11, 12 or 13. */
    public int accountType;
    /** 1 when the account is switched on in the settings, 0 when it is hidden. */
    public int visible = 1;
    public int escapeMode;
    public int altFlag;
    public int statusFlag;
    public boolean authPending;
    public String loginToken;
    public String presenceKey;
    public int groupCount;
    public String groupKey;
    public boolean groupsDirty;
    public boolean isConnecting;
    public byte lastStatus;
    public boolean loginRejected;
    public Image newImIcon;
    public long nextCheckTime;
    /**
     * An index into RequestProcessor.timeouts that markChecked and resetTimers move.
     */
    public int pollTier;
    public boolean queued;
    public int padding;
    public int pendingAdds;
    /**
     * Created by the first addAlias call and null before it.
     */
    public Hashtable pendingNames;
    public String personalStatus;
    public String presenceVersion = "";
    public boolean presenceVersionEnabled;
    public String themeId = "";
    public boolean hasGroupChat;
    public boolean hasWarn;
    public boolean hasIgnore;
    public boolean hasFile;
    public boolean hasAvatar;
    public boolean hasOffline;
    public boolean hasSearch;
    public boolean canOpenAll;
    public boolean avatarEnabled;
    public boolean supportsFiles;
    public boolean limitContactList;
    public boolean autoAdd;
    /** Set when the update service offers a new version for this service. */
    public boolean updateFlag;

    public Account(String protocol, String commonName, String serverName, int maxNameLength,
            int maxPasswordLength, int maxLength, String serviceUrl)
    {
        displayName = "";
        headerBytes = new byte[128];
        expanded = true;
        selected = false;
        supportsEmoticons = true;
        supportsGroups = true;
        visibleSmilies = true;
        notify = true;
        unreadCount = 0;
        dirty = false;
        typing = false;
        displayText = "";
        savedName = "";
        savedPassword = "";
        verified = false;
        secure = false;
        selectedIndex = 0;
        busy = false;
        waiting = false;
        loaded = false;
        changed = false;
        locked = false;
        inviting = false;
        enabledFlag = true;
        muted = false;
        messages = new Vector();
        cache = null;
        extraInfo = "";
        requiresAuth = false;
        scrolling = false;
        fields = new String[3];
        loginName = null;
        connected = false;
        enabled = false;
        smileyCodes = null;
        lastSeenTime = 0L;
        lastSentTime = 0L;
        retryCount = 0;
        presence = "Online";
        expanded = true;
        selected = false;
        loaded = false;
        changed = false;
        locked = false;
        visibleSmilies = true;
        this.serviceUrl = serviceUrl;
        // protocol is set here, before loadSmilies below reads it to pick the table and image
        // path; a null protocol throws at the equals checks that follow.
        this.protocol = protocol;
        this.commonName = commonName;
        this.serverName = serverName;
        this.maxNameLength = maxNameLength;
        this.maxPasswordLength = maxPasswordLength;
        this.maxLength = maxLength;
        chatRoster = null;
        state = 1;
        flag = 1;
        invisible = false;
        visibleInList = true;
        online = true;
        blocked = false;
        active = true;
        awayMessage = "";
        rosterIndex = -1;
        rememberPassword = false;
        autoLogin = true;
        autoSignIn = false;
        password = "";
        userId = "";
        profileUrl = null;
        // The first header is length 2 followed by the first two bytes of Commands.zeroPair.
        // isHeaderInvalid compares against those bytes, so a new account returns false there.
        setHeader(Commands.zeroPair, 2);
        // The list must exist before loadSmilies, which clears and refills it.
        smileyList = new Vector(20);
        loadSmilies();
        // These two protocols lose emoticons and groups after the defaults set both true, so
        // isSingleList returns true for them.
        if(protocol.equals("msn") || protocol.equals("icq"))
        {
            supportsEmoticons = false;
            supportsGroups = false;
        }
        customStatuses = new String[Commands.customStatusCount][2];
    }

    /**
     * The match ignores case, unlike the exact equals checks on protocol elsewhere in this class.
     */
    public final boolean hasProtocol(String name)
    {
        return TextUtils.equalsIgnoreCase(name, protocol);
    }

    public final void setAwayMessage(String message)
    {
        awayMessage = message;
        AppController appcontroller = AppController.getInstance();
        int i;
        // An account the controller does not list keeps the message only in the field.
        if((i = appcontroller.indexOfAccount(this)) == -1)
            return;
        // The key is the number read from resource string index+1 plus 20. For example, account
        // index 0 with string 1 reading "40" gives key 60. A non-numeric string throws
        // NumberFormatException.
        i = Integer.parseInt(GameManager.resources.getString(i + 1), 10) + 20;
        appcontroller.resources.setLangValue(i, awayMessage);
    }

    public final boolean hasRosterIndex()
    {
        if(rosterIndex > 0)
            return true;
        return false;
    }


    /**
     * Built on first use from the contact list without a rebuild. Conversations are loaded with the
     * user id.
     */
    public final ChatRegistry getChatRoster()
    {
        if(chatRoster == null)
        {
            chatRoster = new ChatRegistry(getContacts(false), this);
            chatRoster.loadConversations(userId);
        }
        return chatRoster;
    }

    /**
     * The first call loads and rebuilds the contact list. Later calls rebuild only when it is modified
     * and rebuild is true.
     */
    public final ContactListManager getContacts(boolean rebuild)
    {
        if(contactList == null)
        {
            contactList = new ContactListManager();
            contactList.loadFromStore(this);
            contactList.rebuildVisible();
        } else
        if(contactList.modified && rebuild)
            contactList.rebuildVisible();
        return contactList;
    }

    /**
     * Login fields are set for every service except "yhoo".
     */
    public final void setCredentials(String userId, String password, boolean rememberPassword, boolean autoLogin, boolean autoSignIn)
    {
        // yhoo accounts skip setLoginFields, so fields keeps its earlier content for them.
        if(!protocol.equals("yhoo"))
            setLoginFields(userId, password);
        this.rememberPassword = rememberPassword;
        this.autoLogin = autoLogin;
        this.autoSignIn = autoSignIn;
        this.password = password;
        this.userId = userId;
        // A user id of one visible character or less leaves savedName unchanged, and an empty
        // password leaves savedPassword unchanged.
        if(userId != null && userId.trim().length() > 1)
            savedName = userId;
        if(!TextUtils.isEmpty(password))
            savedPassword = password;
        savedAutoLogin = autoLogin;
        savedRemember = autoSignIn;
    }

    /**
     * Compares the length prefixes first, then every byte from 0 through length+1, prefix
     * included. For length 3, bytes 0 to 4 are checked. Both arrays must hold at least length+2
     * bytes.
     */
    public final boolean matchesHeader(byte header[])
    {
        short length = (short)RecordBuffer.readShort(header, 0);

        if(length != (short)RecordBuffer.readShort(headerBytes, 0))
            return false;
        for(short i = 0; i < length + 2;)
            if(header[i] == headerBytes[i++])
            {
                if(i != length + 2)
                    continue;
                return true;
            } else
            {
                return false;
            }

        return true;
    }

    /**
     * True only when headerBytes has at least 4 bytes and one of the first two payload bytes
     * differs from Commands.zeroPair. The length prefix is not examined.
     */
    public final boolean isHeaderInvalid()
    {
        boolean flag = false;
        if(headerBytes != null && headerBytes.length >= 4)
            if(headerBytes[2] != Commands.zeroPair[0] || headerBytes[3] != Commands.zeroPair[1])
                flag = true;
        return flag;
    }

    /**
     * Returns the count after the decrement.
     */
    public final int decrementPending()
    {
        return --pendingCount;
    }

    public final void setState(byte state)
    {
        this.state = state;
        // This is the same threshold needsCheck uses. The screen work runs only when the contact
        // list screen exists and is the current screen.
        if(state >= 9)
        {
            ContactListScreen contactlistscreen;
            if((contactlistscreen = AppController.getInstance().rosterScreen) != null && AppController.getInstance().screens.current == contactlistscreen)
            {
                // The command menu overlay is cleared before the screen resets its state and
                // refreshes the splash and the selected entry.
                if(BaseScreen.overlayShown)
                    CommandMenu.getInstance().clear();
                contactlistscreen.clearState();
                SplashScreen.refresh();
                contactlistscreen.refreshSelected();
            }
        }
    }

    /**
     * Writes the length prefix, then copies length payload bytes to offset 2. For example, length 2
     * gives prefix bytes 0 and 2. length must be at most 126 and the source at least that long. A
     * null source writes only the prefix.
     */
    public final void setHeader(byte payload[], int length)
    {
        headerBytes[0] = (byte)(length / 256);
        headerBytes[1] = (byte)(length % 256);
        if(payload != null)
            System.arraycopy(payload, 0, headerBytes, 2, length);
    }

    /**
     * Copies the whole given array, prefix included, over headerBytes from index 0. The array must
     * hold at most 128 bytes, and bytes past its end keep their old values.
     */
    public final void copyHeader(byte header[])
    {
        System.arraycopy(header, 0, headerBytes, 0, header.length);
    }

    /**
     * The check uses the controller's services list, not this account's protocol. When msn or yhoo
     * is present, the found index is folded into the first half of the list: with 40 entries,
     * index 25 gives 5. A missing code still yields -1, because -1 % 20 is -1 in Java.
     */
    public final int findSmiley(String code)
    {
        if(!AppController.getInstance().services.contains("msn") && !AppController.getInstance().services.contains("yhoo"))
            return smileyList.indexOf(code.toUpperCase());
        else
            return smileyList.indexOf(code.toUpperCase()) % (smileyList.size() / 2);
    }

    private void loadSmilies()
    {
        smileyList.removeAllElements();
        // A protocol not named here falls back to the msn table.
        if(protocol.equals("aim"))
            smileyCodes = Commands.smileyCodesC;
        else
        if(protocol.equals("icq"))
            smileyCodes = Commands.smileyCodesB;
        else
        if(protocol.equals("msn"))
            smileyCodes = Commands.smileyCodesE;
        else
        if(protocol.equals("yhoo"))
            smileyCodes = Commands.smileyCodesD;
        else
        if(protocol.equals("myspace"))
            smileyCodes = Commands.smileyCodesA;
        else
            smileyCodes = Commands.smileyCodesE;
        for(int i = 0; i < smileyCodes.length; i++)
            smileyList.addElement(smileyCodes[i]);
        // The sheet path is built from the protocol, so aim loads "/aim/smilies".
        smileyImage = AppController.getResources().loadImage("/" + protocol + "/smilies");
    }

    /**
     * Gives the width of one cell: a 160-pixel sheet with 10 columns gives 16. The constructor
     * does not set smileyCols or smileyRows, and both must be non-zero before this method or
     * getItemHeight is called.
     */
    public final int getSmileyWidth()
    {
        return smileyImage.getWidth() / smileyCols;
    }

    public final int getItemHeight()
    {
        return smileyImage.getHeight() / smileyRows;
    }

    /**
     * Falls back to the user id when the display name is null or blank.
     */
    public final String getDisplayName()
    {
        // Returns the trimmed name. Without a name it returns userId, which may be null if
        // setCredentials stored null.
        if(displayName != null && displayName.trim().length() > 0)
            return displayName.trim();
        else
            return userId;
    }

    /**
     * After encryptPassword runs, getEncryptedPassword and getPasswordSalt read slots 1 and 2.
     */
    private void setLoginFields(String userId, String password)
    {
        fields[0] = userId;
        fields[1] = password;
        TextUtils.encryptPassword(fields, password);
    }

    public final String getEncryptedPassword()
    {
        return fields[1];
    }

    public final String getPasswordSalt()
    {
        return fields[2];
    }

    public final void restorePassword()
    {
        // All three slots are refilled from the stored fields first, because decryptPassword reads
        // them from the array.
        fields[0] = userId;
        fields[1] = password;
        fields[2] = passwordSalt;
        // password is replaced by the decrypted value only when it is non-empty.
        if(TextUtils.isEmpty(password))
            return;
        else
        {
            password = TextUtils.decryptPassword(fields);
            return;
        }
    }

    public final void incrementRetry()
    {
        retryCount++;
    }

    public final void resetRetry()
    {
        retryCount = 0;
    }

    public final void clearChatRoster()
    {
        chatRoster = null;
    }

    public final boolean isPending()
    {
        return pendingCount > 0;
    }

    /**
     * An account without groups keeps all its contacts in a single list.
     */
    public final boolean isSingleList()
    {
        return !supportsGroups;
    }

    public final int contactListMaxSize()
    {
        return maxLength;
    }

    /**
     * Counts down the groups whose member lists are still awaited and returns how many are left.
     */
    public final int pendingGroups()
    {
        // Returns the count after the decrement, so 0 means the last awaited group has arrived.
        return --groupCount;
    }

    /**
     * Remembers a user whose requests are not put to the user again.
     */
    public final void addAlias(String name)
    {
        if(pendingNames == null)
            pendingNames = new Hashtable();
        // The name serves as both key and value, so adding it twice keeps one entry.
        pendingNames.put(name, name);
    }

    public final boolean needsCheck()
    {
        return state >= 9;
    }

    /**
     * The user was active: polling goes back to the first tier.
     */
    public final void markChecked()
    {
        pollTier = 0;
    }

    /**
     * The user was idle: polling moves to the next, slower tier.
     */
    public final void resetTimers()
    {
        // The tier stops at the last index: with four timeouts it never goes past 3.
        if(pollTier < RequestProcessor.timeouts.length - 1)
            pollTier++;
    }

    public final String getLocalizedStatus()
    {
        // The text is the controller's label 16 for this account.
        return AppController.getInstance().getLabel(16, this);
    }

    
}
