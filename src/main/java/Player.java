/*
 * Simulates a moving character that is driven by a velocity vector and a small integer state
 * machine, and poses a micro3d figure from the result. Key handlers and external callers (land,
 * leaveGround, startRail, startRamp, startRun, the play methods) change state and motion.
 * update(dt) then turns or swings the velocity by state, applies gravity and push, and adds
 * velocity times dt to the inherited transform. After that it rebuilds the orientation columns
 * from up, forward and velocity, and advances the animation. loadAssets must run before update,
 * saveState or restoreState, because those methods index body and actions. Angles and matrix
 * entries use 4096 as one, and animation frames use 65536 per frame.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;

import javax.microedition.lcdui.Canvas;

public class Player extends Node3D {

	/**
	 * Values 0 to 5 are set in this class: 0 by land, 1 by leaveGround and resetAt, 2 by
	 * startRail, 3 by startRamp, 4 by startRun, and 5 by the play methods.
	 */
	private int state;

	/**
	 * 0 for no turn, 1 while LEFT is held, 2 while RIGHT is held.
	 */
	private int turnDir;
	protected Figure body;
	protected Figure shadow;
	/**
	 * Indexed by motion. loadAssets fills all twelve slots.
	 */
	private ActionTable[] actions;

	private int motion;
	/**
	 * Counted in frames. It is multiplied by 65536 for setPosture.
	 */
	private float animTime;
	private boolean looping;

	/**
	 * Eased toward up in updateCamera, so it is a smoothed copy of up.
	 */
	private Vec3 forward;

	public Vec3 up;

	private Vec3 smoothDir;

	private Vec3 camUp;
	private Vec3 camFwd;
	private Vec3 camSide;
	private Vec3 work;

	private Vec3 scratch;

	/**
	 * anchorPos and anchorBase are copied in updateAnchor and read only by setMotion(11) to pick
	 * the twist direction.
	 */
	private Vec3 anchorPos;
	private Vec3 anchorBase;

	private Vec3 velocity;
	/**
	 * Last heading taken from velocity. updateCamera falls back to it when velocity is too short.
	 */
	private Vec3 restPos;
	/**
	 * Set by updateAnchor. update scales it by dt in place on every frame, so it shrinks
	 * geometrically.
	 */
	private Vec3 pushVel;

	/**
	 * Speed cap used by clampHeight. update recomputes it as 700 to 1100 from boost.
	 */
	private float maxDist;

	public float boost = 0f;
	/**
	 * Holds the same rotation columns as transform but keeps its own translation from
	 * setCameraOffset.
	 */
	private AffineTrans camMatrix;

	/**
	 * Extra local rotation post-multiplied in getTransform. setMotion resets it to identity.
	 */
	private AffineTrans rotation;

	private AffineTrans combined;
	/**
	 * Progress of the current spin or tilt. Times 4096 it becomes a micro3d angle, so 1.0 is a
	 * full turn.
	 */
	private float phase;
	/**
	 * Balance value during state 2, clamped to -100..100 by updateSwing.
	 */
	private int swing;
	private int swingDir;
	private float swingTimer;
	private float elapsed;

	private Scene3D scene;

	/**
	 * Lets motions 7 to 9 end once their non-looping clip reaches its last frame.
	 */
	private boolean attackPending;
	private boolean facingBack;

	/**
	 * Snapshot written by saveState and read back by restoreState.
	 */
	private AffineTrans savedPose = new AffineTrans();
	private AffineTrans savedRot = new AffineTrans();
	private float savedTime;
	private int savedMotion;
	private int savedX, savedY, savedZ;

	public Player(Scene3D scene) {
		camUp = new Vec3();
		camFwd = new Vec3();
		camSide = new Vec3();
		smoothDir = new Vec3();
		velocity = new Vec3(700.0f, 0.0f, 0.0f);
		restPos = new Vec3(700.0f, 0.0f, 0.0f);
		pushVel = new Vec3(0.0f, 0.0f, 0.0f);
		up = new Vec3(0.0f, 0.0f, 1.0f);
		forward = new Vec3(0.0f, 0.0f, 1.0f);
		work = new Vec3();
		scratch = new Vec3();
		anchorPos = new Vec3();
		anchorBase = new Vec3();
		camMatrix = new AffineTrans();
		camMatrix.setIdentity();
		rotation = new AffineTrans();
		combined = new AffineTrans();
		rotation.setIdentity();
		maxDist = 700.0f;
		this.scene = scene;
		// dt 1 clamps the easing factor to 1, so forward snaps straight to up.
		updateCamera(1.0f);
	}

	public void loadAssets() {
		try {
			body = new Figure(StringTable.readBytes(-2147483618, "r"));
			shadow = new Figure(StringTable.readBytes(-2147483617, "r"));
			actions = new ActionTable[12];
			actions[0] = new ActionTable(StringTable.readBytes(-2147483613, "r"));
			actions[1] = new ActionTable(StringTable.readBytes(-2147483606, "r"));
			actions[2] = new ActionTable(StringTable.readBytes(-2147483605, "r"));
			actions[7] = new ActionTable(StringTable.readBytes(-2147483610, "r"));
			actions[8] = new ActionTable(StringTable.readBytes(-2147483604, "r"));
			actions[9] = new ActionTable(StringTable.readBytes(-2147483607, "r"));
			actions[11] = new ActionTable(StringTable.readBytes(-2147483608, "r"));
			actions[10] = new ActionTable(StringTable.readBytes(-2147483615, "r"));
			actions[3] = new ActionTable(StringTable.readBytes(-2147483612, "r"));
			actions[4] = new ActionTable(StringTable.readBytes(-2147483614, "r"));
			actions[5] = new ActionTable(StringTable.readBytes(-2147483609, "r"));
			actions[6] = new ActionTable(StringTable.readBytes(-2147483611, "r"));
			// The texture goes only on body. An exception stops loading at the failing step.
			Texture texture = new Texture(StringTable.readBytes(-2147483640, "r"), true);
			body.setTexture(texture);
		} catch (Exception ex) {
		}
	}

	public void onKeyPressed(int keyCode, int gameAction) {
		// Game actions are tested before number keys. Number keys 1, 2, 3, 7 and 9 request motions
		// 7 to 11, but enterState ignores them unless the player is in state 1.
		if (gameAction == Canvas.LEFT) {
			setTurn(1);
		} else if (gameAction == Canvas.FIRE) {
			jump();
		} else if (gameAction == Canvas.RIGHT) {
			setTurn(2);
		} else if (keyCode == Canvas.KEY_NUM1) {
			enterState(7);
		} else if (keyCode == Canvas.KEY_NUM2) {
			enterState(8);
		} else if (keyCode == Canvas.KEY_NUM3) {
			enterState(9);
		} else if (keyCode == Canvas.KEY_NUM7) {
			enterState(10);
		} else if (keyCode == Canvas.KEY_NUM9) {
			enterState(11);
		}
	}

	public void onKeyReleased(int keyCode, int gameAction) {
		if (gameAction == Canvas.LEFT) {
			setTurn(0);
		} else if (gameAction == Canvas.RIGHT) {
			setTurn(0);
		} else if (keyCode == Canvas.KEY_NUM1) {
			// Releasing keys 7 and 9 does nothing, because motions 10 and 11 end by phase rather
			// than by release.
			queueAttack();
		} else if (keyCode == Canvas.KEY_NUM2) {
			queueAttack();
		} else if (keyCode == Canvas.KEY_NUM3) {
			queueAttack();
		}
	}

	private void applyPending() {
		// Acts as if the held keys were released: it clears the turn and lets motions 7 to 9
		// finish.
		if (turnDir != 0) {
			setTurn(0);
		}

		if (motion == 7 || motion == 8 || motion == 9) {
			queueAttack();
		}

	}

	public void setTurn(int turn) {
		// turnDir is always stored. The motion changes only on the ground (state 0) while motion
		// is 0 to 2.
		turnDir = turn;
		if (motion <= 2) {
			if (state != 0) {
				return;
			}
			if (turnDir == 1) {
				setMotion(1);
				EventSounds.startEvent(1);
			} else if (turnDir == 2) {
				setMotion(2);
				EventSounds.startEvent(2);
			} else if (turnDir == 0) {
				setMotion(0);
			}
		}
	}

	public synchronized void update(float dt) {
		// This uses boost before this frame's decay, which is 0.1 per second, so a full boost
		// lasts about 10 seconds.
		maxDist = 700.0f + 400.0f * boost;
		if (state == 0) {
			if (turnDir == 1) {
				// 1000 units per second is about 88 degrees per second.
				rotateVelocity(-1000.0f * dt);
			} else if (turnDir == 2) {
				rotateVelocity(1000.0f * dt);
			}
		} else if (state == 2) {
			updateSwing(turnDir, dt);
		}
		boost -= 0.1f * dt;
		if (boost < 0.0f) {
			boost = 0.0f;
		}
		// Gravity of 700 per second squared on z.
		velocity.z -= 700.0f * dt;
		// pushVel is scaled in place. With dt 0.1 the first frame adds 10% of the value set by
		// updateAnchor, and the next frame adds 1%.
		pushVel.scale(dt);
		velocity.add(pushVel);
		// The translation adds velocity times dt. Each step is cast to int, so fractions below one
		// unit are dropped.
		work.copy(velocity);
		work.scale(dt);
		transform.m03 += (int) work.x;
		transform.m13 += (int) work.y;
		transform.m23 += (int) work.z;
		// The camera is rebuilt before animate, so animate can still rewrite rotation.
		updateCamera(dt);
		animate(dt);
	}

	private void animate(float dt) {
		// setPosture takes the frame in 16.16 fixed point.
		int frame = (int) (animTime * 65536.0);
		body.setPosture(actions[motion], 0, frame);
		float numFrames = actions[motion].getNumFrames(0) / 65536.0F;
		// Advances 25 frames per second. For a 40-frame non-looping clip, animTime clamps at 39
		// and ended turns true.
		animTime += 25.0f * dt;
		boolean ended = false;
		if (animTime > numFrames - 1.0f) {
			if (looping) {
				animTime = 0.0f;
			} else {
				animTime = numFrames - 1.0f;
				ended = true;
			}
		}
		// The order decides priority: state 5, then motion 7 to 11, then state 4, then state 2,
		// and motion 0 to 2 last. Other combinations leave rotation unchanged.
		if (state == 5) {
			animateHold(dt);
		} else if (motion >= 7 && motion <= 9) {
			animateLoop(ended);
		} else if (motion == 10) {
			animateSpin(dt);
		} else if (motion == 11) {
			animateTwist(dt);
		} else if (state == 4) {
			animateRun(dt);
		} else if (state == 2) {
			animateSettle(dt);
		} else if (motion <= 2) {
			animateRecover(dt);
		}
	}

	private void animateSpin(float dt) {
		// At 0.7 per second, one full turn ends after about 1.43 seconds.
		phase += dt * 0.7f;
		int angle = (int) (phase * 4096f);
		rotation.rotationX(-angle);
		if (phase > 1.0f) {
			finishAttack();
		}
	}

	private void animateTwist(float dt) {
		phase += dt;
		int angle;
		// A full turn about Z in one second, with its sign chosen by setMotion.
		if (facingBack) {
			angle = (int) (-phase * 4096f);
		} else {
			angle = (int) (phase * 4096f);
		}
		rotation.rotationZ(angle);
		if (phase > 1.0f) {
			finishAttack();
		}
	}

	private void animateLoop(boolean ended) {
		if (attackPending && ended) {
			finishAttack();
		}
	}

	private void animateRun(float dt) {
		applyPush(dt);
		// The angle is taken before phase advances, so the tilt lags by one frame. It stops at
		// 0.25, a quarter turn about Y.
		int angle = (int) (phase * 4096f);
		rotation.rotationY(-angle);
		phase += dt;
		if (phase > 0.25f) {
			phase = 0.25f;
		}
		elapsed += dt;
		// elapsed keeps growing, so resetCamera is called on every frame after two seconds while
		// state 4 lasts.
		if (elapsed > 2.0f) {
			scene.resetCamera();
		}
	}

	private void animateSettle(float dt) {
		phase += dt;
		// 0.13 becomes 532 angle units, about 47 degrees.
		if (phase > 0.13f) {
			phase = 0.13f;
		}
		int angle = (int) (phase * 4096f);
		rotation.rotationZ(-angle);
	}

	private void animateRecover(float dt) {
		// phase can go below zero for one frame. For example 0.05 minus dt 0.1 gives -0.05, and it
		// is zeroed on the next frame.
		if (phase > 0f) {
			phase -= dt;
		} else {
			phase = 0f;
		}
		int angle = (int) (phase * 4096f);
		rotation.rotationZ(-angle);
	}

	private void animateHold(float dt) {
		applyPush(dt);
	}

	private void applyPush(float dt) {
		work.copy(velocity);
		// Removes a fraction 5·dt (capped at 1) of the horizontal velocity. With dt 0.05, x and y
		// lose 25% each while z keeps falling under gravity.
		float step = dt * 5.0f;
		if (step > 1.0f) {
			step = 1.0f;
		}
		work.scale(-step);
		work.z = 0f;
		velocity.add(work);
	}

	public AffineTrans getTransform() {
		// Returns the same shared instance on every call, so the next call overwrites it.
		combined.set(transform);
		combined.mul(rotation);
		return combined;
	}

	public void addBoost() {
		// Five calls from zero reach the cap of 1.
		boost += 0.2f;
		if (boost > 1.0f) {
			boost = 1.0f;
		}
	}
	
	public void maxBoost() {
		boost = 1.0F;
	}

	// Rotates the velocity around the up axis (axis-angle rotation matrix)
	private void rotateVelocity(float angle) {
		// The angle is truncated, masked to 0..4095, then negated. -50 becomes 4046 and then
		// -4046, which is the same as +50 units.
		int theta = -((int) angle & 0xfff);
		float cosA = Util3D.cos(theta) / 4096f;
		float sinA = Util3D.sin(theta) / 4096f;
		float oneMinusCos = 1.0f - cosA;
		// This normalizes up in place. The speed is saved first and restored at the end, so only
		// the direction turns.
		up.normalize();
		float x = up.x;
		float y = up.y;
		float z = up.z;
		float m00 = oneMinusCos * x * x + cosA;
		float m01 = oneMinusCos * x * y - sinA * z;
		float m02 = oneMinusCos * x * z + sinA * y;
		float m10 = oneMinusCos * x * y + sinA * z;
		float m11 = oneMinusCos * y * y + cosA;
		float m12 = oneMinusCos * y * z - sinA * x;
		float m20 = oneMinusCos * x * z - sinA * y;
		float m21 = oneMinusCos * y * z + sinA * x;
		float m22 = oneMinusCos * z * z + cosA;
		float len = velocity.length();
		velocity.normalize();
		float px = velocity.x;
		float py = velocity.y;
		float pz = velocity.z;
		velocity.set(
			px * m00 + py * m01 + pz * m02,
			px * m10 + py * m11 + pz * m12,
			px * m20 + py * m21 + pz * m22
		);
		velocity.scale(len);
	}

	public void setPose(int[] pos, float[] normal) {
		setPosition(pos[0], pos[1], pos[2]);
		up.set(normal[0], normal[1], normal[2]);
		// The component removed along up is not restored, so the speed drops.
		constrainPos();
	}

	public void setPoseAndMove(int[] pos, float[] normal) {
		setPosition(pos[0], pos[1], pos[2]);
		up.set(normal[0], normal[1], normal[2]);
		float len = velocity.length();
		work.copy(velocity);
		work.normalizeScaled();
		scratch.copy(forward);
		scratch.cross(work);
		scratch.normalizeScaled();
		// The new heading is camFwd from the last updateCamera crossed with the new up, kept at
		// the old speed and then capped by clampHeight.
		velocity.copy(camFwd);
		velocity.cross(up);
		velocity.normalizeScaled();
		velocity.scale(len);
		clampHeight();
	}

	public void updateAnchor(Vec3 base, Vec3 pos) {
		anchorBase.copy(base);
		anchorPos.copy(pos);
		// Pushes only when base points along the motion. pushVel becomes the velocity direction
		// scaled by the dot product, plus whatever work holds at that moment.
		float dot = base.dot(velocity);
		if (dot > 0.0f) {
			pushVel.copy(velocity);
			pushVel.normalizeScaled();
			pushVel.scale(dot);
			pushVel.add(work);
		} else {
			pushVel.set(0f, 0f, 0f);
		}
	}

	private void constrainPos() {
		// This moves velocity along up by minus the dot product of up and velocity. It yields the
		// exact projection only when up has unit length.
		float dist = -up.dot(velocity);
		work.copy(up);
		work.normalize();
		work.scale(dist);
		velocity.add(work);
	}

	private void clampHeight() {
		float len = velocity.length();
		// Caps the whole vector length. For example, length 900 with no boost becomes 700.
		if (len > maxDist) {
			len = maxDist;
		}
		velocity.normalizeScaled();
		velocity.scale(len);
	}

	public Vec3 getVelocity() {
		return velocity;
	}

	public int getState() {
		return state;
	}

	private void updateCamera(float dt) {
		// Moves forward by the fraction 10·dt of its gap to up, capped at 1. dt 0.05 halves the
		// gap.
		float f1 = dt * 10.0f;
		if (f1 > 1.0f) {
			f1 = 1.0f;
		}
		smoothDir.copy(up);
		smoothDir.subtract(forward);
		smoothDir.scale(f1);
		forward.add(smoothDir);
		forward.normalizeScaled();
		// Near the origin the direction of velocity is unstable, so states 4 and 5 reuse the last
		// direction stored in restPos.
		if ((state == 4 || state == 5) && velocity.length() < 200f) {
			work.copy(restPos);
		} else {
			restPos.copy(velocity);
			work.copy(velocity);
		}
		work.normalizeScaled();
		// The basis is built as camFwd = forward × heading, camSide = camFwd × forward, and camUp
		// = camFwd × camSide.
		camFwd.copy(forward);
		camFwd.cross(work);
		camFwd.normalizeScaled();
		camSide.copy(camFwd);
		camSide.cross(forward);
		camSide.normalizeScaled();
		camUp.copy(camFwd);
		camUp.cross(camSide);
		camUp.normalizeScaled();
		// Columns go in as 4096 fixed point: camFwd, then the negated camSide, then the negated
		// camUp. transform and camMatrix share them, but each keeps its own translation.
		int fx = (int) (camFwd.x * 4096f);
		int fy = (int) (camFwd.y * 4096f);
		int fz = (int) (camFwd.z * 4096f);
		transform.m00 = fx;
		transform.m10 = fy;
		transform.m20 = fz;
		camMatrix.m00 = fx;
		camMatrix.m10 = fy;
		camMatrix.m20 = fz;
		int sx = (int) (camSide.x * -4096f);
		int sy = (int) (camSide.y * -4096f);
		int sz = (int) (camSide.z * -4096f);
		transform.m01 = sx;
		transform.m11 = sy;
		transform.m21 = sz;
		camMatrix.m01 = sx;
		camMatrix.m11 = sy;
		camMatrix.m21 = sz;
		int ux = (int) (camUp.x * -4096f);
		int uy = (int) (camUp.y * -4096f);
		int uz = (int) (camUp.z * -4096f);
		transform.m02 = ux;
		transform.m12 = uy;
		transform.m22 = uz;
		camMatrix.m02 = ux;
		camMatrix.m12 = uy;
		camMatrix.m22 = uz;
	}

	public void setCameraOffset(int[] offset) {
		camMatrix.m03 = offset[0];
		camMatrix.m13 = offset[1];
		camMatrix.m23 = offset[2];
	}

	public AffineTrans getCameraMatrix() {
		return camMatrix;
	}

	public void enterState(int motionId) {
		if (state == 1 && motion <= 2) {
			// Cleared so the new motion waits for a fresh key release. The sound event id equals
			// the motion id.
			attackPending = false;
			setMotion(motionId);
			EventSounds.startEvent(motionId);
		}
	}

	public void finishAttack() {
		// The motion set by startRun is kept while the player is in state 4.
		if (state == 4) {
			return;
		}
		EventSounds.endEvent();
		phase = 0f;
		rotation.setIdentity();
		setMotion(0);
	}

	public void queueAttack() {
		attackPending = true;
	}

	public void resetAt(Vec3 direction) {
		state = 1;
		setMotion(0);
		up.set(0.0f, 0.0f, 1.0f);
		forward.set(0.0f, 0.0f, 1.0f);
		// The caller's vector is normalized and scaled in place. The new speed is 700.
		direction.normalize();
		direction.scale(700.0f);
		velocity.copy(direction);
		restPos.copy(direction);
		updateCamera(1.0f);
		boost = 0.0f;
		applyPending();
	}

	public void playSuccess() {
		state = 5;
		phase = 0f;
		rotation.setIdentity();
		animTime = 0f;
		// The play methods set motion directly instead of calling setMotion, so no twist check
		// runs. Motion 4 plays once, and motions 5 and 6 loop. State 5 blocks leaveGround and
		// startRun.
		motion = 6;
		looping = true;
	}

	public void playFailure() {
		state = 5;
		phase = 0f;
		rotation.setIdentity();
		animTime = 0f;
		motion = 5;
		looping = true;
	}

	public void playGoal() {
		state = 5;
		phase = 0f;
		rotation.setIdentity();
		animTime = 0f;
		motion = 4;
		looping = false;
	}

	public void leaveGround() {
		if (state == 4 || state == 1) {
			return;
		}
		if (state == 5) {
			return;
		}
		// Leaving state 2 or 3 ends their sound event first.
		if (state == 2 || state == 3) {
			EventSounds.endEvent();
		}
		state = 1;
	}

	public void land() {
		if (state != 1) {
			return;
		}
		// Landing during motions 7 to 11 goes to startRun instead of state 0.
		if (motion >= 7 && motion <= 11) {
			startRun();
		} else {
			EventSounds.land();
			state = 0;
		}
	}

	public void startRamp() {
		if (state == 3) {
			return;
		}
		// Only motion 10 is cancelled on entry. Motions 7 to 9 and 11 keep playing.
		if (motion == 10) {
			phase = 0f;
			rotation.setIdentity();
			setMotion(0);
		}
		EventSounds.startEvent(13);
		state = 3;
	}

	public void startRail(int face) {
		if (state == 2) {
			return;
		}
		if (motion == 10) {
			phase = 0f;
			rotation.setIdentity();
			setMotion(0);
		}
		EventSounds.rideRail(face);
		EventSounds.startEvent(14);
		state = 2;
		swing = 0;
		// The initial swing drift is chosen at random, at 70 per second either way.
		if (scene.nextRandom(1) == 0) {
			swingDir = -70;
		} else {
			swingDir = 70;
		}
		swingTimer = 0f;
	}

	public void setPositionAndRebound(int[] pos) {
		setPosition(pos[0], pos[1], pos[2]);
		// In state 4 only the position changes.
		if (state != 4) {
			// velocity is mirrored through the origin at 70% of its length, so (1000,0,0) becomes
			// (-700,0,0).
			velocity.scale(-0.7F);
			startRun();
		}
	}

	public void startRun() {
		if (state == 4 || state == 5) {
			return;
		}
		EventSounds.crash();
		setMotion(3);
		state = 4;
		rotation.setIdentity();
		phase = 0f;
		elapsed = 0f;
		// Boost is cleared and motion 3 plays once.
		boost = 0f;
	}

	public void setMotion(int motion) {
		phase = 0f;
		rotation.setIdentity();
		animTime = 0f;
		this.motion = motion;
		// Only motion 0 loops. playSuccess and its siblings set motion directly and choose
		// looping themselves.
		looping = motion == 0;
		if (this.motion == 11) {
			// The sign of z in anchorBase(xy) × (position − anchorPos) picks the twist direction.
			// Base (1,0) with offset (0,1) gives z = 1, so facingBack becomes true.
			work.copy(anchorBase);
			work.z = 0f;
			float dx = posX - anchorPos.x;
			float dy = posY - anchorPos.y;
			scratch.set(dx, dy, 0.0f);
			work.cross(scratch);
			if (work.z > 0f) {
				facingBack = true;
			} else {
				facingBack = false;
			}
		}
	}

	public void jump() {
		if (state != 0 && state != 2 && state != 3) {
			return;
		}
		// Only states 0, 2 and 3 react. leaveGround then moves them to state 1.
		transform.m23 += 20;
		if (state == 2 || state == 3) {
			// States 2 and 3 get 500 upward, and state 0 gets 345.
			velocity.z += 500.0f;
		} else {
			velocity.z += 345.0f;
		}
		leaveGround();
	}

	private void updateSwing(int dir, float dt) {
		swingTimer += dt;
		// The drift direction is re-rolled every two seconds.
		if (swingTimer > 2.0f) {
			swingTimer = 0f;
			if (scene.nextRandom(1) == 0) {
				swingDir = -70;
			} else {
				swingDir = 70;
			}
		}
		// Each step is truncated to int. With dt 0.01, 70·0.01 = 0.7 adds 0, so slow drift is lost
		// at high frame rates, and input steps of 200·dt behave the same way.
		swing += (int) (swingDir * dt);
		if (dir == 1) {
			swing = (int) (swing - 200.0f * dt);
		} else if (dir == 2) {
			swing = (int) (swing + 200.0f * dt);
		}
		// At either limit of ±100, the player is pushed sideways by 20% of velocity, turned 90
		// degrees in the xy plane, and then jumps off.
		if (swing < -100) {
			swing = -100;
			work.set(-velocity.y, velocity.x, 0.0f);
			work.scale(0.2f);
			velocity.add(work);
			jump();
		} else if (swing > 100) {
			swing = 100;
			work.set(velocity.y, -velocity.x, 0.0f);
			work.scale(0.2f);
			velocity.add(work);
			jump();
		}
	}

	public int getSwing() {
		return swing;
	}

	public void saveState() {
		savedPose.set(transform);
		savedRot.set(rotation);
		savedX = posX;
		savedY = posY;
		savedZ = posZ;
		savedTime = animTime;
		savedMotion = motion;
		rotation.setIdentity();
		transform.setIdentity();
		// Places the figure at a fixed neutral spot and pose. restoreState must follow to bring
		// back the live pose.
		setPosition(-80, 0, -120);
		body.setPosture(actions[0], 0, 0);
	}

	public void restoreState() {
		transform.set(savedPose);
		rotation.set(savedRot);
		posX = savedX;
		posY = savedY;
		posZ = savedZ;
		animTime = savedTime;
		motion = savedMotion;
		// The posture is reapplied at once rather than waiting for the next animate.
		body.setPosture(actions[motion], 0, (int) (animTime * 65536.0));
		applyPending();
	}
}
