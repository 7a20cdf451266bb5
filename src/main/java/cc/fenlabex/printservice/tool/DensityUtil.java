/*
 * Multiplies dp by the display density; at xhdpi, 10 dp gives 20 px.
 */
package cc.fenlabex.printservice.tool;

import android.content.Context;

public class DensityUtil {

    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
