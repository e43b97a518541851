package partisan.weforge.xyz.pulse;

import android.widget.CompoundButton;

/**
 * Keeps a row's checkbox state in its entry and in the service's enabled flag.
 */
public final class ServiceCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final ServiceEntry entry;
    private final ServiceAdapter adapter;

    /**
     * The listener holds its own entry, so each bound row needs a new one.
     */
    public ServiceCheckedListener(ServiceEntry entry, ServiceAdapter adapter, byte kind) {
        this.entry = entry;
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // The entry and the stored flag, keyed by mimetype, are kept in step.
        this.entry.enabled = checked;
        new Preferences(this.adapter.context).setServiceEnabled(this.entry.mimetype, checked);
    }
}
