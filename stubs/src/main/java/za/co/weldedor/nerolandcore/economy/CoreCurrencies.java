// Stand-in for the NeroLand core library's CoreCurrencies (za.co.weldedor.nerolandcore.economy): the currencies the
// core defines. Written from the project's calls.
package za.co.weldedor.nerolandcore.economy;

import net.minecraft.resources.Identifier;

public final class CoreCurrencies {

    public static final Currency CREDITS = new Currency(Identifier.fromNamespaceAndPath("nerolandcore", "credits"));

    private CoreCurrencies() {
    }
}
