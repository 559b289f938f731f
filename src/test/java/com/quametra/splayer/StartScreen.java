/*
 * Runs as a single Robolectric test: the local servers come up first, then the activity is built
 * and laid out, its view tree is walked for visible text and drawn into a bitmap, and at the end
 * the DLNA server and the NetBIOS responder are shut down.
 */
package com.quametra.splayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivania.smedia.DlnaServerStandIn;
import com.mivania.smedia.NetBiosResponder;
import com.mivania.smedia.SambaServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-ins on 127.0.0.1 (Samba, the NetBIOS responder, a
 * DLNA server over target/dlna-media), then the program (MainApplication, MainActivity) under
 * Robolectric, prints the texts the first screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    private static void printTexts(View v) {
        // A view that is not visible hides its whole subtree, so the walk stops here and never
        // prints the texts of hidden children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        SambaServer.start();
        NetBiosResponder netbios = NetBiosResponder.start();
        File media = new File("target/dlna-media");
        // mkdirs gives the DLNA server a folder to list even on a clean build; if the folder
        // already exists it just returns false.
        media.mkdirs();
        DlnaServerStandIn dlna = new DlnaServerStandIn(media, "Media server");
        dlna.start();

        // setup() runs the activity through create, start, resume and visible, so the decor view
        // has been measured and laid out before it is read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = a.getWindow().getDecorView();
        System.out.println("First screen of " + Common.getAppName(a) + ":");
        printTexts(v);
        // createBitmap throws on a zero width or height, so Math.max(1, ...) keeps a view that
        // never got a size from failing the run.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Picture: target/start-screen.png (" + b.getWidth() + "x" + b.getHeight() + ")");
        dlna.stop();
        // The responder can be null, so it is only closed when start() returned one.
        if (netbios != null)
            netbios.close();
    }
}
