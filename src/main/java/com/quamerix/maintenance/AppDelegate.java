/*
 * Sets up the process at start-up: it registers itself as an observer of the whole process
 * lifecycle, configures the Linka API kit with an AppLinkaAPIManager, builds the Prefs store and
 * then offers a launcher shortcut once. The process lifecycle callbacks log each event, and on
 * resume and pause they also post a string on the default EventBus and update the static
 * visibility flag. Activities can set that same flag through activityResumed and activityPaused.
 * The created instance is kept in a static field for getInstance.
 */
package com.quamerix.maintenance;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import de.greenrobot.event.EventBus;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.widget.LockController;
import com.pixplicity.easyprefs.library.Prefs;

public class AppDelegate extends Application implements LifecycleObserver {

    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    public static AppDelegate instance;
    public static boolean IS_API_MERCHANT = false;

    /**
     * Always the inverse of the QuameRix flag stored by the API kit.
     */
    public static boolean getIsApi() {
        return !LinkaMerchantAPIServiceImpl.getIsQuameRix();
    }

    /**
     * Written only by activityResumed and activityPaused; the process lifecycle callbacks never
     * touch it.
     */
    public static boolean isForeground=false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
        isForeground = true;
    }

    public static void activityPaused() {
        activityVisible = false;
        isForeground = false;
    }

    /**
     * Has two writers, the static activity hooks and the process-level resumed and paused
     * callbacks, so it holds whatever the last of them wrote.
     */
    private static boolean activityVisible;

    static String logTag="AppDelegate";

    public static AppDelegate getInstance() {
        return instance;
    }



    public static LockController currentLockController;

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void created() {
        LogHelper.e(logTag, "ON_CREATE");
    }

    /**
     * Broadcasts the launcher INSTALL_SHORTCUT action pointing at MainActivity, guarded by the
     * SHORTCUT_ADDED flag in the Prefs store; Prefs must already be built when this runs.
     */
    void addShortcut(){
        SharedPreferences prefs= Prefs.getPreferences();
        if (prefs.getBoolean("SHORTCUT_ADDED", false)) return;
        Intent shortcutIntent = new Intent(getApplicationContext(),
                MainActivity.class);

        // When the shortcut is fired, NEW_TASK with CLEAR_TOP drops any activities stacked above
        // an existing MainActivity in its task.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                getApplicationContext(),
                R.mipmap.ic_launcher));

        addIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        // The flag is saved whether or not a launcher acts on the broadcast, so the shortcut is
        // not offered again; commit writes it synchronously.
        SharedPreferences.Editor prefEditor=prefs.edit();
        prefEditor.putBoolean("SHORTCUT_ADDED", true);
        prefEditor.commit();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void paused() {
        LogHelper.e(logTag, "ON_PAUSE");
        // The flag changes only after the post, so a subscriber that runs during the post still
        // sees the old visibility.
        EventBus.getDefault().post("APP_ON_PAUSE");
        activityVisible=false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resumed() {
        LogHelper.e(logTag, "ON_RESUME");
        EventBus.getDefault().post("APP_ON_RESUME");
        activityVisible=true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        LogHelper.e(logTag, "ON_START");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        LogHelper.e(logTag, "ON_STOP");
    }
    public String getSecureAndroidId(){
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here makes created, started, resumed, paused and stopped follow the process
        // as a whole, through AppDelegate_LifecycleAdapter, rather than any single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        LinkaAPIServiceConfig.initialize(this);
        // AppLinkaAPIManager answers the LinkaMerchantAPIProtocol calls for keys, location and
        // device id.
        LinkaAPIServiceConfig.setAPIProtocol(new AppLinkaAPIManager(this));

        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission
                    .ACCESS_COARSE_LOCATION);

        }
        instance=this;
        // Prefs has to be built before addShortcut, which reads Prefs.getPreferences(); the store
        // is named after the package and uses the default shared preferences.
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        LinkaAPIServiceConfig.initialize(this);
        addShortcut();

    }

    // This method for using on terminating app
    @Override
    public void onTerminate() {
        super.onTerminate();

    }
}
