/*
 * Process-wide helper that holds the app Context, a log tag, a recommendations URL and an id
 * counter in one lazily created singleton. Nested static helpers cover screen size, gzip, storage
 * paths, OS detection, Wi-Fi state, logging, wake and Wi-Fi locks, and thread dispatch. Most of
 * these read the Context through getInstance() and use it without a null check, so setContext
 * should run before them. The directory helpers build a tree under a home folder named after the
 * package and create missing folders as they are asked for.
 */
package com.quametra.splayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

@SuppressWarnings("unused")
class Common {
	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static Common m_instance = null;
	private Context m_context = null;
	/**
	 * Backs getUniqueID; getAndIncrement hands concurrent callers distinct values, starting at 0.
	 */
	private AtomicInteger m_uni_id = new AtomicInteger(0);
	private String m_recommendsURL = "";
	/**
	 * Tag used by Debug for Logcat; setAppTag ignores null or empty values, so this default stays
	 * until a real tag arrives.
	 */
	private String m_appTag = "com.quametra.splayer-TAG";
	/**
	 * Built on the first getPowerManager call and reused afterwards, so every caller shares one
	 * lock count.
	 */
	private PowerManager m_pm = null;
	
	private Common() {}
	
	public void setAppTag(String tag) {
		if(tag != null && !tag.isEmpty())
			m_appTag = tag;
	}
	
	public String getAppTag() {
		return m_appTag;
	}
	
	public void setRecommendsURL(String url) {
		m_recommendsURL = url;
	}
	
	public String recommendsURL() {
		return m_recommendsURL;
	}
	
	/**
	 * Built from the package name, e.g. "com.example.app" gives "com.example.app.TAG"; with no
	 * Context it is ".TAG".
	 */
	public String getNotifyTag() {
		return getPackageName() + ".TAG";
	}
	
	public void setContext(Context ctx) {
		m_context = ctx;
	}
	
	public Context getContext() {
		return m_context;
	}
	
	/**
	 * Returns 0, 1, 2 and so on, in call order.
	 */
	public int getUniqueID() {
		return m_uni_id.getAndIncrement();
	}
	
	/**
	 * Uses the same counter as getUniqueID, e.g. a counter value of 2 yields "2-tag" and moves the
	 * counter to 3.
	 */
	public String getUniqueTag() {
		return String.valueOf(getUniqueID()) + "-tag";
	}
	
