package common;

/**
 * One WhatsApp status: its kind ("image" or "video"), file name and path (a file path, or a
 * document Uri string under scoped storage).
 */
public class StatusItem {

    private final String type;
    private final String name;
    private final String path;

    /**
     * All three fields are final, so an item never changes after it is built.
     */
    public StatusItem(String type, String name, String path) {
        this.type = type;
        this.name = name;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
