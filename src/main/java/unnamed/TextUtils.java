/*
 * Static helpers for a MIDP user interface. They cover multi-tap key translation, phone-number and
 * link detection in text, wrapping and truncating text against a Font, and slicing, scaling and
 * blank-image creation. They also build a day_month_year string and encode passwords reversibly.
 * Multi-tap state (last key, source Item, repeat count, last press time) lives in static fields
 * shared by translateKey, advanceMultiTap and the reset methods. Phone parsing keeps its token and
 * flags in public static fields that findHighlights updates and resetToken clears, and
 * findHighlights leaves them reset on return. The password helpers turn text into bytes, mix each
 * byte with a salted key using subtraction and XOR, and store the result as hex.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static; the class holds shared state in static fields instead of per-instance
 * data.
 */
public final class TextUtils {
	
	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * members.
	 */
	private TextUtils(){}
	/**
	 * Wraps an index by one period: below zero adds maxPos, at or above maxPos subtracts it, so
	 * clamp(-1,5) gives 4 and clamp(5,5) gives 0; results are in range only for pos between
	 * -maxPos and 2*maxPos-1.
	 */
	public static byte clamp(byte pos, byte maxPos){
		if(pos<0)
			pos=(byte)(maxPos+pos);
		else if(pos>maxPos-1)
			pos=(byte)(pos-maxPos);
		return pos;
	}
	/**
	 * Same single-step wrap as the byte version, without the narrowing cast, so the same input
	 * range applies.
	 */
	public static final int clamp(int pos,int maxPos){
		if(pos<0)
			pos=pos+maxPos;
		else if(pos>maxPos-1)
			pos=pos-maxPos;
		return pos;
	}
//---------key pad multi-tap input------------------------
	private static char multiTapChar(int keyCode,int repeatCount)
    {
            // keyLabels is indexed by the key's offset from KEY_NUM0, so keyCode must be one of
            // the numeric key codes or the lookup goes out of bounds.
            String chars = CommandSet.keyLabels[keyCode-Canvas.KEY_NUM0];
            // Repeats past the label length cycle back, so with a four-character label a repeat
            // count of 5 selects index 1.
            if(repeatCount>=chars.length())
            	repeatCount=repeatCount % chars.length();
           
        return chars.charAt(repeatCount);
    }
    private static int repeatCount;
    /**
     * Set only by markPressTime, so the 1600 ms multi-tap window is measured from the last
     * markPressTime call, not from the last translateKey call.
     */
    private static long lastPressTime;
    private static int lastKey;
    private static Item lastSource;
    public static long getLastPressTime(){
    	return lastPressTime;
    }
    public static void markPressTime(){
		lastPressTime=System.currentTimeMillis();
	}
    /**
     * Within 1600 ms of the last marked press the key continues the current multi-tap cycle;
     * otherwise the cycle restarts at the first label character, and the key and source become the
     * new reference.
     */
    public static char translateKey(int keyCode,Item src){
		long currentTime=System.currentTimeMillis();
		// Math.abs treats a clock that moved backwards within 1600 ms as still inside the window.
		if (Math.abs(currentTime-lastPressTime) < 1600) {
			  return advanceMultiTap(keyCode, src);
  		}
  		else{
  			repeatCount=0;
  			Item.setLockInput(false);
  			lastSource=src;
  			lastKey=keyCode;
  			return multiTapChar(keyCode,repeatCount);
  		}

    }
    /**
     * Returns true whenever keyCode differs from the last key recorded by translateKey,
     * advanceMultiTap or the reset methods.
     */
    public static boolean isModifierKey(int keyCode){
    	if(lastKey==keyCode)
    		return false;
    	return true;
    }
    /**
     * Only the same key on the same source Item advances the repeat count and sets the input lock;
     * any other key or source restarts at index 0 and clears the lock.
     */
    private static char advanceMultiTap(int key, Item src) {
        if (lastSource == src ) {
            if (lastKey == key) {
                repeatCount++;
                //lock form input here
                Item.setLockInput(true);
            }
            else {
                repeatCount = 0;
                Item.setLockInput(false);
            }
        }
        else{
        	repeatCount = 0;
        	Item.setLockInput(false);
        	// Switching source Item also records the new source so the next press on it can
        	// continue the cycle.
        	lastSource=src;
        }
        // The key is recorded in every branch so the next call compares against this press.
        lastKey = key;
		return multiTapChar(key, repeatCount);
    }
//--------------------------------------------
//  Phone number parsing
//--------------------------------------------
    public static StringBuffer token  = new StringBuffer();
    /**
     * Phone scan state shared by findHighlights, normalizeMatches and resetToken: token holds the
     * characters of the candidate number and digitCount counts its digits.
     */
    public static boolean parsing     = true;
    public static boolean inParen     = false;
    public static boolean closeParenSeen = false;
    public static int     digitCount  = 0;
    // digits seen after a '('
    public static int     digitsInParen = 0;
    public static boolean dashSeen    = false;
	/**
	 * Sets lastKey to -8, so isModifierKey then returns true for any other key; unlike
	 * clearMultiTap it keeps lastSource.
	 */
	public static final void resetKeyState(){
		repeatCount=0;
		Item.setLockInput(false);
        lastKey=-8;
	}
	/**
	 * Also drops lastSource, so the next press on any Item starts a fresh cycle.
	 */
	public static final void clearMultiTap(){
		repeatCount=0;
		Item.setLockInput(false);
        lastKey=-8;
        lastSource=null;
	}
	public static void setSource(Item item){
		lastSource=item;
	}
	/**
	 * A new StringBuffer is created rather than cleared, so a string taken from token earlier is
	 * unaffected; parsing is set back to true here.
	 */
	public static void resetToken() {
      token  = new StringBuffer();
      parsing     = true;
      inParen     = false;
      closeParenSeen = false;
      digitCount  = 0;
      digitsInParen = 0;
      dashSeen    = false;
    }
    /**
     * Nearest-neighbour resize: each target pixel copies the source pixel at row
     * y*originalHeight/height and column x*originalWidth/width, so halving a 100-pixel width makes
     * target column 10 read source column 20; the alpha channel is kept.
     */
    public static final Image scaleImage(Image original, int width, int height) {
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        int [] pixelData = new int[originalWidth * originalHeight];
        original.getRGB(pixelData, 0, originalWidth, 0, 0, originalWidth, originalHeight);
        int [] tmp = new int[width * height];
        for(int y=0; y < height; y++) {
            int my = (y*width);
            // Integer division picks the source row first, then multiplying by originalWidth gives
            // that row's offset in pixelData.
            int slop = y*originalHeight/height*originalWidth;
            for(int x=0; x < width; x++) {
                tmp[my+x] = pixelData[slop + x*originalWidth/width];
            }
        }
        return Image.createRGBImage(tmp, width, height, true);
    }
    
