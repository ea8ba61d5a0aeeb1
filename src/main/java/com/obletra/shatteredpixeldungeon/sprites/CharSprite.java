package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.EmoIcon;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveEffect;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveSpriteScript;
import com.obletra.shatteredpixeldungeon.effects.MagneticCollapseEffect;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.CharHealthIndicator;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.tweeners.PosTweener;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.HashSet;

/**
 * The sprite of a char on the level: its animations (idle, run, attack, operate, zap, die), its
 * moves and jumps between cells, the floating status texts above it, the emotion icons and the
 * visual states that buffs switch on and off. Animations that end a char's action (attack,
 * operate) hand the turn back through the char or through the callback given with them.
 */
public class CharSprite extends MovieClip implements Tweener.Listener, MovieClip.Listener {

	// Colours of the floating status texts
	public static final int DEFAULT		= 0xFFFFFF;
	public static final int POSITIVE	= 0x00FF00;
	public static final int NEGATIVE	= 0xFF0000;
	public static final int WARNING		= 0xFF8800;
	public static final int NEUTRAL		= 0xFFFF00;

	// Seconds one step from cell to cell takes at speed 1
	protected static final float MOVE_INTERVAL	= 0.1f;
	// Seconds a hit flash lasts
	protected static final float FLASH_INTERVAL	= 0.05f;

	// Cells are 16 pixels wide and high
	private static final int CELL_SIZE = 16;

	// Visual states that buffs switch on and off with add()/remove().
	public enum State {
		BURNING, LEVITATING, INVISIBLE, PARALYSED, FROZEN, ILLUMINATED, CHILLED, DARKENED, HEALING, SHIELDED
	}

	protected Animation idle;
	protected Animation run;
	protected Animation attack;
	protected Animation operate;
	protected Animation zap;
	protected Animation die;

	// Called instead of the char's completion hook when the current animation ends.
	protected Callback animCallback;

	// The running step from one cell to the next, or null.
	protected PosTweener motion;

	private JumpTweener jumpTweener;
	private Callback jumpCallback;

	public Char ch;

	// True while a step or a jump is under way; the char waits for it before acting again.
	public volatile boolean isMoving = false;

	// Shows the sleep icon while set.
	protected boolean sleeping = false;

	// Vertical offsets (pixels) the sprite is drawn raised by: lift is set by effects,
	// subLift by the sprite's own motion.
	public float lift = 0;
	public float subLift = 0;

	// How far above the bottom of its cell the sprite stands, in cells.
	protected float perspectiveRaise = 6f / 16f;
	protected boolean renderShadow = false;
	protected float shadowWidth = 1.2f;

	protected CharHealthIndicator health;

	protected Emitter burning;
	protected Emitter healing;

	protected EmoIcon emo;

	private float flashTime = 0;

	private final HashSet<State> states = new HashSet<>();

	public CharSprite() {
		super();
		listener = this;
	}

	public void link( Char ch ) {
		linkVisuals( ch );

		this.ch = ch;
		ch.sprite = this;

		place( ch.pos );
		renderShadow = true;

		if (!(ch instanceof Hero)) {
			if (health == null) {
				health = new CharHealthIndicator( ch );
			} else {
				health.target( ch );
			}
		}

		for (Buff b : ch.buffs()) {
			b.fx( true );
		}
	}

	// Sets up what the sprite shows for this char (size, tint, variant); used also by sprites
	// that are shown without being linked, such as in the mob info window.
	public void linkVisuals( Char ch ) {
		//do nothing by default
	}

	// Where the sprite stands in a cell: centred across it, its bottom raised by perspectiveRaise
	// above the bottom edge of the cell.
	public PointF worldToCamera( int cell ) {

		final int csize = CELL_SIZE;

		return new PointF(
				PixelScene.align( Camera.main, ((cell % Dungeon.level.width()) + 0.5f) * csize - width() * 0.5f ),
				PixelScene.align( Camera.main, ((cell / Dungeon.level.width()) + 1.0f) * csize - height() - perspectiveRaise * csize )
		);
	}

	public void place( int cell ) {
		point( worldToCamera( cell ) );
	}

	public void showStatus( int color, String text, Object... args ) {
		showStatusWithIcon( color, text, -1, args );
	}

	public void showStatusWithIcon( int color, String text, int icon, Object... args ) {
		showStatusWithIconColor( color, text, icon, color, args );
	}

