package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Per-service account state: credentials, flags, the smiley table and a lazily built contact
 * session and chat registry.
 */
public final class Account
{
	public String loginName = null;
    public boolean connected;
    public boolean enabled;
    public String protocol;
    public String commonName;
    public String serverName;
    private ContactListManager session;
    public int smileyRows;
    public int smileyCols;
    public int cacheSize;
    public Image smileyImage;
    public String smileyCodes[] = null;
    private Vector smileyList;
    public long lastSeenTime;
    public long lastSentTime;
    public int retryCount;
    public boolean rememberPassword;
    public boolean autoLogin;
    public boolean autoSignIn;
    public String presence;
    public String password;
    public String screenName;
    public String altName;
    public String displayName;
    public long lastActivity;
    public byte headerBytes[];
    public int pendingCount;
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
    public int rosterIndex;
    public boolean expanded;
    public String groupName;
    public boolean selected;
    private ChatRegistry chatWindow;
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
    public String customStatuses[][];
    public boolean scrolling;
    public int rowCount;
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
    public int pollTier;
    public boolean queued;
    public int padding;
    public int pendingAdds;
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

    public Account(String s, String s1, String s2, int i, int j, int k, 
            String s3)
    {
        displayName = "";
        // Header layout: a 2-byte length, high byte first, then up to 126 payload bytes.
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
        serviceUrl = s3;
        protocol = s;
        commonName = s1;
        serverName = s2;
        maxNameLength = i;
        maxPasswordLength = j;
        maxLength = k;
        chatWindow = null;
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
        screenName = "";
        password = "";
        profileUrl = null;
        setHeader(Commands.zeroPair, 2);
        smileyList = new Vector(20);
        loadSmilies();
        // The msn and icq services turn off emoticons and groups.
        if(s.equals("msn") || s.equals("icq"))
        {
            supportsEmoticons = false;
            supportsGroups = false;
        }
        customStatuses = new String[Commands.itemArrayLength][2];
    }

    public final boolean hasProtocol(String s)
    {
        return TextUtils.equalsIgnoreCase(s, protocol);
    }

    public final void setAwayMessage(String s)
    {
        awayMessage = s;
        AppController appcontroller = AppController.getInstance();
        int i;
        if((i = appcontroller.indexOfAccount(this)) == -1)
            return;
        // The language string at account index + 1 holds a decimal base, and the entry index is
        // base + 20. For example, index 0 with "5" gives entry 25. Nothing is written for an
        // account that is not registered.
        i = Integer.parseInt(GameManager.resources.getString(i + 1), 10) + 20;
        appcontroller.resources.setLangValue(i, awayMessage);
    }

    /**
     * Both 0 and -1 count as having no roster index.
     */
    public final boolean hasRosterIndex()
    {
        if(rosterIndex > 0)
            return true;
        return false;
    }


    /**
     * Built on first use from the session without a rebuild. Conversations are loaded with the
     * password field.
     */
    public final ChatRegistry getChatRoster()
    {
        if(chatWindow == null)
        {
            chatWindow = new ChatRegistry(getContacts(false), this);
            chatWindow.loadConversations(password);
        }
        return chatWindow;
    }

    /**
     * The first call loads and rebuilds the session. Later calls rebuild only when it is modified
     * and flag is true.
     */
    public final ContactListManager getContacts(boolean flag)
    {
        if(session == null)
        {
            session = new ContactListManager();
            session.loadFromStore(this);
            session.rebuildVisible();
        } else
        if(session.modified && flag)
            session.rebuildVisible();
        return session;
    }

    /**
     * The first argument goes to password and the second to screenName. Login fields are set for
     * every service except "yhoo".
     */
    public final void setCredentials(String s, String s1, boolean flag, boolean flag1, boolean flag2)
    {
        if(!protocol.equals("yhoo"))
            setLoginFields(s, s1);
        rememberPassword = flag;
        autoLogin = flag1;
        autoSignIn = flag2;
        screenName = s1;
        password = s;
        if(password != null && password.trim().length() > 1)
            savedName = password;
        if(!TextUtils.isEmpty(screenName))
            savedPassword = screenName;
        savedAutoLogin = autoLogin;
        savedRemember = autoSignIn;
    }

