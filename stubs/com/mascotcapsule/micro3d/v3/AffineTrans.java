/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): a 3x4 affine matrix with 4096
 * as 1.0; column 3 is the translation.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public void setIdentity() {
		set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
	}

	public void set(AffineTrans a) {
		set(a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23);
	}

	private void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13, int a20, int a21, int a22, int a23) {
		m00 = a00; m01 = a01; m02 = a02; m03 = a03;
		m10 = a10; m11 = a11; m12 = a12; m13 = a13;
		m20 = a20; m21 = a21; m22 = a22; m23 = a23;
	}

	/** This = this * a, the right-hand matrix applied first. */
	public void mul(AffineTrans a) {
		set((m00 * a.m00 + m01 * a.m10 + m02 * a.m20) >> 12, (m00 * a.m01 + m01 * a.m11 + m02 * a.m21) >> 12,
				(m00 * a.m02 + m01 * a.m12 + m02 * a.m22) >> 12, ((m00 * a.m03 + m01 * a.m13 + m02 * a.m23) >> 12) + m03,
				(m10 * a.m00 + m11 * a.m10 + m12 * a.m20) >> 12, (m10 * a.m01 + m11 * a.m11 + m12 * a.m21) >> 12,
				(m10 * a.m02 + m11 * a.m12 + m12 * a.m22) >> 12, ((m10 * a.m03 + m11 * a.m13 + m12 * a.m23) >> 12) + m13,
				(m20 * a.m00 + m21 * a.m10 + m22 * a.m20) >> 12, (m20 * a.m01 + m21 * a.m11 + m22 * a.m21) >> 12,
				(m20 * a.m02 + m21 * a.m12 + m22 * a.m22) >> 12, ((m20 * a.m03 + m21 * a.m13 + m22 * a.m23) >> 12) + m23);
	}

	/**
	 * A view matrix for an eye at `position` looking along `look`: row 2 is the look direction, row
	 * 0 the side (up x look) and row 1 completes the basis; the translation moves the eye to 0.
	 */
	public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
		Vector3D z = new Vector3D(look.x, look.y, look.z);
		z.unit();
		Vector3D x = cross(up, z);
		x.unit();
		Vector3D y = cross(z, x);
		y.unit();
		set(x.x, x.y, x.z, 0, y.x, y.y, y.z, 0, z.x, z.y, z.z, 0);
		m03 = -((x.x * position.x + x.y * position.y + x.z * position.z) >> 12);
		m13 = -((y.x * position.x + y.y * position.y + y.z * position.z) >> 12);
		m23 = -((z.x * position.x + z.y * position.y + z.z * position.z) >> 12);
	}

	private static Vector3D cross(Vector3D a, Vector3D b) {
		return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public void rotationX(int angle) {
		int c = Util3D.cos(angle), s = Util3D.sin(angle);
		set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
	}

	public void rotationY(int angle) {
		int c = Util3D.cos(angle), s = Util3D.sin(angle);
		set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
	}

	public void rotationZ(int angle) {
		int c = Util3D.cos(angle), s = Util3D.sin(angle);
		set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
	}

	/** Sets the rotation part to a turn about z and keeps the translation. */
	public void setRotationZ(int angle) {
		int x = m03, y = m13, z = m23;
		rotationZ(angle);
		m03 = x;
		m13 = y;
		m23 = z;
	}
}
