package eltos.simpledialogfragment.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Small replacement for the SimpleDialogFragment library's list dialog (not served on Maven
 * Central), written from this app's calls: an android.app.AlertDialog listing the items; a tap
 * closes it and reports [position].
 */
public class SimpleListDialog {

    public static final int SINGLE_CHOICE_DIRECT = 11;

    public interface OnDialogResultListener {
        void onResult(ArrayList<Integer> selectedPositions);
    }

    private String[] m_items = new String[0];
    private OnDialogResultListener m_listener;

    public static SimpleListDialog build() {
        return new SimpleListDialog();
    }

    /** The app only asks for SINGLE_CHOICE_DIRECT (one tap picks and closes), which is what this does. */
    public SimpleListDialog choiceMode(int mode) {
        return this;
    }

    public SimpleListDialog items(String[] items) {
        m_items = items;
        return this;
    }

    public SimpleListDialog setOnDialogResultListener(OnDialogResultListener listener) {
        m_listener = listener;
        return this;
    }

    public void show(Activity activity, String tag) {
        new AlertDialog.Builder(activity)
                .setItems(m_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Integer> sel = new ArrayList<>();
                        sel.add(which);
                        m_listener.onResult(sel);
                    }
                })
                .show();
    }
}
