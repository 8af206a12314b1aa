package unnamed;

/**
 * The settings array handed to ResourceStore.load: slot 0 is the colon-separated key header and
 * slot i holds the value of key i. Colours are RRGGBB, sizes decimal.
 *
 * Slots 1 and 2 hold the first slot of each service's section and slot 6 the number of services.
 * A section holds, from its first slot: the service id, its name, the gateway URL, the CSP
 * version (11, 12 or 13), the login mode (0 sends the password), the columns and rows of its
 * smilies sheet and its features (G group chat, W warn, I ignore, F files, A group rename,
 * O offline group, S search, C open all, V avatars, U blocked list after log-in); at +19 the
 * status bar line colour and at +46 the update flag.
 */
public final class Strings {
    /** Every service keeps this many slots. */
    public static final int SECTION = 47;
    /**
     * Service sections begin past the fixed slots, so the first service starts at 210.
     */
    private static final int FIRST_SECTION = 210;
    private static final String GATEWAY = "http://127.0.0.1:18080/imps/";

    private static final String[] KEYS = {"CST", "CSC", "CSB", "HBARLG", "HBARDG", "FBARLG", "FBARDG",
        "SKLC", "SKBGRD", "CPTB", "CPIB", "CPF", "CPB", "CNB", "CNF", "CNFH", "CLIS", "CLB", "CLTH", "CLF",
        "CLFS", "CLIB", "CLIC", "CLLBS", "CLLBUS", "CLLFS", "CLLFUS", "CTUS", "CTS", "CTBF", "CTBGF", "CTBGNF",
        "CTBR", "CTBL", "TABFDG", "TABFLG", "TABDG", "TABLG", "FCUSLY", "FCUSDY", "SBLC", "SBDC",
        "SYMBOL_ARRAY", "RECENT_SYMB_ARRAY", "WHERE_TO_FIND_CLIENT", "APP_SETUP_DONE", "UPDATE_URL"};
    private static final String[] KEY_VALUES = {"E0E8F0", "7F9DB9", "A0A0A0", "5B8FD0", "2F63A8", "5B8FD0",
        "2F63A8", "000000", "2F63A8", "404040", "FFFFFF", "000000", "808080", "FFFFFF", "000000", "2F63A8",
        "DDE6F2", "FFFFFF", "2F63A8", "000000", "FFFFFF", "FFFFFF", "E0E8F0", "2F63A8", "E0E0E0", "FFFFFF",
        "404040", "FFFFFF", "FFFFFF", "FFFFFF", "2F63A8", "5B8FD0", "0A4579", "D04020", "2F63A8", "5B8FD0",
        "7F9DB9", "A2C0DB", "FFD060", "D09020", "FFD060", "D09020",
        ".,?!'\"-()@/:;_+&%*=<>$[]{}\\~^#|", ".,?!@", "0", "1", "http://127.0.0.1:18080/update?"};

    private static final String[] SERVICES = {
        "gtlk", "Talk", GATEWAY + "gtlk", "12", "0", "15", "10", "GIAOSV",
        "aim", "AIM", GATEWAY + "aim", "12", "0", "4", "4", "WIAOSV"};

    public static final String[] appStrings;

    static {
        // Each SERVICES row holds the first 8 slots of a section; 16 entries give 2 services.
        int services = SERVICES.length / 8;
        // Slots not set below stay null; e.g. 210 + 2 * 47 + 47 keys give 351 slots.
        String[] s = new String[FIRST_SECTION + services * SECTION + KEYS.length];
        // Only slots 1 and 2 hold section starts, so SERVICES holds at most two rows.
        s[6] = String.valueOf(services);
        for (int i = 0; i < services; i++) {
            int base = FIRST_SECTION + i * SECTION;
            // e.g. the second service starts at 210 + 47 = 257.
            s[1 + i] = String.valueOf(base);
            System.arraycopy(SERVICES, i * 8, s, base, 8);
            s[base + 19] = "FFD060";
            s[base + 46] = "0";
        }
        s[12] = "imsuffix";
        s[13] = "imsecret";
        s[18] = "10";
        s[19] = "0";
        String[] menu = {"FFFFFF", "FFFFFF", "E8EEF6", "000000", "FFFFFF", "5B8FD0", "2F63A8", "E0E0E0",
            "C8C8C8", "3B73B9", "2A5C9A", "FFFFFF", "404040", "808080", "D0D0D0", "A0A0A0"};
        // The menu colours fill slots 21 to 36.
        System.arraycopy(menu, 0, s, 21, menu.length);
        s[42] = "FFFFFF";
        s[43] = "DDE6F2";
        String[] form = {"7F9DB9", "2F63A8", "FFFFFF", "2F63A8", "DDE6F2", "FFFFFF", "FFFFE0", "FFFFFF"};
        // The form colours fill slots 45 to 52.
        System.arraycopy(form, 0, s, 45, form.length);
        s[56] = "F4F7FB";
        s[57] = "DDE6F2";
        s[58] = "2F63A8";
        s[59] = "000000";
        s[63] = "2F63A8";
        s[80] = "0";
        s[86] = "2F73AE";
        s[87] = "A2C0DB";
        s[88] = "0A4579";
        s[89] = "000000";
        s[95] = "404040";
        s[105] = "5B8FD0";
        s[106] = "2F63A8";
        s[115] = "2F63A8";
        s[116] = "000000";
        s[117] = "000000";
        s[118] = "FFFFFF";
        s[122] = "0A4579";
        s[123] = "8B0000";
        s[141] = "2F63A8";
        s[145] = "5B8FD0";
        s[146] = "2F63A8";
        s[150] = "4";
        s[152] = "2F63A8";
        s[153] = "0";
        s[155] = "80";
        s[165] = "FFFFE0";
        s[166] = "30";
        s[198] = "000000";
        s[200] = "000000";
        s[202] = "2F63A8";
        // The named keys take the last slots, from 304 with the shipped arrays.
        int first = s.length - KEYS.length;
        StringBuffer header = new StringBuffer();
        // One colon per slot before the first key, so header field j names slot j + 1; e.g. 303
        // colons put CST, field 303, on slot 304.
        for (int i = 1; i < first; i++) {
            header.append(':');
        }
        for (int i = 0; i < KEYS.length; i++) {
            header.append(KEYS[i]).append(i + 1 < KEYS.length ? ":" : "");
            // KEY_VALUES runs parallel to KEYS; both hold 47 entries.
            s[first + i] = KEY_VALUES[i];
        }
        s[0] = header.toString();
        appStrings = s;
    }
}
