/*
 * Runs the main settings screen of a volume limiter. Controls take their saved values from
 * PreferenceStore during onCreate and write each change back, then refresh the status notification
 * or start and stop VolumeLimiterService. The two seek bars store per-stream volume caps, pull the
 * live volume down to a new cap, and can play a preview sound at that level. The ignored-apps list
 * loads on an AsyncTask from IgnoredAppsTable, drops uninstalled packages, and appears in a
 * ListView sized to its rows. A pattern lock guards the screen from onResume, and onActivityResult
 * routes request codes 1001 to 1006 back to the matching controls.
 */
package com.oh1000.limitedvolume;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.oh1000.limitedvolume.applist.AppItem;
import com.oh1000.limitedvolume.applist.InstalledAppInfoListActivity;
import com.oh1000.limitedvolume.limiter.IgnoredAppsTable;
import com.oh1000.limitedvolume.limiter.PermissionHelper;
import com.oh1000.limitedvolume.limiter.SystemUtils;
import com.oh1000.limitedvolume.patternlock_util.PatternLockState;

import java.util.ArrayList;
import java.util.Collections;


public class MainActivity extends Activity {

    /**
     * Created on the first call to logEvent and reused after that, so analytics stays null until
     * an event is logged.
     */
    private  FirebaseAnalytics analytics=null;

    /**
     * Set in onCreate and shared with AppListAdapter. The adapter fills it from its own context if
     * it is still null, because loadInstalledApps may run before or apart from onCreate's
     * assignment.
     */
    private PackageManager packageManager = null;

    /**
     * Holds the most recently loaded interstitial. It is set in onAdLoaded and cleared on load
     * failure, dismissal or failure to show, so showInterstitialAd never shows the same ad twice.
     */
    private InterstitialAd interstitialAd;



    /**
     * Stays null unless the SDK check in onCreate passes and the layout contains the banner.
     * onDestroy only destroys it when it is non-null.
     */
    private AdView adView = null;

    /**
     * A one-shot pass for onResume. A successful 1004 unlock result sets it before the activity
     * resumes, so that resume skips a second unlock request and clears the flag. The next resume
     * asks for the pattern again.
     */
    private boolean patternUnlocked = false;


