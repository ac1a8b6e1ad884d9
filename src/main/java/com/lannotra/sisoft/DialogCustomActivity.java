/*
 * Builds the whole screen in code with no title bar: a bold name, an image strip that fills in
 * once loaded, the description, and a row with Close and Install. A tap on either button ends the
 * activity, and Install first tries to open the store page of packageNew through a market: link.
 */
package com.lannotra.sisoft;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotra.sisoft.image.ImageLoader;

/**
 * Promotes another app (a new version of this one): its name, description and image, with a
 * button that opens its page in the store app. The extras packageNew, nameApp, description and
 * linkImage come from the "strVersionApp" record the main screen was started with.
 */
public class DialogCustomActivity extends Activity implements View.OnClickListener {

	private String packageNew;
	/**
	 * Both buttons are kept so onClick can tell them apart by identity.
	 */
	private Button installButton;
	private Button closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		packageNew = intent.getStringExtra("packageNew");

		// Sixteen density-independent pixels in px, used as padding and, times ten, as the image
		// height. At density 2.0 this gives 32 px of padding and a 320 px image.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		TextView nameText = new TextView(this);
		nameText.setText(intent.getStringExtra("nameApp"));
		nameText.setTextSize(20);
		nameText.setTypeface(Typeface.DEFAULT_BOLD);
		root.addView(nameText);

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 10));
		// The image arrives later from a worker thread, and a null or empty linkImage leaves the
		// view blank.
		new ImageLoader(this).displayImage(intent.getStringExtra("linkImage"), image, -1);

		TextView descriptionText = new TextView(this);
		descriptionText.setText(intent.getStringExtra("description"));
		descriptionText.setPadding(0, padding, 0, padding);
		root.addView(descriptionText);

		LinearLayout buttons = new LinearLayout(this);
		closeButton = new Button(this);
		closeButton.setText("Close");
		closeButton.setOnClickListener(this);
		// Width 0 with weight 1 on both buttons splits the row into equal halves.
		buttons.addView(closeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		installButton = new Button(this);
		installButton.setText("Install");
		installButton.setOnClickListener(this);
		buttons.addView(installButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);

		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		if (v == installButton) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNew)));
			} catch (ActivityNotFoundException e) {
				// No store app on this device.
				e.printStackTrace();
			}
		}
		// Reached for both buttons and after a failed store launch, so the dialog closes on every
		// click.
		finish();
	}
}
