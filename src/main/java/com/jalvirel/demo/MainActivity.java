/*
 * Demo screen for one host. It prepares OpenCV, then starts the host through ImageDbClientHelper
 * with the feature type taken from the intent. Each button calls ImageDbHelper or sends a job
 * request, and each answer is appended to the status text. The ClientHelper lives from onCreate
 * until onDestroy, where it is shut down.
 */
package com.jalvirel.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvirel.R;
import com.jalvirel.base.IInterface;
import com.jalvirel.base.OpenCVInitializer;
import com.jalvirel.base.android.ClientHelper;
import com.jalvirel.base.android.ImageDbClientHelper;
import com.jalvirel.base.android.ImageFeatureType;
import com.jalvirel.image_db.ImageDbHelper;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.util.Pair;

import java.util.ArrayList;

/**
 * A host with its image database: insert, delete, search and thumbnails by the fields above, the
 * demos by the spinner. Results and the hosts' statuses are added to the status text. Extras:
 * featureType (CEDD or CNN_MOBILENET), initializer, and the settings ClientHelper reads.
 */
public class MainActivity extends Activity implements IInterface {
	private ClientHelper clientHelper;
	private ImageDbHelper imageDbHelper;

	private EditText path;
	private EditText number;
	private EditText args;
	private Spinner job;
	private TextView status;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		path = findViewById(R.id.path);
		number = findViewById(R.id.number);
		args = findViewById(R.id.args);
		job = findViewById(R.id.job);
		status = findViewById(R.id.status);
		image = findViewById(R.id.image);

		// Runs before the host is built, so whatever the initializer prepares is in place when the
		// image database host starts.
		new OpenCVInitializer().initialize(this);

		Intent intent = getIntent();
		// Without the extra, CEDD is used; an unknown name makes valueOf throw
		// IllegalArgumentException.
		ImageFeatureType featureType = ImageFeatureType.valueOf(intent.hasExtra("featureType") ? intent.getStringExtra("featureType") : "CEDD");
		// Without the initializer extra, this host acts as the initializer and so as the master.
		clientHelper = new ImageDbClientHelper(this, intent.getBooleanExtra("initializer", true), NetworkMode.WIFI,
				ChannelMonitor.class, ChannelHouse.class, featureType);
		imageDbHelper = new ImageDbHelper(clientHelper);

		findViewById(R.id.insert).setOnClickListener(v -> imageDbHelper.insertFeature(text(path), result -> showStatus("insert : " + result)));
		findViewById(R.id.delete).setOnClickListener(v -> imageDbHelper.deleteFeature(text(path), result -> showStatus("delete : " + result)));
		// parseInt throws NumberFormatException when the number field is empty or does not hold an
		// integer.
		findViewById(R.id.search).setOnClickListener(v -> imageDbHelper.searchKnnImages(text(path), Integer.parseInt(text(number)), result -> {
			StringBuilder sb = new StringBuilder("search :");
			// Each pair is printed as first,second, so two hits give for example "search : 3,0.82
			// 7,0.75".
			for (Pair<?, ?> imageIdAndSim : (ArrayList<Pair<?, ?>>) result) {
				sb.append(' ').append(imageIdAndSim.first).append(',').append(imageIdAndSim.second);
			}
			showStatus(sb.toString());
		}));
		findViewById(R.id.thumbnail).setOnClickListener(v -> imageDbHelper.getThumbnail(Integer.parseInt(text(number)), result -> {
			Pair<String, Bitmap> nameAndThumbnail = (Pair<String, Bitmap>) result;
			// A null answer clears the image and shows null as the name.
			image.setImageBitmap(nameAndThumbnail == null ? null : nameAndThumbnail.second);
			showStatus("thumbnail : " + (nameAndThumbnail == null ? null : nameAndThumbnail.first));
		}));
		findViewById(R.id.run).setOnClickListener(v -> {
			String values = text(args);
			clientHelper.sendMsgToDaemon(DaemonMsgType.REQ_RUN_JOB, result -> showStatus("run : " + result),
					new Object[] { job.getSelectedItem(), values.isEmpty() ? new String[0] : values.split("\\s+") });
		});
	}

	private static String text(EditText editText) {
		return editText.getText().toString().trim();
	}

	@Override
	public void showStatus(String text) {
		status.append(text + "\n");
	}

	@Override
	protected void onDestroy() {
		// Shuts the host down before the Activity's own teardown.
		clientHelper.shutdown();
		super.onDestroy();
	}
}
