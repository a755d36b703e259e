/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): a model, kept as the bytes it
 * was made from, with its texture and current pose. Nothing is drawn.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
	private byte[] data;
	private Texture texture;
	private ActionTable action;
	private int frame;

	public Figure(byte[] data) {
		this.data = data;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setPosture(ActionTable action, int index, int frame) {
		this.action = action;
		this.frame = frame;
	}
}
