/*
 * Keeps an ordered vector of items with one selected item and a firstVisible index. It paints rows
 * from firstVisible downward, under an optional menu bar and text block, until the list area is
 * full. Up and down walk to the next focusable item that canScrollTo says still fits, notify the
 * owner and onItemAction, then move firstVisible and recompute scrollTarget. Left, right and digit
 * keys go to a selected TextInputField, otherwise to the menu bar or base class. While
 * subPanelActive, navigation and commands go to subPanel, and navigation and command handlers
 * reset lastActivityTime so tick can flag timedOut.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling list of items with focus handling, an optional menu bar,
// a sub panel and an inactivity timeout.
public final class ListPanel extends BaseScreen
{
	/**
	 * Item holding focus; null after clearItems or until insertItem sees its first focusable item,
	 * then replaced by moveUp, moveDown, selectIndex and activate.
	 */
	public Item selectedItem;
	public Vector items;
	
	/**
	 * Each entry is ticked on every tick call, before the selected text field.
	 */
	private Vector subItems;
	
	/**
	 * When true, moveUp, moveDown and both soft-key commands are routed to subPanel, and
	 * paintContent draws only the soft-key labels.
	 */
	public boolean subPanelActive;
	public SubPanel subPanel;
	
	/**
	 * Index of the top row drawn; scrollTarget is kept equal to the summed height plus 5 px of the
	 * rows above it.
	 */
	public int firstVisible;
	private SelectionListener owner;
	public boolean redrawPending;
	public boolean timedInput;
	/**
	 * Static, so one timeout flag is shared by every list; tick sets it from the elapsed time.
	 */
	public static boolean timedOut=false;
	/**
	 * Millisecond timestamp of the last input, compared by tick only while timedInput is true.
	 */
	public long lastActivityTime;
	public boolean showBackground;
	public ContextMenu contextMenu;
	public Image backgroundImage = null;
	public boolean opaque;
	
	public ListPanel(int priority)
	{
		super(priority);
		
		subItems = new Vector();
		subPanelActive = false;
		
		firstVisible = 0;
		lastActivityTime = 0;
		showBackground=true;
		items = new Vector();
		opaque = true;
		
		frameDelay = 50;
		initColors();
	}

	/**
	 * Items added after construction get owner as their listener in insertItem.
	 */
	public ListPanel(SelectionListener owner, int priority)
	{
		this(priority);
		this.owner = owner;
		initColors();

	}

	/**
	 * Fills colors with 24 values in pairs, mixing resource colors with fixed RGB values;
	 * paintItems uses colors[0] as the background fill.
	 */
	private void initColors()
	{
		colors = new int[]
		{
			GameManager.resources.getColor(56), 0xFFFFFF,
			GameManager.resources.getColor(50), 0xFFFFFF,
			GameManager.resources.getColor(198), GameManager.resources.getColor(52),
			GameManager.resources.getColor(200), GameManager.resources.getColor(45),
			GameManager.resources.getColor(47), GameManager.resources.getColor(141),
			GameManager.resources.getColor(51), 0x000000,
			GameManager.resources.getColor(49), 0xFFFFFF,
			0xCCCCCC, GameManager.resources.getColor(165),
			0xFFFFFF, GameManager.resources.getColor(58),
			GameManager.resources.getColor(59), 0x000000,
			GameManager.resources.getColor(46), GameManager.resources.getColor(48)
		};

	}
	
	public final int[] getColors()
	{
		return colors;
	}

	/**
	 * Paints in layers: background fill, background image, menu bar, text block, visible rows,
	 * then the sub panel on top.
	 */
	public final void paintItems(Graphics g)
	{
		needsRepaint = false;
        if(showBackground)
		paintBackground(g, colors[0]);
		int topOffset = 0;
		if(backgroundImage!=null)
		{
			// The image is anchored bottom-right just above the footer; when mirrored it is
			// shifted left by the scrollbar width.
			if(mirrored)
			g.drawImage(backgroundImage, screenWidth-scrollbarWidth, screenHeight-footerHeight,  Graphics.BOTTOM|Graphics.RIGHT);
			else
			g.drawImage(backgroundImage, screenWidth, screenHeight-footerHeight,  Graphics.BOTTOM|Graphics.RIGHT);
		}
		if(menu != null)
		{
			// The menu bar is drawn unfocused while a sub panel is open or the text field holds
			// text, matching goPrevious and goNext, which then move the cursor instead of the
			// menu.
			if(!(selectedItem instanceof SubPanel && subPanelActive) && !(selectedItem instanceof TextInputField && ((TextInputField)selectedItem).getText().length()>0 ))
			{
				menu.focused = true;
			}
			else {
				menu.focused = false;
			}
			menu.paint(g);
			topOffset = menu.rowHeight;
			// Restores the full-screen clip before the text block and rows are drawn.
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		paintTextBlock(g, topOffset);

		int topPadding = 5;
		int bottomPadding = 5;
		// With a 20 px menu row and contentHeight 40, rows start at 20 + 40 + 5 = 65.
		int listY = topOffset+contentHeight+topPadding;
		int listHeight = screenHeight-listY-footerHeight;
		int currentHeight = 0;
		int numItems = items.size();
		Item item = null;

		// The height check runs before each row is drawn, so the last row that starts inside the
		// list area is drawn even if it runs past it.
		for(int i=firstVisible; i<numItems && currentHeight <= listHeight; i++)
		{
			item = (Item)items.elementAt(i);
            // Type 13 rows are not drawn, but their height still advances listY, leaving an empty
            // slot.
            if(item.type!=13)
			item.paint(g, 0, listY);
			int itemHeight = item.getHeight()+bottomPadding;
			currentHeight += itemHeight;
			listY+=itemHeight;
			}
		if(subPanelActive) subPanel.paintItems(g);


		g.setClip(0,0,screenWidth,screenHeight);
	}

	/**
	 * Returns null for any index outside 0 to size-1.
	 */
	public final Item getItem(int index)
	{
		Item item = null;
		if((index<items.size()) && (index >= 0))
		{
			item = (Item)items.elementAt(index);
		}
		return item;
	}

	/**
	 * Blurs the old item before focusing the new one; adjustScroll runs even when the index is out
	 * of range.
	 */
	private void selectIndex(int index)
	{
		if(index<items.size())
		{
			Item item = (Item)items.elementAt(index);
			if(item != selectedItem && selectedItem != null) selectedItem.blur();

			if(item != null)
			{
				selectedItem = item;
				selectedItem.focus();
			}
		}
		adjustScroll();
	}

	public final void selectItem(Item item)
	{
		if (items.contains(item))
		selectIndex(items.indexOf(item));
	}

	public final int getSelectedIndex()
	{
		return findSelectedIndex();
	}

	/**
	 * Returns -1 when nothing is selected or the selected item is no longer in the list.
	 */
	public final int findSelectedIndex()
	{
		return items.indexOf(selectedItem);
	}

	public final void addItem(Item item)
	{
		insertItem(item, -1);
	}


	/**
	 * A negative index appends. The first focusable item becomes selected, but focus() runs only
	 * if canScrollTo says it fits on screen; relayout then recomputes scrollMax and every row's
	 * layout.
	 */
	private void insertItem(Item item, int index)
	{
		if (index < 0)
		items.addElement(item);
		else
		items.insertElementAt(item, index);
		item.owner = this;

		boolean focused = true;
		if(selectedItem == null && item.focusable)
		{
			selectedItem = item;
			focused = canScrollTo(items.indexOf(selectedItem), 0);
			if(focused) selectedItem.focus();
		}
		if(owner != null) item.listener = owner;
		relayout();
		updateScrollPosition();
		// items of type 3 switch on the inactivity timeout, counted from now
		if(item.type==3) { timedInput=true; lastActivityTime=System.currentTimeMillis(); }
	}

	/**
	 * Blurs the old selection after the rows are removed, and drops the sub panel so navigation is
	 * no longer routed to it.
	 */
	public final void clearItems()
	{
		items.removeAllElements();
		if (selectedItem!=null) selectedItem.blur();
		selectedItem = null;
		firstVisible = 0;
		subPanelActive = false;
		subPanel = null;
		relayout();
	}

	/**
	 * Re-checks whether the current item still fits and refocuses or blurs it. It then searches
	 * backward for a focusable item that fits, and scrolls up one row only when none is found.
	 */
	public final void moveUp()
	{
		if(timedInput) lastActivityTime = System.currentTimeMillis();
		if(subPanelActive)
		{
			subPanel.moveUp();
			return;
		}
		boolean scrolled = false;
		int currentIndex = 0;
		boolean focused = true;
		Item itemToFocus = selectedItem;
		if(selectedItem != null)
		{
			currentIndex = items.indexOf(selectedItem);
			focused = canScrollTo(currentIndex, 0);
			if(focused) selectedItem.focus();
			else selectedItem.blur();
		}

		// With nothing selected, currentIndex becomes -1, so no search runs and the list just
		// scrolls up.
		if (currentIndex>=0) currentIndex--;
		else currentIndex=-1;

		Item item;
		for (; currentIndex >= 0; currentIndex--)
		{
			item = (Item)items.elementAt(currentIndex);
			if((item!=null) && item.focusable &&
					(canScrollTo(items.indexOf(item), 0)))
			{
				selectedItem = item;
				selectedItem.highlighted = true;
				itemToFocus.blur();
				break;
			}
		}

		// The owner is notified with action 3 even when the selection did not move.
		if(selectedItem != null && owner != null)
		{
			onItemAction(selectedItem, 3);
			owner.onItemSelected(selectedItem, 3);
		}

		// currentIndex reaches -1 only when the backward search found nothing; a successful search
		// breaks at an index of 0 or more.
		if(currentIndex == -1 && items.size() > 0)
		{
			items.elementAt(0);
			// Already at the top: returns before adjustScroll and updateEditorState.
			if(firstVisible <= 0) return;
			firstVisible--;
			scrolled = true;
			updateScrollPosition();
		}
		if(items.size() > 1)
		{
			if(!scrolled) adjustScroll();
			updateEditorState();
		}
	}

	/**
	 * Searches forward for the next focusable item that canScrollTo accepts, blurring the old one,
	 * then scrolls down one row when no candidate is found and rows remain below.
	 */
	public final void moveDown()
	{
		if(timedInput) lastActivityTime = System.currentTimeMillis();
		if(subPanelActive)
		{
			subPanel.moveDown();
			return;
		}
		boolean scrolled = false;
		int listLength = itemCount();

		int currentIndex = 0;
		boolean canAdvance = false;
		Item itemToBlur = selectedItem;
		if(selectedItem != null)
		{
			canAdvance = canScrollTo(items.indexOf(selectedItem), 1);
		}
		// When the selected item cannot advance or is not focusable, currentIndex stays 0 and the
		// search starts at index 1.
		if(selectedItem != null && selectedItem.focusable)
		{
			if(canAdvance)
			{
				currentIndex = items.indexOf(selectedItem);
				selectedItem.focus();
			}
			else selectedItem.blur();
		}

		Item item;
		int nextIndex;
		for (nextIndex = currentIndex+1; nextIndex < listLength; nextIndex++)
		{
			item = (Item)items.elementAt(nextIndex);
			if((item!=null) && item.focusable  && (canScrollTo(items.indexOf(item), 1)))
			{
				selectedItem = item;
				currentIndex = nextIndex;
				selectedItem.highlighted = true;
				itemToBlur.blur();
				break;
			}
		}
		if(selectedItem != null && owner != null)
		{
			onItemAction(selectedItem, 4);
			owner.onItemSelected(selectedItem, 4);
		}
		// Sums the height plus 5 px of every row from firstVisible on; four 30 px rows give 140,
		// which exceeds a 120 px track and triggers a scroll.
		int accumulatedHeight=0;

		for (int i = 0; i < listLength; i++)
		{
			item = (Item)items.elementAt(i);
			if(i >= firstVisible)
			accumulatedHeight += item.getHeight()+5;
		}

		// Scrolls one row only when the search ran to the end, the selection is not the last row,
		// and the remaining rows overflow the track.
		if(nextIndex == listLength && currentIndex != listLength-1 && accumulatedHeight > scrollTrackHeight)
		{
			if(firstVisible<listLength) firstVisible++;
			scrolled = true;
			updateScrollPosition();
		}
		if(items.size() > 1)
		{
			if(!scrolled) adjustScroll();
			updateEditorState();
		}
	}

	/**
	 * Inside a text field that is editing with the cursor past 0, or visible with text, the key
	 * moves the cursor; otherwise the menu bar takes it, and a type 13 MenuItem moves the
	 * selection up.
	 */
	public final void goPrevious()
	{
		if(timedInput) this.lastActivityTime=System.currentTimeMillis();
		if(selectedItem instanceof SubPanel && subPanelActive) return;
		if(selectedItem instanceof TextInputField && ((((Item)selectedItem).editing && ((TextInputField)selectedItem).cursorPos > 0) || (((Item)selectedItem).visible&&((TextInputField)selectedItem).getText().length()>0)))
		{
			((TextInputField)selectedItem).moveCursorLeft();
			return;
		}
		if(menu!=null)
		{
			super.goPrevious();
			return;
		}
		if(selectedItem instanceof MenuItem && ((Item)selectedItem).type==13) moveUp();
	}

	/**
	 * Mirrors goPrevious; the final moveDown is reached only when the text field is neither
	 * editing with room to the right nor visible with text.
	 */
	public final void goNext()
	{
		if(timedInput) this.lastActivityTime=System.currentTimeMillis();
		if(selectedItem instanceof SubPanel && subPanelActive) return;
		
		if(selectedItem instanceof TextInputField && ((((Item)selectedItem).editing && ((TextInputField)selectedItem).cursorPos < ((TextInputField)selectedItem).getText().length()) || (((Item)selectedItem).visible&&((TextInputField)selectedItem).getText().length()>0)))
		{
			((TextInputField)selectedItem).moveCursorRight();
			return;
		}
		if(menu!=null) {
			super.goNext();
			return;
		}
		if(selectedItem instanceof TextInputField && ((TextInputField)selectedItem).advanceOnDown) moveDown();
		
	}

	/**
	 * Recomputes scrollTarget as the height plus 5 px padding of every row above firstVisible, e.g.
	 * two rows of 30 px give 70. The running total h1 is computed but not used.
	 */
	private void updateScrollPosition()
	{
		int h1 = 0;
		int cur=items.indexOf(selectedItem);
		int iterate=firstVisible;
		while (iterate<=cur)
		{
			h1+=((Item)items.elementAt(iterate)).getHeight();
			iterate++;
		}

		scrollTarget=0;
		iterate=0;
		while (iterate<firstVisible)
		{
			scrollTarget+=((Item)items.elementAt(iterate)).getHeight()+5;
			iterate++;
		}
	}

	// scrolls down until the selected item fits on the screen
	private void adjustScroll() {
		// Sums height plus 5 px from firstVisible through the selected row and compares it with
		// the space under the text block, footer, 5 px padding and menu row.
		int hsel = 0;
		int hack=items.indexOf(selectedItem);
		int iterate=firstVisible;
		while (iterate<=hack)
		{
			hsel+=((Item)items.elementAt(iterate)).getHeight()+5;
			iterate++;
		}
		// With screenHeight 320, contentHeight 40, footer 30 and a 20 px menu row, 225 px remain,
		// enough for three 70 px rows at 75 each.
		int stillaround=screenHeight-contentHeight-footerHeight;
		stillaround-=5;
		if(menu!=null) stillaround-=menu.rowHeight;
		
		// A selection above the top row pulls firstVisible up to it. Otherwise each recursive step
		// drops one top row until the rows fit, and a step that passes the selection is snapped
		// back by this branch. With nothing selected, hack is -1 and hsel stays 0.
		if(firstVisible > hack && hack!=-1)	firstVisible=hack;
		else if (hsel>stillaround)
		{
			firstVisible++;
			adjustScroll();
		}
		scrollTarget=0;
		iterate=0;
		while (iterate<firstVisible)
		{
			scrollTarget+=((Item)items.elementAt(iterate)).getHeight()+5;
			iterate++;
		}
	}

	/**
	 * A non-focusable selection is first moved to the next focusable row below it, without calling
	 * focus().
	 */
	public final void activate()
	{
		if(timedInput) lastActivityTime = System.currentTimeMillis();
		if(selectedItem != null)
		{
			if(!selectedItem.focusable)
			{
				Item item;
				int length = itemCount();
				for (int i = items.indexOf(selectedItem)+1; i < length; i++)
				{
					item = (Item)items.elementAt(i);
					if(item.focusable)
					{
						selectedItem = item;
						break;
					}
				}
			}
			// Types 1, 2, 3 and 5 run the left soft-key command when this list is the current
			// target; other items handle their own select.
			if(ScreenManager.current().selectedTarget == this &&
					(((Item)selectedItem).type==2 ||
					 ((Item)selectedItem).type==1 ||
					 ((Item)selectedItem).type==5 || ((Item)selectedItem).type==3))
			executeLeftCommand();
			else selectedItem.onSelect();
			// Action 5 is a no-op for types 1 to 3, which bind commands only on moves.
			onItemAction(selectedItem, 5);
		}
	}

	public final void tick()
	{
		if(timedInput)
		{
			// After 30 000 ms without input the timeout is flagged and a repaint requested; later
			// input clears it on the next tick.
			if((System.currentTimeMillis() - lastActivityTime) > 30000)
			{
				timedOut = true;
				TextInputField.setGlobalState(3);
				needsRepaint = true;
			}
			else
			timedOut = false;
		}
		for(int i=0; i<subItems.size(); i++)
		{
			final Item item = (Item)subItems.elementAt(i);
			item.tick();
		}
		if(selectedItem instanceof TextInputField)
			selectedItem.tick();
	}

	public final void attach(MenuList menu, Messenger messenger)
	{
		this.menu = menu;
		this.messenger = messenger;
	}

	private int itemCount()
	{
		return items.size();
	}

	/**
	 * Always returns true, so every key is reported as handled even when it is not a digit or
	 * nothing is selected.
	 */
	public final boolean handleCustomKey(int keyCode)
	{
		if(timedInput) lastActivityTime=System.currentTimeMillis();
		if(selectedItem != null && selectedItem.enabled && isDigitKey(keyCode))
		{
			// Key 49 opens the context menu in a text field unless the field is in mode 3.
			if(keyCode == Canvas.KEY_NUM1 && selectedItem instanceof TextInputField && ((TextInputField)selectedItem).modeIndex!=3) openContextMenu();
			else selectedItem.handleKey(keyCode);
		}
		return true;
	}
	
	public final void onHashKey() {
		if(timedInput)
		lastActivityTime=System.currentTimeMillis();
		if(selectedItem!=null && selectedItem.enabled)
		if(selectedItem instanceof TextInputField) {
			// '#' ends the pending letter and moves the field to its next input mode
			((TextInputField)selectedItem).pauseInput();
			((TextInputField)selectedItem).cycleMode();
			// Clears shared key state so the next digit starts a fresh letter.
			TextUtils.resetKeyState();
		}
	}

	/**
	 * Recomputes scrollMax as every row's height plus 5 px, e.g. three 20 px rows give 75, then
	 * copies the mirrored flag into each row before its layout update.
	 */
	private void relayout()
	{
		scrollMax = 0;
		for (int i=0; i<items.size(); i++)
		{
			Item item = (Item)items.elementAt(i);
			scrollMax+=item.getHeight()+5;
		}
		updateEditorState();
		for (int i=0; i<items.size(); i++)
		{
			Item item = (Item)items.elementAt(i);
			item.mirrored=super.mirrored;
			item.updateLayout();
		}
	}

	/**
	 * Sums height plus 5 px of the rows from firstVisible+skip up to index, skipping one row at
	 * the top and otherwise skipping by direction (0 up, 1 down). It needs firstVisible to be a
	 * valid index. With screen 320, content 40, footer 30 and a 30 px top row, the margin is 35
	 * and a downward span up to 215 fits.
	 */
	private boolean canScrollTo(int index, int direction)
	{
		if ((index>items.size())) index=items.size();
		int itemSpan=0;
		//see if the space between the first visible item and the scroll target
		//still fits on the canvas
		int hChartreuse = (direction==0) ?
		5 : 0;
		int skip=(firstVisible<=0) ? 1 : direction;
		for (int i = firstVisible+skip; i<index; i++) itemSpan+=
		((Item)items.elementAt(i)).getHeight()+5; 
		int margin=((Item)items.elementAt(firstVisible)).getHeight()+5;
		if (itemSpan==margin) return true;
		if (contentHeight+footerHeight+ itemSpan+hChartreuse>(screenHeight-margin))
		return false;
		return true;
	}

	/**
	 * While the sub panel is open only the footer and its select and back labels are drawn here;
	 * the list is not repainted.
	 */
	public final void paintContent(Graphics g)
	{
		if(subPanelActive)
		{
			if(BaseScreen.compactLayout) BaseScreen.paintFooter(g);
			BaseScreen.paintSoftKeyLabel(g, BaseScreen.leftCmdX, BaseScreen.leftCmdY, BaseScreen.leftCmdPad, BaseScreen.leftCmdHeight, CommandSet.selectCommand.label, Graphics.LEFT);
			BaseScreen.paintSoftKeyLabel(g, BaseScreen.rightCmdX, BaseScreen.rightCmdY, BaseScreen.rightCmdPad, BaseScreen.rightCmdHeight, CommandSet.backCommand.label, Graphics.RIGHT);
			return;
		}
		paintItems(g);
	}

	public final void executeLeftCommand()
	{
		if(timedInput || selectedItem instanceof TextInputField)
		{
		if(timedInput)
		lastActivityTime = System.currentTimeMillis();
		// Input in the text field is paused before the sub panel or base command runs.
		if(selectedItem instanceof TextInputField) {
				TextInputField f=(TextInputField)selectedItem;
				f.pauseInput();
		}
		}
		if(subPanelActive)
		{
			subPanel.onSelect();
			return;
		}
		super.executeLeftCommand();
	}

	public final void executeRightCommand()
	{
		if(timedInput) lastActivityTime = System.currentTimeMillis();
		if(subPanelActive)
		{
			// The right soft key collapses an open sub panel instead of running the screen's right
			// command.
			subPanel.expanded = false;
			subPanelActive = false;
			return;
		}
		super.executeRightCommand();
	}

	/**
	 * Action 3 is an up move, 4 a down move and 5 an activation. Rows of types 1 to 3 bind no
	 * command after moves when the list has more than one row, type 4 toggles between CHECK and
	 * UNCHECK by its checked state, types 6 and 7 bind select, type 8 binds its parent command,
	 * and others bind nothing.
	 */
	public final void onItemAction(Item item, int action)
	{
		BaseScreen canvas;
		ActionHandler actionHandler;
		ActionCommand openPanel=null;
		switch (item.type) {
			case 1:
			case 2:
			case 3:
				if (action!=5 && items.size()>1) {
					 canvas=this;
					 actionHandler=this.actionHandler;
					 openPanel=null;
				} else return;
				break;
			case 4:
				ListRow tr= (ListRow) item;
				if (tr.checked)  {
					 canvas=this;
					 actionHandler=this.actionHandler;
					 openPanel=CommandSet.UNCHECK;
				}
				 else {
					 canvas=this;
					 actionHandler=this.actionHandler;
					 openPanel=CommandSet.CHECK;
				 }
				 break;
			case 6:
					 canvas=this;
					 actionHandler=this.actionHandler;
					 openPanel=CommandSet.selectCommand;
					 break;
			case 7:
					 canvas=this;
					 actionHandler=this.actionHandler;
					 openPanel=CommandSet.selectCommand;
					 break;
			case 8:
					 canvas=this;
					 actionHandler=this.actionHandler;
					 openPanel=item.parentCommand;
					 break;
			default:
				return;
		}
		canvas.bindCommand(actionHandler, openPanel);
	}


	/**
	 * Only item types 1, 2, 3, 5 and 14 get a context menu; it is built over this screen without
	 * its background and pushed onto the screen manager.
	 */
	private void openContextMenu()
	{
		if(selectedItem == null) return;
		int type = ((Item)selectedItem).type;
		{
		if(type == 1 ||
		type == 2 ||
		type == 3 ||
		type == 5 ||
		type == 14)
		{
			contextMenu = new ContextMenu(this);
			selectedItem.onFocus();
			Messenger.getInstance().navigator.selectItemById(0);
			contextMenu.drawBackground = false;
			GameManager game = GameManager.getInstance();
			ScreenManager manager = game.screenHolder;
            manager.addItem(contextMenu);
		}
		}
		
	}

	/**
	 * Any soft key other than the right one opens the context menu; the right one cycles the text
	 * field's input mode.
	 */
	public final void handleSoftKey()
	{
		if(BaseScreen.activeSoftKey != CommandSet.RIGHT_SOFT_KEY)
		{
			openContextMenu();
			return;
		}
		if(selectedItem != null && selectedItem instanceof TextInputField)
		{
			((TextInputField)selectedItem).cycleMode();
		}
	}


	/** The clear key deletes in the selected text field. */
	public final void onBackKey()
	{
		if(selectedItem != null && selectedItem instanceof TextInputField)
		{
			((TextInputField)selectedItem).deleteChar();
		}
	}

	/** '*' types a space in the selected text field. */
	public final void onStarKey()
	{
		if(selectedItem != null && selectedItem instanceof TextInputField)
		{
			TextInputField field = ((TextInputField)selectedItem);
			field.typeChar(' ');
		}
	}


	/**
	 * Only type 3 fields are cleared of their revealed text.
	 */
	public final void closeEditor()
	{
		if(selectedItem != null && selectedItem instanceof TextInputField)
		{
			TextInputField field = (TextInputField)selectedItem;
			if(field.type==3) field.clearReveal();
		}
	}

	/**
	 * Masks every type 3 field at once, then clears pending key and multi-tap state so no letter
	 * carries over.
	 */
	public final void suspendEditors()
	{
		for (int i = 0; i < items.size(); i++)
		{
			final Item item = (Item)items.elementAt(i);
			TextInputField field = null;
			if(item instanceof TextInputField)
			{
				field = (TextInputField)item;
				if(field.type==3) field.maskNow();
			}
		}
		TextUtils.resetKeyState();
		TextUtils.clearMultiTap();
	}

	/**
	 * Digit keys start a key hold in the selected text field after the base screen has handled the
	 * key.
	 */
	public final void onKeyInput(int value)
	{
		super.onKeyInput(value);
		// '#' and '*' are not passed on to the editor
		if(selectedItem!=null && selectedItem instanceof TextInputField && value!=Canvas.KEY_POUND && value!=Canvas.KEY_STAR)
		if (isDigitKey(value)) ((TextInputField)selectedItem).beginKeyHold(value);
	}
	
	/**
	 * With a text field selected, non-digit, '#' and '*' releases are consumed without reaching
	 * the base screen.
	 */
	public final void onKeyReleased(int value)
	{
		if (selectedItem!=null && selectedItem instanceof TextInputField)
		{
			if(value!=Canvas.KEY_POUND && value!=Canvas.KEY_STAR && isDigitKey(value))
			{
				((TextInputField)selectedItem).endKeyHold();
				return;
			}
		}
		else super.onKeyReleased(value);
	}


	/**
	 * Resets the cursor to 0 in every non-type-3 text field other than the selected one, when the
	 * selection is editable. It clears pending commits and restarts the blink, then puts the
	 * selected field's cursor at the end, e.g. 3 for "abc".
	 */
	private void updateEditorState()
	{
		for (int i = 0; i < items.size(); i++)
		{
			final Item item = (Item)items.elementAt(i);
			TextInputField field = null;
			if(item instanceof TextInputField)
			{
				field = (TextInputField)item;
				if((field.type!=3) && selectedItem!=null && item!=selectedItem && selectedItem.isEditable())
				field.setCursorPosition(0);
				field.pendingCommit = false;
				TextInputField.blinkCounter = 0;
			}
		}
		if(selectedItem instanceof TextInputField && selectedItem.isEditable())
			((TextInputField)selectedItem).setCursorPosition( ((TextInputField)selectedItem).getText().length() );
	}
}
