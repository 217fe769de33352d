// Stand-in for Forge's RegistryObject: only what the mod calls, with plain behaviour.
package net.minecraftforge.registries;

public class RegistryObject {
}
