/*
 * Hosts the podcast settings screen. It inflates a layout, puts a PodcastPreferencesFragment into
 * the podcast_pref_content container, and makes the toolbar an up-enabled action bar with its
 * title from a string resource. getDefaultPlayMode lets other code read the DEFAULT_PLAY_MODE
 * value that the fragment edits, with STREAM as the fallback.
 */
package quran.tilawatequran.ShabanSayyad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * STREAM is returned when the key is absent. A stored value must be a PlayerType constant
     * name, because valueOf throws IllegalArgumentException otherwise.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs != null) {
            playMode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return(playMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace() runs on every onCreate, including recreation, so any restored fragment in the
        // container is swapped for a new one.
        getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
          .commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null)
            setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        switch(aItem.getItemId()) {
            // The up button closes the screen; the item is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(aItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader is told each time this activity stops.
        AdLoader.onActivityStopped(this);
    }
}
