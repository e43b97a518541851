/*
 * Groups the services screen's root layout, service list and show-all checkbox as final fields.
 * Unlike the popup screen's binding it looks nothing up, so the caller passes in the three views.
 */
package partisan.weforge.xyz.pulse.databinding;

import android.widget.CheckBox;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds references to the services screen's views.
 */
public final class FragmentServiceSettingsBinding {

    public final ConstraintLayout root;
    public final RecyclerView serviceRecycler;
    public final CheckBox showAllCheckbox;

    public FragmentServiceSettingsBinding(
        ConstraintLayout root,
        RecyclerView serviceRecycler,
        CheckBox showAllCheckbox
    ) {
        this.root = root;
        this.serviceRecycler = serviceRecycler;
        this.showAllCheckbox = showAllCheckbox;
    }
}
