/*
 * Dialog whose seek bar edits one instrument's volume directly in the given sequence's volumes
 * array, mapping progress to progress / 100. While the user drags, the title text shows the
 * numeric value, and on release it goes back to the instrument name.
 */
package my.talteren.sequencer2.Buttons;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import my.talteren.sequencer2.R;
import my.talteren.sequencer2.SequenceData;

public class VolumeDialog {

    public Dialog dialog;
    public SequenceData project;
    public Context context;

    public VolumeDialog(Context context, SequenceData sequence, final int index, final String instrument) {
        this.context = context;
        project = sequence;
        dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_volume);
        ((TextView) dialog.findViewById(R.id.change_volume_text)).setText(instrument);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            // This stays null until the first touch, so progress changes made by code update the
            // volume without replacing the label.
            public TextView value;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                setVolume(index, seekBar);
                if (value != null)
                    value.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                value = (TextView) dialog.findViewById(R.id.change_volume_text);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVolume(index, seekBar);
                if (value != null)
                    value.setText(instrument);
            }

        };
        SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.change_volume_seek);
        seekbar.setOnSeekBarChangeListener(listener);
        // The listener is attached before the progress is set, so a stored volume of 0.755 is
        // rounded to 76 and may be written back as 0.76.
        seekbar.setProgress(Math.round(project.volumes[index] * 100));
    }

    public void show() {
        dialog.show();
    }

    public void setVolume(int index, SeekBar seekbar) {
        // Progress is divided by 100, so 75 gives a volume of 0.75.
        project.volumes[index] = seekbar.getProgress() / 100f;
    }
}
