/*
 * Keeps a companion on the capsule stack as data components, with a copy of its record in the
 * server's capsule vault. store writes both the vault entry and the stack components, while clear
 * strips only the stack. On the server, useOn takes one of two paths: a blueprint-only capsule
 * deploys a fresh companion, and a stored record is scrubbed if tombstoned, merged with its vault
 * copy and deployed. The vault entry and stack components are removed only after a companion
 * entity exists. The tooltip reads the same components that useOn does.
 */
package za.co.weldedor.nerocompanion.item;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import za.co.weldedor.nerocompanion.data.CapsuleTransfer;
import za.co.weldedor.nerocompanion.data.CapsuleVault;
import za.co.weldedor.nerocompanion.entity.CompanionEntity;
import za.co.weldedor.nerocompanion.entity.CompanionRecord;
import za.co.weldedor.nerocompanion.privacy.CompanionPrivacy;
import za.co.weldedor.nerocompanion.recovery.Recovery;
import za.co.weldedor.nerocompanion.registry.ModDataComponents;

/** Using it on a block deploys the stored companion, or a fresh one from a blueprint. */
public class CapsuleItem extends Item {
    public CapsuleItem(Properties properties) {
        super(properties);
    }

    /** Store a companion in the vault and on the stack, with its charge and ticket (if non-zero). */
    public static void store(MinecraftServer server, ItemStack stack, CompanionRecord record,
                             int chargePercent, long ticket) {
        CapsuleVault.get(server).store(record);
        ModDataComponents.COMPANION.set(stack, record.forNetwork());
        // The charge is clamped to 0..100, so 130 is stored as 100 and -5 as 0.
        ModDataComponents.CHARGE.set(stack, Math.max(0, Math.min(100, chargePercent)));
        // A zero ticket means no ticket, so the component is removed and a ticket from an earlier
        // store cannot linger; useOn reads a missing ticket back as 0.
        if (ticket != 0L) {
            ModDataComponents.TICKET.set(stack, ticket);
        } else {
            ModDataComponents.TICKET.remove(stack);
        }
    }

    /**
     * Touches only the stack: the vault entry and the BLUEPRINT component are left in place.
     */
    public static void clear(ItemStack stack) {
        ModDataComponents.COMPANION.remove(stack);
        ModDataComponents.CHARGE.remove(stack);
        ModDataComponents.TICKET.remove(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        CompanionRecord record = ModDataComponents.COMPANION.get(stack);
        Identifier blueprint = ModDataComponents.BLUEPRINT.get(stack);
        // With neither a record nor a blueprint the capsule has nothing to deploy, so the use
        // passes on to other handling.
        if (record == null && blueprint == null) {
            return InteractionResult.PASS;
        }
        // Deployment runs only with a server level and a server player; the client side reports
        // success without acting.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        if (record == null) {
            // Blueprint-only capsule: deploy a new companion of that type.
            CompanionEntity fresh = CompanionDeployer.deploy(level, player,
                    CompanionDeployer.spawnPos(context),
                    CompanionDeployer.freshRecord(level, blueprint, player), false);
            // The blueprint is removed only when deploy returned an entity, so a failed deploy
            // leaves the capsule ready for another try.
            if (fresh != null) ModDataComponents.BLUEPRINT.remove(stack);
            return InteractionResult.SUCCESS_SERVER;
        }
        // Scrub a capsule whose companion has been tombstoned before it is used.
        Optional<CompanionRecord> scrubbed = CompanionPrivacy.scrubbedCapsule(record,
                Recovery.book(level.getServer())::isTombstoned);
        // The scrubbed record replaces the stack's copy, so the scrub persists even if the deploy
        // below is refused.
        if (scrubbed.isPresent()) {
            record = scrubbed.get();
            ModDataComponents.COMPANION.set(stack, record);
        }
        // Combine the stack's record with the vault's copy, if any.
        CapsuleVault vault = CapsuleVault.get(level.getServer());
        // The vault copy is looked up by companion id and may be absent; forDeploy receives the
        // using player's UUID along with both records.
        CompanionRecord full = CapsuleTransfer.forDeploy(
                record, vault.peek(record.companionId()), player.getUUID());
        Long ticket = ModDataComponents.TICKET.get(stack);
        // A stack without a ticket is passed as ticket 0.
        CompanionDeployer.Result result = CompanionDeployer.tryDeploy(level, player,
                CompanionDeployer.spawnPos(context), full, false,
                new Recovery.Source.Capsule(ticket == null ? 0L : ticket));
        CompanionEntity companion = result.companion();
        // The vault take and stack clear come after the entity exists, so a refused deploy loses
        // neither copy.
        if (companion != null) {
            vault.take(record.companionId());
            clear(stack);
        }
        // A refused deploy keeps the companion in the capsule.
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, display, tooltip, flag);
        CompanionRecord record = ModDataComponents.COMPANION.get(stack);
        Identifier blueprint = ModDataComponents.BLUEPRINT.get(stack);
        // A blueprint shows only on a capsule without a record; when both are present, the record
        // is shown.
        if (record == null && blueprint != null) {
            // Blueprint-only capsule: show the companion type it will create.
            tooltip.accept(Component.translatable("item.nerocompanion.capsule.new",
                    Component.translatable("companion_type."
                            + blueprint.getNamespace() + "."
                            + blueprint.getPath().replace('/', '.'))
            ).withStyle(ChatFormatting.GRAY));
            return;
        }
        if (record == null) {
            tooltip.accept(Component.translatable("item.nerocompanion.capsule.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.accept(Component.translatable("item.nerocompanion.capsule.type",
                Component.translatable("companion_type."
                        + record.type().getNamespace() + "."
                        + record.type().getPath().replace('/', '.'))
        ).withStyle(ChatFormatting.GRAY));
        record.name().ifPresent(name -> tooltip.accept(Component.translatable(
                "item.nerocompanion.capsule.name", name).withStyle(ChatFormatting.GRAY)));
        // A stack without a charge component shows a charge of 0.
        Integer charge = ModDataComponents.CHARGE.get(stack);
        tooltip.accept(Component.translatable("item.nerocompanion.capsule.charge",
                charge == null ? 0 : charge).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.nerocompanion.capsule.chips",
                record.chips().size()).withStyle(ChatFormatting.GRAY));
    }
}
