/*
 * Keeps a row of numbered bar labels, one per bar of the sequence, inside the activity's minimap
 * layout. Tapping a label sends that bar number to Sequencer.setCurrentBar. Highlighting shows
 * exactly one bar in bold with a thick border, and with cyan text while playing. Bars are numbered
 * from 1, and each label's view id is its bar number. Sequencer calls addBar, removeBar and
 * rebuildBars alongside the matching SequenceData changes, so the label count follows the bar
 * count.
 */
package my.talteren.sequencer2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Minimap {
    public LinearLayout barContainer;
    public Sequencer activity;

    /**
     * Puts every label back to normal weight, white text and a thin border, so highlightBar can
     * then mark a single bar.
     */
    public void clearBarHighlights() {
        for(int i = 0; i < barContainer.getChildCount(); i++) {
            TextView child = (TextView) barContainer.getChildAt(i);
            child.setTypeface(null, Typeface.NORMAL);
            child.setTextColor(Color.WHITE);
            child.setBackground(activity.getResources().getDrawable(R.drawable.buttonborder));
        }
    }

    /**
     * All labels are removed first, because addBar numbers each new label from the current child
     * count; the result is labels 1..n.
     */
    public void rebuildBars(int n) {
        barContainer.removeAllViews();

        for(int i = 0; i < n; i++) {
            addBar();
        }
    }

    public void highlightBar(int i, boolean playing) {
        clearBarHighlights();

        // Bar numbers start at 1 and child indices at 0, so bar 3 is child 2.
        TextView bar = (TextView) barContainer.getChildAt(i - 1);
        bar.setTypeface(null, Typeface.BOLD);
        bar.setBackground(activity.getResources().getDrawable(R.drawable.thickbuttonborder));

        // Only the bar being played gets cyan text; otherwise the text stays white from
        // clearBarHighlights.
        if(playing) {
            bar.setTextColor(Color.CYAN);
        }
    }

    public void addBar() {
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (float) 1.0);

        TextView barView = new TextView(activity);
        barView.setLayoutParams(barParams);
        // The number and the id both come from the child count plus one. With two labels present,
        // the new one shows "3" and has id 3, which the click handler passes on as the bar number.
        barView.setText(Integer.toString(barContainer.getChildCount() + 1));
        barView.setId(barContainer.getChildCount() + 1);
        barView.setTextColor(Color.WHITE);
        barView.setGravity(Gravity.CENTER);
        barView.setBackground(activity.getResources().getDrawable(R.drawable.buttonborder));

        barView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setCurrentBar(view.getId());
            }
        });

        barContainer.addView(barView);
    }

    /**
     * Drops the last label; Sequencer.removeBar pairs this with removing the last bar from the
     * sequence data.
     */
    public void removeBar() {
        barContainer.removeView(barContainer.getChildAt(barContainer.getChildCount() - 1));
    }

    /**
     * Looks up the minimap layout by id, so the activity's content view must already be set;
     * Sequencer.onCreate calls this after setContentView.
     */
    public Minimap (Sequencer sequencer) {
        activity = sequencer;
        barContainer = (LinearLayout) sequencer.findViewById(R.id.minimap);
    }
}
