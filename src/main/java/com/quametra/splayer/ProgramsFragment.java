/*
 * Shows a list of stream programs as a grid of preview tiles and lets the user play, add,
 * favorite, delete, rename and batch-handle them. A caller first fills the list with loadPrograms
 * or loadPlaylist. onViewCreated then wires the grid, the local broadcast receiver and the ad
 * banner, and onDestroyView writes edits back to the source file and unregisters the receiver. All
 * actions share m_programs, and every add, delete or rename sets m_isModified, which with
 * m_readOnly and m_filePath decides whether anything is saved. The inner adapter reads m_programs
 * directly, so each change is followed by notifyDataSetChanged to redraw the grid.
 */
package com.quametra.splayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivania.smedia.ContainerDirectory;
import com.mivania.smedia.FSInterface;
import com.mivania.smedia.PlayerActivity;
import com.mivania.smedia.PreviewsManager;
import com.mivania.smedia.TransferStation;

import eltos.simpledialogfragment.SimpleDialog;
import eltos.simpledialogfragment.form.FormElement;
import eltos.simpledialogfragment.form.Input;
import eltos.simpledialogfragment.form.SimpleFormDialog;
import eltos.simpledialogfragment.list.SimpleListDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Grid of the records in m_programs. Edits stay in memory and are written to m_filePath, in that
 * file's format (M3U8, PLS or TXT), in onDestroyView, and only when the list is writable, the path
 * is non-empty and something was changed.
 */
public class ProgramsFragment extends ItemBaseFragment {
    /**
     * Created in setupUIItems, so it stays null until onViewCreated has run.
     */
    private GridView    m_programsGridView = null;
    /**
     * May still be null when loadPrograms or onRefreash is called before the view exists, which is
     * why both check it first.
     */
    private ItemsAdapter    m_adapter = null;
    /**
     * Target of the save in onDestroyView. loadPrograms resets it to an empty string, so lists
     * handed over that way are never written to disk.
     */
    private String m_filePath = "";
    /**
     * When true, the item menu has no delete or rename, batch delete does nothing, and
     * onDestroyView skips the save.
     */
    private boolean m_readOnly = false;

    /**
     * Starts as an empty list so getCount can run before any load. loadPrograms and loadPlaylist
     * replace it wholesale instead of editing it.
     */
    private Programs m_programs = new Programs("");
    /**
     * Set by adding, deleting, renaming and batch deleting. It is one of the conditions
     * onDestroyView checks before writing the file.
     */
    private boolean m_isModified = false;
    /**
     * Kept so unregisterNotifications can remove the same receiver. It is null whenever none is
     * registered.
     */
    private BroadcastReceiver m_receiver = null;
    /**
     * Built once and reused, so a recreated view gets the same ad view moved into its new
     * container.
     */
    private ADLBanner m_banner = null;

