/*
 * Checks the crash handler end to end. A thread dies with an uncaught exception while the handler
 * is the process default. The test then expects two things: a crash.log under the app's external
 * log directory naming the exception, and the exception reaching the handler that was the default
 * before.
 */
package net.zenlevik.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.PrintStream;

import net.zenlevik.vpn.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void uncaughtExceptionWritesCrashLogThenRunsPreviousHandler() throws Exception {
		// External storage counts as mounted, so the external files directory that crash.log goes
		// into is available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Throwable[] seen = new Throwable[1];
		// Installed before initialize so a prior default handler exists; seen[0] records whether
		// the exception is passed on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		Context app = RuntimeEnvironment.getApplication();
		ArrayExceptionHandler.initialize(app);
		Thread.setDefaultUncaughtExceptionHandler(ArrayExceptionHandler.getInstance());
		RuntimeException boom = new RuntimeException("boom");
		Thread t = new Thread(() -> {
			throw boom;
		});
		// The host's part: a device's runtime writes System.err into the log that logcat dumps.
		PrintStream err = System.err;
		System.setErr(ShadowLog.stream);
		try {
			t.start();
			// The uncaught handler runs on the dying thread before it ends, so join also waits for
			// the log to be written and the previous handler to run.
			t.join();
		} finally {
			// Restored in finally so later tests keep the real error stream even if join is
			// interrupted.
			System.setErr(err);
		}
		assertEquals(boom, seen[0]);
		File crash = new File(app.getExternalFilesDir(ArrayExceptionHandler.LOG_DIR), "crash.log");
		String log = new String(java.nio.file.Files.readAllBytes(crash.toPath()));
		assertTrue(log.contains("uncaughtException"));
		assertTrue(log.contains("java.lang.RuntimeException: boom"));
	}
}
