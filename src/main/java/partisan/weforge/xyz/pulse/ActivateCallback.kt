/*
 * Handles the donation server's answer to an activation request, which OkHttp delivers off the
 * main thread. A failure, a missing body or any trimmed body other than true shows a message. A
 * body of true sets isDonationActivated, then on the UI thread shows the activated text and hides
 * both token sections.
 */
package partisan.weforge.xyz.pulse

import android.view.View

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

/**
 * Answer of the donation server's activate request for a token whose check gave roleId; only the
 * body "true" confirms the activation.
 */
class ActivateCallback(private val fragment: DonateFragment, val roleId: String?) : Callback {
    override fun onFailure(call: Call, e: IOException) = show(R.string.donate_token_check_failed)

    override fun onResponse(call: Call, response: Response) {
        val confirmed = response.body?.string()?.trim() == "true"
        if (!confirmed) return show(R.string.donate_token_invalid)
        fragment.prefs.isDonationActivated = true
        fragment.activity?.runOnUiThread {
            // Null once the screen's views are gone, so a late answer touches no view.
            fragment._binding?.apply {
                postDonatePrompt.text = fragment.getString(R.string.donate_token_activated)
                openTokenSection.visibility = View.GONE
                tokenSection.visibility = View.GONE
            }
        }
    }

    private fun show(message: Int) {
        fragment.activity?.runOnUiThread {
            fragment._binding?.resultText?.text = fragment.getString(message)
        }
    }
}
