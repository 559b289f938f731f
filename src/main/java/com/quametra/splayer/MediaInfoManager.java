/*
 * Caches the duration and file size of local media files and remote URLs in one map shared across
 * the process, keyed by the exact path or URL string. Each synchronous query runs the input
 * through FSIDirectoryItem checks and returns a cached entry if one exists. Otherwise it opens a
 * MediaInfoExtractor and stores the result only when the open succeeds. The async variants run the
 * same query on a background thread and, on success only, send a local broadcast from the main
 * thread. That broadcast's "name" extra is NOTI_MEDIAINFO_QUERY_DONE and its "url" extra is the
 * key.
 */
package com.quametra.splayer;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.MediaInfoExtractor;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Query and cache media info: duration and file size.
 *
 */
public class MediaInfoManager {
	/**
	 * Instances are shared by reference between the map and every caller, so changing a returned
	 * object changes what later lookups see.
	 */
	public static class MediaInfo {
		public long duration = 0;
		public long fileSize = 0;
	}
	
	/**
	 * Carried as the broadcast's "name" extra, not as its action; the action comes from Common's
	 * notify tag.
	 */
	public static String NOTI_MEDIAINFO_QUERY_DONE	= "NOTI_MEDIAINFO_QUERY_DONE";
	
	private static MediaInfoManager 	m_instance = null;
	
	/**
	 * Keys are raw strings, so two spellings of one file are cached separately; failed opens are
	 * never stored and are retried on every query.
	 */
	private Dictionary<String, MediaInfo > m_set = new Hashtable<String, MediaInfo >();
	
	private MediaInfoManager() {
	}

	/**
	 * Swaps in a new map rather than emptying the old one, so MediaInfo objects already handed out
	 * stay valid.
	 */
	public void clear() {
		m_set = new Hashtable<String, MediaInfo >();
	}

	/**
	 * Lookup only: returns null for anything not yet successfully queried and never starts
	 * extraction.
	 */
	public MediaInfo getMediaInfo(String url) {
		assert(url != null);
		return m_set.get(url);
	}
	
	public MediaInfo queryMediaInfo(String path) {
		assert(path != null);
		
		FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(path);
		MediaInfo minfo = null;

		// This overload rejects URLs and the user/pwd overload rejects non-URLs, so each key
		// reaches only one of them.
		if (fsi.isURL()) {
			return null;
		}
		if (!fsi.isExisted()) {
			return null;
		}
		if (!fsi.isVideo() && !fsi.isAudio()) {
			return null;
		}

		// The checks run before the cache lookup, so a cached file that no longer exists returns
		// null because isExisted fails first.
		minfo = m_set.get(path);
		if (minfo != null) {
			return minfo;
		}
		
		minfo = new MediaInfo();
		MediaInfoExtractor mie = new MediaInfoExtractor();
		// A failed open drops the new object and returns null, the same result as a filtered-out
		// path.
		if (!mie.open(path)) {
			minfo = null;
		}
		else {
			minfo.duration = mie.getDuration();
			minfo.fileSize = mie.getFileSize();
			m_set.put(path, minfo);
		}
		return minfo;
	}
	
	public MediaInfo queryMediaInfo(String url, String user, String pwd) {
		assert(url != null);
		// Null and empty credentials are both passed to openUrl as an empty string.
		if (user == null || user.length() == 0) {
			user = "";
		}
		if (pwd == null || pwd.length() == 0) {
			pwd = "";
		}
		
		FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(url);
		MediaInfo minfo = null;

		if (!fsi.isURL()) {
			return null;
		}
		if (!fsi.isVideo() && !fsi.isAudio()) {
			return null;
		}

		minfo = m_set.get(url);
		if (minfo != null) {
			return minfo;
		}
		
		minfo = new MediaInfo();
		MediaInfoExtractor mie = new MediaInfoExtractor();
		if (!mie.openUrl(url, user, pwd)) {
			minfo = null;
		}
		else {
			minfo.duration = mie.getDuration();
			minfo.fileSize = mie.getFileSize();
			m_set.put(url, minfo);
		}
		return minfo;
	}
	
	/**
	 * Nothing is sent when the query returns null, so "status" is always true and listeners hear
	 * only about successes.
	 */
	void queryMediaInfoAsync(final String path) {
		Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				final MediaInfo mi = queryMediaInfo(path);
				if (mi != null) {
					Common.ThreadUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setAction(Common.getInstance().getNotifyTag());
							intent.putExtra("name", NOTI_MEDIAINFO_QUERY_DONE);
							intent.putExtra("url", path);
							intent.putExtra("status", true);
							LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(com.mivania.smedia.Common.getInstance().getContext());
							lbm.sendBroadcast(intent);
						}
					});
				}
			}
		});
	}
	
	void queryMediaInfoAsync(final String url, final String user, final String pwd) {
		Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				final MediaInfo mi = queryMediaInfo(url, user, pwd);
				if (mi != null) {
					Common.ThreadUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent();
							intent.setAction(Common.getInstance().getNotifyTag());
							intent.putExtra("name", NOTI_MEDIAINFO_QUERY_DONE);
							intent.putExtra("url", url);
							intent.putExtra("status", true);
							LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(com.mivania.smedia.Common.getInstance().getContext());
							lbm.sendBroadcast(intent);
						}
					});
				}
			}
		});
	}
	
	/**
	 * load and save always return false and never touch the map, so the cache lives only in
	 * memory.
	 */
	public boolean load() {
		return false;
	}
	
	public boolean save() {
		return false;
	}
	

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static MediaInfoManager getInstance() {
        if(m_instance == null) {
            m_instance = new MediaInfoManager();
        }
        return m_instance;
    }
}
