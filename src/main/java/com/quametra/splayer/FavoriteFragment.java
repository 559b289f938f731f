/*
 * Shows favorites as one list: saved folder records, newest first, followed by favorite program
 * groups sorted by title, all read from the FavoriteManager singleton. refreashData rebuilds
 * m_items, the list the adapter displays directly, so every change clears and refills that list
 * and then calls notifyDataSetChanged. onViewCreated wires the clear button, the list and its
 * click and long-press handlers before the first refresh. A tap on a record opens a local or SMB
 * directory fragment, a tap on a group opens a ProgramsFragment, and a long press on a record
 * offers deletion.
 */
package com.quametra.splayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.TextView;

import com.mivania.smedia.FSInterface;

import eltos.simpledialogfragment.SimpleDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * setTitle, setRightButton and the onRefreash hook used below come from the ItemBaseFragment side
 * of the hierarchy.
 */
public class FavoriteFragment extends ItemBaseFragment {
    private FavoriteListViewAdapter m_adapter = null;
    private ListView m_listView = null;
    /**
     * This same list object is handed to the adapter in onViewCreated, and ArrayAdapter reads from
     * the list it was given, so it must be changed in place with clear and add, never reassigned,
     * or the list view would keep showing the old list.
     */
    private ArrayList<FavoiteItem> m_items = new ArrayList<>();

    /**
     * Only one of the two fields is set, by whichever constructor was used; getView and
     * positionOnClick test m_record first and fall back to m_programs.
     */
    public static class FavoiteItem {
        public FavoriteManager.Record m_record = null;
        public Programs m_programs = null;

        public FavoiteItem(FavoriteManager.Record rec) {
            m_record = rec;
        }

        public FavoiteItem(Programs pg) {
            m_programs = pg;
        }
    }

    public FavoriteFragment() {
        // Required empty public constructor
    }

    /**
     * Can run before onViewCreated; m_adapter is null then and only m_items is rebuilt. Data comes
     * from the manager's memory, not from disk.
     */
    private void refreashData() {
        m_items.clear();

        //favorite records, newest first
        ArrayList<FavoriteManager.Record> allfavorites = FavoriteManager.getInstance().allFavorites();

        // Sorts ascending by modified time using explicit comparisons that return -1, 0 or 1; the
        // reverse below makes it descending, e.g. times 100, 300, 200 sort to 100, 200, 300 and
        // reverse to 300, 200, 100.
        Collections.sort(allfavorites, new Comparator<FavoriteManager.Record>() {
            @Override
            public int compare(FavoriteManager.Record l, FavoriteManager.Record r) {
                long ld = l.m_modified.getTime();
                long rd = r.m_modified.getTime();
                return ld < rd ? -1 : (ld == rd ? 0 : 1);
            }
        });

        // Reversing also flips the relative order of records that share the same modified time.
        Collections.reverse(allfavorites);

        for (FavoriteManager.Record rec : allfavorites) {
            m_items.add(new FavoiteItem(rec));
        }

        //favorite program groups, sorted by title
        ArrayList<Programs> allpgs = FavoriteManager.getInstance().allFavoriteProgramGroups();


        // String.compareTo compares char codes and is case-sensitive, so a group titled "Zoo"
        // sorts before one titled "apple".
        Collections.sort(allpgs, new Comparator<Programs>() {
            @Override
            public int compare(Programs l, Programs r) {
                String ls = l.title();
                String rs = r.title();
                return ls.compareTo(rs);
            }
        });

        // Groups are appended after all records, so record rows come before group rows in the
        // list.
        for (Programs  pg : allpgs) {
            m_items.add(new FavoiteItem(pg));
        }

        if (m_adapter != null)
            m_adapter.notifyDataSetChanged();
    }

    /**
     * Base-class refresh hook; it re-reads the manager's in-memory tables.
     */
    @Override
    public void onRefreash() {
        refreashData();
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
        return inflater.inflate(R.layout.favorite_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.menu_favorites));

