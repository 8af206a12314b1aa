/* Part of the JSR-75 PIM stand-in (see PIM.java): one contact of the file. */
package javax.microedition.pim;

final class AddressEntry implements Contact {
    private final String uid;
    private final String[] name;
    private final String[] phones;

    AddressEntry(String uid, String family, String given, String[] phones) {
        this.uid = uid;
        this.name = new String[] {family, given};
        this.phones = phones;
    }

    public int countValues(int field) {
        return field == TEL ? phones.length : field == NAME || field == UID ? 1 : 0;
    }

    public String getString(int field, int index) {
        // Other fields give null here; JSR-75 throws instead.
        return field == TEL ? phones[index] : field == UID ? uid : null;
    }

    public String[] getStringArray(int field, int index) {
        return field == NAME ? name : null;
    }

    public int getAttributes(int field, int index) {
        return 0;
    }
}
