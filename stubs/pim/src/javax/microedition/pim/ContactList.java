/* Part of the JSR-75 PIM stand-in (see PIM.java). */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
