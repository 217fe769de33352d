// Stand-in for Minecraft's HumanoidModel: a biped model; only the body part the mod poses from.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /** body */
    public final ModelPart f_102810_;

    public HumanoidModel(ModelPart root) {
        // Only body is looked up here; Minecraft's also takes head, hat, arms and legs, so a root
        // without them throws there.
        this.f_102810_ = root.m_171324_("body");
    }
}
