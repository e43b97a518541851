/*
 * Gives typed access to the donate screen's views: bind takes the inflated root, looks up each
 * child by id and hands them to the constructor, which keeps each one in a final field. Callers
 * inflate the layout themselves and then call bind on its root.
 */
package partisan.weforge.xyz.pulse.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import partisan.weforge.xyz.pulse.R;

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

    /**
     * The cast throws ClassCastException unless the root is a ScrollView. A view of the wrong type
     * for its field also fails with ClassCastException. An id missing from the layout makes
     * findViewById return null, and nothing here checks for it, so that field stays null.
     */
    public static FragmentDonateBinding bind(View rootView) {
        return new FragmentDonateBinding(
            (ScrollView) rootView,
            rootView.findViewById(R.id.kofiButton),
            rootView.findViewById(R.id.openTokenSection),
            rootView.findViewById(R.id.postDonatePrompt),
            rootView.findViewById(R.id.resultText),
            rootView.findViewById(R.id.tokenDisplay),
            rootView.findViewById(R.id.tokenInput),
            rootView.findViewById(R.id.tokenSection),
            rootView.findViewById(R.id.verifyButton)
        );
    }
}
