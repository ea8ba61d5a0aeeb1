/*
 * Defines a tree mob that, once per life, roots a nearby enemy it can see instead of taking its
 * normal hunting step. The custom Hunting state checks the one-use flag and the range, then goes
 * through static wrappers into the private entangle and applyEntangle methods. When either sprite
 * is visible, the roots land in a bolt callback that also ends the turn by calling next().
 * Otherwise they apply at once. The used flag is saved and restored, so the ability stays spent
 * after a reload.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.particles.EarthParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.sprites.TreantSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

// 树靈定身：第一次发现玩家并近程时尝试远程定身，之后不再触发。
public class Treant extends Mob {
	//是否已经使用过定身
	private boolean buffUsed = false;

	{
		setElementalResistance( "FIRE_ELEMENT", -1f );
		setElementalResistance( "ELECTRICITY_ELEMENT", 0.5f );
		setElementalResistance( "CORROSION_ELEMENT", -0.3f );
		setElementalResistance( "LIGHT_ELEMENT", 0.5f );
		setElementalResistance( "BLUNT_TYPE", 0.5f );
		setElementalResistance( "CHOP_TYPE", -0.5f );
		spriteClass = TreantSprite.class;
		
		HT = 25;
		HP = HT;
		
		defenseSkill = 4;
		EXP = 4;
		maxLvl = 9;

		// Swaps in the subclass below, so every hunting turn first gets a chance to entangle.
		HUNTING = new Hunting();
	}

	@Override
	public int attackSkill( Char target ) {
		return 12;
	}
	
	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1, 8 );
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 5);
	}

	@Override
	public void die( Object cause ) {
		super.die( cause );

		//1/3 chance to drop either a random weapon or an earthroot seed
		if (Random.Float() < 0.33f){
			// This is an even split after the 0.33 roll, so each drop comes up on about 16.5% of
			// deaths; a null weapon from the generator drops nothing.
			if (Random.Int(2) == 0) {
				Item weap = Generator.random(Generator.Category.WEAPON);
				if (weap != null) Dungeon.level.drop(weap, pos).sprite.drop();
			} else {
				Dungeon.level.drop(new Earthroot.Seed(), pos).sprite.drop();
			}
		}
	}

	public class Hunting extends Mob.Hunting {
		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			enemySeen = enemyInFOV;
			// All conditions must hold: the ability is unused, the enemy was seen this turn, it is
			// alive, it does not charm this mob, and it is within 6 cells by the level's distance
			// measure.
			if (!Treant.isBuffUsed(Treant.this) && enemyInFOV && enemy != null && enemy.isAlive() && !isCharmedBy(enemy) && Dungeon.level.distance(pos, enemy.pos) <= 6) {
				// tryEntangle always returns true, so once the guard passes, the inherited hunting
				// logic is skipped for this turn.
				if (Treant.tryEntangle(Treant.this, enemy)) {
					//仅在可见区域使用时阻止定身失败附带的普通移动逻辑。
					return !sprite.visible && !enemy.sprite.visible;
				}
			}
			return super.act(enemyInFOV, justAlerted);
		}
	}

	/**
	 * These static accessors let the inner Hunting state and the bolt callback reach the private
	 * flag and methods through an explicit Treant instance.
	 */
	public static boolean isBuffUsed( Treant t ){
		return t.buffUsed;
	}

	public static void applyEntangleTo( Treant t, Char target ){
		t.applyEntangle(target);
	}

	public static boolean tryEntangle( Treant t, Char target ){
		return t.entangle(target);
	}

	private boolean entangle( Char target ){
		// The flag is marked spent before the bolt is fired, so the guard in Hunting.act blocks a
		// second use.
		buffUsed = true;
		spend(attackDelay());
		if (sprite != null && (sprite.visible)) {
			sprite.zap(target.pos);
		}
		// The bolt shows when either side is visible, which matches the false return in
		// Hunting.act; its callback applies the roots and calls next() to hand the turn back.
		if (sprite != null && sprite.parent != null && (sprite.visible || target.sprite.visible)) {
			MagicMissile.boltFromChar(sprite.parent,
					4,
					sprite,
					target.pos,
					new Callback() {
						@Override
						public void call() {
							applyEntangleTo(Treant.this, target);
							next();
						}
					});
		} else {
			// With nothing on screen, the roots apply immediately and act returns true, so no
			// callback is needed.
			applyEntangle(target);
		}
		return true;
	}

	private void applyEntangle( Char target ){
		Buff.prolong( target, Roots.class, 2f );
		if (target.sprite != null) {
			target.sprite.showStatus(0xFF0000, Messages.get(this, "entangled"));
		}
		// Particles and the root sound need the target cell in the hero's view, while the status
		// text above only needs a sprite.
		if (Dungeon.level.heroFOV[target.pos]) {
			CellEmitter.bottom(target.pos).burst(EarthParticle.FACTORY, 12);
			CellEmitter.bottom(target.pos).burst(LeafParticle.GENERAL, 8);
			Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_treant_root.mp3", 0.95f, Random.Float(0.95f, 1.05f));
		}
	}
	
	private static final String BUFF	= "buff_used";
	
	@Override
	public void restoreFromBundle( com.watabou.utils.Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// Restores the one-use flag, so a reloaded Treant that already rooted someone will not do
		// it again.
		buffUsed = bundle.getBoolean( BUFF );
	}
	
	@Override
	public void storeInBundle( com.watabou.utils.Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( BUFF, buffUsed );
	}
}
