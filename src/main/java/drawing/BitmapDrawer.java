/*
 * A contract for drawing a bitmap onto a canvas within bounds set beforehand.
 */
package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface BitmapDrawer {
    void setBounds(Rect bounds);
    void drawBitmap(Canvas canvas, Paint paint, Bitmap bitmap);
}
