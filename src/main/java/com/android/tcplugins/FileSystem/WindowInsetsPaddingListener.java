package com.android.tcplugins.FileSystem;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Moves the activity layout below the system bars.
 */
class WindowInsetsPaddingListener implements View.OnApplyWindowInsetsListener {
	final HelpActivity activity;

	WindowInsetsPaddingListener(final HelpActivity activity) {
		this.activity = activity;
    }

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
		// Only applies from API 35 on; earlier versions keep their padding unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
			float density = activity.getResources().getDisplayMetrics().density;
			if (activity.layout != null) {
				// Adds 6 dp to the top inset, which is already in pixels; for example, an inset of
				// 48 px at density 2 gives 48+6*2 = 60 px.
				int topPadding = insets.top + (int)(6 * density);
				activity.layout.setPadding(0, topPadding, 0, 0);
			}
		}
		// The insets are returned unconsumed, so child views still receive them.
		return windowInsets;
	}
}
