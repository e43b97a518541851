package partisan.weforge.xyz.pulse

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.provider.Settings

import androidx.core.content.ContextCompat

/**
 * The contact-data mimetypes of the built-in messaging apps' call entries, with their labels.
 */
val BUILTIN_SERVICES = mapOf(
    "vnd.android.cursor.item/vnd.org.thoughtcrime.securesms.call" to R.string.destination_signal,
    "vnd.android.cursor.item/vnd.org.telegram.messenger.android.call" to R.string.destination_telegram,
    "vnd.android.cursor.item/vnd.ch.threema.app.call" to R.string.destination_threema
)

/**
 * The name saved for the service, else the built-in label, else the mimetype itself.
 */
fun serviceLabel(context: Context, mimetype: String): String =
    Preferences(context).getServiceName(mimetype)
        ?: BUILTIN_SERVICES[mimetype]?.let { context.getString(it) }
        ?: mimetype

/**
 * The distinct mimetypes of the contacts' data rows; empty when the contacts can't be read.
 */
fun detectContactMimetypes(context: Context): Set<String> = try {
    // Only the mimetype column is read, from every data row. A null cursor gives an empty set.
    context.contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(ContactsContract.Data.MIMETYPE),
        null,
        null,
        null
    )?.use { cursor ->
        buildSet { while (cursor.moveToNext()) cursor.getString(0)?.let { add(it) } }
    } ?: emptySet()
} catch (e: SecurityException) {
    // Thrown without READ_CONTACTS.
    emptySet()
}

fun hasGeneralPermissions(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED

fun hasCallRedirectionRole(context: Context): Boolean =
    context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) == true

fun hasDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

/**
 * The redirection delay slider's label: whole seconds.
 */
fun Float.formatDelay(): String = "${toInt()} s"
