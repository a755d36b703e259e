/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3): where figures land on the
 * screen: the view transform, the screen centre and the perspective (near, far, angle).
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private AffineTrans trans;
	private int centerX;
	private int centerY;
	private int near;
	private int far;
	private int angle;

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setPerspective(int near, int far, int angle) {
		this.near = near;
		this.far = far;
		this.angle = angle;
	}
}
