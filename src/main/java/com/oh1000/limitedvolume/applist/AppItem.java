/*
 * Holds one app row's data (label, package name and a lazily filled icon), plus a filter that
 * splits apps into user and system groups and a comparator that orders rows by label.
 */
package com.oh1000.limitedvolume.applist;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Comparator;

public class AppItem {
	public interface AppFilter {
		void reset();
		boolean isUserApp(ApplicationInfo info);
	}

	public static final AppItem.AppFilter USER_APP_FILTER = new AppItem.AppFilter() {
		@Override
		public void reset() {
		}

		@Override
		public boolean isUserApp(ApplicationInfo info) {
			// Counts an app as a user app if it is not a system app, or if it is a system app that
			// has been updated; an updated system app therefore lands in the downloaded group.
			return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
		}
	};
	
	public static final Comparator<AppItem> LABEL_COMPARATOR = new Comparator<AppItem>() {
		// Created once with the default locale, so sorting follows that locale's alphabetical
		// rules rather than raw character codes.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppItem entry1, AppItem entry2) {
			return collator.compare(entry1.label, entry2.label);
		}
	};
	
	public final String label;
	public final String packageName;
	public Drawable icon;


	public AppItem(PackageItemInfo packageItemInfo, PackageManager packageManager) {
		this.label = packageItemInfo.loadLabel(packageManager).toString();
		this.packageName = packageItemInfo.packageName;
	}

	public AppItem(String label, String packageName) {
		super();
		this.label = label;
		this.packageName = packageName;
	}

	/**
	 * Returns null whenever the lookup fails, including on OutOfMemoryError, so callers must
	 * accept a null icon.
	 */
	public Drawable loadIcon(PackageManager packageManager) {
		Drawable icon = null;
		try {
			icon = packageManager.getApplicationIcon(packageName);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return icon;
	}

}
