/*
 * The launcher sets no layout; each creation hands the application context to the shared
 * BibleDatabase and asks it to prepare the database file.
 */
package biblia.joao.ferreira.gratis;

import android.app.Activity;
import android.os.Bundle;

import app.bible.db.BibleDatabase;

/**
 * The launcher: gets the database ready on start.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabase.getInstance(getApplicationContext()).prepareDatabase();
    }
}
