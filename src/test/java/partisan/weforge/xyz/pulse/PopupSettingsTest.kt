/*
 * Robolectric tests of the popup settings screen and of PopupWindow. setUp allows overlay drawing
 * before building the activity, then opens the screen from the menu. The helpers reach the
 * screen's spinner, its sliders, the fragment's window and the views added to the window manager.
 * The cases cover saving and restoring the effect and sliders, clamping a saved position, a locked
 * effect that is not saved yet previews, turning the popup on without overlay permission, and
 * RANDOM drawing only available effects.
 */
package partisan.weforge.xyz.pulse

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Spinner
import android.widget.TextView

import com.google.android.material.slider.Slider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

import partisan.weforge.xyz.pulse.Preferences.PopupEffect

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PopupSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Preferences(app)
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Set before the activity is built so every overlay check in the test sees drawing
        // allowed.
        ShadowSettings.setCanDrawOverlays(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openScreen()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openScreen() {
        shadowOf(activity).clickMenuItem(R.id.popup)
        idle()
    }

    /**
     * single holds because each menu choice replaces the container's fragment.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.single() as PopupSettingsFragment
    private val spinner get() = activity.findViewById<Spinner>(R.id.popupEffectSpinner)
    private fun slider(id: Int) = activity.findViewById<Slider>(id)
    private fun shownCards() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun pick(effect: PopupEffect) {
        // Spinner positions follow PopupEffect's declaration order, so the ordinal selects the
        // effect.
        spinner.setSelection(effect.ordinal)
        idle()
    }

    @Test
    fun effectAndSlidersAreSavedAndThePreviewShowsTheCard() {
        pick(PopupEffect.POP_SCALE)
        slider(R.id.redirectionDelay).value = 5f
        slider(R.id.popupHeightSlider).value = 200f
        assertEquals(PopupEffect.POP_SCALE, prefs.popupEffect)
        // The delay slider is in seconds and stored in milliseconds, so 5f becomes 5000L. The
        // height is stored as an Int, so 200f becomes 200.
        assertEquals(5000L, prefs.redirectionDelay)
        assertEquals(200, prefs.popupPositionY)

        activity.findViewById<View>(R.id.popupPreview).performClick()
        val card = fragment.window.view
        assertTrue(card in shownCards())
        val destinations = listOf(R.string.destination_signal, R.string.destination_telegram, R.string.destination_threema)
            .map { app.getString(R.string.popup, app.getString(it)) }
        assertTrue(card.findViewById<TextView>(R.id.description).text.toString() in destinations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(card in shownCards())

        activity.onBackPressedDispatcher.onBackPressed()
        // Reopening builds a new fragment, so the values shown come back from the preferences.
        openScreen()
        assertEquals(PopupEffect.POP_SCALE.ordinal, spinner.selectedItemPosition)
        assertEquals(5f, slider(R.id.redirectionDelay).value)
        assertEquals(200f, slider(R.id.popupHeightSlider).value)
    }

    @Test
    fun positionSavedOnATallerScreenIsClampedToThisOne() {
        // A value beyond any slider range; on reopening the slider shows its valueTo instead.
        prefs.popupPositionY = 100_000
        activity.onBackPressedDispatcher.onBackPressed()
        openScreen()
        assertEquals(slider(R.id.popupHeightSlider).valueTo, slider(R.id.popupHeightSlider).value)
    }

    @Test
    fun lockedEffectIsNotSavedButItsLongPressPreviewShowsIt() {
        // Locked effects end their spinner label with a lock mark.
        assertTrue(spinner.adapter.getItem(PopupEffect.RGB_PULSE.ordinal).toString().endsWith("🔒"))
        pick(PopupEffect.RGB_PULSE)
        assertEquals(app.getString(R.string.donate_lock), ShadowToast.getTextOfLatestToast())
        // Picking a locked effect shows the donate toast and keeps the effect saved earlier.
        assertEquals(PopupEffect.FADE, prefs.popupEffect)

        slider(R.id.redirectionDelay).value = 0f
        ShadowChoreographer.setPaused(true)
        activity.findViewById<View>(R.id.popupPreview).performLongClick()
        assertEquals(PopupEffect.RGB_PULSE, fragment.window.currentEffect)
        assertEquals(PopupEffect.FADE, prefs.popupEffect)
        val pulse = fragment.window.rgbPulseAnimator!!
        assertTrue(pulse.isRunning)
        // With frames paused, one frame lays the card out and the next removes it.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertFalse(fragment.window.view in shownCards())
        assertFalse(pulse.isRunning)
    }

    @Test
    fun turningThePopupOnWithoutOverlayPermissionTurnsItBackOff() {
        val toggle = activity.popupToggle
        assertTrue(toggle.isShown && toggle.isChecked)
        toggle.performClick()
        assertFalse(prefs.popupEnabled)
        assertFalse(slider(R.id.redirectionDelay).isEnabled)

        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission the click is undone. The switch goes back off, a toast
        // explains why and the overlay settings screen is started for a result.
        toggle.performClick()
        assertFalse(prefs.popupEnabled)
        assertFalse(toggle.isChecked)
        assertEquals(app.getString(R.string.popup_needs_overlay), ShadowToast.getTextOfLatestToast())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)

        ShadowSettings.setCanDrawOverlays(true)
        // Once drawing is allowed and that result comes back, the popup is turned on and the
        // switch checked.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(prefs.popupEnabled)
        assertTrue(toggle.isChecked)
    }

    @Test
    fun randomPicksOnlyAvailableEffects() {
        prefs.popupEffect = PopupEffect.RANDOM
        // A window built directly, outside any screen, just to draw effects.
        val window = PopupWindow(app, null)
        // Thirty draws, each checked against availablePopupEffects, so a locked effect picked by
        // RANDOM would most likely show up.
        repeat(30) {
            window.animateAppear()
            assertTrue(window.currentEffect in prefs.availablePopupEffects)
        }
    }
}
