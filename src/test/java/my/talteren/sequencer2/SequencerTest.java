/*
 * Robolectric tests that start the Sequencer activity from the manifest's launch intent, drive it
 * with touch events, clicks and direct calls, and then check its sequence model, drawables and the
 * sounds it plays. A SoundPool shadow numbers loaded sounds and logs every play into a static
 * list, which is emptied before each test so every test counts only its own plays. Helpers find
 * grid buttons and side-column controls by counting back from the last child, so instrument 0 is
 * the bottom row. Playback and tempo changes run on other threads, so those tests wait in real
 * time and then idle the main looper before reading views.
 */
package my.talteren.sequencer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SequencerTest.CountingSoundPool.class})
public class SequencerTest {

    /** Robolectric's SoundPool gives every asset sound id 0; this one numbers them and records plays. */
    @Implements(SoundPool.class)
    public static class CountingSoundPool extends ShadowSoundPool {
        /** One entry per play: sound id and left volume. */
        static final List<float[]> played = Collections.synchronizedList(new ArrayList<float[]>());
        /**
         * Instance counter, so each pool numbers its own loads; the tests expect row i to play
         * with id i+1, for example kick as 1 and clap as 4.
         */
        private int nextId = 0;

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            // Pre-increment makes the first id 1 rather than 0.
            return ++nextId;
        }

