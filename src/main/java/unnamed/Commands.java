/*
 * Holds the program's shared menu commands and constant lookup tables as static fields of a class
 * that cannot be instantiated. The static block fills only the tables (five emoticon code lists, a
 * flag table, the paired sortKeys and sortIndexes, two small byte arrays) plus the single
 * laterItem command. Nothing in this class assigns the other ActionCommand fields, so they read as
 * null until some other code stores a command. Because the fields are public, static and mostly
 * not final, any part of the program can read or replace them, and all readers share the same
 * objects.
 */
package unnamed;

public final class Commands extends CommandSet {
   /** The chat's close command, offered while it has lines; the chat form's way back is CommandSet.backCommand. */
   public static ActionCommand backCommand;
   public static ActionCommand cmdActions;
   public static ActionCommand cmdChat;
   public static ActionCommand cmdUnblock;
   public static ActionCommand cmdOptions;
   public static ActionCommand unblockCommand;
   public static ActionCommand cmdRemove;
   public static ActionCommand inviteCommand;
   public static ActionCommand cmdTopMenu;
   public static ActionCommand cmdSearch;
   public static ActionCommand cmdOpen;
   /**
    * Not final, so any class may replace this text at run time, and every reader sees the current
    * value.
    */
   public static String brandName = "BRANDNAME";
   public static ActionCommand cmdBlock;
   public static ActionCommand cmdRename;
   public static ActionCommand cmdManage;
   public static ActionCommand cmdGroup;
   public static ActionCommand profileCommand;
   public static ActionCommand cmdSecondary;
   public static ActionCommand cmdDelete;
   public static ActionCommand moreCommand;
   public static ActionCommand cmdWarn;
   public static ActionCommand cmdProfile;
   public static ActionCommand cmdPrimary;
   public static ActionCommand cmdInfo;
   public static ActionCommand cmdEditStatus;
   public static ActionCommand cmdDetails;
   public static ActionCommand cmdAvatar;
   public static ActionCommand sendFileCommand;
   public static ActionCommand replyCommand;
   public static ActionCommand quoteCommand;
   public static ActionCommand okItem;
   public static ActionCommand forwardCommand;
   public static ActionCommand cmdToggle;
   public static ActionCommand cmdSettings;
   public static ActionCommand cmdParent;
   public static ActionCommand cmdInvisible;
   public static ActionCommand cmdIgnore;
   public static ActionCommand cmdFile;
   public static ActionCommand cmdEdit;
   public static ActionCommand cmdConnect;
   public static ActionCommand cmdChats;
   public static ActionCommand cmdBusy;
   public static ActionCommand cmdAway;
   public static ActionCommand cmdAccount;
   public static ActionCommand secondaryItem;
   public static ActionCommand profileDetails;
   public static ActionCommand primaryItem;
   public static ActionCommand historyCommand;
   public static ActionCommand fileUploadCommand;
   /**
    * customStatusCount starts at 4 while customStatusCommands stays null until set elsewhere.
    */
   public static ActionCommand[] customStatusCommands;
   public static int customStatusCount;
   public static ActionCommand fileDownloadCommand;
   public static ActionCommand cmdTag;
   public static ActionCommand cmdStatus;
   public static ActionCommand cmdOffline;
   public static ActionCommand cmdMove;
   public static ActionCommand cmdLogin;
   public static ActionCommand cmdHelp;
   public static ActionCommand cmdFavorite;
   public static ActionCommand cmdEmail;
   public static ActionCommand cmdDone;
   public static ActionCommand cmdClose;
   public static ActionCommand cmdAdd;
   public static ActionCommand cmdAbout;
   public static ActionCommand clearHistoryCommand;
   public static ActionCommand commandBJ;
   public static ActionCommand commandBK;
   public static ActionCommand commandBL;
   public static ActionCommand commandBM;
   public static ActionCommand commandBN;
   public static ActionCommand commandBO;
   public static ActionCommand commandBP;
   public static ActionCommand commandBQ;
   public static ActionCommand commandBR;
   public static ActionCommand commandBS;
   public static ActionCommand commandBT;
   public static ActionCommand commandBU;
   public static ActionCommand commandBV;
   public static ActionCommand commandBW;
   public static ActionCommand commandBX;
   /**
    * Set to null explicitly in the static block; indexing it before some other code stores an
    * array throws NullPointerException.
    */
   public static ActionCommand[] fileTransferCommands;
   /**
    * Two zero bytes. final only fixes the reference, so a write to an element changes the array
    * for every user.
    */
   public static final byte[] zeroPair;
   public static ActionCommand commandBY;
   /**
    * ':X' and ':x' are separate entries here, since Java strings differ by case.
    */
   public static final String[] smileyCodesA;
   public static final String[] smileyCodesB;
   public static final String[] smileyCodesC;
   /**
    * Some codes occur twice in this table, for example ':-&' and 'O:-)', so one code can sit at
    * two indexes.
    */
   public static final String[] smileyCodesD;
   /**
    * The second half repeats the first half in the same order, adding a hyphen nose where the
    * first half has none (':)' then ':-)', ':[' then ':-['), while codes such as '(H)' appear
    * unchanged in both halves.
    */
   public static final String[] smileyCodesE;
   /**
    * Values repeat among its nine entries, so a value alone does not identify its index.
    */
   public static final int[] flagValues;
   /**
    * sortKeys and sortIndexes have 13 entries each, so any position valid in one is valid in the
    * other; neither array is sorted, so a binary search over either would give wrong results.
    */
   public static final String[] sortKeys;
   public static final int[] sortIndexes;
   public static ActionCommand laterItem;
   public static final byte[] zByte;

