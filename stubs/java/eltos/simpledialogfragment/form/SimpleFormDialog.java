package eltos.simpledialogfragment.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import eltos.simpledialogfragment.SimpleDialog;

/**
 * Small replacement for the SimpleDialogFragment library's form dialog (not served on Maven
 * Central), written from this app's calls: the SimpleDialog with one view per field (each tagged
 * with its name) and a Cancel button; every button hands the listener a Bundle with each text
 * field's value under its name.
 */
public class SimpleFormDialog extends SimpleDialog<SimpleFormDialog> {

    private FormElement[] m_fields = new FormElement[0];
    private boolean m_focusOnShown = true;
    private LinearLayout m_box;

    public SimpleFormDialog() {
        neg(android.R.string.cancel);
    }

    public static SimpleFormDialog build() {
        return new SimpleFormDialog();
    }

    public SimpleFormDialog fields(FormElement... fields) {
        m_fields = fields;
        return this;
    }

    /** true (the default): the first field takes the focus and the keyboard shows; false: the keyboard stays hidden. */
    public SimpleFormDialog setFocusOnShown(boolean focus) {
        m_focusOnShown = focus;
        return this;
    }

    @Override
    protected void onBuild(Activity activity, AlertDialog.Builder builder) {
        m_box = new LinearLayout(activity);
        m_box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        m_box.setPadding(pad, pad / 2, pad, 0);
        for (FormElement f : m_fields) m_box.addView(f.createView(activity));
        builder.setView(m_box);
    }

    @Override
    protected void onShown(AlertDialog dialog) {
        if (m_focusOnShown) m_box.getChildAt(0).requestFocus();
        dialog.getWindow().setSoftInputMode(m_focusOnShown ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected Bundle results() {
        Bundle extras = new Bundle();
        for (FormElement f : m_fields) f.putResult(extras);
        return extras;
    }
}
