/*
 * Keeps the data behind a scrollable contact list: a Vector of named groups kept in lowercase name
 * order, a conversations list and an ungrouped list, each an EntryTable. Mutators change these
 * tables and set modified. rebuildVisible then flattens them into visibleItems, a mixed Vector of
 * EntryTable headers, String labels or the empty marker, and Contact rows, which the index-based
 * getters read and focusIndex points into. visibleItems is also the lock shared by rebuildVisible,
 * getItem and markModified. Group membership is saved to and restored from a per-protocol
 * RecordStore by saveToStore and loadFromStore, which share one record layout.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * An EntryTable with state 1 has its items listed under its header by rebuildVisible; with state 0
 * only the header row appears.
 */
public final class ContactListManager
{
    /**
     * Row of visibleItems under the cursor. The add and remove methods shift it by one to follow
     * rows inserted or removed above it, and rebuildVisible steps it back off the empty marker.
     */
    public int focusIndex = 0;
    /**
     * Rows produced by rebuildVisible in display order: each table's header followed, when open,
     * by its labels, the empty marker or its Contact rows. Capacity grows one slot at a time and
     * is trimmed after each rebuild.
     */
    public Vector visibleItems;
    public int visibleCount;
    /**
     * Emptied at the start of every rebuild and refilled with the contacts that addGroupToVisible
     * does not list inside their own group, so its contents are only meaningful after
     * rebuildVisible.
     */
    private EntryTable ungroupedList;
    /**
     * Not held in groups, so group lookups, getGroupNames and saveToStore skip it; getGroup
     * reaches it only through the exact conversationsGroupName.
     */
    private EntryTable conversationList;
    /**
     * Ordinary groups in ascending lowercase name order; getStates and setStates index into it by
     * that order.
     */
    private Vector groups;
    /**
     * Read only by rebuildVisible.
     */
    public boolean autoGroup = true;
    /**
     * Set by most mutators; within this class only toggleModified can turn it back to false.
     */
    public boolean modified = false;
    /**
     * Search text; rebuildVisible lowercases it while a search is active, and filtering applies
     * only when it is non-empty.
     */
    public String filterPrefix = "";
    /**
     * Placeholder row put under an open table with nothing to list; getVisibleCount and the focus
     * fix-up in rebuildVisible skip it.
     */
    public String emptyMarker;

    /**
     * Shared by every instance and filled from resources by the first constructor; isSpecialList
     * and getGroup compare against them, so one instance must exist before those run.
     */
    public static String allGroupName = null;
    public static String conversationsGroupName = null;

    public ContactListManager()
    {
        if(allGroupName==null)
            allGroupName = AppController.getInstance().resources.getString(154);
        if(conversationsGroupName==null)
            conversationsGroupName = AppController.getInstance().resources.getString(80);
        emptyMarker = AppController.getInstance().resources.getString(94);
        groups = new Vector();
        visibleItems = new Vector(32,1);

        // ungroupedList is the only table built with 0 as the second argument; every other table
        // here, including new groups, uses 1.
        ungroupedList = new EntryTable(allGroupName, 0);
        ungroupedList.visible = false;
        conversationList = new EntryTable(conversationsGroupName, 1);
        conversationList.visible = false;
    }

    /**
     * Adds the contact to the conversations list. If any group already holds it, that group's entry
     * supplies the name and presence; otherwise the alias is used. Focus moves down when the list
     * gets opened and when the list was already non-empty, so it stays on the same row after the
     * rebuild.
     */
    public final void addContact(String contactName, String alias, long lastSeen)
    {
        // Captured before the insert: adding to a non-empty list shifts the cursor, adding the
        // first entry does not.
        boolean wasEmpty=conversationList.size() == 0;

        String groupName = null;
        int presence = 0;
        // Only ordinary groups are searched, so a contact known only to the conversations list
        // takes the alias; with neither, groupName stays null and presence 0.
        Contact entry=findContactEntry(contactName);
        if( entry != null )
        {
            groupName = entry.getName();
            presence = entry.flags;
        }else if(!TextUtils.isEmpty(alias)){
            groupName = alias;
        }
        conversationList.createEntryAt(contactName, groupName, presence, lastSeen );
        modified = true;
        // Opening a collapsed list adds rows, so the cursor moves too; both increments can apply.
        // Example: collapsed list with 2 entries, focus 4, gives focus 6.
        if (conversationList.state == 0)
        {
            conversationList.state = 1;
            focusIndex++;
        }
        if(!wasEmpty)
            focusIndex++;
    }

    public final void removeContact(String contactName)
    {
        // The cursor moves up unless it is at 0, or this is the list's only entry while focus is
        // past row 1. Example: size 3, focus 4 gives 3; size 1, focus 4 stays 4.
        if( !(conversationList.size()==1 && focusIndex>1) && focusIndex > 0 )
            focusIndex--;

        // Names match ignoring case but removal uses the stored spelling, and the loop stops at
        // the first match, so only one entry is removed and the enumeration is not used after the
        // table changes.
        for( Enumeration included=conversationList.elements(); included.hasMoreElements(); )
        {
            Object entry = included.nextElement();
            if( !(entry instanceof String) )
            {
                Contact contact=(Contact)entry;
                if( TextUtils.equalsIgnoreCase(contact.name, contactName) )
                {
                    conversationList.removeEntry( contact.name );
                    break;
                }
            }
        }
        modified = true;
    }

