package com.mo8.autoboot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Tests' access to the backend stand-in: started in-process on free ports, made the JVM's HTTP
 * proxy, and the app's preferences "userinfo" pointed at its stat port. Tests clear the app's
 * singletons with Apps.reset() in @After, as the other tests do.
 */
public final class Backends {

	/** Starts the stand-in on data (backend.data when null) and the APKs of apps.dir. */
	public static Backend start(Context context, Path data) throws IOException {
		Backend b = Backend.start(0, 0, data != null ? data : Paths.get(System.getProperty("backend.data")),
				Paths.get(System.getProperty("apps.dir")));
		System.setProperty("http.proxyPort", String.valueOf(b.httpPort));
		String port = String.valueOf(b.statPort);
		context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("id_server", "127.0.0.1").putString("id_port", port)
				.putString("info_server", "127.0.0.1").putString("info_port", port).commit();
		return b;
	}

	/** A copy of backend.data in a new temporary folder, for a test that rewrites a file. */
	public static Path copyData() throws IOException {
		Path from = Paths.get(System.getProperty("backend.data"));
		Path to = Files.createTempDirectory("backend-data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to;
	}

	/**
	 * Runs the main looper until check gives true, or fails after 30 s by the wall clock: the
	 * stand-in and the app's threads need real time, more of it on a busy machine.
	 */
	public static void await(Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!check.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** The text of the latest toast, also of one ToastUtils shows with its own view. */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		return view == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) view.findViewById(R.id.style_tv_content)).getText().toString();
	}
}
