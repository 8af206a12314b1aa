/*
 * Runs the update check as one shared server request and keeps the branding image as a cached
 * theme. createWithHost records the host that the constructor passes to the base request, so it
 * must run before the first getInstance for that host to apply. Completed requests arrive through
 * onError with a null exception: they save resource state, refresh each account's update flag and
 * may show the update prompt. A non-null exception shows either a cancel notice or an error.
 */
package unnamed;

import java.util.Vector;

public final class UpdateService extends ServerRequest {
    private static UpdateService instance = null;
    private Vector themes;
    private ResourceStore resources = AppController.getResources();
    private static String serverHost;
    private boolean skipNextResponse;

    public UpdateService() {
        super(serverHost, "TSPSR10");
        loadThemes();
    }

    public static UpdateService createWithHost(String host) {
        serverHost = host;
        return getInstance();
    }

    public static UpdateService getInstance() {
        if (instance == null) {
            instance = new UpdateService();
        }
        return instance;
    }

    /**
     * The branding image, stored by the update service or shipped with the MIDlet, is kept in the
     * resource cache as the theme of the accounts.
     */
    private void loadThemes() {
        this.themes = new Vector();
        byte[] bytes = this.resources.getResourceBytes("/bltheme");
        // With no stored image the theme list stays empty and getThemeAt returns null.
        if (bytes != null) {
            ImageAsset theme = new ImageAsset(0, bytes, 0, 0);
            this.themes.addElement(theme);
            this.resources.putCached("bltheme", theme);
        }
    }

    /**
     * Looks up the cache under "bltheme" followed by the account's themeId.
     */
    public final ImageAsset getTheme(Account account) {
        return (ImageAsset) this.resources.getCached("bltheme" + account.themeId);
    }

    /**
     * Same lookup as getTheme.
     */
    public final ImageAsset findTheme(Account account) {
        return (ImageAsset) this.resources.getCached("bltheme" + account.themeId);
    }

    /**
     * Null when there are no themes or i is past the end; i must not be negative.
     */
    public final ImageAsset getThemeAt(int i) {
        return this.themes == null ? null : this.themes.size() > i ? (ImageAsset) this.themes.elementAt(i) : null;
    }

    public final String getBaseUrl() {
        return currentUrl;
    }

    public final void onError(String name, Exception ex) {
        if (ex == null) {
            try {
                ResourceStore store = AppController.getResources();
                // Reads a count from integer slot 6. For each account i it reads an index from
                // slot 1 + i and sets updateFlag when slot 46 plus that index holds 1; index 3,
                // for example, reads slot 49.
                if (name.equals("getappupdates") || name.equals("checkforupdates")) {
                    if (!store.hasCache()) {
                        AppController.getInstance().setBusy(true);
                    }
                    int count = store.getInt(6, 10);
                    for (int i = 0; i < count; i++) {
                        int idx = store.getInt(1 + i, 10);
                        AppController.getInstance().getAccount(i).updateFlag = store.getInt(46 + idx, 10) == 1;
                    }
                }
                // Runs after every completed request, not only update calls; any failure in this
                // block is swallowed.
                store.saveAll();
                // the list is busy only while the first copy of the resources is stored
                AppController.getInstance().setBusy(false);
            } catch (Exception ignored) {
            }
            // Suppresses the prompt for one response, then clears itself.
            if (skipNextResponse) {
                skipNextResponse = false;
                return;
            }
            if (name.equals("checkforupdates")) {
                AppController.getInstance().showUpdate(getUpdateUrl(), message, forcedUpdate);
            }
        } else if (ex.getMessage() != null && ex.getMessage().equals(resources.getString(179))) {
            MessageBox.getInstance().show("STR_REQUEST_CANCEL", 4000L, 200);
            return;
        } else {
            showError(ex);
        }
    }

    public final void onData(String tag, byte[] data, int offset, int length) {
        // Only UPD and ASC payloads are handled, from the given offset; other tags are ignored.
        if ("UPD".equals(tag) || "ASC".equals(tag)) {
            handleBlocks(data, offset);
        }
    }

    /**
     * Stores the force flag that the later update prompt receives, then closes the connection on
     * this thread and again on a new one.
     */
    public final void startUpdate(boolean force) {
        forcedUpdate = force;
        connection.close(true);
        new Thread() {
            public final void run() {
                connection.close(true);
            }
        }.start();
    }

    /**
     * Appends the MSISDN and microedition.platform system properties to the query; an unset
     * property appears as the text null.
     */
    public final void fillParams(StringBuffer params) {
        params.append("&msisdn=" + System.getProperty("MSISDN"));
        params.append("&platform=" + System.getProperty("microedition.platform"));
    }
}
