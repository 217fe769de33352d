// Stand-in for Forge's NetworkRegistry: creates a mod's packet channel, checking its protocol version on both sides.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // client and integrated server run the same code, so each side sees the other's version as its own
        boolean compatible = clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
        // Mismatch drops packets here; Forge refuses the connection.
        return new SimpleChannel(name, compatible);
    }
}