       public static final boolean isEmpty(String s)
    {
            return s == null || s.length() <= 0;
    }
    /**
     * Splits on every occurrence of delim and always returns at least one element; input without
     * delim yields a single element holding the whole string.
     */
    private static Vector splitString(String s, String delim){
		Vector ret = new Vector(2,1);
        int startIndex = 0;
        int index = 0;
        String substr = null;
        while((index =  s.indexOf(delim, startIndex)) > -1) {
              ret.addElement(s.substring(startIndex, index));
              startIndex = index + delim.length();
        }
        ret.addElement((startIndex > 0 ? s.substring(startIndex) : s));
        return ret;
	}
    public static final Vector wrapText(String text,Font f,int width){
    	// The delimiter "\\n" is a backslash followed by n, not a newline character, so only that
    	// two-character sequence starts a new paragraph.
    	return wrapLines(splitString(text,"\\n"),f,width,Integer.MAX_VALUE,width);
    }
    public static final Vector wrapVector(Vector text,Font f,int width){
    	return wrapLines(text,f,width,Integer.MAX_VALUE,width);
    }
	/**
	 * Builds day_month_year with day and month padded to two digits; a day of 5 in the third month
	 * gives "05_03_" followed by the year.
	 */
	public static String getDateString() {
          Calendar calendar = Calendar.getInstance();
          String day = ""+calendar.get(Calendar.DAY_OF_MONTH);
          // Calendar.MONTH counts from zero, hence the +1.
          String month = ""+(calendar.get(Calendar.MONTH) + 1);
          String year = ""+calendar.get(Calendar.YEAR);
          String hour = ""+calendar.get(Calendar.HOUR_OF_DAY);
          String minute = ""+calendar.get(Calendar.MINUTE);
          
          if(month.trim().length()==1) {
              month = padZero(month);
          }
          if(day.trim().length()==1) {
        	  day = padZero(day);
          }
          String str = new StringBuffer().append(day).append("_").append(
              month).append("_").append(year).toString();

          return str;
	}
	private static String padZero(String digits) {
        return "0" + digits;
	}
	/**
	 * Elements that are not Strings, or Strings no wider than width, are copied unchanged. Wider
	 * lines are cut at successive TextWrapper break points until findBreak returns -1. After ret
	 * holds maxLines entries, findBreak(maxWidth) is used instead of findBreak().
	 */
	public static final Vector wrapLines(Vector lines, Font f,int width,int maxLines,int maxWidth){
    	Vector ret=new Vector();
    	TextWrapper tw=null;
    	String line=null;
    	int size=lines.size();
    	for(int i=0; i<size;i++){
    		Object o=lines.elementAt(i);
    		if(o instanceof String){
    		line=(String)o;
    		if(f.stringWidth(line)>width){
	    		tw=new TextWrapper(f,line,width);
	    		int cursor=0;
	    		int breakPoint=0;
	    		boolean seekBreak=false;
	    		if(ret.size()>=maxLines){
						seekBreak=true;
						breakPoint=tw.findBreak(maxWidth);
	    		}
	    		else{
	    			breakPoint=tw.findBreak();
	    			seekBreak=true;
	    		}
	    		
	    		// seekBreak is always true here, so the loop ends only when a break point of -1 is
	    		// returned.
	    		while(seekBreak){
	    			
					if(breakPoint==-1)
						break; 
	    			// Each piece runs from the previous break point to the new one, with cursor
	    			// starting at 0 for the first piece.
	    			ret.addElement(line.substring(cursor,breakPoint));
					cursor=breakPoint;
					if(ret.size()>=maxLines){
						seekBreak=true;
						breakPoint=tw.findBreak(maxWidth);
					}
					else{
						seekBreak=true;
						breakPoint=tw.findBreak();
					
					}
	    		}
	    		
    		}
    		else
				ret.addElement(line);
    		}
			else
				ret.addElement(o);    		
    	}
    	ret.trimToSize();	
    	return ret;
    }


