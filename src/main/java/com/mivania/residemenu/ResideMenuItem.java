/*
 * Builds one horizontal, vertically centred menu row by inflating residemenu_item into itself and
 * setting its icon and title from the two resource ids.
 */
package com.mivania.residemenu;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One entry of the side menu: an icon and a title (layout residemenu_item).
 */
public class ResideMenuItem extends LinearLayout {

    public ResideMenuItem(Context context, int icon, int title) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp in pixels, e.g. 24 px at density 2.0; the left side gets no padding.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(0, pad, pad, pad);
        LayoutInflater.from(context).inflate(R.layout.residemenu_item, this, true);

        ((ImageView) findViewById(R.id.iv_icon)).setImageResource(icon);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }
}
