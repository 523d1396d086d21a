/*
 * Shows the partitions that are not mounted in a multiple-choice list and lets the user mount
 * them. A PartitionManager with no title row supplies the data: reloadPartitions rescans the
 * devices, and refreshPartitions refills the adapter with the items whose isMounted check is
 * false. The action bar has a filter checkbox that toggles mmcblk filtering and rescans, and a
 * Mount All item that passes every listed partition to the activity's MountPartitionTask.
 * Selection changes and Mount All are reported to an OnMountEnvironmentChange listener.
 */
package au.zenlalio.drivemountru;

import android.app.ListFragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import au.zenlalio.drivemountru.PartitionManager.PartitionItem;

import java.util.ArrayList;

public class UnmountedListFragment extends ListFragment implements MenuItem.OnMenuItemClickListener {
	
	private UnmountedPartitionItemAdapter _adapter; 
	private PartitionManager _partitionManager;
	private OnMountEnvironmentChange _listener;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_partitionManager = new PartitionManager(getActivity().getApplicationContext(), "");
		// Filtering starts on, hiding mmcblk devices until the filter checkbox changes it.
		_partitionManager.setFilterPartitions(true);
		
		
		_adapter = new UnmountedPartitionItemAdapter(getActivity().getApplicationContext(), R.layout.unmountedlistitem);
		
		setListAdapter(_adapter);
		
		setHasOptionsMenu(true);
	}
		
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both items use id Menu.FIRST, so the click handler tells them apart by title, not by id.
		MenuItem filterMenuItem = menu.add(0, Menu.FIRST, 0, R.string.FilteringActionTitle);
		filterMenuItem.setActionView(R.layout.filteringmenuitem);
		filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		CheckBox cb =  filterMenuItem.getActionView().findViewById(R.id.checkBoxFiltering);
		cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the checkbox through the activity's view tree, so each toggle runs the
				// full shell scan again.
				_partitionManager.setFilterPartitions(((CheckBox)getActivity().findViewById(R.id.checkBoxFiltering)).isChecked());
				reloadPartitions();
			}
		});
		
		
		MenuItem mountAll = menu.add(0, Menu.FIRST, 0, R.string.MountAllLabel);
		
		mountAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		mountAll.setOnMenuItemClickListener(this);
		
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {
		return inflater.inflate(R.layout.unmountedlistview, null);
	}
	
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	/**
	 * The checked-positions array can keep false entries for positions that were checked and then
	 * cleared, so only true values are collected; its keys are adapter positions.
	 */
	public ArrayList<PartitionItem> getSelectedPartitions() {
		ArrayList<PartitionItem> partitions = new ArrayList<PartitionItem>();
		SparseBooleanArray checkedArray = getListView().getCheckedItemPositions();
		for (int i=0; i < checkedArray.size(); i++) {
			if (checkedArray.valueAt(i)) {
				partitions.add((PartitionItem)getListAdapter().getItem(checkedArray.keyAt(i)));
			}
		}
		
		return partitions;
	}
	
	public ArrayList<PartitionItem> getAllPartitions() {
		ArrayList<PartitionItem> partitions = new ArrayList<PartitionItem>();
		
		for (int i=0; i < _adapter.getCount(); i++) {
			partitions.add(_adapter.getItem(i));
		}
		
		return partitions;
	}

	public void reloadPartitions() {
		_partitionManager.loadPartitions();
		refreshPartitions();
	}
	
	/**
	 * Reuses the last scan without rescanning, but isMounted runs df once per partition, so this
	 * costs one shell call per item.
	 */
	public void refreshPartitions() {
		_adapter.clear();
		
		for(PartitionItem partition : _partitionManager.getPartitionList()) {
			if (!partition.isMounted())
				_adapter.add(partition);
		}
	}


	
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getTitle().equals(getText(R.string.MountAllLabel))) {
			
			((DriveMount)this.getActivity()).new MountPartitionTask().execute(getAllPartitions());
			
			if (_listener != null) {
				_listener.OnUnmountedPartition();	
			}
		}
		
		return true;
	}
	
	
	/**
	 * A listener must be set before any item is clicked, because it is called here without a null
	 * check.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		_listener.OnUnmountSelectionChange();
		super.onListItemClick(l, v, position, id);
	}
	
	public void setOnMountEnvironmentChangeListener(OnMountEnvironmentChange listener) {
		_listener = listener;
	}
	
	public void unselect() {
		SparseBooleanArray checkedArray = getListView().getCheckedItemPositions();
		for (int i=0; i < checkedArray.size(); i++) {
			getListView().setItemChecked(checkedArray.keyAt(i), false);
		}
	}

}
