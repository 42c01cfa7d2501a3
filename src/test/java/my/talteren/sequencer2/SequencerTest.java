package my.talteren.sequencer2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SequencerTest {

    /** Starts the manifest's launcher activity as Android does. */
    static Sequencer launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (Sequencer) Robolectric.buildActivity(launcher.asSubclass(Sequencer.class), intent).setup().get();
    }

    @Test
    public void startShowsOneRowPerSoundAndOneBar() throws Exception {
        Sequencer s = launch();
        LinearLayout names = (LinearLayout) s.findViewById(R.id.row_names);
        assertEquals(4, names.getChildCount());
        assertEquals("kick", ((TextView) names.getChildAt(3)).getText().toString());
        assertEquals("clap", ((TextView) names.getChildAt(0)).getText().toString());
        LinearLayout grid = (LinearLayout) s.findViewById(R.id.sequencer);
        assertEquals(16, grid.getChildCount());
        assertEquals(4, ((LinearLayout) grid.getChildAt(15)).getChildCount());
        assertEquals("120", ((TextView) s.findViewById(R.id.tempo)).getText().toString());
        assertEquals("1", ((TextView) s.findViewById(R.id.bars)).getText().toString());
        assertEquals(1, ((LinearLayout) s.findViewById(R.id.minimap)).getChildCount());
    }
}
