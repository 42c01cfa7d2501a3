/*
 * Holds one pattern: a flat list of steps, each an int array with one entry per instrument, plus
 * tempo, bar count, mute flags, a solo index, per-instrument volumes and a name. Bars are numbered
 * from 1, and step s of bar b is stored at index s + stepsPerBar*(b-1). Steps serialize to one
 * digit per instrument, with "_" after each step, and volumes serialize to floats each followed by
 * "_". The load methods size their output from stepsPerBar, barCount and instrumentCount, so those
 * fields must be set before calling them.
 */
package my.talteren.sequencer2;

import java.util.ArrayList;

public class SequenceData {
    /**
     * Holds barCount*stepsPerBar arrays; Sequencer treats an entry equal to 1 as an active step.
     */
    public ArrayList<int[]> steps;
    public int stepsPerBar = 16;
    public int tempo                = 120;
    public int barCount             = 1;
    public int instrumentCount;
    /**
     * -1 means no solo; otherwise it is the index of the only instrument that plays.
     */
    public int soloIndex;
    public boolean[] muted;
    public float[] volumes;
    public String name;


    /**
     * With 16 steps per bar, step 3 of bar 2 is at 3 + 16*1 = 19.
     */
    public int stepIndex(int step, int bar) {
        return step + stepsPerBar * (bar - 1);
    }

    /**
     * Returns this for chaining. It only changes the count, so existing step and volume arrays
     * keep their old length until allocateSteps or allocateVolumes runs again.
     */
    public SequenceData setInstrumentCount(int i) {
        this.instrumentCount = i;
        return this;
    }

    /**
     * Replaces every step with a zeroed array, so the whole pattern is cleared.
     */
    public void allocateSteps() {
        steps = new ArrayList<int[]>();

        for(int i = 0; i < barCount * stepsPerBar; i++) {
            steps.add(new int[instrumentCount]);
        }
    }

    /**
     * Each "_"-separated piece is one step and each character one instrument, parsed alone, so
     * every value must be a single digit. With two instruments, "10_01_" gives [1,0] and [0,1].
     * Exactly stepsPerBar*barCount pieces are read.
     */
    public void loadSteps(String serialized) {
        String[] serializedSteps = serialized.split("_");
        ArrayList<int[]> deserialized = new ArrayList<int[]>();

        for(int i = 0; i < stepsPerBar*barCount; i++) {
            deserialized.add(new int[instrumentCount]);

            String currentStepSerialization = serializedSteps[i];
            int[] currentStepSteps = deserialized.get(i);

            for(int j = 0; j < currentStepSerialization.length(); j++) {
                currentStepSteps[j] = Integer.parseInt(currentStepSerialization.substring(j, j + 1));
            }
        }

        // The list is assigned only after it is fully built, so a parse exception leaves the
        // previous steps in place.
        steps = deserialized;
    }

    /**
     * Caps the sequence at 32 bars; the new bar's empty steps are appended, so it becomes the last
     * bar.
     */
    public void addBar() {
        if(barCount == 32) {
            return;
        }

        for(int i = 0; i < stepsPerBar; i++) {
            steps.add(new int[instrumentCount]);
        }

        barCount++;
    }

    /**
     * A new pattern has one bar of 16 empty steps, tempo 120, every volume at 1.0, nothing muted
     * and no solo.
     */
    public SequenceData(int instrumentCount) {
        this.instrumentCount = instrumentCount;
        soloIndex = -1;

        allocateSteps();
        allocateVolumes();
    }

    public void allocateVolumes() {
        volumes = new float[instrumentCount];
        muted = new boolean[instrumentCount];

        for(int i = 0; i < instrumentCount; i++) {
            volumes[i] = (float) 1.0;
        }
    }

    /**
     * Choosing the soloed instrument again clears the solo; choosing a different one moves the
     * solo to it.
     */
    public void toggleSolo(int i) {
        soloIndex = soloIndex == i ? -1 : i;
    }

    /**
     * Reads instrumentCount values in the format written by serializeVolumes.
     */
    public void loadVolumes(String serialized) {
        float[] deserialized = new float[instrumentCount];
        String[] split = serialized.split("_");

        for(int i = 0; i < instrumentCount; i++) {
            deserialized[i] = Float.parseFloat(split[i]);
        }

        volumes = deserialized;
    }

    /**
     * With two instruments and two steps, this gives for example "10_00_", which loadSteps reads
     * back.
     */
    public String serializeSteps() {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < steps.size(); i++) {
            for(int j = 0; j < steps.get(i).length; j++) {
                builder.append(steps.get(i)[j]);
            }

            builder.append("_");
        }

        return builder.toString();
    }

    public void muteInstrument(int i) {
        muted[i] = true;
    }

    /**
     * Writes each volume followed by "_", for example "1.0_0.5_" for two instruments.
     */
    public String serializeVolumes() {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < instrumentCount; i++) {
            builder.append(volumes[i] + "_");
        }

        return builder.toString();
    }

    public void unmuteInstrument(int i) {
        muted[i] = false;
    }

    /**
     * Removes bar i, counted from 1. For bar 2 with 16 steps, this clears indices 16 to 31, since
     * the end of subList is exclusive. At least one bar always remains.
     */
    public void removeBar(int i) {
        if(barCount == 1) {
            return;
        }

        barCount--;

        steps.subList((i-1)*stepsPerBar, (i * stepsPerBar)).clear();
    }
}
