/* Part of the JSR-75 PIM stand-in (see PIM.java). */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