	/**
	 * Without dots, keeps the longest prefix whose width does not exceed maxWidth, but never cuts
	 * below three characters; strings of three or fewer characters come back unchanged.
	 */
	public static final String truncate(String str,Font f,int maxWidth,boolean useDots)
    {
            if(useDots) {
                    return truncate(str, f, maxWidth);
            }
            int len = str.length();
            if(len <= 3) {
                    return str;
            }
            if(f.stringWidth(str) > maxWidth) {
                    int end = 3;

                    // Grows end while the prefix is still narrower than maxWidth, so it stops at
                    // the first prefix that reaches or passes the limit.
                    for(; end < str.length() && f.substringWidth(str, 0, end) < maxWidth; end++);
                    // Steps back one character only when the stopping prefix is wider than the
                    // limit; a prefix exactly maxWidth wide is kept.
                    if(f.substringWidth(str, 0, end) > maxWidth) {
                            end--;
                    }
                    str = str.substring(0, end);
            }
            return str;
    }

    /**
     * If the first 10 characters are the first to reach maxWidth, 7 of them are kept and "..."
     * replaces the other 3; if the first 3 already reach it, only "..." is returned.
     */
    public static final String truncate(String s,Font f,int maxWidth)
    {
            int len = s.length();
            if(len <= 3) {
    			return s;
            }
            if(f.stringWidth(s) > maxWidth) {
                    int end = 3;

                    for(; end < s.length() && f.substringWidth(s, 0, end) < maxWidth; end++);
                    end -= 3;
                    String prefix = s.substring(0, end);
                    s = (new StringBuffer(prefix)).append("...").toString();
            }
            return s;
    }
	/**
	 * Splits on every ch and keeps empty fields, so "a,,b" gives "a", "" and "b", a trailing ch
	 * adds a final empty string, and an empty input gives one empty string.
	 */
	public static Vector split(String s, char ch)
    {

            char chars[] = s.toCharArray();
            int startPos = 0;
            Vector response = new Vector();
            for(int i = 0; i < chars.length; i++)
            {
                    char charval = chars[i];
                    if(charval == ch)
                    {
                            response.addElement(new String(((char [])(chars)), startPos, i - startPos));
                            startPos = i + 1;
                    }
            }

            response.addElement(new String(((char [])(chars)), startPos, chars.length - startPos));
            return response;
    }
    /**
     * Two nulls are equal and a single null never is; otherwise both strings are lowered before
     * comparing.
     */
    public static final boolean equalsIgnoreCase(String first, String second) {
        if(first == null && second==null)
            return true;
        if((first != null && second == null) || (second != null && first == null))
            return false;
        else return (first.toLowerCase().equals(second.toLowerCase()));
	}
    
