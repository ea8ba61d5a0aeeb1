package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.compat.CollectionCompat;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

import java.util.ArrayList;

/**
 * Shows the last rounds of the hero's firearm as small bullets below the hero sprite once
 * three or fewer remain. Rounds rise out of sockets when the warning starts, fly off when
 * spent, and sink back when the warning ends; empty sockets show when no round is left.
 */
public class LowAmmoPips extends SkillFx {

	/**
	 * The one live display; ensure() replaces it when it is stale.
	 */
	private static LowAmmoPips inst;

	/** dark ring drawn around the bullet template */
	static final int[][] OUTLINE = {
			{0, 0}, {2, 0}, {1, -1}, {-1, 1}, {3, 1}, {-1, 2}, {3, 2}, {-1, 3}, {3, 3}, {-1, 4},
			{3, 4}, {0, 5}, {1, 5}, {2, 5},
	};

	/** the scene this display was created in */
	private final Object    owner = GameScene.scene;
	private final State    state = new State();
	private       float    lastMove = -10f;
	// Eased presence: rises while the hero stands still, falls while the hero moves.
	private float fade = 0f;
	/**
	 * -1 means no previous frame, so the first dt is 0.
	 */
	private float lastT = -1f;
	/**
	 * -1 makes the first visible frame count as a move, so pips wait 0.25s before fading in.
	 */
	private int lastPos = -1;

	/**
	 * A 3px-wide hollow slot: dark sides and top, a lighter bottom, and a faint inside.
	 */
	public static void socket( PixelCanvas c, float px, float py, float fade ) {
		for (int y = 1; y < 5; y++) {
			c.plot( px, py + y, 0x221E28, fade );
			c.plot( px + 2, py + y, 0x221E28, fade );
		}
		c.plot( px + 1, py, 0x221E28, fade );
		c.plot( px + 1, py + 4, 0x36323E, fade );
		for (int y = 1; y < 4; y++)
			c.plot( px + 1, py + y, 0x36323E, fade*0.5f );
	}

	/** Animation state of the pips: the rounds shown, when each appeared, and rounds flying off. */
	public static class State {
		// one entry per round shown: {colour}
		public final ArrayList<int[]> pips = new ArrayList<>();
		// appear times, parallel to {@link #pips} by index
		public final ArrayList<Float> appear = new ArrayList<>();
		// rounds flying off: {colour, x at launch, launch time}
		public final ArrayList<float[]> flying = new ArrayList<>();
		public boolean low=false;
		public float lowSince=-1f;    // when low ammo began
		public float sinkAt=-1f;      // when low ammo ended (the rounds sink into the socket), or -1
		public float slideAt=-1f;     // when a round was spent and the rest slide over, or -1
		public int prevCount=0, slideFrom=0, sockets=3;
		private static final float SPAWN = 0.14f, FLY = 0.30f;

		/**
		 * A flight at exactly FLY is kept one more feed, but render already skips it.
		 */
		public static boolean isFlightDone( float t, float[] f ) {
			return t-f[2] > FLY;
		}

		/**
		 * Slots are 4px apart. n=3 gives -6, -2, 2; n=1 gives -2.
		 */
		public static float xOf( int i, int n ) {
			return (i*4 + n*-2);
		}

		public void feed( float t, boolean low, int[] colours ) {
			final int n = low ? colours.length : 0;

			// On entering low ammo all lists restart, and the rounds appear 0.04s apart.
			if (low && !this.low) {
				pips.clear();
				appear.clear();
				flying.clear();
				for (int i = 0; i < n; i++) {
					pips.add( new int[]{colours[i]} );
					appear.add( t + i*0.04f );
				}
				lowSince = t;     // a fresh warning — spawn the rounds up out of the socket
				sinkAt = -1f;
				slideAt = -1f;
			} else if (low) {
				if (n < pips.size()) {
					int lost = pips.size()-n;
					for (int k = 0; k < lost; k++) {
						// The leftmost round flies. Its x is taken before removal so it leaves
						// from where it was drawn.
						flying.add( new float[]{pips.get( 0 )[0], xOf( 0, pips.size() ), t} );
						slideFrom = pips.size();
						pips.remove( 0 );
						appear.remove( 0 );
					}
					slideAt = t;
				} else if (n > pips.size())
					// a reload: each new round eases up
					for (int k = pips.size(); k < n; k++) {
						pips.add( new int[]{colours[k]} );
						// The add comes first, so the offset is always 0 and every reloaded round
						// appears at t.
						appear.add( t+(k - pips.size()+1)*0.04f );
					}
				// Kept rounds are recoloured in place, so a bullet-type change replays no
				// animation.
				for (int k = 0; k < pips.size() && k < n; k++) pips.get( k )[0] = colours[k];
			} else if (this.low)
				sinkAt = t;       // left low ammo — the rounds sink back into the socket
			this.low  = low;
			prevCount = n;
			// Runs every feed, low or not, so finished flights never pile up.
			CollectionCompat.removeIf( flying, f -> isFlightDone( t, f ) );
		}

