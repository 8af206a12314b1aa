/*
 * Keeps text and settings as two string arrays whose element 0 is a colon-separated list of key
 * names, with key i naming element i, and persists them in numbered record stores. load derives
 * store names from a prefix and reuses the stored arrays. If the version record is missing or
 * differs from MIDlet-Version, it rereads the language lines from a bundled resource instead. It
 * then applies per-key overrides from updatedSettings. It also caches loaded assets and indexes
 * byte blobs by key as store and record id, saved in siiirms. load must run before lookups, and
 * loadValues before blob reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ResourceStore {
    /**
     * Public map of loaded assets by name. loadImage puts each image it creates here, and
     * trimCache removes only the Image values. Keys used for images must not hold other objects,
     * because the image loaders cast what they find to Image.
     */
    public Hashtable cache;
    /**
     * Element 0 is the colon-separated key header read by indexOfKey and keyAt; element i holds
     * the value of the i-th key, so a header "w:h" makes index 2 the value of "h".
     */
    private String[] settingValues;
    private String[] langValues;

    /**
     * saveStringArray starts a new record once the current one reaches this many bytes; the string
     * that crosses the limit stays in that record, so a record can be somewhat larger.
     */
    private static int maxRecordSize = 5000;

    private static String versionStoreName = "version";
    /**
     * Set by load from the prefix, so "x" gives "xsettings". The array goes to stores named with a
     * number appended directly: "xsettings1", "xsettings2" and so on.
     */
    public static String settingsStoreName = null;
    public static String langStoreName = null;
    public static String selectedLanguageStoreName = "selectedLanguage";
    public static String updatedSettingsStoreName = "updatedSettings";

    /**
     * Per-key overrides shared by both arrays. getString and getSettingString look here before the
     * header, saveUpdatedSettings writes it out and loadUpdatedSettings refills it.
     */
    private Hashtable stringCache;
    private static String lastError;
    private static String firstImageStoreName;
    private static String imageStorePrefix;
    /**
     * Maps a blob key to "storeName_recordId", for example "ximages_1_4" for record 4 of store
     * "ximages_1".
     */
    private Hashtable storedValues;
    /**
     * True when storedValues differs from what siiirms holds; saveStoredValues writes only then.
     */
    private boolean dirty;
    /**
     * Looked up by findRecordIndex for the settings store instead of scanning records; load clears
     * it.
     */
    private Hashtable indexCache;
    private static int defaultCapacity = 20;
    /**
     * Cleared by setStringDirty and set again by a successful saveAll, which does nothing while it
     * is true.
     */
    public boolean saved;
    /**
     * Holds the stored version after loadStoredVersion, then the running MIDlet-Version once load
     * ends; saveAll writes it to the version store.
     */
    private String appVersion;
    private static long byteCount;
    private static int readPosition;

    public ResourceStore() {
        this(defaultCapacity);
    }

    public ResourceStore(int size) {
        saved = true;
        this.cache = new Hashtable(size);
        this.stringCache = new Hashtable();
        this.storedValues = new Hashtable();
        this.dirty = false;
        this.indexCache = new Hashtable(size);
    }

    public final void load(String storePrefix, String[] settings, String[] langs) {
        settingsStoreName = storePrefix + "settings";
        langStoreName = storePrefix + "lang";
        imageStorePrefix = storePrefix + "images" + "_";
        firstImageStoreName = imageStorePrefix + "1";

        // A missing MIDlet-Version becomes "", so appVersion, and the version record saveAll later
        // writes, still hold a string.
        String version = GameManager.getInstance().getMidlet().getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "";
        }
        indexCache.clear();
        this.settingValues = settings;
        this.langValues = langs;
        // loadStoredVersion must run first, because it sets the appVersion that isVersionChanged
        // compares. With no record, or with stored "1.0" against "1.1", the stored arrays are
        // deleted and the language lines are reread from the resource, while the settings keep the
        // values passed in.
        if (!loadStoredVersion() || isVersionChanged(version)) {
            deleteNumberedStores(settingsStoreName);
            deleteNumberedStores(langStoreName);
            loadLanguage();
        } else {
            loadStringArray(settingsStoreName, this.settingValues);
            loadStringArray(langStoreName, this.langValues);
        }

        // Applied last so the overrides win over both the stored and the resource values.
        loadUpdatedSettings();
        // The next saveAll writes this version, so a later load finds a match and reuses the
        // arrays.
        appVersion = version;
    }

    private boolean isVersionChanged(String version) {
        if (appVersion == null) {
            return true;
        }
        return !appVersion.equals(version);
    }

    /**
     * Reads the version string from record 1 of the version store into appVersion. A missing store
     * makes openRecordStore throw, which gives false.
     */
    private boolean loadStoredVersion() {
        boolean found = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(versionStoreName, false);
            if (store.getNumRecords() > 0) {
                RecordBuffer br = new RecordBuffer();
                byte[] data = store.getRecord(1);

                br.setData(data);
                appVersion = br.readString();

                found = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * True when the arrays of this version are kept in RMS.
     */
    public final boolean hasCache() {
        // Reading the record also replaces appVersion with the stored version.
        return loadStoredVersion();
    }

    public static void deleteVersion() {
        RecordBuffer.deleteStore(versionStoreName);
    }

    /**
     * Deletes prefix1, prefix2 and so on, stopping at the first number whose deletion fails, so
     * stores after a missing number are not reached.
     */
    private static void deleteNumberedStores(String prefix) {
        boolean done = true;
        for (int i = 1; done; ++i) {
            done = RecordBuffer.deleteStore(prefix + i);
        }
    }

    /**
     * For example "ximages_1" and 4 give "ximages_1_4", the form kept in storedValues.
     */
    private static String numberedName(String base, int suffix) {
        return base + "_" + suffix;
    }

    /**
     * Raises the number after the last underscore, so "ximages_1" becomes "ximages_2"; a name
     * without an underscore gets "_1" appended. The part after the underscore must be an integer,
     * or parseInt throws.
     */
    private static String nextNumberedName(String storeName) {
        int idx = storeName.lastIndexOf('_');
        if (idx == -1) {
            return storeName + "_" + "1";
        }
        int v = Integer.parseInt(storeName.substring(idx + 1)) + 1;
        return storeName.substring(0, idx + 1) + v;
    }

    /**
     * Text before the last underscore, so "ximages_1_4" gives "ximages_1"; the name must contain
     * an underscore.
     */
    private static String baseName(String storeName) {
        return storeName.substring(0, storeName.lastIndexOf('_'));
    }

    /**
     * Number after the last underscore, so "ximages_1_4" gives 4; the result is -1 when that part
     * is not an integer.
     */
    private static int numberSuffix(String storeName) {
        int id = -1;
        try {
            id = Integer.parseInt(storeName.substring(storeName.lastIndexOf('_') + 1));
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Rebuilds storedValues from record 1 of siiirms: an int count, then that many key and value
     * strings, the layout saveStoredValues writes. A missing store leaves the map empty and dirty
     * unchanged.
     */
    public final synchronized void loadValues() {
        RecordBuffer br = new RecordBuffer();
        storedValues.clear();
        try {
            RecordStore store = RecordStore.openRecordStore("siiirms", false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                br.setData(data);
                int count = br.readInt();
                for (int i = 0; i < count; i++) {
                    String key = br.readString();
                    String value = br.readString();
                    storedValues.put(key, value);
                }
            }
            store.closeRecordStore();
            dirty = false;
        } catch (Exception e) {
        }
    }

    /**
     * A stored override wins. Otherwise the key's position in the language header selects the
     * element, and an unknown key gives null.
     */
    public final String getString(String key) {
        String value = null;
        value = (String) stringCache.get(key);
        if (value == null) {
            int index = indexOfKey(key, langValues[0]);
            if (index > -1) {
                value = getString(index);
            }
        }
        return value;
    }

    /**
     * Same lookup against the settings header. stringCache holds overrides for both arrays, so a
     * key overridden through either array is returned here too.
     */
    public final String getSettingString(String key) {
        String value = null;
        value = (String) stringCache.get(key);
        if (value == null) {
            int index = indexOfKey(key, settingValues[0]);
            if (index > -1) {
                value = getSetting(index);
            }
        }
        return value;
    }

    /**
     * Reads the array directly, bypassing stringCache; index 0 is the header.
     */
    public final String getString(int index) {
        return langValues[index];
    }

    public final String getSetting(int index) {
        return settingValues[index];
    }

    /**
     * Parses the setting in the given radix. The result is -1 when the value is null or not a
     * number, which cannot be told apart from a stored "-1".
     */
    public final int getInt(int index, int radix) {
        int i = -1;
        try {
            i = Integer.parseInt(getSetting(index), radix);
        } catch (Exception e) {
        }
        return i;
    }

    public final int getInt(String key, int radix) {
        int i = -1;
        try {
            i = Integer.parseInt(getSettingString(key), radix);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Reads a hex setting as a color, so "FF0000" gives 0xFF0000; an unparseable value gives 0.
     */
    public final int getColor(int index) {
        int i = getInt(index, 16);
        if (i == -1) {
            i = 0;
        }
        return i;
    }

    public final int getColor(String key) {
        int i = getInt(key, 16);
        if (i == -1) {
            i = 0;
        }
        return i;
    }

    /**
     * Replaces every match of key in search by value, ignoring case. For example, format("Score:
     * %S", "%s", "10") finds "%s" at 7 in the lowered text and gives "Score: 10". Text around the
     * matches keeps its case because only the lowered copy is searched.
     */
    public static String format(String search, String key, String value) {
        StringBuffer chBuffer = new StringBuffer();
        String lowerText = search.toLowerCase();
        String lowerKey = key.toLowerCase();
        int idx;
        while ((idx = lowerText.indexOf(lowerKey)) != -1) {
            chBuffer.append(search.substring(0, idx));
            chBuffer.append(value);
            // Searching resumes after the match, so a value containing the key is not replaced
            // again.
            search = search.substring(idx + key.length());
            lowerText = search.toLowerCase();
        }
        chBuffer.append(search);
        return chBuffer.toString();
    }

    public final Object getCached(String key) {
        return cache.get(key);
    }

    public final void putCached(String key, Object value) {
        // Null keys and values are dropped, since Hashtable rejects them.
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }

    public final void removeCached(String key) {
        cache.remove(key);
    }

    /**
     * Drops the cached images, so each is loaded again when next asked for; other cached assets,
     * such as themes and sounds, stay.
     */
    public final void trimCache() {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (cache.get(key) instanceof Image) {
                cache.remove(key);
            }
        }
    }

    /**
     * Tries a blob stored under path first. Otherwise, a path whose first dot comes after position
     * 0 is read from resources as is. A path without one tries .png, .jpg, .mid, .wav and .amr in
     * turn, then .3gp. For example, "/logo" reads "/logo.png" when that resource exists; the
     * result is null when nothing is found.
     */
    public final byte[] getResourceBytes(String path) {
        byte[] b = loadBytes(path);

        if (b == null || b.length <= 0) {
            String fullPath = "";
            int idx = path.indexOf('.');
            if (idx > 0) {
                fullPath = path;
            } else {
                if (b == null || b.length <= 0) {
                    b = readResource(path + ".png");
                }
                if (b == null || b.length <= 0) {
                    b = readResource(path + ".jpg");
                }
                if (b == null || b.length <= 0) {
                    b = readResource(path + ".mid");
                }
                if (b == null || b.length <= 0) {
                    b = readResource(path + ".wav");
                }
                if (b == null || b.length <= 0) {
                    b = readResource(path + ".amr");
                }
                if (b != null && b.length > 0) {
                    return b;
                }

                fullPath = path + ".3gp";
            }

            b = readResource(fullPath);
        }

        return b;
    }

    /**
     * Returns the cached image or loads it; when every source fails, this form gives a 1x1 image
     * rather than null.
     */
    public final Image loadImage(String name) {
        Image img = (Image) cache.get(name);
        if (img == null) {
            img = loadImage(name, name, true);
        }
        return img;
    }

    /**
     * With alwaysCreate false, a failed load returns null and caches nothing, so the next call
     * tries again.
     */
    public final Image loadImage(String name, boolean alwaysCreate) {
        Image img = (Image) cache.get(name);
        if (img == null) {
            img = loadImage(name, name, alwaysCreate);
        }
        return img;
    }

    /**
     * Tries stored blob bytes, then resource bytes, then Image.createImage on path plus .png and
     * plus .jpg. Any result, including the 1x1 placeholder, is cached under name, so a failed
     * image is not retried while it stays cached.
     */
    private Image loadImage(String name, String path, boolean alwaysCreate) {
        Image img = null;
        byte[] data = loadBytes(path);
        try {
            if (data == null) {
                data = getResourceBytes(path);
            }
            // When no bytes were found, data.length throws and control passes to the createImage
            // fallbacks below.
            img = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            try {
                img = Image.createImage(path + ".png");
            } catch (Exception ex) {
                try {
                    img = Image.createImage(path + ".jpg");
                } catch (Exception exc) {
                    if (alwaysCreate) {
                        img = Image.createImage(1, 1);
                    }
                }
            }
        }
        if (img != null) {
            cache.put(name, img);
        }
        return img;
    }

    /**
     * Deletes every record store whose name starts with prefix, or with the image store prefix
     * when prefix is null, so "ximages_" matches "ximages_1" and "ximages_2". The result is that
     * of the last deletion tried, and false when none match or listing fails. The blob index is
     * emptied and marked dirty in every case, so the next saveStoredValues writes an empty index.
     */
    public final synchronized boolean deleteImageStores(String prefix) {
        boolean result = false;
        if (prefix == null) {
            prefix = imageStorePrefix;
        }
        try {
            // delete every store whose name starts with the prefix
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (int i = 0; i < names.length; ++i) {
                    if (names[i].startsWith(prefix)) {
                        result = RecordBuffer.deleteStore(names[i]);
                    }
                }
            }
        } catch (Exception e) {
            lastError = RecordBuffer.getLastError();
            result = false;
        }
        storedValues.clear();
        dirty = true;
        return result;
    }

    /**
     * A null name stands for settingsStoreName.
     */
    public static boolean deleteStore(String storeName) {
        if (storeName == null) {
            storeName = settingsStoreName;
        }
        return RecordBuffer.deleteStore(storeName);
    }

    /**
     * Deletes the record that the blob index names for key and drops the entry; it returns false,
     * with nothing changed, when key has no entry.
     */
    public final synchronized boolean removeValue(String key) {
        boolean result = false;
        String name = getStoredValue(key);
        if (name != null) {
            result = RecordBuffer.deleteRecord(baseName(name), numberSuffix(name));
            storedValues.remove(key);
            dirty = true;
        }
        return result;
    }

    /**
     * A null name stands for settingsStoreName; the record is found by its leading key string.
     */
    public final boolean removeFromStore(String storeName, String key) {
        if (storeName == null) {
            storeName = settingsStoreName;
        }
        return deleteRecord(storeName, key);
    }

    private boolean deleteRecord(String storeName, String key) {
        boolean result = false;
        int id = findRecordIndex(storeName, key);
        // Record ids start at 1, so only a positive id is a match.
        if (id > 0) {
            result = RecordBuffer.deleteRecord(storeName, id);
        }
        return result;
    }

    /**
     * Fills dest from index 1 with the strings of record 1 in storeName1, storeName2 and so on,
     * keeping index 0, the header. The loop has no exit of its own: it ends when opening the next
     * numbered store throws because that store does not exist, or when dest runs out of room.
     */
    private static synchronized void loadStringArray(String storeName, String[] dest) {
        String data = null;
        int recId = 1;
        int destIx = 1;
        RecordStore store = null;
        RecordBuffer reader = new RecordBuffer();
        try {
            while (true) {
                store = RecordStore.openRecordStore(storeName + recId, false);
                if (store.getNumRecords() > 0) {
                    byte[] recData = store.getRecord(1);
                    reader.setData(recData);
                    // Strings are read until readString returns null at the end of the record.
                    while ((data = reader.readString()) != null) {
                        dest[destIx++] = data;
                    }
                }
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignore) {
                }
                ++recId;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets one array element and records the header key at that position in stringCache, so
     * getString returns the value and saveUpdatedSettings persists it. With settings header "w:h",
     * index 2 and "40" set element 2 and map "h" to "40". A null value becomes "".
     */
    private synchronized boolean setIndexedValue(int index, String value, String[] target) {
        if (value == null) {
            value = "";
        }
        if (index > -1 && index < target.length) {
            target[index] = value;
            // Returns null when the header has fewer than index keys.
            String key = keyAt(index, target[0]);
            stringCache.put(key, value);
            return true;
        }
        return false;

    }

    public final synchronized boolean setSettingValue(int index, String value) {
        return setIndexedValue(index, value, settingValues);
    }

    public final synchronized boolean setLangValue(int index, String value) {
        return setIndexedValue(index, value, langValues);
    }

    /**
     * Changes the array element for key, checking the language header first and then settings, and
     * keeps the value as an override; null becomes "". An unknown key changes no array but is
     * still stored as an override.
     */
    private synchronized boolean putString(String key, String value) {
        if (value == null) {
            value = "";
        }
        updateArrayValue(key, value);
        stringCache.put(key, value);
        return true;
    }

    public final synchronized boolean setString(String key, String value) {
        return putString(key, value);
    }

    /**
     * Same as setString; nothing is written to record storage here.
     */
    public final synchronized boolean saveString(String key, String value) {
        return putString(key, value);
    }

    /**
     * Changes only the array element, without an override, and marks the arrays unsaved so that
     * saveAll writes them.
     */
    public final synchronized boolean setStringDirty(String key, String value) {
        updateArrayValue(key, value);
        saved = false;
        return true;
    }

    /**
     * Writes settings, then language, then the version record. The version is written only when
     * both arrays were saved, so a matching version record means load can reuse the stored arrays.
     */
    public final synchronized boolean saveAll() {
        boolean result = true;
        if (saved) {
            return true;
        }
        final boolean settingsOk = saveStringArray(settingsStoreName, settingValues);
        // Language is not attempted when settings failed.
        final boolean langOk = settingsOk && saveStringArray(langStoreName, langValues);
        if (settingsOk && langOk) {
            RecordBuffer bw = new RecordBuffer();
            bw.resetOutput();
            bw.writeString(appVersion);
            RecordBuffer.saveRecord(versionStoreName, 1, bw.toByteArray(), bw.size());
            saved = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Writes src from index 1, leaving out the header, packed into records of about maxRecordSize
     * bytes. Each record is record 1 of its own store, storeName1, storeName2 and so on, so about
     * 12000 bytes of strings take three stores. Returns false at the first failed write.
     */
    private static synchronized boolean saveStringArray(String storeName, String[] src) {
        boolean result = true;
        int srcIx = 1;
        int srcLen = src.length;
        int recId = 1;
        int size;
        int writeResult;
        RecordBuffer bw = new RecordBuffer();
        while (srcIx < srcLen) {
            bw.resetOutput();
            while (srcIx < srcLen && bw.size() < maxRecordSize) {
                bw.writeString(src[srcIx++]);
            }
            size = bw.size();
            byte[] recData = bw.toByteArray();
            writeResult = RecordBuffer.saveRecord(storeName + recId, 1, recData, size);
            if (writeResult <= -1) {
                result = false;
                break;
            }
            ++recId;
        }
        return result;
    }

    /**
     * The language header is checked first, so a key named in both headers changes only the
     * language array.
     */
    private void updateArrayValue(String key, String value) {
        int i = indexOfKey(key, this.langValues[0]);
        if (i > -1) {
            this.langValues[i] = value;
        } else {
            i = indexOfKey(key, settingValues[0]);
            if (i > -1) {
                settingValues[i] = value;
            }
        }
    }

    /**
     * Returns the 1-based position of key in the colon-separated header, which matches the array
     * index. For "a:b:c" and "b", the first piece "a" counts as 1, then "b" matches at 2. The
     * result is -1 when the key is absent or source is null.
     */
    private static int indexOfKey(String key, String source) {
        int keyValueIdx = 1;
        int startIx = 0;
        try {
            boolean last;
            do {
                int colonIx = source.indexOf(':', startIx);
                if (colonIx > -1) {
                    last = false;
                } else {
                    colonIx = source.length();
                    last = true;
                }
                String k = source.substring(startIx, colonIx);
                startIx = colonIx + 1;
                if (k.equals(key)) {
                    return keyValueIdx;
                }
                ++keyValueIdx;
            } while (!last);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns the index-th name in the header, counting from 1. For "a:b:c" and 2, the loop stops
     * at the colon after "b" and returns "b"; for 3, the lack of a colon after "c" makes the end
     * of the string the limit.
     */
    private static String keyAt(int index, String input) {
        String result = null;
        int len = input.length();
        int startIx = 0;
        int colonIx = -1;
        int idx = 0;
        while (idx < index) {
            startIx = colonIx + 1;
            colonIx = input.indexOf(':', startIx);
            if (colonIx > -1) {
                ++idx;
                continue;
            } else if (++idx == index) {
                colonIx = len;
            } else {
                return result;
            }
        }
        result = input.substring(startIx, colonIx);
        return result;
    }

    private String getStoredValue(String key) {
        return (String) storedValues.get(key);
    }

    /**
     * Returns the id of the first record whose leading string is key, or -1.
     */
    private int findRecordIndex(String storeName, String key) {
        // For the settings store only indexCache is consulted, with no record scan; a key not in
        // it gives -1.
        if (storeName.equals(settingsStoreName)) {
            Integer val = (Integer) this.indexCache.get(key);
            if (val != null) {
                return val.intValue();
            }
            return -1;
        }
        int result = -1;
        RecordStore store = null;
        RecordBuffer br = new RecordBuffer();
        String value;
        try {
            // Opened with create set, so a missing store is created empty and the result is -1.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                final RecordEnumeration re = store.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    int i = re.nextRecordId();
                    br.setData(store.getRecord(i));
                    value = br.readString();
                    if (value.equals(key)) {
                        result = i;
                        break;
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    /**
     * Writes the blob index to record 1 of siiirms as a count followed by key and value strings,
     * and only when dirty.
     */
    public final synchronized void saveStoredValues() {
        if (!dirty) {
            return;
        }
        Enumeration en = storedValues.keys();
        RecordBuffer bw = new RecordBuffer();
        bw.resetOutput();
        bw.writeInt(storedValues.size());
        while (en.hasMoreElements()) {
            String k = (String) en.nextElement();
            bw.writeString(k);
            bw.writeString((String) storedValues.get(k));
        }
        RecordBuffer.saveRecord("siiirms", 1, bw.toByteArray(), bw.size());
        dirty = false;
    }

    /**
     * Saves bytes from fromIx for len bytes as one record, the key string followed by the bytes,
     * and indexes key by store and record id. An indexed key overwrites its own record; a new key
     * goes to storeName, or to the latest image store when storeName is null. Returns false when
     * no positive id comes back.
     */
    public final synchronized boolean storeBytes(String storeName, String key, byte[] bytes, int fromIx, int len) {
        boolean result = true;
        if (storeName == null) {
            storeName = firstImageStoreName;
        }
        RecordBuffer bw;
        int keyLen;
        int recId;
        int newRecId;
        int recLen;
        byte[] recData;
        keyLen = key.length();
        String lastname = getStoredValue(key);
        recId = -1;
        // An indexed key reuses the store and id from its entry, so "ximages_1_4" gives store
        // "ximages_1" and record 4.
        if (lastname != null) {
            storeName = baseName(lastname);
            recId = numberSuffix(lastname);
        }
        bw = new RecordBuffer();
        bw.resetOutput();
        bw.writeString(key);
        bw.writeBytes(bytes, fromIx, len);
        recLen = bw.size();
        recData = bw.toByteArray();
        newRecId = RecordBuffer.saveRecord(storeName, recId, recData, recLen);
        // a full store moves the record into the next numbered store
        if (RecordBuffer.lastException != null && RecordBuffer.lastException instanceof RecordStoreFullException) {
            // For example "ximages_1" becomes "ximages_2", which also becomes the store for later
            // new keys.
            storeName = nextNumberedName(storeName);
            recData = bw.toByteArray();
            newRecId = RecordBuffer.saveRecord(storeName, -1, recData, recLen);
            firstImageStoreName = storeName;
        }
        // The index changes only when a positive id differing from the previous one comes back.
        // A failed save appends RecordBuffer's error to lastError.
        if (newRecId > 0 && recId != newRecId) {
            storedValues.put(key, numberedName(storeName, newRecId));
            dirty = true;
        } else if (newRecId <= 0) {
            result = false;
            lastError = ((lastError != null) ? (lastError + RecordBuffer.getLastError()) : RecordBuffer.getLastError());
        }
        return result;
    }

    /**
     * Reads the record that the index names for key, skips its leading key string and returns the
     * bytes after it. The result is null when key is not indexed or any step fails, which makes
     * getResourceBytes fall back to resources.
     */
    public byte[] loadBytes(String key) {
        byte[] result = null;
        String lastname = getStoredValue(key);
        if (lastname != null) {
            String storeName = baseName(lastname);
            int recId = numberSuffix(lastname);
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                byte[] recData = store.getRecord(recId);
                RecordBuffer re = new RecordBuffer();
                re.setData(recData);
                re.readString();
                result = re.readBytes();
                RecordBuffer.stripLengthPrefix(result);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Reads a resource from the class path byte by byte; a name starting with "/" is looked up
     * from the class-path root. The result is null when the resource is missing or reading fails.
     */
    private static byte[] readResource(String name) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] result = null;
        Object r = null;
        try {
            r = new Object();
            is = r.getClass().getResourceAsStream(name);
            if (is != null) {
                baos = new ByteArrayOutputStream();
                int next;
                while ((next = is.read()) >= 0) {
                    baos.write(next);
                }
                result = baos.toByteArray();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Reads language lines from a bundled resource into langValues from index 1, one line per
     * element, so line n fills the element of the n-th header key.
     */
    private final void loadLanguage() {
        int length = 0;
        int c;
        int langIx = 1;
        InputStream stream = null;
        ByteArrayOutputStream lineBuffer = null;
        Object r = null;
        boolean done = false;
        String str = null;
        String fileName = "/lang.xx";

        GameManager.locale = readLanguage();
        // For example, a saved code "de" selects "/lang.xx_de", while any code starting with "en"
        // uses "/lang.xx".
        if (!GameManager.locale.startsWith("en")) {
            fileName = "/lang.xx_" + GameManager.locale;
        }
        try {
            r = new Object();
            stream = r.getClass().getResourceAsStream(fileName);
            lineBuffer = new ByteArrayOutputStream();
            readPosition = -1;
            byteCount = 0;

            if (stream != null) {
                do {
                    c = stream.read();
                    readPosition++;
                    switch (c) {
                        // Zero bytes are skipped and never become part of a line.
                        case 0:
                            break;
                        case -1:
                        // A newline or the end of the stream ends a line; a preceding carriage
                        // return is removed by trim. Lines past the end of the array are dropped.
                        case 10:
                            if (lineBuffer.size() > 0) {
                                byte[] strData = lineBuffer.toByteArray();
                                str = new String(strData, "UTF-8");
                                str = str.trim();
                                if (langIx < langValues.length) {
                                    langValues[langIx++] = str;
                                }
                                length = 0;
                                lineBuffer.reset();
                            } else {
                                // An empty line still takes a slot, so later lines stay aligned
                                // with their keys; a file ending in a newline therefore also sets
                                // one extra element to "".
                                if (langIx < langValues.length) {
                                    langValues[langIx++] = "";
                                }
                            }
                            break;
                        default:
                            // sums a few sampled bytes of each line
                            if(length == 0 || length == 15 || length == 30 || length == 45) {
                                byteCount += c;
                            }
                            length++;
                            lineBuffer.write(c);
                            break;
                    }
                    if (c == -1) {
                        done = true;
                    }
                } while (!done);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the code saved in record 1 of selectedLanguage, or else the current
     * GameManager.locale.
     */
    private static String readLanguage() {
        RecordStore store = null;
        String langCode = GameManager.locale;
        try {
            store = RecordStore.openRecordStore(selectedLanguageStoreName, false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                RecordBuffer br = new RecordBuffer();
                br.setData(data);
                langCode = br.readString();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return langCode;
    }

    /**
     * Saves GameManager.locale to selectedLanguage for readLanguage on a later load; an empty
     * locale is not saved.
     */
    public static void saveLanguage() {
        if (TextUtils.isEmpty(GameManager.locale)) {
            return;
        }
        RecordBuffer bw = new RecordBuffer();
        bw.resetOutput();
        bw.writeString(GameManager.locale);
        RecordBuffer.saveRecord(selectedLanguageStoreName, 1, bw.toByteArray(), bw.size());
    }

    /**
     * Rereads the language lines over langValues; overrides in stringCache still win in getString,
     * since it checks them first.
     */
    public final void reloadLanguage() {
        loadLanguage();
    }

    /**
     * Writes each override as its own record, key then value, both trimmed, as records 1, 2 and so
     * on of updatedSettings. Returns false at the first failed write.
     */
    public final synchronized boolean saveUpdatedSettings() {
        Enumeration keys = stringCache.keys();
        String value;
        int recId = 1;
        boolean result = true;
        final RecordBuffer bw = new RecordBuffer();
        while (keys.hasMoreElements()) {
            bw.resetOutput();
            String key = (String) keys.nextElement();
            value = (String) stringCache.get(key);
            bw.writeString(key.trim());
            bw.writeString(value.trim());
            final int idx = RecordBuffer.saveRecord(updatedSettingsStoreName, recId, bw.toByteArray(), bw.size());
            if (idx <= -1) {
                result = false;
                break;
            }
            ++recId;
        }
        return result;
    }

    /**
     * Replaces the overrides with the records of updatedSettings and writes each one into the
     * array of its key, so it must run after the arrays are filled. A missing store leaves no
     * overrides.
     */
    private synchronized void loadUpdatedSettings() {
        RecordStore store = null;
        RecordBuffer reader = null;
        stringCache.clear();
        try {
            store = RecordStore.openRecordStore(updatedSettingsStoreName, false);
            if (store.getNumRecords() > 0) {
                final RecordEnumeration re = store.enumerateRecords(null, null, false);
                byte[] data = null;
                reader = new RecordBuffer();
                int index = 0;
                while (re.hasNextElement()) {
                    index = re.nextRecordId();
                    data = store.getRecord(index);
                    if (data != null) {
                        reader.setData(data);
                        String key = reader.readString();
                        String value = reader.readString();
                        stringCache.put(key, value);
                        updateArrayValue(key, value);
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
