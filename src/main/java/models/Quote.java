package models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One image or text quote as the server sends it. Counts stay decimal integer strings, as the
 * lists and the like handlers parse them themselves.
 */
public class Quote implements Serializable {

    /**
     * Kept at 1L; changing it makes earlier serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String catId;
    private String catName;
    private String imageUrl;
    private String text;
    private String backgroundColor;
    private String textColor;
    private String fontFile;
    private String tags;
    private String likeCount;
    private String views;
    private String downloads;
    private boolean liked;
    private boolean approved;
    private String userId;

    /**
     * Private, so a Quote comes only from fromJson.
     */
    private Quote() {
    }

    /**
     * Reads one quote object of the server's reply; a missing key throws.
     */
    public static Quote fromJson(JSONObject object) throws JSONException {
        // Every key must be present, even one that is empty for this type, such as "image" on a
        // text quote. A missing key throws, and ServerTask then calls onFailure.
        Quote quote = new Quote();
        quote.id = object.getString("id");
        quote.type = object.getString("type");
        quote.catId = object.getString("cat_id");
        quote.catName = object.getString("cat_name");
        quote.imageUrl = object.getString("image");
        quote.text = object.getString("quote");
        quote.backgroundColor = object.getString("bg_color");
        quote.textColor = object.getString("text_color");
        quote.fontFile = object.getString("font");
        quote.tags = object.getString("tags");
        quote.likeCount = object.getString("likes");
        quote.views = object.getString("views");
        quote.downloads = object.getString("downloads");
        // Only the exact string "1" means true. "0", "true" or "yes" all give false, and so does
        // "approved" below.
        quote.liked = object.getString("liked").equals("1");
        quote.approved = object.getString("approved").equals("1");
        quote.userId = object.getString("user_id");
        return quote;
    }

    /**
     * Reads an array of quote objects; an absent array (null) gives an empty list.
     */
    public static ArrayList<Quote> listFromJson(JSONArray array) throws JSONException {
        ArrayList<Quote> quotes = new ArrayList<>();
        if (array != null) {
            // One malformed element throws and loses the whole list, not just that element.
            for (int i = 0; i < array.length(); i++) {
                quotes.add(fromJson(array.getJSONObject(i)));
            }
        }
        return quotes;
    }

    public String getId() {
        return id;
    }

    /** "image" or "text". */
    public String getType() {
        return type;
    }

    public String getCatId() {
        return catId;
    }

    public String getCatName() {
        return catName;
    }

    /** Absolute URL of the image; empty for a text quote. */
    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    /** "#RRGGBB". */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /** "#RRGGBB", or empty for the layout's own colour. */
    public String getTextColor() {
        return textColor;
    }

    /** A file name under assets/fonts/quotes, or empty for the default font. */
    public String getFontFile() {
        return fontFile;
    }

    public String getTags() {
        return tags;
    }

    public String getLikeCount() {
        return likeCount;
    }

    /**
     * The like count and the liked flag are the only fields that change after parsing. They change
     * only locally; nothing here sends them to the server.
     */
    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getViews() {
        return views;
    }

    public String getDownloads() {
        return downloads;
    }

    /** Whether the signed-in user likes this quote. */
    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isApproved() {
        return approved;
    }

    /** The uploader's id; empty for the app's own quotes. */
    public String getUserId() {
        return userId;
    }
}
