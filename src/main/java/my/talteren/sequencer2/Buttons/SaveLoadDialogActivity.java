/*
 * Full-screen activity that saves the caller's current sequence, saves it under a new name, or
 * loads or deletes a stored project. onCreate opens a BeatStore, reads every stored project, and
 * rebuilds the caller's sequence from intent extras into project. Each save or load path ends with
 * setResult and finish, and the result intent carries at least the project's "name" extra. The
 * store is closed after a save and closed again in onDestroy.
 */
package my.talteren.sequencer2.Buttons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.talteren.sequencer2.R;
import my.talteren.sequencer2.Sequencer;
import my.talteren.sequencer2.SequenceData;
import my.talteren.sequencer2.storage.BeatStore;
import my.talteren.sequencer2.storage.SavedBeatAdapter;

public class SaveLoadDialogActivity extends Activity {

    public ArrayList<SequenceData> projects;
    public ListView listView;
    public SavedBeatAdapter adapter;
    /**
     * The sequence that is open in the calling screen, rebuilt in onCreate from the launching
     * intent.
     */
    public SequenceData project;
    public BeatStore store;
    /**
     * The two result codes tell the caller whether it got a loaded sequence (1) or a save
     * confirmation (2).
     */
    public int loadResultCode = 1;
    public int saveResultCode = 2;

    /**
     * Replaces the option buttons with the name form; the confirm listener is wired only once this
     * form is shown.
     */
    public void showSaveForm() {
        ((TextView)findViewById(R.id.top_text)).setText(getString(R.string.name_your_project));
        findViewById(R.id.option_layout).setVisibility(View.GONE);
        findViewById(R.id.save_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.save_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNewProject();
            }
        });
    }

    /**
     * Copies every field of the chosen sequence into result extras, with the steps flattened by
     * serializeSteps, then returns with loadResultCode.
     */
    public void loadProject(SequenceData sequence) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("name", sequence.name);
        resultIntent.putExtra("num_instruments", sequence.instrumentCount);
        resultIntent.putExtra("tempo", sequence.tempo);
        resultIntent.putExtra("col_per_bar", sequence.stepsPerBar);
        resultIntent.putExtra("total_bars", sequence.barCount);
        resultIntent.putExtra("volumes", sequence.volumes);
        resultIntent.putExtra("sequencer_string", sequence.serializeSteps());
        setResult(loadResultCode, resultIntent);
        Toast.makeText(this, getString(R.string.loaded) + " " + sequence.name, Toast.LENGTH_SHORT).show();
        finish();
    }

    public void saveCurrentProject() {
        // Overwrites the stored project that has the same name; this path is reachable only when a
        // name came in with the intent.
        store.update(project);
        store.close();
        Toast.makeText(this, getString(R.string.saved) + " " + project.name, Toast.LENGTH_SHORT).show();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("name", project.name);
        setResult(saveResultCode, resultIntent);
        finish();
    }

    public void deleteProject(SequenceData sequence) {
        // the project that is currently open can't be deleted
        if (sequence.name.equals(project.name)) {
            Toast.makeText(this, getString(R.string.cant_delete_the_currently), Toast.LENGTH_SHORT).show();
            return;
        } else {
            store.delete(sequence);
            // The list is notified after the removal so the list view redraws without the deleted
            // row.
            projects.remove(sequence);
            Toast.makeText(this, getString(R.string.deleted) + " " + sequence.name, Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
            // Deleting the last remaining project closes the activity without setting a result.
            if (projects.size() == 0)
                finish();
        }
    }

    /**
     * Checks run in order (longer than 140 characters, exact case-sensitive name clash, any
     * character outside a-z, A-Z and 0-9), and the first failure shows a toast and leaves the form
     * open. The input is trimmed first, so "Beat2 " passes but "my beat" is rejected for its inner
     * space.
     */
    public void saveNewProject() {
        final String projectName = ((EditText)findViewById(R.id.name_edit)).getText().toString().trim();
        if (projectName.length() > 140) {
            Toast.makeText(this, getString(R.string.name_cannot_exceed), Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < projects.size(); i++) {
            if (projectName.equals(projects.get(i).name))  {
                Toast.makeText(this, getString(R.string.name_already_taken), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Pattern regex = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = regex.matcher(projectName);
        if (matcher.find()) {
            Toast.makeText(this, getString(R.string.name_can_only_contain), Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is assigned only after every check passes, so a rejected attempt leaves
        // project.name unchanged.
        project.name = projectName;
        store.insert(project);
        Toast.makeText(this, getString(R.string.saved_new_project) + " " + project.name, Toast.LENGTH_SHORT).show();
        store.close();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("name", project.name);
        setResult(saveResultCode, resultIntent);
        finish();
    }

    public void showLoadList() {
        // With nothing stored, only a toast appears and the option buttons stay visible.
        if (projects.size() == 0)
            Toast.makeText(this, getString(R.string.no_saved_projects_found), Toast.LENGTH_SHORT).show();
        else {
            findViewById(R.id.top_text).setVisibility(View.GONE);
            findViewById(R.id.option_layout).setVisibility(View.GONE);
            findViewById(R.id.loaded_list).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.save_load_dialog);

        store = new BeatStore(this);
        store.open();
        projects = store.loadAll();
        // Each getIntExtra falls back to the default built here when its extra is missing, while
        // name and volumes have no fallback and stay null if absent.
        project = new SequenceData(Sequencer.instrumentCount);

        Intent intent = getIntent();
        project.name = intent.getStringExtra("name");
        project.instrumentCount = intent.getIntExtra("num_instruments", project.instrumentCount);
        project.tempo = intent.getIntExtra("tempo", project.tempo);
        project.stepsPerBar = intent.getIntExtra("col_per_bar", project.stepsPerBar);
        project.barCount = intent.getIntExtra("total_bars", project.barCount);
        project.volumes = intent.getFloatArrayExtra("volumes");
        project.loadSteps(intent.getStringExtra("sequence"));

        findViewById(R.id.load_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadList();
            }
        });
        findViewById(R.id.save_as_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveForm();
            }
        });

        // The plain Save button is shown only for a project that already has a name; otherwise
        // only Load and Save As are offered.
        if (project.name != null) {
            ((TextView) findViewById(R.id.top_text)).setText(getString(R.string.currently_working_on)+ " " + project.name + "\n\n" + getString(R.string.save_or_load));
            findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCurrentProject();
                }
            });
            findViewById(R.id.save_button).setVisibility(View.VISIBLE);
        }

        listView = (ListView) findViewById(R.id.loaded_list);
        adapter = new SavedBeatAdapter(this, projects);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the store when the activity ends without saving, for example after loading
        // or going back.
        store.close();
    }

}
