package au.zenlalio.drivemountru;

public final class R {
    public static final class array {
        public static final int autoMountOption=0x7f060000;
        public static final int autoMountOptionValues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_bg_normal=0x7f020000;
        public static final int flashdrive=0x7f020001;
        public static final int hdd=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int mmc=0x7f020004;
        public static final int mount=0x7f020005;
        public static final int mount_disabled=0x7f020006;
        public static final int progress_horizontal_green=0x7f020007;
        public static final int refresh=0x7f020008;
        public static final int titlebackground=0x7f020009;
        public static final int umount=0x7f02000a;
        public static final int umount_disabled=0x7f02000b;
    }
    public static final class id {
        public static final int adView=0x7f080009;
        public static final int checkBoxFiltering=0x7f080000;
        public static final int imageViewDiskType=0x7f080004;
        public static final int itemSettings=0x7f08000a;
        public static final int mountedListItem=0x7f080003;
        public static final int mountedlistfragment=0x7f080002;
        public static final int progressBarSpace=0x7f080005;
        public static final int textViewMountedDrivesTitle=0x7f080007;
        public static final int textViewMountedPartName=0x7f080006;
        public static final int textViewUnmountedDrivesTitle=0x7f080008;
        public static final int unmountedlistfragment=0x7f080001;
    }
    public static final class layout {
        public static final int filteringmenuitem=0x7f030000;
        public static final int main=0x7f030001;
        public static final int mountedlistitem=0x7f030002;
        public static final int mountedlistview=0x7f030003;
        public static final int unmountedlistitem=0x7f030004;
        public static final int unmountedlistview=0x7f030005;
    }
    public static final class menu {
        public static final int mainmenu=0x7f070000;
    }
    public static final class string {
        public static final int AttemptingMount=0x7f05000d;
        public static final int AttemptingUnmount=0x7f050010;
        public static final int DependencyWarning=0x7f050026;
        public static final int DeviceLabel=0x7f050002;
        public static final int FilteringActionTitle=0x7f05001b;
        public static final int MountAllFinishMessage=0x7f05000c;
        public static final int MountAllLabel=0x7f050004;
        public static final int MountAllStartMessage=0x7f05000b;
        public static final int MountAsSDCardLabel=0x7f050005;
        public static final int MountFailed=0x7f05000e;
        public static final int MountLabel=0x7f050003;
        public static final int MountSuccessful=0x7f05000f;
        public static final int RefreshActionTitle=0x7f050019;
        public static final int RootLinkOff=0x7f050014;
        public static final int RootLinkOn=0x7f050013;
        public static final int RootLinkTitle=0x7f050015;
        public static final int SDLinkOff=0x7f050017;
        public static final int SDLinkOn=0x7f050016;
        public static final int SDLinkTitle=0x7f050018;
        public static final int SelectDeviceSpinnerEntry=0x7f05000a;
        public static final int SettingsActionTitle=0x7f05001a;
        public static final int UnmountAllFinishMessage=0x7f050007;
        public static final int UnmountAllLabel=0x7f050008;
        public static final int UnmountAllStartMessage=0x7f050006;
        public static final int UnmountFailed=0x7f050011;
        public static final int UnmountSDCardLabel=0x7f050009;
        public static final int UnmountSuccessful=0x7f050012;
        public static final int UnrootedWarning=0x7f05001c;
        public static final int app_name=0x7f050001;
        public static final int autoMountTitle=0x7f050024;
        public static final int drivesListTitle=0x7f05001e;
        public static final int hello=0x7f050000;
        public static final int invalidFilesystemWarning=0x7f05001d;
        public static final int scanDriveForMedia=0x7f05001f;
        public static final int scanDriveForMediaBootTitle=0x7f050020;
        public static final int scanDriveForMediaBootTitleOff=0x7f050022;
        public static final int scanDriveForMediaBootTitleOn=0x7f050021;
        public static final int scanDriveForMediaTriggered=0x7f050023;
        public static final int noBusyBoxWarning=0x7f050025;
    }
    public static final class xml {
        public static final int mainpreferences=0x7f040000;
    }
}
