package au.zenlalio.drivemountru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The stand-in device (a fresh copy of stubs/device in $DRIVEMOUNT_DEVICE) and the ways the tests
 * and the start drive the app on it as the host does.
 */
final class SampleDevice {
	/**
	 * $DRIVEMOUNT_DEVICE must be set; without it, loading this class fails.
	 */
	static final Path ROOT = Paths.get(System.getenv("DRIVEMOUNT_DEVICE"));

	static void lay() throws Exception {
		// Removes and recopies the device. The stubs path is relative, so tests must run from the
		// project directory.
		shell("rm -rf " + ROOT + " && cp -r stubs/device " + ROOT);
	}

	/** Runs a command on the device, as another program there would. */
	static void shell(String command) throws Exception {
		// Output goes to the test's console, and the exit status is ignored.
		new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
	}

	/** Mounts a partition behind the app's back. */
	static void mount(String partition, String type) throws Exception {
		// If the mount point already exists, mkdir fails and && skips the mount.
		shell("busybox mkdir /mnt/" + partition + " && busybox mount -t " + type + " /dev/block/" + partition + " /mnt/" + partition);
	}

	/** A file of the device, or "" where there is none. */
	static String read(String file) throws Exception {
		Path path = ROOT.resolve(file);
		// A missing file reads as "", so tests can compare against "" either way.
		return Files.exists(path) ? Files.readString(path) : "";
	}

	/** Starts the app's launcher activity as Android does. */
	static DriveMount launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher comes from the manifest, so the cast fails if it is not DriveMount.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		DriveMount activity = (DriveMount) Robolectric.buildActivity(launcher, intent).setup().get();
		settle();
		return activity;
	}

	/**
	 * Waits for the AsyncTasks' background threads, then runs what they posted to the main looper,
	 * with the frames that a screen draws meanwhile.
	 */
	static void settle() throws InterruptedException {
		// Assumes the AsyncTask pool is a ThreadPoolExecutor so its task counts can be read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			// The sleep lets background threads run; idleFor moves the clock 50 ms so delayed
			// posts and frames run too.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		} while (pool.getTaskCount() != pool.getCompletedTaskCount() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Waits for the auto-mount thread that a boot started. */
	static void awaitAutoMount() throws InterruptedException {
		// Idles first so the boot receiver runs and starts the thread.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matched by class name suffix; every such thread is joined.
			if (thread.getClass().getName().endsWith("$AutoMountProcess")) {
				thread.join();
			}
		}
	}

	/** The options menu item with that title; menu items are told apart by title, as the app does. */
	static MenuItem item(Activity activity, int title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared, so of two items with the same title the first wins.
			if (menu.getItem(i).getTitle().equals(activity.getText(title))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("No menu item " + activity.getText(title));
	}

	/** Chooses a menu item as the action bar or its overflow does. */
	static void choose(Menu menu, MenuItem item) throws InterruptedException {
		((MenuBuilder) menu).performItemAction(item, 0);
		// Lets work started by the menu item finish before the caller looks.
		settle();
	}

	static void choose(Activity activity, int title) throws InterruptedException {
		choose(shadowOf(activity).getOptionsMenu(), item(activity, title));
	}
}
