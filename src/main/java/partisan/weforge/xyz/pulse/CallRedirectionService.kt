/*
 * Intercepts each outgoing call through the platform call-redirection hook and decides whether to
 * let it through or send the user to a messaging app linked to the dialed contact. onPlaceCall
 * runs a fixed chain of checks: master switch and permissions, network type, validated internet,
 * roaming, international, blacklist, then block and allow regexes. Any failed check ends with
 * placeCallUnmodified. Surviving numbers go through getRecordsFromPhoneNumber, are filtered by
 * per-mimetype prefs and sorted by priority, and the first record is offered through the popup
 * window or opened directly. prefs and window are set in onCreate, and the companion alias cache
 * is shared by every instance.
 */
package partisan.weforge.xyz.pulse

import android.annotation.SuppressLint
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telephony.TelephonyManager
import android.util.Log

import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Locale
import java.util.regex.Pattern

class CallRedirectionService : android.telecom.CallRedirectionService() {
    companion object {
        // Maps dialed numbers to random aliases so logs never contain the real number
        val aliases = AliasCache()

        /**
         * Patterns are compiled on every call and use find(), so a partial match is enough:
         * "^\+44" matches "+447700900123". A pattern that fails to compile is skipped. An empty
         * set returns false.
         */
        fun matchesAny(patterns: Set<String>, number: String): Boolean {
            for (p in patterns) {
                try {
                    val regex = Pattern.compile(p, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                    if (regex.matcher(number).find()) {
                        return true
                    }
                } catch (_: Throwable) {
                    // ignore invalid regex in prefs
                }
            }
            return false
        }
    }

    /**
     * Both are assigned in onCreate; onPlaceCall and onDestroy would throw
     * UninitializedPropertyAccessException if they ran first.
     */
    lateinit var prefs: Preferences
    lateinit var window: PopupWindow
    /**
     * When this is null, the network lookups below yield null, and the internet check then aborts
     * redirection.
     */
    var connectivityManager: ConnectivityManager? = null

    @SuppressLint("UseKtx")
    fun getRecordsFromPhoneNumber(otherNumber: String): Array<Record> {
        // A set, so identical Record values (same uri and mimetype) collapse; insertion order is
        // kept and becomes the tie order for the later priority sort.
        val records = mutableSetOf<Record>()

        val enabledMimetypes = prefs.enabledServiceMimetypes()
        // Returning early also avoids building an SQL "IN ()" clause with no placeholders.
        if (enabledMimetypes.isEmpty()) {
            Log.d("Redirection", "No services enabled")
            return records.toTypedArray()
        }

        val contactIds = mutableListOf<String>()
        // PhoneLookup matches by number, so several contacts can share one number and all of their
        // ids are collected.
        contentResolver.query(
            Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(otherNumber)
            ),
            arrayOf(ContactsContract.PhoneLookup._ID),
            null,
            null,
            null
        )?.use { cursor ->
            val columnIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)
            while (cursor.moveToNext()) {
                contactIds += cursor.getString(columnIndex)
            }
        }
        if (contactIds.isEmpty()) {
            Log.d("Redirection", "No contact found for this number (PhoneLookup returned nothing)")
            return records.toTypedArray()
        }
        Log.d("Redirection", "PhoneLookup matched ${contactIds.size} contact(s)")

