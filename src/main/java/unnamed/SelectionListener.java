/*
 * Callback receiving the selected Item together with its index.
 */
package unnamed;

public interface SelectionListener{
    void onItemSelected(Item selectedItem, int itemIndex);
}
