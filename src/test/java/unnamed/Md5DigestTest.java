/*
 * Checks Md5Digest against two known MD5 test vectors by hashing UTF-8 text into a 16-byte buffer
 * and comparing its lowercase hex form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5DigestTest {

    private static String md5(String text) throws Exception {
        byte[] out = new byte[16];
        byte[] in = text.getBytes("UTF-8");
        new Md5Digest().update(out, in, in.length);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < out.length; i++) {
            // OR-ing 0x100 gives every byte three hex digits, so substring(1) keeps two with any
            // leading zero, e.g. 0x0a becomes "10a", then "0a".
            hex.append(Integer.toHexString((out[i] & 0xff) | 0x100).substring(1));
        }
        return hex.toString();
    }

    @Test
    public void digestsMatchTheMd5TestSuite() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        // 80 bytes: one full block, then a tail that leaves no room for the length
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
