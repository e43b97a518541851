package partisan.weforge.xyz.pulse.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which is part of
 * the device: an in-memory table of contact data rows that a test or run inserts. It answers Data
 * queries with their projection, selection and arguments as given, and PhoneLookup filter lookups
 * with the contacts that have a phone row of that number.
 */
class ContactsStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values))

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        if (uri.pathSegments.first() != "phone_lookup") {
            return db.query("data", projection, selection, selectionArgs, null, null, sortOrder)
        }
        // A phone lookup here returns only the _ID column, unlike the device's provider, which
        // also returns name and number columns.
        val contacts = MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID))
        db.query(
            true, "data", arrayOf("contact_id", "data1"), "mimetype = ?",
            arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE), null, null, null, null
        ).use { phones ->
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(uri.lastPathSegment, phones.getString(1))) {
                    contacts.addRow(arrayOf(phones.getLong(0)))
                }
            }
        }
        return contacts
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update("data", values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete("data", selection, selectionArgs)
}
