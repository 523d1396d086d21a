/*
 * Finds block-device partitions, then mounts, unmounts and measures them by running root shell
 * commands through ShellConsole and parsing their text output. loadPartitions lists /dev/block,
 * picks whole disks, runs parted on each, and turns every numbered row into a PartitionItem in a
 * list that getPartitionList hands out. Each PartitionItem handles its own mount and unmount, and
 * checks the result by searching df output. Storage figures come from df -h the first time they
 * are asked for and are then kept on the item.
 */
package au.zenlalio.drivemountru;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import au.zenlalio.drivemountru.ShellConsole.CommandResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartitionManager {
	private Context _context;
	private ArrayList<PartitionItem> _partitionList;
	private String _listTitle;
	private Boolean _doFilterPartitions = false;
	private static final String SDCARD_MOUNT_POINT = "external_sd";
			
	
	/**
	 * toString returns the bracketed label rather than the constant name; none gives an empty
	 * string and is the default for title rows.
	 */
	public enum DriveType {
		
		Mem ("(Memorycard)"),
		HDD ("(Harddrive)"),
		FlashDrive ("(FlashDrive)"),
		none ("");
		private String _name;
		
		public String toString() {
			return _name;
		}
		DriveType(String name ) {
			this._name = name;
		}
	};
	
	public PartitionManager(Context context, String listTitle) {
		_context = context;
		_partitionList = new ArrayList<PartitionItem>();
		_listTitle = listTitle;
	}

	/**
	 * Uses unprivileged df and a plain substring test, so any path that starts with
	 * "/mnt/external_sd" also counts as mounted.
	 */
	public static boolean isSDMounted() {
		ShellConsole console = new ShellConsole();
		CommandResult res = console.sh.runWaitFor("busybox df");
		return (res.stdout.indexOf("/mnt/" + SDCARD_MOUNT_POINT) != -1);
	}
	
		
	public void setFilterPartitions(Boolean doFilterPartition) {
		_doFilterPartitions = doFilterPartition;
	}
	
	public Collection<PartitionItem> getPartitionList() {
		return _partitionList;
	}
	

	/**
	 * The list is cleared first, so repeated calls replace rather than append. A non-empty title
	 * becomes a header item at index 0, ahead of the partitions.
	 */
	public void loadPartitions() {
		ShellConsole console = new ShellConsole();
		
		CommandResult res = console.su.runWaitFor("busybox ls /dev/block -1 --color=never");
		String devices = res.stdout;

		if (res.stdout == null) {
			Log.e("DriveMount", "Busybox ls call failed");
		}
		
		_partitionList.clear();
		
		if (!_listTitle .equals("")) {
			_partitionList.add(new PartitionItem(_context, _listTitle));
		}
		
		
		
		if (devices != null ) {
		
			String[] deviceArray = devices.split("\n");
			for (int i=0; i < deviceArray.length; i++) {
				String device = "";
				String prefix = "";
				// Whole disks named like "sda" have three characters; "sda1" has four and is
				// skipped, because partitions come from parted instead.
				if (deviceArray[i].charAt(0) == 's' && deviceArray[i].length() == 3) {
					device = deviceArray[i];
					prefix = "";
				}
		
				// Disks such as "mmcblk0" (seven characters) are taken only while filtering is
				// off, and "mmcblk0p1" is too long. A line matching neither test leaves device
				// empty and is ignored.
				if (deviceArray[i].contains("mmcblk") && deviceArray[i].length() == 7 && !_doFilterPartitions) {
					device = deviceArray[i];
					prefix = "p";
				}
				
				if (!device.equals("")) {				
					ArrayList<String> partitions = getPartitionsForDevice(console, device, prefix);
					
					for (int j=0; j < partitions.size(); j++) {
						_partitionList.add(new PartitionItem(_context, device, partitions.get(j)));
					}
				}
			}
		}
	}
	
	
	/**
	 * Runs the bundled parted binary as root and returns one string per partition row, prefixed
	 * with a drive-type tag and a tab, e.g. "HDD\t1 1049kB 500GB 500GB primary ntfs". Output that
	 * is null or contains "Error:" gives an empty list.
	 */
	private ArrayList<String> getPartitionsForDevice(ShellConsole console, String device, String partitionNumberPrefix) { 
		CommandResult res = console.su.runWaitFor(_context.getFilesDir().getAbsolutePath() + "/parted /dev/block/" + device+ " print");
		String partitions = res.stdout;
		ArrayList<String> partitionList = new ArrayList<String>();
		
		if (partitions == null || partitions.contains("Error:")) {
			partitions = "";
		}
		
		String [] partitionArray = partitions.split("\n");
		
		String driveType = "";
		// The Model line comes before the table, so the tag set there applies to every numbered
		// row after it: "(sd/mmc)" gives SD, any "Flash" gives Flash, and anything else gives HDD.
		for(int i=0; i < partitionArray.length; i++) {
			if (partitionArray[i].trim().matches("Model:.*")) {
				Log.d("NTFSMOUNT", partitionArray[i].trim());
				if (partitionArray[i].contains("(sd/mmc)")) {
					driveType = "SD";
				} else if (partitionArray[i].contains("Flash")) {
					driveType = "Flash";
				} else {
					driveType = "HDD";
				}
			}
		
			if (partitionArray[i].trim().matches("^[0-9]+.*")) {
				partitionList.add( driveType + "\t" + partitionArray[i].trim());
			}
		}
		
		return partitionList;
	}
	
	/**
	 * One list entry: either a title-only row or a parsed parted row with the mount, unmount,
	 * media-scan and usage operations for that partition.
	 */
	public class PartitionItem {
		private String _name = "";
		private String _size = "";
		private String _filesystem = "";
		private Context _context;
		/**
		 * Null until processStorage first runs. The getters treat null as "not yet fetched", so df
		 * is read once and the values are kept.
		 */
		private Double _usedStorageMB;
		private Double _totalStorageMB; 
		private DriveType _driveType = DriveType.none;
		
		public PartitionItem(Context context, String listTitle) {
			_context = context;
			_name = listTitle;
		}
		
		/**
		 * Splits the tagged row on whitespace into tag, number, start, end and size, then type
		 * and/or filesystem; fewer than six tokens throws. With device "sda" and number 1 the name
		 * is "sda1"; with "mmcblk0" a "p" is inserted, giving "mmcblk0p1".
		 */
		public PartitionItem(Context context, String device, String partedPartitionInfo) {
			String[] deviceInfo = partedPartitionInfo.trim().split("\\s+");
			
			if (deviceInfo.length < 6) {
				throw new RuntimeException("Error parsing partition info: " + partedPartitionInfo);
			}
			
			if (deviceInfo[0].contains("SD")) {
				_driveType = DriveType.Mem;
			} else if (deviceInfo[0].contains("Flash")) {
				_driveType = DriveType.FlashDrive;				
			} else {
				_driveType = DriveType.HDD;
			}
						
			_context = context;

			_name = device + ( device.contains("mmc") ? "p" : "" ) + deviceInfo[1];
			_size = deviceInfo[4];

			// Pick the filesystem column from the parted output
			if (deviceInfo.length == 6) {
				_filesystem = deviceInfo[5];
			}
			// With seven or more tokens the sixth is the partition type (e.g. "primary") and the
			// seventh is the filesystem.
			if (deviceInfo.length > 6) {
				_filesystem = deviceInfo[6];
			}
		}
		
		
		public DriveType getDriveType() {
			return _driveType;
		}
		
		public String getName() {
			return _name;
		}
		
		public String getFilesystem() {
			return _filesystem;
		}
		
		public String getMountType() {
			return _filesystem.equals("fat32") ? "vfat" : (_filesystem.equals("fat16") ? "vfat" : _filesystem);
		}
		
		/**
		 * This returns the partition size from parted, converted to MB.
		 */
		public Double getPartitionSize() {
			return extractMBValueFromString(_size);
		}

		public Double getUsedStoragePerc() {
			if (_usedStorageMB == null) {
				processStorage();
			}
			
			return _usedStorageMB / _totalStorageMB * 100;
		}

		public Double getUsedStorage() {
			if (_usedStorageMB == null) {
				processStorage();
			}
			
			return _usedStorageMB;
		}
		
		public Double getTotalSpace() {
			if (_usedStorageMB == null) {
				processStorage();
			}
			
			return _totalStorageMB;
		}
		
		
		
		/**
		 * Rejects title rows, whose filesystem is empty, and any filesystem containing "linux" in
		 * any case, such as "linux-swap".
		 */
		public boolean canMount() {
			return (!_filesystem.toLowerCase().contains("linux")
					&& !_filesystem.equals(""));
		}
		
		public boolean isMounted() {
			ShellConsole console = new ShellConsole();
			CommandResult res = console.sh.runWaitFor("busybox df");
			// The mount point ends its df line, so "/mnt/sda1" does not match "/mnt/sda10".
			return ((res.stdout + "\n").indexOf("/mnt/" + this._name + "\n") != -1);
		}
		
		public boolean isMMC() {
			return this._name.contains("mmc");
		}
		
		public boolean isNTFS() {
			return this._filesystem.equals("ntfs");
		}
		
		public String getMountPoint() {
			return "/mnt/"  + this._name;
		}
		
		public String toString() {
			return this._name + "\t\t" + this._size + "\t\t" + this._filesystem;
		}
		
		/**
		 * Returns an empty string on success, otherwise a message to show. Success is judged by
		 * reading df again rather than by the command's result, and a failed attempt removes the
		 * mount point it just created.
		 */
		public String mount() {
			String result = "";
			if (!canMount()) {
				result = _context.getText(R.string.invalidFilesystemWarning).toString();
			} else {
			
				ShellConsole console = new ShellConsole();
					
				if (isMounted()) {
					unmount();
				}
				addMountPoint(console, Preferences.getSymbolicLinking(_context));
				
				String mountcommand = "";
				if (isNTFS()) {
					mountcommand = _context.getFilesDir().getAbsolutePath() + "/ntfs-3g /dev/block/" + _name + " /mnt/" + _name;
				} else {
					mountcommand = "busybox mount -t " + this.getMountType() + " /dev/block/" + _name + " /mnt/" + _name;
					
				}
								
				CommandResult res = console.su.runWaitFor(mountcommand);
				
										
				if (!isMounted()) {
					result = res.stderr;
					removeMountPoint(console);
				}
			}
			return result;
		}
		
		/**
		 * Force-unmounts with the bundled umount_force tool. The mount point and symlink are
		 * removed only once df no longer lists the partition; otherwise the message includes the
		 * tool's stderr.
		 */
		public String unmount() {
			String result = "";
			ShellConsole console = new ShellConsole();
			CommandResult res = console.su.runWaitFor(_context.getFilesDir().getAbsoluteFile() + "/umount_force /mnt/" + _name);
			if (isMounted()) {
				result = _context.getText(R.string.UnmountFailed).toString() + res.stderr;
			} else {
				removeMountPoint(console);
			}			

			// Clear the media scan flag and announce the unmount if a scan was triggered
			if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("Scanned" + _name, false)) {
				SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
				prefsEditor.remove("Scanned" + _name);
				prefsEditor.commit();
				
				console.su.run("am broadcast -a android.intent.action.EXTERNAL_STORAGE_UNMOUNTED --ez read-write false -d file:///mnt/" + _name);
			}
			
			
			return result;
		}
		
		/**
		 * df -h prints sizes like "1.5G", so appending "B" lets extractMBValueFromString read
		 * them: "1.5GB" becomes 1536 MB. Columns are filesystem, size, then used.
		 */
		private void processStorage() {
			ShellConsole console = new ShellConsole();
			CommandResult res = console.su.runWaitFor("busybox df -h");
			// Falls back to 1/1 when df gives no output or no line for this mount, so callers get
			// 100% instead of a division by null.
			_totalStorageMB = 1.0;
			_usedStorageMB = 1.0;
			if (res.stdout == null) {
				Log.e("DriveMount", "Failed to get file information from busybox");
			} else {
				String [] mountsArray = res.stdout.split("\n");

				for (int i=0; i < mountsArray.length; i++) {
					if (mountsArray[i].endsWith("/mnt/" + this._name)) {
						String[] infoArray = mountsArray[i].trim().split("\\s+");
						
						_totalStorageMB = extractMBValueFromString(infoArray[1] + "B");
						_usedStorageMB = extractMBValueFromString(infoArray[2] + "B");
					}
				}
			}
		}

		/**
		 * Root is remounted read-write to delete the /<name> symlink and the /mnt/<name>
		 * directory, then remounted read-only.
		 */
		private void removeMountPoint(ShellConsole console) {
			console.su.runWaitFor("busybox mount -o remount,rw /");
			
			console.su.runWaitFor("busybox rm  /" + this._name);
			console.su.runWaitFor("busybox rmdir  /mnt/" + this._name);
			console.su.runWaitFor("busybox mount -o remount,ro /");
		}

		private void addMountPoint(ShellConsole console, Boolean createSLink) {
			addMountPoint(this._name, console, createSLink);
		}
		
		/**
		 * Creates /mnt/<mountPoint> if it is missing and keeps the /<mountPoint> symlink in step
		 * with the flag: it is created when enabled and missing, and deleted when disabled.
		 */
		private  void addMountPoint(String mountPoint, ShellConsole console, Boolean createSLink) {
			File mountDir =  new File("/mnt/"  + mountPoint);
			File symbolic = new File("/" + mountPoint);
		
			console.su.runWaitFor("busybox mount -o remount,rw /");
			if (!mountDir.exists()) {
				console.su.runWaitFor("busybox mkdir  /mnt/" + mountPoint);
			}
			
			if (createSLink && !symbolic.exists()) {
				Log.v("NTFSMount", "Creating symbolic link");
				
				console.su.runWaitFor("busybox ln -s /mnt/" + mountPoint + " /" + mountPoint);
			} else if (!createSLink) {
				console.su.runWaitFor("busybox rm  /" + mountPoint);
			}
			
			console.su.runWaitFor("busybox mount -o remount,ro /");
		}
		
		/**
		 * Stores a "Scanned<name>" flag so unmount later clears it and sends the matching
		 * unmounted broadcast, then sends the mounted broadcasts for the mount point.
		 */
		public void scanForMedia() {
			ShellConsole console = new ShellConsole();
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
							
			prefsEditor.putBoolean("Scanned" + _name, true);
			prefsEditor.commit();
			
			console.su.runWaitFor("am broadcast -a android.intent.action.EXTERNAL_STORAGE_MOUNTED --ez read-write false -d file:///mnt/" + _name);
			console.su.runWaitFor("am broadcast -a android.intent.action.MEDIA_MOUNTED --ez read-write false -d file:///mnt/" + _name);
		}
		
		/**
		 * Takes the first number and the first run of capitals ending in B, and converts to MB: B
		 * divides by 1048576, KB by 1024, MB is kept, TB multiplies by 1048576, and any other
		 * unit, such as GB, multiplies by 1024. Example: "16.0GB" gives 16384. No number gives 0;
		 * no unit leaves the number as MB.
		 */
		private Double extractMBValueFromString(String text) {
			Double value = 0.0;
			Pattern numberExpr = Pattern.compile("\\d+(\\.\\d+)?");
			Matcher numberMatcher = numberExpr.matcher(text);
			
			if (numberMatcher.find()) {
				value= Double.parseDouble(numberMatcher.group(0));
			}

			Double divider = 1.0;
			Pattern unitExpr = Pattern.compile("([A-Z]*B)");
			Matcher unitMatcher = unitExpr.matcher(text);
			if (unitMatcher.find()) {
				String unit = unitMatcher.group(0);
				
				if (unit.equals("B"))
					divider = 1024*1024.0;
				else if (unit.equals("KB"))
					divider = 1024.0;
				else if (unit.equals("MB"))
					divider = 1.0;
				else if (unit.equals("TB"))
					divider = 1/(1024.0*1024.0);
				else
					divider = 1/1024.0;
			}
						
			return value / divider;
		}
	}
}
