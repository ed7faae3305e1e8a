/*
 * Runs runtime permission requests and decides, for each request, which dialog or action to show.
 * It records in private SharedPreferences each permission it has asked for. The record lets it
 * tell "never asked" apart from "denied with don't ask again", because the system reports no
 * rationale in both cases. Depending on that state, it shows the first-time rationale, the repeat
 * rationale, or a message that leads to the app's settings page, and then requests the
 * permissions.
 */
package com.oh1000.limitedvolume.limiter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.oh1000.limitedvolume.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

	private static final String prefsName = "d";

	/**
	 * Holds POST_NOTIFICATIONS only on API 33 and above; on older devices the array is empty.
	 */
	public static String[] permissions;
	public static String[] extraPermissions= null;

	static {
		List<String> lst = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			lst.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		permissions = lst.toArray(new String[lst.size()]);
	}

	/**
	 * Each permission string is its own boolean key, false until requestPermissionsNow marks it.
	 */
	private static boolean wasPermissionRequested(Context context, String pStr) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(
					prefsName, Context.MODE_PRIVATE);
			return prefs.getBoolean(pStr, false);
		}
		return false;
	}

	/**
	 * Marks every permission as requested before asking, so that a later call can treat a missing
	 * rationale as a permanent denial and not as a first request.
	 */
	private static void requestPermissionsNow(Activity activity,
			String[] permissions, int requestcode) {
			for (String s : permissions) {
				setPermissionRequested(activity, s, true);
			}
			ActivityCompat.requestPermissions(activity, permissions, requestcode);

	}

	private static void setPermissionRequested(Context context,
			String pStr, boolean pRequested) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(
					prefsName, Context.MODE_PRIVATE);
			// commit() writes at once, so the flag is stored before the system prompt appears.
			prefs.edit().putBoolean(pStr, pRequested).commit();
		}
	}

	/**
	 * Below API 23, permissions are granted at install, so this returns true; an empty array also
	 * gives true, and any exception gives false.
	 */
	public static boolean hasPermissions(Context context, String[] permissions) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				for (String pStr : permissions) {
					if (ContextCompat.checkSelfPermission(context, pStr) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void requestPermissionsWithRationale(
			final Activity activity, final String[] permissions,
			final String[] rationalePermissions, final int requestcode,
			final String rationale, final String rationaleRequested,
			final String rationaleDenied) {
		try {
			boolean mustShowRationale = false;
			List<String> permissionsToAsk = new ArrayList<String>(
					permissions.length);
			boolean askingForTheFirstTime = true;
			// Any permission that has either been asked before or has a pending rationale clears
			// askingForTheFirstTime. For example, a permission denied once makes the system report
			// a rationale, which selects rationaleRequested. A permission that was asked before,
			// still has no rationale, is still denied and appears in rationalePermissions
			// (case-insensitive) sets mustShowRationale.
			for (String pStr : permissions) {

				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, pStr)) {
					// never requested before: still counts as a first request
					if (!wasPermissionRequested(activity, pStr)) {
						continue;
					}
					if (ContextCompat.checkSelfPermission(activity, pStr) != PackageManager.PERMISSION_GRANTED && rationalePermissions != null && !mustShowRationale) {
						for (String rpermission : rationalePermissions) {
							if (rpermission.equalsIgnoreCase(pStr)) {
								mustShowRationale = true;
								break;
							}
						}
					}
				}
				askingForTheFirstTime = false;
			}
           

			// When the system will no longer prompt, the user is sent to app settings, after the
			// rationaleDenied message if there is one.
			if (mustShowRationale) {
				if (rationaleDenied != null && rationaleDenied.length() > 0) {
					DialogHelper.createDefaultDialog(activity, true, false,
													 null, rationaleDenied, activity.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									openAppSettings(activity,
											requestcode);
								}
							}, null, null);
				} else {
					openAppSettings(activity, requestcode);
				}
			} else {
				String rationaleStr;
				// Uses the first-time text only when no permission in the list has been asked
				// before or has a pending rationale.
				if (askingForTheFirstTime)
					rationaleStr = rationale;
				else
					rationaleStr = rationaleRequested;
				// A null or empty text skips the dialog and requests at once.
				if (rationaleStr != null && rationaleStr.length() > 0) {
					DialogHelper.createDefaultDialog(activity, true, false,
													 null, rationaleStr, activity.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									requestPermissionsNow(activity, permissions,
											requestcode);
								}
							}, null, null);

				} else {
					requestPermissionsNow(activity, permissions, requestcode);
				}
			}

		} 
		catch(final Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Opens this app's details page in system settings; the result returns to the Activity's
	 * onActivityResult under requestcode, and NO_HISTORY keeps that page off the back stack.
	 */
	public static void openAppSettings(Activity activity, int requestcode) {
		if (activity == null)
			return;
		try {
			final Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			activity.startActivityForResult(intent, requestcode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
