/*
 * Cordova plugin whose execute method sends each action name from JavaScript to one private
 * handler, which replies through the CallbackContext with success or error. Besides screen size,
 * app version and launching an activity by code, it keeps a list of user records as one JSON array
 * string under USER_DATA_KEY in the "LOCAL_DATA" preferences. The save and delete handlers read
 * that array, match records by their "phone" field and write the whole array back with commit.
 * Every handler gets its Context from kkApplication's static getter.
 */
package cordova.plugin.kkTools.kkTools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.milara.cordova.CLVersionTools;
import com.milara.cordova.kkApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class kkTools extends CordovaPlugin {
    private static String USER_DATA_KEY = "USER_DATA_KEY";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Arguments are read by position; a missing or wrongly typed first argument makes
        // getString or getJSONArray throw JSONException, which propagates out of execute instead
        // of reaching a handler.
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("getScreenWidth")) {
            this.getScreenWidth(callbackContext);
            return true;
        } else if (action.equals("getScreenHeight")) {
            this.getScreenHeight(callbackContext);
            return true;
        } else if (action.equals("getAppVersion")) {
            this.getAppVersion(callbackContext);
            return true;
        } else if (action.equals("pushApp")) {
            String message = args.getString(0);
            this.pushApp(message,callbackContext);
            return true;
        } else if(action.equals("saveUserData")){
            JSONArray message = args.getJSONArray(0);
            this.saveUserData(message,callbackContext);
            return true;
        } else if(action.equals("getThePhoneUserData")){
            String message = args.getString(0);
            this.getThePhoneUserData(message,callbackContext);
            return true;
        } else if(action.equals("delThePhoneUserData")){
            JSONArray message = args.getJSONArray(0);
            this.delThePhoneUserData(message,callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is unknown, and Cordova reports an
        // invalid-action error to the caller.
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void getScreenWidth(CallbackContext callbackContext){
        Context ctx = kkApplication.getContext();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics come from the default display through the application context, in physical
        // pixels; success with an int delivers a number to JavaScript.
        wm.getDefaultDisplay().getMetrics(dm);
        callbackContext.success(dm.widthPixels);
    }

    private void getScreenHeight(CallbackContext callbackContext){
        Context ctx = kkApplication.getContext();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        callbackContext.success(dm.heightPixels);
    }

    private void getAppVersion(CallbackContext callbackContext){
        CLVersionTools tools = new CLVersionTools();
        // Reports the greater of the saved and installed versions; it does not contact the server.
        callbackContext.success(tools.getAppVersion());
    }

    //根据编号跳转到对应应用
    private void pushApp(String path, CallbackContext callbackContext){
        Intent intent = new Intent();
        // Codes "1" and "2" open the same activity of this app and "3" opens an activity in
        // another package; any other non-empty code starts the intent with no component set.
        // success is sent only after startActivity returns.
        if (path != null && path.length() > 0) {
            if(path.equals("1")){
                ComponentName componentName = new ComponentName("com.milara.cordova","com.milara.cordova.MainActivity");
                intent.setComponent(componentName);
            } else if (path.equals("2")){

                ComponentName componentName = new ComponentName("com.milara.cordova","com.milara.cordova.MainActivity");
                intent.setComponent(componentName);
            } else if (path.equals("3")) {
                ComponentName componentName = new ComponentName("com.milara.mall.cordova","com.milara.mall.cordova.MainActivity");
                intent.setComponent(componentName);
            }
            cordova.getActivity().startActivity(intent);
            callbackContext.success(path);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void saveUserData(JSONArray data, CallbackContext callbackContext){
        if(data.length() == 0){
            callbackContext.error("啥都没有穿个啥啊");
            return;
        }

        Context ctx = kkApplication.getContext();
        SharedPreferences sp = ctx.getSharedPreferences("LOCAL_DATA", Context.MODE_PRIVATE);
        String strJson = sp.getString(USER_DATA_KEY,"[]");
        try {
            // Upsert by phone: stored records are copied to newOldArr, an incoming record whose
            // phone is already stored replaces the entry at that index, and the rest are appended.
            // For example, stored [{phone:"1",n:"a"}] plus [{phone:"1",n:"b"},{phone:"2"}] gives
            // [{phone:"1",n:"b"},{phone:"2"}].
            JSONArray oldData = new JSONArray(strJson);
            JSONArray arr = new JSONArray(data.toString());
            JSONArray newOldArr = new JSONArray();
            for (int j = 0; j < oldData.length(); j++) {
                newOldArr.put(oldData.get(j));
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject newObj = arr.getJSONObject(i);
                boolean isInsert = true;
                // The search covers only the previously stored array, so two incoming records that
                // share a phone not yet stored are both appended.
                for (int k = 0; k < oldData.length(); k++) {
                    JSONObject oldObj = oldData.getJSONObject(k);
                    //新数据存在于本地数据，本地数据进行更新
                    if (newObj.getString("phone").equals(oldObj.getString("phone"))) {
                        newOldArr.put(k,newObj);
                        isInsert = false;
                        break;
                    }
                }
                if (isInsert){
                    newOldArr.put(newObj);
                }
            }
            strJson = newOldArr.toString();
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(USER_DATA_KEY, strJson);
            // commit writes synchronously, so the write finishes before success returns the merged
            // array.
            edit.commit();
            callbackContext.success(newOldArr);
        } catch (JSONException e){
            callbackContext.error("保存失败.");
        }
    }

    private void getThePhoneUserData(String data, CallbackContext callbackContext){
        Context ctx = kkApplication.getContext();
        SharedPreferences sp = ctx.getSharedPreferences("LOCAL_DATA", Context.MODE_PRIVATE);
        // Before the first save this reports an empty array.
        String strJson = sp.getString(USER_DATA_KEY,"[]");
        try {
            // A stored string that does not parse as a JSON array produces the error callback.
            JSONArray arr = new JSONArray(strJson);
            callbackContext.success(arr);
        } catch (JSONException e){
            callbackContext.error("获取失败");
        }

    }

    private void delThePhoneUserData(JSONArray data, CallbackContext callbackContext){
        if(data.length() == 0){
            callbackContext.error("没传入数据，无法操作");
            return;
        }

        Context ctx = kkApplication.getContext();
        SharedPreferences sp = ctx.getSharedPreferences("LOCAL_DATA", Context.MODE_PRIVATE);
        // With nothing stored, the delete succeeds on an empty array.
        String strJson = sp.getString(USER_DATA_KEY,"[]");
        try {
            JSONArray oldData = new JSONArray(strJson);
            JSONArray arr = new JSONArray(data.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject newObj = arr.getJSONObject(i);
                // For each incoming record, only the first stored record with a matching phone is
                // removed, and incoming phones with no match are ignored; the break also stops the
                // loop from running on with indexes shifted by the removal.
                for (int k = 0; k < oldData.length(); k++) {
                    JSONObject oldObj = oldData.getJSONObject(k);
                    //新数据存在于本地数据，删除此信息
                    if (newObj.getString("phone").equals(oldObj.getString("phone"))) {
                        oldData.remove(k);
                        break;
                    }
                }
            }
            strJson = oldData.toString();
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(USER_DATA_KEY, strJson);
            edit.commit();
            // The callback receives the array left after removal, the same one just written back.
            callbackContext.success(oldData);
        } catch (JSONException e){
            callbackContext.error("删除失败.");
        }

    }

}
