/*
 * Shows one local directory as a grid of folders, media, subtitle and playlist files, and lets the
 * user open, search, create, rename, delete, move, copy, cut, paste and batch-process them.
 * setPath gives the fragment its directory before its view is created. onViewCreated then wires
 * the grid, swipe-to-refresh and the menu button, and schedules the first load. refreashData reads
 * the directory on a background thread, filters and sorts the entries, and swaps the shared
 * m_items list on the main thread, where ItemsAdapter draws it. Local broadcasts about finished
 * media info and preview images redraw the grid.
 */
package com.quametra.splayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivania.smedia.ContainerDirectory;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PlayerActivity;
import com.mivania.smedia.PreviewsManager;
import com.mivania.smedia.TransferStation;

import eltos.simpledialogfragment.SimpleDialog;
import eltos.simpledialogfragment.form.Input;
import eltos.simpledialogfragment.form.SimpleFormDialog;
import eltos.simpledialogfragment.list.SimpleListDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each instance shows one directory. Opening a subfolder pushes a new LocalFragment onto
 * MainActivity's fragment stack rather than reusing this one.
 */
public class LocalFragment extends ItemBaseFragment {
    private SwipeRefreshLayout m_swipeRefreshLayout = null;
    private View m_localGridViewPrompt = null;
    private GridView m_localItemsGridView = null;
    /**
     * Directory being shown. It is null until setPath runs, and onViewCreated reads its title, so
     * setPath must be called before the fragment's view is created.
     */
    private FSInterface.FSIDirectory m_dir = null;
    /**
     * Filtered, sorted entries the adapter draws. The background load builds a separate list and
     * assigns it only from a main-thread callback, so the adapter never reads a list that is still
     * being filled.
     */
    private ArrayList<FSInterface.FSIDirectoryItem> m_items = new ArrayList<>();
    /**
     * Registered in onViewCreated and dropped in onDestroyView. It is null while nothing is
     * registered, so a second unregister call finds nothing to do.
     */
    private BroadcastReceiver m_receiver = null;
    /**
     * When true, both move pickers leave out the '..' entry, so items cannot be moved above this
     * directory.
     */
    public boolean m_isBaseDirectory = false;

    /**
     * Banner kept across view re-creation. setupADView builds it once and re-parents its view into
     * each new layout.
     */
    private ADLBanner m_banner = null;

    /**
     * Reloads in two steps: the listing, filtering and sorting run on a background thread, then
     * the result is applied on the main thread. The grid is disabled in between so a tap cannot
     * index a list that is about to be replaced; the main-thread step enables it again. With
     * show_refresh_animation false the spinner is neither started nor stopped.
     */
    private void refreashData(boolean show_refresh_animation){
        if(m_swipeRefreshLayout!=null && !m_swipeRefreshLayout.isRefreshing() && show_refresh_animation){
            m_swipeRefreshLayout.setRefreshing(true);
        }
        m_localItemsGridView.setEnabled(false);

        Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // fetch is called before items() on every reload, and both run off the main
                // thread.
                m_dir.fetch();
                FSInterface.FSIDirectoryItem items[] = m_dir.items();
                ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<FSInterface.FSIDirectoryItem>();
                // A null or empty listing skips filtering and sorting and leaves result empty,
                // which the main-thread step treats as an empty folder.
                if (items != null && items.length != 0) {
                    for (FSInterface.FSIDirectoryItem fsi : items) {
                        // Names starting with a dot are hidden. Of the rest, only folders, video,
                        // audio, pictures, subtitles and pls, txt or m3u8 files are kept, and
                        // anything else never reaches the grid.
                        if (!fsi.itemName().startsWith(".") && (fsi.isDirectory() || fsi.isVideo() || fsi.isAudio() || fsi.isPicture() || fsi.isSubtitle() || fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8"))) {
                            result.add(fsi);
                        }
                    }

                    // The sort key comes from Settings: name, time, or by default the grouped type
                    // order of sortByType. Each sorter returns a new list.
                    if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME) {
                        result = sortByName(result);
                    } else if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME) {
                        result = sortByTime(result);
                    } else {
                        result = sortByType(result);
                    }

                    // The sorters always produce ascending order, and any order setting other than
                    // SORT_ORDER_POSITIVE reverses the finished list. With sortByType this also
                    // reverses the order of the groups, so folders end up last.
                    if (Settings.getInstance().mediaItemSortOrder != Settings.SORT_ORDER_POSITIVE) {
                        Collections.reverse(result);
                    }
                }

                // Copied into a variable that is never reassigned so the main-thread Runnable can
                // capture it.
                ArrayList<FSInterface.FSIDirectoryItem> sorted = result;
                Common.ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an empty result the old items are cleared, but the empty prompt is
                        // shown only when this fragment is on top. A non-empty result hides the
                        // prompt and replaces m_items wholesale.
                        if(sorted.size()==0){
                            m_items.clear();
                            if(isTopFragment()){
                                m_localGridViewPrompt.setVisibility(View.VISIBLE);
                            }
                        }else{
                            m_items = sorted;
                            m_localGridViewPrompt.setVisibility(View.GONE);
                        }

                        // Only stops a spinner when this call was asked to animate. A non-animated
                        // reload leaves any running spinner alone.
                        if(m_swipeRefreshLayout.isRefreshing() && show_refresh_animation){
                            m_swipeRefreshLayout.setRefreshing(false);
                        }

                        m_localItemsGridView.setEnabled(true);

                        // notifyDataSetChanged makes the grid call getCount and getView again
                        // against the newly assigned m_items.
                        ItemsAdapter adapter = (ItemsAdapter)m_localItemsGridView.getAdapter();

