/*
 * Main screen that lists mounted and unmounted partitions in two list fragments and mounts or
 * unmounts the ones selected. On creation it checks for root and busybox, and copies three helper
 * binaries from assets into the files directory when they are missing. It then loads both lists
 * and registers itself as their listener. One action-bar item works as either mount or unmount,
 * depending on which list last changed its selection, as tracked in _mountMode. The mount and
 * unmount tasks run off the UI thread, then report the names that failed, reset the icon, and
 * refresh and clear both lists.
 */
package au.zenlalio.drivemountru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DriveMount extends Activity implements OnMountEnvironmentChange {
	/**
	 * Assigned only in onCreateOptionsMenu, so it stays null until the menu is created. Its icon
	 * shows both the mode and whether anything is selected.
	 */
	private MenuItem _mountUnmountMenuItem;
	/**
	 * True when the action item mounts the selection from the unmounted list, and false when it
	 * unmounts the selection from the mounted list.
	 */
	private boolean _mountMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Preferences.getAutoMountOption(this);
		
		_mountMode = true;
		// The dependency check and the binary copies run synchronously on the UI thread, before
		// either list loads.
		preTest();

		mountedListFragment().reloadPartitions();
		unmountedListFragment().reloadPartitions();
		
		// Registering this activity as listener sends both lists' selection and mount events back
		// here.
		mountedListFragment().setOnMountEnvironmentChangeListener(this);
		unmountedListFragment().setOnMountEnvironmentChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The mount item and the refresh item share the id Menu.FIRST, so onMenuItemSelected tells
		// them apart by title rather than by id.
		_mountUnmountMenuItem = menu.add(0, Menu.FIRST, 2, R.string.MountLabel)
				.setIcon(R.drawable.mount_disabled);
		_mountUnmountMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem refreshButton = menu.add(0, Menu.FIRST, 1,
				R.string.RefreshActionTitle);
		refreshButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refreshButton.setIcon(R.drawable.refresh);
		inflater.inflate(R.menu.mainmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items are matched by their displayed title, so changing any of these string resources
		// changes which branch runs.
		if (item.getTitle().equals(getText(R.string.SettingsActionTitle))) {
			Intent settingsActivity = new Intent(this, Preferences.class);
			startActivity(settingsActivity);
		}
		if (item.getTitle().equals(getText(R.string.RefreshActionTitle))) {
			unmountedListFragment().reloadPartitions();
			mountedListFragment().reloadPartitions();
		}
		if (item.getTitle().equals(getText(R.string.MountLabel))) {
			// _mountMode picks the source list: selections in the unmounted list are mounted, and
			// selections in the mounted list are unmounted.
			if (_mountMode) {
				new MountPartitionTask().execute(unmountedListFragment()
						.getSelectedPartitions());
			} else {
				new UnmountPartitionTask().execute(mountedListFragment()
						.getSelectedPartitions());
			}
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void OnMountSelectionChange() {
		// Selecting in the mounted list switches to unmount mode and clears the unmounted list's
		// selection, so only one list holds checked rows. Example: two checked mounted rows give
		// the enabled umount icon.
		_mountMode = false;
		toggleMountUnmountMenu(mountedListFragment().getSelectedPartitions()
				.size() != 0);
		unmountedListFragment().unselect();
	}

	@Override
	public void OnUnmountedPartition() {
		mountedListFragment().refreshPartitions();
	}

	@Override
	public void OnMountedPartition() {
		unmountedListFragment().refreshPartitions();
	}

	@Override
	public void OnUnmountSelectionChange() {
		_mountMode = true;
		toggleMountUnmountMenu(unmountedListFragment()
				.getSelectedPartitions().size() != 0);
		mountedListFragment().unselect();
	}

	/**
	 * Picks one of four icons. The mode picks mount or umount, and enabled picks the normal or
	 * disabled form; for example, mount mode with nothing selected shows mount_disabled.
	 */
	private void toggleMountUnmountMenu(Boolean enabled) {
		if (enabled) {
			if (_mountMode) {
				_mountUnmountMenuItem.setIcon(R.drawable.mount);
			} else {
				_mountUnmountMenuItem.setIcon(R.drawable.umount);
			}
		} else {
			if (_mountMode) {
				_mountUnmountMenuItem.setIcon(R.drawable.mount_disabled);
			} else {
				_mountUnmountMenuItem.setIcon(R.drawable.umount_disabled);
			}
		}
	}

	private MountedListFragment mountedListFragment() {
		return (MountedListFragment) getFragmentManager().findFragmentById(
				R.id.mountedlistfragment);
	}

	private UnmountedListFragment unmountedListFragment() {
		return (UnmountedListFragment) getFragmentManager().findFragmentById(
				R.id.unmountedlistfragment);
	}

	private void preTest() {
		ShellConsole console = new ShellConsole();
		Boolean canSU = console.canSU();
		// Busybox counts as installed when running it through su yields non-null stdout.
		Boolean hasBusyBoxInstalled = console.su.runWaitFor("busybox").stdout != null;

		if (canSU && hasBusyBoxInstalled) {
			console.su.runWaitFor("busybox");
			
			File ntfsFusePath = new File(getFilesDir().getAbsoluteFile()+"/ntfs-3g");
			// An existing file is never overwritten, so each binary is copied only when it is
			// absent.
			if(!ntfsFusePath.exists()) {
				try (InputStream in = getAssets().open("ntfs-3g");
					FileOutputStream out = new FileOutputStream(getFilesDir().getAbsoluteFile()+"/ntfs-3g")) {
					
					byte[] buff = new byte[8192];
					int len = 0;
					// copy file
					while((len = in.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
					console.sh.run("chmod 755 " + getFilesDir().getAbsoluteFile()+"/ntfs-3g");
				}catch(IOException ex) {
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			}
			
			
			File umountForce = new File(getFilesDir().getAbsoluteFile()+"/umount_force");
			if(!umountForce.exists()) {
				try (InputStream in = getAssets().open("umount_force");
					FileOutputStream out = new FileOutputStream(getFilesDir().getAbsoluteFile()+"/umount_force")) {
					
					byte[] buff = new byte[8192];
					int len = 0;
					// copy file
					while((len = in.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
					console.sh.run("chmod 755 " + getFilesDir().getAbsoluteFile()+"/umount_force");
				}catch(IOException ex) {
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			}
			
			File parted = new File(getFilesDir().getAbsoluteFile()+"/parted");
			if(!parted.exists()) {
				try (InputStream in = getAssets().open("parted");
					FileOutputStream out = new FileOutputStream(getFilesDir().getAbsoluteFile()+"/parted")) {
					
					byte[] buff = new byte[8192];
					int len = 0;
					// copy file
					while((len = in.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
					console.sh.run("chmod 755 " + getFilesDir().getAbsoluteFile()+"/parted");
				}catch(IOException ex) {
					Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			}
			
		} else {
			// The message gets one part for each missing dependency. With both missing, it is the
			// unrooted warning, a newline, then the busybox warning.
			String warningText = "";
			if (!canSU) {
				warningText += getText(R.string.UnrootedWarning) + "\n";
			}
			if (!hasBusyBoxInstalled) {
				warningText += getText(R.string.noBusyBoxWarning);
			}

			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			alert_box.setCancelable(true);
			alert_box.setTitle(R.string.DependencyWarning);
			alert_box.setMessage(warningText);
			alert_box.setInverseBackgroundForced(true); // use a dark background
														// instead of beige
			alert_box.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = alert_box.create();
			alert.show();
		}
	}

	public class MountPartitionTask extends
			AsyncTask<ArrayList<PartitionManager.PartitionItem>, String, String> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplication(),
					getText(R.string.AttemptingMount), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		protected String doInBackground(
				ArrayList<PartitionManager.PartitionItem>... params) {
			// Only the first argument list is used.
			ArrayList<PartitionManager.PartitionItem> partitions = params[0];
			String failedMount = "";
			for (PartitionManager.PartitionItem item : partitions) {
				// A partition fails if canMount() is false or mount() returns non-empty text.
				// Because && short-circuits, mount() is never called when canMount() is false.
				if (item.canMount() && item.mount().equals("")) {
					// Successfully mounted
				} else {
					// Failed names are joined with ", "; for example, failures on A and B give "A,
					// B".
					if (failedMount.equals("")) {
						failedMount = item.getName();
					} else {
						failedMount += ", " + item.getName();
					}
				}
			}

			// An empty result means nothing failed, which is also the result for an empty
			// selection.
			return failedMount;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Whether or not anything failed, the icon is then disabled and
			// both lists are refreshed and unselected.
			if (result.equals("")) {
				Toast.makeText(getApplication(),
						getText(R.string.MountSuccessful), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(
						getApplication(),
						getText(R.string.MountFailed) + " " + result,
						Toast.LENGTH_SHORT).show();
			}

			toggleMountUnmountMenu(false);

			// For the mounted list, refreshPartitions only re-filters its cached partition objects
			// by isMounted() and does not call loadPartitions.
			mountedListFragment().refreshPartitions();
			mountedListFragment().unselect();

			unmountedListFragment().refreshPartitions();
			unmountedListFragment().unselect();
		}

	}

	public class UnmountPartitionTask extends
			AsyncTask<ArrayList<PartitionManager.PartitionItem>, String, String> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplication(),
					getText(R.string.AttemptingUnmount), Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		protected String doInBackground(
				ArrayList<PartitionManager.PartitionItem>... params) {
			ArrayList<PartitionManager.PartitionItem> partitions = params[0];
			String failedMount = "";
			for (PartitionManager.PartitionItem item : partitions) {
				// Unlike mounting, there is no pre-check: unmount() is called on every selected
				// partition, and any non-empty result marks it as failed.
				if (item.unmount().equals("")) {
					// Successfully unmounted
				} else {
					if (failedMount.equals("")) {
						failedMount = item.getName();
					} else {
						failedMount += ", " + item.getName();
					}
				}
			}

			return failedMount;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("")) {
				Toast.makeText(getApplication(),
						getText(R.string.UnmountSuccessful), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(
						getApplication(),
						getText(R.string.UnmountFailed) + " " + result,
						Toast.LENGTH_SHORT).show();
			}

			toggleMountUnmountMenu(false);

			mountedListFragment().refreshPartitions();
			mountedListFragment().unselect();

			unmountedListFragment().refreshPartitions();
			unmountedListFragment().unselect();
		}

	}

}
