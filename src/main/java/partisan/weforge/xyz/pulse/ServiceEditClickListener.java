/*
 * Passes a click on a row's edit control to the adapter's onEditRequested callback, with the entry
 * that was bound to that row.
 */
package partisan.weforge.xyz.pulse;

import android.view.View;

public final class ServiceEditClickListener implements View.OnClickListener {
    private final ServiceAdapter adapter;
    private final ServiceEntry entry;

    public ServiceEditClickListener(ServiceAdapter adapter, ServiceEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        this.adapter.onEditRequested.invoke(this.entry);
    }
}
