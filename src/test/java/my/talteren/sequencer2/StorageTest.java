/*
 * Robolectric tests of saving, loading and deleting projects through SaveLoadDialogActivity. The
 * Sequencer starts that dialog for a result; open catches the intent it sends and builds the
 * dialog from it, and finish hands the dialog's result back to the Sequencer, which is how a saved
 * name or a loaded project reaches it. A finished save is expected to give result code 2 and a
 * load code 1. Names are checked before storing, and the project that is open cannot be deleted.
 */
package my.talteren.sequencer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import my.talteren.sequencer2.Buttons.SaveLoadDialogActivity;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /** Opens the storage dialog from the Sequencer's control with the intent that it sends. */
    static SaveLoadDialogActivity open(Sequencer s) {
        // Passes null as the clicked view, as the other click handlers in these tests do.
        s.storageDialog(null);
        // Takes the intent the Sequencer sent for a result, so the dialog starts with the same
        // extras.
        Intent intent = shadowOf(s).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SaveLoadDialogActivity.class, intent).setup().get();
    }

    /** Hands the finished dialog's result back to the Sequencer for the intent that started it. */
    static int finish(Sequencer s, SaveLoadDialogActivity d) {
        ShadowActivity dialog = shadowOf(d);
        // The dialog must already have finished, or no result would have been set.
        assertTrue(d.isFinishing());
        // The result is matched to the request the Sequencer started and delivered to its result
        // handler.
        shadowOf(s).receiveResult(d.getIntent(), dialog.getResultCode(), dialog.getResultIntent());
        return dialog.getResultCode();
    }

    static void saveAs(SaveLoadDialogActivity d, String name) {
        // Save-as shows the name field; confirming runs the name checks.
        d.findViewById(R.id.save_as_button).performClick();
        ((EditText) d.findViewById(R.id.name_edit)).setText(name);
        d.findViewById(R.id.save_confirm).performClick();
    }

    static View row(SaveLoadDialogActivity d, int position) {
        ListView list = (ListView) d.findViewById(R.id.loaded_list);
        // Builds the row view straight from the adapter rather than reading the list's laid-out
        // children.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowName(SaveLoadDialogActivity d, int position) {
        return ((TextView) row(d, position).findViewById(R.id.beat_name)).getText().toString();
    }

    @Test
    public void saveAsChecksTheNameThenStores() throws Exception {
        Sequencer s = SequencerTest.launch();
        SaveLoadDialogActivity d = open(s);
        // With nothing saved, load shows a toast and leaves the option layout visible.
        d.findViewById(R.id.load_button).performClick();
        assertEquals(s.getString(R.string.no_saved_projects_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, d.findViewById(R.id.option_layout).getVisibility());

        // A name with a space and a 141-character name, made by filling 141 null chars with 'a';
        // each is refused with its own message and the save layout stays open.
        String[] bad = {"my beat", new String(new char[141]).replace('\0', 'a')};
        int[] message = {R.string.name_can_only_contain, R.string.name_cannot_exceed};
        for(int i = 0; i < bad.length; i++) {
            saveAs(d, bad[i]);
            assertEquals(s.getString(message[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(d.isFinishing());
            assertEquals(View.VISIBLE, d.findViewById(R.id.save_layout).getVisibility());
        }
        saveAs(d, "beat1");
        assertEquals(s.getString(R.string.saved_new_project) + " beat1", ShadowToast.getTextOfLatestToast());
        // A successful save finishes with result 2 and the Sequencer takes the new name.
        assertEquals(2, finish(s, d));
        assertEquals("beat1", s.sequence.name);

        d = open(s);
        // Once the project has a name a plain save button shows, and reusing a stored name is
        // refused.
        assertEquals(View.VISIBLE, d.findViewById(R.id.save_button).getVisibility());
        saveAs(d, "beat1");
        assertEquals(s.getString(R.string.name_already_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
    }

    @Test
    public void saveOverwritesAndLoadReplacesTheProject() throws Exception {
        Sequencer s = SequencerTest.launch();
        SaveLoadDialogActivity d = open(s);
        saveAs(d, "zeta");
        finish(s, d);
        s.addBar(null);
        SequencerTest.touch(SequencerTest.stepButton(s, 4, 2), 20, 25);
        s.sequence.tempo = 95;
        s.sequence.volumes[1] = 0.25f;
        d = open(s);
        // The header names the open project; plain save then overwrites zeta with two bars, tempo
        // 95 and row 1 at 0.25.
        assertTrue(((TextView) d.findViewById(R.id.top_text)).getText().toString().contains("zeta"));
        d.findViewById(R.id.save_button).performClick();
        assertEquals(2, finish(s, d));

        // Reset, then save as alpha, so two projects are stored.
        s.resetSequence();
        d = open(s);
        saveAs(d, "alpha");
        finish(s, d);

        d = open(s);
        d.findViewById(R.id.load_button).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.loaded_list).getVisibility());
        assertEquals(2, ((ListView) d.findViewById(R.id.loaded_list)).getAdapter().getCount());
        // Rows are listed by name, so alpha comes before zeta although saved later.
        assertEquals("alpha", rowName(d, 0));
        assertEquals("zeta", rowName(d, 1));
        // Tapping a row's name loads it and finishes with result 1.
        row(d, 1).findViewById(R.id.beat_name).performClick();
        assertEquals(1, finish(s, d));

        assertEquals("zeta", s.sequence.name);
        assertEquals(95, s.sequence.tempo);
        assertEquals(2, s.sequence.barCount);
        assertEquals(0.25f, s.sequence.volumes[1], 0f);
        // Entry 16 + 4 is bar 2's column 4, where row 2 was set before saving.
        assertEquals(1, s.sequence.steps.get(16 + 4)[2]);
        assertEquals("95", SequencerTest.text(s, R.id.tempo));
        assertEquals("2", SequencerTest.text(s, R.id.bars));
        assertEquals(2, ((LinearLayout) s.findViewById(R.id.minimap)).getChildCount());
        // Bar 2 has to be shown before its step button can be checked.
        s.setCurrentBar(2);
        assertEquals(R.drawable.button_active, SequencerTest.resId(SequencerTest.stepButton(s, 4, 2).getBackground()));
    }

    @Test
    public void deleteAsksAndSparesTheOpenProject() throws Exception {
        Sequencer s = SequencerTest.launch();
        for(String name : new String[] {"first", "second"}) {
            SaveLoadDialogActivity d = open(s);
            saveAs(d, name);
            finish(s, d);
        }
        SaveLoadDialogActivity d = open(s);
        d.findViewById(R.id.load_button).performClick();

        // second was saved last and is the open project, so confirming its deletion is refused.
        row(d, 1).findViewById(R.id.delete_beat).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.delete) + " second?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted before its toast is read.
        SequencerTest.idle();
        assertEquals(s.getString(R.string.cant_delete_the_currently), ShadowToast.getTextOfLatestToast());

        row(d, 0).findViewById(R.id.delete_beat).performClick();
        // The negative button deletes nothing, so both projects are still stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SequencerTest.idle();
        assertEquals(2, d.store.loadAll().size());
        row(d, 0).findViewById(R.id.delete_beat).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SequencerTest.idle();
        // Deleting first toasts its name and leaves one row, second.
        assertEquals(s.getString(R.string.deleted) + " first", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ListView) d.findViewById(R.id.loaded_list)).getAdapter().getCount());
        assertEquals("second", d.store.loadAll().get(0).name);
    }
}
