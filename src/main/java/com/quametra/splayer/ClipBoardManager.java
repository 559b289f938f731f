/*
 * Keeps two shared sets of file paths, one for copy and one for cut, through a single instance
 * created on first request. A path is added only if the file exists at that moment and the path is
 * not already in that set. The two sets are checked separately, so one path can sit in both.
 */
package com.quametra.splayer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ClipBoardManager {
	private static ClipBoardManager m_instance = null;
	private Set<String> m_copy_set = new HashSet<String>();
	private Set<String> m_cut_set = new HashSet<String>();

	private ClipBoardManager() {
	}

	public static ClipBoardManager getInstance() {
		if (m_instance == null)
			m_instance = new ClipBoardManager();
		return m_instance;
	}

	/**
	 * Returns false when the file is absent or the path is already listed.
	 */
	public boolean addCopyPath(String path) {
		File file = new File(path);
		if (file.exists() && !hasCopyPath(path)) {
			m_copy_set.add(path);
			return true;
		}
		return false;
	}

	public boolean removeCopyPath(String path) {
		return m_copy_set.remove(path);
	}

	/**
	 * Compares strings exactly, so paths that differ in spelling but point at the same file count
	 * as different.
	 */
	public boolean hasCopyPath(String path) {
		for (String item : m_copy_set) {
			if (item.equals(path))
				return true;
		}
		return false;
	}

	public boolean addCutPath(String path) {
		File file = new File(path);
		if (file.exists() && !hasCutPath(path)) {
			m_cut_set.add(path);
			return true;
		}
		return false;
	}

	public boolean removeCutPath(String path) {
		return m_cut_set.remove(path);
	}

	public boolean hasCutPath(String path) {
		for (String item : m_cut_set) {
			if (item.equals(path))
				return true;
		}
		return false;
	}

	/**
	 * Copies the set into a new array in HashSet iteration order, which is unspecified. An empty
	 * set gives a zero-length array.
	 */
	public String[] allCopyPath() {
		String ret[] = new String[m_copy_set.size()];
		Object[] tmp = m_copy_set.toArray();
		for (int i = 0; i < tmp.length; i++) {
			ret[i] = (String) tmp[i];
		}
		return ret;
	}

	public String[] allCutPath() {
		String ret[] = new String[m_cut_set.size()];
		Object[] tmp = m_cut_set.toArray();
		for (int i = 0; i < tmp.length; i++) {
			ret[i] = (String) tmp[i];
		}
		return ret;
	}

	public boolean hasItems() {
		return (m_cut_set.size() + m_copy_set.size()) > 0;
	}

	/**
	 * Replaces both sets with new empty ones, so hasItems then returns false.
	 */
	public void clear() {
		m_copy_set = new HashSet<String>();
		m_cut_set = new HashSet<String>();
	}

}
