/*
 * Shows one remote directory as a grid and sends taps to browsing, playback, playlist loading or a
 * long-press menu. setPath must build the directory before the view exists. onViewCreated then
 * wires the refresh control, the grid and a broadcast receiver, and a slightly delayed
 * refreashData fetches on a background thread, filters and sorts the items, and hands the list
 * back on the main thread into m_items, which the inner ItemsAdapter reads directly. Tapping a
 * directory pushes another instance of this fragment, while tapping media calls playMedia, which
 * fills the shared TransferStation with the item, sibling list, subtitles, resume fraction and
 * player settings before starting the player.
 */
package com.quametra.splayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.smedia.ContainerDirectory;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PlayerActivity;
import com.mivania.smedia.PreviewsManager;
import com.mivania.smedia.TransferStation;

import eltos.simpledialogfragment.list.SimpleListDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the grid's data in m_items, which only main-thread code reassigns or clears. The adapter
 * reads the outer field on each call, so replacing the list reference takes effect at the next
 * notifyDataSetChanged.
 */
public class SMBDirectoryFragment extends ItemBaseFragment {
    private SwipeRefreshLayout m_swipeRefreshLayout = null;
    private GridView m_smbGridView = null;

    /**
     * Must be set through setPath before the view is created, because refreashData and the search
     * entry of showContextMenu dereference it without a null check.
     */
    private FSInterface.FSIDirectory m_dir = null;
    /**
     * Replaced wholesale by a successful refresh and cleared in place by an empty one, so
     * listeners read it when the event happens rather than holding their own copy.
     */
    private ArrayList<FSInterface.FSIDirectoryItem> m_items = new ArrayList<>();
    private BroadcastReceiver m_receiver = null;
    /**
     * True from the start of refreashData until its main-thread completion; reported through
     * isRefreashing.
     */
    private boolean m_isRefreashing = false;
    /**
     * Built once and kept across view recreation, so setupADView reuses the same banner and only
     * moves its view into the new layout.
     */
    private ADLBanner m_banner = null;

    /**
     * Builds a popup for one item and is static so the same menu serves other screens, with
     * in_search_view hiding the batch entry there. Directories get search and favorite, and files
     * and directories both get download. Batch appears only when the list holds more than one
     * item. Options are told apart by their localized title text, not by ids, so each title must
     * stay distinct. Returning false from the click handler leaves the event unconsumed.
     */
    public static void positionOnLongPressed(View view, final FSInterface.FSIDirectoryItem fsi, ArrayList<FSInterface.FSIDirectoryItem> all_items, final MainActivity activity, boolean in_search_view) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

        Menu ctx_menu = popup.getMenu();
        // The inflated resource entries are dropped, so the menu holds only the titles added
        // below.
        ctx_menu.clear();

        if (fsi.isFile() || fsi.isDirectory() ) {
            if (fsi.isDirectory()) {
                ctx_menu.add(activity.getString(R.string.search));
                ctx_menu.add(activity.getString(R.string.favorite));
            }
            ctx_menu.add(activity.getString(R.string.download));
            if (all_items.size() > 1 && !in_search_view) {
                ctx_menu.add(activity.getString(R.string.batch));
            }
        }

