/*
 * Builds a settings screen that lists contact-data services, keyed by mimetype, and lets the user
 * reorder them by dragging and add, edit or remove them through a dialog. onViewCreated hands the
 * adapter a list that refill later clears and refills in place from preferences and the saved
 * order. The scan path, the checkbox, dialog saves and removals all end in refill. When "show all"
 * is checked, mimetypes detected on a background thread are kept in `detected` and applied only
 * while the view still exists. While resumed, the fragment installs an add action in MainActivity,
 * and it removes that action on pause.
 */
package partisan.weforge.xyz.pulse

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import partisan.weforge.xyz.pulse.databinding.FragmentServiceSettingsBinding

class ServiceSettingsFragment : Fragment() {

private var _binding: FragmentServiceSettingsBinding? = null
/**
 * Throws if read before onCreateView or after onDestroyView, so background callbacks check
 * `_binding` instead.
 */
private val binding get() = _binding!!
var serviceAdapter: ServiceAdapter? = null
/**
 * onViewCreated sets this to the list given to the adapter, and refill mutates it rather than
 * reassigning it.
 */
var orderedServices = mutableListOf<ServiceEntry>()
/**
 * Mimetypes found by detection, kept empty whenever the "show all" box is unchecked.
 */
var detected = emptySet<String>()

override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
val view = inflater.inflate(R.layout.fragment_service_settings, group, false)
val serviceHeader = view.findViewById<TextView>(R.id.serviceHeader)
val serviceRecycler = view.findViewById<RecyclerView>(R.id.serviceRecycler)
val showAllCheckbox = view.findViewById<CheckBox>(R.id.showAllCheckbox)
// Builds the binding by hand and throws with the resource name of the first missing view.
if (serviceHeader == null || serviceRecycler == null || showAllCheckbox == null) {
val id = when {
    serviceHeader == null -> R.id.serviceHeader
    serviceRecycler == null -> R.id.serviceRecycler
    else -> R.id.showAllCheckbox
}
throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(id)}")
}
val binding =
FragmentServiceSettingsBinding(view as ConstraintLayout, serviceRecycler, showAllCheckbox)
_binding = binding
return binding.root
}

override fun onDestroyView() {
super.onDestroyView()
_binding = null
}

/**
 * Drops the add callback and hides the menu item so the shared add button does nothing for this
 * screen while it is not in front.
 */
override fun onPause() {
super.onPause()
(requireActivity() as? MainActivity)?.apply {
    onAddClick = null
    addMenuItem?.isVisible = false
}
}

override fun onResume() {
super.onResume()
(requireActivity() as? MainActivity)?.apply {
    setAppBarTitle(arrayOf(getString(R.string.settings_name), getString(R.string.services_name)))
}
(requireActivity() as? MainActivity)?.apply {
    onAddClick = { showServiceDialog(null) }
    addMenuItem?.isVisible = true
}
}

override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
val serviceStore = Preferences(requireContext())
val items = ArrayList<ServiceEntry>()
// The first callback stores the dragged order as a list of mimetypes, and the second opens the
// edit dialog for a tapped entry.
val adapter = ServiceAdapter(
    requireContext(),
    items,
    { order -> serviceStore.serviceOrder = (order as List<*>).map { (it as ServiceEntry).mimetype } },
    { item -> showServiceDialog(item as ServiceEntry) })
serviceAdapter = adapter
orderedServices = items
// Unchecking clears detections and redraws without scanning, while checking starts a new
// detection.
binding.showAllCheckbox.setOnCheckedChangeListener { _, checked ->
if (checked) scan() else {
detected = emptySet()
refill()
}
}
scan()
binding.serviceRecycler.adapter = adapter
binding.serviceRecycler.layoutManager = LinearLayoutManager(requireContext())
val dragHelper = ItemTouchHelper(adapter.dragHelper)
dragHelper.attachToRecyclerView(binding.serviceRecycler)
// Dragging starts only when the adapter asks for it, through this listener.
adapter.dragStartListener = ItemCallback { holder -> dragHelper.startDrag(holder as RecyclerView.ViewHolder) }
}

fun refill() {
val context = context ?: return
val serviceStore = Preferences(context)
val prefs = serviceStore.sharedPreferences
// Null results become empty sets so the set operations below never see null.
val manual = prefs.getStringSet("manual_services", emptySet()) ?: emptySet()
val hidden = prefs.getStringSet("hidden_services", emptySet()) ?: emptySet()
// Hidden services are left out unless they were added manually
val all = (BUILTIN_SERVICES.keys + manual + serviceStore.enabledServiceMimetypes() + detected)
.distinct().filter { (it !in manual && it in hidden).not() }
// A service with no stored flag counts as enabled only if it is built in.
val entries = all.map {
ServiceEntry(
    it,
    serviceLabel(context, it),
    PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("enabled_$it", it in BUILTIN_SERVICES),
    it in manual
)
}
val saved = serviceStore.serviceOrder
// Saved order comes first, and saved mimetypes that no longer match an entry are dropped. For
// example, saved [b, a] with entries [a, c, b] gives [b, a], and the next line appends c to give
// [b, a, c].
val ordered = saved.mapNotNull { mime -> entries.find { it.mimetype == mime } }.toMutableList()
ordered += entries.filter { e -> ordered.none { it.mimetype == e.mimetype } }
// Refills the adapter's list in place so it sees the change after the notify call.
orderedServices.clear()
orderedServices.addAll(ordered)
serviceAdapter?.notifyDataSetChanged()
}

