package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
	A named group of contacts, keyed by contact key, that counts its flagged entries.
*/
public final class EntryTable {
	
	/**
		The name of the entry record.
	*/
	public String name;
	
	/**
		The visible state of the entry record.
	*/
	public boolean visible = true;
	
	/**
		A hash map of {@link Contact} objects.
	*/
	private Hashtable entries;
	
	/**
		1 while the table is expanded and lists its entries, 0 while it is collapsed.
	*/
	public int state;
	
	/**
		This is used for preventing memory thrashing when show/hiding the contact count.
	*/
	private StringBuffer builder = new StringBuffer(8);
	
	/**
		Number of entries whose flags are set.
	*/
	public int flaggedCount;
	
	/**
		The name to display to the roster view. This should be set to a meaningful display name.
	*/
	private String displayName;
	
	/**
		Constructs a new table that will contain the specified instances of {@link Contact}.
	*/
	public EntryTable(String name, int initialState) {
		this.name = name;
		entries = new Hashtable(10);
		this.state = initialState;
		flaggedCount = 0;
	}
	
	/**
		Gets the current display name, or the node name.
	*/
	public final String getDisplayName() {
		if(TextUtils.isEmpty(displayName) == false) {
			return displayName;
		}
		return this.name;
	}
	
	/**
		Sets the display name according to the parameter argument.
	*/
	public final void setDisplayName(String displayName) {
		if(TextUtils.isEmpty(displayName) == false) {
			this.displayName = displayName;
		}
	}
	
	/**
		Adds an entry to the table, unless its key is already present.
	*/
	public final void addEntry(Contact entry) {
		Contact existing;
		existing = (Contact) this.entries.get(entry.name);
		if(existing == null) {
			entries.put(entry.name, entry);
			// A key that is already present keeps its existing contact, so the flagged count is
			// only ever bumped once per key.
			if(Contact.isFlagged(entry.flags)) {
				++flaggedCount;
			}
		}
	}
	
	/**
		Creates a contact record and adds it to a collection with zero alert time.
	*/
	public final Contact createEntry(String contactId, String displayName, int alertFlags) {
		return createEntryAt(contactId, displayName, alertFlags, 0);
	}
	
	/**
		Creates records and adds them to this table; returns the same record if it already exists.
	*/
	public final Contact createEntryAt(String contactId, String displayName, int alertFlags, long alertTime) {
		Contact entry;
		entry = (Contact) this.entries.get(contactId);
		if(entry == null) {
			// -1 means no flags, so it is stored as 0.
			int newAlertFlags = alertFlags == -1 ? 0 : alertFlags;
			entry = new Contact(this, contactId, displayName, newAlertFlags, alertTime);
			entries.put(contactId, entry);
			if(Contact.isFlagged(newAlertFlags)) {
				++flaggedCount;
			}
		}
		return entry;
	}
	
	/**
		Given the contact ID, if it exists in this table, set the new display name.
	*/
	public final void setEntryLabel(String contactId, String displayName) {
		Contact entry;
		entry = (Contact) this.entries.get(contactId);
		if(entry != null && displayName != null) {
			entry.label = displayName;
		}
	}
	
	/**
		Set the blocked flag, and adjust the flagged count accordingly.
	*/
	public final void setBlocked(String contactKey, boolean blocked, 
							boolean overrideFlagged) {
		Contact entry;
		entry = (Contact) this.entries.get(contactKey);
		if(entry != null) {
			// Unblocking a flagged contact adds it to flaggedCount and blocking it removes it, so
			// the count leaves out blocked contacts.
			if(entry.flags != 0 
								&& overrideFlagged == false) {
				if(entry.blocked) {
					if(blocked == false) {
						flaggedCount ++;
					} else {
						// the flags are cleared below
						flaggedCount --;
					}
				} else {
					if(blocked) {
						flaggedCount --;
					}
				}
			}
			entry.blocked = blocked;
			// A blocked contact has its flags cleared unless overrideFlagged is set.
			if(entry.blocked) {
				if(overrideFlagged == false) {
					entry.flags = 0;
				}
			}
		}
	}
	
	/**
		Renames the specified entry in the table.
	*/
	public final void renameEntry(String oldName, String newName) {
		Contact entry;
		entry = (Contact) this.entries.get(oldName);
		if(entry != null) {
			// The key is removed before setKey runs, so the old key can still be found; the
			// contact then goes back in under the new key.
			entries.remove(oldName);
			entry.name = newName;
			entries.put(newName, entry);
		}
	}
	
