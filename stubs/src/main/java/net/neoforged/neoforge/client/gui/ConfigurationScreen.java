// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen (not the loader's code): lists the mod's config files; Done goes back to the screen it came from. No value editing.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        int y = height / 4;
        for (ModConfig config : mod.getConfigs()) {
            addRenderableWidget(Button.builder(Component.literal(config.getFileName()), b -> {})
                    .bounds(width / 2 - 100, y, 200, 20).build()).active = false;
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
