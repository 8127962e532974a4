// Stand-in for a sibling mod's API: EconomyCaller (za.co.weldedor.neroeconomy.api): a mod's handle for charging
// players, obtained from SiblingEconomy.claim. Written from the project's calls.
package za.co.weldedor.neroeconomy.api;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public interface EconomyCaller {

    /**
     * Takes {@code amount} credits from the player for one of the caller's claimed reasons. The same
     * {@code requestKey} always answers with its first result and never charges twice.
     */
    EconomyResult charge(MinecraftServer server, UUID player, long amount, String reason, String requestKey);
}
