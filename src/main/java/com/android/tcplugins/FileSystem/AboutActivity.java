/*
 * Shows an about screen with three buttons, each wired to a listener that receives this activity,
 * and has helpers that open Total Commander or its store listing. onCreate looks up the icon of
 * the known Total Commander activity. If that lookup succeeds, the app counts as installed:
 * tcInstalled is set and the first button's label changes. openStorePage tries the store app, then
 * the web store, and closes the activity in every case.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.ghisler.tcplugins.WindowsLive.R;

public class AboutActivity extends Activity {
    boolean paused = false;
    final static private String TC_PACKAGE_NAME = "com.ghisler.android.TotalCommander";
    final static private String TC_CLASS_SUFFIX = ".TotalCommander";
    IPluginFunctions plugin = null;
    Activity activity = this;

    boolean tcInstalled = false;

    final void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.plugin-maker.example/android/"));

        try {
            // Tries the market scheme first; if no installed app handles it,
            // ActivityNotFoundException sends control to the web URL in the browser.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TC_PACKAGE_NAME));
            startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            try {
                // Google Play on external browser
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + TC_PACKAGE_NAME));
                startActivity(intent);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        finish();
    }

    final void launchTotalCommander() {
        Intent intent = new Intent();
        // Explicit component: the package plus the suffix gives the class
        // com.ghisler.android.TotalCommander.TotalCommander.
        intent.setClassName(TC_PACKAGE_NAME, TC_PACKAGE_NAME + TC_CLASS_SUFFIX);
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        setTitle("Totalcmd Plugin for OneDrive");
        setContentView(R.layout.main);

        Button tcButton = findViewById(R.id.Button01);

        Drawable tcLogo = null;
        Intent intent = new Intent();

        intent.setClassName(TC_PACKAGE_NAME, TC_PACKAGE_NAME + TC_CLASS_SUFFIX);
        PackageManager pm = getPackageManager();

        try {
            // getActivityIcon throws when the component is not installed, which leaves tcLogo
            // null, so this lookup doubles as the install check.
            tcLogo = pm.getActivityIcon(intent);
        } catch (Exception e) {
        }

        if (tcLogo != null) {
            tcInstalled = true;
            tcButton.setText(getString(R.string.switchToTC));
        }

        tcButton.setOnClickListener(new AboutToggleListener(this));

        final Button okButton = findViewById(R.id.Button02);
        okButton.setOnClickListener(new AboutCloseListener(this));

        final Button privacyButton = findViewById(R.id.Button03);
        privacyButton.setOnClickListener(new AboutPrivacyLinkListener(this));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always closes it, so it never stays in the back stack.
        finish();
    }
}
