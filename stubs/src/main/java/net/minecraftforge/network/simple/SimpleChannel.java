// Stand-in for Forge's SimpleChannel: only what the mod calls, with plain behaviour.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