        // One placeholder per value, with ids first and mimetypes second in the args to match the
        // clause order. For example, 2 contacts and 3 mimetypes give "IN (?,?) AND ... IN (?,?,?)"
        // with 5 args.
        contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data._ID,
                ContactsContract.Data.MIMETYPE
            ),
            "${ContactsContract.Data.CONTACT_ID} IN (${contactIds.joinToString(",") { "?" }}) AND ${ContactsContract.Data.MIMETYPE} IN (${enabledMimetypes.joinToString(",") { "?" }})",
            arrayOf(*contactIds.toTypedArray(), *enabledMimetypes.toTypedArray()),
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID)
            val mimetypeIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)
            while (cursor.moveToNext()) {
                records.add(
                    Record(
                        Uri.withAppendedPath(
                            ContactsContract.Data.CONTENT_URI,
                            Uri.encode(cursor.getString(idIndex))
                        ),
                        cursor.getString(mimetypeIndex)
                    )
                )
            }
        }

        return records.toTypedArray()
    }


    override fun onCreate() {
        super.onCreate()
        deleteSharedPreferences("anonymized_numbers")
        prefs = Preferences(this)
        // The popup receives only a weak reference to this service.
        window = PopupWindow(this, WeakReference(this))

        connectivityManager =
            getSystemService(ConnectivityManager::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        window.cancel()
    }

    @Suppress("DEPRECATION")
    override fun onPlaceCall(
        handle: Uri,
        initialHandle: PhoneAccountHandle,
        allowInteractiveResponse: Boolean
    ) {
        // Overlay permission is required only when the popup is enabled. service_enabled defaults
        // to on.
        if (prefs.sharedPreferences.getBoolean("service_enabled", true) &&
            hasGeneralPermissions(this) && hasCallRedirectionRole(this) &&
            (!prefs.popupEnabled || Settings.canDrawOverlays(this))
        ) {
            val rawNumber = handle.schemeSpecificPart
            val alias = synchronized(aliases) {
                // The alias is 24 random bits printed as six zero-padded hex digits (255 becomes
                // "#0000ff"). getOrPut keeps the same number on the same alias, and locking is
                // needed because the cache is shared through the companion.
                aliases.getOrPut(rawNumber) { "#" + String.format("%06x", SecureRandom().nextInt(0x1000000)) }
            }
            // Keeps digits and a '+' only at the first position, so "+1 (555) 010-0000" becomes
            // "+15550100000". This normalized form is used only for regex matching, while
            // rawNumber is used for lookup, blacklist and parsing.
            val num = rawNumber.foldIndexed(StringBuilder()) { index, digits, char ->
                if (index == 0 && char == '+' || char.isDigit()) digits.append(char) else digits
            }.toString()

            Log.d("Redirection", "onPlaceCall triggered: alias=$alias, interactive=$allowInteractiveResponse")

            val currentNetwork = connectivityManager?.getNetworkCapabilities(connectivityManager?.activeNetwork)
            val isWifi = currentNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            val isCellular = currentNetwork?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

            Log.d("Redirection", "isWifi=$isWifi, isCellular=$isCellular")

            // Transports are checked independently, so a network with both is refused if either
            // pref is off. A network with neither, such as ethernet, passes this check.
            if ((isWifi && !(prefs.sharedPreferences.getBoolean("redirect_wifi", true))) ||
                (isCellular && !(prefs.sharedPreferences.getBoolean("redirect_data", true)))
            ) {
                Log.d("Redirection", "Aborting: redirection blocked by current network preference")
                placeCallUnmodified()
                return
            }

            val activeNetwork = connectivityManager?.let { it.getNetworkCapabilities(it.activeNetwork) }
            // Requires a network the system has validated as reaching the internet, not just one
            // that claims internet capability.
            if (activeNetwork == null ||
                !activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                !activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) {
                Log.d("Redirection", "Aborting: no internet connection detected")
                placeCallUnmodified()
                return
            }

            // Roaming filter: only allow redirection if the SIM is currently roaming
            if (prefs.sharedPreferences.getBoolean("redirect_roaming", false)) {
                val tm = getSystemService(TelephonyManager::class.java)
                // A missing TelephonyManager or a blank country ISO counts as roaming, so
                // redirection is still allowed. A SIM country of "de" on network "fr" also counts
                // as roaming.
                val isRoaming = tm?.let { t ->
                    val simCountry = t.simCountryIso?.lowercase()
                    val networkCountry = t.networkCountryIso?.lowercase()
                    simCountry.isNullOrBlank() || networkCountry.isNullOrBlank() || simCountry != networkCountry
                } ?: true

                if (!isRoaming) {
                    Log.d("Redirection", "Aborting: redirect only while roaming, but we're inside home country")
                    placeCallUnmodified()
                    return
                }
            }

            // International-only filter: only allow redirection if number is international
            if (prefs.sharedPreferences.getBoolean("redirect_international", false)) {
                val tm = getSystemService(TelephonyManager::class.java)
                // A missing SIM country, a parse failure, or a null region all count as
                // international. For example, a "us" SIM dialing "+442071234567" resolves to "gb",
                // which differs from "us", so the number is international.
                val isInternational = tm?.let { t ->
                    val simCountry = t.simCountryIso?.lowercase(Locale.ROOT) ?: return@let true
                    val pnu = PhoneNumberUtil.getInstance()
                    try {
                        val numberRegion = pnu.parse(rawNumber, simCountry.uppercase(Locale.ROOT)).let(pnu::getRegionCodeForNumber)?.lowercase(Locale.ROOT)
                        simCountry != numberRegion
                    } catch (e: Exception) {
                        true
                    }
                } ?: true

                if (!isInternational) {
                    Log.d("Redirection", "Aborting: number $alias is not international and pref requires it")
                    placeCallUnmodified()
                    return
                }
            }

            // Blacklist mode: if enabled, numbers in the blacklist are not redirected
            if (prefs.sharedPreferences.getBoolean("blacklist_enabled", false)) {
                // The comparison is an exact string match against the raw dialed number, so a
                // stored entry only hits when formatting matches too.
                val isBlacklisted = prefs.sharedPreferences.getStringSet("blacklisted_contacts", emptySet())
                    ?.contains(rawNumber) == true

                if (isBlacklisted) {
                    Log.d("Redirection", "Aborting: number $alias is not in whitelist while blacklist is enabled")
                    placeCallUnmodified()
                    return
                }
            }

            // The block list is checked before the allow list, so a number matching both is not
            // redirected. An empty allow set lets every number through.
            val blockSet = prefs.sharedPreferences.getStringSet("regex_block", emptySet()) ?: emptySet()
            if (matchesAny(blockSet, num)) {
                Log.d("Redirection", "Aborting: $alias matched BLOCK regex")
                placeCallUnmodified()
                return
            }

            val allowSet = prefs.sharedPreferences.getStringSet("regex_allow", emptySet()) ?: emptySet()
            if (allowSet.isNotEmpty() && !matchesAny(allowSet, num)) {
                Log.d("Redirection", "Aborting: $alias did NOT match any ALLOW regex")
                placeCallUnmodified()
                return
            }

            Log.d("Redirection", "Number $alias is not in filters, processing redirection...")
            // Only SecurityException, such as when contact access is missing, falls back to a
            // normal call; other exceptions propagate.
            val records = try {
                getRecordsFromPhoneNumber(rawNumber).also {
                    Log.d("Redirection", "Found ${it.size} raw redirect apps for number $alias")
                }
            } catch (e: SecurityException) {
                Log.w("Redirection", "SecurityException during record fetch", e)
                placeCallUnmodified()
                return
            }

            // A mimetype without its own pref is enabled only if it is a key of BUILTIN_SERVICES.
            // The sort places lower priority values first, and the array sort is stable, so equal
            // priorities keep query order.
            val filteredRecords = records
                .filter { prefs.sharedPreferences.getBoolean("enabled_${it.mimetype}", BUILTIN_SERVICES.containsKey(it.mimetype)) }
                .toTypedArray().apply {
                    sortWith { a, b ->
                        prefs.getServicePriority(a.mimetype).compareTo(prefs.getServicePriority(b.mimetype))
                    }
                }.toList()

            Log.d("Redirection", "Filtered to ${filteredRecords.size} enabled redirect apps")

            val firstRecord = filteredRecords.firstOrNull()
            if (firstRecord == null) {
                Log.d("Redirection", "Aborting: no suitable redirect apps found for number $alias")
                placeCallUnmodified()
                return
            }

            Log.d("Redirection", "Redirecting call to: ${firstRecord.mimetype} → ${firstRecord.uri}")

            Log.d("Redirection", "Popup ${if (allowInteractiveResponse) "allowed" else "not allowed"} by system; ${if (prefs.popupEnabled) "enabled" else "disabled"} in prefs")
            // This branch neither places nor cancels the call itself; the uri and label go to the
            // window, which holds the service reference given in onCreate.
            if (allowInteractiveResponse && prefs.popupEnabled) {
                window.add(firstRecord.uri, serviceLabel(this, firstRecord.mimetype))
            } else {
                // NEW_TASK is needed to start an activity from a service context. The redirect
                // target is launched before the original call is cancelled.
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = firstRecord.uri
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
                cancelCall()
            }
        } else {
            Log.d("Redirection", "Aborting: redirection disabled in prefs")
            placeCallUnmodified()
        }
    }

    /**
     * Being a data class, equality covers both fields, which is what lets the record set drop
     * duplicate rows.
     */
    data class Record(
        val uri: Uri,
        val mimetype: String
    )
}
