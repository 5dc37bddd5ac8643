package server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the form handling of the app's server, which can't be had: the fields and files of
 * a posted form, read from a multipart/form-data body (the quote protocol, upload_video) or a
 * url-encoded one (the video protocol), and the fields of a query string.
 */
final class Form {
    /** One uploaded file. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] data;

        Upload(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final byte[] CRLFCRLF = {'\r', '\n', '\r', '\n'};

    final Map<String, String> fields = new HashMap<>();
    final Map<String, Upload> files = new HashMap<>();

    /** The value of a field, "" when it was not sent. */
    String get(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    /** The uploaded file of that name, null when none (or an empty one) was sent. */
    Upload file(String name) {
        Upload upload = files.get(name);
        return upload == null || upload.data.length == 0 ? null : upload;
    }

    static Form parse(String contentType, byte[] body) {
        Form form = new Form();
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(contentType);
            if (m.find()) form.parseMultipart(m.group(2) != null ? m.group(2) : m.group(1), body);
        } else {
            form.parseEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return form;
    }

    static Form query(String rawQuery) {
        Form form = new Form();
        if (rawQuery != null) form.parseEncoded(rawQuery);
        return form;
    }

    private void parseEncoded(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String boundary, byte[] body) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, CRLFCRLF, start);
            if (headerEnd >= 0 && headerEnd + 4 <= end) {
                addPart(new String(body, start, headerEnd - start, StandardCharsets.UTF_8),
                        Arrays.copyOfRange(body, headerEnd + 4, end));
            }
            pos = next;
        }
    }

    private void addPart(String headers, byte[] data) {
        String disposition = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String header = line.substring(0, colon).trim();
            if (header.equalsIgnoreCase("Content-Disposition")) disposition = line.substring(colon + 1);
            else if (header.equalsIgnoreCase("Content-Type")) type = line.substring(colon + 1).trim();
        }
        if (disposition == null) return;
        Matcher name = NAME.matcher(disposition);
        if (!name.find()) return;
        Matcher fileName = FILE_NAME.matcher(disposition);
        if (fileName.find()) {
            files.put(name.group(1), new Upload(fileName.group(1), type, data));
        } else {
            fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