	// The floating text over the sprite; icon is one of FloatingText's icons or -1 for none,
	// iconColor tints that icon.
	public void showStatusWithIconColor( int color, String text, int icon, int iconColor, Object... args ) {
		if (visible) {
			if (args.length > 0) {
				text = Messages.format( text, args );
			}
			float x = destinationCenter().x;
			float y = destinationCenter().y - height() / 2f;
			FloatingText.show( x, y, ch != null ? ch.pos : -1, text, color, icon, iconColor );
		}
	}

	// The centre of the sprite, or of the cell it is moving to.
	private PointF destinationCenter() {
		if (motion != null) {
			return new PointF( motion.end.x + width() / 2f, motion.end.y + height() / 2f );
		} else {
			return center();
		}
	}

	public void idle() {
		play( idle );
	}

	public void move( int from, int to ) {
		turnTo( from, to );

		play( run );

		PointF dest = worldToCamera( to );
		float interval = MOVE_INTERVAL / (ch != null ? ch.speed() : 1f);

		if (parent == null) {
			// Nothing would run the step; the sprite arrives at once.
			point( dest );
			isMoving = false;
			return;
		}

		motion = createMoveTweener( from, to, dest, interval );
		motion.listener = this;
		parent.add( motion );

		isMoving = true;

		if (visible && Dungeon.level.water[from] && (ch == null || !ch.flying)) {
			GameScene.ripple( from );
		}
	}

	// The tweener that carries the sprite from one cell to the next.
	public PosTweener createMoveTweener( int fromCell, int toCell, PointF newPos, float interval ) {
		return new PosTweener( this, newPos, interval );
	}

	// Ends the current step at once, at its destination.
	public void interruptMotion() {
		if (motion != null) {
			motion.stop( true );
		}
	}

	public void jump( int from, int to, float height, float duration, Callback callback ) {
		jumpCallback = callback;

		turnTo( from, to );

		PointF dest = worldToCamera( to );

		if (parent == null) {
			point( dest );
			isMoving = false;
			jumpCallback = null;
			if (callback != null) callback.call();
			return;
		}

		jumpTweener = new JumpTweener( this, dest, height, duration );
		jumpTweener.listener = this;
		parent.add( jumpTweener );

		isMoving = true;
	}

	public void attack( int cell ) {
		attack( cell, null );
	}

	public synchronized void attack( int cell, Callback callback ) {
		playToward( attack, cell, callback );
	}

	public void operate( int cell ) {
		operate( cell, null );
	}

	public synchronized void operate( int cell, Callback callback ) {
		playToward( operate, cell, callback );
	}

	public void zap( int cell ) {
		zap( cell, null );
	}

	public synchronized void zap( int cell, Callback callback ) {
		playToward( zap, cell, callback );
	}

	// Plays anim with the sprite turned toward cell; callback is called when it ends.
	private void playToward( Animation anim, int cell, Callback callback ) {
		animCallback = callback;
		if (ch != null) turnTo( ch.pos, cell );
		play( anim );
	}

	// Faces the sprite from one cell toward another: the art looks right, flipped it looks left.
	public void turnTo( int from, int to ) {
		int fx = from % Dungeon.level.width();
		int tx = to % Dungeon.level.width();
		if (tx > fx) {
			flipHorizontal = false;
		} else if (tx < fx) {
			flipHorizontal = true;
		}
	}

	public void die() {
		sleeping = false;
		for (State s : states.toArray( new State[0] )) {
			remove( s );
		}

		hideEmo();

		if (health != null) {
			health.killAndErase();
		}

		play( die );
	}

	public Emitter emitter() {
		Emitter emitter = GameScene.emitter();
		if (emitter != null) emitter.pos( this );
		return emitter;
	}

	public Emitter centerEmitter() {
		Emitter emitter = GameScene.emitter();
		if (emitter != null) emitter.pos( center() );
		return emitter;
	}

	public Emitter bottomEmitter() {
		Emitter emitter = GameScene.emitter();
		if (emitter != null) emitter.pos( x, y + height(), width(), 0 );
		return emitter;
	}

	// Blood thrown away from the side a blow came from, more of it for heavier blows.
	public void bloodBurstA( PointF from, int damage ) {
		if (visible && ch != null) {
			PointF c = center();
			int n = (int)Math.min( 9 * Math.sqrt( (double)damage / Math.max( 1, ch.HT ) ), 9 );
			if (n > 0) {
				Splash.at( c, PointF.angle( from, c ), 3.1415926f / 2, blood(), n );
			}
		}
	}

	// Colour of the blood (ARGB).
	public int blood() {
		return 0xFFBB0000;
	}

