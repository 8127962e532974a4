// Stand-in for the NeroLand core library's in-memory wallets (za.co.weldedor.nerolandcore.economy): per-player
// balances per currency, starting at 0; withdrawals are all-or-nothing. The core's default provider is one of these;
// a run may install another. Written from the project's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WalletCurrencyProvider implements CurrencyProvider {

    private final Map<UUID, Map<Currency, Long>> wallets = new HashMap<>();

    public synchronized long balance(UUID player, Currency currency) {
        Map<Currency, Long> wallet = wallets.get(player);
        return wallet == null ? 0L : wallet.getOrDefault(currency, 0L);
    }

    @Override
    public synchronized boolean withdraw(UUID player, Currency currency, long amount, String modId, String reason) {
        if (player == null || currency == null || amount < 0L) {
            return false;
        }
        long balance = balance(player, currency);
        if (balance < amount) {
            return false;
        }
        set(player, currency, balance - amount);
        return true;
    }

    @Override
    public synchronized boolean deposit(UUID player, Currency currency, long amount, String modId, String reason) {
        if (player == null || currency == null || amount < 0L) {
            return false;
        }
        long balance = balance(player, currency);
        if (Long.MAX_VALUE - balance < amount) {
            return false;
        }
        set(player, currency, balance + amount);
        return true;
    }

    /** Sets a balance directly (an operator or test funding a wallet). */
    public synchronized void set(UUID player, Currency currency, long balance) {
        if (balance < 0L) {
            throw new IllegalArgumentException("negative balance");
        }
        wallets.computeIfAbsent(player, p -> new HashMap<>()).put(currency, balance);
    }
}
