/*
 * Applies a stored volume profile to the music, ring, notification and system streams, keeping
 * four config entries as a one-step undo record. A profile of type 2 puts back any saved levels
 * and resets each entry to -1 after use. Any other type first resets all four entries, then, for
 * each enabled stream, saves its current level and sets the profile's level. The value -1 in an
 * entry means nothing is saved for that stream.
 */
package schedule.ui;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;

import gmin.app.weekplan.schoolplan.lt.R;

public class VolumeRestorer {

    /** Applies the volume profile with the given id: either restores volumes saved earlier by the
     *  application, or sets the profile's volumes and saves the current ones for a later restore.
     *  @param profileId id of the volume profile which contents are used for volume settings
     */
    public static void restoreVolumes(Context activity, long profileId) {
        DbHelper dbHelper = new DbHelper(activity);
        ContentValues vprofVal = VolumeProfileStore.getValuesById(profileId, activity, dbHelper);
        if(vprofVal == null || vprofVal.size()==0)
            return;

        //-- first, check if at least one volume type should be restored
        int [] values = new int[4];
        // values[0] is reused for each number read; a 0 here means the profile changes no volumes,
        // so the call ends before touching AudioManager.
        values[0] = vprofVal.getAsInteger(activity.getString(R.string.tc_vp_is4audiovol));
        if(values[0] == 0)
            return;

        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if(audio == null)
            return;

        //- check if "reset volumes by app" has been selected in the volume profile
        values[0] = vprofVal.getAsInteger(activity.getString(R.string.tc_vp_type));
        // Type 2 undoes what an earlier profile set, using the levels that profile saved.
        if(values[0]==2){
            //-- reset volumes by the application, which may have set them
            // music
            values[0] = Integer.parseInt(DatabaseInitializer.getConfigValue(activity, dbHelper
                    , activity.getString(R.string.appCfg_rstVolMusic)));
            // -1 means no music level was saved; after restoring, the entry goes back to -1 so a
            // second call does not apply it again.
            if(values[0]!=-1) {
                // FLAG_REMOVE_SOUND_AND_VIBRATE asks that no sound or vibration accompany the
                // volume change.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, values[0]
                        , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolMusic), "-1");
            }
            // ring
            values[0] = Integer.parseInt(DatabaseInitializer.getConfigValue(activity, dbHelper
                    , activity.getString(R.string.appCfg_rstVolRing)));
            if(values[0]!=-1) {
                audio.setStreamVolume(AudioManager.STREAM_RING, values[0]
                        , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolRing), "-1");
            }
            // message
            values[0] = Integer.parseInt(DatabaseInitializer.getConfigValue(activity, dbHelper
                    , activity.getString(R.string.appCfg_rstVolMsg)));
            if(values[0]!=-1) {
                audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, values[0]
                        , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolMsg), "-1");
            }
            // system
            values[0] = Integer.parseInt(DatabaseInitializer.getConfigValue(activity, dbHelper
                    , activity.getString(R.string.appCfg_rstVolSystem)));
            if(values[0]!=-1) {
                audio.setStreamVolume(AudioManager.STREAM_SYSTEM, values[0]
                        , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolSystem), "-1");
            }
        }
        else {//-- reset volumes by the user-defined volume profile
            //-- erase current restore values, as they are no more needed
            int[] resVolResource = {R.string.appCfg_rstVolMusic, R.string.appCfg_rstVolRing, R.string.appCfg_rstVolMsg, R.string.appCfg_rstVolSystem};
            for(int resourceID : resVolResource) {
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(resourceID), "-1");
            }
            if(1 == vprofVal.getAsInteger(activity.getString(R.string.tc_vp_music_enabled))) {
                int vol = vprofVal.getAsInteger(activity.getString(R.string.tc_vp_vol_music));
                // The current level is saved before the new one is set, so the entry holds the
                // level from before this profile: music at 9 with profile volume 4 stores "9",
                // sets 4, and a later type 2 call sets 9 again.
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolMusic), "" + currentVolume);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            if(1 == vprofVal.getAsInteger(activity.getString(R.string.tc_vp_ring_enabled))) {
                int vol = vprofVal.getAsInteger(activity.getString(R.string.tc_vp_vol_ring));
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolRing), "" + currentVolume);
                audio.setStreamVolume(AudioManager.STREAM_RING, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            // Message volume goes to the notification stream, as in the restore branch.
            if(1 == vprofVal.getAsInteger(activity.getString(R.string.tc_vp_msg_enabled))) {
                int vol = vprofVal.getAsInteger(activity.getString(R.string.tc_vp_vol_msg));
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolMsg), "" + currentVolume);
                audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            if(1 == vprofVal.getAsInteger(activity.getString(R.string.tc_vp_system_enabled))) {
                int vol = vprofVal.getAsInteger(activity.getString(R.string.tc_vp_vol_system));
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
                DatabaseInitializer.updateConfigValue(activity, dbHelper
                        , activity.getString(R.string.appCfg_rstVolSystem), "" + currentVolume);
                audio.setStreamVolume(AudioManager.STREAM_SYSTEM, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }
}
