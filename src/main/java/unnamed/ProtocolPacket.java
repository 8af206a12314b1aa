/*
 * Builds binary request packets for a chat session and reads the fields of parsed replies back
 * into the inherited session state. Every send method writes through static helpers to the shared
 * ChatSession.output stream. Strings are framed by 3 and 0, integers by 195 and a size byte, and
 * the single byte 1 closes an element. Most requests start with writeAttr (session token plus an
 * account-type variant), then write fixed byte templates and values, and end with writeEnd.
 * Replies arrive as History cursors searched by tag value at a given depth; process methods copy
 * what they find into fields and usually finish with advanceStage. Names registered with addName
 * drive both writeNameTable and lookupNameOffset, so they must all be added before either is used.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ProtocolPacket extends ChatSession {
   /**
    * The reply currently being read. Every process method reassigns it, and the find helpers move
    * its cursor, so currentBytes and related calls return the entry left by the last successful
    * search.
    */
   public History reader = null;
   /**
    * Scratch space for writeValue(int). Being static, it is shared by all instances and replaced
    * with a fresh 16-byte array by each constructor.
    */
   private static byte[] buffer;
   /**
    * Flat list of triples (data buffer, Integer length, session key) filled by mergeFrom and
    * consumed by sendMessageDelivered.
    */
   public Vector pendingItems = null;
   /**
    * Ordered, duplicate-free list of names for the name table. Each name's byte offset depends on
    * its insertion order.
    */
   private Vector names = null;
   /**
    * The template arrays are copied verbatim to the output by writeBytes and picked by fixed index
    * in the send methods, so reordering the entries of any array changes the packets built from
    * it.
    */
   private static final byte[][] headerTemplates;
   private static final byte[][] attrTemplates;
   private static final byte[][] contactTemplates;
   private static final byte[][] nsTemplates;
   private static final byte[][] statusTemplates;
   private static final byte[][] queryTemplates;
   private static final byte[][] indexTemplates;
   private static final byte[][] textTemplates;
   private static final byte[][] itemTemplates;
   private static final byte[][] groupTemplates;
   private static final byte[][] versionTemplates;
   private static final byte[][] idTemplates;
   private static final byte[][] nameTemplates;
   private static final byte[][] listTemplates;
   private static final byte[][] fieldTemplates;
   private static final byte[][] folderTemplates;
   private static final byte[][] mediaTemplates;
   private static final byte[][] xmlnsTemplates;
   private static final byte[][] presenceTemplates;
   private static final byte[][] loginTemplates;
   private static final byte[][] pingTemplates;
   private static final byte[][] extTemplates;
   private static final byte[][] ackTemplates;
   private static final byte[][] vcardTemplates;
   private static final byte[][] lockTemplates;
   private static final byte[][] sendTemplates;
   private static final byte[][] aimTemplates;
   private static final byte[][] signatureTemplates;
   private static final byte[][] keyedTemplates;
   private static final byte[][] tailTemplates;
   private static final byte[][] endTemplates;
   private static final byte[][] binaryTemplates;
   private static final byte[][] attrBlockTemplates;
   private static final byte[][] variantTemplates;

   static {
      new Vector(10, 1);
      headerTemplates = new byte[][]{{0, 4, 92, 0, 0, -29, 9, 3, 49, 46, 50, 0, 1}, {0, 0, 102, -128}, {1, 100}, {0, 4, 92, 0, 0, -29, 6, 3, 49, 46, 49, 0, 1}, {0, 5, 97, 0, 0, 102, -128, 44, 1, 100, -128}, {44, 1, 1}, {11, 1, 1}, {0, 4, 92, 0, 0, -29, 12, 3, 49, 46, 51, 0, 1}};
      attrTemplates = new byte[][]{{1, 0, 0, -29, 4}};
      contactTemplates = new byte[][]{{0, 5, 107, 0, 0, 102, -128, 44, 1, 100}};
      nsTemplates = new byte[][]{{4}, {68}, {-125}};
      statusTemplates = new byte[][]{{0, 5, 72, 0, 0, 102, -128, 44, 1, 100}};
      queryTemplates = new byte[][]{{0, 6, 87, 72}, {1, 78, -128}, {1, 79}, {85, 86}, {85, 107, 72}, {1, 86}, {1, 108}, {1, 1, 77}, {1, 0, 9, 84}, {1, 83, 0, 0, 80}};
      indexTemplates = new byte[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};
      textTemplates = new byte[][]{{121, 122}};
      itemTemplates = new byte[][]{{0, 6, 82, 0, 0, 91}};
      groupTemplates = new byte[][]{{71, 96, 94}};
      byte[][] renameTemplates = new byte[][]{{0, 1, 107, 106, 100, -128, 71, 1, 115}, {1, 1, 104}};
      byte[] renameNames = new byte[]{120, 109, 108, 110, 115, 0, 82, 101, 110, 97, 109, 101, 76, 105, 115, 116, 0, 79, 108, 100, 78, 97, 109, 101, 0, 78, 101, 119, 78, 97, 109, 101, 0};
      versionTemplates = new byte[][]{{1, 0, 9, -57, 4, 0, 3, 97, 111, 108, 46, 99, 111, 109, 47, 86, 49, 46, 50, 0, 1, 68}, {6, 68, 17}, {1, 68, 25}};
      idTemplates = new byte[][]{{0, 4, 72, 0, 0, 76}, {0, 4, 70, 0, 0, 101, 94, -128, 10, 1, 125}};
      nameTemplates = new byte[][]{{0, 4, 77, 0, 0, 76}};
      listTemplates = new byte[][]{{0, 4, 86, 0, 0, 76}, {0, 1, 118, -128, 11, 1}, {0, 1, 118, -128, 44, 1}, {0, 1}};
      fieldTemplates = new byte[][]{{0, 0, 71}, {96, 94}, {1, 122}};
      folderTemplates = new byte[][]{{0, 0, 105}};
      mediaTemplates = new byte[][]{{0, 4, 82}, {0, 0, 121, 122}, {-29, 6, 3, 49, 46, 49, 0, 1, 0, 5, 33, 13, 46, 43, 1, 1}, {0, 4, 82}, {0, 0, 76}, {-29, 9, 3, 49, 46, 50, 0, 1, 0, 5, 33, 13, 46, 8, 43}, {-29, 12, 3, 49, 46, 51, 0, 1, 0, 5, 33, 13, 46, 8, 43}, {0, 9, 127, 0, 0, 122}};
      xmlnsTemplates = new byte[][]{{0, 0, -29, 4}};
      presenceTemplates = new byte[][]{{0, 9, -57, 4, 0}};
      loginTemplates = new byte[][]{{0, 1, 93, 0, 0, 122}, {1, 74}, {1, 0}, {1, 97}, {1, 114}, {1, 112}, {1, 1}, {1, 0, 1, 79, 3, 77, 68, 53, 0}, {1, 0, 1, 78}, {1, 74, 93}};
      pingTemplates = new byte[][]{{0, 4, 90, 0, 0, 122}, {1, 69}};
      extTemplates = new byte[][]{{0, 4, 71, 0, 0, -29, 12, 3, 49, 46, 51, 0, 1}, {0, 5, 46, 42}, {1, 0, 9, 127, 0, 0, 122}, {1, 1, 0, 4, 75}};
      ackTemplates = new byte[][]{{0, 1, 34}};
      vcardTemplates = new byte[][]{{0, 1, 76}, {0, 1, 74, 0, 5, 79, -128, 111, 1, 0, 3, 75, -128, 31, 1}, {71}, {72, -128, 7, 1}, {79, -128, 66, 1, 79, -128, 79, 1, 76}, {77}, {80, -128, 77, 1, 80, -128, 78, 1, 80, -128, 68, 1, 80, 3, 83, 83, 77, 83, 0, 1, 1}, {0, 0, 74, 119}, {1, 1, 0, 1}, {0, 3, 70}, {0, 3, 71, 0, 0, 80}, {1, 0, 3, 88}, {1, 99}, {1, 100}, {1, 97}, {1, 91}, {1, 87}, {1, 89}};
      lockTemplates = new byte[][]{{0, 10, 72, 0, 9, 87}};
      sendTemplates = new byte[][]{{0, 6, 70, 69, 0, 0}, {0, 11, 70, -128, 44, 1, 69, -128, 11, 1}};
      aimTemplates = new byte[][]{{0, 6, 70, 69, 0, 0, 88, -128, 44, 1}};
      signatureTemplates = new byte[][]{{0, 1, 110}, {0, 0, 74, 119}, {0, 0, 74, 93}, {1, 1, 0, 1}, {81, 0, 2, 124, 81, 103, 9, 38, 1}, {0, 1, 81, 0, 2, 124, 81, 103, 38, 9, 1, 1, 47, 35}, {95, 97, 29, 0, 8, 12, 1, 1}, {116, 56, 1}, {1, 47, 35, 1, 1, 0, 1, 70, -128, 11, 1, 1}};
      keyedTemplates = new byte[][]{{3, 16, 106}, {-55, 5, 3, 49, 46, 49, 0, 1}, {-55, 8, 3, 49, 46, 50, 0, 1}, {-55, 11, 3, 49, 46, 51, 0, 1}};
      byte[][] legacyKeyedTemplates = new byte[][]{{3, 16, 106}, {-55, 8, 3, 49, 46, 50, 0, 1}, {-55, 11, 3, 49, 46, 51, 0, 1}};
      tailTemplates = new byte[][]{{109, 110, 112, -128, 17, 1, 111}, {1, 1}};
      endTemplates = new byte[][]{{109, 110, 112, -128, 25, 1, 1}};
      binaryTemplates = new byte[][]{{0, 0, 113, 106, 75}};
      attrBlockTemplates = new byte[][]{{0, 0, 114, 116, 118, -128}, {1, 117}, {1, 1, -13, 7, 3, 49, 46, 49, 0, 1}, {1, 1, -13, 10, 3, 49, 46, 50, 0, 1}, {1, 1, -13, 13, 3, 49, 46, 51, 0, 1}};
      variantTemplates = new byte[][]{{0, 0, 114, 116, 118, -128, 32, 1, 53, 1, -13, 7, 3, 49, 46, 49, 0, 1}, {0, 0, 114, 116, 118, -128, 32, 1, 53, 1, -13, 10, 3, 49, 46, 50, 0, 1}, {0, 0, 114, 116, 118, -128, 32, 1, 53, 1, -13, 13, 3, 49, 46, 51, 0, 1}};
   }

   /**
    * Also replaces the shared static scratch buffer, so constructing a packet while another thread
    * is encoding an integer would disturb that encoding.
    */
   private ProtocolPacket(int type, Account account) {
      super(type, 2, account);
      buffer = new byte[16];
   }

   /**
    * Factory used in place of the private constructor.
    */
   public static final ProtocolPacket create(int type, Account account) {
      return new ProtocolPacket(type, account);
   }

   /**
    * Scans forward from the current position, or from the start when fromStart is set, and stops
    * on the first entry whose tag path holds value at level + 1. Level -1 therefore tests index 0.
    * On success the cursor stays on the match, so a later call with fromStart false resumes after
    * it; the while loops elsewhere rely on this to visit every match once. Entries whose path is
    * too short are skipped rather than failing.
    */
   private static boolean findTagWithValue(History source, int value, int level, boolean fromStart) {
      ++level;
      if (fromStart) {
         source.rewind();
      }

      while (source.moveForward()) {
         int[] tags = source.currentInts();
         if (level < source.currentIntCount() && tags[level] == value) {
            return true;
         }
      }

      return false;
   }

   /**
    * Resolves name to its index in the reply's string table and returns false at once, without
    * moving, when the name is absent. Otherwise it tests only the next entry, like findTagAt, and
    * steps back when that entry does not carry the index at level + 1.
    */
   private static boolean findStringTag(History source, String name, int level) {
      ++level;
      int index;
      if ((index = source.indexOfString(name)) == -1) {
         return false;
      }
      int[] tags;
      if (source.moveForward() && level < (tags = source.currentInts()).length && tags[level] == index) {
         return true;
      }
      source.moveBack();
      return false;
   }

   /**
    * Like findTagWithValue, but one entry must satisfy both conditions. Both levels must lie
    * inside that entry's path. For example, (42, 1, 11, 2) needs index 2 to hold 42 and index 3 to
    * hold 11.
    */
   private static boolean findTagPair(History source, int firstValue, int firstLevel, int secondValue, int secondLevel, boolean fromStart) {
      ++firstLevel;
      ++secondLevel;
      if (fromStart) {
         source.rewind();
      }

      while (source.moveForward()) {
         int[] tags = source.currentInts();
         int count = source.currentIntCount();
         if (firstLevel < count && secondLevel < count && tags[firstLevel] == firstValue && tags[secondLevel] == secondValue) {
            return true;
         }
      }

      return false;
   }

   // Checks only the next entry and steps back when it does not match.
   private static boolean findTagAt(History source, int value, int level) {
      ++level;
      if (source.moveForward()) {
         int[] tags = source.currentInts();
         if (level < source.currentIntCount() && tags[level] == value) {
            return true;
         }
      }

      source.moveBack();
      return false;
   }

   /**
    * Returns false only when a status entry (42 at level 1, 11 at level 2) exists and
    * checkStatusCode rejects its integer. A reply with no status entry counts as a match. Any text
    * entry (42/18) is decoded as UTF-8 into pendingText, whatever the status. The cursor is left
    * wherever the last search stopped, so callers that scan again rewind first.
    */
   public final boolean matchesReply(Object reply) {
      this.reader = (History)reply;
      boolean ok = true;
      if (findTagPair(this.reader, 42, 1, 11, 2, true)) {
         ok = this.checkStatusCode(this.reader.currentBytesAsInt());
      }

      if (findTagPair(this.reader, 42, 1, 18, 2, true)) {
         super.pendingText = decodeUtf8(this.reader.currentBytes(), 0, this.reader.currentByteLength());
      }

      return ok;
   }

   public final void sendPacket() throws IOException {
      // Re-sends the buffered data, up to position, wrapped with the integer 200 and five closing
      // separators.
      writeBinaryPrefixed(super.dataBuf, super.position, 200, super.account.accountType);
   }

   public final void sendUpdatePresence() throws IOException {
      // Only account types 11, 12 and 13 get a header variant; any other type goes straight to the
      // shared header.
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      switch (super.account.accountType) {
         case 11:
            writeBytes(headerTemplates[3]);
            break;
         case 12:
            writeBytes(headerTemplates[0]);
            break;
         case 13:
            writeBytes(headerTemplates[7]);
            break;
         default:
            break;
      }

      writeBytes(headerTemplates[4]);
      if (!super.useAltProtocol) {
         writeBytes(headerTemplates[5]);
      } else {
         writeBytes(headerTemplates[6]);
      }

      // A non-zero protocolCode adds a block that ends with the code written as a raw byte after
      // -128.
      if (super.protocolCode != 0) {
         writeBytes(indexTemplates[5]);
         writeByteValue((byte)110);
         writeBytes(headerTemplates[1]);
         writeByteValue((byte)44);
         writeBytes(headerTemplates[2]);
         writeByteValue((byte)-128);
         writeByteValue(super.protocolCode);
         writeRepeat(2);
      }

      // The raw sender is written only when both the flag is set and the value is non-null.
      if (super.rawSet && super.rawSender != null) {
         writeBytes(statusTemplates[0]);
         writeValue(super.rawSender);
         writeRepeat(2);
      }

      if (super.hostName != null && !TextUtils.isEmpty(super.hostName)) {
         writeBytes(contactTemplates[0]);
         writeValue(super.hostName);
         writeRepeat(2);
      }

      // Visibility is encoded the way writeFlag encodes booleans: headerTemplates[1] ends with
      // -128, then 44 follows for visible and 11 for hidden.
      if (super.targetSet && super.targetUser != null) {
         // One protocol sends the target through the name table as a namespaced PersonalStatus
         // element; the others use the plain indexed element. For the namespaced form, "xmlns",
         // the namespace string and "PersonalStatus" must already have been passed to addName, or
         // lookupNameOffset returns a wrong offset.
         if (super.account.protocol.equals("msn")) {
            writeBytes(attrTemplates[0]);
            writeByteValue(this.lookupNameOffset("xmlns"));
            writeBytes(nsTemplates[2]);
            writeByteValue(this.lookupNameOffset("http://www.imvendor.example/PAExt1.0"));
            writeSeparator();
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("PersonalStatus"));
            writeBytes(headerTemplates[1]);
            writeByteValue(super.targetVisible ? (byte)11 : (byte)44);
            // An empty target user is sent as the single byte 36 between separators instead of an
            // empty string value.
            if (super.targetUser.length() <= 0) {
               writeSeparator();
               writeByteValue((byte)36);
               writeSeparator();
            } else {
               writeBytes(headerTemplates[2]);
               writeValue(super.targetUser);
               writeRepeat(2);
            }
         } else {
            writeBytes(indexTemplates[5]);
            writeByteValue((byte)107);
            writeBytes(headerTemplates[1]);
            writeByteValue(super.targetVisible ? (byte)11 : (byte)44);
            writeBytes(headerTemplates[2]);
            writeValue(super.targetUser);
            writeRepeat(2);
         }
      }

      // Two closers end the presence block, then writeEnd closes the request.
      writeRepeat(2);
      writeEnd();
   }

   public final void sendMessageRequest() throws IOException {
      // Builds a message-send request. The content type, encoding and checksum come first, then
      // optional status and subject, then the body bytes.
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(queryTemplates[0]);
      writeFlag(super.account.hasProtocol("gtlk"));
      writeBytes(queryTemplates[9]);
      String contentText;
      // Plain text is sent as the byte pair -128, 40 followed by the literal parameter string; any
      // other type is written as its full string. The comparison ignores case, so "TEXT/PLAIN"
      // takes the short form.
      if (TextUtils.equalsIgnoreCase(super.contentType, "text/plain")) {
         writeByteValue((byte)-128);
         writeByteValue((byte)40);
         contentText = "; charset=utf-8";
      } else {
         contentText = super.contentType;
      }

      writeValue(contentText);
      writeBytes(queryTemplates[1]);
      writeByteValue(super.encoding);
      writeBytes(queryTemplates[2]);
      writeValue(super.checksum);
      // Only account type 13 with a non-empty body writes the body and an extra index template;
      // every other case closes the header with a single separator.
      if (super.account.accountType == 13 && !TextUtils.isEmpty(super.body)) {
         writeBytes(queryTemplates[8]);
         writeValue(super.body);
         writeSeparator();
         writeBytes(indexTemplates[0]);
      } else {
         writeSeparator();
      }

      writeByteValue((byte)103);
      // Status and subject are each written only when non-null and non-empty, and both go through
      // addWvPrefix first.
      if (super.status != null && super.status.length() > 0) {
         writeBytes(textTemplates[0]);
         writeValue(ChatSession.addWvPrefix(super.status));
         writeSeparator();
         writeSeparator();
      }

      writeBytes(queryTemplates[6]);
      if (super.subject != null && super.subject.length() > 0) {
         writeBytes(textTemplates[0]);
         writeValue(ChatSession.addWvPrefix(super.subject));
         writeRepeat(2);
      }

      writeSeparator();
      writeByteValue((byte)124);
      // The number 600 is sent as the string "600", not through writeValue(int).
      writeValue("600");
      writeBytes(queryTemplates[7]);
      // Encoding 22 means contentBytes starts with a two-byte big-endian length that
      // writeLengthPrefixed strips. Any other encoding sends the whole array as it is.
      if (super.encoding == 22) {
         writeLengthPrefixed(super.contentBytes);
      } else {
         writeBytesRaw(super.contentBytes, super.contentBytes.length);
      }

      writeRepeat(3);
      writeSeparator();
   }

   /**
    * Parses an incoming message reply. It fills session key, subject, data buffer, encoding,
    * checksum, content type, charset and text, then advances the stage.
    */
   public final void processMessage(Object result) {
      this.reader = (History)result;
      if (this.reader != null) {
         this.reader.currentBytesAsInt();
      }
      super.body = null;
      // A null reply still advances the stage (with false), so the session never waits on a
      // missing reply.
      if (this.reader == null) {
         this.advanceStage(false);
         return;
      }
      // Command types 1556 and 1551 skip the status check. Every other type stops here, without
      // advancing, when matchesReply rejects the reply.
      if (super.commandType != 1556 && super.commandType != 1551 && !this.matchesReply(this.reader)) {
         return;
      }
      // For command 1551 the first stage only confirms the reply and advances with true before any
      // field is read.
      if (super.commandType == 1551 && super.stage == 1) {
         this.advanceStage(true);
         return;
      }

      this.reader.rewind();
      // Every match overwrites the key, so the last session-key entry in the reply wins.
      while (findTagWithValue(this.reader, 27, 2, false)) {
         super.sessionKey = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
      }

      if (findTagPair(this.reader, 44, 2, 58, 4, true)) {
         super.subject = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
      }

      // The data entry may sit at level 0 or level 2; the first found is copied into dataBuf when
      // it fits.
      if (findTagWithValue(this.reader, 53, 0, true) || findTagWithValue(this.reader, 53, 2, true)) {
         this.copyToDataBuf();
      }

      if (findTagWithValue(this.reader, 14, 2, true)) {
         // Only the first byte of the encoding entry is kept.
         super.encoding = this.reader.currentBytes()[0];
      }

      if (findTagWithValue(this.reader, 15, 2, true)) {
         super.checksum = this.reader.currentBytesAsInt();
      }

      // A multi-byte entry is the content type as lower-case text. A single byte is a code mapped
      // by StatusCodes.fromCode, and if the very next entry is another tag-16 entry, its text is
      // appended. When no entry exists, contentType keeps its earlier value.
      if (findTagWithValue(this.reader, 16, 2, true)) {
         if (this.reader.currentByteLength() > 1) {
            super.contentType = (new String(this.reader.currentBytes(), 0, this.reader.currentByteLength())).toLowerCase();
         } else if (this.reader.currentByteLength() == 1) {
            super.contentType = StatusCodes.fromCode(this.reader.currentBytes()[0]);
            if (findTagAt(this.reader, 16, 2)) {
               super.contentType = super.contentType.concat((new String(this.reader.currentBytes(), 0, this.reader.currentByteLength())).toLowerCase());
            }
         }
      }

      // Splits "type; charset=xyz" into the content type and its charset.
      int paramStart;
      // Example: "text/plain; charset=utf-8;x=y" gives extra "utf-8" and contentType "text/plain".
      // When there is a ';' but no charset parameter, only contentType is cut, and extra keeps
      // whatever it held before.
      if ((paramStart = super.contentType.indexOf(59)) >= 0) {
         int charsetStart;
         if ((charsetStart = super.contentType.indexOf("charset", paramStart)) >= 0) {
            int equalsIndex;
            if ((equalsIndex = super.contentType.indexOf(61, charsetStart)) >= 0 && super.contentType.length() > equalsIndex + 1) {
               super.extra = super.contentType.substring(equalsIndex + 1);
               int end;
               if ((end = super.extra.indexOf(59)) >= 0) {
                  super.extra = super.extra.substring(0, end);
               }

               super.extra = super.extra.trim();
            }
         }

         super.contentType = super.contentType.substring(0, paramStart);
      }

      // The first search starts from the beginning; later ones continue after the previous chunk,
      // so every tag-13 entry at level 1 is visited once in order.
      boolean firstPass = true;
      super.content = "";
      while (findTagWithValue(this.reader, 13, 1, firstPass)) {
         firstPass = false;
         // A declared charset other than UTF-8 or US-ASCII (compared ignoring case) sets status
         // 415 and drops every chunk, leaving content empty.
         if (super.extra.length() > 0 && !TextUtils.equalsIgnoreCase(super.extra, "utf-8") && !TextUtils.equalsIgnoreCase(super.extra, "us-ascii")) {
            super.expectedLength = 415;
            super.statusCode = super.expectedLength;
            continue;
         }

         byte[] chunk = this.reader.currentBytes();
         int chunkLength = this.reader.currentByteLength();
         // For two protocols a one-byte chunk is treated as a code. Its position in
         // Commands.sortIndexes selects the Commands.sortKeys string, whose characters are copied
         // one per byte into a 10-byte array and decoded. Only the first matching index is used.
         if (chunkLength == 1 && super.account != null && (super.account.hasProtocol("icq") || super.account.hasProtocol("myspace"))) {
            byte[] flagBytes = new byte[10];
            int index = 0;
            while (index < Commands.sortIndexes.length) {
               if (Commands.sortIndexes[index] != chunk[0]) {
                  index++;
                  continue;
               }

               int length;
               for (length = 0; length < Commands.sortKeys[index].length(); length++) {
                  flagBytes[length] = (byte)Commands.sortKeys[index].charAt(length);
               }

               super.content = super.content + ChatSession.decodeUtfWithLength(flagBytes, length);
               break;
            }

            // If no marker matched and nothing has been decoded yet, the raw byte is decoded on
            // its own. The check is on the whole content, so it only applies while content is
            // still empty.
            if (TextUtils.isEmpty(super.content)) {
               super.content = super.content + ChatSession.decodeUtfWithLength(chunk, 1);
            }
         } else {
            super.content = super.content + ChatSession.decodeUtfWithLength(chunk, chunkLength);
         }

         // contentBytes is re-encoded after every chunk so that it always matches the accumulated
         // text.
         super.contentBytes = ChatSession.encodeUtf(super.content);
         // The sequence restarts at 0 each time content grows.
         super.sequence = 0;
         // With no subject, each chunk sets status 410. With a subject, the status is left as it
         // was.
         if (super.subject != null) {
            continue;
         }

         super.expectedLength = 410;
         super.statusCode = super.expectedLength;
      }

      // Only command 1551 reaches its second stage with true; all others advance with false.
      this.advanceStage(super.commandType == 1551);
   }

   public final void mergeFrom(ProtocolPacket other) {
      if (this.pendingItems == null) {
         this.pendingItems = new Vector();
      }

      // Each merged packet adds three elements in a fixed order: data buffer, Integer length,
      // session key. sendMessageDelivered reads them back in steps of 3, so the order must stay the same.
      this.pendingItems.addElement(other.dataBuf);
      this.pendingItems.addElement(new Integer(((ChatSession)other).position));
      this.pendingItems.addElement(other.sessionKey);
      // Account, status and expected length are overwritten on every merge, so the last merged
      // packet's values are the ones kept.
      super.account = other.account;
      super.statusCode = ((ChatSession)other).statusCode;
      super.expectedLength = other.expectedLength;
   }

   /**
    * Writes one delivery acknowledgement per merged triple, each using the triple's own buffer as
    * the attribute block and its session key as the value.
    */
   public final void sendMessageDelivered() throws IOException {
      try {
         for (int index = 0; index < this.pendingItems.size(); index += 3) {
            byte[] data = (byte[])this.pendingItems.elementAt(index);
            int length = (Integer)this.pendingItems.elementAt(index + 1);
            String key = (String)this.pendingItems.elementAt(index + 2);
            writeAttrStatic(data, length, super.account.accountType);
            writeBytes(itemTemplates[0]);
            writeValue(key);
            writeRepeat(2);
            writeEnd();
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Reads a list-management reply in four independent passes; each pass rewinds first so it sees
    * the whole reply.
    */
   public final void processListManage(Object reply) {
      this.reader = (History)reply;
      this.reader.rewind();

      // Pass 1: entries with 32 at level 2 and 30 at level 3 are decoded as length-prefixed text
      // and added to listA. Empty entries are skipped.
      while (findTagPair(this.reader, 32, 2, 30, 3, false)) {
         if (this.reader.currentByteLength() > 0) {
            byte[] data = RecordBuffer.withLengthPrefix(this.reader.currentBytes(), this.reader.currentByteLength());
            super.listA.addElement(ChatSession.decodeUtf(data));
         }
      }

      this.reader.rewind();

      // Pass 2: entries with 32 at level 2 and 58 at level 3 go to listB as raw text.
      while (findTagPair(this.reader, 32, 2, 58, 3, false)) {
         if (this.reader.currentByteLength() > 0) {
            String value = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
            super.listB.addElement(value);
         }
      }

      this.reader.rewind();

      // Pass 3: every entry with 58 at level 2 goes to listB, and an empty string is added to
      // listA alongside it.
      while (findTagWithValue(this.reader, 58, 2, false)) {
         if (this.reader.currentByteLength() > 0) {
            String value = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
            super.listB.addElement(value);
            super.listA.addElement("");
         }
      }

      this.reader.rewind();

      // Pass 4: a 1030/30 entry whose first byte is 10 counts only when the very next entry
      // carries 61 at level 3. That next entry becomes the keyword, in raw and decoded form, and
      // the last such pair wins.
      while (findTagPair(this.reader, 1030, 1, 30, 3, false)) {
         if (this.reader.currentByteLength() > 0 && this.reader.currentBytes()[0] == 10 && findTagAt(this.reader, 61, 3)) {
            super.keywordBytes = RecordBuffer.withLengthPrefix(this.reader.currentBytes(), this.reader.currentByteLength());
            super.keyword = ChatSession.decodeUtf(super.keywordBytes);
         }
      }
   }

   public final void sendListMembers() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(listTemplates[0]);
      writeValue(this.buildUri(super.path));
      writeSeparator();
      // Account type 11 closes with a bare separator where the other types write a template.
      if (super.account.accountType == 11) {
         writeSeparator();
      } else {
         writeBytes(listTemplates[2]);
      }

      writeSeparator();
      writeEnd();
   }

   /**
    * Sends the list path, the contact label and the user id, then an account-type-specific tail.
    */
   public final void sendAddContact() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(listTemplates[0]);
      writeValue(this.buildUri(super.path));
      writeSeparator();
      writeBytes(groupTemplates[0]);
      writeValue(super.contactLabel);
      writeSeparator();
      writeByteValue((byte)122);
      writeValue(super.userId);
      // Three closers end the label, user and group elements opened above.
      writeRepeat(3);
      if (super.account.accountType == 11) {
         writeSeparator();
      } else {
         writeBytes(listTemplates[1]);
      }

      writeSeparator();
      writeEnd();
   }

   public final void sendContactLabel() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(listTemplates[0]);
      writeValue(this.buildUri(super.path));
      writeSeparator();
      writeBytes(fieldTemplates[0]);
      // With a label, contactLabelBytes must start with its two-byte big-endian length, because
      // writeLengthPrefixed reads it. Without a label, only the prefixed user id is sent.
      if (super.contactLabel != null) {
         writeBytes(fieldTemplates[1]);
         writeLengthPrefixed(super.contactLabelBytes);
         writeBytes(fieldTemplates[2]);
         writeValue(ChatSession.addWvPrefix(super.userId));
         writeRepeat(2);
      } else {
         writeByteValue((byte)122);
         writeValue(ChatSession.addWvPrefix(super.userId));
         writeSeparator();
      }

      writeSeparator();
      if (super.account.accountType == 11) {
         writeBytes(listTemplates[3]);
      } else {
         writeBytes(listTemplates[1]);
      }

      writeSeparator();
      writeEnd();
   }

   /**
    * Writes one removal element per entry in contactList, each with its own token.
    */
   public final void sendRemoveContacts() throws IOException {
      if (super.knownNames == null) {
         super.knownNames = new Vector();
      }

      // knownNames is emptied first, so afterwards it holds exactly one token per contactList
      // entry, in list order.
      super.knownNames.removeAllElements();

      for (int index = 0; index < super.contactList.size(); ++index) {
         // The first element reuses the current token. Each later one calls updateToken first, so
         // no two elements share a token.
         if (index != 0) {
            this.updateToken();
         }

         super.knownNames.addElement(new String(super.tokenBytes, 0, ChatSession.tokenLength));
         this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
         writeBytes(listTemplates[0]);
         writeValue(this.buildUri((String)super.contactList.elementAt(index)));
         writeSeparator();
         writeBytes(folderTemplates[0]);
         // The same user id and sub-list entries are repeated in every contact's element.
         if (super.userId != null && super.userId.length() > 0) {
            writeByteValue((byte)122);
            writeValue(ChatSession.addWvPrefix(super.userId));
            writeSeparator();
         }

         if (super.subList != null) {
            for (int subIndex = 0; subIndex < super.subList.size(); ++subIndex) {
               writeByteValue((byte)122);
               writeValue((String)super.subList.elementAt(subIndex));
               writeSeparator();
            }
         }

         writeSeparator();
         if (super.account.accountType == 11) {
            writeBytes(listTemplates[3]);
         } else {
            writeBytes(listTemplates[1]);
         }

         writeSeparator();
         writeEnd();
      }
   }

   /**
    * The old list name is written twice: once as the target path and once inside the rename block,
    * followed by the new name.
    */
   public final void sendRenameList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(listTemplates[0]);
      writeValue(this.buildUri(super.oldListName));
      writeSeparator();
      writeBytes(listTemplates[1]);
      writeSeparator();
      writeBytes(versionTemplates[0]);
      writeBytes(versionTemplates[1]);
      writeValue(this.buildUri(super.oldListName));
      writeBytes(versionTemplates[2]);
      writeValue(this.buildUri(super.newListName));
      writeRepeat(2);
      writeEnd();
   }

   public final void sendDeleteList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(nameTemplates[0]);
      writeValue(this.buildUri(super.path));
      writeRepeat(2);
      writeEnd();
   }

   public final void sendCreateList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(idTemplates[0]);
      writeValue(this.buildUri(super.path));
      writeSeparator();
      // The keyword block is optional. keywordBytes, when present, must carry its two-byte length
      // prefix (see processListManage).
      if (super.keywordBytes != null) {
         writeBytes(idTemplates[1]);
         writeLengthPrefixed(super.keywordBytes);
         writeRepeat(3);
      }

      writeSeparator();
      writeEnd();
   }

   /**
    * Reads upgrade details only when the reply carries an extension entry (2311 at index 0);
    * otherwise it clears upgradeUrl. The values are read through this.reader, so callers must pass
    * this.reader as source.
    */
   private void handleUpgradeInfo(History source) {
      AppController client = AppController.getInstance();
      if (findTagWithValue(source, 2311, -1, true)) {
         // "Version" and "UpgradeType" are located by their index in the reply's string table.
         // Each field is stored only when its entry is non-empty, and a missing field leaves the
         // previous value.
         if (findTagWithValue(source, source.indexOfString("Version"), 0, true) && this.reader.currentByteLength() > 0) {
            client.notifiedVersion = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
         }

         if (findTagWithValue(source, 18, 0, true) && this.reader.currentByteLength() > 0) {
            AppController.upgradeMessage = decodeUtf8(this.reader.currentBytes(), 0, this.reader.currentByteLength());
         }

         if (findTagWithValue(source, 55, 0, true) && this.reader.currentByteLength() > 0) {
            AppController.upgradeUrl = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
         }

         if (findTagWithValue(source, source.indexOfString("UpgradeType"), 0, true) && this.reader.currentByteLength() > 0) {
            AppController.upgradeType = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
         }

         // The roster screen is refreshed only when an extension block was found.
         client.rosterScreen.refresh();
         return;
      }

      AppController.upgradeUrl = null;
   }

   /**
    * Copies the data entry (level 0 or 2) and then parses the contacts. The stage advances with
    * false even for a null reply.
    */
   public final void processPresenceNotification(Object result) {
      this.reader = (History)result;
      if (this.reader != null) {
         if (findTagWithValue(this.reader, 53, 0, true) || findTagWithValue(this.reader, 53, 2, true)) {
            this.copyToDataBuf();
         }

         this.parseContacts(this.reader);
      }

      this.advanceStage(false);
   }

   /**
    * Returns false and leaves position unchanged when the entry is missing, has a negative length,
    * or does not fit either the source array or dataBuf. For example, a 300-byte entry with a
    * 256-byte dataBuf is rejected. On success, position becomes the copied length.
    */
   private boolean copyToDataBuf() {
      byte[] data = this.reader.currentBytes();
      int length = this.reader.currentByteLength();
      if (data == null || length < 0 || length > data.length || length > super.dataBuf.length) {
         return false;
      }

      super.position = length;
      System.arraycopy(data, 0, super.dataBuf, 0, length);
      return true;
   }

   /**
    * A null or rejected reply returns without advancing; only an accepted one parses contacts and
    * advances with true.
    */
   public final void processPresence(Object reply) {
      if (reply == null) {
         return;
      }
      if (!this.matchesReply(reply)) {
         return;
      }
      this.parseContacts(reply);
      this.advanceStage(true);
   }

   /**
    * Builds one Contact per entry with 58 at level 2. Their attributes are read from the entries
    * that follow, using findTagAt, so each attribute is found only when it appears directly after
    * the previous one, in the order this method expects.
    */
   private void parseContacts(Object source) {
      this.reader = (History)source;
      this.reader.rewind();
      // The reply's contacts get a list of their own: recipients held the user ids the request
      // asked for.
      super.recipients = new Vector();
      // Each search resumes after the last entry consumed for the previous contact.
      while (findTagWithValue(this.reader, 58, 2, false)) {
         byte deviceKind = 99;
         String rawId;
         String contactId = ChatSession.stripPrefix(rawId = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength()));
         // Presence and availability are reset to -1 per contact, so values from a previous
         // contact do not leak into this one.
         super.presenceValue = -1;
         // When userId is set, any contact id differing from it (case ignored) becomes domain; the
         // last differing contact wins.
         if (super.userId != null && super.userId.length() > 0 && !TextUtils.equalsIgnoreCase(contactId, super.userId)) {
            super.domain = contactId;
         }

         if (findTagAt(this.reader, 1313, 3)) {
            super.presenceSet = this.reader.isCurrentComma();
            if (super.presenceSet && findTagPair(this.reader, 1313, 3, 36, 4, false)) {
               super.presenceValue = this.reader.currentBytes()[0];
            }
         }

         super.availabilityValue = -1;
         // Up to three of the availability (1326), device (1293) and 1298 entries are accepted in
         // any order. An attempt that finds none of them consumes nothing.
         for (int attempt = 0; attempt < 3; attempt++) {
            if (findTagAt(this.reader, 1326, 3)) {
               super.availabilitySet = this.reader.isCurrentComma();
               if (super.availabilitySet && findTagPair(this.reader, 1326, 3, 36, 4, false)) {
                  super.availabilityValue = this.reader.currentBytes()[0];
               }
            } else if (findTagAt(this.reader, 1293, 3)) {
               boolean present;
               if ((present = this.reader.isCurrentComma()) && findTagAt(this.reader, 1295, 4)) {
                  // deviceKind stays 99 unless a device entry with a comma and a following 1295
                  // entry is present.
                  deviceKind = this.reader.currentBytes()[0];
               }
            } else if (findTagAt(this.reader, 1298, 3)) {
               this.reader.isCurrentComma();
               findTagAt(this.reader, 1297, 4);
               findTagAt(this.reader, 49, 5);
            }
         }

         // Presence 44 with availability 95 gives state 1; 44 with 112 gives 6; 44 with 100 gives
         // 2 for three listed protocols and 9 for the rest. Any other pair gives 0, except
         // availability -1 (not reported), which gives -1. For example, presence 11 with
         // availability 100 gives 0.
         int state = super.presenceValue == 44 && super.availabilityValue == 95 ? 1
               : super.presenceValue == 44 && super.availabilityValue == 100
               ? !super.account.protocol.equals("aim") && !super.account.protocol.equals("icq") && !super.account.protocol.equals("myspace") ? 9 : 2
               : super.presenceValue == 44 && super.availabilityValue == 112 ? 6 : super.availabilityValue == -1 ? -1 : 0;
         String statusMessage = null;
         String displayName = null;
         String personalStatus = null;
         // The display name is used only when a 1323 entry is followed directly by a 36 entry.
         if (findTagAt(this.reader, 1323, 3) && findTagAt(this.reader, 36, 4)) {
            displayName = decodeUtf8(this.reader.currentBytes(), 0, this.reader.currentByteLength());
         }

         if (findTagAt(this.reader, 1288, 3)) {
            this.reader.isCurrentComma();
            if (findTagAt(this.reader, 36, 4)) {
               statusMessage = decodeUtf8(this.reader.currentBytes(), 0, this.reader.currentByteLength());
            }
         }

         // The cookie comes from a 1305 entry right after 1321; a trailing tag-16 entry is then
         // consumed so it does not block later lookups.
         if (findTagAt(this.reader, 1321, 3)) {
            if (findTagAt(this.reader, 1305, 4)) {
               byte[] imageBytes;
               super.cookie = ContactParser.decode(imageBytes = this.reader.currentBytes(), this.reader.currentByteLength());
            }

            findTagAt(this.reader, 16, 4);
         }

         // Full name parsed from the vCard's FN and N entries.
         String[] fullName = null;
         // Example: "FN:Ann Lee N:Lee;Ann END:VCARD" gives ["Lee", "Ann"]: the N value cut at the
         // first ';'. Without an END marker, the FN text is split at the first space, so "FN:Ann
         // Lee N:x" gives ["Ann", "Lee"]. If no N: entry follows FN:, the array stays with two
         // null entries.
         if (findTagAt(this.reader, 1299, 3) && findTagAt(this.reader, 1300, 4)) {
            byte[] cardBytes = this.reader.currentBytes();
            String card;
            String trimmed;
            int fnIndex;
            if ((fnIndex = (trimmed = (card = new String(cardBytes)).trim()).indexOf("fn:")) == -1) {
               fnIndex = trimmed.indexOf("FN:");
            }

            if (fnIndex != -1) {
               String rest = trimmed.substring(fnIndex + 3);
               fullName = new String[2];
               int nameIndex;
               if ((nameIndex = rest.indexOf("n:")) == -1) {
                  nameIndex = rest.indexOf("N:");
               }

               if (nameIndex != -1) {
                  String formatted = rest.substring(0, nameIndex);
                  String endMarker;
                  if (rest.indexOf("END:") == -1) {
                     endMarker = "end:";
                  } else {
                     endMarker = "END:";
                  }

                  int endIndex;
                  if ((endIndex = rest.indexOf(endMarker)) == -1) {
                     fullName[0] = formatted.substring(0, rest.indexOf(32)).trim();
                     fullName[1] = formatted.substring(rest.indexOf(32) + 1).trim();
                  } else {
                     String structured = rest.substring(nameIndex + 2, endIndex);
                     fullName[0] = structured.substring(0, structured.indexOf(59)).trim();
                     fullName[1] = structured.substring(structured.indexOf(59) + 1).trim();
                  }
               }
            }
         }

         // For one protocol only, a PersonalStatus entry with a comma sets the personal status, or
         // "" when no text entry follows. When the contact is the account's own user, the
         // account's value is updated too.
         if (super.account.protocol.equals("msn") && findStringTag(this.reader, "PersonalStatus", 3) && this.reader.isCurrentComma()) {
            personalStatus = findTagAt(this.reader, 36, 4) ? decodeUtf8(this.reader.currentBytes(), 0, this.reader.currentByteLength()) : "";
            if (super.account.userId.equals(contactId)) {
               super.account.personalStatus = personalStatus;
            }
         }

         Contact contact = new Contact(null, contactId, statusMessage, state);
         if (fullName != null) {
            contact.setNames(fullName);
         }

         contact.displayName = displayName != null ? displayName : "";
         if (personalStatus != null) {
            contact.personalStatus = personalStatus;
         }

         // Device kind 111 maps to type 4; any other reported kind maps to 7.
         if (deviceKind != 99) {
            contact.deviceType = deviceKind == 111 ? 4 : 7;
         }

         super.recipients.addElement(contact);
      }

      // The presence version is searched from the start, after all contacts are read, and only
      // when the account has the feature enabled.
      if (super.account.presenceVersionEnabled && findTagWithValue(this.reader, 2311, -1, true) && findTagWithValue(this.reader, this.reader.indexOfString("PresenceVersion"), 0, true) && this.reader.currentByteLength() > 0) {
         super.account.presenceVersion = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
      }
   }

   /**
    * Sends one of three exclusive query forms: all groups in contactList, a single listName, or
    * individual users. Only the two list forms can request the presence version block.
    */
   public final void sendGetPresence() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      int versionNeeded = 0;
      if (super.contactList != null && super.contactList.size() > 0) {
         versionNeeded = 1;
         writeBytes(mediaTemplates[3]);
         // Account type 13 gets an extra index and tag before the list entries and an extra closer
         // after them.
         if (super.account.accountType == 13) {
            writeBytes(indexTemplates[11]);
            writeByteValue((byte)71);
         }

         Enumeration enumeration = super.contactList.elements();
         while (enumeration.hasMoreElements()) {
            String group = (String)enumeration.nextElement();
            writeBytes(mediaTemplates[4]);
            writeValue(this.buildUri(group));
            writeSeparator();
         }

         if (super.account.accountType == 13) {
            writeSeparator();
         }

         if (super.account.accountType == 11) {
            writeBytes(mediaTemplates[2]);
         } else {
            if (super.account.accountType == 12) {
               writeBytes(mediaTemplates[5]);
            } else if (super.account.accountType == 13) {
               writeBytes(mediaTemplates[6]);
            }

            writeSeparator();
         }
      } else if (super.listName != null && super.listName.length() > 0) {
         versionNeeded = 1;
         writeBytes(mediaTemplates[3]);
         if (super.account.accountType == 13) {
            writeBytes(indexTemplates[11]);
            writeByteValue((byte)71);
         }

         writeBytes(mediaTemplates[4]);
         writeValue(this.buildUri(super.listName));
         if (super.account.accountType == 13) {
            writeSeparator();
         }

         writeRepeat(2);
      } else if (super.userId != null && super.userId.length() > 0 || super.recipients != null && super.recipients.size() > 0) {
         // When recipients is null, it is created holding only userId. That leaves the field set
         // for later calls.
         if (super.recipients == null) {
            super.recipients = new Vector(1);
            super.recipients.addElement(super.userId);
         }

         writeBytes(mediaTemplates[0]);
         for (int index = 0; index < super.recipients.size(); index++) {
            if (super.account.accountType == 13) {
               writeBytes(mediaTemplates[7]);
            } else {
               writeBytes(mediaTemplates[1]);
            }

            writeValue(ChatSession.addWvPrefix((String)super.recipients.elementAt(index)));
            writeRepeat(2);
         }

         if (super.account.accountType == 11) {
            writeBytes(mediaTemplates[2]);
         } else {
            if (super.account.accountType == 12) {
               writeBytes(mediaTemplates[5]);
            } else if (super.account.accountType == 13) {
               writeBytes(mediaTemplates[6]);
            }

            // optionFlag appends the byte pair 19, 41 before the closer; account type 11 never
            // writes it.
            if (super.optionFlag) {
               writeByteValue((byte)19);
               writeByteValue((byte)41);
            }

            writeSeparator();
         }
      }

      // For one protocol, the request also asks for the namespaced PersonalStatus attribute. It
      // relies on the same three names being registered with addName.
      if (super.account.protocol.equals("msn")) {
         writeBytes(xmlnsTemplates[0]);
         writeByteValue(this.lookupNameOffset("xmlns"));
         writeBytes(nsTemplates[2]);
         writeByteValue(this.lookupNameOffset("http://www.imvendor.example/PAExt1.0"));
         writeSeparator();
         writeBytes(nsTemplates[0]);
         writeByteValue(this.lookupNameOffset("PersonalStatus"));
         writeSeparator();
      }

      writeRepeat(2);
      if (versionNeeded == 1 && super.account.presenceVersionEnabled) {
         writeExtensionNamespace(super.account.hasProtocol("myspace") ? "myspace/V1.0" : "imvendor/PresenceVersion/V1.0");
         // A known version is sent as a value to compare against; an empty one sends only the
         // element name.
         if (super.account.presenceVersion.length() > 0) {
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("PresenceVersion"));
            writeValue(super.account.presenceVersion);
            writeSeparator();
         } else {
            writeBytes(nsTemplates[0]);
            writeByteValue(this.lookupNameOffset("PresenceVersion"));
         }

         writeSeparator();
      }

      writeSeparator();
   }

   /**
    * Handles the login reply by status code, then dispatches on stage: stage 1 finishes login and
    * stage 2 answers a challenge.
    */
   public final void processLogin(Object reply) {
      this.reader = (History)reply;
      if (findTagPair(this.reader, 42, 1, 11, 2, true)) {
         int code;
         // Status 401 is checked with matchesReply in mode 0 at every stage, but in modes 1 and 2
         // only at stage 1. So a 401 at stage 2 in those modes still reaches handleChallenge.
         if ((code = this.reader.currentBytesAsInt()) == 401) {
            switch (super.mode) {
               case 0:
                  if (!this.matchesReply(this.reader)) {
                     return;
                  }
                  break;
               case 1:
               case 2:
                  if (super.stage == 1 && !this.matchesReply(this.reader)) {
                     return;
                  }
                  break;
               default:
                  break;
            }
         } else if (!this.matchesReply(this.reader)) {
            // A rejected code of 490 stores the upgrade notice before returning; other rejected
            // codes return without doing anything more.
            if (code == 490) {
               this.handleUpgradeInfo(this.reader);
            }

            return;
         }
      }

      // After a version update, the current version is recorded as the last notified one, and
      // writeUpgradeInfo later sends it.
      if (AppController.getInstance().versionUpdated) {
         AppController.getInstance().notifiedVersion = AppController.currentVersion;
      }

      switch (super.stage) {
         case 1:
            this.handleLoginSuccess(this.reader);
            return;
         case 2:
            this.handleChallenge(this.reader);
            break;
         default:
            break;
      }
   }

   /**
    * Falls back to the platform's default charset if UTF-8 decoding throws.
    */
   private static String decodeUtf8(byte[] data, int offset, int length) {
      try {
         return new String(data, offset, length, "UTF-8");
      } catch (Exception e) {
         return new String(data, offset, length);
      }
   }

   /**
    * Succeeds only when the reply carries a 47 entry at level 1, which becomes the account header.
    * Otherwise the status becomes -4 and the session is marked done.
    */
   private void handleLoginSuccess(Object reply) {
      this.reader = (History)reply;
      if (findTagWithValue(this.reader, 47, 1, true)) {
         super.account.setHeader(this.reader.currentBytes(), this.reader.currentByteLength());
         if (findTagWithValue(this.reader, 284, 1, true)) {
            this.reader.currentBytesAsInt();
         }

         if (findTagWithValue(this.reader, 267, 1, true)) {
            this.reader.isCurrentComma();
         }

         // The login token is kept only for auto-login accounts and is cleared otherwise.
         // sendLogin then omits the salt only when a token is present.
         if (super.account.autoLogin) {
            if (findTagWithValue(this.reader, 2311, -1, true) && this.reader.currentByteLength() > 0) {
               super.account.loginToken = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
            }
         } else {
            super.account.loginToken = null;
         }

         // Account type 13 reads its capabilities from this same reply. processCapabilities does
         // not advance the stage for that type, so the advanceStage below is the only one.
         if (super.account.accountType == 13) {
            this.processCapabilities(this.reader);
         }

         this.advanceStage(true);
         return;
      }

      super.statusCode = -4;
      this.markDone();
   }

   /**
    * Reads the challenge nonce (288) and scheme (271). A missing or empty nonce, or an unsupported
    * scheme, sets status -4 and ends the session.
    */
   private void handleChallenge(Object reply) {
      this.reader = (History)reply;
      byte[] nonce;
      int nonceLength;
      if (findTagWithValue(this.reader, 288, 1, true)) {
         nonce = this.reader.currentBytes();
         nonceLength = this.reader.currentByteLength();
      } else {
         nonce = null;
         nonceLength = 0;
      }

      if (nonceLength <= 0) {
         super.statusCode = -4;
         this.markDone();
         return;
      }

      int failed = 1;
      if (findTagWithValue(this.reader, 271, 1, true)) {
         byte[] scheme = this.reader.currentBytes();
         // Only the "MD5" scheme is accepted.
         if (this.reader.currentByteLength() == 3 && scheme[0] == 77 && scheme[1] == 68 && scheme[2] == 53) {
            // The digest is built from the nonce only when mode is 2; in other modes it keeps its
            // earlier value, and sendLoginResponse writes it as raw bytes.
            if (super.mode != 1 && super.mode == 2) {
               super.digest = this.buildSignature(nonce, nonceLength);
            }

            failed = 0;
         }
      }

      if (failed != 0) {
         super.statusCode = -4;
         this.markDone();
         return;
      }

      if (findTagWithValue(this.reader, 284, 1, true)) {
         this.reader.currentBytesAsInt();
      }

      if (findTagWithValue(this.reader, 267, 1, true)) {
         this.reader.isCurrentComma();
      }

      this.advanceStage(false);
   }

   /**
    * An empty namespace writes only the template, with no value and no closer.
    */
   private static void writeExtensionNamespace(String namespace) throws IOException {
      writeBytes(presenceTemplates[0]);
      if (!TextUtils.isEmpty(namespace)) {
         writeValue(namespace);
         writeSeparator();
      }
   }

   /**
    * Sends the full login request: user, login name, salt, offset and mode info, followed by
    * optional namespaced blocks that depend on the protocol and account flags.
    */
   public final void sendLogin() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(loginTemplates[0]);
      writeValue(ChatSession.addWvPrefix(super.userId));
      writeBytes(loginTemplates[1]);
      // Account type 13 writes the login name bare; the others wrap it in a 119 element with its
      // own closer.
      if (super.account.accountType == 13) {
         writeValue(super.loginName);
      } else {
         writeByteValue((byte)119);
         writeValue(super.loginName);
         writeSeparator();
      }

      writeBytes(loginTemplates[2]);
      writeBytes(loginTemplates[3]);
      // The salt is sent only when no login token is stored.
      if (TextUtils.isEmpty(super.account.loginToken)) {
         writeValue(new String(super.salt));
      }

      writeBytes(loginTemplates[4]);
      writeValue(super.offset);
      writeBytes(loginTemplates[5]);
      writeValue(super.modeInfo);
      writeSeparator();
      if (super.account.accountType == 13) {
         writeBytes(signatureTemplates[5]);
         writeRepeat(2);
         this.writeCapabilities();
      }

      writeRepeat(2);
      // The login-presence block is skipped when the session is dirty. It sends "Offline" when the
      // account's presence equals the nickname, and presenceLabel otherwise.
      if (super.account.hasProtocol("msn") && !super.dirty) {
         writeExtensionNamespace("imvendor/LoginPresence/V1.0");
         writeBytes(nsTemplates[1]);
         writeByteValue(this.lookupNameOffset("Login-Presence"));
         writeValue(super.account.presence.equals(super.nickname) ? "Offline" : super.presenceLabel);
         writeRepeat(2);
      }

      if (super.account.protocol.equals("aim")) {
         if (super.account.invisible) {
            writeExtensionNamespace("aol.com/V1.2");
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("Invisible"));
            writeFlag(true);
            writeRepeat(2);
         }
      } else if (super.account.protocol.equals("yhoo")) {
         // In this branch the namespace is opened once, either with the invisible flag or bare. A
         // stored token is then sent as Login-Token; without one, an Auto-Login flag is sent, true
         // if auto-login or remember-password is set.
         int namespaceWritten = 0;
         if (super.account.invisible) {
            writeExtensionNamespace("yahoo/V1.0");
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("Invisible-Login"));
            writeFlag(true);
            writeSeparator();
            namespaceWritten = 1;
         }

         if (namespaceWritten == 0) {
            writeExtensionNamespace("yahoo/V1.0");
         }

         writeBytes(nsTemplates[1]);
         if (!TextUtils.isEmpty(super.account.loginToken)) {
            writeByteValue(this.lookupNameOffset("Login-Token"));
            writeValue(super.account.loginToken);
         } else {
            writeByteValue(this.lookupNameOffset("Auto-Login"));
            writeFlag(super.account.autoLogin || super.account.rememberPassword);
         }

         writeRepeat(2);
      }

      // The contact limit block and the upgrade block follow every protocol branch; the upgrade
      // block is skipped for one protocol.
      this.writeContactLimitIfNeeded(super.account);
      if (!super.account.hasProtocol("gtlk")) {
         this.writeUpgradeInfo();
         writeSeparator();
      }

      writeSeparator();
   }

   /**
    * Adds the contact list size limit only when the account has the protocol and the limit flag is
    * set.
    */
   private void writeContactLimitIfNeeded(Account target) throws IOException {
      if (target.hasProtocol("aim") && target.limitContactList) {
         writeExtensionNamespace("aol.com/V1.2");
         this.writeContactListMaxSize();
         writeSeparator();
      }
   }

   /**
    * Reports the last notified version taken from the application controller, which processLogin
    * updates after a version change.
    */
   private void writeUpgradeInfo() throws IOException {
      writeExtensionNamespace("imvendor/Upgrade/V1.0");
      writeBytes(nsTemplates[1]);
      writeByteValue(this.lookupNameOffset("LastNotifiedVersion"));
      writeValue(AppController.getInstance().notifiedVersion);
      writeSeparator();
   }

   /**
    * Variant of sendLogin that sends a fixed challenge-request template instead of the salt and
    * has no login-presence or token block.
    */
   public final void sendLoginRequest() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(loginTemplates[0]);
      writeValue(ChatSession.addWvPrefix(super.userId));
      writeBytes(loginTemplates[1]);
      if (super.account.accountType == 13) {
         writeValue(super.loginName);
      } else {
         writeByteValue((byte)119);
         writeValue(super.loginName);
         writeSeparator();
      }

      writeBytes(loginTemplates[7]);
      writeBytes(loginTemplates[4]);
      writeValue(super.offset);
      writeBytes(loginTemplates[5]);
      writeValue(super.modeInfo);
      writeRepeat(3);
      if (super.account.invisible) {
         if (super.account.protocol.equals("aim")) {
            writeExtensionNamespace("aol.com/V1.2");
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("Invisible"));
            writeFlag(true);
            writeRepeat(2);
         } else if (super.account.protocol.equals("yhoo")) {
            writeExtensionNamespace("yahoo/V1.0");
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("Invisible-Login"));
            writeFlag(true);
            writeRepeat(2);
         }
      }

      this.writeContactLimitIfNeeded(super.account);
      if (!super.account.hasProtocol("gtlk")) {
         this.writeUpgradeInfo();
         writeSeparator();
      }

      writeSeparator();
   }

   /**
    * Answers the challenge with super.digest as raw bytes. The digest must be non-null here, since
    * its length is read directly.
    */
   public final void sendLoginResponse() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(loginTemplates[0]);
      writeValue(ChatSession.addWvPrefix(super.userId));
      writeBytes(loginTemplates[1]);
      if (super.account.accountType == 13) {
         writeValue(super.loginName);
      } else {
         writeByteValue((byte)119);
         writeValue(super.loginName);
         writeSeparator();
      }

      writeBytes(loginTemplates[8]);
      writeBytesRaw(super.digest, super.digest.length);
      writeBytes(loginTemplates[4]);
      writeValue(super.offset);
      writeBytes(loginTemplates[5]);
      writeValue(super.modeInfo);
      writeRepeat(3);
      if (super.account.hasProtocol("msn") && !super.dirty) {
         writeExtensionNamespace("imvendor/LoginPresence/V1.0");
         writeBytes(nsTemplates[1]);
         writeByteValue(this.lookupNameOffset("Login-Presence"));
         writeValue(super.account.presence.equals(super.nickname) ? "Offline" : super.presenceLabel);
         writeRepeat(2);
      }

      if (super.account.invisible) {
         if (super.account.protocol.equals("aim")) {
            writeExtensionNamespace("aol.com/V1.2");
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("Invisible"));
            writeFlag(true);
            writeRepeat(2);
         } else if (super.account.protocol.equals("yhoo")) {
            writeExtensionNamespace("yahoo/V1.0");
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("Invisible-Login"));
            writeFlag(true);
            writeRepeat(2);
         }
      }

      // For one protocol, a single namespace holds the optional hidden flag, the contact size
      // limit, the single-list flag and a fixed AuthFlags value of "3".
      if (super.account.protocol.equals("myspace")) {
         writeExtensionNamespace("myspace/V1.0");
         if (super.account.invisible) {
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("Hidden"));
            writeFlag(true);
            writeSeparator();
         }

         if (super.account.limitContactList) {
            this.writeContactListMaxSize();
         }

         if (super.account.isSingleList()) {
            writeBytes(nsTemplates[1]);
            writeByteValue(this.lookupNameOffset("SingleList"));
            writeFlag(true);
            writeSeparator();
         }

         writeBytes(nsTemplates[1]);
         writeByteValue(this.lookupNameOffset("AuthFlags"));
         writeValue("3");
         writeRepeat(2);
      }

      this.writeContactLimitIfNeeded(super.account);
      writeSeparator();
   }

   // Offset of the name in the name table, with the high bit set above 127.
   private byte lookupNameOffset(String name) {
      // Example: with names "xmlns" then "PersonalStatus", "xmlns" gives 0 and "PersonalStatus"
      // gives 6 (5 characters plus the terminator). A name never added gives the offset just past
      // the last entry. With no table at all, the result is 1.
      if (this.names == null) {
         return 1;
      }
      int offset = 0;
      String entry;
      for (int index = 0; index < this.names.size() && !(entry = (String)this.names.elementAt(index)).equals(name); index++) {
         offset = offset + entry.length() + 1;
      }

      if (offset > 127) {
         return (byte)(offset ^ 0xffffff80);
      }
      return (byte)offset;
   }

   /**
    * Collects item keys from a list reply. Account type 13 nests them one level deeper (level 2
    * instead of 1).
    */
   public final void processGetList(Object reply) {
      this.reader = (History)reply;
      if (!this.matchesReply(this.reader)) {
         return;
      }

      this.reader.rewind();
      int level = 1;
      if (super.account.accountType == 13) {
         level = 2;
      }

      while (findTagWithValue(this.reader, 12, level, false)) {
         if (this.reader.currentByteLength() > 0) {
            String key = decodeUtf8(this.reader.currentBytes(), 0, this.reader.currentByteLength());
            super.itemKeys.addElement(key);
         }
      }

      // The 1034 entry is added to itemKeys unless already present (case ignored), and it also
      // yields an account alias.
      if (findTagWithValue(this.reader, 1034, 1, true)) {
         String key = decodeUtf8(this.reader.currentBytes(), 0, this.reader.currentByteLength());
         int index;
         for (index = 0; index < super.itemKeys.size() && !TextUtils.equalsIgnoreCase(key, (String)super.itemKeys.elementAt(index)); index++) {
         }

         if (index == super.itemKeys.size()) {
            super.itemKeys.addElement(key);
         }

         if (!TextUtils.isEmpty(key)) {
            String alias;
            int slashIndex;
            // Example: a stripped key "x/ann@host" becomes "ann". The part after the first '/' is
            // kept, then the part before the first '@'. A separator at index 0 is ignored.
            if ((slashIndex = (alias = ChatSession.stripPrefix(key)).indexOf(47)) > 0) {
               alias = alias.substring(slashIndex + 1);
            }

            int atIndex;
            if ((atIndex = alias.indexOf(64)) > 0) {
               alias = alias.substring(0, atIndex);
            }

            super.account.addAlias(alias);
         }
      }

      this.advanceStage(false);
   }

   /**
    * Collects blocked entries (1541 at level 1, 58 at level 3). The stage advances with false
    * whether or not the reply was accepted.
    */
   public final void processBlockedList(Object reply) {
      this.reader = (History)reply;
      if (this.matchesReply(this.reader)) {
         this.reader.rewind();

         while (findTagPair(this.reader, 1541, 1, 58, 3, false)) {
            if (this.reader.currentByteLength() > 0) {
               String key = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
               super.itemKeys.addElement(key);
            }
         }
      }

      this.advanceStage(false);
   }

   public final void sendGetList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(indexTemplates[4]);
      writeByteValue((byte)16);
      writeEnd();
   }

   public final void sendGetBlockedList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(indexTemplates[6]);
      writeByteValue((byte)11);
      writeEnd();
   }

   public final void sendLogout() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(indexTemplates[1]);
      writeByteValue((byte)31);
      writeEnd();
   }

   /**
    * Copies the data entry and reads the requesting user into subject. The stage advances with
    * true only when position is positive, which may also come from an earlier copy when this reply
    * had none.
    */
   public final void processPresenceAuth(Object reply) {
      this.reader = (History)reply;
      int missing = 0;
      if (this.reader != null && this.matchesReply(this.reader)) {
         if (!findTagWithValue(this.reader, 53, 0, true) && !findTagWithValue(this.reader, 53, 2, true)) {
            missing = 1;
         } else if (!this.copyToDataBuf()) {
            missing = 1;
         }

         if (missing == 0) {
            int level = 1;
            if (super.account.accountType == 13) {
               level = 2;
            }

            // The subject is read only when the copy succeeded, and from level 2 for account type
            // 13.
            if (findTagWithValue(this.reader, 58, level, true)) {
               super.subject = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
            }
         }
      }

      this.advanceStage(super.position > 0);
   }

   /**
    * Records the request type from the 2326 entry. Only type 90 is processed further here; other
    * types neither parse nor advance the stage.
    */
   public final void processNotification(Object reply) {
      this.reader = (History)reply;
      if (this.reader != null && this.matchesReply(this.reader) && findTagWithValue(this.reader, 2326, 1, true)) {
         super.requestType = this.reader.currentBytes()[0];
         if (super.requestType == 90) {
            this.processPresenceAuth(this.reader);
         }
      }
   }

   /**
    * Answers an authorization request for the user in presence; online is sent as the accept flag.
    */
   public final void sendPresenceAuthUser() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(pingTemplates[0]);
      writeValue(ChatSession.addWvPrefix(super.presence));
      writeBytes(pingTemplates[1]);
      writeFlag(super.online);
      writeRepeat(2);
      writeEnd();
   }

   public final void sendCreateAttributeList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(extTemplates[0]);
      // When online is set, an extra template is added in addition to the true flag.
      if (super.online) {
         writeBytes(extTemplates[1]);
      }

      writeBytes(extTemplates[2]);
      writeValue(ChatSession.addWvPrefix(super.presence));
      writeBytes(extTemplates[3]);
      writeFlag(super.online);
      writeRepeat(2);
      writeEnd();
   }

   /**
    * The poll request has no token block, only the account-type variant header.
    */
   public final void sendPolling() throws IOException {
      writeVariantHeader(super.account.accountType);
      writeBytes(ackTemplates[0]);
      writeEnd();
   }

   /**
    * Reads server capabilities: server addresses, ports paired with the account's server name, and
    * the heartbeat interval. Each list is scanned from a rewound start.
    */
   public final void processCapabilities(Object reply) {
      this.reader = (History)reply;
      if (!this.matchesReply(this.reader)) {
         return;
      }

      this.reader.rewind();
      // Skips entries until one holding the single byte 'M'.
      while (findTagWithValue(this.reader, 784, 2, false) && (this.reader.currentByteLength() != 1 || this.reader.currentBytes()[0] != 77)) {
      }

      this.reader.rewind();
      while (findTagWithValue(this.reader, 785, 2, false)) {
         String address = new String(this.reader.currentBytes(), 0, this.reader.currentByteLength());
         AppController.getInstance().addServer(new StringBuffer().append("socket://").append(address).toString(), super.account);
      }

      this.reader.rewind();
      // Each port is paired with serverName; ports are ignored when no server name is set.
      while (findTagWithValue(this.reader, 786, 2, false)) {
         int port = this.reader.currentBytesAsInt();
         if (super.account.serverName != null) {
            StringBuffer address;
            (address = new StringBuffer(super.account.serverName)).append(":").append(port);
            AppController.getInstance().addServer(address.toString(), super.account);
         }
      }

      // The heartbeat interval is both stored and applied at once.
      if (findTagWithValue(this.reader, 782, 2, true)) {
         super.heartbeatInterval = this.reader.currentBytesAsInt();
         Heartbeat.setInterval(super.heartbeatInterval);
      }

      // Account type 13 calls this from handleLoginSuccess, which advances the stage itself, so it
      // does not advance here.
      if (super.account.accountType != 13) {
         this.advanceStage(false);
      }
   }

   private void writeContactListMaxSize() throws IOException {
      writeBytes(nsTemplates[1]);
      writeByteValue(this.lookupNameOffset("ContactListMaxSize"));
      writeValue(super.account.contactListMaxSize());
      writeSeparator();
   }

   /**
    * Sends the client capability list on its own; sendLogin embeds the same list for account type
    * 13.
    */
   public final void sendCapabilities() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(vcardTemplates[0]);
      this.writeCapabilities();
      writeRepeat(2);
      super.account.hasProtocol("aim");
      writeSeparator();
   }

   private void writeCapabilities() throws IOException {
      // Account type 11 prefixes the list with the login name.
      if (super.account.accountType == 11) {
         writeBytes(vcardTemplates[7]);
         writeValue(super.loginName);
         writeBytes(vcardTemplates[8]);
      }

      writeBytes(vcardTemplates[1]);
      if (super.account.accountType == 13) {
         writeByteValue((byte)76);
         writeValue(10);
         writeBytes(vcardTemplates[14]);
         writeValue(5);
         writeBytes(vcardTemplates[15]);
         writeValue(4);
         writeBytes(vcardTemplates[15]);
         writeValue(62);
         writeBytes(vcardTemplates[15]);
         writeValue(106);
         writeSeparator();
      }

      writeBytes(vcardTemplates[2]);
      writeValue("text/plain");
      writeSeparator();
      writeBytes(vcardTemplates[2]);
      writeValue("text/x-vCard");
      writeSeparator();
      // 102400 exceeds 65535, so writeValue sends it in 4 bytes as 195, 4, 0, 1, 144, 0. The later
      // limit of maxSize + 500 is 102900.
      int maxSize = 102400;
      // Account type 13 repeats Commands.flagValues[4] under three separate elements.
      if (super.account.accountType == 13) {
         writeByteValue((byte)86);
         writeValue(Commands.flagValues[4]);
         writeBytes(vcardTemplates[16]);
         writeValue(Commands.flagValues[4]);
         writeBytes(vcardTemplates[17]);
         writeValue(Commands.flagValues[4]);
         writeSeparator();
      }

      writeBytes(vcardTemplates[9]);
      writeValue(maxSize);
      writeSeparator();
      writeBytes(vcardTemplates[3]);
      writeBytes(vcardTemplates[4]);
      writeValue(10);
      writeSeparator();
      writeBytes(vcardTemplates[5]);
      writeValue(maxSize + 500);
      writeSeparator();
      writeBytes(vcardTemplates[6]);
   }

   /**
    * Each Commands.zByte value is sent as the sequence 86, -128, value, 1.
    */
   public final void sendEmoticonList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(lockTemplates[0]);
      int length = Commands.zByte.length;
      for (int index = 0; index < length; index++) {
         writeByteValue((byte)86);
         writeByteValue((byte)-128);
         writeByteValue(Commands.zByte[index]);
         writeSeparator();
      }

      writeRepeat(2);
      writeEnd();
   }

   public final void sendBlockList() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      // Account type 13 uses its own template; the block flag selects 70 when blocked and 104
      // otherwise.
      writeBytes((super.account.accountType == 13 ? sendTemplates : aimTemplates)[0]);
      writeByteValue(super.blocked ? (byte)70 : (byte)104);
      if (super.userId != null && super.userId.length() > 0) {
         writeByteValue((byte)122);
         writeValue(ChatSession.addWvPrefix(super.userId));
         writeSeparator();
      }

      if (super.recipients != null) {
         for (int index = 0; index < super.recipients.size(); index++) {
            writeByteValue((byte)122);
            writeValue(ChatSession.addWvPrefix((String)super.recipients.elementAt(index)));
            writeSeparator();
         }
      }

      // Account type 13 closes with two closers plus its trailing template; the others use three
      // closers.
      if (super.account.accountType == 13) {
         writeRepeat(2);
         writeBytes(sendTemplates[1]);
         writeSeparator();
      } else {
         writeRepeat(3);
      }

      writeEnd();
   }

   public final void sendServiceRequest() throws IOException {
      this.writeAttr(super.tokenBytes, ChatSession.tokenLength);
      writeBytes(signatureTemplates[0]);
      if (super.account.accountType == 11) {
         writeBytes(signatureTemplates[1]);
         writeValue(super.loginName);
         writeBytes(signatureTemplates[3]);
      }

      writeBytes(signatureTemplates[4]);
      writeBytes(signatureTemplates[8]);
      writeEnd();
   }

   /**
    * Writes the keyed envelope header, the name table, the version variant and the length-prefixed
    * data. Every name later looked up with lookupNameOffset must already be registered, because
    * the table is written here.
    */
   public final void writeKeyedHeader(byte[] data, int type) throws IOException {
      writeBytes(keyedTemplates[0]);
      this.writeNameTable();
      switch (type) {
         case 11:
            writeBytes(keyedTemplates[1]);
            break;
         case 12:
            writeBytes(keyedTemplates[2]);
            break;
         case 13:
            writeBytes(keyedTemplates[3]);
            break;
         default:
            break;
      }

      writeBytes(tailTemplates[0]);
      writeLengthPrefixed(data);
      writeBytes(tailTemplates[1]);
   }

   // Writes the total length followed by every registered name, each zero-terminated.
   private void writeNameTable() throws IOException {
      if (this.names != null && this.names.size() > 0) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         int total = 0;
         for (int index = 0; index < this.names.size(); index++) {
            String name = (String)this.names.elementAt(index);
            // Example: "xmlns" and "PersonalStatus" give a total of 21 (6 + 15), written as one
            // byte and followed by both zero-terminated names. Totals above 255 do not fit that
            // byte.
            total = total + name.length() + 1;
            stream.write(name.getBytes());
            stream.write(0);
         }

         writeByteValue((byte)total);
         writeBytes(stream.toByteArray());
         return;
      }

      // With no names, only a zero length is written.
      writeByteValue((byte)0);
   }

   /**
    * Duplicates are ignored, so offsets of names already registered never change.
    */
   public final void addName(String name) {
      if (this.names == null) {
         this.names = new Vector();
      }

      if (!this.names.contains(name)) {
         this.names.addElement(name);
      }
   }

   /**
    * Same envelope as writeKeyedHeader, but it ends with the closing template instead of data.
    */
   public final void writeKeyedTrailer(int type) throws IOException {
      writeBytes(keyedTemplates[0]);
      this.writeNameTable();
      switch (type) {
         case 11:
            writeBytes(keyedTemplates[1]);
            break;
         case 12:
            writeBytes(keyedTemplates[2]);
            break;
         case 13:
            writeBytes(keyedTemplates[3]);
            break;
         default:
            break;
      }

      writeBytes(endTemplates[0]);
   }

   public static final void writeClose() throws IOException {
      writeRepeat(2);
   }

   /**
    * Writes the static attribute block, then the integer value and five closers.
    */
   private static void writeBinaryPrefixed(byte[] data, int length, int value, int type) throws IOException {
      writeAttrStatic(data, length, type);
      writeBytes(binaryTemplates[0]);
      writeValue(value);
      writeRepeat(5);
   }

   /**
    * The token block starts with 32. writeAttrStatic uses 33 for the same layout. An account type
    * other than 11, 12 or 13 gets no version template.
    */
   private void writeAttr(byte[] data, int length) throws IOException {
      writeBytes(attrBlockTemplates[0]);
      writeByteValue((byte)32);
      writeBytes(attrBlockTemplates[1]);
      writeBytesRaw(data, length);
      int index;
      switch (super.account.accountType) {
         case 11:
            index = 2;
            break;
         case 12:
            index = 3;
            break;
         case 13:
            index = 4;
            break;
         default:
            return;
      }

      writeBytes(attrBlockTemplates[index]);
   }

   private static void writeAttrStatic(byte[] data, int length, int type) throws IOException {
      writeBytes(attrBlockTemplates[0]);
      writeByteValue((byte)33);
      writeBytes(attrBlockTemplates[1]);
      writeBytesRaw(data, length);
      int index;
      switch (type) {
         case 11:
            index = 2;
            break;
         case 12:
            index = 3;
            break;
         case 13:
            index = 4;
            break;
         default:
            return;
      }

      writeBytes(attrBlockTemplates[index]);
   }

   /**
    * Types other than 11, 12 and 13 write nothing, leaving the packet without a header.
    */
   private static void writeVariantHeader(int type) throws IOException {
      int index;
      switch (type) {
         case 11:
            index = 0;
            break;
         case 12:
            index = 1;
            break;
         case 13:
            index = 2;
            break;
         default:
            return;
      }

      writeBytes(variantTemplates[index]);
   }

   private static void writeEnd() throws IOException {
      writeRepeat(2);
   }

   private static void writeBytes(byte[] data) throws IOException {
      writeRange(data, data.length);
   }

   private static void writeRange(byte[] data, int length) throws IOException {
      ChatSession.output.write(data, 0, length);
   }

   // The first two bytes hold the big-endian length of the data that follows.
   private static void writeLengthPrefixed(byte[] data) throws IOException {
      // Example: data {0, 5, a, b, c, d, e} writes 3, the five bytes a to e, then 0.
      int length = (data[0] & 0xff) * 256 + (data[1] & 0xff);
      ChatSession.output.write(3);
      ChatSession.output.write(data, 2, length);
      ChatSession.output.write(0);
   }

   private static void writeRepeat(int count) throws IOException {
      for (int index = 0; index < count; index++) {
         ChatSession.output.write(1);
      }
   }

   private static void writeSeparator() throws IOException {
      ChatSession.output.write(1);
   }

   /**
    * Written as 3, the UTF-8 bytes, then 0. A zero byte inside the value would look like the
    * terminator.
    */
   private static void writeValue(String value) throws IOException {
      ChatSession.output.write(3);
      byte[] bytes = value.getBytes("UTF-8");
      for (int index = 0; index < bytes.length; index++) {
         ChatSession.output.write(bytes[index]);
      }

      ChatSession.output.write(0);
   }

   private static void writeBytesRaw(byte[] data, int length) throws IOException {
      ChatSession.output.write(3);
      ChatSession.output.write(data, 0, length);
      ChatSession.output.write(0);
   }

   // Big-endian integer in 1, 2 or 4 bytes, preceded by its size.
   private static void writeValue(int value) throws IOException {
      // Example: 300 needs two bytes and is written as 195, 2, 1, 44, because 300 = 1 × 256 + 44.
      // Negative values fall into the one-byte case.
      int size = value < 256 ? 1 : value < 65536 ? 2 : 4;
      ChatSession.output.write(195);
      ChatSession.output.write(size);
      for (int index = size - 1; index >= 0; index--) {
         buffer[index] = (byte)(value % 256);
         value /= 256;
      }

      ChatSession.output.write(buffer, 0, size);
   }

   /**
    * Written as -128 followed by 44 for true or 11 for false.
    */
   private static void writeFlag(boolean flag) throws IOException {
      writeByteValue((byte)-128);
      OutputStream stream;
      int code;
      if (flag) {
         stream = ChatSession.output;
         code = 44;
      } else {
         stream = ChatSession.output;
         code = 11;
      }

      stream.write(code);
   }

   private static void writeByteValue(byte value) throws IOException {
      ChatSession.output.write(value);
   }
}
