/*
 * Decodes Base64 text held in a byte array. decode wraps the input in streams and hands them to
 * decodeStream, which pulls symbols one at a time through readSymbol. readSymbol maps each input
 * byte through decodeTable and skips whitespace and padding; when not strict, it also skips any
 * byte outside the alphabet. Each group of up to four symbols becomes up to three output bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContactParser {
   public static final byte[] encodeTable =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
   /**
    * Indexed by byte value: 0 to 63 for alphabet characters, -1 for other bytes, -2 for whitespace
    * and -3 for the pad character.
    */
   public static final byte[] decodeTable = new byte[256];

   static {
      for (int i = 0; i < decodeTable.length; ++i) {
         decodeTable[i] = -1;
      }

      for (byte j = 0; j < encodeTable.length; ++j) {
         decodeTable[encodeTable[j]] = j;
      }

      decodeTable[' '] = -2;
      decodeTable['\n'] = -2;
      decodeTable['\r'] = -2;
      decodeTable['\t'] = -2;
      decodeTable['\f'] = -2;
      decodeTable['='] = -3;
   }

   public static final byte[] decode(byte[] src, int length) {
      ByteArrayInputStream bais = new ByteArrayInputStream(src, 0, length);
      ByteArrayOutputStream baos = new ByteArrayOutputStream(estimateDecodedSize(
            src.length));

      try {
         decodeStream(bais, baos, false);
      } catch (IOException e) {
      }

      return baos.toByteArray();
   }

   private static int estimateDecodedSize(int length) {
      int remainder = length % 4;
      if (remainder != 0) {
         length += 4 - remainder;
      }
      // Rounds up to a multiple of 4, then takes three quarters, so length 10 becomes 12, giving
      // 9.
      return length * 3 / 4;
   }

   private static final int readSymbol(InputStream in, boolean strict,
         boolean stopAtZero) throws IOException {
      int padCount = 0;
      byte sym;
      do {
         int b;
         if ((b = in.read()) == -1) {
            return -1;
         }
         // With stopAtZero set, a zero byte ends input just like end of stream.
         if (b == 0 && stopAtZero) {
            return -1;
         }
         sym = decodeTable[b];
         if (strict && (sym == -1 || (padCount > 0 && sym > -1))) {
            throw new IOException("unexpectedchar ");
         }
         if (sym == -3) {
            ++padCount;
         }
      } while (sym <= -1);
      return sym;
   }

   private static void decodeStream(InputStream in, OutputStream out,
         boolean strict) throws IOException {
      int[] sym = new int[4];
      boolean done = false;

      while (!done && (sym[0] = readSymbol(in, strict, false)) != -1
            && (sym[1] = readSymbol(in, strict, false)) != -1) {
         sym[2] = readSymbol(in, strict, false);
         sym[3] = readSymbol(in, strict, false);
         // Two symbols give one byte, three give two and four give three; out.write keeps only the
         // low 8 bits. For symbols 19, 22 and 4 followed by end of input, this writes 77 and then
         // 97.
         out.write(sym[0] << 2 | sym[1] >> 4);
         if (sym[2] != -1) {
            out.write(sym[1] << 4 | sym[2] >> 2);
            if (sym[3] == -1) {
               done = true;
               break;
            }
            out.write(sym[2] << 6 | sym[3]);
         } else {
            done = true;
            break;
         }
      }
   }
}
