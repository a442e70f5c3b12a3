/*
 * Cordova plugin with two actions. "open" hands a URL to an ACTION_VIEW intent and replies at
 * once. "pickFile" launches a system chooser for any content and replies later from
 * onActivityResult, copying the chosen content into the app cache directory and returning its path
 * and metadata as JSON. The callback of the most recent execute call is kept in a field, and
 * onActivityResult answers through it. Unknown actions return false, which Cordova reports as an
 * invalid action.
 */
package com.melrinia.cordova.plugin.openApp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenAppPlugin extends CordovaPlugin {

    /**
     * Lets onActivityResult tell the chooser's result apart from other activity results routed to
     * this plugin.
     */
    private final int REQ_CODE = 333;
    private CallbackContext _callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored for every action, so a later call replaces it and a pending file pick answers
        // whichever call came last.
        _callbackContext = callbackContext;
        if ("open".equals(action)) {
            String url = args.getString(0);
            if (this.openApp(url)) {
                callbackContext.success();
            } else {
                callbackContext.error("OPEN_FAILED");
            }
            return true;
        } else if ("pickFile".equals(action)) {
            pickFile();
            return true;
        }

        return false;
    }

    private void pickFile() {
        // startActivityForResult registers this plugin to receive the result in onActivityResult.
        cordova.getThreadPool().execute(() -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The wildcard type lets the user pick content of any MIME type.
            intent.setType("*/*");

            Intent chooser = Intent.createChooser(intent, "Выбор файла");
            cordova.startActivityForResult(this, chooser, REQ_CODE);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQ_CODE) return;
        // With no stored callback, or with a result code other than OK or CANCELED, nothing is
        // reported.
        if (resultCode == Activity.RESULT_OK && _callbackContext != null) {
            Uri uri = intent.getData();
            ContentResolver contentResolver = cordova.getActivity().getContentResolver();
            if (uri == null) {
                _callbackContext.error("Ошибка при выборе файла");
                return;
            }
            // All columns are requested, and the first row holds the display name and size of the
            // chosen content.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                _callbackContext.error("Ошибка при выборе файла");
                return;
            }
            String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            // Boxed as Long so the JSON holds a numeric size.
            Long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            // Only document providers have a mime_type column. Other providers give the type
            // through getType.
            int typeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            String type = typeIndex >= 0 ? cursor.getString(typeIndex) : contentResolver.getType(uri);
            cursor.close();

            File file = new File(name);
            // getName keeps only the last path segment of the display name, so "a/b.pdf" becomes
            // cache/b.pdf, and a second pick with the same name overwrites the earlier copy.
            File newFile = new File(cordova.getActivity().getCacheDir(), file.getName());
            newFile.deleteOnExit();
            Uri newUri = Uri.fromFile(newFile);

            try {

                // requireNonNull turns a null stream into an exception that the outer catch
                // reports. Both streams are closed before the JSON is built, so the copy is
                // complete when it is described.
                try (InputStream in = Objects.requireNonNull(contentResolver.openInputStream(uri));
                     OutputStream out = new FileOutputStream(newFile)) {
                    this.copyTo(in, out);
                }
                JSONObject result = new JSONObject();
                result.put("absolutePath", newFile.getAbsolutePath());
                result.put("name", name);
                result.put("size", size);
                // This is the time of the copy, not of the original content.
                result.put("lastModified", newFile.lastModified());
                result.put("type", type);
                result.put("uri", newUri.toString());
                _callbackContext.success(result);
            } catch (Exception e) {
                _callbackContext.error("Ошибка при чтении нового файла");
            }

        } else if (resultCode == Activity.RESULT_CANCELED && _callbackContext != null) {
            // A canceled pick succeeds with no payload, which is how the caller can tell it apart
            // from a picked file.
            _callbackContext.success();
            return;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; for example, a 20000-byte stream is
     * written as 8192, 8192 and 3616 bytes. The caller owns and closes both streams.
     */
    private void copyTo(InputStream in, OutputStream out) throws IOException {
        byte[] bytes = new byte[8192];
        int read;
        while ((read = in.read(bytes)) >= 0) {
            out.write(bytes, 0, read);
        }
    }

    /**
     * Returns false for a null or empty URL, or when no activity handles the parsed URI. Uri.parse
     * does not validate, so, for example, "tel:123" opens the dialer and returns true.
     */
    private boolean openApp(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        Uri uri = Uri.parse(url);

        try {
            this.cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
