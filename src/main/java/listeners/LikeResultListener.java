package listeners;

/**
 * Result of a like or an upload.
 */
public interface LikeResultListener {

    /**
     * Called on the main thread before the request goes out.
     */
    void onStart();

    /**
     * For a like: the server's code (or "0" without an answer) and the like state after it. For an
     * upload: "1" when the server answered (else "0") and the server's code.
     */
    void onLikeResult(String status, String result, String message);
}
