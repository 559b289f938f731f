package eltos.simpledialogfragment.form;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Small replacement for the SimpleDialogFragment library's form field (not served on Maven
 * Central): a named field of a SimpleFormDialog. Its view carries the name as its tag.
 */
public abstract class FormElement {

    protected final String m_name;

    FormElement(String name) {
        m_name = name;
    }

    abstract View createView(Context context);

    /** Puts the field's value into the dialog's result under the field's name (the app reads Input's only). */
    void putResult(Bundle extras) {
    }
}
