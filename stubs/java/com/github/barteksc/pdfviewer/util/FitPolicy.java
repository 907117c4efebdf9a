// A stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer) written for this project because
// its native PDF engine (pdfium) does not exist for the JVM.
package com.github.barteksc.pdfviewer.util;

/** Which side of a page is fitted to the view; the stand-in view draws no pages. */
public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
