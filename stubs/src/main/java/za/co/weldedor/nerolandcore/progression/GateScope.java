// Stand-in for the NeroLand core library's GateScope (za.co.weldedor.nerolandcore.progression): what a progression
// gate is kept for. Written from the project's calls.
package za.co.weldedor.nerolandcore.progression;

public enum GateScope {
    /** Kept per player (the change's target is the player's UUID). */
    PLAYER
}
