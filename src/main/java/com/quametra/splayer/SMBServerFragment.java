package com.quametra.splayer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.Toast;

import com.mivania.smedia.FSInterface;
import com.mivania.smedia.Networking;

import eltos.simpledialogfragment.SimpleDialog;
import eltos.simpledialogfragment.form.FormElement;
import eltos.simpledialogfragment.form.Input;
import eltos.simpledialogfragment.form.SimpleFormDialog;
import eltos.simpledialogfragment.form.Spinner;

import java.util.ArrayList;
import java.util.Hashtable;

public class SMBServerFragment extends ItemBaseFragment {

	public SMBServerFragment() {
		// Required empty public constructor
	}

    /**
     * The adapter keeps no copy of the server list and reads Settings on every call, so notifying
     * it is enough to show additions and deletions. Nothing happens if no adapter has been set
     * yet, but getView() must already be non-null.
     */
    private void refreash(){
        GridView smbServersGridView = getView().findViewById(R.id.smbServersGridView);
        ItemsAdapter adapter = (ItemsAdapter) smbServersGridView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
    String[] getDiscoveredServers(){
        ArrayList<Networking.NetBiosRecord> recs = Networking.getNetBiosSearcher().getRecords();
        String[] addrs = new String[recs.size()];
        for (int i = 0; i < recs.size(); i++) {
            Networking.NetBiosRecord rec = recs.get(i);
            addrs[i] = "smb://" + rec.m_addr;
        }
        return addrs;
    }
    private void setupUIItems(){

        setTitle(getString(R.string.smb_server));
        setRightButton(R.drawable.btn_add_folder, new Runnable(){
            @Override
            public void run() {

                String[] addrs = getDiscoveredServers();

                Input addr_input = Input.name("serverAddress");
                addr_input.hint(getString(R.string.prompt_server_addr)).text("smb://192.168.1.xxx");

                final Spinner discovered = Spinner.plain("discoveredServer");
                // The result listener reads only "serverAddress", so a picked server counts only
                // through being copied into that input.
                discovered.items(addrs).placeholder(getString(R.string.prompt_server_discovered)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(String item) {
                        Common.Debug.d("%s", item);
                        discovered.resetSelected();
                        addr_input.setInputText(item);
                    }
                });

                ArrayList<FormElement> elems = new ArrayList<>();
                elems.add(addr_input);
                elems.add(Input.name("serverUser").hint(getString(R.string.prompt_server_user)).text(""));
                elems.add(Input.password("serverPassword").hint(getString(R.string.prompt_server_password)).text(""));

                // The spinner is added only when at least one server was discovered, so an empty
                // choice list is never shown.
                if (addrs != null && addrs.length > 0)
                    elems.add(discovered);

                // Copies the list into an array in insertion order: address, user, password, then
                // the optional spinner.
                FormElement[] final_items = new FormElement[elems.size()];
                for (int i = 0; i < elems.size(); i++) {
                    final_items[i] = elems.get(i);
                }

                SimpleFormDialog.build().title(getString(R.string.prompt_server_title)).fields(final_items)
                        .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                            @Override public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                if (which == BUTTON_POSITIVE) {
                                    String addr = extras.getString("serverAddress");
                                    String user = extras.getString("serverUser");
                                    String pwd  = extras.getString("serverPassword");
                                    if (addr == null) addr = "";
                                    addr = addr.toLowerCase().trim();
                                    if (addr.length() > 0 && addr.startsWith("smb://")) {
                                        Settings set = Settings.getInstance();
                                        // User and password are stored as entered, possibly empty,
                                        // and the grid is refreshed only after the save so the new
                                        // entry appears.
                                        set.addRemoteServer(addr, "", user, pwd);
                                        set.save();
                                        refreash();
                                    }else{
                                        Toast.makeText(getActivity(), String.format(getString(R.string.prompt_invalid_server_addr), addr),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Every button, including cancel, is reported back as handled.
                                return true;
                            }
                        })
                        .pos(getString(R.string.add))
                        .setFocusOnShown(false)
                        .show(getActivity(), "addServer");
            }
        });

        // Declared final so that the click listeners below can fetch the adapter from the grid.
        final GridView smbServersGridView = getView().findViewById(R.id.smbServersGridView);
        smbServersGridView.setAdapter(new ItemsAdapter(getActivity()));
        smbServersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Without Wi-Fi the tap only shows a toast and no connection is tried.
                if (Common.NetWorking.WifiIsConnected()) {
                    ItemsAdapter adapter = (ItemsAdapter) smbServersGridView.getAdapter();
                    adapter.positionOnClick(position);
                }else{
                    Toast.makeText(getActivity(), getString(R.string.prompt_wifi_not_enabled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        smbServersGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ItemsAdapter adapter = (ItemsAdapter) smbServersGridView.getAdapter();
                adapter.positionOnLongPressed(position, view);
                return true;
            }
        });

    }

