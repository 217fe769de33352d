// Stand-in for Minecraft's BlockTags: the block tags the mod asks about (blocks list the tags they are in).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** CLIMBABLE */
    public static final TagKey<Block> f_13082_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("climbable"));

    private BlockTags() {
    }
}
