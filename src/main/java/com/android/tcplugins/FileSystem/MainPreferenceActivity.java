/*
 * Shows the plugin's main settings screen from an XML preference resource and opens one of three
 * information dialogs when certain entries are tapped. onCreate sets up the theme, window and
 * result code, then loads the preferences. onPreferenceTreeClick matches the tapped entry against
 * the keys version_info, privacy and licenses and calls the matching show method. The licenses and
 * privacy dialogs read a raw text resource into one string and shrink the message font. The about
 * dialog adds the installed version name. On API 35 and later, window insets go to a listener that
 * is attached to the root view once the window exists.
 */
package com.android.tcplugins.FileSystem;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.TextView;

import com.ghisler.tcplugins.WindowsLive.R;

import java.io.InputStream;

public class MainPreferenceActivity extends PreferenceActivity 
{
    public static final int REQUEST_CODE = 1;

    /**
     * Builds the about text from string resources plus the installed version name. If the package
     * lookup throws, versionName stays empty and the dialog is still shown.
     */
    private void showAboutDialog ()
    {    
    	DialogInterface.OnClickListener negativeButtonListener = new AboutOkClickListener(this);
        String versionName="";
        try
    	{
    		PackageManager manager = this.getPackageManager();
    		PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
    		
    		versionName = info.versionName;
        }
        catch (Exception e) {
        }
    	
    	String title=getString(R.string.title_aboutPlugin);
    	String message=getString(R.string.about1);
    	// String.replace swaps every occurrence of LAN in the shared string resources, not just
    	// the first, for both title and message.
    	title=title.replace("LAN","OneDrive");
    	message=message.replace("LAN","OneDrive");
    	
    	new AlertDialog.Builder(this).setTitle(title)
            .setMessage(message+" "+versionName+"\nCopyright \u00A9\n"+"2011-2024 A. Vendor,\nVendor Corp.\nhttp://www.vendor.example")
            .setNegativeButton(getString(R.string.OK), negativeButtonListener)
            .show();
    }

    private void showLicensesDialog ()
    {    
        String msgString="";
        String linkButtonText = "github.com - LiveSDK";
    	DialogInterface.OnClickListener onClickListener = new LiveSdkLinkListener(this);
    	DialogInterface.OnClickListener negativeButtonListener = new LicensesOkClickListener(this);

    	// Reads the license resource in chunks of up to 1024 bytes, decoding each chunk as UTF-8
    	// and appending it. The loop ends when read returns 0 or -1 or throws, so a read error
    	// shows whatever text was gathered so far.
    	byte[] buffer=new byte[1024];
    	int bytesRead=0;
    	InputStream stream=getResources().openRawResource(R.raw.license);
    	while (true)
    	{
    		try
    		{
    			bytesRead=stream.read(buffer);
    			if (bytesRead<=0)
    				break;
    		}
    		catch (Exception e)
    		{
    			break;
    		}
    		
    		msgString+=Utilities.bytesToString(buffer, 0, bytesRead, "UTF-8");
    	}
    	// Errors on close are ignored because the text has already been read.
    	try { stream.close(); } catch (Exception e) { }
    	
    	String title=getString(R.string.licenses);
        Dialog dialog=null;
    	dialog = new AlertDialog.Builder(this).setTitle(title)
            .setMessage(msgString)
            .setPositiveButton(linkButtonText, onClickListener)
            .setNegativeButton(getString(R.string.OK), negativeButtonListener)
            .show();
    	
    	// The message view is looked up only after show(), once the dialog's views exist. Any
    	// failure here, such as a null view, just leaves the default text size.
    	try
    	{
	    	TextView textView=dialog.findViewById(android.R.id.message);
	    	textView.setTextSize(14);
    	}
    	catch (Throwable e)
    	{
    		
    	}
    }

    /**
     * Same steps as showLicensesDialog, but it reads the privacy resource and uses a fixed title.
     */
    private void showPrivacyDialog ()
    {    
        String msgString="";
        String linkButtonText = "Microsoft Terms of Service";
    	DialogInterface.OnClickListener onClickListener = new MicrosoftPrivacyLinkListener(this);
    	DialogInterface.OnClickListener negativeButtonListener = new PrivacyOkClickListener(this);

    	byte[] buffer=new byte[1024];
    	int bytesRead=0;
    	InputStream stream=getResources().openRawResource(R.raw.privacy);
    	while (true)
    	{
    		try
    		{
    			bytesRead=stream.read(buffer);
    			if (bytesRead<=0)
    				break;
    		}
    		catch (Exception e)
    		{
    			break;
    		}
    		
    		msgString+=Utilities.bytesToString(buffer, 0, bytesRead, "UTF-8");
    	}
    	try { stream.close(); } catch (Exception e) { }
    	
    	String title="Privacy Policy";
        Dialog dialog=null;
    	dialog = new AlertDialog.Builder(this).setTitle(title)
            .setMessage(msgString)
            .setPositiveButton(linkButtonText, onClickListener)
            .setNegativeButton(getString(R.string.OK), negativeButtonListener)
            .show();
    	
    	try
    	{
	    	TextView textView=dialog.findViewById(android.R.id.message);
	    	textView.setTextSize(14);
    	}
    	catch (Throwable e)
    	{
    		
    	}
    }

    /**
     * The API-35 calls are guarded by the runtime SDK check, so older devices skip the insets
     * listener.
     */
    @Override
	@TargetApi(35)
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= 35) {
            getWindow().getDecorView().getRootView().setOnApplyWindowInsetsListener(new PreferenceInsetsListener(this));
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Runs before super.onCreate and before any preferences are inflated.
    	PluginService.getInstance().applyTheme(this);
    	super.onCreate(savedInstanceState);
		Window window = getWindow();
		// On API 30 and later the window lays out behind the system bars. Insets are only handled
		// by the listener added in onAttachedToWindow, which needs API 35.
		if (Build.VERSION.SDK_INT>=30) {
			window.setDecorFitsSystemWindows(false);
		}
		
    	// The result stays RESULT_CANCELED, since no other result is set in this class.
    	setResult(RESULT_CANCELED);
    	
        addPreferencesFromResource(R.xml.mainpreferences);
    }
    
    @SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Compares by identity with the preference stored under each key, so taps on other entries
		// open no dialog. super is called in every case and its value is returned.
		if (preference==findPreference("version_info"))
		{
			showAboutDialog();
		}
		else if (preference==findPreference("privacy"))
		{
			showPrivacyDialog();
		}
		else if (preference==findPreference("licenses"))
		{
			showLicensesDialog();
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
}
