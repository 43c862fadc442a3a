// Stand-in for the game's EntityRenderer (net.minecraft.client.renderer.entity): the class only, so the name-tag
// mixin that targets it compiles. The stand-in client applies no mixins.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer {
}
