/*
 * Holds shared cover and icon bitmaps built once, when the class is initialised, so list adapters
 * across the app reuse the same Bitmap objects instead of decoding a drawable for every row. Most
 * entries are scaled to 256 by 256 with zoomBitmapExByRes; the check mark is 64 by 64, the
 * no-signal icon is 200 by 150, and the three button images come from createImageFromResources
 * with no size given. Because every caller gets the same instance, recycling or drawing into one
 * of these bitmaps affects every screen that uses it.
 */
package com.quametra.splayer;

import android.graphics.Bitmap;

/**
 * common resource between classes
 */
public class ResourceSet {
    /**
     * Used as the fallback cover when a search row has no preview image.
     */
    static final Bitmap videoImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.cover_video, 256, 256);
    static final Bitmap audioImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.cover_music, 256, 256);
    static final Bitmap picturesImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.cover_pictures, 256, 256);
    static final Bitmap documentImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.cover_documents, 256, 256);
    static final Bitmap playlistImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.cover_playlist, 256, 256);
    static final Bitmap isodiskImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.cover_isodisk, 256, 256);
    static final Bitmap folderVideoImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.folder_video, 256, 256);
    static final Bitmap folderAudioImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.folder_music, 256, 256);
    static final Bitmap folderPictureImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.folder_picture, 256, 256);
    static final Bitmap folderBlankImage = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.folder_blank, 256, 256);

    static final Bitmap iconDLNA = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.icon_dlna, 256, 256);
    static final Bitmap iconSMB = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.icon_smb, 256, 256);
    /**
     * Sized smaller than the covers at 64 by 64.
     */
    static final Bitmap iconCheckMark = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.icon_checkmark, 64, 64);

    static final Bitmap iconLiveNooSignal = com.mivania.smedia.Common.Image.zoomBitmapExByRes(R.drawable.icon_live_no_signal, 200, 150);

    static final Bitmap btnDownload = com.mivania.smedia.Common.Image.createImageFromResources(R.drawable.btn_download);

    static final Bitmap btnError = com.mivania.smedia.Common.Image.createImageFromResources(R.drawable.btn_error);
    static final Bitmap btnProcess = com.mivania.smedia.Common.Image.createImageFromResources(R.drawable.btn_process);
}
