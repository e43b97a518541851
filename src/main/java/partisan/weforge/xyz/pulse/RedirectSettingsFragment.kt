/*
 * Lets the user edit redirect settings: four switches mapped to boolean preferences and two text
 * boxes holding newline-separated regex lists, stored as string sets under "regex_allow" and
 * "regex_block". onCreateView creates Preferences, which onViewCreated then needs to load the
 * stored values into the views and attach listeners that write each change immediately. Regex text
 * goes through parseAndValidateRegexList and is saved only when every line compiles, otherwise the
 * field shows an error. onPause saves both lists again under the same rule.
 */
package partisan.weforge.xyz.pulse

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.regex.Pattern

class RedirectSettingsFragment : Fragment() {

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Preferences
    /**
     * These view references stay null until onViewCreated binds them, so the safe calls in onPause
     * skip saving if no view was ever created.
     */
    var tilAllow: TextInputLayout? = null
    var tilBlock: TextInputLayout? = null
    var etAllow: TextInputEditText? = null
    var etBlock: TextInputEditText? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        prefs = Preferences(requireContext())
        return inflater.inflate(R.layout.fragment_redirect_settings, container, false)
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as? MainActivity)?.setAppBarTitle(
            arrayOf(getString(R.string.settings_name), getString(R.string.redirect_name))
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val switchRedirectWifi = view.findViewById<MaterialSwitch>(R.id.switchRedirectWifi)
        val switchRedirectData = view.findViewById<MaterialSwitch>(R.id.switchRedirectData)
        val switchRedirectInternational = view.findViewById<MaterialSwitch>(R.id.switchRedirectInternational)
        val switchRedirectRoaming = view.findViewById<MaterialSwitch>(R.id.switchRedirectRoaming)
        val sharedPreferences = prefs.sharedPreferences
        // If a key is missing, Wi-Fi and data default to on, and international and roaming default
        // to off.
        switchRedirectWifi.isChecked = sharedPreferences.getBoolean("redirect_wifi", true)
        switchRedirectData.isChecked = sharedPreferences.getBoolean("redirect_data", true)
        switchRedirectInternational.isChecked = sharedPreferences.getBoolean("redirect_international", false)
        switchRedirectRoaming.isChecked = sharedPreferences.getBoolean("redirect_roaming", false)

        // The listeners are attached after isChecked is set, so loading the stored values does not
        // write them back.
        switchRedirectWifi.setOnCheckedChangeListener { _, isChecked ->
            this.prefs.sharedPreferences.edit {
                putBoolean("redirect_wifi", isChecked)
            }
        }
        switchRedirectData.setOnCheckedChangeListener { _, isChecked ->
            this.prefs.sharedPreferences.edit {
                putBoolean("redirect_data", isChecked)
            }
        }
        switchRedirectInternational.setOnCheckedChangeListener { _, isChecked ->
            this.prefs.sharedPreferences.edit {
                putBoolean("redirect_international", isChecked)
            }
        }
        switchRedirectRoaming.setOnCheckedChangeListener { _, isChecked ->
            this.prefs.sharedPreferences.edit {
                putBoolean("redirect_roaming", isChecked)
            }
        }

        tilAllow = view.findViewById(R.id.tilRegexAllow)
        tilBlock = view.findViewById(R.id.tilRegexBlock)
        etAllow = view.findViewById(R.id.etRegexAllow)
        etBlock = view.findViewById(R.id.etRegexBlock)

        // Stored sets have no order, so sorting gives a stable display; for example {"b","a"}
        // shows as "a" then "b". The text is set before the watcher is added, so loading does not
        // trigger a save.
        etAllow?.setText(
            this.prefs.sharedPreferences
                .getStringSet("regex_allow", emptySet())
                ?.toList().orEmpty()
                .sorted()
                .joinToString("\n")
        )
        etBlock?.setText(
            this.prefs.sharedPreferences
                .getStringSet("regex_block", emptySet())
                ?.toList().orEmpty()
                .sorted()
                .joinToString("\n")
        )

        etAllow?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every edit re-parses the whole text. If any line is invalid, nothing is written
                // and the last valid set stays stored, even though the valid lines are known.
                val (valid, error) = parseAndValidateRegexList(s?.toString().orEmpty())
                if (error == null) {
                    // clear error & save
                    tilAllow?.error = null
                    this@RedirectSettingsFragment.prefs.sharedPreferences.edit { putStringSet("regex_allow", valid) }
                } else {
                    // show error
                    tilAllow?.error = error
                }
            }
        })

        etBlock?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val (valid, error) = parseAndValidateRegexList(s?.toString().orEmpty())
                if (error == null) {
                    tilBlock?.error = null
                    this@RedirectSettingsFragment.prefs.sharedPreferences.edit { putStringSet("regex_block", valid) }
                } else {
                    tilBlock?.error = error
                }
            }
        })
    }

    /**
     * If a list still has an error when the fragment pauses, it is not saved and the previously
     * stored set remains.
     */
    override fun onPause() {
        etAllow?.text?.toString()?.let { text ->
            val (validAllow, errAllow) = parseAndValidateRegexList(text)
            if (errAllow == null) {
                prefs.sharedPreferences.edit { putStringSet("regex_allow", validAllow) }
            }
        }

        etBlock?.text?.toString()?.let { text ->
            val (validBlock, errBlock) = parseAndValidateRegexList(text)
            if (errBlock == null) {
                prefs.sharedPreferences.edit { putStringSet("regex_block", validBlock) }
            }
        }
        super.onPause()
    }

    companion object {
        @JvmStatic
        fun parseAndValidateRegexList(raw: String): Pair<Set<String>, String?> {
            val cleaned = raw.split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }

            val invalid = mutableListOf<String>()
            val valid = mutableSetOf<String>()

            cleaned.forEachIndexed { idx, pattern ->
                try {
                    Pattern.compile(pattern, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                    valid.add(pattern)
                } catch (_: Throwable) {
                    invalid.add("${idx + 1}: $pattern")
                }
            }

            // The valid set is returned in both cases, but the callers only store it when the
            // error is null.
            return if (invalid.isEmpty()) {
                valid.toSet() to null
            } else {
                valid.toSet() to "Invalid regex at ${invalid.joinToString(", ")}"
            }
        }
    }
}
