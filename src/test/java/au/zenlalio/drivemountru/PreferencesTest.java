/*
 * Opens the settings through DriveMount's menu and builds the Preferences activity from the intent
 * that the menu started. It checks the four preference titles in order and their default values,
 * then clicks every row and picks AUTOMOUNT_MMC in the dialog the auto-mount row opened. Finally
 * it checks that Preferences' static getters read the new values.
 */
package au.zenlalio.drivemountru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void settingsScreenSetsWhatTheGettersRead() throws Exception {
		SampleDevice.lay();
		DriveMount app = SampleDevice.launch();
		SampleDevice.choose(app, R.string.SettingsActionTitle);
		// The settings activity is built from the intent the menu item started, not from a new
		// one.
		Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView list = settings.getListView();

		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((Preference) list.getItemAtPosition(i)).getTitle());
		}
		assertEquals(List.of(app.getText(R.string.autoMountTitle), app.getText(R.string.scanDriveForMediaBootTitle),
				app.getText(R.string.RootLinkTitle), app.getText(R.string.SDLinkTitle)), titles);
		assertEquals(Preferences.AUTOMOUNT_DISABLED, Preferences.getAutoMountOption(app));
		assertFalse(Preferences.getMediaScanOnAutoMount(app) || Preferences.getSymbolicLinking(app) || Preferences.getSDCardSymbolicLinking(app));

		for (int i = 0; i < list.getCount(); i++) {
			// The three checkbox rows toggle on, and the auto-mount row opens a list dialog.
			list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		}
		SampleDevice.settle();
		// Clicking the item at index AUTOMOUNT_MMC works only because each option's constant
		// equals its position in the dialog's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Preferences.AUTOMOUNT_MMC);
		SampleDevice.settle();

		assertEquals(Preferences.AUTOMOUNT_MMC, Preferences.getAutoMountOption(app));
		assertTrue(Preferences.getMediaScanOnAutoMount(app) && Preferences.getSymbolicLinking(app) && Preferences.getSDCardSymbolicLinking(app));
	}
}
