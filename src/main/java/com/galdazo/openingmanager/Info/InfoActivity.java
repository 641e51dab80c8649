/*
 * Shows the info screen with a button that opens the license screen and a clickable privacy and
 * terms link built from the API client's compliance URL. It also shows one of two layouts, chosen
 * by the observed purchase state. Tapping the not-purchased layout starts the purchase flow, and
 * the up button closes the screen.
 */
package com.galdazo.openingmanager.Info;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galdazo.openingmanager.R;
import com.galdazo.openingmanager.adspayment.PurchaseManager;
import com.galdazo.openingmanager.network.ApiClient;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle("Info");
        findViewById(R.id.licenseInfo).setOnClickListener((View v) -> {
            Intent intent = new Intent(this, LicenseActivity.class);
            startActivity(intent);
        });

        TextView complianceTextView = findViewById(R.id.privacyAndTos);
        // Html.fromHtml turns the anchor into a link span, and the LinkMovementMethod set on the
        // next line is what lets taps on it open the URL.
        complianceTextView.setText(Html.fromHtml("<a href=" + ApiClient.getComplianceUrl() + ">Privacy Policy & Terms of Service<a>"));
        complianceTextView.setMovementMethod(LinkMovementMethod.getInstance());

        LinearLayout proNotPurchasedLayout = findViewById(R.id.proNotPurchasedLayout);
        LinearLayout proPurchasedLayout = findViewById(R.id.proPurchasedLayout);

        // The observer is bound to this activity's lifecycle, so the layouts update whenever the
        // state changes while the screen is active. A null state counts as not purchased, so
        // exactly one of the two layouts is visible.
        PurchaseManager.getInstance().getPurchaseState().observe(this, (state) -> {
            if (state == null || state == PurchaseManager.PurchaseState.NOT_PURCHASED) {
                proNotPurchasedLayout.setVisibility(View.VISIBLE);
                proPurchasedLayout.setVisibility(View.GONE);
            } else {
                proNotPurchasedLayout.setVisibility(View.GONE);
                proPurchasedLayout.setVisibility(View.VISIBLE);
            }
        });
        proNotPurchasedLayout.setOnClickListener(v -> {
            PurchaseManager.getInstance().launchPurchase(this);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        // The up arrow is enabled once the menu exists, and onOptionsItemSelected finishes the
        // activity when it is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
