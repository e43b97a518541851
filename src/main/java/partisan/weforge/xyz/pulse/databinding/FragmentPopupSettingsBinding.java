/*
 * Inflates the popup settings layout and looks up its preview button, two sliders, effect spinner
 * and effect label once by id, so the screen reaches them through final fields. The private
 * constructor leaves inflate as the only way to build it.
 */
package partisan.weforge.xyz.pulse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import partisan.weforge.xyz.pulse.R;

/**
 * Holds references to the popup settings screen's views.
 */
public final class FragmentPopupSettingsBinding {

    public final View root;
    public final Button popupPreview;
    public final Slider redirectionDelay;
    public final Slider popupHeightSlider;
    public final Spinner popupEffectSpinner;
    public final TextView popupEffectLabel;

    private FragmentPopupSettingsBinding(View root) {
        this.root = root;
        this.popupPreview = root.findViewById(R.id.popupPreview);
        this.redirectionDelay = root.findViewById(R.id.redirectionDelay);
        this.popupHeightSlider = root.findViewById(R.id.popupHeightSlider);
        this.popupEffectSpinner = root.findViewById(R.id.popupEffectSpinner);
        this.popupEffectLabel = root.findViewById(R.id.popupEffectLabel);
    }

    /**
     * With attachToParent true, LayoutInflater returns parent rather than the layout's root, so
     * root is then the parent and the lookups search all of it.
     */
    public static FragmentPopupSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentPopupSettingsBinding(inflater.inflate(R.layout.fragment_popup_settings, parent, attachToParent));
    }
}
