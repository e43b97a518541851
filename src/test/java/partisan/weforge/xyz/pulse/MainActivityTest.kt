package partisan.weforge.xyz.pulse

import android.Manifest
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun title(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportActionBar!!.title.toString()
    }

    @Test
    fun startsOnServicesAndAsksForContactsThenTheRole() {
        assertEquals(app.getString(R.string.services_name), title())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun menuOpensEachScreenAndBackReturns() {
        val screens = mapOf(R.id.redirect to R.string.redirect_name, R.id.popup to R.string.popup_name, R.id.donate to R.string.donate_name)
        for ((item, name) in screens) {
            shadowOf(activity).clickMenuItem(item)
            assertEquals(app.getString(name), title())
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(app.getString(R.string.services_name), title())
        }
    }
}
