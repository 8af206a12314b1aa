package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Vector;
import com.oz.mobile.libraries.application.Messenger;

import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The gateway transport. Queued transactions of an account are written into one WV-CSP message,
 * POSTed to the account's gateway URL, and each transaction of the reply is read into a History
 * and handed to the session it answers, or to a new session when the gateway starts it (a new
 * message, an add-me request). Finished sessions wait in the ready queue for the
 * RequestProcessor. Online accounts are polled every Heartbeat interval.
 */
public final class TransactionManager implements Runnable {
    /** Most transactions one message carries; the client announces MultiTrans 10. */
    private static final int MAX_TRANSACTIONS = 10;
    /**
     * A session survives this many failed exchanges; the fourth failure ends it with status -2.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Names each service's requests use in their extension blocks, first the service ("" for any
     * other); "xmlns" comes first, as the extension block's attribute is string 0, and the group
     * rename's tags follow it, at the offsets 6, 17 and 25 that ProtocolPacket.sendRenameList
     * writes. The message's string table carries one row; its length is one byte, so a row stays
     * under 128 bytes, which leaves msn's row no room for the rename.
     */
    private static final String[][] NAMES = {
        {"msn", "xmlns", "http://www.imvendor.example/PAExt1.0", "PersonalStatus", "Login-Presence", "PresenceVersion", "LastNotifiedVersion"},
        {"yhoo", "xmlns", "RenameList", "OldName", "NewName", "Invisible-Login", "Login-Token", "Auto-Login", "PresenceVersion", "LastNotifiedVersion"},
        {"myspace", "xmlns", "RenameList", "OldName", "NewName", "Hidden", "SingleList", "AuthFlags", "ContactListMaxSize", "PresenceVersion", "LastNotifiedVersion"},
        {"aim", "xmlns", "RenameList", "OldName", "NewName", "Invisible", "ContactListMaxSize", "PresenceVersion", "LastNotifiedVersion"},
        {"", "xmlns", "RenameList", "OldName", "NewName", "PresenceVersion", "LastNotifiedVersion"}};

    /**
     * What a gateway starts that the client reads: Status, Disconnect, PresenceAuth-Request,
     * PresenceNotification-Request, NewMessage and the 2570 notification.
     */
    private static final int[] INCOMING = {49, 272, 1049, 1051, 1557, 2570};

    /** Set while a reply is being applied to its sessions. */
    public boolean pendingFlag;
    /**
     * Sessions of every account in queue order, sent and unsent; guarded by this object.
     */
    private final Vector sessions = new Vector();
    /**
     * Finished sessions, oldest first, taken one at a time by nextReady.
     */
    private final Vector ready = new Vector();
    /**
     * monitored and lastPoll run in parallel: element i of lastPoll belongs to account i.
     */
    private final Vector monitored = new Vector();
    /**
     * Each poll time sits in a one-element array so nextAccount can update it in place.
     */
    private final Vector lastPoll = new Vector();
    /**
     * Made on the first enqueue; later calls only wake it.
     */
    private Thread worker;

    /**
     * The ProtocolPacket is returned as a ChatSession; exchange casts it back.
     */
    public static ChatSession newTransaction(int code, int sessionId, Account account) {
        ProtocolPacket packet = ProtocolPacket.create(code, account);
        packet.sessionId = sessionId;
        // the ClientID URL of Login-Request and Service-Request names this client
        packet.loginName = Messenger.class.getName();
        return packet;
    }

    /** Queues a session; false while the account already has a full message queued. */
    public synchronized boolean enqueue(ChatSession session) {
        // At most 20 sessions per account, two full messages; finished ones count until
        // nextAccount moves them to the ready queue.
        if (countFor(session.account) >= MAX_TRANSACTIONS * 2) {
            return false;
        }
        this.sessions.addElement(session);
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
        // Wakes the worker from its 250 ms wait.
        notify();
        return true;
    }

    /** The next finished session, or null. */
    public synchronized ChatSession nextReady() {
        if (this.ready.size() == 0) {
            return null;
        }
        ChatSession session = (ChatSession) this.ready.elementAt(0);
        this.ready.removeElementAt(0);
        return session;
    }