    RadioGroup maxVolumeModeGroup;
    /**
     * Maps the checked radio id to the mode stored with setVolumeCheckMode: unconnected_headset 2,
     * connected_headset 1, connected_bluetooth 4, not_use 3, and always or any other id 0.
     * setupVolumeLimit attaches this listener before updateMaxVolumeMode calls check(), so that
     * first programmatic selection also passes through here, writing the same mode back and
     * logging an event.
     */
    private RadioGroup.OnCheckedChangeListener maxVolumeModeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            try {
                switch (i) {
                    case R.id.radio_max_volume_limit_opt_unconnected_headset:
                        PreferenceStore.setVolumeCheckMode(MainActivity.this, 2);
                        logEvent("Action", "Limit", "speaker");
                        break;

                    case R.id.radio_max_volume_limit_opt_connected_headset:
                        PreferenceStore.setVolumeCheckMode(MainActivity.this, 1);
                        logEvent("Action", "Limit", "headset");
                        break;
                    case R.id.radio_max_volume_limit_opt_connected_bluetooth:
                        PreferenceStore.setVolumeCheckMode(MainActivity.this, 4);
                        // Leaving a limiting mode halts any preview that a seek bar started.
                        stopPlayback();
                        logEvent("Action", "Limit", "off");
                        break;

                    case R.id.radio_max_volume_limit_opt_not_use:
                        PreferenceStore.setVolumeCheckMode(MainActivity.this, 3);
                        stopPlayback();
                        logEvent("Action", "Limit", "off");
                        break;


                    case R.id.radio_max_volume_limit_opt_always:
                    default:
                        PreferenceStore.setVolumeCheckMode(MainActivity.this, 0);
                        logEvent("Action", "Limit", "always");
                        break;

                }
                // The cover over the limit controls is visible only for not_use, the same rule
                // updateMaxVolumeMode applies to stored mode 3.
                if (i == R.id.radio_max_volume_limit_opt_not_use) {
                    maxVolumeCoverView.setVisibility(View.VISIBLE);
                } else {
                    maxVolumeCoverView.setVisibility(View.GONE);
                }
                // Refreshes the persistent notification so it reflects the newly stored mode.
                NotificationHelper.showNotification(MainActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    RadioGroup freezeModeGroup;
    /**
     * Maps the checked radio id to the mode stored with setEnableFreezeMode: when_screen_off 1,
     * now 0, and not_use or any other id 2. setupFreezeVolume attaches this listener before
     * updateFreezeMode calls check(), so the initial selection also writes and logs here.
     */
    private RadioGroup.OnCheckedChangeListener freezeModeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            try {
                switch (i) {
                    case R.id.radio_freeze_volume_opt_when_screen_off:
                        PreferenceStore.setEnableFreezeMode(MainActivity.this, 1);
                        logEvent("Action", "lock", "screen off");
                        break;

                    case R.id.radio_freeze_volume_opt_now:
                        PreferenceStore.setEnableFreezeMode(MainActivity.this, 0);


                        // This local shadows the audioManager field. It reads both streams' live
                        // levels at the moment "now" is picked, and those levels become the held
                        // values. For example, music at 7 and ring at 4 store 7 and 4.
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                        PreferenceStore.setFreezeVolumeValueNowMusic(MainActivity.this, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                        PreferenceStore.setFreezeVolumeValueNowRing(MainActivity.this, audioManager.getStreamVolume(AudioManager.STREAM_RING));

                        logEvent("Action", "lock", "now");
                        break;


                    case R.id.radio_freeze_volume_opt_not_use:
                    default:
                        PreferenceStore.setEnableFreezeMode(MainActivity.this, 2);
                        logEvent("Action", "lock", "off");
                        break;

                }
                // The cover over the freeze options is shown only for not_use, matching stored
                // mode 2 in updateFreezeMode.
                if (i == R.id.radio_freeze_volume_opt_not_use) {
                    freezeCoverView.setVisibility(View.VISIBLE);
                } else {
                    freezeCoverView.setVisibility(View.GONE);
                }
                NotificationHelper.showNotification(MainActivity.this);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    SeekBar musicSeekBar;
    SeekBar ringSeekBar;
    int maxMusicVolume;
    int maxRingVolume;
    int musicVolume;
    int ringVolume;
    TextView musicValueText;
    TextView ringValueText;
    CustomCheckbox playSoundCheckbox;
    CustomCheckbox noticeLimitCheckbox;
    CustomCheckbox noticeStatusBarCheckbox;
    CustomCheckbox freezeMusicCheckbox;
    CustomCheckbox freezeRingCheckbox;
    CustomCheckbox kidsLockCheckbox;

    View maxVolumeCoverView;
    View freezeCoverView;

    /**
     * One listener serves both seek bars and picks the branch by comparing object identity. Every
     * progress step during a drag writes the preference and may change audio, because the touch
     * start and stop callbacks do nothing.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Music branch. It stores the new cap, shows "value/max", and only lowers the live
            // volume, never raises it. With a max of 15 and music at 12, dragging to 8 stores 8,
            // shows "8/15" and sets music to 8. Dragging to 13 leaves music at 12.
            if (musicSeekBar == seekBar) {
                musicVolume = i;
                PreferenceStore.setItemMaxMusicValue(MainActivity.this, musicVolume);

                musicValueText.setText(String.format("%d/%d", musicVolume, maxMusicVolume));
                try {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume > musicVolume) {
                        // This clamp passes FLAG_ALLOW_RINGER_MODES, while the preview calls below
                        // pass 0.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                }

                try {
                    // Preview runs only when the play-sound box is checked and the player is idle.
                    // It stops a playing ringtone first so that only one sound is heard. reset()
                    // returns the reused MediaPlayer to its idle state so setDataSource can be
                    // called again. prepare() blocks until the default ringtone URI is ready.
                    // Errors here are swallowed, so a failed preview never affects the stored cap.
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying() && playSoundCheckbox.getIsChecked()) {
                            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
                            mediaPlayer.reset();
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                            mediaPlayer.setDataSource(MainActivity.this, Uri.parse(ringtoneUri));
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        }

                        // While a preview is already playing, only the volume follows the bar. It
                        // is set to exactly i, which can be higher than the live level the clamp
                        // above left.
                        if (mediaPlayer.isPlaying())
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                    }
                } catch (Exception E) {
                }
            } else if (ringSeekBar == seekBar) {
                // Ring branch, mirroring the music branch. It stores the cap, shows "value/max",
                // and lowers STREAM_RING only when the live level is above the cap.
                ringVolume = i;
                PreferenceStore.setItemMaxRingValue(MainActivity.this, ringVolume);

                ringValueText.setText(String.format("%d/%d", ringVolume, maxRingVolume));
                try {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (currentVolume > ringVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                }

                // The ring preview uses the Ringtone object instead of the MediaPlayer. It stops a
                // playing media preview first, then plays at level i. If the ringtone is already
                // playing, only its volume is updated.
                if (ringtone != null) {
                    if (!ringtone.isPlaying() && playSoundCheckbox.getIsChecked()) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, i, 0);
                        ringtone.play();
                    } else if (ringtone.isPlaying())
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, i, 0);
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    AudioManager audioManager;
    /**
     * ringtone, mediaPlayer and ringtoneUri are filled at the end of setupVolumeLimit inside a
     * try. If that lookup throws, they remain null, and the null checks in the seek-bar listener
     * skip the preview.
     */
    Ringtone ringtone;
    MediaPlayer mediaPlayer;
    String ringtoneUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // When the user has turned the app on, the notification and limiter service start before
        // any layout work, so they run even if later setup throws.
        if (PreferenceStore.getUseApp(getApplicationContext())) {
            NotificationHelper.showNotification(getApplicationContext());
            VolumeLimiterService.startLimiter(getApplicationContext());
        }
        packageManager = getPackageManager();
        setContentView(R.layout.activity_main);
        // Locks the screen to portrait while still following the sensor between the two portrait
        // orientations.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Must be assigned before setupVolumeLimit, which reads each stream's maximum from it and
        // would otherwise throw.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The setups run in this order, and each one wires views found in activity_main.
        // setupIgnoreApps also starts the first background load of the ignored-apps list.
        setupAppSwitch();
        setupVolumeLimit();
        setupFreezeVolume();
        setupNotices();
        setupIgnoreApps();
        setupKidsLock();


        // Shows the installed versionName prefixed with "v.". A lookup failure leaves the view's
        // layout text in place.
        TextView versionView = (TextView) findViewById(R.id.version);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionView.setText("v." + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // == begin admob
        int sdkVersion = Build.VERSION.SDK_INT;
        // Loads a banner only when the SDK check passes and the view exists, and otherwise hides
        // the view. Any exception is printed so the rest of onCreate still runs.
        try {
            if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                adView = (AdView) findViewById(R.id.adView);
                if (adView != null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            } else {
                findViewById(R.id.adView).setVisibility(View.GONE);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // == end admob
        try {
            Intent intent = getIntent();
            // Only an intent with no action shows the app-open ad here. A launcher start, which
            // carries ACTION_MAIN, skips it, while onNewIntent calls it for every new intent.
            if (intent != null && intent.getAction() == null) {
                showAppOpenAd();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Checks permissions 300 ms after creation on the main looper, after the first layout
        // pass. A request made there answers with code 1006, which restarts the limiter.
        Handler handler=new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkNotificationPermission();
            }
        },300);

        // Opens TermsDetailActivity. CLEAR_TOP together with SINGLE_TOP reuses an existing
        // instance instead of stacking a second copy.
        findViewById(R.id.setting_main_show_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent
                        = new Intent(MainActivity.this, TermsDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


    }

    /**
     * The checkbox mirrors whether a pattern exists. Clicking it asks for confirmation. With a
     * pattern, Confirm requests an unlock with 1003, and onActivityResult clears the pattern on
     * success. Without one, Confirm requests a new pattern with 1002. Each Cancel button restores
     * the box to its state before the click. On releases before Ice Cream Sandwich the whole
     * section is hidden.
     */
    void setupKidsLock() {
        kidsLockCheckbox = (CustomCheckbox) findViewById(R.id.for_kids_set_lock_unlock);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            kidsLockCheckbox.setChecked(PatternLockState.hasPattern(MainActivity.this));
            kidsLockCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (PatternLockState.hasPattern(MainActivity.this)) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(R.string.poppup_for_kids_are_you_clear_pattern_lock)
                                .setCancelable(true).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PatternLockState.requestUnlock(MainActivity.this, 1003);
                            }
                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        kidsLockCheckbox.setChecked(true);
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(R.string.poppup_for_kids_are_you_set_pattern_lock)
                                .setCancelable(true).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                PatternLockState.requestSetPattern(MainActivity.this, 1002);
                            }
                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        kidsLockCheckbox.setChecked(false);
                                    }
                                })
                                .show();
                    }
                }
            });
        } else {
            // The kids-lock title and menu are hidden together, so the unused checkbox cannot be
            // reached.
            findViewById(R.id.for_kids_opt_title).setVisibility(View.GONE);
            findViewById(R.id.for_kids_opt_menu_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The radio listener is attached before updateFreezeMode selects the stored mode. The two
     * checkbox listeners are attached only after the stored flags are applied.
     */
    void setupFreezeVolume() {
        freezeCoverView = findViewById(R.id.freeze_volume_disable_cover_view);
        freezeModeGroup = (RadioGroup) findViewById(R.id.radio_group_freeze_volume);
        freezeModeGroup.setOnCheckedChangeListener(freezeModeListener);


        freezeMusicCheckbox = (CustomCheckbox) findViewById(R.id.freeze_volume_use_music);
        freezeRingCheckbox = (CustomCheckbox) findViewById(R.id.freeze_volume_use_ring);

        boolean isUseMusic = PreferenceStore.getFreezeVolumeMusic(this);
        boolean isUseRing = PreferenceStore.getFreezeVolumeRing(this);

        freezeMusicCheckbox.setChecked(isUseMusic);
        freezeRingCheckbox.setChecked(isUseRing);

        updateFreezeMode();

        // Saves whether music is held. When the stored freeze mode is 0, the "now" option, it also
        // re-snapshots the current music level, so the held value is the level at the time of the
        // toggle, not at the time the mode was picked.
        freezeMusicCheckbox.setOnCheckedListener(new CustomCheckbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean b) {
                PreferenceStore.setFreezeVolumeMusic(MainActivity.this, b);

                if (PreferenceStore.getEnableFreezeMode(MainActivity.this) == 0) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                    PreferenceStore.setFreezeVolumeValueNowMusic(MainActivity.this, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        });

        // Same as the music box, for the ring stream and its "now" snapshot.
        freezeRingCheckbox.setOnCheckedListener(new CustomCheckbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean b) {
                PreferenceStore.setFreezeVolumeRing(MainActivity.this, b);

                if (PreferenceStore.getEnableFreezeMode(MainActivity.this) == 0) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                    PreferenceStore.setFreezeVolumeValueNowRing(MainActivity.this, audioManager.getStreamVolume(AudioManager.STREAM_RING));
                }
            }
        });
    }

    /**
     * On Lollipop and later the add button opens the app picker, but only after usage-stats access
     * is granted. Otherwise a dialog that cannot be cancelled sends the user to the usage-access
     * settings. On earlier releases the button is hidden and the description is replaced. The list
     * itself is wired and loaded on every release.
     */
    void setupIgnoreApps()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.ignore_max_volume_apps_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (SystemUtils.hasUsageStatsAccess(MainActivity.this)) {
                            Intent intent = new Intent(getApplicationContext(), InstalledAppInfoListActivity.class);
                            // The picker's choice comes back under request code 1001, where
                            // onActivityResult adds it to IgnoredAppsTable.
                            startActivityForResult(intent, 1001);
                        } else {
                            new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.usage_permission_desc))
                                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            SystemUtils.openUsageAccessSettings(MainActivity.this);
                                        }
                                    }).setCancelable(false).show();
                        }
                    }
                }
            });
        }else
        {
            findViewById(R.id.ignore_max_volume_apps_btn).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.ignore_max_volume_apps_desc)).setText(getString(R.string.inore_max_volume_limit_apps_not_supported));
        }

        // The list, adapter and loading view must be assigned before reloadAppList, because
        // LoadAppsTask and showAppLoading use all three.
        appListView = (ListView) findViewById(R.id.ignore_listView);
        appListAdapter = new AppListAdapter(this);
        appListView.setAdapter(appListAdapter);
        loadingView = findViewById(R.id.ignore_loading_container);



        // Tapping a row asks before deleting it. The adapter's getItem returns null, so the
        // package name is read from the row's hidden app_package TextView, which getView fills for
        // each position.
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View itemView, int i, long l) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.poppup_is_delete_msg)
                        .setCancelable(true).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            TextView packageView = (TextView)itemView.findViewById(R.id.app_package);

                            String packageName = packageView.getText().toString();

                            // Removes the package from the shared table, then reloads so the list
                            // and its measured height match the table.
                            IgnoredAppsTable.getSharedInstance().removeApp(packageName);

                            logEvent("Action", "delete app", packageName);
                            reloadAppList();

                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        reloadAppList();
    }

    /**
     * Sets each bar's range from the stream's maximum and restores the stored caps, where -1 means
     * unset. If the music cap is unset, both caps fall back to their maximums and any stored ring
     * value is ignored. For example, stored music -1 and ring 5 gives ring = maxRingVolume. A
     * stored music cap with ring -1 gives ring = maxRingVolume.
     */
    void setupVolumeLimit() {

        musicSeekBar = (SeekBar) findViewById(R.id.seek_volume_music);
        ringSeekBar = (SeekBar) findViewById(R.id.seek_violume_ring);
        playSoundCheckbox = (CustomCheckbox) findViewById(R.id.checkbox_is_play_sound);
        maxVolumeCoverView = findViewById(R.id.radio_max_volume_disable_cover_view);


        musicValueText = (TextView) findViewById(R.id.media_value_text);
        ringValueText = (TextView) findViewById(R.id.ringtone_value_text);

        maxVolumeModeGroup = (RadioGroup) findViewById(R.id.radio_group_checkmode);
        maxVolumeModeGroup.setOnCheckedChangeListener(maxVolumeModeListener);


        maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        // The max must be set before setProgress, or a restored value above the bar's default
        // maximum would be cut to it.
        musicSeekBar.setMax(maxMusicVolume);
        ringSeekBar.setMax(maxRingVolume);

        musicVolume = PreferenceStore.getItemMaxMusicValue(this);
        if (musicVolume == -1) {
            musicVolume = maxMusicVolume;
            ringVolume = maxRingVolume;
        } else {
            ringVolume = PreferenceStore.getItemMaxRingValue(this);
            if (ringVolume == -1) {
                ringVolume = maxRingVolume;
            }
        }
        boolean isPlaySound = PreferenceStore.getEnablePlaySound(this);


        musicValueText.setText(String.format("%d/%d", musicVolume, maxMusicVolume));
        ringValueText.setText(String.format("%d/%d", ringVolume, maxRingVolume));

        // Progress is set before the listener is attached at 551, so restoring the saved caps
        // neither writes preferences nor plays a preview.
        musicSeekBar.setProgress(musicVolume);
        ringSeekBar.setProgress(ringVolume);

        playSoundCheckbox.setChecked(isPlaySound);

        // The radio listener is already attached at this point, so selecting the stored mode runs
        // maxVolumeModeListener if the selection changes.
        updateMaxVolumeMode();


        musicSeekBar.setOnSeekBarChangeListener(seekBarListener);
        ringSeekBar.setOnSeekBarChangeListener(seekBarListener);

        playSoundCheckbox.setOnCheckedListener(new CustomCheckbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean b) {
                // Unchecking stops any preview and stores false. Checking first shows the hearing
                // warning: Confirm stores true, and Cancel unchecks the box and stores false.
                if (b == false) {
                    stopPlayback();
                    PreferenceStore.setEnablePlaySound(MainActivity.this, b);

                } else {
                    // The dialog can be cancelled. Dismissing it with Back runs neither button,
                    // which leaves the box checked without storing true.
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.poppup_waring_ear_msg)
                            .setCancelable(true).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PreferenceStore.setEnablePlaySound(MainActivity.this, true);
                        }
                    })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    playSoundCheckbox.setChecked(false);
                                    PreferenceStore.setEnablePlaySound(MainActivity.this, false);
                                }
                            })
                            .show();

                }
            }
        });

        // Resolves the default ringtone URI once. The Ringtone plays ring previews and the single
        // MediaPlayer plays music previews. The MediaPlayer is released in onDestroy.
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(this);

            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();

            ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
            mediaPlayer = new MediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning the switch on hides the cover, shows the notification, starts the limiter and stores
     * true. An interstitial loads only when the stored flag was false before, so only an off-to-on
     * change triggers it. Turning it off with a pattern set asks for an unlock with 1005, and the
     * limiter keeps running until that result returns OK. Without a pattern it shows the cover,
     * stops the limiter and stores false at once.
     */
    void setupAppSwitch()
    {
        SwitchCompat appStartSwitch = (SwitchCompat)findViewById(R.id.app_use_on_off_switch);
        appStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    findViewById(R.id.setting_main_layout_disable_cover).setVisibility(View.GONE);
                    boolean wasUse=PreferenceStore.getUseApp(MainActivity.this);
                    NotificationHelper.showNotification(getApplicationContext());
                    VolumeLimiterService.startLimiter(getApplicationContext());
                    PreferenceStore.setUseApp(MainActivity.this,true);

                    if(!wasUse)
                    {
                        loadInterstitialAd();
                    }


                }else {
                    if (PatternLockState.hasPattern(MainActivity.this)) {
                        PatternLockState.requestUnlock(MainActivity.this, 1005);
                    } else {
                        findViewById(R.id.setting_main_layout_disable_cover).setVisibility(View.VISIBLE);
                        VolumeLimiterService.stopLimiter(getApplicationContext());
                        PreferenceStore.setUseApp(MainActivity.this, false);
                    }
                }
            }
        });
        // Applied after the listener is attached. When the stored flag is true, this change from
        // unchecked runs the on branch, which restarts the limiter. wasUse is then already true,
        // so no interstitial loads. When the flag is false, nothing fires and the layout's cover
        // stays as inflated.
        appStartSwitch.setChecked(PreferenceStore.getUseApp(this));
    }



    /**
     * Restores both notice flags before attaching listeners, so restoring them does not write
     * back. On Android O and later the status-bar option is hidden, while its stored flag is still
     * loaded.
     */
    void setupNotices() {
        noticeLimitCheckbox = (CustomCheckbox) findViewById(R.id.notice_limit_volume);
        noticeStatusBarCheckbox = (CustomCheckbox) findViewById(R.id.notice_always_notice_bar);

        boolean isNoticeLimit = PreferenceStore.getAlertPopup(this);
        boolean isNoticeStatusBar = PreferenceStore.getVisibleNotiBar(this);

        noticeLimitCheckbox.setChecked(isNoticeLimit);
        noticeStatusBarCheckbox.setChecked(isNoticeStatusBar);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            noticeStatusBarCheckbox.setVisibility(View.GONE);
        }


        noticeLimitCheckbox.setOnCheckedListener(new CustomCheckbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean b) {
                // Stores the popup-alert flag. The analytics call is wrapped on its own so a
                // logging error cannot undo the stored choice.
                PreferenceStore.setAlertPopup(MainActivity.this, b);

                try {
                    logEvent("Action", "alert", b ? "on" : "off");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Stores the status-bar flag first, then shows or cancels the notification to match it,
        // logging "on" or "off".
        noticeStatusBarCheckbox.setOnCheckedListener(new CustomCheckbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean b) {
                try {
                    PreferenceStore.setVisibleNotiBar(MainActivity.this, b);

                    if (b) {
                        NotificationHelper.showNotification(MainActivity.this);
                        logEvent("Action", "statusbar", "on");
                    } else {
                        NotificationHelper.cancelNotification(MainActivity.this);
                        logEvent("Action", "statusbar", "off");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-syncs both radio groups from PreferenceStore each time the window regains focus, for
     * example after a dialog closes or another activity returns. A value stored while the window
     * was unfocused then shows on screen. When that value differs from the current selection,
     * check() also runs the group's listener.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            try {
                updateMaxVolumeMode();
                updateFreezeMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the menu stays empty even though true is returned.
        return true;
    }

    /**
     * Releases the banner and the preview MediaPlayer before super.onDestroy. Errors are printed
     * so super is still called.
     */
    @Override
    public void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            showAppOpenAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Stops any ringtone or media preview so no sound keeps playing after the screen is left.
        stopPlayback();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1006:
                restartLimiterService();
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Asks for the pattern on every resume while a pattern exists, unless a 1004 unlock has just
     * succeeded. A cancelled unlock finishes the activity in onActivityResult. The flag is cleared
     * whenever no request is made, so one successful unlock covers exactly one resume.
     */
    @Override
    protected void onResume() {
        Handler handler=new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        },500);

        super.onResume();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (!patternUnlocked && PatternLockState.hasPattern(MainActivity.this)) {
                    log("pattern : start ==============");
                    PatternLockState.requestUnlock(MainActivity.this, 1004);
                } else {
                    patternUnlocked = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Posts the start to the main looper, so it runs after the current callback, permission or
     * activity result, has returned.
     */
    void restartLimiterService() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VolumeLimiterService.startLimiter(getApplicationContext());
            }
        });
    }

    /**
     * Gives the ListView a fixed height equal to all rows plus their dividers, so every row shows
     * without internal scrolling. For example, three rows of 60 px with a 2 px divider give 3 * 60
     * + 2 * 2 = 184 px. The null adapter and null view cases return without changing anything.
     */
    public void fitListViewToContent(ListView listView) {
        if (listView == null) {
            return;
        }

        try {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }

            int totalHeight = 0;
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
                try {
                    // Each row is built fresh with no convertView, only to measure it. A row that
                    // throws or returns null adds no height.
                    View listItem = listAdapter.getView(i, null, listView);
                    if (listItem != null) {
                        // Both specs are 0, which is MeasureSpec.UNSPECIFIED, so each row reports
                        // its natural height.
                        listItem.measure(0, 0);

                        totalHeight += listItem.getMeasuredHeight();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The divider count is one less than the row count. onPostExecute only calls this with
            // at least one row.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops whichever preview is playing. It is called from onPause, from the play-sound box when
     * unchecked, and from the radio listener for the bluetooth and not_use modes.
     */
    public void stopPlayback() {
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse of freezeModeListener: stored 0, 1 or 2 selects now, when_screen_off or not_use, and
     * any other value selects not_use. If the selection changes, check() runs the listener, which
     * stores the mode for the new selection.
     */
    void updateFreezeMode() {
        int freezeMode = PreferenceStore.getEnableFreezeMode(this);

        switch (freezeMode) {
            case 2:
            default:
                freezeModeGroup.check(R.id.radio_freeze_volume_opt_not_use);
                break;
            case 1:
                freezeModeGroup.check(R.id.radio_freeze_volume_opt_when_screen_off);
                break;
            case 0:
                freezeModeGroup.check(R.id.radio_freeze_volume_opt_now);
                break;
        }

        if (2 == freezeMode) {
            freezeCoverView.setVisibility(View.VISIBLE);
        } else {
            freezeCoverView.setVisibility(View.GONE);
        }
    }

    /**
     * Reverse of maxVolumeModeListener: stored 0 to 4 select the matching radio button, and any
     * other value selects always. The cover is visible only for stored mode 3.
     */
    void updateMaxVolumeMode() {
        int checkMode = PreferenceStore.getVolumeCheckMode(this);

        switch (checkMode) {
            case 4:
                maxVolumeModeGroup.check(R.id.radio_max_volume_limit_opt_connected_bluetooth);
                break;
            case 1:
                maxVolumeModeGroup.check(R.id.radio_max_volume_limit_opt_connected_headset);
                break;
            case 2:
                maxVolumeModeGroup.check(R.id.radio_max_volume_limit_opt_unconnected_headset);
                break;
            case 3:
                maxVolumeModeGroup.check(R.id.radio_max_volume_limit_opt_not_use);
                break;
            case 0:
            default:
                maxVolumeModeGroup.check(R.id.radio_max_volume_limit_opt_always);
                break;
        }

        if (3 == checkMode) {
            maxVolumeCoverView.setVisibility(View.VISIBLE);
        } else {
            maxVolumeCoverView.setVisibility(View.GONE);
        }
    }

    /**
     * A no-op, so the log calls in onResume and onActivityResult produce no output.
     */
    public static final void log(Object t) {
        // Debug logging is disabled.
    }

    /**
     * Routes the results of this screen's requests. 1001 is the app picker, 1002 sets a pattern,
     * 1003 clears one, 1004 unlocks on resume, 1005 unlocks to turn the app off, and 1006 is the
     * permission screen. Everything runs inside one try, so an error in one case only skips that
     * case, and super still runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 1001: {
                    if (resultCode == RESULT_OK) {
                        // data is only read after RESULT_OK, and a missing package_name extra adds
                        // nothing.
                        String packageName = data.getStringExtra("package_name");
                        if (packageName != null) {
                            PackageManager pm = MainActivity.this.getPackageManager();
                            ApplicationInfo ai = null;
                            try {
                                ai = pm.getApplicationInfo(packageName, 0);
                            }  catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // Uses the installed label when the package resolves and "???" when it
                            // does not. The toast shows the name that will be stored.
                            String appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "???");
                            Toast.makeText(this, appName, Toast.LENGTH_SHORT).show();

                            AppItem item = new AppItem(appName, packageName);
                            IgnoredAppsTable.getSharedInstance().addApp(item);

                            logEvent("Action", "add app", packageName);
                            reloadAppList();
                        }
                    }
                }
                break;

                case 1004: {
                    if (resultCode == RESULT_OK) {
                        log("pattern : unlock ==============");
                        patternUnlocked = true;
                    } else {
                        log("pattern : cancel ==============");
                        // A cancelled or failed unlock closes the activity, so the settings cannot
                        // be reached without the pattern.
                        finish();
                    }
                }
                break;
                case 1002: {
                    if (resultCode == RESULT_OK) {
                        // The checkbox follows the outcome: checked only when a pattern was
                        // actually set.
                        kidsLockCheckbox.setChecked(true);
                    } else {
                        kidsLockCheckbox.setChecked(false);
                    }
                }
                break;
                case 1003: {
                    if (resultCode == RESULT_OK) {
                        // After a successful unlock, the pattern is cleared and the box unchecked.
                        // A failed unlock keeps both.
                        kidsLockCheckbox.setChecked(false);
                        PatternLockState.clearPattern(MainActivity.this);
                    } else {
                        kidsLockCheckbox.setChecked(true);
                    }
                }
                break;

                case 1005: {
                    // Completes the switch-off that setupAppSwitch deferred: shows the cover,
                    // stops the limiter and stores false. It also clears the pattern and unchecks
                    // kids lock, so the lock is removed together with the app being turned off.
                    if (resultCode == RESULT_OK) {
                        findViewById(R.id.setting_main_layout_disable_cover).setVisibility(View.VISIBLE);
                        VolumeLimiterService.stopLimiter(getApplicationContext());
                        PreferenceStore.setUseApp(MainActivity.this, false);
                        kidsLockCheckbox.setChecked(false);
                        PatternLockState.clearPattern(MainActivity.this);
                    }

                }
                break;

                case 1006: {
                    // The permission screen's result restarts the limiter whatever the result code
                    // is.
                    restartLimiterService();
                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends a "select_content" event with action as "menu" and label as "status". category is not
     * included in the event. Any error, including during first-time instance creation, is printed
     * and ignored.
     */
    public void logEvent(String category, String action, String label) {
        try {
            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle parameters = new Bundle();
            parameters.putString("menu",action);
            parameters.putString("status",label);
            analytics.logEvent("select_content", parameters); // log event
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * installedApps is filled by loadInstalledApps on a background thread. allApps is only
     * replaced on the UI thread in onPostExecute, so getCount and getView only ever see a finished
     * list.
     */
    private class AppListAdapter extends BaseAdapter {
        private Context context = null;

        public ArrayList<AppItem> allApps = null;
        public ArrayList<AppItem> installedApps = null;

        public AppListAdapter(Context c) {
            super();
            context = c;
        }

        /**
         * Uses getPackageInfo as a probe. Resolving means installed, and NameNotFoundException
         * means not installed.
         */
        public boolean isInstalled(PackageManager pm, String packageName) {
            boolean result = false;

            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        /**
         * Builds a new list from IgnoredAppsTable, keeping installed packages and removing
         * uninstalled ones from the table. An unexpected exception removes that entry and stops
         * the scan, so later entries are neither kept nor checked until the next load. The kept
         * apps are sorted with AppItem.LABEL_COMPARATOR.
         */
        public void loadInstalledApps() {

            installedApps = new ArrayList<>();

            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }


            ArrayList<AppItem> apps = IgnoredAppsTable.getSharedInstance().getIgnoredAppInfos(this.context);
            if (apps != null && apps.size() > 0) {

                for (AppItem i : apps) {
                    try {
                        if (isInstalled(packageManager, i.packageName)) {
                            installedApps.add(i);
                        } else {
                            IgnoredAppsTable.getSharedInstance().removeApp(i.packageName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        IgnoredAppsTable.getSharedInstance().removeApp(i.packageName);
                        break;
                    }
                }


                Collections.sort(installedApps, AppItem.LABEL_COMPARATOR);
            }
        }

        @Override
        public int getCount() {
            // Zero until the first load finishes, which keeps the list empty while loading.
            return allApps != null ? allApps.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no item object or id, which is why the delete click reads the package
            // name from the row's hidden TextView.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses a convertView and its AppViewHolder tag when one is given, and otherwise inflates
         * list_item_layout and caches its three views. The icon is only replaced when loadIcon
         * returns a drawable.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View rowView = view;
            AppViewHolder viewHolder;

            if (rowView == null) {
                viewHolder = new AppViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.list_item_layout, null);
                viewHolder.iconView = (ImageView) rowView.findViewById(R.id.app_icon);
                viewHolder.nameView = (TextView) rowView.findViewById(R.id.app_name);
                viewHolder.packageView = (TextView) rowView.findViewById(R.id.app_package);
                // The package view is hidden but still filled below, because the delete handler
                // reads the package name from it.
                viewHolder.packageView.setVisibility(View.GONE);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (AppViewHolder) rowView.getTag();
            }

            AppItem item = allApps.get(position);
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            Drawable drawable = item.loadIcon(packageManager);
            if (drawable != null) {
                viewHolder.iconView.setImageDrawable(drawable);
            }

            viewHolder.nameView.setText(item.label);
            viewHolder.packageView.setText(item.packageName);

            return rowView;
        }
    }

    private class AppViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView packageView;
    }

    private ListView appListView = null;
    private AppListAdapter appListAdapter = null;
    private View loadingView = null;

    /**
     * Shows either the loading view or the list, never both. The list's final visibility is
     * decided after loading in onPostExecute.
     */
    private void showAppLoading(boolean visible) {
        try {
            if (visible) {
                loadingView.setVisibility(View.VISIBLE);
                appListView.setVisibility(View.GONE);
            } else {
                appListView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading view on the UI thread, runs the table and PackageManager work in the
     * background, then swaps the finished list into the adapter back on the UI thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showAppLoading(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                appListAdapter.loadInstalledApps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            try {
                // Hands the finished list to the adapter in one assignment, then tells the
                // ListView to redraw.
                appListAdapter.allApps = appListAdapter.installedApps;
                appListAdapter.notifyDataSetChanged();
                showAppLoading(false);

                // An empty list is hidden. Otherwise its height is refit, since the number of rows
                // may have changed.
                if (appListAdapter.getCount() == 0) {
                    appListView.setVisibility(View.GONE);
                } else {
                    appListView.setVisibility(View.VISIBLE);
                    fitListViewToContent(appListView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clearing the reference lets reloadAppList start the next load.
            loadTask = null;
        }

    }

    LoadAppsTask loadTask = null;

    /**
     * Drops the call while a load is still pending or running, so a delete or add made during a
     * load does not queue a second pass. The table is still changed, and the next reload shows it.
     */
    private void reloadAppList() {
        if(loadTask!=null && !loadTask.isCancelled())
        {
            return;
        }

        loadTask = new LoadAppsTask();
        try {
            loadTask.execute();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Below Android M it returns true, since runtime permissions do not apply there. Otherwise it
     * returns true only when every permission is held. If any is missing, it starts a request with
     * code 1006 and returns false.
     */
    protected boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (!PermissionHelper.hasPermissions(this,PermissionHelper.permissions)) {
                PermissionHelper.requestPermissionsWithRationale(this,PermissionHelper.permissions,PermissionHelper.extraPermissions,1006,"",null,"");
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * Requests an interstitial with AD_UNIT_ID_PRIMARY. On load it stores the ad and shows it at
     * once, then attaches the content callback that clears the stored reference after dismissal or
     * failure. A load failure clears the reference and logs the error's domain, code and message.
     */
    public void loadInterstitialAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(
                    this,
                    AdUnitIds.AD_UNIT_ID_PRIMARY,
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            Log.i("MainActivity", loadAdError.getMessage());
                            interstitialAd = null;

                            Log.i("MainActivity",String.format("domain: %s, code: %d, message: %s",
                                    loadAdError.getDomain(),
                                    loadAdError.getCode(),
                                    loadAdError.getMessage()));
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            try {
                                interstitialAd = ad;
                                Log.i("MainActivity", "onAdLoaded");

                                showInterstitialAd();
                                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when the ad is dismissed.
                                        // Set the ad reference to null so you don't show the ad a second time.
                                        Log.d("TAG", "The ad was dismissed.");
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        // Set the ad reference to null so you don't show the ad a second time.
                                        Log.d("TAG", "The ad failed to show.");
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                            }catch (Exception e)
                            {
                            }
                        }
                    });
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored interstitial only if one is loaded, and does nothing while it is null.
     */
    private void showInterstitialAd() {
        try {
            if (interstitialAd != null) {
                interstitialAd.show(this);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the InitApp singleton and does nothing when that instance is null. The
     * completion callback is empty, so the screen takes no action once the ad finishes.
     */
    private void showAppOpenAd() {
        InitApp initApp = InitApp.getInstance();
        if (initApp != null) {
            initApp.showAdIfAvailable(
                    MainActivity.this,
                    new InitApp.AdShownCallback() {
                        @Override
                        public void onFinished() {
                        }
                    });
        }
    }
}
