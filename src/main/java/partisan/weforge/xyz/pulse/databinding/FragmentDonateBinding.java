package partisan.weforge.xyz.pulse.databinding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Holds references to the donate screen's views. The root ScrollView is accepted by the
 * constructor but not kept, so callers needing the root must hold it themselves.
 */
public final class FragmentDonateBinding {

    public final Button kofiButton;
    public final Button openTokenSection;
    public final TextView postDonatePrompt;
    public final TextView resultText;
    public final TextView tokenDisplay;
    public final EditText tokenInput;
    public final LinearLayout tokenSection;
    public final Button verifyButton;

    public FragmentDonateBinding(
        ScrollView rootView,
        Button kofiButton,
        Button openTokenSection,
        TextView postDonatePrompt,
        TextView resultText,
        TextView tokenDisplay,
        EditText tokenInput,
        LinearLayout tokenSection,
        Button verifyButton
    ) {
        this.kofiButton = kofiButton;
        this.openTokenSection = openTokenSection;
        this.postDonatePrompt = postDonatePrompt;
        this.resultText = resultText;
        this.tokenDisplay = tokenDisplay;
        this.tokenInput = tokenInput;
        this.tokenSection = tokenSection;
        this.verifyButton = verifyButton;
    }
}
