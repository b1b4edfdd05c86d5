import java.util.Vector;

/**
 * A list of int arrays. get returns the same array object that add stored, so a change to it shows
 * in the list.
 */
public final class IntArrayList {
  private Vector items = new Vector();

  /**
   * Construct an empty list.
   */
  public IntArrayList() {
  }

  /**
   * Remove all entries.
   */
  public final void clear() {
    items.removeAllElements();
  }

  /**
   * Get number of items in the list.
   *
   * @return Number of items in the list.
   */
  public final int size() {
    return items.size();
  }

  /**
   * Add integer point. Integer array format expected!
   *
   * @param p Integer point to be stored.
   */
  public final void add(int p[]) {
    items.addElement(p);
  }

  /**
   * Get data at specified position.
   *
   * @param index Index of item to query.
   * @return Internal item data at the specified position.
   */
  public final int[] get(int index) {
    // Only int arrays are added, so this cast holds.
    return (int[]) items.elementAt(index);
  }

  /**
   * Remove item.
   *
   * @param index Index of item to remove.
   */
  public final void removeAt(int index) {
    items.removeElementAt(index);
  }
}
