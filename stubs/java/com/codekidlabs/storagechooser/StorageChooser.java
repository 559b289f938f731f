package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Small replacement for the StorageChooser library (not served on Maven Central), written from
 * this app's calls: a folder chooser starting at external storage. Each folder is an
 * android.app.AlertDialog titled with the heading and the location, listing ".." (below the
 * start) and the visible sub-folders (a tap opens one), with the buttons select (reports the
 * folder to OnSelectListener), cancel and create (asks a name, makes the folder and opens it).
 */
public class StorageChooser {

    public interface OnSelectListener {
        void onSelect(String path);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnMultipleSelectListener {
        void onDone(ArrayList<String> selectedFilePaths);
    }

    public static class Builder {
        private Activity m_activity;
        private Content m_content;

        /** The app passes false: hidden folders are left out. */
        public Builder showHidden(boolean show) { return this; }

        /** The app passes true: the create button shows. */
        public Builder allowCustomPath(boolean allow) { return this; }

        /** The app asks for "dir" (choose one folder), the only kind this chooser is. */
        public Builder setType(String type) { return this; }

        /** Goes straight to the folders of external storage, the only way this chooser starts. */
        public Builder crunch() { return this; }

        /** A file-type filter; a folder chooser lists no files (the app passes null). */
        public Builder filter(Object fileType) { return this; }

        public Builder withActivity(Activity activity) { m_activity = activity; return this; }

        /** The dialogs are shown on the activity, so no manager is needed. */
        public Builder withFragmentManager(FragmentManager manager) { return this; }

        public Builder withContent(Content content) { m_content = content; return this; }

        public StorageChooser build() { return new StorageChooser(this); }
    }

    private final Builder m_builder;
    private OnSelectListener m_onSelect;
    private OnCancelListener m_onCancel;

    private StorageChooser(Builder builder) {
        m_builder = builder;
    }

    public void setOnSelectListener(OnSelectListener listener) { m_onSelect = listener; }

    public void setOnCancelListener(OnCancelListener listener) { m_onCancel = listener; }

    /** One folder is chosen at a time, so this listener is never called. */
    public void setOnMultipleSelectListener(OnMultipleSelectListener listener) { }

    public void show() {
        showFolder(Environment.getExternalStorageDirectory());
    }

    private void showFolder(final File dir) {
        File root = Environment.getExternalStorageDirectory();
        final ArrayList<File> rows = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.getName().startsWith(".")) names.add(f.getName());
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String n : names) rows.add(new File(dir, n));
        if (!dir.equals(root)) {
            rows.add(0, dir.getParentFile());
            names.add(0, "..");
        }

        Content c = m_builder.m_content;
        TextView title = new TextView(m_builder.m_activity);
        title.setText(c.m_overviewHeading + "\n" + c.m_internalStorageText
                + dir.getAbsolutePath().substring(root.getAbsolutePath().length()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int pad = (int) (20 * m_builder.m_activity.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad / 2);

        new AlertDialog.Builder(m_builder.m_activity)
                .setCustomTitle(title)
                .setItems(names.toArray(new String[0]), (d, which) -> showFolder(rows.get(which)))
                .setPositiveButton(c.m_selectLabel, (d, which) -> m_onSelect.onSelect(dir.getAbsolutePath()))
                .setNegativeButton(c.m_cancelLabel, (d, which) -> m_onCancel.onCancel())
                .setOnCancelListener(d -> m_onCancel.onCancel())
                .setNeutralButton(c.m_createLabel, (d, which) -> askNewFolder(dir))
                .show();
    }

    private void askNewFolder(final File dir) {
        final EditText name = new EditText(m_builder.m_activity);
        name.setSingleLine();
        new AlertDialog.Builder(m_builder.m_activity)
                .setTitle(m_builder.m_content.m_createLabel)
                .setView(name)
                .setPositiveButton(m_builder.m_content.m_createLabel, (d, which) -> {
                    File f = new File(dir, name.getText().toString().trim());
                    showFolder(f.isDirectory() || f.mkdirs() ? f : dir);
                })
                .setNegativeButton(m_builder.m_content.m_cancelLabel, (d, which) -> showFolder(dir))
                .setOnCancelListener(d -> showFolder(dir))
                .show();
    }
}
