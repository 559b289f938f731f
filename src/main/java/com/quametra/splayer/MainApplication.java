/*
 * Holds process-wide state for the app, reachable through a static instance set in onCreate. init,
 * called by MainActivity when isInit is false, hands the context to shared helpers, starts the
 * media library, loads the settings, history, favorite and storage stores and the local preview
 * cache, then starts network searchers after a delay. save writes all those stores back; it runs
 * when MainActivity stops and on low memory. Activity lifecycle callbacks keep a list of live
 * activities.
 */
package com.quametra.splayer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.mivania.smedia.Networking;
import com.mivania.smedia.PreviewsManager;
import com.mivania.smedia.sMedia;

import java.util.ArrayList;

public class MainApplication extends MultiDexApplication {
  /**
   * Set in onCreate, so getInstance returns null before the application is created.
   */
  private static MainApplication m_instance;

  /**
   * Set true only at the end of init, so it stays false if any step throws.
   */
  private boolean m_is_init = false;

  private PreviewsManager.LocalManager m_localMgr = null;
  private PreviewsManager.NetManager m_netMgr = null;

  /**
   * Created on first use. Its config file is under the settings directory and its cached previews
   * are under the cache directory.
   */
  public PreviewsManager.LocalManager getLocalPreviewManager() {
    if (m_localMgr == null) {
      String cfg_path = Common.Default.getSettingsDirectory() + "/previews.json";
      String cache_path = Common.Default.getCacheDirectory() + "/Previews";
      m_localMgr = new PreviewsManager.LocalManager(cfg_path, cache_path, null);
    }

    return m_localMgr;
  }

  public PreviewsManager.NetManager getNetPreviewManager() {
    if (m_netMgr == null) {
      m_netMgr = new PreviewsManager.NetManager(null, 30000L);
    }

    return m_netMgr;
  }

  /**
   * Contexts are set before anything else, and the media library gets its working directory before
   * its Init call. Any exception is printed and init stops at that step.
   */
  public void init() {
    try {
      Common.getInstance().setContext(this);

      sMedia.getInstance().setContext(this);
      sMedia.getInstance().setWorkingDirectory(Common.Default.getLibraryDirectory() + "/sMedia");
      sMedia.getInstance().Init();

      Settings.getInstance().load(this);

      HistoryManager.getInstance().load(this);
      FavoriteManager.getInstance().load(this);
      StorageManager.getInstance().load(this);

      getLocalPreviewManager().load();

      /* Start the network searchers after a short delay */
      Common.ThreadUtil.runOnDelay(new Runnable() {
        @Override
        public void run() {
          Networking.getUPnPSearcher().start();
          Networking.getNetBiosSearcher().start();
        }}
      , 2000L);

      m_is_init = true;

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void save() {
    getLocalPreviewManager().save();
    StorageManager.getInstance().save();
    FavoriteManager.getInstance().save();
    HistoryManager.getInstance().save();
    Settings.getInstance().save();
  }

  /**
   * Clears the flag first and saves all stores before stopping the searchers and shutting down the
   * media library.
   */
  public void uninit() {
    m_is_init = false;

    save();

    Networking.getNetBiosSearcher().stop();
    Networking.getUPnPSearcher().stop();

    sMedia.getInstance().UnInit();
  }

  public boolean isInit() {
    return m_is_init;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    m_instance = this;

    registerActivityLifecycleCallbacks(
      /* Logs the lifecycle of every activity */
      new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          Log.e("", "onActivityCreated:" + activity.getLocalClassName());
          m_activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
          Log.e("", "onActivityStarted:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
          Log.e("", "onActivityResumed:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
          Log.e("", "onActivityPaused:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
          Log.e("", "onActivityStopped:" + activity.getLocalClassName());

          // Saving whenever the main screen stops writes the stores out each time the app goes to
          // the background.
          if (activity instanceof MainActivity) {
            save();
          }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
          Log.e("", "onActivitySaveInstanceState:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
          Log.e("", "onActivityDestroyed:" + activity.getLocalClassName());
          m_activities.remove(activity);

          if (m_activities.size() == 0) {
          }
        }
    });
  }

  public void onDestroy() {
    uninit();
  }

  public static MainApplication getInstance() {
    return m_instance;
  }

  /**
   * Trims both preview caches, then saves all stores, before passing the call to the superclass.
   */
  @Override
  public void onLowMemory() {
    getLocalPreviewManager().trimCachedPreviews();
    getNetPreviewManager().trimCachedPreviews();

    save();

    super.onLowMemory();
  }

  /**
   * Activities created and not yet destroyed. Field initialisers run at construction, so the list
   * exists before any callback fires.
   */
  private ArrayList<Activity> m_activities = new ArrayList<Activity>();
}
