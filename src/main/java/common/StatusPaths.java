package common;

import android.os.Environment;

import java.io.File;

/**
 * Where WhatsApp and WhatsApp Business keep the statuses (without scoped storage).
 */
public class StatusPaths {

    public static final String waFolder = "WhatsApp";
    public static final String waBusinessFolder = "WhatsApp Business";

    /**
     * Joined with statusFolder this gives the external storage root followed by
     * "WhatsApp/Media/.Statuses".
     */
    public static final String waBasePath = Environment.getExternalStorageDirectory() + File.separator + waFolder + File.separator;
    public static final String waBusinessBasePath = Environment.getExternalStorageDirectory() + File.separator + waBusinessFolder + File.separator;

    /** The status folder below a base path. */
    public static final String statusFolder = "Media" + File.separator + ".Statuses";
}
