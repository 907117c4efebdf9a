// A stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer) written for this project because
// its native PDF engine (pdfium) does not exist for the JVM.
package com.github.barteksc.pdfviewer.scroll;

/** A handle for scrolling through the pages; the stand-in view draws none. */
public interface ScrollHandle {
}
