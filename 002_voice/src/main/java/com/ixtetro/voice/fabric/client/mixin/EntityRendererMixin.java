package com.ixtetro.voice.fabric.client.mixin;

import com.ixtetro.voice.fabric.client.render.SpeakingNametagDecorator;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the name tag the game shows above an entity to {@link SpeakingNametagDecorator}, which adds the
 * speaking or muted badge to other players' names. Applied by the game's mixin loader only.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    @Inject(method = "getNameTag", at = @At("RETURN"), cancellable = true)
    private void voxasvoice$decorateNameTag(Entity entity, CallbackInfoReturnable<Component> cir) {
        cir.setReturnValue(SpeakingNametagDecorator.decorate(entity, cir.getReturnValue()));
    }
}
