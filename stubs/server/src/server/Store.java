package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the data and the methods of the app's server, which can't be had: categories,
 * image and text quotes, videos, users, likes, uploads and counters, seeded from seed.txt, and the
 * replies of every method of README.md, computed from that data and the request. Every public
 * entry point is synchronized: requests come from several threads.
 */
final class Store {
    static final int PAGE_SIZE = 10;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Comparator<Quote> NEWEST = Comparator.comparingInt((Quote q) -> q.id).reversed();
    private static final Comparator<Quote> MOST_LIKED = Comparator.comparingInt((Quote q) -> q.likes).reversed().thenComparing(NEWEST);
    private static final Comparator<Quote> MOST_VIEWED = Comparator.comparingInt((Quote q) -> q.views).reversed().thenComparing(NEWEST);

    static final class Category {
        int id;
        String kind, name, image;
    }

    static final class User {
        int id;
        String name, email, password, phone, image, type;
        boolean videoUpload, blocked;
        final Set<Integer> liked = new LinkedHashSet<>();
    }

    static final class Quote {
        int id, catId, likes, views, downloads, userId;
        String type, image = "", text = "", bgColor = "", textColor = "", font = "", tags = "";
        boolean featured, approved;
    }

    static final class Video {
        int id, likes, views, downloads;
        String catId, title, tags, layout, url, thumbnail;
    }

    /** A file served under /files/name. */
    static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final String filesUrl;
    private final TreeMap<Integer, Category> categories = new TreeMap<>();
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final TreeMap<Integer, Quote> quotes = new TreeMap<>();
    private final TreeMap<Integer, Video> videos = new TreeMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private boolean videoUploadAll;
    private int uploads;
    private int lastQuoteId;

    /** baseUrl: the server's own address, e.g. "http://127.0.0.1:8080". */
    Store(String seed, String baseUrl) {
        this.filesUrl = baseUrl + "/files/";
        for (String line : seed.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                load(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad seed line: " + line, e);
            }
        }
    }

