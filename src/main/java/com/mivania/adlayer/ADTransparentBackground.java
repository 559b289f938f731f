/*
 * Full-screen activity that hosts an ad object found in ADLayer's global storage under the
 * intent's "id" string extra. onCreate fetches the object, registers itself through
 * setCurrentActivity and calls show; a missing id or object ends the activity at once. stop
 * removes the stored object and finishes, and key input is swallowed.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class ADTransparentBackground extends Activity {

    public static class ADObjectInterface {
        private ADTransparentBackground m_currentActivity = null;

        /**
         * The base show does nothing; what appears depends on the stored object's class overriding
         * it.
         */
        public void show(Activity activity) {
            return;
        }

        public void setCurrentActivity(ADTransparentBackground activity) {
            m_currentActivity = activity;
        }

        public ADTransparentBackground currentActivity() {
            return m_currentActivity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adtransparent_activity);

        String ad_obj_id = getIntent().getStringExtra("id");
        if (ad_obj_id == null) {
            stop();
            return;
        }

        // The stored object must be an ADObjectInterface, or this cast throws ClassCastException.
        ADObjectInterface ad_obj = (ADObjectInterface) ADLayer.getInstance().getObject(ad_obj_id);

        if (ad_obj == null) {
            stop();
            return;
        }

        ad_obj.setCurrentActivity(this);
        ad_obj.show(this);
    }

    /**
     * Removes the stored object under the same id; calling finish alone would leave it in the
     * static map.
     */
    public void stop() {
        String ad_obj_id = getIntent().getStringExtra("id");
        if (ad_obj_id != null) {
            ADLayer.getInstance().removeObject(ad_obj_id);
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Key events never reach super, so neither views nor onKeyDown see them; down events
        // report as handled and all others as not handled.
        return event.getAction() == KeyEvent.ACTION_DOWN;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // back press is ignored while the ad is shown
    @Override
    public void onBackPressed() {}
}
