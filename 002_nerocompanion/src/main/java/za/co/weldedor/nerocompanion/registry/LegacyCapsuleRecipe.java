/*
 * Pairs a shapeless recipe with a blueprint id and builds a new shapeless recipe whose output
 * carries that id. The constructor computes that output from the wrapped recipe and rejects any
 * whose output is not a capsule. The nested serializer reads and writes the wrapped recipe through
 * the serializer in VANILLA, then the blueprint, in both codec and buffer form.
 */
package za.co.weldedor.nerocompanion.registry;

import com.google.gson.JsonSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import za.co.weldedor.nerocompanion.platform.Services;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class LegacyCapsuleRecipe extends ShapelessRecipe {
    private static final RecipeSerializer<ShapelessRecipe> VANILLA = RecipeSerializer.f_44077_;
    /**
     * Registered under the key capsule_blueprint when this class is initialised, so init must run
     * before registration completes.
     */
    private static final RegistrationProvider.RegistryEntry<RecipeSerializer<LegacyCapsuleRecipe>> SERIALIZER =
            Services.REGISTRATION.provider(Registries.f_256764_, "nerocompanion")
                    .register("capsule_blueprint", key -> new Serializer());
    private final ShapelessRecipe base;
    private final ResourceLocation blueprint;

    private LegacyCapsuleRecipe(ShapelessRecipe base, ResourceLocation blueprint) {
        // result runs before the fields are set, so a wrong output throws during construction and
        // no instance is built.
        super(base.m_6076_(), base.m_245232_(), result(base, blueprint), base.m_7527_());
        this.base = base;
        this.blueprint = blueprint;
    }

    // Copies the wrapped recipe's output and stamps the blueprint onto it; the output must be a capsule.
    private static ItemStack result(ShapelessRecipe base, ResourceLocation blueprint) {
        ItemStack result = base.m_8043_(RegistryAccess.f_243945_).m_41777_();
        if (!result.m_150930_(ModItems.CAPSULE.get())) {
            throw new JsonSyntaxException("A capsule blueprint recipe must output a capsule");
        }
        ModDataComponents.BLUEPRINT.set(result, blueprint);
        return result;
    }

    @Override
    public net.minecraft.world.item.crafting.RecipeSerializer<?> m_7707_() {
        return SERIALIZER.get();
    }

    // Delegates to the vanilla shapeless serializer and adds the blueprint id.
    private static final class Serializer implements net.minecraft.world.item.crafting.RecipeSerializer<LegacyCapsuleRecipe> {
        @Override public com.mojang.serialization.Codec<LegacyCapsuleRecipe> m_292673_() {
            // Expects an object with a nested recipe field and a blueprint field, both required.
            return RecordCodecBuilder.create(instance -> instance.group(
                    VANILLA.m_292673_().fieldOf("recipe").forGetter(recipe -> recipe.base),
                    ResourceLocation.f_135803_.fieldOf("blueprint").forGetter(recipe -> recipe.blueprint)
            ).apply(instance, LegacyCapsuleRecipe::new));
        }

        @Override public LegacyCapsuleRecipe m_8005_(FriendlyByteBuf buffer) {
            // Reads the wrapped recipe first and then the id, matching the order m_6178_ writes
            // them.
            return new LegacyCapsuleRecipe(VANILLA.m_8005_(buffer), buffer.m_130281_());
        }

        @Override public void m_6178_(FriendlyByteBuf buffer, LegacyCapsuleRecipe recipe) {
            // The blueprint goes after the wrapped recipe; swapping this order would misalign
            // m_8005_.
            VANILLA.m_6178_(buffer, recipe.base);
            buffer.m_130085_(recipe.blueprint);
        }
    }

    /**
     * Calling this static method forces class initialisation, which runs the SERIALIZER
     * registration above.
     */
    public static void init() {
    }
}
