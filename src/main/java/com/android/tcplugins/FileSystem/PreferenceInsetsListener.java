/*
 * Window insets listener that, on API level 35 and above, pads the top of the preference list by
 * the system bar inset plus 5 dp, so the list is not drawn under the bars.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

class PreferenceInsetsListener implements View.OnApplyWindowInsetsListener {
    final MainPreferenceActivity preferenceActivity;
    PreferenceInsetsListener(MainPreferenceActivity a) { this.preferenceActivity = a; }
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // On older versions the list padding is left as it is.
        if (Build.VERSION.SDK_INT >= 35) {
            Insets statusBars = insets.getInsets(WindowInsets.Type.systemBars());
            float scale = preferenceActivity.getResources().getDisplayMetrics().density;
            View df = preferenceActivity.findViewById(android.R.id.list);
            if (df != null) {
                // Adds 5 dp to the bar inset, which is already in pixels, e.g. top 48 px at
                // density 2.0 gives 58 px.
                df.setPadding(0, (int) (5 * scale) + statusBars.top, 0, 0);
            }
        }
        // The insets are returned unchanged, so views further down still receive them.
        return insets;
    }
}
