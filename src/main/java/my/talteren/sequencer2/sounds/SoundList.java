/*
 * Holds the instrument list that a subclass fills in. loadSounds opens each instrument's asset
 * path, loads it into the given SoundPool, and stores the returned sound id on that instrument.
 */
package my.talteren.sequencer2.sounds;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;

public class SoundList {

    /**
     * This stays null until a subclass assigns it, and loadSounds iterates it without a check.
     */
    protected ArrayList<Instrument> sounds;

    public ArrayList<Instrument> getSounds() {
        return sounds;
    }

    public void loadSounds(SoundPool soundPool, Context context) {
        // A single try wraps the whole loop, so the first failure is logged and every later
        // instrument is left without a sound id.
        try {
            for(Instrument sound : sounds) {
                AssetFileDescriptor descriptor = context.getAssets().openFd(sound.getPath());
                sound.setSoundId(soundPool.load(descriptor, 1));
                // SoundPool keeps its own copy of the descriptor, so this one can be closed.
                descriptor.close();
            }
        } catch (Throwable e) {
            Log.e("ERROR", e.toString());
        }
    }
}
