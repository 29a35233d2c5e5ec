/*
 * Turns raw touches on a RecyclerView into tap and long-press callbacks that carry the touched row
 * and its adapter position. Each intercepted event goes to a GestureDetector: a completed single
 * tap triggers onItemClick, and the detector's long-press callback triggers onLongItemClick.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.components

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(
    val context: Context,
    val recyclerView: RecyclerView,
    val listener: OnItemClickListener
) : RecyclerView.OnItemTouchListener {
    private var gestureDetector =
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true makes gestureDetector.onTouchEvent report true for the tap's up
            // event, and that is the signal onInterceptTouchEvent uses.
            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent?) {
                // A press over empty space finds no child view, so no callback fires.
                val childView = recyclerView.findChildViewUnder(e!!.x, e.y)
                if (childView != null) {
                    listener.onLongItemClick(childView, recyclerView.getChildAdapterPosition(childView))
                }
            }
        })

    override fun onInterceptTouchEvent(view: RecyclerView, event: MotionEvent): Boolean {
        val childView = view.findChildViewUnder(event.x, event.y)
        if (childView != null && gestureDetector.onTouchEvent(event)) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView))
        }
        // The event is never consumed, so scrolling and the rows' own click handling keep working.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
      //NADA...
    }
}
