package za.co.weldedor.nerocompanion.look;

/** What a look is: a skin for the body, or a hat. */
public enum LookKind {

    /**
     * The directory names are plural ("skins", "hats"), while langPrefix gives the singular.
     */
    SKIN("skins"),
    HAT("hats");

    private final String directory;

    LookKind(String directory) {
        this.directory = directory;
    }

    /** The directory name for looks of this kind. */
    public String directory() {
        return directory;
    }

    /** The {@code .lang} namespace: {@code skin.<ns>.<path>} / {@code hat.<ns>.<path>}. */
    public String langPrefix() {
        return this == SKIN ? "skin" : "hat";
    }
}
