package geometry

import android.graphics.RectF

object Transforms {
    /** The normalized device rectangle, from (-1, -1) to (1, 1). */
    val DEFAULT_RECT = RectF(-1f, -1f, 1f, 1f)
}