	/**
	 * Adds words that look like host names to links and returns the same vector. Carriage returns,
	 * newlines and double quotes become spaces before splitting on spaces, and duplicates already
	 * in links are skipped.
	 */
	public static Vector findLinks(String text, Vector links) {

        String txt = text.trim();
	    	int substrCount = 0;
		    txt = txt.replace('\r', ' ');
		    txt = txt.replace('\n', ' ');
		    txt = txt.replace('"',  ' ');
		    Vector strs = split(txt, ' ');
		    for(int i = 0; i < strs.size(); i++) {
		        String s = (String)strs.elementAt(i);
		        int len = s.length();
		        boolean badchar = false;
		        // Candidates shorter than five characters are ignored.
		        if(len >= 5) {
			            // check if it is a domain
			            int firstdot = s.indexOf(".");
			            int nextdot  = s.indexOf(".", firstdot + 1);
			            // A candidate must contain a dot, must not start or end with one, and must
			            // not contain two dots in a row.
			            if((!s.startsWith(".") && !s.endsWith(".") && !TextUtils.hasDoubleDot(s) && TextUtils.hasDot(s))) {
			                if (s.startsWith("www.") && nextdot > firstdot || (!s.startsWith("www.")))
			                {
			                        for(int j = 0; j < len;j++)
			                        {
			                                String character = s.substring(j, j + 1);
			                                // Any '@' rejects the word, so addresses with a user
			                                // part are not collected.
			                                if(character.equals("@"))
			                                {
			                                        badchar = true;
			                                }
			                        }
			
			                        if(!badchar)
			                        {
			                                if(!links.contains(s))
			                                {
			                                        links.addElement(s);
			                                }
			                        }
			                }
			            }
		        }
		    }
		
		    return links;
	}
    
