/*
 * Converts dp to px with the app's display density, adding 0.5.
 */
package dimens

import android.content.Context

object DimenUtils {

    fun dpToPx(context: Context, dp: Float): Float =
            dp * context.applicationContext.resources.displayMetrics.density + 0.5f
}
