package android.calltech.com.helper

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File

class FileHelper {
    fun createFile(realPath: String): File {
        return File(realPath)
    }

    fun getPathFromURI(context: Context, uri: Uri): String? {
        var realPath: String? = null

        // This is outside the try, so a URI without a path throws instead of returning null.
        val filePath = uri.path!!
        var selection: String? = null
        var selectionArgs: Array<String>? = null

        var tempUri: Uri = uri
        // Check if the formatted URI looks like this:   content://com.android.providers.media.documents/document/image:231
        // Test the "/document/image:231" part
        if (filePath.contains("/document/image:")) {
            // Get actual file ID using Content provider by USING  different URI and a "where" clause.
            // This selects a specific record from MediaStore's images table
            tempUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // A document id such as "image:231" gives "231", the MediaStore row id used in the
            // where clause.
            val wholeID = DocumentsContract.getDocumentId(uri)
            selection = "_id=?"
            selectionArgs = arrayOf(wholeID.split(":")[1])
        }

        // Giving Projection (columns)
        // The "_data" column holds the real path for all media ( images , videos and audio )
        var projection = arrayOf("_data", "_id", "orientation", "datetaken")
        // Any failure, including a null cursor or a missing "_data" column, is swallowed and null
        // is returned.
        try {
            // For any other URI the selection stays null and the URI itself is queried.
            val tempCursor: Cursor = context.contentResolver.query(tempUri, projection, selection, selectionArgs, null)!!
            // use closes the cursor even when reading the column throws.
            tempCursor.use {
                if (tempCursor.moveToFirst()) {
                    // Only the first row is read.
                    realPath = tempCursor.getString(tempCursor.getColumnIndex(projection[0]))
                }
            }
        } catch (e: Exception) { }

        return realPath
    }
}
