/*
 * Links the phone address book to an account, one instance per application slot. Each instance has
 * arrays as long as the slot count but fills only the element for the slot it was built in, and
 * every method reads the element for the current getSlot(). Saved entries are strings, while links
 * are PersonName objects read through the PIM API and matched to entries by their middleName key.
 * Each change rewrites the whole record store through saveEntries. Lookups split the stored
 * strings on the separator and go by label or by key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.rms.RecordStore;

/**
 * Per-slot list linking contacts from the phone's address book, kept in a record store named
 * "LinkToPhone" plus the slot number. Entry 0 holds the owning account's user id. Every later
 * entry is label, key and display name joined by ENTRY_SEPARATOR, and the searches below start at
 * 1 to skip the owner.
 */
public final class PhoneLinkList
{
    private AppController session;
    private String storeName;
    /**
     * Persisted strings in store order: the owner id first, then the joined entries.
     */
    private Vector[] entriesBySlot;
    /**
     * Phone contacts loaded from PIM. Lookups match them to entries by key, not by position.
     */
    private Vector[] linksBySlot;

    /**
     * Set by getEntryValues from isUnique. When it is true, the lookup returned null because the
     * stored display name no longer matches a phone contact.
     */
    public static boolean hasConflict;

    private static final String ENTRY_SEPARATOR = "~#!^$";
    /**
     * Used to step past a separator when cutting an entry into its fields.
     */
    public static final int separatorLength = ENTRY_SEPARATOR.length();
    private static PhoneLinkList[] instances = null;
    private static int slotCount = 0;

    private PhoneLinkList()
    {
        storeName = "LinkToPhone";
        session = AppController.getInstance();

        if( linksBySlot == null )
            linksBySlot = new Vector[slotCount];

        if( entriesBySlot == null )
            entriesBySlot = new Vector[slotCount];

        // Replaces the shared help command every time an instance is built.
        Commands.helpCommand = new ActionCommand(
            session.resources.getString( 224 ),
            1, 7 );

        entriesBySlot[session.getSlot()] = new Vector();
        linksBySlot[session.getSlot()] = new Vector();

        int count = 0;
        RecordStore indexStore = null;

        try
        {
            indexStore = RecordStore.openRecordStore(
                storeName + session.getSlot(), true );

            count = indexStore.getNumRecords();
            // An empty store gets only the owner entry. count stays 0, so the method returns below
            // without loading phone contacts and the link vector stays empty.
            if( count <= 0 )
            {
                String currentUser = session.currentAccount.userId;
                entriesBySlot[session.getSlot()].addElement(
                    currentUser );
                saveEntries();
            }
            else
            {
                String currentUser = session.currentAccount.userId;
                RecordBuffer record = new RecordBuffer();
                record.setData(
                    indexStore.getRecord( 1 ) );
                // the first record holds the account the links belong to
                String user = record.readString();
                // A store written for a different user is reset to the new owner entry alone, and
                // phone links are not loaded.
                if( !currentUser.equals( user ) )
                {
                    // The store is closed first because MIDP cannot delete a record store while it
                    // is open, and saveEntries deletes it.
                    indexStore.closeRecordStore();
                    entriesBySlot[session.getSlot()].removeAllElements();
                    entriesBySlot[session.getSlot()].addElement(
                        currentUser );
                    saveEntries();
                    return;
                }
            }

            indexStore.closeRecordStore();

            if( count < 1 )
                return;

            // loadEntries reopens the store, which was closed above so it can be opened again
            // cleanly.
            entriesBySlot[session.getSlot()] = loadEntries();
            linksBySlot[session.getSlot()] = loadPhoneContacts( true );
        }
        catch( Exception e )
        {
            // Any failure only prints a message, leaving the slot's vectors in whatever state they
            // had reached.
            System.out.println( "err in constructor" );
        }
    }

    /**
     * Only the current slot is dropped, so the next getInstance for that slot rebuilds it from the
     * store.
     */
    public static void clearInstance()
    {
        if( instances == null )
        {
            return;
        }

        int slot = AppController.getInstance().getSlot();
        if( instances[slot] != null )
        {
            instances[slot] = null;
        }
    }

