/*
 * Static entry point for verification in the Gosuslugi app. Every method hands straight on to
 * GosuslugiIntents, and this class adds only the try/catch around starting the request. A caller
 * starts with requestVerification. It then passes the Intent returned to onActivityResult to
 * getVerificationResult. The install helpers cover the case where the app is absent.
 */
package ru.obretec.ebs.sdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ebs.verification.intent.GosuslugiIntents;

/**
 * Точка входа SDK адаптера: верификация через приложение Госуслуги.
 */
public final class EbsApi {

    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private EbsApi() {
    }

    /**
     * Запускает верификацию в Госуслугах, результат придёт в onActivityResult активности.
     *
     * @return false, если запрос не удалось запустить
     */
    public static boolean requestVerification(Activity activity, VerificationRequest request, int requestCode,
                                              VerificationRequestMode mode) {
        // Any exception from building or starting the intent is logged with the SDK tag and turned
        // into false, so it never reaches the caller.
        try {
            // The same requestCode goes to the intent builder and to startActivityForResult, and
            // the answer comes back to onActivityResult under that code.
            activity.startActivityForResult(GosuslugiIntents.buildRequestIntent(request, requestCode), requestCode);
            return true;
        } catch (Exception e) {
            Log.e(GosuslugiIntents.SDK_TAG, "Failed start verification request", e);
            return false;
        }
    }

    /** Результат верификации из ответа Госуслуг. */
    public static VerificationResult getVerificationResult(Intent data) {
        return GosuslugiIntents.parseResult(data);
    }

    /** Установлено ли приложение Госуслуги. */
    public static boolean isInstalledApp(Context context) {
        return GosuslugiIntents.isGosuslugiInstalled(context);
    }

    /** Локализованное название приложения. */
    public static String getAppName(Context context) {
        return GosuslugiIntents.getAppName(context);
    }

    /** Локализованный текст приглашения установить приложение Госуслуги. */
    public static String getRequestInstallAppText(Context context) {
        return GosuslugiIntents.getInstallAppText(context);
    }

    /** Открывает страницу приложения Госуслуги в магазине. */
    public static void requestInstallApp(Context context) {
        GosuslugiIntents.openGosuslugiStore(context);
    }
}
