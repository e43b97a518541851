/*
 * Keeps the popup preference in line with the overlay permission. Called with the toggle's new
 * state, it saves it, unless popup is being turned on without overlay permission. Then it turns
 * popup off, shows a toast and opens the system overlay-permission screen. When that screen
 * returns, onActivityResult turns popup on only if permission is now granted, then re-syncs the
 * toggle.
 */
package partisan.weforge.xyz.pulse

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

internal class OverlayResultCallback(
	private val fragment: PopupSettingsFragment
) : ActivityResultCallback<ActivityResult>, (Boolean) -> Unit {
	override fun invoke(
		enabled: Boolean
	) {
		if (enabled && !Settings.canDrawOverlays(fragment.requireContext())) {
			fragment.prefs.popupEnabled = false
			fragment.updateControls(false)
			fragment.setupToggle()
			Toast.makeText(
				fragment.requireContext(),
				R.string.popup_needs_overlay,
				Toast.LENGTH_LONG
			).show()
			fragment.overlayPermissionLauncher.launch(
				Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:${fragment.requireContext().packageName}")
				)
			)
		} else {
			fragment.prefs.popupEnabled = enabled
			fragment.updateControls(enabled)
		}
	}
	override fun onActivityResult(
		result: ActivityResult
	) {
		// The view may be gone by the time the permission screen returns, and updateControls would
		// then throw through binding.
		if (fragment._binding != null &&
				Settings.canDrawOverlays(fragment.requireContext())) {
			fragment.prefs.popupEnabled = true
			fragment.updateControls(true)
		}
		fragment.setupToggle()
	}
}