    /**
     * Needs the inflated view, because it finds the grid through getView(). It connects taps, item
     * long presses, empty-space long presses and the search button to the handlers below.
     */
    private void setupUIItems() {
        m_adapter = new ItemsAdapter(getActivity());
        m_programsGridView = (GridView) getView().findViewById(R.id.programsGridView);
        m_programsGridView.setAdapter(m_adapter);

        // A tap only passes its position on. All lookup and playback happen in
        // ItemsAdapter.positionOnClick.
        m_programsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                m_adapter.positionOnClick(position);
            }
        });

        // Returning true consumes the long press, so the click listener does not also fire for the
        // same gesture.
        m_programsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                m_adapter.positionOnLongPressed(pos, view);
                return true;
            }
        });


        // The cast assumes the host is a MainActivity, which the search button and dialogs need
        // for addFragment and showing dialogs.
        final MainActivity activity = (MainActivity)getActivity();
        // This detector receives every touch on the grid; a long press on its empty space opens the
        // "new program" menu, and one on an item is left to the per-item long-click handler.
        final GestureDetector longPressgestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent e) {
                // pointToPosition returns INVALID_POSITION only for points on no item, such as the
                // empty area below the last row. That split keeps this menu from competing with
                // the item popup.
                if (m_programsGridView.pointToPosition((int) e.getX(), (int) e.getY()) != AdapterView.INVALID_POSITION)
                    return;
                // The menu has a single entry. The chosen text is later matched back against the
                // same string resource to pick the action.
                String[] menu_items = { getString(R.string.new_program_name) };
                SimpleListDialog.build()
                        .choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
                        .items(menu_items)
                        .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener() {
                            @Override
                            public void onResult(ArrayList<Integer> selected_pos) {
                                // A null or empty selection means nothing was chosen, so the
                                // dialog closes without effect.
                                if (selected_pos != null && selected_pos.size() != 0) {
                                    int pos = selected_pos.get(0).intValue();
                                    if (pos < menu_items.length) {
                                        String sel = menu_items[pos];
                                        if (sel.equals(getString(R.string.new_program_name))) {
                                            ArrayList<FormElement> elems = new ArrayList<FormElement>();
                                            // The two field names, "programName" and "Url", are
                                            // the keys read back from the result extras when the
                                            // positive button is pressed.
                                            elems.add(Input.name("programName").hint(getString(R.string.program_name)).text(""));
                                            elems.add(Input.name("Url").hint(getString(R.string.program_url)).text(""));

                                            // fields() takes an array, so the list is copied
                                            // element by element.
                                            FormElement[] final_items = new FormElement[elems.size()];
                                            for (int i = 0; i < elems.size(); i++)
                                                final_items[i] = elems.get(i);

                                            SimpleFormDialog.build()
                                                    .title( getString(R.string.prompt_new_program_name))
                                                    .fields(final_items)
                                                    .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                                        @Override
                                                        public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                                            // Any other button leaves the list untouched.
                                                            if (which == BUTTON_POSITIVE) {
                                                                String name = extras.getString("programName");
                                                                String url = extras.getString("Url");
                                                                // Both the name and the URL must be non-empty.
                                                                // Otherwise the entry is dropped without a message.
                                                                if (name != null &&
                                                                        name.length() != 0 &&
                                                                        url != null &&
                                                                        url.length() != 0) {

                                                                    FSInterface.FSIDirectoryItem path_fsi = new FSInterface.FSIDirectoryItem(url);
                                                                    // Only URLs whose protocol tests as http, rtmp or
                                                                    // rtsp are kept. For example, an rtmp address is
                                                                    // added, while any other protocol is ignored without
                                                                    // feedback.
                                                                    if (path_fsi.isProtocol("http") ||
                                                                            path_fsi.isProtocol("rtmp") ||
                                                                            path_fsi.isProtocol("rtsp")) {

                                                                        // New entries get an empty group, just like entries
                                                                        // loaded from PLS or TXT files.
                                                                        Programs.Record rec = new Programs.Record(name, url, "");
                                                                        // The grid is redrawn only when addProgram reports
                                                                        // success, but m_isModified is set in both cases.
                                                                        if (m_programs.addProgram(rec))
                                                                            m_adapter.notifyDataSetChanged();

                                                                        m_isModified = true;
                                                                    }
                                                                }

                                                            }
                                                            return true;
                                                        }
                                                    })
                                                    .show(getActivity(), "createProgram");

                                        }
                                    }
                                }

                            }
                        })
                        .show(activity, "createProgramsItemsTag");
            }
        });
        // Every touch goes to the detector first. When it returns false, the grid still handles
        // the event itself, so scrolling and item clicks keep working.
        m_programsGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return longPressgestureDetector.onTouchEvent(motionEvent);
            }
        });


        // The search screen receives this fragment's m_programs reference and title, and is pushed
        // onto the activity's fragment stack.
        setRightButton(R.drawable.btn_search, new Runnable() {
            @Override
            public void run() {
                ProgramsSearchFragment frag = new ProgramsSearchFragment();
                frag.setTopFragment(false);
                frag.setPrograms(m_programs);
                frag.setTitle(m_title);
                activity.addFragment(frag);
            }
        });
    }

    /**
     * Listens on two actions: this package's Common tag and the media library's Common tag. Only
     * the library's preview-image-changed notice with status true leads to a redraw.
     */
    protected void registerNotifications () {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.getInstance().getNotifyTag());
        filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    // The log line prints the action of every received intent, including ones that
                    // are then ignored.
                    Common.Debug.d("ProgramsFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());

                    // Intents carrying this package's own tag pass the filter but match no branch
                    // here.
                    if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
                        String name = intent.getStringExtra("name");
                        String url = intent.getStringExtra("url");
                        boolean status = intent.getBooleanExtra("status" , false);
                        // A missing name extra would throw on equals. The catch below prints the
                        // exception, so a malformed intent does not escape the receiver.
                        if (name.equals(PreviewsManager.NetManager.NOTI_NET_PREVIEW_IMAGE_CHANGED) && m_adapter != null) {
                            if (status) {
                                // The URL is passed on, but updateItemStatus redraws the whole
                                // grid, which makes getView ask for every preview again.
                                m_adapter.updateItemStatus(url);
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Registered from onViewCreated and removed in onDestroyView, so the receiver lives
        // exactly as long as the view.
        lbm.registerReceiver(m_receiver, filter);
    }

    /**
     * The null check and the reset to null make a second call harmless.
     */
    protected void unregisterNotifications () {
        if (m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }


    /**
     * Takes programs.newPrograms() rather than the passed object. It clears the file path, so this
     * list is never saved by onDestroyView, and it always returns true.
     */
    public boolean loadPrograms (Programs programs, boolean is_readonly){
        m_programs = programs.newPrograms();
        m_readOnly = is_readonly;
        m_filePath = "";

        // If the view does not exist yet, there is nothing to redraw. The grid reads m_programs
        // when it is built later.
        if (m_adapter != null)
            m_adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Chooses the parser by file type. For m3u8, pls and txt, a null directory returns false and leaves
     * the current list and path untouched. Any other type keeps the old list but still records the
     * path and returns true. Entries are added in the order given by LocalFragment.sortByName, not
     * in file order.
     */
    public boolean loadPlaylist (String path, boolean is_readonly) {

        // Builds an item from the path only to ask its file type. The three branches differ only
        // in which extra fields they read.
        FSInterface.FSIDirectoryItem path_fsi = new FSInterface.FSIDirectoryItem(path);
        if (path_fsi.isType("m3u8")) {
            Programs pgs = new Programs(path_fsi.title());
            // A null directory returns false before m_programs, m_readOnly or m_filePath are
            // touched.
            FSInterface.FSIDirectory m3u8 = FSInterface.FSIDirectory.directoryWithUrl(path);
            if (m3u8 == null)
                return false;

            // fetch must run before items(), because it loads the entries that the loop below
            // copies.
            m3u8.fetch();

            // The entries are copied into an ArrayList because that is what
            // LocalFragment.sortByName receives.
            ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<FSInterface.FSIDirectoryItem>();
            for (FSInterface.FSIDirectoryItem item: m3u8.items()) {
                result.add(item);
            }

            for (FSInterface.FSIDirectoryItem item : LocalFragment.sortByName(result)) {
                String title = item.title();
                String url = item.path();

                String group = "";
                String order = "";
                String logo  = "";

                // M3U8 entries may carry attributes in extraInfo. The group-title, item-order and
                // group-logo keys are read when present.
                if (item.extraInfo() != null) {
                    Dictionary extraInfo = item.extraInfo();

                    group = (String)extraInfo.get("group-title");
                    order = (String)extraInfo.get("item-order");
                    logo = (String)extraInfo.get("group-logo");
                }

                // Missing keys come back as null and are turned into empty strings, so
                // logo.length() and the Record constructor never see null.
                if (group == null)
                    group = "";

                if (order == null)
                    order = "";

                if (logo == null)
                    logo= "";

                Common.Debug.d("%s", group);
                Common.Debug.d("%s", order);
                Common.Debug.d("%s", logo);

                Programs.Record rec = new Programs.Record(title, url,group);
                pgs.addProgram(rec);
                // setLogo runs for each entry that has a non-empty group-logo, not just the first
                // one.
                if (logo.length() > 0)
                    pgs.setLogo(logo);


            }

            // The list is swapped in only after every entry is added, so a failed branch leaves
            // the previous list visible.
            m_programs = pgs;

        } else if (path_fsi.isType("pls")) {
            // PLS entries keep only title and URL, and the group is always empty.
            Programs pgs = new Programs(path_fsi.title());
            FSInterface.FSIDirectory pls = FSInterface.FSIDirectory.directoryWithUrl(path);
            if (pls == null)
                return false;

            pls.fetch();

            ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<FSInterface.FSIDirectoryItem>();
            for (FSInterface.FSIDirectoryItem item: pls.items()) {
                result.add(item);
            }


            for (FSInterface.FSIDirectoryItem item : LocalFragment.sortByName(result)) {
                String title = item.title();
                String url = item.path();
                String group = "";

                Common.Debug.d("%s", title);

                Programs.Record rec = new Programs.Record(title, url,group);
                pgs.addProgram(rec);
            }

            m_programs = pgs;

        } else if (path_fsi.isType("txt")){

            // TXT files are handled just like PLS: title and URL per entry, with an empty group.
            Programs pgs = new Programs(path_fsi.title());
            FSInterface.FSIDirectory txt = FSInterface.FSIDirectory.directoryWithUrl(path);
            if (txt == null)
                return false;

            txt.fetch();

            ArrayList<FSInterface.FSIDirectoryItem> result = new ArrayList<FSInterface.FSIDirectoryItem>();
            for (FSInterface.FSIDirectoryItem item: txt.items()) {
                result.add(item);
            }

            for (FSInterface.FSIDirectoryItem item : LocalFragment.sortByName(result)) {
                String title = item.title();
                String url = item.path();
                String group = "";

                Common.Debug.d("%s", title);

                Programs.Record rec = new Programs.Record(title, url,group);
                pgs.addProgram(rec);
            }

            m_programs = pgs;

        }

        // Every file type reaches this point, including unrecognized ones, which keep the old list
        // but still take on the new path and read-only flag.
        m_readOnly =  is_readonly;
        m_filePath = path;

        return true;
    }

    /**
     * Called from outside to redraw the grid. It does nothing before the view exists.
     */
    @Override
    public void onRefreash() {
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays only video, audio or internet-stream items. It places the item, its directory and
     * player settings in the TransferStation singleton under string keys, then starts
     * PlayerActivity. Playlist, iso and other types fall through to empty branches and do nothing.
     */
    public static void playMedia (FSInterface.FSIDirectoryItem fsi, FSInterface.FSIDirectory dir, final Activity activity) {

        if (fsi.isVideo() ||
                fsi.isAudio()  ||
                fsi.isInternetStream(true)) {
            TransferStation ts = TransferStation.getInstance();
            // The key names must match what the player side reads, so renaming one here breaks
            // that hand-off.
            ts.put("playItem", fsi);
            if(dir != null)
            {
                // A null directory skips this key, so the player receives only the single item.
                ts.put("currentDirectory", dir);
            }
            ts.put("preferedOrientation", Settings.getInstance().preferedOrientation);
            ts.put("playAudioUseOpenSLES", Settings.getInstance().playAudioUseOpenSLES);
            // Stored as a float, so the value has that boxed type when read back under this key.
            ts.put("fastSeekTimeInSeconds", (float)Settings.getInstance().fastSeekTimeInSeconds);
            ts.put("playInBackground", Settings.getInstance().playInBackground);
            ts.put("subtitleFontSize",Settings.getInstance().subtitleFontSize);
            ts.put("playInPictureInPictureMode", Settings.getInstance().playInPictureInPictureMode);
            ts.put("playerTouchSlideAction", Settings.getInstance().playerTouchSlideAction);
            ts.put("preferedHWAccel", true);
            ts.put("disableBackPressed", false);
            // Off the main thread, the launch is posted through Common.ThreadUtil.runOnMainThread.
            // On the main thread, the activity starts directly.
            if(Looper.myLooper() != Looper.getMainLooper()) {
                Common.ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayerActivity.showActivity(activity);
                    }
                });

            } else {
                PlayerActivity.showActivity(activity);
            }

        } else if (fsi.isType("pls") ||
                fsi.isType("txt") ||
                fsi.isType("m3u8")) {

        } else if (fsi.isType("iso")) {

        } else {

        }
    }


    /**
     * Does nothing when the layout has no bannerView. The banner is built only once by AdsManager,
     * and a null banner or ad view is skipped.
     */
    private void setupADView() {

        RelativeLayout bannerView = (RelativeLayout) getView().findViewById(R.id.bannerView);
        if (bannerView != null) {
            if (m_banner == null) {
                m_banner = AdsManager.getInstance().buildBannder(getActivity());
            }

            if (m_banner != null) {
                View adView = m_banner.adView();
                if (adView != null) {
                    // An Android view can have only one parent, so an ad view still attached to an
                    // earlier layout is detached before being added here.
                    if (adView.getParent() != null)
                        ((ViewGroup)adView.getParent()).removeView(adView);

                    bannerView.addView(adView);
                }
            }
        }

    }

    public ProgramsFragment() {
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
     * The layout is inflated with attachToRoot false, because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.programs_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the view exists because setupUIItems and setupADView look up views through
        // getView().
        setTopFragment(false);
        setupUIItems();
        registerNotifications();
        setupADView();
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

        // The list is written in the format of the file it was loaded from.
        if (!m_readOnly &&
                m_filePath != null &&
                m_filePath.length() > 0 &&
                m_isModified) {

            // The extension picks the format. For example, a path ending in .pls is written with
            // toPLS, .txt with toTXT, and .m3u8 or any other type with toM3U8.
            FSInterface.FSIDirectoryItem path_fsi = new FSInterface.FSIDirectoryItem(m_filePath);
            String text = path_fsi.isType("pls") ? m_programs.toPLS() : (path_fsi.isType("txt") ? m_programs.toTXT() : m_programs.toM3U8());
            com.mivania.smedia.Common.FileUtil.saveStringToFile(m_filePath, text);
        }
        // The receiver is removed before the superclass tears the view down, so no broadcast
        // reaches an adapter whose grid is gone.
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
     * Reads the outer m_programs on every call rather than keeping its own copy. It therefore
     * shows the list as it is at draw time, and every change to the list must be followed by
     * notifyDataSetChanged.
     */
    public class ItemsAdapter extends BaseAdapter {
        Context                     m_context;
        LayoutInflater              m_inflter;
        /**
         * Set to true only while positionOnClick is calling playMedia.
         */
        private boolean isOpening = false;
        public ItemsAdapter (Context context) {
            m_context = context;
            m_inflter = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return m_programs.count();
        }

        /**
         * Always returns null. Code that needs a record indexes m_programs.programs() by position
         * instead.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift when an earlier record is deleted.
            return position;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View gridItem;
            // Recycled cells are reused, so each field below is reset for the new position instead
            // of keeping the previous record's content.
            if (view == null) {
                gridItem = m_inflter.inflate(R.layout.media_gridview_item, null);
            } else {
                gridItem = view;
            }
            // The tag stores the position this cell currently shows and is updated on every
            // recycle.
            gridItem.setTag(Integer.valueOf(i));

            ImageView       itemCover = (ImageView) gridItem.findViewById(R.id.itemCoverImageView);
            TextView        itemNameTextView = (TextView) gridItem.findViewById(R.id.itemNameTextView);
            TextView        itemDetailTextView = (TextView) gridItem.findViewById(R.id.itemDetailTextView);

            // The size is in raw pixels, not scaled units, so the detail text is the same physical
            // pixel height on every screen density.
            itemDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 6);

            Programs.Record rec = m_programs.programs().get(i);
            // Clears any image left over in a recycled cell, so only the background set below
            // shows through.
            itemCover.setImageResource(android.R.color.transparent);
            itemNameTextView.setText(rec.m_title);
            itemDetailTextView.setText("");

            {

                PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
                // When no preview is available yet, the placeholder icon is used. A later
                // preview-changed broadcast triggers notifyDataSetChanged, and this call runs
                // again for the visible cells.
                Bitmap coverImage = npm.captureUrlScreen(rec.m_url, null, null, 0.15, true);
                if (coverImage == null) {
                    coverImage = ResourceSet.iconLiveNooSignal;
                }
                BitmapDrawable coverDrawable = new BitmapDrawable(getResources(), coverImage);
                // The cover is set as the background, not the image, and the transparent image
                // resource above lets it show.
                itemCover.setBackground(coverDrawable);
            }

            return gridItem;
        }


        /**
         * The url argument is not used. The outer m_adapter is redrawn as a whole, which is this
         * adapter once setupUIItems has run.
         */
        public void updateItemStatus (String url) {
            if (m_adapter != null) {
                m_adapter.notifyDataSetChanged();
            }
        }

        /**
         * Builds a ContainerDirectory from every record, so the player receives the whole list as
         * its current directory, with the tapped record as the item to play.
         */
        public void positionOnClick(int pos) {

            ArrayList<Programs.Record> recs = m_programs.programs();
            // Positions past the end of the list, for example after a delete the grid has not yet
            // redrawn, are ignored.
            if (pos < recs.size()) {
                final Programs.Record sel_rec = recs.get(pos);
                ContainerDirectory dir = new ContainerDirectory("");
                FSInterface.FSIDirectoryItem sel_fsi = null;


                for (Programs.Record rec : recs) {
                    FSInterface.FSIDirectoryItem program_fsi = new FSInterface.FSIDirectoryItem(rec.m_url);
                    Hashtable<String, String> ei = new Hashtable<String, String>();
                    // A title is stored only when it is non-empty. Otherwise the extra info stays
                    // empty.
                    if (rec.m_title != null && rec.m_title.length() > 0) {
                        ei.put("title", rec.m_title);
                    }
                    program_fsi.setExtraInfo(ei);
                    dir.addItem(program_fsi);

                    // Records are matched by URL. If two records share a URL, the later one wins,
                    // because the loop keeps overwriting sel_fsi until the end.
                    if (sel_rec.m_url.equals(rec.m_url)) {
                        sel_fsi = program_fsi;
                    }

                }


                {
                    PreviewsManager.NetManager npm = MainApplication.getInstance().getNetPreviewManager();
                    // All pending preview captures are cancelled before playback starts.
                    npm.cancelAllTask();
                }

                {
                    MainActivity activity = (MainActivity) getActivity();
                    // The grid is disabled only while playMedia runs. Because playMedia returns
                    // once it has started or posted the player launch, the grid is re-enabled
                    // straight away.
                    isOpening = true;
                    m_programsGridView.setEnabled(false);

                    playMedia(sel_fsi, dir, activity);

                    m_programsGridView.setEnabled(true);
                    isOpening = false;
                }

            }
        }

        /**
         * Builds the popup menu at run time and decides what was clicked by comparing item titles
         * with localized strings, so every branch compares against the same string resource it
         * added.
         */
        public void positionOnLongPressed (int pos, final View view) {

            ArrayList<Programs.Record> recs = m_programs.programs();

            if (pos < recs.size()) {
                final Programs.Record sel_rec = recs.get(pos);

                final MainActivity activity = (MainActivity) getActivity();


                PopupMenu popup = new PopupMenu(activity, view);
                // The inflated menu is cleared at once, so only the entries added below appear.
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                Menu ctx_menu = popup.getMenu();
                ctx_menu.clear();
                // Favorite is always offered. It works on the favorites store and does not change
                // the list.
                ctx_menu.add(activity.getString(R.string.favorite));


                if (!m_readOnly) {
                    ctx_menu.add(activity.getString(R.string.delete));
                    ctx_menu.add(activity.getString(R.string.rename));
                }

                // Batch handling is offered only when there are at least two records.
                if (recs.size() > 1) {
                    ctx_menu.add(activity.getString(R.string.batch));
                }

                if (ctx_menu.size() == 0)
                    return;


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        String title = item.getTitle().toString();

                        if (title.equals(activity.getString(R.string.delete))) {
                            SimpleDialog.build()
                                    .title(R.string.warning)
                                    .msg(String.format(getString(R.string.prompt_delete), sel_rec.m_title))
                                    .pos(R.string.confirm)
                                    .neg(R.string.cancel)
                                    .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                        @Override
                                        public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                            if (which == BUTTON_POSITIVE) {

                                                // The favorite under this list's title and URL is
                                                // removed first, then the record itself, both looked
                                                // up by URL.
                                                FavoriteManager.getInstance().removeProgram(m_programs.title(), sel_rec.m_url);

                                                m_programs.removeProgram(sel_rec.m_url);
                                                m_adapter.notifyDataSetChanged();
                                                m_isModified = true;
                                            }
                                            return true;
                                        }
                                    })
                                    .show(getActivity(), "delete");

                        }
                        else if (title.equals(activity.getString(R.string.favorite))) {
                            // Favorites are saved at once. List edits, by contrast, wait for
                            // onDestroyView.
                            FavoriteManager.getInstance().addProgram(m_programs.title(), sel_rec.m_title, sel_rec.m_url);
                            Toast.makeText(activity, String.format(activity.getString(R.string.prompt_favorite), sel_rec.m_title), Toast.LENGTH_SHORT).show();

                            FavoriteManager.getInstance().save();
                        }
                        else if (title.equals(activity.getString(R.string.rename))) {

                            SimpleFormDialog.build()
                                    .title(getString(R.string.new_name))
                                    .fields(Input.name("rename").hint("").text(sel_rec.m_title))
                                    .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                        @Override
                                        public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                            if (which == BUTTON_POSITIVE) {
                                                String name = extras.getString("rename");
                                                // Blank names and names equal to the current title
                                                // are ignored.
                                                if (name != null && name.length() != 0 && !sel_rec.m_title.equals(name)) {
                                                    // The title is changed on the record object itself
                                                    // before it is removed and added back by URL, so the
                                                    // re-added record carries the new name.
                                                    sel_rec.m_title = name;

                                                    // The favorite entry is dropped and added again, so
                                                    // it picks up the new title.
                                                    FavoriteManager.getInstance().removeProgram(m_programs.title(), sel_rec.m_url);

                                                    m_programs.removeProgram(sel_rec.m_url);
                                                    FavoriteManager.getInstance().addProgram(m_programs.title(), sel_rec.m_title, sel_rec.m_url);

                                                    m_programs.addProgram(sel_rec);

                                                    m_adapter.notifyDataSetChanged();

                                                    m_isModified = true;
                                                }
                                            }
                                            return true;
                                        }
                                    })
                                    .show(getActivity(), "rename");

                        }
                        else if (title.equals(activity.getString(R.string.batch))) {
                            // Every record, not just the pressed one, becomes an item whose title
                            // travels in extraInfo for the batch screen.
                            ArrayList<FSInterface.FSIDirectoryItem> batch_items = new ArrayList<FSInterface.FSIDirectoryItem>();

                            for (Programs.Record rec: recs) {


                                FSInterface.FSIDirectoryItem fsi_item =  new FSInterface.FSIDirectoryItem(rec.m_url);
                                Hashtable<String, String> ei = new Hashtable<String, String>();
                                ei.put("title", rec.m_title);
                                fsi_item.setExtraInfo(ei);

                                batch_items.add(fsi_item);

                            }

                            final BatchFragment frag = new BatchFragment();
                            frag.setTopFragment(false);
                            frag.setItems(batch_items);
                            // The listener receives the items the user picked and offers either
                            // favoriting or deleting them all.
                            frag.setOnBatchHandleListener(new BatchFragment.OnBatchHandleListener() {
                                @Override
                                public void handle(final ArrayList<FSInterface.FSIDirectoryItem> sel_items,
                                                   ArrayList<FSInterface.FSIDirectoryItem> all_items,
                                                   final BatchFragment batchFrag) {

                                    String[] menu_items = {
                                            getString(R.string.favorite),
                                            getString(R.string.delete)
                                    };
                                    SimpleListDialog.build()
                                            .choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
                                            .items(menu_items)
                                            .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener() {
                                                @Override
                                                public void onResult(ArrayList<Integer> selected_pos) {
                                                    if (selected_pos != null && selected_pos.size() != 0) {
                                                        int pos = selected_pos.get(0).intValue();
                                                        if (pos < menu_items.length) {
                                                            String sel = menu_items[pos];

                                                            if (sel.equals(getString(R.string.favorite))) {

                                                                for (FSInterface.FSIDirectoryItem sel_fsi: sel_items) {
                                                                    // Each selected item is added to favorites under
                                                                    // this list's title, and the favorites are saved
                                                                    // once after the loop.
                                                                    FavoriteManager.getInstance().addProgram(m_programs.title(), sel_fsi.title(), sel_fsi.path());
                                                                }

                                                                Toast.makeText(activity, activity.getString(R.string.prompt_all_items_favorited), Toast.LENGTH_SHORT).show();

                                                                FavoriteManager.getInstance().save();

                                                            } else if (sel.equals(getString(R.string.delete)) && !m_readOnly) {

                                                                // Deletion happens only when the list is writable.
                                                                // On a read-only list, choosing delete does nothing.
                                                                for (FSInterface.FSIDirectoryItem sel_fsi: sel_items) {
                                                                    FavoriteManager.getInstance().removeProgram(m_programs.title(), sel_fsi.path());
                                                                    m_programs.removeProgram(sel_fsi.path());
                                                                }

                                                                m_adapter.notifyDataSetChanged();

                                                                // The batch screen is closed only if it is still the
                                                                // top fragment, so another screen opened above it is
                                                                // left alone.
                                                                if (activity.isTopFragment(batchFrag))
                                                                    activity.removeFragment();

                                                                m_isModified = true;
                                                            }

                                                        }
                                                    }
                                                }
                                            })
                                            .show(activity, "createProgramsBatchMenuTag");
                                }
                            });
                            activity.addFragment(frag);
                        }

                        // Each branch has already started its own dialog or action, so the same
                        // result is returned for every item.
                        return false;
                    }
                });

                // The popup is shown only after its listener is set, so every click is handled by
                // the branches above.
                popup.show();
            }
        }
    }
}