    public synchronized boolean hasActive(Account account) {
        return countFor(account) > 0;
    }

    /** Starts polling the gateway for the account's incoming transactions. */
    public synchronized void startMonitor(Account account) {
        // An account started twice is polled once; its first poll falls due one interval from now.
        if (!this.monitored.contains(account)) {
            this.monitored.addElement(account);
            this.lastPoll.addElement(new long[] {System.currentTimeMillis()});
        }
        notify();
    }

    /** Drops the account's queued sessions and stops polling it. */
    public synchronized void cancelFor(Account account) {
        // Backwards, so removing an element doesn't skip the one after it.
        for (int i = this.sessions.size() - 1; i >= 0; i--) {
            if (((ChatSession) this.sessions.elementAt(i)).account == account) {
                this.sessions.removeElementAt(i);
            }
        }
        int index = this.monitored.indexOf(account);
        if (index >= 0) {
            this.monitored.removeElementAt(index);
            // Removed at the same index to keep lastPoll parallel to monitored.
            this.lastPoll.removeElementAt(index);
        }
    }

    private int countFor(Account account) {
        int count = 0;
        for (int i = 0; i < this.sessions.size(); i++) {
            if (((ChatSession) this.sessions.elementAt(i)).account == account) {
                count++;
            }
        }
        return count;
    }

