/*
 * Runs the app's main screen: a slide-out side menu whose items each swap in one section fragment
 * as the root of a fragment stack, with child pages pushed and popped above that root. The stack
 * lives in the FragmentTracker; m_activeFragment holds the current root; the menu's left swipe is
 * switched off and on as the stack grows past one entry or falls back to one. onCreate first
 * initialises the application if needed, then builds the tracker, window colours, menu and first
 * section, in that order, and registers a local broadcast receiver. The receiver turns player open
 * and abort notifications into analytics events. onNewIntent plays media from URIs delivered to
 * the running activity.
 */
package com.quametra.splayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mivania.residemenu.ResideMenu;
import com.mivania.residemenu.ResideMenuItem;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.MediaPlayerService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.objects.FeedbackUserDataElement;

public class MainActivity extends Activity {

	private ResideMenu m_resideMenu;
	private ResideMenuItem m_itemFavorite;
	private ResideMenuItem m_itemLocal;
	private ResideMenuItem m_itemNearby;
	
	private ResideMenuItem m_itemHistory;
	private ResideMenuItem m_itemSettings;
	private ResideMenuItem m_itemMore;
	
	/**
	 * Holds the fragments shown in fragment_container. A count above 1 means child pages sit on
	 * top of a section root.
	 */
	private FragmentTracker m_fragmentTracker = null;
	
	/**
	 * The storage fragment is created in setupUIItems. The other section fragments are created the
	 * first time their menu item is tapped, then reused.
	 */
	StorageFragment			m_storageFragment = null;
	NearbyFragment 			m_nearbyFragment = null;
	FavoriteFragment		m_favoriteFragment = null;
	HistoryFragment			m_historyFragment = null;
	SettingsFragment		m_settingsFragment = null;
	MoreFragment			m_moreFragment = null;
	/**
	 * The section root last passed to changeTopFragment. It lets a repeated tap on the same menu
	 * item skip rebuilding the stack.
	 */
	Fragment				m_activeFragment = null;
	
	AdsManager				m_adsManager = null;
	
	BroadcastReceiver m_receiver = null;
	
	/**
	 * Analytics event ids. toString returns the string given to the analytics call, so renaming a
	 * constant keeps the logged id and editing the string changes it.
	 */
	public enum UMENGEvent {
		SHOW_SPLASHAD("ShowSplashAD"),
		CLICK_SPLASHAD("ClickSplashAD"),
		CLICK_BANNER("ClickBannerAD"),
		CLICK_INST("ClickInstAD"),
		SHOW_INSTAD("ShowInstAD"),
		SHOW_INSTAD_FAILED("ShowInstADFailed"),
		LOAD_INSTAD_FAILED("LoadInstADFailed"),
		PLAY("Play"),
		PLAY_OPEN_FAILED("PlayOpenFailed"),
		PLAY_ABORT("PlayAbort");
		
		private final String m_str;
        UMENGEvent(String s){m_str = s;}
        public String toString() {return m_str;}
	}
	
	/**
	 * Replaces the whole stack with frag as its only entry and clears the menu's ignored-view list
	 * along with it. If frag is already the root, nothing happens, so any child pages pushed above
	 * it stay on top.
	 */
	private void changeTopFragment(Fragment frag) {
		assert frag != null;
		/* Be aware that this is the last added fragment*/
		if (frag != m_activeFragment) {
			m_resideMenu.clearIgnoredViewList();
			m_fragmentTracker.clearFragments();
			m_fragmentTracker.addFragment(frag);
			m_activeFragment = frag;
		}
	}
	
	/**
	 * Pushes a child page. Left swipe is disabled as soon as the count exceeds 1, and
	 * removeFragment enables it again when the count drops back to exactly 1.
	 */
	public void addFragment(Fragment frag) {
		m_fragmentTracker.addFragment(frag);
		
		if (m_fragmentTracker.count() > 1) {
			m_resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
		}
	}
	
	/**
	 * Pops the top page, then asks the new top to refresh if it is an ItemBaseFragment, and
	 * returns that new top.
	 */
	public Fragment removeFragment() {
		m_fragmentTracker.removeFragment();

		if (m_fragmentTracker.count() == 1) {
			m_resideMenu.setSwipeDirectionEnable(ResideMenu.DIRECTION_LEFT);
		}

		Fragment frag = m_fragmentTracker.lastFragment();
		if (frag instanceof ItemBaseFragment) {
			ItemBaseFragment base_frag = (ItemBaseFragment) frag;
			base_frag.onRefreash();
		}
		
		return frag;
	}

