/*
 * Holds three int constants, set to consecutive values in a static initializer block.
 */
package res;

public final class ResourceIds {
    public static final int firstResId;
    public static final int secondResId;
    public static final int thirdResId;

    static {
        firstResId = 2131099790;
        secondResId = 2131099791;
        thirdResId = 2131099792;
    }
}