    /**
     * The instance array is sized once, on the first call, from resources.getInt(6, 10), and
     * getSlot() must stay below that size. One instance is built per slot and kept until
     * clearInstance.
     */
    public static PhoneLinkList getInstance()
    {
        int slot = AppController.getInstance().getSlot();

        if( instances == null )
        {
            slotCount = AppController.getInstance(
                ).resources.getInt( 6, 10 );
            instances = new PhoneLinkList[slotCount];
        }

        if( instances[slot] == null )
        {
            instances[slot] = new PhoneLinkList();
        }

        return( instances[slot] );
    }

    /**
     * Compares target against the middle field of each entry after the owner. For
     * "Bob<sep>u17<sep>Bob B", "u17" is the value compared.
     */
    private boolean containsName( String target )
    {
        for( int i = 1;
            i < entriesBySlot[session.getSlot()].size(); i++ )
        {
            String row = "";
            int idx = 0;
            row = (String) entriesBySlot[session.getSlot()].elementAt( i );
            idx = row.indexOf( ENTRY_SEPARATOR ) + ENTRY_SEPARATOR.length();
            row = row.substring( idx );
            idx = row.indexOf( ENTRY_SEPARATOR );
            String name = row.substring( 0, idx );

            if( target.equals( name ) )
                return( true );
        }

        return( false );
    }

    /**
     * Reads the first contact list read-only. A name comes from the given and family name fields,
     * else the nickname, else the formatted name, and contacts with none of these are left out.
     * Each contact's key is its UID when the list supports one, otherwise its display name, and
     * each telephone value is added as a part. On any exception the contacts gathered so far are
     * returned.
     */
    public final Vector loadPhoneContacts( boolean includeLinked )
    {
        Vector result = new Vector();

        try
        {
            PIM pim = PIM.getInstance();
            String[] contactLists = pim.listPIMLists(
                PIM.CONTACT_LIST );
            ContactList contactList = (ContactList)
                pim.openPIMList(
                    PIM.CONTACT_LIST, PIM.READ_ONLY,
                    contactLists[0] );

            Enumeration contacts = contactList.items();
            PIMItem item = null;

            boolean attributesSupported =
                contactList.isSupportedField(
                    Contact.TEL );

            while( contacts.hasMoreElements() )
            {
                String combo = null;
                int attributeCount = 0;
                PersonName person = null;

                item = (Contact) contacts.nextElement();
                if( attributesSupported )
                    attributeCount = item.countValues(
                        Contact.TEL );

                if( contactList.isSupportedField(
                    Contact.NAME ) &&
                    item.countValues( Contact.NAME ) > 0 )
                {
                    String[] parts = item.getStringArray(
                        Contact.NAME, 0 );
                    person = new PersonName();

                    // Each name part has its own try, so a name array too short for that index
                    // only nulls that field.
                    try
                    {
                        person.firstName = parts[Contact.NAME_GIVEN] != null ?
                            parts[Contact.NAME_GIVEN].trim() : null;
                    }
                    catch( Exception e )
                    {
                        person.firstName = null;
                    }

                    try
                    {
                        person.lastName = parts[Contact.NAME_FAMILY] != null ?
                            parts[Contact.NAME_FAMILY].trim() : null;
                    }
                    catch( Exception e )
                    {
                        person.lastName = null;
                    }
                }
                else if( contactList.isSupportedField(
                    Contact.NICKNAME ) &&
                    item.countValues( Contact.NICKNAME ) > 0 )
                {
                    combo = item.getString( Contact.NICKNAME, 0 );

                    if( combo != null )
                    {
                        combo = combo.trim();
                    }

                    person = new PersonName();
                    person.firstName = combo;
                }
                else if( contactList.isSupportedField(
                    Contact.FORMATTED_NAME ) &&
                    item.countValues( Contact.FORMATTED_NAME ) > 0 )
                {
                    combo = item.getString( Contact.FORMATTED_NAME, 0 );

                    if( combo != null )
                    {
                        combo = combo.trim();
                    }

                    person = new PersonName();
                    person.firstName = combo;
                }

                if( person != null )
                {
                    person.middleName =
                        ( contactList.isSupportedField(
                            Contact.UID ) ?
                            item.getString(
                                Contact.UID, 0 ) :
                            person.getDisplayName() );

                    String key = person.middleName;

                    // With includeLinked set, only contacts whose key already appears in a saved
                    // entry are kept.
                    if( includeLinked )
                    {
                        if( !containsName( key ) )
                        {
                            continue;
                        }
                    }

                    for( int i = 0; i < (int) attributeCount; i++ )
                    {
                        item.getAttributes(
                            Contact.TEL, i );

                        person.addPart(
                            item.getString(
                                Contact.TEL, i ) );
                    }
                    result.addElement( person );
                }
            }
            contactList.close();
        }
        catch( Exception e )
        {
        }
        return( result );
    }

