/*
 * Registers the package and its verification activity with Robolectric's shadow package manager,
 * then finds the verification intent among the activity's recorded started-for-result requests and
 * delivers a RESULT_OK reply to it; other requests passed over on the way are consumed.
 */
package ru.obretec.mobile.ebs.gosuslugi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Gosuslugi app, a separate app that can't be had here. On the Robolectric device
 * it installs the package with an activity for the verification action, and it answers an
 * activity's pending verification request as that app does.
 */
public final class GosuslugiApp {

    public static final String PACKAGE = "ru.obretec.mobile.ebs.gosuslugi";
    private static final String PREFIX = "ebs.sdk.response";

    private GosuslugiApp() {
    }

    /** Installs the app with its verification activity. */
    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);

        ComponentName verification = new ComponentName(PACKAGE, PACKAGE + ".VerificationActivity");
        IntentFilter filter = new IntentFilter(PACKAGE + ".action.VERIFICATION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(verification);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(verification, filter);
    }

    /**
     * Answers the activity's pending verification request with RESULT_OK: the state code, the
     * secret and the errors joined by ';' (null leaves an extra out).
     *
     * @return the request that was answered
     */
    public static Intent answer(Activity activity, int state, String secret, String errors) {
        Intent request = takeRequest(activity);
        Intent response = new Intent()
                .putExtra(PREFIX + ".state", state)
                .putExtra(PREFIX + ".secret", secret)
                .putExtra(PREFIX + ".errors", errors);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, response);
        return request;
    }

    /** Takes the activity's started activities up to the next verification request; null when there is none. */
    public static Intent takeRequest(Activity activity) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if ((PACKAGE + ".action.VERIFICATION").equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }
}
