// Stand-in for Forge's DistExecutor: only what the mod calls, with plain behaviour.
package net.minecraftforge.fml;

public class DistExecutor {
}
