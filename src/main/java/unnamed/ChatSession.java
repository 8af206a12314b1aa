/*
 * Tracks one request/reply transaction of a chat protocol: a command type, a countdown of steps
 * (stage) and a state byte, plus per-command fields that concrete subclasses fill and send. The
 * constructor runs setCommand and then initForCommand. dispatchCommand (or dispatchStage for
 * command 285) calls the subclass send method and moves to state 1. handleStatus then either waits
 * for a reply, dispatches at once or ends the session, and dispatchReply routes replies to the
 * abstract process methods or to advanceStage. A static counter-plus-time buffer gives each
 * session a token that matchesToken compares against reply ids. Static buffers for modified UTF-8
 * encoding and decoding are shared by all sessions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public abstract class ChatSession {
    /**
     * State goes from 0 to 1 when a request is sent, from 1 to 2 when handleStatus accepts a
     * status and a reply is still due, and to 3 through markDone, the last advanceStage, or direct
     * assignments in dispatchReply, handleResult and resetForCommand. dispatchCommand and
     * dispatchStage send only in state 0.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_DONE = 3;
    /**
     * Step count initForCommand gives a command unless its case overrides it; each step is one
     * request/reply round that advanceStage counts down.
     */
    private static final int DEFAULT_STAGE = 1;
    /**
     * 90 seconds, added to the current time whenever a reply is awaited in state 2.
     */
    private static final int TIMEOUT_MS = 90000;

    public int sessionId;
    public int commandType;
    /**
     * Steps still to run; for command 285, dispatchStage reads 2 as the request step and 1 as the
     * response step.
     */
    public byte stage;
    public byte state;
    /**
     * 200 means nothing recorded. checkStatusCode stores any status above 200, handleStatus stores
     * 1000 plus the status, and handleResult stores -4.
     */
    public int statusCode;
    /**
     * Time in milliseconds after which isTimedOut reports true while state is 2.
     */
    public long deadline;
    public boolean closing;
    public boolean retained;
    /**
     * When true, a 200 status in handleStatus calls dispatchReply(null) at once instead of waiting
     * for a server reply.
     */
    public boolean needsAck;
    public boolean expectsReply;
    public boolean dirty;
    public String pendingText;
    public int retryCount;
    public Account account;
    public static byte[] timestampBuf;
    /**
     * Stays 0 until refreshTimestamp first runs, so updateToken copies nothing and matchesToken,
     * which rejects length 0, matches nothing until then. The counter bytes also start as zero
     * bytes rather than '0' digits, so refreshTimestamp needs to run before tokens are used.
     */
    public static int tokenLength;
    public byte[] tokenBytes;
    /**
     * When non-empty, matchesToken checks reply ids against these strings instead of tokenBytes.
     */
    public Vector knownNames;
    /**
     * Set by setPath (1), setLists (3), setKeyword (4), setNameOnly (5), setListRename (6) or
     * setContactLabel (any given value). It is read by dispatchAction to pick the send method and
     * by handleResult to decide how a reply ends the session.
     */
    public byte actionType;
    public byte subKind;
    public byte presenceValue;
    public boolean presenceSet;
    public byte availabilityValue;
    public boolean availabilitySet;
    public String userId;
    public String alias;
    public String contactLabel;
    public String suffix;
    public String domain;
    public String sessionKey;
    public Vector recipients;
    public Vector contactList;
    public Vector groupList;
    public Vector itemKeys;
    public Vector subList;
    public Vector participants;
    public String status;
    public String nickname;
    public String targetUser;
    public boolean targetVisible;
    public boolean targetSet;
    public String extra;
    public byte[] cookie;
    public String rawSender;
    public boolean rawSet;
    public boolean optionFlag;
    public byte protocolCode;
    public boolean useAltProtocol;
    public String label;
    public String secretKey;
    public boolean blocked;
    public String body;
    public String contentType;
    public String messageText;
    public byte encoding;
    public int checksum;
    public String path;
    public String keyword;
    public byte[] keywordBytes;
    public byte[] contactLabelBytes;
    public boolean online;
    public String presence;
    public String content;
    public byte[] contentBytes;
    public int mode;
    public byte[] salt;
    public int offset;
    public String modeInfo;
    public String oldListName;
    public String newListName;
    public byte[] keyMaterial;
    public byte[] digest;
    public int writePos;
    public Vector listA;
    public Vector listB;
    public String loginName;
    public String hostName;
    public byte[] dataBuf;
    public int position;
    public int expectedLength;
    public int count;
    public int sequence;
    /** The peer of a reply: the sender of a message or the user who asks to add this account. */
    public String subject;
    /** The list a presence request asks for, and its reply is about. */
    public String listName;
    public String presenceLabel;
    public byte messageType;
    /** Notification type of a server transaction 2570; 90 asks to add this account. */
    public byte requestType;
    public int heartbeatInterval;

    public abstract void sendBlockList() throws IOException;
    public abstract void sendPacket() throws IOException;
    public abstract void sendEmoticonList() throws IOException;
    public abstract void sendGetList() throws IOException;
    public abstract void sendPolling() throws IOException;
    public abstract void sendLoginRequest() throws IOException;
    public abstract void sendUpdatePresence() throws IOException;
    public abstract void sendCapabilities() throws IOException;
    public abstract void sendMessageDelivered() throws IOException;
    public abstract void sendListMembers() throws IOException;
    public abstract void sendMessageRequest() throws IOException;
    public abstract void sendPresenceAuthUser() throws IOException;
    public abstract void sendGetPresence() throws IOException;
    public abstract void sendLogout() throws IOException;
    public abstract void sendCreateAttributeList() throws IOException;
    public abstract void sendServiceRequest() throws IOException;
    public abstract void sendLogin() throws IOException;
    public void sendCreateList() throws IOException {}
    public abstract void sendLoginResponse() throws IOException;
    public void sendRenameList() throws IOException {}
    public void sendGetBlockedList() throws IOException {}
    public void sendContactLabel() throws IOException {}
    public void sendAddContact() throws IOException {}
    public void sendDeleteList() throws IOException {}
    public void sendRemoveContacts() throws IOException {}

    public abstract void processPresence(Object obj);
    public abstract void processListManage(Object obj);
    public abstract void processMessage(Object obj);
    public abstract void processGetList(Object obj);
    public abstract void processBlockedList(Object obj);
    public abstract boolean matchesReply(Object obj);
    public abstract void processPresenceAuth(Object obj);
    public abstract void processNotification(Object obj);
    public abstract void processCapabilities(Object obj);
    public abstract void processPresenceNotification(Object obj);
    public abstract void processLogin(Object obj);
    /**
     * Scratch space shared by every session for buildSignature; case 285 of initForCommand grows
     * it to at least 256 bytes, and each signature round must fit in it.
     */
    public static byte[] outBuffer;
    /**
     * Reused by encodeUtf for every call; it is reset first, so one result does not leak into the
     * next.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static DataOutputStream stream = new DataOutputStream(buffer);
    /**
     * Holds a two-byte length prefix followed by up to 2500 bytes of encoded text for the decode
     * helpers.
     */
    private static byte[] decodeBuffer;
    private static ByteArrayInputStream streamBuffer;
    private static DataInputStream stream2;
    /**
     * Set by setLogStream; shared by all sessions.
     */
    public static OutputStream output;

    static {
        // Allocated zero-filled, not filled with '0' digits; refreshTimestamp is what writes the
        // digits.
        timestampBuf = new byte[100];
        decodeBuffer = new byte[2502];
        streamBuffer = new ByteArrayInputStream(decodeBuffer);
        stream2 = new DataInputStream(streamBuffer);
    }

    public ChatSession(int command, int sessionId, Account account) {
        this.sessionId = sessionId;
        this.account = account;
        dirty = false;
        nickname = null;
        alias = null;
        suffix = null;
        needsAck = false;
        secretKey = null;
        domain = null;
        // Allocated before setCommand because setCommand's updateToken copies the token into this
        // array.
        tokenBytes = new byte[100];
        // setCommand leaves stage at 0 and initForCommand then sets the per-command stage, so
        // swapping these calls would leave the wrong stage.
        setCommand(command);
        initForCommand();
    }

    /**
     * Lets the session be reused for another command: it clears progress and statusCode and issues
     * a fresh token, but leaves stage at 0. initForCommand has to follow before dispatchCommand
     * will send anything.
     */
    public final void setCommand(int command) {
        pendingText = "";
        this.commandType = command;
        statusCode = 200;
        stage = 0;
        state = 0;
        deadline = 0;
        updateToken();
        retryCount = 0;
    }

    /**
     * Makes the session sendable again as a single step without renewing the token: stage 1 with
     * state 0 makes isActive true.
     */
    public final void resetStage() {
        statusCode = 200;
        stage = 1;
        state = 0;
        deadline = 0;
    }

    public static final void setLogStream(OutputStream stream) {
        output = stream;
    }

    /**
     * The same condition dispatchCommand checks before sending for every command except 285.
     */
    public final boolean isActive() {
        return stage > 0 && state == 0;
    }

    /**
     * Acts only in state 1 or 2. A 200 with needsAck dispatches at once with a null reply. A 200
     * with a positive flag waits up to TIMEOUT_MS for a reply. A 200 with flag 0 ends the session.
     * Any other status, or 200 with a negative flag, returns to state 0 so the request can be sent
     * again.
     */
    public final void handleStatus(int status, int flag) {
        if (state == 1 || state == 2) {
            boolean ok = status == 200;
            if (ok && needsAck) {
                state = 2;
                // For command 33 at stage 1, this runs advanceStage(false) right away: stage 1
                // becomes 0 and state becomes 3, ending the session.
                dispatchReply(null);
                return;
            }
            if (ok && flag > 0) {
                state = 2;
                deadline = System.currentTimeMillis() + TIMEOUT_MS;
                return;
            }
            if (ok && flag == 0) {
                // Only reached with status 200, so the stored value is 1000 + 200 = 1200.
                statusCode = status >= 200 ? 1000 + status : -4;
                markDone();
                return;
            }
            // Back to state 0, so the next dispatchCommand sends the same step again.
            state = 0;
        }
    }

    /**
     * Pushes the deadline 90 seconds further while a reply is awaited; in other states it does
     * nothing.
     */
    public final void refreshDeadline() {
        if (state == 2) {
            deadline = System.currentTimeMillis() + TIMEOUT_MS;
        }
    }

    /**
     * Closes one step after a reply and acts only in state 2 with stage above 0. Example: stage 2
     * becomes 1 with state 0, so the next step can be sent; stage 1 becomes 0 with state 3.
     * Passing true renews the token first, so ids of the step just closed stop matching when
     * knownNames is empty.
     */
    public final void advanceStage(boolean updateToken) {
        if (state == 2 && stage > 0) {
            if (updateToken) {
                updateToken();
            }
            stage--;
            state = (byte) (stage > 0 ? STATE_IDLE : STATE_DONE);
        }
    }

    /**
     * Renewing the token here means later replies carrying the old token no longer pass
     * matchesToken while knownNames is empty.
     */
    public final void markDone() {
        stage = 0;
        updateToken();
        state = 3;
    }

    public final boolean isDone() {
        return state == 3;
    }

    /**
     * Only a session waiting for a reply can time out; deadline is set by handleStatus or
     * refreshDeadline.
     */
    public final boolean isTimedOut() {
        return state == 2 && deadline < System.currentTimeMillis();
    }

    public final byte[] getAccountKey() {
        return account.headerBytes;
    }

    // Fills the buffer with '0' digits followed by the current time in base 36.
    public static final void refreshTimestamp() {
        int i;
        // Every byte is reset to '0', so a shorter time string after a rebuild leaves '0' padding
        // past tokenLength, not stale digits.
        for (i = 0; i < timestampBuf.length; i++) {
            timestampBuf[i] = (byte) '0';
        }
        tokenLength = 4;
        byte[] timeBytes = Long.toString(System.currentTimeMillis(), 36).getBytes();
        // Time digits start at index 4 because indexes 0-3 hold the decimal counter that
        // updateToken increments; tokenLength ends up as 4 plus the length of the base-36 time
        // string.
        System.arraycopy(timeBytes, 0, timestampBuf, tokenLength, timeBytes.length);
        tokenLength += timeBytes.length;
    }

    // Increments the four-digit decimal counter at the start of the buffer; on overflow the timestamp is rebuilt.
    public final void updateToken() {
        // Example: counter "0009" becomes "0010", because byte 3 passes '9', is set to '0' and
        // carries into byte 2. From "9999" the carry leaves byte 0, and refreshTimestamp writes a
        // new time with the counter back at "0000".
        int carry = 0;
        int i;
        for (i = 3; i >= 0; i--) {
            if (i == 3 || carry != 0) {
                timestampBuf[i]++;
                carry = 0;
            }
            if (timestampBuf[i] > '9') {
                timestampBuf[i] = (byte) '0';
                carry = 1;
            }
        }
        if (carry != 0) {
            refreshTimestamp();
        }
        // Only tokenLength bytes are copied into this session's tokenBytes, and matchesToken
        // compares exactly that many. tokenBytes has 100 bytes, the same size as timestampBuf.
        System.arraycopy(timestampBuf, 0, tokenBytes, 0, tokenLength);
    }

    /**
     * Tells whether a reply's id bytes belong to this session; a null or zero-length id never
     * matches. With a non-empty knownNames, only those names are tried, compared by
     * String.getBytes at exact length, and tokenBytes is ignored. Otherwise the id must equal the
     * first tokenLength bytes of tokenBytes. data must hold at least length bytes.
     */
    public final boolean matchesToken(byte[] data, int length) {
        int i;
        byte[] refBytes;
        if (data != null && length != 0) {
            if (knownNames != null && knownNames.size() > 0) {
                for (i = 0; i < knownNames.size(); i++) {
                    refBytes = ((String) knownNames.elementAt(i)).getBytes();
                    if (refBytes.length == length) {
                        boolean matched = true;
                        for (int j = 0; j < refBytes.length; j++) {
                            if (data[j] != refBytes[j]) {
                                matched = false;
                                break;
                            }
                        }
                        if (matched) {
                            return true;
                        }
                    }
                }
                return false;
            }
            if (length == tokenLength) {
                for (i = 0; i < tokenLength; i++) {
                    if (data[i] != tokenBytes[i]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies the shared defaults and then the case for commandType. A case that sets stage to 0
     * means dispatchCommand sends nothing for that command, apart from 285, whose stage comes from
     * setMode. State is changed only by cases 1051 and 1554 and, through resetForCommand, by 1557.
     */
    public final void initForCommand() {
        needsAck = false;
        expectsReply = true;
        stage = DEFAULT_STAGE;
        retained = false;
        retryCount = 0;
        switch (commandType) {
            case 33:
                expectsReply = false;
                needsAck = true;
                return;
            case 49:
                stage = 0;
                expectsReply = false;
                return;
            case 268:
                count = 0;
                return;
            case 272:
                stage = 0;
                return;
            case 285:
                stage = 0;
                // outBuffer is static and only grows, so sessions share one buffer. keyMaterial
                // has 16 bytes, so each buildSignature round hex-encodes to 32 characters.
                if (outBuffer == null || outBuffer.length < 256) {
                    outBuffer = new byte[256];
                }
                if (keyMaterial == null) {
                    keyMaterial = new byte[16];
                }
                return;
            case 287:
                return;
            case 299:
                return;
            case 1032:
            case 1037:
            case 1046:
                if (listA == null) {
                    listA = new Vector();
                }
                if (listB == null) {
                    listB = new Vector();
                }
                userId = null;
                // The lists are emptied in place rather than replaced, so a caller holding them
                // sees the cleared contents.
                listA.removeAllElements();
                listB.removeAllElements();
                keyword = null;
                keywordBytes = null;
                subList = null;
                return;
            case 1040:
            case 1547:
                if (itemKeys == null) {
                    itemKeys = new Vector();
                }
                itemKeys.removeAllElements();
                return;
            case 1042:
                break;
            case 1048:
            case 1053:
                alias = null;
                userId = null;
                contactList = null;
                return;
            case 1049:
                if (dataBuf == null) {
                    dataBuf = new byte[100];
                }
                position = 0;
                // handleIdle tests for exactly 200 to choose sendMessageDelivered over sendPacket.
                expectedLength = 200;
                presence = "";
                online = false;
                needsAck = true;
                return;
            case 1051:
                if (dataBuf == null) {
                    dataBuf = new byte[100];
                }
                // Stage 2 with state 2 puts the session straight into waiting for replies:
                // dispatchCommand sends nothing, because state is not 0.
                stage = 2;
                state = 2;
                needsAck = true;
                position = 0;
                expectedLength = 200;
                break;
            case 1052:
                targetSet = false;
                targetUser = "";
                targetVisible = true;
                rawSender = "";
                rawSet = false;
                protocolCode = 0;
                useAltProtocol = true;
                return;
            case 1542:
                userId = null;
                recipients = null;
                blocked = false;
                return;
            case 1551:
            case 1557:
            case 1558:
                resetForCommand();
                return;
            case 1554:
                // State 0 with stage 1 lets dispatchCommand reach handleIdle on the next call.
                stage = 1;
                state = 0;
                needsAck = true;
                return;
            case 1559:
                status = null;
                label = null;
                body = null;
                contentType = null;
                checksum = 0;
                encoding = 0;
                return;
            case 1826:
                return;
            case 2570:
                if (dataBuf == null) {
                    dataBuf = new byte[100];
                }
                expectedLength = 200;
                needsAck = true;
                return;
            default:
                return;
        }
        // Shared by 1042 and 1051.
        presenceValue = -1;
        presenceSet = false;
        availabilityValue = -1;
        availabilitySet = false;
        userId = null;
        alias = null;
        contactList = null;
        if (recipients == null) {
            recipients = new Vector();
            return;
        }
        recipients.removeAllElements();
    }

    /**
     * Command 285 goes to dispatchStage, which makes its own state check; every other command
     * sends only when state is 0 and stage is above 0. If a send method throws, the exception
     * leaves before state is set to 1, so the session stays sendable.
     */
    public final void dispatchCommand() throws IOException {
        if (commandType == 285) {
            dispatchStage();
            return;
        }
        if (state != 0 || stage <= 0) {
            return;
        }
        switch (commandType) {
            case 33:
                sendPolling();
                break;
            case 268:
                sendCapabilities();
                break;
            case 287:
                sendLogout();
                break;
            case 302:
                sendServiceRequest();
                break;
            case 1031:
                sendCreateAttributeList();
                break;
            case 1032:
            case 1037:
            case 1046:
                dispatchAction();
                break;
            case 1040:
                sendGetList();
                break;
            case 1042:
                sendGetPresence();
                break;
            case 1049:
            case 1051:
            case 2570:
                sendPacket();
                break;
            case 1050:
                sendPresenceAuthUser();
                break;
            case 1052:
                // 112 is 0x70, so for these protocols a 0x70 code is always sent with
                // useAltProtocol, which mapFormatCode turns into 12.
                if ((account.protocol.equals("yhoo") || account.protocol.equals("future")) && protocolCode == 112) {
                    useAltProtocol = true;
                }
                sendUpdatePresence();
                break;
            case 1542:
                sendBlockList();
                break;
            case 1547:
                sendGetBlockedList();
                break;
            case 1554:
                handleIdle();
                break;
            case 1559:
                sendMessageRequest();
                break;
            case 1826:
                sendEmoticonList();
                break;
            default:
                break;
        }
        // Also set for a command with no case above, which then waits in state 1 without having
        // sent anything.
        state = 1;
    }

    /**
     * Routes a reply, or the null from handleStatus, by command. Commands 49 and 272 end in state
     * 3 whatever matchesReply returns. 287, 1052, 1542 and 1559 advance only when matchesReply
     * accepts the reply. 33, 302, 1031 and 1050 advance without a check. The remaining commands
     * hand the reply to a process method and leave any state change to it.
     */
    public final void dispatchReply(Object arg) {
        switch (commandType) {
            case 33:
                advanceStage(false);
                return;
            case 49:
                matchesReply(arg);
                state = 3;
                return;
            case 268:
                processCapabilities(arg);
                return;
            case 272:
                matchesReply(arg);
                state = 3;
                return;
            case 285:
                processLogin(arg);
                return;
            case 287:
                if (matchesReply(arg)) {
                    advanceStage(true);
                    return;
                }
                return;
            case 302:
                advanceStage(false);
                return;
            case 1031:
                advanceStage(true);
                return;
            case 1032:
            case 1037:
            case 1046:
                handleResult(arg);
                return;
            case 1040:
                processGetList(arg);
                return;
            case 1042:
                processPresence(arg);
                return;
            case 1049:
                processPresenceAuth(arg);
                return;
            case 1050:
                advanceStage(true);
                return;
            case 1051:
                processPresenceNotification(arg);
                return;
            case 1052:
                if (matchesReply(arg)) {
                    advanceStage(false);
                    return;
                }
                return;
            case 1542:
                if (matchesReply(arg)) {
                    advanceStage(false);
                    return;
                }
                return;
            case 1547:
                processBlockedList(arg);
                return;
            case 1551:
            case 1557:
            case 1558:
                processMessage(arg);
                return;
            case 1559:
                if (matchesReply(arg)) {
                    advanceStage(false);
                    return;
                }
                return;
            case 1826:
                return;
            case 2570:
                processNotification(arg);
                return;
            default:
                return;
        }
    }

    /**
     * Below 200 fails without recording anything, and 200 passes. 201 is recorded in statusCode
     * but still passes. Any other status above 200 is recorded and ends the session: for example,
     * 404 returns false with statusCode 404 and state 3.
     */
    public final boolean checkStatusCode(int status) {
        if (status < 200) {
            return false;
        }
        if (status == 200) {
            return true;
        }
        if (status > 200) {
            statusCode = status;
            if (status == 201) {
                return true;
            }
            markDone();
            return false;
        }
        return true;
    }

    public final void setFormatCode(int code) {
        // Code 9 gives 0x5f, 11 gives 0x64, and 10 gives 0x64 on aim, icq or myspace accounts and
        // 0x70 otherwise; every other code gives 0x70. Only code 12 sets useAltProtocol.
        protocolCode = (byte) (code == 9 ? 0x5f : code == 10 ? (account.hasProtocol("aim") || account.protocol.equals("icq") || account.protocol.equals("myspace") ? 0x64 : 0x70) : code == 11 ? 0x64 : 0x70);
        useAltProtocol = code == 12;
    }

    public final byte mapFormatCode() {
        // Inverse of setFormatCode: 0x70 maps to 12 with useAltProtocol and 13 without, 0x64 to 10
        // or 11 depending on protocol, and anything else to 9. Example: code 10 on an account
        // without those protocols is stored as 0x70 without the flag and comes back as 13.
        return (byte) (protocolCode == 0x70 ? (useAltProtocol ? 12 : 13) : protocolCode == 0x64 ? (account.hasProtocol("aim") || account.hasProtocol("icq") || account.hasProtocol("myspace") ? 10 : 11) : 9);
    }

    public final void setTarget(String user, boolean visible) {
        // targetSet records that a target was supplied; case 1052 of initForCommand clears it
        // along with the target fields.
        targetSet = true;
        targetUser = user;
        targetVisible = visible;
    }

    public final void setRawSender(String sender) {
        rawSender = sender;
        rawSet = true;
    }

    /**
     * The recipient, timestamp, label and extra values are only used as shown: the timestamp and
     * extra encodings are thrown away. checksum is the first short of the UTF encoding, which is
     * the byte length of text.
     */
    public final void setMessage(String text, String recipient, String length, String timestamp, String label, String tag, String extra) {
        content = text;
        contentBytes = encodeUtf(text);
        status = recipient;
        encodeUtf(timestamp);
        this.label = label;
        encodeUtf(extra);
        this.encoding = 22;
        // contentBytes is null when text is null, so text must be non-null here.
        checksum = RecordBuffer.readShort(contentBytes, 0);
        contentType = "text/plain";
    }

    /**
     * Prepares the message commands, overriding initForCommand's defaults: 1551 takes two steps,
     * 1558 one, and 1557 starts finished (stage 0, state 3), so dispatchCommand never sends it.
     * The per-message fields are cleared, and encoding and contentType go back to 22 and
     * text/plain.
     */
    public final void resetForCommand() {
        if (dataBuf == null) {
            dataBuf = new byte[100];
        }
        switch (commandType) {
            case 1551:
                stage = 2;
                break;
            case 1557:
                stage = 0;
                state = 3;
                needsAck = true;
                break;
            case 1558:
                stage = 1;
                break;
        }
        expectedLength = 200;
        sessionKey = null;
        content = null;
        contentBytes = null;
        label = null;
        position = 0;
        checksum = 0;
        encoding = 22;
        contentType = "text/plain";
        body = null;
        extra = "";
    }

    /**
     * Used by command 1554. Case 1554 of initForCommand does not set expectedLength, so the branch
     * depends on what the caller or an earlier command left; a fresh session holds 0 and goes to
     * sendPacket.
     */
    public final void handleIdle() throws IOException {
        if (expectedLength == 200) {
            sendMessageDelivered();
        } else {
            sendPacket();
        }
    }

    public final void setPath(String path) {
        this.path = path;
        actionType = 1;
    }

    /**
     * actionType comes from the caller. dispatchAction sends only for 2 (sendAddContact) and 7
     * (sendContactLabel) among values above 1, and handleResult fails any value above 7.
     */
    public final void setContactLabel(String path, String label, String userId, byte type) {
        this.path = path;
        this.contactLabel = label;
        contactLabelBytes = encodeUtf(label);
        this.userId = userId;
        actionType = type;
    }

    public final void setLists(Vector participants, Vector allowList) {
        contactList = participants;
        subList = allowList;
        actionType = 3;
    }

    public final void setNameOnly(String path) {
        this.path = path;
        actionType = 5;
    }

    public final void setKeyword(String path, String keyword) {
        this.path = path;
        // An empty keyword is stored as null, so keywordBytes becomes null too.
        this.keyword = (keyword == null || keyword.length() == 0) ? null : keyword;
        keywordBytes = encodeUtf(this.keyword);
        actionType = 4;
    }

    public final void setListRename(String oldListName, String newListName) {
        actionType = 6;
        this.oldListName = oldListName;
        this.newListName = newListName;
    }

    /**
     * Picks the list operation recorded by the setters; a value outside 1-7 sends nothing.
     */
    public final void dispatchAction() throws IOException {
        switch (actionType) {
            case 1:
                sendListMembers();
                return;
            case 2:
                sendAddContact();
                return;
            case 3:
                sendRemoveContacts();
                return;
            case 4:
                sendCreateList();
                return;
            case 5:
                sendDeleteList();
                return;
            case 6:
                sendRenameList();
                return;
            case 7:
                sendContactLabel();
                return;
            default:
                return;
        }
    }

    /**
     * On a matching reply, actions 1 and 7 pass the reply to processListManage and finish. Actions
     * above 7 record -4 and end. Other actions, and replies that do not match, fall through to
     * advanceStage. Example: action 3 at stage 1 in state 2 ends with stage 0 and state 3.
     */
    public final void handleResult(Object arg) {
        if (matchesReply(arg)) {
            if (actionType == 1 || actionType == 7) {
                processListManage(arg);
                // advanceStage below then does nothing, since it needs state 2.
                state = 3;
            } else if (actionType > 7) {
                statusCode = -4;
                markDone();
                return;
            }
        }
        advanceStage(false);
    }

    public final void setGreeting(boolean flag, String text) {
        presence = text;
        online = flag;
    }

    public final void setContacts(Vector allowList, String userId) {
        setContactsWithGroups(allowList, userId, null);
    }

    /**
     * setContacts passes null here, so recipients is cleared.
     */
    public final void setContactsWithGroups(Vector allowList, String userId, Vector blockList) {
        contactList = allowList;
        this.userId = userId;
        recipients = blockList;
    }

    /**
     * Mode 0 is a one-step login. Modes 1 and 2 take two steps: dispatchStage sends sendLoginRequest
     * first and sendLoginResponse second. An unknown mode leaves stage unchanged.
     */
    public final void setMode(int mode, String userId, byte[] salt, int offset, String info) {
        this.mode = mode;
        switch (this.mode) {
            case 0:
                stage = 1;
                break;
            case 1:
                stage = 2;
                break;
            case 2:
                stage = 2;
                break;
        }
        this.userId = userId;
        this.salt = salt;
        this.offset = offset;
        modeInfo = info;
    }

    /**
     * Runs the login steps of command 285. Stage 2 sends sendLoginRequest; after advanceStage
     * drops stage to 1 with state 0, the next call sends the response chosen by mode. Stage 0 or
     * an unknown mode sends nothing but still moves to state 1.
     */
    public final void dispatchStage() throws IOException {
        if (state != 0) {
            return;
        }
        switch (stage) {
            case 1:
                switch (mode) {
                    case 0:
                        sendLogin();
                        break;
                    case 1:
                        sendLoginResponse();
                        break;
                    case 2:
                        sendLoginResponse();
                        break;
                }
                break;
            case 2:
                sendLoginRequest();
                break;
        }
        state = 1;
    }

    // Builds three hex-encoded digests of the challenge combined with the stored credentials.
    public final byte[] buildSignature(byte[] challenge, int length) {
        byte[] result;
        Md5Digest digest;
        Md5Digest digest2;
        Md5Digest digest3;
        String norm;
        byte[] normBytes;
        // 96 bytes hold three 32-character hex strings, one per round. outBuffer and keyMaterial
        // come from case 285 of initForCommand, and salt, suffix, loginName and secretKey must all
        // be set before this runs.
        result = new byte[96];
        writePos = 0;
        // Round one: challenge, raw salt bytes, then suffix. writePos is reset before each round,
        // so rounds overwrite outBuffer from index 0.
        System.arraycopy(challenge, 0, outBuffer, writePos, length);
        writePos += length;
        System.arraycopy(salt, 0, outBuffer, writePos, salt.length);
        writePos += salt.length;
        System.arraycopy(suffix.getBytes(), 0, outBuffer, writePos, suffix.length());
        writePos += suffix.length();
        digest = new Md5Digest();
        digest.update(keyMaterial, outBuffer, writePos);
        int offset = 0;
        // hexEncodeInto returns 0 when result lacks room, which would leave offset where it was.
        offset += hexEncodeInto(keyMaterial, result, offset);
        writePos = 0;
        System.arraycopy(challenge, 0, outBuffer, writePos, length);
        writePos += length;
        // Round two uses the same layout but replaces the salt with its lower-cased alphanumeric
        // form.
        norm = normalizeName(salt);
        normBytes = norm.getBytes();
        System.arraycopy(normBytes, 0, outBuffer, writePos, norm.length());
        writePos += norm.length();
        System.arraycopy(suffix.getBytes(), 0, outBuffer, writePos, suffix.length());
        writePos += suffix.length();
        digest2 = new Md5Digest();
        digest2.update(keyMaterial, outBuffer, writePos);
        offset += hexEncodeInto(keyMaterial, result, offset);
        writePos = 0;
        // Round three: challenge, loginName, then secretKey.
        System.arraycopy(challenge, 0, outBuffer, writePos, length);
        writePos += length;
        System.arraycopy(loginName.getBytes(), 0, outBuffer, writePos, loginName.length());
        writePos += loginName.length();
        System.arraycopy(secretKey.getBytes(), 0, outBuffer, writePos, secretKey.length());
        writePos += secretKey.length();
        digest3 = new Md5Digest();
        digest3.update(keyMaterial, outBuffer, writePos);
        offset += hexEncodeInto(keyMaterial, result, offset);
        return result;
    }

    // Lower-cases the text and keeps only ASCII letters and digits.
    public static String normalizeName(byte[] src) {
        int i;
        char ch;
        StringBuffer buffer = new StringBuffer(new String(src));
        for (i = 0; i < buffer.length(); i++) {
            ch = buffer.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                ch = Character.toLowerCase(ch);
                buffer.setCharAt(i, ch);
            }
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z')) {
                continue;
            }
            // After a deletion the next character shifts into index i, so i is stepped back to
            // test it.
            buffer.deleteCharAt(i);
            i--;
        }
        return buffer.toString();
    }

    /**
     * Writes two lowercase hex digits per input byte and returns the count, 2 * input.length. It
     * returns 0 and writes nothing if they would not fit. Example: byte 0xAF gives nibbles 10 and
     * 15, which become 97 + 0 = 'a' and 97 + 5 = 'f'.
     */
    public static int hexEncodeInto(byte[] input, byte[] output, int offset) {
        int start;
        int pos;
        int i;
        int nibble;
        if (offset + (input.length * 2) > output.length) {
            return 0;
        }
        start = offset;
        pos = offset;
        for (i = 0; i < input.length; i++) {
            nibble = (input[i] >> 4) & 0xF;
            output[pos++] = (byte) (nibble < 10 ? 48 + nibble : 97 + (nibble - 10));
            nibble = input[i] & 15;
            output[pos++] = (byte) (nibble < 10 ? 48 + nibble : 97 + (nibble - 10));
        }
        return pos - start;
    }

    /**
     * Returns new display names from itemKeys, which cases 1040 and 1547 of initForCommand create;
     * the stored keys are left unchanged.
     */
    public final Vector collectNames() {
        Vector result;
        String name;
        result = new Vector();
        for (int i = 0; i < itemKeys.size(); i++) {
            name = unescapeName((String) itemKeys.elementAt(i));
            result.addElement(name);
        }
        return result;
    }

    public final void setBlocked(String userId, boolean blocked) {
        this.userId = userId;
        this.blocked = blocked;
    }

    /**
     * Returns DataOutputStream.writeUTF output: a two-byte big-endian length, then modified UTF-8.
     * Example: "hi" gives 0x00, 0x02, 'h', 'i'. Text whose encoding exceeds 65535 bytes makes
     * writeUTF throw, and null is returned.
     */
    public static final byte[] encodeUtf(String value) {
        if (value == null) {
            return null;
        }
        try {
            buffer.reset();
            stream.writeUTF(value);
            return buffer.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Prepends a big-endian length before reading, so data needs no prefix. Example: length 300
     * writes 0x01 and 0x2C. length can be at most 2500 so that the copy fits decodeBuffer;
     * resetting both streams puts reading back at index 0.
     */
    public static final String decodeUtfWithLength(byte[] data, int length) {
        if (data == null) {
            return null;
        }
        try {
            decodeBuffer[0] = (byte) ((length >> 8) & 255);
            decodeBuffer[1] = (byte) (length & 255);
            System.arraycopy(data, 0, decodeBuffer, 2, length);
            streamBuffer.reset();
            stream2.reset();
            return stream2.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Expects data that already starts with the two-byte length, as encodeUtf produces, and at
     * most 2502 bytes in all.
     */
    public static final String decodeUtf(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            System.arraycopy(data, 0, decodeBuffer, 0, data.length);
            streamBuffer.reset();
            stream2.reset();
            return stream2.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The prefix test ignores case, so "WV:x" is kept as is; null is returned unchanged.
     */
    public static String addWvPrefix(String name) {
        if (name != null && !name.regionMatches(true, 0, "wv:", 0, 3)) {
            name = "wv:" + name;
        }
        return name;
    }

    public final String buildUri(String target) {
        StringBuffer buffer = new StringBuffer();
        String domain = account.userId;
        if (target == null || target.regionMatches(true, 0, "wv:/", 0, 4)) {
            return "";
        }
        if (account.hasProtocol("msn")) {
            domain = AppController.toMsnName(domain);
        } else if (account.hasProtocol("yhoo") && domain.indexOf('@') > 0) {
            domain = domain.substring(0, domain.indexOf('@'));
        }
        buffer.append("wv:");
        if (domain.indexOf('@') > 0) {
            buffer.append(domain.substring(0, domain.indexOf('@')));
            buffer.append('/').append(target);
            buffer.append(domain.substring(domain.indexOf('@')));
        } else {
            buffer.append(domain);
            buffer.append('/').append(target);
        }
        if (account.escapeMode != 0 && (account.hasProtocol("yhoo") || account.hasProtocol("myspace"))) {
            return escapeSpaces(buffer.toString());
        }
        return buffer.toString();
    }

    /**
     * Adds one step to the countdown that advanceStage works through.
     */
    public final void incrementStage() {
        stage++;
    }

    /**
     * Spaces become "%20", or "%2520" on myspace. '@' becomes "%40" except on myspace. Stepping
     * index past each insertion keeps inserted text from being scanned again. Example on yhoo:
     * "wv:a b/list@h" becomes "wv:a%20b/list%40h".
     */
    public final String escapeSpaces(String input) {
        byte len;
        String search;
        StringBuffer buffer = new StringBuffer(input);
        int index = 0;
        if (input.indexOf(' ') != -1) {
            if (account.hasProtocol("myspace")) {
                len = 5;
                search = "%2520";
            } else {
                len = 3;
                search = "%20";
            }
            index = 0;
            while (true) {
                index = buffer.toString().indexOf(' ', index);
                if (index == -1) {
                    break;
                }
                buffer.deleteCharAt(index);
                buffer.insert(index, search);
                index += len;
            }
        }
        if (!account.hasProtocol("myspace") && input.indexOf('@') != -1) {
            index = 0;
            while (true) {
                index = buffer.toString().indexOf('@', index);
                if (index == -1) {
                    break;
                }
                buffer.deleteCharAt(index);
                buffer.insert(index, "%40");
                index += 3;
            }
        }
        return buffer.toString();
    }

    /**
     * Only names starting with "wv:" are changed. The prefix is dropped, then everything up to the
     * first '/', then everything from the first '@'. After that "%20" (or, if absent, "%2520")
     * becomes a space and "%40" becomes '@'. Example: "wv:a%20b/x%40y@host" gives "x@y", because
     * the cut at '@' happens before "%40" is decoded.
     */
    public static final String unescapeName(String name) {
        int index;
        byte len;
        String spaceStr;
        StringBuffer buffer;
        int start;
        if (name.regionMatches(true, 0, "wv:", 0, 3)) {
            name = name.substring(3);
            index = name.indexOf('/');
            if (index != -1) {
                name = name.substring(index + 1);
            }
            index = name.indexOf('@');
            if (index != -1) {
                name = name.substring(0, index);
            }
            len = 0;
            spaceStr = "";
            if (name.indexOf("%20") != -1) {
                len = 3;
                spaceStr = "%20";
            } else if (name.indexOf("%2520") != -1) {
                len = 5;
                spaceStr = "%2520";
            }
            if (len > 0) {
                buffer = new StringBuffer();
                start = 0;
                while (true) {
                    index = name.indexOf(spaceStr, start);
                    if (index == -1) {
                        break;
                    }
                    buffer.append(name.substring(start, index)).append(" ");
                    start = index + len;
                }
                buffer.append(name.substring(start));
                if (buffer.length() > 0) {
                    name = buffer.toString();
                }
            }
            if (name.indexOf("%40") != -1) {
                buffer = new StringBuffer();
                start = 0;
                while (true) {
                    index = name.indexOf("%40", start);
                    if (index == -1) {
                        break;
                    }
                    buffer.append(name.substring(start, index)).append("@");
                    start = index + 3;
                }
                buffer.append(name.substring(start));
                if (buffer.length() > 0) {
                    name = buffer.toString();
                }
            }
        }
        return name;
    }

    public static final String stripPrefix(String name) {
        if (name != null && name.regionMatches(true, 0, "wv:", 0, 3)) {
            name = name.substring(3);
        }
        return name;
    }

    /**
     * Replaces elements in place; every element must be a non-null String.
     */
    public static final void stripAllPrefixes(Vector list) {
        String item;
        for (int i = 0; i < list.size(); i++) {
            item = (String) list.elementAt(i);
            if (item.regionMatches(true, 0, "wv:", 0, 3)) {
                list.setElementAt(item.substring(3), i);
            }
        }
    }
}
