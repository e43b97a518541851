/*
 * Robolectric tests drive MainActivity's service settings screen, with ContactsStandIn registered
 * as the contacts provider before each launch. Each test acts through the add menu, the service
 * dialog, the recycler rows and the drag helper. After each step it idles the main looper so
 * posted work runs. It then checks the fragment's ordered mimetypes and, through a Preferences
 * built on the same application, what was stored, so open() can relaunch and show what is kept.
 */
package partisan.weforge.xyz.pulse

import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import partisan.weforge.xyz.pulse.stubs.ContactsStandIn

@RunWith(RobolectricTestRunner::class)
class ServiceSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Preferences(app)
    private val builtins = BUILTIN_SERVICES.keys.toList()
    private val work = "vnd.android.cursor.item/vnd.work.call"
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        open()
    }

    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Runs every task queued on the main looper; dialogs, rows and list changes appear only after
     * this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val fragment get() = activity.supportFragmentManager.fragments.single() as ServiceSettingsFragment
    private val recycler get() = activity.findViewById<RecyclerView>(R.id.serviceRecycler)
    private fun listed() = fragment.orderedServices.map { it.mimetype }
    private fun row(position: Int) = recycler.findViewHolderForAdapterPosition(position) as ServiceViewHolder

    /**
     * Walks the view tree depth first, so save() relies on the name field coming before the
     * mimetype field.
     */
    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Fills the open service dialog and saves; returns it with its two inputs. */
    private fun save(name: String, mimetype: String): Pair<AlertDialog, List<EditText>> {
        idle()
        // The latest dialog is the one opened by the caller's preceding click.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val inputs = edits(dialog.window!!.decorView)
        inputs[0].setText(name)
        inputs[1].setText(mimetype)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog to inputs
    }

    @Test
    fun addedServiceIsListedLastAndKept() {
        shadowOf(activity).clickMenuItem(R.id.add)
        val (dialog, _) = save("Work", work)
        assertFalse(dialog.isShowing)
        assertEquals(builtins + work, listed())
        // Row 3 is the position right after the three built-ins, where the added service lands.
        assertEquals("Work", row(3).label.text.toString())
        assertTrue(row(3).checkbox.isChecked)
        assertEquals(builtins + work, prefs.serviceOrder)
    }

    @Test
    fun dialogRefusesEmptyNameBadMimetypeAndDuplicate() {
        shadowOf(activity).clickMenuItem(R.id.add)
        val refusals = listOf(
            Triple("", work, R.string.service_invalid_name),
            Triple("Work", "work call", R.string.service_invalid_mimetype),
            Triple("Work", builtins[0], R.string.service_duplicate),
        )
        // A refused save leaves the same dialog open, so each case reuses it; clearing errors
        // afterwards lets firstNotNullOf find only the new message, and it throws if no input has
        // one.
        for ((name, mimetype, message) in refusals) {
            val (dialog, inputs) = save(name, mimetype)
            assertTrue(dialog.isShowing)
            assertEquals(activity.getString(message), inputs.firstNotNullOf { it.error }.toString())
            inputs.forEach { it.error = null }
        }
        assertEquals(builtins, listed())
    }

    @Test
    fun editKeepsThePlaceRemoveHidesAndOrderAndFlagsAreKept() {
        row(1).edit.performClick()
        save("Work", work)
        assertEquals(listOf(builtins[0], work, builtins[2]), listed())
        assertEquals("Work", row(1).label.text.toString())

        // Edits row 0, whose neutral button raises a second dialog; the positive button of that
        // latest dialog confirms the removal.
        row(0).edit.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(work, builtins[2]), listed())
        assertFalse(builtins[0] in prefs.enabledServiceMimetypes())

        // Unchecks the service in row 1 before the drag moves it to the top; clearView ends the
        // drag, and only then is the new order checked in preferences.
        row(1).checkbox.performClick()
        fragment.serviceAdapter!!.dragHelper.run {
            onMove(recycler, row(1), row(0))
            clearView(recycler, row(0))
        }
        assertEquals(listOf(builtins[2], work), prefs.serviceOrder)

        // Relaunching reads order and flags back from preferences, so the unchecked service stays
        // first and off.
        open()
        assertEquals(listOf(builtins[2], work), listed())
        assertEquals(listOf(false, true), listOf(row(0), row(1)).map { it.checkbox.isChecked })
    }

    @Test
    fun showAllListsTheContactsOtherMimetypes() {
        val other = "vnd.android.cursor.item/vnd.other.profile"
        // Adds a data row with only a contact id and a mimetype that is not built in.
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("contact_id", 1)
            put("mimetype", other)
        })
        activity.findViewById<View>(R.id.showAllCheckbox).performClick()
        // Polls up to 50 times, sleeping 20 ms before each idle, so the load has about one second
        // to show the new mimetype.
        repeat(50) { if (other !in listed()) { Thread.sleep(20); idle() } }
        assertEquals(builtins + other, listed())
    }
}
