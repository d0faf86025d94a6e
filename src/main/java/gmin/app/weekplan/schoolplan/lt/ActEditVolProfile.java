/*
 * The editor fills its form in onCreate: every stream's seek bar starts at the device's current
 * volume with its checkbox on, and a stored profile then overwrites these from its row. Colour
 * picks come back through onActivityResult and only change the three colour fields and the button.
 * OK builds one ContentValues from the form and inserts or updates through VolumeProfileStore.
 * Delete, once confirmed, removes the profile and reschedules alarms. The DbHelper is opened in
 * onCreate and closed in onDestroy.
 */
package gmin.app.weekplan.schoolplan.lt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import app.alarm.AlarmScheduler;

import schedule.ui.ConfirmDialog;
import schedule.ui.DbHelper;
import schedule.ui.ThemeUtil;
import schedule.ui.VolumeProfileStore;

/**
 * Editor of one group (isav 0) or volume profile (isav 1): name, colour (from ColorPickerAct)
 * and, for volume profiles, the stream volumes it sets. In: "id" (-1 for a new profile), "isav".
 * Out: RESULT_OK with "id" of the saved profile, or with "dtd" and "id" after a delete.
 */
public class ActEditVolProfile extends Activity {
    /**
     * Tells the colour picker's result apart in onActivityResult.
     */
    private static final int REQ_COLOR = 17393;

    private final Activity activity = this;
    private DbHelper dbHelper;
    private long profileId;
    private int isAudioVol;
    private int profileType = 1; // 0 = Default, 1 = user profile, 2 = Restore
    /**
     * Kept for a new profile saved without a colour pick; a stored profile replaces them in
     * onCreate.
     */
    private int colorH = -16711681, colorS = -16711681, colorB = -16731727;

