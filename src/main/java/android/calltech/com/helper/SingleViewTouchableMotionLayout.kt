/*
 * Extends MotionLayout so a gesture drives the motion only when it begins inside the child with id
 * content. The first event of a gesture is tested against that child's bounds. The result is kept
 * in a flag until up or cancel. While the flag is false, MotionLayout never receives the gesture's
 * events.
 */
package android.calltech.com.helper

import android.calltech.com.R
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout

/**
 *  Handle touches when layout with two views where second view is scrollable:
 *
 *   -----------------------------------
 *  | E.g                               |
 *  |                                   |
 *  |     top view                      |
 *  |                                   |
 *  |                                   |
 *  |                                   |
 *   -----------------------------------
 *  -------------------------------------
 *   scrollable  ^
 *   one         |
 *   -------------------------------------
 *  |                                    |
 *  |                                    |
 *  |                                    |
 *  |                                    |
**/
class SingleViewTouchableMotionLayout(context: Context, attr: AttributeSet? = null) :
    MotionLayout(context, attr) {

    private var touchStarted = false
    private val viewRect = Rect()
    private val viewToDetectTouch by lazy { findViewById<View>(R.id.content) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Clearing here lets the next gesture be tested afresh. Up and cancel still go to
                // MotionLayout so it can settle any transition this gesture started.
                touchStarted = false
                super.onTouchEvent(event)
            }

            else -> {
                if (!touchStarted) {
                    // getHitRect gives the child's bounds in this layout's coordinates, the same
                    // space as event.x and event.y. For example, with content's top at 250, a
                    // touch at (40, 300) counts as inside.
                    viewToDetectTouch.getHitRect(viewRect)
                    touchStarted = viewRect.contains(
                        event.x.toInt(),
                        event.y.toInt()
                    )
                }
                (touchStarted && super.onTouchEvent(event))
            }
        }
    }
}
