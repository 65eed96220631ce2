/*
 * Runnable that, for each active item of the plugin service from last to first, calls getPath on
 * the plugin functions. It then removes the foreground item, waits 100 ms, clears the activity's
 * disconnecting flag and finishes the loading activity.
 */
package com.android.tcplugins.FileSystem;

class LoadingShutdownTask implements Runnable {
    final LoadingActivity loadingActivity;
    final PluginService service;
    LoadingShutdownTask(LoadingActivity a, PluginService s) { this.loadingActivity = a; this.service = s; }
    @Override
    public void run() {
        try {
            if (service.functions != null && service.activeItems != null)
                for (int i = service.activeItems.size() - 1; i >= 0; i--) {
                    // Each item's call is wrapped separately, so one failing item does not skip
                    // the rest.
                    try {
                        service.functions
                                .getPath((String) service.activeItems.get(i));
                    } catch (Throwable e) {
                        // Nothing
                    }

                }
            service.removeForegroundItem("");
        } catch (Throwable e) {
            // Nothing
        }

        try {
            Thread.sleep(100);
        } catch (Throwable e) {
            // Nothing
        }

        // The flag is cleared only after the pause and just before finish.
        loadingActivity.disconnecting = false;
        loadingActivity.finish();
    }
}
