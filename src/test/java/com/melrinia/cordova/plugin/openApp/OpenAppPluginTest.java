/*
 * Robolectric tests of the OpenApp plugin's open and pickFile actions. open must start an
 * ACTION_VIEW intent for the URL or answer OPEN_FAILED. pickFile starts a system chooser, copies
 * the picked content Uri into the cache directory and describes the copy as a JSON object.
 * pickedFile sets up the content resolver as a document provider would, and pickClosed records
 * whether the plugin closed the stream it read.
 */
package com.melrinia.cordova.plugin.openApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import com.melrinia.mobile.citizen.efbank.MainActivity;
import com.melrinia.mobile.citizen.efbank.TestApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenAppPluginTest {

    private MainActivity activity;
    private CordovaPlugin plugin;
    /**
     * Set by the picked file's stream when the plugin closes it.
     */
    private boolean pickClosed;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.start();
        plugin = TestApp.plugin(activity, "OpenApp");
    }

    /** Asks for a file and waits for the picker that the plugin starts. */
    private Intent pickFile(TestApp.Reply[] reply) throws Exception {
        // Polls every 10 ms, up to 500 times, for an activity started for result, so a picker
        // started after execute returns is still found.
        reply[0] = TestApp.exec(plugin, "pickFile", "[]");
        for (int i = 0; i < 500; i++) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started.intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no file picker");
    }

    /** The device's picker answers with this file, as a content Uri; a null type leaves out its column. */
    private Uri pickedFile(String name, String type, byte[] bytes) {
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // With a null type the column list stops after SIZE, so getColumnIndex of mime_type
        // returns -1, as for a provider without that column.
        List<String> columns = Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type")
                .subList(0, type == null ? 2 : 3);
        // row lines up with columns by index: name, size as a long, then type.
        List<Object> row = Arrays.asList(name, (long) bytes.length, type);
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            // One-row cursor: moveToFirst always succeeds, and getString and getLong read that row
            // by column index.
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return columns.indexOf(column);
            }

            @Override
            public String getString(int column) {
                return (String) row.get(column);
            }

            @Override
            public long getLong(int column) {
                return (Long) row.get(column);
            }

            @Override
            public void close() {
            }
        });
        // The resolver hands this stream to the plugin for the Uri, and overriding close records
        // that the plugin released it.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes) {
            @Override
            public void close() {
                pickClosed = true;
            }
        });
        return uri;
    }

    @Test
    public void openHandsTheUrlToAViewer() throws Exception {
        // open succeeds once an ACTION_VIEW intent with the URL as its data is started.
        assertTrue(TestApp.exec(plugin, "open", "['https://efbank.example/offers']").ok());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://efbank.example/offers", viewer.getDataString());

        // An empty URL fails with the string OPEN_FAILED.
        assertEquals("OPEN_FAILED", TestApp.exec(plugin, "open", "['']").await().getStrMessage());

        // checkActivities(true) makes starting an activity that nothing resolves throw, so an
        // unknown scheme also gives OPEN_FAILED.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("OPEN_FAILED", TestApp.exec(plugin, "open", "['nothing-views-this:42']").await().getStrMessage());
    }

    @Test
    public void pickFileCopiesThePickIntoTheCache() throws Exception {
        byte[] bytes = "выписка за ноябрь".getBytes(StandardCharsets.UTF_8);
        TestApp.Reply[] reply = new TestApp.Reply[1];
        // The chooser wraps a GET_CONTENT intent for any type in EXTRA_INTENT.
        Intent chooser = pickFile(reply);
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());

        Uri picked = pickedFile("statement.pdf", "application/pdf", bytes);
        // The result goes to the chooser intent the plugin started, carrying the picked Uri as its
        // data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        JSONObject file = new JSONObject(reply[0].message());
        File copy = new File(file.getString("absolutePath"));
        // The copy takes the provider's display name and lives directly in the cache directory.
        // Its bytes, size, lastModified, type and file Uri all come back in the answer.
        assertEquals(new File(activity.getCacheDir(), "statement.pdf"), copy);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals("statement.pdf", file.getString("name"));
        assertEquals(bytes.length, file.getLong("size"));
        assertEquals(copy.lastModified(), file.getLong("lastModified"));
        assertEquals("application/pdf", file.getString("type"));
        assertEquals(Uri.fromFile(copy).toString(), file.getString("uri"));
        // The plugin must close the provider's stream after copying.
        assertTrue(pickClosed);
    }

    @Test
    public void pickFileOnTheOldestDeviceFromAProviderWithoutMimeTypes() throws Exception {
        byte[] bytes = "выписка за ноябрь".getBytes(StandardCharsets.UTF_8);
        TestApp.Reply[] reply = new TestApp.Reply[1];
        pickFile(reply);
        // Robolectric can't deliver results on API 23, so the answer goes to the plugin's request
        // code as Cordova hands it on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        // This cursor has only name and size columns, so the copy must work without a mime_type;
        // name and bytes are then checked.
        plugin.onActivityResult(333, Activity.RESULT_OK, new Intent().setData(pickedFile("statement.pdf", null, bytes)));

        JSONObject file = new JSONObject(reply[0].message());
        assertEquals("statement.pdf", file.getString("name"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(file.getString("absolutePath")).toPath()));
    }

    @Test
    public void pickerClosedOrWithoutAUri() throws Exception {
        TestApp.Reply[] reply = new TestApp.Reply[1];
        shadowOf(activity).receiveResult(pickFile(reply), Activity.RESULT_CANCELED, null);
        // A closed picker is not an error, so the reply is OK.
        assertTrue(reply[0].ok());

        shadowOf(activity).receiveResult(pickFile(reply), Activity.RESULT_OK, new Intent());
        // RESULT_OK without a data Uri gives the error message Ошибка при выборе файла.
        assertEquals("Ошибка при выборе файла", reply[0].await().getStrMessage());
    }
}
