/*
 * Keeps one account's open conversations in a Hashtable keyed by the lowercased speaker name,
 * mirrors each conversation into a ContactListManager, and stores them all in a record store named
 * after the account protocol plus "conversations". Incoming lines enter through receiveMessage,
 * which creates conversations on demand, caps the table at ten through evictOldest, and then
 * decides on sound and vibration. The public flags and the active chat are shared with callers.
 * Every mutation sets dirty, and only a successful saveConversations or a loadConversations clears
 * it. changed is cleared only by markSaved. Saving writes, per chat, the owner id, an msn domain,
 * the id, label, timestamps, the marked byte and speaker/text pairs, and loading reads them back
 * in that order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ChatRegistry
{
    /**
     * Supplies the protocol that names the record store and the userId written as each record's
     * owner.
     */
    private Account account;
    /**
     * Keys are lowercased speaker names. renameChat looks up its target without lowercasing it, so
     * callers must pass the stored key.
     */
    private Hashtable conversations;

    private ContactListManager contacts;
    private SoundPlayer notifier;
    private AppController session;

    /**
     * Set when conversations are added, removed or cleared; only markSaved resets it.
     */
    public boolean changed;
    /**
     * Gates saveConversations. It is set by most mutations and cleared only by loadConversations
     * or a save that fully succeeds.
     */
    public boolean dirty;
    public boolean unread;
    /**
     * The chat that sendOpen writes to; removeConversation moves it to a neighbouring chat.
     */
    public Chat active;

    public ChatRegistry( ContactListManager contacts, Account account )
    {
        this.changed = false;
        this.dirty = false;
        this.unread = false;
        // Initial capacity only; the table holds at most ten chats because addConversation evicts
        // before inserting.
        this.conversations = new Hashtable( 5 );
        this.contacts = contacts;
        this.notifier = SoundPlayer.getInstance();
        this.account = account;
        this.session = AppController.getInstance();
    }

    public final Chat findChat( String key )
    {
        // Lowercases the key before the lookup, so a null key throws and an unknown key returns
        // null.
        return (Chat) conversations.get( key.toLowerCase() );
    }

    /**
     * Picks a neighbour before removing: the key that follows id in the keys() enumeration, or the
     * one before it when id comes last. For keys a, b, c, removing b selects c and removing c
     * selects b. Removing the only chat, or an id that is not present, leaves active unchanged and
     * returns false, but the contact is still removed and both flags are still set.
     */
    public final boolean removeConversation( String id )
    {
        boolean success = false;
        String nextId = null;
        String last = null;
        Enumeration ids = keys();
        while( ids.hasMoreElements() )
        {
            String key = (String) ids.nextElement();
            if( TextUtils.equalsIgnoreCase( key, id ) )
            {
                if( ids.hasMoreElements() )
                {
                    nextId = (String) ids.nextElement();
                }
                else
                {
                    // last is null when id is the first and only key, which leaves nextId null.
                    nextId = last;
                }
            }
            last = key;
        }

        if( nextId != null )
        {
            active = (Chat) conversations.get(
                nextId.toLowerCase() );
            success = true;
        }
        // The removal comes after the walk, so the enumeration never sees the table shrink.
        conversations.remove( id.toLowerCase() );
        contacts.removeContact( id );

        account.getContacts( true );
        dirty = true;
        changed = true;

        return( success );
    }

    /**
     * Because dirty is set, the next save deletes the store and writes no records, which persists
     * the empty state.
     */
    public final void clearAll()
    {
        active = null;
        conversations.clear();
        contacts.clearContacts();
        changed = true;
        dirty = true;
        unread = false;
    }

    public final void sendOpen( String tag )
    {
        sendTag( tag, false );
    }

    /**
     * self chooses the "/" marker, otherwise "<" is used. dirty is set even when no chat is active
     * and nothing was added.
     */
    private void sendTag( String tag, boolean self )
    {
        if( active != null )
        {
            if( self )
            {
                active.addMessage( tag, "/", account );
            }
            else
                active.addMessage( tag, "<", account );
            // An outgoing line clears the chat's unread mark but leaves the registry's unread flag
            // alone.
            active.marked = false;
        }
        dirty = true;
    }

    /**
     * Selects every account tab whose itemId equals the account's rowCount, refreshing the
     * display once per match.
     */
    private void markRead()
    {
        int row = account.rowCount;
        for( int i = 0; i < AppController.tabs.itemCount; i++ )
        {
            ListEntry le = AppController.tabs.getItem( i );
            if( le.itemId == row )
            {
                le.selected = true;
                SplashScreen.refresh();
            }
        }
    }

    /**
     * Records an incoming line under the ">" marker and decides on sound and vibration. An unknown
     * speaker gets a new conversation, which may evict the oldest when ten are open. unread sets
     * both the chat's marked flag and the registry's unread flag.
     */
    public final void receiveMessage( String speaker, String text, boolean unread )
    {
        Chat chat = (Chat) conversations.get( speaker.toLowerCase() );
        if( chat == null )
        {
            // May evict the chat with the oldest lastUpdate when ten are already open.
            chat = createConversation( speaker );
        }

        // The screen switch happens only when this registry's account is the one in front.
        if( session.currentAccount == account )
        {
            session.showChat( speaker );
        }

        // Relies on the contact that addConversation registered; the result is dereferenced with
        // no null check.
        Contact contact = contacts.findConversationContact( speaker );
        contact.stamp = System.currentTimeMillis();
        chat.marked = unread;
        this.unread = unread;
        markRead();
        // lastSeen is separate from lastUpdate, which is the field evictOldest ranks by.
        chat.lastSeen = System.currentTimeMillis();
        if( session.chatItem != null )
        {
            session.chatItem.refreshChat( chat );
        }

        chat.addMessage( text, ">", account );

        // Snapshot of the selection used by both the sound check and the vibration check below.
        Chat selectedChat = active;

        if( AppController.notifyEnabled )
        {
            boolean play = false;
            // Sound plays only once the previous sound has finished, and then only if no chat is
            // selected, a different chat is selected, or this chat is selected while the current
            // screen differs from previousDisplayable.
            if( notifier.finished )
                if( selectedChat == null )
                    play = true;
                else if( selectedChat.equals( chat ) )
                {
                    if( selectedChat.equals( chat ) &&
                        session.screens.current !=
                        session.previousDisplayable )
                    {
                        play = true;
                    }
                }
                else
                    play = true;

            if( play )
            {
                // The sound resource is cached per protocol under "/imrcv" plus the protocol
                // string.
                ImageAsset msgrcv = (ImageAsset)
                    AppController.getResources().getCached(
                        "/imrcv" + account.protocol );
                notifier.play( msgrcv, account );
            }
        }

        if( AppController.vibrateEnabled )
        {
            // The visible id comes from BaseScreen.ownerId when the current screen is a
            // BaseScreen, otherwise from screenIdOf.
            int visibleId = 0;
            if( session.screens.current instanceof BaseScreen )
            {
                BaseScreen c = (BaseScreen)
                    session.screens.current;
                visibleId = c.ownerId;
            }
            else
                visibleId = session.screenIdOf(
                    session.screens.current );

            // Vibration for 1500 ms is skipped only when this chat is selected and the visible id
            // is 1021. Any other combination vibrates.
            if( selectedChat == null ||
                !selectedChat.equals( chat ) ||
                visibleId != 1021 )
            {
                session.screens.display.vibrate( 1500 );
            }
        }

        if( session.chatItem != null )
        {
            session.chatItem.updateCommands();
            session.chatItem.refresh();
        }
        session.onChatUpdated( account );
        dirty = true;
    }

    /**
     * Scans each chat's marked flag and returns on the first hit. An empty or null table gives
     * false.
     */
    public final boolean hasUnread()
    {
        Enumeration items = null;
        if( conversations != null )
        {
            if( conversations.size() > 0 )
            {
                items = conversations.elements();
                while( items.hasMoreElements() )
                {
                    Chat chat = (Chat) items.nextElement();
                    if( chat.marked )
                        return( true );
                }
            }
        }
        return( false );
    }

    public final boolean hasConversations()
    {
        if( conversations != null &&
            conversations.size() > 0 )
        {
            return( true );
        }
        return( false );
    }

    /**
     * Lookup is case-insensitive through the lowercased key. A missing chat is created, and the
     * result always becomes the active chat.
     */
    public final Chat openConversation( String name )
	{
		Chat c = (Chat) conversations.get( name.toLowerCase() );
		if( c == null )
		{
			c = createConversation( name );
		}
        active = c;
        return( c );
	}

    /**
     * Finds the smallest lastUpdate; on ties the chat seen first in enumeration order wins. With
     * values 30, 10, 10, the first chat holding 10 is evicted. The active reference is not
     * touched.
     */
    private void evictOldest()
    {
        long oldest = 0L;
        Chat chat = null;

        Enumeration chats = conversations.elements();
        while( chats.hasMoreElements() )
        {
            Chat c = (Chat) chats.nextElement();
            if( chat == null )
            {
                oldest = c.lastUpdate;
                chat = c;
            }
            else if( c.lastUpdate < oldest )
            {
                oldest = c.lastUpdate;
                chat = c;
            }
        }

        if( chat != null )
        {
            // Removes by the chat's current speaker, lowercased, which matches the key only while
            // the two agree.
            conversations.remove( chat.speaker.toLowerCase() );
            contacts.removeContact( chat.speaker );
            dirty = true;
        }
    }

    /**
     * Does nothing unless the chat is marked. The registry's unread flag is cleared outright,
     * while onChatCleared fires only when no other chat is still marked.
     */
    public final void clearPending( Chat chat )
    {
        if( chat.marked == true )
        {
            chat.marked = false;
            unread = false;
            if( !hasUnread() )
            {
                session.onChatCleared( account );
            }
            dirty = true;
        }
    }

    public final void renameChat( String target, String update, String groupName )
    {
        Chat conversation = (Chat) conversations.get( target );

        if( conversation != null )
        {
            // The entry is re-keyed under the lowercased new name, and its contact is replaced by
            // one under groupName with stamp 0.
            conversations.remove( target );

            conversation.setSpeaker( update );
            conversations.put( update.toLowerCase(), conversation );

            contacts.removeContact( target );
            contacts.addContact( update, groupName, 0L );
        }
    }

    private Chat createConversation( String name )
    {
        return addConversation( name, null );
    }

    private Chat addConversation( String name, String fullName )
    {
        Chat c = new Chat( name );
        // Eviction runs before the put, so adding an eleventh chat to ten leaves ten.
        if( conversations.size() >= 10 )
            evictOldest();
        conversations.put( name.toLowerCase(), c );

        contacts.addContact( name, fullName, 0L );

        String label = null;
        // The displayed label prefers a name found in the contact list and falls back to the raw
        // name.
        Contact search = contacts.findContactByAnyName( name );
        if( search != null )
            label = search.getName();
        else
            label = name;
        c.displayedSpeaker = label;

        dirty = true;
        changed = true;
        return( c );
    }

    /**
     * True only with two or more conversations.
     */
    public final boolean hasMultiple()
    {
        int count = conversations.size();
        if( count > 1 )
        {
            return( true );
        }
        return( false );
    }

    /**
     * Returns the table's live key enumeration; removeConversation finishes walking it before
     * removing anything.
     */
    public final Enumeration keys()
    {
        return( conversations.keys() );
    }

    public final void markSaved()
    {
        changed = false;
    }

    /**
     * A missing store makes openRecordStore with false throw. The exception is swallowed, so
     * nothing loads and the method still returns true. Records are read in the same field order
     * that saveConversations writes them.
     */
    public final boolean loadConversations( String username )
    {
        RecordStore conversationIndex = null;

        try
        {
            String convId = null;
            long stamp = 0L;
            long contactStamp = 0L;

            String idxId = account.protocol + "conversations";
            String serviceName = account.protocol;
            conversationIndex = RecordStore.openRecordStore(
                idxId, false );

            if( conversationIndex.getNumRecords() > 0 )
            {
                RecordEnumeration records = conversationIndex.enumerateRecords( null, null, false );
                RecordBuffer record = new RecordBuffer();

                while( records.hasNextElement() )
                {
                    record.setData( records.nextRecord() );

                    String ownerValue = record.readString();
                    String ownerCheck = username;
                    String accountValue = ownerValue;

                    if( account.hasProtocol( "msn" ) )
                    {
                        ownerCheck = AppController.normalizeAddress( username );
                        accountValue = AppController.normalizeAddress( ownerValue );
                    }

                    // A record owned by another user ends the whole load, not just that record.
                    if( !ownerCheck.equals( accountValue ) )
                    {
                        break;
                    }

                    if( account.hasProtocol( "msn" ) )
                    {
                        String storedDomain = record.readString();
                        int at = username.indexOf( '@' );
                        if( at == -1 ||
                            !storedDomain.equals(
                                username.substring(at) ) )
                        {
                            break;
                        }
                    }

                    convId = record.readString();
                    String label = record.readString();
                    stamp = record.readLong();
                    contactStamp = record.readLong();
                    boolean marked = record.readByte() == 1;

                    String speaker = record.readString();
                    String line = record.readString();

                    // A record with no first line is skipped without creating a chat.
                    if( line == null )
                        continue;

                    // Goes through addConversation, so more than ten stored records evict older
                    // ones during the load.
                    Chat chat = addConversation(convId, label);
                    chat.marked = marked;

                    // Lines come in speaker/text pairs, and the loop ends when readString returns
                    // a null text.
                    for( ; line != null;
                        line = record.readString() )
                    {
                        chat.addMessage( line, speaker,
                            serviceName );
                        speaker = record.readString();
                    }

                    // lastUpdate and the contact stamp are restored from the record after the
                    // messages have been added.
                    chat.lastUpdate = stamp;
                    chat.scrollToBottom();

                    Contact contact = contacts.findConversationContact(
                        chat.speaker );
                    contact.stamp = contactStamp;
                }

                conversationIndex.closeRecordStore();
                conversationIndex = null;
            }
        }
        catch( Exception e )
        {
        }

        // Closes the store when an exception skipped the close above.
        try
        {
            if( conversationIndex != null )
            {
                conversationIndex.closeRecordStore();
            }
        }
        catch( Exception ex )
        {
        }

        // Cleared after the addConversation calls that set it, so freshly loaded data is not
        // immediately rewritten.
        dirty = false;
        return( true );
    }

    /**
     * Rewrites the whole store from memory. Returns true without writing when nothing is dirty.
     * Also writes nothing when a.notify is false and a.state is below 9, and dirty stays set
     * in that case. The store name and owner field come from this registry's account, not from a.
     * Returns false when a record or the final close fails; dirty then stays set.
     */
    public final boolean saveConversations( Account a )
    {
        if( !dirty )
        {
            return( true );
        }

        if( a.notify ||
            a.state >= 9 )
        {
            RecordStore conversationIndex = null;
            String idxId = account.protocol + "conversations";
            try
            {
                // The old store is deleted so the rewrite starts from empty; a missing store is
                // ignored.
                RecordStore.deleteRecordStore( idxId );
            }
            catch( Exception e )
            {
            }

            boolean saved = true;
            try
            {
                conversationIndex = RecordStore.openRecordStore(
                    idxId, true );

                Chat chat = null;
                RecordBuffer record = new RecordBuffer();

                // addRecord sits in the loop's update clause, so each chat's record is stored
                // after its body has filled the buffer.
                for( Enumeration chats = conversations.elements();
                    chats.hasMoreElements();
                    conversationIndex.addRecord(record.toByteArray(),
                        0, record.size() ) )
                {
                    chat = (Chat) chats.nextElement();
                    record.resetOutput();
                    String userId = account.userId;
                    String domain = null;
                    record.writeString( userId );

                    // Only msn records carry the domain field, which matches the extra read in
                    // loadConversations.
                    if( account.protocol.equals("msn") )
                    {
                        int at = userId.indexOf( '@' );
                        if( at != -1 )
                        {
                            domain = userId.substring(at);
                        }
                        record.writeString( domain );
                    }

                    record.writeString( chat.speaker );
                    String label = contacts.getDisplayName(
                        chat.speaker );
                    record.writeString(label);

                    record.writeLong( chat.lastUpdate );
                    Contact contact = contacts.findConversationContact(
                        chat.speaker );
                    record.writeLong( contact.stamp );
                    record.writeByte( chat.marked ? (byte) 1 : (byte) 0);

                    String s = null;
                    Vector lines = chat.lines;
                    String speaker = null;
                    int count = 0;
                    int i = 0;
                    int t = 0;

                    // Packs consecutive message lines into blocks, and each block is written as
                    // its first line's speaker followed by the joined text. Because a break leaves
                    // i unchanged, the next block starts on the line that ended the previous one.
                    // For weights 5 (">"), 5 (" ") and 7 ("<"), the first two lines form one block
                    // and the third starts another.
                    for( i = 0, count = lines.size();
                        i < count; )
                    {
                        MessageLine line =
                            (MessageLine) lines.elementAt( i );
                        int time = line.weight;
                        speaker = line.name;
                        s = "";

                        do
                        {
                            if( i >= count )
                                break;

                            line = (MessageLine) lines.elementAt( i );
                            t = line.weight;

                            String who = line.name;
                            int flags = line.kind;
                            // A null name becomes " " so the compareTo calls below cannot throw.
                            if( who == null )
                                who = " ";

                            // a later "<" or ">" marker starts the next block
                            if( time < t &&
                                ( who.compareTo("<") == 0 ||
                                  who.compareTo(">") == 0 )
                                )
                            {
                                break;
                            }

                            // Kinds 2 and 32 are joined with no space. Other kinds that use no
                            // bits outside 0x1c are also joined with no space when isSameParagraph
                            // links them to the next line. Every other line gets a trailing space,
                            // and the trim below drops the last one.
                            if( flags == 2 || flags == 32 )
                                s = s + line.label;
                            else if( i + 1 < count &&
                                ( flags & 0x1c ) == flags &&
                                chat.isSameParagraph( i, i + 1 )
                                )
                            {
                                s = s + line.label;
                            }
                            else
                                s += line.label + " ";
                        }
                        while( ++i < count );

                        s = s.trim();
                        record.writeString( speaker );
                        record.writeString( s );
                    }
                }

                conversationIndex.closeRecordStore();
                conversationIndex = null;
            }
            catch( Exception ex )
            {
                saved = false;
            }

            // A failed close returns false before dirty is cleared, so the next call tries the
            // whole rewrite again.
            try
            {
                if( conversationIndex != null )
                    conversationIndex.closeRecordStore();
            }
            catch( Exception e )
            {
                return( false );
            }

            if( !saved )
                return( false );
            dirty = false;
        }

        return( true );
    }
}
