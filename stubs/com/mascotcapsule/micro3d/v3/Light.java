/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): a directional light with its
 * directional and ambient intensities.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
	private Vector3D direction;
	private int intensity;
	private int ambient;

	public Light(Vector3D direction, int intensity, int ambient) {
		this.direction = direction;
		this.intensity = intensity;
		this.ambient = ambient;
	}

	public void setDirection(Vector3D direction) {
		this.direction = direction;
	}
}
