/*
 * Stand-in for the JSR-75 PIM API, the phone's address book, which no served jar provides. It
 * holds one contact list, read from a text file: the system property pim.contacts names it, else
 * stubs/pim/contacts.txt under the working folder. Each line is one contact:
 * uid;family name;given name;phone[,phone...]
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    private static PIM instance;

    public static PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    public String[] listPIMLists(int listType) {
        return new String[] {"Contacts"};
    }

    /**
     * Ignores all three arguments; JSR-75 rejects bad type, mode or unknown names.
     */
    public PIMList openPIMList(int listType, int mode, String name) throws PIMException {
        Vector entries = new Vector();
        String file = System.getProperty("pim.contacts", "stubs/pim/contacts.txt");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = (line + ";;;").split(";", -1);
                if (line.trim().length() > 0) {
                    entries.addElement(new AddressEntry(fields[0], fields[1], fields[2],
                            fields[3].length() == 0 ? new String[0] : fields[3].split(",")));
                }
            }
            reader.close();
        } catch (java.io.IOException e) {
            throw new PIMException(e.getMessage());
        }
        return new AddressBook(entries);
    }
}
