/*
 * Runs a step sequencer screen. It builds a grid with one column per step and one button per
 * instrument, plus name, volume, mute and solo controls, and plays the SequenceData through a
 * SoundPool. onCreate loads the sounds first, because their number sizes the sequence and every
 * control row. Playback is a fixed-rate task on a scheduled executor. Under a lock on the
 * activity, each run plays the current step, posts the grid and label updates to the UI thread,
 * and advances stepIndex and currentBar. Holding a tempo button runs a background loop; releasing
 * it recomputes the step gap and rebuilds the executor if playing. Save and load go through a
 * separate activity that exchanges the sequence as intent extras.
 */
package my.talteren.sequencer2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import my.talteren.sequencer2.Buttons.ResetDialog;
import my.talteren.sequencer2.Buttons.SaveLoadDialogActivity;
import my.talteren.sequencer2.Buttons.SwipeListener;
import my.talteren.sequencer2.Buttons.VolumeDialog;
import my.talteren.sequencer2.sounds.AssetSoundList;
import my.talteren.sequencer2.sounds.Instrument;
import my.talteren.sequencer2.sounds.SoundList;

public class Sequencer extends Activity {
    /**
     * Thread count for the playback executor, which is recreated at this size on each
     * restartScheduler.
     */
    private static int threadPoolSize = 4;
    public static int machineNumber = 5;
    public SequenceData sequence;
    public Minimap minimap;
    /**
     * Gain from 0 to 1 taken from the system music volume; it is multiplied by the instrument's
     * own volume before playing.
     */
    public float volume;

    // BPM to timegaps conversion
    public int stepDelayMs;
    /**
     * Delay before the first scheduled step. It is 0 at first, and restartScheduler sets it to one
     * step gap so the first step after a tempo change waits a full new interval.
     */
    public int initialDelayMs = 0;

    public SoundList instruments;
    private SoundPool soundPool;
    public ScheduledExecutorService scheduler;
    public ScheduledFuture playTask;
    Context context;

    /**
     * Position within the current bar, from 0 to stepsPerBar-1. The playback task changes it and
     * stopPlayback resets it, both under the activity lock.
     */
    public int stepIndex = 0;
    /**
     * Bar shown in the grid, counted from 1. The playback task advances it; setCurrentBar changes
     * it only when not playing.
     */
    public int currentBar = 1;

    public boolean playing = false;
    /**
     * Polled by the tempo thread; stopTempoChange clears it, which ends that loop.
     */
    public boolean tempoRunning = false;
    public boolean swipeHintShown = false;
    /**
     * Set from the number of loaded sounds in onCreate; resetSequence sizes each new SequenceData
     * from it.
     */
    public static int instrumentCount = 1;

    /**
     * Matched in onActivityResult to recognize the save/load activity's result.
     */
    private static int storageRequestCode = 1;

