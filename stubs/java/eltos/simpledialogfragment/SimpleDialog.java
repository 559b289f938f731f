package eltos.simpledialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Small replacement for the SimpleDialogFragment library (not served on Maven Central), written
 * from this app's calls alone: a message dialog, an android.app.AlertDialog shown on the activity,
 * whose buttons report to the OnDialogResultListener. Builder methods return the subclass's own
 * type (This), so SimpleFormDialog chains them too.
 */
public class SimpleDialog<This extends SimpleDialog<This>> {

    public interface OnDialogResultListener {
        int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;

        /** which is the pressed button; extras holds the form values. The dialog closes either way. */
        boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras);
    }

    // each is a String or a string resource id (Integer)
    private Object m_title;
    private Object m_msg;
    private Object m_pos = android.R.string.ok;
    private Object m_neg;
    private OnDialogResultListener m_listener;

    public static SimpleDialog build() {
        return new SimpleDialog();
    }

    @SuppressWarnings("unchecked")
    private This self() {
        return (This) this;
    }

    public This title(int resId) { m_title = resId; return self(); }

    public This title(String title) { m_title = title; return self(); }

    public This msg(String msg) { m_msg = msg; return self(); }

    public This pos(int resId) { m_pos = resId; return self(); }

    public This pos(String text) { m_pos = text; return self(); }

    public This neg(int resId) { m_neg = resId; return self(); }

    public This setOnDialogResultListener(OnDialogResultListener listener) {
        m_listener = listener;
        return self();
    }

    public void show(Activity activity, final String tag) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(text(activity, m_title))
                .setMessage(text(activity, m_msg));
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_listener.onResult(tag, which, results());
            }
        };
        b.setPositiveButton(text(activity, m_pos), click);
        if (m_neg != null) b.setNegativeButton(text(activity, m_neg), click);
        onBuild(activity, b);
        onShown(b.show());
    }

    /** Lets a subclass add its content view. */
    protected void onBuild(Activity activity, AlertDialog.Builder builder) {
    }

    protected void onShown(AlertDialog dialog) {
    }

    /** The extras handed to the listener. */
    protected Bundle results() {
        return new Bundle();
    }

    private static CharSequence text(Activity activity, Object o) {
        if (o instanceof Integer) return activity.getString((Integer) o);
        return (CharSequence) o;
    }
}
