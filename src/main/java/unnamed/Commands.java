package unnamed;

/**
 * Static holder for commands and smiley tables. It cannot be instantiated.
 */
public final class Commands extends CommandSet {
   public static ActionCommand commandA;
   public static ActionCommand commandB;
   public static ActionCommand commandC;
   public static ActionCommand commandD;
   public static ActionCommand commandE;
   public static ActionCommand commandF;
   public static ActionCommand commandG;
   public static ActionCommand commandH;
   public static ActionCommand commandI;
   public static ActionCommand commandJ;
   public static String brandName = "BRANDNAME";
   public static ActionCommand commandK;
   public static ActionCommand commandL;
   public static ActionCommand commandM;
   public static ActionCommand commandN;
   public static ActionCommand commandO;
   public static ActionCommand commandP;
   public static ActionCommand commandQ;
   public static ActionCommand commandR;
   public static ActionCommand commandS;
   public static ActionCommand commandT;
   public static ActionCommand commandU;
   public static ActionCommand commandV;
   public static ActionCommand commandW;
   public static ActionCommand commandX;
   public static ActionCommand commandY;
   public static ActionCommand commandZ;
   public static ActionCommand commandAA;
   public static ActionCommand commandAB;
   public static ActionCommand commandAC;
   public static ActionCommand commandAD;
   public static ActionCommand commandAE;
   public static ActionCommand commandAF;
   public static ActionCommand commandAG;
   public static ActionCommand commandAH;
   public static ActionCommand commandAI;
   public static ActionCommand commandAJ;
   public static ActionCommand commandAK;
   public static ActionCommand commandAL;
   public static ActionCommand commandAM;
   public static ActionCommand commandAN;
   public static ActionCommand commandAO;
   public static ActionCommand commandAP;
   public static ActionCommand commandAQ;
   public static ActionCommand commandAR;
   public static ActionCommand commandAS;
   public static ActionCommand commandAT;
   public static ActionCommand commandAU;
   /**
    * itemArrayLength starts at 4 while itemArray stays null until set elsewhere.
    */
   public static ActionCommand[] itemArray;
   public static int itemArrayLength;
   public static ActionCommand commandAV;
   public static ActionCommand commandAW;
   public static ActionCommand commandAX;
   public static ActionCommand commandAY;
   public static ActionCommand commandAZ;
   public static ActionCommand commandBA;
   public static ActionCommand commandBB;
   public static ActionCommand commandBC;
   public static ActionCommand commandBD;
   public static ActionCommand commandBE;
   public static ActionCommand commandBF;
   public static ActionCommand commandBG;
   public static ActionCommand commandBH;
   public static ActionCommand commandBI;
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
   public static ActionCommand[] itemArray2;
   public static final byte[] zeroPair;
   public static ActionCommand commandBY;
   /**
    * Smiley codes are grouped in one table per service. Their order is kept because code positions
    * may be used as image indexes.
    */
   public static final String[] smileyCodesA;
   public static final String[] smileyCodesB;
   public static final String[] smileyCodesC;
   public static final String[] smileyCodesD;
   public static final String[] smileyCodesE;
   public static final int[] flagValues;
   public static final String[] sortKeys;
   public static final int[] sortIndexes;
   public static ActionCommand laterItem;
   public static final byte[] zByte;

