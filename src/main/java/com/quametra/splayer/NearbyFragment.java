/*
 * Shows a two-cell grid, DLNA and SMB, and pushes a new fragment onto MainActivity when a cell is
 * tapped. The layout and grid come from smb_server_fragment, reused here. ItemsAdapter builds each
 * cell from TITLES and a ResourceSet icon. positionOnClick maps the tapped position to the
 * fragment to open.
 */
package com.quametra.splayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The Nearby screen: a DLNA entry that opens the list of media servers found (upnp://*) and an
 * SMB entry that opens the saved SMB servers.
 */
public class NearbyFragment extends ItemBaseFragment {

    /**
     * The order is fixed: index 0 must stay DLNA and index 1 SMB, because positionOnClick and the
     * icon choice in getView test the position against 0. The adapter's count is this array's
     * length.
     */
    private static final String[] TITLES = {"DLNA", "SMB"};

    public NearbyFragment() {
        // Required empty public constructor
    }

    /**
     * Any position other than 0 opens the SMB server list. A third title would therefore also open
     * SMB unless this branch changes. The cast needs the host activity to be a MainActivity.
     */
    private void positionOnClick(int pos) {
        MainActivity activity = (MainActivity) getActivity();
        if (pos == 0) {
            DLNAFragment frag = new DLNAFragment();
            frag.setTopFragment(false);
            frag.setPath("upnp://*");
            frag.setTitle(TITLES[0]);
            activity.addFragment(frag);
        } else {
            SMBServerFragment frag = new SMBServerFragment();
            frag.setTopFragment(false);
            activity.addFragment(frag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing this layout is why onViewCreated looks up smbServersGridView rather than a grid
        // of its own.
        return inflater.inflate(R.layout.smb_server_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.menu_nearby));

        GridView gridView = getView().findViewById(R.id.smbServersGridView);
        gridView.setAdapter(new ItemsAdapter(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                positionOnClick(position);
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment. It reads the shared TITLES array directly.
     */
    private static class ItemsAdapter extends BaseAdapter {
        private LayoutInflater m_inflter;

        ItemsAdapter(Context context) {
            m_inflter = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Object getItem(int i) {
            return TITLES[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A recycled cell is reused as is. Every field is therefore set again below, including
            // the detail text, which is cleared so no text from an earlier use stays.
            if (view == null)
                view = m_inflter.inflate(R.layout.media_gridview_item, parent, false);

            // Position 0 gets the DLNA icon. Every other position gets the SMB icon.
            Bitmap icon = i == 0 ? ResourceSet.iconDLNA : ResourceSet.iconSMB;
            ((ImageView) view.findViewById(R.id.itemCoverImageView)).setImageBitmap(icon);
            ((TextView) view.findViewById(R.id.itemNameTextView)).setText(TITLES[i]);
            ((TextView) view.findViewById(R.id.itemDetailTextView)).setText("");
            return view;
        }
    }
}
