/*
 * Works out which app version string to report, from three sources: the installed package's
 * versionName, values saved in the private preferences file "kkmw", and the app_version a remote
 * endpoint returns. getServerVersion passes a URL to SimpleHttpGetRequest. Its completion callback
 * hands the parsed version to the listener, or the installed version when the request or parse
 * fails, so setOnRequestCompleteListener must be called first for the result to be seen.
 * getAppVersion compares the saved value with the installed one through getMaxVersion, while the
 * snapshot pair keeps a second string under its own key that nothing here compares. Every
 * preference and package lookup uses kkApplication's static context, so kkApplication.onCreate
 * must have run.
 */
package com.milara.cordova;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * 版本判断工具类
 */
public class CLVersionTools {
    /**
     * Preference keys inside the "kkmw" file: saveAppVersion and getAppVersion share the first,
     * and the snapshot pair shares the second, so renaming either one loses the values already
     * stored on devices.
     */
    private String APP_VERSION_KEY = "APP_VERSION_KEY";
    private String APP_VERSION_SNAP_KEY = "APP_VERSION_SNAP_KEY";

    private CordovaWebView mainWebView;

    //从服务器获取最新版本的url: the system property update.server (scheme://host:port), then this path
    private static final String DEFAULT_UPDATE_SERVER = "https://updates.example";
    private static final String GET_LAST_VERSION_PATH = "/v0.1/public/codepush/get_last_version_by_deployment_key?deploymentKey=";
    static final int readTimeout      = 10000;  //毫秒
    static final int connectTimeout  = 5000;   //毫秒

    public interface OnRequestCompleteListener {
        void onRequestComplete(String result);
    }

    private SimpleHttpGetRequest.OnRequestCompleteListener listener;

    public void setOnRequestCompleteListener(SimpleHttpGetRequest.OnRequestCompleteListener listener){
        this.listener = listener;
    }

    //获取服务器最新版本号
    public void getServerVersion(){
        // The base comes from the update.server system property when it is set, and from the
        // default otherwise; the path ends with the deploymentKey query parameter, so the appended
        // key becomes its value.
        String requestUrl = System.getProperty("update.server", DEFAULT_UPDATE_SERVER) + GET_LAST_VERSION_PATH + "YOUR_DEPLOYMENT_KEY";
        Log.d("dino", "请求地址 " + requestUrl);
        SimpleHttpGetRequest req = new SimpleHttpGetRequest();
        req.setOnRequestCompleteListener(new SimpleHttpGetRequest.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(String result) {
                // Falls back in two cases, a null result and a body that getDicWithJSON turns into
                // an empty string; either way the listener receives the installed versionName
                // rather than nothing.
                String resultInfo;
                if(result == null){
                    resultInfo = getAppSystemVersion();
                } else {
                    resultInfo = getDicWithJSON(result);
                    // A response without a readable app_version counts as a failed request.
                    if (resultInfo.isEmpty()){
                        resultInfo = getAppSystemVersion();
                    }
                }

                // With no listener set, the resolved version is computed and then dropped.
                if (listener!=null){
                    listener.onRequestComplete(resultInfo);
                }
            }
        });
        req.execute(requestUrl);
    }

    //json 解析
    public String getDicWithJSON(String jsonStr){
        // Returns "" when the text is not a JSON object or has no app_version key, because
        // getString throws JSONException on a missing key; callers treat "" as a failure.
        try {
            JSONObject object = new JSONObject(jsonStr);
            return object.getString("app_version");
        } catch (Exception e){
            e.printStackTrace();
            Log.e("dino", "json解析失败:" + e.getMessage());
            return "";
        }
    }

    // 获取本地版本号
    public String getAppVersion(){
        // When nothing has been saved, the default is the installed version itself, so
        // getMaxVersion compares two equal strings and returns it; for example, saved "1.2.0" with
        // installed "1.1.1" yields "1.2.0".
        Context ctx = kkApplication.getContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("kkmw", Context.MODE_PRIVATE);
        String savedVersion = sharedPreferences.getString(APP_VERSION_KEY, this.getAppSystemVersion());
        String appSystemVersion = this.getAppSystemVersion();

        //如果两个版本号版本太低 应该怎么处理？？？！！！
        return getMaxVersion(savedVersion, appSystemVersion);
    }

    //保存服务器时时版本号到本地  保存本地版本号还得取决于整包安装包
    public void saveAppVersion(String version){
        Context ctx = kkApplication.getContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("kkmw", Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate getAppVersion already sees the new value.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(APP_VERSION_KEY, version);
        Log.d("dino", "成功保存版本号" + version + "到本地");
        editor.apply();
    }

    // 获取本地储存的快照版本号
    public String getSnapAppVersion(){
        Context ctx = kkApplication.getContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("kkmw", Context.MODE_PRIVATE);
        // Empty string until saveSnapAppVersion has run; getAppVersion never reads this key.
        return sharedPreferences.getString(APP_VERSION_SNAP_KEY, "");
    }

    //保存服务器时时版本号到本地  保存本地版本号还得取决于整包安装包
    public void saveSnapAppVersion(String version){
        Context ctx = kkApplication.getContext();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("kkmw", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(APP_VERSION_SNAP_KEY, version);
        Log.d("dino", "成功保存临时版本号" + version + "到本地");
        editor.apply();
    }

    // 获取应用内置版本号
    public String getAppSystemVersion(){
        try {
            // Looks up the app's own package by its own name and returns that package's
            // versionName; "" is returned only if NameNotFoundException is thrown.
            PackageInfo packageInfo = kkApplication.getContext().getPackageManager()
                    .getPackageInfo(kkApplication.getContext().getPackageName(),0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    //返回本地版本号与服务器版本号比较的取大值
    public String getMaxVersion(String localVersion, String systemVersion){
        //判断并存储版本号
        String[] local = localVersion.split("\\.");
        String[] system = systemVersion.split("\\.");
        //版本号标准情况，先完成逻辑，后完成判断
        if (local.length == system.length &&  local.length == 3){
            //本地保存的版本
            int localMajor = Integer.parseInt(local[0]);
            int localMinor = Integer.parseInt(local[1]);
            int localRevision = Integer.parseInt(local[2]);
            //安装包版本
            int systemMajor = Integer.parseInt(system[0]);
            int systemMinor = Integer.parseInt(system[1]);
            int systemRevision = Integer.parseInt(system[2]);

            //取大版本号
            if (localMajor > systemMajor){
                return localVersion;
            } else if (localMajor == systemMajor){
                if (localMinor > systemMinor){
                    return localVersion;
                } else if (localMinor == systemMinor){
                    // Equal versions return the local string.
                    if (localRevision >= systemRevision){
                        return localVersion;
                    } else {
                        return systemVersion;
                    }
                } else {
                    return systemVersion;
                }
            } else {
                return systemVersion;
            }
        } else {

            //本地版本号有问题怎么处理 此处应该考虑
            Log.d("dino", "服务器返回的版本号格式不对");
            // If either side does not have three parts, the local value is returned unchanged; for
            // example, "1.2" against "1.1.1" gives "1.2".
            return localVersion;
        }

    }
}
