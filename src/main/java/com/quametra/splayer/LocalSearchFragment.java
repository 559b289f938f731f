/*
 * Shows the entries of one directory as a list that a search field filters by title. setPath must
 * run before the view is built, because onViewCreated reads m_dir for the title and refreashData
 * loads nothing while it is null. refreashData fetches, filters and sorts the entries on a
 * background thread, then publishes them on the main thread into m_items and m_filteredItems, the
 * list the adapter draws. A local broadcast receiver redraws the list when media info or a preview
 * for a visible row is ready. Tapping a row plays a file or opens a folder; long-pressing a folder
 * offers a new search rooted there.
 */
package com.quametra.splayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PreviewsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;

public class LocalSearchFragment extends ItemBaseFragment
{
    /**
     * Directory whose entries are listed; also passed to playMedia as the context of a tapped
     * file.
     */
    private FSInterface.FSIDirectory m_dir = null;
    private SearchListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    private BroadcastReceiver m_receiver = null;
    private SearchView m_searchView = null;
    /**
     * m_items keeps every loaded entry in sorted order. m_filteredItems is the list object the
     * adapter was built on, so filling it and calling notifyDataSetChanged changes what is shown.
     */
    private ArrayList<SearchItem>   m_items = new ArrayList<SearchItem>();
    private ArrayList<SearchItem>   m_filteredItems = new ArrayList<SearchItem>();

    public void setPath(String path)
    {
        assert path != null;
        m_dir = FSInterface.FSIDirectory.directoryWithUrl(path);
    }

    /**
     * extraInfo is not read, so this acts exactly like setPath(String).
     */
    public void setPath(String path, Dictionary extraInfo) {
        assert path != null;
        m_dir = FSInterface.FSIDirectory.directoryWithUrl(path);
    }

