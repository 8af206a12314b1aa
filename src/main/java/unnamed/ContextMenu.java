/*
 * Shows a 5-by-5 grid of symbols, the recently used ones first and then the full set from
 * settings, and inserts the chosen one at the cursor of the owner's selected text field. Choosing
 * a symbol also moves it to the front of the recent list. That list is static, so every instance
 * shares it while the class stays loaded. BaseScreen.keyPending is set while the grid is open and
 * cleared on release or on any command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ContextMenu extends StripGrid
    implements ActionHandler
{

    private GameManager app;
    private ScreenManager commandRouter;
    private ListPanel owner;
    /**
     * Filled once from settings on first use and reused by later instances.
     */
    private static char symbols[];
    private static char recentSymbols[];
    public static int recentCount;
    public boolean drawBackground = true;

    public ContextMenu(ListPanel owner)
    {
        super(101);
        this.owner = owner;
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
        if(symbols == null)
            symbols = stringToChars(GameManager.resources.getSettingString("SYMBOL_ARRAY"));
        if(recentSymbols == null)
            recentSymbols = stringToChars(GameManager.resources.getSettingString("RECENT_SYMB_ARRAY"));
        recentCount = recentSymbols.length;
        // Grid entries follow the order recent then symbols, and onCommand maps a grid index back
        // with the same split.
        for(int i = 0; i < recentCount + symbols.length; i++)
        {
            char source[];
            int index;
            if(i < recentCount)
            {
                source = recentSymbols;
                index = i;
            } else
            {
                source = symbols;
                index = i - recentCount;
            }
            addEntry(String.valueOf(source[index]), null);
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

    private static char[] stringToChars(String text)
    {
        char chars[] = new char[text.length()];
        for(int i = 0; i < chars.length; i++)
            chars[i] = text.charAt(i);

        return chars;
    }

    /**
     * Any command other than select only clears the flag and closes the grid.
     */
    public final void onCommand(Command command, Object sender)
    {
        if(command == CommandSet.selectCommand)
        {
            char source[];
            int index;
            if(getRealIndex() < recentCount)
            {
                source = recentSymbols;
                index = getRealIndex();
            } else
            {
                source = symbols;
                index = getRealIndex() - recentCount;
            }
            char symbol = source[index];
            // This is a move-to-front. With recent "abcd", picking c gives found 2 and shifted 3,
            // and the loop yields "cabd". Picking an absent x yields "xabc", dropping the last
            // symbol.
            if(recentSymbols[0] != symbol)
            {
                // last position of the symbol among the recent ones, 0 if absent
                int found = 0;
                for(int i = recentCount - 1; i >= 0; i--)
                    if(recentSymbols[i] == symbol)
                    {
                        found = i;
                        break;
                    }
                int shifted = recentCount;
                // When the symbol is absent (found stays 0), the whole list shifts.
                if(found > 0)
                    shifted = found + 1;
                for(int i = shifted; i > 0; i--)
                    recentSymbols[i - 1] = i > 1 ? recentSymbols[i - 2] : symbol;
            }
            ((TextInputField)owner.selectedItem).insertAtCursor(String.valueOf(symbol));
            // The symbol is inserted after the recent list update and before the grid closes; the
            // owner's selected item must be a TextInputField.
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
