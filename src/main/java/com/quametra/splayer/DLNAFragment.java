/*
 * Shows one network directory's listing in a grid, keeping only directories, video, audio,
 * pictures and subtitles, sorted and ordered by the user's settings. setPath must be called before
 * the view is created, because setup, refresh and search all read m_dir. onViewCreated wires the
 * swipe refresh, the context menu and the adapter, then posts the first fetch. refreashData lists
 * the directory on a background thread and swaps m_items on the main thread, and ItemsAdapter
 * reads that list for every cell. Tapping a file hands it to PlayerActivity through
 * TransferStation, tapping a directory pushes another instance of this fragment, and preview-image
 * broadcasts redraw the grid.
 */
package com.quametra.splayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.smedia.FSInterface.FSIDirectory;
import com.mivania.smedia.FSInterface.FSIDirectoryItem;
import com.mivania.smedia.PlayerActivity;
import com.mivania.smedia.PreviewsManager;
import com.mivania.smedia.TransferStation;

import eltos.simpledialogfragment.list.SimpleListDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DLNAFragment extends ItemBaseFragment {
  private SwipeRefreshLayout m_swipeRefreshLayout = null;
  private GridView m_dlnaItemsGridView = null;
  /**
   * Directory whose listing is shown. It is null until setPath, and setupUIItems dereferences it,
   * so a missing path fails at view creation.
   */
  private FSIDirectory m_dir = null;
  /**
   * Read directly by ItemsAdapter for count, cells and clicks. After each fetch it is replaced on
   * the main thread, or cleared in place when the fetch finds nothing.
   */
  private ArrayList<FSIDirectoryItem> m_items = new ArrayList<>();
  private BroadcastReceiver m_receiver = null;
  /**
   * True from the start of refreashData until its main-thread completion, and exposed through
   * isRefreashing.
   */
  private boolean m_isRefreashing = false;

  /**
   * Builds a popup from R.menu.popup_menu but clears the inflated entries at once, so a directory
   * gets a single search entry and any other item ends up with an empty menu.
   */
  static public void positionOnLongPressed(
    View view, final FSIDirectoryItem fsi,
    final ArrayList<FSIDirectoryItem> all_items, final MainActivity activity, boolean in_search_view) {
    PopupMenu popup = new PopupMenu(activity, view);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.popup_menu, popup.getMenu());
    final Menu ctx_menu = popup.getMenu();
    ctx_menu.clear();
    if ((fsi.isFile() || fsi.isDirectory())) {
      if (fsi.isDirectory())
        ctx_menu.add(activity.getString(R.string.search));
    }
    // An empty menu is never shown, so a long press on a file does nothing.
    if (ctx_menu.size() == 0) return;
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        String title = item.getTitle().toString();
        // Entries are matched by their localized title text, so each entry needs a title distinct
        // from the strings compared here.
        if (title.equals(activity.getString(R.string.search))) {
          if (activity == null) return true;
          // Opens a search scoped to the pressed directory's path, pushed on top of the current
          // fragment.
          NetSearchFragment frag =  new NetSearchFragment();
          frag.setTopFragment(false);
          frag.setPath(fsi.path());
          frag.setTitle(fsi.title());
          activity.addFragment(frag);
          return false;
        }
        else if (title.equals(activity.getString(R.string.favorite))) {
          FavoriteManager.getInstance().addFavoriteURL(fsi.title(),fsi.path());
          Toast.makeText(activity,String.format(activity.getString(R.string.prompt_favorite),fsi.title()),Toast.LENGTH_SHORT).show();
          return false;
        }
        return false;
      }
    });
    popup.show();
  }
  public void setPath(String path) {
    assert(path != null);
    // Only builds the directory object and does not fetch it; the first fetch happens in
    // setupDataItems.
    m_dir = FSIDirectory.directoryWithUrl(path);
  }
  /**
   * show_refresh_animation is true for the initial load and for swipes, and false from onRefreash,
   * which leaves the spinner alone. The grid is disabled until the main-thread step, so taps
   * cannot act on the list while it is being replaced.
   */
  private void refreashData(final boolean show_refresh_animation) {
    if (!m_swipeRefreshLayout.isRefreshing() && show_refresh_animation) m_swipeRefreshLayout.setRefreshing(true);
    m_dlnaItemsGridView.setEnabled(false);
    m_isRefreashing = true;
    Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
      public void run() {
        // fetch and items run on the background thread, so the main thread never waits for the
        // listing.
        m_dir.fetch();
        FSIDirectoryItem[] items = m_dir.items();
        ArrayList<FSIDirectoryItem> result = new ArrayList<>();
        // Items of none of the five accepted kinds are dropped, so a playlist or iso file never
        // reaches getView even though it has icons for them.
        if (items != null && items.length != 0) {
          for (FSIDirectoryItem fsi: items) {
            if (fsi.isDirectory()) {
              result.add(fsi);
            }
            else if (fsi.isVideo()) {
              result.add(fsi);
            }
            else if (fsi.isAudio()) {
              result.add(fsi);
            }
            else if (fsi.isPicture()) {
              result.add(fsi);
            }
            else if (fsi.isSubtitle()) {
              result.add(fsi);
            }
          }
          // Any sort type other than name or time falls through to sorting by type. Any order
          // other than positive reverses the sorted list, so name order becomes Z to A.
          if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME) {
            result = LocalFragment.sortByName(result);
          }
          else if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME) {
            result = LocalFragment.sortByTime(result);
          }
          else {
            result = LocalFragment.sortByType(result);
          }
          if (Settings.getInstance().mediaItemSortOrder != Settings.SORT_ORDER_POSITIVE) {
            Collections.reverse(result);
          }
        }
        // A final copy is needed because the main-thread runnable captures it.
        final ArrayList<FSIDirectoryItem> finalResult = result;
        Common.ThreadUtil.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            // An empty fetch clears the old list instead of keeping stale entries.
            if (finalResult.size() == 0) {
              m_items.clear();
              if (isTopFragment())
                ;
            }
            else {
              m_items = finalResult;
            }
            // Only a call made with the animation flag stops the spinner, matching the call that
            // may have started it.
            if (m_swipeRefreshLayout.isRefreshing() && show_refresh_animation) {
              m_swipeRefreshLayout.setRefreshing(false);
            }
            m_dlnaItemsGridView.setEnabled(true);
            m_isRefreashing = false;

            // The adapter reads m_items directly, so notifying it is enough to redraw with the new
            // list.
            ItemsAdapter itemsAdapter = (ItemsAdapter) m_dlnaItemsGridView.getAdapter();
            if (itemsAdapter != null) {
              itemsAdapter.notifyDataSetChanged();
            }
          }
        });
      }
    });
  }
  /**
   * Shows a two-entry dialog. Back to top pops fragments until one remains. Search opens
   * NetSearchFragment on this directory's url and extra info under this fragment's title.
   */
  private void showContextMenu() {
    final MainActivity activity = (MainActivity) getActivity();
    List<String> list = new ArrayList<>();
    list.add(getString(R.string.search));
    list.add(getString(R.string.back_to_top_view));
    final String[] menu_items = list.toArray(new String[0]);
    SimpleListDialog.build().choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
      .items(menu_items)
      .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener() {
        @Override
        public void onResult(ArrayList<Integer> selected_pos) {
          // A dismissed dialog delivers no selection.
          if (selected_pos == null || selected_pos.size() == 0) return;
          int pos = selected_pos.get(0);

          if (pos < menu_items.length) {
            String sel = menu_items[pos];
            if (sel.equals(getString(R.string.back_to_top_view))) {
              // Relies on each removeFragment lowering fragmentStackCount, and stops once only the
              // root fragment is left.
              while (activity.fragmentStackCount() != 1) {
                activity.removeFragment();
              }
            }
            else if (sel.equals(getString(R.string.search))) {
              NetSearchFragment frag = new NetSearchFragment();
              frag.setTopFragment(false);
              frag.setPath(m_dir.directoryUrl(),m_dir.extraInfo());
              frag.setTitle(m_title);
              activity.addFragment(frag);
            }
          }
        }
      }).show(activity,"createDLNAItemsTag");
  }
  private void setupUIItems() {
    // The root listing gets neither the more button nor the empty-space long-press menu.
    if (m_dir.directoryUrl().equals("upnp://*")) return;
    setRightButton(R.drawable.icon_more_small, new Runnable() {
      @Override
      public void run() {
        showContextMenu();
      }
    });
    final GestureDetector longPressgestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
      public void onLongPress(MotionEvent e) {
        // Only on the grid's empty space; item long presses have their own menu.
        if (m_dlnaItemsGridView.pointToPosition((int) e.getX(), (int) e.getY()) == AdapterView.INVALID_POSITION)
          showContextMenu();
      }
    });
    // Every touch on the grid is fed to the detector so it can see long presses on empty space.
    // The detector's return value decides whether the grid still handles the touch itself.
    m_dlnaItemsGridView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return longPressgestureDetector.onTouchEvent(motionEvent);
      }
    });
  }
  private void setupDataItems() {
    // Wires taps to the adapter and long presses to the static popup.
    final ItemsAdapter adapter = new ItemsAdapter(getActivity());
    m_dlnaItemsGridView = getView().findViewById(R.id.dlnaGridView);
    m_dlnaItemsGridView.setAdapter(adapter);
    m_dlnaItemsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        adapter.positionOnClick(position);
      }
    });
    m_dlnaItemsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        if (pos < m_items.size()) {
          FSIDirectoryItem fsi = m_items.get(pos);
          positionOnLongPressed(view,fsi,m_items,(MainActivity)getActivity(),false);
        }
        // Long presses are always consumed, even out of range, so no item click follows them.
        return true;
      }
    });
    // Posting with a 10 ms delay on the main thread's Handler makes the first fetch start after
    // onViewCreated has finished, including registerNotifications.
    android.os.Handler handler = new android.os.Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        refreashData(true);
      }
    }, 10);
  }
  /**
   * Listens for preview-image broadcasts in the app-local LocalBroadcastManager. When a preview is
   * ready, the adapter checks whether its url belongs to a visible item.
   */
  protected void registerNotifications() {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
    IntentFilter filter = new IntentFilter();
    // Two notify tags are registered, but only the com.mivania.smedia tag is handled in onReceive.
    filter.addAction(Common.getInstance().getNotifyTag());
    filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
    m_receiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        // Any exception, such as a null action or a missing "name" extra, is printed and the
        // broadcast is ignored.
        try {
          final String action = intent.getAction();
          Common.Debug.d("DLNAFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
          ItemsAdapter adapter = (ItemsAdapter)m_dlnaItemsGridView.getAdapter();

          if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
            final String name = intent.getStringExtra("name");
            final String url = intent.getStringExtra("url");
            // status defaults to false, so a broadcast without it never triggers a redraw.
            final boolean status = intent.getBooleanExtra("status",false);
            if (name.equals(PreviewsManager.NetManager.NOTI_NET_PREVIEW_IMAGE_CHANGED)) {
              if (adapter != null && status) {
                adapter.updateItemStatus(url);
              }
            }
          }

        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    lbm.registerReceiver(m_receiver,filter);
  }
  /**
   * The null check makes repeated calls harmless. The receiver is removed in onDestroyView,
   * pairing with registration in onViewCreated.
   */
  protected void unregisterNotifications() {
    if (m_receiver != null) {
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
      lbm.unregisterReceiver(m_receiver);
      m_receiver = null;
    }
  }
  /**
   * Refresh started from outside the swipe gesture, with no spinner.
   */
  public void onRefreash() {
    refreashData(false);
  }
  /**
   * Fills TransferStation with the item and player options, then opens PlayerActivity. Video and
   * audio go under "playItem". A picture's bitmap is downloaded here under "showedImage", which is
   * why positionOnClick calls this on a background thread. Other types return without opening
   * anything.
   */
  static public void playMedia(FSIDirectoryItem fsi,FSIDirectory dir,Activity activity) {
    if (fsi.isVideo() || fsi.isAudio() || fsi.isPicture()) {
      TransferStation ts = TransferStation.getInstance();
      if (fsi.isVideo() || fsi.isAudio()) {
        ts.put("playItem", fsi);
      }
      else if (fsi.isPicture()) {
        String url = (String)fsi.queryProperty("uri");
        // A picture without a uri, or whose bitmap cannot be loaded, leaves the player closed.
        if (url == null) return;
        Bitmap bmp = com.mivania.smedia.Common.Image.getBitmapFromURL(url);
        if (bmp == null) return;
        ts.put("showedImage", bmp);
      }
      else {
        return;
      }
      if (dir != null)
        ts.put("currentDirectory", dir);
      // Resume fraction from history. Example: duration 3600, last position 1800 gives 0.5. Last
      // position 3570 leaves 30, under 60, so playback restarts at 0. With no history or a last
      // position of 0, it is also 0. A zero or shorter duration gives a negative remainder, which
      // also yields 0, so the division never sees zero.
      float fact = 0.0f;
      HistoryManager.Record rec = HistoryManager.getInstance().queryHistory(fsi.path());
      if (rec != null) {
        if (rec.m_lastPlayPosition == 0)
          fact = 0.0f;
        else if ((rec.m_duration - rec.m_lastPlayPosition) < 60) {
          fact = 0.0f;
        }
        else {
          fact = (rec.m_lastPlayPosition) / (float)rec.m_duration;
        }
      }
      ts.put("playFact", fact);//播放百分比
      ts.put("preferedOrientation", Settings.getInstance().preferedOrientation);//默认屏幕方向
      ts.put("playAudioUseOpenSLES", Settings.getInstance().playAudioUseOpenSLES);//是否使用opensl es播放音频
      ts.put("fastSeekTimeInSeconds", (float) Settings.getInstance().fastSeekTimeInSeconds);//快进一次的秒数
      ts.put("playInBackground", Settings.getInstance().playInBackground);//是否支持后台播放
      ts.put("subtitleFontSize", Settings.getInstance().subtitleFontSize);//字幕字号
      ts.put("playInPictureInPictureMode", Settings.getInstance().playInPictureInPictureMode);//小窗口播放开关
      ts.put("playerTouchSlideAction", Settings.getInstance().playerTouchSlideAction);//滑动动作
      ts.put("subtitleEffect", Settings.getInstance().subtitleEffect);//字幕特效
      ts.put("preferedHardwareAccelerate", Settings.getInstance().preferedHardwareAccelerate);
      ts.put("preferedHWAccel", true);//解码方式，false表示软解码,true表示硬解码
      ts.put("disableBackPressed", false);//是否屏蔽返回按钮
      // The player activity is started on the main thread; when called from positionOnClick's
      // background thread, the start is posted there.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        final Activity final_activity = activity;
        Common.ThreadUtil.runOnMainThread(new Runnable() {
          public void run() {
            PlayerActivity.showActivity(final_activity);
          }
        });
      }
      else {
        PlayerActivity.showActivity(activity);
      }
    }
    else if (fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")) {
    }
    else if (fsi.isType("iso")) {
    }

  }
  /**
   * Lets callers check whether a fetch is in flight.
   */
  public boolean isRefreashing() {return m_isRefreashing;}

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.dlna_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Marks this fragment as not the root view; pushed instances are flagged the same way by their
    // creators.
    setTopFragment(false);
    m_swipeRefreshLayout = getView().findViewById(R.id.dlnaSwiperefresh);
    m_swipeRefreshLayout.setColorSchemeResources(R.color.gray, R.color.lightgrey);
    // A swipe already shows the spinner, so refreashData(true) only stops it when the fetch ends.
    m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() { // refresh data
        Common.Debug.d("onRefresh");
        refreashData(true);
      }
    });
    // The grid must be assigned before setupUIItems, which attaches the long-press touch listener
    // to it.
    m_dlnaItemsGridView = getView().findViewById(R.id.dlnaGridView);
    setupUIItems();
    setupDataItems();
    registerNotifications();
  }
  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Unregistering before the view is destroyed keeps the receiver from touching the grid after it
   * is gone.
   */
  @Override
  public void onDestroyView() {
    unregisterNotifications();
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }
  /**
   * Inner adapter over the fragment's m_items. getItem returns null, so callers index m_items
   * directly. isOpening blocks a second open while one file is still being handed to the player.
   */
  public class ItemsAdapter extends BaseAdapter {
    private boolean isOpening = false;
    Context m_context;
    LayoutInflater m_inflter;
    public ItemsAdapter(Context context) {
      m_context = context;
      m_inflter = LayoutInflater.from(context);
    }
    public int getCount() {return m_items.size();}
    public Object getItem(int i) {return null;}
    public long getItemId(int position) {
      return (long) position;
    }
    /**
     * Recycled views are reset before use so a previous item's cover or text never lingers. The
     * position is stored as the view tag for updateItemStatus.
     */
    public View getView(int position, View view, ViewGroup viewGroup) {
      if (view == null) {
        view = m_inflter.inflate(R.layout.media_gridview_item, null);
      }
      view.setTag(position);
      ImageView itemCover = (ImageView)view.findViewById(R.id.itemCoverImageView);
      TextView itemNameTextView = (TextView)view.findViewById(R.id.itemNameTextView);
      TextView itemDetailTextView = (TextView)view.findViewById(R.id.itemDetailTextView);
      FSIDirectoryItem fsi = m_items.get(position);
      itemCover.setImageBitmap(null);
      itemCover.setBackground(null);
      itemNameTextView.setText("");
      itemDetailTextView.setText("");
      Bitmap coverImage = null;
      String detail = "";
      // A preview found for a video or picture is drawn as the background; otherwise a type icon
      // is set as the image. A later preview broadcast for the item's uri redraws the grid, and
      // this runs again.
      final PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
      boolean use_icon = true;
      if (fsi.isFile()) {
        if (fsi.isVideo()) {
          String uri = (String)fsi.queryProperty("uri");
          if (uri != null && uri.length() > 0) {
            coverImage = npm.captureUrlScreen(uri,null,null,0.15,false);
          }
          if (coverImage != null) {
            use_icon = false;
          }
          else {
            coverImage = ResourceSet.videoImage;
          }
        }
        else if (fsi.isAudio()) {
          coverImage = ResourceSet.audioImage;
        }
        else if (fsi.isPicture()) {
          String uri = (String)fsi.queryProperty("uri");
          if (uri != null && uri.length() > 0) {
            coverImage = npm.captureUrlImage(uri,null,null);
          }
          if (coverImage != null) {
            use_icon = false;
          }
          else {
            coverImage = ResourceSet.picturesImage;
          }
        }
        else if (fsi.isSubtitle()) {
          coverImage = ResourceSet.documentImage;
        }
        else if (fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")) {
          coverImage = ResourceSet.playlistImage;
        }
        else if (fsi.isType("iso")) {
          coverImage = ResourceSet.isodiskImage;
        }
        // Builds the detail line. For duration "0:45:12.000", size 1048576 and name "clip.mp4" it
        // gives "0:45:12|" plus the formatted size plus " | mp4". If queryProperty throws before
        // the duration is read, the "00:00:00" default stays.
        String duration = "00:00:00";
        long fileSize = 0L;
        try {
          duration = (String)fsi.queryProperty("duration");
          if (duration == null) {
            duration = "";
          }
          else {
            int idx = duration.lastIndexOf(".");
            // idx > 0 keeps a value that only begins with a dot intact.
            if (idx > 0) {
              duration = duration.substring(0,idx);
            }
          }
          String val = (String)fsi.queryProperty("size");
          if (val != null) {
            // A non-numeric size throws and is caught, leaving fileSize at 0.
            fileSize = Long.parseLong(val.trim());
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        String ext = fsi.itemName();
        int idx = ext.lastIndexOf(".");
        // A name without a dot is used whole as the extension.
        if (idx >= 0) ext = ext.substring(idx + 1);

        if (duration != null && duration.length() > 0) {
          detail = duration;
        }
        if (detail.length() > 0) {
          detail += "|";
        }
        detail += com.mivania.smedia.Common.Str.filesizeToString(fileSize);
        if (ext != null && ext.length() > 0) {
          detail += " | " + ext;
        }
        if (use_icon) {
          itemCover.setImageBitmap(coverImage);
        }
        else {
          itemCover.setImageBitmap(null);
          Drawable coverDrawable = new BitmapDrawable(getResources(), coverImage);
          itemCover.setBackground(coverDrawable);
        }
      }
      else if (fsi.isDirectory()) {
        coverImage = ResourceSet.folderBlankImage;
        itemCover.setImageBitmap(coverImage);
      }
      itemNameTextView.setText(fsi.itemNameWithoutExtension());
      itemDetailTextView.setText(detail);
      return view;
    }
    /**
     * Runs only while this fragment is on top. It scans the visible cells, maps each through its
     * position tag to an item, and redraws the whole grid on the first uri match.
     */
    public void updateItemStatus(String url) {
      MainActivity activity = (MainActivity) getActivity();
      if (activity.isTopFragment(DLNAFragment.this)) {
        int i;
        // getChildAt takes an index relative to the first visible item
        int first = m_dlnaItemsGridView.getFirstVisiblePosition();
        for (i = first; i <= m_dlnaItemsGridView.getLastVisiblePosition(); i++) {
          View v = m_dlnaItemsGridView.getChildAt(i - first);
          if (v == null) continue;
          Object tag = v.getTag();
          if (tag == null) continue;
          int index = (int) tag;
          if (index < m_items.size()) {
            FSIDirectoryItem fsi = m_items.get(index);
            String uri = (String)fsi.queryProperty("uri");
            if (uri == null) continue;
            if (uri.equals(url)) {
              notifyDataSetChanged();
              return;
            }
          }
        }
      }
    }
    /**
     * Taps out of range, or while a file is still opening, are ignored. For a file, preview tasks
     * are cancelled and the grid is disabled. playMedia then runs on a background thread, and the
     * grid is re-enabled on the main thread afterwards. A directory pushes a new DLNAFragment,
     * with setPath called before it is added, as onViewCreated requires.
     */
    public void positionOnClick(int pos) {
      if (pos < m_items.size()) {
        if (isOpening) return;
        final FSIDirectoryItem fsi = m_items.get(pos);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        if (fsi.isFile()) {
          PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
          npm.cancelAllTask();
          isOpening = true;
          m_dlnaItemsGridView.setEnabled(false);
          Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
            public void run() {
              playMedia(fsi,m_dir,activity);
              Common.ThreadUtil.runOnMainThread(new Runnable() {
                public void run() {
                  m_dlnaItemsGridView.setEnabled(true);
                  isOpening = false;
                }
              });
            }
          });
        }
        else if (fsi.isDirectory()) {
          DLNAFragment frag =  new DLNAFragment();
          frag.setTopFragment(false);
          frag.setPath(fsi.path());
          frag.setTitle(fsi.title());
          activity.addFragment(frag);
        }
      }
    }
  }
}
