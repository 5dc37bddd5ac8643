/*
 * Static helpers for screens: shortening counts for display, wiring a shared toolbar layout, and
 * handing text to the share sheet or the clipboard. Nothing is kept between calls.
 */
package app.video;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.CyraRel.R;

public class UiUtils {

    /**
     * Returns the input unchanged when it is not an int, including null, because the parse
     * exception is swallowed. Example: "1234567" gives 1.234567 millions, text "1.234567 m", whole
     * "1", first two fraction digits "23", then the last char 'm', so "1.23m"; "2500" gives
     * "2.5k"; "999" and "1000" stay plain because the check is strictly above 1.
     */
    public static String formatCount(final String count) {
        String result = count;
        try {
            int number = Integer.parseInt(count);
            float scaled = ((float) number) / 1000000f;
            if (Math.abs(scaled) > 1) {
                // Million
                String text = scaled + " m";
                String whole = text.split("\\.")[0];
                String fraction = text.split("\\.")[1].split(" ")[0];
                String decimal = fraction.length() >= 2 ? fraction.substring(0, 2) : fraction;
                result = whole + '.' + decimal + text.charAt(text.length() - 1);
            } else {
                scaled = ((float) number) / 1000f;
                // Exactly 1000000 fails both checks (1.0 millions, then 1000.0 thousands) and
                // falls through to the plain number.
                if (Math.abs(scaled) > 1 && Math.abs(scaled) < 1000) {
                    // Kilo
                    String text = scaled + " k";
                    String whole = text.split("\\.")[0];
                    String fraction = text.split("\\.")[1].split(" ")[0];
                    String decimal = fraction.length() >= 2 ? fraction.substring(0, 2) : fraction;
                    result = whole + '.' + decimal + text.charAt(text.length() - 1);
                } else {
                    // Plain number
                    String text = number + "";
                    String whole = text.split("\\.")[0];
                    result = whole;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The activity's layout must contain tool_back and tool_title, or findViewById returns null
     * and the calls that follow throw.
     */
    public static void setupToolbar(String title, Activity activity) {
        ImageView backButton = activity.findViewById(R.id.tool_back);
        backButton.setOnClickListener(v -> goBack(activity, v));

        TextView titleView = activity.findViewById(R.id.tool_title);
        titleView.setText(title);
    }

    private static void goBack(Activity activity, View v) {
        activity.finish();
    }

    public static void shareText(String text, Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    public static void copyToClipboard(String quote, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name becomes the clip's label, and the toast confirms the copy.
        ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), quote);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Copied..", Toast.LENGTH_SHORT).show();
    }

}
