/*
 * Animates an item or projectile flying from one world point to another, then runs a callback.
 * Every reset overload resolves its endpoints to world points and ends in reset(PointF, PointF,
 * ...), which revives the sprite, shows the item and calls setup. setup centres the path on the
 * sprite, picks spin, angle, flip and flight speed by item type, and adds a PosTweener whose
 * completion kills the sprite before calling the listener. While in flight, update samples the
 * path every 3.5 pixels and spawns water wakes. The Visual-to-cell overload can split a flight in
 * two legs through a midpoint when a hook accepts it.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.GnollGeomancer;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.SpiritBow;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.CrystalBow;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.PanProjectileWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Bolas;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrossbowBolt;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.FishingSpear;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.HeavyBoomerang;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Javelin;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Kunai;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Shuriken;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingSpear;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingSpike;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Trident;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.darts.Dart;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.noosa.tweeners.PosTweener;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.HashMap;

public class MissileSprite extends ItemSprite implements Tweener.Listener {

	/**
	 * Spin rates in degrees per second, keyed by item class; setup takes the first key the item's
	 * class is assignable to, and unmatched items spin at 720.
	 */
	private static final HashMap<Class<? extends Item>, Integer> ANGULAR_SPEEDS = new HashMap<>();
	static {
		ANGULAR_SPEEDS.put(Dart.class, 0);
		ANGULAR_SPEEDS.put(ThrowingKnife.class, 0);
		ANGULAR_SPEEDS.put(ThrowingSpike.class, 0);
		ANGULAR_SPEEDS.put(FishingSpear.class, 0);
		ANGULAR_SPEEDS.put(ThrowingSpear.class, 0);
		ANGULAR_SPEEDS.put(Kunai.class, 0);
		ANGULAR_SPEEDS.put(Javelin.class, 0);
		ANGULAR_SPEEDS.put(CrossbowBolt.class, 0);
		ANGULAR_SPEEDS.put(Trident.class, 0);
		ANGULAR_SPEEDS.put(SpiritBow.SpiritArrow.class, 0);
		ANGULAR_SPEEDS.put(ScorpioSprite.ScorpioShot.class, 0);
		ANGULAR_SPEEDS.put(Bullet.class, 0);
		ANGULAR_SPEEDS.put(DanmakuProjectile.class, 0);
		ANGULAR_SPEEDS.put(CrystalBow.CrystalArrow.class, 0);
		ANGULAR_SPEEDS.put(GnollGeomancer.Boulder.class, 90);

		ANGULAR_SPEEDS.put(HeavyBoomerang.class, 1440);
		ANGULAR_SPEEDS.put(Bolas.class, 1440);
		ANGULAR_SPEEDS.put(Shuriken.class, 360 * 6);
		ANGULAR_SPEEDS.put(TenguSprite.TenguShuriken.class, 360 * 6);
	}

	private static final float SPEED = 240f;

	protected Callback callback;
	/**
	 * Centre at the previous update, so each frame's travelled segment can be sampled for wakes.
	 */
	private final PointF prevCenter = new PointF();
	/**
	 * Distance covered since the last wake sample, carried across frames so samples stay 3.5
	 * pixels apart regardless of frame boundaries.
	 */
	private float wakeDistAccum;
	private int wakeSampleCount;

	public MissileSprite() {
		super();
		wakeDistAccum = 0.f;
		wakeSampleCount = 0;
	}

    /**
     * Needs parent to be set, since the tweener is added to it; from and to are shifted in place.
     */
    private void setup(PointF from, PointF to, Item item, Callback listener ) {
		
		originToCenter();

		// Shifting both points by half the sprite size makes the sprite's centre, not its corner,
		// travel between the given points.
		from.x -= width()/2;
		to.x -= width()/2;

		from.y -= height()/2;
		to.y -= height()/2;
		
		callback = listener;
		
		point( from );

		PointF d = PointF.diff(to, from);
		speed.set(d).normalize().scale(SPEED);
		// Starts the wake tracking at the unshifted launch centre.
		prevCenter.set(from.x + width() / 2f, from.y + height() / 2f);
		wakeDistAccum = 0.f;
		wakeSampleCount = 0;

		angularSpeed = 360 * 2; //default spin
		for (Class<? extends Item> c : ANGULAR_SPEEDS.keySet()){
			if (item != null && c.isAssignableFrom(item.getClass())){
				angularSpeed = ANGULAR_SPEEDS.get(c);
				break;
			}
		}

		// atan2(d.x, d.y) is measured from the +y axis: moving right (1,0) gives 90, so angle 45;
		// moving down (0,1) gives angle 135; moving left gives 225, which becomes 315 below with a
		// flip.
		angle = 135 - (float) (Math.atan2(d.x,d.y)/3.1415926*180);
		if (d.x >= 0) {
		    flipHorizontal = false;
            updateFrame();
		} else {
		    // A mirrored sprite spins the other way, so spin direction follows travel direction.
		    angularSpeed = -angularSpeed;
		    angle += 90f;
		    flipHorizontal = true;
		    updateFrame();
        }

		// Boulders stay upright and unflipped, though their spin was already negated above when
		// moving left.
		if (item instanceof GnollGeomancer.Boulder){
		    angle = 0f;
		    flipHorizontal = false;
		    updateFrame();
        }

        if (item instanceof Bullet){
            // Bullets point along travel: atan2 from the +x axis plus 90, so rightward gives 90
            // and downward gives 180.
            angle = (float)(Math.atan2(d.y, d.x) * 180 / Math.PI) + 90f;
            flipHorizontal = false;
            updateFrame();
        }

        if (item instanceof DanmakuProjectile){
            // Same as bullets plus a 2.8125 degree offset; the rotate flag then overrides spin to
            // 1440 whatever the direction.
            angle = (float)(Math.atan2(d.y, d.x) * 180 / Math.PI) + 90f + 45f / 16f;
            flipHorizontal = false;
            updateFrame();
            if (((DanmakuProjectile) item).rotate){
                angularSpeed = 1440;
            }
        }

		float v;
		// The first matching branch picks the speed in pixels per second; darts need Dungeon.hero,
		// and fly at 720 if either weapon slot holds a Crossbow.
		if (item instanceof Dart && (Dungeon.hero.belongings.weapon() instanceof Crossbow || Dungeon.hero.belongings.secondWep() instanceof Crossbow)){
			v = 720;
		} else if (item instanceof SpiritBow.SpiritArrow || item instanceof ScorpioSprite.ScorpioShot || item instanceof TenguSprite.TenguShuriken) {
			v = 432;
		} else if (item instanceof CrystalBow.CrystalArrow) {
            v = 432;
        } else if (item instanceof Bullet) {
		    v = ((Bullet) item).flightSpeed;
		    // A positive bullet flightSpeed hides the sprite but still times the flight; zero or
		    // less falls back to 960.
		    if (v > 0f) {
                alpha(0.f);
            } else {
		        v = 960f;
            }
        } else if (item instanceof PanProjectileWeapon) {
		    v = 840f;
		} else if (item instanceof DanmakuProjectile){
		    v = SPEED * ((DanmakuProjectile)item).speedMult;
        } else {
		    v = SPEED;
		}

		// Duration is distance over speed, e.g. 96 pixels at 240 takes 0.4 seconds.
		Tweener tweener = new PosTweener( this, to, d.length() / v );
		tweener.listener = this;
		parent.add( tweener );
	}

	@Override
	public void onComplete( Tweener tweener ) {
		// Killing first lets a recycle inside the callback reuse this very sprite.
		kill();
		
		if (callback != null) {
			callback.call();
		}
	}

	public void reset( int from, int to, Item item, Callback listener ) {
		boolean solid = Dungeon.level.solid[to];
		reset(
			DungeonTilemap.raisedTileCenterToWorld(from),
			DungeonTilemap.raisedTileCenterToWorld(to),
			item,
			listener );
	}

	@Override
	public void update() {
		super.update();
		// Without a level, or while invisible, prevCenter is left stale.
		if (Dungeon.level == null || !visible) {
			return;
		}
		PointF cur = center();
		float dx = cur.x - prevCenter.x;
		float dy = cur.y - prevCenter.y;
		float len = (float) Math.hypot(dx, dy);
		final float spacing = 3.5f;
		if (len > 0.01f) {
			// Frozen water gives no wakes, but the accumulator is kept.
			if (WeatherManager.isWaterFrozen()){
				prevCenter.set(cur);
				return;
			}
			float nx = dx / len;
			float ny = dy / len;
			// The first sample lies where the spacing from the last one completes: with 1.5
			// carried and len 8, samples fall at 2.0 and 5.5, leaving 2.5 carried, so the next
			// frame starts at 1.0.
			float t = spacing - wakeDistAccum;
			for (; t <= len; t += spacing) {
				float u = t / len;
				float sx = prevCenter.x + dx * u;
				float sy = prevCenter.y + dy * u;
				//16 pixels per tile
				int cx = (int) (sx / 16f);
				int cy = (int) (sy / 16f);
				// Sample points can lie outside the map, so bounds are checked before the cell
				// lookup.
				if (cx >= 0 && cx < Dungeon.level.width() && cy >= 0 && cy < Dungeon.level.height()) {
					int cell = BufferUtils2.cellAt(Dungeon.level, cy, cx);
					if (Dungeon.level.insideMap(cell) && !Char.isIceCell(cell)) {
						if (Dungeon.level.water[cell] || Dungeon.level.map[cell] == 29) {
							// Wakes show only where the hero can see, or when no FOV array exists.
							if (Dungeon.level.heroFOV == null || Dungeon.level.heroFOV[cell]) {
								GameScene.missileWaterWake(sx, sy, nx, ny,
										(wakeSampleCount % 3) == 0, (wakeSampleCount % 2) == 0);
								++wakeSampleCount;
							}
						}
					}
				}
			}
			float tEnd = t - spacing;
			// Leftover distance past the last sample, fed to the next frame's starting t.
			wakeDistAccum = len - tEnd;
		}
		prevCenter.set(cur);
	}

	public void reset(Visual from, int to, Item item, Callback listener ){
		PointF fromPt;
		// A missing source falls back to the hero's cell, then to the world origin.
		if ( from != null )
			fromPt = from.center();
		else if ( Dungeon.hero != null )
			fromPt = DungeonTilemap.raisedTileCenterToWorld(Dungeon.hero.pos);
		else
			fromPt = new PointF();

		// --- gate intercept ---
		if (from instanceof CharSprite
				&& ((CharSprite) from).ch != null
				&& GameHooks.tryBeginProjectileVisualIntercept(((CharSprite) from).ch, to, false)) {
			// On a gate intercept the flight goes to the midpoint between source and hero sprite
			// (or target cell), and the target cell is not used further.
			Char attacker = ((CharSprite) from).ch;
			final PointF originPt = new PointF(fromPt);
			PointF origPt;
			if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
				origPt = Dungeon.hero.sprite.center();
			} else {
				origPt = DungeonTilemap.raisedTileCenterToWorld(to);
			}
			final PointF midPt = new PointF(
					(originPt.x + origPt.x) * 0.5f,
					(originPt.y + origPt.y) * 0.5f);
			Group g = parent;
			final Item fItem = item;
			final Callback fListener = listener;
			final Char fAttacker = attacker;
			final PointF fMidPt = midPt;
			// Copies are passed because setup shifts the points it receives.
			reset(new PointF(originPt), new PointF(midPt), item, new Callback() {
				@Override
				public void call() {
					GameHooks.onProjectileGateReached(fAttacker, fMidPt.x, fMidPt.y);
					if (g != null) {
						// The second leg returns from the midpoint to the attacker's current
						// centre, or its launch point if its sprite is gone, using a recycled
						// sprite; the original listener fires on arrival, or at once with no
						// group.
						PointF arrivePt = originPt;
						if (fAttacker.sprite != null && fAttacker.sprite.parent != null)
							arrivePt = fAttacker.sprite.center();
						MissileSprite ms = (MissileSprite) g.recycle(MissileSprite.class);
						ms.reset(new PointF(midPt), new PointF(arrivePt), fItem, fListener);
					} else {
						if (fListener != null) fListener.call();
					}
				}
			});
			return;
		}

		boolean solid = Dungeon.level.solid[to];
		reset(fromPt, DungeonTilemap.raisedTileCenterToWorld(to), item, listener);
	}
	
	public void reset(int from, Visual to, Item item, Callback listener ) {
		
		PointF toPt;
		if (to != null)
			toPt = to.center();
		else if (Dungeon.hero != null)
			toPt = DungeonTilemap.raisedTileCenterToWorld( Dungeon.hero.pos );
		else
			toPt = new PointF();

		boolean solid = Dungeon.level.solid[from];
		reset(
			DungeonTilemap.raisedTileCenterToWorld( from),
			toPt,
			item,
			listener );
	}

	/**
	 * Missing ends collapse to a zero-length flight; with neither end and no hero, cell 0 is used.
	 */
	public void reset( Visual from, Visual to, Item item, Callback listener ) {
		if (from != null && to != null)
			reset( from.center(), to.center(), item, listener );
		else if (from != null)
			reset( from.center(), from.center(), item, listener );
		else if (to != null)
			reset( to.center(), to.center(), item, listener );
		else reset( Dungeon.hero != null ? Dungeon.hero.pos : 0,
			Dungeon.hero != null ? Dungeon.hero.pos : 0,
			item, listener );
	}
	
	public void reset( PointF from, PointF to, Item item, Callback listener ) {
		// revive and alpha(1) undo the kill and any bullet hiding left from a sprite's previous
		// use; a null item shows image 0.
		revive();
		
		alpha(1f);

		if (item == null){
			view(0, null);
		} else {
			view(item);
		}

		setup( from, to, item, listener );
	}
}
