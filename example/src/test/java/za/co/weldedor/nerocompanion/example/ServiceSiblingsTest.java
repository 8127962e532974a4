/*
 * Boots one Forge server with the client setup and all seven sibling mods. It deploys a personal
 * drone and a carry bot for the test player and brings in a second player, Rex, who owns the
 * protected containers and strikes the owner. JUnit runs the tests in method-name order over these
 * shared statics, so `c5_d9_neroeconomy…` runs first, and balances, faction memberships, chests
 * and planets from one test remain for the next. Each test sets a sibling's state through that
 * sibling's API, drives the companion mod through key presses, remote use, link actions or
 * commands, and then checks the resulting messages, balances or export data.
 */
package za.co.weldedor.nerocompanion.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.weldedor.nerocompanion.example.ServiceWorld.act;
import static za.co.weldedor.nerocompanion.example.ServiceWorld.id;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonArray;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerocolonies.colony.ColonyApi;
import za.co.weldedor.nerocompanion.compat.creatures.CreaturesCompat;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocreatures.compat.CompanionPetHooks;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.nerofactions.api.NeroFactionsApi;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.nerolandcore.worldgen.SpaceTags;
import za.co.weldedor.nerologistics.api.NeroLogisticsStorage;
import za.co.weldedor.nerosecurity.api.SecurityAccess;
import za.co.weldedor.nerospace.api.Hazard;
import za.co.weldedor.nerospace.api.NerospacePlanets;
import za.co.weldedor.nerospace.api.PlanetId;
import za.co.weldedor.nerospace.api.PlanetTraits;

