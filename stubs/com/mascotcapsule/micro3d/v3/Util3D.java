/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3), which no registry serves: the
 * fixed-point helpers the game calls. Angles run 4096 units a turn; sin and cos are scaled by 4096.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
	public static int sqrt(int value) {
		return value <= 0 ? 0 : (int) Math.sqrt(value);
	}

	public static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * Math.PI / 2048.0) * 4096.0);
	}

	public static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * Math.PI / 2048.0) * 4096.0);
	}
}
