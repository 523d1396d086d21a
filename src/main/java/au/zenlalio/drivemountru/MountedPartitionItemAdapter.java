/*
 * Builds each row of the mounted list from a PartitionItem, reusing a recycled view when one is
 * given and inflating mountedlistitem otherwise. The icon comes from getDriveType, and any type
 * other than Mem or FlashDrive is shown as a hard disk. The text and bar come from the item's
 * name, filesystem, mount point and space values.
 */
package au.zenlalio.drivemountru;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Row adapter for mounted partitions: drive-type icon, name, filesystem, mount point, used/total
 * MB and a used-space bar.
 */
public class MountedPartitionItemAdapter extends
		ArrayAdapter<PartitionManager.PartitionItem> {
	private Context _context;

	public MountedPartitionItemAdapter(Context context, int resourceId) {
		super(context, resourceId);
		_context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A null view means there is no row to recycle. Passing parent with attachToRoot false
		// applies its layout params without attaching the row.
		if(view==null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.mountedlistitem, parent, false);
		}
		
		PartitionManager.PartitionItem item = getItem(position);
		
		ImageView driveType = view.findViewById(R.id.imageViewDiskType);
		
		switch(item.getDriveType()) {
		case Mem:
			driveType.setImageResource(R.drawable.mmc);
			break;
		case FlashDrive:
			driveType.setImageResource(R.drawable.flashdrive);
			break;
		default:
			driveType.setImageResource(R.drawable.hdd);
			break;
		}
		
		TextView textView = view
				.findViewById(R.id.textViewMountedPartName);
		// Example: used 12.345 and total 100 give "12.35MB/100.00MB". String.format uses the
		// default locale, so the decimal separator can differ.
		textView.setText(item.getName() + " (" + item.getFilesystem() + ")  "
				+ item.getMountPoint() + "  "
				+ String.format("%.2fMB/%.2fMB", item.getUsedStorage(), item.getTotalSpace()) );

		ProgressBar bar = view.findViewById(R.id.progressBarSpace);
		// The used percentage is rounded to an integer for the bar, e.g. 37.6 becomes 38.
		bar.setProgress((int) Math.round(item.getUsedStoragePerc()));
		return view;
	}
	
}
