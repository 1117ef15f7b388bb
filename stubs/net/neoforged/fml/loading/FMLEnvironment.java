/* Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment (no registry here serves it). */
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The side this process plays; the host sets it before constructing the mod. */
    public static net.neoforged.api.distmarker.Dist dist = net.neoforged.api.distmarker.Dist.DEDICATED_SERVER;
}
