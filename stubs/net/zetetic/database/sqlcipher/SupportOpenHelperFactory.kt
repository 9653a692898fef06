// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native library is built
// for Android devices only. It keeps the members that the app calls and hands on to the framework's
// SQLite: the databases it opens are NOT encrypted, and the passphrase is not used.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("unused") private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration) =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}

class SQLiteDatabase private constructor(private val database: android.database.sqlite.SQLiteDatabase) {
    /** Runs any statement, a query included, to its first row. */
    fun rawExecSQL(sql: String, vararg args: Any?) {
        database.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { it.moveToFirst() }
    }

    fun close() = database.close()

    companion object {
        // This stub drops the cursor factory and error handler, which SQLCipher would use.
        @JvmStatic
        fun openOrCreateDatabase(path: String, password: String, factory: Any?, errorHandler: Any?) =
            SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null))
    }
}
