/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): the light, shading and texture
 * a figure is drawn with.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	private Light light;
	private int shading;
	private boolean transparency;
	private Texture texture;

	public Effect3D(Light light, int shading, boolean transparency, Texture texture) {
		this.light = light;
		this.shading = shading;
		this.transparency = transparency;
		this.texture = texture;
	}
}
