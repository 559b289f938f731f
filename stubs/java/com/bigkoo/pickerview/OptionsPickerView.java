package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

/**
 * Small replacement for the Android-PickerView library (not served on Maven Central), written
 * from this app's calls: a one-column picker, an android.app.AlertDialog with a single-choice list
 * (the preset option checked) and Cancel; tapping a row closes it and reports the row's index as
 * options1 (options2/3 are 0, v is null).
 */
public class OptionsPickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context m_context;
        private final OnOptionsSelectListener m_listener;
        private int m_selected;

        public Builder(Context context, OnOptionsSelectListener listener) {
            m_context = context;
            m_listener = listener;
        }

        public Builder setSelectOptions(int option1) {
            m_selected = option1;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final Builder m_builder;
    private List<?> m_items;

    private OptionsPickerView(Builder builder) {
        m_builder = builder;
    }

    public void setPicker(List<?> items) {
        m_items = items;
    }

    public void show() {
        String[] rows = new String[m_items.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = String.valueOf(m_items.get(i));
        new AlertDialog.Builder(m_builder.m_context)
                .setSingleChoiceItems(rows, m_builder.m_selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        m_builder.m_listener.onOptionsSelect(which, 0, 0, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