	public String getVersion() {
		PackageInfo pi = null;
		try {
			pi = m_context.getPackageManager().getPackageInfo(Common.getInstance().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi.versionName;
	}
	
	public String getPackageName() {
		return m_context == null ? "" : m_context.getPackageName();
	}
	
	/**
	 * Looks up the application label through its string resource id; any failure, such as a label
	 * that is not stored as a resource, returns "".
	 */
	public static String getAppName(Context context) {
        String applicationName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int stringId = packageInfo.applicationInfo.labelRes;
            applicationName = context.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return applicationName;
    }
	
	/**
	 * Returns "" if the package lookup throws.
	 */
	public String getPackageVersion() {
		String version = "";
		try {
			version = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Integer counterpart of getPackageVersion; returns 0 if the lookup throws.
	 */
	public int getPacketVersionCode() {
		int versionCode = 0;
		try {
			versionCode = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * The PowerManager constructor reads the stored Context, so this needs setContext first.
	 */
	public PowerManager getPowerManager() {
		if(m_pm == null) m_pm = new PowerManager();
		return m_pm;
	}
	
	public static Common getInstance() {
		if(m_instance == null) {
			m_instance = new Common();
		}
		return m_instance;
	}
	
	/**
	 * Sizes in density-independent pixels are pixels divided by density, e.g. 1080 px at density
	 * 3.0 gives 360 dp.
	 */
	public static class Screen {
		public static float getScreenDPWidth() {
			DisplayMetrics displayMetrics = Common.getInstance().getContext().getResources().getDisplayMetrics();
			return (displayMetrics.widthPixels / displayMetrics.density);
		}
		
		public static float getScreenDPHeight() {
			DisplayMetrics displayMetrics = Common.getInstance().getContext().getResources().getDisplayMetrics();
			return (displayMetrics.heightPixels / displayMetrics.density);
		}
	}
	
	public static class GZip {
		/**
		 * Decompresses a whole gzip byte array in memory; any failure, including input that is not
		 * gzip, is rethrown as an unchecked RuntimeException that wraps the cause.
		 */
		public static byte[] uncompress(byte[] contentBytes) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(contentBytes)), out);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return out.toByteArray();
		}
	}
	
	public static class Default {
		/**
		 * Falls back from shared external storage to the app's external files directory, then to
		 * the data directory.
		 */
		public static String getStorageDirectory() {
			File storage = Environment.getExternalStorageDirectory();
			if (storage == null) {
				storage = Common.getInstance().getContext().getExternalFilesDir(null);
				if (storage == null)
					storage = Environment.getDataDirectory();
			}
			
			return storage.getPath();
		}
		
		/**
		 * Uses the same storage fallback as getStorageDirectory, then appends the package name and
		 * creates that folder if missing, e.g. "<storage>/com.example.app".
		 */
		public static String getHomeDirectory() {
			String appBaseDir = null;
			File storage = Environment.getExternalStorageDirectory();
			if (storage == null) {
				storage = Common.getInstance().getContext().getExternalFilesDir(null);
				if (storage == null)
					storage = Environment.getDataDirectory();
			}
			
			if (storage != null) {
				File baseDir = new File(storage.getPath() + "/" + Common.getInstance().getPackageName());
				if (!baseDir.exists())
					baseDir.mkdirs();
				appBaseDir = baseDir.getPath();
			}
			
			return appBaseDir;
		}
		
		/**
		 * Documents sits under the home folder and is created on demand.
		 */
		public static String getDocumentsDirectory() {
			String baseDir = Common.Default.getHomeDirectory();
			String documentsPath = baseDir + "/Documents";
			File documentsFile = new File(documentsPath);
			if (!documentsFile.exists())
				documentsFile.mkdirs();
			
			return documentsPath;
		}
		
		/**
		 * Only builds the path; the Media folder itself is not created here, although Documents
		 * is.
		 */
		public static String getMediaDirectory() {
			return Common.Default.getDocumentsDirectory() + "/Media";
		}
		
		/**
		 * Failures to create the folder are printed, and the path is returned anyway.
		 */
		public static String getLibraryDirectory() {
			String baseDir = Common.Default.getHomeDirectory();
			String libraryPath = baseDir + "/Library";
			File libraryFile = new File(libraryPath);
			if (!libraryFile.exists()) {
				try {
					libraryFile.mkdirs();
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			return libraryPath;
		}
		
		/**
		 * Nested under Library, so calling this also creates Library if needed.
		 */
		public static String getSettingsDirectory() {
			String libraryPath = Common.Default.getLibraryDirectory();
			String settingsPath = libraryPath + "/Settings";
			File settingsFile = new File(settingsPath);
			if (!settingsFile.exists()) {
				try {
					settingsFile.mkdirs();
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			return settingsPath;
		}
		
		/**
		 * Cache sits under the home folder; Cache/tmp under it is used by getTempDirectory.
		 */
		public static String getCacheDirectory() {
			String baseDir = Common.Default.getHomeDirectory();
			String cachePath = baseDir + "/Cache";
			File cacheFile = new File(cachePath);
			if (!cacheFile.exists()) {
				try {
					cacheFile.mkdirs();
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			return cachePath;
		}
		
		/**
		 * Prefers the app's external cache directory plus the package name; if there is none, it
		 * uses Cache/tmp under home. In both cases the folder is created if missing.
		 */
		public static String getTempDirectory() {
			File tmpFile = Common.getInstance().getContext().getExternalCacheDir();
			String tmpPath;
			if (tmpFile == null) {
				tmpPath = Common.Default.getCacheDirectory() + "/tmp";
				tmpFile = new File(tmpPath);
			} else {
				tmpPath = tmpFile.getPath() + "/" + Common.getInstance().getPackageName();
				tmpFile = new File(tmpPath);
			}
			
			if (!tmpFile.exists()) {
				try {
					tmpFile.mkdirs();
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			return tmpFile.getPath();
		}
	}
	
	public static class OS {
		/**
		 * Reads system properties by reflection on android.os.SystemProperties. Returns true when
		 * the VM name contains "lemur" in any case, or when the yunos version property is
		 * non-blank. If reflection fails, vmName stays null and the result is false.
		 */
		public static boolean isYunOS() {
			String version = null;
			String vmName = null;
			try {
				Method m = Class.forName("android.os.SystemProperties").getMethod("get", new Class[] {String.class});
				version = (String) m.invoke(null, new Object[] {"ro.yunos.version"});
				vmName = (String) m.invoke(null, new Object[] {"java.vm.name"});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return vmName == null ? false : (vmName.toLowerCase().contains("lemur") || (version != null && version.trim().length() > 0));
		}
	}
	
	public static class NetWorking {
		/**
		 * Reports whether the Wi-Fi network is connected, using the ConnectivityManager from the
		 * stored Context.
		 */
		public static boolean WifiIsConnected() {
			ConnectivityManager connManager = (ConnectivityManager) Common.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return mWifi.isConnected();
		}
	}
	
	public static class Debug {
		public enum Level {
			DEBUG, MESSAGE, WARNING, ERROR,
		}
		
		/**
		 * DEBUG messages are dropped; the other levels go to Logcat under the app tag as info,
		 * warning or error.
		 */
		public static void log(Level level, String msg) {
			switch(level) {
				case DEBUG: {
					// debug output is suppressed
				} break;
				case MESSAGE: {
					Log.i(Common.getInstance().getAppTag(), msg);
				} break;
				case ERROR: {
					Log.e(Common.getInstance().getAppTag(), msg);
				} break;
				case WARNING: {
					Log.w(Common.getInstance().getAppTag(), msg);
				} break;
			}
		}
		
		/**
		 * The varargs overloads format first with String.format, so a bad format string throws
		 * before anything is logged.
		 */
		public static void log(Level level, String msg, Object... args) {
			log(level, String.format(msg, args));
		}
		
		public static void d(String msg, Object... args) {
			log(Level.DEBUG, String.format(msg, args));
		}

		public static void m(String msg, Object... args) {
			log(Level.MESSAGE, String.format(msg, args));
		}

		public static void w(String msg, Object... args) {
			log(Level.WARNING, String.format(msg, args));
		}

		public static void e(String msg, Object... args) {
			log(Level.ERROR, String.format(msg, args));
		}
	}
	
	public static class Misc {
	}
	
	/**
	 * Holds a partial wake lock and a Wi-Fi lock behind one counter, so nested acquire/release
	 * pairs keep both locks held until the outermost release.
	 */
	public static class PowerManager {
		private android.os.PowerManager.WakeLock m_wakeLock = null;
		private WifiManager.WifiLock m_wifiLock = null;
		/**
		 * Number of outstanding acquire calls; because both system locks are not reference
		 * counted, this counter alone decides when they are freed.
		 */
		private int m_lockCount = 0;
		
		public PowerManager() {
			try {
				android.os.PowerManager pm = (android.os.PowerManager) Common.getInstance().getContext().getApplicationContext().getSystemService(Context.POWER_SERVICE);
				m_wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "PlayerService.WakeLock.tag");
				// Without reference counting, one release frees the lock no matter how often it
				// was acquired.
				m_wakeLock.setReferenceCounted(false);
				
				WifiManager wm = (WifiManager) Common.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				m_wifiLock = wm.createWifiLock("PlayerService.WifiLock.tag");
				m_wifiLock.setReferenceCounted(false);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The first acquire, when the count is 0 or below, takes both locks and sets the count to
		 * 1; later calls only increment it. If taking a lock throws, the count stays as it was, so
		 * the next acquire tries again.
		 */
		public void acquire() {
			synchronized(this) {
				if(m_lockCount <= 0) {
					try {
						m_wakeLock.acquire();
						m_wifiLock.acquire();
						m_lockCount = 1;
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else
					m_lockCount++;
			}
		}

		/**
		 * Extra releases clamp the count at 0. Only the release that takes the count from 1 to 0
		 * frees both locks, e.g. acquire, acquire, release leaves 1 with the locks held, and a
		 * second release frees them.
		 */
		public void release() {
			synchronized(this) {
				if(m_lockCount <= 0)
					m_lockCount = 0;
				else if((--m_lockCount) == 0) {
					try {
						m_wakeLock.release();
						m_wifiLock.release();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public static class ThreadUtil {
		/**
		 * These methods only forward to a ThreadUtil class of the same name in another package,
		 * where the actual scheduling happens.
		 */
		public static void runOnBackgroundThread(Runnable runnable) {
			com.mivania.smedia.ThreadUtil.runOnBackgroundThread(runnable);
		}
		
		public static void runOnMainThread(Runnable runnable) {
			com.mivania.smedia.ThreadUtil.runOnMainThread(runnable);
		}
		
		public static void runOnDelay(Runnable runnable, long milliseconds) {
			com.mivania.smedia.ThreadUtil.runOnDelay(runnable, milliseconds);
		}
	}
}
