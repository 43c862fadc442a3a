package com.ixtetro.voice.fabric.client.mixin;

import com.ixtetro.voice.fabric.client.render.SpeakingNametagDecorator;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands each entity's name tag to {@link SpeakingNametagDecorator} as the game renders it, so other
 * players' tags carry the speaking or muted badge.
 */
@Mixin(targets = "net.minecraft.client.renderer.entity.EntityRenderer")
abstract class NameTagMixin {
    @Inject(method = "getNameTag", at = @At("RETURN"), cancellable = true)
    private void voxasvoice$decorateNameTag(Entity entity, CallbackInfoReturnable<Component> cir) {
        cir.setReturnValue(SpeakingNametagDecorator.decorate(entity, cir.getReturnValue()));
    }
}
