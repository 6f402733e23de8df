/*
 * Exposes the downloaded update package read-only through a content URI, so an installer can open
 * it without access to the app cache. Each read entry point resolves the URI through file, which
 * accepts just one fixed URI and one cache path, and every write operation throws.
 */
package org.minerix.launcher

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

class UpdateFileProvider : ContentProvider() {
    override fun onCreate() = true
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException()
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ) = throw UnsupportedOperationException()
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()

    private fun file(uri: Uri): File {
        // Only the authority "<package>.updates" with path "/ready.apk" and no query is accepted;
        // anything else throws IllegalArgumentException.
        require(
            uri.authority == "${context!!.packageName}.updates" && uri.path == "/ready.apk" &&
                uri.query == null
        )
        val candidate = File(context!!.cacheDir, "app-update/ready.apk")
        // An empty file or one over 25 MiB is refused, matching the download ceiling.
        require(candidate.isFile &&
            candidate.length() in 1..26_214_400L
        )
        return candidate
    }

    override fun getType(uri: Uri): String {
        file(uri)
        return "application/vnd.android.package-archive"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than read-only, such as "rw", is rejected.
        require(mode == "r")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val candidate = file(uri)
        val columns = projection ?: arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
        )
        // Returns one row; requested columns other than name and size are filled with null.
        return MatrixCursor(columns).also { cursor ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> "MineRix-update.apk"
                    OpenableColumns.SIZE -> candidate.length()
                    else -> null
                }
            })
        }
    }
}
