/*
 * Tracks which row in a list of rows is checked, so that at most one row holds focus. As a
 * selection listener it first forwards each event to an optional listener and then updates the
 * focused row.
 */
package unnamed;

import java.util.Vector;

public final class FocusTracker
  implements SelectionListener
{
  private Vector items;
  private ListRow focused;
  private SelectionListener listener;
  
  /** Watches the rows of items; listener, if any, hears every selection first. */
  public FocusTracker(Vector items, SelectionListener listener)
  {
    this.items = items;
    this.listener = listener;
  }
  
  public final int getFocusedIndex()
  {
    if (this.focused == null) {
      return -1;
    }
    return this.items.indexOf(this.focused);
  }
  
  public final void onItemSelected(Item item, int eventId)
  {
    if (this.listener != null) {
      this.listener.onItemSelected(item, eventId);
    }
    // Only event 5 changes focus. If the focused row reports itself unchecked, it is released; if
    // another row reports itself checked, it takes focus and the old row is unchecked.
    if (eventId == 5) {
      if (item == this.focused)
      {
        if (this.focused.checked) {
          return;
        }
        this.focused = null;
      }
      else
      {
        ListRow row = (ListRow)item;
        if (!row.checked) {
          return;
        }
        if (this.focused != null) {
          this.focused.checked = false;
        }
        this.focused = ((ListRow)item);
      }
    }
  }
}
