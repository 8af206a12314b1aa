/*
 * Holds shared user-interface constants as static fields: the commands offered on screens and sent
 * as grid events, yes/no/ok labels, small system fonts, a five-entry color table, keypad character
 * labels, and a few screen metrics and indices. Everything is built once in the static initializer
 * the first time the class is used. Callers read the fields directly, and the four accessors just
 * get and set the width and padding fields.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public class CommandSet {
    public static ActionCommand clearCommand;
    public static ActionCommand deleteCommand;
    public static ActionCommand acceptCommand;
    public static ActionCommand declineCommand;
    public static ActionCommand backCommand;
    public static ActionCommand testCommand;
    public static ActionCommand exitCommand;
    public static ActionCommand exitAppCommand;
    public static ActionCommand helpCommand;
    public static ActionCommand testAltCommand;
    public static ActionCommand nextCommand;
    public static ActionCommand previousCommand;
    public static ActionCommand selectCommand;
    public static ActionCommand okCommand;
    public static ActionCommand checkUpdatesCommand;
    public static ActionCommand searchCommand;
    public static ActionCommand editCommand;
    /**
     * Final, so it can be assigned only once, in the static block below.
     */
    public static final ActionCommand updateCommand;
    public static ActionCommand settingsCommand;
    public static ActionCommand cancelCommand;
    public static ActionCommand closeCommand;
    public static ActionCommand menuCommand;
    public static ActionCommand homeCommand;
    public static ActionCommand saveCommand;
    public static ActionCommand primaryCommand;
    public static ActionCommand secondaryCommand;
    public static ActionCommand cmdHome;
    public static ActionCommand cmdLeft;
    public static ActionCommand cmdRight;
    public static ActionCommand cmdSwitch;
    public static ActionCommand cmdMenuAll;
    public static ActionCommand cmdSearchToggle;
    /** Centre command of a focused check box row: ticks or clears it. */
    public static final ActionCommand CHECK;
    public static final ActionCommand UNCHECK;
    /** Sent by a grid to its listener when its cursor moves, and when a cell is ticked. */
    public static final ActionCommand EVENT_SCROLL;
    public static final ActionCommand EVENT_TOGGLE;
    /** Key code of the right soft key. */
    public static final int RIGHT_SOFT_KEY = -7;
    /** Space kept above and below a grid of cells. */
    public static int topOffset;
    public static int bottomOffset;
    public static String yesLabel;
    public static String noLabel;
    public static String okLabel;
    public static final Font boldFont;
    public static final Font defaultFont;
    public static int screenWidth;
    /**
     * Read by getHeight and written by setHeight, so those height accessors work on this field
     * rather than on a separate height.
     */
    public static int padding;
    public static int listIndex;
    public static int mode;
    public static int selectedIndex;
    public static int menuIndex;
    /**
     * Index i holds the characters of keypad key i; for example keyLabels[2] is "ABC2".
     */
    public static final String[] keyLabels;
    /**
     * Five packed 0xRRGGBB ints with a zero top byte.
     */
    public static final int[] colors;
    public static final Font underlinedFont;
    static {
        clearCommand = new ActionCommand("Clear",Command.BACK,1);
        // The labels are set before the commands built from them below; if they were set after,
        // okCommand, acceptCommand and declineCommand would get null labels.
        yesLabel = "Yes";
        noLabel = "No";
        okLabel = "Ok";
        selectCommand = new ActionCommand("Select",Command.BACK,1);
        exitCommand = new ActionCommand("Exit", Command.BACK, 1);
        exitAppCommand = new ActionCommand("Exit", Command.BACK, 1);
        testCommand = new ActionCommand("Test", Command.OK, 1);
        testAltCommand = new ActionCommand("Test", Command.OK, 1);
        okCommand = new ActionCommand(okLabel, Command.BACK, 1);
        acceptCommand = new ActionCommand(yesLabel, Command.BACK, 1);
        // declineCommand has priority 2, the others 1.
        declineCommand = new ActionCommand(noLabel, Command.BACK, 2);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // the two fonts below are created but not kept
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        screenWidth = 0;
        padding = 0;
        listIndex = 1;
        mode = 3;
        // Copies listIndex, so listIndex must be assigned first; both start at 1.
        selectedIndex = listIndex;
        String[] audioMimeTypes = new String[] {"audio/midi", "audio/wav", "audio/mpeg", "video/3gpp", "video/mpeg"};
        menuIndex = 1;
        // MIDP ranks a lower priority number as more important, so priority 9 puts this command
        // after the priority-1 ones when the device orders its commands.
        checkUpdatesCommand = new ActionCommand("Check for updates",Command.SCREEN,9);
        updateCommand = new ActionCommand("Update", Command.BACK, 1);
        CHECK = new ActionCommand("Check", Command.OK, 1);
        UNCHECK = new ActionCommand("Uncheck", Command.OK, 1);
        // The two grid events use Command.ITEM, unlike CHECK and UNCHECK, which are OK-type.
        EVENT_SCROLL = new ActionCommand("Scroll", Command.ITEM, 1);
        EVENT_TOGGLE = new ActionCommand("Toggle", Command.ITEM, 1);
        new ActionCommand("Search", Command.BACK, 1);
        keyLabels = new String[] {"0+", ".,-@?!\'1:/()" , "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        colors = new int[]{0x002F73AE,0x00A2C0DB,0x000A4579,0,0xffffff};
        // Small underlined system font, a third small font next to boldFont and defaultFont.
        underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        String[] imageMimeTypes = new String[] {"image/jpeg", "image/gif", "image/png"};
    }
    /**
     * Stores the screen width that getWidth reads back; nothing here checks the value.
     */
    public static void setWidth(int size) {
        screenWidth = size;
    }

    public static int getWidth() {
        return screenWidth;
    }

    /**
     * Returns padding, the same field that setHeight writes.
     */
    public static int getHeight() {
        return padding;
    }

    public static void setHeight(int pad) {
        padding = pad;
    }
}
