package com.calrivik.library.room

import android.content.Context
import net.zetetic.database.sqlcipher.SQLiteDatabase

/** Loads SQLCipher's native library; it must run before any database is opened. */
fun loadSqlCipher() {
    System.loadLibrary("sqlcipher")
}

/**
 * Turns an unencrypted passwords-db into one encrypted with passphrase before Room opens it. A file
 * that opens with the passphrase is encrypted already and left alone.
 */
fun encryptExistingDatabase(context: Context, passphrase: String) {
    val file = context.getDatabasePath("passwords-db")
    if (!file.exists()) return
    try {
        SQLiteDatabase.openOrCreateDatabase(file.path, passphrase, null, null).apply {
            rawExecSQL("SELECT count(*) FROM sqlite_master")
            close()
        }
        return
    } catch (e: Exception) {
        // A plain file does not open with a key: export it into an encrypted copy
    }
    val encrypted = context.getDatabasePath("passwords-db.encrypted")
    encrypted.delete()
    SQLiteDatabase.openOrCreateDatabase(file.path, "", null, null).apply {
        rawExecSQL("ATTACH DATABASE ? AS encrypted KEY ?", encrypted.path, passphrase)
        rawExecSQL("SELECT sqlcipher_export('encrypted')")
        rawExecSQL("DETACH DATABASE encrypted")
        close()
    }
    file.delete()
    encrypted.renameTo(file)
}
