/*
 * Keeps one shared map from storage directory paths to display names, which other code reads as
 * the list of media locations. Every addition goes through addLocation, which drops paths that do
 * not exist or that lie inside a location already held. load rebuilds the map from storage.json in
 * the settings directory, and save writes it back. searchLocalMedia adds default folders under the
 * storage root and then calls searchMediaLibrary. That method scans the MediaStore on a background
 * thread, then adds busy folders and broadcasts NOTI_STORAGE_MEDIA_FETCHED on the main thread.
 */
package com.quametra.splayer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class StorageManager
{
	/**
	 * Sent as the "name" extra of the broadcast, whose action comes from the shared notify tag, so
	 * receivers can tell this event apart from others on that action.
	 */
	public static String NOTI_STORAGE_MEDIA_FETCHED = "NOTI_STORAGE_MEDIA_FETCHED";
	
	private static StorageManager m_instance = null;
	/**
	 * A Hashtable accepts no null keys or values, so addLocation swaps a null name for the
	 * directory title before calling put.
	 */
	private Dictionary<String, String> m_set; // <path, nickname>
	
	private StorageManager()
	{
		m_set = new Hashtable<>();
	}
	
	/**
	 * Scans every saved location, so the cost grows with the map. The "/" suffix keeps
	 * "/sdcard/Movie" from covering "/sdcard/Movies" while "/sdcard/Movie/a" is covered. A path
	 * that is a parent of a saved location does not count.
	 */
	public boolean hasPathParent(String path)
	{
		boolean result = false;
		
		ArrayList<String> locs = allLocations();
		for(String loc: locs)
		{
			// A path equal to a saved location, or inside it, counts as covered, and addLocation
			// then refuses it.
			if( path.equals(loc) || path.startsWith(loc + "/") )
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true only when the path was stored. A null name makes the directory's own title the
	 * display name.
	 */
	public boolean addLocation(String path, String name) 
	{
		boolean result = false;
		
		if( hasPathParent(path) )
			return false;

		if( m_set.get(path) == null )
		{
			FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(path);
			if( fsi.isExisted() )
			{
				String locName = name;
				if( locName == null )
				{
					locName = fsi.title();
				}
				
				m_set.put(path, locName);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Removes only an exact key match and reports whether anything was removed.
	 */
	public boolean removeLocation(String path)
	{
		boolean result = false;
		
		if( m_set.get(path) != null )
		{
			m_set.remove(path);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Walks the keys looking for an equal string, which gives the same result as a direct lookup,
	 * and returns null when the path is not stored.
	 */
	public String getLocationName(String path)
	{
		String name = null;
		
		Enumeration<String> e = m_set.keys();
		while( e.hasMoreElements() )
		{
			String k = e.nextElement();
			if( k.equals(path) )
			{
				name = m_set.get(k);
				break;
			}
		}
		
		return name;
	}
	
	/**
	 * Builds a new list on each call, in the Hashtable's unspecified key order, so callers may
	 * change it without touching the map.
	 */
	public ArrayList<String> allLocations()
	{
		ArrayList<String> ret = new ArrayList<>();
		
		Enumeration<String> e = m_set.keys();
		while( e.hasMoreElements() )
		{
			String k = e.nextElement();
			ret.add(k);
		}
		
		return ret;
	}
	
	/**
	 * Reads the DATA column, which holds the file path, for every video in external storage. A
	 * null cursor gives an empty array, so the result is never null. The audio and image helpers
	 * below differ only in their content URI.
	 */
	private String[] getAllVideoPath(Context context) 
	{
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Video.Media.DATA };

		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		ArrayList<String> pathArrList = new ArrayList<>();

		if (cursor != null) 
		{
			while (cursor.moveToNext()) 
				pathArrList.add(cursor.getString(0)); 
			cursor.close();
		}

		return pathArrList.toArray(new String[pathArrList.size()]);
	}

	private String[] getAllAudioPath(Context context)
	{
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Audio.Media.DATA };


		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		ArrayList<String> pathArrList = new ArrayList<>();

		if (cursor != null) 
		{
			while (cursor.moveToNext()) 
				pathArrList.add(cursor.getString(0)); 
			cursor.close();
		}

		return pathArrList.toArray(new String[pathArrList.size()]);
	}
	
	private String[] getAllImagesPath(Context context) 
	{
	    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media.DATA };

	    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
	    ArrayList<String> pathArrList = new ArrayList<>();

	    if (cursor != null) 
	    {
	        while (cursor.moveToNext()) 
	            pathArrList.add(cursor.getString(0));   
	        cursor.close();
	    }

	    return pathArrList.toArray(new String[pathArrList.size()]);
	}
	
	/**
	 * Returns at once. The scan and all its reads of the MediaStore and the file system run on a
	 * background thread.
	 */
	public void searchMediaLibrary()
	{
		Common.ThreadUtil.runOnBackgroundThread(new Runnable() 
		{
			public void run() 
			{
				ArrayList<String> media_list = new ArrayList<>();
				String[] lst = getAllVideoPath(Common.getInstance().getContext());
				if( lst.length > 0 )
				{
					for(String p: lst )
						media_list.add(p);
				}
				
				// audio
				lst = getAllAudioPath(Common.getInstance().getContext());
				if( lst != null && lst.length > 0 )
				{
					for(String p: lst )
						media_list.add(p);
				}
				
				// picture
				lst = getAllImagesPath(Common.getInstance().getContext());
				if( lst != null && lst.length > 0 )
				{
					for(String p : lst )
						media_list.add(p);
				}

				ArrayList<String> final_result = new ArrayList<>();
				for(String item : media_list)
				{
					// Each media file causes its parent folder to be listed and counted again, so
					// a folder holding n media files is fetched n times.
					FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(item);
					if(fsi.isFile() && fsi.isExisted() )
					{
						String parent_path = fsi.parentPath();
						
						FSIDirectory dir = FSIDirectory.directoryWithUrl(parent_path);
						dir.fetch();
							
						int media_cnt = 0;
						for(FSIDirectoryItem f : dir.items() )
						{
							if(f.isVideo() || f.isAudio() || f.isPicture())
							{
								media_cnt++;
							}
						}
							
						// A folder needs at least six video, audio or picture items. Five is not
						// enough.
						if(media_cnt > 5)
						{
							// final_result can still hold one parent path several times, but on
							// the main thread addLocation keeps the first copy and rejects the
							// rest as already covered.
							if(!hasPathParent(parent_path) ){
								final_result.add(parent_path);
							}
						}
					}
				}
				
				// Map changes and the broadcast happen on the main thread, after the whole scan
				// has finished.
				Common.ThreadUtil.runOnMainThread(new Runnable() 
				{
					public void run() 
					{
						for(String item: final_result)
						{
							addLocation(item, null);
						}
						
						Intent intent = new Intent();
						intent.setAction( com.mivania.smedia.Common.getInstance().getNotifyTag());
						intent.putExtra("name", NOTI_STORAGE_MEDIA_FETCHED);
						intent.putExtra("status", true);
						
						LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
						lbm.sendBroadcast(intent);
						
						// When runCount is zero the toast is skipped, but the broadcast is still
						// sent.
						if( Settings.getInstance().runCount > 0 )
							Toast.makeText(Common.getInstance().getContext(), 
									       Common.getInstance().getContext().getString(R.string.scan_local_media_done_toast), 
									       Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	public void searchWeChatVideoDirectory(){

	}

	/**
	 * Runs on the calling thread and does nothing at all when the storage root is missing.
	 */
	public void searchLocalMedia()
	{
		//  Device Storage
		FSIDirectory sdcard_dir = FSIDirectory.directoryWithUrl(Common.Default.getStorageDirectory());
		if(sdcard_dir.isExisted())
		{
			sdcard_dir.fetch();
			for(FSIDirectoryItem fsi : sdcard_dir.items())
			{
				Common.Debug.d(fsi.path());
				// Tencent -> WeChat,QQ
				if(fsi.itemName().equalsIgnoreCase("tencent"))
				{

					// Only the subfolders of MicroMsg chosen by the name-length rule below are
					// checked for a Video folder.
					FSIDirectory wechat_dir = FSIDirectory.directoryWithUrl(fsi.path() + "/MicroMsg");
					if(wechat_dir.isExisted())
					{
						wechat_dir.fetch();
                        ArrayList<String> wc_items = new ArrayList<>();
						int len = 0;
						for(FSIDirectoryItem wc_fsi : wechat_dir.items())
						{
							// A name longer than any seen so far replaces the entries in
							// wc_items, a name of equal length is added at the front, and
							// shorter names are skipped. For example, "x" then "abcd" leaves only
							// the "abcd" path.
							if(wc_fsi.itemName().length() > len)
							{
                                len = wc_fsi.itemName().length();
								if(wc_items.size() > 0)
								{
									wc_items.clear();
								}

                                wc_items.add(0, wc_fsi.path());
							}
							else if(wc_fsi.itemName().length() == len)
							{
                                len = wc_fsi.itemName().length();
                                wc_items.add(0, wc_fsi.path());
							}
						}

						for(String cache_path : wc_items)
						{
							// 微信视频
                            String wechat_media_path = cache_path + "/Video";
                            FSIDirectory wechat_video_dir = FSIDirectory.directoryWithUrl(wechat_media_path);
                            // A Video folder is added only when fetch reports success and lists at
                            // least one item.
                            if(wechat_video_dir.fetch())
                            {
                                if(wechat_video_dir.items().length > 0)
                                {
                                    addLocation(wechat_media_path, "微信视频");
                                }
                            }
						}

					}

					// QQ视频
					FSIDirectory qqvideo_dir = FSIDirectory.directoryWithUrl(fsi.path() + "/MobileQQ/shortvideo");
					// Only existing folders are added, under fixed display names.
					if(qqvideo_dir.isExisted())
					{
						addLocation(qqvideo_dir.directoryUrl(), "QQ视频");
					}

					FSIDirectory qqfile_dir = FSIDirectory.directoryWithUrl(fsi.path() + "/QQFile_recv");
					if(qqfile_dir.isExisted())
					{
						addLocation(qqfile_dir.directoryUrl(), "QQ接收视频");
					}
				}
			}

			FSIDirectory media_dir = FSIDirectory.directoryWithUrl(Common.Default.getStorageDirectory() + "/Media");
			if(!media_dir.isExisted())
			{
				// The folder is created first so that the existence check in addLocation lets it
				// through.
				media_dir.make();
			}

			addLocation(media_dir.directoryUrl(), "Media");
			String dcim_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
			addLocation(dcim_path, "DCIM");

			// The library scan runs last, so media folders that lie inside the defaults added
			// above are skipped by hasPathParent.
			searchMediaLibrary();
		}
	}
	
	/**
	 * A missing file is read as an empty object, which clears the map and still returns true.
	 */
	public boolean load(Context ctx)
	{
		boolean result = false;
		
		String storage_file = Common.Default.getSettingsDirectory() + "/storage.json";
		
		String json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(storage_file);
		if( json_str == null )
			json_str = "{}";
		
		try 
		{
	        // Parsing
			JsonElement jelement = new JsonParser().parse(json_str);
			JsonObject  jobj = jelement.getAsJsonObject();
			
			Map<String, Object> map_obj = com.mivania.smedia.Common.Json.jsonToMap(jobj);
			
			// The map is replaced only after the JSON parses, so malformed text leaves the earlier
			// locations in place. A later exception, such as a non-string value failing the cast,
			// leaves the map only partly rebuilt and returns false.
			m_set = new Hashtable<>();
			
			Set<String> keys = map_obj.keySet();
			for(String key: keys)
			{
				String val =  (String)map_obj.get(key);
				
				// A name stored equal to its path is loaded as null, so the directory title is
				// used instead.
				if( val.equals(key) )
					val = null;
				
				// Each entry is checked again by addLocation, so paths that no longer exist are
				// dropped. For nested entries, the map's key order decides which one is kept.
				addLocation(key, val);
			}

			result = true;
	     } 
		 catch (Exception e) 
		 {
			e.printStackTrace();
		 }
	     
		return result;
	}
	
	/**
	 * Writes each path with its display name and returns false when serializing yields null or the
	 * file write fails.
	 */
	public boolean save()
	{		
		boolean result = false;
		
		String storage_file = Common.Default.getSettingsDirectory() + "/storage.json";
		
		Map<String, Object> map_obj = new Hashtable<>();
		
		ArrayList<String> paths = allLocations();
		for(String path: paths)
		{
			String name = getLocationName(path);
			
			map_obj.put(path, name);
		}
		
		String json_str = com.mivania.smedia.Common.Json.mapToJsonString(map_obj);
		if( json_str != null )
		{
			result = com.mivania.smedia.Common.FileUtil.saveStringToFile(storage_file, json_str);
		}
		
		return result;
	}
	
	/**
	 * Creates the single instance on first use, with an empty map until load or the add methods
	 * fill it.
	 */
	public static StorageManager getInstance()
	{
		if( m_instance == null )
		{
			m_instance = new StorageManager();
		}
		
		return m_instance;
	}
}
