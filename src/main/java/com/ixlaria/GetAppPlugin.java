/*
 * Lists, launches and inspects apps on the device for a Cordova web page. execute picks a branch
 * by the action string and reads its inputs from args by fixed index: 0 is usually a package name,
 * 1 a URI, and 2 the name placed in failure messages. Each branch answers through the
 * callbackContext. The "open" branch goes through handleMap, which picks a handler for each map
 * package; the helpers rethrow so that execute can send the error. Only the search branch returns
 * true; every other branch falls through to return false after it has sent its result.
 */
package com.ixlaria;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class GetAppPlugin extends CordovaPlugin
{
    public String appName     = "";
    public String packageName = "";
    public String versionName = "";
    public int versionCode    = 0;
    public Drawable appIcon = null;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {

        // Every installed package is visited, but only packages without FLAG_SYSTEM are added. If
        // no package qualifies, the result is an empty object with no "app" key.
        if (action.equals("showapp")) {
            Context context = cordova.getActivity().getApplicationContext();

            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packageInfos = packageManager
                    .getInstalledPackages(0);
            int size = packageInfos.size();
            List<JSONObject> appList = new ArrayList<JSONObject>();
            JSONObject result = new JSONObject();

            for (int i = 0; i < size; i++) {
                JSONObject app = new JSONObject();
                PackageInfo packageInfo = packageInfos.get(i);
                app.put("name", packageManager.getApplicationLabel(packageInfo.applicationInfo).toString());
                app.put("packagename", packageInfo.packageName);
                app.put("versionname", packageInfo.versionName);
                System.out.println(packageInfo.packageName);
                // 只保留非系统应用
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    Drawable icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                    // Some drawables report an intrinsic size of -1, and createBitmap rejects
                    // sizes of zero or less. Clamping with max(-1, 1) gives a 1x1 bitmap instead
                    // of an exception.
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
                    // A drawable paints inside its bounds. Without these bounds the canvas would
                    // receive nothing and the PNG would be blank.
                    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    icon.draw(new Canvas(bitmap));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    // NO_WRAP keeps the base64 text on one line, so the data URL contains no
                    // newlines.
                    app.put("icon", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                    appList.add(app);
                    // The key is written again after each addition. This way it appears only once
                    // at least one app has qualified.
                    result.put("app", appList);
                }
            }
            callbackContext.success(result);
        }

        //打开地图应用
        if (action.equals("open")) {
            // args[0] picks the map package and args[1] carries the map URI. Any exception thrown
            // inside handleMap produces an error that contains args[2].
            Context context = cordova.getActivity().getApplicationContext();

            try{
                handleMap(args,context);
            }catch (Exception e)
            {
                callbackContext.error(args.getString(2) + "应用未安装，立刻下载？");

            }

            callbackContext.success("成功");
        }

        //根据应用名传递用户信息打开应用
        if (action.equals("openWithUrl")) {
            Context context = cordova.getActivity().getApplicationContext();
            PackageManager packageManager = context.getPackageManager();

            try{
                // Any exception in this block is reported as "not installed", including a lookup
                // that finds no launchable activity or a missing args index.
                Intent it = packageManager.getLaunchIntentForPackage(args
                        .getString(0));
                List<ResolveInfo> resolveinfoList = packageManager
                        .queryIntentActivities(it,
                                PackageManager.MATCH_DEFAULT_ONLY);
                // An empty resolution list means no activity on the device accepts the launch
                // intent.
                if (resolveinfoList.size() > 0) {


                        // The strings at args 3 to 6 are attached as string extras, for the
                        // launched app to read under these keys.
                        String userName = args.getString(3);
                        String flag = args.getString(4);
                        String time = args.getString(5);
                        String key = args.getString(6);
                        it.putExtra("userName", userName);
                        it.putExtra("flag",flag);
                        it.putExtra("time",time);
                        it.putExtra("key",key);


                    context.startActivity(it);
                }
                else{
                    callbackContext.error(args.getString(2) + "应用未安装，立刻下载？");

                }
            }catch (Exception e)
            {
                callbackContext.error(args.getString(2) + "应用未安装，立刻下载？");

            }

            callbackContext.success("成功");
        }

        //判断某个应用是否能打开
        if (action.equals("checkApp")) {
            Context context = cordova.getActivity().getApplicationContext();
            PackageManager packageManager = context.getPackageManager();

            try{
                // This performs the same lookup as openWithUrl but launches nothing. Only args[0]
                // and args[2] are used.
                Intent it = packageManager.getLaunchIntentForPackage(args
                        .getString(0));
                List<ResolveInfo> resolveinfoList = packageManager
                        .queryIntentActivities(it,
                                PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveinfoList.size() <= 0) {
                    callbackContext.error(args.getString(2) + "应用未安装，立刻下载？");

                }
            }catch (Exception e)
            {
                callbackContext.error(args.getString(2) + "应用未安装，立刻下载？");

            }

            callbackContext.success("成功");
        }

        //下载软件
        if (action.equals("downloadApp")) {
            Context context = cordova.getActivity().getApplicationContext();
            try {
                // args[1] is opened by whatever app handles ACTION_VIEW for that URI. NEW_TASK is
                // needed because the start comes from the application context, not from an
                // activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(1)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                callbackContext.success("成功");
            } catch (Exception e) {
                // On failure the trace is only printed, and the page receives no callback.
                e.printStackTrace();
            }
        }
        if (action.equals("getNewApp")) {
            Context context = cordova.getActivity().getApplicationContext();

            try {
                // This uses the same handling as downloadApp: it views args[1] in a new task, and
                // failures send no callback.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(1)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                callbackContext.success("成功");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //判断某个应用是否在运行
        if (action.equals("isrunning")) {
            boolean isAppRunning = false;
            Context context = cordova.getActivity().getApplicationContext();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // At most 100 tasks are examined. On recent Android versions this call returns only
            // the caller's own tasks.
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
            String MY_PKG_NAME = args.getString(0);
            for (ActivityManager.RunningTaskInfo info : list) {
                // A task matches if the package owns either its top activity or its base activity.
                // The answer is sent as 1 or 0.
                if (info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
                    isAppRunning = true;
                    //找到运行的源
                    break;
                }
            }

            if(isAppRunning){
                callbackContext.success(1);
            }
            else
            {
                callbackContext.success(0);
            }

        }

        if (action.equals("getimei")){
            callbackContext.success(DeviceImeiNumber());
        }

        if (action.equals("search")) {
            String isexist = "";
            String path ="";
            String filename = "";
             // args[0] is the directory to scan and args[1] is a substring to look for in entry
             // names.
             path = args.getString(0);
             filename = args.getString(1);

            File f = new File(path);
            // listFiles returns null when the path is not a readable directory. The loop below
            // substitutes an empty array, so the result is "0".
            File[] files = f.listFiles();
            for(File file : files != null ? files : new File[0] ){
                // Any entry whose name contains the substring sets "1". For example, "abc" inside
                // "xabc.apk" gives indexOf 1, and an empty substring matches every entry.
                if (file.getName().indexOf(filename)>=0){
                        isexist= "1" ;
                }
            }
            if (isexist.equals(""))
                isexist = "0";

            callbackContext.success(isexist);
            return true;
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes false here.
     */
    private boolean isInstalled(String packageName) {
        try {
            cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only the two package names below are handled. Any other args[0] does nothing, and "open"
     * then reports success.
     */
    private void handleMap(JSONArray array,Context context) throws Exception {
        try {
            if("com.baidu.BaiduMap".equals(array.getString(0))){
                handleBaiDuMap(array,context);
            }else if ("com.autonavi.minimap".equals(array.getString(0))) {
                handleGaoDeMap(array,context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after logging so that the catch in execute can send the
            // not-installed error.
            throw e;
        }
    }

    /**
     * 处理百度地图
     * @param array
     * @param context
     */
    private void handleBaiDuMap(JSONArray array,Context context) throws Exception {
        try {
            // args[1] is parsed as an intent URI. Clearing the component and selector, then
            // setting the package, limits the launch to the Baidu map app whatever the URI named.
            Intent intent = Intent.parseUri(array.getString(1), 0);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setPackage("com.baidu.BaiduMap");
            // setFlags replaces any flags that came from the parsed URI, leaving only NEW_TASK,
            // which a start from the application context needs.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent); //启动调用
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 处理高德地图
     * @param array
     * @param context
     */
    private void handleGaoDeMap(JSONArray array,Context context) throws Exception {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(array.getString(1)));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.autonavi.minimap");

            // Installation is checked before launching. A missing app becomes an
            // ActivityNotFoundException, which execute turns into the download prompt.
            if (isInstalled("com.autonavi.minimap")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent) ;
            } else {
                throw new ActivityNotFoundException("com.autonavi.minimap");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String DeviceImeiNumber(){

        // The telephony service needs the READ_PHONE_STATE permission. Its device ID is returned
        // unchanged to the getimei callback.
        TelephonyManager telephonyManager = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();

    }
}
