// Stand-in for Forge's FMLCommonSetupEvent, posted on each mod's event bus once all mods are constructed.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
