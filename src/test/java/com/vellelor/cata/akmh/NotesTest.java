/*
 * Opens a handwritten notebook the way a file manager would: a VIEW intent for the .hwn file goes
 * to the welcome activity, and the test waits for the notebook activity to come up. It then lays
 * the page list out by hand so the page rows bind and render. The notebook file lists page JSON
 * files written beside it. Each page is drawn from its JSON on first show and from a PNG under
 * .cache after that, and a page with neither shows its failure layout.
 */
package com.vellelor.cata.akmh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ui.notepage.NotePageViewHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Notes: a handwritten notebook (.hwn) opened from a file manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {
    private final AppHost host = new AppHost();

    /**
     * Each page is 60 by 80 with only a background colour, so any pixel inside it, such as (5, 5),
     * carries that colour.
     */
    private static void page(String dir, String name, String color) {
        FILE.writePathContent(dir + name, "{\"width\": 60, \"height\": 80, \"backgroundColor\": \"" + color + "\"}");
    }

    private ActivityBookBrowserNotebook open(String path) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "application/octet-stream");
        host.start(view.setClassName(host.app, WelcomeActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // A dialog that shows on start is answered through host.tap(true) before routing goes on.
        if (host.dialog() != null) {
            host.tap(true);
        }
        // The start routes the file on its threads, which a busy machine slows.
        for (long end = System.currentTimeMillis() + 30000; !(host.current() instanceof ActivityBookBrowserNotebook)
                && System.currentTimeMillis() < end; ) {
            // Each pass runs the host for 200 ms. After 30 s the loop gives up, and the cast or
            // the layout below then fails the test.
            host.run(200);
        }
        ActivityBookBrowserNotebook notebook = (ActivityBookBrowserNotebook) host.current();
        lay(notebook);
        return notebook;
    }

    /** Lays the page list out, as a frame does, and lets its pages load. */
    private void lay(ActivityBookBrowserNotebook notebook) {
        // An exact 600 by 20000 size is tall enough that every row of a short notebook gets laid
        // out, so findViewHolderForAdapterPosition finds their holders.
        notebook.mPages.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        notebook.mPages.layout(0, 0, 600, 20000);
        host.run(1000);
    }

    /** The colour as a page image (RGB 565) holds it. */
    private static int shown(int color) {
        // RGB 565 drops the low bits of each channel, so the expected colour must pass through the
        // same conversion: 0xff336699 is compared as whatever a 565 pixel reads back.
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        pixel.eraseColor(color);
        return pixel.getPixel(0, 0);
    }

    private static NotePageViewHolder row(ActivityBookBrowserNotebook notebook, int position) {
        return (NotePageViewHolder) notebook.mPages.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aNotebookShowsItsPagesThenFromItsCacheAndAMissingPageShowsTheFailure() {
        String dir = PATH.getBookDir() + "sketches/";
        page(dir, "p1.json", "#336699");
        page(dir, "p2.json", "#993366");
        FILE.writePathContent(dir + "book.hwn", "{\"bookName\": \"Sketches\", \"pageNames\": [\"p1.json\", \"p2.json\"]}");

        ActivityBookBrowserNotebook notebook = open(dir + "book.hwn");
        assertEquals(2, notebook.mAdapter.getItemCount());
        Bitmap first = row(notebook, 0).image.getImageBitmap();
        assertEquals(shown(0xff336699), first.getPixel(5, 5));
        assertEquals(View.GONE, row(notebook, 0).failLayout.getVisibility());
        assertTrue(new File(dir + ".cache/1.png").isFile());

        // Page 1 now says black, yet the reopened notebook still shows the first colour, which
        // shows that it came from .cache/1.png.
        page(dir, "p1.json", "#000000");
        notebook = open(dir + "book.hwn");
        assertEquals(shown(0xff336699), row(notebook, 0).image.getImageBitmap().getPixel(5, 5));

        // With both the JSON and the cached PNG gone, rebinding row 1 can only fail.
        new File(dir + "p2.json").delete();
        new File(dir + ".cache/2.png").delete();
        notebook.mPages.scrollToPosition(1);
        notebook.mAdapter.notifyItemChanged(1);
        host.run(1000);
        assertEquals(View.VISIBLE, row(notebook, 1).failLayout.getVisibility());
        assertEquals(View.GONE, row(notebook, 1).image.getVisibility());
    }
}
