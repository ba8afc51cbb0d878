// Stand-in for the data binding library's ObservableInt, which no registry here serves:
// an int value holder with the members the app calls.
package android.databinding;

public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
