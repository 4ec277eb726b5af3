/*
 * Covers WebViewActivity opened from the registration screen and PictureActivity showing a
 * downloaded picture. Page tests call the WebView's client directly. They check whether a link
 * stays in the view, leaves through a VIEW intent with user ids appended, or falls back to a local
 * error page. Picture tests use busy() to hold the download back, checking the share item and the
 * dialog before and after the picture is saved. They then drive the zoom with synthetic taps. The
 * base address comes from AppHost.server(), so expected URLs match what the app loads.
 */
package com.galsato.paramicolegio.ciudaddelmar.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.ShareActionProvider;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsato.paramicolegio.ciudaddelmar.AppHost;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.activities.PictureActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.RegisterActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.WebViewActivity;
import com.galsato.paramicolegio.ciudaddelmar.model.User;
import com.galsato.paramicolegio.ciudaddelmar.util.TouchImageView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/** In-app web pages and the zoomable chat picture. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String base = AppHost.server().getBaseUrl();

    @Test
    public void privacyPageShowsWithTitleAndRoutesLinks() throws Exception {
        // A registered user is needed so the marked link can carry its ids.
        User user = DocumentsTest.register(host, app, "CDM-INF");
        RegisterActivity register = host.launch(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        register.findViewById(R.id.tvPrivacyPolicy).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, 15000));
        WebViewActivity page = (WebViewActivity) host.current();
        assertEquals("Política de privacidad", page.getSupportActionBar().getTitle().toString());
        WebView web = (WebView) page.findViewById(R.id.wvContent);
        assertEquals(base + "pages/privacidad.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient links = shadowOf(web).getWebViewClient();
        // A link with target=_self is loaded inside the same view.
        links.shouldOverrideUrlLoading(web, base + "pages/excursion.html?target=_self");
        assertEquals(base + "pages/excursion.html?target=_self", shadowOf(web).getLastLoadedUrl());
        // A link with this marker leaves the app. The marker gets "=" plus the Base64 (NO_WRAP) of
        // "receiverId=…&userId=…" built from the current user.
        links.shouldOverrideUrlLoading(web, "https://ampa.example/alta?addUEvePmcEdu");
        host.step();
        Intent out = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        String params = "receiverId=" + user.getReceiverId() + "&userId=" + user.getUserId();
        assertEquals("https://ampa.example/alta?addUEvePmcEdu=" + Base64.encodeToString(params.getBytes(), Base64.NO_WRAP),
                out.getDataString());

        // A host lookup failure replaces the page with the Spanish not-found asset, which must
        // exist and not be empty.
        links.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "sin conexión", base + "pages/no-existe.html");
        assertEquals("file:///android_asset/es_web_not_found.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(app.getAssets().open("es_web_not_found.html").read() > 0);
    }

    @Test
    public void privacyPageOpensAMarkedLinkBeforeAnyoneSignsIn() {
        UserManager users = UserManager.getInstance(app);
        // With no user stored, the marked link must open unchanged.
        if (users.getCurrentUser() != null) users.logout(); // a registration on a fresh install
        RegisterActivity register = host.launch(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        register.findViewById(R.id.tvPrivacyPolicy).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, 15000));
        WebView web = (WebView) host.current().findViewById(R.id.wvContent);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ampa.example/alta?addUEvePmcEdu");
        host.step();
        assertEquals("https://ampa.example/alta?addUEvePmcEdu", host.started.get(host.started.size() - 1).getDataString());
    }

    @Test
    public void chatPictureIsShownZoomsAndShares() throws Exception {
        CountDownLatch busy = DocumentsTest.busy(); // the picture is saved after the menu is built
        // Registers one handler for ACTION_SEND of image/jpeg, so the share menu lists exactly
        // this target.
        ResolveInfo mail = new ResolveInfo();
        mail.nonLocalizedLabel = "Correo";
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);
        Intent intent = new Intent(app, PictureActivity.class);
        intent.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.url", base + "files/logo.png");
        intent.putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.title", "Secretaría");
        PictureActivity picture = host.launch(PictureActivity.class, intent);
        ActionMenuView bar = find(picture.getWindow().getDecorView());
        // Item 2010 has no share provider while the picture is still held back.
        assertNull(MenuItemCompat.getActionProvider(bar.getMenu().findItem(2010)));
        busy.countDown();
        assertTrue(host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertEquals("Secretaría", picture.getSupportActionBar().getTitle().toString());

        TouchImageView image = (TouchImageView) picture.findViewById(R.id.ivImage);
        assertTrue(host.runUntil(() -> image.getDrawable() != null, 15000));
        // MSCALE_X of the fitted image is the baseline.
        float fitted = scale(image.getImageMatrix());
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart form a double tap, which must zoom in.
        tap(image, t);
        tap(image, t + 100);
        assertTrue(scale(image.getImageMatrix()) > fitted);

        MenuItem item = bar.getMenu().findItem(2010);
        assertTrue(MenuItemCompat.getActionProvider(item) instanceof ShareActionProvider);
        // Opening the item fills its submenu with the registered target. Choosing it starts a send
        // to that package with the saved file, byte-identical to the served picture.
        bar.getMenu().performIdentifierAction(2010, 0);
        assertEquals("Correo", item.getSubMenu().getItem(0).getTitle().toString());
        item.getSubMenu().performIdentifierAction(item.getSubMenu().getItem(0).getItemId(), 0);
        Intent share = shadowOf(picture).getNextStartedActivity();
        assertEquals("org.example.mail", share.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals(IOUtils.toByteArray(new URL(base + "files/logo.png")), FileUtils.readFileToByteArray(file));
    }

    @Test
    public void pictureTurnedWhileDownloadingLeavesNoDialogBehind() {
        CountDownLatch busy = DocumentsTest.busy(); // the picture comes after the turn
        Intent intent = new Intent(app, PictureActivity.class).putExtra("com.galsato.paramicolegio.ciudaddelmar.extra.url", base + "files/logo.png");
        ActivityController<PictureActivity> picture = Robolectric.buildActivity(PictureActivity.class, intent).setup();
        // The loading dialog of the first instance must be closed when the activity is recreated.
        Dialog first = ShadowDialog.getLatestDialog();
        picture.recreate();
        assertFalse(first.isShowing());
        busy.countDown();
        assertTrue(host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
    }

    private static void tap(View view, long time) {
        // Down and up 10 ms apart at (50, 50) make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    private static float scale(Matrix matrix) {
        // getValues fills the nine entries of the 3×3 matrix. MSCALE_X is the horizontal scale.
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Depth-first search of the view tree. It returns the first ActionMenuView found, or null.
     */
    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView bar = find(((ViewGroup) view).getChildAt(i));
                if (bar != null) return bar;
            }
        }
        return null;
    }
}
