/*
 * Static helpers that store named connections in SharedPreferences and split plugin paths. A main
 * file named PREFERENCES_NAME maps each connection name to a string. Each connection's own
 * settings live in a second file named PREFERENCES_NAME plus an underscore plus the name.
 * saveConnection, deleteConnection and copyConnection update both files. listConnections builds
 * the browse list from the main file. getFirstSegment and getRemainingPath split a path such as
 * "/conn/dir/f" into "conn" and "/dir/f".
 */
package com.android.tcplugins.FileSystem;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiServer {
	public static String PREFERENCES_NAME="WindowsLive";
	public static String DIALOG_CALLBACK_ACTION="vendor.WindowsLive.dialog.callback";
	
	/**
	 * Skips leading slashes and returns the text up to the next slash or the end. For example,
	 * "//conn/dir" gives i=2, j=6 and returns "conn". Both "" and "///" give "".
	 */
	public static String getFirstSegment (String path)
	{
		int i;
		int len=path.length();
		
		for (i=0;i<len;i++)
		{
			char c=path.charAt(i);
			if (c!='/')
				break;
		}
		
		int j;
		j=path.indexOf('/', i);
		if (j<0)
			j=len;
		
		String ret=path.substring(i, j);
		
		return ret;
	}
	
	public static boolean connectionExists (Service service, String connectionName)
	{
		SharedPreferences sharedPreferences = service.getSharedPreferences(PREFERENCES_NAME, 0);
		// a marker default tells a missing entry apart from an empty one
		return (sharedPreferences!=null) && (!sharedPreferences.getString(connectionName, "\t\n\t").equals("\t\n\t"));
	}
	
	/**
	 * Returns the rest of the path from the slash after the first segment, including that slash:
	 * "/conn/dir/f" gives j=5 and returns "/dir/f". With no later slash, j becomes len+1,
	 * substring throws and "" is returned, so "/conn" gives "" while "/conn/" gives "/".
	 */
	public static String getRemainingPath (String path)
	{
		int i;
		int len=path.length();
		
		for (i=0;i<len;i++)
		{
			char c=path.charAt(i);
			if (c!='/')
				break;
		}
		
		int j;
		j=path.indexOf('/', i);
		if (j<0)
			j=len+1;
		
		String ret="";
		try
		{
			ret=path.substring(j);
		}
		catch (Exception e)
		{}
		
		return ret;
	}
	
	/**
	 * Returns "" for both a missing preferences object and a missing entry.
	 */
	public static String getConnectionString (ContextWrapper wrapper, String connectionName)
	{
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (null == sharedPreferences)
		{
			return "";
		}
	
		String data = sharedPreferences.getString(connectionName, "");
		return data;
	}
	
	/**
	 * Returns null only when prefs is null; a missing key gives "".
	 */
	public static String getStringFromPreferences (SharedPreferences prefs, String name)
	{
		if (prefs!=null)
		{
			String data=prefs.getString(name, "");
			return data;
		}
		
		return null;
	}
	
	public static String getConnectionPrefsName (String connectionName)
	{
		return PREFERENCES_NAME+"_"+connectionName;
	}
	
	public static String getConnectionSetting (ContextWrapper wrapper, String connectionName, String settingName)
	{
		SharedPreferences prefs=wrapper.getSharedPreferences(getConnectionPrefsName(connectionName), Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			String data=prefs.getString(settingName, "");
			return data;
		}
		
		return null;
	}
	
	/**
	 * A null value removes the setting. The commit result is not checked.
	 */
	public static void setConnectionSetting (ContextWrapper wrapper, String connectionName, String settingName, String settingValue)
	{
		SharedPreferences prefs=wrapper.getSharedPreferences(getConnectionPrefsName(connectionName), Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				if (settingValue!=null)
					editor.putString(settingName, settingValue);
				else
					editor.remove(settingName);
				
				editor.commit();
			}
		}
	}
	
	public static SharedPreferences getConnectionPrefs (ContextWrapper wrapper, String connectionName)
	{
		return wrapper.getSharedPreferences(getConnectionPrefsName(connectionName), Context.MODE_PRIVATE);
	}
	
	/**
	 * Commits name→data to the main file first and returns null if that commit fails. Otherwise it
	 * returns a new, uncommitted editor for the connection's own settings file, and the caller
	 * must commit it. If the main file or its editor is null, the data is not written, but the
	 * settings editor is still returned.
	 */
	public static SharedPreferences.Editor saveConnection (ContextWrapper wrapper, String connectionName, String data)
	{
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFERENCES_NAME, 0);
		if (null != sharedPreferences)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor)
			{
				editor.putString(connectionName, data);
				if (!commitEditor(editor))
				{
					return null;
				}
			}
		}
		
		sharedPreferences=wrapper.getSharedPreferences(getConnectionPrefsName(connectionName), Context.MODE_PRIVATE);
		if (null != sharedPreferences)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			return editor;
		}
		
		return null;
	}
	
	/**
	 * The first item is always the "<New connection>" entry with path " ". Then comes one item per
	 * key of the main file, marked attributes 1, in whatever order getAll's key set yields. A
	 * value that is not a String leaves that item's path unset.
	 */
	public static List listConnections(Service service)
	{
		SharedPreferences sharedPreferences = service.getSharedPreferences(PREFERENCES_NAME, 0);
		Map<String, String> values = null;

		if (null != sharedPreferences)
		{
			values = (Map<String, String>)sharedPreferences.getAll();
		}

		int entryCount;

		if (null != values)
		{
			entryCount = values.size();
		} 
		else
		{
			entryCount = 0;
		}

		List<PluginItem> result = new ArrayList<>(entryCount + 1);

		PluginItem item = new PluginItem();
		item.selected = false;
		item.name = "<New connection>";
		item.path = " ";
		result.add(item);

		if (entryCount > 0)
		{
			Set<String> keys = values.keySet();

			for (String key : keys)
			{
				item = new PluginItem();
				item.selected = false;
				item.name = key;
				item.attributes = 1;
				Object data = values.get(key);
				if (data instanceof String)
				{
					item.path = (String) data;
				}
				
				result.add(item);
			}
		}

		return result;
	}
	
	/**
	 * The connection's settings file is cleared first, and that commit result is ignored. The
	 * return value reflects only removing the entry from the main file; a null main file or editor
	 * counts as success.
	 */
	public static boolean deleteConnection (Service service, String connectionName)
	{
		SharedPreferences prefs=service.getSharedPreferences(getConnectionPrefsName(connectionName), Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.clear();
				editor.commit();
			}
		}
		
		SharedPreferences sharedPreferences = service.getSharedPreferences(PREFERENCES_NAME, 0);
		if (null == sharedPreferences)
			return true;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (null == editor)
			return true;
		
		editor.remove(connectionName);
		if (!commitEditor(editor))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copies every String, Integer, Long, Boolean and Float setting to the new settings file and
	 * skips other value types. It then copies the main entry, storing "" if oldName has no entry.
	 * The old entries are kept, so this is a copy, not a rename. It returns true even if a commit
	 * fails.
	 */
	public static boolean copyConnection (Service service, String oldName, String newName)
	{
		SharedPreferences oldPrefs=service.getSharedPreferences(MultiServer.getConnectionPrefsName(oldName), Context.MODE_PRIVATE);
		SharedPreferences newPrefs=service.getSharedPreferences(MultiServer.getConnectionPrefsName(newName), Context.MODE_PRIVATE);

		if ((oldPrefs==null) || (newPrefs==null))
			return false;
		
		SharedPreferences.Editor newEditor=newPrefs.edit();
		if (newEditor==null)
			return false;
		
		Map<String,?> keys = oldPrefs.getAll();  
		for(String key: keys.keySet()){  
			Object o=keys.get(key);
			if (o==null)
				continue;
			
			if (o instanceof String)
			{
				newEditor.putString(key, (String)o);
				continue;
			}

			if (o instanceof Integer)
			{
				newEditor.putInt(key, (Integer)o);
				continue;
			}

			if (o instanceof Long)
			{
				newEditor.putLong(key, (Long)o);
				continue;
			}

			if (o instanceof Boolean)
			{
				newEditor.putBoolean(key, (Boolean)o);
				continue;
			}

			if (o instanceof Float)
			{
				newEditor.putFloat(key, (Float)o);
				continue;
			}
		}  
		newEditor.commit();
		
		SharedPreferences sharedPreferences = service.getSharedPreferences(PREFERENCES_NAME, 0);
		if (null != sharedPreferences)
		{
			String file=sharedPreferences.getString(oldName, "");
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor)
			{
				editor.putString(newName,file);
				editor.commit();
			}
		}
		
		return true;
	}
	
	/**
	 * Does not commit. Always returns true.
	 */
	public static boolean putOrRemoveString (SharedPreferences.Editor editor, String name, String value)
	{
		if (value!=null)
			editor.putString(name, value);
		else
			editor.remove(name);
		
		return true;
	}
	
	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	public static boolean commitEditor (SharedPreferences.Editor editor)
	{
		return editor.commit();
	}

}