		public void render( PixelCanvas gr, float t, float bx, float byBase, int flip, float a ) {
			// sink into the socket on leaving, ease up on entry/refill, slide when a round is spent
			float sink = sinkAt < 0 ? 0f : PixelCanvas.clamp( (t - sinkAt)/0.22f );
			float spawnBoost = lowSince < 0 ? 0f : PixelCanvas.clamp( (t - lowSince)/0.12f );
			float notSink = 1-sink;
			float boost = spawnBoost*notSink;
			// soft shadow line under the rounds
			if (boost > 0)
				for (int k = -7; k <= 7; k++) {
					float u = k/8f;
					float gy = byBase+5;
					gr.plot( bx+k, gy, 0x0C0A10, Interpolation.weight( boost, 0.35f, 1-u*u, a ) );
				}
			int n = pips.size();
			// empty sockets while low with no rounds left, fading out as they sink
			if ((low || sink < 1) && n == 0 && lowSince >= 0)
				for (int k = 0; k < sockets; k++)
					socket( gr, bx+ xOf( k, sockets ), byBase+Math.round( sink*5 ), 0.9f*notSink*a );
			float slideReq = slideAt < 0 ? 1f : PixelCanvas.easeOut( (t - slideAt)/0.12f );
			for (int i = 0; i < n; i++) {
				float sx = xOf( i, n );
				// The round's slot before the spend. Going from 3 rounds to 2, the rounds move
				// from -2 and 2 toward -4 and 0.
				float targetX = xOf( i + 1, Math.max( slideFrom, n + 1 ) );
				if (slideAt >= 0 && slideReq < 1) sx = Interpolation.diffMulAdd( sx, targetX, slideReq, targetX );
				float px = bx + sx;
				float appear = t - this.appear.get( i );
				if (appear < 0) continue;
				float spawn = PixelCanvas.clamp( appear/SPAWN );
				// Rises 5px, with a 1px overshoot while spawn is between 0.6 and 0.85.
				float offset = -Math.round( PixelCanvas.easeOut( spawn )*5 )
						+ (spawn > 0.6f && spawn < 0.85f ? -1 : 0);
				float by = byBase+5 + offset+Math.round( sink*5 );
				// Every 0.9s a glint sweeps the rounds in 0.06s slots; round i glints in slot i+2,
				// e.g. round 0 from 0.12s to 0.18s.
				boolean stop = lowSince >= 0 && (int)((t - lowSince)%0.9f/0.06f) == i + 2;
				LowAmmoPips.bullet( gr, Math.round( px ), by, pips.get( i )[0], PixelCanvas.clamp( appear/0.06f )*notSink*a, stop, false );
			}
			// spent rounds arc away from the hero's facing, tumbling as they fade
			for (float[] f : flying) {
				float e = t - f[2];
				if (e < 0 || e >= FLY) continue;
				float ee = e/FLY;
				// Moves 4px against the facing. Vertical -7e+10e² peaks about 1.2px up at 35% of
				// the flight and ends 3px down.
				float sx = bx + f[1] - flip*4*ee, sy = byBase - 7*ee + 10*ee*ee;
				// Mirrored every other 0.06s to look like tumbling.
				LowAmmoPips.bullet( gr, Math.round( sx ), Math.round( sy ), (int)f[0], (1-ee)*a, false, (int)(e/0.06f)%2 == 1 );
			}
		}

		public boolean visibleAt( float t ) {
			return low || (sinkAt >= 0 && t - sinkAt < 0.24f) || !flying.isEmpty();
		}
	}

	private LowAmmoPips() {
		super( 32, 16, false );
	}

	/** creates and plays the display if the current scene has no live one */
	public static void ensure() {
		GameScene scene = GameScene.scene;
		if (scene == null) return;
		LowAmmoPips current = inst;
		if (current == null || current.owner != scene || current.parent == null || !current.exists || current.ended()) {
			(inst = new LowAmmoPips()).play();
			// If play() did not attach it, drop the reference so the next call tries again.
			if (inst.parent == null) inst = null;
		}
	}

