/*
 * Popup settings screen that ties Preferences to a delay slider, a vertical-position slider, an
 * effect spinner and a preview button. These controls are enabled only while popup is on. On
 * resume the app-bar toggle is shown with OverlayResultCallback, and on pause it is hidden.
 * Dragging the position slider also moves a popup that is currently shown. An effect that is
 * locked can be picked only for a long-press preview and is never saved.
 */
package partisan.weforge.xyz.pulse

import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import android.util.Log

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import partisan.weforge.xyz.pulse.Preferences.PopupEffect
import partisan.weforge.xyz.pulse.databinding.FragmentPopupSettingsBinding

class PopupSettingsFragment : Fragment() {
	var _binding: FragmentPopupSettingsBinding? = null
	/**
	 * Throws before onCreateView and after onDestroyView, which is why OverlayResultCallback
	 * checks _binding first.
	 */
	private val binding get() = _binding!!
	lateinit var prefs: Preferences
	lateinit var window: PopupWindow
	var pendingPreviewEffect: PopupEffect? = null

	/**
	 * Registered as a property initializer so it exists before the fragment is started.
	 * OverlayResultCallback uses it to open the overlay-permission screen.
	 */
	val overlayPermissionLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult(), OverlayResultCallback(this))


	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		_binding = FragmentPopupSettingsBinding
			.inflate(inflater, container, false)
		return binding.root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		_binding = null
	}

	override fun onPause() {
		super.onPause()
		(requireActivity() as? MainActivity)?.setupPopupToggle(false, false, null)
	}

	override fun onResume() {
		super.onResume()
		updateSpinner()
		(requireActivity() as? MainActivity)?.setAppBarTitle(arrayOf(getString(R.string.settings_name), getString(R.string.popup_name)))
		// Runs again after returning from the permission screen, so the toggle shows the current
		// preference.
		setupToggle()
	}

	override fun onViewCreated(
		view: View,
		savedInstanceState: Bundle?
	) {
		super.onViewCreated(view, savedInstanceState)
		prefs = Preferences(requireContext())
		window = PopupWindow(requireContext(), null)

		binding.popupPreview.setOnClickListener { _ ->
			window.preview(false)
		}

		// With a locked effect pending, prefs.popupEffect is swapped only for the preview call and
		// then restored. Returning true consumes the long press.
		binding.popupPreview.setOnLongClickListener { _ ->
			pendingPreviewEffect?.let { preview ->
				val temporaryEffect = prefs.popupEffect
				prefs.popupEffect = preview
				window.preview(true)
				prefs.popupEffect = temporaryEffect
			} ?: run {
				window.preview(true)
			}
			true
		}

		// Prefs hold milliseconds and the slider holds seconds. The Long division drops the
		// fraction, so 2500 ms shows as 2.0, while the listener turns 2.5 into 2500.
		binding.redirectionDelay.value = (
			prefs.redirectionDelay / 1000L).toFloat()
		binding.redirectionDelay.setLabelFormatter { value ->
			value.formatDelay()
		}
		binding.redirectionDelay.addOnChangeListener { _, value, _ ->
			prefs.redirectionDelay =
				(value * 1000f).toLong()
		}

		updateSpinner()

		val windowManager = requireContext().getSystemService(WindowManager::class.java)!!
		// Window metrics are only available from API 30 on
		val deviceHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			windowManager.currentWindowMetrics.bounds.height()
		} else {
			val metrics = DisplayMetrics()
			requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
			metrics.heightPixels
		}

		// The slider spans the display height in pixels.
		binding.popupHeightSlider.valueFrom = 0f
		binding.popupHeightSlider.valueTo = deviceHeight.toFloat()

		// The saved position is applied before the listener is attached, so this initial set does
		// not write back to prefs; one saved on a taller screen is clamped like the listener's.
		binding.popupHeightSlider.value = prefs.popupPositionY.coerceIn(0, deviceHeight).toFloat()

		binding.popupHeightSlider.addOnChangeListener { _, value, fromUser ->
			val clampedY = value.toInt().coerceIn(0, deviceHeight)
			prefs.popupPositionY = clampedY

			// Only a user drag moves the live popup, and only when its view is attached to a
			// window.
			if (fromUser && ::window.isInitialized && window.view.parent != null) {
				try {
					val lp = window.layoutParams
					lp.y = clampedY
					window.windowManager?.updateViewLayout(window.view, lp)

					// A matrix overlay, if present, gets the same y. Its stored params are used,
					// or else the overlay's own params.
					window.matrixOverlay?.let { overlay ->
						val lpMatrix = window.matrixLayoutParams
							?: overlay.layoutParams as? WindowManager.LayoutParams
						lpMatrix?.let {
							it.y = clampedY
							window.matrixLayoutParams = it
							window.windowManager?.updateViewLayout(overlay, it)
						}
					}
				} catch (e: Exception) {
					// Failures are logged so a drag never crashes the screen.
					Log.e("PopupWindow", "updatePosition() failed", e)
				}
			}
		}

		// Controls start enabled or disabled to match the saved popup state.
		updateControls(prefs.popupEnabled)
	}

	fun setupToggle() {
		(getActivity() as? MainActivity)?.setupPopupToggle(true, prefs.popupEnabled, OverlayResultCallback(this))
	}

	fun updateControls(
		enabled: Boolean
	) {
		binding.redirectionDelay.isEnabled = enabled
		binding.popupHeightSlider.isEnabled = enabled
		binding.popupPreview.isEnabled = enabled
		binding.popupEffectSpinner.isEnabled = enabled
		binding.popupEffectLabel.isEnabled = enabled
	}

	/**
	 * Labels are taken from the string array by ordinal, falling back to the enum name. Effects
	 * that are not free get a lock mark unless donation is activated, and NONE and RANDOM never
	 * do.
	 */
	fun updateSpinner() {
		val names = requireContext().resources
			.getStringArray(R.array.popup_effects)
		val freePopupEffects = prefs.availablePopupEffects
		val aEffects = freePopupEffects +
			listOf(PopupEffect.NONE, PopupEffect.RANDOM)

		val displayNames = PopupEffect.values().mapIndexed { i, effect ->
			val name = if (i in names.indices) names[i] else effect.name
			if (prefs.isDonationActivated || effect in aEffects) {
				name
			} else {
				"$name 🔒"
			}
		}

		val spinnerAdapter = ArrayAdapter(
			requireContext(),
			android.R.layout.simple_spinner_item,
			displayNames
		)
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		binding.popupEffectSpinner.adapter = spinnerAdapter
		pendingPreviewEffect = null
		// List positions equal PopupEffect ordinals, so the saved effect shows as selected.
		binding.popupEffectSpinner.setSelection(prefs.popupEffect.ordinal)
		binding.popupEffectSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(
				parent: AdapterView<*>,
				view: View?,
				position: Int,
				id: Long
			) {
				// The position maps straight to an ordinal because displayNames follows
				// PopupEffect.values().
				val selected = PopupEffect.values()[position]
				if (prefs.isDonationActivated ||
					selected in prefs.availablePopupEffects || 
					selected == PopupEffect.NONE || selected == PopupEffect.RANDOM) {
					pendingPreviewEffect = null
					prefs.popupEffect = selected
				} else {
					// The locked choice is not saved. prefs keeps the previous effect, and this
					// one serves only the long-press preview.
					pendingPreviewEffect = selected
					Toast.makeText(
						requireContext(),
						getString(R.string.donate_lock),
						Toast.LENGTH_SHORT
					).show()
				}
			}
			override fun onNothingSelected(parent: AdapterView<*>) {}
		}
	}

}
