// A stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer) written for this project because
// its native PDF engine (pdfium) does not exist for the JVM.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one line of text for the PDF file it is given: its page count and name, or that it cannot
 * be shown. It draws no pages, so the display settings are accepted and have no effect.
 */
public class PDFView extends FrameLayout {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final TextView text;
    private File file;
    private int pageCount;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        addView(text);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public File getFile() {
        return file;
    }

    private void show(File source) {
        file = source;
        pageCount = 0;
        try {
            String content = new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1);
            if (content.startsWith("%PDF-")) {
                Matcher pages = PAGE.matcher(content);
                while (pages.find()) {
                    pageCount++;
                }
            }
        } catch (Exception e) {
            // no file, or it cannot be read: no pages
        }
        String name = source == null ? "The document" : source.getName();
        text.setText(pageCount > 0
                ? "PDF: " + pageCount + (pageCount == 1 ? " page" : " pages") + " - " + name
                : name + " is not a PDF that can be shown.");
    }

    /** The display settings of one document; only load() does anything. */
    public class Configurator {
        private final File source;

        Configurator(File source) {
            this.source = source;
        }

        public Configurator enableSwipe(boolean enableSwipe) { return this; }

        public Configurator swipeHorizontal(boolean swipeHorizontal) { return this; }

        public Configurator enableDoubletap(boolean enableDoubletap) { return this; }

        public Configurator defaultPage(int defaultPage) { return this; }

        public Configurator enableAnnotationRendering(boolean annotationRendering) { return this; }

        public Configurator password(String password) { return this; }

        public Configurator scrollHandle(ScrollHandle scrollHandle) { return this; }

        public Configurator enableAntialiasing(boolean antialiasing) { return this; }

        public Configurator spacing(int spacing) { return this; }

        public Configurator autoSpacing(boolean autoSpacing) { return this; }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) { return this; }

        public Configurator fitEachPage(boolean fitEachPage) { return this; }

        public Configurator pageSnap(boolean pageSnap) { return this; }

        public Configurator pageFling(boolean pageFling) { return this; }

        public Configurator nightMode(boolean nightMode) { return this; }

        public void load() {
            show(source);
        }
    }
}