    private void load(String[] f) {
        switch (f[0]) {
            case "setting":
                if (f[1].equals("video_upload_all")) videoUploadAll = f[2].equals("1");
                break;
            case "category": {
                Category c = new Category();
                c.id = Integer.parseInt(f[1]);
                c.kind = f[2];
                c.name = f[3];
                c.image = png("cat_" + c.id, f[4]);
                categories.put(c.id, c);
                break;
            }
            case "user": {
                User u = new User();
                u.id = Integer.parseInt(f[1]);
                u.name = f[2];
                u.email = f[3];
                u.password = f[4];
                u.phone = f[5];
                u.videoUpload = f[6].equals("1");
                u.blocked = f[7].equals("1");
                u.image = png("user_" + u.id, f[8]);
                u.type = "normal";
                users.put(u.id, u);
                break;
            }
            case "image": {
                Quote q = new Quote();
                q.type = "image";
                q.id = Integer.parseInt(f[1]);
                q.catId = Integer.parseInt(f[2]);
                q.image = png("quote_" + q.id, f[3]);
                q.tags = f[4];
                counts(q, f, 5);
                quotes.put(q.id, q);
                break;
            }
            case "text": {
                Quote q = new Quote();
                q.type = "text";
                q.id = Integer.parseInt(f[1]);
                q.catId = Integer.parseInt(f[2]);
                q.text = f[3];
                q.bgColor = f[4];
                q.textColor = f[5];
                q.font = f[6];
                q.tags = f[7];
                counts(q, f, 8);
                quotes.put(q.id, q);
                break;
            }
            case "video": {
                Video v = new Video();
                v.id = Integer.parseInt(f[1]);
                v.catId = f[2];
                v.title = f[3];
                v.tags = f[4];
                v.layout = f[5];
                v.thumbnail = png("thumb_" + v.id, f[6]);
                v.url = "video_" + v.id + ".mp4";
                files.put(v.url, new StoredFile("video/mp4", Placeholders.video(v.title)));
                v.likes = Integer.parseInt(f[7]);
                v.views = Integer.parseInt(f[8]);
                v.downloads = Integer.parseInt(f[9]);
                videos.put(v.id, v);
                break;
            }
            case "like":
                users.get(Integer.parseInt(f[1])).liked.add(Integer.parseInt(f[2]));
                break;
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private void counts(Quote q, String[] f, int i) {
        q.likes = Integer.parseInt(f[i]);
        q.views = Integer.parseInt(f[i + 1]);
        q.downloads = Integer.parseInt(f[i + 2]);
        q.featured = f[i + 3].equals("1");
        lastQuoteId = Math.max(lastQuoteId, q.id);
        q.approved = f[i + 4].equals("1");
        q.userId = Integer.parseInt(f[i + 5]);
    }

    private String png(String base, String colour) {
        String name = base + ".png";
        files.put(name, new StoredFile("image/png", Placeholders.png(colour)));
        return name;
    }

    synchronized StoredFile file(String name) {
        return files.get(name);
    }

    // ---------------------------------------------------------------- quote protocol

    synchronized Map<String, Object> quoteApi(Form form) {
        String userId = form.get("user_id").trim();
        User user = null;
        if (!userId.isEmpty()) {
            user = users.get(toInt(userId));
            if (user == null) return reply("-1", "Unauthorized access");
            if (user.blocked) return reply("-2", "Your account has been blocked");
        }
        int page = toInt(form.get("page"));
        switch (form.get("method").trim()) {
            case "get_home":
                return home(user);
            case "get_cat_list": {
                Map<String, Object> r = reply("1", "");
                r.put("image_categories", categoryList(c -> c.kind.equals("image"), false));
                r.put("video_categories", categoryList(c -> c.kind.equals("video"), false));
                return r;
            }
            case "get_category_users": {
                Map<String, Object> r = reply("1", "");
                r.put("categories", categoryList(c -> true, true));
                return r;
            }
            case "image_quotes_latest":
                return paged(listed("image", q -> q.approved, NEWEST), page, user);
            case "text_quotes_latest":
                return paged(listed("text", q -> q.approved, NEWEST), page, user);
            case "image_quotes_top_likes":
                return paged(listed("image", q -> q.approved, MOST_LIKED), page, user);
            case "text_quotes_top_likes":
                return paged(listed("text", q -> q.approved, MOST_LIKED), page, user);
            case "image_quotes_popular":
                return paged(listed("image", q -> q.approved, MOST_VIEWED), page, user);
            case "text_quotes_popular":
                return paged(listed("text", q -> q.approved, MOST_VIEWED), page, user);
            case "get_image_quotes":
            case "get_text_quotes": {
                String type = form.get("method").contains("image") ? "image" : "text";
                int id = user == null ? -1 : user.id;
                return paged(listed(type, q -> q.userId == id, NEWEST), page, user);
            }
            case "get_image_quotes_cat_id":
            case "get_text_quotes_cat_id": {
                String type = form.get("method").contains("image") ? "image" : "text";
                int catId = toInt(form.get("cat_id"));
                return paged(listed(type, q -> q.approved && q.catId == catId, NEWEST), page, user);
            }
            case "get_favourite_list": {
                Set<Integer> liked = user == null ? Set.of() : user.liked;
                return paged(listed(form.get("type").trim(), q -> liked.contains(q.id), NEWEST), page, user);
            }
            case "search_quotes": {
                String text = form.get("search").trim().toLowerCase(Locale.ROOT);
                return paged(listed(form.get("type").trim(), q -> q.approved && matches(q, text), NEWEST), page, user);
            }
            case "get_image_like":
                return like(form, user);
            case "upload_image_quote":
                return uploadImageQuote(form, user);
            case "upload_text_quote":
                return uploadTextQuote(form, user);
            case "delete_quote":
                return deleteQuote(form, user);
            case "user_register":
                return register(form);
            case "user_login":
                return login(form);
            default:
                return reply("0", "Unknown method");
        }
    }

    private Map<String, Object> home(User user) {
        List<Quote> images = listed("image", q -> q.approved, NEWEST);
        Map<String, Object> r = reply("1", "");
        r.put("featured", objects(first(listed("image", q -> q.approved && q.featured, NEWEST)), user));
        r.put("latest", objects(first(images), user));
        r.put("popular", objects(first(listed("image", q -> q.approved, MOST_VIEWED)), user));
        r.put("top_liked", objects(first(listed("image", q -> q.approved, MOST_LIKED)), user));
        List<Quote> ofDay = new ArrayList<>();
        if (!images.isEmpty()) {
            List<Quote> byId = new ArrayList<>(images);
            byId.sort(NEWEST.reversed());
            ofDay.add(byId.get(LocalDate.now().getDayOfYear() % byId.size()));
        }
        r.put("quote_of_day", objects(ofDay, user));
        r.put("text", objects(first(listed("text", q -> q.approved, NEWEST)), user));
        return r;
    }

    private Map<String, Object> like(Form form, User user) {
        if (user == null) return reply("0", "Please log in first");
        Quote q = quotes.get(toInt(form.get("quote_id")));
        if (q == null) return reply("0", "Quote not found");
        boolean like = form.get("like").trim().equals("1");
        if (like && user.liked.add(q.id)) q.likes++;
        if (!like && user.liked.remove(q.id)) q.likes--;
        Map<String, Object> r = reply("1", like ? "Liked" : "Unliked");
        r.put("like", user.liked.contains(q.id) ? "1" : "0");
        r.put("likes", String.valueOf(q.likes));
        return r;
    }

    private Map<String, Object> uploadImageQuote(Form form, User user) {
        if (user == null) return reply("0", "Please log in first");
        Form.Upload image = form.file("image");
        if (image == null) return reply("0", "Please choose an image");
        Category category = categories.get(toInt(form.get("cat_id")));
        if (category == null) return reply("0", "Please choose a category");
        Quote q = newQuote("image", category, user, form);
        q.image = storeUpload(image);
        return reply("1", "Uploaded, waiting for approval");
    }

    private Map<String, Object> uploadTextQuote(Form form, User user) {
        if (user == null) return reply("0", "Please log in first");
        String text = form.get("quote_text").trim();
        if (text.isEmpty()) return reply("0", "Please write a quote");
        Category category = categories.get(toInt(form.get("cat_id")));
        if (category == null) return reply("0", "Please choose a category");
        Quote q = newQuote("text", category, user, form);
        q.text = text;
        q.bgColor = form.get("bg_color").trim();
        q.textColor = form.get("text_color").trim();
        q.font = form.get("font").trim();
        return reply("1", "Uploaded, waiting for approval");
    }

    private Quote newQuote(String type, Category category, User user, Form form) {
        Quote q = new Quote();
        q.id = ++lastQuoteId;
        q.type = type;
        q.catId = category.id;
        q.tags = form.get("tags").trim();
        q.userId = user.id;
        quotes.put(q.id, q);
        return q;
    }

    private Map<String, Object> deleteQuote(Form form, User user) {
        if (user == null) return reply("0", "Please log in first");
        Quote q = quotes.get(toInt(form.get("quote_id")));
        if (q == null) return reply("0", "Quote not found");
        if (q.userId != user.id) return reply("0", "You can delete only your own quotes");
        quotes.remove(q.id);
        for (User u : users.values()) u.liked.remove(q.id);
        if (q.image.startsWith("upload_")) files.remove(q.image);
        return reply("1", "Deleted");
    }

    private Map<String, Object> register(Form form) {
        String email = form.get("email").trim();
        if (!EMAIL.matcher(email).matches()) return reply("0", "Invalid email format");
        if (userByEmail(email) != null) return reply("0", "Email already registered");
        User u = new User();
        u.id = users.isEmpty() ? 1 : users.lastKey() + 1;
        u.name = form.get("name").trim();
        u.email = email;
        u.password = form.get("password");
        u.phone = form.get("phone").trim();
        u.type = form.get("type").trim();
        Form.Upload image = form.file("image");
        u.image = image != null ? storeUpload(image) : png("user_" + u.id, "#9E9E9E");
        users.put(u.id, u);
        Map<String, Object> r = reply("1", "Registered");
        r.put("user_id", String.valueOf(u.id));
        return r;
    }

    private Map<String, Object> login(Form form) {
        User u = userByEmail(form.get("email").trim());
        if (u == null || !u.password.equals(form.get("password"))) return reply("0", "Invalid email or password");
        if (u.blocked) return reply("-2", "Your account has been blocked");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", String.valueOf(u.id));
        user.put("name", u.name);
        user.put("email", u.email);
        user.put("phone", u.phone);
        user.put("image", filesUrl + u.image);
        user.put("video_upload", u.videoUpload ? "1" : "0");
        user.put("video_upload_all", videoUploadAll ? "1" : "0");
        Map<String, Object> r = reply("1", "Welcome " + u.name);
        r.put("user", user);
        return r;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private boolean matches(Quote q, String text) {
        Category c = categories.get(q.catId);
        return q.text.toLowerCase(Locale.ROOT).contains(text)
                || q.tags.toLowerCase(Locale.ROOT).contains(text)
                || (c != null && c.name.toLowerCase(Locale.ROOT).contains(text));
    }

    /** The quotes of that type ("" = both) that pass the filter, in that order. */
    private List<Quote> listed(String type, Predicate<Quote> filter, Comparator<Quote> order) {
        return quotes.values().stream()
                .filter(q -> type.isEmpty() || q.type.equals(type))
                .filter(filter)
                .sorted(order)
                .collect(Collectors.toList());
    }

    private static List<Quote> first(List<Quote> list) {
        return list.subList(0, Math.min(PAGE_SIZE, list.size()));
    }

    /** page 1-based; 0 = the whole list. */
    private Map<String, Object> paged(List<Quote> list, int page, User user) {
        List<Quote> shown = list;
        if (page > 0) {
            int from = Math.min((page - 1) * PAGE_SIZE, list.size());
            shown = list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
        }
        Map<String, Object> r = reply("1", "");
        r.put("quotes", objects(shown, user));
        r.put("total", list.size());
        return r;
    }

    private List<Object> objects(List<Quote> list, User user) {
        List<Object> out = new ArrayList<>();
        for (Quote q : list) {
            Category c = categories.get(q.catId);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", String.valueOf(q.id));
            o.put("type", q.type);
            o.put("cat_id", String.valueOf(q.catId));
            o.put("cat_name", c == null ? "" : c.name);
            o.put("image", q.image.isEmpty() ? "" : filesUrl + q.image);
            o.put("quote", q.text);
            o.put("bg_color", q.bgColor);
            o.put("text_color", q.textColor);
            o.put("font", q.font);
            o.put("tags", q.tags);
            o.put("likes", String.valueOf(q.likes));
            o.put("views", String.valueOf(q.views));
            o.put("downloads", String.valueOf(q.downloads));
            o.put("liked", user != null && user.liked.contains(q.id) ? "1" : "0");
            o.put("approved", q.approved ? "1" : "0");
            o.put("user_id", q.userId == 0 ? "" : String.valueOf(q.userId));
            out.add(o);
        }
        return out;
    }

    private List<Object> categoryList(Predicate<Category> filter, boolean byName) {
        List<Category> list = categories.values().stream().filter(filter).collect(Collectors.toList());
        if (byName) list.sort(Comparator.comparing(c -> c.name.toLowerCase(Locale.ROOT)));
        List<Object> out = new ArrayList<>();
        for (Category c : list) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("cid", String.valueOf(c.id));
            o.put("category_name", c.name);
            o.put("category_image", filesUrl + c.image);
            o.put("type", c.kind);
            out.add(o);
        }
        return out;
    }

    private static Map<String, Object> reply(String code, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "1");
        r.put("code", code);
        r.put("message", message);
        return r;
    }

    // ---------------------------------------------------------------- video protocol

    /** from: the "from" of the query string. */
    synchronized Map<String, Object> videoApi(Form form, int from) {
        String extra = form.get("extra").trim();
        String search = extra.toLowerCase(Locale.ROOT);
        List<Video> list = new ArrayList<>();
        switch (form.get("method_name").trim()) {
            case "video_home":
                list.addAll(videos.values());
                break;
            case "video_by_category":
            case "video_related":
                for (Video v : videos.values()) if (v.catId.equals(extra)) list.add(v);
                break;
            case "video_search":
                for (Video v : videos.values()) {
                    if (v.title.toLowerCase(Locale.ROOT).contains(search) || v.tags.toLowerCase(Locale.ROOT).contains(search)) list.add(v);
                }
                break;
            case "views_counter":
            case "download_counter": {
                Video v = videos.get(toInt(extra));
                if (v != null) {
                    if (form.get("method_name").trim().equals("views_counter")) v.views++;
                    else v.downloads++;
                }
                return videoReply(v == null ? List.of() : List.of(v));
            }
            default:
                break;
        }
        list.sort(Comparator.comparingInt((Video v) -> v.id).reversed());
        Set<String> shown = new HashSet<>();
        for (String id : form.get("ids").split(",")) shown.add(id.trim());
        List<Video> page = list.stream()
                .skip(Math.max(from, 0))
                .filter(v -> !shown.contains(String.valueOf(v.id)))
                .limit(PAGE_SIZE)
                .collect(Collectors.toList());
        return videoReply(page);
    }

    synchronized Map<String, Object> uploadVideo(Form form) {
        Map<String, Object> r = new LinkedHashMap<>();
        Form.Upload video = form.file("video");
        Form.Upload cover = form.file("cover");
        String title = form.get("title").trim();
        String uid = form.get("uid").trim();
        String problem = video == null ? "Video file missing"
                : cover == null ? "Cover missing"
                : title.isEmpty() ? "Title missing"
                : uid.isEmpty() || !users.containsKey(toInt(uid)) ? "Unknown user" : null;
        if (problem != null) {
            r.put("status", "failed");
            r.put("message", problem);
            return r;
        }
        Video v = new Video();
        v.id = videos.isEmpty() ? 1 : videos.lastKey() + 1;
        v.catId = form.get("cat_id").trim();
        v.title = title;
        v.tags = form.get("tag").trim();
        v.layout = "portrait";
        v.url = storeUpload(video);
        v.thumbnail = storeUpload(cover);
        videos.put(v.id, v);
        r.put("status", "success");
        r.putAll(videoReply(List.of(v)));
        return r;
    }

    private Map<String, Object> videoReply(List<Video> list) {
        List<Object> res = new ArrayList<>();
        for (Video v : list) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", String.valueOf(v.id));
            o.put("cat_id", v.catId);
            o.put("video_title", v.title);
            o.put("video_url", filesUrl + v.url);
            o.put("video_tags", v.tags);
            o.put("video_layout", v.layout);
            o.put("video_thumbnail", filesUrl + v.thumbnail);
            o.put("total_likes", String.valueOf(v.likes));
            o.put("totel_viewer", String.valueOf(v.views));
            o.put("total_download", String.valueOf(v.downloads));
            res.add(o);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("res", res);
        return r;
    }

    // ---------------------------------------------------------------- helpers

    /** Keeps an uploaded file in memory and returns the name it is served under. */
    private String storeUpload(Form.Upload upload) {
        String ext = "";
        int dot = upload.fileName.lastIndexOf('.');
        if (dot >= 0) ext = upload.fileName.substring(dot).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
        String name = "upload_" + (++uploads) + ext;
        files.put(name, new StoredFile(contentType(ext, upload.contentType), upload.data));
        return name;
    }

    private static String contentType(String ext, String sent) {
        switch (ext) {
            case ".png": return "image/png";
            case ".jpg":
            case ".jpeg": return "image/jpeg";
            case ".gif": return "image/gif";
            case ".webp": return "image/webp";
            case ".mp4": return "video/mp4";
            default:
                return sent == null || sent.isEmpty() ? "application/octet-stream" : sent;
        }
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
