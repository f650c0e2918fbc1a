/*
 * Robolectric tests that boot MainActivity and reach the kkTools plugin through the activity's web
 * view. They drive the plugin's actions with JSON argument strings and check the status and
 * message of each reply. Other tests cover CLVersionTools' local version logic, its server lookup
 * against an UpdateServer process started for each lookup, and the update dialog of kkApplication.
 * The fields are filled anew by launch before every test, so each test starts from a fresh
 * activity.
 */
package com.milara.cordova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;

import cordova.plugin.kkTools.kkTools.kkTools;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;
    private CordovaWebView webView;
    private CordovaPlugin plugin;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // appView is a field of CordovaActivity read here by reflection, because the test reaches
        // it from outside that class.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        plugin = webView.getPluginManager().getPlugin("kkTools");
    }

    /**
     * The anonymous CallbackContext stores the reply in a one-element array, since the inner class
     * can only capture effectively final locals. The reply is read right after execute returns, so
     * an action that answers later leaves null. The assertTrue requires the action name to be
     * recognised.
     */
    private PluginResult call(String action, String args) throws Exception {
        PluginResult[] result = new PluginResult[1];
        assertTrue(plugin.execute(action, new JSONArray(args), new CallbackContext("1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        }));
        return result[0];
    }

    private String ok(String action, String args) throws Exception {
        PluginResult result = call(action, args);
        // getStatus returns an int, so it is compared with the enum's ordinal; the message is
        // passed as the assertion text so a failure shows the plugin's error.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessage();
    }

    private void error(String action, String args) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(action, args).getStatus());
    }

    @Test
    public void start() {
        assertTrue(activity.getApplication() instanceof kkApplication);
        assertTrue(plugin instanceof kkTools);
        assertSame(activity, kkActivityManager.getInstance().getCurrentActivity());
        assertSame(activity, kkApplication.getInsance().getCurrentActivity());
    }

    @Test
    public void echo() throws Exception {
        // The OK message comes back JSON-encoded, hence the quotes around hello; an empty string
        // is rejected with ERROR.
        assertEquals("\"hello\"", ok("coolMethod", "[\"hello\"]"));
        error("coolMethod", "[\"\"]");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenSize() throws Exception {
        assertEquals("720", ok("getScreenWidth", "[]"));
        assertEquals("1280", ok("getScreenHeight", "[]"));
    }

    @Test
    public void appVersion() throws Exception {
        assertEquals("\"1.1.1\"", ok("getAppVersion", "[]"));
        // Each row is a saved version and the expected answer: the larger of the saved version and
        // the built-in 1.1.1. For example, 1.0.9 yields 1.1.1 and 1.1.2 yields 1.1.2.
        String[][] savedAndExpected = {{"2.0.0", "2.0.0"}, {"0.9.9", "1.1.1"}, {"1.2.0", "1.2.0"},
                {"1.0.9", "1.1.1"}, {"1.1.2", "1.1.2"}, {"1.1.0", "1.1.1"}, {"2.0", "2.0"}};
        for (String[] versions : savedAndExpected) {
            // Each save overwrites the previous one, so every row is checked on its own; the saved
            // version is the assertion message to name the failing row.
            new CLVersionTools().saveAppVersion(versions[0]);
            assertEquals(versions[0], "\"" + versions[1] + "\"", ok("getAppVersion", "[]"));
        }
    }

    @Test
    public void pushApp() throws Exception {
        assertEquals("\"1\"", ok("pushApp", "[\"1\"]"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.milara.cordova/.MainActivity", started.getComponent().flattenToShortString());
        ok("pushApp", "[\"3\"]");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.milara.mall.cordova/.MainActivity", started.getComponent().flattenToShortString());
        error("pushApp", "[\"\"]");
    }

    @Test
    public void saveUserData() throws Exception {
        // The second call merges by phone: phone 2 is replaced (B becomes B2), phone 3 is
        // appended, and phone 1 keeps its place.
        ok("saveUserData", "[[{\"phone\":\"1\",\"name\":\"A\"},{\"phone\":\"2\",\"name\":\"B\"}]]");
        String merged = "[{\"phone\":\"1\",\"name\":\"A\"},{\"phone\":\"2\",\"name\":\"B2\"},{\"phone\":\"3\",\"name\":\"C\"}]";
        assertEquals(merged, ok("saveUserData", "[[{\"phone\":\"2\",\"name\":\"B2\"},{\"phone\":\"3\",\"name\":\"C\"}]]"));
        // The merged list is stored as the same JSON text under USER_DATA_KEY in the LOCAL_DATA
        // preferences.
        assertEquals(merged, activity.getSharedPreferences("LOCAL_DATA", Context.MODE_PRIVATE).getString("USER_DATA_KEY", null));
        error("saveUserData", "[[]]");
    }

    @Test
    public void getThePhoneUserData() throws Exception {
        // An unknown phone gives an empty array rather than an error; after the save, the lookup
        // answers exactly what saveUserData returned.
        assertEquals("[]", ok("getThePhoneUserData", "[\"1\"]"));
        String saved = ok("saveUserData", "[[{\"phone\":\"1\",\"name\":\"A\"}]]");
        assertEquals(saved, ok("getThePhoneUserData", "[\"1\"]"));
    }

    @Test
    public void delThePhoneUserData() throws Exception {
        ok("saveUserData", "[[{\"phone\":\"1\"},{\"phone\":\"2\"}]]");
        // Phone 9 is not stored and is silently skipped, while phone 1 is removed.
        assertEquals("[{\"phone\":\"2\"}]", ok("delThePhoneUserData", "[[{\"phone\":\"1\"},{\"phone\":\"9\"}]]"));
        assertEquals("[{\"phone\":\"2\"}]", ok("getThePhoneUserData", "[\"\"]"));
        error("delThePhoneUserData", "[[]]");
    }

    @Test
    public void unknownAction() throws Exception {
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), new CallbackContext("1", webView)));
    }

    private String serverVersion(String... deployments) throws Exception {
        // Builds the command java stubs/UpdateServer.java 0 KEY=VERSION..., which runs the source
        // file directly and needs the project root as working directory. Port 0 lets the server
        // take any free port.
        String[] command = new String[deployments.length + 3];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "stubs/UpdateServer.java";
        command[2] = "0";
        System.arraycopy(deployments, 0, command, 3, deployments.length);
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // Blocks until the server prints "UpdateServer on port N" after it starts, so the
            // request cannot run before the server listens. The text after the last space is the
            // port.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("update.server", "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1));
            return requestServerVersion();
        } finally {
            // Destroying the server and waiting for it to exit means that server no longer answers
            // once this method returns.
            server.destroy();
            server.waitFor();
        }
    }

    private String requestServerVersion() throws Exception {
        String[] result = new String[1];
        CLVersionTools tools = new CLVersionTools();
        tools.setOnRequestCompleteListener(new SimpleHttpGetRequest.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(String version) {
                result[0] = version;
            }
        });
        tools.getServerVersion();
        // Polls for up to 20 s. Idling the paused main looper lets onPostExecute deliver the
        // result, and the sleep gives the background thread time. A null reply cannot be told
        // apart from a timeout, so both return null after the wait.
        for (long end = System.currentTimeMillis() + 20000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void serverVersion() throws Exception {
        // A known key is answered with its version; the 404 for an unknown key falls back to
        // 1.1.1.
        assertEquals("2.0.0", serverVersion("YOUR_DEPLOYMENT_KEY=2.0.0"));
        assertEquals("1.1.1", serverVersion("OTHER_KEY=2.0.0"));
        // the last server has stopped: nothing answers on its port
        assertEquals("1.1.1", requestServerVersion());
        // The JSON holds version rather than app_version, and the answer is an empty string.
        assertEquals("", new CLVersionTools().getDicWithJSON("{\"version\": \"2.0.0\"}"));
    }

    @Test
    public void snapVersion() {
        CLVersionTools tools = new CLVersionTools();
        // The snap version is empty until saved, and saving it leaves getAppVersion at 1.1.1.
        assertEquals("", tools.getSnapAppVersion());
        tools.saveSnapAppVersion("1.2.3");
        assertEquals("1.2.3", tools.getSnapAppVersion());
        assertEquals("1.1.1", tools.getAppVersion());
    }

    @Test
    public void updateDialog() {
        kkApplication app = kkApplication.getInsance();
        app.hideUpdatingGlobalDialog();
        app.showUpdateDialog("Updating", "Please wait");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the current activity, so the dialog is built on it.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Updating", shadowOf(dialog).getTitle().toString());
        assertEquals("Please wait", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        app.showUpdateDialog("Again", "Second");
        // A second show while the dialog is visible creates no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Advancing the main looper 90 s closes the dialog on its own, so it has a timeout shorter
        // than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(dialog.isShowing());
        app.showUpdateDialog("Updating", "Please wait");
        // After the timeout, showing again makes the dialog held in app.dialog visible, and
        // hideUpdatingGlobalDialog closes it.
        assertTrue(app.dialog.isShowing());
        app.hideUpdatingGlobalDialog();
        assertFalse(app.dialog.isShowing());
    }
}
