// Stand-in for the upload part of the networking library VideoUploadFragment calls, which no
// registry here serves: a small working replacement over OkHttp 3. upload(url)...build() makes a
// multipart/form-data POST of the parameters and files; send() runs it and hands the progress
// (bytes written so far, total bytes), the reply body, or the error to the main thread.
// cancel(tag) cancels the queued and running uploads with that tag.
package network;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Objects;

import callback.UploadCallback;
import common.RequestPriority;
import error.UploadError;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class UploadHelper {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private UploadHelper() {
    }

    public static Builder upload(String url) {
        return new Builder(url);
    }

    public static void cancel(Object tag) {
        for (Call call : CLIENT.dispatcher().queuedCalls()) {
            if (Objects.equals(tag, call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : CLIENT.dispatcher().runningCalls()) {
            if (Objects.equals(tag, call.request().tag())) {
                call.cancel();
            }
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesUploaded, long totalBytes);
    }

    public static final class Builder {
        private final String url;
        private final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private Object tag;

        private Builder(String url) {
            this.url = url;
        }

        public Builder addFile(String name, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
            form.addFormDataPart(name, file.getName(), RequestBody.create(mediaType, file));
            return this;
        }

        public Builder addParameter(String name, String value) {
            form.addFormDataPart(name, value);
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** OkHttp runs calls in the order they come, so the priority is not used. */
        public Builder setPriority(RequestPriority priority) {
            return this;
        }

        public UploadRequest build() {
            return new UploadRequest(url, form.build(), tag);
        }
    }

    public static final class UploadRequest {
        private final String url;
        private final MultipartBody body;
        private final Object tag;
        private ProgressListener progressListener;

        private UploadRequest(String url, MultipartBody body, Object tag) {
            this.url = url;
            this.body = body;
            this.tag = tag;
        }

        public UploadRequest setProgressListener(ProgressListener listener) {
            this.progressListener = listener;
            return this;
        }

        public void send(UploadCallback callback) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            RequestBody requestBody = progressListener == null
                    ? body : new CountingRequestBody(body, progressListener, mainThread);
            Request request = new Request.Builder().url(url).post(requestBody).tag(tag).build();
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    UploadError error = new UploadError(e.toString(), e);
                    mainThread.post(() -> callback.onError(error));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody responseBody = response.body()) {
                        String reply = responseBody.string();
                        if (response.isSuccessful()) {
                            mainThread.post(() -> callback.onResponse(reply));
                        } else {
                            UploadError error = new UploadError("HTTP " + response.code() + ": " + reply, null);
                            mainThread.post(() -> callback.onError(error));
                        }
                    } catch (IOException e) {
                        UploadError error = new UploadError(e.toString(), e);
                        mainThread.post(() -> callback.onError(error));
                    }
                }
            });
        }
    }

    /** Passes the form through and reports the bytes written so far after each write. */
    private static final class CountingRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final ProgressListener listener;
        private final Handler mainThread;

        CountingRequestBody(RequestBody delegate, ProgressListener listener, Handler mainThread) {
            this.delegate = delegate;
            this.listener = listener;
            this.mainThread = mainThread;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long totalBytes = contentLength();
            BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                private long bytesWritten;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    bytesWritten += byteCount;
                    long bytesUploaded = bytesWritten;
                    mainThread.post(() -> listener.onProgress(bytesUploaded, totalBytes));
                }
            });
            delegate.writeTo(countingSink);
            countingSink.flush();
        }
    }
}
