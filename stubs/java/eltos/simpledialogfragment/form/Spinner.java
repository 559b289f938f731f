package eltos.simpledialogfragment.form;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small replacement for the SimpleDialogFragment library's spinner field (not served on Maven
 * Central): an android.widget.Spinner (tag = name) over the items, with the placeholder as its
 * first row when one is given. Choosing an item calls the listener with its text; the dialog
 * returns the chosen item (null for the placeholder) under the name.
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
        if (m_view != null) m_view.setSelection(0);
    }

    private int offset() {
        return m_placeholder != null ? 1 : 0;
    }

    @Override
    View createView(Context context) {
        ArrayList<String> rows = new ArrayList<>();
        if (m_placeholder != null) rows.add(m_placeholder);
        rows.addAll(Arrays.asList(m_items));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_view = new android.widget.Spinner(context);
        m_view.setTag(m_name);
        m_view.setAdapter(adapter);
        m_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= offset() && m_listener != null) m_listener.onItemSelected(m_items[position - offset()]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return m_view;
    }

    @Override
    void putResult(Bundle extras) {
        int p = m_view != null ? m_view.getSelectedItemPosition() - offset() : -1;
        extras.putString(m_name, p >= 0 && p < m_items.length ? m_items[p] : null);
    }
}
