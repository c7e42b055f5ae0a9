package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.obvavik.sayyedmetwali.SetRingtoneService.";
    private static final String FOLDER = "Audio605680/playlist_839375_350134_605680";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetOrRemoteFileBecomesTheDefaultOfEachType() throws Exception {
        byte[] asset;
        try (InputStream in = context.getAssets().open(FOLDER + "/tone_a.ogg")) {
            asset = in.readAllBytes();
        }
        byte[] remote = {1, 2, 3, 4};
        AudioItem[] items = {
                new AudioItem("Tone A", "", "tone_a.ogg", AudioItem.TrackType.ASSET),
                new AudioItem("Bell", "", LocalHttpServer.BASE + "/files/bell.mp3", AudioItem.TrackType.URL),
                new AudioItem("Bell", "", LocalHttpServer.BASE + "/files/bell.mp3", AudioItem.TrackType.URL)};
        byte[][] contents = {asset, remote, remote};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try (LocalHttpServer server = new LocalHttpServer().serve("/files/bell.mp3", "audio/mpeg", remote)) {
            for (int i = 0; i < types.length; i++) {
                setSound(items[i], types[i]);
                assertEquals(PREFIX + "RINGTONE_SET", replies.get(i));
                Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
                try (Cursor row = context.getContentResolver().query(set, new String[] {
                        MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]),
                            new File(row.getString(0)).getParentFile());
                    assertEquals(1, row.getInt(1));
                }
                try (InputStream in = context.getContentResolver().openInputStream(set)) {
                    assertArrayEquals(contents[i], in.readAllBytes());
                }
            }
            // Setting the same track again reuses its media store row.
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            setSound(items[2], RingtoneManager.TYPE_ALARM);
            assertEquals(PREFIX + "RINGTONE_SET", replies.get(3));
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        }
    }

    @Test
    public void missingFileGivesError() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            setSound(new AudioItem("Gone", "", LocalHttpServer.BASE + "/files/gone.mp3",
                    AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);
        }
        assertEquals(1, replies.size());
        assertEquals(PREFIX + "ERROR", replies.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
