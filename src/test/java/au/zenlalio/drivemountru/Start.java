/*
 * Runs under the JUnit runner but checks nothing: it lays a fresh device and launches DriveMount,
 * then takes one of two paths. Without -Dautomount it prints the screen: the title and action bar
 * items on one line, the overflow items on the next with any checkbox shown as [x] or [ ], then
 * each list's rows with icon name, text and usage bar. With -Dautomount it stores the option,
 * sends the boot broadcast, waits for the auto-mount thread and prints proc/mounts.
 */
package au.zenlalio.drivemountru;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see the README), not a test: on a fresh copy of the sample device it launches
 * DriveMount and prints its screen, or, given -Dautomount=OPTION, boots with that auto-mount option
 * and prints the device's mounts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		SampleDevice.lay();
		DriveMount activity = SampleDevice.launch();
		String option = System.getProperty("automount");
		if (option == null) {
			print(activity);
			return;
		}
		// The property is stored as given, unparsed, under the auto-mount preference key.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("DriveMountAutoMount", option).commit();
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		SampleDevice.awaitAutoMount();
		System.out.println("Mounts after boot with auto-mount option " + option + ":");
		System.out.print(SampleDevice.read("proc/mounts"));
	}

	private static void print(DriveMount activity) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder bar = new StringBuilder(activity.getTitle() + "  |");
		StringBuilder overflow = new StringBuilder("Overflow menu:");
		for (int i = 0; i < menu.size(); i++) {
			MenuItemImpl item = (MenuItemImpl) menu.getItem(i);
			View view = item.getActionView();
			// Only a checkbox action view gets a mark; other items get none.
			String checked = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
			(item.isActionButton() ? bar : overflow).append("  ").append(item.getTitle()).append(checked);
		}
		System.out.println(bar + "\n" + overflow);
		list(activity, R.id.unmountedlistfragment, "Unmounted partitions:");
		list(activity, R.id.mountedlistfragment, "Mounted partitions:");
	}

	private static void list(DriveMount activity, int fragment, String title) {
		System.out.println(title);
		ListView list = ((ListFragment) activity.getFragmentManager().findFragmentById(fragment)).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows come from the adapter for every position up to getCount, so rows not laid out
			// on screen are printed too.
			View row = list.getAdapter().getView(i, null, list);
			int icon = shadowOf(((ImageView) row.findViewById(R.id.imageViewDiskType)).getDrawable()).getCreatedFromResId();
			// Rows without a progress bar get no bar suffix.
			ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressBarSpace);
			System.out.println("  [" + activity.getResources().getResourceEntryName(icon) + "] "
					+ ((TextView) row.findViewById(R.id.textViewMountedPartName)).getText()
					+ (bar == null ? "" : "  [bar " + bar.getProgress() + "%]"));
		}
	}
}
