/*
 * Shows a themed overlay card above other apps while an outgoing call waits to be redirected, and
 * animates it in and out with a chosen effect. add(uri, label) fills in the text, attaches the
 * card and schedules a PopupWindowRedirectRunnable on the main-thread handler. A tap runs
 * PopupWindowClickListener, which cancels that task instead. remove() plays the exit animation
 * matching currentEffect, and the view is detached only through PopupWindowDisappearEndRunnable,
 * which checks the generation counter that add() bumps, so a popup shown again mid-animation is
 * not torn down. The matrix rain effect adds a second overlay window, tracked in matrixOverlay and
 * removed separately.
 */
package partisan.weforge.xyz.pulse

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.DynamicColors
import java.lang.ref.WeakReference

/**
 * service may be null, but add(uri, label) dereferences both it and its referent with !!, so both
 * must be present there.
 */
class PopupWindow(context: Context, val service: WeakReference<CallRedirectionService>?) {
	val themedCtx: ContextThemeWrapper
	val prefs: Preferences
	val windowManager: WindowManager?
	val audioManager: AudioManager?
	val view: View
	val layoutParams: WindowManager.LayoutParams
	val handler: Handler
	/**
	 * Bumped by every add(); a disappear callback captured under an older value is dropped.
	 */
	var generation = 0
	var rgbPulseAnimator: ValueAnimator? = null
	/**
	 * Effect actually played by the last animateAppear, with RANDOM already resolved;
	 * animateDisappear picks its exit animation from it.
	 */
	var currentEffect = Preferences.PopupEffect.NONE
	/**
	 * The single delayed task on handler, either a redirect or a preview removal; each new one
	 * removes the previous one, and cancel() clears it.
	 */
	var pendingTask: Runnable? = null
	/**
	 * Rain overlay currently attached, or null; cleared by whichever removal path finishes first.
	 */
	var matrixOverlay: MatrixRainView? = null
	var matrixLayoutParams: WindowManager.LayoutParams? = null
	
	init {
		// Starts from the app theme and, when the platform offers dynamic colors, layers the
		// theme's dynamic color overlay on top, so later attribute lookups and the inflated card
		// use those colors; a zero id means no overlay is defined and the base theme stays.
		var themedCtx: ContextThemeWrapper = ContextThemeWrapper(context, R.style.Theme_Pulse)
		if (DynamicColors.isDynamicColorAvailable()) {
			val ta = themedCtx.obtainStyledAttributes(intArrayOf(R.attr.dynamicColorThemeOverlay))
			val dynId = ta.getResourceId(0, 0)
			ta.recycle()
			if (dynId != 0) {
				themedCtx = ContextThemeWrapper(themedCtx, dynId)
			}
		}
		this.themedCtx = themedCtx
		prefs = Preferences(this.themedCtx)
		windowManager = this.themedCtx.getSystemService(WindowManager::class.java)
		audioManager = this.themedCtx.getSystemService(AudioManager::class.java)
		
		// Inflated without a parent because the window manager, not a view hierarchy, hosts it.
		view = LayoutInflater.from(this.themedCtx).inflate(R.layout.popup, null)
		layoutParams = WindowManager.LayoutParams().apply {
			this.format = PixelFormat.TRANSLUCENT
			// Not focusable, so key input stays with the app underneath while the card shows.
			this.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			this.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
			// With bottom gravity, y is the distance up from the screen's bottom edge, taken from
			// the stored popup position.
			this.gravity = Gravity.BOTTOM
			this.width = WindowManager.LayoutParams.WRAP_CONTENT
			this.height = WindowManager.LayoutParams.WRAP_CONTENT
			this.y = prefs.popupPositionY
		}
		// Main-looper handler, so delayed redirect and preview tasks run on the UI thread that
		// owns the view.
		handler = Handler(Looper.getMainLooper())
		view.setOnClickListener(
			PopupWindowClickListener(this)
		)
		// A failure here is only logged and the card keeps its layout colors; the LTGRAY and
		// DKGRAY fallbacks apply when an attribute has no color.
		try {
			val typedArray = themedCtx.obtainStyledAttributes(
				intArrayOf(
					R.attr.colorSurface,
					R.attr.colorOnSurface,
					R.attr.colorPrimaryVariant
				)
			)
			val surfaceColor = typedArray.getColor(0, Color.LTGRAY)
			val onSurfaceColor = typedArray.getColor(1, Color.DKGRAY)
			val accentColor = typedArray.getColor(2, Color.DKGRAY)
			(view as? MaterialCardView)?.setCardBackgroundColor(surfaceColor)
			view.findViewById<TextView>(R.id.description)?.setTextColor(onSurfaceColor)
			view.findViewById<ProgressBar>(R.id.progress)?.apply {
				progressTintList = ColorStateList.valueOf(accentColor)
				// Track uses the accent color at 25% opacity
				progressBackgroundTintList = ColorStateList.valueOf((accentColor and 0x00FFFFFF) or 0x40000000)
			}
			view.invalidate()
			typedArray.recycle()
		} catch (e: Exception) {
			Log.e("PopupTheme", "Color resolution error: ${e.message}", e)
		}
	}
	
