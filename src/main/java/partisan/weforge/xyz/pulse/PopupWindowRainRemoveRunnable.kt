/*
 * Removes the rain overlay after its fade and clears the popup's overlay references, ignoring any
 * removal error.
 */
package partisan.weforge.xyz.pulse

class PopupWindowRainRemoveRunnable(private val popupWindow: PopupWindow, private val rainView: MatrixRainView): Runnable {
	override fun run() {
		try {
			popupWindow.windowManager?.removeView(rainView)
			popupWindow.matrixOverlay = null
			popupWindow.matrixLayoutParams = null
		} catch (_: Exception) {
		}
	}
}
