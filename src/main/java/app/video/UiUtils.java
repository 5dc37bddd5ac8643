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
     * Shortens a count string, e.g. "2500" becomes "2.5k" and "1234567" becomes "1.23m". Input
     * that is not an integer is returned unchanged. Exactly 1000 or 1000000 is not shortened,
     * because the checks use a strict greater-than.
     */
    public static String formatCount(final String count) {
        String res = count;
        try {
            int i = Integer.parseInt(count);
            float c = ((float) i) / 1000000f;
            if (Math.abs(c) > 1) {
                // Million
                String s = c + " m";
                // The float's text is split at the point. Only the last character of the suffix is
                // kept, so the space is dropped. A float printed in exponent form would lose its
                // exponent here.
                String p1 = s.split("\\.")[0];
                String p2 = s.split("\\.")[1].split(" ")[0];
                // Keeps at most two decimal digits, truncating rather than rounding.
                String decimal = p2.length() >= 2 ? p2.substring(0, 2) : p2;
                res = p1 + '.' + decimal + s.charAt(s.length() - 1);
            } else {
                c = ((float) i) / 1000f;
                if (Math.abs(c) > 1 && Math.abs(c) < 1000) {
                    // Kilo
                    String s = c + " k";
                    String p1 = s.split("\\.")[0];
                    String p2 = s.split("\\.")[1].split(" ")[0];
                    String decimal = p2.length() >= 2 ? p2.substring(0, 2) : p2;
                    res = p1 + '.' + decimal + s.charAt(s.length() - 1);
                } else {
                    // Plain number
                    String s = i + "";
                    String p1 = s.split("\\.")[0];
                    res = p1;
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    public static void setupToolbar(String title, Activity activity) {
        ImageView toolback = activity.findViewById(com.CyraRel.R.id.tool_back);
        toolback.setOnClickListener(v -> goBack(activity, v));

        TextView titleView = activity.findViewById(com.CyraRel.R.id.tool_title);
        titleView.setText(title);
    }

    private static void goBack(Activity context, View v) {
        context.finish();
    }

    /**
     * Sends the text through a chooser, but the target is restricted to the WhatsApp package.
     */
    public static void shareText(String text, Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * The clip label is the app name, and the toast confirms the copy.
     */
    public static void copyToClipboard(String quote, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), quote);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Copied..", Toast.LENGTH_SHORT).show();
    }

}