    /**
     * Leaves focusIndex and the list's state unchanged.
     */
    public final void clearContacts()
    {
        conversationList.clearEntries();
        modified = true;
    }
    
    /**
     * Scans ignoring case, then looks the entry up by its stored spelling, so "Bob" finds an entry
     * stored as "bob". Returns null when absent.
     */
    public final Contact findConversationContact(String name)
    {
        for( Enumeration included=conversationList.elements(); included.hasMoreElements(); )
        {
            Object entry = included.nextElement();
            if( !(entry instanceof String) )
            {
                Contact contact=(Contact)entry;
                if( TextUtils.equalsIgnoreCase(contact.name, name) )
                    return conversationList.findEntry(contact.name);
            }
        }
        return null;
    }

    public final void markModified()
    {
        // Holding the visibleItems lock means the flag is not set while rebuildVisible is running.
        synchronized(visibleItems)
        {
            modified = true;
        }
    }

    public final void toggleModified()
    {
        // Takes no lock, unlike markModified; two calls restore the previous value.
        modified = !modified;
    }

    /**
     * Returns null for an empty name; otherwise the table getGroup finds, which can be a special
     * table when the name matches exactly, or a new one inserted in sorted order. modified is set
     * only on creation.
     */
    public final EntryTable getOrCreateGroup( final String groupName )
    {
        if(TextUtils.isEmpty(groupName))
            return null;

        EntryTable grp=getGroup(groupName);
        if( grp == null )
        {
            grp = new EntryTable(groupName, 1);
            insertGroupSorted(grp);
            modified = true;
        } 
        return grp;
    }

    /**
     * Linear insertion by lowercase name. A table whose name equals an existing one ignoring case
     * is dropped, so the first table under a name wins. Example: groups alpha, gamma and a new
     * Beta: the scan stops at gamma and Beta lands at index 1.
     */
    private void insertGroupSorted(EntryTable list){
        int i=0;
        final String name=list.name.toLowerCase();
        for(i=0; i<groups.size(); i++){
            final EntryTable table=(EntryTable) groups.elementAt(i);
            if(table.name.toLowerCase().compareTo(name)==0)
                return;
            if(table.name.toLowerCase().compareTo(name)>0)
                break;
        }
        if(!groups.contains(list))
            groups.insertElementAt(list,i);
    }

    /**
     * Found ignoring case; when nothing matches, nothing changes and modified is left as it was.
     */
    public final void renameGroup( final String oldGroupName, final String groupName )
    {
        EntryTable grp=getGroup(oldGroupName);
        if( grp != null )
        {
            grp.name=groupName;
            grp.setDisplayName(groupName);
            modified = true;
        }
    }

    public final void removeGroup( final String groupName )
    {
        EntryTable grp=getGroup(groupName);
        if( grp != null )
        {
            // Only Contact entries are removed from the table; String labels stay in it when it
            // leaves groups.
            for( Enumeration entries = grp.elements(); entries.hasMoreElements(); )
            {
                Object entry = entries.nextElement();
                if( entry instanceof Contact )
                    grp.removeEntry( ((Contact)entry).name );
            }
            groups.removeElement(grp);
            modified = true;
        }
    }

    /**
     * Removes groups whose names are missing from groupNames, then creates each listed name
     * getGroup cannot find. contains is case-sensitive, so an existing "Friends" with an incoming
     * "friends" is removed and recreated as "friends". The first loop walks a snapshot, so
     * removals do not disturb it.
     */
    public final void setGroupNames( final Vector groupNames )
    {
        Vector contained=getGroupNames();
        for( int i=0; i<contained.size(); i++)
        {
            String groupName=(String) contained.elementAt(i);
            if( !groupNames.contains(groupName) )
                removeGroup(groupName);
        }
        
        for( int i=0; i<groupNames.size(); i++)
        {
            String groupName=(String) groupNames.elementAt(i);
            getOrCreateGroup( groupName );
        }
        modified = true;
    }

    /**
     * Ignores an empty group name. Unlike getOrCreateGroup, a table created here gets visible set
     * to false.
     */
    public final void addContactToGroup( final String groupName, final String contactName, final String alias,
                                         final int presence )
    {
        if(TextUtils.isEmpty(groupName))
            return;
        EntryTable list=null;
        if((list=getGroup(groupName))==null)
        {
            list=new EntryTable(groupName, 1);
            list.visible=false;
            insertGroupSorted(list);
        }
        list.createEntry(contactName, alias, presence );
        modified = true;
    }

