package partisan.weforge.xyz.pulse

import android.content.Intent
import android.media.AudioManager
import android.net.Uri

class PopupWindowRedirectRunnable(private val popupWindow: PopupWindow, private val service: CallRedirectionService, private val callingUri: Uri): Runnable {
	override fun run() {
		// If the popup could not be removed, the call goes through unchanged rather than being
		// dropped.
		if (!popupWindow.remove()) {
			service.placeCallUnmodified()
			return
		}
		// The redirect target opens unless another call holds the audio (in-call mode); then the
		// call is placed unchanged.
		val inCall = popupWindow.audioManager?.mode == AudioManager.MODE_IN_CALL
		if (!inCall) {
			try {
				val intent = Intent(Intent.ACTION_VIEW).apply {
					data = callingUri
					flags = Intent.FLAG_ACTIVITY_NEW_TASK
				}
				// Started from the service's context, which needs FLAG_ACTIVITY_NEW_TASK.
				popupWindow.themedCtx.startActivity(intent)
			} catch (e: SecurityException) {
				// If the target can't be opened, the call is placed as dialled.
				service.placeCallUnmodified()
				return
			}
			// The dialled call is cancelled only after the target has opened.
			service.cancelCall()
			return
		} else {
			service.placeCallUnmodified()
			return
		}
	}
}
