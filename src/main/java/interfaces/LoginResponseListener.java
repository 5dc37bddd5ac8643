package interfaces;

/**
 * Result of a login.
 */
public interface LoginResponseListener {

    /**
     * Called before the result, so a caller can show progress until onLoginResult arrives.
     */
    void onStart();

    /**
     * status is "1" when the server answered, else "0"; code "1" logged in, "-2" blocked, "0"
     * refused. videoUpload / videoUploadAll are "1" when this user / every user may upload videos.
     */
    void onLoginResult(String status, String code, String message, String userId, String name, String email,
                       String videoUpload, String videoUploadAll);
}