	static private boolean hasDoubleDot(String s) {
        for(int i = 0; i < s.length()-1;i++) {
                if(s.charAt(i) == '.') {
                        if(s.charAt(i+1) == '.') {
                                return true;
                        }
                }

        }

        return false;
	}
    static private boolean hasDot(String s) {
        if(s == null) { return false; }
        if(s.indexOf('.') == -1) { return false; }
        return true;
    }
    /**
     * Adds the pending phone number token to the vector if it has a plausible digit count.
     * @param numbers the vector that collects the numbers
     */
    public static Vector normalizeMatches(Vector numbers) {
    	 // Adds the pending token only when it holds 7 to 15 digits and is not already present;
    	 // the token is not reset, so findHighlights still owns the clearing.
    	 if (digitCount >= 7 && digitCount <= 15) {
              if (!numbers.contains(token.toString())) {
            	  numbers.addElement(token.toString());
              }
         }
        return numbers;
    }
    /**
     * Scans text one character at a time, building token from digits and allowed separators. A
     * token is added to numbers when it ends with 7 to 15 digits. Characters that cannot belong to
     * a number end the token and reset the state.
     */
    public static Vector findHighlights(String text, Vector numbers) {
          // trim surrounding spaces, and convert to char array
          char incoming[] = text.trim().toCharArray();
        
          // Each switch branch that ends with continue keeps the token; each break falls through
          // to the resetToken call after the switch.
          for (int index = 0; index != incoming.length && parsing == true; index++) {
             switch (incoming[index]) {
                 case ' ':
                     // A space may separate groups of digits, so look at
                     // the next character.
                     if (!Character.isDigit(incoming[index+1])) {
                         // End of the potential phone number.
                         if (digitCount >= 7 && digitCount <= 15 && !numbers.contains(token.toString())) {
                             numbers.addElement(token.toString());
                         }
                         resetToken();
                     } else if (digitCount >= 7 && digitCount <= 15) {
                         // Count the digits following this space.
                         int blanklen = 0;
                         // With "555 1234 567890", the second space sees 7 digits plus a following
                         // run of 6, reaching 13, so "555 1234" is stored and a new token starts
                         // with that space.
                         for (int chkloop = index + 1; chkloop < incoming.length
                                 && Character.isDigit(incoming[chkloop]); chkloop++) {
                             blanklen++;
                         }
                         if (digitCount + blanklen >= 13) {
                             if (!numbers.contains(token.toString())) {
                                 numbers.addElement(token.toString());
                             }
                             resetToken();
                         }
                     } else if (digitCount > 15) {
                         parsing = false;
                         resetToken();
                     }
                     // The space is appended even after a reset, so a new token can begin with a
                     // space.
                     token.append(incoming[index]);
                     continue;
                 case '(':
                     // Found open paren
                     if (inParen == false) {
                         /* append open paren and keep looking for digits */
                         token.append(incoming[index]);
                         inParen = true;
                         continue;
                     }
                     // already saw an open paren, so abort this token.
                     parsing = false;
                     break;
                 case ')':
                     if (closeParenSeen == false && inParen == true) {
                         closeParenSeen = true;
                         // the parens must enclose exactly 3 digits
                         if (digitsInParen == 3) {
                             token.append(incoming[index]);
                             continue;
                         }
                         parsing = false;
                         break;
                     }
                     /* ')' not allowed here */
                     parsing = false;
                     break;
                 case '+':
                     // A plus at position 0 or 1 joins the current token; a later one flushes any
                     // valid token and starts a new one beginning with '+'.
                     if (index > 1) {
                         // Not the first character, so flush the token.
                         if (digitCount >= 7 && digitCount <= 15 && !numbers.contains(token.toString())) {
                             numbers.addElement(token.toString());
                         }
                         resetToken();
                     }
                     token.append(incoming[index]);
                     continue;
                 case ',':
                     // separator between numbers
                     if (digitCount >= 7 && digitCount <= 15 && !numbers.contains(token.toString())) {
                         numbers.addElement(token.toString());
                     }
                     resetToken();
                     continue;
                 case '-':
                     if (!dashSeen) {
                         // A dash after an unclosed '(' ends the token without storing it.
                         if (inParen == true && closeParenSeen == false) {
                             // Didn't have a close paren, so the number is invalid.
                             parsing = false;
                             break;
                         }
                         dashSeen = true;
                         token.append(incoming[index]);
                         continue;
                     }
                     // already saw a dash, so terminate this token.
                     parsing = false;
                     break;
                 case '0':
                 case '1':
                 case '2':
                 case '3':
                 case '4':
                 case '5':
                 case '6':
                 case '7':
                 case '8':
                 case '9':
                     // Found a digit.
                     if (inParen) digitsInParen++;
                     digitCount++;
                     token.append(incoming[index]);
                     continue;
                 default:
                     // Found an invalid character; keep the token if it is a valid number.
                     if (digitCount >= 7 && digitCount <= 15 && !numbers.contains(token.toString())) {
                         numbers.addElement(token.toString());
                     }
                     break;
             }
             // the token ended here, start a new one
             resetToken();
          }

          //  at end of string
          if (digitCount >= 7 && digitCount <= 15 && !numbers.contains(token.toString())) {
              numbers.addElement(token.toString());
          }
          resetToken();

          return numbers;
    }

/**
 * Draws one of slices equal-width frames laid side by side in imageData: with a 120-pixel image
 * and 4 slices, w is 30 and frame 2 is drawn shifted left by 60 under a 30-pixel clip.
 */
public static void drawImage(Graphics g,Image imageData,int x,int y,int numSlice,int slices){
                int w= imageData.getWidth()/slices;
                g.setClip(x,y,w,imageData.getHeight());
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(imageData,x-(numSlice*w), y,20);
                // The clip is then set to a rectangle from CommandSet.screenWidth and
                // CommandSet.padding, not restored to whatever clip the caller had.
                g.setClip(0,0,CommandSet.screenWidth,CommandSet.padding);
        }
public static Image createBlankImage(int w,int h){
	Image img=null;
	// Any exception leaves img null, so callers can receive null.
	try{
		int[] rgb=new int[w*h];
		// translucent white
		for(int i=0;i<rgb.length;i++)
			rgb[i]=0x9FFFFFFF;
		img=Image.createRGBImage(rgb, w,h, true);
	}
	catch (Exception e){
	}
	return img;
}

	

