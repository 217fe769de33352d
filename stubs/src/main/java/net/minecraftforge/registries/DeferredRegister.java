// Stand-in for Forge's DeferredRegister: only what the mod calls, with plain behaviour.
package net.minecraftforge.registries;

public class DeferredRegister {
}
