/*
 * Shows a title-less confirmation dialog for resetting the sequence. Yes calls resetSequence on
 * the Sequencer and hides the dialog, and No cancels it.
 */
package my.talteren.sequencer2.Buttons;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import my.talteren.sequencer2.R;
import my.talteren.sequencer2.Sequencer;

public class ResetDialog {

    public Dialog dialog;
    public Sequencer sequencer;

    public ResetDialog(Context context) {
        // The context is cast to Sequencer, so passing any other Context throws ClassCastException
        // here.
        sequencer = ((Sequencer)context);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.reset_dialog);
        dialog.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sequencer.resetSequence();
                // The dialog is hidden rather than dismissed, so the same instance can be opened
                // again through show().
                dialog.hide();
            }
        });
        dialog.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    public void show() {
        dialog.show();
    }

}
