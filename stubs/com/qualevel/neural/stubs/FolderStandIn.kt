// Stand-in for a phone's document provider (what the system folder picker hands the app): a folder
// of this machine served under one tree uri. It is NOT Android's provider, only what the backup
// scanner and restore use: listing children (each with the type its name tells), opening a document,
// creating and deleting one.
package com.qualevel.neural.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric

class FolderStandIn : ContentProvider() {
    lateinit var root: File

    /** The tree uri a picker would return for [root]. */
    val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID)

    private fun file(id: String): File = if (id == ROOT_ID) root else File(root, id.removePrefix("$ROOT_ID/"))
    private fun id(file: File): String = if (file == root) ROOT_ID else "$ROOT_ID/" + file.relativeTo(root).path

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
        val cursor = MatrixCursor(columns)
        // Every uri lists the children of its document, sorted by name, while Android's
        // DocumentsProvider answers a document uri with that document's own row and a children uri
        // with the listing.
        file(DocumentsContract.getDocumentId(uri)).listFiles().orEmpty().sortedBy { it.name }.forEach { child ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID -> id(child)
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME -> child.name
                    DocumentsContract.Document.COLUMN_MIME_TYPE ->
                        if (child.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR
                        else URLConnection.guessContentTypeFromName(child.name) ?: "application/octet-stream"
                    DocumentsContract.Document.COLUMN_SIZE -> child.length()
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED -> child.lastModified()
                    else -> null
                }
            }.toTypedArray())
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION") val target = extras?.getParcelable<Uri>("uri") ?: return null
        val documentId = DocumentsContract.getDocumentId(target)
        return when (method) {
            "android:createDocument" -> {
                // This always creates an empty file, even when the requested MIME type is the
                // directory type, while DocumentsContract.createDocument creates a directory for
                // that type.
                val created = File(file(documentId), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!)
                created.createNewFile()
                Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(treeUri, id(created))) }
            }
            "android:deleteDocument" -> {
                file(documentId).delete()
                Bundle()
            }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.qualevel.neural.stubs.folder"
        private const val ROOT_ID = "root"

        /** Registers a provider for [root] with Robolectric's content resolver. */
        fun serve(root: File): FolderStandIn =
            Robolectric.buildContentProvider(FolderStandIn::class.java)
                .create(ProviderInfo().apply { authority = AUTHORITY })
                .get()
                .also { it.root = root }
    }
}
