package unnamed;

/**
 * Computes an MD5 digest of one whole message in a single update call; the state is not reset
 * afterwards, so each instance gives a correct digest only once.
 */
public final class Md5Digest {
    public int[] state = new int[4];
    public long bitCount;
    public byte[] buffer;

    /**
     * The four state words and the 64-byte block buffer must be set before the first transform,
     * because transform reads both.
     */
    public Md5Digest() {
        // MD5 initialization constants
        state[0] = 1732584193;  // 0x67452301
        state[1] = -271733879;  // 0xefcdab89
        state[2] = -1732584194; // 0x98badcfe
        state[3] = 271733878;   // 0x10325476
        buffer = new byte[64];
    }

    // Main MD5 update function - processes all data at once
    public final void update(byte[] output, byte[] input, int length) {
        int offset = 0;
        // length is an int, so the shift is done in 32 bits before widening: inputs of 256 MiB or
        // more overflow, and the upper length word written later is then wrong.
        bitCount = length << 3; // Multiply by 8 to get bit count

        // Process complete 64-byte blocks
        while (length >= 64) {
            // Each full block is hashed straight away, so the buffer only ever holds the final
            // partial block.
            System.arraycopy(input, offset, buffer, 0, 64);
            transform();
            offset += 64;
            length -= 64;
        }

        // Copy remaining bytes
        System.arraycopy(input, offset, buffer, 0, length);

        // Padding: set first padding byte at the matching MD5 index
        int startIndex = (int) (bitCount >>> 3 & 63L); // Get position within block
        // Same as length % 64; a 70-byte input leaves 6 bytes in the buffer and the 0x80 marker
        // goes at index 6.
        int bufferIndex = startIndex;
        buffer[bufferIndex++] = -128; // Set bit 7 (0x80 = -128 as signed byte)

        // Bytes still free after the marker; the last 8 of a block are kept for the bit length.
        int paddingLength = 63 - startIndex;

        // If not enough space for the 8-byte bit count, process another block
        if (paddingLength < 8) {
            // With 56 or more tail bytes the length does not fit, so this block is zero-filled and
            // hashed and a fresh block of zeros gets the length.
            zeroFill(buffer, bufferIndex, paddingLength);
            transform();
            zeroFill(buffer, 0, 56);
        } else {
            // Fill remaining bytes with zero
            zeroFill(buffer, bufferIndex, paddingLength - 8);
        }

        // Append the bit count as 64-bit little-endian integer
        int lowerWord = (int) bitCount;
        // Unsigned shift keeps the upper word free of sign bits.
        int upperWord = (int) (bitCount >>> 32);

        writeWord(buffer, 56, lowerWord); // Lower 32 bits
        writeWord(buffer, 60, upperWord); // Upper 32 bits

        // Hashes the final block, which now ends with the little-endian bit length.
        transform();

        // Output final hash values
        writeWord(output, 0, state[0]);
        // The 16-byte digest is the state words in little-endian order; output must hold at least
        // 16 bytes.
        writeWord(output, 4, state[1]);
        writeWord(output, 8, state[2]);
        writeWord(output, 12, state[3]);
    }

    /**
     * Writes count zeros from startIndex; a count of zero writes nothing.
     */
    private static void zeroFill(byte[] buffer, int startIndex, int count) {
        int endIndex = startIndex + count;
        for (int i = startIndex; i < endIndex; i++) {
            buffer[i] = 0;
        }
    }

    // Core MD5 round function with different auxiliary functions F, G, H, I
    private static int round(int functionType, int a, int b, int c, int d, int x, int amount) {
        // A type outside 1 to 4 adds nothing to a and only rotates and adds b.
        switch (functionType) {
            case 1:
                // F function: (b & c) | (~b & d)
                a += ((b & (c ^ d)) ^ d) + x;
                break;
            case 2:
                // G function: (b & d) | (c & ~d)
                a += ((d & (b ^ c)) ^ c) + x;
                break;
            case 3:
                // H function: b ^ c ^ d
                a += ((b ^ c) ^ d) + x;
                break;
            case 4:
                // I function: c ^ (b | ~d)
                a += (c ^ (b | ~d)) + x;
        }

        // Left rotate by 'amount' bits
        return (a = a << amount | a >>> 32 - amount) + b;
    }

