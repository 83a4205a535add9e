/*
 * Robolectric tests that drive MainActivity through its UI and check what each step produces.
 * Starting the activity shows a welcome dialog and a grid of labelled buttons. Tapping a button
 * plays its raw clip through the activity's SoundPool and tints the button red until the clip's
 * length has passed. Long-pressing a button opens an options list; picking one copies the clip to
 * external storage, adds a media store row and makes it the default ringtone or alarm. Without
 * storage permission, the pick requests permission first, and a grant restarts the activity.
 */
package com.galvinix.donaldtrumpsoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Robolectric runner gives each test a simulated device, so dialogs, toasts and content
 * resolver records start empty in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected button texts in grid order: LABELS[i] is the text of child i, and tests also use it
     * to build the saved file name for button i.
     */
    private static final String[] LABELS = {"CHINA!", "Loser", "Saudis", "Mexicans",
            "African American", "Blacks", "Least Racist", "I'm Really Rich", "Best Words", "Wrong!",
            "Captured", "Small Loan", "Low Energy", "Everybody", "You're Fired", "You'd be in Jail",
            "Garbage", "Fat, Ugly Face", "Jeb Bush", "Crooked Hillary", "Crazy Bernie", "Lyin' Ted",
            "Little Marco", "Jeb is a mess", "Nasty Guy", "Jeb Mistake", "Jeb is a Waste",
            "No more bushes", "Stupidity", "Traitor", "Politicians", "Great Wall", "Univision",
            "Sit Down", "Oyeyeyea", "No coats", "Problem", "Hold it", "You Failed", "Stamina"};

    // The placeholder tones in res/raw last about 550 ms.
    private static final int CLIP_MS = 550;

    /**
     * setup() takes a new activity through create, start and resume, so every call shows a fresh
     * welcome dialog.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Callers rely on the dialog they just triggered being the most recently shown one.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the title from the appcompat title view, which only exists once the dialog is showing.
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle))
                .getText().toString();
    }

    /**
     * Assumes every grid child is a Button, placed in the same order as LABELS.
     */
    private static Button button(MainActivity activity, int index) {
        return (Button) ((GridLayout) activity.findViewById(R.id.button_grid)).getChildAt(index);
    }

    @Test
    public void startShowsWelcomeDialogAndGridOfLabelledButtons() {
        MainActivity activity = start();
        AlertDialog welcome = latestDialog();
        assertTrue(welcome.isShowing());
        assertEquals("Thanks for installing", title(welcome));

        GridLayout grid = activity.findViewById(R.id.button_grid);
        assertEquals(LABELS.length, grid.getChildCount());
        for (int i = 0; i < LABELS.length; i++) {
            assertEquals(LABELS[i], button(activity, i).getText().toString());
        }

        // The negative button only dismisses; idling the main looper runs the posted dismissal
        // before the checks.
        welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(welcome.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second activity is needed because the first welcome dialog is already gone.
        activity = start();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start a VIEW intent for a market details link.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.galvinix.hillaryclintonsoundboard"),
                market.getData());
    }

    @Test
    public void helpMenuItemShowsHelpDialog() {
        MainActivity activity = start();
        // Sends the help item's id through the activity's options menu handling, as a tap on it
        // would.
        shadowOf(activity).clickMenuItem(R.id.help_button);
        AlertDialog help = latestDialog();
        assertTrue(help.isShowing());
        assertEquals("Help", title(help));
        assertEquals("Long press on a sound to set a ringtone, alarm or notification.",
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tapPlaysItsOwnClipAndTintsButtonRedUntilItEnds() throws InterruptedException {
        MainActivity activity = start();
        // The soundPool field is read directly so the test can reach its shadow and control when
        // loads finish.
        ShadowSoundPool pool = shadowOf(activity.soundPool);
        // The first and last buttons (0 and 39), paired with their raw clips.
        int[] taps = {0, 39};
        int[] clips = {R.raw.bigchina, R.raw.stamina};
        // Both buttons are tapped before either clip has loaded.
        for (int t = 0; t < taps.length; t++) {
            Uri clip = Uri.parse("android.resource://" + activity.getPackageName() + "/" + clips[t]);
            // Registered before the click so that a duration lookup on this resource URI returns
            // 550 ms.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, clip),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(CLIP_MS));
            button(activity, taps[t]).performClick();
        }
        PorterDuffColorFilter red = new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        for (int t = 0; t < taps.length; t++) {
            // Completing the load must start exactly one playback, so a tap made before loading is
            // queued rather than lost; the red tint must be in place at that point.
            pool.notifyResourceLoaded(clips[t], true);
            assertEquals(1, pool.getResourcePlaybacks(clips[t]).size());
            assertEquals(red, button(activity, taps[t]).getBackground().getColorFilter());
        }
        // Button 1 was never tapped, so the tint must apply only to the tapped buttons.
        assertNotEquals(red, button(activity, 1).getBackground().getColorFilter());

        // One wall-clock deadline of 550 + 5000 ms covers both buttons. The loop sleeps 50 ms and
        // then idles the looper so delayed reset work can run, and it exits at the deadline so a
        // stuck tint fails the assertion rather than hanging.
        long deadline = System.currentTimeMillis() + CLIP_MS + 5000;
        for (int t = 0; t < taps.length; t++) {
            Button button = button(activity, taps[t]);
            while (red.equals(button.getBackground().getColorFilter())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The reset filter is white in DST mode, which draws the background unchanged.
            assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.DST),
                    button.getBackground().getColorFilter());
        }
    }

    /**
     * Long-presses the button, then clicks row option of the dialog's list, passing option as both
     * position and id. Tests below use 0 for ringtone and 2 for alarm.
     */
    private static void longPressAndPick(MainActivity activity, int index, int option) {
        button(activity, index).performLongClick();
        ListView options = latestDialog().getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
    }

    /**
     * Expected save path: <external storage>/media/audio/ringtones/<label>.mp3, with the label
     * used exactly as shown.
     */
    private static File savedFile(String label) {
        return new File(Environment.getExternalStorageDirectory(),
                "media/audio/ringtones/" + label + ".mp3");
    }

    @Test
    public void longPressWithPermissionSavesClipAndSetsItAsChosenDefault() throws Exception {
        MainActivity activity = start();
        // Granted up front so the pick saves at once instead of asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        int[] buttons = {2, 9};
        int[] clips = {R.raw.saudis, R.raw.wrong};
        // Options 0 and 2 pair index by index with the ringtone and alarm types and their media
        // store flags.
        int[] options = {0, 2};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM};
        Uri[] defaults = new Uri[2];

        for (int t = 0; t < buttons.length; t++) {
            longPressAndPick(activity, buttons[t], options[t]);
            assertEquals("Sound saved successfully.", ShadowToast.getTextOfLatestToast());

            File saved = savedFile(LABELS[buttons[t]]);
            try (InputStream clip = activity.getResources().openRawResource(clips[t])) {
                // The saved file must be a byte-for-byte copy of the raw resource.
                assertArrayEquals(clip.readAllBytes(), Files.readAllBytes(saved.toPath()));
            }
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // The resolver keeps every insert made during the test, so after save t there are t +
            // 1.
            assertEquals(t + 1, inserts.size());
            ContentValues row = inserts.get(t).getContentValues();
            assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(LABELS[buttons[t]], row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mp3", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("Soundboard", row.getAsString(MediaStore.Audio.Media.ARTIST));
            assertEquals(saved.length(), (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
            for (String flag : new String[]{MediaStore.Audio.Media.IS_RINGTONE,
                    MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}) {
                // Only the chosen kind's flag is true and the other two are false; the flag name
                // is the failure message.
                assertEquals(flag, flag.equals(flags[t]), row.getAsBoolean(flag));
            }
            assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            defaults[t] = RingtoneManager.getActualDefaultRingtoneUri(activity, types[t]);
            // The default must be a row under the inserted content URI: that URI, then "/", then
            // the row's id.
            assertTrue(defaults[t].toString()
                    .startsWith(inserts.get(t).getUri() + "/"));
        }
        // The alarm save must get its own row and must leave the ringtone default from the first
        // save in place.
        assertNotEquals(defaults[0], defaults[1]);
        assertEquals(defaults[0],
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void failedSaveIsReportedAndLeavesTheDefaultAlone() {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Default before any save, compared again at the end.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);

        // The copy fails: a folder stands where the file goes.
        assertTrue(savedFile(LABELS[3]).mkdirs());
        longPressAndPick(activity, 3, 0);
        assertEquals("Sound could not be set.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        // The media store adds no row.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args,
                    String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        longPressAndPick(activity, 4, 0);
        assertEquals("Sound could not be set.", ShadowToast.getTextOfLatestToast());
        // Neither failure may change the ringtone default.
        assertEquals(ringtone,
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void longPressWithoutPermissionAsksForItAndRestartsOnGrant() {
        MainActivity activity = start();
        // With no permission granted, picking option 1 only requests storage permission; nothing
        // is written.
        longPressAndPick(activity, 0, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertFalse(savedFile(LABELS[0]).exists());

        // The result is fed back by hand. A denial shows a toast and leaves the activity open.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("In order to save sounds to your device, access to file storage is necesssary.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A grant finishes the activity and starts its own intent again, which restarts it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }
}