    /**
     * Reads record ids 1 through the record count, which relies on saveEntries recreating the
     * store so the ids run from 1 without gaps.
     */
    private Vector loadEntries()
    {
        Vector out = new Vector();
        RecordBuffer slot = new RecordBuffer();
        RecordStore indexStore = null;

        try
        {
            indexStore = RecordStore.openRecordStore(
                storeName + session.getSlot(), true );
            int numRecords = indexStore.getNumRecords();
            if( numRecords <= 0 )
                return( out );

            for( int id = 1; id <= numRecords;
                ++id )
            {
                slot.setData(
                    indexStore.getRecord( id ) );
                out.addElement( slot.readString() );
            }
            indexStore.closeRecordStore();
            indexStore = null;
        }
        catch( Exception e )
        {
            try
            {
                indexStore.closeRecordStore();
                indexStore = null;
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }

        return( out );
    }

    /**
     * Appends to both the entry list and the link list, then rewrites the whole store.
     */
    public final void addEntry( String name, PersonName person )
    {
        // entries are stored as label, key and display name joined by the separator
        String className = person.middleName;
        String displayName = person.getDisplayName();
        String entry = name + ENTRY_SEPARATOR +
            className + ENTRY_SEPARATOR + displayName;
        entriesBySlot[session.getSlot()].addElement( entry );
        linksBySlot[session.getSlot()].addElement( person );

        saveEntries();
    }

    /**
     * Deletes the store and writes each entry as its own record in list order, with the owner
     * entry first. Exceptions are swallowed, so a failure partway leaves only the records written
     * before it.
     */
    public final void saveEntries()
    {
        try
        {
            RecordBuffer record = new RecordBuffer();
            String store = storeName + session.getSlot();
            RecordBuffer.deleteStore( store );
            int count = entriesBySlot[session.getSlot()].size();

            for( int i = 0; i < count; i++ )
            {
                record.resetOutput();
                record.writeString( (String)
                    entriesBySlot[session.getSlot()].elementAt( i ) );
                RecordBuffer.saveRecord( store, -1,
                    record.toByteArray(), record.size() );
            }
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Matches the key field, the second field, not a number stored elsewhere. Entries without a
     * separator, such as the owner, are skipped.
     */
    public final boolean containsNumber( String target )
    {
        int count = entriesBySlot[session.getSlot()].size();

        for( int i = 1; i < count; i++ )
        {
            int index = 0;
            String entry = "";
            index = (entry = (String) entriesBySlot[session.getSlot()].
                elementAt( i )).indexOf( ENTRY_SEPARATOR );

            if( index != -1 )
            {
                index = (entry = entry.substring(
                    index + separatorLength )
                    ).indexOf( ENTRY_SEPARATOR );

                String name = (String) entry.substring( 0,
                    index );
                if( name.equals( target ) )
                {
                    return( true );
                }
            }
        }
        return( false );
    }

    /**
     * Returns the label of the first entry whose key equals address, or " " when none matches.
     */
    public final String getLabelFor( String address )
    {
        int count = entriesBySlot[session.getSlot()].size();
        String result = " ";

        for( int i = 1; i < count; i++ )
        {
            int index = 0;
            String entry = "";
            index = (entry = (String) entriesBySlot[session.getSlot()].
                elementAt( i )).indexOf( ENTRY_SEPARATOR );

            if( index != -1 )
            {
                result = (String) entry.substring( 0, index );

                index = (entry = entry.substring(
                    index + separatorLength )
                    ).indexOf( ENTRY_SEPARATOR );

                String name = (String) entry.substring( 0,
                    index );
                if( name.equals( address ) )
                {
                    return( result );
                }
            }
        }

        return( " " );
    }

    /**
     * Despite its name, the result is true when no link has this key, or when the first link with
     * the key shows a different display name. For key "u17" with stored name "Bob B" and link name
     * "Bob B", it returns false.
     */
    private boolean isUnique( String displayName, String className )
    {
        int count = linksBySlot[session.getSlot()].size();
        PersonName person = null;
        String match = null;

        for( int i = 0; i < count; i++ )
        {
            person = (PersonName)
                linksBySlot[session.getSlot()].elementAt( i );
            match = person.middleName;

            if( match.equals( className ) )
            {
                return( !displayName.equals(
                    person.getDisplayName() ) );
            }

            person = null;
            match = null;
        }

        return( true );
    }

    /**
     * Removes only the first entry with this key and saves the rest.
     */
    public final void removeEntry( String target )
    {
        int count = entriesBySlot[session.getSlot()].size();

        for( int i = 1; i < count; i++ )
        {
            int index = 0;
            String entry = "";
            index = (entry = (String) entriesBySlot[session.getSlot()].
                elementAt( i )).indexOf( ENTRY_SEPARATOR );

            if( index != -1 )
            {
                index = (entry = entry.substring(
                    index + separatorLength )
                    ).indexOf( ENTRY_SEPARATOR );

                String name = (String) entry.substring( 0,
                    index );
                if( name.equals( target ) )
                {
                    // Returning right after the removal keeps the cached count from running past
                    // the shortened list.
                    entriesBySlot[session.getSlot()].removeElementAt( i );
                    saveEntries();
                    return;
                }
            }
        }
    }

    /**
     * Like removeEntry but matches the label instead.
     */
    public final void removeByLabel( String target )
    {
        int count = entriesBySlot[session.getSlot()].size();

        for( int i = 1; i < count; i++ )
        {
            int index = 0;
            String entry = "";
            String name = "";
            index = (entry = (String) entriesBySlot[session.getSlot()].
                elementAt( i )).indexOf( ENTRY_SEPARATOR );

            if( index != -1 )
            {
                name = (String) entry.substring( 0, index );

                if( name.equals( target ) )
                {
                    entriesBySlot[session.getSlot()].removeElementAt( i );
                    saveEntries();
                    return;
                }
            }
        }
    }

    /**
     * Finds an entry by label and returns the parts of the first link sharing its key. The search
     * stops with null at the first entry that has no separator. A missing label returns null and
     * leaves hasConflict unchanged.
     */
    public final Vector getEntryValues( String name )
    {
        Vector parts = null;
        int count = entriesBySlot[session.getSlot()].size();
        String entry = "";

        for( int i = 1; i < count; i++ )
        {
            int index = 0;
            index = ( entry = entriesBySlot[session.getSlot()].
                elementAt( i ).toString() ).indexOf( ENTRY_SEPARATOR );

            if( index == -1 )
            {
                return( null );
            }

            String label = entry.substring( 0, index );
            entry = entry.substring( index + separatorLength );

            if( name.equals( (String) label ) )
            {
                index = entry.indexOf( ENTRY_SEPARATOR );
                String displayName = entry.substring(
                    index + separatorLength );
                String className = entry.substring( 0, index );
                hasConflict = isUnique( displayName, className );
                if( hasConflict )
                {
                    return( null );
                }

                for( int sn = 0; sn <
                    linksBySlot[session.getSlot()].size(); sn++ )
                {
                    PersonName person = (PersonName)
                        linksBySlot[session.getSlot()].elementAt( sn );
                    String match = person.middleName;

                    if( match.equals( className ) )
                    {
                        parts = person.parts;
                        return( parts );
                    }
                }
            }
        }

        return( parts );
    }

    /**
     * Starts at index 0, but the owner entry has no separator and so is skipped. It returns
     * everything after the second separator, which is the display name, or "" when no label
     * matches.
     */
    public final String getValueFor( String name )
    {
        int count = entriesBySlot[session.getSlot()].size();
        String entry = "";
        String label = "";
        String value = "";

        for( int i = 0; i < count; i++ )
        {
            int index = 0;
            index = ( entry = entriesBySlot[session.getSlot()].
                elementAt( i ).toString() ).indexOf( ENTRY_SEPARATOR );

            if( index != -1 )
            {
                label = entry.substring( 0, index );

                if( name.equals( (String) label ) )
                {
                    entry = entry.substring( index + separatorLength );
                    index = entry.indexOf( ENTRY_SEPARATOR );
                    value = entry.substring( index + separatorLength );
                    return( value );
                }
            }
        }

        return( "" );
    }
}
