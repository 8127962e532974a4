// Stand-in for the NeroLand core library's currency id (za.co.weldedor.nerolandcore.economy). Written from the
// project's calls.
package za.co.weldedor.nerolandcore.economy;

import net.minecraft.resources.Identifier;

public record Currency(Identifier id) {
}
