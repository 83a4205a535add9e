package com.galvinix.donaldtrumpsoundboard;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds a grid of buttons from a fixed list of raw sounds. A tap plays a sound through one shared
 * SoundPool, and a long press saves it as a ringtone, notification or alarm.
 */
public class MainActivity extends AppCompatActivity {

    // ArrayList to store sound button objects
    ArrayList<SoundboardSound> sounds = new ArrayList<SoundboardSound>();
    // Place to store the actual button grid on the activity
    GridLayout buttonGrid;
    // Maximum number of sounds that can play at once, inputted in SoundPool constructor
    final int MAX_NUMBER_OF_SOUNDS = 64;
    // Request Code for writing to external file storage
    private static final int REQUEST_WRITE_STORAGE = 1;

    // SoundPool object which works in the background, allowing for multiple sounds to be played simultaneously
    SoundPool soundPool;
    // Play steps of clips still loading, by sample id
    SparseArray<Runnable> pendingPlays = new SparseArray<Runnable>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialization
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Up to 64 streams can play at once on the music stream. The last argument is srcQuality,
        // passed as 0.
        soundPool = new SoundPool(MAX_NUMBER_OF_SOUNDS, AudioManager.STREAM_MUSIC, 0); // Initializing the sounds pool
        // A SoundPool holds a single load-complete listener: it runs the play step that a click
        // kept under the sample id that has loaded.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                pendingPlays.get(sampleId).run();
                pendingPlays.remove(sampleId);
            }
        });

        buttonGrid = findViewById(R.id.button_grid);

        /**************************************************************
         *** The window which pops up each time the activity starts ***
         **************************************************************/
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Thanks for installing");
        alertDialog.setMessage("Scroll down for more sounds! Also, don't forget to check out our (also ad-free!) Crooked Hillary soundboard!");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Download",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The market: scheme hands the listing to whatever store app handles it.
                        Uri uri = Uri.parse("market://details?id=com.galvinix.hillaryclintonsoundboard");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);

                    }
                });
        // Dismissing is all this button does.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Go back to univision",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens
                    }
                });
        // This is shown on every onCreate, including after a configuration change and after the
        // restart that follows a permission grant.
        alertDialog.show();
        /*************************************************************
         *************************************************************/

        // Constructs a list of sound objects to be built into buttons


        sounds.add(new SoundboardSound("CHINA!", R.raw.bigchina));
        sounds.add(new SoundboardSound("Loser", R.raw.aloser));
        sounds.add(new SoundboardSound("Saudis", R.raw.saudis));
        sounds.add(new SoundboardSound("Mexicans", R.raw.mexicanpeople));
        sounds.add(new SoundboardSound("African American", R.raw.africanamerican));
        sounds.add(new SoundboardSound("Blacks",  R.raw.blacks));
        sounds.add(new SoundboardSound("Least Racist", R.raw.leastracist));
        sounds.add(new SoundboardSound("I'm Really Rich", R.raw.rich));
        sounds.add(new SoundboardSound("Best Words", R.raw.words));
        sounds.add(new SoundboardSound("Wrong!", R.raw.wrong));
        sounds.add(new SoundboardSound("Captured", R.raw.captured));
        sounds.add(new SoundboardSound("Small Loan", R.raw.loan));
        sounds.add(new SoundboardSound("Low Energy", R.raw.lowenergy));
        sounds.add(new SoundboardSound("Everybody", R.raw.everybody));
        sounds.add(new SoundboardSound("You're Fired", R.raw.fired));
        sounds.add(new SoundboardSound("You'd be in Jail", R.raw.jail));
        sounds.add(new SoundboardSound("Garbage", R.raw.garbage));
        sounds.add(new SoundboardSound("Fat, Ugly Face", R.raw.fatugly));
        sounds.add(new SoundboardSound("Jeb Bush", R.raw.jebbush));
        sounds.add(new SoundboardSound("Crooked Hillary", R.raw.crookedhillary));
        sounds.add(new SoundboardSound("Crazy Bernie", R.raw.crazybernie));
        sounds.add(new SoundboardSound("Lyin' Ted", R.raw.lyinted));
        sounds.add(new SoundboardSound("Little Marco", R.raw.littlemarco));
        sounds.add(new SoundboardSound("Jeb is a mess", R.raw.mess));
        sounds.add(new SoundboardSound("Nasty Guy", R.raw.nasty2));
        sounds.add(new SoundboardSound("Jeb Mistake", R.raw.jebmistake));
        sounds.add(new SoundboardSound("Jeb is a Waste", R.raw.jebwaste));
        sounds.add(new SoundboardSound("No more bushes", R.raw.nobush));
        sounds.add(new SoundboardSound("Stupidity", R.raw.stupidity));
        sounds.add(new SoundboardSound("Traitor", R.raw.traitor));
        sounds.add(new SoundboardSound("Politicians", R.raw.noaction));
        sounds.add(new SoundboardSound("Great Wall", R.raw.wall));
        sounds.add(new SoundboardSound("Univision", R.raw.univision));
        sounds.add(new SoundboardSound("Sit Down",  R.raw.sitdown));
        sounds.add(new SoundboardSound("Oyeyeyea", R.raw.oyaye));
        sounds.add(new SoundboardSound("No coats", R.raw.coats));
        sounds.add(new SoundboardSound("Problem", R.raw.problem));
        sounds.add(new SoundboardSound("Hold it", R.raw.holdit));
        sounds.add(new SoundboardSound("You Failed", R.raw.failed));
        sounds.add(new SoundboardSound("Stamina", R.raw.stamina));

        /*///////////////////////////////////////////////////////////////////
          Loops to construct each button and their OnClickListeners .......
        ///////////////////////////////////////////////////////////////////*/

        for(int i = 0; i < sounds.size(); i++)
        {
            // Fresh final locals on each pass let every listener capture its own sound, not the
            // loop index.
            final SoundboardSound theSound = sounds.get(i);                     // Local Variables
            String soundName = sounds.get(i).getName();                         // ...so code is easier
            final int soundRawId = sounds.get(i).getRawId();                    // to read and access
            final Uri soundPath = sounds.get(i).getPath();                      // later.
            final Button audioButton = new Button(this);            // Constructs the button and sets
                                                                    // various properties

            Resources r = this.getResources();
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();

            // These margins are raw pixels, not dp, so the gaps look smaller on denser screens.
            params.setMargins(10, 10, 10, 10);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Empirical value determining width of buttons
            params.width = (r.getDisplayMetrics().widthPixels / 3) + densityPixelsToPixels(40);

            audioButton.setLayoutParams(params);
            audioButton.setText(soundName);                         // Applies the text to the button

            // Sets OnClickListener to play the sound upon being clicked
            audioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    try
                    {
                        // Compiles information about the sound being played to determine
                        // ...the length in order to change the button back to normal
                        // ...after a press (returns to white).
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(getApplicationContext(), soundPath);

                        String durationStr = mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION);
                        mmr.release();

                        // Represents the length of the sound in milliseconds
                        final int millSecond = Integer.parseInt(durationStr);

                        // Every click loads the clip into the pool again and gets a new sample id.
                        // The clip plays only once this load has completed.
                        final int soundID = soundPool.load(getApplicationContext(),
                                soundRawId, 1);
                        // The play step waits under this load's sample id until the pool's
                        // listener reports the load complete.
                        pendingPlays.put(soundID, new Runnable()
                        {
                            public void run()
                            {
                                soundPool.play(soundID, 1, 1, 1, 0, 1f);
                                // A Timer runs its task on its own background thread, so the
                                // colour reset below has to be posted back to the UI thread.
                                final Timer timer = new Timer();

                                // This determines when the sound has ended, so the button
                                // ...can resume normal color
                                timer.schedule(new TimerTask() {
                                                   @Override
                                                   public void run() {
                                                       // Ends the timer's thread after this task
                                                       timer.cancel();
                                                       MainActivity.this.runOnUiThread(new Runnable()
                                                       {
                                                           public void run()
                                                           {
                                                               // Resets button color to white (normal)
                                                               audioButton.getBackground().setColorFilter(
                                                                       0xFFFFFFFF, PorterDuff.Mode.DST);
                                                           }
                                                       });
                                                   }
                                               },
                                        millSecond
                                );

                            }
                        });
                    }
                    catch (IllegalStateException | IOException e)
                    {
                        e.printStackTrace();
                    }
                    // The red initial color when the player hits the button
                    // ...before it changes to the normal, white color. It's red
                    // ...to simulate the idea that the button has been pressed and
                    // ...activated.
                    v.getBackground().setColorFilter(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY));
                }
            });

            // Initiates the alert dialog forms for each individual button so that it can be set
            // ...as a ringtone, notification alert, etc.
            audioButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle("Select Function");
                    builder.setItems(R.array.options_array,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int item)
                                {
                                    // Collects a simple form of the text of the item
                                    String[] optionsArray = getResources().getStringArray(R.array.options_array);

                                    // The following determines whether a request for user permission
                                    // ...is needed. e.g. whether the phone is running Android
                                    // ...Marshmallow (sdk 23) or above to check for permissions and
                                    // ...make the request for the permission.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    {
                                        // Determines whether the user has granted permission for the app to
                                        // ...have access to the file system
                                        int permissionCheck =
                                                ContextCompat.checkSelfPermission(MainActivity.this,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                        boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

                                        // Without the permission, the chosen option is dropped.
                                        // After the grant the activity restarts, and the user has
                                        // to long-press again.
                                        if(!hasPermission)
                                        {
                                            // Requests Permission for Saving to Ringtones Folder
                                            ActivityCompat.requestPermissions(MainActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    REQUEST_WRITE_STORAGE); // User creates action (e.g. allows access to file system)
                                        }
                                        else
                                        {
                                            // User clicked something in the dialog, now actually
                                            // ...save the sound/ringtone
                                            saveRingtoneAndReport(theSound, item);
                                        }
                                    }
                                    else
                                    {
                                        // Before Android Marshmallow no runtime permission is needed
                                        saveRingtoneAndReport(theSound, item);
                                    }

                                    // item is the tapped row of options_array. saveRingtone reads
                                    // 0 as ringtone, 1 as notification and 2 as alarm.
                                    Log.i("CLICKED", optionsArray[item]);

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                    // Returning false leaves the long press unconsumed, so releasing the finger
                    // also runs the click listener and plays the sound.
                    return false;
                }
            });

            // Applies the rounded button background for aesthetic purposes
            audioButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_button));

            // Adds the button to the grid display on the "main" part of the app
            buttonGrid.addView(audioButton);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only REQUEST_WRITE_STORAGE is handled. Other request codes fall through the switch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    Log.i("Permission", "Granted");

                    // Restarting Activity
                    finish();
                    // Restarting runs onCreate again, which rebuilds the grid and shows the
                    // welcome dialog again.
                    startActivity(getIntent());
                }
                else
                {
                    Toast.makeText(this, "In order to save sounds to your device, access to file storage is necesssary.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**************************
     * Initiates the menu
     **************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**************************
     * A request to access a
     * menu item
     **************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Help shows a dialog, and the item still goes on to the superclass.
        if(item.getItemId() == R.id.help_button)
        {
            // Alert Dialog object to create the information alert when "Help" is selected in
            //   ...the menu
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(MainActivity.this).create();

            alertDialog.setTitle("Help");
            alertDialog.setMessage("Long press on a sound to set a ringtone, " +
                    "alarm or notification.");

            // Setting the "Okay" button on the alert dialog box to not do anything
            // ...and simply close the window.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Okay",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Nothing happens
                        }
                    }
            );

            alertDialog.show();
        }
        // The superclass result is returned for every item, Help included.
        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////
    // Structure for defining the sounds
    /////////////////////////////////////
    public class SoundboardSound
    {
        private String name;
        private Uri path;
        private int rawId;

        /**
         * soundRawId is kept as rawId and is also built into the uri.
         */
        public SoundboardSound(String soundName, int soundRawId)
        {
            name = soundName;
            // The inner class calls getPackageName on the enclosing activity, so it can only be
            // created through a MainActivity instance.
            path = Uri.parse("android.resource://" + getPackageName() + "/" + soundRawId);
            rawId = soundRawId;
        }

        // Returns the sound's name
        public String getName() {
            return name;
        }

        // Returns the path to the sound
        public Uri getPath() {
            return path;
        }

        // Returns the raw resource id of the sound
        public int getRawId(){
            return rawId;
        }

    }

    // Allows the sound to be set as the phone's ringtone, or as a notification or alarm sound.
    // Returns false if the copy, the media row or setting the default failed.
    public boolean saveRingtone(SoundboardSound sound, int option)
    {
        // The following saves the sound to the device's external storage in the phone's
        // ...ringtones folder.
        File file = new File(Environment.getExternalStorageDirectory(), "/media/audio/ringtones");

        if(!file.exists())
        {
            // mkdirs creates any missing parent directories as well.
            file.mkdirs();
        }

        // Determining the storage path
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/media/audio/ringtones";
        // The file name comes from the button label, so two sounds with the same label share one
        // file. FileOutputStream truncates an existing file and overwrites it.
        File fout = new File(path + "/", sound.getName() + ".mp3");

        // This uri names the raw resource by its numeric id after a "/raw/" segment. It is a
        // different form from the one SoundboardSound builds.
        Uri mUri = Uri.parse("android.resource://" +
                getApplicationContext().getPackageName() + "/raw/" + sound.getRawId());

        ContentResolver mCr = getApplicationContext().getContentResolver();
        AssetFileDescriptor soundFile = null;

        try {
            // If opening fails, soundFile stays null.
            soundFile = mCr.openAssetFileDescriptor(mUri, "r");
        }
        catch (FileNotFoundException e) {
            // Ignored: the resource uri could not be opened
        }

        // Closing the input stream also closes soundFile.
        try (FileInputStream fis = soundFile.createInputStream();
             FileOutputStream fos = new FileOutputStream(fout)) {
            // The copy goes through a 1 KB buffer. read returns the number of bytes filled, or -1
            // at the end of the stream.
            byte[] readData = new byte[1024];

            int i = fis.read(readData);

            // Reads sound from phone memory and persists it on the external storage
            while (i != -1)
            {
                fos.write(readData, 0, i);
                i = fis.read(readData);
            }
        }
        catch (IOException io)
        {
            // Copying failed: no media row is added
            return false;
        }

        // Sets various display properties of the ringtone inside the phone's file explorer
        ContentValues values = new ContentValues();
        // DATA points the media row at the copied file on external storage.
        values.put(MediaStore.MediaColumns.DATA, fout.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sound.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // This is measured after the copy.
        values.put(MediaStore.MediaColumns.SIZE, fout.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

        switch (option)
        {
            // Exactly one flag is set for options 0 to 2. Any other option leaves all three unset.
            case 0:
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                break;
            case 1:
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                break;
            case 2:
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
            default: break;

        }

        // The copy is marked as not music, so it is kept apart from the user's music.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The following registers the new ringtone/alarm/notification sound with the phone
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(fout.getAbsolutePath());
        // insert returns the uri of the new row, which is then made the default.
        Uri newUri = mCr.insert(uri, values);

        // Picks which default sound gets replaced, matching the chosen option
        int ringtoneType = option == 1 ? RingtoneManager.TYPE_NOTIFICATION
                : option == 2 ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_RINGTONE;

        if (newUri == null)
        {
            // insert returned no row
            return false;
        }

        try
        {
            // Requires android.permission.WRITE_SETTINGS
            RingtoneManager.setActualDefaultRingtoneUri(
                    getApplicationContext(), ringtoneType, newUri);

            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                // For ringtones, the system RINGTONE setting is also written directly with the
                // same uri.
                Settings.System.putString(mCr, Settings.System.RINGTONE, newUri.toString());
            }

        } catch (Throwable t) {
            // Setting the ringtone failed
            return false;
        }

        return true;
    }

    // Saves the sound with saveRingtone and tells the user whether it worked
    private void saveRingtoneAndReport(SoundboardSound sound, int option)
    {
        if (saveRingtone(sound, option))
        {
            Toast.makeText(MainActivity.this, "Sound saved successfully.", Toast.LENGTH_LONG).show();
            Log.i("Sound", "Saved sound successfully");
        }
        else
        {
            Toast.makeText(MainActivity.this, "Sound could not be set.", Toast.LENGTH_LONG).show();
        }
    }

    // This method is used to convert density pixels into regular pixels, ultimately
    // ...allowing the create button to have a constant "width" across all devices
    // ...of varying screen resolutions.
    public int densityPixelsToPixels(int densityPixels)
    {
        Resources r = this.getResources();      // Grabs aspects about the resolution of the device
        // dp are multiplied by density, for example 40 dp at density 2.0 gives 80 px. The int cast
        // drops any fraction.
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, densityPixels, r.getDisplayMetrics());
        return (int) px;
    }


}
