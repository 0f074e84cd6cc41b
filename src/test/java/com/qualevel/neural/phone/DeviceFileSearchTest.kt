/*
 * Tests DeviceFileSearch against a fake media ContentProvider that Robolectric registers under the
 * authority "media". The provider returns one row, a file name, only when every selection
 * argument, stripped of % wildcards, is a case-insensitive substring of that name. The test
 * therefore checks how a spoken request becomes LIKE arguments, how found and empty results are
 * worded, and which phrases count as search or change requests.
 */
package com.qualevel.neural.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceFileSearchTest {
    /** Test double for the phone's media index: one file, matched by the LIKE arguments it is given. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, args: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_display_name")).apply {
                // For example, args ["%invoice%"] trims to "invoice", which is in the name, so one
                // row comes back, while ["%receipt%"] gives none. With no args the row also comes
                // back, since all() on an empty list is true.
                if (args.orEmpty().all { "invoice_march.pdf".contains(it.trim('%'), ignoreCase = true) }) addRow(arrayOf("invoice_march.pdf"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun fileSearchRequestFindsFilesByNameAndRefusesChanges() = runBlocking {
        Robolectric.setupContentProvider(Media::class.java, "media")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertTrue(DeviceFileSearch.isSearchRequest("find my invoice pdf"))
        // The reply quotes only "invoice", so the filler words and "pdf" are not taken as the
        // search term.
        assertEquals("I found 1 file matching \"invoice\": invoice_march.pdf.", DeviceFileSearch.search(context, "find my invoice pdf").body)
        assertEquals("I couldn't find any files matching \"receipt\" on this phone.", DeviceFileSearch.search(context, "where are my receipt files").body)
        assertTrue(DeviceFileSearch.isMutationRequest("delete my invoice files"))
        assertFalse(DeviceFileSearch.isSearchRequest("what's the weather"))
    }
}
