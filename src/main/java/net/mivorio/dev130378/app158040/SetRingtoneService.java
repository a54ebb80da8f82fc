package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The track (an asset
 * under the playlist's folder, or a remote file: its cached copy when the cache holds one, else
 * the file itself) is copied to the public folder of that sound type as a MediaStore entry of
 * such a sound, and set as the default of its type. The screens' receivers get RINGTONE_SET or
 * ERROR; the user gets a toast of the result.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra names and of the result actions, for example P + "RINGTONE_SET".
     */
    private static final String P = "net.mivorio.dev130378.app158040.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Called once per start intent, one intent at a time, off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The item extra is required. It is dereferenced below, outside any try.
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any value other than alarm or notification is named
        // and filed as a ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String soundName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

        // Live streams have no file to copy, so they are refused before storage is checked.
        if (item.source.isLive()) {
            finish("ERROR", getString(R.string.unable_to_set_live_stream, soundName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            finish("ERROR", getString(R.string.unable_to_set_no_external_storage, soundName));
        } else {
            try {
                setSound(item, folder, type);
                finish("RINGTONE_SET", getString(R.string.sound_set, item.title, soundName));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                finish("ERROR", getString(R.string.unable_to_set_sound, soundName));
            }
        }
    }

    /**
     * From Android 10 on, the MediaStore makes the entry and its file; before it, the file is
     * written to the public folder and then entered.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the last path segment of the item's URI. For example, "a/b/song.mp3"
        // gives "song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type comes from the name's extension. When there is none or it is unknown,
        // audio/mpeg is used below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one of these flags is true. IS_MUSIC is false, so the
        // entry is listed only as that sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Places the file in the public folder of the sound type, for example "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
            // IS_PENDING 1 hides the entry from other apps until the copy is done and it is set
            // back to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException("No MediaStore entry for " + name);
            }
            copy(open(item, folder), resolver.openOutputStream(uri));
            values.clear();
            // Only IS_PENDING is sent, so the other columns keep their inserted values.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            // If the folder cannot be made, the FileOutputStream below throws an IOException.
            file.getParentFile().mkdirs();
            copy(open(item, folder), new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // The length is read after copy() has closed the file, so it is the full size.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // An earlier entry of the same file is replaced.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("No MediaStore entry for " + path);
            }
        }
        // The default is read back, and a setting the system did not keep is reported as an error.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("The default sound was not changed to " + uri);
        }
    }

    /** The asset under the folder, or the remote file's cached copy, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the asset path is item.uri itself. Otherwise folder
            // "music" gives "music/" + item.uri.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The cached copy is used only if it exists as a regular file. Otherwise the file is
        // fetched over the network.
        File cached = new File(new AudioCacheMap().createItemPath(item.uri));
        if (cached.isFile()) {
            return new FileInputStream(cached);
        }
        return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed on every path, output first and then input.
        try (InputStream input = in; OutputStream output = out) {
            // 8192 bytes per read. count is how many bytes of the buffer were filled.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    /** Tells the screens and the user the result. */
    private void finish(String action, final String message) {
        Intent result = new Intent(P + action);
        // Receivers' filters must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivery is limited to this app's own receivers.
        result.setPackage(getPackageName());
        sendBroadcast(result);
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, since the service may be gone by the time this
                // runs.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
