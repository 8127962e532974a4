// Stand-in for the NeroLand core library's Channel (za.co.weldedor.nerolandcore.sideconfig): what a machine's side
// configuration governs. Written from the project's calls.
package za.co.weldedor.nerolandcore.sideconfig;

public enum Channel {
    ENERGY
}
