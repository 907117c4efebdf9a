// A stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer) written for this project because
// its native PDF engine (pdfium) does not exist for the JVM.
package com.github.barteksc.pdfviewer.scroll;

/**
 * A draggable handle for scrolling through the pages. The stand-in view scrolls on its own and
 * draws no handle, so this only names the type Configurator.scrollHandle takes.
 */
public interface ScrollHandle {
}
