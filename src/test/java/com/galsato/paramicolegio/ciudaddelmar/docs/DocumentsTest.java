/*
 * Exercises the documents section end to end. openSection first forgets downloads of documents 1
 * to 3 and registers a CDM-PRI user. It then opens HomeActivity, waits for its dialogs to close,
 * selects menu position 3 and waits for the two folder rows. Tests then act through the list
 * adapter, the search field, DocsActivity pages and PDFViewerActivity, asserting on dialogs, view
 * visibility and the DocumentDAO's stored local paths. The PrintService shadow captures the print
 * adapter, so page layout can be checked without printing. busy() occupies the app's background
 * queue, so a test can cancel or rotate before queued work runs, and menuAt repoints document 2's
 * download address.
 */
package com.galsato.paramicolegio.ciudaddelmar.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.AppHost;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.activities.BaseActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.DocsActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.PDFViewerActivity;
import com.galsato.paramicolegio.ciudaddelmar.adapters.DocsFoundListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.adapters.DocsListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.DocumentDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ResourcesService;
import com.galsato.paramicolegio.ciudaddelmar.util.ZappPrintAdapter;
import com.joanzapata.pdfview.PDFView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The documents section, the folder previews, the downloads and the PDF viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentsTest.PrintService.class)
public class DocumentsTest {