	public boolean isTopFragment(Fragment frag) {
		return m_fragmentTracker.isTopFragment(frag);
	}

	public int fragmentStackCount() {
		return m_fragmentTracker.count();
	}

	public void showOrHideResideMenu() {
		if (m_resideMenu.isOpened()) {
			m_resideMenu.closeMenu();
		}
		else {
			m_resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
		}
	}
	
	/**
	 * Builds the menu and its six items. Each item's listener makes its section fragment if
	 * needed, marks it as top, makes it the stack root and then closes the menu. Only left swipe
	 * opens the menu; right swipe is disabled.
	 */
	protected void setupMenu() {
		m_resideMenu = new ResideMenu(this);
		m_resideMenu.setUse3D(false);
		m_resideMenu.setBackground(R.drawable.menu_background);
		m_resideMenu.attachToActivity(this);
		
		m_resideMenu.setShadowVisible(false);
		m_resideMenu.setScaleValue(0.68f);
		
		// create menu items;
		m_itemLocal = new ResideMenuItem(this, R.drawable.icon_local , R.string.menu_local);
		m_itemNearby= new ResideMenuItem(this, R.drawable.icon_nearby, R.string.menu_nearby);
		m_itemFavorite = new ResideMenuItem(this, R.drawable.icon_favorite, R.string.menu_favorites);
		m_itemHistory = new ResideMenuItem(this, R.drawable.icon_history, R.string.menu_history);
		m_itemSettings = new ResideMenuItem(this, R.drawable.icon_settings, R.string.menu_settings);
		m_itemMore = new ResideMenuItem(this, R.drawable.icon_more, R.string.menu_more);

	    m_resideMenu.setMenuListener(new ResideMenu.OnMenuListener() {
	            @Override
				public void openMenu() {
	            }

				@Override
				public void closeMenu() {
	            }
	    });

		m_itemLocal.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
					// Nothing creates the storage fragment here; it relies on setupUIItems having
					// made it. The assert is only checked when assertions are enabled.
					assert m_storageFragment != null;

					m_storageFragment.setTopFragment(true);
					changeTopFragment(m_storageFragment);
					
	                m_resideMenu.closeMenu();
	            }
	    });
		
		m_itemNearby.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
	            	if (m_nearbyFragment == null)
	            		m_nearbyFragment = new NearbyFragment();

	            	m_nearbyFragment.setTopFragment(true);
		            changeTopFragment(m_nearbyFragment);
					
	                m_resideMenu.closeMenu();
	            }
	    });
		
		m_itemFavorite.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
	            	if (m_favoriteFragment == null)
	            		m_favoriteFragment = new FavoriteFragment();

	            	m_favoriteFragment.setTopFragment(true);
					changeTopFragment(m_favoriteFragment);
					
	                m_resideMenu.closeMenu();
	            }
	    });

		m_itemHistory.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
	            	if (m_historyFragment == null)
	            		m_historyFragment = new HistoryFragment();

	            	m_historyFragment.setTopFragment(true);
	            	changeTopFragment(m_historyFragment);
					
	                m_resideMenu.closeMenu();
	            }
	    });
		
		m_itemSettings.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View view) {
	            	if (m_settingsFragment == null)
	            		m_settingsFragment = new SettingsFragment();
	            	
	            	m_settingsFragment.setTopFragment(true);
					changeTopFragment(m_settingsFragment);
				
	                m_resideMenu.closeMenu();
	            }
	    });
		
		m_itemMore.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
            	if (m_moreFragment == null)
            		m_moreFragment = new MoreFragment();
            	
            	m_moreFragment.setTopFragment(true);
				changeTopFragment(m_moreFragment);
			
                m_resideMenu.closeMenu();
            }
		});
		
		m_resideMenu.addMenuItem(m_itemLocal, ResideMenu.DIRECTION_LEFT);
		m_resideMenu.addMenuItem(m_itemNearby, ResideMenu.DIRECTION_LEFT);
		m_resideMenu.addMenuItem(m_itemFavorite, ResideMenu.DIRECTION_LEFT);

		m_resideMenu.addMenuItem(m_itemHistory, ResideMenu.DIRECTION_LEFT);
		m_resideMenu.addMenuItem(m_itemSettings, ResideMenu.DIRECTION_LEFT);
		m_resideMenu.addMenuItem(m_itemMore, ResideMenu.DIRECTION_LEFT);

		m_resideMenu.setSwipeDirectionEnable(ResideMenu.DIRECTION_LEFT);
		m_resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
	}
	
	protected void setupComponents() {
		m_fragmentTracker = new FragmentTracker(this, R.id.fragment_container);
	}
	
	/**
	 * The status bar takes the colour of pixel (2, 2) of the thumbnail, and the navigation bar
	 * takes a resource colour. Both are set only on API 21 and above. The translucent-status flag
	 * is cleared and the draw-system-bar-backgrounds flag added, since the status bar colour has
	 * no effect without them.
	 */
	protected void setupUIItems() {
		/* The status bar takes its color from a thumbnail of the menu background */
		Bitmap menu_background_thumbnail = com.mivania.smedia.Common.Image.createImageThumbnailFromResources(R.drawable.menu_background);
		int pixel_color = menu_background_thumbnail.getPixel(2, 2);
		
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(pixel_color);

			getWindow().setNavigationBarColor(getResources().getColor(R.color.navigationbar_transparent_color));
		}		
		
		// setupMenu must run before changeTopFragment, which uses m_resideMenu. The tracker must
		// already exist from setupComponents.
		setupMenu();

		m_storageFragment = new StorageFragment();
		m_storageFragment.setTopFragment(true);
		changeTopFragment(m_storageFragment);
	}

	/**
	 * setupComponents must come first, because setupUIItems pushes the first fragment into the
	 * tracker it creates.
	 */
	protected void initComponents() {
		setupComponents();
		setupUIItems();

		registerNotifications();
	}

	protected void uninitComponents() {
		unregisterNotifications();
	}
	
	/**
	 * Listens for two notification actions, but only the media library's tag is handled, and the
	 * app's own tag is received and ignored. From the extras name, path and status,
	 * PLAYER_NOTI_OPEN logs PLAY or PLAY_OPEN_FAILED depending on status, and PLAYER_NOTI_ABORT
	 * logs PLAY_ABORT. Each event carries the item's title under "name". Any exception, for
	 * example a null name extra, is caught and dropped, so onReceive never throws.
	 */
	protected void registerNotifications() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Common.getInstance().getNotifyTag());
		filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());

		m_receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					Common.Debug.d("MainActivity::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());

					if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
						String name = intent.getStringExtra("name");
						String path = intent.getStringExtra("path");
						boolean status = intent.getBooleanExtra("status", false);
						
						FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(path);
						
						if (name.equals("PLAYER_NOTI_OPEN")) {
							Map<String, String> attr=new HashMap<String, String>();
							attr.put("name", fsi.title());
							
							if (status)
								logEvent(UMENGEvent.PLAY, attr);
							else
								logEvent(UMENGEvent.PLAY_OPEN_FAILED, attr);
						}
						else if (name.equals("PLAYER_NOTI_ABORT")) {
							Map<String, String> attr=new HashMap<String, String>();
							attr.put("name", fsi.title());
							
							logEvent(UMENGEvent.PLAY_ABORT, attr);
						}
					}
				}
				catch (Exception e) {
					
				}
			}
		};
		lbm.registerReceiver(m_receiver, filter);
	}
	
	/**
	 * Can be called more than once: the null check and reset mean the receiver is unregistered at
	 * most once.
	 */
	protected void unregisterNotifications() {
		if (m_receiver != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.unregisterReceiver(m_receiver);
			
			m_receiver = null;
		}
	}
	
	private void registerHockeyForCrashes() {
		CrashManager.register(this);
	}
	
	/**
	 * Reads the feedback app id from the manifest meta-data key and hides the name and email
	 * fields on the feedback form. A missing package entry or missing meta-data is caught and
	 * printed, and feedback is then left unregistered.
	 */
	private void registerHockeyForFeedback() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String hockeyapp_id = appInfo.metaData.getString("net.hockeyapp.android.appIdentifier");
			
			FeedbackManager.register(this, hockeyapp_id);
			
			FeedbackManager.setRequireUserName(FeedbackUserDataElement.DONT_SHOW);
			FeedbackManager.setRequireUserEmail(FeedbackUserDataElement.DONT_SHOW);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The update manager is registered once, in onCreate, and unregistered in both onPause and
	 * onDestroy.
	 */
	private void registerHockeyManagers() {
		UpdateManager.register(this);
	}
	
	private void unregisterHockeyManagers() {
		UpdateManager.unregister();
	}
	
	/**
	 * Starts analytics with the app key read from the UMENG_APPKEY meta-data, the channel "google"
	 * and the phone device type. Any failure is printed and analytics stays uninitialised.
	 */
	protected void setupUMeng() {
		try {
			MobclickAgent.setDebugMode(false);
			
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String umeng_id = appInfo.metaData.getString("UMENG_APPKEY");
			
			UMConfigure.init(this, umeng_id, "google", UMConfigure.DEVICE_TYPE_PHONE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, and uses the context stored in Common rather than an activity, so any class can log
	 * an event. Errors are printed and ignored.
	 */
	public static void logEvent(UMENGEvent event_id, Map<String, String> attr) {
		try {
			MobclickAgent.onEvent(Common.getInstance().getContext(), event_id.toString(), attr);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Treats the device as a tablet when its smaller screen side, in dp, is above 600. Example:
	 * 1600x2560 px at density 2.0 gives 800x1280 dp, smallest 800, so true. 1200x1920 at 2.0 gives
	 * exactly 600, which is not above 600, so false.
	 */
	public boolean isPad() {
		DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    
	    float densityFactor = dm.density;
	    
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
		
	    float widthInDp = (float)width / densityFactor;
	    float heightInDp = (float)height / densityFactor;
	    
	    float smallestWidth = Math.min(widthInDp, heightInDp);
	    
	    if (smallestWidth > 600)  
	    	return true;
	    
	    return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state stops the framework from restoring old
		// fragments, because the stack is rebuilt from scratch in initComponents.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		
		MainApplication app = MainApplication.getInstance();
		// init sets the flag only after every step succeeds, so after a failed init the next
		// onCreate runs it again.
		if (!app.isInit())
			app.init();

		initComponents();

		registerHockeyManagers();
		registerHockeyForFeedback();

		setupUMeng();
		
		m_adsManager = AdsManager.getInstance();
		m_adsManager.load(this);
        
        // Only tablets follow the sensor orientation; other devices keep the orientation from the
        // manifest.
        if (isPad()) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
	}
	
	/**
	 * Handles a URI delivered to the already running activity. setIntent comes first so getIntent
	 * returns the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		Uri uri = getIntent().getData();
		if (uri != null) {
			if (MediaPlayerService.getService().isPlaying())
				Toast.makeText(this, R.string.not_support_this_protocol, Toast.LENGTH_SHORT).show();
			
			// a local file by its path, anything else by the whole URI (getPath drops the scheme)
			String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
			
			FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(path);
			// Local paths (file or no protocol) are played only if they are video or audio; any
			// other local file is ignored without a message.
			if (fsi.isProtocol("file") || fsi.isProtocol("")) {
				if (fsi.isVideo() || fsi.isAudio())
					LocalFragment.playMedia(fsi, null, this);
			}
			else if (fsi.isInternetStream(false)) {
				ProgramsFragment.playMedia(fsi, null, this);
			}
			else {
				Toast.makeText(this, R.string.not_support_this_protocol, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Unregisters the update manager, then the broadcast receiver, before the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		unregisterHockeyManagers();

		uninitComponents();
		super.onDestroy();
	}

	/**
	 * With child pages stacked, back pops one, but does nothing while the top ItemBaseFragment is
	 * refreshing. At the root it toggles the side menu instead, so back never finishes the
	 * activity here.
	 */
	@Override
	public void onBackPressed() {
		if (m_fragmentTracker.count() > 1) {
			Fragment top_frag = m_fragmentTracker.lastFragment();
			if (top_frag != null && top_frag instanceof ItemBaseFragment) {
				ItemBaseFragment ibf = (ItemBaseFragment) top_frag;
				if (ibf.isRefreashing())
					return;
			}

			removeFragment();
		} else {
			showOrHideResideMenu();
		}
	}

	/**
	 * Left empty. Cache trimming and saving on low memory happen in MainApplication.onLowMemory.
	 */
	@Override
	public void onLowMemory() {
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The crash manager is registered again on every resume.
		registerHockeyForCrashes();  
	}

	@Override
	public void onPause() {
		unregisterHockeyManagers();
		
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
