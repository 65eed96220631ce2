/*
 * Short-lived activity started with the action vendor.RequestPermission. Any other or missing
 * intent closes it at once. It shows only a Cancel button and asks for notification permission on
 * API 33 and later, or storage permissions on older versions. The result goes into the static
 * Utilities.permissionResult as 1 for granted or -1 for denied. onStop turns a value still at 0
 * into -1, so a request left without an answer counts as refused.
 */
package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public class PermissionRequestActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		boolean invalidIntent=false;
		
		Intent intent=getIntent();
		if (intent==null)
			invalidIntent=true;
		else
		{
			String action=intent.getAction();
			if ((action==null) || (!action.equals("vendor.RequestPermission")))
				invalidIntent=true;
		}
		
		if (invalidIntent)
		{
			finish();
			return;
		}
		
        setResult(RESULT_CANCELED);
        setTitle("WindowsLive");
        
        LinearLayout layout=new LinearLayout (this);
        // 17 is Gravity.CENTER, which combines horizontal centering (1) and vertical centering
        // (16).
        layout.setGravity(17);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Button button=new Button(this);
        button.setText("Cancel");
        layout.addView(button, layoutParams);
        
        setContentView(layout);
        
        PermissionCancelListener listener=new PermissionCancelListener(this);
        button.setOnClickListener(listener);
        
        if (Utilities.getSdkVersion()>=33)
        	AndroidMFunctions.requestNotificationPermission(this);
		else
        	AndroidMFunctions.requestStoragePermissions(this);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Only request code 1 updates permissionResult, and only the first grant result is
		// checked. An empty grantResults array throws; the error is swallowed and the value stays
		// unchanged. The activity finishes for any request code.
		if (requestCode==1)
		{
			boolean error=true;
			
			try
			{
				error=(grantResults[0]!=PackageManager.PERMISSION_GRANTED);
				if (error)
					Utilities.permissionResult=-1;
				else
					Utilities.permissionResult=1;
			}
			catch (Throwable t)
			{
			}
		}

		finish();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onStop() 
	{
        // If no answer was recorded by the time the activity stops, the request is counted as
        // denied.
        if (Utilities.permissionResult==0)
        	Utilities.permissionResult=-1;
        
		super.onStop();
	}
}
