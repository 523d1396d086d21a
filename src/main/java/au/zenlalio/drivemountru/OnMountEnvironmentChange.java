package au.zenlalio.drivemountru;

/**
 * Callbacks from the partition list fragments to the hosting activity, so each list can refresh
 * the other or change the action button.
 */
public interface OnMountEnvironmentChange {
	/**
	 * Called when a partition has been unmounted. Implementor should then
	 * update the mounted partitions list.
	 */
	public void OnUnmountedPartition();

	/**
	 * Called when a partition has been mounted or unmounted from the mounted
	 * list. Implementor should then update the unmounted partitions list.
	 */
	public void OnMountedPartition();

	/**
	 * Called when the selection in the mounted partitions list changes.
	 */
	public void OnMountSelectionChange();

	/**
	 * Called when the selection in the unmounted partitions list changes.
	 */
	public void OnUnmountSelectionChange();
}
