/*
 * Lets the user pick one installed app, sorted into four tabs: running, downloaded, pre-installed
 * and all. Each onResume starts an AsyncTask that rebuilds the four lists, the running-package
 * list and the ignored packages, while a loading view hides the pager. The pager adapter makes one
 * AppListFragment per tab. Each fragment pulls its rows through getAppsForType and the taken
 * packages through getSelectedPackages. A tab's loaded flag decides both whether its list is
 * handed out and whether the pager rebuilds its page.
 */
package com.oh1000.limitedvolume.applist;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.oh1000.limitedvolume.R;
import com.oh1000.limitedvolume.limiter.IgnoredAppsTable;
import com.oh1000.limitedvolume.limiter.SystemUtils;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InstalledAppInfoListActivity extends FragmentActivity {
	private final static String TAG = InstalledAppInfoListActivity.class.getSimpleName();
	private PackageManager packageManager = null;

	/**
	 * Filled at the end of a load from IgnoredAppsTable; stays null until a load reaches that
	 * step.
	 */
	private ArrayList<String> selectedPackages = null;
	
	private ArrayList<AppItem> allApps = null;
	private ArrayList<AppItem> preInstalledApps = null;
	private ArrayList<AppItem> downloadedApps = null;
	private ArrayList<AppItem> runningApps = null;
	
	/**
	 * Fetched once and kept across reloads, so apps installed while this activity lives do not
	 * appear until it is recreated.
	 */
	private List<ApplicationInfo> installedApps = null;
	private ArrayList<TabInfo> tabs = null;
	
	ViewPager viewPager = null;
	TabPagerAdapter pagerAdapter = null;
	
	UnderlinePageIndicator underlineIndicator = null;
	TabPageIndicator tabIndicator = null;
	private View loadingView;
	
	/**
	 * Each value equals the tab's index in initTabs, which lets the same number serve as both type
	 * and position.
	 */
	public static enum TabType {
		RUNNING(0),
		DOWNLOADED(1),
		PRE_INSTALLED(2),
		TOTAL(3);
		
	    private int value;    

	    private TabType(int value) {
	        this.value = value;
	    }
	    
	    /**
	     * Returns null for any id outside 0 to 3.
	     */
	    public static TabType fromId(int id) {
	        TabType ret = null;
	        switch (id) {
			case 0:
				ret = RUNNING;
				break;
			case 1:
				ret = DOWNLOADED;
				break;
			case 2:
				ret = PRE_INSTALLED;
				break;
			case 3:
				ret = TOTAL;
				break;
			default:
				break;
	        }
	        return ret;
	    }
	}
	
	private class TabInfo {
		public String title;
		/**
		 * False while a load runs and true once it succeeds; getAppsForType and getItemPosition
		 * both read it.
		 */
		public boolean loaded;
		public InstalledAppInfoListActivity.TabType type;
		
		public TabInfo(String title, boolean loaded, TabType type) {
			super();
			this.title = title;
			this.loaded = loaded;
			this.type = type;
		}
	}
	
	// 패키지 검사 결과는 사용되지 않음
	private void collectInstalledApps(Context ctxt) {
	    String[] excludePackages = new String[] {
	    	"com.android.vending",
	    	"com.android.settings"
	    };
	    
	    String[] excludeSelectedPackages = new String[] {
		    "com.android.dialer"
		};
	    
	    
	    final List<String> excludePackageList = Arrays.asList(excludePackages);
	    final List<String> excludeSelectedPackageList = Arrays.asList(excludeSelectedPackages);
	    List<ApplicationInfo> packages = ctxt.getPackageManager().getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
        	if (
        			   "com.android.systemui".equals(packageInfo.packageName)
        			|| "com.android.packageinstaller".equals(packageInfo.packageName)
        			) {
        	}
        	if (excludePackageList.contains(packageInfo.packageName)) {
        	} else {
        		boolean selected = excludeSelectedPackageList.contains(packageInfo.packageName);
        	}
	    }
    }
	
	
	/**
	 * Replaces the lists with new objects, so a fragment that has already copied the old contents
	 * keeps them.
	 */
	private void clearAppLists() {
		if (allApps != null) {
			allApps.clear();
		}
		if (downloadedApps != null) {
			downloadedApps.clear();
		}
		if (preInstalledApps != null) {
			preInstalledApps.clear();
		}
		if (runningApps != null) {
			runningApps.clear();
		}
		allApps = new ArrayList<AppItem>();
		preInstalledApps = new ArrayList<AppItem>();
		downloadedApps = new ArrayList<AppItem>();
		runningApps = new ArrayList<AppItem>();
	}
	
	/**
	 * Tab order here fixes the page order and must match the TabType values.
	 */
	private void initTabs() {
		clearAppLists();
		if (tabs != null) {
			tabs.clear();
		}
		tabs = new ArrayList<InstalledAppInfoListActivity.TabInfo>();
		
		TabInfo runningTab = new TabInfo(getString(R.string.poppup_select_ignore_apps_tab_running), false, TabType.RUNNING);
		tabs.add(runningTab);
		
		TabInfo downloadedTab = new TabInfo(getString(R.string.poppup_select_ignore_apps_tab_download), false, TabType.DOWNLOADED);
		tabs.add(downloadedTab);
		
		TabInfo preInstalledTab = new TabInfo(getString(R.string.poppup_select_ignore_apps_tab_preinstalled), false, TabType.PRE_INSTALLED);
		tabs.add(preInstalledTab);
		
		TabInfo totalTab = new TabInfo(getString(R.string.poppup_select_ignore_apps_tab_total), false, TabType.TOTAL);
		tabs.add(totalTab);
	}
	
	/**
	 * Needs loadingView and viewPager, so it can only run after onCreate has found them.
	 */
	private void showLoading(boolean isShowLoading) {
		if (isShowLoading) {
			loadingView.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
		} else {
			viewPager.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Cancels any load still in progress before starting a new one, so at most one task is kept in
	 * loadTask.
	 */
	private void startLoading() {
		try {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadTask = (InstalledAppInfoListActivity.LoadAppsTask) new LoadAppsTask().execute();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_info);
		// Runs before the pager adapter is built, so getCount already sees four tabs; those tabs
		// start unloaded, so the first pages are empty until a load completes.
		initTabs();
		
		loadingView = findViewById(R.id.loading_container);
		
		//viewpager 가져오기
		viewPager = (ViewPager) findViewById(R.id.pager);
		
		//PageAdapter 생성
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

		//viewpager에 Adapter 설정
		viewPager.setAdapter(pagerAdapter);

		tabIndicator = (TabPageIndicator)findViewById(R.id.tab_indicator);
		
		tabIndicator.setViewPager(viewPager);
		
		
		
		
		underlineIndicator = (UnderlinePageIndicator)findViewById(R.id.underline_indicator);
		underlineIndicator.setViewPager(viewPager);
		underlineIndicator.setFades(false);
		
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		setupAds();
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (allApps != null) {
				allApps.clear();
			}
			if (downloadedApps != null) {
				downloadedApps.clear();
			}
			if (preInstalledApps != null) {
				preInstalledApps.clear();
			}
			if (runningApps != null) {
				runningApps.clear();
			}
			if (tabs != null) {
				tabs.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// From here on getAppsForType returns null, and getCount() returns 0.
		allApps = null;
		downloadedApps = null;
		preInstalledApps = null;
		runningApps = null;
		tabs = null;
		super.onDestroy();
	}
	LoadAppsTask loadTask = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the lists every time the activity comes back to the foreground.
		startLoading();
	}
	
	/**
	 * Builds the lists off the main thread; the main-thread steps before and after it toggle the
	 * loaded flags and the loading view.
	 */
	private class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {
		public void loadApps() {
			collectInstalledApps(InstalledAppInfoListActivity.this);
			
			if (installedApps == null) {
				Log.d(TAG, "Is Empty Application List");
				packageManager = getPackageManager();
				installedApps = packageManager.getInstalledApplications(0);
			}
			
			AppItem.AppFilter userAppFilter = AppItem.USER_APP_FILTER;
			if (userAppFilter != null) {
				userAppFilter.reset();
			}
			
			// Starts from fresh lists so a reload does not add rows twice.
			clearAppLists();
			
			ArrayList<String> runningPackages = getRunningPackages();
			
			for (ApplicationInfo packageInfo : installedApps) {
				try {
					AppItem appInfo = new AppItem(packageInfo, packageManager);
					
					// Every app goes to exactly one of the pre-installed or downloaded lists, may
					// also go to the running list, and always goes to the full list; the same
					// AppItem object is shared by these lists.
					if ((userAppFilter != null) && !userAppFilter.isUserApp(packageInfo)) {
						preInstalledApps.add(appInfo);
					} else {
						downloadedApps.add(appInfo);
					}
					
					if (runningPackages != null && runningPackages.size() > 0) {
						// indexOf makes duplicate names in the running list harmless.
						if (runningPackages.indexOf(packageInfo.packageName) >= 0) {
							runningApps.add(appInfo);
						}
					}
					allApps.add(appInfo);
				} catch (Exception e) {
					e.printStackTrace();
					// A failing app is skipped; the loop stops only if the task was cancelled or
					// the activity is closing.
					if (isCancelled() || isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
						return;
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			// Sorting happens after all rows are added, once per list; any exception here or in
			// reading the ignored packages is dropped, and the load still counts as successful.
			try {
				Collections.sort(allApps, AppItem.LABEL_COMPARATOR);
				Collections.sort(downloadedApps, AppItem.LABEL_COMPARATOR);
				Collections.sort(preInstalledApps, AppItem.LABEL_COMPARATOR);
				Collections.sort(runningApps, AppItem.LABEL_COMPARATOR);
				selectedPackages = IgnoredAppsTable.getSharedInstance().getIgnoredPackageNames(InstalledAppInfoListActivity.this);
			} catch (Exception e) {
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				loadApps();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed load makes onPostExecute close the activity.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Every tab is marked loaded together, so getItemPosition() answers POSITION_NONE for each existing page
				// and pages are built anew from the fresh lists.
				for (TabInfo tab : tabs) {
					tab.loaded = true;
				}
				pagerAdapter.notifyDataSetChanged();
				showLoading(false);
			} else {
				// Reached when loadApps threw.
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The lists are refilled in the background, so no page reads them until onPostExecute.
			for (TabInfo tab : tabs) {
				tab.loaded = false;
			}
			showLoading(true);
		}
	}
	
	/**
	 * Returns the activity's own list, not a copy. The result is null after onDestroy and while
	 * the tab is not loaded.
	 */
	public ArrayList<AppItem> getAppsForType(int position) {
		ArrayList<AppItem> ret = null;
		// Any position outside 0 to 3 throws an IndexOutOfBoundsException from tabs.get.
		if (tabs == null || !tabs.get(position).loaded) {
			return ret;
		}
		InstalledAppInfoListActivity.TabType type = TabType.fromId(position);
		switch (type) {
		case DOWNLOADED:
			ret = downloadedApps; 
			break;
		case PRE_INSTALLED:
			ret = preInstalledApps;
			break;
		case RUNNING:
			ret = runningApps; 
			break;
		case TOTAL:
		default:
			ret = allApps;
			break;
		}
		return ret;
	}
	
	class TabPagerAdapter extends FragmentStatePagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}
		
		/**
		 * Reads zero pages once onDestroy has cleared the tabs.
		 */
		@Override
		public int getCount() {
			int ret = 0;
			try {
				if (tabs == null) {
					ret = 0;
				} else {
					ret = tabs.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
		
		@Override
		public int getItemPosition(Object object) {
			boolean loaded;
			try {
				AppListFragment fragment = (AppListFragment)object;
				// The fragment's page index selects the tab; if the object is not an
				// AppListFragment, the default from super is used instead, which keeps the page.
				loaded = tabs.get(fragment.getPageIndex()).loaded;
			} catch (Exception e) {
				e.printStackTrace();
				return super.getItemPosition(object);
			}
			// 로드가 끝난 탭의 페이지는 다시 생성 (-1: 유지, -2: 재생성)
			if (!loaded) {
				return POSITION_UNCHANGED;
			}
			return POSITION_NONE;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return tabs.get(position).title;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return super.isViewFromObject(view, object);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			super.restoreState(state, loader);
		}
		
		@Override
		public Parcelable saveState() {
			return super.saveState();
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment ret = null;
			try {
				// Passes the tab's type value and its position; with the current tab order both
				// are the same number, for example 2 and 2 for the pre-installed tab.
				ret = tabs == null ? null : AppListFragment.newInstance(tabs.get(position).type.value, position);
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
			}
			return ret;
		}
	}
	
	/**
	 * 선택된 패키지 리스트
	 */
	public ArrayList<String> getSelectedPackages() {
		return selectedPackages;
	}
	
	/**
	 * 동작중인 패키지 리스트
	 */
	public ArrayList<String> getRunningPackages() {
		// Starts empty, so a failure anywhere below returns an empty list rather than null.
		ArrayList<String> ret = new ArrayList<String>();
		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Below Lollipop it takes the package of each running task's base activity; from
			// Lollipop on it uses SystemUtils.getRecentlyUsedPackages.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				List< ActivityManager.RunningTaskInfo > taskList = am.getRunningTasks(Integer.MAX_VALUE);
				for (ActivityManager.RunningTaskInfo task : taskList) {
					try {
						ret.add(task.baseActivity.getPackageName());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ret = SystemUtils.getRecentlyUsedPackages(this);
			} else {
				List<AndroidAppProcess> processInfos = AndroidProcesses.getRunningAppProcesses();
				for (AndroidAppProcess processInfo : processInfos) {
					try {
						if (processInfo.foreground) {
							ret.add(processInfo.getPackageName());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private AdView adView;
	
	void setupAds() {
		final int sdk = android.os.Build.VERSION.SDK_INT;
		try {
			// On older SDKs the ad view is hidden instead of loaded.
			if(sdk >= Build.VERSION_CODES.GINGERBREAD) {
				adView = (AdView) findViewById(R.id.adView_app_info);

				if (adView != null) {
					AdRequest adRequest = new AdRequest.Builder()
					.build();

					adView.loadAd(adRequest);	
				}		
			} else {
				findViewById(R.id.adView_app_info).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
