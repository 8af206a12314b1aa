package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Symbol picker. The recent symbols come first, then the full set. The chosen symbol is inserted
 * into the owner's selected text field.
 */
public final class ContextMenu extends StripGrid
    implements ActionHandler
{

    private GameManager app;
    private ScreenManager commandRouter;
    private ListPanel owner;
    private static char symbols[];
    private static char recentSymbols[];
    public static int recentCount;
    public boolean drawBackground = true;

    public ContextMenu(ListPanel c)
    {
        super(101);
        owner = c;
        initPalette();
        BaseScreen.keyPending = true;
    }

    public final void onRelease()
    {
        BaseScreen.keyPending = false;
    }

    private void initPalette()
    {
        app = GameManager.getInstance();
        commandRouter = app.screenHolder;
        cursor = 1;
        setGridSize(5, 5);
        // The arrays are static and loaded once. The recent order therefore carries over to later
        // pickers.
        if(symbols == null)
            symbols = stringToChars(GameManager.resources.getSettingString("SYMBOL_ARRAY"));
        if(recentSymbols == null)
            recentSymbols = stringToChars(GameManager.resources.getSettingString("RECENT_SYMB_ARRAY"));
        // The recent list keeps this fixed length. A selection reorders it but never grows it.
        recentCount = recentSymbols.length;
        for(int i = 0; i < recentCount + symbols.length; i++)
        {
            char ac[];
            int j;
            if(i < recentCount)
            {
                ac = recentSymbols;
                j = i;
            } else
            {
                ac = symbols;
                j = i - recentCount;
            }
            addEntry(String.valueOf(ac[j]), null);
        }

        setGrid(5, 5);
        addCommand(CommandSet.deleteCommand, 1);
        bindCommand(this, CommandSet.selectCommand);
        setHeaderImage(GameManager.resources.loadImage("/im_header"));
        BaseScreen.setHeaderImages(GameManager.resources.loadImage("/downarrow"), GameManager.resources.loadImage("/uparrow"));
        actionHandler = this;
        stackCells = true;
        frameStep = recentCount;
    }

    private static char[] stringToChars(String s)
    {
        char ac[] = new char[s.length()];
        for(int i = 0; i < ac.length; i++)
            ac[i] = s.charAt(i);

        return ac;
    }

    /**
     * Selecting a symbol moves it to the front of the recent list and shifts the others right. For
     * example, "abcd" picking 'c' gives "cabd". A symbol not in the list drops the last entry:
     * picking 'x' gives "xabc". Picking the symbol that is already first changes nothing.
     */
    public final void onCommand(Command command, Object obj)
    {
        if(command == CommandSet.selectCommand)
        {
            char ac[];
            int j;
            if(getRealIndex() < recentCount)
            {
                ac = recentSymbols;
                j = getRealIndex();
            } else
            {
                ac = symbols;
                j = getRealIndex() - recentCount;
            }
            char byte0 = ac[j];
            if(recentSymbols[0] != byte0)
            {
                // last position of the symbol among the recent ones, 0 if absent
                int i = 0;
                for(int i1 = recentCount - 1; i1 >= 0; i1--)
                    if(recentSymbols[i1] == byte0)
                    {
                        i = i1;
                        break;
                    }
                int k = recentCount;
                // When the symbol is absent (i stays 0), the whole list shifts.
                if(i > 0)
                    k = i + 1;
                for(i = k; i > 0; i--)
                {
                    char ac1[];
                    int l;
                    char c1;
                    if(i > 1)
                    {
                        ac1 = recentSymbols;
                        l = i - 1;
                        c1 = recentSymbols[i - 2];
                    } else
                    {
                        ac1 = recentSymbols;
                        l = 0;
                        c1 = byte0;
                    }
                    ac1[l] = c1;
                }

            }
            TextInputField editor;
            (editor = (TextInputField)owner.selectedItem).insertAtCursor(String.valueOf(byte0));
            commandRouter.goBack();
            BaseScreen.keyPending = false;
            return;
        } else
        {
            // Both paths clear keyPending, which the constructor set, before returning to the previous
            // screen.
            BaseScreen.keyPending = false;
            commandRouter.goBack();
            return;
        }
    }




}
