package unnamed;

/**
 * The language array handed to ResourceStore.load. Its texts are read, one line per slot, from
 * the language resource (/lang.xx_de for the default locale); slot 0 is the key header that names
 * the slots read by key: the rotating tips TIP0.. and the texts of gateway codes (_549, ...).
 *
 * Slots 1 and 2 hold the first slot of each service's label section; AppController.getLabel(n,
 * account) reads the slot that many places after it.
 */
public final class Config {
    /** Every service keeps this many label slots. */
    public static final int SECTION = 112;
    private static final int FIRST_KEY = 240;
    private static final String[] KEYS = {"TIP0", "TIP1", "TIP2", "_549", "_752", "_754"};

    public static final String[] appConfig;

    static {
        // 474 slots: 250 fixed ones, then one SECTION for each of the two services.
        appConfig = new String[250 + 2 * SECTION];
        StringBuffer header = new StringBuffer();
        // Starting at 1 appends 239 colons, so TIP0 is the 240th colon-separated field and _754
        // the 245th, matching FIRST_KEY.
        for (int i = 1; i < FIRST_KEY; i++) {
            header.append(':');
        }
        for (int i = 0; i < KEYS.length; i++) {
            header.append(KEYS[i]).append(i + 1 < KEYS.length ? ":" : "");
        }
        appConfig[0] = header.toString();
    }
}