   static {
      itemArray = null;
      itemArrayLength = 4;
      zeroPair = new byte[]{(byte)0, (byte)0};
      itemArray2 = null;
      String[] services = new String[]{"yahoo", "aol", "love", "hotmail", "msn", "passport"};
      smileyCodesA = new String[]{":D", "}:)", ":Z", "B)", "%)", ":E", ":)", ":X", ":x", ":))", "X(", "X)", "-:", "Q)", ":G", "P)", ":O", ":{", ":B", ":,", ":|", ":p", "B|", ";-)", ":[", ":?"};
      smileyCodesB = new String[]{":-)", ")-:", ";-)", ":-P", "*JOKINGLY*", ":\u2019(", "*KISSED*", ":-*", ":-[", "O:-)", ":-X", ":-\\", ">:0", ":-D", ":-$", "=-O", "*-)", "[:-}", "*TIRED*", ":-!", "*STOP*", "*KISSING*", "]:->", "@}->--", "@=", "*THUMBS UP*", "*DRINK*", "*IN LOVE*"};
      smileyCodesC = new String[]{":-)", ";-)", "O:-)", ":-D", ":-\\", ">:O", ":\'(", ":-[", "=-O", ":-P", ":-*", ":-(", ":-$", ":-X", "8-)", ":-!"};
      // This table repeats its codes in a second run, so the same code appears at two positions.
      // Lookups that take the first match never reach the second.
      smileyCodesD = new String[]{":-)", ":))", ":D", ":-&", ":|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":>", ";;)", ":-O", "@-)", ";)", "X-(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":*", "#-O", "#:-S", ":-SS", ":(", ":^O", "=((", ":)", ":-))", ":-D", ":-&", ":-|", ":-S", ">:P", "=P~", ":X", "B-)", ":-?", ":-P", "(:|", ">:D<", ":-W", "~X(", "O:-)", ":-B", ">:)", ":-$", ":->", ";;)", ":O", "@-)", ";-)", "X(", ":\">", "<:-P", ":-/", "/:)", "8-|", "=))", "L-)", ":-*", "#-O", "#:-S", ":-SS", ":-(", ":^O", "=(("};
      // Codes appear in a bare form and a hyphenated form. Both must stay in this order to keep
      // their positions.
      smileyCodesE = new String[]{":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":$", ":S", ":(", ":\'(", ":|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":[", "(NAH)", "(#)", "(R)", ":-#", "8O|", "8-|", "^O)", ":-*", "+O(", "(SN)", "(TU)", "(PL)", "(||)", "(PI)", "(SO)", "(AU)", "(AP)", "(UM)", "(IP)", "(CO)", "(MP)", "(BRB)", "(ST)", "(H5)", "(MO)", "(BAH)", ":^)", "*-)", "(LI)", "<:O)", "8-)", "|-)", ":-)", ":-D", ";-)", ":-O", ":-P", "(H)", ":-@", ":-$", ":-S", ":-(", ":\'(", ":-|", "(6)", "(A)", "(L)", "(U)", "(M)", "(@)", "(&)", "(S)", "(*)", "(~)", "(8)", "(E)", "(F)", "(W)", "(O)", "(K)", "(G)", "(^)", "(P)", "(I)", "(C)", "(T)", "({)", "(})", "(B)", "(D)", "(Z)", "(X)", "(Y)", "(N)", ":-[", "(NAH)", "(#)", "(R)", ":-#", "8O|", "8-|", "^O)", ":-*", "+O(", "(SN)", "(TU)", "(PL)", "(||)", "(PI)", "(SO)", "(AU)", "(AP)", "(UM)", "(IP)", "(CO)", "(MP)", "(BRB)", "(ST)", "(H5)", "(MO)", "(BAH)", ":^)", "*-)", "(LI)", "<:O)", "8-)", "|-)"};
      // Parallel arrays should keep lengths in step with the tables that index them.
      flagValues = new int[]{524288, 524288, 524288, 1024, 2097152, 2097152, 2097152, 1024, 1024};
      sortKeys = new String[]{"Admin", "Topic", "Name", "None", "Open", "Type", "IM", "GR", "PR", "F", "N", "P", "T"};
      // sortIndexes pairs with sortKeys by position, and both arrays have 13 entries.
      sortIndexes = new int[]{2, 43, 21, 22, 24, 45, 18, 13, 26, 11, 23, 31, 44};
      laterItem = new ActionCommand("Later", 1, 1);
      zByte = new byte[]{(byte)90};
   }

   private Commands() {}
}
