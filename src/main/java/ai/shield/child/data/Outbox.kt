/*
 * Rows live in one SQLite table whose autoincrement id gives insertion order. A caller appends
 * with add, reads a batch of one kind in id order with oldest, then removes the ids it handled
 * with delete. Every method shares one lazily built helper.
 */
package ai.shield.child.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Durable SQLite-backed queue of payloads, grouped by kind and capped per kind. */
object Outbox {

    private const val MAX_PER_KIND = 2000

    data class Row(val id: Long, val kind: String, val ts: String, val payload: String)

    @Volatile private var helper: Helper? = null

    private fun db(ctx: Context): SQLiteDatabase {
        // The unlocked read of the volatile field is rechecked inside the lock, so only one Helper
        // is ever built.
        val h = helper ?: synchronized(this) {
            helper ?: Helper(ctx.applicationContext).also { helper = it }
        }
        return h.writableDatabase
    }

    fun add(ctx: Context, kind: String, ts: String, payload: String) {
        val d = db(ctx)
        val cv = ContentValues().apply {
            put("kind", kind)
            put("ts", ts)
            put("payload", payload)
        }
        // Inserting before pruning means that with 2000 rows of this kind stored, the new row
        // becomes row 2001 and the oldest one is deleted; LIMIT -1 is SQLite's "no limit".
        d.insert("queue", null, cv)
        // Keep only the newest MAX_PER_KIND rows of this kind.
        d.execSQL(
            "DELETE FROM queue WHERE id IN " +
                "(SELECT id FROM queue WHERE kind = ? ORDER BY id DESC LIMIT -1 OFFSET $MAX_PER_KIND)",
            arrayOf(kind),
        )
    }

    fun delete(ctx: Context, ids: List<Long>) {
        if (ids.isEmpty()) return
        db(ctx).execSQL("DELETE FROM queue WHERE id IN (" + ids.joinToString(",") + ")")
    }

    /**
     * Returns at most limit rows, oldest first.
     */
    fun oldest(ctx: Context, kind: String, limit: Int): List<Row> {
        val out = ArrayList<Row>()
        db(ctx).rawQuery(
            "SELECT id, kind, ts, payload FROM queue WHERE kind = ? ORDER BY id ASC LIMIT $limit",
            arrayOf(kind),
        ).use { c ->
            while (c.moveToNext()) {
                out += Row(c.getLong(0), c.getString(1), c.getString(2), c.getString(3))
            }
        }
        return out
    }

    fun size(ctx: Context, kind: String): Int =
        db(ctx).rawQuery("SELECT COUNT(*) FROM queue WHERE kind = ?", arrayOf(kind)).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }

    private class Helper(ctx: Context) :
        SQLiteOpenHelper(ctx, "shield-queue.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT stops ids being reused after deletes, keeping id order equal to
            // insertion order.
            db.execSQL("CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, ts TEXT NOT NULL, payload TEXT NOT NULL)")
            db.execSQL("CREATE INDEX queue_kind_id ON queue(kind, id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
