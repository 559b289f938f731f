/*
 * Shows a searchable list of the items in one network directory (UPnP or SMB) and opens them when
 * tapped. setPath must be called first. onViewCreated then builds the search box and the list,
 * starts refreashData, and registers a local broadcast receiver that onDestroyView removes again.
 * refreashData fetches and filters the items on a background thread and hands them to the main
 * thread. m_items holds the full fetched list and m_filteredItems the subset that matches the
 * query text. Taps and long presses go to DLNAFragment or SMBDirectoryFragment, chosen by the
 * item's protocol.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PreviewsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

public class NetSearchFragment extends ItemBaseFragment {
    /**
     * Directory being searched; it stays null until setPath runs, and refreashData then does
     * nothing.
     */
    private FSInterface.FSIDirectory m_dir = null;
    private SearchListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    private BroadcastReceiver m_receiver = null;

    private SearchView m_searchView = null;
    /**
     * Full sorted result of the last fetch, replaced only on the main thread.
     */
    private ArrayList<SearchItem> m_items = new ArrayList<>();
    /**
     * The adapter holds this same list instance, so it is always cleared and refilled in place,
     * never reassigned.
     */
    private ArrayList<SearchItem> m_filteredItems = new ArrayList<>();

    /**
     * Wraps one directory item so the adapter can hold it.
     */
    private static class SearchItem {
        public FSInterface.FSIDirectoryItem m_fsi;
    }

    /**
     * Must run before the view is created, because onViewCreated reads m_dir for the title and
     * refreashData fetches it.
     */
    public void setPath(String path) {
        assert path != null;
        m_dir = FSInterface.FSIDirectory.directoryWithUrl(path);
    }

    /**
     * Credentials are copied only when both "user" and "pwd" are present; a map with only "user"
     * leaves the directory with no extra info set.
     */
    public void setPath(String path, Dictionary extraInfo) {
        assert path != null;
        m_dir = FSInterface.FSIDirectory.directoryWithUrl(path);
        if (extraInfo != null) {
            Hashtable<String, String> ei = new Hashtable<>();
            String u = (String)extraInfo.get("user");
            String p = (String)extraInfo.get("pwd");
            if (u != null && p != null) {
                ei.put("user", u);
                ei.put("pwd", p);
                m_dir.setExtraInfo(ei);
            }
        }
    }

    /**
     * Listens for both this app's and the media library's notify tags. Only the library's
     * preview-image-changed notice with status true causes a redraw.
     */
    protected void registerNotifications() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception here, such as a notice without a "name" extra, is printed and
                // ignored.
                try {
                    String action = intent.getAction();
                    String url, name;
                    boolean status;

                    Common.Debug.d("NetSearchFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
                    SearchListViewAdapter adapter = (SearchListViewAdapter) m_listView.getAdapter();
                    if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
                        name = intent.getStringExtra("name");
                        url = intent.getStringExtra("url");
                        status = intent.getBooleanExtra("status", false);
                        if (name.equals(PreviewsManager.NetManager.NOTI_NET_PREVIEW_IMAGE_CHANGED) && adapter != null) {
                            if (status)
                                adapter.updateItemStatus(url);
                        }
                    }
                }catch (Exception e) {e.printStackTrace();}
            }
        };
        lbm.registerReceiver(m_receiver, filter);
    }

    protected void unregisterNotifications() {
        // m_receiver is cleared after unregistering, so a repeated call does nothing.
        if (m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * Fetches the directory off the main thread, keeps the visible directories and media or
     * subtitle files, sorts them as Settings says, then swaps them into both lists on the main
     * thread. The list view stays disabled from the start of the fetch until the new items are
     * shown.
     */
    private void refreashData()
    {
        if (m_dir != null) {
            m_listView.setEnabled(false);
            Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    // The fetch and the filtering run here on the background thread; only the
                    // finished list is passed back.
                    m_dir.fetch();

                    ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<>();
                    for (FSInterface.FSIDirectoryItem item : m_dir.items()) {
                        // Names that start with a dot, e.g. ".thumbs", are skipped.
                        if (item.itemName().startsWith("."))
                            continue; // hidden file or directory
                        // Any item that is neither a directory nor one of these four media kinds
                        // is left out.
                        if (item.isDirectory() || item.isVideo() || item.isAudio() || item.isPicture() || item.isSubtitle())
                            result.add(item);
                    }

                    // Name and time sorting are picked by exact match; any other sort type value
                    // falls back to sorting by type.
                    if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME)
                        result = LocalFragment.sortByName(result);
                    else if (Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME)
                        result = LocalFragment.sortByTime(result);
                    else
                        result = LocalFragment.sortByType(result);
                    // Any order other than SORT_ORDER_POSITIVE reverses the sorted list, e.g. A,
                    // B, C becomes C, B, A.
                    if (Settings.getInstance().mediaItemSortOrder != Settings.SORT_ORDER_POSITIVE)
                        Collections.reverse(result);

                    // items is final so the main-thread runnable can capture it.
                    final ArrayList<SearchItem> items = new ArrayList<>();
                    for (FSInterface.FSIDirectoryItem item: result) {
                        SearchItem si = new SearchItem();
                        si.m_fsi = item;
                        items.add(si);
                    }

                    // Both lists are only touched on the main thread, where the query filter, the
                    // taps and the adapter read them.
                    Common.ThreadUtil.runOnMainThread(new Runnable(){
                        public void run() {
                            m_listView.setEnabled(true);
                            m_items.clear();
                            m_items.addAll(items);

                            m_filteredItems.clear();
                            // The filter restarts from the full list; query text still in the
                            // search box is not applied again until the text next changes.
                            m_filteredItems.addAll(m_items);
                            m_adapter.notifyDataSetChanged();

                        }
                    });
                }
            });
        }
    }

    public NetSearchFragment() {
        // Required empty public constructor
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.net_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The search box opens expanded but without keyboard focus, because of the clearFocus call
        // below.
        m_searchView = (SearchView) getView().findViewById(R.id.searchView);
        m_searchView.setIconified(false);
        m_searchView.onActionViewExpanded();

        // set as dark color to avoid white color on white background.
        try {
            // The text field and close button are found by their platform ids. If either lookup
            // fails, the empty catch skips the colour and the close handler, and the SearchView
            // keeps its defaults.
            int id = m_searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView textView = (TextView) m_searchView.findViewById(id);
            textView.setTextColor(getResources().getColor(R.color.dimgray));

            int searchCloseButtonId = m_searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = (ImageView) m_searchView.findViewById(searchCloseButtonId);
            // Setting the query to "" fires onQueryTextChange, which refills the list with every
            // item.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset SearchView
                    m_searchView.setQuery("", false);
                    m_searchView.clearFocus();

                }
            });
        }catch(Exception e){}

        m_searchView.clearFocus();
        m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private String TAG = getClass().getSimpleName();
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                Common.Debug.d(TAG, "onQueryTextSubmit = " + queryText);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String queryText) {
                Common.Debug.d(TAG, "onQueryTextChange = " + queryText);

                // Matching is a case-insensitive substring test on the title, e.g. query "Cat"
                // matches "Concatenate.mp4" and "cat video".
                if (queryText.length() == 0) {
                    m_filteredItems.clear();
                    m_filteredItems.addAll(m_items);
                } else {
                    m_filteredItems.clear();
                    for (SearchItem item : m_items) {
                        String title = item.m_fsi.title();
                        if (title.toLowerCase().contains(queryText.toLowerCase())) {
                            m_filteredItems.add(item);
                        }
                    }
                }
                m_adapter.notifyDataSetChanged();

                return true;
            }
        });

        // A top-level fragment is titled Search. A nested one takes the directory's title unless a
        // title was already set, which needs m_dir to be non-null here.
        if (isTopFragment())
            setTitle(getString(R.string.search));
        else if (m_title.length() == 0)
            setTitle(m_dir.title());

        m_listView = (ListView) getView().findViewById(R.id.searchListView);

        // The adapter is given m_filteredItems itself, so the query filter's in-place refills show
        // up after notifyDataSetChanged.
        m_adapter = new SearchListViewAdapter(getActivity(), m_filteredItems, m_listView);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_adapter.positionOnClick(position);
            }
        });
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                m_adapter.positionOnLongPressed(position, view);
                return true;
            }
        });

        // Fetching and registering happen only after the adapter exists, since the fetch callback
        // and the receiver both use it.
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
    public void onDestroyView() {
        // Pairs with registerNotifications in onViewCreated, so the receiver goes away together
        // with the view.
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
     * Builds rows from m_filteredItems and sends taps and long presses to the fragment for the
     * item's protocol.
     */
    public class SearchListViewAdapter extends ArrayAdapter<SearchItem> {
        ListView m_listView = null;

        public SearchListViewAdapter(Context context, ArrayList<SearchItem> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * The url is not used: every row is redrawn while this fragment is on top, and getView
         * then asks the preview manager again for each visible row.
         */
        public void updateItemStatus(String url) {
            MainActivity activity = (MainActivity) NetSearchFragment.this.getActivity();
            if (activity.isTopFragment(NetSearchFragment.this))
                notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.media_listview_item, parent, false);

            // Mapping
            ImageView coverImageView = (ImageView) view.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView) view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView) view.findViewById(R.id.itemDetailTextView);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.statusImageView);

            // Use position to get right item from list
            SearchItem item = getItem(position);

            // hold data
            view.setTag(item);

            itemNameTextView.setText(item.m_fsi.title());
            coverImageView.setImageResource(0);
            statusImageView.setVisibility(View.GONE);

            String detail = "";
            Bitmap coverImage = null;
            boolean use_icon = true;

            // Each file's cover is a captured preview for UPnP videos and pictures and for SMB
            // videos, or otherwise a generic image from ResourceSet.
            if (item.m_fsi.isFile()) {
                PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();

                if (item.m_fsi.isVideo()) {
                    // UPnP items are previewed from their "uri" property; a missing or empty uri
                    // leaves coverImage null, so the generic video image is used.
                    if (item.m_fsi.isProtocol("upnp")) {
                        String uri = (String) item.m_fsi.queryProperty("uri");
                        if (uri != null && uri.length() > 0)
                            coverImage = npm.captureUrlScreen(uri, null, null, 0.15, false);
                    }
                    else if (item.m_fsi.isProtocol("smb")) {
                        // Without extra info, the credentials passed are empty strings.
                        String u, p;
                        u = p = "";
                        Dictionary extraInfo = item.m_fsi.extraInfo();
                        if (extraInfo != null) {
                            u = (String)extraInfo.get("user");
                            p = (String)extraInfo.get("pwd");
                        }
                        coverImage = npm.captureUrlScreen(item.m_fsi.path(), u, p, 0.15, false);
                        if (coverImage != null)
                            use_icon = false;
                        else
                            coverImage = ResourceSet.videoImage;
                    }
                    if (coverImage != null)
                        use_icon = false;
                    else
                        coverImage = ResourceSet.videoImage;
                }
                else if (item.m_fsi.isAudio())
                    coverImage = ResourceSet.audioImage;
                else if (item.m_fsi.isPicture()) {
                    if (item.m_fsi.isProtocol("upnp")) {
                        String uri = (String) item.m_fsi.queryProperty("uri");
                        if (uri != null && uri.length() > 0)
                            coverImage = npm.captureUrlImage(uri, null, null);
                    }
                    else if (item.m_fsi.isProtocol("smb")) {
                    }
                    if (coverImage != null)
                        use_icon = false;
                    else
                        coverImage = ResourceSet.picturesImage;
                }
                else if (item.m_fsi.isSubtitle())
                    coverImage = ResourceSet.documentImage;
                else if (item.m_fsi.isType("pls") ||
                        item.m_fsi.isType("txt") ||
                        item.m_fsi.isType("m3u8")) {
                    coverImage = ResourceSet.playlistImage;
                }
                else if (item.m_fsi.isType("iso")) {
                    coverImage = ResourceSet.isodiskImage;
                }

                // Detail text is built only for UPnP files, from their duration, size and
                // extension.
                String duration = "00:00:00";
                long fileSize = 0;

                if (item.m_fsi.isProtocol("upnp")) {
                    try {
                        duration = (String) item.m_fsi.queryProperty("duration");
                        if (duration == null)
                            duration = "";
                        else {
                            // Anything after the last dot is cut off, e.g. "0:03:25.000" becomes
                            // "0:03:25"; a string that starts with its only dot is left unchanged,
                            // since idx must be above 0.
                            int idx = duration.lastIndexOf(".");
                            if (idx > 0)
                                duration = duration.substring(0, idx);
                        }
                        // A missing size leaves fileSize at 0. A non-numeric size throws, is
                        // caught below, and still keeps the duration already read.
                        String val = (String) item.m_fsi.queryProperty("size");
                        if (val != null)
                            fileSize = Long.parseLong(val.trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The extension is the text after the last dot of the item name; a name with
                    // no dot is used whole.
                    String ext = item.m_fsi.itemName();
                    int idx = ext.lastIndexOf(".");
                    if (idx >= 0)
                        ext = ext.substring(idx + 1);

                    // For duration "0:03:25" and extension mp4, detail becomes "0:03:25|", then
                    // the formatted size, then " | mp4".
                    if (duration != null && duration.length() > 0)
                        detail = duration;
                    if (detail.length() > 0)
                        detail += "|";
                    detail += com.mivania.smedia.Common.Str.filesizeToString(fileSize);
                    if (ext != null && ext.length() > 0)
                        detail += " | " + ext;
                }
                else if (item.m_fsi.isProtocol("smb")) {
                    assert false;
                }
                else {
                    assert false; // unknown protocol
                }

                if (use_icon) {
                    coverImageView.setImageBitmap(coverImage);
                }
                else {
                    coverImageView.setImageBitmap(coverImage);
                }

            }
            else if (item.m_fsi.isDirectory()) {
                // Folders get an icon from the first kind of media they contain, checked in the
                // order video, audio, picture; folders with subtitles or nothing known get the
                // blank folder image.
                if (item.m_fsi.isContainedVideo())
                    coverImage = ResourceSet.folderVideoImage;
                else if (item.m_fsi.isContainedAudio())
                    coverImage = ResourceSet.folderAudioImage;
                else if (item.m_fsi.isContainedPicture())
                    coverImage = ResourceSet.folderPictureImage;
                else if (item.m_fsi.isContainedSubtitle())
                    coverImage = ResourceSet.folderBlankImage;
                else
                    coverImage = ResourceSet.folderBlankImage;
                coverImageView.setImageResource(0);
                coverImageView.setImageBitmap(coverImage);
            }

            itemNameTextView.setText(item.m_fsi.title());
            itemDetailTextView.setText(detail);

            return view;
        }

        /**
         * Set while a file is being opened on a background thread; taps are ignored until the main
         * thread clears it.
         */
        private boolean isOpening = false;
        public void positionOnClick(int pos) {
            if (pos < m_items.size() && isOpening == false) {
                final SearchItem item = getItem(pos);
                final MainActivity activity = (MainActivity)NetSearchFragment.this.getActivity();

                if (activity != null) {
                    m_searchView.clearFocus();
                    if (item.m_fsi.isFile()) {
                        PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
                        // Pending preview captures are cancelled before playback starts.
                        npm.cancelAllTask();
                        if (item.m_fsi.isProtocol("upnp")) {
                            isOpening = true;
                            // The list stays disabled while playMedia runs and is enabled again on
                            // the main thread afterwards.
                            m_listView.setEnabled(false);
                            Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    DLNAFragment.playMedia(item.m_fsi, m_dir, activity);
                                    Common.ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            m_listView.setEnabled(true);
                                            isOpening = false;
                                        }
                                    });
                                }
                            });
                        }
                        else if (item.m_fsi.isProtocol("smb")) {
                            isOpening = true;
                            m_listView.setEnabled(false);
                            Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    SMBDirectoryFragment.playMedia(item.m_fsi, m_dir, activity);
                                    Common.ThreadUtil.runOnMainThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            m_listView.setEnabled(true);
                                            isOpening = false;
                                        }
                                    });
                                }
                            });
                        }
                    }
                    else if (item.m_fsi.isDirectory()) {
                        // A tapped directory opens in a new nested fragment for its protocol,
                        // added to the activity; SMB directories also pass along the item's
                        // credentials.
                        if (item.m_fsi.isProtocol("upnp")) {
                            DLNAFragment frag = new DLNAFragment();
                            frag.setTopFragment(false);
                            frag.setPath(item.m_fsi.path());
                            frag.setTitle(item.m_fsi.title());
                            activity.addFragment(frag);
                        }
                        else if (item.m_fsi.isProtocol("smb")) {
                            SMBDirectoryFragment frag = new SMBDirectoryFragment();
                            frag.setTopFragment(false);
                            frag.setPath(item.m_fsi.path(), item.m_fsi.extraInfo());
                            frag.setTitle(item.m_fsi.title());
                            activity.addFragment(frag);
                        }
                    }
                }
            }
        }

        public void positionOnLongPressed(int pos, View view) {
            if (pos < m_items.size()) {
                final SearchItem item = getItem(pos);
                final MainActivity activity = (MainActivity)NetSearchFragment.this.getActivity();
                if (activity != null) {
                    // The long-press handler gets every fetched item, not only the filtered ones,
                    // along with the pressed item.
                    final ArrayList<FSInterface.FSIDirectoryItem> all_items = new ArrayList<>();
                    for (SearchItem it : m_items)
                        all_items.add(it.m_fsi);

                    if (item.m_fsi.isProtocol("upnp"))
                        DLNAFragment.positionOnLongPressed(view, item.m_fsi, all_items, (MainActivity)NetSearchFragment.this.getActivity(), true);
                    else if (item.m_fsi.isProtocol("smb"))
                        SMBDirectoryFragment.positionOnLongPressed(view, item.m_fsi, all_items, (MainActivity)NetSearchFragment.this.getActivity(), true);
                }
            }
        }
    }
}
