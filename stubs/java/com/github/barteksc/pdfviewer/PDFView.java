// A stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer) written for this project because
// its native PDF engine (pdfium) does not exist for the JVM.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a PDF file as a vertical, scrolling list of pages fitted to the view's width. Pages are
 * drawn with the platform's PdfRenderer where it works; where it does not (no PDF engine, as on
 * the JVM), the view shows the page count, the file name and the text the document holds.
 * getPageCount() and getDocumentText() read what was loaded.
 */
public class PDFView extends ScrollView {

    private static final String TAG = "PDFView";

    private final LinearLayout pages;
    private File file;
    private int pageCount;
    private String documentText = "";

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The text the document's pages show, one line per text line. */
    public String getDocumentText() {
        return documentText;
    }

    public File getFile() {
        return file;
    }

    private void show(Configurator settings) {
        pages.removeAllViews();
        file = settings.source;
        pageCount = 0;
        documentText = "";

        byte[] bytes;
        try {
            bytes = readAll(settings.source);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + settings.source, e);
            showText("Cannot open " + (settings.source != null ? settings.source.getName() : "the document") + ".", settings.nightMode);
            return;
        }
        PdfContent content = PdfContent.parse(bytes);
        pageCount = content.pageCount;
        documentText = content.text;

        List<Bitmap> bitmaps = renderPages(settings.source);
        if (!bitmaps.isEmpty()) {
            pageCount = bitmaps.size();
            int spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, settings.spacing, getResources().getDisplayMetrics()));
            for (int i = 0; i < bitmaps.size(); i++) {
                ImageView page = new ImageView(getContext());
                page.setAdjustViewBounds(true);
                page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                page.setImageBitmap(bitmaps.get(i));
                if (settings.nightMode) {
                    page.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})));
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = i == 0 ? 0 : spacing;
                pages.addView(page, params);
            }
        } else if (pageCount > 0) {
            String summary = "PDF: " + pageCount + (pageCount == 1 ? " page" : " pages") + " \u2014 " + settings.source.getName();
            showText(documentText.isEmpty() ? summary : summary + "\n\n" + documentText, settings.nightMode);
        } else {
            showText(settings.source.getName() + " is not a PDF document that can be shown.", settings.nightMode);
        }

        final int defaultPage = Math.max(0, Math.min(settings.defaultPage, pages.getChildCount() - 1));
        if (defaultPage > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, pages.getChildAt(defaultPage).getTop());
                }
            });
        }
    }

    /** The pages drawn by the platform's PDF engine, or none when it is not available. */
    private List<Bitmap> renderPages(File source) {
        List<Bitmap> bitmaps = new ArrayList<>();
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer = null;
        try {
            descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    int height = Math.max(1, Math.round((float) width * page.getHeight() / Math.max(1, page.getWidth())));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps.add(bitmap);
                } finally {
                    page.close();
                }
            }
        } catch (Throwable e) {
            Log.i(TAG, "No PDF engine for " + source.getName() + ", showing its text instead: " + e);
            bitmaps.clear();
        } finally {
            try {
                if (renderer != null) {
                    renderer.close();
                }
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Throwable ignored) {
                // nothing left to release
            }
        }
        return bitmaps;
    }

    private void showText(String text, boolean nightMode) {
        TextView view = new TextView(getContext());
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        view.setPadding(padding, padding, padding, padding);
        view.setTextIsSelectable(true);
        view.setText(text);
        view.setTextColor(nightMode ? Color.WHITE : Color.BLACK);
        view.setBackgroundColor(nightMode ? Color.BLACK : Color.WHITE);
        pages.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static byte[] readAll(File source) throws IOException {
        if (source == null) {
            throw new IOException("No file given");
        }
        InputStream in = new FileInputStream(source);
        try {
            byte[] bytes = new byte[(int) source.length()];
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return bytes;
        } finally {
            in.close();
        }
    }

    /**
     * The display settings of one document. This view honours defaultPage, spacing and
     * nightMode; it always scrolls vertically with pages fitted to the width, so the swipe,
     * fling, snap, double-tap, fit and scroll-handle settings are accepted and have no further
     * effect, and documents with a password cannot be drawn.
     */
    public class Configurator {
        private final File source;
        private int defaultPage;
        private int spacing;
        private boolean nightMode;

        Configurator(File source) {
            this.source = source;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator fitEachPage(boolean fitEachPage) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator nightMode(boolean nightMode) {
            this.nightMode = nightMode;
            return this;
        }

        public void load() {
            show(this);
        }
    }
}
