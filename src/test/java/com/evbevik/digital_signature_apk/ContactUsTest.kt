/*
 * Checks where each row of ContactUsActivity sends the user. Email rows start a chooser that wraps
 * an ACTION_SEND intent of type message/rfc822 with the expected recipients. Link rows start
 * ACTION_VIEW on the address held in the matching string resource. Started intents are read from
 * the activity's shadow in click order.
 */
package com.evbevik.digital_signature_apk

import android.content.Intent
import android.view.View
import com.evbevik.digital_signature_apk.kotlin.ui.activities.ContactUsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactUsTest {

    @Test
    fun emailRowsOpenChoosersAndLinkRowsOpenTheirLinks() {
        TestSupport.setupPicasso()
        val activity = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        val started = shadowOf(activity)
        // The feedback row addresses two recipients, the main address first and the feedback
        // address second, and the order is checked.
        val emails = mapOf(
            R.id.tv_email_principal to arrayOf(activity.getString(R.string.emailSoftel)),
            R.id.tv_email_secundario to arrayOf(activity.getString(R.string.otroEmailSoftel)),
            R.id.feedbackLinear to arrayOf(activity.getString(R.string.emailSoftel), activity.getString(R.string.feedbackSoftel))
        )
        for ((row, addresses) in emails) {
            activity.findViewById<View>(row).performClick()
            // nextStartedActivity removes the intent it returns, so each click is checked against
            // its own intent and not an earlier one.
            val chooser = started.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The email intent sits inside the chooser under EXTRA_INTENT. The !! fails the test
            // if the chooser carries none.
            val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, email.action)
            assertEquals("message/rfc822", email.type)
            assertArrayEquals(addresses, email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        }

        val links = mapOf(R.id.webLinear to R.string.webSoftel, R.id.twitterLinear to R.string.twitterSoftel, R.id.facebookLinear to R.string.facebookSoftel)
        for ((row, link) in links) {
            activity.findViewById<View>(row).performClick()
            val view = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(activity.getString(link), view.dataString)
        }
    }
}
