package partisan.weforge.xyz.pulse;

import android.view.MotionEvent;
import android.view.View;

public final class ServiceHandleTouchListener implements View.OnTouchListener {
    private final ServiceAdapter adapter;
    private final ServiceViewHolder holder;

    public ServiceHandleTouchListener(ServiceAdapter adapter, ServiceViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    /**
     * A drag starts on ACTION_DOWN, as soon as the handle is touched. Returning false
     * leaves the event to other handlers.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && adapter.dragStartListener != null) {
            adapter.dragStartListener.invoke(holder);
        }
        return false;
    }
}