        @Override
        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
            // Only the id and the left volume are kept; the tests compare the volume with
            // systemVolume times the row's volume.
            played.add(new float[] {soundId, left});
            // Passes the call on so the base shadow's own play handling still runs.
            return super._play(soundId, left, right, priority, loop, rate, playerId);
        }
    }

    // Fraction of the maximum music volume that launch sets; if the maximum were 15, the stream is
    // set to 5 and this holds 5/15, about 0.333.
    static float systemVolume;

    /** Starts the manifest's launcher activity as Android does, with the music stream at a third. */
    static Sequencer launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        // Uses the same integer division as the stream setting, so it matches the level the stream
        // actually holds.
        systemVolume = (float) (max / 3) / max;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the launcher from the manifest makes asSubclass throw ClassCastException if
        // the launcher is not a Sequencer; setup() takes the activity through create, start and
        // resume.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (Sequencer) Robolectric.buildActivity(launcher.asSubclass(Sequencer.class), intent).setup().get();
    }

    /** The grid button of a step column and instrument; instrument 0 is the bottom row. */
    static View stepButton(Sequencer s, int column, int instrument) {
        // Each grid column lists its buttons top-down, so the bottom row is the last child.
        LinearLayout col = (LinearLayout) ((LinearLayout) s.findViewById(R.id.sequencer)).getChildAt(column);
        return col.getChildAt(col.getChildCount() - 1 - instrument);
    }

    /** A row's control in one of the side columns (names, volume, mute, solo), built bottom-up. */
    static View rowControl(Sequencer s, int parentId, int instrument) {
        LinearLayout parent = (LinearLayout) s.findViewById(parentId);
        return parent.getChildAt(parent.getChildCount() - 1 - instrument);
    }

    // Down and up at the same y; the tests use x 20 to 25 as a tap and 20 to 400 or 400 to 20 as a
    // swipe.
    static void touch(View v, float downX, float upX) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, upX, 10, 0));
    }

    // Real sleeps because the tempo is stepped on another thread; idling between them runs its
    // posted UI updates before the release.
    static void hold(View v, long ms) throws InterruptedException {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(ms);
        idle();
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // The changing thread sleeps 100 ms between steps before it sees the release.
        Thread.sleep(150);
    }

    // Compares drawables by the resource id they were inflated from.
    static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    static boolean highlighted(Sequencer s, int bar) {
        // Bars are 1-based, so bar n is minimap child n-1; the shown bar carries
        // thickbuttonborder.
        View view = ((LinearLayout) s.findViewById(R.id.minimap)).getChildAt(bar - 1);
        return resId(view.getBackground()) == R.drawable.thickbuttonborder;
    }

    static String text(Sequencer s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void clearPlays() {
        // played is static and shared by all tests, so it must be emptied before each one.
        CountingSoundPool.played.clear();
    }

    @Test
    public void startShowsOneRowPerSoundAndOneBar() throws Exception {
        // Expects four rows, kick at the bottom and clap at the top, sixteen step columns, tempo
        // 120 and a single highlighted bar.
        Sequencer s = launch();
        LinearLayout names = (LinearLayout) s.findViewById(R.id.row_names);
        assertEquals(4, names.getChildCount());
        assertEquals("kick", ((TextView) rowControl(s, R.id.row_names, 0)).getText().toString());
        assertEquals("clap", ((TextView) rowControl(s, R.id.row_names, 3)).getText().toString());
        for(int id : new int[] {R.id.loudness, R.id.mute, R.id.solo}) {
            assertEquals(4, ((LinearLayout) s.findViewById(id)).getChildCount());
        }
        LinearLayout grid = (LinearLayout) s.findViewById(R.id.sequencer);
        assertEquals(16, grid.getChildCount());
        assertEquals(4, ((LinearLayout) grid.getChildAt(15)).getChildCount());
        assertEquals("120", text(s, R.id.tempo));
        assertEquals("1", text(s, R.id.bars));
        assertEquals(1, ((LinearLayout) s.findViewById(R.id.minimap)).getChildCount());
        assertTrue(highlighted(s, 1));
    }

    @Test
    public void tapOnStepTogglesIt() throws Exception {
        Sequencer s = launch();
        View b = stepButton(s, 5, 2);
        // steps.get(column)[instrument] is 1 for an active step; the assertion on row 1 shows a
        // tap changes only its own row.
        touch(b, 20, 25);
        assertEquals(1, s.sequence.steps.get(5)[2]);
        assertEquals(R.drawable.button_active, resId(b.getBackground()));
        assertEquals(0, s.sequence.steps.get(5)[1]);
        touch(b, 20, 25);
        assertEquals(0, s.sequence.steps.get(5)[2]);
        assertEquals(R.drawable.button_inactive, resId(b.getBackground()));
    }

    @Test
    public void swipeMovesBetweenBarsAndWraps() throws Exception {
        Sequencer s = launch();
        // With only one bar a swipe toggles the step, as a tap would.
        touch(stepButton(s, 0, 0), 20, 400);
        idle();
        assertEquals("one bar: a swipe toggles instead", 1, s.sequence.steps.get(0)[0]);
        // Each added bar becomes the shown one, so two adds leave bar 3 showing.
        s.addBar(null);
        s.addBar(null);
        assertEquals(3, s.currentBar);
        // A right-to-left swipe goes to the next bar, wrapping from 3 to 1; the change is delayed,
        // so the looper is advanced 180 ms.
        touch(stepButton(s, 0, 0), 400, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
        assertEquals("next bar wraps to 1", 1, s.currentBar);
        assertTrue(highlighted(s, 1));
        assertFalse(highlighted(s, 3));
        assertEquals(R.drawable.button_active, resId(stepButton(s, 0, 0).getBackground()));
        // A left-to-right swipe goes to the previous bar, wrapping from 1 to 3, where column 0 is
        // empty while bar 1's step stays set.
        touch(stepButton(s, 0, 0), 20, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
        assertEquals("previous bar wraps to the last", 3, s.currentBar);
        assertEquals(R.drawable.button_inactive, resId(stepButton(s, 0, 0).getBackground()));
        assertEquals(1, s.sequence.steps.get(0)[0]);

        // Play is pressed before the looper runs the swipe's delayed change; bar 1 is expected
        // afterwards, and the second call stops playback.
        touch(stepButton(s, 0, 0), 400, 20);
        s.onClickPlaySequence(s.findViewById(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
        s.onClickPlaySequence(s.findViewById(R.id.play));
        assertEquals("a slide that ends after play leaves the bar to playback", 1, s.currentBar);
    }

    @Test
    public void barsAreAddedAndRemovedWithinLimits() throws Exception {
        Sequencer s = launch();
        LinearLayout minimap = (LinearLayout) s.findViewById(R.id.minimap);
        // Removing the only bar is refused, so the count stays 1.
        s.removeBar(null);
        assertEquals("1", text(s, R.id.bars));
        s.addBar(null);
        // The first add shows the swipe hint; the 41 further adds show no further toast and stop
        // at 32 bars.
        assertEquals(s.getString(R.string.swipe_between_bars), ShadowToast.getTextOfLatestToast());
        for(int i = 0; i < 40; i++) {
            s.addBar(null);
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("32", text(s, R.id.bars));
        assertEquals(32, minimap.getChildCount());
        // Each bar holds 16 steps, so 32 bars give 512 entries.
        assertEquals(32 * 16, s.sequence.steps.size());
        s.removeBar(null);
        assertEquals("31", text(s, R.id.bars));
        assertEquals(31, minimap.getChildCount());
        // After removing the last bar the highlight moves to the new last bar, 31.
        assertTrue(highlighted(s, 31));

        // While playing, adding and removing bars leave the bar count unchanged; the second play
        // call stops playback.
        s.onClickPlaySequence(s.findViewById(R.id.play));
        s.addBar(null);
        s.removeBar(null);
        assertEquals(31, s.sequence.barCount);
        s.onClickPlaySequence(s.findViewById(R.id.play));
    }

    @Test
    public void minimapTapShowsThatBar() throws Exception {
        Sequencer s = launch();
        s.addBar(null);
        touch(stepButton(s, 3, 1), 20, 25);
        s.addBar(null);
        ((LinearLayout) s.findViewById(R.id.minimap)).getChildAt(1).performClick();
        assertEquals(2, s.currentBar);
        assertTrue(highlighted(s, 2));
        assertFalse(highlighted(s, 3));
        assertEquals(R.drawable.button_active, resId(stepButton(s, 3, 1).getBackground()));
    }

    @Test
    public void playLoopsThroughStepsAndBarsUntilStopped() throws Exception {
        Sequencer s = launch();
        // Sets bar 1 column 0 on row 1 (id 2) and bar 2 column 2 on row 3 (id 4), with row 3 at
        // half volume.
        touch(stepButton(s, 0, 1), 20, 25);
        s.addBar(null);
        touch(stepButton(s, 2, 3), 20, 25);
        s.sequence.volumes[3] = 0.5f;
        ImageButton play = (ImageButton) s.findViewById(R.id.play);

        s.onClickPlaySequence(play);
        assertEquals(R.drawable.ic_action_stop, resId(play.getDrawable()));
        assertEquals(View.GONE, s.findViewById(R.id.bar_controls).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.current_bar_beat).getVisibility());
        // Waits in real time, up to 10 s, for three plays from the playback thread, then idles so
        // the UI posts are applied.
        long end = System.currentTimeMillis() + 10000;
        while(CountingSoundPool.played.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        idle();
        int highlightedColumns = 0;
        for(int i = 0; i < 16; i++) {
            View column = ((LinearLayout) s.findViewById(R.id.sequencer)).getChildAt(i);
            highlightedColumns += resId(column.getBackground()) == R.drawable.cyanbuttonborder ? 1 : 0;
        }
        // Exactly one step column carries the cyan border while playing: the current step.
        assertEquals(1, highlightedColumns);
        // The label reads bar.beat, with bar 1 or 2 and beat 1 to 4.
        assertTrue(text(s, R.id.current_bar_beat).matches("[12]\\.[1-4]"));
        s.onClickPlaySequence(play);
        Thread.sleep(200);

        // Expected order: id 2 at full row volume, id 4 at half, then id 2 again after bar 2 wraps
        // back to bar 1.
        float[][] first = CountingSoundPool.played.subList(0, 3).toArray(new float[3][]);
        assertArrayEquals(new float[] {2, systemVolume}, first[0], 0.001f);
        assertArrayEquals(new float[] {4, systemVolume * 0.5f}, first[1], 0.001f);
        assertArrayEquals("bar 2 wraps to bar 1", new float[] {2, systemVolume}, first[2], 0.001f);
        // The count must still be 3 after stopping and waiting 200 ms.
        assertEquals(3, CountingSoundPool.played.size());
        assertEquals(R.drawable.ic_action_play, resId(play.getDrawable()));
        assertEquals(View.VISIBLE, s.findViewById(R.id.bar_controls).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.current_bar_beat).getVisibility());
    }

    @Test
    public void holdingTempoChangesItAndRestartsTheLoop() throws Exception {
        Sequencer s = launch();
        long start = System.currentTimeMillis();
        // Holding raises the tempo by about one per 100 ms of hold, so the upper bound grows with
        // the elapsed time.
        hold(s.findViewById(R.id.tempo_up), 350);
        int tempo = s.sequence.tempo;
        assertTrue(tempo > 121 && tempo <= 121 + (System.currentTimeMillis() - start) / 100);
        assertEquals(Integer.toString(tempo), text(s, R.id.tempo));
        // One step is a sixteenth of a bar: 60000 / 4 / tempo, so at 124 it is 15000 / 124 = 120
        // ms after integer division.
        assertEquals(60000 / 4 / tempo, s.stepDelayMs);

        s.onClickPlaySequence(s.findViewById(R.id.play));
        // The running playback task is kept to check that a tempo change cancels it.
        ScheduledFuture before = s.playTask;
        hold(s.findViewById(R.id.tempo_down), 250);
        assertTrue(s.sequence.tempo < tempo);
        assertEquals(60000 / 4 / s.sequence.tempo, s.stepDelayMs);
        // Changing tempo while playing ends the old task and starts a new one at the new step
        // delay.
        assertTrue(before.isDone());
        assertFalse(s.playTask.isDone());
        s.onClickPlaySequence(s.findViewById(R.id.play));
    }

    @Test
    public void muteSkipsARowAndSoloPlaysOnlyOne() throws Exception {
        Sequencer s = launch();
        for(int i = 0; i < 4; i++) {
            // Activates all four rows in step column 0 of bar 1, which playCurrentStep then plays.
            touch(stepButton(s, 0, i), 20, 25);
        }
        ImageButton mute1 = (ImageButton) rowControl(s, R.id.mute, 1);
        mute1.performClick();
        assertEquals(R.drawable.ic_m_button_pressed, resId(mute1.getDrawable()));
        s.playCurrentStep();
        // With row 1 muted only ids 1, 3 and 4 play.
        assertEquals(3, CountingSoundPool.played.size());
        assertEquals(1f, CountingSoundPool.played.get(0)[0], 0f);
        assertEquals(3f, CountingSoundPool.played.get(1)[0], 0f);

        ImageButton solo2 = (ImageButton) rowControl(s, R.id.solo, 2);
        ImageButton solo3 = (ImageButton) rowControl(s, R.id.solo, 3);
        // Only one solo is on at a time: soloing row 3 turns off row 2's solo, and only id 4
        // plays.
        solo2.performClick();
        solo3.performClick();
        assertEquals(R.drawable.ic_s_button, resId(solo2.getDrawable()));
        assertEquals(R.drawable.ic_s_button_pressed, resId(solo3.getDrawable()));
        CountingSoundPool.played.clear();
        s.playCurrentStep();
        assertEquals(1, CountingSoundPool.played.size());
        assertEquals(4f, CountingSoundPool.played.get(0)[0], 0f);

        // With solo and mute both off again all four rows play.
        solo3.performClick();
        mute1.performClick();
        assertEquals(R.drawable.ic_s_button, resId(solo3.getDrawable()));
        assertEquals(R.drawable.ic_m_button, resId(mute1.getDrawable()));
        CountingSoundPool.played.clear();
        s.playCurrentStep();
        assertEquals(4, CountingSoundPool.played.size());
    }

    @Test
    public void volumeDialogSetsThatInstrumentsVolume() throws Exception {
        Sequencer s = launch();
        // Row 2's volume control opens a dialog titled with that row's name and a seek bar
        // starting at 100.
        rowControl(s, R.id.loudness, 2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("hihat", ((TextView) dialog.findViewById(R.id.change_volume_text)).getText().toString());
        SeekBar seek = (SeekBar) dialog.findViewById(R.id.change_volume_seek);
        assertEquals(100, seek.getProgress());
        // Progress 40 maps to 0.4 on row 2 alone; row 1 stays at 1.
        seek.setProgress(40);
        assertEquals(0.4f, s.sequence.volumes[2], 0.0001f);
        assertEquals(1f, s.sequence.volumes[1], 0f);
    }

    @Test
    public void tappingANamePreviewsItsSound() throws Exception {
        Sequencer s = launch();
        // Tapping a row name plays that row's sound once: row 2 is id 3 at the system volume.
        rowControl(s, R.id.row_names, 2).performClick();
        assertEquals(1, CountingSoundPool.played.size());
        assertArrayEquals(new float[] {3, systemVolume}, CountingSoundPool.played.get(0), 0.001f);
    }

    @Test
    public void resetClearsOnYesAndKeepsOnNo() throws Exception {
        Sequencer s = launch();
        s.addBar(null);
        touch(stepButton(s, 1, 1), 20, 25);
        // The tempo field is set directly, so only the reset shows whether the tempo text returns
        // to 120.
        s.sequence.tempo = 90;
        rowControl(s, R.id.mute, 0).performClick();

        s.resetDialog(null);
        // No keeps the project: two bars, and entry 17 is bar 2's column 1 with row 1 still set.
        ShadowDialog.getLatestDialog().findViewById(R.id.no_button).performClick();
        assertEquals(2, s.sequence.barCount);
        assertEquals(1, s.sequence.steps.get(17)[1]);

        s.resetDialog(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yes closes the dialog and restores one bar of 16 empty steps, tempo 120 and all rows
        // unmuted.
        dialog.findViewById(R.id.yes_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, s.sequence.barCount);
        assertEquals(16, s.sequence.steps.size());
        assertEquals(0, s.sequence.steps.get(1)[1]);
        assertEquals("120", text(s, R.id.tempo));
        assertEquals("1", text(s, R.id.bars));
        assertEquals(1, ((LinearLayout) s.findViewById(R.id.minimap)).getChildCount());
        assertEquals(R.drawable.button_inactive, resId(stepButton(s, 1, 1).getBackground()));
        assertEquals(R.drawable.ic_m_button, resId(((ImageButton) rowControl(s, R.id.mute, 0)).getDrawable()));
    }
}
