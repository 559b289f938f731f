/*
 * Adapts an AdMob InterstitialAd to the InstlAdapter contract by keeping the inherited m_status in
 * step with the SDK. reset stores the unit id from a record, and loadAD builds the ad on demand
 * with a listener that turns SDK callbacks into status changes and manager events. showAD displays
 * the ad only when it is loaded, and onCheckADView abandons a load that runs past 15 seconds.
 * Setting m_instlAD to null after a close, a timeout, an unready show or a changed unit id makes
 * the next loadAD build a new ad object.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobInstlAdapter extends InstlAdapter {

    private String m_instlid;
    private InterstitialAd m_instlAD = null;
    /**
     * Wall-clock time of the last load request, which onCheckADView compares against the 15000 ms
     * limit.
     */
    private long m_lastLoadTime = 0;

    AdmobInstlAdapter() {
    }

    @Override
    public String name() {
        return ADLayer.ADL_ADS_ADMOB;
    }

    @Override
    public boolean reset(Records.InstlADInfoRecord rec) {

        assert (rec != null);

        // Returns true only for a working record. Either way, status goes back to NOT_INIT, so the
        // next loadAD re-examines the ad.
        boolean ret = false;
        if (rec.isWorking) {
            // an ad made for another unit id is dropped; loadAD makes one for the new id
            if (m_instlAD != null && (m_instlid == null || !m_instlid.equals(rec.instlID))) {
                m_instlAD = null;
            }
            m_instlid = rec.instlID;

            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            ret = true;
        } else {
            if (m_instlAD != null) {
                m_instlAD = null;
            }
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
        }
        return ret;
    }

    @Override
    public boolean loadAD(Activity parent) {

        // Built once per ad object. The listener updates this adapter's m_status and reports to
        // whatever listener getListener returns when each callback fires.
        if (m_instlAD == null) {
            m_instlAD = new InterstitialAd(parent);
            m_instlAD.setAdUnitId(m_instlid);

            m_instlAD.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Close
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;

                    if (getListener() != null) {
                        getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, name());
                    }

                    // Cleared after notifying, so the next loadAD creates a new ad.
                    m_instlAD = null;
                }

                // A failed load keeps m_instlAD, so the next loadAD reuses it and sends a new
                // request; onCheckADView leaves this status alone.
                @Override
                public void onAdFailedToLoad(int errorCode) {

                    // error
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;

                    if (getListener() != null) {
                        getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, name());
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    // Click
                    if (getListener() != null) {
                        getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, name());
                    }
                }

                @Override
                public void onAdOpened() {
                    // SHOW
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;

                    if (getListener() != null) {
                        getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, name());
                    }

                }

                @Override
                public void onAdLoaded() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;

                    if (getListener() != null) {
                        getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, name());
                    }
                }
            });
        }

        if (m_instlAD.isLoading()) {
            // loading
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
        }

        // An unloaded ad gets a new loadAd call and the 15 s window restarts from now, even if a
        // request is already in flight; a loaded ad only has its status set.
        if (m_instlAD.isLoaded()) {
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
        } else {
            // loading AD
            m_lastLoadTime = System.currentTimeMillis();
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;

            AdRequest adRequest = new AdRequest.Builder().build();

            m_instlAD.loadAd(adRequest);
        }

        return true;
    }

    @Override
    public boolean showAD(Activity parent) {

        boolean ret = false;

        if (m_instlAD != null) {
            // An ad that is not ready is discarded and status returns to NOT_INIT, so the next
            // loadAD starts over with a new object.
            if (!m_instlAD.isLoaded()) {
                m_instlAD = null;
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;

                ret = false;
            } else {
                ret = true;

                m_instlAD.show();
            }
        }

        return ret;
    }

    @Override
    public void onCheckADView() {

        if (m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
            // loading ad
            long currTime = System.currentTimeMillis();
            // The comparison is strictly greater: a load started at t=0 is still LOADING when
            // checked at 15000 ms, and is dropped by a check at 17000 ms.
            if (currTime - m_lastLoadTime > 15000) {

                if (m_instlAD != null) {
                    m_instlAD = null;
                }

                // loading timeout
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            }
        }
    }
}
