package models;

/**
 * The video category a screen is showing: its id (key) and its name (title).
 */
public class CategoryType {

    /** The category picked last in the category grid; read by the category's video screen. */
    public static CategoryType current;

    /**
     * Both fields are final, so showing another category means assigning a new instance to
     * current.
     */
    private final String key;
    private final String title;

    /**
     * The image argument is not kept: no screen shows a video category's image.
     */
    public CategoryType(String key, String title, String image) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
