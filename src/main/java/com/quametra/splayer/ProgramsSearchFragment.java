/*
 * Shows a searchable list of program records whose titles are filtered case-insensitively as the
 * user types, and lets the user play or favorite an entry. setPrograms fills m_items and
 * m_filteredItems with the same SearchItem wrappers. The query listener rebuilds m_filteredItems
 * from m_items in place, and because the adapter is built on that exact list, notifyDataSetChanged
 * is enough to refresh the ListView. A local broadcast receiver, registered in onViewCreated and
 * removed in onDestroyView, redraws rows when a preview image arrives. A tap hands every currently
 * filtered program to ProgramsFragment.playMedia, with the tapped one selected.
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
import android.widget.Toast;

import com.mivania.smedia.ContainerDirectory;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PreviewsManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class ProgramsSearchFragment extends ItemBaseFragment {

    /**
     * Wraps one record; the same instance sits in both lists, so filtering copies references and
     * never records.
     */
    private static class SearchItem {
        public Programs.Record  m_record;
    }

    private SearchListViewAdapter   m_adapter = null;
    private ListView                m_listView = null;
    private BroadcastReceiver       m_receiver = null;
    private SearchView              m_searchView = null;
    /**
     * Full result set from setPrograms; the filter always starts again from this list.
     */
    private ArrayList<SearchItem>   m_items = new ArrayList<SearchItem>();
    /**
     * List the adapter displays; it is cleared and refilled rather than replaced, since the
     * adapter keeps a reference to this exact object.
     */
    private ArrayList<SearchItem>   m_filteredItems = new ArrayList<SearchItem>();

    /**
     * Listens for both the app's and the media library's notify tags, but only the library tag is
     * acted on; the receiver is kept in m_receiver so unregisterNotifications can remove it.
     */
    protected void registerNotifications() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    Common.Debug.d("ProgramsSearchFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
                    if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
                        String name = intent.getStringExtra("name");
                        String url = intent.getStringExtra("url");
                        boolean status = intent.getBooleanExtra("status", false);
                        // Only a successful preview-image change triggers a refresh, and the
                        // adapter then redraws all visible rows rather than one.
                        if (name.equals(PreviewsManager.NetManager.NOTI_NET_PREVIEW_IMAGE_CHANGED)) {
                            if (m_adapter != null && status) {
                                m_adapter.updateItemStatus(url);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A missing action or name extra makes the equals calls throw, and that ends
                    // up here instead of crashing the receiver.
                    e.printStackTrace();
                }
            }
        };
        lbm.registerReceiver(m_receiver, filter);
    }

    protected void unregisterNotifications() {
        // The null check and reset make a second call a no-op.
        if (m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * Refills both lists from the records, so any active filter is dropped and every record shows;
     * the adapter is not notified here, and the assert only checks when Java assertions are
     * enabled.
     */
    public void setPrograms(Programs programs) {
        assert (programs != null);
        m_items.clear();
        m_filteredItems.clear();
        ArrayList<Programs.Record> recs = programs.programs();
        for(Programs.Record rec : recs) {
            SearchItem si = new SearchItem();
            si.m_record = rec;
            m_items.add(si);
            m_filteredItems.add(si);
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.net_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_searchView = (SearchView)getView().findViewById(R.id.searchView);
        // These two calls open the field expanded; the clearFocus after the styling block then
        // leaves it without focus.
        m_searchView.setIconified(false);
        m_searchView.onActionViewExpanded();
        try {
            // Looks up SearchView's internal text and close-button views by platform resource
            // name; any failure here is swallowed so the search still works with default styling.
            int id = m_searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView textView = (TextView) m_searchView.findViewById(id);
            textView.setTextColor(getResources().getColor(R.color.dimgray));

            int searchCloseButtonId = m_searchView.getContext().getResources()
                    .getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = (ImageView) m_searchView.findViewById(searchCloseButtonId);
            // Clears the query without submitting, which still fires onQueryTextChange with an
            // empty string and so restores the full list, then drops focus.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_searchView.setQuery("", false);
                    m_searchView.clearFocus();
                }
            });
        } catch (Exception e) {
        }
        m_searchView.clearFocus();
        m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private String TAG = getClass().getSimpleName();
            @Override
            public boolean onQueryTextChange(String queryText) {
                Common.Debug.d(TAG, "onQueryTextChange = " + queryText);
                // An empty query restores everything; otherwise both sides are lower-cased, so
                // "NEWS" matches a title "Evening news", and a null title never matches.
                if (queryText.length() == 0) {
                    m_filteredItems.clear();
                    m_filteredItems.addAll(m_items);
                } else {
                    m_filteredItems.clear();
                    for(SearchItem item : m_items) {
                        String s = item.m_record.m_title;
                        if (s != null && s.toLowerCase().contains(queryText.toLowerCase())) {
                            m_filteredItems.add(item);
                        }
                    }
                }
                m_adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String queryText) {
                Common.Debug.d(TAG, "onQueryTextSubmit = " + queryText);
                return true;
            }
        });
        // The title is set only when this fragment is on top, so a fragment underneath does not
        // overwrite the visible title.
        if (isTopFragment()) {
            setTitle(getString(R.string.search));
        }

        m_listView = (ListView)getView().findViewById(R.id.searchListView);
        // The adapter shares m_filteredItems, so positions in the click handlers below index the
        // filtered list, not m_items.
        m_adapter = new SearchListViewAdapter(getActivity(), m_filteredItems, m_listView);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                m_adapter.positionOnClick(position);
            }
        });
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so a normal click is not also delivered.
                m_adapter.positionOnLongPressed(position, view);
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
        // Unregistered before the view is torn down, so no later broadcast reaches an adapter
        // whose list view is gone.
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
     * Adapter over the filtered list that draws each row with a preview cover and also handles tap
     * and long-press actions for a position.
     */
    public class SearchListViewAdapter extends ArrayAdapter<SearchItem> {

        ListView m_listView = null;
        /**
         * Set only while playMedia runs, so a tap that arrives during that call is ignored.
         */
        private boolean isOpening = false;

        public SearchListViewAdapter(Context context,  ArrayList<SearchItem> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * The url is not used to pick a row; the whole list is redrawn, and only when this
         * fragment is the activity's top fragment.
         */
        public void updateItemStatus(String url) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity.isTopFragment(ProgramsSearchFragment.this)) {
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so the cover
            // lookup also runs again on each redraw.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.media_listview_item, parent, false);
            ImageView coverImageView = (ImageView) view.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView) view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView) view.findViewById(R.id.itemDetailTextView);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.statusImageView);

            // Get the data item for this position
            SearchItem item = getItem(position);

            view.setTag(item);
            itemNameTextView.setText(item.m_record.m_title);
            // Clears the previous image and hides the status icon before the cover is filled in.
            coverImageView.setImageResource(0);
            statusImageView.setVisibility(View.GONE);

            String detail= "";
            // show image
            PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
            Bitmap coverImage= npm.captureUrlScreen(item.m_record.m_url, null, null, 0.15, true);
            // When no preview bitmap is returned, the shared video cover is shown, and a later
            // preview-changed broadcast redraws the row.
            if (coverImage == null) {
                coverImage = ResourceSet.videoImage;
            }
            coverImageView.setImageBitmap(coverImage);
            itemNameTextView.setText(item.m_record.m_title);
            itemDetailTextView.setText(detail);
            return view;
        }


        /**
         * Builds a directory from every filtered program, adding the title as extra info only when
         * it is non-empty, and marks the entry whose URL equals the tapped one; if several share
         * that URL, the last one wins.
         */
        public void positionOnClick(int pos) {
            if (pos < m_items.size()) {
                if (isOpening == true) return;
                SearchItem item = getItem(pos);
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    m_searchView.clearFocus();
                    ContainerDirectory dir = new ContainerDirectory("");
                    FSInterface.FSIDirectoryItem sel_fsi = null;
                    for(SearchItem si : m_filteredItems) {
                        FSInterface.FSIDirectoryItem program_fsi = new FSInterface.FSIDirectoryItem(si.m_record.m_url);
                        Hashtable<String, String> ei = new Hashtable<String, String>();
                        if (si.m_record.m_title != null && si.m_record.m_title.length() > 0)
                            ei.put("title", si.m_record.m_title);
                        program_fsi.setExtraInfo(ei);
                        dir.addItem(program_fsi);
                        if (si.m_record.m_url.equals(item.m_record.m_url)) {
                            sel_fsi = program_fsi;
                        }
                    }
                    PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
                    // Pending preview tasks are cancelled before playback starts.
                    npm.cancelAllTask();
                    isOpening = true;
                    // The list is disabled and the flag set only around playMedia, so both are
                    // reset as soon as that call returns on this thread.
                    m_listView.setEnabled(false);
                    ProgramsFragment.playMedia(sel_fsi, dir, activity);
                    m_listView.setEnabled(true);
                    isOpening = false;
                }
            }
        }

        public void positionOnLongPressed(int pos, View view) {
            if (pos < m_items.size()) {
                final SearchItem sel_item = getItem(pos);
                final MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    // The inflated popup menu is cleared and only a favorite entry is added; a
                    // click is recognised by comparing its title with that string.
                    PopupMenu popup = new PopupMenu(activity, view);
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                    Menu ctx_menu = popup.getMenu();
                    ctx_menu.clear();
                    ctx_menu.add(activity.getString(R.string.favorite));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            String title = item.getTitle().toString();
                            if (title.equals(activity.getString(R.string.favorite))) {
                                // Stores the record's title and URL, with m_title as the first
                                // argument, then confirms with a short toast naming the program.
                                FavoriteManager.getInstance().addProgram(
                                    m_title, sel_item.m_record.m_title, sel_item.m_record.m_url);
                                Toast.makeText(activity,
                                        String.format(activity.getString(R.string.prompt_favorite),
                                        sel_item.m_record.m_title), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        }
    }
}
