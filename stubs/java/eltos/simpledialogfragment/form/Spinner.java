package eltos.simpledialogfragment.form;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small replacement for the SimpleDialogFragment library's spinner field (not served on Maven
 * Central): an android.widget.Spinner (tag = name) with the placeholder as its first row, then the
 * items. Choosing an item calls the listener with its text.
 */
public class Spinner extends FormElement {

    public interface OnItemSelectedListener {
        void onItemSelected(String item);
    }

    private String[] m_items = new String[0];
    private String m_placeholder;
    private OnItemSelectedListener m_listener;
    private android.widget.Spinner m_view;

    private Spinner(String name) {
        super(name);
    }

    public static Spinner plain(String key) {
        return new Spinner(key);
    }

    public Spinner items(String[] items) {
        m_items = items;
        return this;
    }

    public Spinner placeholder(String placeholder) {
        m_placeholder = placeholder;
        return this;
    }

    public Spinner setOnItemSelectedListener(OnItemSelectedListener listener) {
        m_listener = listener;
        return this;
    }

    /** Shows the first row (the placeholder) again. */
    public void resetSelected() {
        m_view.setSelection(0);
    }

    @Override
    View createView(Context context) {
        ArrayList<String> rows = new ArrayList<>();
        rows.add(m_placeholder);
        rows.addAll(Arrays.asList(m_items));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_view = new android.widget.Spinner(context);
        m_view.setTag(m_name);
        m_view.setAdapter(adapter);
        m_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) m_listener.onItemSelected(m_items[position - 1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return m_view;
    }
}
