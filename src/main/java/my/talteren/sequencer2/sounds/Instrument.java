package my.talteren.sequencer2.sounds;

/**
 * One sound of the machine: its shown name, its asset path, its row index and the id that
 * SoundPool gave it when loaded.
 */
public class Instrument {

    private String name;
    private String path;
    private int index;
    /**
     * Stays 0 until setSoundId is called with the id that SoundPool returned for this path.
     */
    private int soundId;

    public Instrument(String name, String path, int index) {
        this.name = name;
        this.path = path;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public int getSoundId() {
        return soundId;
    }

    public void setSoundId(int soundId) {
        this.soundId = soundId;
    }
}