	/**
		Updates a contact's label, names, address, note and order, and then its flags, adjusting 
		the flagged count. A <CODE>newFlags</CODE> value of <CODE>-1</CODE> leaves the flags 
		unchanged, as does a blocked contact unless <CODE>forceBlocked</CODE> is set.
	*/
	public final void updateEntry(String contactKey, int newFlags, int order, 
								   boolean forceBlocked, String label, String note, 
								   String[] names, String address) {
		Contact entry;
		entry = findEntry(contactKey);
		if(entry != null) {
			int oldFlags = entry.flags;
			if(TextUtils.isEmpty(label) == false) {
				entry.label = label;
			}
			if(names != null) {
				entry.setNames(names);
				AppController.getInstance().notifyChanged(entry);
			}
			if(address != null) {
				entry.address = address;
			}
			if(note != null) {
				entry.note = note;
			}
			entry.order = order;
			// The flags are checked last, so the early returns below still keep the label, names,
			// address, note and order updates.
			if(oldFlags != newFlags) {
				if(newFlags == -1) {
					return;
				}
				if(forceBlocked == false) {
					// Only a forced update changes the flags of a blocked entry
					if(entry.blocked) {
						return;
					}
				}
				if(Contact.isFlagged(oldFlags) == false 
										&& Contact.isFlagged(newFlags)) {
					++ flaggedCount;
				} else if(Contact.isFlagged(oldFlags) 
										&& Contact.isFlagged(newFlags) == false) {
					-- flaggedCount;
				}
				entry.flags = newFlags;
			}
		}
	}
	
	/**
		Removes the contact from this table; if it was flagged, the flags of the matching 
		roster entry are cleared and the flagged count is decremented.
	*/
	public final void removeEntry(String contactKey) {
		Contact entry = null;
		if(entries.containsKey(contactKey)) {
			entry = (Contact) this.entries.remove(contactKey);
			if(Contact.isFlagged(entry.flags)) {
				// The flags are cleared on the roster's contact with this key, which may be a
				// different object from the one removed here.
				entry = AppController.getInstance().currentAccount.getContacts(false).findConversationContact(entry.name);
				if(entry != null) {
					entry.flags = 0;
				}
				--flaggedCount;
			}
		}
	}

	/**
		Expands a collapsed table or collapses an expanded one.
	*/
	public final void toggleState() {
		this.state = (this.state == 1) ? 
			0 
			: 1;
		if(this.state == 0) {
			// Collapsing disables the account tabs; expanding does not re-enable them.
			AppController.tabs.enabled = false;
		}
	}
	
	/**
		The size of this contact table.
	*/
	public final int size() {
		return entries.size();
	}
	
	/**
		The flagged and total count of this table, as <CODE>(flagged/total)</CODE>.
	*/
	public final String describe() {
		// The shared builder is reused, which avoids a new allocation on each call, but this also
		// means calls from more than one thread at once are not supported.
		builder.delete(0, builder.length());
		return builder.append('(').append(this.flaggedCount).append('/')
			.append(entries.size()).append(')').toString();
	}
	
	/**
		Zero the entry table.
	*/
	public final void clearEntries() {
		this.entries.clear();
		this.flaggedCount = 0;
	}
	
	/**
		Gets the entry with the specified key, or <CODE>null</CODE>.
	*/
	public final Contact findEntry(String contactKey) {
		return (Contact) entries.get(contactKey);
	}
	
	/**
		Enumeration of the table's values.
	*/
	public final Enumeration elements() {
		return this.entries.elements();
	}
	
	/**
		Adds a name to the entries, meaning add a contact by name.
	*/
	public final void addName(String name) {
		if(TextUtils.isEmpty(name) == false) {
			if(entries.containsKey(name) == false) {
				// This puts a String into a table that other methods cast to Contact, so keys
				// added here will make findEntry and removeEntry throw ClassCastException.
				this.entries.put(name, name);
			}
		}
	}
	
	/**
		Removes a name from the entries, meaning remove by a name.
	*/
	public final void removeName(String name) {
		if(TextUtils.isEmpty(name) == false) {
			if(entries.containsKey(name)) {
				this.entries.remove(name);
			}
		}
	}
	
}
