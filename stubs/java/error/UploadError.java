// Stand-in for the error type of the upload library VideoUploadFragment calls, which no registry
// here serves: what went wrong (a failed connection, or a reply that is not 2xx).
package error;

public class UploadError extends Exception {
    public UploadError(String message, Throwable cause) {
        super(message, cause);
    }
}
