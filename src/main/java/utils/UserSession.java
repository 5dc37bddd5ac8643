/*
 * Keeps the login state in a private SharedPreferences file: setLogin writes the flag, id, name,
 * email and both upload flags in one batch, the getters read them back with defaults, and logout
 * clears the file. After logout every getter returns its default again, as if no one had signed
 * in.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, kept in SharedPreferences.
 */
public class UserSession {

    private static final String PREFS_NAME = "user_session";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_VIDEO_UPLOAD = "video_upload";
    private static final String KEY_VIDEO_UPLOAD_ALL = "video_upload_all";

    private final SharedPreferences preferences;

    public UserSession(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores what the login answered. */
    public void setLogin(String userId, String name, String email, String videoUpload, String videoUploadAll) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees them.
        preferences.edit()
                .putBoolean(KEY_LOGGED_IN, true)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email)
                .putString(KEY_VIDEO_UPLOAD, videoUpload)
                .putString(KEY_VIDEO_UPLOAD_ALL, videoUploadAll)
                .apply();
    }

    public void logout() {
        // clear removes every key in this preferences file, including any not listed here.
        preferences.edit().clear().apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    /** The signed-in user's id, "" when signed out. */
    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    /** "1" when this user may upload videos. */
    public String getVideoUploadFlag() {
        // Defaults to "0" when nothing is stored, so a signed-out user reads as not allowed.
        return preferences.getString(KEY_VIDEO_UPLOAD, "0");
    }

    /** "1" when every user may upload videos. */
    public String getVideoUploadAllFlag() {
        return preferences.getString(KEY_VIDEO_UPLOAD_ALL, "0");
    }
}
