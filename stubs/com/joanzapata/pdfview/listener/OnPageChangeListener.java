/*
 * Stand-in for the PDF viewer's page change listener, written from the app's implementer
 * (PDFViewerActivity). Pages are 1-based.
 */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
