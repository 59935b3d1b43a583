/*
 * Sets the screen's title from the boolean extra "multiple": true gives "Multiple Cell", and false
 * or an absent extra gives "Cell Finder".
 */
package com.teltavio.cellfinder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The search screen that HomeActivity's tiles open; its title tells a single-cell search from a
 * multiple-cell one. How a search is made is not part of this project's code.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getBooleanExtra("multiple", false) ? "Multiple Cell" : "Cell Finder");
    }
}
