// Stand-in for Minecraft's StructureStart: one placed structure and the box it covers.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    /** INVALID_START: what a search returns when no structure is found. */
    public static final StructureStart f_73561_ = new StructureStart(null, new BoundingBox(0, 0, 0, 0, 0, 0));

    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    /** getStructure */
    public Structure m_226861_() { return structure; }

    /** isValid */
    public boolean m_73603_() { return structure != null; }

    /** getBoundingBox */
    public BoundingBox m_73601_() { return box; }
}
