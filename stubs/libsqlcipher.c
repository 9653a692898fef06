/* Stand-in for SQLCipher's native library (libsqlcipher.so), which is built for Android devices only:
 * an empty library that the build compiles so that System.loadLibrary("sqlcipher") finds it on the
 * JVM. The Java side of the stand-in (net/zetetic/database/sqlcipher) hands on to the framework's
 * SQLite and needs nothing from it. */
