/*
 * Hosts PruebaFragment with the app theme, taps the first two rows of its selection list, and
 * checks three things: both rows show as checked, the adapter holds two selected items, and the
 * snackbar reports a total of 2.
 */
package com.evbevik.digital_signature_apk

import android.os.Looper
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.fragment.app.testing.launchFragmentInContainer
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.digital_signature_apk.kotlin.ui.fragments.PruebaFragment
import com.google.android.material.R as MaterialR
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Nothing in the app opens PruebaFragment: the test hosts it. */
@RunWith(RobolectricTestRunner::class)
class PruebaFragmentTest {

    @Test
    fun tappingRowsChecksThemAndSnackbarCountsTheSelection() {
        TestSupport.setupPicasso()
        launchFragmentInContainer<PruebaFragment>(themeResId = R.style.AppTheme).onFragment { fragment ->
            val list = fragment.requireView().findViewById<RecyclerView>(R.id.selection_list)
            // Runs pending layout so the rows have view holders; before that,
            // findViewHolderForAdapterPosition can give null and the !! would throw.
            shadowOf(Looper.getMainLooper()).idle()
            val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView as CheckedTextView }
            rows[0].performClick()
            rows[1].performClick()
            // Runs the work the clicks posted before anything is checked.
            shadowOf(Looper.getMainLooper()).idle()

            assertTrue(rows[0].isChecked && rows[1].isChecked)
            assertEquals(2, fragment.adapter.selectedItems.size)
            // Searched from the root view because the snackbar need not sit inside the fragment's
            // view.
            val snackbar = fragment.requireView().rootView.findViewById<TextView>(MaterialR.id.snackbar_text)
            assertEquals("El item seleccionado es Certificados almacenados, El total de items seleccinonados es 2", snackbar.text.toString())
        }
    }
}
