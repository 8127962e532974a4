package za.co.weldedor.nerocompanion.authority;

/** What a companion is asking for. Add a value here only when {@link AuthorityChain} can also
 *  answer it. */
public enum AuthorityAction {
    /** Breaking a block. */
    BREAK,
    /** Placing a block. */
    PLACE,
    /** Using a block the way a player right-clicks it. */
    OPEN,
    /** Hurting an entity. */
    ATTACK,
    /** Moving onto a position. The vanilla baseline checks only the world border. */
    ENTER
}
