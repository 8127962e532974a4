package za.co.weldedor.nerocompanion.client.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.select.SelectItemModelProperties;
import net.minecraft.client.renderer.item.properties.select.SelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocompanion.NeroCompanionCommon;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.incubation.Incubation;
import za.co.weldedor.nerocompanion.item.ScrapEggItem;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;
import za.co.weldedor.nerocompanion.registry.ModEntities;

/**
 * The item-model select properties that choose a capsule or scrap-egg layer at
 * render time. {@code nerocompanion:capsule_type} reads the stack's companion
 * or blueprint component; {@code nerocompanion:egg_stage} reads the carried
 * progress and maps it through {@link Incubation}.
 * <p>
 * The properties register reflectively against the static
 * {@code LateBoundIdMapper} field, found by type. If that fails, a warning is
 * logged instead of the mod failing to load.
 */
public final class CompanionItemProperties {
	public static final Identifier CAPSULE_TYPE = Identifier.fromNamespaceAndPath("nerocompanion", "capsule_type");
	public static final Identifier EGG_STAGE = Identifier.fromNamespaceAndPath("nerocompanion", "egg_stage");

	private CompanionItemProperties() {
	}

	/** The companion type a capsule carries (or its blueprint names), else empty. */
	public static String capsuleType(ItemStack stack) {
		CompanionRecord life = ModDataComponents.COMPANION.get(stack);
		Identifier type = life != null ? life.type() : ModDataComponents.BLUEPRINT.get(stack);
		// Only the path is returned, so two types from different namespaces with the same path
		// select the same layer.
		return type == null ? "" : type.getPath();
	}

	/** 0 below half progress, 1 from half, 2 from 90% for a carried scrap egg. */
	public static int eggStage(ItemStack stack) {
		return stage(Incubation.progressOf(ScrapEggItem.carriedTicks(stack)));
	}

	public static int stage(float progress) {
		// The bounds are inclusive: 0.5 gives 1 and 0.9 gives 2, while 0.49 gives 0.
		return progress >= 0.9F ? 2 : progress >= 0.5F ? 1 : 0;
	}

	/** Adds both selects to the late-bound mapper. */
	public static void register() {
		put(CAPSULE_TYPE, CapsuleType.TYPE);
		put(EGG_STAGE, EggStage.TYPE);
	}

	private static void put(Identifier id, Object type) {
		try {
			// The first static LateBoundIdMapper field found is used, and getDeclaredFields
			// returns fields in no particular order.
			for (Field field : SelectItemModelProperties.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())
						&& ExtraCodecs.LateBoundIdMapper.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					((ExtraCodecs.LateBoundIdMapper) field.get(null)).put(id, type);
					return;
				}
			}
			NeroCompanionCommon.LOGGER.warn("[NeroCompanion] item model property {} not registered: no id mapper", id);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Only the exception's class name is logged, not its message or stack trace.
			NeroCompanionCommon.LOGGER.warn("[NeroCompanion] item model property {} not registered ({})", id,
					e.getClass().getSimpleName());
		}
	}

	/** The index of a companion type path among the registered types, or -1. */
	public static int overrideIndex(String companionPath) {
		// The list is rebuilt on every call. The index follows the iteration order of
		// COMPANION_TYPES.
		return ModEntities.COMPANION_TYPES.stream().map(Identifier::getPath).toList().indexOf(companionPath);
	}

	/** Reports the carried companion type for the capsule's select model. */
	public record CapsuleType() implements SelectItemModelProperty<String> {
		/**
		 * The property has no fields, so MapCodec.unit always decodes to the same instance.
		 */
		public static final SelectItemModelProperty.Type<CapsuleType, String> TYPE = SelectItemModelProperty.Type
				.create(MapCodec.unit(new CapsuleType()), Codec.STRING);

		@Override
		public String get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed,
				ItemDisplayContext context) {
			return capsuleType(stack);
		}

		@Override
		public SelectItemModelProperty.Type<CapsuleType, String> type() {
			return TYPE;
		}

		@Override
		public Codec<String> valueCodec() {
			return Codec.STRING;
		}
	}

	/** Reports the carried incubation stage for the scrap egg's select model. */
	public record EggStage() implements SelectItemModelProperty<String> {
		public static final SelectItemModelProperty.Type<EggStage, String> TYPE = SelectItemModelProperty.Type
				.create(MapCodec.unit(new EggStage()), Codec.STRING);

		@Override
		public String get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed,
				ItemDisplayContext context) {
			// The stage goes out as text to match the String codec, so model cases must name "0",
			// "1" and "2".
			return Integer.toString(eggStage(stack));
		}

		@Override
		public SelectItemModelProperty.Type<EggStage, String> type() {
			return TYPE;
		}

		@Override
		public Codec<String> valueCodec() {
			return Codec.STRING;
		}
	}
}
