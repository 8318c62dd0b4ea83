package com.jalvirel.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvirel.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;

/**
 * Runs one host as a person uses it; not part of the tests (see the README). MainActivity starts
 * with the system properties hostAddr, masterAddr, port, initializer, featureType and rootDir as
 * its extras. Each line of standard input fills the fields and presses a button: insert PATH,
 * delete PATH, search PATH K, thumbnail ID, run JOB ARGS... The status text is printed as it
 * grows, and the host serves until the input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
	private static final String END = "\u0004";

	@Test
	public void serve() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		for (String name : new String[] { "hostAddr", "masterAddr", "rootDir", "featureType" }) {
			if (System.getProperty(name) != null) intent.putExtra(name, System.getProperty(name));
		}
		if (System.getProperty("port") != null) intent.putExtra("port", Integer.parseInt(System.getProperty("port")));
		if (System.getProperty("initializer") != null) intent.putExtra("initializer", Boolean.parseBoolean(System.getProperty("initializer")));
		// The phone's first BitmapFactory.decodeFile, on this one thread before any job: its first
		// native call caches JNI classes with the calling thread's env, and aborts the host when
		// several map or writer threads make it at once.
		File jpeg = File.createTempFile("warmup", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		BitmapFactory.decodeFile(jpeg.getPath());
		jpeg.delete();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		TextView status = activity.findViewById(R.id.status);

		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = in.readLine()) != null) lines.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add(END);
		});
		reader.setDaemon(true);
		reader.start();

		int printed = 0;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			String text = status.getText().toString();
			if (text.length() > printed) {
				System.out.print(text.substring(printed));
				System.out.flush();
				printed = text.length();
			}
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (END.equals(line)) break;
			if (line == null || line.trim().isEmpty()) continue;

			String[] words = line.trim().split("\\s+");
			String command = words[0];
			if (command.equals("run")) {
				Spinner job = activity.findViewById(R.id.job);
				int selected = -1;
				for (int i = 0; i < job.getCount(); i++) {
					if (job.getItemAtPosition(i).toString().endsWith("." + words[1])) selected = i;
				}
				if (selected < 0) {
					System.out.println("run : no demo named " + words[1]);
					continue;
				}
				job.setSelection(selected);
				((EditText) activity.findViewById(R.id.args)).setText(String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
				activity.findViewById(R.id.run).performClick();
			} else {
				boolean byId = command.equals("thumbnail");
				((EditText) activity.findViewById(R.id.path)).setText(byId ? "" : words[1]);
				((EditText) activity.findViewById(R.id.number)).setText(byId ? words[1] : words.length > 2 ? words[2] : "");
				int button = command.equals("insert") ? R.id.insert : command.equals("delete") ? R.id.delete
						: command.equals("search") ? R.id.search : R.id.thumbnail;
				activity.findViewById(button).performClick();
			}
		}
		controller.destroy();
	}
}