	/**
	 * Returns true once the exit animation has started, not when the view is gone; the detach
	 * happens later in performRemove, and false only means starting the animation threw.
	 */
	fun remove(): Boolean {
		return try {
			animateDisappear { performRemove() }
			true
		} catch (e: Exception) {
			Log.e("PopupWindow", "Exception during remove()", e)
			false
		}
	}
	
	/**
	 * Re-attaches the card fresh each time. An attached view is removed first, so addView always
	 * gets a detached view. The generation bump voids any pending disappear callback: with
	 * remove() at generation 3 followed by add() at 4, the card stays.
	 */
	fun add(): Boolean {
		this.generation++
		
		try {
			val isAttached = view.parent != null
			
			if (isAttached && windowManager != null) {
				windowManager.removeViewImmediate(view)
			}
			
			view.animate().cancel()
			
			windowManager?.addView(view, layoutParams)
			animateAppear()
			
			return true
		} catch (e: Exception) {
			Log.e("PopupWindow", "Failed to add popup view", e)
			return false
		}
	}
	
	/**
	 * Shows the card for a redirect to the service named by label; after the redirection delay the
	 * call is redirected to uri, unless a tap places it unmodified first.
	 */
	fun add(uri: Uri, label: String) {
		view.findViewById<TextView>(R.id.description).text = themedCtx.getString(R.string.popup, label)
		add()
		// A new task replaces any earlier one, so only the latest redirect fires after
		// prefs.redirectionDelay.
		val task = PopupWindowRedirectRunnable(this, service!!.get()!!, uri)
		pendingTask?.let { handler.removeCallbacks(it) }
		pendingTask = task
		handler.postDelayed(task, prefs.redirectionDelay)
	}
	
	/**
	 * Dropping the pending task first means the redirect can no longer fire once the card starts
	 * leaving.
	 */
	fun cancel() {
		pendingTask?.let { handler.removeCallbacks(it) }
		pendingTask = null
		remove()
	}
	
