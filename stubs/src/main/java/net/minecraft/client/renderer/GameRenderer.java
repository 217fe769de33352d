// Stand-in for Minecraft's GameRenderer: owns the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }
}
