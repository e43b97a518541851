/*
 * Keeps the app's settings in the default SharedPreferences, giving each one a property whose
 * getter reads it with a fixed default and whose setter writes it at once through edit. isEnabled
 * joins the user's own switch with the permission, role and overlay checks. Per-type service data
 * lives under keys made by prefixing a mimetype. The service order is stored as one string joined
 * by '|', and both getServicePriority and removeService go through it. The donation token is made
 * on first read and then stored, so every later read returns that same value.
 */
package partisan.weforge.xyz.pulse

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class Preferences(private val context: Context) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Exposes the same instance that every property here uses, so outside reads and writes see the
     * same keys.
     */
    val sharedPreferences: SharedPreferences get() = prefs

    companion object {
        private const val SERVICE_ENABLED = "service_enabled"
        private const val PRIORITY_PREFIX = "priority_"

        private const val POPUP_EFFECT = "popup_effect"

        private const val REGEX_ALLOW = "regex_allow"
        private const val REGEX_BLOCK = "regex_block"
        private const val SERVICE_ORDER_KEY = "service_order"
        private const val DONATION_TOKEN = "donation_token"
        private const val DONATION_ACTIVATED = "donation_activated"

        private const val BLACKLIST_ENABLED = "blacklist_enabled"
        private const val BLACKLISTED_CONTACTS = "blacklisted_contacts"
        private const val POPUP_ENABLED = "popup_enabled"
        private const val REDIRECTION_DELAY = "redirection_delay"
        private const val POPUP_POSITION = "popup_position_y"
        private const val DEFAULT_REDIRECTION_DELAY = 2000L
        private const val DEFAULT_POPUP_POSITION = 333

        private const val REDIRECT_WIFI = "redirect_wifi"
        private const val REDIRECT_DATA = "redirect_data"
        private const val REDIRECT_INTERNATIONAL = "redirect_international"
        private const val REDIRECT_ROAMING = "redirect_roaming"

        private const val MANUAL_SERVICES = "manual_services"
        private const val HIDDEN_SERVICES = "hidden_services"
    }

    /**
     * Defaults to true, so a fresh install counts as switched on by the user.
     */
    var isServiceEnabledByUser: Boolean
        get() = prefs.getBoolean(SERVICE_ENABLED, true)
        set(value) = prefs.edit { putBoolean(SERVICE_ENABLED, value) }

    val isEnabled: Boolean
        get() {
            val userWantsService = isServiceEnabledByUser
            // Returns before any permission check runs when the user has switched the service off.
            if (!userWantsService) return false

            val hasPermissions = hasGeneralPermissions(context)
            val isDefaultApp = hasCallRedirectionRole(context)
            // Overlay permission is needed only while the popup is on; with the popup off this
            // term is simply true.
            val canDrawOverlays = !popupEnabled || hasDrawOverlays(context)

            return hasPermissions && isDefaultApp && canDrawOverlays
        }

    var popupEffect: PopupEffect
        get() {
            // With nothing stored, or a null result, the name falls back to FADE before it is
            // parsed.
            val name = prefs.getString(POPUP_EFFECT, PopupEffect.FADE.name) ?: PopupEffect.FADE.name
            return try {
                PopupEffect.valueOf(name)
            } catch (e: IllegalArgumentException) {
                // A stored name matching no constant is cleared, so this and later reads fall back
                // to FADE.
                prefs.edit { remove(POPUP_EFFECT) }
                PopupEffect.FADE
            }
        }
        set(value) = prefs.edit { putString(POPUP_EFFECT, value.name) }

    // --- Blacklist ---
    var isBlacklistEnabled: Boolean
        get() = prefs.getBoolean(BLACKLIST_ENABLED, false)
        set(value) = prefs.edit { putBoolean(BLACKLIST_ENABLED, value) }

    // --- Donation & Token Logic ---
    var isDonationActivated: Boolean
        get() = prefs.getBoolean(DONATION_ACTIVATED, false)
        set(value) = prefs.edit { putBoolean(DONATION_ACTIVATED, value) }

    var donationToken: String
        get() {
            val saved = prefs.getString(DONATION_TOKEN, null)
            // A missing token is generated and written at once, so the first read and every later
            // read agree.
            return saved ?: generateAndStoreToken()
        }
        set(value) = prefs.edit { putString(DONATION_TOKEN, value) }

    private fun generateAndStoreToken(): String {
        val allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        // Wraps SecureRandom as a Kotlin Random so it can be handed to random(random) below.
        val random = SecureRandom().asKotlinRandom()
        // Builds 16 characters, each drawn from the 62 letters and digits above.
        val token = (1..16).map { allowedChars.random(random) }.joinToString("")
        prefs.edit { putString(DONATION_TOKEN, token) }
        return token
    }

    enum class PopupEffect {
        /**
         * RANDOM and NONE exist as settings but are filtered out of availablePopupEffects.
         */
        NONE, FADE, POP_SCALE, DROP_IN, FLIP_3D, MATRIX_RAIN, SLIDE_IN_RIGHT, RGB_PULSE, RANDOM
    }

    var popupEnabled: Boolean
        get() = prefs.getBoolean(POPUP_ENABLED, true)
        set(value) = prefs.edit { putBoolean(POPUP_ENABLED, value) }

    var redirectionDelay: Long
        get() = prefs.getLong(REDIRECTION_DELAY, DEFAULT_REDIRECTION_DELAY)
        set(value) = prefs.edit { putLong(REDIRECTION_DELAY, value) }

    var popupPositionY: Int
        get() = prefs.getInt(POPUP_POSITION, DEFAULT_POPUP_POSITION)
        set(value) = prefs.edit { putInt(POPUP_POSITION, value) }

    var redirectOnWifi: Boolean
        get() = prefs.getBoolean(REDIRECT_WIFI, true)
        set(value) = prefs.edit { putBoolean(REDIRECT_WIFI, value) }

    var redirectOnData: Boolean
        get() = prefs.getBoolean(REDIRECT_DATA, true)
        set(value) = prefs.edit { putBoolean(REDIRECT_DATA, value) }

    var redirectInternationalOnly: Boolean
        get() = prefs.getBoolean(REDIRECT_INTERNATIONAL, false)
        set(value) = prefs.edit { putBoolean(REDIRECT_INTERNATIONAL, value) }

    var redirectIfRoaming: Boolean
        get() = prefs.getBoolean(REDIRECT_ROAMING, false)
        set(value) = prefs.edit { putBoolean(REDIRECT_ROAMING, value) }

    /**
     * A mimetype "a/b" gives the keys "enabled_a/b", "name_a/b" and "priority_a/b".
     */
    private fun makeKeyEnabled(mimetype: String): String = "enabled_$mimetype"
    private fun makeKeyName(mimetype: String): String = "name_$mimetype"
    private fun makeKeyPriority(mimetype: String): String = "$PRIORITY_PREFIX$mimetype"

    val availablePopupEffects: List<PopupEffect>
        get() {
            val donationFeatures = listOf(
                PopupEffect.FLIP_3D, PopupEffect.MATRIX_RAIN,
                PopupEffect.SLIDE_IN_RIGHT, PopupEffect.RGB_PULSE
            )

            // Lo sblocco avviene SOLO se 'isDonationActivated' è true
            val isUnlocked = isDonationActivated

            // Locked, the first filter leaves NONE, FADE, POP_SCALE, DROP_IN and RANDOM; the
            // second then leaves FADE, POP_SCALE and DROP_IN. Unlocked, the result is the seven
            // effects from FADE through RGB_PULSE.
            return PopupEffect.entries.filter { effect ->
                isUnlocked || effect !in donationFeatures
            }
                // RANDOM e NONE non compaiono nella lista
                .filter { it != PopupEffect.RANDOM && it != PopupEffect.NONE }
        }

    fun isServiceEnabled(mimetype: String): Boolean {
        // A type that was never given a flag counts as enabled.
        return prefs.getBoolean(makeKeyEnabled(mimetype), true)
    }

    fun getServicePriority(mimetype: String): Int {
        // Priority is the type's position in serviceOrder, so with the order [a, b], "b" gives 1
        // and an unlisted "c" gives Int.MAX_VALUE and sorts last.
        val index = serviceOrder.indexOf(mimetype)
        return if (index == -1) Int.MAX_VALUE else index
    }

    fun setServiceEnabled(mimetype: String, enabled: Boolean) =
        prefs.edit { putBoolean(makeKeyEnabled(mimetype), enabled) }

    /**
     * The types whose flag is on; a built-in type with no stored flag counts as on.
     */
    fun enabledServiceMimetypes(): Set<String> =
        BUILTIN_SERVICES.keys.filter(::isServiceEnabled).toSet() +
            prefs.all.filter { (key, value) -> key.startsWith(makeKeyEnabled("")) && value == true }
                .keys.map { it.removePrefix(makeKeyEnabled("")) }

    fun getServiceName(mimetype: String): String? = prefs.getString(makeKeyName(mimetype), null)

    fun setServiceName(mimetype: String, name: String) =
        prefs.edit { putString(makeKeyName(mimetype), name) }

    /**
     * Hides the type from the services list and switches it off, so a built-in one is not
     * redirected to either; its name and its place in the order are dropped.
     */
    fun removeService(mimetype: String) {
        // The + and - below build new sets rather than changing the sets returned here.
        val hidden = prefs.getStringSet(HIDDEN_SERVICES, emptySet()) ?: emptySet()
        val manual = prefs.getStringSet(MANUAL_SERVICES, emptySet()) ?: emptySet()
        prefs.edit {
            putStringSet(HIDDEN_SERVICES, hidden + mimetype)
            putStringSet(MANUAL_SERVICES, manual - mimetype)
            putBoolean(makeKeyEnabled(mimetype), false)
            remove(makeKeyName(mimetype))
        }
        // The order is rewritten in its own edit, after the first one, with the type taken out.
        serviceOrder = serviceOrder - mimetype
    }

    fun setServicePriority(mimetype: String, priority: Int) =
        prefs.edit { putInt(makeKeyPriority(mimetype), priority) }

    var regexAllowPatterns: Set<String>
        get() = prefs.getStringSet(REGEX_ALLOW, emptySet()) ?: emptySet()
        set(patterns) = prefs.edit { putStringSet(REGEX_ALLOW, patterns) }

    var regexBlockPatterns: Set<String>
        get() = prefs.getStringSet(REGEX_BLOCK, emptySet()) ?: emptySet()
        set(patterns) = prefs.edit { putStringSet(REGEX_BLOCK, patterns) }

    var blacklistedContacts: Set<String>
        get() = prefs.getStringSet(BLACKLISTED_CONTACTS, emptySet()) ?: emptySet()
        set(contacts) = prefs.edit { putStringSet(BLACKLISTED_CONTACTS, contacts) }

    fun isContactWhitelisted(phoneNumber: String): Boolean {
        // Any number not in the blacklist counts as allowed, and matching is exact string
        // equality.
        return !blacklistedContacts.contains(phoneNumber)
    }

    fun setContactWhitelisted(phoneNumber: String, allowed: Boolean) {
        // The stored set is copied into a mutable set, changed, and then written back whole
        // through the setter.
        val currentSet = blacklistedContacts.toMutableSet()
        if (allowed) {
            currentSet.remove(phoneNumber)
        } else {
            currentSet.add(phoneNumber)
        }
        blacklistedContacts = currentSet
    }

    var serviceOrder: List<String>
        get() {
            val rawString = prefs.getString(SERVICE_ORDER_KEY, null)
            // Blank pieces are dropped, so "a|b||" reads as [a, b], and a missing or empty string
            // gives an empty list.
            return rawString?.split("|")?.filter { it.isNotBlank() } ?: emptyList()
        }
        set(value) {
            // A list [a, b] is stored as "a|b"; an empty list is stored as an empty string.
            val rawString = value.joinToString("|")
            prefs.edit { putString(SERVICE_ORDER_KEY, rawString) }
        }
}