    public void run() {
        while (!GameManager.loaded && !AppController.exiting) {
            Account account = null;
            try {
                synchronized (this) {
                    account = nextAccount();
                    if (account == null) {
                        // Without a notify the worker still looks again every 250 ms, for timeouts
                        // and due polls.
                        wait(250L);
                    }
                }
                // The HTTP exchange runs outside the lock, so enqueue and nextReady aren't held up
                // by the network.
                if (account != null) {
                    exchange(account);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The first account with a session to send, or whose poll is due. Sessions that waited too
     * long for a reply, and finished ones, are moved to the ready queue on the way.
     */
    private Account nextAccount() {
        Account found = null;
        for (int i = 0; i < this.sessions.size(); i++) {
            ChatSession session = (ChatSession) this.sessions.elementAt(i);
            // A session that timed out ends with status 504 and is moved to the ready queue below.
            if (session.isTimedOut()) {
                session.statusCode = 504;
                session.markDone();
            }
            if (session.isDone()) {
                // i-- keeps the index on the element that moved down into this place.
                this.sessions.removeElementAt(i--);
                this.ready.addElement(session);
            } else if (found == null && session.isActive()) {
                // The first active session picks the account; the loop still runs on to sweep
                // finished sessions.
                found = session.account;
            }
        }
        if (found != null) {
            return found;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < this.monitored.size(); i++) {
            Account account = (Account) this.monitored.elementAt(i);
            long[] last = (long[]) this.lastPoll.elementAt(i);
            // A poll needs state 4 or above, a full interval since the last one and no queued
            // session of the account; e.g. at 5000 ms, after a poll at t the next goes no earlier
            // than t + 5000.
            if (account.state >= 4 && now - last[0] >= Heartbeat.interval && countFor(account) == 0) {
                last[0] = now;
                // Queued in the shared list, so exchange picks it up like any other session.
                this.sessions.addElement(newTransaction(33, account.altFlag, account));
                // At most one poll is queued per call.
                return account;
            }
        }
        return null;
    }

    /** Sends one message of the account's active sessions and applies the reply. */
    private void exchange(Account account) throws Exception {
        Vector batch = new Vector();
        synchronized (this) {
            // Up to 10 active sessions of the account, in queue order; the rest wait for the next
            // exchange.
            for (int i = 0; i < this.sessions.size() && batch.size() < MAX_TRANSACTIONS; i++) {
                ChatSession session = (ChatSession) this.sessions.elementAt(i);
                if (session.account == account && session.isActive()) {
                    batch.addElement(session);
                }
            }
        }
        // Possible when the account's sessions stopped being active after nextAccount chose it.
        if (batch.size() == 0) {
            return;
        }
        // The last row is the default; a later matching row wins over an earlier one.
        String[] names = NAMES[NAMES.length - 1];
        for (int n = 0; n < NAMES.length - 1; n++) {
            if (account.hasProtocol(NAMES[n][0])) {
                names = NAMES[n];
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // ChatSession output goes into body from here on, so the whole message is built before the
        // POST.
        ChatSession.setLogStream(body);
        for (int i = 0; i < batch.size(); i++) {
            ProtocolPacket packet = (ProtocolPacket) batch.elementAt(i);
            for (int n = 1; n < names.length; n++) {
                // Names go in the row's order, which gives the string table offsets the NAMES
                // comment lists.
                packet.addName(names[n]);
            }
            // Only the message's first transaction writes the header or the trailer.
            if (i == 0) {
                if (account.isHeaderInvalid()) {
                    packet.writeKeyedHeader(account.headerBytes, account.accountType);
                } else {
                    packet.writeKeyedTrailer(account.accountType);
                }
            }
            packet.dispatchCommand();
        }
        // Closes the message after its last transaction.
        ProtocolPacket.writeClose();

        int status = 0;
        byte[] reply = null;
        HttpClient client = new HttpClient();
        try {
            client.url = account.serviceUrl;
            client.contentType = "application/vnd.wv.csp.wbxml";
            client.open();
            OutputStream out = client.openOutputStream();
            out.write(body.toByteArray());
            reply = client.readResponse();
            status = client.getResponseCode();
        } catch (Exception e) {
            // A transport failure counts as a non-200 status, so each session is retried or ended
            // below.
            status = 0;
        } finally {
            client.close(false);
        }

        // Set while statuses and the reply are applied, and cleared in finally even when that
        // throws.
        this.pendingFlag = true;
        try {
            for (int i = 0; i < batch.size(); i++) {
                ChatSession session = (ChatSession) batch.elementAt(i);
                if (status == 200) {
                    session.handleStatus(status, session.expectsReply ? 1 : 0);
                    if (session.needsAck && session.state == 2) {
                        // an acknowledgement has no reply of its own
                        session.markDone();
                    }
                } else {
                    session.handleStatus(status, 0);
                    // A session below the limit stays queued and active and goes out again with
                    // the next exchange.
                    if (++session.retryCount > MAX_RETRIES) {
                        session.statusCode = -2;
                        session.markDone();
                    }
                }
                // Once a 287 session has ended, successful or not, the account's header is set
                // back.
                if (session.commandType == 287 && session.isDone()) {
                    account.setHeader(Commands.zeroPair, 2);
                }
            }
            // Only a 200 reply of more than one byte is parsed.
            if (status == 200 && reply != null && reply.length > 1) {
                readReply(account, reply);
            }
        } finally {
            this.pendingFlag = false;
        }
    }

    /** Splits the reply into its transactions and hands each to its session. */
    private void readReply(Account account, byte[] reply) throws Exception {
        WbxmlParser parser = new WbxmlParser();
        // Each tag then reads as page * 256 plus its token byte, e.g. token 0x0A on page 1 reads
        // as "266", since tag table index 0 stands for token 5.
        for (int page = 0; page < 12; page++) {
            String[] codes = new String[64];
            for (int token = 0; token < codes.length; token++) {
                codes[token] = String.valueOf(page * 256 + token + 5);
            }
            parser.setTagTable(page, codes);
        }
        parser.setInput(new ByteArrayInputStream(reply), null);
        History history = null;
        // Tags more than 16 levels below a transaction are not recorded.
        int[] path = new int[16];
        int depth = 0;
        int transactionDepth = -1;
        boolean request = false;
        byte[] id = null;
        int event;
        while ((event = parser.nextToken()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                int code = tagCode(history, parser.getName());
                // Code 50 opens a transaction; everything up to its end tag goes into one History.
                if (code == 50) {
                    history = new History();
                    history.clear();
                    transactionDepth = parser.getDepth();
                    depth = 0;
                    request = false;
                    id = null;
                } else if (history != null && depth < path.length) {
                    // Tags outside a transaction are not tracked.
                    path[depth++] = code;
                }
            } else if (event == XmlPullParser.END_TAG) {
                // The end tag at the transaction's own depth hands the whole transaction on.
                if (history != null && parser.getDepth() == transactionDepth) {
                    deliver(account, history, path, id, request);
                    history = null;
                } else if (history != null && depth > 0) {
                    depth--;
                }
            } else if (history != null && (event == XmlPullParser.TEXT || event == WbxmlParser.WAP_EXTENSION)) {
                byte[] value;
                if (event == XmlPullParser.TEXT) {
                    // Text is kept as UTF-8 bytes, opaque data as given and a token as a single
                    // byte.
                    value = parser.getText().getBytes("UTF-8");
                } else if (parser.getWapCode() == Wbxml.OPAQUE) {
                    value = (byte[]) parser.getWapExtensionData();
                } else {
                    value = new byte[] {(byte) ((Integer) parser.getWapExtensionData()).intValue()};
                }
                history.add(path, depth, value);
                // A value two levels down; under 53 it is the id that ties the reply to its
                // request.
                if (depth == 2 && path[1] == 53) {
                    id = value;
                } else if (depth == 2 && path[1] == 54) {
                    // TransactionMode: the gateway starts this transaction
                    request = value.length == 1 && value[0] == 0x20;
                }
            }
        }
    }

    /** A numbered tag's code, or a literal tag's position in the reply's string table. */
    private static int tagCode(History history, String name) {
        // A numbered tag comes from the tag tables; any other name is a literal from the reply's
        // string table.
        char first = name.charAt(0);
        if (first >= '0' && first <= '9') {
            return Integer.parseInt(name);
        }
        // Each name is added once, so the same name always gets the same position.
        if (history.indexOfString(name) == -1) {
            history.addString(name);
        }
        return history.indexOfString(name);
    }

    /** Hands one reply transaction to the session it answers, or to a new one. */
    private void deliver(Account account, History history, int[] path, byte[] id, boolean request) {
        synchronized (this) {
            // A reply goes to the first session of the account waiting in state 2 whose token
            // matches the id; with no id or no match it is dropped.
            if (!request) {
                for (int i = 0; i < this.sessions.size(); i++) {
                    ChatSession session = (ChatSession) this.sessions.elementAt(i);
                    if (session.account == account && session.state == 2 && id != null && session.matchesToken(id, id.length)) {
                        session.dispatchReply(history);
                        return;
                    }
                }
                return;
            }
            // one the client has no reader for is dropped here: nothing waits for it or answers it
            int primitive = primitiveOf(history);
            boolean known = false;
            for (int i = 0; i < INCOMING.length; i++) {
                known |= INCOMING[i] == primitive;
            }
            if (!known) {
                return;
            }
            ChatSession session = newTransaction(primitive, account.altFlag, account);
            // A new session not yet in state 2 or 3 is moved on one stage and put in state 2
            // before it reads the transaction.
            if (session.state != 2 && session.state != 3) {
                session.incrementStage();
                session.state = 2;
            }
            session.dispatchReply(history);
            // Queued, so it reaches the ready queue once it is done.
            this.sessions.addElement(session);
            // A 1557 transaction also queues a 1554 one that takes over its data, to be sent with
            // the next exchange.
            if (primitive == 1557) {
                ProtocolPacket ack = (ProtocolPacket) newTransaction(1554, account.altFlag, account);
                ack.mergeFrom((ProtocolPacket) session);
                this.sessions.addElement(ack);
            }
            // Wakes the worker so the new sessions are handled without waiting out the 250 ms.
            notify();
        }
    }

    /** The code of the primitive under TransactionContent. */
    private static int primitiveOf(History history) {
        if (history.rewind()) {
            do {
                int[] tags = history.currentInts();
                // The first path that starts with 51 gives the primitive below it; none gives -1,
                // which matches no INCOMING code.
                if (tags.length > 1 && tags[0] == 51) {
                    return tags[1];
                }
            } while (history.moveForward());
        }
        return -1;
    }
}