        // The clear button asks first; only the positive button clears both kinds of favorites,
        // writes the empty state through save and refreshes the list.
        setRightButton(R.drawable.btn_clear, new Runnable() {
            @Override
            public void run() {

                SimpleDialog.build()
                        .title(R.string.warning)
                        .msg(getString(R.string.clear_favorites_prompt))
                        .pos(R.string.confirm)
                        .neg(R.string.cancel)
                        .setOnDialogResultListener(new SimpleDialog.OnDialogResultListener() {
                            @Override
                            public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
                                if (which == Dialog.BUTTON_POSITIVE) {
                                    FavoriteManager.getInstance().clear();
                                    FavoriteManager.getInstance().save();
                                    refreashData();
                                }
                                return true; // or false to not dismiss the dialog
                            }
                        })
                        .show(FavoriteFragment.this.getActivity(), "delete");

            }
        });


        // The adapter receives the m_items reference itself, which is what lets refreashData
        // update the list.
        m_listView = (ListView)getView().findViewById(R.id.favoriteListView);
        m_adapter = new FavoriteListViewAdapter(getActivity(), m_items, m_listView);

        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Resolved by the adapter against m_items, which holds the rows in display order.
                m_adapter.positionOnClick(position);
            }
        });

        // Returning true consumes the long press, so no regular item click follows it.
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                m_adapter.positionOnLongPressed(position, view);
                return true;
            }
        });

        // The first fill runs after m_adapter is set, so its notifyDataSetChanged reaches the list
        // view.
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
     * Reads rows through getItem from the fragment's m_items, and uses the outer fragment's
     * getActivity and getString for navigation and menu text.
     */
    public class FavoriteListViewAdapter extends ArrayAdapter<FavoiteItem> {
        ListView m_listView = null;

        public FavoriteListViewAdapter(Context context, ArrayList<FavoiteItem> items, ListView listview) {
            super(context, 0, items);
            m_listView = listview;
        }

        /**
         * Inflates a row, stores the item in the row's tag and picks the icon by item kind: the
         * blank folder image for records and the document image for program groups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.favorites_listview_item, parent, false);

            ImageView coverImageView = (ImageView)view.findViewById(R.id.coverImageView);
            TextView itemNameTextView = (TextView)view.findViewById(R.id.itemNameTextView);
            FavoiteItem fitem = getItem(position);

            view.setTag(fitem);

            if (fitem.m_record != null) {
                itemNameTextView.setText(fitem.m_record.m_title);
                coverImageView.setImageBitmap(ResourceSet.folderBlankImage);
            } else if (fitem.m_programs != null) {
                itemNameTextView.setText(fitem.m_programs.title());
                coverImageView.setImageBitmap(ResourceSet.documentImage);
            }
            return view;
        }


        /**
         * The size check skips positions past the end of m_items; nothing happens when getActivity
         * returns null because the fragment is detached. The cast requires the host activity to be
         * a MainActivity.
         */
        public void positionOnClick(int pos) {
            if (pos < m_items.size())
            {
                MainActivity activity = (MainActivity)FavoriteFragment.this.getActivity();
                if (activity != null) {
                    FavoiteItem fitem = getItem(pos);

                    if (fitem.m_record != null) {

                        FSInterface.FSIDirectoryItem fsi = new FSInterface.FSIDirectoryItem(fitem.m_record.m_path);
                        // Only folders and URLs open, not local files. An empty protocol means a
                        // local path, "smb" opens an SMB listing, and any other protocol does nothing.
                        if (!fsi.isFile()) {
                            if (fsi.protocol().length() == 0) {
                                LocalFragment frag = new LocalFragment();
                                frag.setTopFragment(false);
                                frag.setPath(fsi.path());
                                activity.addFragment(frag);
                            } else if (fsi.isProtocol("smb")) {
                                // Credentials come from the saved server whose base address
                                // matches the path; they are put into the dictionary only when
                                // both user and password are non-null, otherwise an empty
                                // dictionary is passed.
                                Settings.ServerInfo si = Settings.getInstance().findServerByBaseAddr(fsi.path());

                                String user = null;
                                String pwd = null;
                                if (si != null && si.m_userInfo != null) {
                                    user = si.m_userInfo.m_user;
                                    pwd = si.m_userInfo.m_pwd;
                                }
                                Dictionary extraInfo = new Hashtable<>();
                                if (user != null && pwd != null) {
                                    extraInfo.put("user", user);
                                    extraInfo.put("pwd", pwd);
                                }

                                // The directory fragment is marked as not a top fragment and
                                // titled from the path before being handed to
                                // MainActivity.addFragment.
                                SMBDirectoryFragment frag = new SMBDirectoryFragment();
                                frag.setTopFragment(false);
                                frag.setPath(fsi.path(), extraInfo);
                                frag.setTitle(fsi.title());
                                activity.addFragment(frag);
                            }
                        }
                    } else if (fitem.m_programs != null) {
                        // The fragment is added only when loadPrograms succeeds for this group.
                        ProgramsFragment frag = new ProgramsFragment();
                        frag.setTopFragment(false);
                        frag.setTitle(fitem.m_programs.title());
                        if (frag.loadPrograms(fitem.m_programs, false))
                            activity.addFragment(frag);
                    }
                }

            }
        }


        /**
         * Only folder records get a menu: the inflated menu is cleared, and for a program group
         * the method returns before anything is shown, so the single delete entry is the whole
         * menu.
         */
        public void positionOnLongPressed(int pos, View view) {
            if (pos < m_items.size())
            {

                MainActivity activity = (MainActivity)FavoriteFragment.this.getActivity();
                if (activity != null) {

                    PopupMenu popup = new PopupMenu(FavoriteFragment.this.getActivity(), view);
                    /**把布局文件解析到popup中*/
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                    Menu ctx_menu = popup.getMenu();
                    ctx_menu.clear();

                    FavoiteItem fitem = getItem(pos);
                    if (fitem.m_record == null)
                        return;

                    ctx_menu.add(getString(R.string.delete));

                    // The clicked entry is matched by comparing its title with the delete string,
                    // since it was added without an id. Deletion removes the URL from the
                    // manager's memory and refreshes; the files change on the next save.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            String title = item.getTitle().toString();

                            if (title.equals(getString(R.string.delete))) {
                                FavoriteManager.getInstance().removeFavoriteURL(fitem.m_record.m_path);
                                refreashData();
                            }

                            return true;
                        }
                    });

                    /**显示菜单*/
                    popup.show();
                }

            }
        }

    }

}
