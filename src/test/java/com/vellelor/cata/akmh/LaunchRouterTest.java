/*
 * Opens files in the app the way an outside caller does. Each test writes a small text file under
 * the app's files directory. Then it either sends ACTION_VIEW to WelcomeActivity or starts
 * ActivityBookShelf with a data Uri, and it checks where the launch ends. A text file or a content
 * link reaches Activity_BookBrowser_TXT, which gets the local path in the "FilePath" extra. A path
 * containing ".." starts nothing. A .doc file with no office plugin shows an OK/Cancel dialog, and
 * choosing OK ends with a toast.
 */
package com.vellelor.cata.akmh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A local file opened with the app, as a file manager does it, reaches the text reader through the
 * launch router; an office file without its plugin asks to install it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRouterTest {
    private final AppHost host = new AppHost();

    /**
     * Makes any missing parent folders. The content is always the same text, whatever the file's
     * extension, so the .doc file holds plain text too.
     */
    private File writeBook(String relative) throws Exception {
        File file = new File(host.app.getFilesDir(), relative);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("Chapter 1\nIt was a dark and stormy night.");
        }
        return file;
    }

    /**
     * Returns the first shelf activity the host has started, or null. The caller then fails with a
     * NullPointerException if there is none.
     */
    private Activity shelf() {
        for (Activity activity : host.activities) {
            if (activity instanceof ActivityBookShelf) {
                return activity;
            }
        }
        return null;
    }

    @Test
    public void aTextFileFromAFileManagerOpensInTheTextReader() throws Exception {
        File book = writeBook("Download/novel.txt");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain");
        // The activity is resolved through the package manager, so the manifest's filters must
        // send text/plain views to WelcomeActivity.
        ResolveInfo target = host.app.getPackageManager().resolveActivity(view, 0);
        assertEquals(WelcomeActivity.class.getName(), target.activityInfo.name);

        // Starts the resolved class with NEW_TASK, as a launch from outside any activity of the
        // app.
        host.start(view.setClassName(host.app, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.tap(true);
        host.run(3000);
        // The file Uri is passed on to the shelf as its data. The reader opened after it gets the
        // same path as a string extra.
        assertEquals(book.getAbsolutePath(), shelf().getIntent().getData().getPath());

        Activity reader = host.current();
        assertTrue(reader instanceof Activity_BookBrowser_TXT);
        assertEquals(book.getAbsolutePath(), reader.getIntent().getStringExtra("FilePath"));
    }

    /** An office file without its plugin asks first: Cancel, and OK, which the router's handler takes to install it. */
    @Test
    public void anOfficeFileWithoutItsPluginAsksWithCancelAndOkToInstallIt() throws Exception {
        File doc = writeBook("Download/report.doc");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(doc), "application/msword");
        host.start(view.setClassName(host.app, WelcomeActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.tap(true);
        host.run(3000);

        // This cast needs the dialog in front to be an AlertDialog.
        AlertDialog dialog = (AlertDialog) host.dialog();
        assertTrue(host.texts().contains(host.app.getString(R.string.install_office_plugin)));
        assertEquals(host.app.getString(R.string.btn_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(host.app.getString(R.string.btn_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Taps OK. The toast is then polled for up to 50 rounds of 100 ms each.
        host.tap(true);
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            host.run(100);
        }
        // In this environment, the install ends with the plugin-unavailable toast.
        assertEquals(host.app.getString(R.string.plugin_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPathWithDotDotIsRefused() throws Exception {
        writeBook("novel.txt");
        // The books folder exists, so "books/../novel.txt" would lead on disk to the file just
        // written. Uri.fromFile keeps the ".." segment in the path.
        new File(host.app.getFilesDir(), "books").mkdirs();
        Uri uri = Uri.fromFile(new File(host.app.getFilesDir(), "books/../novel.txt"));
        host.start(new Intent(host.app, ActivityBookShelf.class).setData(uri));

        // When nothing has been started, the shadow application has no next activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void aSharedContentLinkIsCopiedAndOpened() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/document/notes.txt");
        // The shadow resolver is given the bytes to return for this content Uri, so the app can
        // read it without a real provider.
        shadowOf(host.app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("Shared notes".getBytes("UTF-8")));
        host.start(new Intent(host.app, ActivityBookShelf.class).setData(uri));

        // The launch starts the text reader directly.
        Intent reader = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        File copy = new File(reader.getStringExtra("FilePath"));
        // The copy is named after the Uri's last segment and placed in the duplicates folder.
        // Canonical paths are compared so that different spellings of the same folder still count
        // as equal.
        assertEquals(new File(PATH.getDuplicatesDir(), "notes.txt").getCanonicalPath(), copy.getCanonicalPath());
        assertEquals("Shared notes", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }
}
