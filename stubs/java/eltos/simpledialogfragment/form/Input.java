package eltos.simpledialogfragment.form;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Small replacement for the SimpleDialogFragment library's text field (not served on Maven
 * Central): an EditText (tag = name) whose text the dialog returns under the name.
 */
public class Input extends FormElement {

    private final boolean m_password;
    private String m_hint;
    private String m_text = "";
    private EditText m_edit;

    private Input(String name, boolean password) {
        super(name);
        m_password = password;
    }

    public static Input name(String key) {
        return new Input(key, false);
    }

    public static Input password(String key) {
        return new Input(key, true);
    }

    public Input hint(String hint) {
        m_hint = hint;
        return this;
    }

    public Input text(String text) {
        m_text = text;
        return this;
    }

    /** Changes the text of the field shown. */
    public void setInputText(String text) {
        m_edit.setText(text);
    }

    @Override
    View createView(Context context) {
        m_edit = new EditText(context);
        m_edit.setTag(m_name);
        m_edit.setInputType(InputType.TYPE_CLASS_TEXT
                | (m_password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        m_edit.setHint(m_hint);
        m_edit.setText(m_text);
        return m_edit;
    }

    @Override
    void putResult(Bundle extras) {
        extras.putString(m_name, m_edit.getText().toString());
    }
}
