/*
 * Shows one tab of the app picker as a list whose rows come from the host activity's list for this
 * tab. Rows for packages the host reports as already selected get a cover view. Tapping one of
 * those rows only shows a toast. Tapping any other row returns its package name to the activity's
 * caller and closes the picker. onCreate restores the tab type and index first. onCreateView
 * inflates the layout. onActivityCreated then copies the host's lists and builds the adapter, so
 * the data is read again each time the pager rebuilds this page.
 */
package com.oh1000.limitedvolume.applist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.oh1000.limitedvolume.R;

import java.util.ArrayList;
import java.util.List;

public class AppListFragment extends Fragment {
	private ListView listView = null;
	private AppListAdapter adapter = null;
	/**
	 * A copy owned by this fragment, refilled from the host in onActivityCreated; getView and the
	 * click handler read it to decide whether a package is already taken.
	 */
	private ArrayList<String> selectedPackages = new ArrayList<String>();
	/**
	 * Copied from the host, but it holds the same AppItem objects, so an icon cached on an item
	 * here is also seen by the other tabs that list that app.
	 */
	private ArrayList<AppItem> apps = new ArrayList<AppItem>();
	
	private PackageManager packageManager = null;
	
	private int appsType = 0;
	private int pageIndex = 0;
	LinearLayout rootView = null;
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public ImageView icon;
		public TextView label;
		public TextView packageText;
		public View disableCover;
	}
	
	private class AppListAdapter extends BaseAdapter {
		
		private android.content.Context context = null;
		private List<ApplicationInfo> installedApps = null;

		private ArrayList<AppItem> items = new ArrayList<AppItem>();
		
		
		public AppListAdapter(Context ctxt) {
			super();
			context = ctxt;
		}
		
		/**
		 * After this call the adapter holds the very list passed in rather than its own copy, so
		 * later changes to that list show up in the adapter.
		 */
		public void setItems(ArrayList<AppItem> items) {
			this.items.clear();
			this.items.addAll(items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a new row only when no recycled row is offered; otherwise it reuses the
			// holder stored in the recycled row's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_layout, null);

				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				viewHolder.label = (TextView) convertView
						.findViewById(R.id.app_name);
				viewHolder.packageText = (TextView) convertView
						.findViewById(R.id.app_package);
				viewHolder.disableCover = convertView
						.findViewById(R.id.app_disable_cover_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AppListFragment.ViewHolder) convertView.getTag();
			}
			
			AppItem itemInfo = items.get(position);
			// Loads the icon on first display and stores it on the item, so each app's icon is
			// fetched at most once while its AppItem lives; a failed load leaves it null and it is
			// tried again next time.
			if (itemInfo.icon == null) {
				if (packageManager == null) {
					packageManager = getContext().getPackageManager();
				}
				itemInfo.icon = itemInfo.loadIcon(packageManager);
			}

			viewHolder.icon.setImageDrawable(itemInfo.icon);
			viewHolder.label.setText(itemInfo.label);
			viewHolder.packageText.setText(itemInfo.packageName);
			
			// Visibility is set on both branches because a recycled row may still show the cover
			// from an earlier item.
			if (selectedPackages != null) {
				if (selectedPackages.indexOf(itemInfo.packageName) >= 0) {
					viewHolder.disableCover.setVisibility(View.VISIBLE);
				} else {
					viewHolder.disableCover.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Throws ClassCastException if this fragment is hosted by any other activity.
	 */
	private InstalledAppInfoListActivity getHostActivity() {
		return (InstalledAppInfoListActivity)getActivity();
	}
	
	/**
	 * appsType and pageIndex are plain fields. They survive recreation only through the "AppsType"
	 * and "PageIndex" keys written in onSaveInstanceState and read back in onCreate.
	 */
	public static AppListFragment newInstance(int appType, int position) {
		AppListFragment ret = new AppListFragment();
		ret.appsType = appType;
		ret.pageIndex = position;
		return ret;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("AppsType", appsType);
		outState.putInt("PageIndex", pageIndex);
	}
	
	int getPageIndex() {
		return pageIndex;
	}
	
	/**
	 * Must run after the view exists, because getView() is null before onCreateView returns.
	 */
	void setupList() {
		listView = (ListView)getView().findViewById(R.id.app_listView1);
		adapter = new AppListAdapter(getActivity());
		listView.setAdapter(adapter);
		adapter.setItems(apps);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the name and package from the tapped row's text views rather than from the
				// position, so the result matches what the row shows.
				String appName = ((TextView)view.findViewById(R.id.app_name)).getText().toString();
				String packageName = ((TextView)view.findViewById(R.id.app_package)).getText().toString();
				if (selectedPackages != null && selectedPackages.indexOf(packageName) >= 0) {
					//알림메시지
					String msg = getString(R.string.poppup_select_ignore_apps_already_selected_toast_msg);
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				} else {
					// The result carries only the package under the "package_name" key; the picker
					// closes right after setResult, so the caller receives it.
					Intent result = new Intent("com.oh1000.limitedvolume.applist.ACTION_SELECT_APP");
					result.putExtra("package_name", packageName);
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().finish();
				}
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		selectedPackages.clear();
		// The host's list may be null until its first load finishes; in that case no row gets a
		// cover.
		ArrayList<String> hostSelectedPackages = getHostActivity().getSelectedPackages();
		if (hostSelectedPackages != null && hostSelectedPackages.size() > 0) {
			selectedPackages.addAll(hostSelectedPackages);
		}
		
		apps.clear();
		// appsType is passed where a tab position is expected; this works because each TabType
		// value equals that tab's index in the host's tab list. Until the host marks the tab
		// loaded this returns null, and the list stays empty.
		ArrayList<AppItem> hostApps = getHostActivity().getAppsForType(appsType);
		if (hostApps != null && hostApps.size() > 0) {
			apps.addAll(hostApps);
		}
		setupList();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores state only when the saved bundle has the key, so a fragment built by
		// newInstance keeps the values set there.
		if (savedInstanceState != null && savedInstanceState.containsKey("AppsType")) {
			appsType = savedInstanceState.getInt("AppsType", 0);
			pageIndex = savedInstanceState.getInt("PageIndex", 0);
		}
		packageManager = getContext().getPackageManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (LinearLayout)inflater.inflate(R.layout.app_info_list_view, container,false);
		return rootView;
	}
	
}
