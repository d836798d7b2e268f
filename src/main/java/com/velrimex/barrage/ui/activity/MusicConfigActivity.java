/*
 * Hosts the music settings preference screen under a toolbar that has an up arrow. Unlike the
 * lyric screen, it registers this package as a music view with ActionDispatcher on each resume and
 * removes it on each pause, so the registration follows visibility. Activity results are passed on
 * to the preference fragment shown last.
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
import com.velrimex.barrage.ui.fragment.MusicSettingsFragment;
import com.velrimex.barrage.utils.ActionDispatcher;

public class MusicConfigActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Last fragment given to showFragment; onActivityResult forwards results only to it, and it
     * stays null when onCreate finishes early.
     */
    private PreferenceFragmentCompat currentFragment;

    /**
     * Sets the toolbar title, records the fragment and swaps it into the LyDefault container;
     * toolbar must be looked up first.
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
        toolbar = findViewById(R.id.toolbar);
        // Calling finish inside onCreate skips onResume and onPause, so in this case no music view
        // is added or removed.
        if (getIntent() == null) {
            finish();
            return;
        }
        showFragment("悬浮音乐设置", new MusicSettingsFragment());
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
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

    @Override
    protected void onPause() {
        // Calls removeMusicView before super.onPause whenever the music view map exists, even when
        // addMusicView was skipped because another music view was present.
        if (ActionDispatcher.getInstance().getMusicViews() != null) {
            ActionDispatcher.getInstance().removeMusicView(getPackageName());
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registration follows visibility and is redone on each resume, before super.onResume. It
        // happens only when no music view is present yet.
        if (ActionDispatcher.getInstance().getMusicViews() == null || ActionDispatcher.getInstance().getMusicViews().isEmpty()) {
            ActionDispatcher.getInstance()
                            .addMusicView(
                                            MyApp.getInstance(),
                                            getPackageName()
                            );
            // Binds the music functions only in the same branch as addMusicView, using the same
            // package name.
            ActionDispatcher.getInstance().bindMusicFuncs(getPackageName());
        }
        super.onResume();
    }
}
