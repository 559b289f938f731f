/*
 * Declares the contract of a surface-backed render view: subclasses expose a native handle,
 * colour-space, quality and aspect-mode settings held as plain ints, a subtitle effect switch, a
 * start/stop lifecycle, view refresh calls and direct bitmap display. The int constants grouped
 * below give the codes for those settings. The four constructors only forward to SurfaceView, so a
 * subclass can be built from code or inflated from layout XML.
 */
package com.mivania.smedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.SurfaceView;

public abstract class RenderView extends SurfaceView {
    /**
     * Returned as a raw long so it can be handed to native code; what the value refers to is
     * defined by the subclass.
     */
    public abstract long      getNativeHandle();
    
    public abstract void      setColorSpace(int colorSpace);
    public abstract int       colorSpace();

    public abstract void      setQuality(int quality);
    public abstract int       quality();

    public abstract void      setOutAspectRatioMode(int outAspectRatioMode);
    public abstract int       outAspectRatioMode();

    public abstract void      enableSubtitleEffect(boolean bSubtitleEffect);
    public abstract boolean   subtitleEffectIsEnabled();
    
    public abstract boolean   isStarted();
    public abstract boolean   start();
    public abstract void      stop();

    public abstract void      redisplayView();
    public abstract void      clearView();
    public abstract void      resetView();
    
    public abstract void      showImage(Bitmap bmp);
    
    //-----------------------------------------------------------------------------
    //define global properties:
    //-----------------------------------------------------------------------------
    public static int RENDER_QUALITY_Default    = 0;
    /**
     * Together with RENDER_QUALITY_Default (0), these form the int codes in the same domain as
     * setQuality and quality().
     */
    public static int RENDER_QUALITY_Best       = 1;
    public static int RENDER_QUALITY_Fast       = 2;
    
    /**
     * Colour-space codes in the same int domain as setColorSpace and colorSpace(); AUTO is 0 and
     * the three explicit standards follow as 1 to 3.
     */
    public static int COLORSPACE_BT_AUTO        = 0;
    public static int COLORSPACE_BT_601         = 1;
    public static int COLORSPACE_BT_709         = 2;
    public static int COLORSPACE_BT_2020        = 3;

    //OUT_ASPECT_MODE :
    //@brief : 0 - keep render view aspect.
    //@brief : 1 - keep video content aspect, change view aspect.
    //@brief : 2 - use the custom aspect settings.
    public static int OUT_ASPECT_MODE_RenderAspect = 0;
    public static int OUT_ASPECT_MODE_VideoAspect = 1;
    public static int OUT_ASPECT_MODE_CustomAspect = 2;
    
    //-----------------------------------------------------------------------------
    //Constructors
    //-----------------------------------------------------------------------------
    public RenderView(Context context) {
        super(context);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument SurfaceView constructor exists only from API 21, so this overload can be
     * called only on Lollipop or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RenderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
