/*
 * Adapts a finished PDF file to PrintDocumentAdapter. onLayout reports document info built from
 * the file name and the page count given to the constructor, and onWrite streams the file's bytes
 * into the destination descriptor. Cancellation is checked at the start of the layout and before
 * each chunk is written. The requested page ranges play no part in the output.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends an already rendered PDF file to the print framework: the layout reports its page count
 * and the write copies the file as is.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ZappPrintAdapter extends PrintDocumentAdapter {

    /**
     * onWrite reads this file, so it has to exist for as long as the print job may write.
     */
    private File pdfFile;
    private int pageCount;

    public ZappPrintAdapter(File pdfFile, int pageCount) {
        this.pdfFile = pdfFile;
        this.pageCount = pageCount;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // A viewer that has not counted its pages yet passes 0.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdfFile.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount > 0 ? pageCount : PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // Reports the layout as changed on every call, whatever the attributes.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(pdfFile);
            out = new FileOutputStream(destination.getFileDescriptor());

            // Copies in 8 KiB chunks, so a cancel is noticed within one chunk.
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) >= 0) {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    // The finally block still closes both streams after this early return.
                    return;
                }
                out.write(buffer, 0, read);
            }
            out.flush();

            // The whole file is written, whatever pages were asked for.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            // Failures to open, read or write the file end the job as failed, with the exception's
            // message.
            callback.onWriteFailed(e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
