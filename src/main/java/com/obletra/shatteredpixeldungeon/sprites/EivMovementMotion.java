package com.obletra.shatteredpixeldungeon.sprites;

/**
 * The spring that carries the Ei-V hero's sprite in the smooth movement mode. Move tweens set a
 * target; the visible position follows it with a critically damped spring, leads a little ahead
 * while the hero keeps walking (the coast lead), bobs up and down as it goes, and tells how fast
 * the run cycle should play for the speed it has.
 */
public class EivMovementMotion {

	// Stiffness of the spring (1/s)
	private static final float OMEGA = 26f;
	// How far ahead of its speed the target is led while the hero keeps moving (s)
	private static final float COAST_TIME = 0.035f;
	// Longest coast lead (pixels)
	private static final float MAX_COAST = 4f;
	// Height of the walking bob (pixels)
	private static final float BOB_HEIGHT = 1f;
	// Speed of one step of 16 pixels in 0.15 s
	private static final float NOMINAL_SPEED = 16f / 0.15f;
	// Shadow width at rest
	private static final float SHADOW_WIDTH = 0.78f;

	private boolean targetSet = false;

	private float targetX, targetY;
	private float visX, visY;
	private float velX, velY;
	private float coastX, coastY;

	private float subLift = 0f;
	private float bobPhase = 0f;
	private float animSpeedScale = 1f;

	// Puts the visible position and the target at (x, y), at rest.
	public void snap( float x, float y ) {
		targetSet = true;
		targetX = visX = x;
		targetY = visY = y;
		velX = velY = 0;
		coastX = coastY = 0;
		subLift = 0;
		bobPhase = 0;
		animSpeedScale = 1f;
	}

	// Forgets the target and all motion.
	public void clear() {
		targetSet = false;
		velX = velY = 0;
		coastX = coastY = 0;
		subLift = 0;
		bobPhase = 0;
		animSpeedScale = 1f;
	}

	// Makes sure there is a target: without one, the spring snaps to (x, y).
	public void hasTarget( float x, float y ) {
		if (!targetSet) {
			snap( x, y );
		}
	}

	// Folds the coast lead into the target, so a new step starts where the last one led to.
	public void commitCoastLead() {
		targetX += coastX;
		targetY += coastY;
		coastX = coastY = 0;
	}

	public float getTargetX() {
		return targetX;
	}

	public float getTargetY() {
		return targetY;
	}

	public void setTarget( float x, float y ) {
		targetSet = true;
		targetX = x;
		targetY = y;
	}

	/**
	 * Moves the visible position dt seconds along the spring. moving: a step tween runs;
	 * continuing: another step will follow; running: the run cycle is showing. Returns the
	 * shadow width for this frame.
	 */
	public float update( float dt, boolean moving, boolean continuing, boolean running ) {

		if (continuing && moving) {
			coastX = clampCoast( velX * COAST_TIME );
			coastY = clampCoast( velY * COAST_TIME );
		} else {
			coastX = coastY = 0;
		}

		float aimX = targetX + coastX;
		float aimY = targetY + coastY;

		// critically damped spring, solved exactly over dt
		float decay = (float)Math.exp( -OMEGA * dt );

		float dx = visX - aimX;
		float stepX = (velX + OMEGA * dx) * dt;
		velX = (velX - OMEGA * stepX) * decay;
		visX = aimX + (dx + stepX) * decay;

		float dy = visY - aimY;
		float stepY = (velY + OMEGA * dy) * dt;
		velY = (velY - OMEGA * stepY) * decay;
		visY = aimY + (dy + stepY) * decay;

		float speed = (float)Math.sqrt( velX * velX + velY * velY );

		if (isVisuallyMoving() && (moving || running)) {
			bobPhase += dt * speed / 16f * (float)Math.PI;
			subLift = BOB_HEIGHT * Math.abs( (float)Math.sin( bobPhase ) );
			animSpeedScale = Math.max( 0.6f, Math.min( 1.6f, speed / NOMINAL_SPEED ) );
		} else {
			// the bob settles back down
			subLift = Math.max( 0f, subLift - dt * 8f * BOB_HEIGHT );
			if (subLift == 0) bobPhase = 0;
			animSpeedScale = 1f;
		}

		return SHADOW_WIDTH - subLift * 0.04f;
	}

	private static float clampCoast( float v ) {
		return Math.max( -MAX_COAST, Math.min( MAX_COAST, v ) );
	}

	public float getVisX() {
		return visX;
	}

	public float getVisY() {
		return visY;
	}

	public float getSubLift() {
		return subLift;
	}

	// Whether the visible position is still on its way to the target.
	public boolean isVisuallyMoving() {
		return Math.abs( visX - targetX ) > 0.25f || Math.abs( visY - targetY ) > 0.25f
				|| velX * velX + velY * velY > 4f;
	}

	// How fast the run cycle plays for the present speed (1 = normal).
	public float getAnimSpeedScale() {
		return animSpeedScale;
	}
}
