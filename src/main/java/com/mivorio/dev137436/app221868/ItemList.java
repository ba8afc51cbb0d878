package com.mivorio.dev137436.app221868;

import java.util.Arrays;

public final class ItemList implements ListMarker {

    public ItemList() {
        this(10);
    }

    /**
     * Capacity is only stored here; the items array stays null until filled elsewhere.
     */
    public ItemList(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param that The reference object with which to compare.
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise.
     */
    @Override
    public boolean equals(Object that) {
        boolean equals = false;

        if (that == this)
            equals = true;
        else if (that == null)
            equals = false;
        else if (!getClass().equals(that.getClass()))
            equals = false;
        else {
            ItemList thatItemList = (ItemList)that;

            // Equal lists need the same size and element-by-element equal arrays, including length
            // beyond size.
            if (CompareUtils.equal(this.size, thatItemList.size) &&
                    Arrays.equals(this.items, thatItemList.items))
                equals = true;
        }

        return equals;
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return A hash code for this object
     */
    @Override
    public int hashCode() {
        // The seed 851 is added to size before hashing the items, so equal lists hash alike.
        int result = 851;

        result = HashUtils.hash(result + size, items);

        return result;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code toString} method returns a string that
     * "textually represents" this object.  The result should
     * be a concise but informative representation that is easy for a
     * person to read.
     *
     * @return A string representation of this object
     */
    @Override
    public String toString() {
        String text = getClass().getName() + "{";
        int i = 0;

        // Only the first size entries are printed; e.g. size 2 gives "{0:a, 1:null}" after the
        // class name.
        for (i = 0; i < size; ++i) {
            if (i > 0)
                text = text + ", ";
            if (items[i] == null)
                text = text + i + ":null";
            else
                text = text + i + ":" + items[i].toString();
        }

        text = text + '}';

        return text;
    }

    private ListItem[] items;
    private int size;
    private int capacity;
}
