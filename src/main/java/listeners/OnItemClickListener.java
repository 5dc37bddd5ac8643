/*
 * Callback for a tap on an item, identified by its position alone.
 */
package listeners;

public interface OnItemClickListener {

    void onItemClick(int position);
}