   static {
      customStatusCommands = null;
      customStatusCount = 4;
      zeroPair = new byte[]{0, 0};
      fileTransferCommands = null;
      smileyCodesA = new String[]{":D", "}:)", ":Z", "B)", "%)", ":E", ":)", ":X", ":x", ":))", "X(", "X)", "-:", "Q)", ":G", "P)", ":O", ":{", ":B", ":,", ":|", ":p", "B|", ";-)", ":[", ":?"};
      smileyCodesB = new String[]{":-)", ")-:", ";-)", ":-P", "*JOKINGLY*", ":\u2019(", "*KISSED*", ":-*", ":-[", "O:-)", ":-X", ":-\\", ">:0", ":-D", ":-$", "=-O", "*-)", "[:-}", "*TIRED*", ":-!", "*STOP*", "*KISSING*", "]:->", "@}->--", "@=", "*THUMBS UP*", "*DRINK*", "*IN LOVE*"};
      smileyCodesC = new String[]{":-)", ";-)", "O:-)", ":-D", ":-\\", ">:O", ":\'(", ":-[", "=-O", ":-P", ":-*", ":-(", ":-$", ":-X", "8-)", ":-!"};
      smileyCodesD = new String[]{":-)", ":))", ":D", ":-&", ":|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":>", ";;)", ":-O", "@-)", ";)", "X-(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":*", "#-O", "#:-S", ":-SS", ":(", ":^O", "=((", ":)", ":-))", ":-D", ":-&", ":-|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":-P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":->", ";;)", ":O", "@-)", ";-)", "X(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":-*", "#-O", "#:-S", ":-SS", ":-(", ":^O", "=(("};
      smileyCodesE = new String[]{":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":$", ":S", ":(", ":\'(", ":|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":[", "(NAH)", "(#)", "(R)", ":-#", "8O|", "8-|", "^O)", ":-*", "+O(", "(SN)", "(TU)", "(PL)", "(||)", "(PI)", "(SO)", "(AU)", "(AP)", "(UM)", "(IP)", "(CO)", "(MP)", "(BRB)", "(ST)", "(H5)", "(MO)", "(BAH)", ":^)", "*-)", "(LI)", "<:O)", "8-)", "|-)", ":-)", ":-D", ";-)", ":-O", ":-P", "(H)", ":-@", ":-$", ":-S", ":-(", ":\'(", ":-|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":-[", "(NAH)", "(#)", "(R)", ":-#", "8O|", "8-|", "^O)", ":-*", "+O(", "(SN)", "(TU)", "(PL)", "(||)", "(PI)", "(SO)", "(AU)", "(AP)", "(UM)", "(IP)", "(CO)", "(MP)", "(BRB)", "(ST)", "(H5)", "(MO)", "(BAH)", ":^)", "*-)", "(LI)", "<:O)", "8-)", "|-)"};
      flagValues = new int[]{524288, 524288, 524288, 1024, 2097152, 2097152, 2097152, 1024, 1024};
      sortKeys = new String[]{"Admin", "Topic", "Name", "None", "Open", "Type", "IM", "GR", "PR", "F", "N", "P", "T"};
      sortIndexes = new int[]{2, 43, 21, 22, 24, 45, 18, 13, 26, 11, 23, 31, 44};
      // The only command object built here; the other command fields are not assigned by this
      // class.
      laterItem = new ActionCommand("Later", 1, 1);
      zByte = new byte[]{(byte)90};
   }

   /**
    * Private and empty, so no Commands object can be created from outside and the class serves
    * only through its statics.
    */
   private Commands() {}
}
