// Stand-in for Minecraft's VoxelShape: a block's collision shape as a list of boxes in block-local space.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(List.of());
    public static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** A single box given in sixteenths of a block, as block shapes are written. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // A full cube gives a new shape here, not BLOCK, unlike Minecraft.
        return new VoxelShape(List.of(new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16)));
    }

    /** isEmpty */
    public boolean m_83281_() { return boxes.isEmpty(); }

    public boolean isEmpty() { return m_83281_(); }

    /** toAabbs */
    public List<AABB> m_83299_() { return boxes; }
}
