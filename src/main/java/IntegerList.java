/*
 * Keeps an ordered, growable list of ints, storing each one as an Integer in a Vector.
 */
import java.util.Vector;

public final class IntegerList {
    private Vector items = new Vector<>();

    public final void clear() {
        items.removeAllElements();
    }

    public final int size() {
        return items.size();
    }

    public final void add(int value) {
        items.addElement(new Integer(value));
    }

    /**
     * Unboxes the element; an index out of range throws.
     */
    public final int get(int index) {
        return (Integer) items.elementAt(index);
    }

    public final void removeAt(int index) {
        items.removeElementAt(index);
    }
}
