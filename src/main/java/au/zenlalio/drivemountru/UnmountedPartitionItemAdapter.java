/*
 * Builds the rows of a partition list, each showing an icon picked by drive type and a label of
 * name, filesystem and size. A row layout is inflated only when no recycled view is supplied, then
 * refilled for the requested position.
 */
package au.zenlalio.drivemountru;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class UnmountedPartitionItemAdapter extends ArrayAdapter<PartitionManager.PartitionItem> {
	/**
	 * Kept so getView can fetch the layout inflater service when it must create a new row.
	 */
	private Context _context;
	
	public UnmountedPartitionItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		_context = context;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
	    // A recycled view is reused as is, so every field below is overwritten for the new
	    // position.
	    if (view == null) {
	        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = inflater.inflate(R.layout.unmountedlistitem, null);
	    }
	   
	    PartitionManager.PartitionItem item = getItem(position);

	    ImageView imgType = view.findViewById(R.id.imageViewDiskType);
	    
	    // Mem and FlashDrive get their own icons, and any other drive type gets the hard-disk
	    // icon.
	    switch(item.getDriveType()) {
	    case Mem:
	    	imgType.setImageResource(R.drawable.mmc);
	    	break;
	    case FlashDrive:
	    	imgType.setImageResource(R.drawable.flashdrive);
	    	Log.d("NTFSMOUNT", "Set to flash drive image");
	    	break;
	    default:
	    	imgType.setImageResource(R.drawable.hdd);
	    }
	        
	    TextView tv_partName = view.findViewById(R.id.textViewMountedPartName);
	    // The partition size is shown in megabytes, for example "sda1 (ntfs) - 512MB".
	    tv_partName.setText(item.getName()+" ("+item.getFilesystem()+") - "+item.getPartitionSize().toString()+"MB");
	 
	    return view;
	}
}
