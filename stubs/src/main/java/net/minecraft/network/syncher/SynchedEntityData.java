// Stand-in for Minecraft's SynchedEntityData: only what the mod calls, with plain behaviour.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
