/*
 * Hands out one shared instance, created on first request, whose ad calls return fixed answers.
 * Load and save report true, the banner builder gives null, the interstitial load, show and
 * showing checks report false, and the splash call does nothing.
 */
package com.quametra.splayer;

import android.app.Activity;

public class AdsManager {
	private static AdsManager m_instance = null;
	private AdsManager()
	{}
	public static AdsManager getInstance()
	{
		if(m_instance==null)
		{
			m_instance = new AdsManager();
		}
		return m_instance;
	}
	public boolean load(MainActivity activity)
	{
		return true;
	}
	public boolean save()
	{
		return true;
	}
	public ADLBanner buildBannder(Activity parent)
	{
		return null;
	}
	public boolean loadAdInstlView(Activity parent)
	{
		return false;
	}
	public boolean showAdInstlView(Activity parent)
	{
		return false;
	}
	public boolean hasInstlIsShowing()
	{
		return false;
	}
	public void loadAndShowSplash(Activity parent)
	{
	}
}
