package ebs.verification.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.obretec.ebs.sdk.adapter.R;
import ru.obretec.ebs.sdk.adapter.VerificationRequest;
import ru.obretec.ebs.sdk.adapter.VerificationResult;
import ru.obretec.ebs.sdk.adapter.VerificationState;

/**
 * Фабрика интентов для Госуслуг.
 */
public final class GosuslugiIntents {

	public static final String SDK_TAG = "ebs.sdk";

	public static final String SYS_EXTRA_PREFIX = SDK_TAG + ".sys";
	public static final String REQUEST_EXTRA_PREFIX = SDK_TAG + ".request";
	public static final String RESPONSE_EXTRA_PREFIX = SDK_TAG + ".response";

	/** Код ошибки: пустой интент или сбой разбора ответа. */
	public static final String ERROR_CODE_NO_RESULT = "EBS-SDK-0000";
	/** Код ошибки: неизвестный код состояния в ответе. */
	public static final String ERROR_CODE_UNKNOWN_RESULT = "EBS-SDK-0001";
	/** Код ошибки: ошибка разбора списка ошибок ответа. */
	public static final String ERROR_CODE_PARSE_ERRORS = "EBS-SDK-0002";
	public static final String ERROR_CODE_3 = "EBS-SDK-0003";
	public static final String ERROR_CODE_4 = "EBS-SDK-0004";
	public static final String ERROR_CODE_5 = "EBS-SDK-0005";
	public static final String ERROR_CODE_6 = "EBS-SDK-0006";
	/** Код ошибки: секрет верификации отсутствует. */
	public static final String ERROR_CODE_MISSING_SECRET = "EBS-SDK-0007";

	/** Android-пакет Госуслуги. */
	public static final String GOSUSLUGI_PACKAGE = "ru.obretec.mobile.ebs.gosuslugi";

	/** Разрешение для верификации Госуслуги. */
	public static final String PERMISSION_VERIFICATION = GOSUSLUGI_PACKAGE + ".permission.VERIFICATION";

	/**
	 * Базовый интент верификации в Госуслугах.
	 */
	public static Intent baseIntent() {
		// The action is derived from the package name, so any app declaring this action with the
		// default category can resolve it. That is why isGosuslugiInstalled also checks the
		// package prefix of whatever resolves it.
		return new Intent()
				.setAction(GOSUSLUGI_PACKAGE + ".action.VERIFICATION")
				.addCategory(Intent.CATEGORY_DEFAULT);
	}

	/**
	 * Создание интента запроса в Госуслуги.
	 * @param requestCode код запроса, передаётся в Госуслуги.
	 */
	public static Intent buildRequestIntent(
			VerificationRequest request,
			int requestCode
	) {
		Intent intent = baseIntent();

		intent.putExtra(SYS_EXTRA_PREFIX + ".application_id", "ru.obretec.ebs.sdk.adapter");
		intent.putExtra(SYS_EXTRA_PREFIX + ".version_name", "1.1.0");
		intent.putExtra(SYS_EXTRA_PREFIX + ".version_code", "10");
		intent.putExtra(SYS_EXTRA_PREFIX + ".flavor", "base");
		intent.putExtra(SYS_EXTRA_PREFIX + ".build_type", "release");

		intent.putExtra(REQUEST_EXTRA_PREFIX + ".mode", "ver.adapter.v1");
		// A new random id is made on every call, so two intents built from the same request still
		// carry different ids.
		intent.putExtra(REQUEST_EXTRA_PREFIX + ".id", UUID.randomUUID().toString());
		// The code travels as a decimal string, e.g. 42 is sent as "42".
		intent.putExtra(REQUEST_EXTRA_PREFIX + ".code", String.valueOf(requestCode));

		intent.putExtra(REQUEST_EXTRA_PREFIX + ".info_system", request.getInfoSystem());
		intent.putExtra(REQUEST_EXTRA_PREFIX + ".adapter_uri", request.getAdapterUri());
		intent.putExtra(REQUEST_EXTRA_PREFIX + ".sid", request.getSid());
		intent.putExtra(REQUEST_EXTRA_PREFIX + ".dbo_ko_uri", request.getDboKoUri());
		intent.putExtra(REQUEST_EXTRA_PREFIX + ".dbo_ko_public_uri", request.getDboKoPublicUri());
		intent.putExtra(REQUEST_EXTRA_PREFIX + ".title", request.getTitle());

		return intent;
	}

	/** Локализованное название приложения, отображаемое в Госуслугах. */
	public static String getAppName(Context context) {
		checkNotNull("context", context);
		return context.getString(R.string.ebs_sdk_adapter__app_name);
	}