                        if(adapter!=null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Attaches the adapter and the click handlers to the grid, then defers the first load by 10
     * ms. The load therefore runs after onViewCreated has returned and has also registered the
     * receivers and the banner.
     */
    private void setupDataItems(){
        final ItemsAdapter adapter = new ItemsAdapter(getActivity());
        m_localItemsGridView = (GridView)getView().findViewById(R.id.localGridView);
        m_localItemsGridView.setAdapter(adapter);
        m_localItemsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps and long presses are forwarded by position to the adapter, which checks the
                // position against m_items.
                adapter.positionOnClick(position);
            }
        });
        m_localItemsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.positionOnLongPressed(position, view);
                // Returning true consumes the long press, so the grid does not also deliver a
                // plain click for it.
                return true;
            }
        });

        // Handler() binds to the looper of the thread calling setupDataItems, which is the main
        // thread during onViewCreated, so the delayed refresh also starts there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreashData(false);
            }
        }, 10);
    }

    /**
     * Builds the directory menu at runtime, and the paste entry appears only when the clipboard
     * holds paths. The chosen row is mapped back to an action by comparing its text with the same
     * string resources, so every entry needs distinct text and the list and the comparisons must
     * stay in step.
     */
    private void showContextMenu(){
        final MainActivity activity = (MainActivity)getActivity();

        List<String> list = new ArrayList<>();
        list.add(getString(R.string.search));
        list.add(getString(R.string.new_folder));
        list.add(getString(R.string.new_streaming_list));
        if(ClipBoardManager.getInstance().hasItems()){
            list.add(getString(R.string.paste));
        }
        list.add(getString(R.string.back_to_top_view));

        final String menu_items[] = list.toArray(new String[0]);

        SimpleListDialog.build()
            .choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
            .items(menu_items)
            .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener() {
                @Override
                public void onResult(ArrayList<Integer> selected_pos) {
                    // A null or empty selection, or a position past the list, is ignored.
                    if(selected_pos!=null && selected_pos.size()!=0) {
                        int pos = selected_pos.get(0);
                        if(pos<menu_items.length){
                            String sel = menu_items[pos];
                            if(sel.equals(getString(R.string.new_folder))){
                                // New folder proposes a default name, then appends (1), (2) and so
                                // on until the path is free. For example, if 'Movies' and
                                // 'Movies(1)' exist, 'Movies(2)' is created. On failure the toast
                                // names the typed name, not the adjusted one.
                                SimpleFormDialog.build()
                                        .title(getString(R.string.prompt_new_folder_name))
                                        .fields(Input.name("folderName").hint("").text(getString(R.string.new_folder_name)))
                                        .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                            @Override
                                            public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                                // Cancel and dismiss leave the file system untouched.
                                                if (which == BUTTON_POSITIVE) {
                                                    String folderName = extras.getString("folderName");
                                                    if(folderName!=null){
                                                        String path = m_dir.directoryUrl()+"/"+folderName;
                                                        int i = 1;
                                                        while (com.mivania.smedia.Common.FileUtil.isExisted(path)) {
                                                            path = m_dir.directoryUrl()+"/"+folderName+"("+i+")";
                                                            i++;
                                                        }

                                                        if(com.mivania.smedia.Common.FileUtil.makedirs(path)){
                                                            refreashData(true);
                                                        }else
                                                        {
                                                            Toast.makeText(getActivity(), String.format(getString(R.string.prompt_create_failed), folderName), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                                return true;
                                            }
                                        })
                                        .show(getActivity(), "createNewFolder");
                            }else if(sel.equals(getString(R.string.new_streaming_list))){
                                // New streaming list creates an empty .m3u8 file. Clashes are
                                // resolved by appending a counter that starts at 0, with no
                                // brackets: if 'list.m3u8' exists the file becomes 'list0.m3u8',
                                // then 'list1.m3u8'.
                                SimpleFormDialog.build()
                                        .title(getString(R.string.prompt_new_file_name))
                                        .fields(Input.name("fileName").hint("").text(getString(R.string.new_file_name)))
                                        .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                            @Override
                                            public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                                if (which == BUTTON_POSITIVE) {
                                                    String fileName = extras.getString("fileName");
                                                    if(fileName!=null){
                                                        String fn = fileName;
                                                        int i = 0;
                                                        while (com.mivania.smedia.Common.FileUtil.isExisted(m_dir.directoryUrl()+"/"+fn+".m3u8")){
                                                            fn = fileName + Integer.toString(i++);
                                                        }

                                                        // The empty string written here is the whole file
                                                        // content, so the new list starts with no entries.
                                                        if(com.mivania.smedia.Common.FileUtil.saveStringToFile(m_dir.directoryUrl()+"/"+fn+".m3u8", "")){
                                                            refreashData(true);
                                                        }else
                                                        {
                                                            Toast.makeText(getActivity(), String.format(getString(R.string.prompt_create_failed), fileName), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                                return true;
                                            }
                                        })
                                        .show(getActivity(), "createNewFile");
                            }else if(sel.equals(getString(R.string.paste))){
                                // Paste merges the copied and cut paths into one list. Each path
                                // becomes one or more tasks on a FileCopyFragment, and each task
                                // carries its own cut flag.
                                String copys[] = ClipBoardManager.getInstance().allCopyPath();
                                String cuts[] = ClipBoardManager.getInstance().allCutPath();

                                ArrayList<String> path_list = new ArrayList<>();
                                for(String s : copys){
                                    path_list.add(s);
                                }
                                for(String s : cuts){
                                    path_list.add(s);
                                }

                                // One copy screen collects every task of this paste.
                                FileCopyFragment frag = new FileCopyFragment();
                                for(int i=0;i<path_list.size();i++) {
                                    String path = path_list.get(i);

                                    // A plain file keeps its name and extension in this directory.
                                    // On a clash a bracketed counter starting at 0 is added:
                                    // 'clip.mp4' becomes 'clip(0).mp4', then 'clip(1).mp4'.
                                    FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(path);
                                    if (fsi.isFile()) {
                                        String fn = fsi.itemNameWithoutExtension();
                                        String ext = fsi.extension();
                                        String final_path = m_dir.directoryUrl() + "/" + fn + "." + ext;

                                        int n = 0;
                                        while (com.mivania.smedia.Common.FileUtil.isExisted(final_path)) {
                                            fn = fsi.itemNameWithoutExtension() + "(" + Integer.toString(n) + ")";
                                            n++;
                                            final_path = m_dir.directoryUrl() + "/" + fn + "." + ext;
                                        }

                                        // The third argument tells the task whether its source
                                        // path came from the cut list.
                                        frag.addTask(path, final_path, ClipBoardManager.getInstance().hasCutPath(path));
                                    } else if (fsi.isDirectory()) {
                                        // A directory is expanded into all its sub items. Each one
                                        // is placed at the same position relative to the pasted
                                        // directory, so the folder tree is rebuilt under this
                                        // directory.
                                        FSInterface.FSIDirectoryItem items[] = FSInterface.FSIDirectory.directoryWithUrl(fsi.path()).fetchAllSubItems();
                                        for (FSInterface.FSIDirectoryItem f : items) {
                                            String full_fn = f.itemName();
                                            String fn = f.itemNameWithoutExtension();
                                            // ext includes its leading dot, or is empty when the
                                            // item has no extension.
                                            String ext = f.extension().length() > 0 ? "." + f.extension() : "";

                                            // Path of the item relative to the parent of the copied directory
                                            String relative_path = f.path().substring(fsi.path().length() - fsi.itemName().length());
                                            // Worked example: pasting '/a/dir' with sub item
                                            // '/a/dir/sub/x.mp4' first gives 'dir/sub/x.mp4'.
                                            // Cutting at the last occurrence of the name 'x.mp4'
                                            // leaves 'dir/sub/', so the target is this directory
                                            // plus '/dir/sub/x.mp4'.
                                            int idx = relative_path.lastIndexOf(full_fn);
                                            relative_path = relative_path.substring(0, idx);

                                            String final_path = m_dir.directoryUrl() + "/" + relative_path + fn + ext;
                                            int n = 0;
                                            // A clash renames only the file part with a bracketed
                                            // counter, and the folder part stays as computed.
                                            while (com.mivania.smedia.Common.FileUtil.isExisted(final_path)) {
                                                fn = f.itemNameWithoutExtension() + "(" + Integer.toString(n) + ")";
                                                n++;
                                                final_path = m_dir.directoryUrl() + "/" + relative_path + fn + ext;
                                            }

                                            // The cut flag is looked up with the top-level pasted
                                            // path, so every file inside a cut directory carries
                                            // that directory's flag.
                                            frag.addTask(f.path(), final_path, ClipBoardManager.getInstance().hasCutPath(path));
                                        }
                                    }
                                }

                                // The clipboard is emptied once all tasks are queued, whether or
                                // not any tasks were created.
                                ClipBoardManager.getInstance().clear();

                                // The copy screen is pushed only when there is work, so an empty
                                // paste shows nothing.
                                if(frag.taskCount()>0){
                                    frag.setTopFragment(false);
                                    activity.addFragment(frag);
                                }
                            }else if(sel.equals(getString(R.string.back_to_top_view))){
                                // Pops fragments until only the bottom one remains.
                                while (activity.fragmentStackCount()!=1){
                                    activity.removeFragment();
                                }
                            }else if(sel.equals(getString(R.string.search))) {
                                // The search is scoped to the directory shown here.
                                LocalSearchFragment frag = new LocalSearchFragment();
                                frag.setTopFragment(false);
                                frag.setPath(m_dir.directoryUrl());
                                activity.addFragment(frag);
                            }
                        }
                    }
                }
            }).show(activity, "createLocalItemsTag");
    }

    /**
     * Wires the title-bar more button, the long press on the grid's empty space and
     * pull-to-refresh. It must run before the first refreashData, which uses the prompt view and
     * the refresh layout looked up here.
     */
    private void setupUIItems(){
        setRightButton(R.drawable.icon_more_small, new Runnable() {
            @Override
            public void run() {
                showContextMenu();
            }
        });

        m_localItemsGridView = (GridView)getView().findViewById(R.id.localGridView);
        m_localGridViewPrompt = getView().findViewById(R.id.localGridViewPrompt);
        // The empty-folder prompt starts hidden, and refreashData shows it only when a load yields
        // no items.
        m_localGridViewPrompt.setVisibility(View.GONE);

        // A long press on the grid's empty space opens the directory menu. Item long presses are
        // handled by the item listener.
        final GestureDetector longPressgestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // pointToPosition returns INVALID_POSITION when the touch is not over any item,
                // which is what separates empty space from a cell.
                if (m_localItemsGridView.pointToPosition((int) e.getX(), (int) e.getY()) == AdapterView.INVALID_POSITION)
                    showContextMenu();
            }
        });
        m_localItemsGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch on the grid is fed to the detector so it can time the long press.
                // Its result is returned as the listener's consumed flag.
                return longPressgestureDetector.onTouchEvent(motionEvent);
            }
        });

        m_swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.localSwiperefresh);
        m_swipeRefreshLayout.setColorSchemeResources(R.color.gray, R.color.lightgrey);
        m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Common.Debug.d("onRefresh");
                // Passes true so the spinner that the gesture started is stopped once the load
                // finishes.
                refreashData(true);
            }
        });
    }

    /**
     * Puts the banner into the layout's bannerView if the layout has one. The ad view is first
     * detached from any earlier parent, because a View can belong to only one parent and the
     * banner is reused whenever this fragment's view is rebuilt.
     */
    private void setupADView() {
        RelativeLayout bannerView = (RelativeLayout) this.getView().findViewById(R.id.bannerView);
        if (bannerView != null) {
            if (m_banner == null) {
                // The builder may return null, and so may adView; either case leaves the container
                // empty.
                m_banner = AdsManager.getInstance().buildBannder(getActivity());
            }

            if (m_banner != null) {
                View adView = m_banner.adView();
                if (adView != null) {

                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    bannerView.addView(adView);
                }
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor, and the directory is supplied afterwards
     * through setPath.
     */
    public LocalFragment() {
    }

    /**
     * Only builds the directory object; nothing is read from disk until refreashData calls fetch.
     */
    public void setPath(String path){
        assert(path!=null);
        m_dir = FSInterface.FSIDirectory.directoryWithUrl(path);
    }

    /**
     * Listens on two local notify actions and tells events apart by the 'name' extra. A finished
     * media-info query carries a 'url' and a finished preview image carries a 'path'. Both go to
     * updateItemStatus, which redraws the grid if that item is visible.
     */
    protected void registerNotifications(){
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                    String action = intent.getAction();
                    Common.Debug.d("LocalFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());

                    // The adapter is read on each broadcast, and the null checks below skip the
                    // update while none is set.
                    ItemsAdapter adapter = (ItemsAdapter)m_localItemsGridView.getAdapter();

                    if(action.equals(Common.getInstance().getNotifyTag())){
                        String name = intent.getStringExtra("name");

                        if(name.equals(MediaInfoManager.NOTI_MEDIAINFO_QUERY_DONE)){
                            String url = intent.getStringExtra("url");
                            if(adapter!=null) {
                                adapter.updateItemStatus(url);
                            }
                        }
                    }

                    if(action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())){
                        String name = intent.getStringExtra("name");

                        if(name.equals(PreviewsManager.LocalManager.NOTI_LOCAL_PREVIEW_IMAGE_FINISHED)){
                            String path = intent.getStringExtra("path");
                            if(adapter!=null) {
                                adapter.updateItemStatus(path);
                            }
                        }
                    }
                }catch (Exception e){
                    // Any exception, for example from a missing action or name extra, is printed
                    // and dropped instead of propagating out of onReceive.
                    e.printStackTrace();
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent through it within this app's
        // process.
        lbm.registerReceiver(m_receiver, filter);
    }

    protected void unregisterNotifications(){
        if(m_receiver!=null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    @Override
    public void onRefreash() {
        refreashData(false);
    }

    /**
     * Draws m_items into the grid and handles taps and long presses by position. It reads the
     * fragment's fields directly, so it always shows whichever list is currently assigned to
     * m_items.
     */
    public class ItemsAdapter extends BaseAdapter {
        LayoutInflater m_inflter;
        Context m_context;
        /**
         * Set while playMedia runs, so a tap arriving during that call is ignored.
         */
        private boolean isOpening = false;

        public ItemsAdapter(Context context) {
            m_context = context;
            m_inflter = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows m_items, which refreashData replaces before notifying.
            return m_items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Inflated with no parent; the grid lays out the cell once it is returned.
                view = m_inflter.inflate(R.layout.media_gridview_item, null);
            }
            view.setTag(Integer.valueOf(i));

            ImageView itemCover = (ImageView)view.findViewById(R.id.itemCoverImageView);
            TextView itemNameTextView = (TextView) view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView) view.findViewById(R.id.itemDetailTextView);
            FSInterface.FSIDirectoryItem fsi = m_items.get(i);

            itemCover.setImageBitmap(null);
            itemCover.setBackground(null);
            itemNameTextView.setText("");
            itemDetailTextView.setText("");

            String detail = "";
            Bitmap coverImage = null;
            // Video and picture files show a cached preview when the preview manager has one,
            // drawn as the image view's background with no foreground image. Otherwise, and for
            // the other file types, a fixed icon is used. A file of none of the listed types keeps
            // a null cover.
            PreviewsManager.LocalManager lpm = MainApplication.getInstance().getLocalPreviewManager();
            boolean use_icon = true;
            if(fsi.isFile()){
                if(fsi.isVideo()){
                    coverImage = lpm.queryPreview(fsi.path());
                    if(coverImage!=null){
                        use_icon = false;
                    }else{
                        coverImage = ResourceSet.videoImage;
                    }
                }else if(fsi.isAudio()){
                    coverImage = ResourceSet.audioImage;
                }else if(fsi.isPicture()){
                    coverImage = lpm.queryPreview(fsi.path());
                    if(coverImage!=null){
                        use_icon = false;
                    }else{
                        coverImage = ResourceSet.picturesImage;
                    }
                }else if(fsi.isSubtitle()){
                    coverImage = ResourceSet.documentImage;
                }else if(fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")){
                    coverImage = ResourceSet.playlistImage;
                }else if(fsi.isType("iso")){
                    coverImage = ResourceSet.isodiskImage;
                }

                // Details prefer cached media info: duration, size and extension. Until that info
                // exists, the size from the file system is shown and an async query is started.
                // The query's completion broadcast reaches updateItemStatus, which redraws the
                // grid so this branch runs again with the info.
                MediaInfoManager mie = MediaInfoManager.getInstance();
                MediaInfoManager.MediaInfo mi = mie.getMediaInfo(fsi.path());
                if(mi!=null){
                    detail = com.mivania.smedia.Common.Str.secondsToString(mi.duration) + " | " + com.mivania.smedia.Common.Str.filesizeToString(mi.fileSize) + " | " + fsi.extension();
                }else{
                    detail = com.mivania.smedia.Common.Str.filesizeToString(fsi.fileSize()) + " | " + fsi.extension();
                    mie.queryMediaInfoAsync(fsi.path());
                }

                if(use_icon) {
                    itemCover.setImageBitmap(coverImage);
                }
                else
                {
                    itemCover.setImageBitmap(null);
                    // A BitmapDrawable built with the fragment's resources uses the display
                    // density when it scales the preview.
                    BitmapDrawable drawable=new BitmapDrawable(getResources(), coverImage);
                    itemCover.setBackground(drawable);
                }
            }else if(fsi.isDirectory()){
                // Folders are checked for contained video, then audio, then pictures, and the
                // first match decides the icon. Subtitle-only and other folders both get the blank
                // folder icon.
                if(fsi.isContainedVideo()){
                    coverImage = ResourceSet.folderVideoImage;
                }else if(fsi.isContainedAudio()){
                    coverImage = ResourceSet.folderAudioImage;
                }else if(fsi.isContainedPicture()){
                    coverImage = ResourceSet.folderPictureImage;
                }else if(fsi.isContainedSubtitle()){
                    coverImage = ResourceSet.folderBlankImage;
                }else{
                    coverImage = ResourceSet.folderBlankImage;
                }

                // Each bind fetches the subfolder on the main thread to count its entries that do
                // not start with a dot. The count is not cached, so scrolling back re-reads the
                // folder.
                FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(fsi.path());
                dir.fetch();
                int n = 0;
                if(dir.items()!=null){
                    for(FSInterface.FSIDirectoryItem dir_item : dir.items()){
                        if(!dir_item.itemName().startsWith(".")){
                            n++;
                        }
                    }
                }

                // The detail line is the sub_items label, a colon and the count.
                detail = String.format("%s : %d", getString(R.string.sub_items), n);
                itemCover.setImageBitmap(coverImage);
            }

            // Names are shown without their extension; for files the extension appears in the
            // detail line instead.
            itemNameTextView.setText(fsi.itemNameWithoutExtension());
            itemDetailTextView.setText(detail);

            return view;
        }

        /**
         * Redraws the grid only if url belongs to a currently visible item and this fragment is on
         * top of the activity's stack. The first match triggers one full notifyDataSetChanged and
         * returns. Updates for off-screen items wait until those cells are drawn.
         */
        public void updateItemStatus(String url){
            MainActivity activity = (MainActivity)getActivity();
            if(activity.isTopFragment(LocalFragment.this)){
                for(int i = m_localItemsGridView.getFirstVisiblePosition();i<=m_localItemsGridView.getLastVisiblePosition();i++){
                    // Child views are indexed relative to the first visible position
                    View v = m_localItemsGridView.getChildAt(i - m_localItemsGridView.getFirstVisiblePosition());
                    if(v==null){
                        continue;
                    }
                    Object rowTag = v.getTag();
                    if(rowTag!=null) {
                        // The tag is the position set in getView. It is checked against the size
                        // of m_items because the list may have been replaced since the cell was
                        // drawn.
                        int tag = (Integer) rowTag;
                        if (tag < m_items.size()) {
                            String path = m_items.get(tag).path();
                            if (path.equals(url)) {
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Out-of-range positions, taps while isOpening is set, and taps after the fragment has
         * lost its activity are ignored. Playlist files open a ProgramsFragment, other files go to
         * playMedia with this directory as the sibling list, and folders push a new LocalFragment.
         */
        public void positionOnClick(int pos){
            if(pos < m_items.size() && !isOpening){
                FSInterface.FSIDirectoryItem fsi = m_items.get(pos);
                MainActivity activity = (MainActivity)getActivity();
                if(activity==null){
                    return;
                }
                if(fsi.isFile()){
                    if(fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")){
                        m_localItemsGridView.setEnabled(false);

                        ProgramsFragment frag = new ProgramsFragment();
                        frag.setTopFragment(false);
                        frag.setTitle(fsi.title());
                        // The playlist screen is pushed only if loadPlaylist succeeds; on failure
                        // the tap changes nothing visible.
                        if(frag.loadPlaylist(fsi.path(), false)){
                            activity.addFragment(frag);
                        }

                        m_localItemsGridView.setEnabled(true);
                    }else{
                        isOpening = true;
                        m_localItemsGridView.setEnabled(false);

                        // The flags are cleared as soon as playMedia returns, so they cover only
                        // that call and not playback in the player screen.
                        playMedia(fsi, m_dir, activity);

                        m_localItemsGridView.setEnabled(true);
                        isOpening = false;
                    }
                }else if(fsi.isDirectory()){
                    // Each subfolder gets its own LocalFragment on the activity's stack.
                    LocalFragment frag = new LocalFragment();
                    frag.setTopFragment(false);
                    frag.setPath(fsi.path());
                    activity.addFragment(frag);
                }
            }
        }

        /**
         * Shows a popup anchored to the pressed cell. The menu inflated from popup_menu is cleared
         * and rebuilt, so only the entries added here appear: search and favorite for folders, the
         * file operations for any file or folder, and batch when the grid holds more than one
         * item. As in the directory menu, the picked entry is matched by its text.
         */
        public void positionOnLongPressed(int pos, final View view){
            if(pos < m_items.size()){
                PopupMenu popup=new PopupMenu(getActivity(), view);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                Menu ctx_menu = popup.getMenu();
                ctx_menu.clear();

                final FSInterface.FSIDirectoryItem fsi = m_items.get(pos);
                if(fsi.isFile() || fsi.isDirectory()){
                    if(fsi.isDirectory()){
                        ctx_menu.add(getString(R.string.search));
                        ctx_menu.add(getString(R.string.favorite));
                    }

                    ctx_menu.add(getString(R.string.rename));
                    ctx_menu.add(getString(R.string.delete));
                    ctx_menu.add(getString(R.string.copy));
                    ctx_menu.add(getString(R.string.move));
                    ctx_menu.add(getString(R.string.cut));
                }

                if(m_items.size()>1){
                    ctx_menu.add(getString(R.string.batch));
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final MainActivity activity = (MainActivity)getActivity();
                        String title = item.getTitle().toString();
                        if(title.equals(getString(R.string.search))) {
                            if (activity == null) {
                                return true;
                            }

                            LocalSearchFragment frag = new LocalSearchFragment();
                            frag.setTopFragment(false);
                            frag.setPath(fsi.path());
                            activity.addFragment(frag);
                        }else if(title.equals(getString(R.string.rename))){
                            // Rename prefills the full current name, including its extension. An
                            // unchanged name does nothing, and the new path stays in the item's
                            // own parent folder.
                            SimpleFormDialog.build()
                                    .title(getString(R.string.new_name))
                                    .fields(Input.name("rename").hint("").text(fsi.itemName()))
                                    .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                        @Override
                                        public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                            if (which == BUTTON_POSITIVE) {
                                                String name = extras.getString("rename");
                                                if(name!=null){
                                                    if(!fsi.itemName().equals(name)){
                                                        boolean ret = com.mivania.smedia.Common.FileUtil.renameFile(fsi.path(), fsi.parentPath()+"/"+name);
                                                        if(ret){
                                                            refreashData(true);
                                                        }else
                                                        {
                                                            Toast.makeText(getActivity(), String.format(getString(R.string.prompt_rename_failed), name), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            }
                                            return true;
                                        }
                                    })
                                    .show(getActivity(), "rename");
                        }else if(title.equals(getString(R.string.delete))){
                            // Deletion runs only after the confirm button. The grid reloads on
                            // success, and on failure a toast names the item.
                            SimpleDialog.build()
                                    .title(R.string.warning)
                                    .msg(String.format(getString(R.string.prompt_delete), fsi.itemName()))
                                    .pos(R.string.confirm)
                                    .neg(R.string.cancel)
                                    .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                        @Override
                                        public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                            if (which == BUTTON_POSITIVE) {
                                                boolean ret = com.mivania.smedia.Common.FileUtil.remove(fsi.path());
                                                if(ret){
                                                    refreashData(true);
                                                }else
                                                {
                                                    Toast.makeText(getActivity(), String.format(getString(R.string.prompt_delete_failed), fsi.itemName()), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            return true;
                                        }
                                    })
                                    .show(getActivity(), "delete");
                        }else if(title.equals(getString(R.string.move))) {
                            // Move targets are the existing sibling folders in the current list
                            // other than the item itself, plus '..' unless this is the base
                            // directory. With no targets, no picker appears.
                            ArrayList<String> picker_data = new ArrayList<>();
                            if(!m_isBaseDirectory) {
                                picker_data.add("..");
                            }
                            for(FSInterface.FSIDirectoryItem dir_item : m_items){
                                if(!dir_item.path().equals(fsi.path()) && dir_item.isDirectory() && dir_item.isExisted()){
                                    picker_data.add(dir_item.itemName());
                                }
                            }

                            if(picker_data.size()>0){
                                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
                                    @Override
                                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                        String s = picker_data.get(options1);
                                        String dest = "";
                                        // '..' means the parent of the item's folder: for an item
                                        // '/a/b/x' the destination is '/a'.
                                        if(s.equals("..")){
                                            dest = new FSInterface.FSIDirectoryItem(fsi.parentPath()).parentPath();
                                        }else{
                                            dest = fsi.parentPath()+"/"+s;
                                        }

                                        boolean ret = com.mivania.smedia.Common.FileUtil.moveToDirectory(fsi.path(), dest);
                                        if(ret){
                                            refreashData(true);
                                        }else {
                                            Toast.makeText(getActivity(), String.format(getString(R.string.prompt_move_failed), fsi.itemName()), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).build();

                                // The picker shows the names, and the chosen index maps straight
                                // back into picker_data.
                                picker.setPicker(picker_data);
                                picker.show();
                            }
                        }else if(title.equals(getString(R.string.batch))){
                            if(activity==null){
                                return true;
                            }

                            // Batch mode hands the whole current list to a BatchFragment. Its
                            // handler shows a second list of actions that apply to the selected
                            // items.
                            BatchFragment frag = new BatchFragment();
                            frag.setTopFragment(false);
                            frag.setItems(m_items);
                            frag.setOnBatchHandleListener(new BatchFragment.OnBatchHandleListener() {
                                @Override
                                public void handle(final ArrayList<FSInterface.FSIDirectoryItem> sel_items, final ArrayList<FSInterface.FSIDirectoryItem> all_items, final BatchFragment batchFrag) {
                                    // These entries are matched by text, as in the other menus.
                                    final String menu_items[] = new String[]{getString(R.string.delete), getString(R.string.move), getString(R.string.favorite), getString(R.string.cut), getString(R.string.copy), getString(R.string.sel_all), getString(R.string.sel_unsel)};
                                    SimpleListDialog.build()
                                            .choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
                                            .items(menu_items)
                                            .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener() {
                                                @Override
                                                public void onResult(ArrayList<Integer> selected_pos) {
                                                    if(selected_pos!=null && selected_pos.size()!=0) {
                                                        int pos = selected_pos.get(0);
                                                        if(pos<menu_items.length){
                                                            String sel = menu_items[pos];
                                                            if(sel.equals(getString(R.string.delete))){
                                                                // Deletes each selected path without checking
                                                                // individual results, then closes the batch screen
                                                                // if it is still on top.
                                                                for(FSInterface.FSIDirectoryItem fsi : sel_items){
                                                                    com.mivania.smedia.Common.FileUtil.remove(fsi.path());
                                                                }

                                                                if(activity.isTopFragment(batchFrag)){
                                                                    activity.removeFragment();
                                                                }
                                                            }else if(sel.equals(getString(R.string.move))) {
                                                                final ArrayList<String> picker_data = new ArrayList<>();
                                                                if(!m_isBaseDirectory) {
                                                                    picker_data.add("..");
                                                                }

                                                                // Unlike the single-item move, targets here come
                                                                // from all_items and exclude every selected item, so
                                                                // a selected folder is never offered as a target.
                                                                for(FSInterface.FSIDirectoryItem dir_item : all_items){
                                                                    boolean contained = false;
                                                                    for(FSInterface.FSIDirectoryItem sel_itm : sel_items){
                                                                        if(sel_itm.path().equals(dir_item.path())){
                                                                            contained = true;
                                                                            break;
                                                                        }
                                                                    }

                                                                    if(!contained && dir_item.isDirectory()){
                                                                        picker_data.add(dir_item.itemName());
                                                                    }
                                                                }

                                                                if(picker_data.size()>0){
                                                                    OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener() {
                                                                        @Override
                                                                        public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                                                            String s = picker_data.get(options1);
                                                                            String dest = "";
                                                                            if(s.equals("..")){
                                                                                // The destination is computed from fsi, the
                                                                                // long-pressed item captured by the outer listener,
                                                                                // so '..' and folder names resolve against that
                                                                                // item's folder.
                                                                                dest = new FSInterface.FSIDirectoryItem(fsi.parentPath()).parentPath();
                                                                            }else{
                                                                                dest = fsi.parentPath()+"/"+s;
                                                                            }

                                                                            // Each selected item is moved separately, and
                                                                            // individual results are not reported.
                                                                            for(FSInterface.FSIDirectoryItem sel_itm : sel_items){
                                                                                com.mivania.smedia.Common.FileUtil.moveToDirectory(sel_itm.path(), dest);
                                                                            }

                                                                            if(activity.isTopFragment(batchFrag)){
                                                                                activity.removeFragment();
                                                                            }
                                                                        }
                                                                    }).build();

                                                                    picker.setPicker(picker_data);
                                                                    picker.show();
                                                                }
                                                            }else if(sel.equals(getString(R.string.favorite))) {
                                                                // Only folders in the selection are added to
                                                                // favorites; selected files are skipped.
                                                                for(FSInterface.FSIDirectoryItem sel_itm : sel_items){
                                                                    if(sel_itm.isDirectory()){
                                                                        FavoriteManager.getInstance().addFavoriteURL(sel_itm.title(), sel_itm.path());
                                                                    }
                                                                }

                                                                activity.removeFragment();
                                                            }else if(sel.equals(getString(R.string.cut))){
                                                                for(FSInterface.FSIDirectoryItem fsi : sel_items){
                                                                    if(fsi.isExisted()){
                                                                        // Only items still on disk go to the clipboard,
                                                                        // where the paste entry of the directory menu picks
                                                                        // them up.
                                                                        ClipBoardManager.getInstance().addCutPath(fsi.path());
                                                                    }
                                                                }

                                                                activity.removeFragment();
                                                            }else if(sel.equals(getString(R.string.copy))){
                                                                for(FSInterface.FSIDirectoryItem fsi : sel_items){
                                                                    if(fsi.isExisted()){
                                                                        ClipBoardManager.getInstance().addCopyPath(fsi.path());
                                                                    }
                                                                }

                                                                activity.removeFragment();
                                                            }else if(sel.equals(getString(R.string.sel_all))) {
                                                                // Both selection entries call
                                                                // BatchFragment.selectItems and differ only in the
                                                                // flag they pass.
                                                                batchFrag.selectItems(false);
                                                            }else if(sel.equals(getString(R.string.sel_unsel))) {
                                                                batchFrag.selectItems(true);
                                                            }
                                                        }
                                                    }
                                                }
                                            }).show(activity, "createLocalBatchMenuTag");
                                }
                            });
                            // Pushed after its listener is set, so the handler is in place before
                            // the batch screen shows.
                            activity.addFragment(frag);
                        }else if(title.equals(getString(R.string.favorite))){
                            // Adds the item under its title and confirms with a toast.
                            FavoriteManager.getInstance().addFavoriteURL(fsi.title(), fsi.path());
                            Toast.makeText(activity, String.format(activity.getString(R.string.prompt_favorite), fsi.title()), Toast.LENGTH_SHORT).show();
                        }else if(title.equals(getString(R.string.cut))){
                            // Cut and copy only record the path, and only while the item still
                            // exists; nothing on disk changes until a paste.
                            if(fsi.isExisted()){
                                ClipBoardManager.getInstance().addCutPath(fsi.path());
                            }
                        }else if(title.equals(getString(R.string.copy))){
                            if(fsi.isExisted()){
                                ClipBoardManager.getInstance().addCopyPath(fsi.path());
                            }
                        }

                        // Returns false for every entry, reporting the click as not consumed.
                        return false;
                    }
                });
                popup.show();
            }
        }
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All wiring waits for onViewCreated, when getView() returns
        // this layout.
        return inflater.inflate(R.layout.local_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads m_dir, so setPath must already have been called.
        this.setTitle(m_dir.title());

        // Order matters here. setupUIItems finds the prompt and refresh layout that refreashData
        // uses, setupDataItems sets the adapter that the receiver reads, and the load itself is
        // deferred until after these calls.
        setupUIItems();
        setupDataItems();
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
        // Unregisters before the view is torn down, matching the registration in onViewCreated, so
        // broadcasts no longer reach this view's grid.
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
     * Opens the player for a video, audio or picture file, passing the other playable files of dir
     * as the current directory. The values go through the TransferStation singleton under fixed
     * keys, and PlayerActivity.showActivity is called only after they are stored.
     */
    public static void playMedia(FSInterface.FSIDirectoryItem fsi, FSInterface.FSIDirectory dir, final Activity activity){
        ContainerDirectory curr_dir = null;
        if(dir!=null){
            // The sibling list keeps only video, audio and subtitle items and uses the same sort
            // settings as the grid, so it matches the on-screen order; pictures are left out.
            ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<FSInterface.FSIDirectoryItem>();
            for(FSInterface.FSIDirectoryItem item : dir.items()){
                if(item.isVideo() || item.isAudio() || item.isSubtitle()){
                    result.add(item);
                }
            }
            if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME) {
                result = sortByName(result);
            } else if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME) {
                result = sortByTime(result);
            } else {
                result = sortByType(result);
            }
            if (Settings.getInstance().mediaItemSortOrder != Settings.SORT_ORDER_POSITIVE) {
                Collections.reverse(result);
            }

            curr_dir = new ContainerDirectory(dir.directoryUrl());
            for(FSInterface.FSIDirectoryItem item : result){
                curr_dir.addItem(item);
            }
        }

        if(fsi.isVideo() || fsi.isAudio() || fsi.isPicture()){
            final TransferStation ts = TransferStation.getInstance();
            if(fsi.isPicture()){
                // Pictures are decoded here and passed as a bitmap. If decoding fails, the method
                // returns before anything else is stored or the player opens.
                Bitmap img = com.mivania.smedia.Common.Image.getBitmapFromLocalPath(fsi.path());
                if(img==null){
                    return;
                }

                ts.put("showedImage", img);
            }else{
                ts.put("playItem", fsi);
            }
            // currentDirectory is stored only when a dir was given.
            if(curr_dir!=null){
                ts.put("currentDirectory", curr_dir);
            }

            // playFact is the fraction of the file to resume from. No history, a zero last
            // position, or fewer than 60 left before the end all start at 0. Otherwise, for
            // example, position 300 of duration 1200 gives 0.25.
            float fact = 0.0f;
            HistoryManager.Record rec = HistoryManager.getInstance().queryHistory(fsi.path());
            if(rec!=null){
                if(rec.m_lastPlayPosition==0){
                    fact = 0;
                }else if(rec.m_duration-rec.m_lastPlayPosition<60){
                    fact = 0;
                }else {
                    fact = (float)rec.m_lastPlayPosition/(float)rec.m_duration;
                }
            }
            // The remaining keys copy player preferences from Settings, read at the moment of
            // launch.
            ts.put("playFact", fact);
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

            // The player activity is always started from the main thread; calls from other threads
            // are posted there.
            if(Looper.myLooper()!=Looper.getMainLooper()){
                Common.ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayerActivity.showActivity(activity);
                    }
                });
            }else{
                PlayerActivity.showActivity(activity);
            }
        }else if(fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")){

        }else if(fsi.isType("iso")){

        }
    }

    /**
     * Returns a new list sorted by title with natural comparison and leaves the input list in its
     * order. Collections.sort is stable, so equal titles keep their input order.
     */
    public static ArrayList<FSInterface.FSIDirectoryItem> sortByName(ArrayList<FSInterface.FSIDirectoryItem> items){
        ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<>();
        for(FSInterface.FSIDirectoryItem fsi : items){
            result.add(fsi);
        }

        Collections.sort(result, new Comparator<FSInterface.FSIDirectoryItem>() {
            @Override
            public int compare(FSInterface.FSIDirectoryItem l, FSInterface.FSIDirectoryItem r) {
                String ls = l.title();
                String rs = r.title();
                return com.mivania.smedia.Common.Str.compareNatural(ls, rs, false, null);
            }
        });

        return result;
    }

    /**
     * Sorts oldest first by last-modified date. The comparison is written out instead of
     * subtracting, because the difference of two longs does not fit the int a comparator returns.
     */
    public static ArrayList<FSInterface.FSIDirectoryItem> sortByTime(ArrayList<FSInterface.FSIDirectoryItem> items){
        ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<>();
        for(FSInterface.FSIDirectoryItem fsi : items){
            result.add(fsi);
        }

        Collections.sort(result, new Comparator<FSInterface.FSIDirectoryItem>() {
            @Override
            public int compare(FSInterface.FSIDirectoryItem l, FSInterface.FSIDirectoryItem r) {
                long ld = l.lastModifiedDate();
                long rd = r.lastModifiedDate();
                return ld < rd ? -1 : (ld == rd ? 0 : 1);
            }
        });

        return result;
    }


    /**
     * Groups items into folders, video, audio, pictures, playlists, subtitles and iso images, in
     * that order, and sorts each group by name. The type checks run in that order, so a file
     * matching several types lands in the first group it matches. Files of none of these types,
     * and items that are neither file nor directory, are left out of the result.
     */
    public static ArrayList<FSInterface.FSIDirectoryItem> sortByType(ArrayList<FSInterface.FSIDirectoryItem> items){
        ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<>();
        ArrayList<FSInterface.FSIDirectoryItem> dirSet = new ArrayList<>();
        ArrayList<FSInterface.FSIDirectoryItem> videoSet = new ArrayList<>();
        ArrayList<FSInterface.FSIDirectoryItem> audioSet = new ArrayList<>();
        ArrayList<FSInterface.FSIDirectoryItem> pictureSet = new ArrayList<>();
        ArrayList<FSInterface.FSIDirectoryItem> playlistSet = new ArrayList<>();
        ArrayList<FSInterface.FSIDirectoryItem> subtitlesSet = new ArrayList<>();
        ArrayList<FSInterface.FSIDirectoryItem> isoSet = new ArrayList<>();
        for(FSInterface.FSIDirectoryItem fsi : items){
            if(fsi.isFile()) {
                if (fsi.isVideo()) {
                    videoSet.add(fsi);
                }else if(fsi.isAudio()){
                    audioSet.add(fsi);
                }else if(fsi.isPicture()){
                    pictureSet.add(fsi);
                }
                else if(fsi.isSubtitle()){
                    subtitlesSet.add(fsi);
                }
                else if(fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")){
                    playlistSet.add(fsi);
                }else if(fsi.isType("iso")){
                    isoSet.add(fsi);
                }
            }else if(fsi.isDirectory()){
                dirSet.add(fsi);
            }
        }

        dirSet = sortByName(dirSet);
        videoSet = sortByName(videoSet);
        audioSet = sortByName(audioSet);
        pictureSet = sortByName(pictureSet);
        playlistSet = sortByName(playlistSet);
        subtitlesSet = sortByName(subtitlesSet);
        isoSet = sortByName(isoSet);

        // The order of these calls sets the group order on screen, before any reversal by
        // refreashData.
        result.addAll(dirSet);
        result.addAll(videoSet);
        result.addAll(audioSet);
        result.addAll(pictureSet);
        result.addAll(playlistSet);
        result.addAll(subtitlesSet);
        result.addAll(isoSet);

        return result;
    }
}
