/*
 * Static wrappers over Android SQLite calls; INSTANCE exists even though every method is static.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

import java.io.File;

public final class SqliteCompat {

    public static final SqliteCompat INSTANCE = new SqliteCompat();

    public static final boolean deleteDatabase(File file) {
        return SQLiteDatabase.deleteDatabase(file);
    }

    public static final boolean isWriteAheadLoggingEnabled(SQLiteDatabase sQLiteDatabase) {
        return sQLiteDatabase.isWriteAheadLoggingEnabled();
    }

    /**
     * Reorders the arguments for rawQueryWithFactory: factory first, then the SQL, the selection
     * arguments, the edit table and the cancellation signal, which can cancel the query with an
     * OperationCanceledException.
     */
    public static final Cursor rawQuery(SQLiteDatabase sQLiteDatabase, String str, String[] strArr, String str2, CancellationSignal cancellationSignal, SQLiteDatabase.CursorFactory cursorFactory) {
        Cursor cursor = sQLiteDatabase.rawQueryWithFactory(cursorFactory, str, strArr, str2, cancellationSignal);
        return cursor;
    }

    public static final void setWriteAheadLogging(SQLiteOpenHelper sQLiteOpenHelper, boolean z) {
        // Sets the helper's write-ahead-logging preference, whereas isWriteAheadLoggingEnabled
        // reads the state of an open database.
        sQLiteOpenHelper.setWriteAheadLoggingEnabled(z);
    }
}
