/*
 * Runs a queue of file copy or move jobs and shows them in a list with a progress ring per job.
 * addTask queues a CopyTask, and a 100 ms timer drives onTickCount on the UI thread at most every
 * 300 ms. Each tick updates the per-task rate statistics, shows the summed rate in the title, and
 * starts the next idle task when none is copying, so only one copies at a time. It also drops
 * finished tasks and redraws the list, and asks the activity to remove the fragment once the queue
 * is empty. Each CopyTask copies on its own worker thread, and tapping a row toggles a task
 * between queued and cancelled.
 */
package com.quametra.splayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PreviewsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FileCopyFragment extends ItemBaseFragment {

    //region [variables]
    private FileCopyListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    /**
     * This same list object is handed to the adapter, so adding or removing tasks here changes
     * what the list view shows after the next update().
     */
    private ArrayList<CopyTask> m_taskList = new ArrayList<>();
    //endregion

    //region [constructors]
    public FileCopyFragment() {
    }

    //endregion

    //region [interfaces]
    public boolean addTask(String src, String dest, boolean is_cut) {
        // Queues a job only when the source exists and the destination does not, returning false
        // otherwise. Nothing starts here; the tick loop picks the task up later.
        java.io.File sf = new java.io.File(src);
        java.io.File sd = new java.io.File(dest);
        boolean ret = false;
        if (sf.exists() && sd.exists() == false) {
            FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(dest);
            // The destination's parent directories are created up front so that opening the output
            // stream in CopyTask.run can succeed.
            com.mivania.smedia.Common.FileUtil.makedirs(fsi.parentPath());
            CopyTask ct = new CopyTask(src, dest, is_cut);
            m_taskList.add(ct);
            ret = true;
        }
        return ret;
    }

    public int taskCount() {
        return m_taskList.size();
    }



    /**
     * Called on the UI thread from the timer. The first pass feeds each copying task's one-second
     * statistics tick, so the rates summed next are current.
     */
    private void onTickCount() {
        for (CopyTask ti : m_taskList) {
            if (ti.getStatus() == CopyTask.COPYING_T) {
                ti.tickCount();
            }
        }

        int startCount = 0;
        double copyRate = 0.0;
        for (CopyTask ti : m_taskList) {
            if (ti.getStatus() == CopyTask.COPYING_T) {
                startCount++;
                copyRate += ti.getCopyedRate();
            }
        }

        // The summed rate is divided by 1024 twice, so a sum of 2097152 shows as "2.00 MB/s"; a
        // zero sum shows the plain title.
        if (copyRate > 0.0) {
            setTitle(String.format("%s - %.2f MB/s", getString(R.string.copy), copyRate / 1024.0 / 1024.0));
        } else {
            setTitle(getString(R.string.copy));
        }

        // Only when no task is COPYING_T does a new one start, which keeps copies strictly one at
        // a time. Failed, cancelled or done tasks do not count as copying.
        if (startCount < 1) {
            //start a task
            for (CopyTask ti : m_taskList) {
                if (ti.cancelled == false && ti.getStatus() == CopyTask.NONE_T) {
                    // start() returns true in every case, so this break always fires after the
                    // first idle, non-cancelled task.
                    if (ti.start()) {
                        break;
                    }
                }
            }
        }

        //check doned task, remove them
        ArrayList<CopyTask> done_tasks = new ArrayList<>();
        // Done tasks are collected first and removed in a second loop, because removing from
        // m_taskList while iterating it with for-each would throw ConcurrentModificationException.
        for (CopyTask ti : m_taskList) {
            if (ti.getStatus() == CopyTask.DONE_T) {
                done_tasks.add(ti);
            }
        }
        for (CopyTask ti : done_tasks) {
            m_taskList.remove(ti);
        }

        if (m_adapter != null) {
            m_adapter.update();
        }

        // An empty queue closes this screen. The view's teardown in onDestroyView then stops
        // whatever is left, which here is nothing.
        if (m_taskList.size() == 0) {
            MainActivity activity = (MainActivity)getActivity();
            activity.removeFragment();
        }
    }
    //endregion

    //region [life cycle]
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
        return inflater.inflate(R.layout.filecopy_fragment, container, false);
    }

    /**
     * Time of the last onTickCount run, used to throttle the 100 ms timer down to one tick per 300
     * ms.
     */
    private long m_lastTickCountTime = 0;
    private Timer m_tickCountTimer = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getString(R.string.move));

        m_listView = (ListView) getView().findViewById(R.id.filecopyListView);

        m_adapter = new FileCopyListViewAdapter(getActivity(), m_taskList, m_listView);
        m_listView.setAdapter(m_adapter);

        // The TimerTask runs on the timer's own thread, so the real work is posted to the UI
        // thread, where the list and title may be touched.
        m_tickCountTimer = new Timer();
        m_tickCountTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tick in flight when the fragment is detached finds no activity and is dropped.
                android.app.Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long curr = System.currentTimeMillis();
                        // Timer ticks come every 100 ms, so with this check onTickCount runs on
                        // roughly every third tick.
                        if (curr - m_lastTickCountTime >= 300) {
                            onTickCount();
                            m_lastTickCountTime = System.currentTimeMillis();
                        }

                    }
                });
            }
        },0,100);
        try {
            // The screen is kept on while the copy screen is shown; onDestroyView clears the flag
            // again.
            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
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

        // The timer is cancelled first so no further tick can start a task while the remaining
        // ones are stopped below.
        m_tickCountTimer.cancel();
        m_tickCountTimer = null;

        // stop() joins a started worker thread, so this loop blocks the UI thread until each
        // running copy leaves its read loop. Any destination file of a task that did not reach
        // DONE_T is deleted.
        for (CopyTask ti : m_taskList) {
            ti.stop();
            if (ti.getStatus() != CopyTask.DONE_T) {
                ti.cleanup();
            }
        }
        try {
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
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
    //endregion

    //region [copy task]
    public static class CopyTask {
        public File src_file;
        public File dest_file;
        public boolean is_cut = true;

        /**
         * Task states: NONE_T is queued, COPYING_T is set by run(), and the other three are end
         * states, though the row click can set CANCELLED_T and NONE_T directly.
         */
        public static final int NONE_T            = 0;
        public static final int COPYING_T         = 1;
        public static final int CANCELLED_T       = 2;
        public static final int FAILED_T          = 3;
        public static final int DONE_T            = 4;

        private int status = NONE_T;

        public CopyTask(String src, String dest, boolean cut) {
            src_file = new File(src);
            dest_file = new File(dest);
            is_cut = cut;
        }


        /**
         * Byte counts are added by the worker thread, while the UI thread ticks and reads rates,
         * so the updates are done under this object's monitor.
         */
        com.mivania.smedia.Common.Misc.Statistics stat = new com.mivania.smedia.Common.Misc.Statistics();
        /**
         * Time of the last one-second statistics tick for this task, kept separate from the
         * fragment's 300 ms throttle.
         */
        long lastTickCountTime = 0;

        /**
         * Body of the worker thread started by start(). It copies in 1024-byte chunks until end of
         * file or until stop() clears isRunning, setting FAILED_T if opening or any read or write
         * throws.
         */
        public void run() {
            status = COPYING_T;
            long length = src_file.length();
            long counter = 0;

            byte[] buffer = new byte[1024];
            FileInputStream fin = null;
            FileOutputStream fout = null;
            // a failed open still falls through to the status checks below
            try {
                fin = new FileInputStream(src_file);
            } catch (Exception e) {
                status = FAILED_T;
            }
            if (fin != null) {
                try {
                    fout = new FileOutputStream(dest_file);
                } catch (Exception e) {
                    status = FAILED_T;
                }
            }
            if (fout != null) {
                try {
                    while (isRunning) {
                        int read = fin.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        synchronized (stat) {
                            stat.receivedBytes(read,0);
                        }
                        fout.write(buffer,0,read);
                        counter += read;

                        synchronized (stat) {
                            stat.sentBytes(read,0);
                        }

                    }

                    fin.close();
                    fout.close();
                } catch (Exception e) {
                    status = FAILED_T;
                }
            }
            // both streams are closed on every path, also when opening or copying failed
            org.apache.commons.io.IOUtils.closeQuietly(fin);
            org.apache.commons.io.IOUtils.closeQuietly(fout);

            // A stop() request that ended the loop overrides FAILED_T with CANCELLED_T.
            if (!isRunning) {
                status = CANCELLED_T;
            }
            // The status checks run in order, so a match here overrides both FAILED_T and
            // CANCELLED_T. The count is compared with the source length taken before copying; an
            // empty source reads -1 at once, giving 0 == 0 and DONE_T.
            if (counter == length) {
                status = DONE_T;
                // For a move, the source is deleted only after the copy is counted as complete.
                if (is_cut) {
                    src_file.delete();
                }
            }
        }



        public int getStatus() {
            return status;
        }

        public double getCopyedRate() {
            return stat.downloadRate();
        }

        /**
         * Compares the current on-disk sizes of both files, e.g. 25 MB written of a 100 MB source
         * gives 0.25. An empty source reports 1.0 instead of dividing by zero.
         */
        public double getProgress() {
            return getTotalSize() == 0 ? 1.0 : (double)getCopyedSize() / getTotalSize();
        }

        public long getCopyedSize() {
            return dest_file.length();
        }

        public long getTotalSize() {
            return src_file.length();
        }

        /**
         * Written by start() and stop() on the UI thread and polled by the worker loop, hence
         * volatile.
         */
        volatile boolean isRunning = false;
        Thread workingThread = null;

        /**
         * A second call while the flag is still set does nothing, so the worker thread is created
         * at most once per start/stop cycle.
         */
        public boolean start() {
            if (!isStarted()) {
                isRunning = true;
                workingThread = new Thread() {
                    @Override
                    public void run() {
                        com.quametra.splayer.FileCopyFragment.CopyTask.this.run();
                    }
                };
                workingThread.start();
            }

            return true;
        }

        /**
         * Clears the flag, waits for the worker to leave its loop, then deletes a partial
         * destination via cleanup().
         */
        public void stop() {
            if (isStarted()) {
                isRunning = false;
                try {
                    workingThread.join();
                    this.cleanup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Removes the destination file unless the copy reached DONE_T.
         */
        public void cleanup() {
            if (status != DONE_T && dest_file.exists() ) {
                dest_file.delete();
            }
        }

        /**
         * Reflects the run flag rather than the thread's state; only stop() clears it, so it stays
         * true after run() returns on its own.
         */
        public boolean isStarted() {
            return isRunning;

        }

        /**
         * Set by tapping a row; onTickCount skips cancelled tasks when picking the next one to
         * start.
         */
        public boolean cancelled = false;

        /**
         * Called every 300 ms by onTickCount but advances the statistics at most once per second.
         */
        public void tickCount() {
            if (isStarted()) {
                long curr = System.currentTimeMillis();
                if (curr - lastTickCountTime >= 1000) {
                    synchronized (stat) {
                        stat.secondTick();
                    }
                    lastTickCountTime = System.currentTimeMillis();
                }
            }

        }



    }
    //endregion

    //region [adapter]
    public class FileCopyListViewAdapter extends ArrayAdapter<CopyTask> {

        ListView m_listView = null;

        /**
         * The task list passed in is the fragment's m_taskList, which updateItemStatus and getView
         * also read directly.
         */
        public FileCopyListViewAdapter(Context context, ArrayList<CopyTask> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * Binds one row to the task at the given position, resetting every widget first so no
         * state from an earlier binding survives.
         */
        public void updateItemStatus(View convertView, int position) {
            CopyTask ti = m_taskList.get(position);

            convertView.setTag(ti);

            ImageView coverImageView = (ImageView) convertView.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView) convertView.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView) convertView.findViewById(R.id.itemDetailTextView);

            RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.fileCopyStateWrap);
            ImageView statusImageView = (ImageView)convertView.findViewById(R.id.statusImageView);

            DonutProgress fileCopyProgress= (DonutProgress) convertView.findViewById(R.id.fileCopyProgress);
            fileCopyProgress.setMax(100);
            fileCopyProgress.setProgress(0);
            fileCopyProgress.setFinishedStrokeColor(Color.rgb(121,113,99));
            fileCopyProgress.setUnfinishedStrokeColor(Color.rgb(210,210,210));

            int ts = (int)getResources().getDimension(R.dimen.fileCopyListViewProgressTextSize);
            fileCopyProgress.setTextSize(ts);
            fileCopyProgress.setTextColor(Color.BLACK);
            int sw = (int)getResources().getDimension(R.dimen.fileCopyListViewProgressWidth);
            fileCopyProgress.setFinishedStrokeWidth(sw);
            fileCopyProgress.setUnfinishedStrokeWidth(sw);

            String url = ti.src_file.getPath();
            FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(url);

            PreviewsManager.LocalManager lpm = MainApplication.getInstance().getLocalPreviewManager();

            // Videos use a cached preview when one exists; every other type falls back to a fixed
            // icon.
            if (fsi.isVideo()) {
                Bitmap coverImage = lpm.queryPreview(fsi.path());
                if (coverImage == null) {
                    coverImageView.setImageBitmap(ResourceSet.videoImage);
                } else {
                    coverImageView.setImageBitmap(coverImage);
                }
            } else if (fsi.isAudio()) {
                coverImageView.setImageBitmap(ResourceSet.audioImage);
            } else if (fsi.isPicture()) {
                coverImageView.setImageBitmap(ResourceSet.picturesImage);
            } else if (fsi.isSubtitle()) {
                coverImageView.setImageBitmap(ResourceSet.documentImage);
            } else if (fsi.isType("pls") || fsi.isType("txt") || fsi.isType("m3u8")) {
                coverImageView.setImageBitmap(ResourceSet.documentImage);
            }  else {
                coverImageView.setImageBitmap(ResourceSet.documentImage);
            }

            itemNameTextView.setText(fsi.itemName());
            itemDetailTextView.setText("");
            // Defaults before the switch: no status icon, hidden progress ring, empty detail text.
            statusImageView.setImageResource(android.R.color.transparent);
            fileCopyProgress.setVisibility(View.GONE);

            int copy_status = ti.getStatus();
            switch (copy_status) {
                case CopyTask.COPYING_T: {
                    statusImageView.setVisibility(View.GONE);
                    fileCopyProgress.setVisibility(View.VISIBLE);

                    double progress = ti.getProgress();

                    fileCopyProgress.setEnabled(true);
                    fileCopyProgress.setVisibility(View.VISIBLE);
                    // Progress is a fraction from getProgress, scaled to the ring's max of 100,
                    // e.g. 0.256 becomes 25.
                    fileCopyProgress.setProgress((int)(100 * progress));

                    long copyed_size = ti.getCopyedSize();
                    long total_size = ti.getTotalSize();
                    String dstr = com.mivania.smedia.Common.Str.filesizeToString(copyed_size);
                    String tstr = com.mivania.smedia.Common.Str.filesizeToString(total_size);
                    String detail = String.format("%s / %s", dstr, tstr);

                    itemDetailTextView.setText(detail);
                }
                break;
                case CopyTask.CANCELLED_T: {
                    statusImageView.setImageBitmap(ResourceSet.btnDownload);
                    statusImageView.setEnabled(true);
                    statusImageView.setVisibility(View.VISIBLE);

                    fileCopyProgress.setEnabled(false);
                    fileCopyProgress.setVisibility(View.GONE);
                }
                break;
                case CopyTask.FAILED_T: {

                    statusImageView.setImageBitmap(ResourceSet.btnError);
                    statusImageView.setEnabled(true);
                    statusImageView.setVisibility(View.VISIBLE);

                    fileCopyProgress.setEnabled(false);
                    fileCopyProgress.setVisibility(View.GONE);
                }
                break;
                case CopyTask.DONE_T: {

                    // deleted

                    statusImageView.setImageResource(android.R.color.transparent);
                    fileCopyProgress.setVisibility(View.GONE);
                }
                break;
                // NONE_T rows show a queued icon, or the cancelled icon when the user has set the
                // cancelled flag.
                default: {
                    if (ti.cancelled == false) {
                        statusImageView.setImageBitmap(ResourceSet.btnProcess);
                    } else {
                        statusImageView.setImageBitmap(ResourceSet.btnDownload);
                    }

                    statusImageView.setEnabled(true);
                    statusImageView.setVisibility(View.VISIBLE);

                    fileCopyProgress.setEnabled(false);
                    fileCopyProgress.setVisibility(View.GONE);
                }
                break;
            }

        }

        public void update() {
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CopyTask ti = m_taskList.get(position);

            View resView;

            // A fresh row is inflated for every call and convertView is never reused. The task is
            // stored as the tag so the click handler can find it.
            resView = LayoutInflater.from(getContext()).inflate(R.layout.filecopy_listview_item, parent, false);
            resView.setTag(ti);
            resView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof CopyTask) {
                        CopyTask ti = (CopyTask) tag;

                        // Failed or running tasks are stopped and marked cancelled. An idle task
                        // toggles between cancelled and queued, writing status directly so the
                        // tick loop will skip or pick it again.
                        int copy_status = ti.getStatus();
                        if (copy_status == CopyTask.FAILED_T) {
                            ti.stop();
                            ti.cancelled = true;
                        } else if (ti.isStarted()) {
                            ti.stop();
                            ti.cancelled = true;
                        } else {
                            if (ti.cancelled == false) {
                                ti.cancelled = true;
                                ti.status = CopyTask.CANCELLED_T;
                            } else {
                                ti.cancelled = false;
                                ti.status = CopyTask.NONE_T;
                            }
                        }
                        update();
                    }
                }
            });

            updateItemStatus(resView,position);

            // Return the completed view to render on screen
            return resView;
        }
    }
    //endregion

}
