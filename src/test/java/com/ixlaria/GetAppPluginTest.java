/*
 * Robolectric tests that drive each action of the Cordova plugin through execute() and check the
 * result text, started intents or faked system state. setUp builds the real activity and takes the
 * plugin instance its web view registered, so every test talks to the same plugin the app would
 * use. Package-manager, activity-manager and telephony shadows stand in for the device. Each test
 * then reads back what the plugin started or answered.
 */
package com.ixlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.qualalio.flightcar.MainActivity;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GetAppPluginTest
{
    /**
     * The rule gives each test a fresh empty directory, which the search test fills with files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private GetAppPlugin plugin;
    /**
     * Records the activities the plugin starts; getNextStartedActivity hands them back in order
     * and returns null once none are left.
     */
    private ShadowApplication app;

    /** Keeps the first result: Cordova's CallbackContext sends only the first. */
    private static class Recorder extends CallbackContext
    {
        PluginResult result;
        /**
         * The callback id is only a label here, and the web view can be null because the override
         * below never passes results on.
         */
        Recorder() { super("1", null); }
        @Override public void sendPluginResult(PluginResult r) { if (result == null) result = r; }
    }

    @Before
    public void start()
    {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The plugin is fetched from the plugin manager of the web view the activity built, not
        // constructed by hand, so it is already initialised the way the app runs it.
        SystemWebView webView = activity.findViewById(100);
        plugin = (GetAppPlugin) webView.getCordovaWebView().getPluginManager().getPlugin("GetAppPlugin");
        app = shadowOf(activity.getApplication());
    }

    /**
     * Runs one action with the given arguments as a JSON array and flattens the first result into
     * a string. An OK result gives just its message, anything else gets an "error: " prefix, so a
     * not-OK result carrying "x" becomes "error: x".
     */
    private String run(String action, Object... args) throws Exception
    {
        Recorder recorder = new Recorder();
        plugin.execute(action, new JSONArray(Arrays.asList(args)), recorder);
        PluginResult r = recorder.result;
        return (r.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error: ")
                + (r.getStrMessage() != null ? r.getStrMessage() : r.getMessage());
    }

    /**
     * Fakes an installed package with version "2.1" and label pkg + " label". When launcher is
     * true it also adds a pkg.Main activity with a MAIN/LAUNCHER filter, which is what the
     * launch-based actions look for.
     */
    private void install(String pkg, int flags, boolean launcher)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = pkg + " label";
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void showappListsOnlyNonSystemApps() throws Exception
    {
        install("com.example.one", 0, true);
        install("com.example.two", 0, false);
        install("com.android.system", ApplicationInfo.FLAG_SYSTEM, false);
        // The "app" field holds the list as a JSON string, so it is parsed a second time.
        JSONArray apps = new JSONArray(new JSONObject(run("showapp")).getString("app"));
        String listed = "";
        for (int i = 0; i < apps.length(); i++) {
            JSONObject s = apps.getJSONObject(i);
            // Each entry becomes "package|label|version|iconIsPng " with a trailing space, so the
            // contains check below matches one whole entry and cannot run into the next.
            listed += s.getString("packagename") + "|" + s.getString("name") + "|" + s.optString("versionname") + "|" + s.getString("icon").startsWith("data:image/png;base64,iVBOR") + " ";
        }
        assertTrue(listed.contains("com.example.one|com.example.one label|2.1|true "));
        // A package with no launcher activity is still listed.
        assertTrue(listed.contains("com.example.two|"));
        // The FLAG_SYSTEM package is left out.
        assertFalse(listed.contains("com.android.system"));
    }

    @Test
    public void openSendsTheMapIntentToItsPackage() throws Exception
    {
        // An intent: URI: the plugin parses it, so the started intent carries its scheme-and-path
        // data and the given package, with no install needed yet.
        String baidu = "intent://map/direction?destination=airport#Intent;scheme=bdapp;end";
        assertEquals("成功", run("open", "com.baidu.BaiduMap", baidu, "百度地图"));
        Intent started = app.getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", started.getPackage());
        assertEquals("bdapp://map/direction?destination=airport", started.getDataString());

        String gaode = "androidamap://route?dname=airport";
        // For this plain URI the package is checked first, so nothing is started until it is
        // installed. The message is built from the display name argument.
        assertEquals("error: 高德地图应用未安装，立刻下载？", run("open", "com.autonavi.minimap", gaode, "高德地图"));
        assertNull(app.getNextStartedActivity());
        install("com.autonavi.minimap", 0, true);
        run("open", "com.autonavi.minimap", gaode, "高德地图");
        started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " com.autonavi.minimap " + gaode,
                started.getAction() + " " + started.getPackage() + " " + started.getDataString());

        // From here on Robolectric refuses to start an activity that nothing resolves, so the
        // intent that worked above now yields the not-installed error.
        app.checkActivities(true);
        assertEquals("error: 百度地图应用未安装，立刻下载？", run("open", "com.baidu.BaiduMap", baidu, "百度地图"));
    }

    @Test
    public void openWithUrlStartsTheAppWithTheUsersData() throws Exception
    {
        install("com.example.one", 0, true);
        // The arguments are package, URL (empty), display name, user name, flag, time and key. The
        // last four come out as string extras on an intent aimed at the launcher activity.
        assertEquals("成功", run("openWithUrl", "com.example.one", "", "One", "li", "2", "20261216", "k1"));
        Intent started = app.getNextStartedActivity();
        assertEquals("com.example.one.Main", started.getComponent().getClassName());
        assertEquals("li 2 20261216 k1", started.getStringExtra("userName") + " " + started.getStringExtra("flag")
                + " " + started.getStringExtra("time") + " " + started.getStringExtra("key"));

        assertEquals("error: Missing应用未安装，立刻下载？", run("openWithUrl", "com.example.missing", "", "Missing", "", "", "", ""));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void checkAppNeedsALaunchActivity() throws Exception
    {
        install("com.example.one", 0, true);
        install("com.example.two", 0, false);
        assertEquals("成功", run("checkApp", "com.example.one", "", "One"));
        // Installed without a launcher activity counts as not installed.
        assertEquals("error: Two应用未安装，立刻下载？", run("checkApp", "com.example.two", "", "Two"));
    }

    @Test
    public void downloadLinksOpenInANewTask() throws Exception
    {
        for (String action : new String[] {"downloadApp", "getNewApp"}) {
            // The first argument is unused here. The URL is opened with ACTION_VIEW, and NEW_TASK
            // must be set.
            assertEquals("成功", run(action, "", "https://example.com/" + action));
            Intent started = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " https://example.com/" + action, started.getAction() + " " + started.getDataString());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void isrunningLooksAtTopAndBaseActivities() throws Exception
    {
        ActivityManager.RunningTaskInfo first = new ActivityManager.RunningTaskInfo();
        first.topActivity = new ComponentName("com.example.top", "com.example.top.Main");
        first.baseActivity = new ComponentName("com.example.home", "com.example.home.Main");
        ActivityManager.RunningTaskInfo second = new ActivityManager.RunningTaskInfo();
        second.topActivity = second.baseActivity = new ComponentName("com.example.two", "com.example.two.Main");
        // A package counts as running if it is either the top or the base activity of any task.
        // Here "com.example.home" appears only as a base activity.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(first, second));
        assertEquals("1", run("isrunning", "com.example.top"));
        assertEquals("1", run("isrunning", "com.example.home"));
        assertEquals("0", run("isrunning", "com.example.none"));
    }

    @Test
    public void getimeiGivesTheDeviceId() throws Exception
    {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        assertEquals("860000000000001", run("getimei"));
    }

    @Test
    public void searchLooksForAPartOfAFileName() throws Exception
    {
        folder.newFile("readme.txt");
        folder.newFile("flightcar-2.apk");
        // Matches on a substring of a file name in the directory: "flight" finds flightcar-2.apk.
        // A directory that does not exist gives "0", not an error.
        assertEquals("1", run("search", folder.getRoot().getPath(), "flight"));
        assertEquals("0", run("search", folder.getRoot().getPath(), "minimap"));
        assertEquals("0", run("search", folder.getRoot().getPath() + "/missing", "flight"));
    }
}
