package com.quametra.splayer;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The About screen: the app's name and version.
 */
public class AboutFragment extends ItemBaseFragment {

    public AboutFragment() {
        // Required empty public constructor
    }

    private void addText(LinearLayout layout, String text, int sp) {
        TextView tv = new TextView(layout.getContext());
        tv.setText(text);
        tv.setTextColor(layout.getResources().getColor(R.color.item_text));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(tv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(context.getResources().getColor(R.color.screen_background));

        addText(layout, Common.getAppName(context), 24);
        addText(layout, String.format("%s %s", getString(R.string.more_version), Common.getInstance().getPackageVersion()), 16);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.more_about));
    }
}
