/*
 * Runs a background loop that takes finished transactions from a TransactionManager, checks each
 * status code in handleError and, when that allows it, dispatches the reply by command code in
 * handleResponse to update account state, contact lists, chat rosters and on-screen messages.
 * Outgoing work goes through createRequest and submitAndWait, which retries enqueueing every 250
 * ms until the queue accepts it. Many reply handlers therefore send the next command of a login or
 * list-loading sequence themselves, decrementing the account's pendingCount for the reply and
 * incrementing it for the follow-up. Authorization requests are parked in pendingRequests and
 * shown one at a time by the loop, and refreshContact re-sends contact fetches for the current
 * account on per-tier timers.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class RequestProcessor implements Runnable {

    /**
     * Recomputed on every pass from queue.pendingFlag and AppController.suspended; while it is
     * true the loop takes no transaction and only does its housekeeping steps.
     */
    public boolean connected;
    /**
     * When set during a pass, the loop sleeps 250 ms at the end of that pass and then clears it.
     */
    private boolean idle;

    private TransactionManager queue;

    private AppController session;

    private StatusBar messageStore;
    /**
     * Raised by one per contact in each 1053 reply; applyBuddyList only raises account.pendingAdds
     * while pendingAdds is at most this value.
     */
    private int sentCount = 0;

    public MessageBox notifier;
    /**
     * Reconnect flag seen by the previous refreshContact call; on the same account, a change from
     * true to false makes the next call measure its deadline from lastActivity.
     */
    private boolean lastForced = false;

    /**
     * Account handled by the previous refreshContact call; a different account takes the
     * first-visit branch there.
     */
    private Account lastContact = null;

    /**
     * Indexed by account.pollTier, giving the delay in ms added to the current time for
     * nextCheckTime; for example tier 1 schedules the next check 60000 ms after now. Index 0
     * (90000 ms) also serves as the inactivity window in refreshContact.
     */
    public static int[] timeouts = {90000, 60000, 6000000};
    /**
     * Also indexed by pollTier: when no key press is recorded for longer than this, refreshContact
     * resets the account timers. Tier 0 allows 180000 ms, so a key last pressed 200 s ago triggers
     * the reset.
     */
    private long[] idleLimits = {180000L, 600000L, 660000L};

    /**
     * Queue of ChatSession replies for 1049 and for 2570 with requestType 90; entries leave
     * through showSenderAlert, handleAuthRequest, removePending or cancelPendingFor.
     */
    private Vector pendingRequests;

    /**
     * Key-press time read by the previous refreshContact call; a different value means a key was
     * pressed since then.
     */
    public long lastTick = 0L;

    public RequestProcessor(AppController session, TransactionManager queue) {
        this.connected = false;
        this.idle = false;
        this.session = session;
        this.queue = queue;
        this.messageStore = StatusBar.getInstance();
        notifier = MessageBox.getInstance();
        pendingRequests = new Vector();
    }

    /**
     * One pass per iteration: take at most one transaction, check and process it, then do timed
     * refreshes, retries, pending-request display, the idle sleep and idle persistence. Any
     * exception ends only the current pass, so the loop keeps running until GameManager.loaded or
     * AppController.exiting is set.
     */
    public final void run() {

        while (!GameManager.loaded && !AppController.exiting) {

            try {
                ChatSession request = null;

                // While connected, request stays null, so no transaction is taken and the pass
                // sleeps.
                this.connected = queue.pendingFlag && !AppController.suspended;

                if (!this.connected) {
                    request = queue.nextReady();
                }
                else {
                    this.idle = true;
                }

                if (request == null)
                    this.idle = true;
                else {

                    Account account = request.account;

                    // handleError returns true for success codes and for some errors whose reply
                    // must still be processed; processing is skipped only when the account is in
                    // state 1 and no initial sync is pending.
                    if (handleError(request)) {

                        byte accountState = account.state;

                        if (accountState != 1 || session.needsInitialSync) {
                            handleResponse(request);
                        }
                        // After a reply with a nonzero retry count has been processed, the account
                        // is flushed.
                        if (request.retryCount >= 1) {
                            AppController.getInstance().flushAccount(request.account);
                        }
                    }
                    else
                        switch (request.commandType) {
                        // On failure, commands 33, 1557 and 1559 leave pendingCount alone; every
                        // other command takes its count back, clamped at 0.
                        case 33:
                        case 1557:
                        case 1559:
                            break;
                        default:
                            account.pendingCount--;
                            if (account.pendingCount < 0) {
                                account.pendingCount = 0;
                            }
                            break;
                        }

                    // Runs whether or not the 1042 fetch succeeded: an account at state 4 or
                    // higher is flushed and registered once with the queue monitor.
                    if (request.commandType == 1042 && account.state >= 4) {
                        AppController.getInstance().flushAccount(account);

                        enqueueContact(account);
                    }
                }

                // The current account gets its timer-driven contact refresh on every pass once its
                // state is 9 or higher.
                if (session.currentAccount!=null && session.currentAccount.state >= 9)
                    refreshContact(session.currentAccount, session.reconnecting);

                // countAccounts is re-read on each iteration; an account in state 2 with a nonzero
                // retry count is refreshed only when the queue holds no active transaction for it.
                for (int i=0; i<session.countAccounts(); i++){
                    Account account =session.getAccount(i);
                    if (account.state==2 && account.retryCount!=0 && !queue.hasActive(account)){
                        session.refreshAccount(account);
                    }
                }

                // The flag is cleared before the screen check, so a pass that skips the alert does
                // not show it later on its own; the request waits until needsRefresh is set again.
                if (!pendingRequests.isEmpty() && session.needsRefresh){
                    session.needsRefresh = false;

                    // the return screen is still showing: start the next pass right away
                    if (session.returnScreen!=null && session.screens.current==session.returnScreen)
                        continue;

                    // Only the first queued request is shown; it stays in pendingRequests until a
                    // handler removes it.
                    showSenderAlert((ChatSession)pendingRequests.firstElement());
                }

                if (idle) {
                    Thread.sleep(250L);
                    idle = false;
                }

                // When no key press has been seen within session.idleTimeout, the session is
                // persisted and the press time is reset, so this happens at most once per idle
                // period.
                long tick = TextUtils.getLastPressTime();
                if (System.currentTimeMillis() - tick > session.idleTimeout) {
                    session.persist();
                    TextUtils.markPressTime();
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Decides whether to re-fetch the chat roster names (loadNamesFor) and/or the full group list
     * (loadContactList) for the account, based on nextCheckTime, lastActivity, the reconnect flag
     * and whether the same account was seen last time. The early returns skip the final
     * bookkeeping, so lastTick and lastForced keep their earlier values.
     */
    private void refreshContact(Account account, boolean reconnect){
        long tick = TextUtils.getLastPressTime();
        try{
            boolean doNames = false;
            boolean useCache = false;

            // An account that needs no check only becomes lastContact.
            if (!account.needsCheck()){
                lastContact = account;
                return;
            }

            long targetTime = account.nextCheckTime;
            long currentTime = System.currentTimeMillis();

            // A nextCheckTime of 0 means nothing is scheduled yet: the first check is set one tier
            // timeout ahead, e.g. tier 0 at now = 1000000 gives 1090000, and nothing is fetched.
            if (targetTime==0L){
                account.nextCheckTime = currentTime+ timeouts[account.pollTier];
                return;
            }

            if (lastContact!=account){
                // First visit to this account: both fetches run when the deadline has passed or
                // there has been no activity for 90000 ms.
                if (targetTime<currentTime || (account.lastActivity+timeouts[0] < currentTime)){
                    doNames = true;
                    useCache = true;
                }
                account.markChecked();

            } else if (!reconnect){

                // Reached only when reconnect was true last time: the deadline becomes
                // lastActivity plus 90000 ms instead of the scheduled time, and only the group
                // list is reloaded once it passes.
                if (lastForced != reconnect){
                    targetTime = account.lastActivity +timeouts[0] ;
                }

                if (targetTime < currentTime){
                    useCache = true;
                }
            } else {

                // Same account while reconnecting: names are fetched when the deadline has passed,
                // and groups after 300000 ms (5 minutes) without activity.
                if (targetTime< currentTime)
                    doNames = true;

                if (account.lastActivity +300000L< currentTime  )
                    useCache = true;
            }

            if (doNames)
                loadNamesFor(account, true);

            if (useCache){
                loadContactList(account, true);
                // lastActivity tracks the last full group reload, which the inactivity checks
                // above compare against.
                account.lastActivity = currentTime;
            }

            // With no key press for longer than the tier's idle limit, the account timers are
            // reset and the next check is moved one timeout ahead.
            if (tick+ idleLimits[account.pollTier] < currentTime){
                account.resetTimers();
                account.nextCheckTime = currentTime + timeouts[account.pollTier];
            }

            // A key press since the previous call on a tier other than 0 also marks the account
            // checked and pushes the next check out.
            if (lastTick!= tick && account!=null && account.pollTier!=0){
                account.markChecked();
                account.nextCheckTime = currentTime + timeouts[account.pollTier];
            }

            // Any fetch in this call pushes the next check one full tier timeout past now.
            if (useCache || doNames){
                account.nextCheckTime = currentTime + timeouts[account.pollTier];
            }

        }catch (Exception e) {
        }

        // Recorded for the next call; the early returns above skip these three lines.
        lastTick = tick;
        lastForced = reconnect;
        lastContact = account;
    }

    /**
     * Called for a 1042 reply whose domain is set, with domain as the new name and userId as the
     * old one. The contact is looked up before the rename so its display name can still be found;
     * that name is passed to the roster rename and, if it differs from the new name ignoring case,
     * copied onto every entry under the new name.
     */
    private static void updateBuddyName(Account account, String newUserName, String oldUserName){
        ContactListManager contactList = account.getContacts(false);

        Contact reIndex = contactList.findContactByAnyName(oldUserName);
        contactList.renameContactAcrossGroups(oldUserName, newUserName);

        String key = null;
        if (reIndex!=null)
            key = reIndex.displayName;

        ChatRegistry roster =account.getChatRoster();
        roster.renameChat(oldUserName, newUserName, key);

        if (key!=null)
            if (!TextUtils.equalsIgnoreCase(newUserName, key)){
                contactList.updateContactNameInAll(newUserName, key);
            }
    }

    /**
     * Applies each contact of a 1042 reply to the account's list. An entry naming the account's
     * own user supplies its away message. The first iteration during an initial sync also loads
     * all groups and requests the user's own entry, then clears needsInitialSync so this happens
     * only once. A null element skips the update but still triggers that sync and sets uiDirty.
     */
    private void applyBuddyList(ChatSession transaction, Vector chatList){

        Account account = transaction.account;
        int size = chatList.size();
        for (int i=0; i<size; i++) {
            Contact contact = (Contact)chatList.elementAt(i);

            if (contact!=null ){
                if (account.userId.equals(contact.name) && contact.displayName!=null){
                    account.awayMessage = contact.displayName;
                    AppController.notifyAccountChanged(account);
                }
            }

            if (session.needsInitialSync) {
                loadContacts(account);

                ChatSession request = createRequest(1042, account);
                request.setContacts(null, account.userId);
                submitAndWait(request);

                session.needsInitialSync = false;
            }

            session.uiDirty = true;
            ContactListManager contactList = account.getContacts(false);
            boolean isMsn = account.hasProtocol("msn");

            if (contact!=null){

                contactList.updateContact(contact.name, contact.flags, contact.order, isMsn, contact.label, contact.displayName, contact.names, contact.address);
                if (account.pendingAdds<=sentCount)
                    account.pendingAdds ++;

                // An open chat on the root form is redrawn when its speaker is the contact just
                // updated.
                ChatItem chatItem = session.chatItem;
                Form chatScreen = session.rootForm;

                if (chatItem!=null && account==chatItem.account && chatScreen!=null)
                    if (session.screens.current ==chatScreen ){
                        Chat chat =chatItem.chat;
                        if(chat!=null  && chat.speaker.equals(contact.name)){
                            refreshChatWindow();
                        }
                    }
            }
        }
    }

    /**
     * The queued flag makes startMonitor run at most once per account.
     */
    private void enqueueContact(Account account){

        if (!account.queued){
            queue.startMonitor(account);
            account.queued = true;
        }
    }

    /**
     * The decrement and increment leave pendingCount unchanged overall; account type 13 goes
     * through 1826, whose reply then sends 1040 (see handleResponse).
     */
    private void sendRefresh(Account account){
        account.pendingCount--;
        if (account.accountType == 13)
            dispatchCommand(1826, account);
        else
            dispatchCommand(1040, account);
        account.pendingCount++;
    }

    // process replies from server
    private void handleResponse(ChatSession incomingMessage){

        // A null reply only marks the loop idle.
        if (incomingMessage == null){
            this.idle = true;
            return;
        }

        boolean processed = true;

        Account account = incomingMessage.account;

        try{
            // The login chain runs through these cases: sendCredentials sends 285; its reply sends
            // 268 (or, for type 13, 1826), 268 leads to 302, 302 to 1040 or 1826, and 1826 to
            // 1040. The 1040 reply stores the group names and moves the account to state 4, or to
            // state 9 when there are none. Any exception in a case is swallowed, ending that
            // reply's handling.
            switch (incomingMessage.commandType) {

            // pendingCount is unchanged overall: the reply's count is replaced by the one for 302.
            case 268:
                account.pendingCount--;
                dispatchCommand(302, account);
                account.pendingCount++;
                break;

            case 285:
                account.pendingCount--;
                // Acts only in state 3, which sendCredentials sets before sending 285; the
                // accepted credentials are kept as savedName and savedPassword.
                if (account.state == 3) {
                    AppController.notifyAccountChanged(account);
                    messageStore.setStatusText(session.getLabel(54, account), account);
                    account.savedName = account.userId;
                    account.savedPassword = account.password;
                    if (account.altFlag != 0) {
                        if (account.accountType == 13)
                            sendRefresh(account);
                        else
                            dispatchCommand(268, account);
                        // Counts the follow-up sent above, so pendingCount ends where it was
                        // before this reply.
                        account.pendingCount++;
                    }
                    // For accounts with protocol "yhoo", the login token is stored under the
                    // YHOO_AUTH_COOKIE resource key.
                    if (account.hasProtocol("yhoo") && account.loginToken != null)
                        AppController.getResources().setString("YHOO_AUTH_COOKIE", account.loginToken);
                }
                break;

            case 287:
                // Moves the account back to state 1 and refreshes it.
                account.authPending = false;
                account.pendingCount--;

                messageStore.setStatusText(session.getLabel(51, account), account);

                account.setState((byte) 1);
                session.refreshAccount(account);
                break;

            case 302:
                sendRefresh(account);
                break;

            case 1032:
                account.pendingCount--;
                // Shows resource string 53 for 3000 ms.
                notifier.show(session.resources.getString(53), 3000L, 200);
                break;

            case 1037:
            case 1046:
                account.pendingCount--;
                handleListUpdate(incomingMessage);
                break;

            // A break inside the if leaves the switch, so state 9 is set only when the reply
            // carries no group names.
            case 1040: {
                account.pendingCount--;
                enqueueContact(account);

                Vector list = incomingMessage.collectNames();
                if (list!=null && list.size()!=0){
                    applyGroupList(account, list);
                    account.setState((byte) 4);
                    break;
                }
                account.setState((byte) 9);
                messageStore.setStatusText(null, account);
                break;
            }

            case 1042: {
                account.pendingCount--;

                if (account.pendingCount<0)
                    account.pendingCount = 0;

                // A reply carrying domain renames the contact from userId to domain before the
                // list is applied.
                if (incomingMessage.domain!=null)
                    updateBuddyName(incomingMessage.account, incomingMessage.domain, incomingMessage.userId);

                applyBuddyList(incomingMessage, incomingMessage.recipients);
                // the contacts are loaded: the status bar drops the loading text (P#47)
                messageStore.setStatusText(null, account);

                ContactListManager contactList = account.getContacts(false);

                // Groups named in the reply, alone in listName or in contactList, are hidden again
                // and groupsDirty is cleared, so loadContactList and loadBuddy do not reopen them.
                if (incomingMessage.listName!=null){
                    EntryTable contactGroup =contactList.getGroup(incomingMessage.listName);
                    if (contactGroup!=null){
                        contactGroup.visible = false;
                    }
                    account.groupsDirty = false;
                }

                if (incomingMessage.contactList!=null){
                    Vector list = incomingMessage.contactList;

                    for (int i=0; i< list.size(); i++){
                        EntryTable contactGroup =contactList.getGroup(list.elementAt(i).toString());
                        if (contactGroup!=null){
                            contactGroup.visible = false;
                        }
                    }

                    account.groupsDirty = false;
                }

                Contact contact;
                // Only for online replies whose userId matches a contact; the cookie bytes are
                // decoded as its avatar image, and a decoding error ends handling of this reply
                // before markModified.
                if (incomingMessage.online && (contact = contactList.findContactByAnyName(incomingMessage.userId))!=null){
                    byte[] iconData = incomingMessage.cookie;
                    if (iconData!=null){
                        contact.avatar = Image.createImage(iconData, 0,iconData.length);
                    }
                    session.refreshBuddy(contact);
                }

                account.getContacts(false).markModified();
                break;
            }

            case 1049:
                // Authorization requests are queued for the user to accept, and the run loop shows
                // them one at a time, at the next refresh pass.
                pendingRequests.addElement(incomingMessage);
                session.needsRefresh = true;
                processed = false;
                break;

            case 1051:
                account.getContacts(false).markModified();
                break;

            case 1052: {
                // The away message and lastStatus are taken from the reply only when the account
                // is at state 9 or higher; the status text, chat form and roster are refreshed in
                // every case.
                if (account.state >= 9){

                    if (incomingMessage.rawSet){
                        incomingMessage.account.awayMessage= incomingMessage.rawSender;
                        incomingMessage.rawSet = false;
                    }

                    account.lastStatus = incomingMessage.mapFormatCode();

                    AppController.notifyAccountChanged(account);
                    session.saveAccount(account);
                }
                messageStore.setStatusText(null, account);
                session.uiDirty = true;

                ChatItem chatView = session.chatItem;
                if (chatView!=null)
                    chatView.setForm(AppController.getInstance().rootForm);

                if (session.screens.current ==session.rosterScreen )
                    session.rosterScreen.refresh();
                break;
            }

            case 1053: {
                account.pendingCount--;

                messageStore.setStatusText(null, account);

                ContactListManager contactGroup = account.getContacts(false);

                // Adds the number of contacts in all groups to sentCount, one per contact; groups
                // of 3 and 4 add 7. An exception stops the counting but keeps what was already
                // added, and either break leaves the switch.
                Vector nextList = contactGroup.getGroupNames();

                try {
                    for (int j=0; j< nextList.size(); j++){
                        EntryTable currentContacts =contactGroup.getGroup((String)nextList.elementAt(j));

                        int contactSize = currentContacts.size();

                        for (int k=0; k< contactSize; k++){
                            sentCount ++;
                        }
                    }
                    break;
                } catch(Exception e){
                    break;
                }
            }

            case 1542:
                account.pendingCount--;
                handleBuddyUpdate(incomingMessage);
                if (session.screens.current == session.rosterScreen )
                    session.rosterScreen.refresh();
                break;

            // Marks every name in itemKeys as blocked, then requests the user's own entry with
            // 1042; pendingCount ends unchanged.
            case 1547: {
                account.pendingCount--;

                applyNames(incomingMessage, incomingMessage.itemKeys, account);

                ChatSession request = createRequest(1042, account);
                request.setContacts(null, account.userId);
                submitAndWait(request);

                account.pendingCount++;
                break;
            }

            case 1557: {
                // The first incoming message during an initial sync loads all groups and closes an
                // active message box before the message is delivered.
                if (session.needsInitialSync) {
                    loadContacts(incomingMessage.account);
                    session.needsInitialSync = false;
                    MessageBox mb = MessageBox.getInstance();
                    if (MessageBox.isActive())
                        mb.dismiss();
                }

                ChatSession message = incomingMessage;
                String sender = incomingMessage.subject;
                // The sender is the subject without its prefix, lowercased, so roster keys and
                // contact lookups use one spelling.
                if (!TextUtils.isEmpty(sender))
                    sender = ChatSession.stripPrefix(sender).toLowerCase();

                ChatRegistry roster = account.getChatRoster();
                // Messages of type 1 are not delivered; others go to the roster, and an online
                // sender other than the user gets a quiet fetch that shows no status text.
                if (message.messageType != 1) {
                    roster.receiveMessage(sender, message.content, true);
                    session.notifyNewMessage();

                    Contact contact = account.getContacts(false).findContactByAnyName(sender);
                    if (contact!=null && contact.isOnline() && !account.userId.equals(sender))
                        sendFetch(null, sender, account, true);
                }
                break;
            }

            case 1826:
                account.pendingCount--;
                dispatchCommand(1040, account);
                account.pendingCount++;
                break;

            case 2570:
                // Only requestType 90 is queued for the user, as with 1049.
                if (incomingMessage.requestType == 90) {
                    pendingRequests.addElement(incomingMessage);
                    session.needsRefresh = true;
                }
                processed = false;
                break;

            default:
                break;
            }
        }
        catch (Exception e) {
        }

        if (processed)
            return;
    }

    /**
     * Blocks the calling thread, often this processor's own loop, until the queue accepts the
     * message. The monitor is local and never notified, so each wait is simply a 250 ms pause;
     * there is no limit on attempts.
     */
    public final void submitAndWait(ChatSession message) {

        Object monitor = new Object();
        synchronized (monitor) {
            boolean sent;
            do {
                sent = queue.enqueue(message);

                if (!sent)
                    try {
                        monitor.wait(250L);
                    } catch (InterruptedException e) {
                    }

            } while (!sent);
        }
    }

    /**
     * Returns true when the run loop should still pass the reply to handleResponse, false when it
     * counts as failed. Codes handled in the first switch return there; the rest fall to a second
     * switch on the command type, which builds the message shown.
     */
    private boolean handleError(ChatSession incoming){
        ResourceStore t = AppController.getResources();

        if (incoming==null)
            return false;

        Account account = incoming.account;
        byte state = account.state;

        MessageBox mb =MessageBox.getInstance();
        int serverCode = incoming.statusCode;

        // Only 200 and 201 count as success.
        if (serverCode == 200 || serverCode == 201)
            return true;

        // sendFetchRequest sets closing for online fetches, so their failures below 600 end here
        // without any message.
        if (incoming.closing && serverCode < 600)
            return false;

        switch(serverCode){
        // Code -12 fails without a message.
        case -12:
            return false;

        case -10:
        case 500:
        case 503: {
            int alertLevel = 500;
            messageStore.setStatusText(null, account);

            // An account not yet online, or a failed 1042 or 287, is refreshed and the alert level
            // is lowered to -11.
            if (state < 9 || incoming.commandType == 1042 || incoming.commandType == 287) {
                session.refreshAccount(account);
                alertLevel = -11;
            }

            // A 1557 message reply is still processed, and no error is shown for it.
            if (incoming.commandType == 1557)
                return true;

            // For a failed add (actionType 2) the member that was added is removed again.
            if (incoming.actionType == 2)
                account.getContacts(false).removeMember(incoming.path, incoming.userId);

            showError(serverCode, messageText(incoming), alertLevel, account);
            return false;
        }

        case -4:
        case -3:
            switch( incoming.commandType){
            case 285:
            case 287:
                session.refreshAccount(account);
                break;
            default:
                break;
            }

            // The error is shown with level 600; a 1557 reply is still processed afterwards.
            showError(serverCode, messageText(incoming), 600, account);
            if (incoming.commandType == 1557)
                return true;
            return false;

        case -2:
            messageStore.setStatusText(t.getString(43), account);

            // An account without retries is handled as if in state 1: it is refreshed and resource
            // string 129 is shown.
            if (account.retryCount==0){
                state = 1;
            }

            if (state >= 9){

                // While online, a 1557 reply is still processed and no error is shown for it.
                if (incoming.commandType == 1557)
                    return true;

                showError(serverCode, t.getString(192), 500, account);

                // A failed status change falls back to the last confirmed status.
                if (incoming.commandType==1052){
                    account.setState(account.lastStatus);
                    messageStore.setStatusText(null, account);
                }

                ContactListManager contactList = account.getContacts(false);

                if (incoming.listName!=null){
                    EntryTable contactGroup =contactList.getGroup(incoming.listName);
                    if (contactGroup!=null){
                        contactGroup.visible = false;
                    }
                    account.groupsDirty = false;
                }

                if (incoming.contactList!=null){
                    Vector list = incoming.contactList;

                    for (int i=0; i< list.size(); i++){
                        EntryTable contactGroup =contactList.getGroup(list.elementAt(i).toString());
                        contactGroup.visible = false;
                    }

                    account.groupsDirty = false;
                }
            } else {
                session.refreshAccount(account);
                showError(serverCode, t.getString(129), -11, account);
            }
            return false;

        case -1:
        case 600:
        case 601:
        case 604:
            session.refreshAccount(account);
            // 601 also cancels the account's other queued transactions; the error uses label 13
            // with the account's commonName inserted.
            if (incoming.statusCode == 601)
                queue.cancelFor(incoming.account);

            showError(serverCode, ResourceStore.format(session.getLabel(13, account), "%commName%", account.commonName), 600, account);
            if (incoming.commandType == 1557)
                return true;
            return false;

        case 401:
            // A 401 passes as success when statusFlag is 1, otherwise it falls to the per-command
            // handling below.
            if (account.statusFlag == 1)
                return true;
            break;

        case 504:
            showError(serverCode, t.getString(206), -11, account);
            // After a 504 error, an account still at state 3 or lower is refreshed.
            if (account.state <= 3)
                session.refreshAccount(account);
            return false;

        case 506:
            // Only a 272 command removes the account; 506 always returns true so the reply is
            // still processed.
            if (incoming.commandType == 272) {
                session.activeAccount = null;
                session.accountList.remove(account);
                session.refreshAccount(account);
            }
            return true;

        case 754: {
            Contact contact = account.getContacts(false).findContactByAnyName(incoming.userId);
            if (contact!=null)
                account.getContacts(false).removeMember(contact.group.name, incoming.userId);
        }
        // falls through
        case 549:
            // The text comes from the message table keyed by an underscore and the code, e.g.
            // "_549".
            showError(serverCode, AppController.lookupMessage("_" + serverCode, account), 200, account);
            return false;

        case 752:
            showError(serverCode, AppController.lookupMessage("_" + serverCode, account), 200, account);
            return false;

        case 902: {
            int screenId = session.screenIdOf(session.screens.current);

            // Nothing happens while a mode-4 message box is active, while screen 1049, 1053 or
            // 1050 is current, or while another account is already active.
            if (MessageBox.isActive() && session.messageBox.mode == 4 || screenId == 1049 || screenId == 1053 ||
                    screenId == 1050 || session.activeAccount!=null)
                return false;

            // An account still logging in (state 3 or lower) becomes the active account and gets
            // an alert; one at state 4 or higher is removed and refreshed, with a box that stays
            // up.
            if (account.state <= 3){
                session.activeAccount = account;
                session.showAlert(account);
            } else if (account.state >= 4){
                session.activeAccount = null;
                session.accountList.remove(account);
                session.refreshAccount(account);

                // Integer.MAX_VALUE as the duration keeps the box until it is dismissed.
                MessageBox.getInstance().show(t.getString(17), Integer.MAX_VALUE, 200, 0);
            }
            return false;
        }

        case 903: {
            int screenId = session.screenIdOf(session.screens.current);

            // Same guard as for 902.
            if (MessageBox.isActive() && session.messageBox.mode == 4 || screenId == 1049 || screenId == 1053 ||
                    screenId == 1050 || session.activeAccount!=null)
                return false;

            // As for 902, but a form is shown instead of an alert, and resource string 10 is used.
            if (account.state <= 3){
                session.activeAccount = account;
                session.showAlertForm();
            } else if (account.state >= 4){
                session.activeAccount = null;
                session.accountList.remove(account);
                session.refreshAccount(account);

                MessageBox.getInstance().show(t.getString(10), Integer.MAX_VALUE, 200, 0);
            }
            return false;
        }

        case 920:
            // Only a 272 command removes the account; other commands show the error, and both
            // return true.
            if (incoming.commandType == 272){
                session.activeAccount = null;
                session.accountList.remove(account);
                session.refreshAccount(account);
            }
            else
                showError(serverCode, messageText(incoming), 200, account);
            return true;

        default:
            break;
        }

        boolean result = false;
        // Starts with resource string 99, the same prefix showError uses.
        StringBuffer buffer = new StringBuffer(t.getString(99));

        switch (incoming.commandType){
        case 285: {
            String prefix = "";
            String details;
            // For 409 and 531 the text is label 16, and aim or icq accounts are marked as login
            // rejected.
            if (serverCode != 409 && serverCode != 531) {
                details = prefix + messageText(incoming);
            } else {
                details = prefix + session.getLabel(16, account);
                if (account.protocol.equals("aim") || account.protocol.equals("icq"))
                    account.loginRejected = true;
            }
            result = false;
            session.refreshAccount(account);

            // A 490 login failure goes to the server notice handling: handleNotice(true) without a
            // notice, handleNotice(false) when noticeMode is "Forced", otherwise the account
            // becomes active and the notice is shown as a form or an alert depending on
            // noticeFormEnabled.
            if (serverCode == 490) {
                if (TextUtils.isEmpty(AppController.serverNotice))
                    session.handleNotice(true);
                else if (TextUtils.equalsIgnoreCase(AppController.noticeMode, "Forced"))
                    session.handleNotice(false);
                else {
                    session.activeAccount = account;
                    if (session.noticeFormEnabled)
                        session.showNoticeForm();
                    else
                        session.showNoticeAlert();
                }
                return false;
            }

            showError(serverCode, details, -11, account);
            return result;
        }

        case 287:
            session.refreshAccount(account);
            buffer.append(" ").append(messageText(incoming));
            mb.show(buffer.toString(), 3000L, 500);
            result = false;
            break;

        case 299:
            showError(incoming.statusCode, incoming.pendingText, 500, account);
            return result;

        case 1032: {
            account.pendingCount--;
            buffer.append(" ").append(session.resources.getString(101));
            mb.show(buffer.toString(), 3000L, 200);

            // A failed 1032 removes the group named by path.
            String path = incoming.path;
            if (!TextUtils.isEmpty(path))
                account.getContacts(false).removeGroup(path);
            return result;
        }

        case 1037:
        case 1046: {
            String details = messageText(incoming);
            // An entry in the message table for this code, e.g. "_403", replaces the reply text.
            String codeText = AppController.lookupMessage("_" + serverCode, account);
            if (codeText != null)
                details = codeText;

            // For a failed add the member is removed again, and the text becomes resource string
            // 51 with the user id when it was empty, otherwise label 18.
            if (incoming.actionType == 2) {
                account.getContacts(false).removeMember(incoming.path, incoming.userId);
                details = TextUtils.isEmpty(details) ? ResourceStore.format(t.getString(51), "%username%", incoming.userId) : session.getLabel(18, account);
            }
            buffer.append(" ").append(details);
            mb.show(buffer.toString(), Integer.MAX_VALUE, 500);
            result = false;
            break;
        }

        case 1042: {
            ContactListManager contactList = account.getContacts(false);

            // A failed 1042 hides the groups it named, sets resource string 41 as status and still
            // returns true so the reply is processed.
            if (incoming.listName!=null){
                EntryTable contactGroup =contactList.getGroup(incoming.listName);
                if (contactGroup!=null){
                    contactGroup.visible = false;
                }
                account.groupsDirty = false;
            }

            if (incoming.contactList!=null){
                Vector list = incoming.contactList;

                for (int i=0; i< list.size(); i++){
                    EntryTable contactGroup =contactList.getGroup(list.elementAt(i).toString());
                    contactGroup.visible = false;
                }
                account.groupsDirty = false;
            }

            messageStore.setStatusText(t.getString(41), account);
            result = true;
            break;
        }

        case 1052:
            // A failed status change clears rawSet, shows resource string 30 and returns to the
            // last confirmed status.
            if (incoming.rawSet)
                incoming.rawSet = false;

            buffer.append(" ").append(t.getString(30));
            mb.show(buffer.toString(), Integer.MAX_VALUE, 500);
            account.setState(account.lastStatus);
            messageStore.setStatusText(null, account);
            session.uiDirty = true;
            result = false;
            break;

        case 1053:
            result = false;
            break;

        case 1545:
            showError(incoming.statusCode, incoming.pendingText, 500, account);
            return result;

        case 1557:
            result = true;
            break;

        case 1559:
            // For sendMessage's command 1559 no error box is shown while a TextBox is on screen.
            if (!(session.screens.current instanceof TextBox)) {
                String details = t.getString(137);
                String codeText = AppController.lookupMessage("_" + serverCode, account);
                if (codeText != null)
                    details = codeText;
                buffer.append(" ").append(details);
                mb.show(buffer.toString(), Integer.MAX_VALUE, 500);
            }
            result = false;
            break;

        default:
            buffer.append(" ").append(messageText(incoming));
            mb.show(buffer.toString(), Integer.MAX_VALUE, 500);
            result = false;
            break;
        }

        return result;
    }

    /**
     * Blocks or unblocks one buddy, or blocks every name in recipients. When a single buddy is
     * unblocked, a fetch is sent for it. The list is always
     * saved.
     */
    private void handleBuddyUpdate(ChatSession incomingMessage){
        Account account = incomingMessage.account;
        String  buddyWithPrefix = incomingMessage.userId;
        boolean blocked = incomingMessage.blocked;

        ContactListManager contactList = account.getContacts(false);

        session.uiDirty = true;
        boolean isMsn = account.hasProtocol("msn");

        if (buddyWithPrefix!=null){
            if (!blocked){
                // Unblocking sends a quiet fetch for that buddy before its flag is changed; a
                // reply without userId blocks every name in recipients.
                sendFetch(null, buddyWithPrefix, account, true);
            }

            contactList.setContactBlocked(buddyWithPrefix, blocked, isMsn);
        } else
            if (incomingMessage.recipients!=null){
                Vector list = incomingMessage.recipients;

                for (int i=0; i< list.size(); i++){
                    contactList.setContactBlocked((String)list.elementAt(i), true, isMsn);
                }
            }

        ChatItem chatForm  = session.chatItem;
        if (chatForm!=null && account==chatForm.account){
            refreshChatWindow();
        }

        contactList.saveToStore(account);
    }

    /**
     * Redraws the chat form only while screen 1021 or 1056 is current.
     */
    private void refreshChatWindow(){

        ChatItem chatForm  = session.chatItem;

        if (chatForm==null){
            return;
        }

        int state = session.screenIdOf(session.screens.current);

        if (state==1021 ||  state== 1056){
            chatForm.setForm(AppController.getInstance().rootForm);
            chatForm.refresh();
        }
    }

    /**
     * Applies a list change by actionType: 1 stores a group's members, 2 adds a contact, 3 reports
     * names, 5 removes a group, 6 renames one and 7 sets a contact alias; 4 does nothing.
     */
    private void handleListUpdate(ChatSession transaction) {

        Account account = transaction.account;

        ContactListManager  contactList = account.getContacts(false);

        switch (transaction.actionType) {

        case 1: {
            Vector groups = transaction.listB;
            Vector fromId = transaction.listA;
            ChatSession.stripAllPrefixes(groups);

            String item =ChatSession.unescapeName(transaction.path);
            groups.size();

            // Read before this group's members are stored; only when it is 0 are all groups shown,
            // the list saved and the online status applied.
            int pendingGroups = account.pendingGroups();
            if (!TextUtils.isEmpty(transaction.keyword))
                contactList.setGroupDisplayName(item, transaction.keyword);

            contactList.setGroupMembers(item, groups, fromId);

            if (pendingGroups==0){
                // With altFlag and autoAdd set, command 1547 is sent and counted.
                if (account.altFlag!=0 && account.autoAdd){
                    dispatchCommand(1547, account);
                    account.pendingCount ++;
                }

                groups = contactList.getGroupNames();
                if (groups!=null && groups.size()>0){
                    for (int i=0; i<groups.size(); i++){
                        EntryTable  contactGroup =contactList.getGroup(groups.elementAt(i).toString());
                        contactGroup.visible = true;
                        account.groupsDirty =true;
                    }
                }

                contactList.saveToStore(account);
                updateOnlineStatus(account);
                return;
            }

            break;
        }

        case 2: {
            String fromId;
            // Both ids are the same stripped user id.
            String fromAID = fromId = ChatSession.stripPrefix(transaction.userId);

            contactList.addContactToGroup(transaction.path, fromId, fromAID, 0);

            Contact contact = contactList.getContactEntry(transaction.path,  fromId);

            if (contact!=null && !TextUtils.equalsIgnoreCase(fromId, contact.displayName))
                contactList.updateContactNameInAll(fromId, contact.displayName);

            contactList.saveToStore(account);

            // A non-quiet fetch for the new contact, so the loading status text appears.
            sendFetchDefault(null, fromId, account);

            MessageBox.getInstance().show(ResourceStore.format(AppController.getResources().getString(202), "%userID%", fromId), 3000L, 200, 0);

            int state  = session.screenIdOf(session.screens.current);

            ChatItem chatView = session.chatItem;
            // An open chat on screen 1021 or 1056 is reset to the root form.
            if (chatView!=null && (state ==1021 || state == 1056)){
                chatView.setForm( AppController.getInstance().rootForm);
                return;
            }
            break;
        }

        case 3: {
            Vector list = transaction.subList;
            ChatSession.stripAllPrefixes(list);
            contactList.saveToStore(account);
            int size = list.size();

            // Names are joined with a trailing space, e.g. "a b "; the list itself is not applied
            // to the contact list here.
            StringBuffer names = new StringBuffer();
            for (int i = 0; i< size; i++){
                names.append((String)list.elementAt(i)).append(" ");
            }
            MessageBox.getInstance().show(ResourceStore.format(AppController.getResources().getString(203), "%userID%", names.toString()), 3000L, 200, 0);
            return;
        }

        case 4:
            return;

        case 5:
            // Removing a group does not save the list.
            contactList.removeGroup(transaction.path);
            return;

        case 6:
            contactList.renameGroup(transaction.oldListName, transaction.newListName);
            contactList.saveToStore(account);
            break;

        case 7: {
            String item = ChatSession.stripPrefix(transaction.userId);
            String alias =transaction.contactLabel;

            // An empty alias falls back to the user id.
            if (TextUtils.isEmpty(alias))
                alias = item;

            contactList.updateContactNameInAll(item, alias);
            contactList.saveToStore(account);

            AppController.getInstance().rosterScreen.refresh();

            this.messageStore.setStatusText(null, account);
            return;
        }

        default:
            break;
        }
    }

    /**
     * Uses load=false, so the loading status text is shown.
     */
    public final boolean loadContacts(Account account){
        return loadContactList(account, false);
    }

    /**
     * Fetches every group; with groupsDirty set all groups are made visible first. Returns false
     * and sends nothing when there are no groups.
     */
    private boolean loadContactList(Account account, boolean load){
        boolean result = false;
        Vector groups;
        ContactListManager contactList = account.getContacts(false);

        if ((groups = contactList.getGroupNames()) !=null && groups.size()>0) {

            if (account.groupsDirty)
                for (int i=0; i < groups.size(); i++){
                    EntryTable  contactGroup =contactList.getGroup(groups.elementAt(i).toString());
                    contactGroup.visible = true;
                }

            result = sendFetch(groups, "", account, load);
        }

        return result;
    }

    /**
     * Collects roster keys that also exist in the contact list and fetches them; with no match
     * sendFetchRequest sends nothing and returns false.
     */
    private boolean loadNamesFor(Account account, boolean online){

        Vector currentUsers = new Vector();

        Object currentKey = null;

        ChatRegistry roster = account.getChatRoster();
        ContactListManager groupStore = account.getContacts(false);

        if (roster==null || groupStore==null)
            return false;

        Enumeration entries = roster.keys();

        while (entries.hasMoreElements()) {

            currentKey = entries.nextElement();

            String name = (String)currentKey;

            if (groupStore.findContactEntry(name)==null)
                continue;

            currentUsers.addElement(name);
        }

        boolean result = sendFetchRequest(null, "", currentUsers, account, online);
        return result;
    }

    /**
     * name is looked up as a group name; false is returned when no group has it.
     */
    public final boolean loadBuddy(Account account, String name) {
        Vector groups;
        ContactListManager  contactList = account.getContacts(false);
        groups = contactList.getGroupNames();

        Vector invokedGroups = new Vector();
        boolean result = false;
        EntryTable  group  = contactList.getGroup(name);

        int indexOf = groups.indexOf(name);

        if (indexOf==-1)
            return false;

        if (account.groupsDirty)
            group.visible = true;

        invokedGroups.addElement(groups.elementAt(indexOf));

        if (invokedGroups.size()>0)
            result = sendFetchDefault(invokedGroups, "", account);

        return result;
    }

    /**
     * Called from the 1040 reply before the account moves to state 4, so while it is still in
     * state 3 a 1046 request is sent and counted for each group. Then every group is fetched with
     * the status text shown.
     */
    private void applyGroupList(Account account, Vector groups){

        ContactListManager contactList = account.getContacts(false);

        if (groups==null || groups.size()==0)
            return;

        contactList.setGroupNames(groups);

        if (account.supportsGroups){
            // Accounts with supportsGroups give their groupKey group the display name from label
            // 21.
            String groupName = AppController.getInstance().getLabel(21, account);
            contactList.setGroupDisplayName(account.groupKey, groupName);
        }

        for (int i=0; i< groups.size(); i++) {
            if (account.state==3){
                ChatSession transaction = createRequest(1046, account);
                transaction.setPath((String)groups.elementAt(i));
                submitAndWait(transaction);
                account.pendingCount ++;
            }
        }

        account.groupCount = groups.size();

        if (!account.hasProtocol("aim") && !account.hasProtocol("icq") && !account.hasProtocol("myspace")){
            sendFetchDefault(groups, "", account);
            return;
        }

        sendFetchDefault(groups, "", account);
    }

    private boolean sendFetch(Vector groups, String name, Account account, boolean online){

        return  sendFetchRequest(groups, name, null, account, online);
    }

    /**
     * Sends one 1042 fetch only when there are groups, a non-empty name or users. online=false
     * shows label 47 as status text; online=true sets closing, which makes handleError drop
     * failures below 600 without a message.
     */
    private boolean sendFetchRequest(Vector groups, String name, Vector users, Account account, boolean online){

        boolean result = false;
        if ((groups!=null && groups.size()> 0) || (name!=null && name.length()>0) || (users!=null && users.size()> 0)){

            if (!online){
                messageStore.setStatusText(session.getLabel(47, account), account);
            }

            ChatSession transaction = createRequest(1042, account);

            transaction.setContactsWithGroups(groups, name, users);

            transaction.closing = online;
            submitAndWait(transaction);
            result = true;
        }

        return result;
    }

    /**
     * Always non-quiet: the status text is shown and failures reach the error path.
     */
    private boolean sendFetchDefault(Vector groups, String name, Account account){
        return sendFetch(groups, name, account, false);
    }

    public final void sendMessage(String text, String label, String recipient, Account account, boolean multi){

        ChatSession transaction = createRequest(1559, account);

        // In multi mode the recipient fills two other slots of setMessage than in single mode.
        if (multi){
            transaction.setMessage(text, null, recipient, null, null, recipient, label);
        } else {
            transaction.setMessage(text, recipient, null, null, label, null, null);
        }

        submitAndWait(transaction);

        // An aim or icq account in state 10 (the value updateOnlineStatus uses for "Away") is
        // switched to 9 ("Online") after sending.
        if ((account.protocol.equals("aim") || account.protocol.equals("icq")) && account.state == 10) {
            this.sendCommand(9, account);
        }
    }

    /**
     * Shows the first queued authorization request as a box with ok and later commands that stays
     * up and carries the transaction; requests without a sender, or from a sender already in
     * pendingNames, are dropped instead.
     */
    private void showSenderAlert(ChatSession transaction){

        String user =ChatSession.stripPrefix(transaction.subject);
        if( TextUtils.isEmpty(user)){
            pendingRequests.removeElement(transaction);
            return;
        }

        Account account =transaction.account;

        if (account.pendingNames!=null && account.pendingNames.containsKey(user)){
            pendingRequests.removeElement(transaction);
            return;
        }

        // loadEmoticons is called when okItem is not set yet, before the box commands are used.
        if (Commands.okItem ==null)
            session.loadEmoticons();

        notifier.setCommands(Commands.okItem , Commands.laterItem );
        String id = session.resources.getString(166);
        id = ResourceStore.format(id, "%senderId%", user);
        notifier.show( id, Integer.MAX_VALUE, 1047, 1, transaction);
    }

    public final void handleAuthRequest(ChatSession request){

        String sender = ChatSession.stripPrefix(request.subject);
        String id;

        Account account = request.account;

        // Protocols other than yhoo and msn get a box built from label 31; yhoo and msn requests
        // go to session.handleAuth.
        if  (!account.protocol.equals("yhoo") && !account.protocol.equals("msn")){
            pendingRequests.removeElement(request);

            MessageBox mb =MessageBox.getInstance();
            mb.setCommands(Commands.primaryItem , Commands.secondaryItem );

            id = session.getLabel(31, session.currentAccount);
            mb.show(ResourceStore.format(id, "%UsrID%", sender), Integer.MAX_VALUE, 1004, 1, request);
            return;
        }

        session.handleAuth(sender, request);
        pendingRequests.removeElement(request);
    }

    public final void requestStatus(boolean sendOnce,  String key, Account account){
        ChatSession transaction;

        // Account type 13 uses command 1031, other accounts 1050.
        if (account.accountType==13)
            transaction = createRequest(1031, account);
        else
            transaction = createRequest(1050, account);

        transaction.setGreeting(sendOnce, key);
        submitAndWait(transaction);
    }

    public final void removePending(ChatSession item){
        pendingRequests.removeElement(item);
    }

    public final void cancelPendingFor(Account account){

        if (pendingRequests!=null ){
            int size  = pendingRequests.size();
            // Iterates backwards so removing an entry does not shift those still to be checked;
            // accounts match by commonName.
            for (int j= size-1; j>=0; j--){
                ChatSession item  = (ChatSession)pendingRequests.elementAt(j);

                Account pendingAccount = item.account;

                if (pendingAccount.commonName.equals(account.commonName))
                    pendingRequests.removeElementAt(j);
            }
        }
    }

    public final byte sendCredentials(String userId, byte[] password, Account account){

        messageStore.setStatusText(session.getLabel(50, account), account);

        byte state = account.state;

        // Returns 0 without sending unless the account is in state 1.
        if (state >= 9)
            return 0;

        if (state != 1)
            return 0;

        ChatSession transaction = createRequest(285, account);
        AppController instance  = AppController.getInstance();

        transaction.suffix = AppController.getResources().getSetting(12);
        transaction.secretKey = AppController.getResources().getSetting(13);

        if (account.hasProtocol("msn") )  {
            transaction.dirty = instance.getLoginName();
            transaction.nickname  = instance.getNickname();
            transaction.presenceLabel = instance.getPresenceLabel(account.presenceKey, account);
        }

        String protocolName = account.protocol;

        transaction.setMode( account.statusFlag, userId, password, 115200, protocolName );

        // State 3 is set before sending so the 285 reply is processed by handleResponse.
        account.setState((byte) 3);

        submitAndWait(transaction);

        // Counts the 285 request; 4 is returned when credentials were sent.
        account.pendingCount ++;

        return 4;
    }

    public final void sendCommand(int state, Account account){
        // The state is set locally before the 1052 request goes out; its reply reads the format
        // code back into lastStatus.
        account.setState ((byte)state);
        session.uiDirty = true;

        submitAndWait(buildCommand(state, account));
    }

    public final ChatSession buildCommand(int state, Account account){
        ChatSession request  = createRequest(1052, account);
        request.setFormatCode(state);
        return request;
    }

    public final void dispatchCommand(int code, Account account){

        submitAndWait(createRequest(code, account));
    }

    /**
     * Picks the state for an account once its list is loaded. Hidden accounts get 12 and return
     * false. An MSN account below 9 maps its presence label, e.g. "Busy" to 11, and returns true.
     * Other accounts get 9 and return false.
     */
    public static boolean updateOnlineStatus(Account account){
        byte state = 9;
        boolean networkStatus = true;

        if (account.invisible){
            state= 12;
            networkStatus = false;
        }
        else if (account.hasProtocol("msn") && account.state<9) {

            String originalStatus = AppController.getInstance().getPresenceLabel(account.presenceKey, account);

            if (originalStatus.equals("Online"))
                state = 9;
            else if (originalStatus.equals("Busy"))
                state = 11;
            else if (originalStatus.equals("Away"))
                state = 10;
            else if (originalStatus.equals("Offline"))
                state = 12;
            else
                state = 13;

            account.setState(state);
            account.lastStatus = state;
        }
        else
            networkStatus = false;

        // For hidden and non-MSN accounts the state is applied here. An MSN account that is
        // already online keeps its state.
        if (account.invisible || !account.hasProtocol("msn") && !networkStatus){
            account.setState(state);
            account.lastStatus = state;
        }

        return networkStatus;
    }

    private void showError(int level, String message, int status, Account account){
        MessageBox formatter =MessageBox.getInstance();

        // The text is looked up by an underscore and the level, e.g. "_504"; for 503, 920 and 974
        // fixed resource strings replace it, and the given message is used when nothing is found.
        String result = AppController.lookupMessage("_" + level, account);

        if (level==503)
            result = session.resources.getString(193);
        else if (level==920)
            result = session.resources.getString(139);
        else if (level==974)
            result = session.resources.getString(237);

        if (level==503)
            result = session.resources.getString(14);

        if (TextUtils.isEmpty(result))
            result = message;

        // Always shown until dismissed, prefixed with resource string 99; status is passed to the
        // box as its third argument.
        formatter.show(session.resources.getString(99) + " " + result, Integer.MAX_VALUE, status);
    }

    private static String messageText(ChatSession request){
        // An empty reply text is replaced with resource string 192.
        if (TextUtils.isEmpty(request.pendingText))
            return AppController.getResources().getString(192);

        return request.pendingText;
    }

    public ChatSession createRequest(int code, Account account){

        // The account's altFlag is passed to every new transaction.
        ChatSession request = TransactionManager.newTransaction(code, account.altFlag, account);

        request.account = account;
        return request;
    }

    /**
     * Marks each name in the list, without its prefix, as blocked; a null or empty list does
     * nothing.
     */
    private static void applyNames(ChatSession transaction, Vector groups, Account account){
        if (groups!=null && groups.size() >0) {

            ContactListManager contactList = account.getContacts(false);

            boolean isMsn = account.hasProtocol("msn");

            for (int i=0; i < groups.size() ; i++){
                contactList.setContactBlocked(ChatSession.stripPrefix((String)groups.elementAt(i)), true, isMsn);
            }
        }
    }
}
