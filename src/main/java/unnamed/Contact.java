package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One roster entry: a contact of an account in one group (an EntryTable), or a contact parsed
 * from a presence reply before it is merged into the list.
 */
public final class Contact {
    /** The contact's user id; the key of its group table. */
    public String name;
    /** The label the list gives it. */
    public String label;
    /** The alias the contact publishes with its presence. */
    public String displayName;
    /**
     * Presence state from the gateway: 1 available, 2 or 9 busy, 6 away, 0 offline, -1 unknown.
     */
    public int flags;
    public EntryTable group;
    /** Status message. */
    public String note;
    public String address;
    public String personalStatus;
    /**
     * status and subStatus start empty rather than null, unlike the other text fields.
     */
    public String status = "";
    public String subStatus = "";
    /** Family and given name from the contact's vCard. */
    public String[] names;
    public int order;
    public int deviceType;
    public int type;
    public boolean pinned;
    public boolean online;
    public boolean blocked;
    public long lastSeen;
    public long lastActive;
    public long stamp;
    public Image avatar;

    public Contact(EntryTable group, String name, String label, int flags) {
        // lastSeen defaults to 0.
        this(group, name, label, flags, 0L);
    }

    public Contact(EntryTable group, String name, String label, int flags, long lastSeen) {
        this.group = group;
        this.name = name;
        this.label = label;
        this.flags = flags;
        this.lastSeen = lastSeen;
    }

    /** Whether a presence state is an online one. */
    public static boolean isFlagged(int flags) {
        // With the gateway states, 1, 2, 6 and 9 count as online; 0 and -1 do not.
        return flags > 0;
    }

    /** Only contacts of a real group can be moved to another. */
    public static boolean isMovable(int type) {
        return type == 0;
    }

    public final boolean isOnline() {
        return isFlagged(flags);
    }

    /** The label when the list gives one, else the user id. */
    public final String getName() {
        return TextUtils.isEmpty(label) ? name : label;
    }

    public final String getNickname() {
        // Preference order is displayName, then label, then name.
        return TextUtils.isEmpty(displayName) ? getName() : displayName;
    }

    /** The entry lives in the all-contacts table rather than in one of the user's groups. */
    public final boolean isHidden() {
        // A contact with no group counts as hidden. A group must have a non-null name, or this
        // throws.
        return group == null || group.name.equals(ContactListManager.allGroupName);
    }

    public final boolean isGrouped() {
        return isHidden();
    }

    public final void setNames(String[] names) {
        // Keeps the caller's array itself, so later changes to it show through here.
        this.names = names;
    }
}
