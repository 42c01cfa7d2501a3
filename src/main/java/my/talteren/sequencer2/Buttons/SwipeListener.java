/*
 * Touch handler for the sequencer's step buttons that tells a tap from a horizontal swipe. The x
 * position is stored on press and compared on release. A horizontal move of more than 200 pixels,
 * while playback is stopped and there is more than one bar, slides the grid off screen and then
 * changes the bar after the 180 ms animation. Any other release toggles the touched step on or off
 * in the current bar.
 */
package my.talteren.sequencer2.Buttons;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import my.talteren.sequencer2.R;
import my.talteren.sequencer2.Sequencer;

public class SwipeListener implements View.OnTouchListener {

    public Sequencer sequencer;
    /**
     * downX is written on ACTION_DOWN and read on the next ACTION_UP.
     */
    private float downX, upX;

    public SwipeListener(Sequencer sequencer) {
        this.sequencer = sequencer;
    }

    public void slideOutLeft() {
        View sequencer = this.sequencer.findViewById(R.id.sequencer);
        AnimationSet set = new AnimationSet(false);
        // Moves the grid 1.5 of its own widths to the left, and the bar switch is delayed by the
        // same 180 ms so it happens once the grid is off screen.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(180);
        set.addAnimation(translate);
        sequencer.startAnimation(set);
        sequencer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The qualified this is needed because the local View named sequencer hides the
                // field.
                SwipeListener.this.sequencer.nextBar();
            }
        }, 180);
    }

    public void slideOutRight() {
        View sequencer = this.sequencer.findViewById(R.id.sequencer);
        AnimationSet set = new AnimationSet(false);
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(180);
        set.addAnimation(translate);
        sequencer.startAnimation(set);
        sequencer.postDelayed(new Runnable() {
            @Override
            public void run() {
                SwipeListener.this.sequencer.previousBar();
            }
        }, 180);
    }

    /**
     * The view id serves as the instrument and the parent column's id as the step within the bar;
     * both must match the sequence layout.
     */
    public void toggleButton(View v) {
        LinearLayout column = (LinearLayout)v.getParent();
        Drawable inactive = sequencer.getResources().getDrawable(R.drawable.button_inactive);
        Drawable active = sequencer.getResources().getDrawable(R.drawable.button_active);
        // The column's step within the bar and the current bar are combined into one index into
        // the steps list.
        int index = sequencer.sequence.stepIndex(column.getId(), sequencer.currentBar);
        // A value of 1 means on; any other value counts as off and becomes 1.
        if ((sequencer.sequence.steps.get(index))[v.getId()] == 1) {
            v.setBackground(inactive);
            sequencer.sequence.steps.get(index)[v.getId()] = 0;
        } else {
            v.setBackground(active);
            sequencer.sequence.steps.get(index)[v.getId()] = 1;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                // Returning true on press is what makes the matching ACTION_UP reach this
                // listener.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                // The value is positive when the finger moved left: a press at 500 and release at
                // 250 gives 250, which is over 200 and calls nextBar, while 100 to 450 gives -350
                // and calls previousBar.
                float deltaX = downX - upX;

                if (Math.abs(deltaX) > 200 && !sequencer.playing && sequencer.sequence.barCount > 1) {
                    if (deltaX < 0) {
                        slideOutRight();
                    }
                    if (deltaX > 0) {
                        slideOutLeft();
                        return true;
                    }
                } else {
                    // A long drag while playing, or with only one bar, still ends here and toggles
                    // the button.
                    toggleButton(v);
                }
                return true;
            }
        }
        return false;
    }
}
