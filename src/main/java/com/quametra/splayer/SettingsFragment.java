/*
 * Builds a scrollable settings screen. Once the fragment's view exists, it assembles a flat list
 * of rows and shows them through a custom ArrayAdapter that picks one of four row layouts by row
 * kind. Each row pairs a title with a ControlListener. The listener reads the current value from a
 * settings singleton for display and changes it when the row is tapped or its switch toggled.
 * Option rows open a wheel picker preset to the current value, map the pick back to a stored code,
 * then refresh the adapter so the row text updates. Clearing and scanning actions first ask for
 * confirmation in an alert dialog.
 */
package com.quametra.splayer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivania.smedia.RenderView;

import java.util.ArrayList;

/**
 * Fragment hosting the settings list. Its whole row set is rebuilt in setupUIItems each time the
 * view is created.
 */
public class SettingsFragment extends ItemBaseFragment
{
    /**
     * Created in setupUIItems and used by every picker callback to refresh displayed values, so
     * those callbacks assume setupUIItems has already run.
     */
    private SettingsListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    /**
     * Backing list shared with the adapter. ArrayAdapter works on the list it is given, so rows
     * added here appear once notifyDataSetChanged is called. Order in this list is display order.
     */
    private ArrayList<SetingsItem> m_items = new ArrayList<SetingsItem>();

    /**
     * Callback bundle for one row. The defaults do nothing, report off and return empty text, so
     * each row overrides only what its kind reads: normal rows use stringValue and onClick, switch
     * rows use switchValue and onClick.
     */
    private static class ControlListener
    {
        public void onClick(View v){}
        public boolean switchValue(){ return false; }
        public String stringValue(){ return ""; }
    }

    /**
     * One row of the list. The kind selects the layout in getView, the title is the shown label,
     * and the listener supplies the value and click handling. Tag and footer rows are built with a
     * null listener, while normal and switch rows need one because getView calls it without a null
     * check.
     */
    private static class SetingsItem
    {
        /**
         * Row kinds compared in getView, each mapped to its own row layout resource.
         */
        public static final int TYPE_TAG = 0;
        public static final int TYPE_NORMAL = 1;
        public static final int TYPE_SWITCH = 2;
        public static final int TYPE_FOOTER = 3;

        /**
         * Defaults are overwritten by the only constructor, which every row in setupUIItems goes
         * through.
         */
        public int type = TYPE_NORMAL;
        public String title = "";
        public ControlListener listener = null;

        public SetingsItem(int t, String name, ControlListener l)
        {
            type = t;
            title = name;
            listener = l;
        }
    }

    /**
     * Adapter that binds SetingsItem rows. It holds no per-row state of its own; everything shown
     * is read from the item and its listener when getView runs.
     */
    public class SettingsListViewAdapter extends ArrayAdapter<SetingsItem>
    {
        ListView m_listView = null;
        /**
         * Resource id 0 is passed because getView inflates its own layouts and never relies on
         * ArrayAdapter's default row layout.
         */
        public SettingsListViewAdapter(Context context, ArrayList<SetingsItem> items, ListView listview)
        {
            super(context, 0, items);
            m_listView = listview;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            SetingsItem item = getItem(position);
            if(item.type == SetingsItem.TYPE_TAG)
            {
                // attachToRoot is false because the ListView itself adds the returned row to its
                // hierarchy.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_tag, parent, false);
                TextView tagTextView = (TextView) convertView.findViewById(R.id.tagTextView);
                tagTextView.setText(item.title);
            }
            else if(item.type == SetingsItem.TYPE_NORMAL)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_normal, parent, false);
                TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                TextView valueTextView = (TextView) convertView.findViewById(R.id.valueTextView);