	fun animateAppear() {
		// Clears leftovers from an earlier exit animation, which may have left the card at alpha
		// 0, scale 0, rotation 90 or shifted, and from an RGB pulse that recolored the stroke.
		view.animate().cancel()
		view.rotationX = 0f
		view.alpha = 1f
		view.translationX = 0f
		view.translationY = 0f
		view.scaleX = 1f
		view.scaleY = 1f
		rgbPulseAnimator?.cancel()
		rgbPulseAnimator = null
		val card = view as MaterialCardView
		val ta = themedCtx.obtainStyledAttributes(intArrayOf(R.attr.colorOutline))
		val defaultStroke = ta.getColor(0, Color.DKGRAY)
		card.strokeColor = defaultStroke
		ta.recycle()
		// RANDOM is resolved once per appearance; random() throws if availablePopupEffects is
		// empty.
		val selectedEffect = when (prefs.popupEffect) {
			Preferences.PopupEffect.RANDOM -> prefs.availablePopupEffects.random()
			
			else -> prefs.popupEffect
		}
		currentEffect = selectedEffect
		
		when (currentEffect) {
			Preferences.PopupEffect.SLIDE_IN_RIGHT -> {
				card.translationX = card.width.toFloat()
				card.alpha = 0f
				card.animate()
					.translationX(0f)
					.alpha(1f)
					.setDuration(350)
					.setInterpolator(android.view.animation.DecelerateInterpolator(2.0f))
					.start()
			}
			
			Preferences.PopupEffect.DROP_IN -> {
				card.translationY = 200f
				card.alpha = 0f
				card.animate()
					.translationY(0f)
					.alpha(1f)
					.setDuration(350)
					.setInterpolator(android.view.animation.OvershootInterpolator(2.0f))
					.start()
			}
			
			Preferences.PopupEffect.FADE -> {
				card.alpha = 0f
				card.animate()
					.alpha(1f)
					.setDuration(300)
					.start()
			}
			
			Preferences.PopupEffect.POP_SCALE -> {
				card.scaleX = 0.7f
				card.scaleY = 0.7f
				card.animate()
					.scaleX(1f)
					.scaleY(1f)
					.setInterpolator(android.view.animation.OvershootInterpolator())
					.setDuration(400)
					.start()
			}
			
			Preferences.PopupEffect.FLIP_3D -> {
				card.rotationX = 90f
				card.alpha = 0f
				card.animate()
					.rotationX(0f)
					.alpha(1f)
					.setDuration(350)
					.setInterpolator(android.view.animation.DecelerateInterpolator())
					.start()
			}
			
			Preferences.PopupEffect.RGB_PULSE -> {
				// The hue sweeps from 0 to 360 over 2000 ms and repeats until it is cancelled in
				// animateAppear or performRemove; the same hsv array is reused on every frame.
				val hsv = floatArrayOf(0f, 1f, 1f)
				rgbPulseAnimator?.cancel()
				rgbPulseAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
					duration = 2000
					repeatCount = ValueAnimator.INFINITE
					addUpdateListener { animator ->
						hsv[0] = animator.animatedValue as Float
						val color = Color.HSVToColor(hsv)
						card.strokeColor = color
					}
					start()
				}
				card.alpha = 0f
				card.animate()
					.alpha(1f)
					.setDuration(400)
					.start()
			}
			
			Preferences.PopupEffect.MATRIX_RAIN -> {
				// Any earlier rain overlay is removed first, so at most one is attached.
				val rainView = MatrixRainView(themedCtx)
				matrixOverlay?.let {
					try {
						windowManager?.removeViewImmediate(it)
					} catch (_: Exception) {
					}
				}
				matrixOverlay = rainView
				val loc = android.graphics.Rect()
				card.getGlobalVisibleRect(loc)
				// The rain window copies the card's size, bottom gravity and y so that it lies
				// over the card, and it is not touchable, so taps still reach the card.
				val rainParams = WindowManager.LayoutParams().apply {
					type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					format = PixelFormat.TRANSLUCENT
					flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					// Before its first layout the card has no size yet, so it is measured here.
					if (!card.isLaidOut) card.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
					width = card.measuredWidth
					height = card.measuredHeight
					gravity = Gravity.BOTTOM
					x = 0
					y = layoutParams.y
				}
				// If the overlay cannot be added, the card stays fully visible from the reset
				// above and no rain fade runs.
				try {
					windowManager?.addView(rainView, rainParams)
					matrixLayoutParams = rainParams
				} catch (e: Exception) {
					Log.e("MatrixRain", "Failed to add rainView", e)
					return
				}
				// The card fades in over 500 ms while the rain fades out, after which
				// PopupWindowRainRemoveRunnable detaches the rain.
				card.alpha = 0f
				card.animate().cancel()
				card.animate().alpha(1f).setDuration(500).start()
				rainView.animate().alpha(0f).setDuration(500)
					.withEndAction(PopupWindowRainRemoveRunnable(this, rainView)).start()
			}
			
			// No entrance animation; the card simply shows at the reset values.
			Preferences.PopupEffect.NONE,
			Preferences.PopupEffect.RANDOM -> {
			}
		}
	}
	
	fun animateDisappear(onAnimationEnd: () -> Unit) {
		// Captured now and compared by PopupWindowDisappearEndRunnable when the posted callback
		// runs.
		val currentGen = this.generation
		// The callback runs on a later frame and only if no newer popup was shown meanwhile
		val safeEnd = Runnable {
			Log.d("PopupWindow", "Disappearance animation complete")
			view.post(PopupWindowDisappearEndRunnable(this, currentGen, onAnimationEnd))
		}
		val card = this.view
		when (currentEffect) {
			Preferences.PopupEffect.MATRIX_RAIN -> {
				card.animate().alpha(0f)
					.setDuration(150)
					.withEndAction(safeEnd)
					.start()
				// The overlay is usually gone already after its 500 ms entrance fade; if it is
				// still attached, it fades with the card and is removed on its own, with no
				// generation check.
				matrixOverlay?.let { rainView ->
					rainView.animate().cancel()
					rainView.animate().alpha(0f)
						.setDuration(150)
						.withEndAction {
							try {
								windowManager?.removeViewImmediate(rainView)
							} catch (_: Exception) {
							}
							matrixOverlay = null
							matrixLayoutParams = null
						}.start()
				}
			}
			
			Preferences.PopupEffect.FADE -> {
				card.animate().alpha(0f).setDuration(200).withEndAction(safeEnd).start()
			}
			
			Preferences.PopupEffect.SLIDE_IN_RIGHT -> {
				card.animate()
					.translationX(card.width.toFloat())
					.alpha(0f)
					.setDuration(200)
					.setInterpolator(android.view.animation.DecelerateInterpolator(2.0f))
					.withEndAction(safeEnd)
					.start()
			}
			
			Preferences.PopupEffect.DROP_IN -> {
				card.animate()
					.translationY(200f)
					.alpha(0f)
					.setDuration(200)
					.setInterpolator(android.view.animation.DecelerateInterpolator(2.0f))
					.withEndAction(safeEnd)
					.start()
			}
			
			Preferences.PopupEffect.POP_SCALE -> {
				card.animate()
					.scaleX(0f)
					.scaleY(0f)
					.setDuration(200)
					.withEndAction(safeEnd)
					.start()
			}
			
			Preferences.PopupEffect.FLIP_3D -> {
				card.animate()
					.rotationX(90f)
					.alpha(0f)
					.setDuration(200)
					.withEndAction(safeEnd)
					.start()
			}
			
			else -> {
				// NONE, RANDOM and RGB_PULSE have no exit animation; safeEnd still posts, so
				// removal waits for a later frame and keeps the generation check.
				safeEnd.run()
			}
		}
	}
	
	/**
	 * Detaches the card and stops any RGB pulse; errors, such as the view not being attached, are
	 * only logged.
	 */
	private fun performRemove() {
		try {
			windowManager?.removeViewImmediate(view)
			rgbPulseAnimator?.cancel()
			rgbPulseAnimator = null
			Log.d("PopupWindow", "View removed from window (removeViewImmediate)")
		} catch (e: Exception) {
			Log.e("PopupWindow", "Failed to remove view in performRemove", e)
		}
	}
	
	/**
	 * Shows a sample card naming a random destination without scheduling any redirect, then
	 * removes it after the redirection delay, five times longer when isTest (2000 ms becomes 10000
	 * ms). The add() right after remove() bumps the generation, so that remove's end callback is
	 * discarded and the card stays.
	 */
	@Suppress("unused")
	fun preview(isTest: Boolean = false) {
		remove()
		layoutParams.y = prefs.popupPositionY
		
		val destinationNames = listOf(
			R.string.destination_signal,
			R.string.destination_telegram,
			R.string.destination_threema
		)
		val randomName = themedCtx.getString(destinationNames.random())
		
		view.findViewById<TextView>(R.id.description).text = themedCtx.getString(R.string.popup,randomName)
		
		add()
		
		val stored = prefs.redirectionDelay
		val delay = if (isTest) {
			// Slow delay
			stored * 5
		} else {
			stored
		}
		
		// Replaces any pending task, including a scheduled redirect.
		val task = Runnable { remove() }
		pendingTask?.let { handler.removeCallbacks(it) }
		pendingTask = task
		handler.postDelayed(task, delay)
	}
}
