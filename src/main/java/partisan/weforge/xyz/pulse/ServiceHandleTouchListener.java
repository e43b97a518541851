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
     * Action 0 is ACTION_DOWN, so a drag starts as soon as the handle is touched. Returning false
     * leaves the event to other handlers.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == 0 && adapter.dragStartListener != null) {
            adapter.dragStartListener.invoke(holder);
        }
        return false;
    }
}