    protected void registerNotifications()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter filter = new IntentFilter();
        // Two notify tags from two different Common classes share one receiver, which tells them
        // apart by action.
        filter.addAction(Common.getInstance().getNotifyTag());
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());

        m_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    String action = intent.getAction();
                    Common.Debug.d("SearchLocalFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());

                    // The adapter is read from the list view each time, so a notification before
                    // the adapter is set only skips the row update.
                    SearchListViewAdapter adapter = (SearchListViewAdapter)m_listView.getAdapter();

                    if (action.equals(Common.getInstance().getNotifyTag())) {
                        String name = intent.getStringExtra("name");
                        String url = intent.getStringExtra("url");

                        // For a finished media info query the url extra holds the file path that
                        // the rows compare against.
                        if (name.equals(MediaInfoManager.NOTI_MEDIAINFO_QUERY_DONE)) {
                            if (adapter != null)
                                adapter.updateItemStatus(url);
                        }
                    }
                    if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
                        String name = intent.getStringExtra("name");
                        String path = intent.getStringExtra("path");
                        // For a finished local preview the file path arrives in the path extra
                        // rather than url.
                        if (name.equals(PreviewsManager.LocalManager.NOTI_LOCAL_PREVIEW_IMAGE_FINISHED)) {
                        if (adapter != null)
                            adapter.updateItemStatus(path);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        // Registration happens at the end of onViewCreated, after m_listView exists, because the
        // receiver reads it.
        lbm.registerReceiver(m_receiver, filter);
    }

    protected void unregisterNotifications()
    {
        if (m_receiver != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            // Clearing the field makes a second call a no-op.
            m_receiver = null;
        }
    }

    /**
     * Reloads m_dir. Both lists are cleared and the list view disabled first, so rows cannot be
     * tapped while the background fetch runs.
     */
    private void refreashData()
    {
        if (m_dir != null)
        {
            m_items.clear();
            m_filteredItems.clear();
            m_listView.setEnabled(false);
            Common.ThreadUtil.runOnBackgroundThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // fetch is a blocking call, which is why it runs off the main thread.
                    m_dir.fetch();

                    ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<FSInterface.FSIDirectoryItem>();
                    for (FSInterface.FSIDirectoryItem item : m_dir.items())
                    {
                        // Names starting with a dot are skipped; of the rest only folders, video,
                        // audio, picture and subtitle entries are kept.
                        if (!item.itemName().startsWith(".")) {
                            if (item.isDirectory() || item.isVideo() || item.isAudio() || item.isPicture() || item.isSubtitle())
                                result.add(item);
                        }
                    }

                    // SORT_BY_NAME and SORT_BY_TIME pick their sorts; any other sort type falls
                    // through to sorting by type.
                    if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME) {
                        result = LocalFragment.sortByName(result);
                    }
                    else if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME) {
                        result = LocalFragment.sortByTime(result);
                    }
                    else {
                        result = LocalFragment.sortByType(result);
                    }

                    // Any order other than SORT_ORDER_POSITIVE reverses the sorted list, e.g.
                    // names a, b, c become c, b, a.
                    if (Settings.getInstance().mediaItemSortOrder != Settings.SORT_ORDER_POSITIVE){
                        Collections.reverse(result);
                    }

                    // Each kept entry is wrapped in a SearchItem, the element type of the adapter.
                    final ArrayList<SearchItem> items = new ArrayList<>();

                    for (FSInterface.FSIDirectoryItem item : result) {
                        SearchItem si = new SearchItem();
                        si.m_fsi = item;
                        items.add(si);
                    }

                    // m_items and m_filteredItems are filled on the main thread, where the query
                    // filter reads the one and the adapter the other. The list starts unfiltered,
                    // whatever query is typed.
                    Common.ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            m_listView.setEnabled(true);
                            m_items.clear();
                            m_items.addAll(items);
                            m_filteredItems.addAll(m_items);
                            m_adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        m_searchView = (SearchView)getView().findViewById(R.id.searchView);

        // Not iconified and expanded, so the text field is visible at once instead of a search
        // icon.
        m_searchView.setIconified(false);
        m_searchView.onActionViewExpanded();


        try {
            // The text field and close button are internal views of the platform SearchView, found
            // by resource name. If a lookup fails and a cast or call throws, the catch below
            // leaves the default look and close behavior.
            int id = m_searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView textView = (TextView) m_searchView.findViewById(id);
            textView.setTextColor(getResources().getColor(R.color.dimgray));

            int searchCloseButtonId = m_searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = (ImageView)m_searchView.findViewById(searchCloseButtonId);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting an empty query changes the text, which runs onQueryTextChange and
                    // restores the full list; the view itself stays expanded.
                    m_searchView.setQuery("", false);
                    m_searchView.clearFocus();
                }
            });
        } catch (Exception e) {
        }

        // Dropping focus means the field does not start out focused.
        m_searchView.clearFocus();
        m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private String TAG = getClass().getSimpleName();

            @Override
            public boolean onQueryTextChange(String query) {
                Common.Debug.d(TAG, "onQueryTextChange = " + query);
                // An empty query shows every loaded item. Otherwise a title matches when it
                // contains the query ignoring case, e.g. query "ab" matches title "Cabin". Before
                // the background load finishes m_items is empty, so nothing matches.
                if (query.length() == 0) {
                    m_filteredItems.clear();
                    m_filteredItems.addAll(m_items);
                } else {
                    m_filteredItems.clear();
                    for (SearchItem item : m_items) {
                        String s = item.m_fsi.title();
                        if (s.toLowerCase().contains(query.toLowerCase())) {
                            m_filteredItems.add(item);
                        }
                    }
                }

                m_adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                Common.Debug.d(TAG, "onQueryTextSubmit = " + s);
                // Submitting only logs; returning true tells SearchView the event was handled.
                return true;
            }
        });



        // As a top fragment the title is the search label; otherwise it is the directory title,
        // which needs m_dir set.
        if (isTopFragment())
            setTitle(getString(R.string.search));
        else
            setTitle(m_dir.title());

        m_listView = (ListView) getView().findViewById(R.id.searchListView);
        // The adapter wraps m_filteredItems itself, so the query filter and refreashData update
        // the list in place.
        m_adapter = new SearchListViewAdapter(getActivity(), m_filteredItems,  m_listView);
        m_listView.setAdapter(m_adapter);

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                m_adapter.positionOnClick(position);
            }
        });

        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean	onItemLongClick(AdapterView<?> parent, View view, int position,long id){

                m_adapter.positionOnLongPressed(position, view);
                return true;
            }
        });

        // The load starts after m_listView and m_adapter are assigned, since refreashData and its
        // main-thread step use both.
        refreashData();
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

    @Override
    public void onDestroyView()
    {
        // The receiver is removed before the view goes away, as its handler reaches into
        // m_listView.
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
     * Row element; a row view also carries it as its tag so visible rows can be matched back to
     * file paths.
     */
    private static class SearchItem
    {
        public FSInterface.FSIDirectoryItem m_fsi;
    }

    public class SearchListViewAdapter extends ArrayAdapter<SearchItem>
    {
        ListView m_listView = null;
        /**
         * Set around the playMedia call so that a tap arriving while it runs opens nothing.
         */
        private boolean isOpening = false;
        public SearchListViewAdapter(Context context, ArrayList<SearchItem> items, ListView listview)
        {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * Only acts while this fragment is on top. It walks the visible rows; if any row's path
         * equals url, the whole list is redrawn once and the scan stops. Example: with positions
         * 10 to 14 visible, child indexes 0 to 4 are checked.
         */
        public void updateItemStatus(String url){
            MainActivity activity = (MainActivity)getActivity();
            if(activity.isTopFragment(LocalSearchFragment.this)){
                for(int i = m_listView.getFirstVisiblePosition(); i <= m_listView.getLastVisiblePosition(); i++){
                    // Child views are indexed relative to the first visible position.
                    View v = m_listView.getChildAt(i - m_listView.getFirstVisiblePosition());
                    Object tag = v.getTag();
                    if(tag != null){
                        SearchItem si = (SearchItem)tag;
                        String path = si.m_fsi.path();
                        if(path.equals(url)){
                            notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each redraw
            // rebuilds every visible row, including the folder fetch below.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.media_listview_item, parent, false);
            ImageView coverImageView = (ImageView)view.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView)view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView)view.findViewById(R.id.itemDetailTextView);
            ImageView statusImageView = (ImageView)view.findViewById(R.id.statusImageView);

            SearchItem item = getItem(position);
            // The tag is what updateItemStatus reads to find the row's path.
            view.setTag(item);

            itemNameTextView.setText(item.m_fsi.title());

            // The image is cleared and the status icon hidden before the branches below choose
            // what to show.
            coverImageView.setImageResource(0);
            statusImageView.setVisibility(View.GONE);

            String detail = "";
            Bitmap coverImage = null;

            PreviewsManager.LocalManager lpm  = MainApplication.getInstance().getLocalPreviewManager();
            boolean use_icon = true;

            // Video and picture files use a cached preview when the preview manager has one, else
            // a stock image. Audio, subtitle, pls, txt, m3u8 and iso files get fixed images; any
            // other file type leaves coverImage null.
            if(item.m_fsi.isFile()) {

                if(item.m_fsi.isVideo()){
                    coverImage = lpm.queryPreview(item.m_fsi.path());
                    if(coverImage != null){
                        use_icon = false;
                    }else coverImage = ResourceSet.videoImage;
                } else if(item.m_fsi.isAudio()) {
                    coverImage = ResourceSet.audioImage;
                } else if(item.m_fsi.isPicture()){
                    coverImage = lpm.queryPreview(item.m_fsi.path());
                    if(coverImage != null){
                        use_icon = false;
                    }else coverImage = ResourceSet.picturesImage;
                } else if(item.m_fsi.isSubtitle()) {
                    coverImage = ResourceSet.documentImage;
                }
                else if(item.m_fsi.isType("pls")||item.m_fsi.isType("txt") || item.m_fsi.isType("m3u8")) {
                    coverImage = ResourceSet.playlistImage;
                }
                else if(item.m_fsi.isType("iso")){
                    coverImage = ResourceSet.isodiskImage;
                }

                MediaInfoManager mie = MediaInfoManager.getInstance();
                MediaInfoManager.MediaInfo mi = mie.getMediaInfo(item.m_fsi.path());
                // With cached media info the detail is duration, size and extension joined by " |
                // ". Without it, file size and extension are shown and an async query starts; its
                // completion notification reaches updateItemStatus, and the redraw then finds the
                // info.
                if(mi != null) {
                    detail = com.mivania.smedia.Common.Str.secondsToString(mi.duration) + " | " + com.mivania.smedia.Common.Str.filesizeToString(mi.fileSize) + " | " + item.m_fsi.extension();
                }else {
                    detail = com.mivania.smedia.Common.Str.filesizeToString(item.m_fsi.fileSize()) + " | " + item.m_fsi.extension();
                    mie.queryMediaInfoAsync(item.m_fsi.path());
                }

                if(use_icon){
                    coverImageView.setImageBitmap(coverImage);
                }
                else coverImageView.setImageBitmap(coverImage);
            }else if(item.m_fsi.isDirectory()) {

                // Folder icons are chosen by content checked in the order video, audio, picture;
                // subtitle-only and all other folders get the blank folder image.
                if(item.m_fsi.isContainedVideo()){
                    coverImage = ResourceSet.folderVideoImage;
                } else if(item.m_fsi.isContainedAudio()) {
                    coverImage = ResourceSet.folderAudioImage;
                } else if(item.m_fsi.isContainedPicture()){
                    coverImage = ResourceSet.folderPictureImage;
                } else if(item.m_fsi.isContainedSubtitle()){
                    coverImage = ResourceSet.folderBlankImage;
                } else {
                    coverImage = ResourceSet.folderBlankImage;
                }

                // Count the non-hidden sub items.
                FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(item.m_fsi.path());
                // The fetch runs on the thread drawing the row, once per folder row per redraw.
                dir.fetch();

                int n  = 0;
                if(dir.items() != null) {
                    for (FSInterface.FSIDirectoryItem dir_item : dir.items()) {
                        if (!dir_item.itemName().startsWith("."))
                            n++;
                    }
                }

                // Shows the sub items label and the count, e.g. five visible entries gives the
                // label followed by " : 5".
                detail = String.format("%s : %d", getString(R.string.sub_items), n);
                coverImageView.setImageResource(0);
                coverImageView.setImageBitmap(coverImage);
            }

            itemNameTextView.setText(item.m_fsi.title());
            itemDetailTextView.setText(detail);
            return view;
        }

        public void positionOnClick(int pos)
        {
            // The position is bounded by the size of m_items, the unfiltered list, while the item
            // is read from the filtered adapter list.
            if (pos < m_items.size() && !isOpening) {
                SearchItem item = getItem(pos);
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    m_searchView.clearFocus();
                    if (item.m_fsi.isFile()) {
                        isOpening = true;
                        m_listView.setEnabled(false);
                        // playMedia gets the file and its directory; the list stays disabled for
                        // the duration of the call.
                        LocalFragment.playMedia(item.m_fsi, m_dir, activity);
                        m_listView.setEnabled(true);
                        isOpening = false;
                    } else if (item.m_fsi.isDirectory()) {
                        // A folder opens as a non-top LocalFragment pushed onto the activity.
                        LocalFragment frag = new LocalFragment();
                        frag.setTopFragment(false);
                        frag.setPath(item.m_fsi.path());
                        activity.addFragment(frag);
                    }
                }
            }

        }

        public void positionOnLongPressed(int pos, View view){
            if(pos < m_items.size()){

                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                Menu ctx_menu = popup.getMenu();
                // The inflated menu items are removed, so only items added below appear.
                ctx_menu.clear();

                SearchItem item = getItem(pos);
                final FSInterface.FSIDirectoryItem fsi = item.m_fsi;
                // The condition holds only when fsi is a folder, so only folders get the search
                // entry.
                if((item.m_fsi.isFile() || item.m_fsi.isDirectory()) && fsi.isDirectory()){
                    ctx_menu.add(getString(R.string.search));
                }


                // Files end with an empty menu, so no popup is shown for them.
                if(ctx_menu.size() != 0 ) {

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            MainActivity activity = (MainActivity)getActivity();

                            String title = item.getTitle().toString();
                            // The clicked entry is recognised by its title, which must equal the
                            // search label added above.
                            if(title.equals(getString(R.string.search))){
                                if(activity == null){
                                    return true;
                                }

                                // The new search fragment is rooted at the long-pressed folder and
                                // pushed as a non-top fragment, so its title comes from that
                                // folder.
                                LocalSearchFragment frag = new LocalSearchFragment();
                                frag.setTopFragment(false);
                                frag.setPath(fsi.path());
                                activity.addFragment(frag);
                            }

                            return false;
                        }
                    });

                    popup.show();
                }
            }
        }
    }
}