    /**
     * Hashes the 64 bytes in buffer and adds the result into state; buffer is left unchanged.
     */
    private void transform() {
        int i;

        // Convert 64-byte block to 16 32-bit words (little-endian)
        int[] words = new int[16];
        for (i = 0; i < 16; i++) {
            // Masking with 0xFF stops the sign of a negative byte spreading into the upper bits.
            words[i] = (buffer[4 * i + 0] & 0xFF)
                    | ((buffer[4 * i + 1] & 0xFF) << 8)
                    | ((buffer[4 * i + 2] & 0xFF) << 16)
                    | ((buffer[4 * i + 3] & 0xFF) << 24);
        }

        // Load current hash state
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        // Round 1: 16 operations with F function (type 1)
        a = round(1, a, b, c, d, words[0] - 680876936, 7);   // 0xd76aa478
        d = round(1, d, a, b, c, words[1] - 389564586, 12);  // 0xe8c7b756
        c = round(1, c, d, a, b, words[2] + 606105819, 17);  // 0x242070db
        b = round(1, b, c, d, a, words[3] - 1044525330, 22); // 0xc1bdceee
        a = round(1, a, b, c, d, words[4] - 176418897, 7);   // 0xf57c0faf
        d = round(1, d, a, b, c, words[5] + 1200080426, 12); // 0x4787c62a
        c = round(1, c, d, a, b, words[6] - 1473231341, 17); // 0xa8304613
        b = round(1, b, c, d, a, words[7] - 45705983, 22);   // 0xfd469501
        a = round(1, a, b, c, d, words[8] + 1770035416, 7);  // 0x698098d8
        d = round(1, d, a, b, c, words[9] - 1958414417, 12); // 0x8b44f7af
        c = round(1, c, d, a, b, words[10] - 42063, 17);     // 0xffff5bb1
        b = round(1, b, c, d, a, words[11] - 1990404162, 22);// 0x895cd7be
        a = round(1, a, b, c, d, words[12] + 1804603682, 7); // 0x6b901122
        d = round(1, d, a, b, c, words[13] - 40341101, 12);  // 0xfd987193
        c = round(1, c, d, a, b, words[14] - 1502002290, 17);// 0xa679438e
        b = round(1, b, c, d, a, words[15] + 1236535329, 22);// 0x49b40821

        // Round 2: 16 operations with G function (type 2)
        a = round(2, a, b, c, d, words[1] - 165796510, 5);   // 0xf61e2562
        d = round(2, d, a, b, c, words[6] - 1069501632, 9);  // 0xc040b340
        c = round(2, c, d, a, b, words[11] + 643717713, 14); // 0x265e5a51
        b = round(2, b, c, d, a, words[0] - 373897302, 20);  // 0xe9b6c7aa
        a = round(2, a, b, c, d, words[5] - 701558691, 5);   // 0xd62f105d
        d = round(2, d, a, b, c, words[10] + 38016083, 9);   // 0x02441453
        c = round(2, c, d, a, b, words[15] - 660478335, 14); // 0xd8a1e681
        b = round(2, b, c, d, a, words[4] - 405537848, 20);  // 0xe7d3fbc8
        a = round(2, a, b, c, d, words[9] + 568446438, 5);   // 0x21e1cde6
        d = round(2, d, a, b, c, words[14] - 1019803690, 9); // 0xc33707d6
        c = round(2, c, d, a, b, words[3] - 187363961, 14);  // 0xf4d50d87
        b = round(2, b, c, d, a, words[8] + 1163531501, 20); // 0x455a14ed
        a = round(2, a, b, c, d, words[13] - 1444681467, 5); // 0xa9e3e905
        d = round(2, d, a, b, c, words[2] - 51403784, 9);    // 0xfcefa3f8
        c = round(2, c, d, a, b, words[7] + 1735328473, 14); // 0x676f02d9
        b = round(2, b, c, d, a, words[12] - 1926607734, 20);// 0x8d2a4c8a

        // Round 3: 16 operations with H function (type 3)
        a = round(3, a, b, c, d, words[5] - 378558, 4);      // 0xfffa3942
        d = round(3, d, a, b, c, words[8] - 2022574463, 11); // 0x8771f681
        c = round(3, c, d, a, b, words[11] + 1839030562, 16);// 0x6d9d6122
        b = round(3, b, c, d, a, words[14] - 35309556, 23);  // 0xfde5380c
        a = round(3, a, b, c, d, words[1] - 1530992060, 4);  // 0xa4beea44
        d = round(3, d, a, b, c, words[4] + 1272893353, 11); // 0x4bdecfa9
        c = round(3, c, d, a, b, words[7] - 155497632, 16);  // 0xf6bb4b60
        b = round(3, b, c, d, a, words[10] - 1094730640, 23);// 0xbebfbc70
        a = round(3, a, b, c, d, words[13] + 681279174, 4);  // 0x289b7ec6
        d = round(3, d, a, b, c, words[0] - 358537222, 11);  // 0xeaa127fa
        c = round(3, c, d, a, b, words[3] - 722521979, 16);  // 0xd4ef3085
        b = round(3, b, c, d, a, words[6] + 76029189, 23);   // 0x04881d05
        a = round(3, a, b, c, d, words[9] - 640364487, 4);   // 0xd9d4d039
        d = round(3, d, a, b, c, words[12] - 421815835, 11); // 0xe6db99e5
        c = round(3, c, d, a, b, words[15] + 530742520, 16); // 0x1fa27cf8
        b = round(3, b, c, d, a, words[2] - 995338651, 23);  // 0xc4ac5665

        // Round 4: 16 operations with I function (type 4)
        a = round(4, a, b, c, d, words[0] - 198630844, 6);   // 0xf4292244
        d = round(4, d, a, b, c, words[7] + 1126891415, 10); // 0x432aff97
        c = round(4, c, d, a, b, words[14] - 1416354905, 15);// 0xab9423a7
        b = round(4, b, c, d, a, words[5] - 57434055, 21);   // 0xfc93a039
        a = round(4, a, b, c, d, words[12] + 1700485571, 6); // 0x655b59c3
        d = round(4, d, a, b, c, words[3] - 1894986606, 10); // 0x8f0ccc92
        c = round(4, c, d, a, b, words[10] - 1051523, 15);   // 0xffeff47d
        b = round(4, b, c, d, a, words[1] - 2054922799, 21); // 0x85845dd1
        a = round(4, a, b, c, d, words[8] + 1873313359, 6);  // 0x6fa87e4f
        d = round(4, d, a, b, c, words[15] - 30611744, 10);  // 0xfe2ce6e0
        c = round(4, c, d, a, b, words[6] - 1560198380, 15); // 0xa3014314
        b = round(4, b, c, d, a, words[13] + 1309151649, 21);// 0x4e0811a1
        a = round(4, a, b, c, d, words[4] - 145523070, 6);   // 0xf7537e82
        d = round(4, d, a, b, c, words[11] - 1120210379, 10);// 0xbd3af235
        c = round(4, c, d, a, b, words[2] + 718787259, 15);  // 0x2ad7d2bb
        b = round(4, b, c, d, a, words[9] - 343485551, 21);  // 0xeb86d391

        // Add to state
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    // Write 32-bit integer in little-endian format
    private static void writeWord(byte[] buffer, int offset, int value) {
        buffer[offset + 0] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) (value >> 8 & 0xFF);
        buffer[offset + 2] = (byte) (value >> 16 & 0xFF);
        buffer[offset + 3] = (byte) (value >> 24 & 0xFF);
    }
}
