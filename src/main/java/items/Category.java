package items;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A quote or video category as the server sends it.
 */
public class Category implements Serializable {

    /**
     * Kept at 1L; changing it makes earlier serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String image;
    private String type;

    /**
     * Private, so a Category comes only from fromJson.
     */
    private Category() {
    }

    /**
     * Reads one category object of the server's reply; a missing key throws.
     */
    public static Category fromJson(JSONObject object) throws JSONException {
        Category category = new Category();
        category.id = object.getString("cid");
        category.name = object.getString("category_name");
        category.image = object.getString("category_image");
        category.type = object.getString("type");
        return category;
    }

    /**
     * Reads an array of category objects; an absent array (null) gives an empty list.
     */
    public static ArrayList<Category> listFromJson(JSONArray array) throws JSONException {
        ArrayList<Category> categories = new ArrayList<>();
        if (array != null) {
            // One malformed element throws and loses the whole list, not just that element.
            for (int i = 0; i < array.length(); i++) {
                categories.add(fromJson(array.getJSONObject(i)));
            }
        }
        return categories;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Absolute URL of the category's image. */
    public String getImage() {
        return image;
    }

    /** "image" or "video". */
    public String getType() {
        return type;
    }
}
