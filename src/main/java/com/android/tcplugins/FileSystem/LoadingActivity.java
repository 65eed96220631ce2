/*
 * Short-lived activity that either starts a background shutdown of all connections or passes its
 * "extra" string to the service's setForegroundItem with value 1, then pauses and closes. On the
 * disconnect path it returns right after starting the LoadingShutdownTask thread without calling
 * finish, and the disconnecting flag keeps that instance from starting a second one.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoadingActivity extends Activity {
  boolean disconnecting = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    boolean disconnect = false;
    String extra = null;

    Intent intent=getIntent();
    if( intent != null ) {
      extra = intent.getStringExtra("extra");
      disconnect = intent.getBooleanExtra("disconnectAll", false);
    }

    PluginService service = PluginService.getInstance();
    if( service != null ) {
      try {
        if (disconnect && !disconnecting) {
            Thread killer = new Thread(new LoadingShutdownTask(this, service));
            disconnecting = true;
            killer.start();
            return;
        }
  
        if (extra != null)
          service.setForegroundItem(this, 1, extra);
      } catch(Throwable th){}
    }

    // A 100 ms pause before closing; an interruption is ignored.
    try {
      Thread.sleep(100);
    } catch(Throwable th){}

    finish();
  }
}
