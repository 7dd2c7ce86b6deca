// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (not the game's code): one frame draws nothing; it sends the level's entities through their registered renderers, posts the after-entities stage, then renders the open screen, and returns what was recorded.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private EntityRendererProvider.Context context;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** What one frame recorded: world vertices per render type, and the screen's drawing. */
    public record Frame(MultiBufferSource.BufferSource buffers, GuiGraphics gui, int entitiesRendered) {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Frame render(float partialTick) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        GuiGraphics gui = new GuiGraphics();
        int rendered = 0;
        if (minecraft.level != null && minecraft.player != null) {
            if (context == null) context = new EntityRendererProvider.Context(new BlockRenderDispatcher(), minecraft.font);
            mainCamera.setPosition(minecraft.player.getEyePosition(partialTick));
            Vec3 cam = mainCamera.getPosition();
            PoseStack pose = new PoseStack();
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                EntityRenderer renderer = renderers.computeIfAbsent(entity.getType(),
                        type -> EntityRenderers.create((EntityType) type, context));
                if (renderer == null) continue;
                double x = Mth.lerp(partialTick, entity.xo, entity.getX());
                double y = Mth.lerp(partialTick, entity.yo, entity.getY());
                double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
                pose.pushPose();
                pose.translate(x - cam.x, y - cam.y, z - cam.z);
                // Every entity gets full brightness, where Minecraft uses the light at the
                // entity's position.
                renderer.render(entity, entity.getYRot(), partialTick, pose, buffers, LevelRenderer.FULL_BRIGHT);
                pose.popPose();
                rendered++;
            }
            // Posts only the after-entities stage, where NeoForge posts an event for each stage of
            // the level render.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, mainCamera, partialTick));
        }
        // The screen always gets the mouse at 0,0, where Minecraft passes the real cursor
        // position.
        if (minecraft.screen != null) minecraft.screen.render(gui, 0, 0, partialTick);
        return new Frame(buffers, gui, rendered);
    }
}
