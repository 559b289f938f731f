/*
 * Supplies a banner for ads; adView always returns null here.
 */
package com.quametra.splayer;

import android.view.View;

public class ADLBanner {
	public View adView() {
		return null;
	}
}
