// Stand-in for Minecraft's SignBlockEntity: the front and back text of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** getText */
    public SignText m_277157_(boolean front) { return front ? frontText : backText; }

    /** setText */
    public boolean m_276956_(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        m_6596_();
        // Always true; Minecraft gives false when the text is unchanged.
        return true;
    }
}
