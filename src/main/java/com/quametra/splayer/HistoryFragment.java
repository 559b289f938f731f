/*
 * Shows the play history as a list, newest entry first, and starts playback when an entry is
 * tapped. refreashData copies the records from the HistoryManager singleton into m_items, the same
 * list the adapter renders. onViewCreated builds the adapter, registers a local broadcast receiver
 * and loads the data; onDestroyView unregisters the receiver. The receiver redraws the rows when a
 * preview image is reported ready, so covers fetched in the background replace the placeholders.
 * The clear button asks for confirmation, then empties HistoryManager, writes it to disk and
 * reloads the list.
 */
package com.quametra.splayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import eltos.simpledialogfragment.SimpleDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;

public class HistoryFragment extends ItemBaseFragment {
    private HistoryListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    /**
     * The adapter is built over this list, and refreashData refills it in place instead of
     * assigning a new one, so the list given to the adapter is the one that gets updated.
     */
    private ArrayList<HistoryManager.Record> m_items = new ArrayList<HistoryManager.Record>();

    private BroadcastReceiver m_receiver = null;

    /**
     * allRecords returns copies, so sorting here leaves HistoryManager untouched. The list is
     * sorted ascending by m_modified, then reversed. For example, times 100, 300, 200 sort to 100,
     * 200, 300 and end up as 300, 200, 100, so the most recently stopped media comes first.
     */
    private void refreashData() {
        ArrayList<HistoryManager.Record> recs = HistoryManager.getInstance().allRecords();
        Collections.sort(recs, new Comparator<HistoryManager.Record>() {
            @Override
            public int compare(HistoryManager.Record l, HistoryManager.Record r) {
                long ld = l.m_modified.getTime();
                long rd = r.m_modified.getTime();
                // An explicit three-way comparison avoids casting a long difference to int, which
                // could overflow and flip the sign for timestamps that are far apart.
                return ld < rd ? -1 : ld == rd  ? 0 : 1;
            }
        });
        // Records with equal times keep their relative order in the stable sort, and this reversal
        // then flips them.
        Collections.reverse(recs);

        m_items.clear();
        for (HistoryManager.Record rec : recs) {
            m_items.add(rec);
        }

        // m_adapter is still null if this runs before onViewCreated. In that case only m_items is
        // filled, and the adapter picks it up once it is created.
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Two actions are listened for: this app's tag and the media library's tag. Only the library's
     * tag is acted on below. The receiver is kept in m_receiver so unregisterNotifications can
     * remove that same instance.
     */
    protected void registerNotifications() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                try {
                    String action = intent.getAction();
                    Common.Debug.d("HistoryFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
                    if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
                        // If the intent has no "name" extra, name is null and the equals call
                        // below throws. The catch block then logs the exception and the broadcast
                        // is ignored.
                        String name = intent.getStringExtra("name");
                        String path = intent.getStringExtra("url");
                        boolean status = intent.getBooleanExtra("status", false);

                        // A redraw happens only for a successful preview event.
                        // notifyDataSetChanged makes getView run again for the visible rows, and
                        // each run queries the preview managers anew instead of keeping the
                        // placeholder.
                        if ((name.equals(PreviewsManager.NetManager.NOTI_NET_PREVIEW_IMAGE_CHANGED) ||
                                name.equals(PreviewsManager.LocalManager.NOTI_LOCAL_PREVIEW_IMAGE_FINISHED)) &&
                                status) {
                            m_adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        lbm.registerReceiver(m_receiver, filter);
    }

    /**
     * The null check makes a second call, or a call with nothing registered, do nothing.
     */
    protected void unregisterNotifications() {
        if (m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    @Override
    public void onRefreash() {
        refreashData();
    }

    @Override
    public void onAttach(android.content.Context context) {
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
        return inflater.inflate(R.layout.history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getString(R.string.menu_history));
        // The clear button opens a confirmation dialog. Only the positive button empties the
        // history; any other result leaves it unchanged.
        setRightButton(R.drawable.btn_clear, new Runnable() {
            @Override
            public void run() {
                SimpleDialog.build()
                        .title(R.string.warning)
                        .msg(getString(R.string.clear_history_prompt))
                        .pos(R.string.confirm)
                        .neg(R.string.cancel)
                        .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                            @Override
                            public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                if (which == BUTTON_POSITIVE) { // 确定删除
                                    // clear only replaces the in-memory map, so save is needed to
                                    // write an empty history to the file. Without save, the old
                                    // entries would return on the next load.
                                    HistoryManager.getInstance().clear();
                                    HistoryManager.getInstance().save();
                                    refreashData();
                                }
                                return true;
                            }
                        })
                        .show(getActivity(), "delete");
            }
        });

        // The list view is kept so the adapter can disable it while a tap is being handled.
        m_listView = (ListView) getView().findViewById(R.id.historyListView);
        m_adapter = new HistoryListViewAdapter(getActivity(), m_items, m_listView);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                m_adapter.positionOnClick(position);
            }
        });
        // Returning true consumes every long press without acting on it.
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
                return true;
            }
        });

        // The receiver is registered before the first load, so a preview event that arrives during
        // or after the load can already trigger a redraw.
        registerNotifications();

        refreashData();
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
        // The receiver is removed before the view goes away, because its callback calls the
        // adapter that is bound to this view.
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
     * isOpening, together with disabling the list view, stops a second item from being opened
     * while a playback start is still running on the background thread.
     */
    public class HistoryListViewAdapter extends ArrayAdapter<HistoryManager.Record> {
        ListView m_listView = null;
        private boolean isOpening = false;

        public HistoryListViewAdapter(Context context, ArrayList<HistoryManager.Record> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * A new row is inflated on every call; convertView is not reused. The cover depends on the
         * path's protocol: an empty protocol means a local file and uses the local preview
         * manager; smb uses the network preview manager with stored credentials; http, rtsp and
         * rtmp use it without credentials. For any other protocol the cover is left cleared.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.history_listview_item, parent, false);
            ImageView coverImageView = (ImageView) view.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView) view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView) view.findViewById(R.id.itemDetailTextView);
            HistoryManager.Record rec = getItem(position);

            view.setTag(rec);
            itemNameTextView.setText(rec.m_title);

            Bitmap coverImage = null;
            // The image is cleared first so that a row whose protocol matches no branch below
            // shows no cover.
            coverImageView.setImageResource(0);

            // The detail line reads the played label, then the last play position and the total
            // duration, both formatted by secondsToString and joined by a slash.
            String detail = getString(R.string.played) + " : " +
                            com.mivania.smedia.Common.Str.secondsToString(rec.m_lastPlayPosition) + "/" +
                            com.mivania.smedia.Common.Str.secondsToString(rec.m_duration);
            FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(rec.m_path);
            if (fsi.protocol().length() == 0) {
                PreviewsManager.LocalManager lpm = MainApplication.getInstance().getLocalPreviewManager();
                if (fsi.isVideo()) { // 视频媒体
                    // queryPreview returns null when no preview is available yet; the generic
                    // video image stands in until a preview broadcast triggers a redraw.
                    coverImage = lpm.queryPreview(fsi.path());
                    if (coverImage == null)
                        coverImage = ResourceSet.videoImage;
                } else if (fsi.isAudio()) { // 音频媒体
                    coverImage = ResourceSet.audioImage;
                } else {
                    coverImage = ResourceSet.documentImage;
                }
                coverImageView.setImageBitmap(coverImage);
            } else if (fsi.isProtocol("smb")) {
                PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();

                if (fsi.isVideo()) { // 视频媒体
                    Settings settings = Settings.getInstance();
                    // Credentials come from the configured server that matches the path. If there
                    // is no matching server, or it has no user info, u and p stay null and the
                    // capture runs without them.
                    Settings.ServerInfo si = settings.findServerByBaseAddr(fsi.path());
                    String u = null;
                    String p = null;

                    if (si != null && si.m_userInfo != null) {
                        u = si.m_userInfo.m_user;
                        p = si.m_userInfo.m_pwd;
                    }
                    coverImage = npm.captureUrlScreen(fsi.path(), u, p, 0.15, false);
                    if (coverImage == null)
                        coverImage = ResourceSet.videoImage;
                } else if (fsi.isAudio()) { // 音频媒体
                    coverImage = ResourceSet.audioImage;
                } else {
                    coverImage = ResourceSet.documentImage;
                }
                coverImageView.setImageBitmap(coverImage);
            } else if (fsi.isProtocol("http") ||
                    fsi.isProtocol("rtsp") ||
                    fsi.isProtocol("rtmp")) {

                PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();

                if (fsi.isVideo()) { // 视频媒体
                    coverImage = npm.captureUrlScreen(fsi.path(), null, null, 0.15, false);
                    if (coverImage == null)
                        coverImage = ResourceSet.videoImage;
                } else if (fsi.isAudio()) { // 音频媒体
                    coverImage = ResourceSet.audioImage;
                } else {
                    coverImage = ResourceSet.documentImage;
                }
                coverImageView.setImageBitmap(coverImage);
            }

            itemNameTextView.setText(rec.m_title);
            itemDetailTextView.setText(detail);

            return view;
        }

        /**
         * pos is checked against m_items, and a tap is ignored while isOpening is set. Nothing
         * happens if the fragment is no longer attached to an activity, and only video or audio
         * items are played. Each player call runs on a background thread, then posts back to the
         * main thread to re-enable the list and clear the flag.
         */
        public void positionOnClick(int pos) {
            if (pos < m_items.size() && !isOpening) {
                HistoryManager.Record rec = getItem(pos);
                FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(rec.m_path);
                final MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    if (fsi.protocol().length() == 0) {
                        if (fsi.isVideo() || fsi.isAudio()) {
                            // The flag is set and the list disabled on the main thread before the
                            // background work starts, so a second tap cannot slip in during that
                            // work.
                            isOpening = true;
                            m_listView.setEnabled(false);
                            Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    LocalFragment.playMedia(fsi, null, activity);
                                    // 还原状态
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
                    } else if (fsi.isProtocol("smb")) {
                        Settings settings = Settings.getInstance();
                        Settings.ServerInfo si = settings.findServerByBaseAddr(fsi.path());
                        String u = null;
                        String p = null;

                        if (si != null && si.m_userInfo != null) {
                            u = si.m_userInfo.m_user;
                            p = si.m_userInfo.m_pwd;
                        }

                        // A separate item is built for the player so the credentials are attached
                        // to it. Extra info is set only when both user and password were found;
                        // otherwise the item has none.
                        FSInterface.FSIDirectoryItem tmp_fsi = new FSInterface.FSIDirectoryItem(rec.m_path);
                        if (u != null && p != null) {
                            Dictionary<String, Object> extraInfo = new Hashtable<String, Object>();
                            extraInfo.put("user", u);
                            extraInfo.put("pwd", p);
                            tmp_fsi.setExtraInfo(extraInfo);
                        }
                        final FSInterface.FSIDirectoryItem f_smb_fsi = tmp_fsi;

                        if (fsi.isVideo() || fsi.isAudio()) {
                            PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
                            // Pending network preview tasks are cancelled before a network item
                            // starts playing.
                            npm.cancelAllTask();

                            isOpening = true;
                            m_listView.setEnabled(false);

                            Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    SMBDirectoryFragment.playMedia(f_smb_fsi, null, activity);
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
                    } else if (fsi.isProtocol("http") || fsi.isProtocol("rtsp") || fsi.isProtocol("rtmp")) {
                        if (fsi.isVideo() || fsi.isAudio()) {
                            PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
                            npm.cancelAllTask();

                            isOpening = true;
                            m_listView.setEnabled(false);

                            Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    DLNAFragment.playMedia(fsi, null, activity);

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
                    }
                }
            }
        }
    }
}
