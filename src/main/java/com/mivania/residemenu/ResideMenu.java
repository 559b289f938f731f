package com.mivania.residemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu laid under an activity's content. attachToActivity moves the content of the
 * activity's decor view into this layout, above the menu background and the menu itself.
 * openMenu scales the content towards the far side so the menu shows beside it; a tap on the
 * scaled content or a swipe back closes it. A horizontal swipe opens the menu of that side
 * unless that direction is disabled.
 */
public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {
        void openMenu();
        void closeMenu();
    }

    private ImageView m_background;
    private ImageView m_shadow;
    private FrameLayout m_menuHolder;
    private View m_leftScrollView;
    private View m_rightScrollView;
    private LinearLayout m_leftMenu;
    private LinearLayout m_rightMenu;
    private View m_content = null;

    private OnMenuListener m_listener = null;
    private boolean m_opened = false;
    private int m_openedDirection = DIRECTION_LEFT;
    private boolean m_use3D = false;
    private boolean m_shadowVisible = true;
    private float m_scaleValue = 0.5f;
    private List<Integer> m_disabledSwipeDirection = new ArrayList<>();
    private List<View> m_ignoredViews = new ArrayList<>();

    private float m_downX, m_downY;
    private boolean m_downInIgnoredView = false;
    private final int m_touchSlop;

    public ResideMenu(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.residemenu_custom, this, true);
        m_background = (ImageView) findViewById(R.id.iv_background);
        m_shadow = (ImageView) findViewById(R.id.iv_shadow);
        m_menuHolder = (FrameLayout) findViewById(R.id.sv_menu_holder);

        m_leftScrollView = inflater.inflate(R.layout.residemenu_custom_left_scrollview, m_menuHolder, false);
        m_rightScrollView = inflater.inflate(R.layout.residemenu_custom_right_scrollview, m_menuHolder, false);
        m_leftMenu = (LinearLayout) m_leftScrollView.findViewById(R.id.layout_left_menu);
        m_rightMenu = (LinearLayout) m_rightScrollView.findViewById(R.id.layout_right_menu);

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

    public void setUse3D(boolean use3D) {
        m_use3D = use3D;
    }

    /** The image shown behind the menu. */
    public void setBackground(int imageResource) {
        m_background.setImageResource(imageResource);
    }

    public void setShadowVisible(boolean visible) {
        m_shadowVisible = visible;
    }

    /** The content's scale while the menu is open. */
    public void setScaleValue(float scale) {
        m_scaleValue = scale;
    }

    public void setMenuListener(OnMenuListener listener) {
        m_listener = listener;
    }

    public void addMenuItem(ResideMenuItem item, int direction) {
        (direction == DIRECTION_LEFT ? m_leftMenu : m_rightMenu).addView(item);
    }

    public void setSwipeDirectionDisable(int direction) {
        if (!m_disabledSwipeDirection.contains(direction))
            m_disabledSwipeDirection.add(direction);
    }

    public void setSwipeDirectionEnable(int direction) {
        m_disabledSwipeDirection.remove(Integer.valueOf(direction));
    }

    public void clearIgnoredViewList() {
        m_ignoredViews.clear();
    }

    public boolean isOpened() {
        return m_opened;
    }

    public void openMenu(int direction) {
        if (m_content == null)
            return;
        m_openedDirection = direction;
        m_menuHolder.removeAllViews();
        m_menuHolder.addView(direction == DIRECTION_LEFT ? m_leftScrollView : m_rightScrollView);

        // The pivot lies beyond the far edge, so the scaled content moves aside.
        float width = getWidth();
        float pivotX = direction == DIRECTION_LEFT ? width * 1.5f : -width * 0.5f;
        float pivotY = getHeight() / 2f;
        scaleView(m_content, pivotX, pivotY, m_scaleValue);
        scaleView(m_shadow, pivotX, pivotY, m_scaleValue + 0.03f);
        m_content.setRotationY(m_use3D ? (direction == DIRECTION_LEFT ? -10 : 10) : 0);

        m_background.setVisibility(VISIBLE);
        m_shadow.setVisibility(m_shadowVisible ? VISIBLE : INVISIBLE);
        m_menuHolder.setVisibility(VISIBLE);

        boolean changed = !m_opened;
        m_opened = true;
        if (changed && m_listener != null)
            m_listener.openMenu();
    }

    public void closeMenu() {
        if (!m_opened)
            return;
        m_opened = false;
        scaleView(m_content, m_content.getPivotX(), m_content.getPivotY(), 1f);
        m_content.setRotationY(0);
        m_background.setVisibility(INVISIBLE);
        m_shadow.setVisibility(INVISIBLE);
        m_menuHolder.setVisibility(INVISIBLE);
        if (m_listener != null)
            m_listener.closeMenu();
    }

    private static void scaleView(View view, float pivotX, float pivotY, float scale) {
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /** Where the (scaled) content shows on this layout. */
    private boolean isInContent(float x, float y) {
        float px = m_content.getPivotX(), py = m_content.getPivotY(), s = m_content.getScaleX();
        return x >= px - px * s && x <= px + (m_content.getWidth() - px) * s
                && y >= py - py * s && y <= py + (m_content.getHeight() - py) * s;
    }

    private boolean isInIgnoredView(float x, float y) {
        Rect rect = new Rect();
        for (View v : m_ignoredViews) {
            v.getGlobalVisibleRect(rect);
            if (rect.contains((int) x, (int) y))
                return true;
        }
        return false;
    }

    /** The swipe's direction once it has gone far enough sideways, otherwise -1. */
    private int swipeDirection(MotionEvent ev) {
        float dx = ev.getX() - m_downX, dy = ev.getY() - m_downY;
        if (Math.abs(dx) < m_touchSlop || Math.abs(dx) < Math.abs(dy))
            return -1;
        return dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
    }

    /** Takes the gesture when it should open or close the menu; other touches go to the views. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (m_content == null)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = ev.getX();
                m_downY = ev.getY();
                m_downInIgnoredView = isInIgnoredView(ev.getRawX(), ev.getRawY());
                return m_opened && isInContent(m_downX, m_downY);
            case MotionEvent.ACTION_MOVE:
                int direction = swipeDirection(ev);
                if (direction < 0)
                    return false;
                if (m_opened)
                    return direction != m_openedDirection;
                return !m_downInIgnoredView && !m_disabledSwipeDirection.contains(direction);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (m_content == null)
            return false;
        int direction = ev.getActionMasked() == MotionEvent.ACTION_DOWN ? -1 : swipeDirection(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!m_opened && direction >= 0 && !m_downInIgnoredView && !m_disabledSwipeDirection.contains(direction))
                    openMenu(direction);
                else if (m_opened && direction >= 0 && direction != m_openedDirection)
                    closeMenu();
                break;
            case MotionEvent.ACTION_UP:
                if (m_opened && direction < 0 && isInContent(ev.getX(), ev.getY()))
                    closeMenu();
                break;
        }
        return true;
    }
}
