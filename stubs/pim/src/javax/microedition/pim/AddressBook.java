/* Part of the JSR-75 PIM stand-in (see PIM.java): the contact list read from the file. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class AddressBook implements ContactList {
    private final Vector entries;

    AddressBook(Vector entries) {
        this.entries = entries;
    }

    /**
     * Works after close; JSR-75 throws PIMException.
     */
    public Enumeration items() {
        return entries.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.NAME || field == Contact.TEL || field == Contact.UID;
    }

    /** The entries were read whole when the list was opened: nothing stays open. */
    public void close() {
    }
}
