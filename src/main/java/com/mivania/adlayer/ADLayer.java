/*
 * Holds the process-wide ad configuration and fans it out to the banner, interstitial and splash
 * managers. updateConfig stores a caller-supplied dictionary and reads the test, log and GPS flags
 * from it. updateADS then walks the network names in ads, builds an info dictionary for each,
 * starts that network's SDK when it has an app id, and hands the same dictionary to all three
 * managers. A daemon timer, started when the singleton is constructed, pokes the banner and
 * interstitial managers every two seconds through a Handler. The class also keeps a static object
 * store, an id counter, name-to-class adapter registries and a formatted logger.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.baidu.mobads.BaiduManager;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Reached only through getInstance, because the constructor is private.
 */
public class ADLayer {

    /**
     * Keys read from the top-level config by updateConfig; each flag value must be a Boolean, and
     * a missing key means false.
     */
    public static final String ADL_TEST_MODE      = "ADL_TEST_MODE";
    public static final String ADL_LOG_MODE       = "ADL_LOG_MODE";
    public static final String ADL_GPS_MODE       = "ADL_GPS_MODE";
    public static final String ADL_COLOR_BACKGROUND   = "ADL_COLOR_BACKGROUND";
    public static final String ADL_COLOR_TEXT         = "ADL_COLOR_TEXT";

    /**
     * Network names; each is a key in the top-level config and also the "name" value put into
     * every info dictionary.
     */
    public static final String ADL_ADS_BAIDU      = "baidu";
    public static final String ADL_ADS_GDT        = "gdt";
    public static final String ADL_ADS_CHANCE     = "chance";
    public static final String ADL_ADS_TANX       = "tanx";
    public static final String ADL_ADS_ADMOB      = "admob";
    public static final String ADL_ADS_INMOB      = "inmob";
    public static final String ADL_ADS_WANDOUJIA  = "wandoujia";
    public static final String ADL_ADS_AWESOME    = "awesome";
    public static final String ADL_ADS_JD         = "jd";
    public static final String ADL_ADS_ADWO       = "adwo";
    public static final String ADL_ADS_YOUMI      = "youmi";

    /**
     * Keys inside one network's config dictionary; the same keys are reused in the banner, instl
     * and splash sub-dictionaries that updateADS and getADConfig build.
     */
    public static final String ADL_AD_SPLASH_ID   = "splashID";
    public static final String ADL_AD_APPID_ID    = "appID";
    public static final String ADL_AD_BANNER_ID   = "bannerID";
    public static final String ADL_AD_INSTL_ID    = "instlID";
    public static final String ADL_AD_SHOW_CLOSE_BUTTON = "showCloseButton";
    public static final String ADL_AD_PREFERED_INCHINA  = "preferedInChina";
    public static final String ADL_AD_EXTRA             = "extraInfo";
    /**
     * Fixed iteration order for updateADS and getADConfig. A network left out of this array is
     * never configured, even if the config has an entry for it.
     */
    public static final String[] ads  = {ADL_ADS_BAIDU,ADL_ADS_GDT,ADL_ADS_CHANCE,ADL_ADS_TANX,ADL_ADS_ADMOB,
            ADL_ADS_INMOB,ADL_ADS_WANDOUJIA,ADL_ADS_AWESOME,
            ADL_ADS_JD,ADL_ADS_ADWO,ADL_ADS_YOUMI};

    // Instance & Attributes
    private static ADLayer m_instance = null;
    private static String TAG         = "com.mivania.adlayer-TAG";

    /**
     * Source for getUniqueID; being atomic, concurrent callers never receive the same value.
     */
    private AtomicInteger m_uni_id   = new AtomicInteger(0);
    private Activity m_mainActivity  = null;
    private boolean m_testMode       = false;
    private boolean m_logMode        = false;
    private boolean m_gpsMode;
    /**
     * Replaced by reference in updateConfig, not merged. It starts empty, so updateADS before any
     * config sends name-only dictionaries for every network.
     */
    private Dictionary<String,Dictionary> m_config = new Hashtable<>();