    /**
     * Does not set modified, unlike renameGroup.
     */
    public final void setGroupDisplayName( final String groupName, final String displayName )
    {
        EntryTable list=getGroup(groupName);
        if(list!=null)
            list.setDisplayName(displayName);
    }

    /**
     * Keeps only the listed members and adds the listed ones. A missing alias becomes "". A newly
     * created table is inserted into groups. Labels stay.
     */
    public final void setGroupMembers( final String groupName, final Vector members, final Vector aliases )
    {
        EntryTable grp=getGroup(groupName);
        if( grp == null )
        {
            grp = new EntryTable(groupName, 1);
            insertGroupSorted(grp);
        }
        else
        {
            for( Enumeration entries = grp.elements(); entries.hasMoreElements(); )
            {
                Object entry = entries.nextElement();
                if( !(entry instanceof Contact) )
                    continue;
                String name = ((Contact)entry).name;
                // members.contains is case-sensitive, so an entry stored under a different case
                // than listed is removed here.
                if(!members.contains(name)){
                    grp.removeEntry( name );
                }
            }
        }

        // Each member goes to createEntry with presence 0, and its alias is also set as the
        // conversations list's label for that name.
        for( int i=0; i<members.size(); i++ )
        {
            String member = (String)members.elementAt(i);
            // Aliases pair with members by index: members [a, b] with aliases [x] gives b the
            // alias "".
            String alia=aliases.size()<=i ? "" : (String)aliases.elementAt(i);
            grp.createEntry( member, alia, 0 );
            if(conversationList!=null)
                conversationList.setEntryLabel(member, alia);
        }
        grp.visible = false;
        modified = true;
    }

    /**
     * No effect for an unknown group; the contact stays in the conversations list.
     */
    public final void removeMember( final String groupName, final String member )
    {
        EntryTable grp=getGroup(groupName);
        if( grp != null )
        {
            grp.removeEntry( member );
            modified = true;
        }
    }

    /**
     * Pushes new details to every group holding cname, then sets the conversations-list label to
     * nick.
     */
    public final void updateContact(String cname, final int presence, final int order, final boolean forceBlocked, final String nick, final String moodText, final String[] names, final String address)
    {
        Vector where=new Vector(2);

        where = getGroupNamesContaining(cname);
        // A contact held by no group is ignored entirely, including the conversations-list label
        // update at the end.
        if( where.size() == 0 )
            return;
        
        for( int i=0; i<where.size(); i++ )
        {
            // Each name is resolved again by getGroup; a null result is skipped.
            EntryTable grp=getGroup( (String) where.elementAt(i) );
            if( grp == null )
                continue;
            grp.updateEntry(cname, presence, order, forceBlocked, nick, moodText, names, address);
        }
        conversationList.setEntryLabel(cname, nick);
    }

    /**
     * Unlike updateContact, the conversations list is updated even when no group holds the
     * contact.
     */
    public final void setContactBlocked(String contactName, boolean blocked, boolean is_msn )
    {
        Vector where = new Vector(2);

        where = getGroupNamesContaining(contactName);
        for( int i=0; i<where.size(); i++ )
        {
            EntryTable grp=getGroup( (String) where.elementAt(i) );
            if( grp != null )
                grp.setBlocked( contactName, blocked, is_msn);
        }
        conversationList.setBlocked( contactName, blocked, is_msn);
        modified = true;
    }

    /**
     * Visits every group, so a contact in several groups is renamed in each. The match ignores
     * case but renameEntry receives oldName as passed. The conversations list and modified are not
     * touched.
     */
    public final void renameContactAcrossGroups(String oldName, String newName)
    {
        EntryTable grp=null;
        for(int i=0; i<groups.size();i++)
        {
            grp = (EntryTable)groups.elementAt(i);
            for( Enumeration entries=grp.elements();entries.hasMoreElements();)
            {
                Object entry = entries.nextElement();
                if (entry instanceof String )
                    continue;
                Contact contact = (Contact)entry;
                
                if( !TextUtils.equalsIgnoreCase(contact.name, oldName) )
                    continue;
                grp.renameEntry(oldName,newName);
            }
        }
    }

    /**
     * The conversations list's name is added only when it holds an exact, case-sensitive match. getGroup
     * maps that name back to conversationList.
     */
    public final void updateContactNameInAll(String contactName, String newAlias)
    {
        Vector containingGrps=new Vector();

        // getGroupNamesContaining scans only ordinary groups, which is why the conversations list
        // is checked separately below.
        containingGrps = getGroupNamesContaining(contactName);
        {
            EntryTable list=conversationList;
            Object entry=null;
            Contact contact=null;
            for( Enumeration entries = list.elements();entries.hasMoreElements(); )
            {
                entry = entries.nextElement();
                if( entry instanceof String )
                    continue;
                contact = (Contact)entry;
                if( contact.name.equals(contactName) )
                {
                    containingGrps.addElement(list.name);
                    break;
                }
            }
        }
        
        // Each collected name is resolved through getGroup and the contact's label there is set to
        // newAlias.
        EntryTable list=null;
        for( int i=0; i<containingGrps.size(); i++ )
        {
            list=getGroup((String)containingGrps.elementAt(i));
            if( list == null )
                continue;            
            list.setEntryLabel(contactName,newAlias);
        }
    }

