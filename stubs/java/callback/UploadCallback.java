// Stand-in for the string-reply listener of the upload library VideoUploadFragment calls, which no
// registry here serves. Both calls come on the main thread.
package callback;

import error.UploadError;

public interface UploadCallback {
    void onResponse(String response);

    void onError(UploadError error);
}
