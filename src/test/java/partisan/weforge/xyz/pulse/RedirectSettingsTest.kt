/*
 * Robolectric tests of the redirect settings screen. Its four switches and its allow and block
 * regex fields save to the preferences as they change and show again after reopening. A field with
 * a broken pattern shows an error and keeps the last valid set.
 */
package partisan.weforge.xyz.pulse

import android.os.Looper
import android.widget.EditText

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RedirectSettingsTest {
    private val prefs = Preferences(RuntimeEnvironment.getApplication())
    private val switches = listOf(
        R.id.switchRedirectWifi, R.id.switchRedirectData, R.id.switchRedirectInternational, R.id.switchRedirectRoaming
    )
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openScreen()
    }

    private fun openScreen() {
        shadowOf(activity).clickMenuItem(R.id.redirect)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun switchStates() = switches.map { activity.findViewById<MaterialSwitch>(it).isChecked }
    private val allow get() = activity.findViewById<EditText>(R.id.etRegexAllow)

    @Test
    fun switchesAndListsAreSavedAndShownAgain() {
        // Defaults are Wi-Fi and data on, international-only and roaming-only off; one click on
        // each switch flips all four.
        assertEquals(listOf(true, true, false, false), switchStates())
        switches.forEach { activity.findViewById<MaterialSwitch>(it).performClick() }
        assertEquals(
            listOf(false, false, true, true),
            listOf(prefs.redirectOnWifi, prefs.redirectOnData, prefs.redirectInternationalOnly, prefs.redirectIfRoaming)
        )
        // One pattern per line; the saved set keeps no line order, and reopening shows ^\+1 first.
        allow.setText("^\\+41\n^\\+1")
        activity.findViewById<EditText>(R.id.etRegexBlock).setText("^\\+4144")
        assertEquals(setOf("^\\+41", "^\\+1"), prefs.regexAllowPatterns)
        assertEquals(setOf("^\\+4144"), prefs.regexBlockPatterns)

        activity.onBackPressedDispatcher.onBackPressed()
        openScreen()
        assertEquals(listOf(false, false, true, true), switchStates())
        assertEquals("^\\+1\n^\\+41", allow.text.toString())
    }

    @Test
    fun brokenLineIsReportedByItsIndexAmongKeptLinesAndNotSaved() {
        val field = activity.findViewById<TextInputLayout>(R.id.tilRegexAllow)
        // Saved first so the test shows that the broken text leaves it in place.
        allow.setText("^\\+41")
        // Comment and blank lines aren't counted. Among the kept lines ^\+41, (a and [0-9, counted
        // from 1, the broken ones are 2 and 3.
        allow.setText("# comment\n\n^\\+41\n(a\n[0-9")
        assertEquals("Invalid regex at 2: (a, 3: [0-9", field.error.toString())
        assertEquals(setOf("^\\+41"), prefs.regexAllowPatterns)

        // Valid text clears the error and replaces the set; the comment line isn't saved as a
        // pattern.
        allow.setText("# comment\n^\\+1")
        assertNull(field.error)
        assertEquals(setOf("^\\+1"), prefs.regexAllowPatterns)
    }
}
