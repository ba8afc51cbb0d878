// Stand-in for the data binding library's ObservableInt, which no registry here serves:
// an int value holder with the member the app calls and a constructor that sets the value.
package android.databinding;

/**
 * Unlike the library class, this has no set() and no change callbacks.
 */
public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
