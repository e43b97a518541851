/*
 * Shows a donation screen that opens an external donation page, displays and copies a stored
 * token, and checks a token the user enters against a donation server. The verify button starts a
 * chain of asynchronous OkHttp calls: a liveness probe, then a token check, then an activation
 * request handed to ActivateCallback, with a fallback probe to tell "offline" from "server down".
 * Every network callback runs off the main thread, so each UI update is posted through the
 * activity and goes through the nullable binding, in case the view is gone by then.
 */
package partisan.weforge.xyz.pulse

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import okhttp3.Request

import partisan.weforge.xyz.pulse.databinding.FragmentDonateBinding

class DonateFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; the network callbacks read it directly
     * with ?. so a late reply finds null instead of a dead view.
     */
    var _binding: FragmentDonateBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so only main-thread code inside
     * the view's lifetime uses it.
     */
    private val binding get() = _binding!!
    /**
     * One client per fragment instance, shared by every request in the verification chain.
     */
    private val client = okhttp3.OkHttpClient()
    /**
     * Re-read on each use so a changed "donation_api" preference takes effect on the next tap; the
     * built-in default is used when the key is absent.
     */
    private val apiBase get() =
        prefs.sharedPreferences.getString("donation_api", null) ?: "https://api.donations.example/api"
    /**
     * Assigned only in onViewCreated; reading prefs or apiBase before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Preferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_donate, container, false)
        _binding = FragmentDonateBinding.bind(view)
        return view
    }

    override fun onDestroyView(){
        super.onDestroyView()
        _binding = null
    }


    /**
     * The safe cast skips the title update when the host is not MainActivity instead of crashing.
     */
    override fun onResume(){
        super.onResume()
        (requireActivity() as? MainActivity)?.setAppBarTitle(arrayOf (
            getString(R.string.about_name),
            getString(R.string.donate_name)
        ))
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = Preferences(requireContext())

        binding.tokenInput.setText(prefs.donationToken)

        binding.kofiButton.setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.donate_toast_reminder), Toast.LENGTH_LONG).show()
            CustomTabsIntent.Builder().build()
                .launchUrl(requireContext(), Uri.parse("https://ko-fi.com/example-creator"))
        }

        // Shows the token with the same "token:" prefix that the verify button strips, so a copied
        // value can be pasted back unchanged.
        binding.tokenDisplay.text = "token:${prefs.donationToken}"
        binding.tokenDisplay.setOnClickListener {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Ko-fi token", "token:${prefs.donationToken}"))
            Toast.makeText(context, getString(R.string.donate_token_copied), Toast.LENGTH_SHORT).show()
        }

        // Once activated, both token sections are hidden; otherwise the entry section stays hidden
        // until the user opens it.
        if(prefs.isDonationActivated){
            binding.postDonatePrompt.text = getString(R.string.donate_token_activated)
            binding.openTokenSection.visibility = View.GONE
            binding.tokenSection.visibility = View.GONE
        } else {
            binding.openTokenSection.setOnClickListener {
                binding.tokenSection.visibility = View.VISIBLE
                binding.openTokenSection.visibility = View.GONE
            }
        }


        binding.verifyButton.setOnClickListener {
            val inputText = binding.tokenInput.text.toString().trim()

            // For example, "token:ABCDEFGH12345678" becomes "ABCDEFGH12345678", whose 16
            // characters pass the check below.
            val cleanedText = if (inputText.startsWith("token:")) {
                inputText.removePrefix("token:")
            } else inputText

            // Only the length is checked, not which characters are used.
            if (cleanedText.length != 16){
                Toast.makeText(context, getString(R.string.donate_token_invalid_format), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }


            // Saved before any network check, so the entered token is stored even if the server
            // later rejects it.
            prefs.sharedPreferences.edit().putString("donation_token", cleanedText).apply()


            // Runs after the save, so an activated user can still replace the stored token without
            // a new server check.
            if (prefs.isDonationActivated) {
                binding.resultText.text = getString(R.string.donate_token_already_activated)
                return@setOnClickListener
            }

            if(ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
                binding.resultText.text = getString(R.string.donate_missing_permission)
                return@setOnClickListener
            }

            val aliveUrl = "$apiBase/alive"
            val aliveReq = Request.Builder().url(aliveUrl).build()

            // enqueue delivers callbacks on OkHttp worker threads, which is why every UI change
            // below goes through runOnUiThread.
            client.newCall(aliveReq).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    // Server unreachable: check whether the device is online at all
                    val req = Request.Builder().url("https://deb.debian.org/").build()
                    client.newCall(req).enqueue(object : okhttp3.Callback {
                        override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                            // activity is null once the fragment is detached, and _binding once
                            // its view is destroyed, which skips the update instead of crashing.
                            activity?.runOnUiThread {
                                _binding?.resultText?.text = getString(R.string.donate_no_internet)
                            }
                        }

                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                            // The body is never read, so closing it releases the connection.
                            response.close()
                            activity?.runOnUiThread {
                                _binding?.resultText?.text = getString(R.string.donate_server_not_responding)
                            }
                        }
                    })
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val ping = response.body?.string()?.trim()

                    // Only the exact trimmed text "true" counts as alive; a missing body or any
                    // other text gives the same message.
                    if (ping != "true") {
                        activity?.runOnUiThread {
                            _binding?.resultText?.text = getString(R.string.donate_server_not_responding)
                        }
                        return
                    }



                    // The token is URL-encoded before going into the query string.
                    val roleUrl = "$apiBase/check?token=${Uri.encode(cleanedText)}"
                    val req = Request.Builder().url(roleUrl).build()

                    client.newCall(req).enqueue(object : okhttp3.Callback {

                        override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                            activity?.runOnUiThread {
                                _binding?.resultText?.text = getString(R.string.donate_token_check_failed)
                            }
                        }

                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                            val roleId = response.body?.string()?.trim()

                            // "0" means the server does not know the token; any other reply is
                            // treated as a role and passed on to activation.
                            if (roleId == "0") {
                                activity?.runOnUiThread {
                                    _binding?.resultText?.text = getString(R.string.donate_token_invalid)
                                }
                                return
                            }

                            val activateUrl = "$apiBase/activate?token=${Uri.encode(cleanedText)}"

                            val req = Request.Builder().url(activateUrl).build()

                            // this@DonateFragment is needed because inside the anonymous callback
                            // plain this is the callback object.
                            client.newCall(req).enqueue(ActivateCallback(this@DonateFragment, roleId))
                            }

                            })

                        }

                        })

                    }
    }
}