    /** The print service: keeps the job handed to it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static so a test can read it after a menu click. It keeps the last adapter handed over,
         * even from an earlier test.
         */
        static PrintDocumentAdapter job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = adapter;
            // Tests use only the captured adapter, never the returned job.
            return null;
        }
    }

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentDAO docs = DAOFactory.getDAOFactory(app).getDocumentDAO();
    private HomeActivity home;
    private ListView list;

    /** A fresh user of the given centre, stored as the app's current user. */
    static User register(AppHost host, Application app, String centre) {
        UserManager users = UserManager.getInstance(app);
        // Logs out any earlier user so the new one becomes current.
        if (users.getCurrentUser() != null) users.logout();
        User user = host.register("Eva", "Docs", centre);
        users.setCurrentUser(user);
        return user;
    }

    /** Other background work of the app, running until the latch opens (15 s at most); later tasks wait behind it. */
    public static CountDownLatch busy() {
        // The latch starts at 1. The caller must countDown, or tasks queued behind this one wait
        // the full 15 s.
        CountDownLatch latch = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                try {
                    latch.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the interruption is not lost.
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return latch;
    }

    @Before
    public void openSection() {
        // downloads of earlier tests in this JVM are forgotten, as the X does
        for (int id = 1; id <= 3; id++) docs.deleteDocumentFromDisk(id);
        register(host, app, "CDM-PRI");
        home = host.launch(HomeActivity.class, new Intent(app, HomeActivity.class));
        // Any start-up dialog must be closed before the menu is clicked.
        assertTrue(host.runUntil(() -> !shown(ShadowDialog.getLatestDialog()), 15000));
        ((ListView) home.findViewById(R.id.listMenu)).performItemClick(null, 3, 3);
        // One step runs the fragment change that the menu click starts.
        host.step();
        list = (ListView) fragment(home, R.id.frmContent).getView().findViewById(R.id.listDocs);
        // Two rows mean both folders have loaded.
        assertTrue(host.runUntil(() -> list.getCount() == 2 && !shown(ShadowDialog.getLatestDialog()), 15000));
    }

    @Test
    public void sectionShowsFoldersRefreshesAndSearches() {
        // Rows are built through the adapter's getView, so their text can be read without layout.
        assertEquals("Circulares", text(row(0), R.id.tvTitle));
        assertEquals("2 documentos", text(row(0), R.id.tvSubtitle));
        assertEquals("Comedor", text(row(1), R.id.tvTitle));

        Dialog before = ShadowDialog.getLatestDialog();
        // A new dialog object proves the update shows its own loading dialog and not a leftover
        // one.
        shadowOf(home).clickMenuItem(R.id.menu_update);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotSame(before, loading);
        assertTrue(host.runUntil(() -> !loading.isShowing(), 15000));
        assertEquals(2, list.getCount());

        // Upper-case "MENÚ" finds "Menú de septiembre.pdf", so the search ignores case. A
        // non-empty query swaps in DocsFoundListAdapter, and "" brings back the folder adapter.
        search("MENÚ");
        assertTrue(list.getAdapter() instanceof DocsFoundListAdapter);
        assertEquals(1, list.getCount());
        assertEquals("Menú de septiembre.pdf", text(row(0), R.id.tvTitle));
        search("");
        assertTrue(list.getAdapter() instanceof DocsListAdapter);
        assertEquals(2, list.getCount());
    }

    @Test
    public void folderPreviewDownloadsOpensAndDeletes() {
        // Folder 0 ("Circulares") opens DocsActivity with one page per document, two here.
        click(0);
        DocsActivity folder = (DocsActivity) await(DocsActivity.class);
        assertEquals("Circulares", ((TextView) folder.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(2, ((ViewPager) folder.findViewById(R.id.viewpager)).getAdapter().getCount());
        View page = page(folder, 0);
        assertEquals("Circular inicio de curso.pdf", text(page, R.id.tvTitle));
        ImageView image = (ImageView) page.findViewById(R.id.ivDoc);
        // The preview image loads asynchronously.
        assertTrue(host.runUntil(() -> image.getDrawable() != null, 15000));

        // With no local copy, the click starts a download and shows the progress bar. grant() then
        // stands in for the user accepting the storage permission.
        image.performClick();
        ProgressBar bar = (ProgressBar) page.findViewById(R.id.pbLoad);
        assertEquals(View.VISIBLE, bar.getVisibility());
        grant(folder);
        View close = page.findViewById(R.id.ivClose);
        // The close icon appears only when the download is complete, with progress at 100.
        assertTrue(host.runUntil(() -> close.getVisibility() == View.VISIBLE, 15000));
        assertEquals(100, bar.getProgress());
        File file = new File(docs.getDocument(1).getLocalPath());
        assertTrue(file.isFile());

        // With the file on disk, the same click opens the viewer instead of downloading.
        image.performClick();
        await(PDFViewerActivity.class);
        host.current().finish();

        // Closing deletes the file and clears the stored path to "".
        close.performClick();
        assertFalse(file.exists());
        assertEquals(View.GONE, close.getVisibility());
        assertEquals("", docs.getDocument(1).getLocalPath());
    }

    @Test
    public void searchHitDownloadsCancelsAndOpensDownloaded() {
        // Granting up front skips the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        search("menú");
        // Holding the queue keeps the download from starting, so the dialog is cancelled before
        // any data arrives.
        CountDownLatch busy = busy();
        click(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(100, progress.getMax());
        // Cancel, step, then release: the task then runs after the cancel and must report
        // "Descarga cancelada" and store no path.
        progress.cancel();
        host.step();
        busy.countDown();
        assertEquals("Descarga cancelada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", docs.getDocument(2).getLocalPath());

        // The second click downloads fully and opens the viewer, closing the progress dialog.
        click(0);
        await(PDFViewerActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(docs.getDocument(2).getLocalPath()).isFile());
        host.current().finish();

        // With the copy present, a third click opens the viewer without a new dialog, so the
        // latest dialog stays the same object.
        Dialog last = ShadowDialog.getLatestDialog();
        click(0);
        await(PDFViewerActivity.class);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingARunningDownloadStopsIt() throws Exception {
        byte[] chunk = new byte[16384];
        // 64 chunks of 16384 bytes make 1,048,576 bytes. At 20 ms per chunk the body takes at
        // least 1.28 s, leaving time to cancel.
        long size = 64L * chunk.length;
        // Port 0 lets the system choose a free port, read back through getAddress().
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // a large menu on a slow line
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/menu.pdf", exchange -> {
            // The full length is declared up front, so a complete file would equal size.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 64; i++) { body.write(chunk); body.flush(); Thread.sleep(20); }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        // Document 2's download now points at this slow server.
        Document menu = menuAt("http://127.0.0.1:" + slow.getAddress().getPort() + "/menu.pdf");
        File file = new File(app.getFilesDir(), menu.getName()); // the device has no SD card
        // A copy left by an earlier run is removed first, so it cannot make the length check fail.
        file.delete();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        search("menú");
        click(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits for the first bytes before cancelling, so the download is really running.
        assertTrue(host.runUntil(() -> progress.getProgress() > 0, 15000));
        progress.cancel();
        // Gives the download up to 3000 ms to finish anyway. The result is not asserted; the
        // length check below decides.
        host.runUntil(() -> file.length() == size, 3000);
        // stop(0) closes the server at once.
        slow.stop(0);
        assertTrue(file.length() < size);
    }

    @Test
    public void aDownloadTheServerCannotGiveShowsItsError() {
        // An address under BASE_URL the server does not serve.
        Document menu = menuAt(EventellingApplication.BASE_URL + "gone/menu.pdf"); // removed from the server
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        search("menú");
        click(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The failure must show "Error descargando " plus the file name and close the progress
        // dialog.
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
        assertEquals("Error descargando " + menu.getName(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void viewerCountsPagesSharesPrintsAndSendsTimes() {
        // Three documents are pending before anything is read.
        assertEquals(3, pendingDocuments());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        search("calendario");
        click(0);
        PDFViewerActivity viewer = (PDFViewerActivity) await(PDFViewerActivity.class);
        assertEquals("Calendario escolar.pdf", viewer.getSupportActionBar().getTitle().toString());
        PDFView pdf = (PDFView) viewer.findViewById(R.id.pdfview);
        assertEquals(2, pdf.getPageCount());
        // 300 ms on page 1, then 200 ms on page 2, feed the per-page times checked at the end.
        host.run(300);
        pdf.jumpTo(2);
        host.run(200);

        shadowOf(viewer).clickMenuItem(2010);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("file://" + docs.getDocument(3).getLocalPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Item 3010 hands a ZappPrintAdapter to the print shadow. Its layout with null attributes
        // must report the viewer's two pages.
        shadowOf(viewer).clickMenuItem(3010);
        assertTrue(PrintService.job instanceof ZappPrintAdapter);
        final int[] pages = new int[1];
        PrintService.job.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { pages[0] = info.getPageCount(); }
        }, null);
        assertEquals(2, pages[0]);

        // Home finishes the viewer. Its result carries milliseconds per page, keyed by page
        // number, at least the times spent.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
        @SuppressWarnings("unchecked")
        Map<Integer, Long> times = (Map<Integer, Long>) shadowOf(viewer).getResultIntent()
                .getSerializableExtra("com.galsato.paramicolegio.ciudaddelmar.extra.times");
        assertTrue(times.get(1) >= 300 && times.get(2) >= 200);
        // Once the times are handled, one document fewer is pending.
        assertTrue(host.runUntil(() -> pendingDocuments() == 2, 15000));
    }

    @Test
    public void pausingThePreviewCancelsTheRunningDownload() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(0);
        DocsActivity folder = (DocsActivity) await(DocsActivity.class);
        View page = page(folder, 0);
        page.findViewById(R.id.ivDoc).performClick();
        // Pausing by hand simulates the user leaving mid-download. The cancel alert must appear.
        new Instrumentation().callActivityOnPause(folder); // the user leaves the screen
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descarga cancelada", shadowOf(alert).getMessage().toString());
        // 500 ms lets any late completion show up. The path must still be "" and the close icon
        // hidden.
        host.run(500);
        assertEquals("", docs.getDocument(1).getLocalPath());
        assertEquals(View.GONE, page.findViewById(R.id.ivClose).getVisibility());
    }

    @Test
    public void deletingACopyAlreadyGoneShowsAnError() {
        // The stored path names a file that does not exist, so deleting it fails. The close icon
        // stays visible.
        docs.saveDocumentOnDisk(1, new File(app.getFilesDir(), "borrado.pdf").getPath());
        click(0);
        View page = page((DocsActivity) await(DocsActivity.class), 0);
        page.findViewById(R.id.ivClose).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No se ha podido eliminar el documento", shadowOf(alert).getMessage().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ivClose).getVisibility());
    }

    private int pendingDocuments() {
        // A one-element array lets the callback hand its result out of the anonymous class.
        final PendingItems[] out = new PendingItems[1];
        new ResourcesService(app, null, null, new ResourcesService.PendingItemsToReadServiceCallback() {
            public void onPendingItemsToReadResult(PendingItems p) { out[0] = p; }
            public void onResourceDeletedResult(boolean d, int id) { }
            public void onResourcesServiceError(String e) { }
        }).getPendingItemsNumber();
        // getPendingItemsNumber answers asynchronously, so this polls until the callback has run.
        assertTrue(host.runUntil(() -> out[0] != null, 15000));
        return out[0].getDocuments();
    }

    private void grant(BaseActivity activity) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the activity's result handler directly, as if the permission dialog had been
        // accepted.
        activity.onRequestPermissionsResult(BaseActivity.REQUEST_CODE_ONE_ITEM,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The September menu, its file now served at the given address. */
    private Document menuAt(String url) {
        Document menu = docs.getDocument(2);
        // Copies every field of document 2 except the download address, and passes "" as the last
        // argument.
        docs.updateDocument(new Document(2, menu.getName(), menu.getSize(), menu.getDateModified(), menu.getDateUploaded(), menu.getFolder(),
                url, menu.getImageUrl(), ""));
        // Returns the object read before the update, used for its unchanged name.
        return menu;
    }

    private void search(String text) {
        ((EditText) fragment(home, R.id.frmContent).getView().findViewById(R.id.etSearch)).setText(text);
    }

    private void click(int position) {
        list.performItemClick(row(position), position, position);
    }

    private Activity await(Class<? extends Activity> cls) {
        assertTrue(host.runUntil(() -> cls.isInstance(host.current()), 15000));
        return host.current();
    }

    private View row(int position) {
        // Builds a fresh row from the adapter rather than reading the on-screen child.
        return list.getAdapter().getView(position, null, list);
    }

    private static View page(DocsActivity folder, int position) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so a page is found without scrolling.
        return folder.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    private static Fragment fragment(HomeActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog) {
        // False for null, so a test can wait before any dialog has been shown.
        return dialog != null && dialog.isShowing();
    }
}
