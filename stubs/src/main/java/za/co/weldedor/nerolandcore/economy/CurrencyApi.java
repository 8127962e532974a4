// Stand-in for the NeroLand core library's CurrencyApi (za.co.weldedor.nerolandcore.economy): the wallet operations
// mods call, served by the installed provider. Until a run installs one with install(...), the core's default
// provider (plain in-memory wallets) serves and hasRealProvider() is false. Written from the project's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.UUID;

public final class CurrencyApi {

    private static final CurrencyProvider DEFAULT = new WalletCurrencyProvider();
    private static volatile CurrencyProvider provider = DEFAULT;

    private CurrencyApi() {
    }

    /** Installs an economy mod's provider. */
    public static void install(CurrencyProvider real) {
        provider = real;
    }

    /** True when a provider other than the core's default is installed. */
    public static boolean hasRealProvider() {
        return provider != DEFAULT;
    }

    public static boolean withdraw(UUID player, Currency currency, long amount, String modId, String reason) {
        return amount >= 0L && provider.withdraw(player, currency, amount, modId, reason);
    }

    public static boolean deposit(UUID player, Currency currency, long amount, String modId, String reason) {
        return amount >= 0L && provider.deposit(player, currency, amount, modId, reason);
    }
}
