/*
 * List fragment that shows only mounted partitions, with multiple selection, an overflow item to
 * unmount them all, and a long-press action mode to scan selected partitions for media. It keeps
 * its own PartitionManager with filtering set off. reloadPartitions loads partitions again, while
 * refreshPartitions only rebuilds the adapter from the current list. Selection changes and menu
 * actions go to the listener that the activity sets. Unmounting goes through the host DriveMount
 * activity's UnmountPartitionTask.
 */
package au.zenlalio.drivemountru;

import android.app.ListFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class MountedListFragment extends ListFragment implements
		MenuItem.OnMenuItemClickListener, AdapterView.OnItemLongClickListener {
	private PartitionManager _partitionManager;
	private MountedPartitionItemAdapter _adapter;
	private OnMountEnvironmentChange _listener;
	private ActionCallback _actionCallBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Using the application context means the manager and adapter do not keep a reference to
		// the activity.
		_partitionManager = new PartitionManager(getActivity()
				.getApplicationContext(), "");
		_partitionManager.setFilterPartitions(false);
		_adapter = new MountedPartitionItemAdapter(getActivity()
				.getApplicationContext(), R.id.mountedListItem);
		_actionCallBack = new ActionCallback();
		setListAdapter(_adapter);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mountedlistview, null);
	}

	public void load() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Multiple-choice mode lets several rows be checked at once for getSelectedPartitions.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setOnItemLongClickListener(this);
	}

	public ArrayList<PartitionManager.PartitionItem> getSelectedPartitions() {
		ArrayList<PartitionManager.PartitionItem> selectedPartitions = new ArrayList<PartitionManager.PartitionItem>();
		SparseBooleanArray positions = getListView()
				.getCheckedItemPositions();

		// The checked-positions array can hold false entries for rows that were unchecked, so each
		// value is tested. The keys are adapter positions.
		for (int i = 0; i < positions.size(); i++) {
			if (positions.valueAt(i)) {
				selectedPartitions.add((PartitionManager.PartitionItem) getListAdapter()
						.getItem(positions.keyAt(i)));
			}
		}
		return selectedPartitions;
	}

	public ArrayList<PartitionManager.PartitionItem> getAllPartitions() {
		ArrayList<PartitionManager.PartitionItem> allPartitions = new ArrayList<PartitionManager.PartitionItem>();
		// Collects every row currently in the adapter, whether or not it is selected.
		for (int i = 0; i < _adapter.getCount(); i++) {
			allPartitions.add((PartitionManager.PartitionItem) getListAdapter()
					.getItem(i));
		}
		return allPartitions;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu entry to unmount all mounted partitions.
		MenuItem item = menu.add(0, Menu.FIRST, 0,
				R.string.UnmountAllLabel);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item.setOnMenuItemClickListener(this);
	}

	public void setOnMountEnvironmentChangeListener(
			OnMountEnvironmentChange callBack) {
		_listener = callBack;
	}

	public void reloadPartitions() {
		_partitionManager.loadPartitions();
		refreshPartitions();
	}

	/**
	 * Example: if four partitions are loaded and two are mounted, the adapter ends up with those
	 * two, in list order.
	 */
	public void refreshPartitions() {
		_adapter.clear();
		for (PartitionManager.PartitionItem item : _partitionManager
				.getPartitionList()) {
			if (item.isMounted()) {
				_adapter.add(item);
			}
		}
	}

	public void unselect() {
		SparseBooleanArray selectedItems = getListView()
				.getCheckedItemPositions();
		// Unchecks each key in the array, including keys whose value is already false.
		for (int i = 0; i < selectedItems.size(); i++) {
			getListView().setItemChecked(selectedItems.keyAt(i), false);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// The unmount runs through the activity's inner task, so this cast requires the host
		// activity to be DriveMount.
		if (menuItem.getTitle().equals(getText(R.string.UnmountAllLabel))) {			
			((DriveMount) getActivity()).new UnmountPartitionTask().execute(getAllPartitions());
		}

		// The listener is notified as soon as the task starts, while the unmount may still be
		// running.
		if (_listener != null) {
			_listener.OnMountedPartition();
		}
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Any tap reports a selection change, which makes the activity switch to unmount mode.
		_listener.OnMountSelectionChange();
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// The row is checked before the change is reported, so the activity already sees it in the
		// selection when the action mode opens.
		getListView().setItemChecked(position, true);
		if (_listener != null) {
			_listener.OnMountSelectionChange();
		}
		getActivity().startActionMode(_actionCallBack);
		return true;
	}

	private class ActionCallback implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The action is matched by title, because onCreateActionMode adds it with text only.
			if(item.getTitle().equals(getText(R.string.scanDriveForMedia))) {
				new ScanForMedia().execute();
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(getText(R.string.scanDriveForMedia));
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
		}

	}

	private class ScanForMedia extends AsyncTask<Void, Void, Void> {
		// The selection is read from the list view on the UI thread, when the task is created.
		private ArrayList<PartitionManager.PartitionItem> _partitions = getSelectedPartitions();

		@Override
		protected Void doInBackground(Void... params) {
			// Partitions are scanned one after another on the background thread, in selection
			// order.
			for(PartitionManager.PartitionItem partition : _partitions) {
				partition.scanForMedia();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Toast.makeText(getActivity(), getText(R.string.scanDriveForMediaTriggered), Toast.LENGTH_LONG).show();
		}
	}
}
