/*
 * Shows a sorted list of directory items with a check mark on each row, so the user can pick
 * several items and pass them on together. setItems wraps each item in an unchecked BatchItem. Row
 * taps and selectItems flip those flags. The top-right button collects the checked items and all
 * items, both in list order, and gives them to the registered listener. While the view exists,
 * local broadcasts on two notification tags redraw the rows, which re-reads covers and check
 * states.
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
import android.widget.TextView;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PreviewsManager;

import java.util.ArrayList;
import java.util.Dictionary;

public class BatchFragment extends ItemBaseFragment {
    /**
     * Built in onViewCreated over m_items, so it stays null until the view exists.
     */
    private BatchListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    private BroadcastReceiver m_receiver = null;
    /**
     * The adapter wraps this same list, so changes made here appear after notifyDataSetChanged.
     */
    private ArrayList<BatchItem> m_items = new ArrayList<BatchItem>();

    /**
     * Subscribes to both the app's and the media library's notify tags. Any such broadcast only
     * redraws the list and changes no item state.
     */
    protected void registerNotifications()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag()); //状态
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Any exception during the refresh is printed and swallowed, so it never leaves
                // onReceive.
                try {
                    BatchListViewAdapter adapter = (BatchListViewAdapter)m_listView.getAdapter();
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        lbm.registerReceiver(m_receiver,  filter);
    }
    /**
     * Clearing m_receiver turns a repeat call into a no-op and lets registerNotifications install
     * a new receiver later.
     */
    protected void unregisterNotifications()
    {
        if(m_receiver!=null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * Picks the sort from Settings: SORT_BY_NAME sorts by name, SORT_BY_TIME sorts by time, and
     * any other value sorts by type.
     */
    void setItems(ArrayList<FSInterface.FSIDirectoryItem> items)
    {
        m_items.clear();
        ArrayList<FSInterface.FSIDirectoryItem> sortarray = Settings.getInstance().mediaItemSortType==Settings.SORT_BY_NAME?LocalFragment.sortByName(items):
                Settings.getInstance().mediaItemSortType==Settings.SORT_BY_TIME?LocalFragment.sortByTime(items):
                        LocalFragment.sortByType(items);
        // Every item starts unchecked, so any earlier selection is dropped when the list is
        // replaced.
        for(FSInterface.FSIDirectoryItem fsi:sortarray)
        {
            BatchItem item = new BatchItem();
            item.m_fsi = fsi;
            item.m_isChecked = false;
            m_items.add(item);
        }
        // Before onViewCreated there is no adapter yet; the list filled here is shown once the
        // adapter is built over it.
        if(m_adapter!=null)
        {
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * With false, every item becomes checked. With true, each flag flips, so checked, unchecked,
     * checked becomes unchecked, checked, unchecked.
     */
    public void selectItems(boolean is_reverse_selected)
    {
        if(!is_reverse_selected)
        {
            for (BatchFragment.BatchItem bi : m_items) {
                bi.m_isChecked = true;
            }
        }
        else {
            for (BatchFragment.BatchItem bi : m_items) {
                bi.m_isChecked = !bi.m_isChecked;
            }
        }
        // Requires onViewCreated to have run, since m_adapter is only assigned there.
        m_adapter.notifyDataSetChanged();
    }
    public BatchFragment() {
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
        return inflater.inflate(R.layout.batch_fragment, container, false);
    }

    /**
     * Receives the result of the top-right button. While it is null, the button does nothing.
     */
    private OnBatchHandleListener m_batchHandleListener = null;
    public void setOnBatchHandleListener(OnBatchHandleListener listener)
    {
        m_batchHandleListener = listener;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.batch));
        // Walks m_items once, filling both lists in display order, and adds only checked entries
        // to sel_items.
        setRightButton(R.drawable.icon_more_small, new Runnable() {
            @Override
            public void run() {
                ArrayList<FSInterface.FSIDirectoryItem> sel_items = new ArrayList<FSInterface.FSIDirectoryItem>();
                ArrayList<FSInterface.FSIDirectoryItem> all_items = new ArrayList<FSInterface.FSIDirectoryItem>();
                for (BatchFragment.BatchItem item : m_items) {
                    if (item.m_isChecked) {
                        sel_items.add(item.m_fsi);
                    }
                    all_items.add(item.m_fsi);
                }
                if(m_batchHandleListener!=null)
                m_batchHandleListener.handle(sel_items,all_items,BatchFragment.this);
            }
        });
        // Looks up the list inside the fragment's own inflated batch_fragment layout.
        m_listView = (ListView)getView().findViewById(R.id.batchListView);
        m_adapter = new BatchListViewAdapter(getActivity(),m_items,m_listView);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Toggling happens in the adapter, which also updates the row's check icon.
                m_adapter.positionOnClick(position);
            }
        });
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Returning true consumes the long press, so it does not also toggle the row as a
                // click.
                return true;
            }
        });
        // Paired with unregisterNotifications in onDestroyView, so the receiver lives exactly as
        // long as the view.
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
        // Stops broadcasts before the view is torn down, so none arrive for a list that is going
        // away.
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
     * Pairs a directory item with its selection flag. The same object is set as the row's tag, so
     * a row view leads back to its model entry.
     */
    private class BatchItem
    {
        public FSInterface.FSIDirectoryItem m_fsi = null;
        public boolean m_isChecked = false;
    }

    /**
     * Called with the checked items, every listed item, and the fragment itself.
     */
    public interface OnBatchHandleListener{
        void handle(ArrayList<FSInterface.FSIDirectoryItem> selectedItems, ArrayList<FSInterface.FSIDirectoryItem> allItems,BatchFragment bf);
    }

    public class BatchListViewAdapter extends ArrayAdapter<BatchItem> {
        ListView m_listView = null;
        public BatchListViewAdapter(Context context, ArrayList<BatchItem> items,ListView listview) {
            // Passes resource 0 because getView inflates media_listview_item itself. Keeps the
            // list view so getViewByPosition can find visible rows.
            super(context, 0, items);
            m_listView = listview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and tags it with its BatchItem, so positionOnClick
            // can reach the model from the view.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.media_listview_item, parent, false);
            ImageView coverImageView = (ImageView)view.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView)view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView)view.findViewById(R.id.itemDetailTextView);
            ImageView statusImageView = (ImageView)view.findViewById(R.id.statusImageView);
            BatchItem item = getItem(position);
            view.setTag(item);
            itemNameTextView.setText(item.m_fsi.title());
            // Clears any previous cover before a new one is chosen.
            coverImageView.setImageResource(0);
            statusImageView.setVisibility(View.VISIBLE);
            String detail = "";
            Bitmap coverImage = null;
            PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
            PreviewsManager.LocalManager lpm = MainApplication.getInstance().getLocalPreviewManager();
            // Chooses a cover by kind. Videos get a captured or cached frame, or a default icon.
            // Audio, subtitles, playlists (pls, txt, m3u8) and iso images get fixed icons.
            if (item.m_fsi.isFile()) {
                if (item.m_fsi.isVideo()) {
                    String protocol = item.m_fsi.protocol();
                    // An empty protocol means a local path, so the local preview manager's cached
                    // preview is used, with the video icon as fallback.
                    if (protocol.length() == 0) {
                        coverImage = lpm.queryPreview(item.m_fsi.path());
                        if (coverImage == null) {
                            coverImage = ResourceSet.videoImage;
                        }
                    } else if (item.m_fsi.isProtocol("smb")) {
                        // Credentials default to empty strings when the item has no extraInfo.
                        // Otherwise they are read from its "user" and "pwd" entries.
                        String user = "", pwd = "";
                        Dictionary extraInfo = item.m_fsi.extraInfo();
                        if (extraInfo != null) {
                            user = (String) extraInfo.get("user");
                            pwd = (String) extraInfo.get("pwd");
                        }
                        coverImage = npm.captureUrlScreen(item.m_fsi.path(), user, pwd, 0.15, false);
                        if (coverImage == null)
                            coverImage = ResourceSet.videoImage;
                    } else if (item.m_fsi.isProtocol("upnp")) {
                        // Captures from the item's "uri" property. If that is missing or empty, no
                        // capture is tried and the video icon is used.
                        String uri = (String) item.m_fsi.queryProperty("uri");
                        if (uri != null && uri.length() > 0)
                            coverImage = npm.captureUrlScreen(uri, null, null, 0.15, false);
                        if (coverImage == null)
                            coverImage = ResourceSet.videoImage;
                    } else if (item.m_fsi.isProtocol("http") || item.m_fsi.isProtocol("rtsp") || item.m_fsi.isProtocol("rtmp")) {
                        // Live protocols pass true as the last flag and fall back to the no-signal
                        // icon instead of the video icon.
                        coverImage = npm.captureUrlScreen(item.m_fsi.path(), null, null, 0.15, true);
                        if (coverImage == null)
                            coverImage = ResourceSet.iconLiveNooSignal;
                    } else
                        coverImage = ResourceSet.videoImage;
                } else if (item.m_fsi.isAudio())
                    coverImage = ResourceSet.audioImage;
                else if (item.m_fsi.isPicture()) {
                    String protocol = item.m_fsi.protocol();
                    // Only local pictures get a preview or the picture icon. Pictures with a
                    // protocol keep coverImage null, so the cover stays empty.
                    if (protocol.length() == 0) {
                        coverImage = lpm.queryPreview(item.m_fsi.path());
                        if (coverImage == null)
                            coverImage = ResourceSet.picturesImage;
                    }
                } else if (item.m_fsi.isSubtitle())
                    coverImage = ResourceSet.documentImage;
                else if (item.m_fsi.isType("pls") || item.m_fsi.isType("txt") || item.m_fsi.isType("m3u8"))
                    coverImage = ResourceSet.playlistImage;
                else if (item.m_fsi.isType("iso"))
                    coverImage = ResourceSet.isodiskImage;

                coverImageView.setImageBitmap(coverImage);
            }
            else if (item.m_fsi.isDirectory()) {
                coverImage = ResourceSet.folderBlankImage;
                coverImageView.setImageResource(0);
                coverImageView.setImageBitmap(coverImage);
            }else if (item.m_fsi.isInternetStream(true)) {

                // Covers items that are neither files nor directories. A stream with another
                // protocol keeps a null, empty cover.
                if (item.m_fsi.isProtocol("http") || item.m_fsi.isProtocol("rtsp") || item.m_fsi.isProtocol("rtmp")) {
                    coverImage = npm.captureUrlScreen(item.m_fsi.path(), null, null, 0.15, true);
                    if (coverImage == null)
                        coverImage = ResourceSet.iconLiveNooSignal;
                }
                coverImageView.setImageBitmap(coverImage);
            }
            itemNameTextView.setText(item.m_fsi.title());
            itemDetailTextView.setText(detail);
            statusImageView.setImageBitmap(ResourceSet.iconCheckMark);
            // The check icon is always set, and visibility alone shows whether the row is
            // selected.
            if(item.m_isChecked)
            {
                statusImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                statusImageView.setVisibility(View.INVISIBLE);
            }
            return view;
        }
        /**
         * Visible rows come from the list's children, and off-screen positions get a newly built
         * view. For example, with first visible 3 and 5 children, the last visible row is 7, so
         * position 5 maps to child index 2.
         */
        public View getViewByPosition(int pos) {
            final int firstListItemPosition = m_listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition
                    + m_listView.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return m_listView.getAdapter().getView(pos, null, m_listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                return m_listView.getChildAt(childIndex);
            }
        }
        public void positionOnClick(int pos)
        {
            // Positions at or past the end of m_items are ignored.
            if(pos<m_items.size()) {
                View convertView = getViewByPosition(pos);
                if(convertView!=null) {
                    // The tag is the same BatchItem held in m_items, so flipping it here changes
                    // the model, even when the view was freshly built for an off-screen row.
                    BatchItem item = (BatchItem)convertView.getTag();
                    if(item!=null) {
                        item.m_isChecked = !item.m_isChecked;
                        ImageView statusImageView = (ImageView)convertView.findViewById(R.id.statusImageView);
                        if(item.m_isChecked)
                        {
                            statusImageView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            statusImageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Redraws all rows so they match the updated flags.
                notifyDataSetChanged();
            }
        }
        public void positionOnLongPressed(int pos,View view)
        {
        }
    }
}
