/*
 * Only calls the base `onCreate` and sets no layout, so the window it opens is empty.
 */
package com.velrimex.barrage.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 悬浮空间设置界面
 */
public class FloatConfigActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