                titleTextView.setText(item.title);
                // The value text comes from the row's listener, so a normal row built with a null
                // listener would throw here.
                valueTextView.setText(item.listener.stringValue());
                // Final copy captured by the inner listener. The item is read from the view's tag
                // at click time; that tag is set at the end of getView, before the row is
                // returned, so it exists whenever a user can tap.
                final View final_view = convertView;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the row through the tag rather than the captured item, so the
                        // click goes to whatever item was last bound to this view.
                        SetingsItem set_item = (SetingsItem)final_view.getTag();
                        if (set_item.listener != null) {
                            set_item.listener.onClick(v);
                        }
                    }
                });
            }
            else if(item.type == SetingsItem.TYPE_SWITCH)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_switch, parent, false);
                TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
                Switch switchButton = (Switch) convertView.findViewById(R.id.switchButton);

                titleTextView.setText(item.title);
                // Set before the change listener is attached, so restoring the stored state does
                // not fire onClick and flip the setting.
                switchButton.setChecked(item.listener.switchValue());
                final View final_view = convertView;
                // Forwards each change to the row's onClick. The switch rows flip their stored
                // boolean instead of reading isChecked, so stored value and switch agree only
                // while each change passes through here exactly once.
                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        SetingsItem set_item = (SetingsItem)final_view.getTag();
                        if (set_item.listener != null) {
                            set_item.listener.onClick(buttonView);
                        }
                    }
                });
            }
            else if(item.type == SetingsItem.TYPE_FOOTER)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.settings_item_footer, parent, false);
                TextView footerTextView = (TextView) convertView.findViewById(R.id.footerTextView);
                footerTextView.setText(item.title);
            }

            // Every row carries its item as tag; both click handlers above read it back.
            convertView.setTag(item);
            return convertView;
        }
    }

    /**
     * Rebuilds the full row list against the current view. It needs the fragment view to exist
     * because it looks up the list view through getView(). Clearing first keeps a second call,
     * such as after the view is recreated, from doubling the rows.
     */
    private void setupUIItems()
    {
        m_items.clear();

        // The list view comes from the layout inflated in onCreateView; a new adapter is made for
        // it each time.
        m_listView = (ListView)getView().findViewById(R.id.settingsListView);
        m_adapter = new SettingsListViewAdapter(getActivity(), m_items, m_listView);
        m_listView.setAdapter(m_adapter);
        // Both calls together remove the separator lines, leaving row spacing to the row layouts.
        m_listView.setDivider(null);
        m_listView.setDividerHeight(0);


        // Privacy section header. Tag rows take no listener and only show their title.
        m_items.add(new SetingsItem(SetingsItem.TYPE_TAG, getString(R.string.settings_privacy), null));
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_clear_history), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                // Nothing is cleared until the positive button is pressed. The history manager is
                // then cleared and saved at once, so the emptied history is also written out.
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage(getString(R.string.settings_clear_history_prompt))
                        .setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HistoryManager.getInstance().clear();
                                HistoryManager.getInstance().save();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel only dismisses the dialog and changes no state.
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }));
        // Same confirm-then-act pattern as the history row, applied to the stored nearby servers.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_clear_nearby_devices), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage(getString(R.string.settings_clear_nearby_prompt))
                        .setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Removes the stored remote servers, then saves the settings
                                // immediately so the removal is persisted.
                                Settings.getInstance().clearRemoteServers();
                                Settings.getInstance().save();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }));
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.scan_local_media), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage(getString(R.string.scan_local_media_prompt))
                        .setPositiveButton(getString(R.string.scan), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The toast is shown once searchLocalMedia returns, using the
                                // app-wide context from Common rather than the dialog's activity.
                                StorageManager.getInstance().searchLocalMedia();
                                Toast.makeText(Common.getInstance().getContext(), Common.getInstance().getContext().getString(R.string.scan_local_media_done_toast), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }));

        // Playback section header; rows below it up to the next tag belong to playback.
        m_items.add(new SetingsItem(SetingsItem.TYPE_TAG, getString(R.string.settings_playback), null));
        m_items.add(new SetingsItem(SetingsItem.TYPE_SWITCH, getString(R.string.settings_enable_play_in_background), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                // Flips the stored flag. It is called from the switch's change listener, so one
                // toggle gives one flip.
                Settings.getInstance().playInBackground = !Settings.getInstance().playInBackground;
            }
            @Override
            public boolean switchValue()
            {
                return Settings.getInstance().playInBackground;
            }
        }));
        // Stored orientation codes are 1 for landscape and 2 for portrait, and 0 is shown as
        // portrait. The picker offers two labels and writes back 2 or 1.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_orientation), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                final ArrayList<String> picker_data = new ArrayList<>();
                picker_data.add(getString(R.string.settings_orientation_portrait));
                picker_data.add(getString(R.string.settings_orientation_landscape));
                // Any code other than 1, including 0 and 2, starts the wheel on portrait.
                int sel_pos = 0;
                // 1 = landscape
                if(Settings.getInstance().preferedOrientation == 1)
                {
                    sel_pos = 1;
                }
                // The builder takes the selection callback, setSelectOptions sets the starting
                // wheel position before build, and setPicker supplies a single-level list
                // afterward, so only options1 matters in the callback.
                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v)
                    {
                        // Maps the picked index to its label, then maps the label back to a code
                        // by comparing it against the same resource strings. For example, picking
                        // index 0 yields the portrait label and stores 2, even when the previous
                        // value was 0.
                        String s = picker_data.get(options1);
                        if(s.equals(getString(R.string.settings_orientation_portrait)))
                        {
                            Settings.getInstance().preferedOrientation = 2;
                        }
                        else if(s.equals(getString(R.string.settings_orientation_landscape)))
                        {
                            Settings.getInstance().preferedOrientation = 1;
                        }
                        // Rebinds all rows so this row's value text reads the new code through
                        // stringValue.
                        m_adapter.notifyDataSetChanged();
                    }
                }).setSelectOptions(sel_pos).build();
                picker.setPicker(picker_data);
                picker.show();
            }

            @Override
            public String stringValue()
            {
                String val = "";
                // 0 (auto) and 2 (portrait) both show as portrait
                if (Settings.getInstance().preferedOrientation == 0
                        || Settings.getInstance().preferedOrientation == 2)
                {
                    val = getString(R.string.settings_orientation_portrait);
                }
                else
                {
                    val = getString(R.string.settings_orientation_landscape);
                }
                return val;
            }
        }));
        // Fast-seek step picker with six fixed steps in seconds. Labels are plain text rather than
        // resources, so they match exactly in both directions.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_seek_time), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                final ArrayList<String> picker_data = new ArrayList<>();
                picker_data.add("5s");
                picker_data.add("10s");
                picker_data.add("15s");
                picker_data.add("25s");
                picker_data.add("30s");
                picker_data.add("60s");
                // The index follows list order. Any stored value outside the first five, for
                // example 20, falls to the else branch and selects the last entry, 60s.
                int sel_pos = 0;
                if(Settings.getInstance().fastSeekTimeInSeconds == 5)
                {
                    sel_pos = 0;
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 10)
                {
                    sel_pos = 1;
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 15)
                {
                    sel_pos = 2;
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 25)
                {
                    sel_pos = 3;
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 30)
                {
                    sel_pos = 4;
                }
                else
                {
                    sel_pos = 5;
                }
                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v)
                    {
                        // Labels map back to seconds by exact text. The picker only yields these
                        // six labels, so one branch always matches.
                        String s = picker_data.get(options1);
                        if(s.equals("5s"))
                        {
                            Settings.getInstance().fastSeekTimeInSeconds = 5;
                        }
                        else if(s.equals("10s"))
                        {
                            Settings.getInstance().fastSeekTimeInSeconds = 10;
                        }
                        else if(s.equals("15s"))
                        {
                            Settings.getInstance().fastSeekTimeInSeconds = 15;
                        }
                        else if(s.equals("25s"))
                        {
                            Settings.getInstance().fastSeekTimeInSeconds = 25;
                        }
                        else if(s.equals("30s"))
                        {
                            Settings.getInstance().fastSeekTimeInSeconds = 30;
                        }
                        else if(s.equals("60s"))
                        {
                            Settings.getInstance().fastSeekTimeInSeconds = 60;
                        }
                        m_adapter.notifyDataSetChanged();
                    }
                }).setSelectOptions(sel_pos).build();
                picker.setPicker(picker_data);
                picker.show();
            }

            @Override
            public String stringValue()
            {
                // Uses the same fallback as the preselect: a stored 20 shows as 60s, so the
                // displayed text matches the picker's starting position.
                String val = "";
                if(Settings.getInstance().fastSeekTimeInSeconds == 5)
                {
                    val = "5s";
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 10)
                {
                    val = "10s";
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 15)
                {
                    val = "15s";
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 25)
                {
                    val = "25s";
                }
                else if(Settings.getInstance().fastSeekTimeInSeconds == 30)
                {
                    val = "30s";
                }
                else
                {
                    val = "60s";
                }
                return val;
            }
        }));
        // Switch row for the OpenSL ES audio flag. onClick flips it and switchValue reports it to
        // the switch when the row is bound.
        m_items.add(new SetingsItem(SetingsItem.TYPE_SWITCH, getString(R.string.settings_enable_opensles), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                Settings.getInstance().playAudioUseOpenSLES = !Settings.getInstance().playAudioUseOpenSLES;
            }
            @Override
            public boolean switchValue()
            {
                return Settings.getInstance().playAudioUseOpenSLES;
            }
        }));
        // Switch row for the hardware-acceleration preference, following the same flip-and-report
        // pattern as the other switches.
        m_items.add(new SetingsItem(SetingsItem.TYPE_SWITCH, getString(R.string.settings_prefered_hardware_accelerate), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                Settings.getInstance().preferedHardwareAccelerate = !Settings.getInstance().preferedHardwareAccelerate;
            }
            @Override
            public boolean switchValue()
            {
                return Settings.getInstance().preferedHardwareAccelerate;
            }
        }));
        // Picture-in-picture switch row. It flips like the others, but may also show a notice.
        m_items.add(new SetingsItem(SetingsItem.TYPE_SWITCH, getString(R.string.settings_enable_pip_mode), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                Settings.getInstance().playInPictureInPictureMode = !Settings.getInstance().playInPictureInPictureMode;
                // The flag is flipped first. The toast appears only when the new value is on and
                // the device runs below Android O (API 26); the setting still stays on in that
                // case.
                if(Settings.getInstance().playInPictureInPictureMode && Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
                {
                    Toast.makeText(getActivity(), getString(R.string.settings_enable_pip_mode_prompt), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public boolean switchValue()
            {
                return Settings.getInstance().playInPictureInPictureMode;
            }
        }));
        // Color space picker. Labels are fixed text, and the stored values are RenderView
        // constants.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_color_space), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                final ArrayList<String> picker_data = new ArrayList<>();
                picker_data.add("Auto");
                picker_data.add("BT.601");
                picker_data.add("BT.709");
                picker_data.add("BT.2020");
                int sel_pos = 0;
                // Auto, BT.601 and BT.709 map to indices 0 to 2. Any other stored value, BT.2020
                // included, preselects index 3.
                if(Settings.getInstance().colorSpace == RenderView.COLORSPACE_BT_AUTO)
                {
                    sel_pos = 0;
                }
                else if(Settings.getInstance().colorSpace == RenderView.COLORSPACE_BT_601)
                {
                    sel_pos = 1;
                }
                else if(Settings.getInstance().colorSpace == RenderView.COLORSPACE_BT_709)
                {
                    sel_pos = 2;
                }
                else
                {
                    sel_pos = 3;
                }
                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v)
                    {
                        // Exact label match back to a RenderView constant. The four labels here
                        // are the only ones the wheel can return.
                        String s = picker_data.get(options1);
                        if(s.equals("Auto"))
                        {
                            Settings.getInstance().colorSpace = RenderView.COLORSPACE_BT_AUTO;
                        }
                        else if(s.equals("BT.601"))
                        {
                            Settings.getInstance().colorSpace = RenderView.COLORSPACE_BT_601;
                        }
                        else if(s.equals("BT.709"))
                        {
                            Settings.getInstance().colorSpace = RenderView.COLORSPACE_BT_709;
                        }
                        else if(s.equals("BT.2020"))
                        {
                            Settings.getInstance().colorSpace = RenderView.COLORSPACE_BT_2020;
                        }
                        m_adapter.notifyDataSetChanged();
                    }
                }).setSelectOptions(sel_pos).build();
                picker.setPicker(picker_data);
                picker.show();
            }

            @Override
            public String stringValue()
            {
                // Nested conditional with the same fallback as the preselect: any value other than
                // auto, 601 or 709 shows as BT.2020.
                return Settings.getInstance().colorSpace == RenderView.COLORSPACE_BT_AUTO ?
                        "Auto" :
                        (Settings.getInstance().colorSpace == RenderView.COLORSPACE_BT_601 ? "BT.601" : (Settings.getInstance().colorSpace == RenderView.COLORSPACE_BT_709 ? "BT.709" : "BT.2020"));
            }
        }));
        // Switch row for subtitle effects; flips and reports the stored boolean.
        m_items.add(new SetingsItem(SetingsItem.TYPE_SWITCH, getString(R.string.settings_enable_subtitle_effects), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                Settings.getInstance().subtitleEffect = !Settings.getInstance().subtitleEffect;
            }
            @Override
            public boolean switchValue()
            {
                return Settings.getInstance().subtitleEffect;
            }
        }));
        // Stored font sizes 0 to 4 line up with the picker index from smallest to largest; a
        // stored 3, for example, preselects the large entry at index 3.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_subtitle_font_size), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                final ArrayList<String> picker_data = new ArrayList<>();
                picker_data.add(getString(R.string.settings_subtitle_font_smallest));
                picker_data.add(getString(R.string.settings_subtitle_font_small));
                picker_data.add(getString(R.string.settings_subtitle_font_normal));
                picker_data.add(getString(R.string.settings_subtitle_font_large));
                picker_data.add(getString(R.string.settings_subtitle_font_largest));
                // A stored value outside 0 to 4 matches no branch and leaves the wheel on the
                // first entry.
                int sel_pos = 0;
                if(Settings.getInstance().subtitleFontSize == 0)
                {
                    sel_pos = 0;
                }
                else if(Settings.getInstance().subtitleFontSize == 1)
                {
                    sel_pos = 1;
                }
                else if(Settings.getInstance().subtitleFontSize == 2)
                {
                    sel_pos = 2;
                }
                else if(Settings.getInstance().subtitleFontSize == 3)
                {
                    sel_pos = 3;
                }
                else if(Settings.getInstance().subtitleFontSize == 4)
                {
                    sel_pos = 4;
                }

                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v)
                    {
                        // Each label is compared against its resource string to pick the size
                        // code. If two of these strings were equal, the earlier branch would win.
                        String s = picker_data.get(options1);
                        if(s.equals(getString(R.string.settings_subtitle_font_smallest)))
                        {
                            Settings.getInstance().subtitleFontSize = 0;
                        }
                        else if(s.equals(getString(R.string.settings_subtitle_font_small)))
                        {
                            Settings.getInstance().subtitleFontSize = 1;
                        }
                        else if(s.equals(getString(R.string.settings_subtitle_font_normal)))
                        {
                            Settings.getInstance().subtitleFontSize = 2;
                        }
                        else if(s.equals(getString(R.string.settings_subtitle_font_large)))
                        {
                            Settings.getInstance().subtitleFontSize = 3;
                        }
                        else if(s.equals(getString(R.string.settings_subtitle_font_largest)))
                        {
                            Settings.getInstance().subtitleFontSize = 4;
                        }
                        m_adapter.notifyDataSetChanged();
                    }
                }).setSelectOptions(sel_pos).build();
                picker.setPicker(picker_data);
                picker.show();
            }

            @Override
            public String stringValue()
            {
                // Outside 0 to 4 no branch matches, and the row shows empty value text.
                String val = "";
                if(Settings.getInstance().subtitleFontSize == 0)
                {
                    val = getString(R.string.settings_subtitle_font_smallest);
                }
                else if(Settings.getInstance().subtitleFontSize == 1)
                {
                    val = getString(R.string.settings_subtitle_font_small);
                }
                else if(Settings.getInstance().subtitleFontSize == 2)
                {
                    val = getString(R.string.settings_subtitle_font_normal);
                }
                else if(Settings.getInstance().subtitleFontSize == 3)
                {
                    val = getString(R.string.settings_subtitle_font_large);
                }
                else if(Settings.getInstance().subtitleFontSize == 4)
                {
                    val = getString(R.string.settings_subtitle_font_largest);
                }
                return val;
            }
        }));
        // Slide gesture codes start at 1: 1 means volume and 2 means brightness, so the wheel
        // index is the code minus one. A stored 2, for example, preselects index 1.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.slide_gesture_action), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                final ArrayList<String> picker_data = new ArrayList<>();
                picker_data.add(getString(R.string.left_slide_adjust_volume));
                picker_data.add(getString(R.string.left_slide_adjust_brightness));
                // Any other code, 0 included, preselects index 0, while stringValue below returns
                // empty text for it.
                int sel_pos = 0;
                if(Settings.getInstance().playerTouchSlideAction == 1)
                {
                    sel_pos = 0;
                }
                else if(Settings.getInstance().playerTouchSlideAction == 2)
                {
                    sel_pos = 1;
                }

                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v)
                    {
                        String s = picker_data.get(options1);
                        if(s.equals(getString(R.string.left_slide_adjust_volume)))
                        {
                            Settings.getInstance().playerTouchSlideAction = 1;
                        }
                        else if(s.equals(getString(R.string.left_slide_adjust_brightness)))
                        {
                            Settings.getInstance().playerTouchSlideAction = 2;
                        }
                        m_adapter.notifyDataSetChanged();
                    }
                }).setSelectOptions(sel_pos).build();
                picker.setPicker(picker_data);
                picker.show();
            }

            @Override
            public String stringValue()
            {
                String val = "";
                if(Settings.getInstance().playerTouchSlideAction == 1)
                {
                    val = getString(R.string.left_slide_adjust_volume);
                }
                else if(Settings.getInstance().playerTouchSlideAction == 2)
                {
                    val = getString(R.string.left_slide_adjust_brightness);
                }
                return val;
            }
        }));

        // Header for the remaining options, which are the folder sort settings.
        m_items.add(new SetingsItem(SetingsItem.TYPE_TAG, getString(R.string.settings_others), null));
        // Sort key picker over three Settings constants. With no default branch, an unknown stored
        // constant preselects by-name and displays no text.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_folder_sort_type), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                final ArrayList<String> picker_data = new ArrayList<>();
                picker_data.add(getString(R.string.settings_folder_sort_by_name));
                picker_data.add(getString(R.string.settings_folder_sort_by_type));
                picker_data.add(getString(R.string.settings_folder_sort_by_time));
                int sel_pos = 0;
                if(Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME)
                {
                    sel_pos = 0;
                }
                else if(Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TYPE)
                {
                    sel_pos = 1;
                }
                else if(Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME)
                {
                    sel_pos = 2;
                }

                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v)
                    {
                        // The wheel order name, type, time matches the label order compared below.
                        String s = picker_data.get(options1);
                        if(s.equals(getString(R.string.settings_folder_sort_by_name)))
                        {
                            Settings.getInstance().mediaItemSortType = Settings.SORT_BY_NAME;
                        }
                        else if(s.equals(getString(R.string.settings_folder_sort_by_type)))
                        {
                            Settings.getInstance().mediaItemSortType = Settings.SORT_BY_TYPE;
                        }
                        else if(s.equals(getString(R.string.settings_folder_sort_by_time)))
                        {
                            Settings.getInstance().mediaItemSortType = Settings.SORT_BY_TIME;
                        }

                        m_adapter.notifyDataSetChanged();
                    }
                }).setSelectOptions(sel_pos).build();
                picker.setPicker(picker_data);
                picker.show();
            }

            @Override
            public String stringValue()
            {
                String val = "";
                if(Settings.getInstance().mediaItemSortType == Settings.SORT_BY_NAME)
                {
                    val = getString(R.string.settings_folder_sort_by_name);
                }
                else if(Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TYPE)
                {
                    val = getString(R.string.settings_folder_sort_by_type);
                }
                else if(Settings.getInstance().mediaItemSortType == Settings.SORT_BY_TIME)
                {
                    val = getString(R.string.settings_folder_sort_by_time);
                }
                return val;
            }
        }));
        // Sort direction picker with two states. Any value other than positive is treated as
        // reverse, both in the preselect and in the shown text.
        m_items.add(new SetingsItem(SetingsItem.TYPE_NORMAL, getString(R.string.settings_folder_sort_order), new ControlListener(){
            @Override
            public void onClick(View v)
            {
                final ArrayList<String> picker_data = new ArrayList<>();
                picker_data.add(getString(R.string.settings_folder_sort_positive));
                picker_data.add(getString(R.string.settings_folder_sort_reverse));
                int sel_pos = 0;
                if(Settings.getInstance().mediaItemSortOrder == Settings.SORT_ORDER_POSITIVE)
                {
                    sel_pos = 0;
                }
                else
                {
                    sel_pos = 1;
                }

                OptionsPickerView picker = new OptionsPickerView.Builder(getActivity(), new OptionsPickerView.OnOptionsSelectListener()
                {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v)
                    {
                        String s = picker_data.get(options1);
                        // Label comparison picks the constant, so the order of picker_data does
                        // not have to match the constants' values.
                        if(s.equals(getString(R.string.settings_folder_sort_positive)))
                        {
                            Settings.getInstance().mediaItemSortOrder = Settings.SORT_ORDER_POSITIVE;
                        }
                        else if(s.equals(getString(R.string.settings_folder_sort_reverse)))
                        {
                            Settings.getInstance().mediaItemSortOrder = Settings.SORT_ORDER_REVERSE;
                        }

                        m_adapter.notifyDataSetChanged();
                    }
                }).setSelectOptions(sel_pos).build();
                picker.setPicker(picker_data);
                picker.show();
            }

            @Override
            public String stringValue()
            {
                return Settings.getInstance().mediaItemSortOrder == Settings.SORT_ORDER_POSITIVE ?
                        getString(R.string.settings_folder_sort_positive) :
                        getString(R.string.settings_folder_sort_reverse);
            }
        }));

        // Footer row with an empty title closes the list and needs no listener.
        m_items.add(new SetingsItem(SetingsItem.TYPE_FOOTER, "", null));
        // The items were added after the adapter was attached, so this notification makes the list
        // show them.
        m_adapter.notifyDataSetChanged();
    }

    /**
     * This override and the lifecycle overrides after onViewCreated only forward to the
     * superclass; all screen setup happens in onViewCreated.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }


    /**
     * Sets the title through the base class, then builds the rows. setupUIItems needs the view
     * this callback receives, so it cannot run in onCreate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.menu_settings));
        setupUIItems();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