	/** draws one cartridge: a dark outline, a tinted tip and a copper body. {@code flip} mirrors
	 *  it vertically, {@code tip} adds a white glint. */
	public static void bullet( PixelCanvas gr, float px, float py, int color, float fade, boolean tip, boolean flip ) {
		// Skips plotting rounds too faint to see.
		if (fade <= 0.004f) return;
		int light = lighten( color, 0.45f );
		int base  = color & 0xFFFFFF;
		int[][] mask = new int[][]{
				{1, 0, light},
				{0, 1, base}, {1, 1, light}, {2, 1, base},
				{0, 2, 0xA87830}, {1, 2, 0xF0CC68}, {2, 2, 0xA87830},
				{0, 3, 0xA87830}, {1, 3, 0xF0CC68}, {2, 3, 0xA87830},
				{0, 4, 0x16121A}, {1, 4, 0xA87830}, {2, 4, 0x16121A},
		};
		// Half-alpha outline first, body over it. Flip maps row y to 4-y, so outline rows -1 and 5
		// swap.
		for (int[] o : OUTLINE)
			gr.plot( px + o[0], py + (flip ? 4 - o[1] : o[1]), 0x16121A, 0.5f*fade );
		for (int[] o : mask)
			gr.plot( px + o[0], py + (flip ? 4 - o[1] : o[1]), o[2], fade );
		if (tip) gr.plot( px + 1, py + (flip ? 3 : 1), 0xFFFFFF, fade );
	}

	/** moves each channel of {@code color} toward white by {@code amount} */
	public static int lighten( int color, float amount ) {
		// Alpha is dropped. For example, r 100 with amount 0.45 gives 169.
		int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
		return (r + (int)((255 - r)*amount)) << 16 | (g + (int)((255 - g)*amount)) << 8 | (b + (int)((255 - b)*amount));
	}

	@Override
	public boolean finished( float t ) {
		// Never reports finished; it hides itself through shown(false) instead.
		return false;
	}

	@Override
	public void render( float t ) {
		int[] agg = lowColours();
		// Fed every frame, even while hidden, so transitions and flights keep their timing.
		state.feed( t, agg != null, agg != null ? agg : new int[0] );
		CharSprite sprite = Dungeon.hero != null ? Dungeon.hero.sprite : null;
		if (sprite == null || !sprite.visible || sprite.parent == null || !state.visibleAt( t )) {
			// Reset so the next appearance fades in from zero.
			fade = 0f;
			lastT = -1f;
			shown( false );
			front.origin( 0, 0 );
			return;
		}
		int pos = Dungeon.hero.pos;
		if (sprite.isMoving || pos != lastPos) lastMove = t;
		lastPos = pos;
		float dt = lastT < 0 ? 0 : Math.max( 0, t - lastT );
		lastT = t;
		// fade in once the hero has stood still for a moment, fade out while moving
		fade = t - lastMove > 0.25f ? Math.min( 1, fade + dt/0.2f ) : Math.max( 0, fade - dt/0.1f );
		if (fade <= 0.004f && state.flying.isEmpty()) {
			shown( false );
			front.origin( 0, 0 );
			return;
		}
		shown( true );
		float feetX = sprite.x + sprite.width()/2f;
		// One pixel below the sprite's bottom edge.
		float feetY = sprite.y + sprite.height() + 1;
		// window centered on the sprite's feet
		float x = Math.round( feetX );
		float y = Math.round( feetY );
		front.origin( x - 16, y - 8 );
		state.render( front, t, x, y, sprite.flipHorizontal ? -1 : 1, fade );
	}

	/** colours of the rounds left in the hero's firearm when three or fewer remain,
	 *  or {@code null} when there is no living hero, no firearm, or more rounds left. */
	public static int[] lowColours() {
		if (Dungeon.hero == null || !Dungeon.hero.isAlive()) return null;
		KindOfWeapon w = Dungeon.hero.belongings.weapon();
		// MivesBeta never shows pips.
		if (!(w instanceof Firearm f) || w instanceof MivesBeta) return null;
		// At 0 rounds the result is an empty array, not null, so it still counts as low and empty
		// sockets show.
		final int bullets = Math.max( 0, f.ammunition );

		if (bullets > 3) return null;

		final int count = Math.min( bullets, 3 );
		final int[] out = new int[count];

		for (int i = 0; i < count; i++) {
			Bullet b = (i < f.bulletslot.size() ? f.bulletslot.get( i ) : null);
			// Falls back to setBullet, then to a default brass colour.
			if (b == null) b = f.setBullet;
			out[i] = b != null ? b.color() : 0xE6C280;
		}
		return out;
	}

}
