/*
 * Tests PartitionManager on a freshly laid device, and PartitionItem built straight from
 * parted-style rows: "drive type, tab, then the fields" with the filesystem last. It checks what a
 * row yields: name, drive type and filesystem, mount type, whether it can be mounted, and the
 * storage fallback when the partition has no df line. row() builds an HDD row for a partition sdc
 * with the given filesystem.
 */
package au.zenlalio.drivemountru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartitionManagerTest {
	private final Context _context = RuntimeEnvironment.getApplication();
	private final PartitionManager _manager = new PartitionManager(_context, "");

	@Before
	public void layDevice() throws Exception {
		SampleDevice.lay();
	}

	@Test
	public void isSDMountedOnlyWhileSomethingIsMountedAtExternalSd() throws Exception {
		assertFalse(PartitionManager.isSDMounted());
		// Any partition mounted at /mnt/external_sd makes it true.
		SampleDevice.shell("busybox mkdir /mnt/external_sd && busybox mount -t vfat /dev/block/mmcblk1p1 /mnt/external_sd");
		assertTrue(PartitionManager.isSDMounted());
	}

	@Test
	public void partedRowsGiveNameDriveTypeAndFilesystem() throws Exception {
		// Launching first installs the helper programs in the files dir, as DriveMountTest checks,
		// before the partitions are loaded.
		SampleDevice.launch();
		_manager.loadPartitions();
		List<String> partitions = new ArrayList<String>();
		for (PartitionManager.PartitionItem item : _manager.getPartitionList()) {
			partitions.add(item.getName() + " " + item.getDriveType().name() + " " + item.getFilesystem());
		}
		assertEquals(List.of("mmcblk0p1 Mem ext4", "mmcblk1p1 Mem fat32", "sda1 FlashDrive ntfs", "sda2 FlashDrive fat32",
				"sda3 FlashDrive linux-swap(v1)", "sdb1 HDD ext4"), partitions);

		// A row without the partition-type field still gives its last field as the filesystem; a
		// row with only four fields after the tab throws.
		assertEquals("ext4", _manager.new PartitionItem(_context, "sdc", "HDD\t1 1MB 2MB 1MB ext4").getFilesystem());
		assertThrows(RuntimeException.class, () -> _manager.new PartitionItem(_context, "sdc", "HDD\t1 1MB 2MB 1MB"));
	}

	@Test
	public void mountTypeAndCanMountFollowTheFilesystem() {
		// Both FAT variants mount as vfat; ntfs and ext4 keep their own names.
		String[][] filesystems = { { "fat16", "vfat" }, { "fat32", "vfat" }, { "ntfs", "ntfs" }, { "ext4", "ext4" } };
		for (String[] filesystem : filesystems) {
			PartitionManager.PartitionItem item = row(filesystem[0]);
			assertEquals(filesystem[1], item.getMountType());
			assertTrue(filesystem[0], item.canMount());
		}
		assertFalse(row("linux-swap(v1)").canMount());
		// An item built from a title alone can never be mounted.
		assertFalse(_manager.new PartitionItem(_context, "title").canMount());
	}

	@Test
	public void storageOfAPartitionWithNoDfLineFallsBackToOneOfOne() {
		// sdc has no df line, so used and total both become 1, giving 100%.
		assertEquals(100.0, row("ext4").getUsedStoragePerc(), 0.0);
	}

	private PartitionManager.PartitionItem row(String filesystem) {
		return _manager.new PartitionItem(_context, "sdc", "HDD\t1 1MB 2MB 1MB primary " + filesystem);
	}
}
