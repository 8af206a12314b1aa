package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Shared commands, labels, fonts, layout values and colours, built once in the static initializer.
 */
public class CommandSet {
    public static ActionHandler2 clearCommand;
    public static ActionHandler2 deleteCommand;
    public static ActionHandler2 yesCommand;
    public static ActionHandler2 noCommand;
    public static ActionHandler2 backCommand;
    public static ActionHandler2 testCommand;
    public static ActionHandler2 exitCommand;
    public static ActionHandler2 exitAppCommand;
    public static ActionHandler2 helpCommand;
    public static ActionHandler2 testAltCommand;
    public static ActionHandler2 nextCommand;
    public static ActionHandler2 previousCommand;
    public static ActionHandler2 selectCommand;
    public static ActionHandler2 okCommand;
    public static ActionHandler2 checkUpdatesCommand;
    public static ActionHandler2 searchCommand;
    public static ActionHandler2 editCommand;
    public static final ActionHandler2 updateCommand;
    public static ActionHandler2 settingsCommand;
    public static String yesLabel;
    public static String noLabel;
    public static String okLabel;
    public static final Font boldFont;
    public static final Font plainFont;
    public static int fontSize;
    public static int padding;
    public static int listIndex;
    public static int mode;
    public static int selectedIndex;
    public static int menuIndex;
    public static final String[] keyLabels;
    public static final int[] colors;
    public static final Font underlinedFont;
    static {
        clearCommand = new ActionHandler2("Clear",Command.BACK,1);
        yesLabel = "Yes";
        noLabel = "No";
        okLabel = "Ok";
        selectCommand = new ActionHandler2("Select",Command.BACK,1);
        exitCommand = new ActionHandler2("Exit", Command.BACK, 1);
        exitAppCommand = new ActionHandler2("Exit", Command.BACK, 1);
        testCommand = new ActionHandler2("Test", Command.OK, 1);
        testAltCommand = new ActionHandler2("Test", Command.OK, 1);
        // The label fields are assigned above, so these commands get "Ok", "Yes" and "No" rather
        // than null.
        okCommand = new ActionHandler2(okLabel, Command.BACK, 1);
        yesCommand = new ActionHandler2(yesLabel, Command.BACK, 1);
        // noCommand has priority 2, the others 1.
        noCommand = new ActionHandler2(noLabel, Command.BACK, 2);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // fonts and commands below are created but not kept
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontSize = 0;
        padding = 0;
        listIndex = 1;
        mode = 3;
        // Copies listIndex, so listIndex must be assigned first.
        selectedIndex = listIndex;
        String[] audioMimeTypes = new String[] {"audio/midi", "audio/wav", "audio/mpeg", "video/3gpp", "video/mpeg"};
        menuIndex = 1;
        new ActionHandler2("Check for updates",Command.SCREEN,9);
        updateCommand = new ActionHandler2("Update", Command.BACK, 1);
        new ActionHandler2("Search", Command.BACK, 1);
        // The index is the keypad digit. keyLabels[2] = "ABC2" gives key 2's characters in
        // multi-tap order, ending with the digit.
        keyLabels = new String[] {"0+", ".,-@?!\'1:/()" , "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        // 0x00RRGGBB values. The last two are black and white.
        colors = new int[]{0x002F73AE,0x00A2C0DB,0x000A4579,0,0xffffff};
        underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        String[] imageMimeTypes = new String[] {"image/jpeg", "image/gif", "image/png"};
    }
    public static void setFontSize(int size) {
        fontSize = size;
    }

    public static int getFontSize() {
        return fontSize;
    }

    public static int getPadding() {
        return padding;
    }

    public static void setPadding(int pad) {
        padding = pad;
    }
}
