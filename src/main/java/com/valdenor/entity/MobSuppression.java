package com.valdenor.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps creepers, skeletons and strays out of the world by cancelling them
 * when they join a level.
 */
@Mod.EventBusSubscriber(modid = "valdenor")
public final class MobSuppression
{
  private MobSuppression() {}

  @SubscribeEvent
  public static void onJoin(EntityJoinLevelEvent event)
  {
    Entity entity = event.getEntity();
    // Checks only these three classes; other monsters still join.
    if (entity instanceof Creeper
        || entity instanceof Skeleton
        || entity instanceof Stray)
    {
      // Cancelling the join keeps the entity out of the level entirely.
      event.setCanceled(true);
    }
  }
}
