/*
 * Robolectric tests of EbsPlugin's startRequest, covering each branch: missing parameters, the
 * Gosuslugi app not installed, its permission asked for and refused, and every answer the app can
 * give. GosuslugiApp puts the app on the device and replies to the request the plugin started.
 * TestApp.exec calls the plugin as the web side does. Each test starts a fresh MainActivity, so
 * installs and granted permissions never carry between tests.
 */
package com.melrinia.cordova.plugin.ebs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melrinia.mobile.citizen.efbank.MainActivity;
import com.melrinia.mobile.citizen.efbank.TestApp;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.obretec.mobile.ebs.gosuslugi.GosuslugiApp;

@RunWith(RobolectricTestRunner.class)
public class EbsPluginTest {

    /**
     * One options object in a JSON array, as the web side sends it; org.json accepts the single
     * quotes and unquoted keys. Each value shows up again as a request extra in
     * startRequestVerifiesTheUser.
     */
    private static final String OPTIONS = "[{sid: 's-1', adapterUri: 'https://adapter.example', dboKoUri: 'https://dbo.example',"
            + " dboKoPublicUri: 'https://public.example', infoSystem: 'efbank'}]";
    /**
     * The plugin must hold this permission before it sends a request; without it, it asks the user
     * first.
     */
    private static final String PERMISSION = "ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION";

