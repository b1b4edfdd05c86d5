import java.util.Vector;

public final class TextBuffer {
  private Vector items = new Vector();

  /**
   * Remove all lines.
   */
  public final void clear() {
    items.removeAllElements();
  }

  /**
   * Get number of lines in the buffer.
   *
   * @return Number of lines.
   */
  public final int size() {
    return items.size();
  }

  /**
   * Add an encoded line.
   *
   * @param line Encoded text line.
   */
  public final void add(byte line[]) {
    items.addElement(line);
  }

  /**
   * Get the encoded line at specified position.
   *
   * @param index Index of line to query.
   * @return Encoded text line.
   */
  public final byte[] get(int index) {
    return (byte[]) items.elementAt(index);
  }
}