    /**
     * Drops all groups and conversation entries, empties visibleItems and ungroupedList, and puts
     * the cursor on row 0. Table states and modified are left as they are.
     */
    public final void reset()
    {
        groups.removeAllElements();
        conversationList.clearEntries();
        clearVisible();
        visibleCount=0;
        focusIndex = 0;
    }

    /**
     * ungroupedList is cleared with visibleItems because each rebuild refills it.
     */
    private void clearVisible(){
        visibleItems.removeAllElements();
        visibleItems.trimToSize();
        ungroupedList.clearEntries();
    }

    /**
     * Names in groups' sorted order; neither special table is included.
     */
    public final Vector getGroupNames()
    {
        Vector names;
        names = new Vector(groups.size());
        for( int i=0; i<groups.size(); i++ )
        {
            names.addElement( ((EntryTable)groups.elementAt(i)).name );
        }
        return names;
    }

    /**
     * Same order as getGroupNames, so index i in both refers to the same group.
     */
    public final Vector getGroupDisplayNames()
    {
        Vector names;
        names = new Vector(groups.size());
        for( int i=0; i<groups.size(); i++ )
        {
            names.addElement( ((EntryTable)groups.elementAt(i)).getDisplayName() );
        }
        return names;
    }

    /**
     * Only ordinary groups are checked, by EntryTable.findEntry.
     */
    public final Vector getGroupNamesContaining( String contactName)
    {
        Vector names;
        EntryTable grp=null;

        names = new Vector(groups.size());
        for( int i=0; i<groups.size(); i++ )
        {
            grp = (EntryTable)groups.elementAt(i);
            if( grp.findEntry(contactName) != null )
                names.addElement( grp.name );
        }
        return names;
    }

    /**
     * Matches ignoring case, unlike getGroup, which matches special names exactly. With the static
     * names still null, or a null listName, toLowerCase throws NullPointerException.
     */
    public final static boolean isSpecialList(String listName)
    {
        boolean res=false;
        final String l=listName.toLowerCase();
        if(l.equals(allGroupName.toLowerCase()) ||
           l.equals(conversationsGroupName.toLowerCase()) )
            res=true;
        return res;
    }

    /**
     * First match in sorted order; a contact in several groups reports only the alphabetically
     * first.
     */
    public final String getGroupNameOf( String contactName )
    {
        int i;
        for( i=0; i<groups.size(); i++ )
        {
            EntryTable grp=(EntryTable)groups.elementAt(i);
            if( grp.findEntry(contactName) != null )
                return grp.name;
        }
        return null;
    }

    /**
     * First match in sorted group order; the conversations and ungrouped lists are not searched.
     */
    public final Contact findContactEntry( String contactName )
    {
        Contact res;

        for( int i=0; i<groups.size(); i++ )
        {
            EntryTable grp=(EntryTable)groups.elementAt(i);
            res = grp.findEntry(contactName);
            if( res != null )
                return res;
        }
        return null;
    }

    /**
     * Special names are matched exactly before ordinary groups, which are matched ignoring case
     * and scanned from the last to the first. A null name returns null.
     */
    public final EntryTable getGroup( final String groupName )
    {
        int len;
        if(groupName!=null)
        {
            if( groupName.equals(allGroupName))
                return ungroupedList;
            if( groupName.equals( conversationsGroupName ))
                return conversationList;
            len=groups.size();
            EntryTable entry;
            while(--len >= 0)
            {
                entry=(EntryTable) groups.elementAt(len);
                if( TextUtils.equalsIgnoreCase(groupName, entry.name) )
                    return (EntryTable)groups.elementAt(len);
            }
        }
        return null;
    }

    /**
     * Returns null for an empty contact name or an unknown group.
     */
    public final Contact getContactEntry( final String groupName, final String contactName )
    {
        if( TextUtils.isEmpty(contactName) )
            return null;
        EntryTable grp=getGroup(groupName);
        if( grp == null )
            return null;
        return grp.findEntry(contactName);
    }

    /**
     * Labels, the empty marker and table headers all give false.
     */
    public final static boolean isContact( Object entry ){
        if( entry instanceof Contact )
            return true;
        return false;
    }

    /**
     * Waits while rebuildVisible holds the lock. An index at or past the end gives null; only that
     * upper bound is checked.
     */
    public final Object getItem(int i){
        synchronized(visibleItems)
        {
            if(i<visibleItems.size())
                return visibleItems.elementAt(i);
            else
                return null;
        }
    }

    /**
     * Returns the contact's name field, not its display name; null for headers, labels, the marker
     * or rows past the end.
     */
    public final String getContactNameAt(int i)
    {
        Object obj = getItem(i);
        if( obj == null || !(obj instanceof Contact) )
            return null;
        Contact c = (Contact)obj;
        return c.name;
    }

