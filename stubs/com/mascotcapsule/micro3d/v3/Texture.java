/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): a texture, kept as its bytes.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
	private byte[] data;

	public Texture(byte[] data, boolean forModel) {
		this.data = data;
	}
}
