/*
 * Shows the app's storage locations as a grid and lets the user add, open, delete or batch-delete
 * them. refreash_data rebuilds the shared m_items list: first the download media folder, if it
 * holds any entry not starting with '.', then the locations registered in StorageManager. The
 * inner ItemsAdapter reads m_items to draw cells and to handle taps and long presses. The list is
 * rebuilt when the view is set up, on onRefreash, after each add or delete, and when a local
 * broadcast reports NOTI_STORAGE_MEDIA_FETCHED. onViewCreated must run setupUIItems before
 * registerNotifications, and onDestroyView unregisters the receiver.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.codekidlabs.storagechooser.Content;
import com.codekidlabs.storagechooser.StorageChooser;
import com.mivania.smedia.FSInterface;

import eltos.simpledialogfragment.list.SimpleListDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StorageFragment extends ItemBaseFragment {
	// Store instance variables
	private ItemsAdapter m_adapter = null;
	private GridView m_storageGridView = null;
	/**
	 * Empty-state view, shown only when refreash_data finds no items.
	 */
	private View m_storageGridViewPrompt = null;
    /**
     * Replaced with a new list on every refresh rather than edited in place; the adapter reads
     * this field each time, so it sees the new list after notifyDataSetChanged.
     */
    private ArrayList<FSInterface.FSIDirectoryItem> m_items = new ArrayList<>();

	/**
	 * Non-null only while registered; unregisterNotifications uses null as its "nothing to do"
	 * marker.
	 */
	private BroadcastReceiver m_receiver = null;

	/**
	 * Only the latest receiver is kept in m_receiver, so each call must be paired with
	 * unregisterNotifications before it is called again.
	 */
	protected void registerNotifications() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());  
		
		IntentFilter filter = new IntentFilter();  
		filter.addAction(Common.getInstance().getNotifyTag());
		// Both action tags are registered, but onReceive below acts only on this second one;
		// actions with the first tag are just logged.
		filter.addAction(com.mivania.smedia.Common.getInstance().getNotifyTag());

		m_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any exception, for example a NullPointerException when the intent has no "name"
				// extra, is printed and dropped so the broadcast does not crash the app.
				try {
					String action = intent.getAction();
					Common.Debug.d("StorageFragment::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
					if (action.equals(com.mivania.smedia.Common.getInstance().getNotifyTag())) {
						String name = intent.getStringExtra("name");
						// Only the "media fetched" notice rebuilds the grid; other names under
						// this tag are ignored.
						if (name.equals(StorageManager.NOTI_STORAGE_MEDIA_FETCHED)) {
							refreash_data();
						}
					}
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		lbm.registerReceiver(m_receiver, filter);  
	}

	protected void unregisterNotifications() {
		// A second call after unregistering returns here and does nothing.
		if (m_receiver == null)
			return;
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());  
		lbm.unregisterReceiver(m_receiver);
		// Cleared so the null guard above works on later calls.
		m_receiver = null;
	}

    /**
     * Matches CJK ideographs and also CJK punctuation, half-width and full-width forms and general
     * punctuation, so a name containing only Latin letters plus a character such as an em dash
     * (U+2014, in General Punctuation) is still treated as Chinese.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    /**
     * Returns at the first matching char; null or "" gives false. Example: "Music" gives false,
     * "Music 音乐" gives true at the first ideograph.
     */
    public static boolean hasChinese(String strName) {
        if (strName == null)
            return false;
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (isChinese(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the display order: the download folder first, then locations whose name has Chinese
     * in allLocations order, then the remaining locations sorted by item name. It needs
     * setupUIItems to have assigned m_storageGridViewPrompt, because it uses that view without a
     * null check.
     */
    protected void refreash_data() {
        ArrayList<FSInterface.FSIDirectoryItem>items = new ArrayList<>();

        FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(Settings.getInstance().downloadMediaPath);
        // The download folder is listed only if it exists and holds at least one visible entry.
        if(fsi.isExisted()){
            FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(fsi.path());
            dir.fetch();
            int n=0;
            // A null listing counts as zero entries. A folder holding only ".nomedia" also gives n
            // = 0, so it is left out.
            if(dir.items() != null) {
                for (FSInterface.FSIDirectoryItem dir_item : dir.items()) {
                    if (!dir_item.itemName().startsWith("."))
                        ++n;
                }
            }
            if(n > 0) {
                items.add(fsi);
            }
        }

        ArrayList<FSInterface.FSIDirectoryItem>eng_items = new ArrayList<>();
        ArrayList<String>locs = StorageManager.getInstance().allLocations();
        for(String path : locs){
            FSInterface.FSIDirectoryItem f = new FSInterface.FSIDirectoryItem(path);
            // Paths that are missing or are not directories are skipped here but stay registered
            // in StorageManager, so they come back once they exist again.
            if(f.isExisted() && f.isDirectory()){
                String name = StorageManager.getInstance().getLocationName(f.path());
                // A null location name makes hasChinese false, so that location falls into the
                // sorted group.
                if(hasChinese(name)) {
                    items.add(f);
                }
                else{
                    eng_items.add(f);
                }
            }
        }

        // Sorts by itemName, not by the location name shown in the cell. String.compareTo is
        // case-sensitive by UTF-16 code, so "Zeta" comes before "alpha".
        Collections.sort(eng_items, new Comparator<FSInterface.FSIDirectoryItem>() {
            @Override
            public int compare(FSInterface.FSIDirectoryItem l, FSInterface.FSIDirectoryItem r) {
                return l.itemName().compareTo(r.itemName());
            }
        });

        for(FSInterface.FSIDirectoryItem f : eng_items){
            items.add(f);
        }

        // Assigned before the prompt and the adapter are updated, so both see the new list.
        m_items = items;

        // Example: no download content and no existing locations gives size 0, so the prompt is
        // shown over the empty grid.
        if(m_items.size() > 0)
            m_storageGridViewPrompt.setVisibility(View.GONE);
        else m_storageGridViewPrompt.setVisibility(View.VISIBLE);

        if(m_adapter != null){
            m_adapter.notifyDataSetChanged();
        }
        return;
    }

	/**
	 * Uses getView(), so it must run after onCreateView has returned a view; onViewCreated meets
	 * that rule.
	 */
	private void setupUIItems(){
		// The add-folder button opens a directory-only chooser with hidden folders off and custom
		// paths allowed.
		setRightButton(R.drawable.btn_add_folder, new Runnable() {
			@Override
			public void run() {
				StorageChooser.Builder builder = new StorageChooser.Builder();
				builder.showHidden(false);
				builder.allowCustomPath(true); // this will enable enter path manually option
				builder.setType("dir");
				builder.crunch();
				// No file filter is set, since the chooser is limited to directories.
				builder.filter(null);

				Content c = new Content();
				c.setCreateLabel(getString(R.string.storage_choose_create));
				c.setInternalStorageText(getString(R.string.storage_choose_internal_storage));
				c.setCancelLabel(getString(R.string.storage_choose_internal_cancel));
				c.setSelectLabel(getString(R.string.storage_choose_internal_select));
				c.setOverviewHeading(getString(R.string.storage_choose_internal_select_drive));

				builder.withActivity(getActivity()).withFragmentManager(getFragmentManager()).withContent(c);

				StorageChooser chooser = builder.build();

				chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
					@Override
					public void onSelect(String path) {
						// addLocation returns true only when the path was taken. The grid is then
						// rebuilt and the location list saved; a false result changes nothing.
						if(StorageManager.getInstance().addLocation(path, null)) {
							refreash_data();
							StorageManager.getInstance().save();
						}
					}
				});

				// Cancel and multi-select need no action because only single directory picks are
				// used.
				chooser.setOnCancelListener(new StorageChooser.OnCancelListener() {
					@Override
					public void onCancel() {
					}
				});

				chooser.setOnMultipleSelectListener(new StorageChooser.OnMultipleSelectListener() {
					@Override
					public void onDone(ArrayList<String> selectedFilePaths) {
					}
				});

				chooser.show();

			}
		});

		m_storageGridView = (GridView) getView().findViewById(R.id.storageGridView);

        m_adapter = new ItemsAdapter(getActivity());
        m_storageGridView.setAdapter(m_adapter);

        m_storageGridViewPrompt = getView().findViewById(R.id.storageGridViewPrompt);
		// Hidden until the refreash_data call at the end of this method decides whether it is
		// needed.
		m_storageGridViewPrompt.setVisibility(View.GONE);

		m_storageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps and long presses go to the adapter by position, which it checks against
                // m_items.
                m_adapter.positionOnClick(position);
			}
		});

		m_storageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                m_adapter.positionOnLongPressed(pos, view);
                // Returning true consumes the long press, so a normal tap click does not also
                // fire.
                return true;
			}
		});

		// Fills the grid for the first time now that the adapter and prompt exist.
		refreash_data();
	}

    /**
     * Reads the outer fragment's m_items on every call, so it has no list of its own.
     */
    public class ItemsAdapter extends BaseAdapter
    {
        Context m_context;
        LayoutInflater m_inflter;

        public ItemsAdapter(Context context){
            this.m_context=context;
            m_inflter = (LayoutInflater.from(context));
        }
        @Override
        public int getCount() {
            return m_items.size();
        }
        @Override
        public Object getItem(int i) {
            // The click handlers look items up in m_items by position rather than through this
            // method.
            return null;
        }
        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view still holds the previous row's image and text, which is why every
            // field is reset below before it is filled.
            if(view == null)
                view = m_inflter.inflate(R.layout.media_gridview_item, null); // inflate the layout
            view.setTag(i);

            ImageView itemCover = (ImageView) view.findViewById(R.id.itemCoverImageView);
            TextView itemNameTextView = (TextView) view.findViewById(R.id.itemNameTextView);
            TextView itemDetailTextView = (TextView) view.findViewById(R.id.itemDetailTextView);

            FSInterface.FSIDirectoryItem fsi = m_items.get(i);

            itemCover.setImageBitmap(null);
            itemCover.setBackground(null);
            itemNameTextView.setText("");
            itemDetailTextView.setText("");

            String detail = "";
            // Entries that are not directories keep the cleared cover and an empty detail, showing
            // only a name.
            if(fsi.isDirectory()){
                Bitmap coverImage = null;

                // Cover priority is video, then audio, then picture; subtitle-only and other
                // folders both get the blank folder image.
                if(fsi.isContainedVideo()){
                    coverImage = ResourceSet.folderVideoImage;
                }
                else if(fsi.isContainedAudio()){
                    coverImage = ResourceSet.folderAudioImage;
                }
                else if(fsi.isContainedPicture()){
                    coverImage = ResourceSet.folderPictureImage;
                }
                else if(fsi.isContainedSubtitle()) {
                    coverImage = ResourceSet.folderBlankImage;
                }
                else{
                    coverImage = ResourceSet.folderBlankImage;
                }

                // The directory is listed again each time the cell is bound. Entries starting with
                // '.' are not counted, the same rule refreash_data uses.
                FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(fsi.path());
                dir.fetch();
                int n=0;
                if(dir.items() != null) {
                    for (FSInterface.FSIDirectoryItem dir_item : dir.items()) {
                        if (!dir_item.itemName().startsWith("."))
                            ++n;
                    }
                }
                // Example: a folder holding a.mp4, b.mp3 and .nomedia gives n = 2, so the detail
                // reads "<sub_items text> : 2".
                detail = String.format("%s : %d", getString(R.string.sub_items), n);
                itemCover.setImageBitmap(coverImage);
            }

            String name = StorageManager.getInstance().getLocationName(fsi.path());
            // Falls back to the file name without extension when StorageManager has no name, or an
            // empty one, for this path.
            if(name == null || name.length() == 0)
                name = fsi.itemNameWithoutExtension();
            itemNameTextView.setText(name);
            itemDetailTextView.setText(detail);

            return view;
        }

        public void positionOnClick(int pos) {
            // Only the upper bound is checked; GridView positions are never negative.
            if (pos < m_items.size()) {
                FSInterface.FSIDirectoryItem fsi = m_items.get(pos);

                MainActivity activity = (MainActivity) getActivity();
                // getActivity() is null once the fragment is detached, so the tap is ignored then.
                if (activity == null)
                    return;

                if (fsi.isDirectory()) {
                    // Opens the folder in a LocalFragment marked as a base directory and not as
                    // the top fragment.
                    LocalFragment frag = new LocalFragment();
                    frag.m_isBaseDirectory = true;
                    frag.setTopFragment(false);
                    frag.setPath(fsi.path());
                    activity.addFragment(frag);
                }
            }
        }

        public void positionOnLongPressed(int pos, View view) {
            if (pos < m_items.size()) {
                final PopupMenu popup = new PopupMenu(getActivity(), view);
                // The inflated menu is cleared at once, so only the entries added below appear.
                // For an entry that is not a directory, the popup has no items.
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                final Menu ctx_menu = popup.getMenu();

                ctx_menu.clear();

                final FSInterface.FSIDirectoryItem fsi = m_items.get(pos);

                if (fsi.isDirectory()) {
                    ctx_menu.add(getString(R.string.delete));
                    ctx_menu.add(getString(R.string.batch));
                }

                final MainActivity activity = (MainActivity) getActivity();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String title = item.getTitle().toString();
                        // Menu items are matched by their visible title, so the delete and batch
                        // labels must differ.
                        if (title.equals(getString(R.string.delete))) {
                            // The download folder is never unregistered. It is removed from disk
                            // and made again empty, which drops it from the grid because it then
                            // has no visible entries. Any other location is only unregistered and
                            // the list saved.
                            if(fsi.path().equals(Settings.getInstance().downloadMediaPath)){
                                FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(fsi.path());
                                dir.remove();
                                dir.make();
                            }
                            else {
                                StorageManager.getInstance().removeLocation(fsi.path());
                                StorageManager.getInstance().save();
                            }
                            refreash_data();
                        } else if (title.equals(getString(R.string.batch))) {
                            BatchFragment frag = new BatchFragment();
                            frag.setTopFragment(false);
                            // The batch screen gets the same m_items list object, not a copy.
                            frag.setItems(m_items);

                            frag.setOnBatchHandleListener(new BatchFragment.OnBatchHandleListener() {
                                                              @Override
                                                              public void handle(final ArrayList <FSInterface.FSIDirectoryItem> sel_items,
                                                                                 final ArrayList <FSInterface.FSIDirectoryItem> all_items,
                                                                                 final BatchFragment batchFrag) {

                                                                  // The dialog result is an index into this array, so
                                                                  // its order must match the checks below.
                                                                  final String[] menu_items = {getString(R.string.delete), getString(R.string.sel_all), getString(R.string.sel_unsel)};
                                                                  SimpleListDialog.build()
                                                                          .choiceMode(SimpleListDialog.SINGLE_CHOICE_DIRECT)
                                                                        .items(menu_items)
                                                                          .setOnDialogResultListener(new SimpleListDialog.OnDialogResultListener() {
                                                                              @Override
                                                                              public void onResult(ArrayList<Integer> selected_pos) {
                                                                                  // A dismissed dialog gives no selection and does
                                                                                  // nothing.
                                                                                  if(selected_pos == null || selected_pos.size() == 0)
                                                                                      return;

                                                                                  int pos = selected_pos.get(0);
                                                                                  if(pos < menu_items.length){
                                                                                      String sel = menu_items[pos];
                                                                                      if(sel.equals(getString(R.string.delete))) {

                                                                                          // Each selected entry follows the same rule as a
                                                                                          // single delete: the download folder is emptied and
                                                                                          // recreated, and other locations are unregistered.
                                                                                          for(FSInterface.FSIDirectoryItem fsi : sel_items){
                                                                                              if(fsi.path().equals(Settings.getInstance().downloadMediaPath)){
                                                                                                  FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(fsi.path());
                                                                                                  dir.remove();
                                                                                                  dir.make();
                                                                                              }
                                                                                              else {
                                                                                                  StorageManager.getInstance().removeLocation(fsi.path());
                                                                                              }
                                                                                          }

                                                                                          // The grid is rebuilt and the list saved once after
                                                                                          // the loop, then the activity removes a fragment
                                                                                          // through removeFragment.
                                                                                          refreash_data();
                                                                                          StorageManager.getInstance().save();
                                                                                          activity.removeFragment();
                                                                                      }
                                                                                      else if(sel.equals(getString(R.string.sel_all))) {
                                                                                          // The flag passed to selectItems is read by
                                                                                          // BatchFragment; here the select-all choice passes
                                                                                          // false and the other choice passes true.
                                                                                          batchFrag.selectItems(false);
                                                                                      }
                                                                                      else if(sel.equals(getString(R.string.sel_unsel))) {
                                                                                          batchFrag.selectItems(true);
                                                                                      }
                                                                                  }
                                                                              }
                                                                          }).show(activity, "createStorageBatchMenuTag");
                                                              }
                                                          });
                                // The batch screen is pushed onto the activity; deletions happen
                                // later in the handler above.
                                activity.addFragment(frag);
                            }
                        // Every menu click is reported as handled, even when its title matches
                        // neither label.
                        return true;
                    }
                });
                popup.show();
            }
        }
    }

	@Override
	public void onRefreash() {
		// The refresh hook rebuilds the list from disk and StorageManager.
		refreash_data();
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
	    // Passing false lets the container attach the view itself, as fragments require.
	    return inflater.inflate(R.layout.storage_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(getString(R.string.menu_local));
		// Views and the adapter are set up before the receiver is registered, so a broadcast
		// cannot reach refreash_data while m_storageGridViewPrompt is still null.
		setupUIItems();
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
		// Unregistered before the superclass call, while getActivity() still returns the activity
		// that LocalBroadcastManager needs.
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

}
