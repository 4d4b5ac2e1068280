/*
 * Backs the media authority in tests, so MainActivity's inserts, queries, updates and deletes land
 * in a map the tests can read. Every operation finds its target rows through matching, and query
 * answers with only the _ID column.
 */
package com.selrilix.game

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Test stand-in for the device's media provider, which Robolectric lacks. Rows live in memory; a
 * URI ending in a row id, and a selection of "column = ?" terms joined by AND, pick rows.
 */
class MediaStoreProvider : ContentProvider() {
    /**
     * Public so tests can inspect it. insert copies the given values, so later changes by the
     * caller don't alter a stored row.
     */
    val rows = mutableMapOf<Long, ContentValues>()
    /**
     * Ids start at 1 and only grow, so a deleted id is never reused.
     */
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows[nextId] = ContentValues(values)
        // Returns the collection URI with the new id appended; later calls pass it back to address
        // this row.
        return ContentUris.withAppendedId(uri, nextId++)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.Downloads._ID))
        matching(uri, selection, selectionArgs).forEach { id -> cursor.addRow(arrayOf(id)) }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val ids = matching(uri, selection, selectionArgs)
        // putAll merges, so columns absent from values keep their old contents. For example,
        // clearing IS_PENDING leaves DISPLAY_NAME in place.
        ids.forEach { id -> rows.getValue(id).putAll(values) }
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ids = matching(uri, selection, selectionArgs)
        ids.forEach(rows::remove)
        return ids.size
    }

    private fun matching(uri: Uri, selection: String?, selectionArgs: Array<out String>?): List<Long> {
        val rowId = uri.lastPathSegment?.toLongOrNull()
        // Only the column name before '=' is kept, and each term's value is taken from
        // selectionArgs at the same position, so "a = ? AND b = ?" needs two args. A null
        // selection gives no terms, which matches every row.
        val columns = selection?.split(" AND ")?.map { term -> term.substringBefore("=").trim() }.orEmpty()
        return rows.filter { (id, values) ->
            (rowId == null || id == rowId) &&
                    columns.withIndex().all { (index, column) -> values.getAsString(column) == selectionArgs!![index] }
        }.keys.toList()
    }
}
