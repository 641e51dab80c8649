/*
 * Shows every string of the license_entries array in one text view, with a blank line between
 * entries, and puts an up arrow in the action bar that closes the screen.
 */
package com.galdazo.openingmanager.Info;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdazo.openingmanager.R;

/**
 * Lists the libraries the app ships with the licence of each, one entry per paragraph.
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setTitle(R.string.license_title);

        TextView licenseText = findViewById(R.id.licenseText);
        licenseText.setText(TextUtils.join("\n\n", getResources().getStringArray(R.array.license_entries)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        // The up arrow is turned on while the menu is built, and its taps arrive in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                // Any other item goes to the default handling of AppCompatActivity.
                return super.onOptionsItemSelected(item);
        }
    }
}
