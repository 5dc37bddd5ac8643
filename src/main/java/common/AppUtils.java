package common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Status saver helpers and the folders saved statuses go to.
 */
public class AppUtils {

    /** Where the status viewer saves a status; ends with a separator. */
    public static final String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + File.separator + "StatusSaver" + File.separator;

    /** The save folder at the top of the external storage, which counts as saved as well. */
    public static final String otherSaveDir = Environment.getExternalStorageDirectory()
            + File.separator + "StatusSaver" + File.separator;

    /** Whether the statuses must be read through a granted folder (Android 11 and later). */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= 30;
    }

    /**
     * True when the package manager finds packageName, false when it reports the package as not
     * found.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Creates the save folder. */
    public static void prepare() {
        // When the folder already exists nothing changes. otherSaveDir is not created here.
        new File(saveDir).mkdirs();
    }
}
