/*
 * Hosts the settings screens in one container under a toolbar whose menu swaps them, and on a
 * fresh start asks in turn for what the call service needs. Activity-result callbacks chain the
 * requests: the contacts result leads to requestRole whether or not it was granted, and the role
 * result leads to requestOverlay. Each step moves straight on when its access is already held.
 * Screens set up the shared toolbar through onAddClick, addMenuItem, popupToggle and
 * setAppBarTitle.
 */
package partisan.weforge.xyz.pulse

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.google.android.material.materialswitch.MaterialSwitch

/**
 * The start: an app bar with the screens' menu over the services screen.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Run by the app bar's add action, which shows only while it is set.
     */
    var onAddClick: (() -> Unit)? = null
    var addMenuItem: MenuItem? = null
    lateinit var popupToggle: MaterialSwitch

    /**
     * Registered as fields during construction, as the Activity Result API requires before the
     * activity starts; the role result's code is ignored.
     */
    private val roleRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { requestOverlay() }
    private val contactsRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { requestRole() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        popupToggle = findViewById(R.id.popupToggle)
        // After recreation the fragment manager restores the shown screen, so neither the first
        // screen nor the requests are repeated.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, ServiceSettingsFragment()).commit()
            // The call service does nothing without contacts access, the call-redirection role and,
            // while the popup is on, the overlay permission.
            if (hasGeneralPermissions(this)) requestRole() else contactsRequest.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    private fun requestRole() {
        if (!hasCallRedirectionRole(this)) {
            val roleManager = getSystemService(RoleManager::class.java)
            roleRequest.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION))
        } else requestOverlay()
    }

    private fun requestOverlay() {
        if (Preferences(this).popupEnabled && !hasDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }

    /**
     * The last title is the screen's, the first its section's.
     */
    fun setAppBarTitle(titles: Array<String>) {
        // A one-element array sets the same text as both title and subtitle.
        supportActionBar?.title = titles.last()
        supportActionBar?.subtitle = titles.first()
    }

    fun setupPopupToggle(visible: Boolean, checked: Boolean, onToggle: ((Boolean) -> Unit)?) {
        // Detached first so that setting isChecked for a new screen doesn't report a change to the
        // listener left by the previous screen.
        popupToggle.setOnCheckedChangeListener(null)
        popupToggle.isVisible = visible
        popupToggle.isChecked = checked
        popupToggle.setOnCheckedChangeListener { _, isChecked -> onToggle?.invoke(isChecked) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // Kept so a screen can change the add action's visibility after the menu exists.
        addMenuItem = menu.findItem(R.id.add).apply { isVisible = onAddClick != null }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val screen: Fragment = when (item.itemId) {
            R.id.add -> return true.also { onAddClick?.invoke() }
            R.id.services -> ServiceSettingsFragment()
            R.id.redirect -> RedirectSettingsFragment()
            R.id.popup -> PopupSettingsFragment()
            R.id.donate -> DonateFragment()
            else -> return super.onOptionsItemSelected(item)
        }
        // Each choice builds a new fragment and puts it on the back stack, so Back returns to the
        // previous screen.
        supportFragmentManager.beginTransaction().replace(R.id.container, screen).addToBackStack(null).commit()
        return true
    }
}
