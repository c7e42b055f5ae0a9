/*
 * Handles one ringtone request per intent on the IntentService worker thread. onHandleIntent
 * checks the item, then saveSound picks the folder through getDirectoryType, opens the asset or
 * URL, registers the copy through putRow and streams the bytes; the default sound is then pointed
 * at the returned media store URI. The media store row is written before the bytes, so the same
 * folder and name reuse one row across requests. Every path ends with exactly one local broadcast.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * {@code IntentService} that copies a track (a bundled asset, or a remote file that it downloads)
 * into the public Ringtones, Notifications or Alarms folder, registers it with the media store
 * and makes it the default sound of the given RingtoneManager type. The outcome is sent as the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.obvavik.sayyedmetwali.SetRingtoneService.";

	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type gives 0, which getDirectoryType refuses, so the request ends as ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		// Starts as ERROR so that a skipped item or a caught exception still reports a failure.
		String result = ERROR;
		// A live stream has no file to copy.
		if (item != null && item.uri != null && !item.type.isLiveStream()) {
			try {
				// saveSound must finish before the default is changed, so a failed copy leaves the
				// old default in place.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, saveSound(item, folder, type));
				result = RINGTONE_SET;
			} catch (IOException | SecurityException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(result);
		// LocalBroadcastManager matches categories, so a receiver's filter must list the DEFAULT
		// category to get this reply.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Copies the asset (under the playlist folder when it has one) or the file at the URL into the
	 * public folder of the sound type under its own file name, registered with the media store
	 * and flagged for that type only. Returns the media store URI of the copy.
	 */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		String directory = getDirectoryType(type);
		String path;
		InputStream in;
		if (item.isAsset()) {
			path = item.uri;
			// A null or empty folder leaves the asset name alone; folder "tones" with uri "a.mp3"
			// opens "tones/a.mp3".
			if (folder != null && !"".equals(folder)) {
				path = folder + '/' + path;
			}
			in = getAssets().open(path);
		} else {
			path = Uri.parse(item.uri).getPath();
			in = new URL(item.uri).openStream();
		}
		try {
			String name = new File(path).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			// With no dot, lastIndexOf gives -1 and the whole lowercased name is looked up;
			// "A.MP3" gives "mp3". An unknown extension leaves the MIME type null.
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
			// Exactly one of the three flags is true, because getDirectoryType has already refused
			// any other type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
					type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri soundUri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the public folder and opens it for writing.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + '/');
				// Matching by relative folder and display name makes a repeat of the same sound
				// update its row instead of adding another.
				soundUri = putRow(resolver, values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
						+ MediaStore.MediaColumns.DISPLAY_NAME + "=?", directory + '/', name);
				// "wt" truncates, so an earlier, longer copy leaves no trailing bytes.
				out = resolver.openOutputStream(soundUri, "wt");
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// If the folder can't be made, FileOutputStream throws FileNotFoundException, an
				// IOException that onHandleIntent catches.
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Below Q, the absolute path in DATA identifies the row, for example
				// ".../Ringtones/c.mp3".
				soundUri = putRow(resolver, values, MediaStore.MediaColumns.DATA + "=?",
						file.getAbsolutePath());
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// The output is closed even when a read or write fails. The outer finally closes
				// the input on every path after it was opened, including a putRow failure.
				out.close();
			}
			return soundUri;
		} finally {
			in.close();
		}
	}

	/**
	 * Updates the audio row that the selection finds, or inserts one.
	 */
	private static Uri putRow(ContentResolver resolver, ContentValues values, String selection,
			String... selectionArgs) throws IOException {
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
				selection, selectionArgs, null);
		if (cursor != null) {
			try {
				// Only the first match is updated; its id is appended to the table URI to address
				// that row.
				if (cursor.moveToFirst()) {
					Uri rowUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					resolver.update(rowUri, values, null, null);
					return rowUri;
				}
			} finally {
				cursor.close();
			}
		}
		// A null insert becomes an IOException, so onHandleIntent reports ERROR instead of setting
		// a null default.
		Uri rowUri = resolver.insert(contentUri, values);
		if (rowUri == null) {
			throw new IOException("Not added to the media store: " + values);
		}
		return rowUri;
	}

	/**
	 * The public directory for a RingtoneManager type; any other type is refused.
	 */
	private static String getDirectoryType(int type) {
		// Called first in saveSound, so an invalid type fails before any stream is opened.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
}
