/*
 * Gives the app its Bible data from a single SQLite file: verses, books, chapters, notes,
 * subheadings, commentary and a rotating "bless" list of verses, plus the flag and colour marks
 * stored on verses. The file is not built by SQLiteOpenHelper; prepareDatabase either finds it
 * ready or starts LoadTask, which copies it from the assets on first run or fills the bless table
 * from bless.sql on an existing file. One shared SQLiteDatabase handle is opened and closed by a
 * reference count kept by acquireDatabase and releaseDatabase. Many queries use that handle
 * directly, so a caller must acquire it first; the book lookups open it themselves when it is
 * closed. Book ids, numbers, names and chapter counts are cached in SharedPreferences under
 * prefixed keys, and stored names and texts go through textUtil.decodeText with AppState.textKey
 * before they are returned.
 */
package app.bible.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import biblia.joao.ferreira.gratis.AppState;
import biblia.joao.ferreira.gratis.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Access to the bundled Bible database: books, verses, notes and daily blessings.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Created by the first getInstance call and then shared by every later caller.
     */
    private static BibleDatabase instance;
    private Context context;
    /**
     * The shared handle that the query methods use. It is opened on the 0 to 1 step of openCount
     * and closed on the 1 to 0 step, so after a release it can be a closed handle rather than
     * null.
     */
    private SQLiteDatabase database;
    private SharedPreferences prefs;

    /**
     * Mirrors the "isUpgraded" preference. LoadTask writes only the preference, so runUpgrade and
     * getRandomBlessing read it again before they rely on this field.
     */
    private boolean upgraded;
    private final TextUtil textUtil = TextUtil.INSTANCE;
    private final EventLogger logger = EventLogger.INSTANCE;
    /**
     * Counts acquireDatabase calls that have no matching releaseDatabase call yet.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Version 1 is never raised, so onUpgrade is never reached; schema changes depend on the
     * "isUpgraded" preference instead. AppState.textKey is set here, before any decodeText call in
     * this class can run.
     */
    public BibleDatabase(final Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = textUtil.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        AppState.textKey = prefs.getString("krepartiBatido", "DEFAULT");

        // On a device this makes the databases folder that the fixed path below points into.
        context.getDatabasePath("bible.db");
    }

    /**
     * Copies the asset in 1024-byte chunks over whatever file is at the fixed path; the loop ends
     * when read returns 0 or -1. An IOException is logged and then rethrown as an Error, which
     * ends the background task instead of leaving a half-written copy looking usable.
     */
    private void copyDatabaseFromAssets() {
        try {
            final InputStream myInput = context.getAssets().open("bible.db");

            final OutputStream myOutput = new FileOutputStream("data/data/biblia.joao.ferreira.gratis/databases/bible.db");

            final byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (final IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Synchronized, so two threads cannot each build a helper. Only the first call's context is
     * kept; later context arguments are ignored.
     */
    public static synchronized BibleDatabase getInstance(Context context) {

        if (instance == null) {
            instance = new BibleDatabase(context);
        }

        return instance;
    }

    /**
     * Does the slow file work on a background thread and then reports readiness on the main thread
     * in onPostExecute.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<BibleDatabase> owner;

        LoadTask(final BibleDatabase parent) {
            owner = new WeakReference<>(parent);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // A freshly copied file is recorded as upgraded, so runUpgrade will not try to fill
            // the bless table for it.
            if (!databaseExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                runUpgrade();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // Leaves the same flags that the fast path of prepareDatabase sets, so callers see the
            // same ready state either way.
            prefs.edit().putBoolean("jmoradTentaca", true).apply();
            AppState.databaseReady = true;

            // The book total is computed once and then read from the preference. The acquire and
            // release pair keeps openCount balanced, so a handle that someone else holds stays
            // open.
            if (prefs.getInt("bookTotal", 0) == 0) {
                acquireDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }

    }

    /**
     * Reads the whole stream as UTF-8 into one String through a 2048-char buffer. The stream is
     * closed in finally even when reading fails.
     */
    private static String readStream(final InputStream is) throws IOException {
        final StringWriter sw = new StringWriter();
        final char[] buffer = new char[2048];
        try {
            final Reader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = in.read(buffer)) != -1) {
                sw.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return sw.toString();
    }

    /**
     * Creates the bless table and fills it from bless.sql, unless that was already done.
     */
    private void runUpgrade() {
        // The field can be stale here, so the stored flag decides whether the bless work is done
        // again.
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                acquireDatabase();
                // Non-exclusive means other connections can keep reading while the bless rows go
                // in, because acquireDatabase switched the file to WAL. All the inserts are
                // committed together at endTransaction, and only when every line went in.
                database.beginTransactionNonExclusive();

                // IF NOT EXISTS lets a retry run without failing on a table that is already there.
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,"
                        + " book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

                // Each line of bless.sql is run as one statement, so a statement split across
                // lines fails. That failure is caught below, and the whole transaction is rolled
                // back.
                String blessScript = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(blessScript);
                while (scanner.hasNextLine()) {
                    String sql = scanner.nextLine();
                    database.execSQL(sql);
                }
                scanner.close();
                // Reached only after every line ran. On an exception endTransaction rolls
                // everything back, upgraded stays false and the stored flag stays false, so the
                // next call tries again.
                database.setTransactionSuccessful();
                upgraded = true;
            } catch (IOException | SQLException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e.toString());
                e.printStackTrace();
            } finally {
                database.endTransaction();
                releaseDatabase();

                // Set the upgraded flag in app preferences; a failed upgrade is tried again
                prefs.edit().putBoolean("isUpgraded", upgraded).apply();
            }
        }
    }

    /**
     * Returns true only when the path is an existing regular file that opens read-write. The probe
     * handle gets its locale, locking and version set and is then closed; it is separate from the
     * shared handle. Any SQLiteException is logged and counts as "does not exist".
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDb = null;

        try {
            final File dbFile = new File("data/data/biblia.joao.ferreira.gratis/databases/bible.db");
            if (!dbFile.exists() || dbFile.isDirectory()) {
                return false;
            }

            checkDb = SQLiteDatabase.openDatabase("data/data/biblia.joao.ferreira.gratis/databases/bible.db", null,
                    SQLiteDatabase.OPEN_READWRITE);
            checkDb.setLocale(Locale.getDefault());
            checkDb.setLockingEnabled(true);
            checkDb.setVersion(1);
        } catch (final SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if (checkDb != null) {
            checkDb.close();
        }

        return checkDb != null;
    }

    /**
     * Never called for this file, because the shared handle is opened with openDatabase instead of
     * getWritableDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Do nothing, the database is copied from the assets
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing
    }

    /**
     * Closes the shared handle whatever openCount holds, and leaves the count unchanged.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * Each call must pair with an earlier acquireDatabase. Only the call that brings the count
     * back to 0 closes the handle, so nested users do not close it under each other.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Only the first holder opens the file and switches it to WAL journaling. If opening fails,
     * the error is logged, the count stays incremented and the field keeps its earlier value.
     */
    public void acquireDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase("data/data/biblia.joao.ferreira.gratis/databases/bible.db", null,
                        SQLiteDatabase.OPEN_READWRITE);
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (final SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    public boolean isDatabaseOpen() {
        if (database != null) {
            return database.isOpen();
        } else {
            return false;
        }
    }

    /**
     * The fast path uses the upgraded value read in the constructor. In every other case the work
     * moves to LoadTask, and AppState.databaseReady becomes true only after that task finishes.
     */
    public void prepareDatabase() {
        if (databaseExists() && upgraded) {

            prefs.edit().putBoolean("jmoradTentaca", true).apply();
            AppState.databaseReady = true;
        } else {
            new LoadTask(this).execute();
        }
    }

    /**
     * The caller's book number becomes a libros _id through getBookId, which returns 0 when the
     * book is not found and so gives no rows. The cursor comes back on its first row, or past the
     * end when it is empty. The caller must close it. texto is returned as stored, without
     * decoding.
     */
    public Cursor getVerse(int bookNumber, int chapter, int verseNum) {
        final int bookId = getBookId(bookNumber);
        final String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        final String selection = "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verseNum;
        final Cursor verse = database.query("versiculos", projection, selection, null, null, null, null);
        if (verse != null) {
            verse.moveToFirst();
        }

        return verse;
    }

    /**
     * Same as getVerse but keyed on the verse _id, and without the mark column.
     */
    public Cursor getVerseById(int id) {
        final String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        final String selection = "_id = " + id;
        final Cursor verse = database.query("versiculos", projection, selection, null, null, null, null);
        if (verse != null) {
            verse.moveToFirst();
        }

        return verse;
    }

    /**
     * Compares bis as the string "1", which is the value toggleFlag writes.
     */
    public boolean isVerseFlagged(String id) {
        final String[] projection = {"bis"};
        final String selection = "_id = ?";
        final String[] selectionArgs = {id};
        boolean isFlagged = false;
        Cursor cursor = null;
        try {
            cursor = database.query("versiculos", projection, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isFlagged = cursor.getString(0).equals("1");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isFlagged;
    }

    /**
     * Any mark value other than 0 counts as marked, because toggleMark stores the chosen colour
     * there.
     */
    public boolean isVerseMarked(String id) {
        final String[] projection = {"mark"};
        final String selection = "_id = ?";
        final String[] selectionArgs = {id};
        boolean isMarked = false;
        Cursor cursor = null;
        try {
            cursor = database.query("versiculos", projection, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isMarked = cursor.getInt(0) != 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isMarked;
    }

    /**
     * Returns 0 when there is no note for that verse; saveNote takes 0 to mean "insert". Only the
     * first matching row is read.
     */
    public int getNoteId(int bookNumber, int chapterNumber, int verseNumber) {
        int noteId = 0;
        Cursor dbNote = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapterNumber
                + " AND verse = " + verseNumber, null);
        if (dbNote != null && dbNote.moveToFirst()) {
            noteId = dbNote.getInt(0);
        }

        if (dbNote != null) {
            dbNote.close();
        }

        return noteId;
    }

    /**
     * Returns null when the verse has no note.
     */
    public String getNote(int bookNumber, int chapterNumber, int verseNumber) {
        String note = null;
        Cursor dbNote = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + bookNumber + " AND chapter = "
                + chapterNumber + " AND verse = " + verseNumber, null);
        if (dbNote != null && dbNote.moveToFirst()) {
            // Joined as text|date|id
            note = dbNote.getString(1) + "|" + dbNote.getString(2) + "|" + dbNote.getString(0);
        }

        if (dbNote != null) {
            dbNote.close();
        }

        return note;
    }

    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts or replaces the single note for one verse: getNoteId decides which, before either
     * transaction starts. The date is stored with default-locale digits, for example "2020-03-05
     * 14:07:09".
     */
    public void saveNote(int bookNumber, int chapterNumber, int verseNumber, String note) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteId = getNoteId(bookNumber, chapterNumber, verseNumber);
        ContentValues newNote = new ContentValues();

        newNote.put("book_number", bookNumber);
        newNote.put("chapter", chapterNumber);
        newNote.put("verse", verseNumber);
        newNote.put("text", note);
        newNote.put("date", dateFormat.format(date));

        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, newNote);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", newNote, "_id = " + noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns 0 when the handle has never been opened; otherwise it counts the distinct _id values
     * in libros.
     */
    public int getBookCount() {
        int bookCount = 0;
        if (database != null) {
            Cursor cursorBooksCount = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursorBooksCount != null && cursorBooksCount.moveToFirst()) {
                bookCount = cursorBooksCount.getInt(0);
            }

            if (cursorBooksCount != null) {
                cursorBooksCount.close();
            }
        }

        return bookCount;
    }

    /**
     * A cached name is returned without touching the database. A name found in the table is
     * decoded and cached under "wabaixouJnmpi_" plus the id, while a missing book returns null, is
     * not cached and is looked up again next time. When the handle is closed, it is acquired here
     * and left held.
     */
    public String getBookNameById(final int id) {
        String result = prefs.getString("wabaixouJnmpi_" + id, null);
        if (result != null) {
            return result;
        }

        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }

        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + id, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = textUtil.decodeText(cursor.getString(0), AppState.textKey);

                prefs.edit().putString("wabaixouJnmpi_" + id, result).apply();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The same cache-then-query pattern as getBookNameById, with 0 meaning "not found". Because 0
     * is never cached, an unknown book number queries libros on every call.
     */
    public int getBookId(final int bookNumber) {
        int result = prefs.getInt("uholocaMentira_" + bookNumber, 0);
        if (result != 0) {
            return result;
        }

        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }

        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);

                prefs.edit().putInt("uholocaMentira_" + bookNumber, result).apply();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The reverse of getBookId, cached under "taltisFamili_" plus the id; 0 means not found.
     */
    public int getBookNumber(final int id) {
        int result = prefs.getInt("taltisFamili_" + id, 0);
        if (result != 0) {
            return result;
        }

        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }

        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);

                prefs.edit().putInt("taltisFamili_" + id, result).apply();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Looks the name up by book number rather than by _id, and caches it under a separate key
     * prefix.
     */
    public String getBookNameByNumber(final int bookNumber) {
        String result = prefs.getString("bnaftaOuteiro_" + bookNumber, null);
        if (result != null) {
            return result;
        }

        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }

        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = textUtil.decodeText(cursor.getString(0), AppState.textKey);

                prefs.edit().putString("bnaftaOuteiro_" + bookNumber, result).apply();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Creates an empty cabezales table when the file lacks one, so the lookup returns null instead
     * of throwing. This needs the shared handle to be open read-write.
     */
    public String getSubheading(int bookNumber, int chapter, int verse) {
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) "
                + "NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");

        Cursor dbCabezal = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + bookNumber + " "
                + "AND chapter = " + chapter + " AND verse = " + verse, null);

        String result = null;

        if (dbCabezal != null && dbCabezal.moveToFirst()) {
            result = textUtil.decodeText(dbCabezal.getString(0), AppState.textKey);
        }

        if (dbCabezal != null) {
            dbCabezal.close();
        }

        return result;
    }

    /**
     * DISTINCT on tbl_name makes the row count 0 or 1, so any row means the table exists.
     */
    public boolean tableExists(final SQLiteDatabase db, final String name) {
        boolean result = false;
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + name + "'", null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();

            if (count > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The cursor comes back on its first row, and texto is not decoded.
     */
    public Cursor getFlaggedVerses() {
        final String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        final String selection = "bis = 1";
        final Cursor verses = database.query("versiculos", projection, selection, null, null, null, null);
        if (verses != null) {
            verses.moveToFirst();
        }

        return verses;
    }

    public Cursor getMarkedVerses() {
        final String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        final String selection = "mark != 0";
        final Cursor verses = database.query("versiculos", projection, selection, null, null, null, null);
        if (verses != null) {
            verses.moveToFirst();
        }

        return verses;
    }

    /**
     * Matches only the starting chapter and verse of a commentary, so a commentary that spans
     * several verses is found only from its first verse. Returns null when the table or the row is
     * absent.
     */
    public String getCommentary(int bookNumber, int chapter, int verse) {
        String text = null;

        // Table not available
        if (!tableExists(database, "comentarios")) {
            return null;
        }

        Cursor cursorCommentary = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNumber
                + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);

        if (cursorCommentary != null && cursorCommentary.moveToFirst()) {
            text = textUtil.decodeText(cursorCommentary.getString(0), AppState.textKey);
        }

        if (cursorCommentary != null) {
            cursorCommentary.close();
        }

        return text;
    }

    /**
     * Builds an in-memory list of all notes in note _id order, each joined to its verse through
     * getVerse. Every output row carries the verse's columns plus the note text and its formatted
     * date in parentheses. Because the result is a MatrixCursor, it stays readable after the
     * database cursors are closed.
     */
    public Cursor getAllNotes() {
        MatrixCursor mergeCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});

        Cursor dbCursor = null;
        Cursor altCursor = null;

        String[] notesProjection = {"_id", "book_number", "chapter", "verse", "text", "date"};
        dbCursor = database.query("notas", notesProjection, null, null, null, null, "_id");

        if (dbCursor != null) {
            // With no notes, moveToFirst leaves the cursor past the end, so the loop is skipped
            // and an empty cursor is returned.
            dbCursor.moveToFirst();
            int bNumCol = dbCursor.getColumnIndexOrThrow("book_number");
            int chapCol = dbCursor.getColumnIndexOrThrow("chapter");
            int verseCol = dbCursor.getColumnIndexOrThrow("verse");
            int textCol = dbCursor.getColumnIndexOrThrow("text");
            int dateCol = dbCursor.getColumnIndexOrThrow("date");

            while (!dbCursor.isAfterLast()) {
                int bNumDb = dbCursor.getInt(bNumCol);
                int chapDb = dbCursor.getInt(chapCol);
                int verseDb = dbCursor.getInt(verseCol);
                String noteDb = dbCursor.getString(textCol);
                String dateDb = "(" + textUtil.formatDate(dbCursor.getString(dateCol)) + ")";

                // Only one verse cursor is open at a time: the previous one is closed before the
                // next lookup.
                if (altCursor != null) {
                    altCursor.close();
                }
                altCursor = getVerse(bNumDb, chapDb, verseDb);
                int idCol = altCursor.getColumnIndexOrThrow("_id");
                int numCol = altCursor.getColumnIndexOrThrow("numero");
                int capCol = altCursor.getColumnIndexOrThrow("capitulo");
                int libCol = altCursor.getColumnIndexOrThrow("libro");
                int verCol = altCursor.getColumnIndexOrThrow("texto");
                int flgCol = altCursor.getColumnIndexOrThrow("bis");
                int mrkCol = altCursor.getColumnIndexOrThrow("mark");
                int idAlt = altCursor.getInt(idCol);
                int numAlt = altCursor.getInt(numCol);
                int capAlt = altCursor.getInt(capCol);
                int libAlt = altCursor.getInt(libCol);
                String verAlt = altCursor.getString(verCol);
                int flgAlt = altCursor.getInt(flgCol);
                int mrkAlt = altCursor.getInt(mrkCol);

                mergeCursor.addRow(new Object[]{idAlt, numAlt, capAlt, libAlt, verAlt, flgAlt, mrkAlt, noteDb, dateDb});
                dbCursor.moveToNext();
            }

            dbCursor.close();
        }

        if (altCursor != null) {
            altCursor.close();
        }

        return mergeCursor;
    }

    /**
     * BETWEEN includes both ends, so 1 and 5 give books with _id 1 to 5. Returns null when the
     * handle cannot be opened.
     */
    public Cursor getBooksInRange(final int initialBook, final int endBook) {
        final String[] projection = {"_id", "nombre"};
        final String selection = "_id BETWEEN " + initialBook + " AND " + endBook;

        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }

        Cursor results = null;
        if (database != null && database.isOpen()) {
            results = database.query("libros", projection, selection, null, null, null, null);

            if (results != null) {
                results.moveToFirst();
            }

        }

        return results;
    }

    /**
     * Counts distinct chapter numbers in versiculos for one libros _id. A positive count is cached
     * under "pzacarHaquila_" plus the id; 0 is not cached, so it is counted again next time.
     */
    public int getChapterCount(int bookId) {
        int result = prefs.getInt("pzacarHaquila_" + bookId, 0);
        if (result != 0) {
            return result;
        }

        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }

        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);

                prefs.edit().putInt("pzacarHaquila_" + bookId, result).apply();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Grouping on capitulo gives one row per chapter; its _id comes from one of that chapter's
     * verses.
     */
    public Cursor getChapters(int bookId) {
        final String[] projection = {"_id", "capitulo"};
        final String selection = "libro = " + bookId;
        final String groupby = "capitulo";

        final Cursor chapters = database.query("versiculos", projection, selection, null, groupby, null, null, null);
        if (chapters != null) {
            chapters.moveToFirst();
        }

        return chapters;
    }

    /**
     * Copies the chapter into a MatrixCursor with texto already decoded. Callers such as
     * searchHighlighted therefore work on readable text, and the result does not depend on the
     * handle staying open. There is no ORDER BY, so rows come in whatever order SQLite returns
     * them.
     */
    public Cursor getChapterVerses(int bookId, int chapter) {
        prefs = textUtil.getPreferences(context);
        MatrixCursor mergeCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        Cursor verses = null;

        final String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        final String selection = "libro = " + bookId + " AND capitulo = " + chapter;

        verses = database.query("versiculos", projection, selection, null, null, null, null);

        if (verses != null) {
            verses.moveToFirst();
            int idCol = verses.getColumnIndexOrThrow("_id");
            int numCol = verses.getColumnIndexOrThrow("numero");
            int capCol = verses.getColumnIndexOrThrow("capitulo");
            int libCol = verses.getColumnIndexOrThrow("libro");
            int verCol = verses.getColumnIndexOrThrow("texto");
            int flgCol = verses.getColumnIndexOrThrow("bis");
            int mrkCol = verses.getColumnIndexOrThrow("mark");

            while (!verses.isAfterLast()) {
                int idDb = verses.getInt(idCol);
                int numDb = verses.getInt(numCol);
                int capDb = verses.getInt(capCol);
                int libDb = verses.getInt(libCol);
                String verDb = textUtil.decodeText(verses.getString(verCol), AppState.textKey);
                int flgDb = verses.getInt(flgCol);
                int mrkDb = verses.getInt(mrkCol);

                mergeCursor.addRow(new Object[]{idDb, numDb, capDb, libDb, verDb, flgDb, mrkDb});
                verses.moveToNext();
            }

            verses.close();
        }

        return mergeCursor;
    }

    /**
     * Keeps only the verses of one chapter whose decoded text contains the query, ignoring case,
     * with every match wrapped in span and font markup. Pattern.quote makes characters such as "."
     * or "(" in the query literal, and $0 puts the matched text back with its own case. For
     * example, the query "luz" turns "A Luz brilha" into "A <span style='background-color:
     * #…'><font color='#…'>Luz</font></span> brilha".
     */
    public Cursor searchHighlighted(int bookNumber, int chapterNumber, String query) {

        // Get highlight markup from app resources and convert to hex
        int textColor = androidx.core.content.ContextCompat.getColor(context, R.color.highlightText) & 0x00ffffff;
        String textColHex = Integer.toHexString(textColor);
        int highColor = androidx.core.content.ContextCompat.getColor(context, R.color.highlightBackground) & 0x00ffffff;
        String highColHex = Integer.toHexString(highColor);

        MatrixCursor highlightCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        Cursor chapterCursor = getChapterVerses(getBookId(bookNumber), chapterNumber);

        if (chapterCursor != null) {
            chapterCursor.moveToFirst();
            int hits = 0;

            /* Get all the verses in the chapter. We will be modifying
            the verse text to include hilight markup where applicable. */
            while (!chapterCursor.isAfterLast()) {
                int verIdx = chapterCursor.getColumnIndexOrThrow("texto");
                String originalVer = chapterCursor.getString(verIdx);
                String verseText = originalVer.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + highColHex
                        + "'><font color='#" + textColHex + "'>$0</font></span>");

                int idCol = chapterCursor.getColumnIndexOrThrow("_id");
                int numCol = chapterCursor.getColumnIndexOrThrow("numero");
                int capCol = chapterCursor.getColumnIndexOrThrow("capitulo");
                int libCol = chapterCursor.getColumnIndexOrThrow("libro");
                int flgCol = chapterCursor.getColumnIndexOrThrow("bis");
                int mrkCol = chapterCursor.getColumnIndexOrThrow("mark");

                int id = chapterCursor.getInt(idCol);
                int num = chapterCursor.getInt(numCol);
                int cap = chapterCursor.getInt(capCol);
                int lib = chapterCursor.getInt(libCol);
                int flg = chapterCursor.getInt(flgCol);
                int mrk = chapterCursor.getInt(mrkCol);

                /* Check to see if the verse text value has changed.
                If so, add it to the highlighted cursor. */
                if (!verseText.equals(originalVer)) {
                    highlightCursor.addRow(new Object[]{id, num, cap, lib, verseText, flg, mrk});
                    hits++;
                }

                chapterCursor.moveToNext();
            }

            if (hits == 0) {
                highlightCursor.close();
            }

        }

        return highlightCursor;
    }

    /**
     * Returns [numero, libro, capitulo, book name, decoded text] for one bless verse, or an empty
     * list. The bless columns are read by position (0 id, 1 book, 2 chapter, 3 verse, 4 sent),
     * following the CREATE TABLE in runUpgrade.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> verse = new ArrayList<>();

        upgraded = prefs.getBoolean("isUpgraded", false);

        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {
                    // Get the lowest "sent" rand verse and retrieve from main table
                    Cursor dbBless = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    Cursor verseCursor = null;
                    if (dbBless != null && dbBless.moveToFirst()) {
                        // bless.book is passed as a book number, so getVerse converts it to a
                        // libros _id.
                        verseCursor = getVerse(dbBless.getInt(1), dbBless.getInt(2), dbBless.getInt(3));
                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                            verse.add(getBookNameById(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))));
                            verse.add(textUtil.decodeText(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), AppState.textKey));

                            ContentValues newVal = new ContentValues();
                            // Raising sent after a successful read moves this verse behind the
                            // others in the next pick.
                            newVal.put("sent", dbBless.getInt(4) + 1);

                            String whereClause = "id=?";
                            String[] whereArgs = new String[]{String.valueOf(dbBless.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update("bless", newVal, whereClause, whereArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }

                    if (verseCursor != null) {
                        verseCursor.close();
                    }

                    if (dbBless != null) {
                        dbBless.close();
                    }

                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }

                // An empty result calls this method again while AppState.blessingRetries is under
                // 10. With the counter at 0, that makes at most ten calls in total.
                if (verse.isEmpty()) {
                    AppState.blessingRetries++;
                    if (AppState.blessingRetries < 10) {
                        return getRandomBlessing();
                    }
                }

            } else {
                // try and run the upgrade again
                if (!tableExists(database, "bless")) {
                    // Runs only when the table is missing. runUpgrade itself does nothing while
                    // the "isUpgraded" preference is true.
                    runUpgrade();
                }
            }
        }

        return verse;
    }

    /**
     * Reads the current flag and writes its opposite, returning the new state: true when the verse
     * is now flagged.
     */
    public boolean toggleFlag(String id) {
        boolean retVal;
        final ContentValues values = new ContentValues();
        if (!isVerseFlagged(id)) {
            values.put("bis", "1");
            retVal = true;
        } else {
            values.put("bis", "0");
            retVal = false;
        }

        final String whereClause = "_id = ?";
        final String[] whereArgs = {id};
        try {
            database.beginTransaction();
            database.update("versiculos", values, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return retVal;
    }

    /**
     * An unmarked verse gets the given colour and true is returned. A marked verse is cleared to 0
     * and false is returned, whatever colour is passed, so calling it with a new colour on a
     * marked verse removes the mark instead of changing its colour.
     */
    public boolean toggleMark(String id, int color) {
        boolean retVal;
        final ContentValues values = new ContentValues();

        if (!isVerseMarked(id)) {
            values.put("mark", color);
            retVal = true;
        } else {
            values.put("mark", "0");
            retVal = false;
        }

        final String whereClause = "_id = ?";
        final String[] whereArgs = {id};
        try {
            database.beginTransaction();
            database.update("versiculos", values, whereClause, whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return retVal;
    }

}
