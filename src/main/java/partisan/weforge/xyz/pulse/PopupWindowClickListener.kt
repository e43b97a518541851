/*
 * A tap on the popup cancels the pending redirect, removes the card and places the call
 * unmodified.
 */
package partisan.weforge.xyz.pulse

import android.util.Log
import android.view.View

class PopupWindowClickListener(private val popupWindow: PopupWindow): View.OnClickListener {
	override fun onClick(v:View) {
		popupWindow.apply {
			Log.d("PopupWindow", "Cancel called")
			cancel()
			service?.get()?.placeCallUnmodified()
		}
	}
}