    private MainActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
        plugin = TestApp.plugin(activity, "EbsPlugin");
    }

    /**
     * Sets up the ordinary path: the app is present and the permission is already held, so
     * startRequest goes straight to the app with no permission dialog.
     */
    private void installAndPermit() {
        GosuslugiApp.install(activity);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
    }

    private TestApp.Reply startRequest() throws Exception {
        return TestApp.exec(plugin, "startRequest", OPTIONS);
    }

    /**
     * Asserts that the reply failed, then returns its message parsed as JSON so errorCode can be
     * read.
     */
    private static JSONObject error(TestApp.Reply reply) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), reply.await().getStatus());
        return new JSONObject(reply.message());
    }

    /** The user answers the permission dialog that the activity started. */
    private void answerPermission(int grant) {
        // The request must be for PERMISSION alone. The answer is then delivered as the platform's
        // dialog would send it, with names and grant results in matching arrays, to the activity
        // that the request started.
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{PERMISSION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    /** Starts a request and lets the stand-in answer it. */
    private JSONObject verify(int state, String secret, String errors) throws Exception {
        TestApp.Reply reply = startRequest();
        GosuslugiApp.answer(activity, state, secret, errors);
        return new JSONObject(reply.message());
    }

    @Test
    public void startRequestVerifiesTheUser() throws Exception {
        installAndPermit();

        TestApp.Reply reply = startRequest();
        // answer returns the intent the plugin sent to the app, so its extras can be checked
        // against OPTIONS.
        Intent request = GosuslugiApp.answer(activity, 0, "secret-42", null);

        assertEquals("s-1", request.getStringExtra("ebs.sdk.request.sid"));
        assertEquals("https://adapter.example", request.getStringExtra("ebs.sdk.request.adapter_uri"));
        assertEquals("https://dbo.example", request.getStringExtra("ebs.sdk.request.dbo_ko_uri"));
        assertEquals("https://public.example", request.getStringExtra("ebs.sdk.request.dbo_ko_public_uri"));
        assertEquals("efbank", request.getStringExtra("ebs.sdk.request.info_system"));
        // The request code travels as a string extra.
        assertEquals("120", request.getStringExtra("ebs.sdk.request.code"));
        assertEquals(PluginResult.Status.OK.ordinal(), reply.await().getStatus());
        JSONObject result = new JSONObject(reply.message());
        assertEquals("ESIA_VERIFICATION_SUCCESS", result.getString("successCode"));
        assertEquals("secret-42", result.getString("secret"));
        assertEquals("SUCCESS", result.getString("state"));
    }

    @Test
    public void missingKeyOrMissingApp() throws Exception {
        // Without sid the plugin answers EMPTY_PARAMS even though the app is not installed yet, so
        // the parameter check comes first.
        TestApp.Reply reply = TestApp.exec(plugin, "startRequest", "[{adapterUri: 'a', dboKoUri: 'b', dboKoPublicUri: 'c', infoSystem: 'd'}]");
        assertEquals("EMPTY_PARAMS", error(reply).getString("errorCode"));

        // With the app missing, the request fails with EBS_NOT_INSTALLED and a dialog titled
        // Госуслуги offers to install it.
        assertEquals("EBS_NOT_INSTALLED", error(startRequest()).getString("errorCode"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Госуслуги", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog passes button clicks to its listener through a Handler message, so the main
        // looper is idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // With nothing on the device that handles market: URIs, the store page opens as an https
        // Play link.
        assertEquals("https://play.google.com/store/apps/details?id=ru.obretec.mobile.ebs.gosuslugi.android", page.getDataString());

        // Registers a Play Store activity with a VIEW filter for the market scheme, after which
        // the plugin targets that component with a market: URI.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
        startRequest();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals(store, page.getComponent());
        assertEquals("market://details?id=ru.obretec.mobile.ebs.gosuslugi.android", page.getDataString());
    }

    @Test
    public void permissionIsAskedFor() throws Exception {
        GosuslugiApp.install(activity);

        startRequest();
        // The app is installed but the permission is not held, so the first thing started is the
        // system permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // After a grant the plugin goes on to start the request to the app.
        assertNotNull(GosuslugiApp.takeRequest(activity));

        TestApp.Reply refused = startRequest();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("PERMISSION_DENIED", error(refused).getString("errorCode"));
        // After a refusal the request fails with PERMISSION_DENIED and nothing is sent to the app.
        assertNull(GosuslugiApp.takeRequest(activity));
    }

    @Test
    public void answersAreMapped() throws Exception {
        installAndPermit();

        // State 0 without a secret is not a success: it gives NOT_VALID with external error
        // EBS-SDK-0007.
        JSONObject notValid = verify(0, null, null);
        assertEquals("ESIA_VERIFICATION_NOT_VALID", notValid.getString("errorCode"));
        assertEquals("[\"EBS-SDK-0007\"]", notValid.getJSONArray("externalErrors").toString());

        // For state 1 the errors string is split on semicolons, so A;B becomes [A, B].
        JSONObject failure = verify(1, null, "A;B");
        assertEquals("ESIA_VERIFICATION_FAILURE", failure.getString("errorCode"));
        assertEquals("[\"A\",\"B\"]", failure.getJSONArray("externalErrors").toString());

        assertEquals("CANCEL_VERIFICATION", verify(2, null, null).getString("errorCode"));

        // State 3 asks for a repeat and carries no externalErrors key.
        JSONObject repeat = verify(3, null, null);
        assertEquals("REPEAT_ESIA_VERIFICATION", repeat.getString("errorCode"));
        assertFalse(repeat.has("externalErrors"));

        // A state outside 0 to 3, here 9, falls back to FAILURE with EBS-SDK-0001.
        JSONObject unknown = verify(9, null, null);
        assertEquals("ESIA_VERIFICATION_FAILURE", unknown.getString("errorCode"));
        assertEquals("[\"EBS-SDK-0001\"]", unknown.getJSONArray("externalErrors").toString());

        TestApp.Reply backedOut = startRequest();
        // Backing out of the app returns RESULT_CANCELED with no data, which maps to the same
        // CANCEL_VERIFICATION as state 2.
        shadowOf(activity).receiveResult(GosuslugiApp.takeRequest(activity), Activity.RESULT_CANCELED, null);
        assertEquals("CANCEL_VERIFICATION", error(backedOut).getString("errorCode"));
    }

    @Test
    public void retryAfterARefusalGetsItsOwnResult() throws Exception {
        // Each attempt gets a fresh Reply. After a not-installed error and a refused permission,
        // the third request must still reach the app and deliver its success on its own Reply.
        assertEquals("EBS_NOT_INSTALLED", error(startRequest()).getString("errorCode"));
        GosuslugiApp.install(activity);
        TestApp.Reply refused = startRequest();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("PERMISSION_DENIED", error(refused).getString("errorCode"));

        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        JSONObject result = verify(0, "secret-7", null);

        assertEquals("ESIA_VERIFICATION_SUCCESS", result.getString("successCode"));
    }
}
