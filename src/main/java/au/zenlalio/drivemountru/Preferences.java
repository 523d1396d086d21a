/*
 * A settings screen built from the mainpreferences XML, plus static helpers that read the same
 * keys from the default SharedPreferences so other code can query settings without the activity.
 */
package au.zenlalio.drivemountru;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity{

	/**
	 * Values of the DriveMountAutoMount preference, as returned by getAutoMountOption.
	 */
	public static int AUTOMOUNT_DISABLED = 0;
	public static int AUTOMOUNT_SD = 1;
	public static int AUTOMOUNT_MMC = 2;
	public static int AUTOMOUNT_ALL = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mainpreferences);
	}
	
	public static int getAutoMountOption(Context context) {
		// The value is stored as a string, defaulting to "0" (disabled); a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		String option = PreferenceManager.getDefaultSharedPreferences(context).getString("DriveMountAutoMount", "0");
		return Integer.valueOf(option);
	}
	
	public static boolean getMediaScanOnAutoMount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DriveMountAutomountMediaScan", false);
	}
	
	public static boolean getSymbolicLinking(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NTFSMountSymbolicLinking", false);
	}
	public static boolean getSDCardSymbolicLinking(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DriveMountSDCardLinking", false);
	}
}