        // An item that is neither file nor directory adds nothing, and no popup is shown.
        if (ctx_menu.size() == 0) {
            return;
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                if (title.equals(activity.getString(R.string.search))) {
                    if (activity == null) return true;
                    NetSearchFragment frag = new NetSearchFragment();
                    frag.setTopFragment(false);
                    // The new search screen receives the directory's path and extra info, so a
                    // directory that carries credentials passes them on to the search.
                    frag.setPath(fsi.path(), fsi.extraInfo());
                    frag.setTitle(fsi.title());
                    activity.addFragment(frag);
                } else if (title.equals(activity.getString(R.string.favorite))) {
                    // Saves the directory by title and path only; the extra info with credentials
                    // is not passed to the favorites store.
                    FavoriteManager.getInstance().addFavoriteURL(fsi.title(), fsi.path());
                    String msg = String.format(activity.getString(R.string.prompt_favorite), fsi.title());
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                } else if (title.equals(activity.getString(R.string.download))){
                    // Downloads go to the configured media path, with partial data kept in a
                    // hidden subfolder; for a path "/sdcard/Movies" the temp path is
                    // "/sdcard/Movies/.ignoredCache".
                    String downloaded_dir_path = Settings.getInstance().downloadMediaPath;
                    String temp_path = downloaded_dir_path + "/.ignoredCache";

                    DownloadFragment frag = new DownloadFragment();
                    // The download screen is pushed only when setDownloadTask accepts the item;
                    // otherwise the tap has no visible effect.
                    if (frag.setDownloadTask(fsi, downloaded_dir_path, temp_path)) {
                        frag.setTopFragment(false);
                        activity.addFragment(frag);
                    }
                } else if (title.equals(activity.getString(R.string.batch))) {
                    if (activity == null) return true;
                    BatchFragment frag = new BatchFragment();
                    frag.setTopFragment( false);
                    // The batch screen gets every item of the directory, and its listener later
                    // receives the user's selection separately as sel_items.
                    frag.setItems(all_items);
                    frag.setOnBatchHandleListener(new BatchFragment.OnBatchHandleListener(){
                        @Override
                        public void handle(ArrayList<FSInterface.FSIDirectoryItem> sel_items,
                                           ArrayList<FSInterface.FSIDirectoryItem> all_items,
                                           final BatchFragment batchFrag)
                        {
                            // The dialog position maps onto this array: 0 is favorite, 1 is
                            // download.
                            final String[] menu_items = new String[]{
                                    activity.getString(R.string.favorite),
                                    activity.getString(R.string.download)
                            };
                            SimpleListDialog.build()
                                    .choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
                                    .items(menu_items)
                                    .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener(){
                                        @Override
                                        public void onResult(ArrayList<Integer> selected_pos) {
                                            if (selected_pos == null || selected_pos.size() == 0) {
                                                return;
                                            }

                                            int pos = selected_pos.get(0);
                                            // Guards the index into menu_items against a position
                                            // the array does not have.
                                            if (pos >= menu_items.length) { return; }

                                            String sel = menu_items[pos];
                                            if (sel.equals(activity.getString(R.string.favorite))) {
                                                // Batch favorites keep only directories; selected
                                                // files are skipped without notice.
                                                for (FSInterface.FSIDirectoryItem sel_itm : sel_items) {
                                                    if (sel_itm.isDirectory() ) {
                                                        FavoriteManager.getInstance().addFavoriteURL(sel_itm.title(), sel_itm.path());
                                                    }
                                                }
                                            } else if (sel.equals(activity.getString(R.string.download))){
                                                // With nothing selected, the batch screen stays open
                                                // and nothing is queued.
                                                if (sel_items.size() == 0) { return; }

                                                // The batch screen is popped only while it is still
                                                // on top, so the download screen takes its place
                                                // instead of stacking over it.
                                                if (activity.isTopFragment(batchFrag)) {
                                                    activity.removeFragment();
                                                }
                                                String downloaded_dir_path = Settings.getInstance().downloadMediaPath;
                                                String temp_path = downloaded_dir_path + "/.ignoredCache";

                                                DownloadFragment frag = new DownloadFragment();
                                                // All selected items go to one download screen,
                                                // which is pushed only when setDownloadTasks accepts
                                                // them.
                                                if (frag.setDownloadTasks(sel_items, downloaded_dir_path, temp_path)) {
                                                    frag.setTopFragment(false);
                                                    activity.addFragment(frag);
                                                }
                                            }
                                        }
                                    }).show(activity, "createSMBBatchMenuTag");


                        }
                    } );

                    activity.addFragment(frag);
                }
                return false;
            }
        });

        popup.show();
    }

    /**
     * Builds the directory from the URL and attaches credentials only when both user and pwd are
     * present; with either missing, no extra info is set here. The dictionary values are cast to
     * String, so a non-string value throws ClassCastException.
     */
    public void setPath(String path, Dictionary extraInfo) {
        assert(path != null);

        m_dir = FSInterface.FSIDirectory.directoryWithUrl(path);
        if (extraInfo != null) {
            Hashtable<String , String> ei = new Hashtable<String, String>();
            String user = (String)extraInfo.get("user");
            String pwd = (String)extraInfo.get("pwd");
            if (user != null && pwd != null) {
                ei.put("user", user);
                ei.put("pwd", pwd);
                m_dir.setExtraInfo(ei);
            }
        }

    }

    /**
     * Starts on the main thread by disabling the grid and setting the refresh flag, then fetches
     * and filters on a background thread and posts the result back. Kept entries are directories,
     * video, audio, pictures, subtitles, and pls, txt and m3u8 files; everything else is dropped
     * before sorting.
     */
    private void refreashData(final boolean show_refresh_animation) {
        // A swipe already shows the spinner, so it is switched on here only for refreshes started
        // in code.
        if (!m_swipeRefreshLayout.isRefreshing() && show_refresh_animation) {
            m_swipeRefreshLayout.setRefreshing(true);
        }

        m_smbGridView.setEnabled(false);
        m_isRefreashing = true;

        Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {

                // A failed fetch only shows a toast; the code still reads items(), and a null or
                // empty result then clears the list.
                if (!m_dir.fetch()) {
                    FSInterface.FSIDirectoryItem dir_fsi = m_dir.createDirectoryItem();
                    // Through the application: the user may have left this screen during the fetch.
                    final String msg = MainApplication.getInstance().getString(R.string.prompt_failed_to_open_dir) + " : " + dir_fsi.itemName();
                    Common.ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                FSInterface.FSIDirectoryItem[] items = m_dir.items();
                ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<>();
                // A null or empty item array skips filtering and sorting, leaving the result
                // empty.
                if (items != null && items.length != 0) {
                    for(FSInterface.FSIDirectoryItem fsi : items) {
                        if (fsi.isDirectory() || fsi.isVideo() || fsi.isAudio() || fsi.isPicture() || fsi.isSubtitle() || fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")) {
                            result.add(fsi);
                        }
                    }

                    // Reuses the LocalFragment sorters so remote and local lists order alike; any
                    // sort type other than name or time falls back to sorting by type.
                    if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME) result = LocalFragment.sortByName(result);
                    else if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME) result = LocalFragment.sortByTime(result);
                    else result = LocalFragment.sortByType(result);

                    // Any order other than positive reverses the sorted list; names A, B, C then
                    // show as C, B, A.
                    if (Settings.getInstance().mediaItemSortOrder != Settings.SORT_ORDER_POSITIVE) {
                        Collections.reverse(result);
                    }
                }

                // A final reference lets the main-thread runnable capture the list built on the
                // background thread.
                final ArrayList<FSInterface.FSIDirectoryItem> resultCopy = result;
                Common.ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result clears the list in place so stale entries from an
                        // earlier fetch are not kept.
                        if (resultCopy.size() == 0) {
                            m_items.clear();
                            if (isTopFragment()) {
                            }
                        } else {
                            m_items = resultCopy;
                        }

                        // The spinner is turned off only by calls made with
                        // show_refresh_animation, matching the calls that may have turned it on.
                        if (m_swipeRefreshLayout.isRefreshing() && show_refresh_animation) {
                            m_swipeRefreshLayout.setRefreshing(false);
                        }

                        m_smbGridView.setEnabled(true);
                        m_isRefreashing = false;

                        // The adapter can be absent if the grid has not been given one yet, so the
                        // redraw is skipped then.
                        ItemsAdapter itemsAdapter = (ItemsAdapter) m_smbGridView.getAdapter();
                        if (itemsAdapter != null) {
                            itemsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Offers searching inside this directory or returning to the first screen, in a single-choice
     * dialog whose selection is matched by title text.
     */
    private void showContextMenu() {
        final MainActivity activity = (MainActivity)getActivity();

        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.search));
        list.add(getString(R.string.back_to_top_view));

        final String[] menu_items = list.toArray(new String[list.size()]);
        SimpleListDialog.build()
                .choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
                .items(menu_items)
                .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener(){
                    @Override
                    public void onResult(ArrayList<Integer> selected_pos) {
                        if (selected_pos == null || selected_pos.size() == 0) {
                            return;
                        }

                        int pos = selected_pos.get(0);
                        if (pos >= menu_items.length) { return; }

                        String sel = menu_items[pos];

                        if (sel.equals(getString(R.string.back_to_top_view))) {
                            // Pops screens one at a time until exactly one is left on the
                            // activity's stack.
                            while(activity.fragmentStackCount() != 1) {
                                activity.removeFragment();
                            }

                        } else if (sel.equals(getString(R.string.search))) {
                            NetSearchFragment frag = new NetSearchFragment();
                            frag.setTopFragment(false);
                            // The search starts from this fragment's directory URL and carries its
                            // credentials along.
                            frag.setPath(m_dir.directoryUrl(), m_dir.extraInfo());
                            frag.setTitle(m_dir.title());
                            activity.addFragment(frag);

                        }
                    }
                }).show(activity, "createSMBItemsTag");
    }

    /**
     * Adds the header button that opens showContextMenu, and a gesture detector that opens the
     * same menu on a long press that lands outside any cell. It uses m_smbGridView, so
     * onViewCreated must look up the grid before calling this.
     */
    private void setupUIItems() {
        setRightButton(R.drawable.icon_more_small, new Runnable() {
            @Override
            public void run() {
                showContextMenu();
            }
        });

        // A long press on the grid's empty space opens this fragment's own menu. Long presses on
        // items are handled by the item listener.
        GestureDetector longPressgestureDetector=new GestureDetector(new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public void onLongPress(MotionEvent e)
            {
                // pointToPosition returns INVALID_POSITION for touches on empty grid space, such
                // as after the last cell; long presses on cells go to the item listener instead.
                if (m_smbGridView.pointToPosition((int) e.getX(), (int) e.getY()) == AdapterView.INVALID_POSITION)
                    showContextMenu();
            }
        });

        m_smbGridView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Every touch passes through the detector so it can time long presses, and its
                // result is returned as the listener's result.
                return longPressgestureDetector.onTouchEvent(motionEvent);
            }
        });

    }

    /**
     * Attaches a new adapter and the click and long-click listeners, then schedules the first
     * load.
     */
    private void setupDataItems() {
        final ItemsAdapter adapter = new ItemsAdapter(getActivity());

        m_smbGridView = (GridView)getView().findViewById(R.id.smbGridView);

        m_smbGridView.setAdapter(adapter);
        m_smbGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Click handling lives in the adapter so that positionOnClick can use its
                // isOpening guard.
                adapter.positionOnClick(position);
            }
        });

        m_smbGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id){
                // The position is checked against the current list because a refresh may have
                // replaced it since the cell was drawn.
                if (pos < m_items.size()) {
                    FSInterface.FSIDirectoryItem fsi = m_items.get(pos);
                    positionOnLongPressed(view, fsi, m_items,(MainActivity)getActivity(), false);
                }
                // Returning true consumes the long press so the plain click listener does not also
                // fire.
                return true;
            }
        });

        // The handler is bound to the calling thread's looper, here the main thread, and
        // postDelayed runs the first refresh 10 ms later, after onViewCreated has returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreashData(true);
            }
        }, 10L);
    }

    /**
     * Listens on the local broadcast bus for two notify tags, but acts only on preview-image
     * changes that report success, and then asks the adapter to redraw matching cells. Any
     * exception inside onReceive is printed and swallowed so one bad broadcast cannot end the
     * receiver.
     */
    protected void registerNotifications() {
        final MainActivity activity = (MainActivity)getActivity();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());

        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    ItemsAdapter adapter = (ItemsAdapter)m_smbGridView.getAdapter();

                    if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
                        String name = intent.getStringExtra("name");
                        String url = intent.getStringExtra("url");
                        boolean status = intent.getBooleanExtra("status", false);
                        // Logs only while this fragment is on top.
                        if (activity.isTopFragment(SMBDirectoryFragment.this)) Common.Debug.d("SMBDirectoryFragment::BroadcastReceiver::onNotification : %s, %s", url, (status?"true":"false"));

                        // The name extra is compared with the preview-changed constant, so a
                        // broadcast with this action but no name extra throws and ends in the
                        // catch block.
                        if (name.equals(PreviewsManager.NetManager.NOTI_NET_PREVIEW_IMAGE_CHANGED) && adapter != null) {
                            if (status) {
                                adapter.updateItemStatus(url);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Registration is paired with unregisterNotifications in onDestroyView; each created view
        // registers a new receiver.
        lbm.registerReceiver(m_receiver, filter);
    }

    /**
     * Clearing m_receiver makes a second call do nothing.
     */
    protected void unregisterNotifications() {
        if (m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * Copies a directory's subtitles into a local cache folder for the player and returns that
     * folder fetched, or null when currentDir is null or nothing was copied. The folder is deleted
     * and remade on each call, so only the subtitles for the current video remain. Candidates are
     * sorted by name and must be under 1 MB.
     */
    static FSInterface.FSIDirectory handleRemoteSubtitledirectory(FSInterface.FSIDirectory currentDir, FSInterface.FSIDirectoryItem play_item) {
        FSInterface.FSIDirectory sub_dir = null;

        if (currentDir == null) {
            sub_dir = null;

        } else {
            assert (currentDir != null);
            assert (play_item != null);

            String sub_dir_path = Common.Default.getTempDirectory() + "/com.s-appx.splayer.cache.subtitle";
            sub_dir = FSInterface.FSIDirectory.directoryWithUrl(sub_dir_path);
            // Removing before making clears subtitles copied for an earlier video.
            if (sub_dir.isExisted()) {
                sub_dir.remove();
                sub_dir.make();
            } else {
                sub_dir.make();
            }

            ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<>();
            for (FSInterface.FSIDirectoryItem fsi : currentDir.items()) {
                if (fsi.isSubtitle()) {
                    result.add(fsi);
                }
            }

            result = LocalFragment.sortByName(result);

            // Copy subtitles under 1 MB; after 26 copies only those matching the played item's name
            int cnt = 0;
            for(FSInterface.FSIDirectoryItem sub : result) {
                if (sub.fileSize() < com.mivania.smedia.Common.Data.MB ) {
                    // Matching is a case-insensitive substring test on the subtitle's whole path;
                    // for a played item whose name without extension is "Movie", a path ending in
                    // "/movie.en.srt" matches.
                    String itemFileName = play_item.itemNameWithoutExtension().toLowerCase();
                    String itemSubPath = sub.path().toLowerCase();
                    int idx = itemSubPath.indexOf(itemFileName);
                    // cnt counts only successful copies, so a failed copy does not use up one of
                    // the first 26 slots.
                    if ( (cnt < 26) || (idx > -1) ) {
                        String local_path = sub_dir_path + "/" + sub.itemName();
                        if (sub.copyToPath(local_path)) {
                            cnt ++;
                        }
                    }

                }
            }

            // Fetching lets the returned directory list the copied files; with none copied the
            // caller gets null and sets no subtitle directory.
            if (cnt > 0) {
                sub_dir.fetch();
            } else {
                sub_dir = null;
            }
        }

        return sub_dir;
    }

    /**
     * Prepares and starts playback of one item, and is called on a background thread by
     * positionOnClick. Video and audio siblings of dir are sorted by the user's settings into a
     * ContainerDirectory. Four TransferStation keys are reset before any branch runs. Videos also
     * get a subtitle folder, and pictures are copied locally and decoded. Resume fraction and
     * player settings are stored next, and the player activity starts on the main thread.
     * Playlists, iso files and other types start nothing here.
     */
    static void playMedia(final FSInterface.FSIDirectoryItem fsi, FSInterface.FSIDirectory dir, final Activity activity) {
        ContainerDirectory curr_dir = null;

        if (dir != null) {
            ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<>();
            for (FSInterface.FSIDirectoryItem item : dir.items()) {
                if (item.isVideo() || item.isAudio()) {
                    result.add(item);
                }
            }

            if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME) result = LocalFragment.sortByName(result);
            else if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME) result = LocalFragment.sortByTime(result);
            else result = LocalFragment.sortByType(result);

            if (Settings.getInstance().mediaItemSortOrder != Settings.SORT_ORDER_POSITIVE) {
                Collections.reverse(result);
            }

            // The container keeps the directory URL and only the sorted media items, giving the
            // player a list of siblings to move between.
            curr_dir = new ContainerDirectory(dir.directoryUrl());
            for(FSInterface.FSIDirectoryItem item : result) {
                curr_dir.addItem(item);
            }
        }

        // Clearing these keys stops values left from an earlier playback from reaching the player.
        TransferStation ts = TransferStation.getInstance();
        ts.put("showedImage", null);
        ts.put("playItem", null);
        ts.put("subtitleDirectory", null);
        ts.put("currentDirectory", null);

        if (fsi.isVideo() || fsi.isAudio() || fsi.isPicture() ) {

            if (fsi.isVideo()) {
                ts.put("playItem", fsi);

                // Copying subtitles goes over the network, which is one reason this method runs
                // off the main thread.
                FSInterface.FSIDirectory sub_dir = handleRemoteSubtitledirectory(dir, fsi);

                if (sub_dir != null) {
                    ts.put("subtitleDirectory", sub_dir);
                }

            } else if (fsi.isAudio()) {
                ts.put("playItem", fsi);

            } else if (fsi.isPicture()) {
                // Pictures over 5 MB are refused with a toast posted to the main thread, since
                // this method runs in the background.
                if (fsi.fileSize() > 5L * com.mivania.smedia.Common.Data.MB) {
                    Common.ThreadUtil.runOnMainThread(new Runnable() {
                       @Override
                       public void run() {
                           String msg = String.format(activity.getString(R.string.prompt_file_toolarge), fsi.itemName());
                           Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                       }
                    });
                    return;
                }

                // The pictures folder is wiped each time, so only the latest copied image remains
                // on disk.
                String pic_dir_path = Common.Default.getTempDirectory() + "/com.s-appx.splayer.cache.pictures";
                FSInterface.FSIDirectory pic_dir = FSInterface.FSIDirectory.directoryWithUrl(pic_dir_path);
                if (pic_dir.isExisted()) {
                    pic_dir.remove();
                    pic_dir.make();
                } else {
                    pic_dir.make();
                }

                // A random UUID name with the original extension keeps each copy's path distinct.
                String tmpImgPath = pic_dir_path + "/" + UUID.randomUUID().toString() + "." + fsi.extension();
                if (fsi.copyToPath(tmpImgPath)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // inJustDecodeBounds false makes decodeFile load the full bitmap into memory,
                    // not just its size.
                    opts.inJustDecodeBounds = false;
                    Bitmap bmp = BitmapFactory.decodeFile(tmpImgPath, opts);
                    // A file that cannot be decoded returns silently and the player is not
                    // started.
                    if (bmp == null) return;

                    ts.put("showedImage", bmp);
                    // Picture mode leaves currentDirectory unset.
                    curr_dir = null;
                    dir = null;
                } else {
                    // nothing to show when the copy failed
                    return;
                }
            } else {
                return;
            }

            // The sorted media-only container takes precedence over the raw directory.
            if (curr_dir != null) {
                ts.put("currentDirectory", curr_dir);

            } else if(dir != null) {
                ts.put("currentDirectory", dir);
            }

            // Set play fact to transfer station
            float fact = 0;
            // History is looked up by the item's path; without a record playback starts at
            // fraction 0.
            HistoryManager.Record rec = HistoryManager.getInstance().queryHistory(fsi.path());
            if (rec != null) {
                // A zero position, or less than 60 remaining between position and duration,
                // restarts from 0; otherwise position 300 of duration 1200 gives 300 / 1200 =
                // 0.25.
                if (rec.m_lastPlayPosition == 0) {
                    fact = 0;
                } else if ((rec.m_duration - rec.m_lastPlayPosition) < 60) {
                    fact = 0;
                } else {
                    fact = ((float)rec.m_lastPlayPosition / (float)rec.m_duration);
                }
            }
            ts.put("playFact", fact);

            // Push current preference settings to transfer station
            ts.put("preferedHWAccel", true);
            ts.put("disableBackPressed", false);
            ts.put("preferedOrientation", Settings.getInstance().preferedOrientation);
            ts.put("playAudioUseOpenSLES", Settings.getInstance().playAudioUseOpenSLES);
            ts.put("fastSeekTimeInSeconds", (float)Settings.getInstance().fastSeekTimeInSeconds);
            ts.put("playInBackground", Settings.getInstance().playInBackground);
            ts.put("subtitleFontSize", Settings.getInstance().subtitleFontSize);
            ts.put("playInPictureInPictureMode", Settings.getInstance().playInPictureInPictureMode);
            ts.put("playerTouchSlideAction", Settings.getInstance().playerTouchSlideAction);
            ts.put("subtitleEffect", Settings.getInstance().subtitleEffect);
            ts.put("preferedHardwareAccelerate", Settings.getInstance().preferedHardwareAccelerate);

            // Show player screen
            if (Looper.myLooper() != Looper.getMainLooper()) Common.ThreadUtil.runOnMainThread(new Runnable() {
                // Starting an activity must happen on the main thread, so a call from a background
                // thread posts it, and a call already on the main thread starts it directly.
                @Override
                public void run() {
                    PlayerActivity.showActivity(activity);
                }
            }); else PlayerActivity.showActivity(activity);

        } else if (fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")) {

        } else if(fsi.isType("iso")) {

        }
    }

    @Override
    public boolean isRefreashing() {
        // Lets the base fragment see whether a refresh is in flight.
        return m_isRefreashing;
    }

    /**
     * Moves the shared banner view into this layout's banner container. Its view is first detached
     * from any earlier parent, because Android views can have only one parent. Returns quietly
     * when the layout has no container or no banner or ad view can be built.
     */
    private void setupADView() {
        RelativeLayout bannerView = (RelativeLayout) getView().findViewById(R.id.bannerView);
        if (bannerView == null) return;

        if (m_banner == null) {
            m_banner = AdsManager.getInstance().buildBannder(getActivity());
        }

        if (m_banner == null) return;

        View adView = m_banner.adView();
        if (adView == null) return;

        if (adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        bannerView.addView(adView);
    }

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
                             Bundle savedInstanceState)
    {
// Inflate the layout for this fragment
        return inflater.inflate(R.layout.smb_directory_fragment,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks this fragment as a pushed screen rather than the first one.
        setTopFragment(false);

        // A swipe refreshes with the spinner animation on.
        m_swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.smbSwiperefresh);
        m_swipeRefreshLayout.setColorSchemeResources(R.color.gray, R.color.lightgrey);
        m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Common.Debug.d("onRefresh");
                refreashData(true);
            }
        });

        // The grid must be set here, before setupUIItems uses it; setupDataItems looks it up
        // again.
        m_smbGridView = (GridView)getView().findViewById(R.id.smbGridView);

        setupUIItems();
        setupDataItems();
        // Registered after the grid exists, because the receiver reads the grid's adapter.
        registerNotifications();

        setupADView();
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

    @Override
    public void onDestroyView() {
        // Unregistering before super pairs with registration in onViewCreated, so a recreated view
        // does not leave an old receiver attached.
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
     * Draws cells from the outer m_items and opens items on tap. isOpening blocks further taps
     * while a playlist copy or playback start runs in the background.
     */
    public class ItemsAdapter extends BaseAdapter {

        private boolean isOpening = false;
        Context m_context;
        LayoutInflater m_inflter;

        public ItemsAdapter(Context context) {
            m_context = context;
            m_inflter = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // Counts whatever list m_items points to at that moment.
            return m_items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Reuses recycled cells and first blanks the cover, background and texts so a reused cell
         * shows nothing from its previous item. Files get a preview or type icon plus a size and
         * extension line; directories get a folder icon and their title with an empty detail.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = m_inflter.inflate(R.layout.media_gridview_item, null);
            }

            // The position tag is what updateItemStatus reads to map a visible cell back to its
            // item.
            view.setTag(Integer.valueOf(i));

            ImageView itemCover = (ImageView)view.findViewById(R.id.itemCoverImageView);
            TextView itemNameTextView = (TextView)view.findViewById(R.id.itemNameTextView);
            TextView  itemDetailTextView = (TextView)view.findViewById(R.id.itemDetailTextView);

            FSInterface.FSIDirectoryItem fsi = m_items.get(i);

            itemCover.setImageBitmap(null);
            itemCover.setBackground(null);
            itemNameTextView.setText("");
            itemDetailTextView.setText("");

            String detail = "";
            Bitmap coverImage = null;

            PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
            boolean use_icon = true;

            if (fsi.isFile()) {
                // Credentials default to empty strings and are replaced by the item's extra info
                // when it has any.
                String user = "", pwd = "";
                Dictionary extraInfo = fsi.extraInfo();
                if (extraInfo != null) {
                    user = (String)extraInfo.get("user");
                    pwd = (String)extraInfo.get("pwd");
                }

                if (fsi.isVideo()) {
                    // A captured video frame is used when the preview manager returns one; null
                    // falls back to the stock video icon.
                    coverImage = npm.captureUrlScreen(fsi.path(), user, pwd, 0.15, false);
                    if (coverImage != null) {
                        use_icon = false;
                    } else {
                        coverImage = ResourceSet.videoImage;
                    }

                } else if (fsi.isAudio()) {
                    coverImage = ResourceSet.audioImage;

                } else if (fsi.isPicture()) {
                    // Pictures over 2 MB skip the preview; a 3 MB image shows the generic pictures
                    // icon.
                    if (fsi.fileSize() > 2* 1024 * 1024) {
                        coverImage = null;
                    } else {
                        coverImage = npm.captureUrlImage(fsi.path(), user, pwd);
                    }

                    if (coverImage != null) {
                        use_icon = false;
                    } else {
                        coverImage = ResourceSet.picturesImage;
                    }
                } else if(fsi.isSubtitle()) {
                    coverImage = ResourceSet.documentImage;

                } else if (fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")) {
                    coverImage = ResourceSet.playlistImage;

                } else if(fsi.isType("iso")) {
                    coverImage = ResourceSet.isodiskImage;
                }

                long fileSize = fsi.fileSize();
                String ext = fsi.extension();

                // Detail text is the formatted size, " | ", and the extension, such as a size
                // string followed by " | mkv".
                detail = com.mivania.smedia.Common.Str.filesizeToString(fileSize) + " | " + ext;

                // Stock icons are set as the image bitmap, while real previews are set as the
                // view's background with the image cleared.
                if (use_icon) {
                    itemCover.setImageBitmap(coverImage);
                } else {
                    itemCover.setImageBitmap(null);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), coverImage);
                    itemCover.setBackground(bitmapDrawable);
                }

                itemNameTextView.setText(fsi.itemNameWithoutExtension());


            } else if (fsi.isDirectory() ) {
                // Directories show the blank folder icon and their title; the detail line stays
                // empty.
                coverImage = ResourceSet.folderBlankImage;
                itemCover.setImageBitmap(coverImage);
                itemNameTextView.setText(fsi.title());
            }

            itemDetailTextView.setText(detail);


            return view;
        }

        /**
         * Redraws the grid when a visible cell shows the item whose path equals url, or when a
         * visible position has no child view. Only the top fragment reacts, and the loop stops
         * after the first path match.
         */
        public void updateItemStatus(String url) {
            final MainActivity activity = (MainActivity)getActivity();
            if (activity.isTopFragment(SMBDirectoryFragment.this) != true) {
                return;
            }

            // getChildAt takes an index relative to the first visible position
            int first = m_smbGridView.getFirstVisiblePosition();
            // getChildAt takes an index relative to the first visible position, so position first
            // + 2 maps to child 2.
            for(int i = first; i<= m_smbGridView.getLastVisiblePosition(); i++) {
                View v = m_smbGridView.getChildAt(i - first);
                if (v == null) {
                    notifyDataSetChanged();
                } else {
                    Object rowTag = v.getTag();
                    if (rowTag != null) {
                        // The tag holds the position set in getView and is checked against the
                        // current list size before use.
                        int tag = (Integer) rowTag;
                        if (tag < m_items.size()) {
                            String path = m_items.get(tag).path();
                            if (path != null && path.equals(url) ) {
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Ignores taps past the list end, taps while another open is in progress, and taps without
         * an activity. Playlist files are copied to a temp file and loaded into a program list.
         * Other files go to playMedia on a background thread, and directories push a new instance
         * of this fragment.
         */
        public void positionOnClick(int pos) {
            if (pos >= m_items.size()) return;
            if (isOpening) return;

            final FSInterface.FSIDirectoryItem fsi = m_items.get(pos);
            final MainActivity activity = (MainActivity)getActivity();
            if (activity == null) return;

            if (fsi.isFile()) {
                // Playlist types are copied to a local file before loading, since the playlist
                // screen loads from a local path.
                if (fsi.isType("pls") ||fsi.isType("txt") || fsi.isType("m3u8")) {

                    String playlist_dir_path = Common.Default.getTempDirectory() + "/com.s-appx.splayer.cache.playlist";
                    final String tmpPlsPath = playlist_dir_path + "/" + UUID.randomUUID().toString() + "." + fsi.extension();
                    // The playlist folder is only created if missing, never wiped, so earlier
                    // copies stay next to the new one.
                    com.mivania.smedia.Common.FileUtil.makedirs(playlist_dir_path);
                    // The copy goes over the network, so it runs on the background thread like
                    // an open below; the grid stays disabled until the list is shown.
                    isOpening = true;
                    m_smbGridView.setEnabled(false);
                    Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean copied = fsi.copyToPath(tmpPlsPath);
                            Common.ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (copied) {
                                        ProgramsFragment frag = new ProgramsFragment();
                                        frag.setTopFragment(false);
                                        frag.setTitle(fsi.title());
                                        // The playlist screen is pushed only when loadPlaylist
                                        // succeeds; either way the grid is re-enabled afterwards.
                                        if (frag.loadPlaylist(tmpPlsPath, true)) {
                                            activity.addFragment(frag);
                                        }
                                    }
                                    m_smbGridView.setEnabled(true);
                                    isOpening = false;
                                }
                            });
                        }
                    });

                } else {
                    PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
                    // Pending preview tasks are cancelled before playback starts.
                    npm.cancelAllTask();

                    isOpening = true;
                    m_smbGridView.setEnabled(false);

                    Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            // playMedia runs in the background and shows toasts and starts the
                            // player through the main thread itself; the grid is re-enabled once
                            // it returns.
                            playMedia(fsi, m_dir, activity);
                            Common.ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_smbGridView.setEnabled(true);
                                    isOpening = false;
                                }
                            });
                        }
                    });

                }

            } else if (fsi.isDirectory()) {
                // The new instance receives the item's path and extra info, so credentials carry
                // into subfolders.
                SMBDirectoryFragment frag = new SMBDirectoryFragment();
                frag.setTopFragment(false);
                frag.setPath(fsi.path(), fsi.extraInfo());
                frag.setTitle(fsi.title());
                activity.addFragment(frag);
            }
        }
    }

}
