// Stand-in for Minecraft's EntityModel: the base of a model drawn for an entity type.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
