package au.zenlalio.drivemountru;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs commands in a plain shell (sh) or a root shell (su), each command in a new process of that
 * shell.
 */
public class ShellConsole {
	/**
	 * Each call to run, runWaitFor or canSU starts a new process, so no shell state such as the
	 * working directory or variables carries over between commands.
	 */
	public final Shell sh = new Shell("sh");
	public final Shell su = new Shell("su");

	/**
	 * True when su runs a command successfully.
	 */
	public boolean canSU() {
		try {
			// Exit status 0 from "true" under su means su ran it; an su that is missing or fails
			// to start throws and gives false.
			return su.start("true").waitFor() == 0;
		} catch (IOException | InterruptedException ex) {
			return false;
		}
	}

	/**
	 * What a command printed; each is null when the command printed nothing there.
	 */
	public static class CommandResult {
		public final String stdout;
		public final String stderr;

		private CommandResult(String stdout, String stderr) {
			this.stdout = stdout;
			this.stderr = stderr;
		}
	}

	public static class Shell {
		private final String _shell;

		private Shell(String shell) {
			_shell = shell;
		}

		public CommandResult runWaitFor(String command) {
			try {
				Process process = start(command);
				// Stdout is read to its end before stderr is read, and the exit status from
				// waitFor is not kept.
				String stdout = read(process.getInputStream());
				String stderr = read(process.getErrorStream());
				process.waitFor();
				return new CommandResult(stdout, stderr);
			} catch (IOException | InterruptedException ex) {
				// On failure stdout is null and stderr holds the exception's message, not anything
				// the command printed.
				return new CommandResult(null, ex.getMessage());
			}
		}

		public void run(String command) {
			try {
				// The process is not waited for and its output is never read.
				start(command);
			} catch (IOException ex) {
				Log.e("DriveMount", "Could not run " + command, ex);
			}
		}

		private Process start(String command) throws IOException {
			// The whole command goes to the shell as a single -c argument, so the shell splits it
			// and expands quotes, pipes and &&.
			return new ProcessBuilder(_shell, "-c", command).start();
		}

		private static String read(InputStream stream) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			// Every line gets '\n', so output "a" gives "a\n"; no output gives null, not "".
			return text.length() == 0 ? null : text.toString();
		}
	}
}