/**
 * D9 with every sibling mod installed, on Forge with the client; each sibling's state is set through its API.
 * The config turns {@code pvpBots} on, so only the factions check stands between a guard and a player, and sets a
 * reclaim cost, which NeroEconomy's credits pay.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ServiceSiblingsTest {

    @TempDir
    static Path dir;
    static ServiceWorld w;
    static ServerPlayer player;
    /**
     * The second online player: he owns the locked chest and the colony, shares and then leaves
     * the faction, and deals the hits the guard answers.
     */
    static ServerPlayer rex;
    /**
     * The economy test reads this drone's hat, and the radiation test expects this same drone's
     * shutdown message.
     */
    static CompanionEntity drone;
    /**
     * The carry bot that each remote use in the container, colony and drive-bay tests binds to.
     */
    static CompanionEntity carrier;

    @BeforeAll
    static void boot() throws IOException {
        // `pvpBots=true` leaves only the factions check between a guard and a player, and
        // `reclaimCost=50` puts a price on `/nscomp recover`, which NeroEconomy credits pay.
        w = ServiceWorld.boot(dir, Host.Loader.FORGE, true, List.of("neroeconomy", "nerologistics", "nerosecurity",
                "nerofactions", "nerocolonies", "nerospace", "nerocreatures"), "pvpBots=true\nreclaimCost=50\n");
        player = w.player;
        drone = w.deploy(player, "personal_drone", new BlockPos(2, 63, 2));
        carrier = w.deploy(player, "carry_bot", new BlockPos(-2, 63, 2));
        rex = w.join("Rex");
        // Steps 20 ticks after both deploys so the companions have ticked before the first test
        // runs.
        w.host.command("/tick step 20");
    }

    @AfterAll
    static void stop() {
        // The server is stopped only once, after every test, because they all share it.
        w.host.stop();
    }

    @Test
    void d9_nerocoloniesAndNerosecurityKeepCompanionsOutOfWhatTheyProtect() {
        // Two chests four blocks apart, both owned by Rex: one is locked through NeroSecurity and
        // the other lies inside his NeroColonies colony.
        BlockPos locked = chest(-6, 6);
        BlockPos colony = chest(6, 6);
        SecurityAccess.lock(w.level, locked, rex.getUUID());
        // The returned colony id is kept so that build rights can be granted in it further down.
        int id = ColonyApi.createColony(w.level, colony, 1, rex.getUUID());
        // Neither sibling knows the player yet, so each remote use is refused, and each refusal
        // names the sibling that denied it.
        assertEquals(List.of("[action bar] Carry Bot can't use this container: security denies access"),
                w.remoteOn(player, locked));
        assertEquals(List.of("[action bar] Carry Bot can't use this container: a colony protects that spot"),
                w.remoteOn(player, colony));
        // Trusted and granted build rights, the owner's bot may use both.
        SecurityAccess.trust(w.level, locked, player.getUUID());
        // Once security trusts the player and the colony grants build rights, both containers bind
        // the same way an open chest does.
        ColonyApi.grantBuild(w.level, id, player.getUUID());
        assertEquals(List.of("[action bar] Carry Bot will deliver to this container."), w.remoteOn(player, locked));
        assertEquals(List.of("[action bar] Carry Bot will deliver to this container."), w.remoteOn(player, colony));
    }

    @Test
    void d9_nerocreaturesTellsTheModAboutTamedPets() throws ReflectiveOperationException {
        // NeroCreatures finds the mod's hooks by their class name and reports a taming.
        CompanionPetHooks hooks = (CompanionPetHooks) Class.forName(CreaturesCompat.HOOKS_IMPL)
                .getDeclaredConstructor().newInstance();
        // The entity type is built in the test under the `nerocreatures:fennec` key, and that key
        // is what the export later reports as the pet's type.
        EntityType<Fennec> type = EntityType.Builder.<Fennec>of(Fennec::new, MobCategory.CREATURE)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("nerocreatures", "fennec")));
        Fennec fennec = new Fennec(type, w.level);
        // The fennec is tamed to the player and added to the level before the hooks hear about it,
        // so the taming report names a live, owned pet.
        fennec.tame(player.getUUID());
        w.level.addFreshEntity(fennec);
        // A taming followed by a command change should open the `pet_adopted` gate and leave one
        // `creature_pets` row that holds the type and the latest command.
        hooks.onPetTamed(fennec, player);
        hooks.onPetCommandChanged(fennec, "sit");
        assertTrue(ProgressionGates.isOpen(player, id("pet_adopted")));
        JsonArray pets = pets();
        assertEquals("nerocreatures:fennec", pets.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("sit", pets.get(0).getAsJsonObject().get("command").getAsString());
        // Releasing the pet removes its row, which leaves the exported list empty.
        hooks.onPetReleased(fennec);
        assertEquals(0, pets().size());
    }

    @Test
    void c5_d9_neroeconomySellsTheShopHatAndChargesAReclaim() {
        // A balance of 30 is below the hat's price of 50, so the first purchase attempt has to
        // fail.
        SiblingEconomy.setBalance(w.host.server(), player.getUUID(), 30);
        w.openStudio();
        // Hats: No hat (worn), then the Scrap Bucket the shop sells for 50 credits.
        w.keys(GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_ENTER);
        // The studio's latest snapshot carries the economy's refusal key as feedback, and the hat
        // stays off.
        assertEquals("economy_result.neroeconomy.insufficient_funds", w.snapshots.get(w.snapshots.size() - 1)
                .feedback().key());
        assertEquals(Optional.empty(), drone.hat());

        SiblingEconomy.setBalance(w.host.server(), player.getUUID(), 80);
        // With the Scrap Bucket still selected, a second ENTER at a balance of 80 buys and wears
        // it: 80 − 50 leaves the 30 checked below.
        w.keys(GLFW.GLFW_KEY_ENTER);
        assertEquals(Optional.of(id("scrap_bucket")), drone.hat());
        assertEquals(30, SiblingEconomy.balance(w.host.server(), player.getUUID()));
        // Taken off and put on again, a bought hat is not charged twice.
        w.keys(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_ENTER);
        // One more RIGHT then ENTER takes the hat off, and the same pair puts it back on, while
        // the balance stays at 30.
        assertEquals(Optional.empty(), drone.hat());
        w.keys(GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_ENTER);
        assertEquals(Optional.of(id("scrap_bucket")), drone.hat());
        assertEquals(30, SiblingEconomy.balance(w.host.server(), player.getUUID()));

        // A reclaim costs 50 credits, named, confirmed and paid from the same wallet.
        CompanionEntity lost = w.deploy(player, "repair_bot", new BlockPos(6, 63, -6));
        // A thousand points of generic damage kills the repair bot, and within 25 ticks it is
        // counted lost and offered for reclaim.
        lost.hurtServer(w.level, lost.damageSources().generic(), 1000F);
        w.host.command("/tick step 25");
        // A bare `recover` only states the cost and asks for confirmation, and no credits move
        // yet.
        assertEquals(List.of("Recovering - Repair Bot - costs 50 credits. Run /nscomp recover confirm to confirm."),
                w.host.command("/nscomp recover"));
        // With 30 left after the hat, the 50-credit reclaim is refused; topping up to 80 lets it
        // go through, and 80 − 50 leaves 30 again.
        assertEquals(List.of("You need 50 credits."), w.host.command("/nscomp recover confirm"));
        SiblingEconomy.setBalance(w.host.server(), player.getUUID(), 80);
        assertEquals(List.of("Repair Bot is back in a capsule."), w.host.command("/nscomp recover confirm"));
        assertEquals(30, SiblingEconomy.balance(w.host.server(), player.getUUID()));
    }

    @Test
    void d9_nerofactionsSparesTheOwnersFactionAllies() {
        CompanionEntity guard = w.deploy(player, "combat_bot", new BlockPos(4, 63, 0));
        w.host.command("/tick step 20");
        // Guard mode makes the combat bot react when its owner is hurt.
        assertTrue(act(player, guard, "set_mode", "mode", "guard").isOk());
        NeroFactionsApi.join(w.host.server(), player.getUUID(), "red");
        NeroFactionsApi.join(w.host.server(), rex.getUUID(), "red");
        // Rex hits the owner for one point while both are in faction `red`; after 60 ticks he
        // still has full player health (20), so the guard spared him.
        player.hurtServer(w.level, player.damageSources().playerAttack(rex), 1F);
        w.host.command("/tick step 60");
        assertEquals(20F, rex.getHealth());
        // Out of the faction, the one who hit the owner is fought off.
        NeroFactionsApi.leave(w.host.server(), rex.getUUID(), "red");
        player.hurtServer(w.level, player.damageSources().playerAttack(rex), 1F);
        w.host.command("/tick step 60");
        // Once Rex has left the faction, the same hit draws the guard's attack, and his health
        // drops below 20.
        assertTrue(rex.getHealth() < 20F);
        // The guard is set back to stay so it does not keep fighting while the later tests run.
        assertTrue(act(player, guard, "set_mode", "mode", "stay").isOk());
    }

    @Test
    void d9_nerologisticsDriveBaysTakeACarryBotsCargo() {
        BlockPos driveBay = new BlockPos(-4, 63, -4);
        // A NeroLogistics storage node makes this position a drive bay, which the carry bot
        // accepts as a delivery target.
        NeroLogisticsStorage.addStorageNode(w.level, driveBay, "main", 64);
        assertTrue(w.remoteOn(player, driveBay).contains("[action bar] Carry Bot will deliver to this container."));
        assertTrue(act(player, carrier, "set_mode", "mode", "carry").isOk());
        // Dirt within the bot's reach, on its far side from the player.
        Vec3 away = carrier.position().subtract(player.position()).multiply(1, 0, 1).normalize().scale(4);
        // `away` is the flat direction from the player to the bot, scaled to 4 blocks: y is zeroed
        // before normalising. If the player stood 3 blocks east of the bot, `away` would be (−4,
        // 0, 0), placing the dirt 4 blocks west of the bot.
        Vec3 at = carrier.position().add(away);
        w.level.addFreshEntity(new ItemEntity(w.level, at.x, at.y, at.z, ServiceWorld.stack("minecraft:dirt", 10)));
        // Sixty ticks give the carry bot time to reach and pick up the ten dirt.
        w.host.command("/tick step 60");
        // Using the bound drive bay again asks the bot to unload there.
        assertTrue(w.remoteOn(player, driveBay).contains("[action bar] Carry Bot will empty its cargo here."));
        // After the unload request, 100 ticks let the bot walk back and empty its cargo into the
        // node, whose first stack should be all ten dirt.
        w.host.command("/tick step 100");
        assertEquals("10 minecraft:dirt", NeroLogisticsStorage.contents(w.level, driveBay).get(0).toString());
    }

    @Test
    void d9_nerospaceRadiationPutsCompanionsToSleep() {
        // Marking the overworld as space and defining a radiation planet on it puts the companions
        // already deployed into a hazard they should shelter from.
        SpaceTags.markSpace(Level.OVERWORLD);
        NerospacePlanets.definePlanet(new PlanetId(id("ember")), Level.OVERWORLD,
                new PlanetTraits(0.4, Hazard.RADIATION));
        try {
            // Only the messages sent after this index are searched, so earlier output cannot
            // satisfy the check.
            int from = w.host.sent().size();
            w.host.command("/tick step 60");
            assertTrue(w.host.sent().subList(from, w.host.sent().size())
                    .contains("[action bar] Personal Drone shut down to shelter from radiation."));
        } finally {
            // The space tag is removed in `finally`, so the overworld is no longer tagged as space
            // even when the assertion fails.
            SpaceTags.unmarkSpace(Level.OVERWORLD);
        }
    }

    /**
     * Reads the player's `creature_pets` rows from the `nerocompanion` section of the core's data
     * export.
     */
    private static JsonArray pets() {
        return PlayerDataExport.export(w.host.server(), player.getUUID()).getAsJsonObject("nerocompanion")
                .getAsJsonArray("creature_pets");
    }

    /**
     * Places a chest at y 64 at the given x and z and returns its position for remote-use checks.
     */
    private static BlockPos chest(int x, int z) {
        BlockPos at = new BlockPos(x, 64, z);
        w.level.setBlockAndUpdate(at, Blocks.CHEST.defaultBlockState());
        return at;
    }

    /** A NeroCreatures creature a player can tame. */
    static final class Fennec extends TamableAnimal {
        /**
         * Only the constructor is needed, so that `EntityType.Builder` can create fennecs.
         */
        Fennec(EntityType<? extends TamableAnimal> type, Level level) {
            super(type, level);
        }
    }
}
