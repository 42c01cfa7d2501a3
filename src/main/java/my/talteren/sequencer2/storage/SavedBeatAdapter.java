/*
 * Builds the list rows the save/load activity shows for its saved beats. Each row shows a beat's
 * name. Tapping the name hands the matching SequenceData to the activity's loadProject. The delete
 * button asks for confirmation before passing the beat to deleteProject. The beats list is the
 * same ArrayList given to the ArrayAdapter superclass, so the click handlers search the adapter's
 * current items.
 */
package my.talteren.sequencer2.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import my.talteren.sequencer2.Buttons.SaveLoadDialogActivity;
import my.talteren.sequencer2.R;
import my.talteren.sequencer2.SequenceData;

public class SavedBeatAdapter extends ArrayAdapter<SequenceData>{

	private SaveLoadDialogActivity activity;
	private ArrayList<SequenceData> beats;

	public SavedBeatAdapter(SaveLoadDialogActivity activity, ArrayList<SequenceData> beats)
	{
		super(activity, R.layout.loaded_row, beats);
		this.activity = activity;
		this.beats = beats;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused; every call inflates a fresh row.
		View row = inflater.inflate(R.layout.loaded_row, parent, false);
		TextView beatName = (TextView) row.findViewById(R.id.beat_name);
		// Captured when the row is built; both click handlers find the beat again by this name
		// rather than by position.
		final String name = beats.get(position).name;
		beatName.setText( beats.get(position).name);
		beatName.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v){
					for (SequenceData data : beats){
						// The comparison is by reference, so it matches the entry the name was
						// read from; loadProject is called once for each match.
						if (data.name == name){
							activity.loadProject(data);
						}
					}
				}
			});

		ImageButton delete = (ImageButton) row.findViewById(R.id.delete_beat);
		delete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// Because the dialog is not cancelable, it closes only through Yes or No, not the
				// back button.
				builder.setMessage(getContext().getString(R.string.delete)+" " + name + "?")
					.setCancelable(false)
					.setPositiveButton(getContext().getString(R.string.yes),
									   new DialogInterface.OnClickListener()
									   {
										   public void onClick(DialogInterface dialog, int id)
										   {
											   SequenceData foundData = null;
											   for (SequenceData data : beats){
												   // If several entries match, the last one wins; if
												   // none does, foundData stays null and null is passed
												   // to deleteProject.
												   if (data.name == name){
													   foundData = data;
												   }
											   }
											   activity.deleteProject(foundData);
										   }
									   })
					.setNegativeButton(getContext().getString(R.string.no),
									   new DialogInterface.OnClickListener()
									   {
										   public void onClick(DialogInterface dialog, int id)
										   {
											   // No only dismisses the dialog and leaves the beat
											   // untouched.
											   dialog.cancel();
										   }
									   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		return row;
	}
}
