/*
 * Robolectric tests of MainActivity's start-up requests and menu navigation. The shared activity
 * is set up with nothing granted, so it opens on the services screen and asks for contacts. The
 * first test feeds each result back to walk on to the role and overlay requests. An activity
 * started with everything held must start nothing, and Back from each menu screen must return to
 * services.
 */
package partisan.weforge.xyz.pulse

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun title(): String {
        // Idles first so the screen transaction and the title the new screen sets are applied
        // before the title is read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportActionBar!!.title.toString()
    }

    @Test
    fun startsOnServicesAndAsksForContactsThenTheRoleThenTheOverlay() {
        assertEquals(app.getString(R.string.services_name), title())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The permission result is delivered by hand, which runs the launcher's callback and so
        // requestRole.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        val roleRequest = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.action)

        // The popup is on by default; without the overlay permission its screen comes next.
        ShadowSettings.setCanDrawOverlays(false)
        // Feeding the role result back runs requestOverlay.
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_OK, null)
        val overlay = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${app.packageName}", overlay.dataString)
    }

    @Test
    fun startAsksForNothingThatIsHeld() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION)
        ShadowSettings.setCanDrawOverlays(true)
        // Clears activities started by the shared activity, which is built for every test
        // instance.
        shadowOf(app).clearNextStartedActivities()
        val held = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(held).nextStartedActivity)
    }

    @Test
    fun menuOpensEachScreenAndBackReturns() {
        val screens = mapOf(R.id.redirect to R.string.redirect_name, R.id.popup to R.string.popup_name, R.id.donate to R.string.donate_name)
        for ((item, name) in screens) {
            shadowOf(activity).clickMenuItem(item)
            assertEquals(app.getString(name), title())
            // Back pops the entry the menu added, so the services screen shows again each round.
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(app.getString(R.string.services_name), title())
        }
    }
}
