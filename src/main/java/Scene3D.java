/*
 * Builds a track stage from resource streams in numbered steps, then runs and draws it each frame.
 * update moves the player against a track mesh, snaps it to surfaces, rails and ramps, and picks
 * up nearby items. render steers a follow camera along a path and draws a scrolling sky, the
 * nearby track pieces, their obstacles, the player and drifting particles through the Micro3D
 * renderer. loadStage is meant to be called with ids 0 to 8 in order: step 0 opens the stream that
 * steps 1, 3 and 4 keep reading, and step 7 relies on the cameras, waypoints, mesh and start
 * camera built earlier. lookPos, lookTarget, viewDir, viewUp and tempTrans are scratch buffers
 * that several methods overwrite, so their values don't survive between calls.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene3D
{
	/**
	 * Only used to build the initial light direction, which unit() then normalizes.
	 */
	private static int cameraDistance;
	private Segment[] segments;
	/**
	 * The low 12 bits of type hold the kind; bit 0x1000 marks a collected pickup, which
	 * checkCollisions sets, clearObstacleFlags clears and render treats as hidden.
	 */
	private SpriteHeader[] obstacles;
	private CameraPath[] cameras;
	private Figure[] figures;
	private Texture texture;
	private Player player;
	/**
	 * Scratch node used as the look-at target when searchPath aims the start camera.
	 */
	private Node3D tempPoint;
	private Light light;
	private Image background;
	private FigureLayout layout;
	private Effect3D litEffect;
	private Effect3D unlitEffect;
	private Graphics3D renderer;
	private CameraPath startCamera;
	private CameraPath currentCamera;
	private Mesh trackGraph;
	/**
	 * Index of the segment nearest the start camera; collision checks and drawing both begin at
	 * this segment.
	 */
	private int currentSegment;
	/**
	 * Vertex index along the start camera's path, refined each frame by searchPath.
	 */
	private int cameraProgress;
	private int[] playerPos;
	private int[] anchorPos;
	private int[] targetPos;
	private float[] targetRot;
	/**
	 * Last result of trackGraph.intersect: 1 and 2 are surface cases, 20 to 29 select a rail
	 * marker, 30 and above are ramps; the shadow is drawn only when it is 1.
	 */
	private int pathState;
	private int[] lookPos;
	private int[] lookTarget;
	private Vec3 viewDir;
	private Vec3 viewUp;
	private AffineTrans tempTrans;
	private AffineTrans skyTrans;
	private DataInputStream dataStream;
	private Vector3D lightOffset;
	private Vector3D lightDir;
	private Edge[] markers;
	/**
	 * Flat x, y, z triples, so waypoint n starts at offset 3n.
	 */
	private int[] waypoints;
	private CameraPath overviewCamera;
	private AffineTrans rotationTrans;
	private int spinAngle;
	public Random random = new Random();

	/**
	 * Next particle slot to overwrite, advancing by 10 and wrapping at 200.
	 */
	private int particleIndex;
	/**
	 * 200 particles times 3 coordinates.
	 */
	private int[] particleVerts;
	/**
	 * Eight ints per particle.
	 */
	private int[] particleColors;

	static {
		Scene3D.cameraDistance = 4096;
	}

	public Scene3D() {
		tempPoint = new Node3D();
		playerPos = new int[3];
		anchorPos = new int[3];
		targetPos = new int[3];
		targetRot = new float[4];
		lookPos = new int[3];
		lookTarget = new int[3];
		viewDir = new Vec3();
		viewUp = new Vec3();
		tempTrans = new AffineTrans();
		skyTrans = new AffineTrans();

		renderer = new Graphics3D();
		layout = new FigureLayout();
		// Puts the projection centre in the middle of the screen; each shift by 1 halves a
		// dimension.
		layout.setCenter(GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);

		// Base light direction; render rotates it into camera space each frame.
		lightOffset = new Vector3D(300, 50, -1000);
		lightOffset.unit();
		lightDir = new Vector3D(0, 0, -cameraDistance);
		lightDir.unit();

		light = new Light(lightDir, 4095, 2400);
		// Both effects share the one light and differ only in the third argument.
		litEffect = new Effect3D(light, 0, false, null);
		unlitEffect = new Effect3D(light, 0, true, null);
		skyTrans.setIdentity();
	}

	/**
	 * Matches the load steps 0 to 8 handled by loadPart.
	 */
	public int getStageCount() {
		return 9;
	}

	/**
	 * Step 0 also loads the sky image and opens the stage stream, which is kept in dataStream for
	 * the later steps. Exceptions are swallowed, so a missing resource leaves these fields null.
	 */
	public void loadStage(final int count) {
		if (count == 0) {
			try {
				background = StringTable.createImage(9, "r");
				dataStream = StringTable.openStream(-2147483622, "r");
			} catch (Exception ex) {}
		}
		loadPart(count, dataStream);
	}

	/**
	 * Each id builds one part of the stage; id 2 matches no branch. Any exception ends the step
	 * silently and leaves its fields partly built.
	 */
	private void loadPart(final int id, final DataInputStream stream) {
		try {
			if (id == 0) {
				loadFigures(stream);
			}
			if (id == 1) {
				// A count read as a short comes first, then one transform per segment.
				final short s = stream.readShort();
				segments = new Segment[s];
				for (int i = 0; i < s; ++i) {
					(segments[i] = new Segment()).readTransform(stream);
				}
			}
			if (id == 3) {
				final short s2 = stream.readShort();
				obstacles = new SpriteHeader[s2];
				for (int i = 0; i < s2; ++i) {
					(obstacles[i] = new SpriteHeader()).readTransform(stream);
					final SpriteHeader obstacle = obstacles[i];
					// Each obstacle's kind byte follows its transform.
					obstacle.type = stream.readByte();
				}
			}
			if (id == 4) {
				final short s = stream.readShort();
				cameras = new CameraPath[s];
				for (int i = 0; i < s; ++i) {
					(cameras[i] = new CameraPath()).readTransform(stream);
					// Perspective limits for a camera: near, far and angle in degrees, later passed to the
					// layout by setCamera.
					cameras[i].setLimits(20, 3500, 50);
				}
				// Rail markers and then waypoints follow the cameras in the same stream.
				final short s2 = stream.readShort();
				markers = new Edge[s2];
				for (int i = 0; i < s2; ++i) {
					markers[i] = new Edge(stream);
				}
				final short s3 = stream.readShort();
				waypoints = new int[s3 * 3];
				int j = 0;
				while (j < s3 * 3) {
					waypoints[j++] = stream.readShort();
					waypoints[j++] = stream.readShort();
					waypoints[j++] = stream.readShort();
				}
				// Closing here means no later step reads dataStream; step 6 opens its own
				// resource.
				stream.close();
			}
			if (id == 5) {
				(trackGraph = new Mesh()).build();
			}
			if (id == 6) {
				(startCamera = new CameraPath()).readIndices(StringTable.openStream(-2147483621, "r"));
				startCamera.setLimits(20, 3500, 50);
			}
			if (id == 7) {
				(player = new Player(this)).loadAssets();
				// Selects the start camera, puts the player on the first waypoint and fills the
				// particle arrays, which renderParticles needs before the first render.
				setCamera(0);
				moveToWaypoint(0);
				initParticles();
			}
			if (id == 8) {
				// Sets up the overview scene: a fixed camera at (0, 270, 60) looking at a default
				// node, and the player moved to a fixed spot after its state is saved.
				player.saveState();
				overviewCamera = new CameraPath();
				final Node3D playerMarker = new Node3D();
				overviewCamera.setLimits(20, 3500, 50);
				overviewCamera.setPosition(0, 270, 60);
				overviewCamera.lookAt(playerMarker, 0, 0, 4096);
				player.setPosition(-80, 0, -120);
				rotationTrans = new AffineTrans();
			}
		} catch (Exception ex2) {}
	}

	/**
	 * Masks each type back to its low 12 bits, clearing the collected flag so every pickup listed
	 * in any segment can be taken and drawn again.
	 */
	public void clearObstacleFlags() {
		for (int i = 0; i < segments.length; ++i) {
			final Segment segment = segments[i];
			final int count = segment.count;
			final int[] indices = segment.indices;
			for (int j = 0; j < count; ++j) {
				final int oi = indices[j];
				final SpriteHeader headerObstacle = obstacles[oi];
				headerObstacle.type &= 0xFFF;
			}
		}
	}

	/**
	 * Each figure is stored as an int byte length followed by its bytes, and all figures share the
	 * one texture read here.
	 */
	private void loadFigures(final DataInputStream input) {
		try {
			final short count = input.readShort();
			figures = new Figure[count];
			texture = new Texture(StringTable.readBytes(-2147483641, "r"), true);
			for (int i = 0; i < count; ++i) {
				final int byteCount = input.readInt();
				final byte[] buffer = new byte[byteCount];
				for (int j = 0; j < byteCount; ++j) {
					buffer[j] = input.readByte();
				}
				figures[i] = new Figure(buffer);
				figures[i].setTexture(texture);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Index 0 picks the start camera and index n picks cameras[n - 1]; setCamera(2), for example,
	 * uses cameras[1]. The camera's near, far and angle are then pushed into the layout.
	 */
	public void setCamera(final int index) {
		if (index == 0) {
			currentCamera = startCamera;
		} else {
			currentCamera = cameras[index - 1];
		}
		layout.setPerspective(currentCamera.near, currentCamera.far, currentCamera.angle);
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * With a mask of the form 2^k - 1 the result lies in 0 to mask; 2047 gives 0 to 2047, and the
	 * positive mask also clears the sign bit.
	 */
	public int nextRandom(final int mask) {
		return random.nextInt() & mask;
	}

	/**
	 * Moves the player, then tests it against the track mesh twice: first at the midpoint of the
	 * old and new positions, then at the new position. The chosen face's pose and height decide
	 * whether it lands, stays airborne, rides a ramp or rail, or is pushed back to where it
	 * started the frame.
	 */
	public void update(final int deltaMs) {
		final float dt = deltaMs / 1000.0f;
		EventSounds.update(deltaMs);
		player.getPosition(anchorPos);
		player.update(dt);
		player.getPosition(playerPos);
		// In states 4 and 5 the player is always pushed back from rail and ramp faces instead of
		// joining them.
		int flag = 0;
		if (player.getState() == 4 || player.getState() == 5) {
			flag = 1;
		}
		// The midpoint catches a rail face crossed between frames; for example, an old x of 100
		// and a new x of 140 test x = 120. The addition binds before the shift, so the sum is
		// halved.
		lookPos[0] = playerPos[0] + anchorPos[0] >> 1;
		lookPos[1] = playerPos[1] + anchorPos[1] >> 1;
		lookPos[2] = playerPos[2] + anchorPos[2] >> 1;
		final int fi = trackGraph.findFace(lookPos);
		int handled = 0;
		if (fi != -1) {
			pathState = trackGraph.intersect(fi, targetPos, targetRot);
			// On a rail face, a midpoint more than 60 below the face height sends the player back
			// to its old position.
			if (pathState >= 20 && pathState <= 30) {
				if (lookPos[2] < targetPos[2] - 60) {
					player.setPositionAndRebound(anchorPos);
				}
			}
		}
		if (handled == 0) {
			final int fi2 = trackGraph.findFace(playerPos);
			if (fi2 != -1) {
				pathState = trackGraph.intersect(fi2, targetPos, targetRot);
				// On a surface, being less than 20 above it counts as landing: the player takes
				// the surface pose, and forward and up are rebuilt from the camera path.
				if (pathState == 1) {
					if (playerPos[2] < targetPos[2] + 20) {
						player.land();
						player.setPoseAndMove(targetPos, targetRot);
						computeView(viewDir, viewUp);
						player.updateAnchor(viewDir, viewUp);
					} else {
						player.leaveGround();
					}
				} else if (pathState == 2) {
					// The player is airborne here but is not allowed to sink below the surface.
					player.leaveGround();
					if (playerPos[2] < targetPos[2]) {
						player.setPose(targetPos, targetRot);
					}
				} else if (pathState >= 30) {
					// A ramp is blocked when the player is more than 70 below it or is in state 4
					// or 5; otherwise, dropping below its height starts the ramp.
					if (playerPos[2] < targetPos[2] - 70 || flag != 0) {
						player.setPositionAndRebound(anchorPos);
					} else if (playerPos[2] < targetPos[2]) {
						player.startRamp();
						player.setPoseAndMove(targetPos, targetRot);
					}
				} else if (pathState >= 20) {
					// Rail states index markers by pathState - 20, so state 23 uses markers[3];
					// the contact point is projected onto that rail along the velocity and the
					// player is placed there.
					if (playerPos[2] < targetPos[2] - 60 || flag != 0) {
						player.setPositionAndRebound(anchorPos);
					} else if (playerPos[2] < targetPos[2]) {
						player.setPoseAndMove(targetPos, targetRot);
						player.startRail(pathState);
						markers[pathState - 20].projectOntoLine(targetPos, player.getVelocity());
						player.setPosition(targetPos[0], targetPos[1], targetPos[2]);
					}
				}
			}
		}
		// targetPos holds whatever the last intersect wrote; if no face was found this frame, it
		// keeps an earlier value.
		player.setCameraOffset(targetPos);
		checkCollisions(currentSegment);
	}

	public void resetCamera() {
		// The nearest segment index is halved and reduced by one to get a waypoint; segment 9
		// gives waypoint 3, and a negative result is clamped to 0 by moveToWaypoint.
		moveToWaypoint((findNearestWaypoint(player) >> 1) - 1);
	}

	public void moveToWaypoint(int index) {
		// Turns the waypoint number into an array offset clamped to the first and last triple.
		// With 5 waypoints (15 entries), index 7 gives 21, which is clamped to 12.
		index *= 3;
		if (index < 0) {
			index = 0;
		} else if (index > waypoints.length - 3) {
			index = waypoints.length - 3;
		}
		player.setPosition(waypoints[index], waypoints[index + 1], waypoints[index + 2] - 100);
		// Setting anchorPos too stops the next update's midpoint test from spanning the jump.
		anchorPos[0] = waypoints[index];
		anchorPos[1] = waypoints[index + 1];
		anchorPos[2] = waypoints[index + 2] - 100;
		// A full scan finds the closest path vertex, then searchPath refines it and places the
		// start camera.
		cameraProgress = findMinDistanceIndex(startCamera, player);
		cameraProgress = searchPath(startCamera, player, cameraProgress);
		currentSegment = findNearestWaypoint(startCamera);
		computeView(viewDir, viewUp);
		player.resetAt(viewDir);
	}

	/**
	 * up receives the path point at cameraProgress as coordinates, while forward is the normalized
	 * direction from that point to the point three vertices ahead.
	 */
	private void computeView(final Vec3 forward, final Vec3 up) {
		startCamera.getTriangle(cameraProgress, lookPos);
		up.x = lookPos[0];
		up.y = lookPos[1];
		up.z = lookPos[2];
		startCamera.getTriangle(cameraProgress + 3, lookTarget);
		forward.x = lookTarget[0] - lookPos[0];
		forward.y = lookTarget[1] - lookPos[1];
		forward.z = lookTarget[2] - lookPos[2];
		forward.normalizeScaled();
	}

	private void checkCollisions(final int startSegment) {
		// Nothing is collected in state 4.
		if (player.getState() == 4) {
			return;
		}
		// Only the current and the next segment are checked, clamped at the last segment.
		int end = startSegment + 2;
		if (end > segments.length) {
			end = segments.length;
		}
		for (int si = startSegment; si < end; ++si) {
			final Segment segment = segments[si];
			final int count = segment.count;
			final int[] indices = segment.indices;
			for (int j = 0; j < count; ++j) {
				final int oi = indices[j];
				final SpriteHeader obstacle = obstacles[oi];
				if (obstacle.type == 1) {
					if (obstacle.distanceTo(player) < 200) {
						// Setting bit 0x1000 makes type no longer equal 1 or 2, so each pickup
						// fires once until clearObstacleFlags runs.
						obstacle.type |= 0x1000;
						EventSounds.collect(16);
						player.addBoost();
					}
				} else if (obstacle.type == 2 && obstacle.distanceTo(player) < 250) {
					obstacle.type |= 0x1000;
					EventSounds.collect(15);
					player.maxBoost();
				}
			}
		}
	}

	public boolean isFinished() {
		// The stage counts as done once the camera's nearest segment is the second to last.
		return currentSegment == segments.length - 2;
	}

	public void render(final Graphics g) {
		drawBackground(g);
		renderer.bind(g);
		// While the start camera is active it is re-tracked every frame. If it has drifted more
		// than 5000 away in the plane, the full scans run first; then the local search moves it
		// and currentSegment shifts by at most one.
		if (currentCamera == startCamera) {
			if (currentCamera.planarDistanceTo(player) > 5000) {
				cameraProgress = findMinDistanceIndex(startCamera, player);
				currentSegment = findNearestWaypoint(startCamera);
			}
			cameraProgress = searchPath(startCamera, player, cameraProgress);
			currentSegment = findLocalMinIndex(startCamera, currentSegment);
		}
		// Up to four segments ahead of the current one are drawn.
		int endSegment = currentSegment + 4;
		if (endSegment > segments.length) {
			endSegment = segments.length;
		}
		final AffineTrans camTransform = currentCamera.getTransform();
		final int lx = lightOffset.x;
		final int ly = lightOffset.y;
		final int lz = lightOffset.z;
		// Rotates the light offset by the camera's 3x3 part in 4096-based fixed point; each
		// product is shifted right by 12 on its own, so m00 = 4096 with lx = 300 contributes 300.
		lightDir.x = (lx * camTransform.m00 >> 12) + (ly * camTransform.m01 >> 12) + (lz * camTransform.m02 >> 12);
		lightDir.y = (lx * camTransform.m10 >> 12) + (ly * camTransform.m11 >> 12) + (lz * camTransform.m12 >> 12);
		lightDir.z = (lx * camTransform.m20 >> 12) + (ly * camTransform.m21 >> 12) + (lz * camTransform.m22 >> 12);
		light.setDirection(lightDir);
		// Segments are drawn from the farthest to the nearest.
		for (int si = endSegment - 1; si >= currentSegment; --si) {
			final Segment segment = segments[si];
			// The camera-to-segment distance selects which figure the segment and its obstacles
			// use.
			final int textureSlot = currentCamera.distanceTo(segment);
			final int figureIndex = segment.figureIndexFor(textureSlot);
			tempTrans.set(camTransform);
			tempTrans.mul(segment.getTransform());
			layout.setAffineTrans(tempTrans);
			renderer.renderFigure(figures[figureIndex], 0, 0, layout, litEffect);
			final int count = segment.count;
			final int[] indices = segment.indices;
			for (int j = 0; j < count; ++j) {
				final int oi = indices[j];
				final SpriteHeader obs = obstacles[oi];
				// Values of 4096 and above carry the collected flag, so those obstacles are
				// hidden.
				if (obs.type < 4096) {
					final int ofi = obs.figureIndexFor(textureSlot);
					tempTrans.set(camTransform);
					tempTrans.mul(obs.getTransform());
					layout.setAffineTrans(tempTrans);
					renderer.renderFigure(figures[ofi], 0, 0, layout, unlitEffect);
				}
			}
		}
		// The shadow is drawn only while the player is on a surface.
		if (pathState == 1) {
			tempTrans.set(camTransform);
			tempTrans.mul(player.getCameraMatrix());
			layout.setAffineTrans(tempTrans);
			renderer.renderFigure(player.shadow, 0, 0, layout, unlitEffect);
		}
		tempTrans.set(camTransform);
		tempTrans.mul(player.getTransform());
		layout.setAffineTrans(tempTrans);
		renderer.renderFigure(player.body, 0, 0, layout, litEffect);
		renderParticles(camTransform);
		renderer.flush();
		renderer.release(g);
	}

	/**
	 * Each call moves 10 particles of the ring of 200 to random spots in a 2048-unit box around
	 * the player in x and y, starting at the player's z and going up. The ring wraps after 20
	 * calls; at index 190, entries 570 to 599 are written and the index returns to 0.
	 */
	private void renderParticles(final AffineTrans camTransform) {
		player.getPosition(lookPos);
		final int bx = lookPos[0] - 1024;
		final int by = lookPos[1] - 1024;
		final int bz = lookPos[2];
		int base = particleIndex * 3;
		for (int i = 0; i < 10; ++i) {
			particleVerts[base++] = bx + nextRandom(2047);
			particleVerts[base++] = by + nextRandom(2047);
			particleVerts[base++] = bz + nextRandom(2047);
		}
		particleIndex += 10;
		if (particleIndex >= 200) {
			particleIndex = 0;
		}
		// particles drift down along z
		for (int i = 2; i < 600; i += 3) {
			particleVerts[i] -= 20;
		}
		tempTrans.set(camTransform);
		tempTrans.mul(skyTrans);
		layout.setAffineTrans(tempTrans);
		// Draws all 200 particles at once, using skyTrans, which is the identity, so their
		// coordinates are used as world positions.
		renderer.renderPrimitives(texture, 0, 0, layout, unlitEffect, 83898432, 200, particleVerts, particleVerts, particleColors, particleVerts);
	}

	private void initParticles() {
		int index = 0;
		particleVerts = new int[600];
		for (int i = 0; i < 200; ++i) {
			// The first positions lie from -1024 to 1023 around the origin.
			particleVerts[index++] = nextRandom(2047) - 1024;
			particleVerts[index++] = nextRandom(2047) - 1024;
			particleVerts[index++] = nextRandom(2047) - 1024;
		}
		particleColors = new int[1600];
		index = 0;
		for (int i = 0; i < 200; ++i) {
			particleColors[index++] = 20;
			particleColors[index++] = 20;
			particleColors[index++] = 0;
			particleColors[index++] = 114;
			particleColors[index++] = 243;
			particleColors[index++] = 126;
			particleColors[index++] = 255;
			particleColors[index++] = 0;
		}
	}

	public void updateOverview(final int dt) {
		// The sum is masked to an even value from 0 to 8190, so halving it gives a Z rotation from
		// 0 to 4095. For example, 8190 + 10 = 8200 wraps to 8.
		spinAngle = (spinAngle + dt & 0x1FFE);
		rotationTrans.setRotationZ(spinAngle >> 1);
		final int x = player.posX;
		int newX;
		// The player slides dt/8 per call: to the right up to -80, or, when setting 21 is 3 or 4,
		// to the left down to -(80 + screen width). dt = 40, for example, moves it 5.
		if (GameProgress.getSetting(21) != 4 && GameProgress.getSetting(21) != 3) {
			newX = Math.min(x + (dt >> 3), -80);
		} else {
			newX = Math.max(x - (dt >> 3), -(80 + GameMIDlet.screenWidth));
		}
		player.setPosition(newX, player.posY, player.posZ);
	}

	public void renderOverview(final Graphics g) {
		// Draws only the spinning player and the particles, with no sky image, lit the same way as
		// render.
		renderer.bind(g);
		final AffineTrans camTransform = overviewCamera.getTransform();
		final int lx = lightOffset.x;
		final int ly = lightOffset.y;
		final int lz = lightOffset.z;
		lightDir.x = (lx * camTransform.m00 >> 12) + (ly * camTransform.m01 >> 12) + (lz * camTransform.m02 >> 12);
		lightDir.y = (lx * camTransform.m10 >> 12) + (ly * camTransform.m11 >> 12) + (lz * camTransform.m12 >> 12);
		lightDir.z = (lx * camTransform.m20 >> 12) + (ly * camTransform.m21 >> 12) + (lz * camTransform.m22 >> 12);
		light.setDirection(lightDir);
		tempTrans.set(camTransform);
		final AffineTrans playerTransform = player.getTransform();
		playerTransform.mul(rotationTrans);
		tempTrans.mul(playerTransform);
		layout.setAffineTrans(tempTrans);
		renderer.renderFigure(player.body, 0, 0, layout, litEffect);
		renderParticles(camTransform);
		renderer.flush();
		renderer.release(g);
	}

	private void drawBackground(final Graphics g) {
		final AffineTrans camTransform = currentCamera.getTransform();
		// The camera transform's third row, with 4096 standing for 1.0, gives the viewing
		// direction.
		viewDir.set(camTransform.m20 / 4096.0f, camTransform.m21 / 4096.0f, camTransform.m22 / 4096.0f);
		// The horizon moves with the view's z part: z = 0.25 gives 30, and z = -0.5 gives 0 after
		// the clamp.
		int horizon = 20 + (int) (viewDir.z * 40.0f);
		if (horizon < 0) {
			horizon = 0;
		}
		viewUp.set(1.0f, 0.0f, 0.0f);
		float alignment = viewDir.dot(viewUp);
		// viewDir is overwritten by its cross product with the x axis, whose z sign then picks the
		// half-turn in computeScrollOffset.
		viewDir.cross(viewUp);
		final int imgW = background.getWidth();
		final int imgH = background.getHeight();
		// The heading becomes a 0 to 127 scroll offset; a positive offset is moved one image width
		// left so the first tile starts at or before the left edge.
		int startX = (int) computeScrollOffset(alignment, viewDir) & 0x7F;
		if (startX > 0) {
			startX -= imgW;
		}
		// The sky colour fills above the horizon, the image tiles across from there, and the
		// colour set next fills whatever is left below.
		g.setColor(43, 136, 230);
		g.fillRect(0, 0, GameMIDlet.screenWidth, horizon);
		for (int x = startX; x < GameMIDlet.screenWidth; x += imgW) {
			g.drawImage(background, x, horizon, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(253, 253, 253);
		final int fillY = horizon + imgH;
		final int remaining = GameMIDlet.screenHeight - fillY;
		if (remaining > 0) {
			g.fillRect(0, fillY, GameMIDlet.screenWidth, remaining);
		}
	}

	/**
	 * Maps the arccos result from 0 to π onto 0 to 256, and mirrors it to 256 to 512 when side.z
	 * is positive, so a full heading spans 0 to 512. Alignment 0 gives 128, or 384 when mirrored.
	 */
	private float computeScrollOffset(final float alignment, final Vec3 side) {
		float angle = 256.0f * arcCos(alignment) / 3.1415927f;
		if (side.z > 0.0f) {
			angle = 512.0f - angle;
		}
		return angle;
	}

	/**
	 * Near ±1 a straight-line formula is used; otherwise the result is π/2 minus a power series.
	 * At x = 0 it returns 1.5707964.
	 */
	private float arcCos(final float x) {
		if (x >= 0.9f) {
			return 4.510268f * (1.0f - x);
		}
		if (x <= -0.9f) {
			return 3.1415927f - 4.510268f * (1.0f + x);
		}
		final float x2 = x * x;
		// The names count the terms, not the powers: x4 is x^5, x5 is x^7, and so on, and the last
		// term uses x^17.
		final float x3 = x * x2;
		final float x4 = x2 * x3;
		final float x5 = x2 * x4;
		final float x6 = x2 * x5;
		final float x7 = x2 * x6;
		final float x8 = x2 * x7;
		final float x9 = x2 * x8;
		final float series = x + 0.16666667f * x3 + 0.075f * x4 + 0.04464286f * x5 + 0.030381944f * x6 + 0.022372158f * x7 + 0.017352764f * x8
				+ 0.013964844f * x9 + 0.011551801f * (x2 * x9);
		return 1.5707964f - series;
	}

	/**
	 * Finds the path vertex closest to the target within five before and four after startIndex. It
	 * then works out how far along the edge from that vertex to the next the player lies. The
	 * camera is placed that far between points 10 vertices behind, and the look-ahead point is
	 * taken 10 vertices ahead.
	 */
	private int searchPath(final CameraPath camera, final Node3D target, final int startIndex) {
		camera.moveToVertex(startIndex);
		int bestDist = camera.distanceTo(target);
		int bestIndex = startIndex;
		final int searchEnd = startIndex + 5;
		for (int i = startIndex - 5; i < searchEnd; ++i) {
			camera.moveToVertex(i);
			final int dist = camera.distanceTo(target);
			if (dist < bestDist) {
				bestIndex = i;
				bestDist = dist;
			}
		}
		player.getPosition(lookPos);
		float px = lookPos[0];
		float py = lookPos[1];
		float pz = lookPos[2];
		camera.getTriangle(bestIndex, lookPos);
		float ax = lookPos[0];
		float ay = lookPos[1];
		float az = lookPos[2];
		camera.getTriangle(bestIndex + 1, lookPos);
		float bx = lookPos[0];
		float by = lookPos[1];
		float bz = lookPos[2];
		final float ABx = bx - ax;
		final float ABy = by - ay;
		final float ABz = bz - az;
		final float ABlen = (float) Math.sqrt(ABx * ABx + ABy * ABy + ABz * ABz);
		final float dot = (px - ax) * (bx - ax) + (py - ay) * (by - ay) + (pz - az) * (bz - az);
		// t is the player's projection onto the edge as a fraction of its length: 0 at A, 1 at B.
		final float t = dot / (ABlen * ABlen);
		int clampedIndex = bestIndex;
		// Capping at the count minus 20 keeps the point 10 ahead inside the path.
		if (clampedIndex > camera.getTriangleCount() - 20) {
			clampedIndex = camera.getTriangleCount() - 20;
		}
		camera.interpolateTriangle(clampedIndex - 10, t, lookPos);
		camera.setPosition(lookPos[0], lookPos[1], lookPos[2]);
		camera.interpolateTriangle(clampedIndex + 10, t, lookTarget);
		final float weightA = 0.6f;
		final float weightB = 0.4f;
		final float weightZA = 0.8f;
		final float weightZB = 0.2f;
		// The look-at point blends 60% player and 40% look-ahead in x and y, and 80% player and
		// 20% look-ahead lowered by 150 in z. A player x of 1000 with a look-ahead x of 2000, for
		// example, gives 1400.
		final float ox = px * weightA + weightB * lookTarget[0];
		final float oy = py * weightA + weightB * lookTarget[1];
		final float oz = pz * weightZA + weightZB * (lookTarget[2] - 150);
		tempPoint.setPosition((int) ox, (int) oy, (int) oz);
		startCamera.lookAt(tempPoint, 0, 0, 4096);
		return clampedIndex;
	}

	/**
	 * Full linear scan of the camera path; ties keep the first index, and an empty path returns 0.
	 */
	private int findMinDistanceIndex(final CameraPath camera, final Node3D target) {
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = 0;
		for (int i = 0; i < camera.getTriangleCount(); ++i) {
			camera.moveToVertex(i);
			final int dist = camera.distanceTo(target);
			if (dist < bestDist) {
				bestDist = dist;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	/**
	 * Moves at most one segment per call, clamped at both ends, and stays put on ties; called
	 * every frame, this lets currentSegment follow the camera step by step.
	 */
	private int findLocalMinIndex(final Node3D target, final int startIndex) {
		int bestDist = target.distanceTo(segments[startIndex]);
		int upperIndex = startIndex + 1;
		if (upperIndex > segments.length - 1) {
			upperIndex = segments.length - 1;
		}
		final int upperDist = target.distanceTo(segments[upperIndex]);
		int lowerIndex = startIndex - 1;
		if (lowerIndex < 0) {
			lowerIndex = 0;
		}
		final int lowerDist = target.distanceTo(segments[lowerIndex]);
		int result = startIndex;
		if (upperDist < bestDist) {
			bestDist = upperDist;
			result = upperIndex;
		}
		if (lowerDist < bestDist) {
			result = lowerIndex;
		}
		return result;
	}

	/**
	 * Full scan of every segment for the closest one to the target, keeping the first on ties.
	 */
	private int findNearestWaypoint(final Node3D target) {
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = 0;
		for (int i = 0; i < segments.length; ++i) {
			final int dist = target.distanceTo(segments[i]);
			if (dist < bestDist) {
				bestDist = dist;
				bestIndex = i;
			}
		}
		return bestIndex;
	}
}
