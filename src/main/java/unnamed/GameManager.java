/*
 * Holds one shared manager that ties the MIDlet, a ResourceStore and the screen manager together.
 * getInstance creates the ResourceStore. init then records the MIDlet, loads the properties and
 * locale tables, and builds the ScreenManager. start records the action handler and URL provider,
 * loads the arrow images and puts the splash and the optional where-to-find message up.
 * handleCommand acts on the accept command only while the shared MessageBox has type 1007.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameManager {
    public static boolean loaded = false;
    private static GameManager instance;
    public static MIDlet midlet;
    private MessageBox messageBox;
    private ServerRequest urlProvider;
    public ActionHandler listener;
    public ScreenManager screenHolder;
    /**
     * Assigned by the private constructor, so it stays null until getInstance has run once; every
     * static method here that reads it depends on that.
     */
    public static ResourceStore resources;
    public static String locale = "en-US";
    public static boolean ready = true;

    private GameManager() {
        loaded = false;
        resources = new ResourceStore(100);
    }

    /**
     * Call getInstance first, since resources must already exist before the properties and locale
     * tables are loaded into it.
     */
    public final void init(MIDlet midlet, String propertiesPath, String[] localeIds, String[] localeNames) {
        GameManager.midlet = midlet;
        resources.load(propertiesPath, localeIds, localeNames);
        this.screenHolder = ScreenManager.create(Display.getDisplay(midlet));
    }

    public static GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }

        return instance;
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Returns true only for the accept command on a type-1007 box. The box is dismissed, the
     * platform is asked to open NEW_MIDLET_URL from resources, or the provider's update URL when
     * that key is absent, and the MIDlet is destroyed. An exception is swallowed and still reports
     * handled.
     */
    public final boolean handleCommand(Command command) {
        boolean handled = true;
        this.messageBox = MessageBox.getInstance();
        switch (this.messageBox.type) {
            case 1007:
                if (command == CommandSet.acceptCommand) {
                    try {
                        this.messageBox.dismiss();
                        String url;
                        if ((url = resources.getString("NEW_MIDLET_URL")) != null) {
                            midlet.platformRequest(url);
                        } else {
                            midlet.platformRequest(this.urlProvider.getUpdateUrl());
                        }

                        midlet.notifyDestroyed();
                        return handled;
                    } catch (Exception ignored) {
                        return handled;
                    }
                }

                handled = false;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    public final void buildMenu(BaseScreen screen, CommandMenu commands, String headerIcon) {
        screen.bindCommand(this.listener, CommandSet.primaryCommand);
        screen.setNavigator(this.listener, CommandSet.secondaryCommand);
        BaseScreen.setTitleImage(resources.loadImage("/background", false));
        if (commands != null) {
            screen.addCommand(CommandSet.menuCommand);
        }

        if (headerIcon != null) {
            screen.setImage(resources.loadImage(headerIcon));
        }

    }

    /**
     * Requires init first, because every image and string here comes through resources. Always
     * returns false.
     */
    public final boolean start(ActionHandler handler, ServerRequest serverRequest) {
        this.urlProvider = serverRequest;
        this.listener = handler;
        this.messageBox = MessageBox.getInstance();
        BaseScreen.setHeaderImages(resources.loadImage("/downarrow"), resources.loadImage("/uparrow"));
        String splashMessage = resources.getString(239);
        resources.trimCache();
        // If a splash image is found, it is shown as type 200 for Integer.MAX_VALUE ms. Otherwise
        // the localized string 239 is shown in mode 3, which hides the soft keys.
        if (resources.loadImage("/splashscrn", false) != null) {
            SplashScreen.showAnimation = true;
            Image splashImage = resources.loadImage("/splashscrn");
            this.messageBox.show(splashImage, Integer.MAX_VALUE, 200);
        } else {
            this.messageBox.show(splashMessage, Integer.MAX_VALUE, 200, 3);
        }

        CommandMenu.setArrowImages(resources.loadImage("/rightarrow"), resources.loadImage("/rightdisabled"));
        // Defaults to 10 when the key is absent; zero turns the extra box off. Showing it as type
        // 1012, mode 0, resets the message box, so it replaces the splash content set up just
        // above.
        int where = resources.getInt("WHERE_TO_FIND_CLIENT", 10);
        Image whereToFind = null;
        if (where != 0 && (whereToFind = resources.loadImage("/wheretofind", false)) != null) {
            this.messageBox.show(whereToFind, null, Integer.MAX_VALUE, 1012, 0);
        }

        return false;
    }

    /**
     * Frees the cached splash image once it is no longer needed.
     */
    public static void releaseSplash() {
        resources.removeCached("/splashscrn");
    }
}
