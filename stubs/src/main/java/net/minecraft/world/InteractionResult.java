// Stand-in for Minecraft's InteractionResult (net.minecraft.world): what a use or interaction did.
// Written from the project's calls.
package net.minecraft.world;

public enum InteractionResult {
    /** Done (both sides would swing the arm). */
    SUCCESS,
    /** Done on the server only. */
    SUCCESS_SERVER,
    /** Done, without an arm swing. */
    CONSUME,
    /** Refused; nothing else is tried. */
    FAIL,
    /** Not handled; the next handler is tried. */
    PASS,
    /** The held item did nothing; the empty-hand use of the block runs next. */
    TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() {
        return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME;
    }
}