    /**
     * While tempoRunning stays true, posts a one-step tempo change to the UI thread every 100 ms,
     * so holding a button changes the tempo by about 10 BPM per second. The tempo itself is only
     * changed on the UI thread.
     */
    private void startTempoChange(final View tempoButton) {
        setTempoRunning(true);
        Thread compute = new Thread(new Runnable() {
            @Override
            public void run() {
                while(isTempoRunning()) {
                    // UI thread here, betch!
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tempoTextView = (TextView) findViewById(R.id.tempo);

                            // The pressed button's id picks the direction. The bounds keep the
                            // tempo between 1 and 300, so holding at a limit just redisplays the
                            // same value.
                            if(tempoButton.getId() == R.id.tempo_up && sequence.tempo < 300) {
                                sequence.tempo++;
                            } else if(tempoButton.getId() == R.id.tempo_down && sequence.tempo > 1) {
                                sequence.tempo--;
                            }

                            tempoTextView.setText(Integer.toString(sequence.tempo));
                        }
                    });

                    try {
                        Thread.sleep(100);
                    } catch(Throwable e) {
                        Log.e("TEMPO_ERROR", e.toString());
                    }
                }
            }
        });
        compute.start();
    }
    /**
     * These four helpers only swap icons; the mute and solo state lives in SequenceData.
     */
    private void setMuteOn(ImageButton i) {
        i.setImageDrawable(getResources().getDrawable(R.drawable.ic_m_button_pressed));
    }

    private void setMuteOff(ImageButton i) {
        i.setImageDrawable(getResources().getDrawable(R.drawable.ic_m_button));
    }

    private void setSoloOn(ImageButton i) {
        i.setImageDrawable(getResources().getDrawable(R.drawable.ic_s_button_pressed));
    }

    private void setSoloOff(ImageButton i) {
        i.setImageDrawable(getResources().getDrawable(R.drawable.ic_s_button));
    }

    /**
     * Gain is the system volume times the instrument's volume, applied to both channels; with
     * system 0.5 and instrument 0.8 it is 0.4. Errors from SoundPool are logged rather than
     * thrown, so one failed sound does not end the playback task.
     */
    private void playInstrument(int index) {
        int i = instruments.getSounds().get(index).getSoundId();
        float vol = volume * sequence.volumes[index];

        try {
            soundPool.play(i, vol, vol, 1, 0, 1f);
        } catch(Throwable maximumStreamsOverSomethingSomething) {
            Log.e("FAK", maximumStreamsOverSomethingSomething.toString());
        }
    }

    /**
     * A running fixed-rate task cannot change its period, so while playing the executor is rebuilt
     * with the new gap.
     */
    private void stopTempoChange() {
        setTempoRunning(false);

        TextView tempoTextView = (TextView) findViewById(R.id.tempo);
        tempoTextView.setText(Integer.toString(sequence.tempo));

        stepDelayMs = computeStepDelay();

        if(playing) {
            restartScheduler();
        }
    }

    private boolean isTempoRunning() {
        return tempoRunning;
    }

    /**
     * The label reads "bar.beat". Only on steps divisible by 4 are both parts rewritten: step 8 in
     * bar 2 gives "2.3". On other steps the existing text is split at "." and written back
     * unchanged, so the text must already contain a ".".
     */
    public void updateBarBeatLabel(int i) {
        int beat;

        TextView t = (TextView) findViewById(R.id.current_bar_beat);
        String [] array = t.getText().toString().split("\\.");

        if(i%4 == 0) {
            beat = i/4 + 1;

            array[0] = Integer.toString(currentBar);
            array[1] = Integer.toString(beat);
        }

        t.setText(array[0] + "." + array[1]);
    }

    /**
     * Milliseconds per step, assuming four beats per bar. At 16 steps and 120 BPM: 60000 / 4 / 120
     * = 125 ms. Integer division truncates, so 130 BPM gives 115 ms.
     */
    public int computeStepDelay() {
        int stepsPerBeat = sequence.stepsPerBar / 4;
        return (60 * 1000) / stepsPerBeat / sequence.tempo;
    }

    public void setTempoRunning(boolean b) {
        this.tempoRunning = b;
    }

    /**
     * Sounds are loaded before SequenceData and the control rows because their count sizes both.
     * Minimap and every findViewById lookup need the content view set first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_sequencer);
        context = this;

        instruments = new AssetSoundList(this);
        instrumentCount = instruments.getSounds().size();

        // The stream limit equals the number of instruments, which caps how many sounds can play
        // at once.
        soundPool = new SoundPool(instruments.getSounds().size(), AudioManager.STREAM_MUSIC, 0);
        instruments.loadSounds(soundPool, this);

        sequence = new SequenceData(instrumentCount);
        sequence.setInstrumentCount(instruments.getSounds().size());

        minimap = new Minimap(this);

        readSystemVolume();
        stepDelayMs = computeStepDelay();
        // Starts with one label to match the single bar of a new SequenceData.
        minimap.addBar();
        minimap.highlightBar(currentBar, false);

        scheduler = Executors.newScheduledThreadPool(threadPoolSize);

        // A press, including a secondary pointer, starts the repeating tempo change; release or
        // cancel stops it and applies the new tempo. Returning true consumes these events.
        View.OnTouchListener tempoTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_POINTER_DOWN)
                {
                    startTempoChange(view);
                    return true;
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    stopTempoChange();
                    return true;
                }

                return false;
            }
        };

        ImageButton buttonTempoUp      = (ImageButton) findViewById(R.id.tempo_up);
        ImageButton buttonTempoDown    = (ImageButton) findViewById(R.id.tempo_down);

        buttonTempoUp.setOnTouchListener(tempoTouchListener);
        buttonTempoDown.setOnTouchListener(tempoTouchListener);

        // UI STUFF HERE *************************************** UI STUFF HERE *****************************************************
        buildRowNames();                       // instrument names
        buildVolumeButtons();                  // volume buttons
        buildMuteButtons();                    // mute buttons
        buildSoloButtons();                    // solo buttons
        buildSequencerGrid();                  // the actual sequence grid

        // Listeners are attached after the build calls because they iterate the children those
        // calls created.
        attachSoloListeners();
        attachMuteListeners();

        // Puts the screen into its stopped state: bar controls shown, play icon, tempo shown and
        // step position reset.
        stopPlayback();
    }

    /**
     * setCurrentBar wraps past the last bar to bar 1 and ignores the call while playing.
     */
    public void nextBar() {
        setCurrentBar(currentBar + 1);
    }

    /**
     * Result 1 replaces the settings and steps from the extras; result 2 only updates the name.
     * stepsPerBar, barCount and instrumentCount are set before loadSteps, because it sizes the
     * step list from them. Missing integer extras keep their current values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == storageRequestCode && resultCode == 1) {
            sequence.name = data.getStringExtra("name");
            sequence.instrumentCount = data.getIntExtra("num_instruments", sequence.instrumentCount);
            sequence.tempo = data.getIntExtra("tempo", sequence.tempo);
            sequence.stepsPerBar = data.getIntExtra("col_per_bar", sequence.stepsPerBar);
            sequence.barCount = data.getIntExtra("total_bars", sequence.barCount);
            sequence.volumes = data.getFloatArrayExtra("volumes");

            Log.i("LOADING", data.getStringExtra("sequencer_string"));

            sequence.loadSteps(data.getStringExtra("sequencer_string"));
            currentBar = 1;

            updateColumnBorders();
            // After a load the grid shows bar 1, the minimap is rebuilt to the new bar count and
            // playback is stopped.
            refreshBar(currentBar);
            ((TextView) this.findViewById(R.id.bars)).setText(Integer.toString(sequence.barCount));


            minimap.rebuildBars(sequence.barCount);

            stopPlayback();
        } else if(requestCode == storageRequestCode && resultCode == 2) {
            sequence.name = data.getStringExtra("name");
        }
    }

    public void previousBar() {
        setCurrentBar(currentBar - 1);
    }

    /**
     * columnId is the step index within the bar; columns sit in the sequencer layout in step
     * order.
     */
    public void highlightColumn(int columnId) {
        LinearLayout sequencer = (LinearLayout) findViewById(R.id.sequencer);
        LinearLayout column = (LinearLayout) sequencer.getChildAt(columnId);
        column.setBackground(getResources().getDrawable(R.drawable.cyanbuttonborder));
    }

    /**
     * Gives every step button a plain border; resetSequence then calls refreshBar to repaint
     * active and inactive states.
     */
    public void resetColumnBackgrounds() {
        LinearLayout sequencer = (LinearLayout) findViewById(R.id.sequencer);
        Drawable normalBorder = getResources().getDrawable(R.drawable.buttonborder);

        for(int i = 0; i < sequence.stepsPerBar; i++) {
            LinearLayout column = (LinearLayout) sequencer.getChildAt(i);

            for(int j = 0; j < sequence.instrumentCount; j++) {
                Button b = (Button) column.getChildAt(j);
                b.setBackground(normalBorder);
            }
        }
    }

    /**
     * Bars outside 1..barCount are ignored. buildSequencerGrid inserted each button at position 0,
     * so instrument j is child instrumentCount-1-j; with 4 instruments, instrument 0 is child 3,
     * the bottom of the vertical column.
     */
    public void refreshBar(int requestedBar) {
        if(requestedBar > sequence.barCount) {
            return;
        }

        if(requestedBar < 1) {
            return;
        }

        LinearLayout sequencer = (LinearLayout) findViewById(R.id.sequencer);

        for(int i = 0; i < sequence.stepsPerBar; i++) {
            LinearLayout column = (LinearLayout) sequencer.getChildAt(i);

            for(int j = 0; j < sequence.instrumentCount; j++) {
                Button stepButton = (Button) column.getChildAt(sequence.instrumentCount - 1 - j);
                int stepIndex = sequence.stepIndex(i, requestedBar);

                if(sequence.steps.get(stepIndex)[j] == 1) {
                    stepButton.setBackground(getResources().getDrawable(R.drawable.button_active));
                } else {
                    stepButton.setBackground(getResources().getDrawable(R.drawable.button_inactive));
                }
            }
        }

        minimap.highlightBar(requestedBar, playing);
    }

    /**
     * Clears each column's border and then marks columns 0, 4, 8 and 12 with 16 steps as beat
     * starts. Playback calls this on every step to remove the previous step's cyan highlight.
     */
    public void updateColumnBorders() {
        LinearLayout sequencer = (LinearLayout) findViewById(R.id.sequencer);

        for(int i = 0; i < sequence.stepsPerBar; i++) {
            LinearLayout column = (LinearLayout) sequencer.getChildAt(i);

            column.setBackground(getResources().getDrawable(R.drawable.no_border));

            if(i%4 == 0) {
                column.setBackground(getResources().getDrawable(R.drawable.start_column));
            }
        }
    }

    /**
     * Ignored while playing, because the playback task owns currentBar. Values wrap: past the last
     * bar goes to 1, and below 1 goes to the last bar, so with 3 bars, 0 becomes 3.
     */
    public void setCurrentBar(int n) {
        if(playing) {
            return;
        }

        currentBar = n;

        if(currentBar > sequence.barCount) {
            currentBar = 1;
        }

        if(currentBar < 1) {
            currentBar = sequence.barCount;
        }

        refreshBar(currentBar);
    }

    /**
     * Resets icons only; it is used alongside a new SequenceData, whose mute and solo state starts
     * cleared.
     */
    public void updateMuteSoloButtons() {
        LinearLayout mute = (LinearLayout) findViewById(R.id.mute);
        LinearLayout solo = (LinearLayout) findViewById(R.id.solo);

        for(int i = 0; i < sequence.instrumentCount; i++) {
            ImageButton muteButton = (ImageButton)mute.getChildAt(i);
            ImageButton soloButton = (ImageButton)solo.getChildAt(i);

            setMuteOff(muteButton);
            setSoloOff(soloButton);
        }
    }

    /**
     * cancel(true) also interrupts a running step.
     */
    public void stopPlayback() {
        if(playTask != null) {
            if(!playTask.isDone()) {
                playTask.cancel(true);
            }
        }

        LinearLayout barControls = (LinearLayout) findViewById(R.id.bar_controls);
        TextView barBeatLabel = (TextView) findViewById(R.id.current_bar_beat);

        barControls.setVisibility(View.VISIBLE);
        barBeatLabel.setVisibility(View.GONE);

        // A task run that starts after this sees playing false and returns without playing.
        playing = false;

        ImageButton playButton = (ImageButton) findViewById(R.id.play);
        playButton.setImageResource(R.drawable.ic_action_play);
        TextView tempoTextView = (TextView) findViewById(R.id.tempo);
        tempoTextView.setText(Integer.toString(sequence.tempo));
        minimap.highlightBar(currentBar, playing);
        stepDelayMs = computeStepDelay();

        // Waits for a step that is running on the scheduler thread, so it cannot move stepIndex on
        // after this reset.
        synchronized(this) {
            stepIndex = 0;
        }
    }

    /**
     * Buttons were built in reverse, so the instrument is the child count minus index minus 1;
     * with 5 buttons, child 0 is instrument 4. Every icon is then redrawn from soloIndex, so at
     * most one shows as on.
     */
    public void solo(View v) {
        LinearLayout soloButtons = (LinearLayout) findViewById(R.id.solo);
        int index = soloButtons.indexOfChild(v);
        int i = soloButtons.getChildCount() - index - 1;
        sequence.toggleSolo(i);

        // loop through all to turn off
        for(int j = 0; j < soloButtons.getChildCount(); j++) {
            final ImageButton otherSolo = (ImageButton) soloButtons.getChildAt(j);
            int ii = soloButtons.getChildCount() - soloButtons.indexOfChild(otherSolo) - 1;

            if(sequence.soloIndex == ii) {
                setSoloOn(otherSolo);
            } else {
                setSoloOff(otherSolo);
            }
        }
    }

    /**
     * Instruments are added from last to first, so the child order matches the reversed grid rows.
     * Each view's id is the instrument index, and a tap previews that sound at system volume
     * without the instrument's own volume.
     */
    public void buildRowNames() {
        LinearLayout rowNames = (LinearLayout) findViewById(R.id.row_names);

        for(int i = instruments.getSounds().size() - 1; i >= 0; i--) {
            Instrument instrument = instruments.getSounds().get(i);

            TextView textViewInstrument = new TextView(context);
            textViewInstrument.setText(instrument.getName());
            textViewInstrument.setId(instrument.getIndex());
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                                             LinearLayout.LayoutParams.WRAP_CONTENT,
                                                             LinearLayout.LayoutParams.MATCH_PARENT,
                                                             0.1f);

            textParams.setMargins(0, 0, 5, 0);
            textViewInstrument.setLayoutParams(textParams);
            textViewInstrument.setTextColor(Color.WHITE);
            textViewInstrument.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            textViewInstrument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();

                    int soundId = instruments.getSounds().get(id).getSoundId();

                    try {
                        soundPool.play(soundId, volume, volume, 1, 0, 1f);
                    } catch(Throwable maximumStreamsOverSomethingSomething) {
                        Log.e("FAK", maximumStreamsOverSomethingSomething.toString());
                    }
                }
            });

            rowNames.addView(textViewInstrument);
        }
    }

    /**
     * The id is the instrument index, which volumeDialog uses to find the instrument and its
     * volume slot.
     */
    public void buildVolumeButtons()
    {
        LinearLayout loudnessParent = (LinearLayout) findViewById(R.id.loudness);

        for(int i = instruments.getSounds().size() - 1; i >= 0; i--) {
            ImageButton imageButton = new ImageButton(context);
            imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 0.1));


            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume));
            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageButton.setPadding(0, 0, 0, 0);
            imageButton.setId(i);

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    volumeDialog(view);
                }
            });

            loudnessParent.addView(imageButton);
        }
    }

    /**
     * Built in reverse like the other rows; mute() finds the instrument from the child position,
     * not from the 100+i id.
     */
    public void buildMuteButtons()
    {
        LinearLayout mute = (LinearLayout) findViewById(R.id.mute);

        for(int i = instruments.getSounds().size() - 1; i >= 0; i--) {
            ImageButton muteButton = new ImageButton(context);
            muteButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 0.1));

            muteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_m_button));
            muteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            muteButton.setPadding(0, 0, 0, 0);
            muteButton.setId(100+i);

            mute.addView(muteButton);
        }
    }

    /**
     * Same reverse order as the mute row; solo() also works from the child position rather than
     * the 200+i id.
     */
    public void buildSoloButtons()
    {
        LinearLayout solo = (LinearLayout) findViewById(R.id.solo);

        for(int i = instruments.getSounds().size() - 1; i >= 0; i--) {
            ImageButton soloButton = new ImageButton(context);
            soloButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 0.1));

            soloButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_s_button));
            soloButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            soloButton.setPadding(0, 0, 0, 0);
            soloButton.setId(200+i);

            solo.addView(soloButton);
        }
    }

    /**
     * Adds one vertical column per step, with the step index as its id, and gives every fourth
     * column a beat-start border. Each column holds one button per instrument, inserted at
     * position 0 so instrument 0 ends up at the bottom. The two drawables are shared by all the
     * views that use them.
     */
    public void buildSequencerGrid()
    {
        Drawable inactiveButton = getResources().getDrawable(R.drawable.button_inactive);
        Drawable startColumn = getResources().getDrawable(R.drawable.start_column);

        for(int i = 0; i < sequence.stepsPerBar; i++) {
            LinearLayout row = (LinearLayout) findViewById(R.id.sequencer);

            LinearLayout beatMeter = new LinearLayout(this);
            beatMeter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (float) 1.0
            ));

            beatMeter.setId(i);
            beatMeter.setTag("column");
            beatMeter.setOrientation(LinearLayout.VERTICAL);

            if(i%4 == 0) {
                beatMeter.setBackground(startColumn);
            }

            for(int j = 0; j < sequence.instrumentCount; j++) {
                Button b = new Button(this);
                b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (float)1
                ));

                // The button id is the instrument index and repeats in every column.
                b.setId(j);
                b.setTag("button");
                b.setBackground(inactiveButton);

                // SwipeListener receives the activity, so touches on a step can act on the
                // sequencer.
                b.setOnTouchListener(new SwipeListener(this));

                beatMeter.addView(b, 0);
            }

            row.addView(beatMeter, i);
        }
    }

    /**
     * Every solo button calls solo(), which finds its instrument from the button's child position.
     */
    public void attachSoloListeners() {
        LinearLayout solo = (LinearLayout) findViewById(R.id.solo);

        int numChildren = solo.getChildCount();

        for(int i = 0; i < numChildren; i++) {
            ImageButton soloButton = (ImageButton) solo.getChildAt(i);

            soloButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    solo(view);
                }
            });
        }
    }

    /**
     * Every mute button calls mute(), which likewise works from the child position.
     */
    public void attachMuteListeners() {
        LinearLayout mute = (LinearLayout) findViewById(R.id.mute);

        int numChildren = mute.getChildCount();

        for(int i = 0; i < numChildren; i++) {
            ImageButton muteButton = (ImageButton) mute.getChildAt(i);

            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mute(view);
                }
            });
        }
    }

    /**
     * Uses the same reversed mapping as solo(); the icon and the flag are toggled together, so
     * they stay in step.
     */
    public void mute(View v) {
        LinearLayout muteButtons = (LinearLayout) findViewById(R.id.mute);
        int index = muteButtons.indexOfChild(v);
        int i = muteButtons.getChildCount() - index - 1;
        ImageButton muteButton = (ImageButton) v;

        if(sequence.muted[i] == false) {
            setMuteOn(muteButton);
            sequence.muteInstrument(i);
        } else {
            setMuteOff(muteButton);
            sequence.unmuteInstrument(i);
        }
    }

    /**
     * The playback task is cancelled before the SoundPool is released and the executor shut down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(playTask != null) {
            if(!playTask.isDone()) {
                playTask.cancel(true);
            }
        }

        soundPool.release();
        scheduler.shutdown();
    }

    /**
     * A fixed-rate task cannot change its period, so a new executor is created with the new delay.
     * By default, shutdown on a ScheduledThreadPoolExecutor also stops its periodic tasks, which
     * ends the old loop. stepIndex and currentBar are kept, so playback continues from its current
     * position.
     */
    public void restartScheduler() {
        scheduler.shutdown();
        stepDelayMs = computeStepDelay();
        initialDelayMs = computeStepDelay();
        scheduler = Executors.newScheduledThreadPool(threadPoolSize);
        startPlayback();
    }

    /**
     * Starting always begins at bar 1, with stepIndex already 0 from the last stopPlayback.
     * Stopping also restores the beat-start borders that step highlighting overwrote.
     */
    public void onClickPlaySequence(View v) {
        ImageButton playButton = (ImageButton) v;

        if(!playing) {
            playing = true;
            currentBar = 1;
            refreshBar(currentBar);
            playButton.setImageResource(R.drawable.ic_action_stop);
            startPlayback();
        } else {
            stopPlayback();
            updateColumnBorders();
        }
    }

    /**
     * Hides the bar controls and shows the bar.beat label, then schedules one run per step gap.
     * Each run advances stepIndex and wraps it into the next bar: with 16 steps and 2 bars, step
     * 15 of bar 2 is followed by step 0 of bar 1.
     */
    public void startPlayback() {
        LinearLayout barControls = (LinearLayout) findViewById(R.id.bar_controls);
        TextView barBeatLabel = (TextView) findViewById(R.id.current_bar_beat);

        barControls.setVisibility(View.GONE);
        barBeatLabel.setVisibility(View.VISIBLE);

        readSystemVolume();

        playTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized(Sequencer.this) {
                    if(playing == false) {
                        return;
                    }

                    readSystemVolume();
                    playCurrentStep();

                    // Copies are taken because the UI runnable runs later, after stepIndex and
                    // currentBar may already have advanced.
                    final int currentStep = stepIndex;
                    final int currentBarThreadedCopy = currentBar;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The full grid is redrawn only at the start of a bar or when the bar
                            // changed, not on every step.
                            if(currentStep == 0 || currentBarThreadedCopy != currentBar) {
                                refreshBar(currentBarThreadedCopy);
                            }

                            updateColumnBorders();
                            highlightColumn(currentStep);
                            updateBarBeatLabel(currentStep);
                        }
                    });

                    stepIndex++;

                    if(stepIndex == sequence.stepsPerBar) {
                        stepIndex = 0;

                        if(currentBar < sequence.barCount) {
                            currentBar++;
                        } else {
                            currentBar = 1;
                        }
                    }
                }
            }
        }, initialDelayMs, stepDelayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * The local stepIndex is the flat index into sequence.steps. Without a solo, active steps of
     * unmuted instruments play; with a solo, only the soloed instrument plays when its step is
     * active, even if it is muted.
     */
    public void playCurrentStep() {
        int stepIndex = sequence.stepIndex(this.stepIndex, currentBar);
        int[] currentPattern = sequence.steps.get(stepIndex);

        for(int i = 0; i < sequence.instrumentCount; i++) {
            if((sequence.soloIndex < 0 && sequence.muted[i] == false && currentPattern[i] == 1) ||
                (sequence.soloIndex == i && currentPattern[i] == 1)
               ) {
                playInstrument(i);
            }
        }
    }

    /**
     * The cast makes the division floating point; 7 out of 15 gives about 0.47.
     */
    public void readSystemVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // determine gain based on system volume
        volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // hardware volume keys control the music stream in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Sends the sequence settings and serialized steps as extras; onActivityResult handles the
     * result under storageRequestCode.
     */
    public void storageDialog(View v) {
        Intent dialog = new Intent(this, SaveLoadDialogActivity.class);

        dialog.putExtra("num_instruments", sequence.instrumentCount);
        dialog.putExtra("tempo", sequence.tempo);
        dialog.putExtra("col_per_bar", sequence.stepsPerBar);
        dialog.putExtra("total_bars", sequence.barCount);
        dialog.putExtra("volumes", sequence.volumes);
        dialog.putExtra("sequence", sequence.serializeSteps());

        if(sequence.name != null) {
            dialog.putExtra("name", sequence.name);
        }

        startActivityForResult(dialog, storageRequestCode);
    }

    /**
     * The view id is the instrument index set in buildVolumeButtons.
     */
    public void volumeDialog(View v) {
        Instrument i = instruments.getSounds().get(v.getId());
        String instrumentName = i.getName();

        VolumeDialog volume = new VolumeDialog(this, sequence, v.getId(), instrumentName);
        volume.show();
    }

    public void resetDialog(View v) {
        ResetDialog dialog = new ResetDialog(this);
        dialog.show();
    }

    /**
     * A new SequenceData clears the steps, tempo, mute, solo, volumes and name. The grid, the mute
     * and solo icons and the minimap are then reset to a single bar.
     */
    public void resetSequence() {
        sequence = new SequenceData(instrumentCount);
        currentBar = 1;
        ((TextView) this.findViewById(R.id.bars)).setText(Integer.toString(sequence.barCount));

        resetColumnBackgrounds();
        updateColumnBorders();
        updateMuteSoloButtons();
        refreshBar(currentBar);

        minimap.rebuildBars(1);

        stopPlayback();
    }

    /**
     * Blocked while playing and at 32 bars. The swipe hint appears only before the first
     * successful add, and the view then moves to the new last bar.
     */
    public void addBar(View v) {
        if(playing) {
            return;
        }

        if(sequence.barCount >= 32)
        {
            return;
        } else {
            if(!swipeHintShown) {
                Toast.makeText(this, getString(R.string.swipe_between_bars), Toast.LENGTH_SHORT).show();
                swipeHintShown = true;
            }
        }

        sequence.addBar();
        minimap.addBar();

        ((TextView) this.findViewById(R.id.bars)).setText(Integer.toString(sequence.barCount));
        setCurrentBar(sequence.barCount);
    }

    /**
     * Always removes the last bar, not the one on screen, and keeps at least one bar; the view
     * then moves to the new last bar.
     */
    public void removeBar(View v) {
        if(playing) {
            return;
        }

        if(sequence.barCount < 2) {
            return;
        }

        sequence.removeBar(sequence.barCount);
        minimap.removeBar();
        ((TextView) this.findViewById(R.id.bars)).setText(Integer.toString(sequence.barCount));
        setCurrentBar(sequence.barCount);
    }
}
