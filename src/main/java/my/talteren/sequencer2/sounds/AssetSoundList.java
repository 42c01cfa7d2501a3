/*
 * Builds the instrument list from the .ogg files in the asset folder named after
 * Sequencer.machineNumber, numbering them in listing order.
 */
package my.talteren.sequencer2.sounds;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import my.talteren.sequencer2.Sequencer;

/**
 * Builds the instrument list from the asset folder named after Sequencer.machineNumber.
 */
public class AssetSoundList extends SoundList{

    public AssetSoundList(Context context) {
        super();
        // The folder name is the machine number as text, so machine 3 reads the assets folder "3".
        String path = "" + Sequencer.machineNumber;
        sounds = new ArrayList<>();
        sounds.clear();
        int count = 0;
        try {
            String[] list = context.getAssets().list(path);
            if (list.length > 0)
                for (String soundFilename : list) {
                    // This is a contains test, not an extension test, so any file name with ".ogg"
                    // anywhere in it is accepted.
                    if (soundFilename.contains(".ogg")) {
                        String assetPath = path + "/" + soundFilename;
                        // drop the two-character prefix and the ".ogg" extension
                        String soundName = soundFilename.substring(2, soundFilename.length() - 4).replace("_", " ");
                        // count increases only for accepted files, so instrument numbers run 0, 1,
                        // 2 with no gaps.
                        this.sounds.add(new Instrument(soundName, assetPath, count++));
                    }
                }
        } catch (IOException e) { }
    }
}
