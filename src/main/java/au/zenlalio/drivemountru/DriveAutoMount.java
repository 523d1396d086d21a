/*
 * Mounts partitions in the background once boot completes, following the user's auto-mount
 * preference. The receiver starts a worker thread that loads the partition list and chooses each
 * partition by the option and by isMMC(). It mounts the chosen partitions, logs any error text
 * they return, and can trigger a media scan after each successful mount.
 */
package au.zenlalio.drivemountru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DriveAutoMount extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Mounting runs on a separate thread, so onReceive returns without waiting for the
			// mounts.
			new AutoMountProcess(context).start();
		}
	}
	
	private class AutoMountProcess extends Thread {
		
		private Context _context;
		
		public AutoMountProcess(Context context) {
			_context = context;
 		}
		
		public void run() {
			PartitionManager partman = new PartitionManager(_context, "");
			Integer automountOption = Preferences.getAutoMountOption(_context);
			Boolean mediaScan = Preferences.getMediaScanOnAutoMount(_context);
			
			partman.loadPartitions();
			Log.d("DriveMount", "Partitions: " + partman.getPartitionList().size());
			
			// Example: with the SD option, a partition whose isMMC() is true is skipped, while
			// with the all option every partition is mounted.
			for(PartitionManager.PartitionItem partition : partman.getPartitionList()) {
				boolean doMount = false;
				
				if(automountOption == Preferences.AUTOMOUNT_ALL) {
					doMount = true;
				}else if(automountOption==Preferences.AUTOMOUNT_SD && !partition.isMMC()) {
					doMount = true;
				}else if(automountOption==Preferences.AUTOMOUNT_MMC && partition.isMMC()) {
					doMount = true;
				}
					
				if(doMount) {
					String response = partition.mount();
					// An empty response means success. Any other text is logged as an error, and
					// that partition gets no media scan.
					if(!response.equals("")) {
						Log.e("DriveMount", response);
					} else if(mediaScan) {
						partition.scanForMedia();
					}
				}
			}
		}
	}
}
