package interfaces;

/**
 * Result of a sign-up.
 */
public interface RegisterResponseListener {

    /**
     * Called before the request's result arrives.
     */
    void onStart();

    /**
     * status is "1" when the server answered, else "0"; code "1" signed up, "0" refused (see
     * message).
     */
    void onRegisterResult(String status, String code, String message, String userId);
}
