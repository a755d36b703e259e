/*
 * Stand-in for the phone's 3D renderer (MascotCapsule micro3d v3). It accepts the figures and
 * primitives it is given between bind and release and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private Graphics target;

	public void bind(Graphics g) {
		target = g;
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count,
			int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
	}

	public void flush() {
	}

	public void release(Graphics g) {
		target = null;
	}
}
