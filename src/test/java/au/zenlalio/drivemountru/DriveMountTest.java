/*
 * Drives DriveMount's screen on a freshly laid device through list taps, the options menu and the
 * row action mode, then checks the toast, the mount item's icon, both partition lists and the
 * device's files: proc/mounts, mount points, links and broadcasts. The helpers find each list
 * fragment's ListView, tap rows the way a touch does, and render each row as its drive-type
 * drawable's entry name plus its text. Before reading rows, the helpers call settle() so the
 * lists' background loads have finished.
 */
package au.zenlalio.drivemountru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveMountTest {
	/**
	 * Runs before every test, so mounts and links made by one test never reach the next.
	 */
	@Before
	public void layDevice() throws Exception {
		SampleDevice.lay();
	}

	@Test
	public void launchInstallsHelpersAndListsPartitions() throws Exception {
		// Mounted before launch, so the app must find it on the device rather than from its own
		// actions.
		SampleDevice.mount("sdb1", "ext4");
		DriveMount activity = SampleDevice.launch();

		// Launch leaves these three helpers executable in the app's files dir.
		for (String helper : new String[] { "parted", "ntfs-3g", "umount_force" }) {
			assertTrue(helper, new File(activity.getFilesDir(), helper).canExecute());
		}
		// Unmounted rows read "name (filesystem) - size MB" with one decimal; the memory cards are
		// missing because the filter starts on, as filterHidesMemoryCardsWhileChecked shows.
		assertEquals(List.of("flashdrive sda1 (ntfs) - 8192.0MB", "flashdrive sda2 (fat32) - 6144.0MB",
				"flashdrive sda3 (linux-swap(v1)) - 1024.0MB"), rows(activity, R.id.unmountedlistfragment));
		// Mounted rows read "name (filesystem)  mount point  used/total MB" with two decimals; the
		// total need not match the unmounted size, as sdb1 shows 476940.0MB there.
		assertEquals(List.of("hdd sdb1 (ext4)  /mnt/sdb1  120012.80MB/476979.20MB"), rows(activity, R.id.mountedlistfragment));
	}

	@Test
	public void dependencyWarningNamesWhatIsMissing() throws Exception {
		// With only BusyBox missing, the warning holds just that one line.
		Files.delete(SampleDevice.ROOT.resolve("system/xbin/busybox"));
		SampleDevice.launch();
		assertWarning(R.string.noBusyBoxWarning);

		// BusyBox stays deleted, so both lines appear, unrooted first, and no partitions are
		// listed at all.
		Files.delete(SampleDevice.ROOT.resolve("system/xbin/su"));
		DriveMount activity = SampleDevice.launch();
		assertWarning(R.string.UnrootedWarning, R.string.noBusyBoxWarning);
		assertEquals(List.of(), rows(activity, R.id.unmountedlistfragment));
	}

	@Test
	public void mountSelectedMountsEachAndLinksIt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("NTFSMountSymbolicLinking", true).commit();
		DriveMount activity = SampleDevice.launch();
		ListView unmounted = list(activity, R.id.unmountedlistfragment);

		// The first tap selects sda1 and turns the mount item's icon to mount; the second adds
		// sda2, so one choice mounts both.
		tap(unmounted, 0);
		assertIcon(activity, R.drawable.mount);
		tap(unmounted, 1);
		SampleDevice.choose(activity, R.string.MountLabel);

		assertEquals(activity.getText(R.string.MountSuccessful), ShadowToast.getTextOfLatestToast());
		// The ntfs partition shows as fuseblk, the fat32 one as vfat.
		assertEquals("/dev/block/sda1 /mnt/sda1 fuseblk\n/dev/block/sda2 /mnt/sda2 vfat\n", SampleDevice.read("proc/mounts"));
		// With linking on, a link named after the partition at the device root points at its mount
		// point.
		assertEquals("/mnt/sda1", Files.readSymbolicLink(SampleDevice.ROOT.resolve("sda1")).toString());
		assertEquals(List.of("flashdrive sda1 (ntfs)  /mnt/sda1  1228.80MB/8192.00MB", "flashdrive sda2 (fat32)  /mnt/sda2  512.00MB/6144.00MB"),
				rows(activity, R.id.mountedlistfragment));
		// sdb1 now appears among the unmounted rows, since nothing mounted it in this test.
		assertEquals(List.of("flashdrive sda3 (linux-swap(v1)) - 1024.0MB", "hdd sdb1 (ext4) - 476940.0MB"), rows(activity, R.id.unmountedlistfragment));
		// Once the mounted partitions leave the unmounted list, nothing is selected and the icon
		// turns to mount_disabled.
		assertIcon(activity, R.drawable.mount_disabled);
	}

	@Test
	public void unmountSelectedRemovesMountPointAndLink() throws Exception {
		SampleDevice.mount("sdb1", "ext4");
		// The link is made beforehand so the unmount has to remove it.
		SampleDevice.shell("busybox ln -s /mnt/sdb1 /sdb1");
		DriveMount activity = SampleDevice.launch();

		tap(list(activity, R.id.mountedlistfragment), 0);
		assertIcon(activity, R.drawable.umount);
		// With a mounted row selected, the same item unmounts, as the umount icon shows.
		SampleDevice.choose(activity, R.string.MountLabel);

		assertEquals(activity.getText(R.string.UnmountSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("", SampleDevice.read("proc/mounts"));
		// NOFOLLOW_LINKS is needed: after /mnt/sdb1 goes, a plain notExists would follow a
		// leftover link to the missing directory and pass anyway.
		assertTrue(Files.notExists(SampleDevice.ROOT.resolve("mnt/sdb1")) && Files.notExists(SampleDevice.ROOT.resolve("sdb1"), LinkOption.NOFOLLOW_LINKS));
		assertEquals(List.of(), rows(activity, R.id.mountedlistfragment));
		// 4 rows: sda1, sda2, sda3 and sdb1, with the memory cards still filtered out.
		assertEquals(4, rows(activity, R.id.unmountedlistfragment).size());
		assertIcon(activity, R.drawable.umount_disabled);
	}

	@Test
	public void mountAllMountsEveryMountablePartitionAndNamesTheSwap() throws Exception {
		DriveMount activity = SampleDevice.launch();
		SampleDevice.choose(activity, R.string.MountAllLabel);

		// sda3 is swap, so mount-all fails only there, and the toast is the MountFailed text, a
		// space, then the partition name.
		assertEquals(activity.getText(R.string.MountFailed) + " sda3", ShadowToast.getTextOfLatestToast());
		assertEquals("/dev/block/sda1 /mnt/sda1 fuseblk\n/dev/block/sda2 /mnt/sda2 vfat\n/dev/block/sdb1 /mnt/sdb1 ext4\n",
				SampleDevice.read("proc/mounts"));
		// A failed mount leaves no mount point behind.
		assertTrue(Files.notExists(SampleDevice.ROOT.resolve("mnt/sda3")));
		assertEquals(List.of("flashdrive sda3 (linux-swap(v1)) - 1024.0MB"), rows(activity, R.id.unmountedlistfragment));
	}

	@Test
	public void unmountAllUnmountsEveryListedPartition() throws Exception {
		// Two partitions are mounted behind the app's back; unmount-all must remove both.
		SampleDevice.mount("sda2", "vfat");
		SampleDevice.mount("sdb1", "ext4");
		DriveMount activity = SampleDevice.launch();
		SampleDevice.choose(activity, R.string.UnmountAllLabel);

		assertEquals(activity.getText(R.string.UnmountSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals("", SampleDevice.read("proc/mounts"));
		assertEquals(List.of(), rows(activity, R.id.mountedlistfragment));
		assertEquals(4, rows(activity, R.id.unmountedlistfragment).size());
	}

	@Test
	public void filterHidesMemoryCardsWhileChecked() throws Exception {
		DriveMount activity = SampleDevice.launch();
		View filter = SampleDevice.item(activity, R.string.FilteringActionTitle).getActionView().findViewById(R.id.checkBoxFiltering);

		// The first click turns the filter off, and the memory-card rows come first in the list,
		// so only the first two rows are compared.
		filter.performClick();
		assertEquals(List.of("mmc mmcblk0p1 (ext4) - 3900.0MB", "mmc mmcblk1p1 (fat32) - 15258.0MB"),
				rows(activity, R.id.unmountedlistfragment).subList(0, 2));
		filter.performClick();
		// The second click turns the filter back on, leaving the 4 rows without memory cards.
		assertEquals(4, rows(activity, R.id.unmountedlistfragment).size());
	}

	@Test
	public void refreshLoadsBothListsAgain() throws Exception {
		DriveMount activity = SampleDevice.launch();
		// Mounted after launch, so the lists stay stale until the refresh reloads them; afterwards
		// 3 rows remain unmounted.
		SampleDevice.mount("sdb1", "ext4");
		SampleDevice.choose(activity, R.string.RefreshActionTitle);

		assertEquals(3, rows(activity, R.id.unmountedlistfragment).size());
		assertEquals(List.of("hdd sdb1 (ext4)  /mnt/sdb1  120012.80MB/476979.20MB"), rows(activity, R.id.mountedlistfragment));
	}

	@Test
	public void scanForMediaBroadcastsMountedThenUnmounted() throws Exception {
		SampleDevice.mount("sda2", "vfat");
		DriveMount activity = SampleDevice.launch();
		ListView mounted = list(activity, R.id.mountedlistfragment);

		// A long click opens the row's action mode; the action bar does not expose it, so its
		// field is read by reflection, and its first item starts the media scan.
		mounted.getOnItemLongClickListener().onItemLongClick(mounted, mounted.getChildAt(0), 0, 0);
		ActionMode mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
		SampleDevice.choose(mode.getMenu(), mode.getMenu().getItem(0));

		assertEquals(activity.getText(R.string.scanDriveForMediaTriggered), ShadowToast.getTextOfLatestToast());
		assertEquals("android.intent.action.EXTERNAL_STORAGE_MOUNTED file:///mnt/sda2\nandroid.intent.action.MEDIA_MOUNTED file:///mnt/sda2\n",
				SampleDevice.read("broadcasts"));

		// This unmounts sda2, still selected by the long click; its broadcast arrives later, so
		// the loop polls up to 500 times 10 ms, about 5 seconds.
		SampleDevice.choose(activity, R.string.MountLabel);
		for (int wait = 0; wait < 500 && !SampleDevice.read("broadcasts").contains("UNMOUNTED"); wait++) {
			Thread.sleep(10);
		}
		// endsWith is used because the MOUNTED lines written by the scan are still in the file.
		assertTrue(SampleDevice.read("broadcasts").endsWith("android.intent.action.EXTERNAL_STORAGE_UNMOUNTED file:///mnt/sda2\n"));
	}

	/**
	 * The expected message joins the given strings with newlines in the order passed, so the order
	 * of arguments must match the dialog's.
	 */
	private static void assertWarning(int... lines) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getContext().getText(R.string.DependencyWarning), shadowOf(dialog).getTitle());
		StringBuilder message = new StringBuilder();
		for (int line : lines) {
			message.append(message.length() == 0 ? "" : "\n").append(dialog.getContext().getText(line));
		}
		assertEquals(message.toString(), shadowOf(dialog).getMessage().toString());
	}

	private static void assertIcon(DriveMount activity, int icon) {
		// Icons are compared by the resource id the drawable was created from.
		assertEquals(icon, shadowOf(SampleDevice.item(activity, R.string.MountLabel).getIcon()).getCreatedFromResId());
	}

	private static ListView list(DriveMount activity, int fragment) {
		return ((ListFragment) activity.getFragmentManager().findFragmentById(fragment)).getListView();
	}

	private static void tap(ListView list, int position) {
		// Passes the row's view, position and id, as a real tap on that row would.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Each row as the list shows it: its drive-type icon's name and its text. */
	private static List<String> rows(DriveMount activity, int fragment) throws InterruptedException {
		// Lists are filled by background tasks, so it settles first; getChildCount counts only the
		// rows laid out on screen.
		SampleDevice.settle();
		ListView list = list(activity, fragment);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			int icon = shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.imageViewDiskType)).getDrawable()).getCreatedFromResId();
			rows.add(activity.getResources().getResourceEntryName(icon) + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.textViewMountedPartName)).getText());
		}
		return rows;
	}
}
