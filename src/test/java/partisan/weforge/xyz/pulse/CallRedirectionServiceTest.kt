/*
 * Robolectric tests that place calls through CallRedirectionService's binder as telecom would,
 * then read whether the service answered cancel, unmodified or redirect. setUp gives one contact a
 * phone row for number and a row of the first built-in service mimetype. ready restores the state
 * in which that call is redirected. The cases cover a redirect that cancels the call and opens the
 * service row, each filter falling back to placing the call unmodified, and the popup's tap and
 * timeout.
 */
package partisan.weforge.xyz.pulse

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.PhoneAccountHandle
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.android.internal.telecom.ICallRedirectionAdapter
import com.android.internal.telecom.ICallRedirectionService

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

import partisan.weforge.xyz.pulse.stubs.ContactsStandIn

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallRedirectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Preferences(app)
    /**
     * mapOf keeps insertion order, so this is the first mimetype listed in BUILTIN_SERVICES.
     */
    private val signal = BUILTIN_SERVICES.keys.first()
    private val number = "+41 44 668 18 00"
    private lateinit var signalRow: Uri
    private lateinit var service: CallRedirectionService
    /**
     * Appended to rather than overwritten, so a second answer to one call, such as
     * cancelunmodified, fails the equality checks.
     */
    private var answer = ""

    /** The telecom system's side of the call: records which answer the service gives. */
    private val telecom = object : ICallRedirectionAdapter.Stub() {
        override fun cancelCall() { answer += "cancel" }
        override fun placeCallUnmodified() { answer += "unmodified" }
        override fun redirectCall(handle: Uri?, account: PhoneAccountHandle?, confirmFirst: Boolean) { answer += "redirect" }
    }

    @Before
    fun setUp() {
        // ContactsStandIn is registered under the contacts authority, so the service's
        // ContactsContract.Data queries read these rows.
        val contacts = Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        contacts.insert(ContactsContract.Data.CONTENT_URI, row(Phone.CONTENT_ITEM_TYPE, number))
        signalRow = contacts.insert(ContactsContract.Data.CONTENT_URI, row(signal, "signal"))
        ready()
    }

    private fun row(mimetype: String, data: String) = ContentValues().apply {
        // Both rows carry contact_id 7, which makes them one contact, so a call to the phone row's
        // number leads to the other row.
        put("contact_id", 7)
        put("mimetype", mimetype)
        put("data1", data)
    }

    /** Everything that a redirect needs: permission, role, a validated Wi-Fi network, no popup. */
    private fun ready(validated: Boolean = true) {
        // Clearing every preference first lets each filter case start from the defaults instead of
        // from the previous case's change.
        prefs.sharedPreferences.edit().clear().commit()
        prefs.popupEnabled = false
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Without VALIDATED the Wi-Fi network has internet capability but is not confirmed to
        // reach it; the no-validated-internet case relies on this.
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Binds the service and places the call through its binder, as the telecom system does. */
    private fun call(dialled: String = number, interactive: Boolean = false): String {
        answer = ""
        // A fresh service for every call, so nothing from an earlier call's instance carries over.
        service = Robolectric.buildService(CallRedirectionService::class.java).create().get()
        val binder = service.onBind(Intent(android.telecom.CallRedirectionService.SERVICE_INTERFACE))
        ICallRedirectionService.Stub.asInterface(binder).placeCall(
            telecom, Uri.fromParts("tel", dialled, null),
            PhoneAccountHandle(ComponentName(app, MainActivity::class.java), "sim"), interactive
        )
        // Runs what the service posted to the main thread, so answers given there are recorded
        // before answer is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun redirectsToTheContactsServiceRow() {
        // A redirect shows here as cancel plus an activity started on the service row, not as a
        // call to redirectCall.
        assertEquals("cancel", call())
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(signalRow, opened.data)
    }

    @Test
    fun everyFilterPlacesTheCallUnmodified() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val filters = mapOf<String, () -> Unit>(
            "service off" to { prefs.isServiceEnabledByUser = false },
            "no contacts permission" to { shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS) },
            "no role" to { shadowOf(app.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_CALL_REDIRECTION) },
            "popup without overlay permission" to { prefs.popupEnabled = true; ShadowSettings.setCanDrawOverlays(false) },
            "not on Wi-Fi" to { prefs.redirectOnWifi = false },
            "no validated internet" to { ready(validated = false) },
            "at home, roaming only" to {
                // SIM and network country are the same, so the phone is at home and a roaming-only
                // rule lets the call through unmodified.
                prefs.redirectIfRoaming = true
                telephony.setSimCountryIso("ch")
                telephony.setNetworkCountryIso("ch")
            },
            "national number, international only" to {
                prefs.redirectInternationalOnly = true
                telephony.setSimCountryIso("ch")
            },
            "blacklisted" to { prefs.isBlacklistEnabled = true; prefs.setContactWhitelisted(number, false) },
            "block regex" to { prefs.regexBlockPatterns = setOf("^\\+4144") },
            "allow regex missed" to { prefs.regexAllowPatterns = setOf("^\\+1") },
            "service disabled" to { prefs.setServiceEnabled(signal, false) },
        )
        // Each case starts from ready and changes one thing, so an unmodified answer is owed to
        // that filter alone.
        for ((name, filter) in filters) {
            ready()
            filter()
            assertEquals(name, "unmodified", call())
        }
        ready()
        assertEquals("unknown number", "unmodified", call("+1 202 555 0100"))
    }

    /** Calls with the popup on; returns the card shown in the window manager. */
    private fun showPopup(): View {
        prefs.popupEnabled = true
        ShadowSettings.setCanDrawOverlays(true)
        // While the popup is up no answer is given yet, so the call returns an empty string.
        assertEquals("", call(interactive = true))
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.single()
    }

    @Test
    fun popupShowsTheServiceAndATapPlacesTheCallUnmodified() {
        val card = showPopup()
        assertEquals(app.getString(R.string.popup, "Signal"), card.findViewById<TextView>(R.id.description).text.toString())
        card.performClick()
        // Idling ten seconds after the tap lets any timed answer run; answer being exactly
        // unmodified shows none was added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("unmodified", answer)
    }

    @Test
    fun popupRedirectsAfterTheDelayUnlessAnotherCallIsOn() {
        showPopup()
        // The clock is advanced by exactly the saved delay, in milliseconds, so the timed answer
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(prefs.redirectionDelay))
        assertEquals("cancel", answer)
        assertEquals(signalRow, shadowOf(app).nextStartedActivity.data)

        // With the audio mode in call, the same timeout places the new call unmodified instead.
        app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_CALL
        showPopup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(prefs.redirectionDelay))
        assertEquals("unmodified", answer)
    }
}
