/*
 * Shared parent activity for the screens; its onCreate simply calls the AppCompatActivity version.
 */
package com.garnelix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
