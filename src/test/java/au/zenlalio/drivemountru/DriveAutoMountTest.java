/*
 * Checks that a boot broadcast makes the app mount partitions by the stored auto-mount option, and
 * that mount broadcasts are written to the device's broadcasts file only when the media-scan
 * setting is on. Each boot lays a fresh device tree, launches the app once, stores both settings,
 * sends ACTION_BOOT_COMPLETED, waits for the auto-mount thread and returns proc/mounts, so no boot
 * sees an earlier one's mounts.
 */
package au.zenlalio.drivemountru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveAutoMountTest {
	/**
	 * sda3 is absent from SD because its linux-swap(v1) filesystem cannot be mounted, as the
	 * mount-all case in DriveMountTest also shows; with AUTOMOUNT_ALL the MMC lines come before
	 * the SD lines.
	 */
	private static final String SD = "/dev/block/sda1 /mnt/sda1 fuseblk\n/dev/block/sda2 /mnt/sda2 vfat\n/dev/block/sdb1 /mnt/sdb1 ext4\n";
	private static final String MMC = "/dev/block/mmcblk0p1 /mnt/mmcblk0p1 ext4\n/dev/block/mmcblk1p1 /mnt/mmcblk1p1 vfat\n";

	@Test
	public void bootMountsPerOptionAndScansOnlyWhenSet() throws Exception {
		assertEquals("", boot(Preferences.AUTOMOUNT_DISABLED, false));
		assertEquals(SD, boot(Preferences.AUTOMOUNT_SD, false));
		// SampleDevice.read gives "" when the file is absent, so this passes whether or not a
		// broadcasts file exists after a boot without media scan.
		assertEquals("", SampleDevice.read("broadcasts"));
		assertEquals(MMC + SD, boot(Preferences.AUTOMOUNT_ALL, false));

		assertEquals(MMC, boot(Preferences.AUTOMOUNT_MMC, true));
		assertEquals("android.intent.action.EXTERNAL_STORAGE_MOUNTED file:///mnt/mmcblk0p1\nandroid.intent.action.MEDIA_MOUNTED file:///mnt/mmcblk0p1\n"
				+ "android.intent.action.EXTERNAL_STORAGE_MOUNTED file:///mnt/mmcblk1p1\nandroid.intent.action.MEDIA_MOUNTED file:///mnt/mmcblk1p1\n",
				SampleDevice.read("broadcasts"));
	}

	/** Boots a fresh device whose app was started once, with these settings; gives its mounts. */
	private static String boot(int option, boolean mediaScan) throws Exception {
		SampleDevice.lay();
		DriveMount app = SampleDevice.launch();
		// The option is stored as a string because the list preference under that key holds
		// strings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DriveMountAutoMount", String.valueOf(option))
				.putBoolean("DriveMountAutomountMediaScan", mediaScan).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// proc/mounts is only complete once the auto-mount thread has ended.
		SampleDevice.awaitAutoMount();
		return SampleDevice.read("proc/mounts");
	}
}