	/**
	 * Получение результата верификации.
	 */
	public static VerificationResult parseResult(Intent intent) {
		// A null intent gives FAILURE with only ERROR_CODE_NO_RESULT and a null secret. A missing
		// state extra reads as -1, which becomes FAILURE plus ERROR_CODE_UNKNOWN_RESULT.
		String[] errors;
		VerificationState state = VerificationState.FAILURE;
		String secret = null;

		if (intent != null) {
			try {
				List<String> errorsList = new ArrayList<>();
				// The state is mapped first, so its unknown-code error comes before any errors
				// sent in the response.
				state = mapResultState(
						intent.getIntExtra(RESPONSE_EXTRA_PREFIX + ".state", -1),
						errorsList);

				String rawErrors = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".errors");
				if (rawErrors != null && !rawErrors.isEmpty()) {
					try {
						// Error codes are separated by ';', e.g. "A;B" gives ["A", "B"]. Trailing
						// empty parts are dropped ("A;" gives ["A"]), but inner ones are kept
						// ("A;;B" has three elements).
						errorsList.addAll(Arrays.asList(rawErrors.split(";")));
					} catch (Exception e) {
						errorsList.add(ERROR_CODE_PARSE_ERRORS);
					}
				}

				secret = intent.getStringExtra(RESPONSE_EXTRA_PREFIX + ".secret");
				// Success without a non-empty secret keeps its state but carries the missing-secret
				// error, and such a result is not valid.
				if (state == VerificationState.SUCCESS && (secret == null || secret.isEmpty())) {
					errorsList.add(ERROR_CODE_MISSING_SECRET);
				}

				// An empty list becomes null, so a clean success has errors == null, not an empty
				// array.
				errors = toStringArray(errorsList);
			} catch (Exception e) {
				Log.e(SDK_TAG, "Failed get verification result", e);

				state = VerificationState.FAILURE;
				errors = new String[]{ERROR_CODE_NO_RESULT};
			}
		} else {
			errors = new String[]{ERROR_CODE_NO_RESULT};
		}

		return VerificationResult.builder()
				.state(state)
				.secret(secret)
				.errors(errors)
				.build();
	}

	/**
	 * Транслирует код результата, полученный от Госуслуг, в {@link VerificationState}.
	 */
	public static VerificationState mapResultState(
			int code,
			List<String> errors
	) {
		// Only codes 0 to 3 are recognised. Any other code appends to errors, which must therefore
		// be non-null, and yields FAILURE.
		switch (code) {
			case 0:
				return VerificationState.SUCCESS;
			case 1:
				return VerificationState.FAILURE;
			case 2:
				return VerificationState.CANCEL;
			case 3:
				return VerificationState.REPEAT;
			default:
				errors.add(ERROR_CODE_UNKNOWN_RESULT);
				return VerificationState.FAILURE;
		}
	}

	/**
	 * @see #openStorePage(Context, String)
	 */
	public static void openGosuslugiStore(Context context) {
		checkNotNull("context", context);
		// The store id is the package name plus ".android". The prefix check in
		// isGosuslugiInstalled still accepts that package.
		openStorePage(context, GOSUSLUGI_PACKAGE + ".android");
	}

	/** Открывает в Google Play страницу указанного приложения по его идентификатору. */
	public static void openStorePage(Context context, String packageId) {
		// The market link is pinned to one of the Play store packages below, so a different app
		// that also handles market links is not picked.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId));
		boolean marketFound = false;
		try {
			// ищем потенциальный обработчик ссылок
			List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo otherApp : otherApps) {
				final String packageName = otherApp.activityInfo.applicationInfo.packageName;
				if (packageName.equals("com.google.market") || packageName.equals("com.google.vending") || packageName.equals("com.android.vending")) {
					ActivityInfo otherAppActivity = otherApp.activityInfo;
					ComponentName componentName = new ComponentName(
							otherAppActivity.applicationInfo.packageName,
							otherAppActivity.name
					);

					// если нашли - задаём ему компонент, чтобы к нему перешли из интента
					intent.setComponent(componentName);
					marketFound = true;
					break;
				}
			}
		} catch (Exception ignored) {
			// не нашли приложение маркета
		}

		try {
			if (marketFound) {
				// NEW_TASK is needed because the context may be a non-Activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				// отправляем на страницу приложения в браузере
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} catch (Exception ignored) {
			return;
		}

		try {
			// A failed launch is swallowed, and the caller gets no signal.
			context.startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	public static void checkNotNull(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException("A non-null " + name + " must be provided.");
		}
	}

	/** @see #checkNotNull(String, Object) */
	public static void checkNotNullString(String name, String value) {
		if (value == null) {
			throw new IllegalArgumentException("A non-null " + name + " must be provided.");
		}
	}

	public static String[] toStringArray(List<String> list) {
		// Null and empty input both return null.
		if (list == null || list.size() == 0) {
			return null;
		}

		String[] arr = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			arr[i] = list.get(i);
		}
		return arr;
	}

	/** Локализованный текст диалога для приглашения установить приложение Госуслуги. */
	public static String getInstallAppText(Context context) {
		checkNotNull("context", context);
		return context.getString(R.string.ebs_sdk_adapter__install_app_text);
	}

	/** Проверяет, установлено ли приложение Госуслуги. */
	public static boolean isGosuslugiInstalled(Context context) {
		checkNotNull("context", context);
		final ComponentName componentName = baseIntent().resolveActivity(context.getPackageManager());
		// A prefix match counts any package whose name starts with the Gosuslugi package as
		// installed.
		return componentName != null && componentName.getPackageName().startsWith(GOSUSLUGI_PACKAGE);
	}

}