    //
    // banner adapters
    private Dictionary<String,Class> m_splashAdapter = new Hashtable<>();
    /**
     * Adapter class registries keyed by network name, filled by the register methods below, where
     * the first registration of a name wins.
     */
    private Dictionary<String,Class> m_bannerAdapter = new Hashtable<>();
    private Dictionary<String,Class> m_instlAdapter = new Hashtable<>();

    //
    // Global Storage
    //
    private static Map<String,Object> m_globalStorage = new Hashtable<>();
    /**
     * The backing map is static and a Hashtable, so null ids or values throw NullPointerException.
     * Inserts never overwrite: an id already present stays untouched and false is returned, which
     * is why a fresh id such as one from getUniqueTag is used.
     */
    public boolean putObject(String id, Object val) {
        if ( m_globalStorage.containsKey(id)) {
           return false;
        }

        m_globalStorage.put(id,val);
        return true;
    }

    public Object getObject(String id) {

        return m_globalStorage.get(id);
    }

    /**
     * Returns the stored value, or null if there was none, and drops the entry.
     */
    public Object removeObject(String id) {

        Object ret = m_globalStorage.get(id);
        m_globalStorage.remove(id);
        return ret;
    }

    //
    // Create a Timer , manage all ad-views
    //

    private Timer  m_checkTimer;

    /**
     * Constructing the singleton starts the check timer, so whichever thread makes the first
     * getInstance call owns the Handler's Looper.
     */
    private ADLayer() {

        setupCheckTimer();
    }

    public int getUniqueID() {

        // Counts up from 0: the first call returns 0, then 1, 2 and so on.
        return m_uni_id.getAndIncrement();
    }

    public String getUniqueTag() {

        // Shares the counter with getUniqueID; for example, the third call across both methods
        // yields "2-tag".
        return getUniqueID() + "-tag";
    }

    // check timer support
    private void setupCheckTimer() {

        // A Handler built without a Looper argument binds to the calling thread's Looper. The
        // manager checks below therefore run on that thread, not on the Timer's background thread.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 1 is the only code the timer sends, and each one triggers one check
                    // pass over banner and interstitial views; splash views get no periodic check.
                    case 1:
                        ADLBannerManager.getInstance().onCheckADView();
                        ADLInstlManager.getInstance().onCheckADView();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        // The daemon timer does not keep the process alive. The first tick fires after 1000 ms and
        // later ticks every 2000 ms, at about 1 s, 3 s, 5 s and so on.
        m_checkTimer = new Timer(true);
        m_checkTimer.schedule(task, 1000, 2000);
    }


    // setter & getter
    public void setActivity(Activity activity) {
        m_mainActivity = activity;
    }

    public Activity getActivity() {
        return m_mainActivity;
    }

    public boolean getTestMode() {
        return m_testMode;
    }

    public void setTestMode(boolean mode) {
        m_testMode = mode;
    }

    public boolean getLogMode() {
        return m_logMode;
    }

    public void setLogMode(boolean mode) {
        m_logMode = mode;
    }

    public boolean getGPSMode() {
        return m_gpsMode;
    }

    public void setGPSMode(boolean mode) {
        m_gpsMode = mode;
    }

    /**
     * Re-applies the stored config to the SDKs and managers; the mode flags are left as they are.
     */
    public void updateSettings() {
        updateADS();
    }

