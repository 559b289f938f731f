/*
 * Keeps its own stack of fragments shown in one container, together with the animators each was
 * added with. addFragment pushes a fragment and commits an add transaction, and removeFragment
 * pops the top one and commits a remove using that entry's animators. The list, not the fragment
 * manager, is what count, isTopFragment and lastFragment report.
 */
package com.quametra.splayer;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import java.util.ArrayList;

class FragmentTracker {

    private Activity m_activity;
    private int m_container_res;
    /**
     * The last element is the top; fragments are compared by identity throughout.
     */
    private ArrayList<FragmentInfo> m_fragmentStack;

    private static class FragmentInfo {
        public Fragment m_fragment;
        public int m_enter_animator_res;
        public int m_exit_animator_res;

        public FragmentInfo(Fragment frag, int enter_animator_res, int exit_animator_res) {
            m_fragment = frag;
            m_enter_animator_res = enter_animator_res;
            m_exit_animator_res = exit_animator_res;
        }
    }

    public FragmentTracker(Activity activity, int container_res) {
        m_fragmentStack = new ArrayList<>();
        m_activity = activity;
        m_container_res = container_res;
    }

    public boolean addFragment(Fragment frag, int enter_animator_res, int exit_animator_res) {
        // A fragment already on the stack is not added again.
        if (!push(frag, enter_animator_res, exit_animator_res)) {
            return false;
        }
        final FragmentTransaction ft = m_activity.getFragmentManager().beginTransaction();
        // The same pair is set for pop transitions; removeFragment reuses this pair when this
        // fragment is taken off.
        ft.setCustomAnimations(enter_animator_res, exit_animator_res, enter_animator_res, exit_animator_res);
        ft.add(m_container_res, frag, Common.getInstance().getUniqueTag());
        // commit() is applied later by the fragment manager, while the stack has changed
        // immediately.
        ft.commit();
        return true;
    }

    /**
     * The first fragment on an empty stack fades in and out, while later ones use the app's own
     * enter and exit animators.
     */
    public boolean addFragment(Fragment frag) {
        int enter_animator_res;
        int exit_animator_res;
        if (count() > 0) {
            enter_animator_res = R.animator.fragment_enter;
            exit_animator_res = R.animator.fragment_exit;
        } else {
            enter_animator_res = android.R.animator.fade_in;
            exit_animator_res = android.R.animator.fade_out;
        }
        return addFragment(frag, enter_animator_res, exit_animator_res);
    }

    /**
     * Returns the removed fragment, or null with a warning when the stack is empty.
     */
    public Fragment removeFragment() {
        if (count() == 0) {
            Common.Debug.w("remove fragment on empty stack!");
            return null;
        }

        final FragmentInfo frag_info = pop();

        final FragmentTransaction  ft = m_activity.getFragmentManager().beginTransaction();
        // The animators stored at push time are used again, so a fragment leaves with the same
        // pair it was added with.
        ft.setCustomAnimations(frag_info.m_enter_animator_res, frag_info.m_exit_animator_res, frag_info.m_enter_animator_res, frag_info.m_exit_animator_res);
        ft.remove(frag_info.m_fragment);
        ft.commit();

        return frag_info.m_fragment;
    }

    /**
     * Each pop commits its own remove transaction, top first, until the stack is empty.
     */
    public void clearFragments() {
        while(count() > 0) {
            removeFragment();
        }
    }

    /**
     * Identity check against the top entry; false on an empty stack.
     */
    public boolean isTopFragment(Fragment frag) {
        boolean isTop = false;
        if (count() != 0) {
            FragmentInfo f = last();
            if (f != null && f.m_fragment == frag) {
                isTop = true;
            }
        }
        return isTop;
    }

    /**
     * A fragment already on the stack is not added twice: false then, true when it was pushed.
     */
    private boolean push(Fragment frag, int enter_animator_res, int exit_animator_res) {
        for (int i = 0; i < m_fragmentStack.size(); i++) {
            FragmentInfo fi = m_fragmentStack.get(i);
            if (fi.m_fragment == frag) {
                Common.Debug.w("this fragment already pushed");
                return false;
            }
        }
        m_fragmentStack.add(new FragmentInfo(frag, enter_animator_res, exit_animator_res));
        return true;
    }

    private FragmentInfo pop() {
        FragmentInfo f = last();
        if (f != null) {
            m_fragmentStack.remove(f);
        }
        return f;
    }

    /**
     * Returns null on an empty stack, which pop relies on to do nothing.
     */
    private FragmentInfo last() {
        return m_fragmentStack.isEmpty() ? null : m_fragmentStack.get(m_fragmentStack.size() - 1);
    }

    public int count() {
        return m_fragmentStack.size();
    }

    public Fragment lastFragment() {
        return m_fragmentStack.isEmpty() ? null : m_fragmentStack.get(m_fragmentStack.size() - 1).m_fragment;
    }


}
