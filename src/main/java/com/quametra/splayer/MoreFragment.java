/*
 * Builds the "more" screen as a list of section headers, clickable rows and a version footer. Each
 * entry is a MoreItem holding a type and an optional ControlListener. setupUIItems runs from
 * onViewCreated, fills the item list and binds it to the ListView through MoreListViewAdapter,
 * which inflates a different row layout for each type. A tap on a row reaches the item's listener
 * through the item stored as the row view's tag. Most lifecycle overrides only call the
 * superclass.
 */
package com.quametra.splayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import net.hockeyapp.android.FeedbackManager;

/**
 * Fragment listing the "more" entries: about, review, feedback and the app version.
 */
public class MoreFragment extends ItemBaseFragment {

    /**
     * Recreated on every setupUIItems call, wrapping the same m_items list.
     */
    private MoreListViewAdapter m_adapter = null;
    private ListView            m_listView = null;

    /**
     * Backing list shared with the adapter; ArrayAdapter reads this list directly, so items added
     * after setAdapter still appear.
     */
    private ArrayList<MoreItem> m_items = new ArrayList<>();

    private void setupUIItems() {

        // Cleared first because onViewCreated runs again whenever the view is recreated, and the
        // entries would otherwise be added twice.
        m_items.clear();

        m_listView = (ListView)getView().findViewById(R.id.moreListView);

        m_adapter = new MoreListViewAdapter(getActivity(), m_items, m_listView);
        m_listView.setAdapter(m_adapter);
        m_listView.setDivider(null);
        m_listView.setDividerHeight(0);

        // Captured once for the click handlers; the cast throws ClassCastException if the host
        // activity is not a MainActivity.
        final MainActivity activity = (MainActivity)getActivity();

        /* show settings items */
        m_items.add(new MoreItem(MoreItem.TYPE_TAG, getString(R.string.more_about), null));
        // The header and the row share the more_about text; the header's null listener is never
        // used because TAG rows get no click handler.
        m_items.add(new MoreItem(MoreItem.TYPE_NORMAL, getString(R.string.more_about), new ControlListener() {
            @Override
            public void onClick(View v) {
                if(activity != null) {
                    AboutFragment frag = new AboutFragment();
                    activity.addFragment(frag);
                }
            }
        }));

        // Rows belong to a section only by their order in the list: the two NORMAL rows after this
        // header form the feedback section.
        m_items.add(new MoreItem(MoreItem.TYPE_TAG, getString(R.string.more_feedback), null));
        m_items.add(new MoreItem(MoreItem.TYPE_NORMAL, getString(R.string.more_review), new ControlListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW lets the system pick an app for the store page; if nothing can
                // handle it, the exception is logged and the tap does nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quametra.splayer"));
                    startActivity(browserIntent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
        m_items.add(new MoreItem(MoreItem.TYPE_NORMAL, getString(R.string.more_tellus), new ControlListener() {
            @Override
            public void onClick(View v) {
                // Opens the FeedbackManager feedback screen, using the captured host activity.
                FeedbackManager.showFeedbackActivity(activity);
            }
        }));

        String  str_ver = Common.getInstance().getPackageVersion();
        int     ver_code= Common.getInstance().getPacketVersionCode();

        str_ver = String.format("%s %s.%d", getString(R.string.more_version), str_ver, ver_code);

        // Added last so the footer renders below every other row.
        m_items.add(new MoreItem(MoreItem.TYPE_FOOTER, str_ver, null));
    }

    public MoreFragment() {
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

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.more_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getString(R.string.menu_more));
        // Runs here rather than in onCreateView because setupUIItems calls getView(), which
        // returns the inflated view only after onCreateView has returned.
        setupUIItems();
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
     * The type selects the row layout in the adapter; the listener supplies both the click action
     * and a NORMAL row's value text.
     */
    private static class MoreItem {
        public static final int TYPE_TAG = 0;
        public static final int TYPE_NORMAL = 1;
        public static final int TYPE_SWITCH = 2;
        public static final int TYPE_FOOTER = 3;

        public MoreItem(int t, String name, ControlListener l) {
            type = t;
            title = name;
            listener = l;
        }

        public int type = TYPE_NORMAL;
        public String title = "";
        public ControlListener listener = null;
    }

    /**
     * Defaults do nothing: rows override only onClick, so value text is empty and a switch would
     * start unchecked.
     */
    private static class ControlListener {
        public void onClick(View v) {

        }

        public boolean switchValue() { return false; }

        public String stringValue() { return ""; }
    }

    /**
     * Inflates a fresh row on every getView call and ignores convertView, so a recycled view of
     * another type is never reused.
     */
    public class MoreListViewAdapter extends ArrayAdapter<MoreItem> {
        ListView        m_listView = null;

        public MoreListViewAdapter(Context context, ArrayList<MoreItem> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            MoreItem item = getItem(position);

            if(item.type == MoreItem.TYPE_TAG) {
                TextView tagTextView;
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_tag, parent, false);
                tagTextView = (TextView)convertView.findViewById(R.id.tagTextView);
                tagTextView.setText(item.title);
            }
            else if(item.type == MoreItem.TYPE_NORMAL) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_normal, parent, false);
                TextView tagTextView = (TextView)convertView.findViewById(R.id.titleTextView);
                TextView valueTextView = (TextView)convertView.findViewById(R.id.valueTextView);

                tagTextView.setText(item.title);
                // Value text comes from the listener; with the default stringValue it is empty.
                valueTextView.setText(item.listener.stringValue());
                final View row_view = convertView;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is read back from the row tag at click time rather than
                        // captured; the tag is set at the end of getView, before any click can
                        // arrive.
                        MoreItem set_item = (MoreItem) row_view.getTag();
                        if (set_item.listener != null) {
                            set_item.listener.onClick(v);
                        }
                    }
                });
            }
            else if(item.type == MoreItem.TYPE_SWITCH) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_switch, parent, false);
                TextView tagTextView = (TextView)convertView.findViewById(R.id.titleTextView);
                Switch switchButton = (Switch) convertView.findViewById(R.id.switchButton);

                tagTextView.setText(item.title);
                switchButton.setChecked(item.listener.switchValue());
                final View row_view = convertView;
                // Toggling reuses onClick with the switch as the view; isChecked is not forwarded,
                // so a listener must read the state from that view.
                switchButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MoreItem set_item = (MoreItem) row_view.getTag();
                        if (set_item.listener != null) {
                            set_item.listener.onClick(buttonView);
                        }
                    }
                });
            }
            else if(item.type == MoreItem.TYPE_FOOTER) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_footer, parent, false);
                TextView footerTextView = (TextView)convertView.findViewById(R.id.footerTextView);
                footerTextView.setText(item.title);
            }

            // Return the completed view to render on screen
            convertView.setTag(item);
            // The tag set just above is on every row type and is what both click handlers read
            // back.
            return convertView;
        }
    }

}