		/**
		 * Filled in lazily by detectEncoding on the first string-to-byte or byte-to-string
		 * conversion.
		 */
		private static  String encodingName;

		/**
		 * Reads the layout written by encryptPassword: args[1] holds the hex ciphertext and the
		 * key is args[2] followed by args[0]. An empty stored value gives "", and a value that
		 * fails to decode is returned as stored.
		 */
		public static final synchronized String decryptPassword(String[] args) {
			String saltedPass=args[1];
			String key=args[2] + args[0];
			
			if (isEmpty(saltedPass))
				return "";
			try{
				return decrypt(key,saltedPass);

			}
			catch(Exception e){
				System.out.println("TextUtils.decryptPassword(): Couldn't decrypt password");	
				return saltedPass;
			}
		}
		/**
		 * Stores a fresh random long as the salt in args[2] and the hex ciphertext in args[1], so
		 * args must have at least three slots and args[0] must already hold the rest of the key.
		 */
		public static final synchronized void encryptPassword(String[] args,String pass){
			Random r=new Random();
			args[2]=Long.toString(r.nextLong());
			String salt=args[2];
			String key=salt+args[0];
			args[1]=encrypt(key,pass);
		}
		private static String encrypt(String key,String value) {
			return bytesToHex( cipher(stringToBytes(value), stringToBytes(key),true) );
		}

		private static String decrypt(String key, String value) {
			return bytesToText( cipher(hexToBytes(value), stringToBytes(key),false));
		}
		/**
		 * Works on the input zero-padded to a multiple of 8 bytes, with at least 8. Encryption
		 * maps b to (b-(k+7)) XOR (k-13); decryption maps c to (c XOR (k-13))+(k+7), wrapped to a
		 * byte. With b=10 and k=20 that gives -17 XOR 7 = -24, and decoding -24 gives -17+27 = 10.
		 */
		private static byte[] cipher(byte[] input, byte[] key, boolean isEncrypt) {
				   int blockSize = 8;
			       int blocks = (input.length + blockSize - 1) / blockSize;
			       if (blocks == 0) {
			         blocks = 1;
			       }
			       byte[] buffer = copyBytes(input, blocks * blockSize);
			       // An empty key, such as one produced when encoding fails, is replaced by a
			       // fixed one-byte key so the modulo below never divides by zero.
			       if (key.length == 0) {
			         key = new byte[] { (byte) 165 };
			       }
			       for (int n = 0; n < buffer.length; n++) {
			         byte  byteKey = key[(n % key.length)];
			         byte byteBuffer = buffer[n];
			         buffer[n] = ((byte) (isEncrypt ?
			           (byteBuffer - (byteKey + 7) ^ byteKey - 13) : (byteBuffer ^ byteKey - 13)
			              + (byteKey + 7)));
			      }
			      // Remove trailing zero padding
			      if (!isEncrypt) {
			          int end = buffer.length - 1;
			          // Decryption drops every trailing zero byte, which removes the padding along
			          // with any zero bytes at the end of the original text.
			          while (end >= 0 && buffer[end] == 0) {
			              end--;
			              }
			          return copyBytes(buffer, end + 1);
			      }
			      return buffer;
		}

