// Stand-in for the NeroLand core library's SidePreset (za.co.weldedor.nerolandcore.sideconfig): the starting
// per-face setting of a side configuration. Written from the project's calls.
package za.co.weldedor.nerolandcore.sideconfig;

public enum SidePreset {
    /** Every face accepts input and gives nothing out. */
    ALL_INPUT(true, false);

    private final boolean input;
    private final boolean output;

    SidePreset(boolean input, boolean output) {
        this.input = input;
        this.output = output;
    }

    public boolean input() {
        return input;
    }

    public boolean output() {
        return output;
    }
}
