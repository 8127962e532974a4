package za.co.weldedor.nerocompanion.authority;

/**
 * Plain-data authority inputs: everything {@link AuthorityChain#decide} needs to know
 * about the live world. Keeping the decision core's only input these facts — no
 * {@code Player}, no {@code Level} — means a test supplying them exercises the
 * engine itself.
 */
public interface AuthorityFacts {

    /** The owner, captured for owner-relative predicates. */
    boolean ownerOnline();
    boolean ownerSameDimension();
    OwnerMode ownerMode();

    /** Whether the owner may build. */
    boolean ownerMayBuild();

    /** Whether the position is under spawn protection for the owner. */
    boolean spawnProtected();

    /** Inside the world border. */
    boolean withinWorldBorder();

    /** Whether the owner may interact at the position. */
    boolean ownerMayInteract();

    /** Effective destroy time for the target block (negative = indestructible). */
    float destroySpeed();

    /** Whether the target block is excluded from mining. */
    boolean unmineable();

    /** True for block-entity blocks. */
    boolean hasBlockEntity();

    /** Whether a targeted container is locked. */
    boolean containerLocked();

    /** Whether the operator's gate policy permits acting here; checked for every
     *  action once the vanilla baseline has allowed it. */
    boolean gateOpen();

    /** What the attack target is, for {@link AuthorityAction#ATTACK}. */
    TargetKind targetKind();

    /** Whether the target is invulnerable. */
    boolean targetPlayerInvulnerable();

    /** Whether the owner could legitimately harm the target. Meaningful for
     *  {@link TargetKind#PLAYER} and {@link TargetKind#AGGRESSOR_COMPANION}. */
    boolean ownerCanHarmTarget();

    enum OwnerMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    /** The attack-target taxonomy, pre-classified by the facts layer. */
    enum TargetKind {
        NONE, OWNER, ALLY, OWNED_BY_SOMEONE, AGGRESSOR_COMPANION, PROTECTED_MOB,
        PLAYER, OTHER
    }
}
