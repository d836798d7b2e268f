/*
 * Hosts a single preference fragment chosen by the "effectType" extra. The "config" extra is
 * passed to that fragment's factory. `showFragment` titles the toolbar, places the fragment in the
 * `settings` container and keeps a reference to it, so activity results can be forwarded. An up
 * arrow in the toolbar closes the screen.
 */
package com.velrimex.barrage.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.velrimex.barrage.R;
import com.velrimex.barrage.ui.fragment.GifSettingsFragment;
import com.velrimex.barrage.ui.fragment.ShootSettingsFragment;

/**
 * 特效设置Activity - 承载GIF特效和爱心发射特效的配置界面
 */
public class EffectsConfigActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private PreferenceFragmentCompat fragment;

    private void showFragment(String title,PreferenceFragmentCompat fragment) {
        toolbar.setTitle(title);
        // Stored so that `onActivityResult` can pass results on. It stays null when no effect type
        // matched.
        this.fragment = fragment;
        // Runs on every `onCreate`, including recreation, so a restored fragment is replaced by a
        // new one built from the intent extras.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.settings, fragment)
            .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the fragment this activity shows.
        if(fragment!=null){
            fragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        toolbar = findViewById(R.id.toolbar);

        if (getIntent() == null) {
            finish();
            return;
        }
        String effectType = getIntent().getStringExtra("effectType");
        String config = getIntent().getStringExtra("config");
        // A missing or empty type falls back to the GIF effect, so a plain launch shows the GIF
        // settings.
        if (TextUtils.isEmpty(effectType)) {
            effectType = "GIF特效";
        }

        // A value matching neither case leaves the container empty and the toolbar untitled.
        switch (effectType) {
            case "GIF特效":
                showFragment("GIF图片特效",GifSettingsFragment.newInstance(config));
                break;
            case "爱心发射特效":
                showFragment("爱心发射特效",ShootSettingsFragment.newInstance(config));
                break;
        }


        // 初始化Toolbar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