	public void burst( final int color, int n ) {
		if (visible) {
			Splash.at( center(), color, n );
		}
	}

	// A short white flash when hit.
	public void flash() {
		ra = ba = ga = 1f;
		flashTime = FLASH_INTERVAL;
	}

	public synchronized void add( State state ) {
		if (states.add( state )) {
			processStateAddition( state );
		}
	}

	public synchronized void remove( State state ) {
		if (states.remove( state )) {
			processStateRemoval( state );
		}
	}

	// Runs one update of the sprite.
	public static void runUpdate( CharSprite sprite ) {
		sprite.update();
	}

	protected void processStateAddition( State state ) {
		switch (state) {
			case BURNING:
				burning = emitter();
				if (burning != null) {
					burning.pour( FlameParticle.FACTORY, 0.06f );
				}
				break;
			case LEVITATING:
				lift = Math.max( lift, 2f );
				break;
			case INVISIBLE:
				alpha( 0.4f );
				break;
			case PARALYSED:
			case FROZEN:
				paused = true;
				break;
			case ILLUMINATED:
				brightness( 1.3f );
				break;
			case CHILLED:
				tint( 0x66CCFF, 0.3f );
				break;
			case DARKENED:
				brightness( 0.5f );
				break;
			case HEALING:
				healing = emitter();
				if (healing != null) {
					healing.pour( Speck.factory( Speck.HEALING ), 0.5f );
				}
				break;
			case SHIELDED:
				tint( 0xFFFFFF, 0.2f );
				break;
		}
	}

	protected void processStateRemoval( State state ) {
		switch (state) {
			case BURNING:
				if (burning != null) {
					burning.on = false;
					burning = null;
				}
				break;
			case LEVITATING:
				lift = 0;
				break;
			case INVISIBLE:
				alpha( 1f );
				break;
			case PARALYSED:
			case FROZEN:
				paused = states.contains( State.PARALYSED ) || states.contains( State.FROZEN );
				break;
			case ILLUMINATED:
			case CHILLED:
			case DARKENED:
			case SHIELDED:
				resetColor();
				break;
			case HEALING:
				if (healing != null) {
					healing.on = false;
					healing = null;
				}
				break;
		}
	}

	public boolean hasState( State state ) {
		return states.contains( state );
	}

	@Override
	public void update() {

		super.update();

		if (flashTime > 0 && (flashTime -= Game.elapsed) <= 0) {
			resetColor();
		}

		if (burning != null) {
			burning.visible = visible;
		}
		if (healing != null) {
			healing.visible = visible;
		}

		if (sleeping) {
			showSleep();
		} else {
			hideSleep();
		}
		if (emo != null && emo.alive) {
			emo.visible = visible;
		}
	}

	// Back to the plain colours; an invisible char stays see-through, the tints and brightness of
	// states still set are put back, and the hooks of the char may put their own look back on.
	@Override
	public void resetColor() {
		super.resetColor();
		// states is not yet made while the Visual constructor resets the colours
		if (states != null && states.contains( State.INVISIBLE )) {
			alpha( 0.4f );
		}
		if (states != null && states.contains( State.ILLUMINATED )) brightness( 1.3f );
		if (states != null && states.contains( State.DARKENED )) brightness( 0.5f );
		if (states != null && states.contains( State.CHILLED )) tint( 0x66CCFF, 0.3f );
		if (states != null && states.contains( State.SHIELDED )) tint( 0xFFFFFF, 0.2f );
		GameHooks.triggerSpriteResetColor( ch, this );
	}

	// The sprite is drawn raised by lift + subLift.
	@Override
	protected void updateMatrix() {
		float y0 = y;
		y -= lift + subLift;
		super.updateMatrix();
		y = y0;
	}

	// While a gravity wave touches the char, the sprite is drawn with the wave's rim light.
	@Override
	protected NoosaScript script() {
		GravityWaveEffect wave = GravityWaveEffect.visualOwner();
		if (wave == null || !wave.affects( this )) {
			return super.script();
		}
		GravityWaveSpriteScript script = GravityWaveSpriteScript.get();
		script.setupLighting( this, wave, frame.left, frame.top, frame.right, frame.bottom );
		return script;
	}

	// A running magnetic collapse draws the char through itself.
	@Override
	public void draw() {
		if (!MagneticCollapseEffect.drawSprite( this, super::draw )) super.draw();
	}

	private final float[] shadowMatrix = new float[16];