/**
 * When unchecked, only redraws without detection. When checked, it redraws at once with the old
 * detections, then detects off the main thread.
 */
fun scan() {
if (!binding.showAllCheckbox.isChecked) {
detected = emptySet()
refill()
return
}
refill()
val appCtx = requireContext().applicationContext
Thread {
val contactMimetypes = detectContactMimetypes(appCtx)
(activity ?: return@Thread).runOnUiThread {
    if (_binding != null) {
        detected = contactMimetypes
        refill()
    }
}
}.start()
}

fun showServiceDialog(existing: ServiceEntry?) {
val context = requireContext()
val serviceStore = Preferences(context)
val nameInput = EditText(context).apply {
hint = getString(R.string.service_name_hint)
inputType = InputType.TYPE_CLASS_TEXT
filters = arrayOf(InputFilter.LengthFilter(30))
setText(existing?.label ?: "")
}
// Suggestions start with built-in and already detected mimetypes, and the thread below adds the
// rest.
val known = BUILTIN_SERVICES.keys + detected
val mimetypeAdapter =
ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, known.toMutableList())
val mimetypeInput = AutoCompleteTextView(context).apply {
hint = getString(R.string.service_id_hint)
inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
setAdapter(mimetypeAdapter)
threshold = 1
setText(existing?.mimetype ?: "")
setOnClickListener { showDropDown() }
// Picking a suggestion fills the name with that service's label, but only if the user has not
// typed a name.
onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
if (nameInput.text.isBlank()) {
val selected = mimetypeAdapter.getItem(position) ?: ""
nameInput.setText(serviceLabel(context, selected))
}
}
}
val appCtx = context.applicationContext
// Runs a fresh detection for suggestions and adds only mimetypes not already offered.
Thread {
val found = detectContactMimetypes(appCtx)
activity?.runOnUiThread {
    mimetypeAdapter.addAll(found.filter { it !in known })
}
}.start()
val dialog = MaterialAlertDialogBuilder(context)
.setTitle(if (existing == null) R.string.service_add else R.string.service_edit_title)
.setView(LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    // 16dp converted to pixels. At density 2 this gives 32px on the sides and 16px at the top.
    val padding = (16 * requireContext().resources.displayMetrics.density).toInt()
    setPadding(padding, padding / 2, padding, 0)
    arrayOf<View>(nameInput, mimetypeInput).forEach { addView(it) }
})
.setPositiveButton(R.string.service_save, null)
.setNegativeButton(R.string.service_cancel, null)
if (existing != null) {
// Removal asks for confirmation first, then redraws the list.
dialog.setNeutralButton(R.string.service_remove) { _, _ ->
MaterialAlertDialogBuilder(context)
.setTitle(
resources.getString(
    R.string.service_remove_title,
    existing.label
)
)
.setPositiveButton(R.string.service_remove) { _, _ ->
    serviceStore.removeService(existing.mimetype)
    refill()
}
.setNegativeButton(R.string.service_cancel, null)
.show()
}
}
dialog.create().apply {
setOnShowListener {
    // Own click listener so the dialog stays open on invalid input
    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val typedName = nameInput.text.toString().trim()
        val typedMime = mimetypeInput.text.toString().trim()
        if (typedName.isEmpty()) {
            nameInput.error = getString(R.string.service_invalid_name)
            return@setOnClickListener
        }
        // A mimetype must contain '/' and may hold neither whitespace nor '|'.
        if ('/' !in typedMime || typedMime.any { it.isWhitespace() || it == '|' }) {
            mimetypeInput.error = getString(R.string.service_invalid_mimetype)
            return@setOnClickListener
        }
        // Keeping the entry's own mimetype is allowed, but any other mimetype already in the list
        // is rejected.
        if (typedMime != existing?.mimetype && orderedServices.any { it.mimetype == typedMime }) {
            mimetypeInput.error = getString(R.string.service_duplicate)
            return@setOnClickListener
        }
        val prefs = serviceStore.sharedPreferences
        // The order is captured before any removal so the edited entry's old position can still be
        // found below.
        val order = orderedServices.map { it.mimetype }.toMutableList()
        // A new entry starts enabled. An edit that keeps its mimetype only renames, redraws and
        // closes, yielding null to stop here. An edit that changes the mimetype removes the old
        // service and carries over its enabled state.
        val wasEnabled = when {
            existing !== null -> run {
                val prev = existing.mimetype
                if (prev == typedMime) {
                    serviceStore.setServiceName(typedMime, typedName)
                    refill()
                    dismiss()
                    return@run null
                }
                val prevEnabled = existing.enabled
                serviceStore.removeService(prev)
                prevEnabled
            }

            else -> true
        } ?: return@setOnClickListener
        // Removes the mimetype from the hidden set and adds it to the manual set, so refill lists
        // it.
        val hidden = prefs.getStringSet("hidden_services", emptySet()) ?: emptySet()
        prefs.edit { putStringSet("hidden_services", hidden - typedMime) }
        val manual = prefs.getStringSet("manual_services", emptySet()) ?: emptySet()
        prefs.edit { putStringSet("manual_services", manual + typedMime) }
        serviceStore.setServiceName(typedMime, typedName)
        prefs.edit().putBoolean("enabled_$typedMime", wasEnabled).apply()
        // An edited entry keeps its old slot, and a new one goes to the end.
        val replaceIndex = existing?.mimetype?.let { order.indexOf(it) } ?: -1
        if (replaceIndex != -1) order[replaceIndex] = typedMime else order.add(typedMime)
        serviceStore.serviceOrder = order
        refill()
        dismiss()
    }
}
show()
}
}
}
