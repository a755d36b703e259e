/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): an integer vector; unit scales
 * it to length 4096.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x;
	public int y;
	public int z;

	public Vector3D() {
	}

	public Vector3D(int x, int y, int z) {
		set(x, y, z);
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void unit() {
		double length = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (length > 0) {
			set((int) Math.round(x * 4096.0 / length), (int) Math.round(y * 4096.0 / length), (int) Math.round(z * 4096.0 / length));
		}
	}
}