	// Draws only the shadow under the sprite: its frame squashed flat at its feet, shadowWidth of
	// its width, in the given colour (0xAARRGGBB).
	public void drawShadowOnly( long shadowColor ) {
		if (!renderShadow || !visible || texture == null || buffer == null) return;
		updateMatrix();
		Matrix.copy( matrix, shadowMatrix );
		Matrix.translate( shadowMatrix, width * (1f - shadowWidth) / 2f, height * 0.75f );
		Matrix.scale( shadowMatrix, shadowWidth, 0.25f );
		NoosaScript script = script();
		texture.bind();
		script.camera( camera() );
		script.uModel.valueM4( shadowMatrix );
		float a = ((shadowColor >> 24) & 0xFF) / 255f;
		script.lighting( 0, 0, 0, am * a,
				((shadowColor >> 16) & 0xFF) / 255f, ((shadowColor >> 8) & 0xFF) / 255f, (shadowColor & 0xFF) / 255f, aa * a );
		script.drawQuad( buffer );
	}

	@Override
	public void kill() {
		super.kill();
		hideEmo();
		if (burning != null) {
			burning.on = false;
			burning = null;
		}
		if (healing != null) {
			healing.on = false;
			healing = null;
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (burning != null) {
			burning.on = false;
			burning = null;
		}
		if (healing != null) {
			healing.on = false;
			healing = null;
		}
	}

	// Where the body of the char is within the frame; sprites with empty borders override these.
	public float bodyX() {
		return x;
	}

	public float bodyY() {
		return y;
	}

	public float bodyWidth() {
		return width();
	}

	public float bodyHeight() {
		return height();
	}

	public void showSleep() {
		if (!(emo instanceof EmoIcon.Sleep)) {
			showEmo( new EmoIcon.Sleep( this ) );
		}
	}

	public void hideSleep() {
		hideEmo( EmoIcon.Sleep.class );
	}

	public void showAlert() {
		if (!(emo instanceof EmoIcon.Alert)) {
			showEmo( new EmoIcon.Alert( this ) );
		}
	}

	public void hideAlert() {
		hideEmo( EmoIcon.Alert.class );
	}

	public void showLost() {
		if (!(emo instanceof EmoIcon.Lost)) {
			showEmo( new EmoIcon.Lost( this ) );
		}
	}

	public void hideLost() {
		hideEmo( EmoIcon.Lost.class );
	}

	public void hideEmo() {
		if (emo != null) {
			emo.killAndErase();
			emo = null;
		}
	}

	// Puts icon over the char in place of the emo icon it had.
	private void showEmo( EmoIcon icon ) {
		hideEmo();
		emo = icon;
		emo.visible = visible;
	}

	// Takes away the emo icon if it is of the given kind.
	private void hideEmo( Class<? extends EmoIcon> kind ) {
		if (kind.isInstance( emo )) {
			hideEmo();
		}
	}

	@Override
	public synchronized void onComplete( Tweener tweener ) {
		if (tweener == jumpTweener) {

			isMoving = false;
			jumpTweener = null;
			if (ch != null && visible && Dungeon.level.water[ch.pos] && !ch.flying) {
				GameScene.ripple( ch.pos );
			}
			Callback callback = jumpCallback;
			jumpCallback = null;
			if (callback != null) callback.call();

		} else if (tweener == motion) {

			isMoving = false;

			motion.killAndErase();
			motion = null;

			notifyAll();
		}
	}

	@Override
	public void onComplete( Animation anim ) {

		if (animCallback != null) {
			Callback executing = animCallback;
			animCallback = null;
			executing.call();
		} else {

			if (anim == attack) {

				idle();
				if (ch != null) ch.onAttackComplete();

			} else if (anim == operate) {

				idle();
				if (ch != null) ch.onOperateComplete();

			} else if (anim == zap) {

				idle();

			}

		}
	}

	// Carries a sprite to a point along an arc of the given height.
	public static class JumpTweener extends Tweener {

		public CharSprite visual;

		public PointF start;
		public PointF end;

		public float height;

		public JumpTweener( CharSprite visual, PointF pos, float height, float time ) {
			super( visual, time );

			this.visual = visual;
			start = visual.point();
			end = pos;

			this.height = height;
		}

		@Override
		protected void updateValues( float progress ) {
			float hVal = -height * 4 * progress * (1 - progress);
			visual.point( new PointF(
					start.x + (end.x - start.x) * progress,
					start.y + (end.y - start.y) * progress + hVal ) );
		}
	}
}
