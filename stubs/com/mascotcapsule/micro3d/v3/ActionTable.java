/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): an animation. Its data begins
 * with a big-endian short, the frame count; getNumFrames gives it in 1/65536 frames.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
	private int frames;

	public ActionTable(byte[] data) {
		frames = (data[0] & 0xff) << 8 | data[1] & 0xff;
	}

	public int getNumFrames(int index) {
		return frames << 16;
	}
}
