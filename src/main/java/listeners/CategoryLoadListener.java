package listeners;

import java.util.ArrayList;

import items.Category;

/**
 * Result of the category list request: the image and the video categories.
 */
public interface CategoryLoadListener {

    void onStart();

    /**
     * Without an answer, status is "0", the strings are empty and both lists are empty, never
     * null.
     */
    void onLoaded(String status, String code, String message, ArrayList<Category> imageCategories,
                  ArrayList<Category> videoCategories);
}