    // stream, volume column, enabled column, seekbar, checkbox
    private final int[] streams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};
    private final int[] volColumns = {R.string.tc_vp_vol_music, R.string.tc_vp_vol_ring,
            R.string.tc_vp_vol_msg, R.string.tc_vp_vol_system};
    private final int[] enabledColumns = {R.string.tc_vp_music_enabled, R.string.tc_vp_ring_enabled,
            R.string.tc_vp_msg_enabled, R.string.tc_vp_system_enabled};
    /**
     * All five arrays are walked with one index, so they must keep the same length and the same
     * stream order.
     */
    private final int[] seekBarIds = {R.id.vp_music_sb, R.id.vp_ring_sb, R.id.vp_msg_sb, R.id.vp_system_sb};
    private final int[] checkBoxIds = {R.id.vp_music_cb, R.id.vp_ring_cb, R.id.vp_msg_cb, R.id.vp_system_cb};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_vol_profile);
        // Back or cancel still hand the caller an Intent
        setResult(RESULT_CANCELED, new Intent());

        dbHelper = new DbHelper(activity);
        // -1 marks a new profile; the same value later chooses insert or update and decides
        // whether delete is offered.
        profileId = getIntent().getLongExtra("id", -1);
        isAudioVol = getIntent().getIntExtra("isav", 0);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Each bar's range is the device's maximum for its stream, and a new profile starts from
        // the current volume.
        for (int i = 0; i < streams.length; i++) {
            SeekBar sb = (SeekBar) findViewById(seekBarIds[i]);
            sb.setMax(am.getStreamMaxVolume(streams[i]));
            sb.setProgress(am.getStreamVolume(streams[i]));
            ((CheckBox) findViewById(checkBoxIds[i])).setChecked(true);
        }
        if (profileId != -1) {
            ContentValues cv = VolumeProfileStore.getValuesById(profileId, activity, dbHelper);
            if (cv.size() == 0) { // gone meanwhile
                finish();
                return;
            }
            ((EditText) findViewById(R.id.name_etv)).setText(cv.getAsString(getString(R.string.tc_vp_name)));
            colorH = cv.getAsInteger(getString(R.string.tc_vp_color_h));
            colorS = cv.getAsInteger(getString(R.string.tc_vp_color_s));
            colorB = cv.getAsInteger(getString(R.string.tc_vp_color_b));
            profileType = cv.getAsInteger(getString(R.string.tc_vp_type));
            // The stored row's isav wins over the one the caller passed.
            isAudioVol = cv.getAsInteger(getString(R.string.tc_vp_is4audiovol));
            for (int i = 0; i < streams.length; i++) {
                int vol = cv.getAsInteger(getString(volColumns[i]));
                // A negative stored volume leaves the bar at the device's current volume.
                if (vol >= 0)
                    ((SeekBar) findViewById(seekBarIds[i])).setProgress(vol);
                ((CheckBox) findViewById(checkBoxIds[i])).setChecked(1 == cv.getAsInteger(getString(enabledColumns[i])));
            }
        }
        // the Restore profile puts back the volumes saved before; it has none of its own
        findViewById(R.id.vp_volumes_ll).setVisibility(isAudioVol == 1 && profileType != 2 ? View.VISIBLE : View.GONE);
        // new items take the Default profile and the Restore profile ends volume periods: both stay
        findViewById(R.id.delete_btn).setVisibility(profileId != -1 && profileType == 1 ? View.VISIBLE : View.GONE);
        showColor();

        findViewById(R.id.vp_color_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the current three colours and returns them under the same
                // keys.
                Intent intent = new Intent(activity, ColorPickerAct.class);
                intent.putExtra("ch", colorH);
                intent.putExtra("cs", colorS);
                intent.putExtra("cb", colorB);
                startActivityForResult(intent, REQ_COLOR);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog.showConfirmDialog(v, "?", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Only the dialog's OK button deletes; any other msg.arg1 does nothing.
                        if (msg.arg1 == R.id.ok_btn)
                            deleteProfile();
                        return false;
                    }
                }, false);
            }
        });
    }

    private void showColor() {
        findViewById(R.id.vp_color_btn).setBackgroundColor(colorB);
    }

    private void saveProfile() {
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.tc_vp_name), ((EditText) findViewById(R.id.name_etv)).getText().toString());
        cv.put(getString(R.string.tc_vp_color_h), colorH);
        cv.put(getString(R.string.tc_vp_color_s), colorS);
        cv.put(getString(R.string.tc_vp_color_b), colorB);
        cv.put(getString(R.string.tc_vp_is4audiovol), isAudioVol);
        // Volume columns go into cv only in the case where onCreate shows the volume controls;
        // otherwise cv carries no volume columns at all.
        if (isAudioVol == 1 && profileType != 2) {
            for (int i = 0; i < streams.length; i++) {
                // Progress is stored as is, in the stream's own device steps; a cleared checkbox
                // is saved as 0 and a set one as 1.
                cv.put(getString(volColumns[i]), ((SeekBar) findViewById(seekBarIds[i])).getProgress());
                cv.put(getString(enabledColumns[i]), ((CheckBox) findViewById(checkBoxIds[i])).isChecked() ? 1 : 0);
            }
        }
        // The id insertProfile returns replaces -1, so the result carries the new profile's id.
        if (profileId == -1)
            profileId = VolumeProfileStore.insertProfile(cv, activity, dbHelper);
        else
            VolumeProfileStore.updateProfile(profileId, cv, activity, dbHelper);
        Intent data = new Intent();
        data.putExtra("id", profileId);
        setResult(RESULT_OK, data);
        finish();
    }

    private void deleteProfile() {
        // the items of this profile go with it, and so do their alarms
        VolumeProfileStore.deleteById(profileId, activity, dbHelper);
        // Runs after deleteById, so the reschedule sees the data with this profile removed.
        new AlarmScheduler().rescheduleAlarms(getApplicationContext());
        Intent data = new Intent();
        // dtd tells the caller that the returned id no longer exists.
        data.putExtra("dtd", true);
        data.putExtra("id", profileId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result leaves the colours as they are; a missing extra
        // falls back to the current value.
        if (requestCode == REQ_COLOR && resultCode == RESULT_OK && data != null) {
            colorH = data.getIntExtra("ch", colorH);
            colorS = data.getIntExtra("cs", colorS);
            colorB = data.getIntExtra("cb", colorB);
            showColor();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper that onCreate opened for this activity's reads and writes.
        if (dbHelper != null)
            dbHelper.close();
    }
}
