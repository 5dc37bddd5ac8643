package listeners;

import java.util.ArrayList;

import items.Category;

/**
 * Result of the request for every category (the upload screens' choices).
 */
public interface CategoriesListener {

    void onStart();

    /**
     * Called after onStart; categories feeds the upload screens' choices.
     */
    void onEnd(String status, String code, String message, ArrayList<Category> categories);
}