		/**
		 * Returns an empty array when the chosen encoding is rejected.
		 */
		private static byte[] stringToBytes(String text) {

					  if (encodingName == null) {
				   detectEncoding();
				 }

				 try {
			   return text.getBytes(encodingName);
			 } catch (UnsupportedEncodingException ex) {
			   System.out.println("TextUtils.stringToBytes()" + ex.toString());
			 }
			 return new byte[0];
		}
		/**
		 * Copies up to len bytes and zero-fills the rest, so it both pads and truncates.
		 */
		private static byte[] copyBytes(byte[] bytes, int len) {
				 		byte[] result = new byte[len];
			 		int num = bytes.length > len ? len : bytes.length;
			 		System.arraycopy(bytes, 0, result, 0, num);
			 		return result;
		}
		/**
		 * Tries the detected encoding, then the platform default, and returns "" only when both
		 * throw.
		 */
		private static String bytesToText(byte[] bytes) {
			 			  if (encodingName == null) {
			   detectEncoding();
			 }

			 try {
			   return new String(bytes, encodingName);
			 } catch (Exception ex) {
			   System.out.println("TextUtils.bytesToText() with encoding : " + ex.toString());
			 }
			 try {
			   return new String(bytes);
			 } catch (Exception ex) {
			   System.out.println("TextUtils.bytesToText() without encoding : " + ex.toString());
			 }
			 return "";

		}
		  /**
		   * UTF-8 is used when getBytes accepts it; otherwise the microedition.encoding system
		   * property is used.
		   */
		  private static void detectEncoding() {
			    try {
			      "".getBytes("UTF-8");
			      encodingName = "UTF-8";
			    } catch (UnsupportedEncodingException ex) {
			      encodingName = System.getProperty("microedition.encoding");
			    }
		  }
		  /**
		   * Emits two lowercase hex digits per byte: -1 becomes "ff" and 10 becomes "0a".
		   */
		  private static String bytesToHex(byte[] bytes) {
			    StringBuffer result = new StringBuffer();
			    for (int i = 0; i < bytes.length; i++) {
			      int val = bytes[i] & 255;
			      if (val < 16) {
			        result.append('0');
			      }
			      result.append(Integer.toString(val, 16));
			    }
			    return result.toString();
		  }

		  /**
		   * Reads two hex digits per byte; a bad digit or an odd length throws, and
		   * decryptPassword catches that and returns the stored value.
		   */
		  private static byte[] hexToBytes(String hex) {
			    int len = hex.length();
			    byte[] result = new byte[len / 2];
			    int idx = 0;
			    for (int i = 0; i < len; i += 2) {
			      result[idx++] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
			    }
			    return result;
		  }
		    
		    /**
		     * Truncates the string so that it will fit in width pixels including suffix at the end.  The string
		     * is returned if no truncation occured and <code>str</code> with the truncation suffix
		     * (<em>suffix</em>) if it was truncated.  If the width is very narrow, the <code>suffix</code>
		     * parameter may be returned (which is why its not always appended to the string without checking
		     * its length).
		     * 
		     * @param f The font used for truncation.
		     * @param str The string subject to truncation
		     * @param width The max width of the return value.
		     * @param suffix The string appended to the truncated string
		     * @return <code>str</code> truncated and with <code>suffix</code> appended if <code>str</code> did 
		     * not fit in <code>width</code> pixels.
		     */
		    public static String truncateWithSuffix(Font f, String str, int width, String suffix) {  
		        // A string that already fits is returned unchanged, before any suffix is
		        // considered.
		        if (f.stringWidth(str) <= width) {
		            return str;
		        } else if (str.length() == 0) {
		            return "";
		        }
		
		        int startIdx;
		
		        /*
		         * Grab as many characters from the end of str as we can without
		         * going over width/4 pixels.
		         */
		        int widthOfEndOfStr = (int)(width/4);
		        // The loop stops at the first tail at least width/4 wide, so with a 10-pixel
		        // monospace font and width 100 it keeps a 3-character tail of 30 pixels.
		        for (startIdx = str.length()-1; startIdx > 0  &&
		             f.stringWidth(str.substring(startIdx)) < widthOfEndOfStr; startIdx--);
		        
		        String endOfStr = str.substring(startIdx);
		
		        /*
		         * Grab the ending of the string and the suffix and find all the left over
		         * space.
		         */
		        String endStr = new StringBuffer().append(suffix).append(endOfStr).toString();
		        // In that example a 30-pixel suffix plus the 30-pixel tail leaves 40 pixels for
		        // the start of the string.
		        int leftOverWidth = width - f.stringWidth(endStr);
		
		        /*
		         * Grab as many characters from the beginning of the string without going over
		         * the remaining space.
		         */
		        int endIdx;
		        for (endIdx = 1; endIdx <= str.length(); endIdx++) {
		            // The loop stops at the first prefix reaching the remaining space, and one
		            // character is then dropped; in the example endIdx stops at 4, so 3 leading
		            // characters are kept, for 90 pixels in total.
		            if (f.stringWidth(str.substring(0, endIdx)) >= leftOverWidth) { 
		             
		                break;
		            }
		        }
		
		        /*
		         * Note that width may cause substring to return 0 characters.
		         */ 
		        String beginningOfStr = str.substring(0, endIdx-1);        
		        return new StringBuffer().append(beginningOfStr).append(endStr).toString();
		    }

}
