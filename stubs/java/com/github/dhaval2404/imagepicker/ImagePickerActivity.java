// A stand-in for ImagePicker (com.github.dhaval2404:imagepicker) written for this project because
// that library is published only on JitPack, which is not reachable here.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the system's image pick (ACTION_GET_CONTENT, image/*), then turns the picked content into
 * a file in the cache dir and finishes with RESULT_OK and data = Uri.fromFile(file). The picture
 * is kept as it is when it already fits the limits (or cannot be decoded here); otherwise it is scaled down to fit the
 * maximum width and height and saved as JPEG at the highest quality within the maximum size.
 */
public class ImagePickerActivity extends Activity {

    private static final String TAG = "ImagePicker";
    private static final int PICK_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        // Only the system's content picker is opened here: unlike the ImagePicker library, whose
        // start() by default lets the user choose between the camera and the gallery and shows a
        // crop screen when crop() was asked for, this stub offers no camera and no cropping, so
        // the picked picture is kept whole.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK_REQUEST);
        } catch (ActivityNotFoundException e) {
            finishWithError("No app to pick an image with");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Uri picked = data != null ? data.getData() : null;
        if (picked == null) {
            finishWithError("No image was picked");
            return;
        }
        try {
            File file = saveToCache(picked);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not read the picked image " + picked, e);
            finishWithError("Could not read the picked image");
        }
    }

    private File saveToCache(Uri picked) throws IOException {
        Intent request = getIntent();
        int maxSizeKb = request.getIntExtra(ImagePicker.EXTRA_MAX_SIZE_KB, 0);
        int maxWidth = request.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0);
        int maxHeight = request.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0);

        byte[] original = readAll(picked);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            // Not decodable here: hand the picked file back as it is.
            return write(original, extensionOf(picked, null));
        }

        boolean fitsSize = (maxWidth <= 0 || bounds.outWidth <= maxWidth) && (maxHeight <= 0 || bounds.outHeight <= maxHeight);
        boolean fitsBytes = maxSizeKb <= 0 || original.length <= maxSizeKb * 1024L;
        if (fitsSize && fitsBytes) {
            return write(original, extensionOf(picked, bounds.outMimeType));
        }

        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / bounds.outWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / bounds.outHeight);
        }
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (bounds.outWidth / (decode.inSampleSize * 2) >= width && bounds.outHeight / (decode.inSampleSize * 2) >= height) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, decode);
        if (bitmap == null) {
            throw new IOException("The image could not be decoded");
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        int quality = 100;
        while (true) {
            encoded.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, encoded);
            if (maxSizeKb <= 0 || encoded.size() <= maxSizeKb * 1024L || quality <= 10) {
                break;
            }
            quality -= 10;
        }
        bitmap.recycle();
        return write(encoded.toByteArray(), "jpg");
    }

    private byte[] readAll(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("No content at " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private String extensionOf(Uri uri, String decodedMimeType) {
        String mimeType = decodedMimeType != null ? decodedMimeType : getContentResolver().getType(uri);
        String extension = mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
        if (extension == null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        return extension != null && !extension.isEmpty() ? extension : "jpg";
    }

    private File write(byte[] bytes, String extension) throws IOException {
        File folder = new File(getCacheDir(), "image_picker");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + "." + extension);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    private void finishWithError(String message) {
        setResult(ImagePicker.RESULT_ERROR, new Intent().putExtra(ImagePicker.EXTRA_ERROR, message));
        finish();
    }
}
