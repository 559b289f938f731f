/*
 * Builds and runs a queue of file downloads that it shows as a list. setDownloadTask or
 * setDownloadTasks resets the shared m_taskList and prepares the destination and temp directories.
 * addTask then turns each file, or each accepted sub item of a directory, into a DownloadTaskInfo
 * whose downloader writes under the temp directory. Once the view exists, a timer posts a tick to
 * the UI thread. Each tick advances running downloaders, shows the summed rate in the title,
 * starts a pending task while fewer than three run, moves finished files to their destination on a
 * background thread and refreshes the adapter. When the queue empties, the fragment asks
 * MainActivity to remove it, and tearing down the view stops every downloader still queued.
 */
package com.quametra.splayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mivania.smedia.Common;
import com.mivania.smedia.Common.FileUtil;
import com.mivania.smedia.DownloaderTask;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PreviewsManager;
import com.mivania.smedia.ThreadUtil;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadFragment extends ItemBaseFragment {
    /**
     * Pairs a downloader with the final path its file is moved to once it reaches status 2.
     * canceled keeps the tick from starting the task and picks the icon shown for an idle row.
     */
    public static class DownloadTaskInfo {
        public DownloaderTask downloader;
        public String moveToFilePath;
        public boolean canceled = false;
    }

    /**
     * Both stay null until onViewCreated, which is why setDownloadTask checks m_adapter before
     * notifying.
     */
    private DownloadListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    /**
     * The adapter is built over this same list. Removals made in onTickCount therefore change what
     * the list view shows once update is called.
     */
    private ArrayList<DownloadTaskInfo> m_taskList = new ArrayList<>();

    public DownloadFragment() {
    }

    /**
     * Returns false when fsi is neither a file nor a directory, or when nothing passes the type
     * filter. Paths are taken relative to fsi's parent: if parentPath gives "/share" for a
     * directory "/share/movies", then "/share/movies/a.mp4" gives "/movies/a.mp4". It is
     * downloaded to temp_dir + "/movies/a.mp4" and later moved to downloaded_dir_path +
     * "/movies/a.mp4".
     */
    public boolean addTask(FSInterface.FSIDirectoryItem fsi, String downloaded_dir_path, String temp_dir) {
        ArrayList<FSInterface.FSIDirectoryItem> item_list = new ArrayList<>();
        String base_path = fsi.parentPath();

        if ( fsi.isFile() ) {
            if ( fsi.isVideo() || fsi.isAudio() || fsi.isPicture() || fsi.isSubtitle() ||
                fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8") ) {
                item_list.add(fsi);
            }
        } else if ( fsi.isDirectory() ) {
            // Credentials are copied onto the directory only when both user and pwd are present,
            // so a half-filled extraInfo lists the directory without any.
            FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(fsi.path());
            Dictionary extraInfo = fsi.extraInfo();
            if ( extraInfo != null ) {
                Hashtable<String, String> ei = new Hashtable<>();
                String u = (String) extraInfo.get("user");
                String p = (String) extraInfo.get("pwd");
                if ( u != null && p != null ) {
                    ei.put("user", u);
                    ei.put("pwd", p);
                    dir.setExtraInfo(ei);
                }
            }
            // Every returned sub item passes through the same type filter used for a single file.
            FSInterface.FSIDirectoryItem[] items = dir.fetchAllSubItems();
            for ( FSInterface.FSIDirectoryItem item : items ) {
                if ( item.isVideo() || item.isAudio() || item.isPicture() || item.isSubtitle() ||
                    item.isType("pls") || item.isType("txt") || item.isType("m3u8")) {
                    item_list.add(item);
                }
            }
        } else {
            return false;
        }

        // Reached when the file type is not accepted or the directory has no accepted files. The
        // user is told before false is returned (through the application: the fragment is not
        // added yet when setDownloadTask and setDownloadTasks call this).
        if ( item_list.size() == 0 ) {
            Toast.makeText(MainApplication.getInstance(), R.string.prompt_not_found_any_media_file, Toast.LENGTH_SHORT).show();
            return false;
        }

        for ( FSInterface.FSIDirectoryItem item : item_list ) {
            // Credentials always come from the item passed in, not from each sub item, and default
            // to empty strings. If either value is missing, both are blanked so the downloader
            // never gets one without the other.
            Dictionary extraInfo = fsi.extraInfo();
            String u = "";
            String p = "";
            if ( extraInfo != null ) {
                u = (String)extraInfo.get("user");
                p = (String)extraInfo.get("pwd");
                if ( u == null || p == null ) {
                    u = "";
                    p = "";
                }
            }


            // Assumes every item path starts with base_path. Entries whose relative path or name
            // contains a ".." segment are skipped, so no joined destination or temp path carries
            // one.
            String relative_path = item.path().substring(base_path.length());
            if ( hasParentReference(relative_path) || hasParentReference(item.itemName()) ) {
                continue;
            }
            String dest_file_path = downloaded_dir_path + relative_path;
            // pick a free destination name: "name(0).ext", "name(1).ext", ...
            int index = 0;
            // Each candidate is rebuilt from the previous one. If /dl/a.mp4 exists, the next try
            // is /dl/a(0).mp4, and if that exists too, the name becomes "a(0)" and the next try is
            // /dl/a(0)(1).mp4.
            while ( FileUtil.isExisted(dest_file_path) ) {
                FSInterface.FSIDirectoryItem tmp_item = new FSInterface.FSIDirectoryItem(dest_file_path);
                String parent = tmp_item.parentPath();
                String name = tmp_item.itemNameWithoutExtension();
                String ext = tmp_item.extension();
                dest_file_path = parent + "/" + name + "(" + Integer.toString(index) + ")." + ext;
                index++;
            }

            DownloadTaskInfo ti = new DownloadTaskInfo();
            // The download first goes to temp_dir under its relative path. moveToFilePath is
            // only used once the task reaches status 2.
            ti.downloader = DownloaderTask.create(item.path(), u, p, temp_dir + relative_path);
            // This name is free only at the moment of adding, so the move step checks it again.
            ti.moveToFilePath = dest_file_path;
            m_taskList.add(ti);
        }
        return true;
    }

    /**
     * Splits on both "/" and "\" and reports true only for a segment that is exactly "..", so
     * "a..b" or "..." pass. A null path counts as having no reference.
     */
    private static boolean hasParentReference(String path) {
        if ( path == null ) {
            return false;
        }
        for ( String part : path.split("[/\\\\]") ) {
            if ( part.equals("..") ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the whole queue with the tasks for one item. It returns false if either directory
     * cannot be made or addTask accepts nothing, and on success it notifies the adapter only when
     * the view already exists.
     */
    public boolean setDownloadTask(FSInterface.FSIDirectoryItem fsi, String downloaded_dir_path, String temp_dir) {
       assert fsi != null; assert downloaded_dir_path != null; assert temp_dir != null;

        // Clearing first means a failed call leaves an empty queue rather than the old tasks.
        m_taskList.clear();
        if ( !FileUtil.isExisted(downloaded_dir_path) ) {
            if ( !FileUtil.makedirs(downloaded_dir_path) ) {
                return false;
            }
        }
        // temp_dir is deleted and recreated, so partial files left there by an earlier run are
        // discarded before new tasks point into it.
        FileUtil.remove(temp_dir);
        if ( !FileUtil.makedirs(temp_dir) ) {
            return false;
        }

        if ( addTask(fsi, downloaded_dir_path, temp_dir) ) {
            if ( m_adapter != null ) {
                m_adapter.notifyDataSetChanged();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does the same preparation as setDownloadTask for several items. It returns true once the
     * directories are ready, whatever addTask returns for each item, and it does not notify the
     * adapter; the next tick's update refreshes the list. If no item yields a task, the first tick
     * finds an empty queue and removes the fragment.
     */
    public boolean setDownloadTasks(ArrayList<FSInterface.FSIDirectoryItem> items, String downloaded_dir_path, String temp_dir) {
        m_taskList.clear();
        if ( !FileUtil.isExisted(downloaded_dir_path) ) {
            if ( !FileUtil.makedirs(downloaded_dir_path) ) {
                return false;
            }
        }
        FileUtil.remove(temp_dir);
        if ( !FileUtil.makedirs(temp_dir) ) {
            return false;
        }
        for ( FSInterface.FSIDirectoryItem fsi : items ) {
            addTask(fsi, downloaded_dir_path, temp_dir);
        }
        return true;
    }

    /**
     * Created in onViewCreated and cancelled in onDestroyView.
     */
    private Timer m_tickCountTimer = null;
    /**
     * Time at which the last tick finished. Starting at 0 lets the first tick run at once.
     */
    private long m_lastTickCountTime = 0;

    /**
     * Runs on the UI thread about every 300 ms. Its order of steps is: tick running tasks, update
     * the title and start one pending task, pull finished tasks out, move their files, refresh the
     * list, and close the fragment when nothing is left.
     */
    private void onTickCount() {
        // Only status 1 downloaders are ticked, and this happens before their rates are summed
        // below.
        for ( DownloadTaskInfo ti : m_taskList ) {
            if ( ti.downloader.getStatus() == 1 ) {
                ti.downloader.tickCount();
            }
        }

        {
            int startCount = 0;
            double downloadRate = 0;
            for (DownloadTaskInfo ti : m_taskList) {
                if (ti.downloader.getStatus() == 1) {
                    startCount += 1;
                    downloadRate += ti.downloader.getDownloadRate();
                }
            }
            // Rates are summed and divided by 1024 twice to show MB/s. For example, two tasks at
            // 1048576 and 524288 give 1572864 / 1024 / 1024 = 1.50, so the title shows the
            // download string followed by " - 1.50 MB/s".
            if (downloadRate > 0) {
                setTitle(String.format("%s - %.2f MB/s", getString(R.string.download), downloadRate / 1024.0 / 1024.0));
            } else {
                setTitle(getString(R.string.download));
            }
            // while fewer than three tasks are running, start the next pending one
            if (startCount < 3) {
                // Walks the list in order and breaks after the first start(true) that succeeds, so
                // at most one task starts per tick. If a start fails, the next eligible task is
                // tried, and canceled tasks are skipped.
                for (DownloadTaskInfo ti : m_taskList) {
                    if (!ti.canceled && (ti.downloader.getStatus() == 0 || ti.downloader.getStatus() == 3)) {
                        if (ti.downloader.start(true)) {
                            break;
                        }
                    }
                }
            }
        }

        // Finished tasks are collected first and removed in a second loop, because removing from
        // m_taskList inside its for-each would throw ConcurrentModificationException.
        ArrayList<DownloadTaskInfo> downloaded_task = new ArrayList<>();
        for ( DownloadTaskInfo ti : m_taskList ) {
            if ( ti.downloader.getStatus() == 2 ) {
                downloaded_task.add(ti);
            }
        }
        for ( DownloadTaskInfo ti : downloaded_task ) {
            m_taskList.remove(ti);
        }
        // move finished downloads from the temp directory to their destination
        for ( final DownloadTaskInfo ti : downloaded_task ) {
            if ( ti.moveToFilePath != null ) {
                // The move runs off the UI thread. The task has already left m_taskList, so the
                // adapter no longer shows it and onDestroyView no longer stops it.
                ThreadUtil.runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(ti.moveToFilePath);
                        String parent = fsi.parentPath();
                        String name = fsi.itemNameWithoutExtension();
                        String ext = fsi.extension();
                        // a name taken since the task was added: "name(0).ext", "name(1).ext", ...
                        int index = 0;
                        // Another file may have taken the chosen name since addTask ran, so free
                        // names are searched again here in the same way as in addTask.
                        while ( fsi.isExisted() ) {
                            String new_path = parent + "/" + name + "(" + Integer.toString(index++) + ")." + ext;
                            fsi = new FSInterface.FSIDirectoryItem(new_path);
                        }
                        // Moves the downloader's destination file to the name found above. If the
                        // move fails, prompt_failed_download_file is formatted with the source URL
                        // and shown.
                        if ( !FileUtil.moveFile(ti.downloader.getDestPath(), fsi.path()) ) {
                            String msg = String.format(getString(R.string.prompt_failed_download_file), ti.downloader.getUrl());
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        if ( m_adapter != null ) {
            m_adapter.update();
        }

        // Finished tasks were removed above, so this runs once every task has completed. The cast
        // requires the host activity to be a MainActivity.
        if ( m_taskList.size() == 0 ) {
            MainActivity activity = (MainActivity)getActivity();
            activity.removeFragment();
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
        // download_fragment must contain the downloadListView looked up in onViewCreated.
        return inflater.inflate(R.layout.download_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getString(R.string.download));

        m_listView = (ListView) getView().findViewById(R.id.downloadListView);
        // The adapter wraps m_taskList itself, not a copy, and reads entries from it by position.
        m_adapter = new DownloadListViewAdapter(getActivity(), m_taskList, m_listView);
        m_listView.setAdapter(m_adapter);

        // java.util.Timer fires on its own thread every 100 ms, starting at once. Each firing
        // posts to the UI thread, and the 300 ms check there drops posts that come too soon, so
        // onTickCount runs at most every 300 ms and only on the UI thread.
        m_tickCountTimer = new Timer();
        m_tickCountTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable(){
                    public void run(){
                        long curr = System.currentTimeMillis();
                        if ( curr - m_lastTickCountTime >= 300 ) {
                            onTickCount();
                            // The time is read after onTickCount returns, so the 300 ms gap counts
                            // from the end of the previous tick.
                            m_lastTickCountTime = System.currentTimeMillis();
                        }
                    }
                });
            }
        }, 0, 100);

        try {
            // Keeps the screen on while the view exists, and onDestroyView clears the flag.
            // Failures here are only logged.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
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
        // Cancelling stops new firings, then every queued downloader is stopped. Those not at
        // status 2 also get cleanup, and m_taskList itself is kept.
        m_tickCountTimer.cancel();
        m_tickCountTimer = null;

        for ( DownloadTaskInfo ti : m_taskList ) {
            ti.downloader.stop();
            if ( ti.downloader.getStatus() != 2 ) {
                ti.downloader.cleanup();
            }
        }

        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch ( Exception e ) {
            e.printStackTrace();
        }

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
     * Inner class, so rows read m_taskList from the enclosing fragment by position.
     */
    public class DownloadListViewAdapter extends ArrayAdapter<DownloadTaskInfo> {
        ListView m_listView = null;

        public DownloadListViewAdapter(Context context, ArrayList<DownloadTaskInfo> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * Fills one row from the task at position. It resets the progress ring, chooses a cover by
         * file type, then shows either progress or a status icon according to the downloader
         * status.
         */
        public void updateItemStatus(View convertView, int position) {
            DownloadTaskInfo  ti = DownloadFragment.this.m_taskList.get(position);
            convertView.setTag(ti);

            ImageView coverImageView = (ImageView) convertView.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView) convertView.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView) convertView.findViewById(R.id.itemDetailTextView);
            ImageView statusImageView = (ImageView) convertView.findViewById(R.id.statusImageView);
            DonutProgress downloadProgress = (DonutProgress) convertView.findViewById(R.id.downloadProgress);
            downloadProgress.setMax(100);
            downloadProgress.setProgress(0);
            downloadProgress.setFinishedStrokeColor(Color.rgb(121,113,99));
            downloadProgress.setUnfinishedStrokeColor(Color.rgb(210,210,210));
            // Sizes come from dimension resources and are truncated to int pixels.
            int ts = (int)getResources().getDimension(R.dimen.downlodListViewProgressTextSize);
            downloadProgress.setTextSize(ts);
            downloadProgress.setTextColor(Color.BLACK);
            int sw = (int)getResources().getDimension(R.dimen.downloadListViewDownloadProgressWidth);
            downloadProgress.setFinishedStrokeWidth(sw);
            downloadProgress.setUnfinishedStrokeWidth(sw);


            String url = ti.downloader.getUrl();
            // Built from the source URL, so the type checks and the displayed name reflect the
            // remote item, not the local destination.
            FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(url);
            PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();

            if ( fsi.isVideo() ) {
                Bitmap coverImage = null;
                // For smb, a frame is captured with the item's credentials, and videoImage is used
                // when nothing comes back.
                if ( fsi.isProtocol("smb") ) {
                    String u = "", p = "";
                    Dictionary extraInfo = fsi.extraInfo();
                    if ( extraInfo != null ) {
                        u = (String) extraInfo.get("user");
                        p = (String) extraInfo.get("pwd");
                    }

                    coverImage = npm.captureUrlScreen(fsi.path(), u, p, 0.15, false);
                    if ( coverImage == null ) {
                        coverImage = ResourceSet.videoImage;
                    }
                } else if ( fsi.isProtocol("upnp") ) {
                    // For upnp, a capture is tried only when the item has a non-empty "uri"
                    // property, with the same fallback.
                    String uri = (String)fsi.queryProperty("uri");
                    if ( uri != null && uri.length() > 0 ) {
                        coverImage = npm.captureUrlScreen(uri, null, null, 0.15, false);
                    }

                    if ( coverImage == null ) {
                        coverImage = ResourceSet.videoImage;
                    }
                } else if ( fsi.isProtocol("http")  || fsi.isProtocol("rtsp") || fsi.isProtocol("rtmp") ) {
                    // Stream protocols get a fixed icon with no capture.
                    coverImage = ResourceSet.iconLiveNooSignal;
                } else {
                    coverImage = ResourceSet.videoImage;
                }
                coverImageView.setImageBitmap(coverImage);
            } else if ( fsi.isAudio() ) {
                coverImageView.setImageBitmap(ResourceSet.audioImage);
            } else if ( fsi.isPicture() ) {
                coverImageView.setImageBitmap(ResourceSet.picturesImage);
            } else if ( fsi.isSubtitle() ) {
                coverImageView.setImageBitmap(ResourceSet.documentImage);
            } else if ( fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8") ) {
                coverImageView.setImageBitmap(ResourceSet.documentImage);
            } else {
                coverImageView.setImageBitmap(ResourceSet.documentImage);
            }

            itemNameTextView.setText(fsi.itemName());

            // Defaults are reset before the switch so that each status sets only what differs.
            itemDetailTextView.setText("");
            statusImageView.setImageResource(android.R.color.transparent);
            downloadProgress.setVisibility(View.GONE);

            // Status 1 shows the ring and sizes, 3 and 4 show their icons, 2 shows nothing, and
            // all other values fall to the default branch.
            switch ( ti.downloader.getStatus() ) {
                case 1: {
                    statusImageView.setVisibility(View.GONE);
                    downloadProgress.setVisibility(View.VISIBLE);

                    double progress = ti.downloader.getProgress();
                    downloadProgress.setEnabled(true);
                    downloadProgress.setVisibility(View.VISIBLE);
                    // The ratio is turned into a whole percent by truncation: 0.425 becomes 42.
                    downloadProgress.setProgress((int) (progress * 100));
                    long downloaded_size = ti.downloader.getDownloadedSize();
                    long total_size = ti.downloader.getTotalSize();

                    String dstr = Common.Str.filesizeToString(downloaded_size);
                    String tstr = Common.Str.filesizeToString(total_size);
                    // Shows the downloaded size next to the total size as "downloaded / total",
                    // for example "12 MB / 40 MB".
                    String detail = String.format("%s / %s", dstr, tstr);
                    itemDetailTextView.setText(detail);
                } break;
                case 2: {
                    statusImageView.setImageResource(android.R.color.transparent);
                    downloadProgress.setVisibility(View.GONE);
                } break;
                case 3: {
                    statusImageView.setImageBitmap(ResourceSet.btnDownload);
                    statusImageView.setEnabled(true);
                    statusImageView.setVisibility(View.VISIBLE);
                    downloadProgress.setEnabled(false);
                    downloadProgress.setVisibility(View.GONE);
                } break;
                case 4: {
                    statusImageView.setImageBitmap(ResourceSet.btnError);
                    statusImageView.setEnabled(true);
                    statusImageView.setVisibility(View.VISIBLE);
                    downloadProgress.setEnabled(false);
                    downloadProgress.setVisibility(View.GONE);
                } break;
                default: {
                    // Covers status 0 and any unlisted value. Canceled tasks show the download
                    // icon, and others show the process icon.
                    if ( !ti.canceled ) {
                        statusImageView.setImageBitmap(ResourceSet.btnProcess);
                    } else {
                        statusImageView.setImageBitmap(ResourceSet.btnDownload);
                    }
                    statusImageView.setEnabled(true);
                    statusImageView.setVisibility(View.VISIBLE);
                    downloadProgress.setEnabled(false);
                    downloadProgress.setVisibility(View.GONE);
                }
            }
        }

        public void update() {
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, so each row
            // gets its own tag and listener.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.download_listview_item, parent, false);

            final DownloadTaskInfo ti = DownloadFragment.this.m_taskList.get(position);
            view.setTag(ti);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is read back from the row's tag, not from the captured ti.
                    Object tag = v.getTag();
                    if ( tag != null && tag instanceof DownloadTaskInfo ) {
                        DownloadTaskInfo ti = (DownloadTaskInfo) tag;
                        // Stopping a failed or started task marks it canceled. Otherwise a click
                        // toggles canceled, and clearing it lets a later tick start the task again
                        // while its status is 0 or 3 (stopped).
                        if ( ti.downloader.getStatus() == 4 ) {
                            ti.downloader.stop();
                            ti.canceled = true;
                        } else if ( ti.downloader.isStarted() ) {
                            ti.downloader.stop();
                            ti.canceled = true;
                        } else {
                            if ( !ti.canceled ) {
                                ti.canceled = true;
                            } else {
                                ti.canceled = false;
                            }
                        }
                        // Redraws the list so the icon matches the new canceled flag at once,
                        // without waiting for the next tick.
                        update();
                    }
                }
            });

            updateItemStatus(view, position);

            return view;
        }
    }
}