    /**
     * A Contact row reports its own group's name, a header its table's name, and a String row
     * null.
     */
    public final String getGroupNameAt(int i)
    {
        final Object obj = getItem(i);
        if(obj==null)
            return null;
        if(obj instanceof String)
            return null;
        if(obj instanceof Contact)
            return ((Contact) obj).group.name;
        return ((EntryTable) obj).name;
    }

    /**
     * Takes no lock; returns -1 when obj is not a row.
     */
    public final int indexOfGroup( Object obj ){
        return visibleItems.indexOf(obj);
    }

    /**
     * Rebuilds the flat display list: the conversations list first, then the groups in sorted order, then
     * the ungrouped list. Each table is followed by its items when its state is 1. Exceptions are
     * swallowed, so a failure leaves visibleItems partly built.
     */
    public final void rebuildVisible()
    {
        synchronized(visibleItems)
        {
            try
            {
                // Also empties ungroupedList, so it holds only the contacts this pass moves into
                // it.
                clearVisible();
                // While a session is connected and autoGroup is on, a collapsed conversations list (state
                // 0) is forced open.
                if(AppController.getInstance().currentAccount!=null && AppController.getInstance().currentAccount.state >= 9 )
                    if( autoGroup && conversationList.state == 0 )
                        conversationList.state = 1;

                // Contact matching below compares lowercased text against the filter, so the
                // filter is lowercased too.
                if(AppController.getInstance().searchActive)
                    filterPrefix=filterPrefix.toLowerCase();
                
                boolean hideList=true;

                // When services names msn, the conversations list goes through the generic
                // per-table renderer; otherwise it is rendered here in buildSortedEntries order.
                if(AppController.getInstance().services.contains("msn"))
                    addGroupToVisible(conversationList);
                else
                {
                    visibleItems.addElement(conversationList);
                    // An active filter forces the list open so its entries can be matched.
                    if(AppController.getInstance().searchActive && filterPrefix.length()>0)
                        conversationList.state=1;
                    if (conversationList.state == 1)
                    {
                        Vector entries = buildSortedEntries();
                        String prefix="";
                        boolean hide = false;
                        int ii;
                        for( ii=0; ii<entries.size(); ii++ )
                        {
                            Object obj = entries.elementAt(ii);
                            hide=false;
                            if(AppController.getInstance().searchActive && filterPrefix.length()>0)
                            {
                                // With a filter each row starts hidden. A label shows when its
                                // lowercased text starts with the filter; a contact when its
                                // lowercased nickname does or any space-separated word of its
                                // lowercased display name does: filter "jo" shows "Mary Jones"
                                // through its second word.
                                hide = true;
                                if( obj instanceof String ){
                                    prefix = (String) obj;
                                    prefix=prefix.toLowerCase();
                                    if (!(prefix.equals(emptyMarker)) && prefix.startsWith(filterPrefix) )
                                        hide = false;
                                }
                                else
                                {
                                    Contact c=(Contact)obj;
                                    prefix = c.getNickname().toLowerCase();
                                    if( !(prefix.startsWith(filterPrefix)) )
                                    {
                                        final Vector idx=new Vector();
                                        final Vector names=TextUtils.split(c.getName().toLowerCase(),' ');
                                        for(int i=0; i<names.size(); i++)
                                        {
                                            final String name=(String) names.elementAt(i);
                                            if( name.startsWith(filterPrefix)){
                                                hide = false;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        hide = false;
                                }
                            }
                            if( !hide ){
                                // Any shown row keeps the list header in place.
                                hideList=false;
                                if( obj instanceof Contact )
                                    visibleItems.addElement(obj);
                                else
                                    visibleItems.addElement((String) obj);
                            }
                        }
                    }
                    // When a filter is active and nothing in the conversations list matched, its header is
                    // removed too.
                    if(AppController.getInstance().searchActive && filterPrefix.length()>0)
                        if(hideList)
                            visibleItems.removeElement(conversationList);
                }

                for( int i=0; i<groups.size(); i++ )
                    addGroupToVisible((EntryTable)groups.elementAt(i));
                // Must come after the group passes, since they move contacts they do not list into
                // this table.
                addGroupToVisible(ungroupedList);
                visibleItems.trimToSize();
            }catch (Exception e) {
            }
        }
        // keep the focus off the empty-group marker
        if( (visibleItems.size()>focusIndex) && (focusIndex>0) )
        {
            // Runs after the lock is released. Example: rows [header, marker] with focus 1 give
            // focus 0; focus 0 itself is never changed here.
            Object obj = visibleItems.elementAt(focusIndex);
            if( obj instanceof String )
            {
                String s=(String) obj;
                if(TextUtils.equalsIgnoreCase(s,emptyMarker))
                {
                    focusIndex--;
                    if(focusIndex<0)
                        focusIndex=0;
                }
            }
        }
    }

    /**
     * Appends grp's header and, when open, its rows; tables with empty names are skipped. Under an
     * active filter the table is forced open, hide starts true, any matching row clears it for the
     * rest of the call, and the header is removed again at the end if nothing matched.
     */
    private void addGroupToVisible(EntryTable grp){
        if(TextUtils.isEmpty(grp.name))
            return;
        boolean hide = false;
        if(AppController.getInstance().searchActive && filterPrefix.length()>0 ){
            if(!hide)
                hide=true;
            grp.state=1;
        }
        
        visibleItems.addElement(grp);
        // ii is the row after the header; labels are inserted there in enumeration order, keeping
        // them ahead of the sorted contacts.
        int ii=visibleItems.size();
        String prefix="";

        // The marker appears for an open, unfiltered ordinary group whose flaggedCount is 0, or an
        // open, unfiltered special table with no entries. Under a filter hide is already true, so
        // no marker is added.
        if(grp.flaggedCount==0 && !isSpecialList(grp.name) ? !hide && grp.state == 1 :
                            isSpecialList(grp.name) && grp.size()==0 && !hide && grp.state == 1)
        {
            visibleItems.addElement(emptyMarker);
        }

        for( Enumeration entries = grp.elements(); entries.hasMoreElements(); )
        {
            Object obj = entries.nextElement();
            if( obj instanceof String )
            {
                prefix = (String)obj;
                // Labels of a collapsed table are not listed.
                if( grp.state == 1 )
                {
                    if(AppController.getInstance().searchActive)
                    {
                        boolean noMatch=true;
                        // Label matching uses the label and its words as written, without
                        // lowercasing.
                        if(!prefix.startsWith(filterPrefix))
                        {
                            final Vector names=TextUtils.split(prefix,' ');
                            for(int i=0; i<names.size(); i++)
                            {
                                final String name=(String) names.elementAt(i);
                                if(name.startsWith(filterPrefix))
                                {
                                    hide = false;
                                    noMatch = false;
                                    break;
                                }
                            }
                            if(noMatch)
                                continue;
                        }
                        else
                            hide=false;
                    }
                    visibleItems.insertElementAt(prefix,ii++);
                }                    
            }
            else
            {
                Contact c=(Contact)obj;
                // In ordinary groups only online contacts are listed. Contacts that are not online
                // are moved into ungroupedList, which is rendered last. The ungrouped list and the
                // conversations list show every entry.
                if( grp != ungroupedList && Contact.isFlagged(c.flags) || grp == ungroupedList ||
                    grp == conversationList )
                {
                    // The else branch below does not depend on state, so a collapsed group still
                    // moves its unlisted contacts into ungroupedList.
                    if( grp.state == 1 )
                    {
                        prefix = c.getName().toLowerCase();
                        if(AppController.getInstance().searchActive)
                        {
                            boolean noMatch=true;
                            // The nickname is compared as is, while the words come from the
                            // lowercased display name.
                            if(!c.getNickname().startsWith(filterPrefix))
                            {
                                final Vector names=TextUtils.split(prefix,' ');
                                for(int i=0; i<names.size(); i++)
                                {
                                    final String name=(String) names.elementAt(i);
                                    if(name.startsWith(filterPrefix))
                                    {
                                        hide = false;
                                        noMatch = false;
                                        break;
                                    }
                                }
                                if(noMatch)
                                    continue;
                            }else
                                hide=false;
                        }

                        // Insertion sort by lowercased display name from ii onward; an equal name
                        // goes after existing ones. Example: rows ann, carl and a new Bob: the
                        // scan stops at carl, giving ann, Bob, carl.
                        int idx=ii;
                        for( ; idx<visibleItems.size(); idx++)
                        {
                            Contact ref = (Contact)visibleItems.elementAt(idx);
                            if(ref.getName().toLowerCase().compareTo(prefix)>0)
                                break;
                        }
                        visibleItems.insertElementAt( c,idx );
                    }
                }
                else
                    ungroupedList.addEntry( c );
            }
        }
        if(AppController.getInstance().searchActive && filterPrefix.length()>0)
            if(hide)
                visibleItems.removeElement(grp);        
    }

    /**
     * Returns the index of the first row that is a Contact or a label other than the marker, or 0
     * when there is none. Example: [header, marker, header, Contact] gives 3.
     */
    public final int getVisibleCount(){
        for(int i=0; i<visibleItems.size(); i++){
            Object obj=visibleItems.elementAt(i);
            if(obj instanceof String){
                String s=(String) obj;
                if(!TextUtils.equalsIgnoreCase(s, emptyMarker))
                    return i;
            } else if(obj instanceof Contact)
                return i;
        }
        return 0;
    }

    /**
     * Returns the conversations list's entries ordered by time since lastSeen, smallest first, so the most
     * recently seen come first. Labels get time 0 and sort to the front. Example: lastSeen ages of
     * 50, 10 and 30 come out as 10, 30, 50. An empty list yields only the empty marker, and only
     * when the list is open.
     */
    private Vector buildSortedEntries()
    {
        final Vector order = new Vector();
        final Vector times = new Vector();
        final Date now = new Date();
        final long current_time = now.getTime();
        long t=0L;
        Contact c=null;
        String label="";

        // With no entries, a collapsed list yields an empty vector.
        if(conversationList.size() == 0)
        {
            if (conversationList.state == 1)
                order.addElement(emptyMarker);
        }
        else
        {
            Object obj=null;
            // times runs parallel to order, so index i in both always refers to the same entry.
            for (Enumeration e = conversationList.elements(); e.hasMoreElements(); )
            {
                obj = e.nextElement();
                if( obj instanceof String ){
                    order.addElement((String)obj);
                    times.addElement(new Long(0L));
                }else{
                    Contact o= (Contact) obj;
                    order.addElement(o);
                    times.addElement(new Long(current_time - o.lastSeen));
                }
            }

            obj=null;
            // Exchange sort: each later slot with a smaller time is swapped into slot i, with both
            // vectors swapped together. O(n squared) and not stable, so equal times can change
            // order.
            for (int i = 0; i < times.size(); i++)
            {
                for (int j = (i + 1); j < times.size(); j++)
                {
                    c=null;
                    label="";
                    if ( ((Long)times.elementAt(i)).longValue() > ((Long)times.elementAt(j)).longValue() )
                    {
                        t = ( (Long)times.elementAt(i) ).longValue();
                        obj = order.elementAt(i);
                        if(obj instanceof String)
                            label=(String)obj;
                        else
                            c=(Contact)obj;
                        times.setElementAt(times.elementAt(j),i);
                        times.setElementAt( new Long(t),j);
                        order.setElementAt(order.elementAt(j),i);
                        // The saved element from slot i is written back with its own type, label
                        // or contact.
                        order.setElementAt(c==null ?  label : c ,j);
                    }
                }
            }
        }
        return(order);
    }

    /**
     * Alphabetically first group name, or null with no groups.
     */
    public final String getFirstGroupName()
    {
        String gname=null;
        if(groups.size()>0)
            gname=((EntryTable)groups.elementAt(0)).name;
        return gname;
    }

    /**
     * Layout is index 0 for the conversations list, 1..n for the groups in sorted order, and n+1 for the
     * ungrouped list. With 3 groups the array length is 5.
     */
    public final int[] getStates()
    {
        int[] states = new int[groups.size()+2];

        states[0] = conversationList.state;
        for( int i=0; i<groups.size(); i++ )
            states[i+1] = ((EntryTable)groups.elementAt(i)).state;
        states[groups.size()+1] = ungroupedList.state;
        return states;
    }

    /**
     * Expects the layout from getStates for the same groups. An array taken before a group was
     * added or removed maps states to the wrong tables, and one shorter than groups.size()+2
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void setStates(int[] states)
    {
        int grpnum = groups.size();

        conversationList.state = states[0];
        for( int i=0; i<grpnum; i++ )
            ((EntryTable)groups.elementAt(i)).state = states[i+1];
        ungroupedList.state = states[grpnum+1];
    }

    /**
     * Collapses every table, both special ones included.
     */
    public final void clearStates()
    {
        ungroupedList.state = 0;
        conversationList.state = 0;
        for( int i=0; i<groups.size(); i++ )
            ((EntryTable)groups.elementAt(i)).state = 0;

        modified = true;
    }

    /**
     * Headers toggle themselves and String rows are ignored. A Contact row toggles ungroupedList
     * when the contact is hidden or pinned, else its own group.
     */
    public final void toggleItem(Object entry){
        EntryTable entries;
        if(entry instanceof EntryTable)
            entries = (EntryTable)entry;
        else if(entry instanceof String)
            return;
        else{
            Contact contact=((Contact)entry);
            if( contact.isHidden() || contact.pinned == true )
                entries = ungroupedList;
            else
                entries=contact.group;
        }
        entries.toggleState();
        this.modified=true;
    }

    /**
     * Reads record 1 of the store named "lists" plus the protocol: owner name, group count, then
     * per group its name, display name, member count and each member's name, alias, presence int
     * and flag byte. Data is applied only when the stored owner matches; otherwise the store is
     * deleted. A missing store or read error returns false, keeping groups read so far.
     */
    public final boolean loadFromStore(Account account)
    {
        RecordStore rs = null;
        boolean ok=true;
        try
        {
            String storeName = "lists" + account.protocol;
            RecordBuffer data = null;
            int groupnum,usernum,userpresence;
            String groupname,groupalias,username,useralias;
            String stored_self_name;
            String self_name=account.userId;
            EntryTable elist;
            boolean userflag,use_msn_protocol = false;

            rs = RecordStore.openRecordStore( storeName, false );
            if( rs.getNumRecords() > 0 )
            {
                data=new RecordBuffer();
                data.setData(rs.getRecord(1));
                stored_self_name = data.readString();

                // msn ids go through the same toMsnForm call as in saveToStore so the two names
                // compare equal.
                if (account.protocol.equals("msn"))
                {
                    self_name = AppController.toMsnForm(self_name);
                    use_msn_protocol = true;
                }

                if( self_name.equals(stored_self_name) )
                {
                    groupnum = data.readInt();
                    for( int i=0; i<groupnum; i++ )
                    {
                        groupname = data.readString();
                        groupalias = data.readString();

                        if(TextUtils.isEmpty(groupname))
                            continue;

                        elist=getOrCreateGroup(groupname);
                        elist.setDisplayName(groupalias);
                        usernum = data.readInt();
                        for( int j=0; j<usernum; j++ )
                        {
                            username = data.readString();
                            useralias = data.readString();
                            userpresence = data.readInt();
                            // The byte is 1 when the contact was pinned at save time, and only
                            // then does the contact get marked blocked again.
                            userflag = ( data.readByte() == 1 );
                            // addContactToGroup finds the table just made by getOrCreateGroup, so
                            // no second table is created.
                            addContactToGroup(groupname, username, useralias,userpresence);
                            if( userflag == true )
                                elist.setBlocked(username, true, use_msn_protocol);
                        }
                    }
                }
                else
                {
                    try
                    {
                        RecordStore.deleteRecordStore( storeName );
                    }
                    catch (Exception e) { }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        { ok=false; }
        return ok;
    }

    /**
     * Writes the layout loadFromStore reads, for ordinary groups only; the conversations and
     * ungrouped lists are not stored. Any exception returns false.
     */
    public final boolean saveToStore(Account account)
    {
        String storeName = "lists" + account.protocol;
        boolean ok=true;
        try
        {
            final RecordBuffer data = new RecordBuffer();
            data.resetOutput();
            String self_name = account.userId;
            if (account.protocol.equals("msn"))
                self_name = AppController.toMsnForm(self_name);
            data.writeString(self_name);
            data.writeInt( groups.size( ) );
            EntryTable elist;
            for( int i=0; i<groups.size(); i++ )
            {
                elist = (EntryTable)groups.elementAt(i);
                data.writeString( elist.name );
                data.writeString( elist.getDisplayName() );
                // String labels are skipped in the loop below, so they are not counted either.
                int count = elist.size();
                for( Enumeration e = elist.elements(); e.hasMoreElements(); )
                    if( e.nextElement() instanceof String )
                        count--;
                data.writeInt( count );
                Object obj;
                Contact contact;
                for( Enumeration e = elist.elements(); e.hasMoreElements(); )
                {
                    obj=e.nextElement();
                    if( obj instanceof String )
                        continue;

                    contact = (Contact)obj;
                    String alias = "";
                    if( contact.label != null )
                        alias = contact.label;

                    data.writeString( contact.name );
                    data.writeString( alias );
                    // flags fills the presence slot that loadFromStore passes back to
                    // addContactToGroup.
                    data.writeInt( contact.flags );
                    data.writeByte( (byte)(contact.pinned ? 1 : 0) );
                }
            }
            RecordBuffer.saveRecord(storeName, 1, data.toByteArray(),data.size());
        }
        catch (Exception e)
        { ok=false; }
        return ok;
    }

    /**
     * Looks only in the conversations list; returns "" when the contact is not there.
     */
    public final String getDisplayName(String contactName)
    {
        String name = "";

        Contact contact = findConversationContact(contactName);
        if (contact != null)
            name = contact.getName();
        return name;
    }

    /**
     * Falls back to the given name when no group holds the contact.
     */
    public final String resolveName( String name )
    {
        String groupName = null;
        String displayName = name;
        Contact contact = null;

        groupName = getGroupNameOf( name );
        if( groupName != null )
        {
            contact = getContactEntry( groupName, name );
            if( contact != null )
                displayName = contact.getName();
        }
        return displayName;
    }

    /**
     * For each contact the name field is compared first, then the display name, both ignoring
     * case; the first hit in group order wins.
     */
    public final Contact findContactByAnyName( String search )
    {
        String name = null;
        for( int i=0; i<groups.size(); i++ )
        {
            EntryTable elist=(EntryTable)groups.elementAt(i);
            for (Enumeration e = elist.elements(); e.hasMoreElements(); )
            {
                Object o=e.nextElement();
                if( o instanceof String )
                    continue;
                
                Contact contact=(Contact)o;
                name = contact.name;
                if( TextUtils.equalsIgnoreCase(name,search) )
                    return contact;
                name = contact.getName();
                if( TextUtils.equalsIgnoreCase(name,search))
                    return contact;
            }
        }
        return null;
    }

    /**
     * The group must exist: when getGroup returns null, addName throws NullPointerException. The
     * cursor moves down one row, as when addContact adds to a non-empty list.
     */
    public final void addGroupLabel(String groupName, String label)
    {
        EntryTable grp=getGroup(groupName);
        grp.addName(label);
        modified = true;
        focusIndex++;
    }

    /**
     * Moves the cursor up one unless it is at row 0, then removes the label; the group must exist,
     * as in addGroupLabel.
     */
    public final void removeGroupLabel(String groupName, String label)
    {
        if( focusIndex > 0 )
            focusIndex--;
        EntryTable grp=getGroup(groupName);
        grp.removeName(label);
        modified = true;
    }
}
