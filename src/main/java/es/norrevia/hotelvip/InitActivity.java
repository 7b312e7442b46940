/*
 * A full-screen splash screen that loads its background and logo drawables by name. If the
 * launching intent carries a "title" extra, it first shows a single-button notification dialog.
 * Three seconds after onStart it opens the hotel finder or the main screen and finishes itself.
 * onStop cancels the pending navigation.
 */
package es.norrevia.hotelvip;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import es.norrevia.senatorbanus.R;

import java.util.ArrayList;

public class InitActivity extends BaseActivity {

	private final Handler splashHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getWindow() != null)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_init);

		ImageView imageiv = (ImageView) findViewById(R.id.imageiv);
		imageiv.setImageDrawable(null);
		// getIdentifier returns 0 when no drawable has that name.
		Glide.with(this.getApplicationContext()).load(Integer.valueOf(getResources().getIdentifier("hotelvip_splash_back", "drawable", this.getPackageName()))).into(imageiv);

		ImageView logotv = (ImageView) findViewById(R.id.logoiv);
		logotv.setImageDrawable(null);
		Glide.with(this).load(Integer.valueOf(getResources().getIdentifier("hotelvip_findhotel_logo", "drawable", this.getPackageName()))).into(logotv);

		Bundle bundle = null;

		if (getIntent() != null)
			bundle = getIntent().getExtras();

		// bundle.get("title") can be non-null while getString returns null, when the value is not
		// a String. In that case the app name is used.
		if (bundle != null && bundle.get("title") != null) {

			String sTitle = bundle.getString("title");
			if (sTitle == null)
				sTitle = getString(R.string.app_name);

			String sText = "";
			if (bundle.get("notiftext") != null)
				sText = bundle.getString("notiftext");

			// A single OK button with a null listener, so tapping it only closes the dialog.
			showDialog(sTitle, sText, new ArrayList<String>() {{
				add(getString(R.string.general_ok));
			}}, new ArrayList<DialogInterface.OnClickListener>() {{
				add(null);
			}});

		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Posted again on every onStart. onStop removes it, so returning to the screen restarts
		// the full 3000 ms delay.
		splashHandler.postDelayed(() -> {

			boolean navigateToPinScreen = false;

			if ("es.norrevia.zenit".equals("es.norrevia.senatorbanus")) {

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				navigateToPinScreen = sp.getBoolean("NEEDS_TO_REFRESH", true);

			}

			Intent intent = null;

			// With no stored hotel, the user goes to FindhotelActivity, which is told through the
			// "FROM" extra that the splash screen opened it.
			if (hotel == null || navigateToPinScreen) {
				intent = new Intent(InitActivity.this, FindhotelActivity.class);
				intent.putExtra("FROM", "InitActivity");
			} else {
				intent = new Intent(InitActivity.this, MainActivity.class);
			}

			startActivity(intent);
			// Finishing removes the splash screen so that Back does not return to it.
			finish();

		}, 3000);

	}

	@Override
	protected void onStop() {
		splashHandler.removeCallbacksAndMessages(null);
		super.onStop();
	}

}
