/*
 * Stand-in for the PDF viewer view, written from the app's caller (PDFViewerActivity and its
 * layout). A plain View inflatable from XML that draws no pages: load() reads the file and counts
 * its pages (page objects "/Type /Page" in the file's bytes), then reports the default page through
 * onPageChanged(page, pageCount) on the main thread, as the real view does once loading ends.
 * jumpTo(page), or a horizontal swipe when swiping is enabled, changes the page and reports it.
 * Pages are 1-based.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    private int pageCount;
    private int currentPage;
    private boolean loaded;
    private boolean swipeEnabled = true;
    private OnPageChangeListener onPageChangeListener;
    private float downX;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Shows the given page (kept within 1..pageCount) and reports it if it changed. */
    public void jumpTo(int page) {
        if (!loaded || pageCount == 0) {
            return;
        }
        page = Math.max(1, Math.min(pageCount, page));
        if (page != currentPage) {
            currentPage = page;
            firePageChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || !loaded) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4) {
                jumpTo(dx < 0 ? currentPage + 1 : currentPage - 1);
            }
        }
        return true;
    }

    private void firePageChanged() {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    private void load(File file, int defaultPage) {
        byte[] bytes;
        try {
            bytes = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            loaded = false;
            pageCount = 0;
            return;
        }
        Matcher matcher = PAGE_OBJECT.matcher(new String(bytes, Charset.forName("ISO-8859-1")));
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        pageCount = count;
        currentPage = Math.max(1, Math.min(Math.max(count, 1), defaultPage));
        loaded = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                firePageChanged();
            }
        });
    }


    /** Options for loading a file, ended by load(). */
    public class Configurator {

        private final File file;
        private int defaultPage = 1;
        private boolean enableSwipe = true;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Accepted and ignored: no pages are drawn, so there is no minimap. */
        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.swipeEnabled = enableSwipe;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            PDFView.this.load(file, defaultPage);
        }
    }
}
