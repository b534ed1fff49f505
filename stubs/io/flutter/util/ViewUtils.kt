// Stand-in for the Flutter engine (io.flutter:flutter_embedding), which no Maven registry serves,
// written from its caller app.transport.CallbackAdapter: only the view-type check it uses.
package io.flutter.util

import android.view.View

class ViewUtils {
    fun interface ViewVisitor {
        fun run(view: View): Boolean
    }

    companion object {
        /** Whether [view] is an instance of one of [types]. */
        @JvmStatic
        fun isAnyOf(types: Array<Class<*>>, view: View): Boolean = types.any { it.isInstance(view) }
    }
}