    /**
     * Arrays with different length prefixes never match. A prefix of 0 matches whatever follows
     * it.
     */
    public final boolean matchesHeader(byte abyte0[])
    {
        short word0 = (short)RecordBuffer.readShort(abyte0, 0);

        short word1;
        if(word0 != (word1 = (short)RecordBuffer.readShort(headerBytes, 0)))
            return false;
        for(short word2 = 0; word2 < word1 + 2;)
            if(abyte0[word2] == headerBytes[word2++])
            {
                if(word2 != word1 + 2)
                    continue;
                return true;
            } else
            {
                return false;
            }

        return true;
    }

    /**
     * True when the first two payload bytes differ from zeroPair. Arrays shorter than 4 bytes
     * count as valid.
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
     * Returns the new count. Nothing stops it from going below zero.
     */
    public final int decrementPending()
    {
        return --pendingCount;
    }

    /**
     * Modes 9 and above reset and redraw the contact list, but only when it is the current screen.
     * An open overlay menu is cleared first.
     */
    public final void setState(byte byte0)
    {
        state = byte0;
        if(state >= 9)
        {
            ContactListScreen contactlistscreen;
            if((contactlistscreen = AppController.getInstance().rosterScreen) != null && AppController.getInstance().screenState.current == contactlistscreen)
            {
                if(BaseScreen.overlayShown)
                    CommandMenu.getInstance().clear();
                contactlistscreen.clearState();
                SplashScreen.refresh();
                contactlistscreen.refreshSelected();
            }
        }
    }

    /**
     * Writes the length prefix, then copies i payload bytes to offset 2. For example, i = 2 gives
     * prefix bytes 0 and 2. i must be at most 126 and the source at least i bytes long. A null
     * source writes only the prefix.
     */
    public final void setHeader(byte abyte0[], int i)
    {
        headerBytes[0] = (byte)(i / 256);
        headerBytes[1] = (byte)(i % 256);
        if(abyte0 != null)
            System.arraycopy(abyte0, 0, headerBytes, 2, i);
    }

    /**
     * Copies the prefix along with the payload, so the source must already hold its 2-byte length
     * and fit in 128 bytes.
     */
    public final void copyHeader(byte abyte0[])
    {
        System.arraycopy(abyte0, 0, headerBytes, 0, abyte0.length);
    }

    /**
     * Lookup is case-insensitive through upper-casing. When msn or yhoo is among the services, the
     * index wraps at half the list. With 20 entries, 13 becomes 3. A miss stays -1, because -1 % n
     * is -1 in Java.
     */
    public final int findSmiley(String s)
    {
        if(!AppController.getInstance().services.contains("msn") && !AppController.getInstance().services.contains("yhoo"))
            return smileyList.indexOf(s.toUpperCase());
        else
            return smileyList.indexOf(s.toUpperCase()) % (smileyList.size() / 2);
    }

    private void loadSmilies()
    {
        smileyList.removeAllElements();
        // Unknown services fall back to the msn table.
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
        // The image path is built as "/<protocol>/smilies".
        smileyImage = AppController.getResources().loadImage((new StringBuffer()).append("/").append(protocol).append("/smilies").toString());
    }

    /**
     * smileyCols and smileyRows must be set to non-zero values before these are called, or the
     * integer division throws.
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
     * Falls back to the password field when the display name is null or blank.
     */
    public final String getDisplayName()
    {
        if(displayName != null && displayName.trim().length() > 0)
            return displayName.trim();
        else
            return password;
    }

    private void setLoginFields(String s, String s1)
    {
        fields[0] = s;
        fields[1] = s1;
        TextUtils.encryptPassword(fields, s1);
    }

    public final String getFieldOne()
    {
        return fields[1];
    }

    public final String getFieldTwo()
    {
        return fields[2];
    }

    public final void saveFields()
    {
        fields[0] = password;
        fields[1] = screenName;
        fields[2] = altName;
        // screenName is replaced by the decrypted value only when it is non-empty.
        if(TextUtils.isEmpty(screenName))
            return;
        else
        {
            screenName = TextUtils.decryptPassword(fields);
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

    public final void clearChatWindow()
    {
        chatWindow = null;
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
        return --groupCount;
    }

    /**
     * Remembers a user whose requests are not put to the user again.
     */
    public final void addAlias(String s)
    {
        if(pendingNames == null)
            pendingNames = new Hashtable();
        pendingNames.put(s, s);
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
        if(pollTier < RequestProcessor.timeouts.length - 1)
            pollTier++;
    }

    public final String getLocalizedStatus()
    {
        return AppController.getInstance().getLabel(16, this);
    }

    
}
