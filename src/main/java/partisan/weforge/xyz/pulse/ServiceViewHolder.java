/*
 * Holds a service row's label, checkbox, drag handle and edit views, looked up once by id when the
 * holder is created, so each later bind reuses them without searching the layout again.
 */
package partisan.weforge.xyz.pulse;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ServiceViewHolder extends RecyclerView.ViewHolder {
    public final TextView label;
    public final CheckBox checkbox;
    public final ImageView handle;
    public final ImageView edit;

    public ServiceViewHolder(View v) {
        super(v);
        this.label = v.findViewById(R.id.label);
        this.checkbox = v.findViewById(R.id.checkbox);
        this.handle = v.findViewById(R.id.handle);
        this.edit = v.findViewById(R.id.edit);
    }
}