    /**
     * Grid adapter backed directly by Settings.getInstance().remoteServers(), so a grid position
     * is the same as an index into that list.
     */
    public class ItemsAdapter extends BaseAdapter {
		Context m_context;
		LayoutInflater m_inflter;
		public ItemsAdapter(Context context) {
			m_context = context;
			m_inflter = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
            Settings set = Settings.getInstance();
			return set.remoteServers().size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Reuses the recycled view when the grid supplies one and inflates the item layout
			// only on first use.
			if (view == null) {
				view = m_inflter.inflate(R.layout.media_gridview_item, null);
			}

            final Settings set = Settings.getInstance();
            final ArrayList<Settings.ServerInfo> srs = set.remoteServers();
            Settings.ServerInfo si = srs.get(i);
            // The ServerInfo is stored on the view so that the long-press handler reads the entry
            // from the pressed view rather than from its position.
            view.setTag(si);

            ImageView itemCover = view.findViewById(R.id.itemCoverImageView);
            TextView itemNameTextView = view.findViewById(R.id.itemNameTextView);
			TextView itemDetailTextView = view.findViewById(R.id.itemDetailTextView);
            // The label comes from the FSIDirectoryItem built from the address, the same title
            // that the directory fragment later gets.
            FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(si.m_addr);

            itemCover.setImageBitmap(ResourceSet.folderBlankImage);
            itemNameTextView.setText(fsi.title());
            itemDetailTextView.setText("");

			return view;
		}

