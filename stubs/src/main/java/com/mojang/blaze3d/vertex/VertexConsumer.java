// Stand-in for Minecraft's VertexConsumer: the chain of vertex attribute calls a renderer emits.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(Matrix4f, x, y, z) */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    /** color(r, g, b, a) */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords(packed) */
    VertexConsumer m_86008_(int packedOverlay);

    /** uv2(packed): packed light */
    VertexConsumer m_85969_(int packedLight);

    /** normal(Matrix3f, x, y, z) */
    VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z);

    /** endVertex */
    void m_5752_();
}
