/*
 * Hosts the lyric settings preference screen under a toolbar that has an up arrow. On creation it
 * registers this package as a music view with the shared ActionDispatcher and binds its music
 * functions. On destruction it removes that view again, so the registration lasts for the
 * activity's whole lifetime. Activity results that reach this screen are passed on to the
 * preference fragment shown last.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.ui.fragment.LyricSettingsFragment;
import com.velrimex.barrage.utils.ActionDispatcher;

public class LyricConfigActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Last fragment given to showFragment; onActivityResult forwards results only to it, and it
     * stays null when onCreate finishes early.
     */
    private PreferenceFragmentCompat currentFragment;


    /**
     * Sets the toolbar title, records the fragment for result forwarding and swaps it into the
     * LyDefault container; toolbar must already be looked up, which onCreate does before calling
     * this.
     */
    private void showFragment(String title, PreferenceFragmentCompat fragment) {
        toolbar.setTitle(title);
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.LyDefault, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        // addMusicView and bindMusicFuncs run only when no music view is present yet. They also
        // run before the intent check, so an early finish still reaches onDestroy.
        if (ActionDispatcher.getInstance().getMusicViews() == null || ActionDispatcher.getInstance().getMusicViews().isEmpty()) {
            ActionDispatcher.getInstance()
                            .addMusicView(
                                    MyApp.getInstance(),
                                    getPackageName()
                            );
            ActionDispatcher.getInstance().bindMusicFuncs(getPackageName());
        }
        toolbar = findViewById(R.id.toolbar);
        if (getIntent() == null) {
            finish();
            return;
        }
        showFragment("悬浮歌词设置", new LyricSettingsFragment());
        // The toolbar becomes the action bar after showFragment has set its title; the up arrow
        // enabled below is handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls removeMusicView whenever the music view map exists, even if addMusicView above was
        // skipped because a music view was already present.
        if (ActionDispatcher.getInstance().getMusicViews() != null) {
            ActionDispatcher.getInstance().removeMusicView(getPackageName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
