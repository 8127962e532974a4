// Stand-in for the NeroLand core library's currency provider (za.co.weldedor.nerolandcore.economy): what keeps the
// wallets behind CurrencyApi. Written from the project's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.UUID;

public interface CurrencyProvider {

    /** Takes the whole amount, or nothing when the balance is short; true when taken. */
    boolean withdraw(UUID player, Currency currency, long amount, String modId, String reason);

    /** Adds the amount; true when added. */
    boolean deposit(UUID player, Currency currency, long amount, String modId, String reason);
}
