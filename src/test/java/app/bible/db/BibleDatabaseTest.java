/*
 * Robolectric tests that drive BibleDatabase as the app does and check it against the known
 * bundled content. Each test empties the databases folder, and restart() clears the private
 * singleton and AppState.databaseReady as a new process would. start() then creates MainActivity,
 * whose onCreate calls prepareDatabase, and idles the main looper so the load's posted result
 * runs. Queries also need acquireDatabase, since start() leaves the counted connection closed.
 * Steps share state through the file on disk, the default preferences and AppState's statics.
 */
package app.bible.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import biblia.joao.ferreira.gratis.AppState;
import biblia.joao.ferreira.gratis.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's jobs on the bundled bible.db and bless.sql. Each test starts as a fresh install.
 * Bundled books: 1 Gênesis (book number 10, two chapters), 2 Êxodo (20), 3 Salmos (230).
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {

    private static final String PATH = "data/data/biblia.joao.ferreira.gratis/databases/bible.db";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TextUtil.INSTANCE.getPreferences(context);

    @Before
    public void freshInstall() {
        // Removes everything in the databases folder, so prepareDatabase finds no installed copy
        // and takes the first-start path.
        for (File file : new File(PATH).getParentFile().listFiles()) {
            file.delete();
        }
        restart();
        AppState.blessingRetries = 0;
        // The load's background part runs at once; its result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeDatabase() {
        BibleDatabase.getInstance(context).close();
    }

    /** A new process: the single instance and the readiness flag start again. */
    private void restart() {
        // The field is found by its name, so renaming BibleDatabase's instance field breaks every
        // test here; the null makes the next getInstance build a fresh object.
        ReflectionHelpers.setStaticField(BibleDatabase.class, "instance", null);
        AppState.databaseReady = false;
    }

    /** Starts the app as the launcher does and lets the load finish. */
    private BibleDatabase start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The background part already ran inline through the executor override; idling delivers
        // the posted result, after which the load counts as finished.
        shadowOf(Looper.getMainLooper()).idle();
        return BibleDatabase.getInstance(context);
    }

    /** Starts the app and opens the counted connection, as a reading screen does. */
    private BibleDatabase open() {
        BibleDatabase db = start();
        db.acquireDatabase();
        return db;
    }

    /** Turns the installed file into a copy from before the bless table. */
    private void dropBless() {
        SQLiteDatabase file = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE bless");
        file.close();
        // commit writes synchronously, so the cleared flag is stored before the next start reads
        // it.
        prefs.edit().putBoolean("isUpgraded", false).commit();
    }

    @Test
    public void firstStartCopiesTheBundledDatabase() {
        start();

        assertTrue(new File(PATH).isFile());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(AppState.databaseReady);
        assertEquals(3, prefs.getInt("bookTotal", 0));
    }

    @Test
    public void laterStartUpgradesAnOlderCopyThenTakesTheFastPath() {
        start();
        dropBless();

        // A script line that fails leaves none of the script's rows and the upgrade still to do.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // The handle stays open across the restart, so this same connection can count the table's
        // rows afterwards and then drop it.
        file.execSQL("CREATE TABLE bless (id INTEGER PRIMARY KEY, book int, chapter int, verse TEXT, sent int, CHECK (book < 100))");
        restart();
        start();
        assertFalse(prefs.getBoolean("isUpgraded", false));
        assertEquals(0, DatabaseUtils.queryNumEntries(file, "bless"));
        // With this table gone the next start's upgrade succeeds, which ties the failure above to
        // the pre-made table.
        file.execSQL("DROP TABLE bless");
        file.close();
        restart();

        start();
        assertTrue(prefs.getBoolean("isUpgraded", false));
        file = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, DatabaseUtils.queryNumEntries(file, "bless"));
        file.close();

        // On an upgraded copy the database is ready at once, with no load to wait for.
        restart();
        // There is no activity and no looper idle here, so the flag can only be true if
        // prepareDatabase sets it before returning.
        BibleDatabase.getInstance(context).prepareDatabase();
        assertTrue(AppState.databaseReady);
    }

    @Test
    public void booksAndChapters() {
        BibleDatabase db = open();

        // Two rows come back; getString follows with no moveToFirst, so the cursor is already on
        // its first row, which holds Gênesis in column 1.
        Cursor books = db.getBooksInRange(1, 2);
        assertEquals(2, books.getCount());
        assertEquals("Gênesis", books.getString(1));
        books.close();
        assertEquals(3, db.getBookCount());
        assertEquals(2, db.getChapterCount(1));
        Cursor chapters = db.getChapters(1);
        assertEquals(2, chapters.getCount());
        chapters.close();
        // Ids and book numbers differ: Salmos has id 3 and number 230, and these two calls map one
        // to the other.
        assertEquals(3, db.getBookId(230));
        assertEquals(230, db.getBookNumber(3));
        assertEquals("Êxodo", db.getBookNameById(2));
        assertEquals("Salmos", db.getBookNameByNumber(230));

        // An unknown book gives nothing.
        assertEquals(0, db.getBookId(999));
        assertNull(db.getBookNameById(99));
        assertNull(db.getBookNameByNumber(999));
    }

    @Test
    public void reading() {
        BibleDatabase db = open();

        // This call takes book id 1 (Gênesis) and chapter 2, while getVerse below takes a book
        // number (20, Êxodo), a chapter and a verse.
        Cursor verses = db.getChapterVerses(1, 2);
        assertEquals(2, verses.getCount());
        verses.moveToLast();
        assertEquals("No sétimo dia houve descanso.", verses.getString(verses.getColumnIndexOrThrow("texto")));
        verses.close();

        Cursor verse = db.getVerse(20, 1, 2);
        assertEquals("Cada um veio com a sua casa.", verse.getString(verse.getColumnIndexOrThrow("texto")));
        // Column 0 is the verse's own id; getVerseById returns the same verse, whose libro column
        // holds the book id 2 rather than the number 20.
        int id = verse.getInt(0);
        verse.close();
        Cursor byId = db.getVerseById(id);
        assertEquals(2, byId.getInt(byId.getColumnIndexOrThrow("libro")));
        byId.close();

        assertEquals("A criação", db.getSubheading(10, 1, 1));
        // Verse 2 has no subheading or commentary, and both lookups give null rather than an empty
        // string.
        assertNull(db.getSubheading(10, 1, 2));
        assertEquals("O começo de todas as coisas.", db.getCommentary(10, 1, 1));
        assertNull(db.getCommentary(10, 1, 2));
    }

    @Test
    public void notes() {
        BibleDatabase db = open();

        db.saveNote(10, 1, 2, "primeira");
        // The second save replaces the first instead of adding a note, so one note remains at that
        // verse.
        db.saveNote(10, 1, 2, "segunda");
        int noteId = db.getNoteId(10, 1, 2);
        assertNotEquals(0, noteId);
        String note = db.getNote(10, 1, 2);
        // getNote starts with the note text and ends with | and the note id.
        assertTrue(note.startsWith("segunda|"));
        assertTrue(note.endsWith("|" + noteId));

        Cursor notes = db.getAllNotes();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        assertEquals("A terra estava vazia e as águas cobriam o fundo.", notes.getString(notes.getColumnIndexOrThrow("texto")));
        assertEquals("segunda", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // The date column shows the save day in the default short date form, wrapped in
        // parentheses.
        assertEquals("(" + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + ")",
                notes.getString(notes.getColumnIndexOrThrow("date")));
        notes.close();

        db.deleteNote(noteId);
        assertNull(db.getNote(10, 1, 2));
        assertEquals(0, db.getNoteId(10, 1, 2));
    }

    @Test
    public void flags() {
        BibleDatabase db = open();

        // toggleFlag takes the verse id as text and returns the new state: true after flagging,
        // false after the second call clears it.
        assertTrue(db.toggleFlag("3"));
        assertTrue(db.isVerseFlagged("3"));
        Cursor flagged = db.getFlaggedVerses();
        assertEquals(1, flagged.getCount());
        assertEquals(3, flagged.getInt(0));
        flagged.close();

        assertFalse(db.toggleFlag("3"));
        assertFalse(db.isVerseFlagged("3"));
        assertEquals(0, db.getFlaggedVerses().getCount());
    }

    @Test
    public void colourMarks() {
        BibleDatabase db = open();

        // The colour int is stored as given and read back from the mark column; toggling the verse
        // again removes the mark.
        assertTrue(db.toggleMark("3", 0x3366cc));
        assertTrue(db.isVerseMarked("3"));
        Cursor marked = db.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(0x3366cc, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        marked.close();

        assertFalse(db.toggleMark("3", 0x3366cc));
        assertFalse(db.isVerseMarked("3"));
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void searchInAChapter() {
        BibleDatabase db = open();

        // The match ignores case: chapter 1 has two verses with the word, and in the last one both
        // Luz and luz are wrapped, each keeping its own case.
        Cursor found = db.searchHighlighted(10, 1, "luz");
        assertEquals(2, found.getCount());
        found.moveToLast();
        String highlight = "<span style='background-color: #ffeb3b'><font color='#212121'>";
        assertEquals("E disse: haja " + highlight + "Luz</font></span>; e a " + highlight + "luz</font></span> brilhou.",
                found.getString(found.getColumnIndexOrThrow("texto")));
        found.close();

        assertEquals(0, db.searchHighlighted(10, 1, "trevas").getCount());
        // The words are searched as typed, not as a pattern.
        assertEquals(0, db.searchHighlighted(10, 1, "luz (").getCount());
    }

    @Test
    public void dailyBlessing() {
        BibleDatabase db = open();

        // By index, the list holds 0 the verse, 1 the book id, 2 the chapter, 3 the book name and
        // 4 the verse text, as the checks below show.
        ArrayList<String> blessing = db.getRandomBlessing();
        assertEquals(5, blessing.size());
        int bookId = Integer.parseInt(blessing.get(1));
        assertEquals(db.getBookNameById(bookId), blessing.get(3));
        // getVerse needs the book number, so the id from the blessing is mapped with getBookNumber
        // first.
        Cursor verse = db.getVerse(db.getBookNumber(bookId), Integer.parseInt(blessing.get(2)), Integer.parseInt(blessing.get(0)));
        assertEquals(verse.getString(verse.getColumnIndexOrThrow("texto")), blessing.get(4));
        verse.close();

        // Each one given is sent once more, so the least sent come first: all three before a repeat.
        Set<String> given = new HashSet<>();
        given.add(blessing.get(4));
        given.add(db.getRandomBlessing().get(4));
        given.add(db.getRandomBlessing().get(4));
        assertEquals(3, given.size());
    }

    @Test
    public void blessingWithoutItsTableRunsTheUpgrade() {
        BibleDatabase db = start();
        dropBless();
        // The connection opens after the table is gone, so the first blessing query meets a
        // missing table.
        db.acquireDatabase();

        // That first call gives an empty list but runs the upgrade and sets isUpgraded, so the
        // second call finds the rows.
        assertTrue(db.getRandomBlessing().isEmpty());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals(5, db.getRandomBlessing().size());
    }

    @Test
    public void countedConnection() {
        BibleDatabase db = start();
        assertFalse(db.isDatabaseOpen());

        // Opens are counted: two acquires need two releases before the connection closes.
        db.acquireDatabase();
        db.acquireDatabase();
        db.releaseDatabase();
        assertTrue(db.isDatabaseOpen());
        db.releaseDatabase();
        assertFalse(db.isDatabaseOpen());

        db.acquireDatabase();
        db.close();
        assertFalse(db.isDatabaseOpen());
    }
}
