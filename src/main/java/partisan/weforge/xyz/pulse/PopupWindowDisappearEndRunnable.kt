/*
 * Runs a disappear callback only if no popup was shown since the animation began.
 */
package partisan.weforge.xyz.pulse

class PopupWindowDisappearEndRunnable(private val popupWindow: PopupWindow, private val currentGen: Int, private val onAnimationEnd: () -> Unit): Runnable {
	override fun run() {
		if (popupWindow.generation == currentGen) {
			onAnimationEnd()
		}
	}
}
