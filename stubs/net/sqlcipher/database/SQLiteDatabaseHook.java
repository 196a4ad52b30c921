/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook. In SQLCipher, preKey and
 * postKey run just before and after the key is set on a newly opened database. The stand-in
 * SQLiteOpenHelper sets no key, so it never calls them.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
