package listeners;

/**
 * A tap on an item: its position and a value naming the list or the action.
 */
@FunctionalInterface
public interface OnCategoryClickListener {

    /**
     * ApiClient uses this to continue a tap once the interstitial ad is done.
     */
    void onCategoryClick(int position, String value);
}
