/*
 * Builds the About screen. It links the attribution view to a web page, offers a dial button only
 * when some app can handle dialing, shows the installed version name, tilts the logo under the
 * finger on newer platforms, and opens a licenses dialog from the options menu. The dial intent is
 * built in onCreate so it exists before onViewCreated tests it.
 */
package com.quavivia.manager.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavivia.manager.R;

import roboguice.fragment.RoboFragment;

public class AboutFragment extends RoboFragment {

	private static final String URL_WTA = "http://www.appmaker.example/?utm_source=com.quavivia.manager" + "&utm_medium=android&utm_campaign=attribution";

	private Intent mCallIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu is called and the licenses menu item appears.
		setHasOptionsMenu(true);
		mCallIntent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:555-010-0000"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about, container, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		v.findViewById(R.id.about_attribution).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL_WTA)));
			}
		});

		View callBtn = v.findViewById(R.id.call_support_button);
		// The layout may lack this button, and then this step is skipped.
		if (callBtn != null) {
			// When no app can handle ACTION_DIAL, the button is removed instead of being left to
			// fail on tap.
			if (mCallIntent.resolveActivity(getActivity().getPackageManager()) == null) {
				callBtn.setVisibility(View.GONE);
			}
			else {
				callBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(mCallIntent);
					}
				});
			}
		}

		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			// For a versionName of 2.1 this shows v. 2.1.
			String version = "v. " + pInfo.versionName;

			((TextView) v.findViewById(R.id.version_view)).setText(version);
		}
		catch (PackageManager.NameNotFoundException e) {
			// Impossible but required to compile
		}

		// Below Ice Cream Sandwich no listener is attached and the logo stays still.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			v.findViewById(R.id.about_logo).setOnTouchListener(new View.OnTouchListener() {

				@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					float posX = event.getX();
					float posY = event.getY();

					// Maps the touch point to -0.5..0.5 around the view's center; a touch at x=75
					// on a 100-wide view gives 0.25, which becomes a rotationY of 7.5 degrees
					// below.
					float normalizedX = posX / v.getWidth() - .5f;
					float normalizedY = posY / v.getHeight() - .5f;

					// Bound these values
					normalizedX = Math.max(Math.min(normalizedX, .5f), -.5f);
					// Clamping matters for moves that leave the view, which would otherwise tilt
					// the logo past 15 degrees.
					normalizedY = Math.max(Math.min(normalizedY, .5f), -.5f);

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// A press shrinks the logo to 95% over 200 ms and tilts it by up to 15
							// degrees on each axis.
							v.animate().setDuration(200).scaleX(.95f).scaleY(.95f).rotationX(-normalizedY * 30).rotationY(normalizedX * 30).start();
							break;
						case MotionEvent.ACTION_MOVE:
							// Zero duration so the tilt follows the finger at once.
							v.animate().setDuration(0).rotationX(-normalizedY * 30).rotationY(normalizedX * 30).start();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.animate().setDuration(200).scaleX(1).scaleY(1).rotationX(0).rotationY(0).start();
							break;
						default:
							break;
					}

					// Consuming every event keeps MOVE and UP events coming to this listener.
					return true;
				}
			});
		}

	}

	// Menu callbacks

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.info_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_info) {
			showLicenses();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The message is header1, a bullet line for each Apache-licensed project, a blank line,
	 * header2, then the license text.
	 */
	private void showLicenses() {

		Resources res = getResources();
		String[] apacheProjects = res.getStringArray(R.array.apache_licensed_projects);
		StringBuilder sb = new StringBuilder();

		sb.append(res.getString(R.string.licenses_header1));

		for (String project : apacheProjects) {
			sb.append("\u2022 ").append(project).append("\n");
		}

		sb.append("\n").append(res.getString(R.string.licenses_header2));
		sb.append(res.getString(R.string.apache_2_0_license));

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.licenses_title).setMessage(sb.toString()).setPositiveButton(R.string.dialog_btn_ok, null).setIcon(android.R.drawable.ic_menu_info_details).create();
		dialog.show();

		// Linkify
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// Applied after show(), once the dialog has built its message view; these settings make
		// URLs in the license text tappable.
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		message.setAutoLinkMask(Linkify.WEB_URLS);
		message.setMovementMethod(LinkMovementMethod.getInstance());
		message.setLinksClickable(true);
	}
}
