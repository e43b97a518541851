/*
 * Robolectric tests of the donate screen against DonationServerStandIn. Its apiBase is saved as
 * the donation_api preference before the activity starts, and it is closed after each test. Each
 * test opens the screen from the menu. The cases are a refused token, the token format check with
 * its clipboard copy, and an answer that arrives after the screen is left.
 */
package partisan.weforge.xyz.pulse

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import partisan.weforge.xyz.pulse.stubs.DonationServerStandIn

@RunWith(RobolectricTestRunner::class)
class DonateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Preferences(app)
    private val server = DonationServerStandIn()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        PreferenceManager.getDefaultSharedPreferences(app).edit { putString("donation_api", server.apiBase) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.donate)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = server.close()

    private fun view(id: Int) = activity.findViewById<View>(id)
    private val input get() = activity.findViewById<EditText>(R.id.tokenInput)

    /** Taps verify and waits for the donation server's answer to show. */
    private fun verify(): String {
        val result = activity.findViewById<TextView>(R.id.resultText)
        // Cleared first so text from an earlier check isn't taken for this answer.
        result.text = ""
        view(R.id.verifyButton).performClick()
        // The server answers on another thread, so while the text is empty this sleeps 20 ms per
        // round, up to 250 rounds or about five seconds. Each round idles the main looper so the
        // posted update lands.
        repeat(250) {
            if (result.text.isEmpty()) Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result.text.toString()
    }

    @Test
    fun donationServerRefusesTheToken() {
        view(R.id.kofiButton).performClick()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("ko-fi.com", page.data!!.host)

        view(R.id.openTokenSection).performClick()
        assertEquals(View.VISIBLE, view(R.id.tokenSection).visibility)
        assertEquals(prefs.donationToken, input.text.toString())
        assertEquals(app.getString(R.string.donate_token_invalid), verify())
        assertFalse(prefs.isDonationActivated)
    }

    @Test
    fun tokenFormatAndCopiedTokenRoundTrip() {
        val token = prefs.donationToken
        view(R.id.openTokenSection).performClick()
        input.setText("abcde")
        // A malformed token only raises a toast, so resultText stays empty and the saved token is
        // unchanged.
        assertEquals("", verify())
        assertEquals(app.getString(R.string.donate_token_invalid_format), ShadowToast.getTextOfLatestToast())
        assertEquals(token, prefs.donationToken)

        view(R.id.tokenDisplay).performClick()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copy carries a token: prefix, yet pasted back it passes the format check and leaves
        // the saved token as it was.
        assertEquals("token:$token", copied)
        input.setText(copied)
        assertEquals(app.getString(R.string.donate_token_invalid), verify())
        assertEquals(token, prefs.donationToken)
    }

    @Test
    fun answerArrivingAfterLeavingTheScreenIsDropped() {
        view(R.id.verifyButton).performClick()
        shadowOf(activity).clickMenuItem(R.id.services)
        activity.supportFragmentManager.executePendingTransactions()
        val looper = shadowOf(Looper.getMainLooper())
        // Waits while the main looper has nothing queued, up to about five seconds, then runs
        // whatever the late answer posted.
        repeat(250) { if (looper.isIdle) Thread.sleep(20) }
        looper.idle()
        assertFalse(prefs.isDonationActivated)
    }
}