		/**
		 * Reads the entry at pos and collects credentials under the keys "user" and "pwd". The
		 * keys are added only when the entry has user info, with null fields replaced by empty
		 * strings because Hashtable rejects null values.
		 */
		public void positionOnClick (final int pos) {
            MainActivity activity = (MainActivity) getActivity();
            final Settings set = Settings.getInstance();
            final ArrayList<Settings.ServerInfo> srs = set.remoteServers();
            Settings.ServerInfo si = srs.get(pos);
            Hashtable<String, String> extraInfo = new Hashtable<>();
            String user_name = "";
            String user_pwd = "";
            String addr = "";
            if (si != null && si.m_addr != null) addr = si.m_addr;
		    if (si != null && si.m_userInfo != null) {
                if (si.m_userInfo.m_user != null) user_name = si.m_userInfo.m_user; else user_name = "";
                if (si.m_userInfo.m_pwd != null) user_pwd = si.m_userInfo.m_pwd; else user_pwd = "";
                extraInfo.put("user", user_name);
                extraInfo.put("pwd", user_pwd);
            }

            // The directory object is built on the calling thread, and only the authorization
            // check runs in the background.
            final FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(addr);
            fsi.setExtraInfo(extraInfo);
            final FSInterface.FSIDirectory dir = FSInterface.FSIDirectory.directoryWithUrl(fsi.path(), fsi.extraInfo());
            // Final copies let the inner runnables prefill the retry form with the values that
            // were just tried.
            final String addr_text = addr, user_text = user_name, pwd_text = user_pwd;
            // The probe goes over the network, so it runs on the background thread and its answer
            // is handled on the main thread.
            Common.ThreadUtil.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    // A null directory counts as not needing authorization, so the user goes
                    // straight to browsing.
                    final boolean need_auth = dir != null && dir.isNeedAuthorization();
                    Common.ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing opens once the user has left this screen during the probe.
                            if (!isAdded())
                                return;
                            // The retry form is prefilled with the current address, user and
                            // password, and its title reports that they were rejected.
                            if (need_auth) {
                                ArrayList<FormElement> elems = new ArrayList<>();
                                Input addr_input = Input.name("serverAddress");
                                addr_input.hint(getString(R.string.prompt_server_addr)).text(addr_text);
                                elems.add(addr_input);
                                elems.add(Input.name("serverUser").hint(getString(R.string.prompt_server_user)).text(user_text));
                                elems.add(Input.password("serverPassword").hint(getString(R.string.prompt_server_password)).text(pwd_text));

                                FormElement[] final_items = new FormElement[elems.size()];
                                for (int i = 0; i < elems.size(); i++) {
                                    final_items[i] = elems.get(i);
                                }

                                SimpleFormDialog.build().title(getString(R.string.prompt_server_user_or_pwd_incorrect)).fields(final_items)
                                        .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                                            @Override
                                            public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                                if (which == BUTTON_POSITIVE) {
                                                    String addr = extras.getString("serverAddress");
                                                    String user = extras.getString("serverUser");
                                                    String pwd = extras.getString("serverPassword");
                                                    if (addr == null) addr = "";
                                                    addr = addr.toLowerCase().trim();
                                                    if (addr.length() > 0 && addr.startsWith("smb://")) {
                                                        final Settings set = Settings.getInstance();
                                                        set.addRemoteServer(addr, "", user, pwd);
                                                        set.save();
                                                        // Retries with the entry just saved, so this repeats for as
                                                        // long as the server still asks for authorization and the
                                                        // user confirms.
                                                        positionOnClick(set.remoteServers().indexOf(set.findServer(addr)));
                                                    } else {
                                                        Toast.makeText(getActivity(), String.format(getString(R.string.prompt_invalid_server_addr), addr),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                return true;
                                            }
                                        })
                                        .pos(getString(R.string.add))
                                        .setFocusOnShown(false)
                                        .show(getActivity(), "addServer");
                            }else {
                                // Pushes a non-top directory fragment with the stored address and
                                // the same credential table that was used for the check.
                                SMBDirectoryFragment frag = new SMBDirectoryFragment();
                                frag.setTopFragment(false);
                                frag.setPath(si.m_addr, extraInfo);
                                frag.setTitle(fsi.title());
                                activity.addFragment(frag);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Uses the entry stored on the view's tag instead of pos. A view without a tag gets no
         * menu.
         */
        public void positionOnLongPressed(int pos, View view){
            final Settings.ServerInfo si = (Settings.ServerInfo) view.getTag();

            if (si != null) {

                PopupMenu popup = new PopupMenu(getActivity(), view);

                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                Menu ctx_menu = popup.getMenu();
                // The inflated menu is cleared so that "Delete" is its only item.
                ctx_menu.clear();
                ctx_menu.add(getString(R.string.delete));

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        MainActivity activity = (MainActivity) getActivity();
                        String title = item.getTitle().toString();
                        // The item is matched by its title text, which is the only identifier this
                        // menu has.
                        if (title.equals(getString(R.string.delete))){

                            // If the fragment is no longer attached to an activity, the tap is
                            // ignored and nothing is deleted.
                            if (activity == null) return true;
                            Settings set = Settings.getInstance();
                            // Deletes by address, then saves and refreshes so that the grid drops
                            // the entry.
                            set.deleteRemoteServer(si.m_addr);
                            set.save();
                            refreash();

                        }

                        return false;
                    }
                });

                popup.show();
            }


        }
	}


	/**
	 * This and the other lifecycle overrides below only delegate to the superclass, apart from
	 * onCreateView and onViewCreated.
	 */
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
		// The layout is inflated without attaching it to the container, because the fragment
		// manager attaches the returned view.
		return inflater.inflate(R.layout.smb_server_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Runs here because setupUIItems calls getView(), which returns the inflated layout only
        // after onCreateView has returned.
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
}
