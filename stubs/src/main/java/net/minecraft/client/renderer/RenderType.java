// Stand-in for the game's RenderType (net.minecraft.client.renderer): names how drawn vertices are rendered.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
    public static RenderType textBackgroundSeeThrough() { return new RenderType("text_background_see_through", null); }
    public static RenderType textSeeThrough(Identifier texture) { return new RenderType("text_see_through", texture); }
}