    /**
     * Starts one network's SDK with the app id; only the baidu, inmob and admob branches call an
     * SDK. Any exception is printed and swallowed, and true is returned either way.
     */
    private boolean setupADInfo(String adname,
                                String appid,
                                Dictionary extraInfo)
    {
        try {

            // setting up
            if (adname.equals(ADLayer.ADL_ADS_BAIDU)) {
                // All three SDK branches pass the activity given to setActivity, which stays null
                // until that call, so setActivity has to come before updateConfig or
                // updateSettings.
                BaiduManager.init(m_mainActivity);

                AdSettings.setKey(new String[]{ADLayer.ADL_ADS_BAIDU, "中国"});
                AdView.setAppSid(m_mainActivity, appid);


            } else if (adname.equals(ADLayer.ADL_ADS_INMOB)) {
                InMobiSdk.init(getActivity(), appid);
            } else if (adname.equals(ADLayer.ADL_ADS_YOUMI)) {
                // do nothing;
            } else if (adname.equals(ADL_ADS_ADMOB)) {
                MobileAds.initialize(m_mainActivity, appid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * One loop per entry of ads, so each manager's Update runs 11 times per call, once per
     * network, in array order.
     */
    private void updateADS() {

        for (String ad : ads) {
            // An entry that is absent or not a Dictionary falls to the else branch and produces an
            // info holding only the name.
            Object val = m_config.get(ad);

            Dictionary info = new Hashtable<String, Object>();

            if ( val != null && val instanceof Dictionary) {

                Dictionary adinfo = (Dictionary) val;
                // A value of another type throws ClassCastException, and because there is no try
                // here the rest of the networks in this pass are skipped.
                String appid = (String) adinfo.get(ADLayer.ADL_AD_APPID_ID);
                String bannerid = (String) adinfo.get(ADLayer.ADL_AD_BANNER_ID);
                String instlid = (String) adinfo.get(ADLayer.ADL_AD_INSTL_ID);
                String splashid = (String) adinfo.get(ADLayer.ADL_AD_SPLASH_ID);
                Boolean showCloseButton = (Boolean) adinfo.get(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON);
                Boolean preferedInChina = (Boolean) adinfo.get(ADLayer.ADL_AD_PREFERED_INCHINA);
                Dictionary extraInfo = (Dictionary) adinfo.get(ADLayer.ADL_AD_EXTRA);

                // Missing flags default to false and a missing extraInfo to an empty table; that
                // one extraInfo object is then shared by all three sub-dictionaries.
                if (showCloseButton == null) showCloseButton = false;
                if (preferedInChina == null) preferedInChina = false;
                if (extraInfo == null) extraInfo = new Hashtable<String,Object>();


                info.put("name", ad);

                // Without a non-empty app id, no sub-dictionaries are built and no SDK is started.
                // Example: admob with {appID:"a", instlID:"i"} gives {name:"admob",
                // instl:{appID:"a", instlID:"i", showCloseButton:false, preferedInChina:false,
                // extraInfo:{}}}, with no banner or splash key.
                if (appid != null && !appid.isEmpty()) {

                    if (bannerid != null && !bannerid.isEmpty()) {
                        Dictionary<String, Object> banner_dict = new Hashtable<String, Object>();
                        banner_dict.put(ADLayer.ADL_AD_APPID_ID, appid);
                        banner_dict.put(ADLayer.ADL_AD_BANNER_ID, bannerid);
                        banner_dict.put(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        banner_dict.put(ADLayer.ADL_AD_PREFERED_INCHINA, preferedInChina);
                        banner_dict.put(ADLayer.ADL_AD_EXTRA, extraInfo);
                        info.put("banner", banner_dict);
                    }

                    if (instlid != null && !instlid.isEmpty()) {
                        Dictionary<String, Object> instl_dict = new Hashtable<String, Object>();
                        instl_dict.put(ADLayer.ADL_AD_APPID_ID, appid);
                        instl_dict.put(ADLayer.ADL_AD_INSTL_ID, instlid);
                        instl_dict.put(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        instl_dict.put(ADLayer.ADL_AD_PREFERED_INCHINA, preferedInChina);
                        instl_dict.put(ADLayer.ADL_AD_EXTRA, extraInfo);
                        info.put("instl", instl_dict);
                    }

                    if (splashid != null && !splashid.isEmpty()) {
                        Dictionary<String,Object> splash_dict = new Hashtable<String, Object>();
                        splash_dict.put(ADLayer.ADL_AD_APPID_ID,appid);
                        splash_dict.put(ADLayer.ADL_AD_SPLASH_ID,splashid);
                        splash_dict.put(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        splash_dict.put(ADLayer.ADL_AD_PREFERED_INCHINA, preferedInChina);
                        splash_dict.put(ADLayer.ADL_AD_EXTRA, extraInfo);
                        info.put("splash", splash_dict);
                    }

                    // The SDK is started after the sub-dictionaries are built and before the
                    // managers receive them.
                    if (!setupADInfo(ad,appid,extraInfo)) continue;
                }
            } else {

                info.put("name", ad);
            }

            // All three managers get the same info object, name-only ones included, so every
            // manager sees every network on each pass.
            ADLBannerManager.getInstance().Update(info);
            ADLInstlManager.getInstance().Update(info);
            ADLSplashManager.getInstance().Update(info);

        }
    }

    /**
     * Stores cfg by reference and applies it at once. The assert only runs when assertions are
     * enabled; otherwise a null cfg fails at the first get with NullPointerException. Always
     * returns true.
     */
    public boolean updateConfig(Dictionary cfg) {
        assert( cfg != null );
        m_config = cfg;
        //
        Object testVal = m_config.get(ADLayer.ADL_TEST_MODE);
        // Each flag resets to false when absent, so a new config never inherits a flag from the
        // previous one. A non-Boolean value throws ClassCastException before updateADS is reached.
        if (testVal != null) m_testMode = (Boolean)testVal;
        else m_testMode = false;
        //
        Object logVal  = m_config.get(ADLayer.ADL_LOG_MODE);
        if ( logVal != null ) m_logMode  = (Boolean)logVal;
        else m_logMode = false;
        //
        Object gpsVal = m_config.get(ADLayer.ADL_GPS_MODE);
        if ( gpsVal != null ) m_gpsMode = (Boolean)gpsVal;
        else m_gpsMode = false;

        updateADS();

        return true;
    }

    /**
     * Builds the same per-network dictionaries as updateADS, with two differences: networks
     * without a dictionary or a non-empty app id are skipped instead of reported by name, and no
     * SDK is started. The list follows the order of ads.
     */
    public ArrayList<Dictionary> getADConfig() {

        ArrayList<Dictionary> result = new ArrayList<Dictionary>();

        for (String ad : ADLayer.ads) {
            Object val = m_config.get(ad);
            if ( val != null && val instanceof Dictionary) {

                Dictionary adinfo = (Dictionary) val;
                String appid = (String) adinfo.get(ADLayer.ADL_AD_APPID_ID);
                String bannerid = (String) adinfo.get(ADLayer.ADL_AD_BANNER_ID);
                String instlid = (String) adinfo.get(ADLayer.ADL_AD_INSTL_ID);
                String splashid = (String) adinfo.get(ADLayer.ADL_AD_SPLASH_ID);
                Boolean showCloseButton = (Boolean) adinfo.get(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON);
                Boolean preferedInChina = (Boolean) adinfo.get(ADLayer.ADL_AD_PREFERED_INCHINA);
                Dictionary extraInfo = (Dictionary) adinfo.get(ADLayer.ADL_AD_EXTRA);

                if (showCloseButton == null) showCloseButton = false;
                if (preferedInChina == null) preferedInChina = false;
                if (extraInfo == null) extraInfo = new Hashtable<String,Object>();

                Dictionary info = new Hashtable<String, Object>();
                info.put("name", ad);

                // A network that has an app id but no banner, instl or splash id still gets added,
                // carrying only its name.
                if (appid == null || appid.isEmpty()) continue;

                if (bannerid != null && !bannerid.isEmpty()) {
                    Dictionary<String, Object> banner_dict = new Hashtable<String, Object>();
                    banner_dict.put(ADLayer.ADL_AD_APPID_ID, appid);
                    banner_dict.put(ADLayer.ADL_AD_BANNER_ID, bannerid);
                    banner_dict.put(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                    banner_dict.put(ADLayer.ADL_AD_PREFERED_INCHINA, preferedInChina);
                    banner_dict.put(ADLayer.ADL_AD_EXTRA, extraInfo);
                    info.put("banner", banner_dict);
                }

                if (instlid != null && !instlid.isEmpty()) {
                    Dictionary<String, Object> instl_dict = new Hashtable<String, Object>();
                    instl_dict.put(ADLayer.ADL_AD_APPID_ID, appid);
                    instl_dict.put(ADLayer.ADL_AD_INSTL_ID, instlid);
                    instl_dict.put(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                    instl_dict.put(ADLayer.ADL_AD_PREFERED_INCHINA, preferedInChina);
                    instl_dict.put(ADLayer.ADL_AD_EXTRA, extraInfo);
                    info.put("instl", instl_dict);
                }

                if (splashid != null && !splashid.isEmpty()) {
                    Dictionary<String,Object> splash_dict = new Hashtable<String, Object>();
                    splash_dict.put(ADLayer.ADL_AD_APPID_ID,appid);
                    splash_dict.put(ADLayer.ADL_AD_SPLASH_ID,splashid);
                    splash_dict.put(ADLayer.ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                    splash_dict.put(ADLayer.ADL_AD_PREFERED_INCHINA, preferedInChina);
                    splash_dict.put(ADLayer.ADL_AD_EXTRA, extraInfo);
                    info.put("splash", splash_dict);
                }

                result.add(info);
            }
        }

        return result;
    }

    public boolean isInChinaLocation() {
         return true;
    }

    public boolean wifiIsAvailable() {
        // Uses the activity from setActivity; if none was set, this line throws
        // NullPointerException.
        ConnectivityManager connectivityManager = (ConnectivityManager)m_mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // a device without Wi-Fi has no such network info
        return wifi != null && wifi.isConnected();
    }

    /// log message
    public enum Level {
        DEBUG,
        MESSAGE,
        WARNING,
        ERROR
    };

    /**
     * Formats with String.format and writes to android.util.Log under TAG, without consulting
     * m_logMode. A bad format, a missing argument or a null level throws inside the try, and the
     * message is dropped silently.
     */
    public void logWithFormat(Level level, String format, Object... args) {

        try {
            String msg = String.format(format,args);

            switch(level) {

                case DEBUG:
                    // for debug
                    Log.d(TAG,msg);
                    break;
                case MESSAGE:
                    Log.i(TAG,msg);
                    break;
                case WARNING:
                    // warning
                    Log.w(TAG,msg);
                    break;
                // ERROR and any other level both go to Log.e.
                case ERROR:
                default:
                    // error
                    Log.e(TAG,msg);
                    break;
            }
        } catch( Exception e) {
            // do nothing;
        }
    }

    //
    // banner & instl & splash registered
    //

    boolean registerBannerAdapterName(String name, Class cls) {

        // Only the first class registered for a name is kept. A second registration returns false
        // and leaves the map unchanged, and a null cls makes Hashtable.put throw.
        Class adapter_cls  = m_bannerAdapter.get(name);

        boolean ret = true;

        if ( adapter_cls == null ) {
            m_bannerAdapter.put(name,cls);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns null for an unregistered name. With assertions off, a null name makes Hashtable.get
     * throw.
     */
    Class bannerAdapterWithName(String name) {

        assert(name != null);

        return m_bannerAdapter.get(name);
    }


    /**
     * Uses the same first-wins rule as the banner registry, applied to interstitial adapter
     * classes.
     */
    boolean registerInstlAdapterName(String name, Class cls) {

        Class adapter_cls  = m_instlAdapter.get(name);

        boolean ret = true;

        if ( adapter_cls == null ) {
            m_instlAdapter.put(name,cls);
        } else {
            ret = false;
        }

        return ret;
    }

    Class instlAdapterWithName(String name) {

        assert(name != null);

        return m_instlAdapter.get(name);
    }


    /**
     * Uses the same first-wins rule as the banner registry, applied to splash adapter classes.
     */
    boolean registerSplashAdapterName(String name, Class cls) {

        Class adapter_cls  = m_splashAdapter.get(name);

        boolean ret = true;

        if ( adapter_cls == null ) {
            m_splashAdapter.put(name,cls);
        } else {
            ret = false;
        }

        return ret;
    }

    Class splashAdapterWithName(String name) {

        assert(name != null);

        return m_splashAdapter.get(name);
    }

    //
    //  Singleton ...
    //
    public static ADLayer getInstance() {
        // Created on the first call. The constructor builds a Handler, which needs a Looper on the
        // calling thread, so that first call must come from a thread that has one.
        if ( m_instance == null ) {
            m_instance = new ADLayer();
        }

        return m_instance;
    }
}
