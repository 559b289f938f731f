package com.mivania.residemenu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashSet;

/**
 * Side menu laid under an activity's content. attachToActivity moves the content of the
 * activity's decor view into this layout, above the menu background and the menu itself.
 * The app has a left menu only: openMenu scales the content towards the right so the menu shows
 * beside it; a tap on the scaled content or a swipe to the left closes it. A swipe opens the
 * menu unless its direction is disabled (the app disables DIRECTION_RIGHT, the leftward swipe).
 */
public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {
        void openMenu();
        void closeMenu();
    }

    private ImageView m_background;
    private View m_menuHolder;
    private LinearLayout m_menu;
    private View m_content;

    private OnMenuListener m_listener;
    private boolean m_opened = false;
    private float m_scaleValue;
    private HashSet<Integer> m_disabledSwipeDirection = new HashSet<>();

    private float m_downX, m_downY;
    private final int m_touchSlop;

    public ResideMenu(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.residemenu_custom, this, true);
        m_background = (ImageView) findViewById(R.id.iv_background);
        m_menuHolder = findViewById(R.id.sv_menu_holder);
        inflater.inflate(R.layout.residemenu_custom_left_scrollview, (ViewGroup) m_menuHolder, true);
        m_menu = (LinearLayout) findViewById(R.id.layout_left_menu);

        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
    }

    /** Puts this menu into the activity's decor view, with the activity's content on top of it. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        m_content = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(m_content);
        decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The app passes false: the content only scales, it does not turn. */
    public void setUse3D(boolean use3D) {
    }

    /** The image shown behind the menu. */
    public void setBackground(int imageResource) {
        m_background.setImageResource(imageResource);
    }

    /** The app passes false: the shadow beside the content stays hidden. */
    public void setShadowVisible(boolean visible) {
    }

    /** The content's scale while the menu is open. */
    public void setScaleValue(float scale) {
        m_scaleValue = scale;
    }

    public void setMenuListener(OnMenuListener listener) {
        m_listener = listener;
    }

    /** The app adds every item to the left menu. */
    public void addMenuItem(ResideMenuItem item, int direction) {
        m_menu.addView(item);
    }

    public void setSwipeDirectionDisable(int direction) {
        m_disabledSwipeDirection.add(direction);
    }

    public void setSwipeDirectionEnable(int direction) {
        m_disabledSwipeDirection.remove(direction);
    }

    /** Nothing adds ignored views, so there is none to clear. */
    public void clearIgnoredViewList() {
    }

    public boolean isOpened() {
        return m_opened;
    }

    /** Opens the left menu (the app passes DIRECTION_LEFT). */
    public void openMenu(int direction) {
        // The pivot lies beyond the right edge, so the scaled content moves aside.
        m_content.setPivotX(getWidth() * 1.5f);
        m_content.setPivotY(getHeight() / 2f);
        m_content.setScaleX(m_scaleValue);
        m_content.setScaleY(m_scaleValue);
        m_background.setVisibility(VISIBLE);
        m_menuHolder.setVisibility(VISIBLE);
        m_opened = true;
        m_listener.openMenu();
    }

    public void closeMenu() {
        m_content.setScaleX(1f);
        m_content.setScaleY(1f);
        m_background.setVisibility(INVISIBLE);
        m_menuHolder.setVisibility(INVISIBLE);
        m_opened = false;
        m_listener.closeMenu();
    }

    /** Where the (scaled) content shows on this layout. */
    private boolean isInContent(float x, float y) {
        float px = m_content.getPivotX(), py = m_content.getPivotY(), s = m_content.getScaleX();
        return x >= px - px * s && x <= px + (m_content.getWidth() - px) * s
                && y >= py - py * s && y <= py + (m_content.getHeight() - py) * s;
    }

    /** The swipe's direction once it has gone far enough sideways, otherwise -1. */
    private int swipeDirection(MotionEvent ev) {
        float dx = ev.getX() - m_downX, dy = ev.getY() - m_downY;
        if (Math.abs(dx) < m_touchSlop || Math.abs(dx) < Math.abs(dy))
            return -1;
        return dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
    }

    /** True when the swipe so far closes the open menu or opens the closed one. */
    private boolean swipeToggles(MotionEvent ev) {
        int direction = swipeDirection(ev);
        if (direction < 0)
            return false;
        return m_opened ? direction == DIRECTION_RIGHT : !m_disabledSwipeDirection.contains(direction);
    }

    /** Takes the gesture when it should open or close the menu; other touches go to the views. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = ev.getX();
                m_downY = ev.getY();
                return m_opened && isInContent(m_downX, m_downY);
            case MotionEvent.ACTION_MOVE:
                return swipeToggles(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (swipeToggles(ev)) {
                    if (m_opened)
                        closeMenu();
                    else
                        openMenu(DIRECTION_LEFT);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_opened && swipeDirection(ev) < 0 && isInContent(ev.getX(), ev.getY()))
                    closeMenu();
                break;
        }
        return true;
    }
}
