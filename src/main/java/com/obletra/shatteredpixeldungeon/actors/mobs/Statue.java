/*
 * A dormant guardian that starts PASSIVE, ignores noises and wakes to hunt only when damaged. HP,
 * defense, the base of its accuracy and its extra armor scale with depth, while its damage,
 * accuracy factor, attack delay, extra reach and on-hit effect all come from its melee weapon. The
 * weapon is saved and restored with the statue and dropped identified where it dies; reset puts it
 * back to rest.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.StatueSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A living statue that stands still until it is disturbed; it fights with an enchanted weapon,
 * which it leaves behind when destroyed. Its strength grows with the depth.
 */
public class Statue extends Mob {

	{
		spriteClass = StatueSprite.class;

		EXP = 0;
		state = PASSIVE;

		properties.add( Property.INORGANIC );

		immunities.add( ToxicGas.class );
	}

	public MeleeWeapon weapon;

	public Statue() {
		super();

		// At depth 10 this gives 65 HP and a defense skill of 14.
		HP = HT = 15 + Dungeon.depth * 5;
		defenseSkill = 4 + Dungeon.depth;

		createWeapon( true );
	}

	// Arms the statue with a random uncursed, enchanted weapon; useDecay lets the roll count
	// toward the generator's decks.
	public void createWeapon( boolean useDecay ) {
		weapon = Generator.randomWeapon( !useDecay );
		// The weapon is made uncursed and then enchanted with a random enchantment.
		weapon.cursed = false;
		weapon.enchant( Weapon.Enchantment.random() );
	}

	private static final String WEAPON	= "weapon";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( WEAPON, weapon );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// Every combat method below calls into weapon, so it has to come back from the bundle
		// under the same key storeInBundle used.
		weapon = (MeleeWeapon)bundle.get( WEAPON );
	}

	@Override
	public int damageRoll() {
		return weapon.damageRoll( this );
	}

	@Override
	public int attackSkill( Char target ) {
		// At depth 10 with an accuracy factor of 1.2, (9 + 10) * 1.2 = 22.8, which the cast
		// truncates to 22.
		return (int)((9 + Dungeon.depth) * weapon.accuracyFactor( this, target ));
	}

	@Override
	public float attackDelay() {
		return super.attackDelay() * weapon.delayFactor( this );
	}

	@Override
	public boolean canAttack( Char enemy ) {
		// Either the ordinary check or the weapon's own reach is enough, so the weapon can only
		// widen where the statue may strike.
		return super.canAttack( enemy ) || weapon.canReach( this, enemy.pos );
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, Dungeon.depth );
	}

	@Override
	public void damage( int dmg, Object src ) {

		// Any damage wakes a passive statue before the damage is applied; other states are left as
		// they are.
		if (state == PASSIVE) {
			state = HUNTING;
		}

		super.damage( dmg, src );
	}

	@Override
	public int attackProc( Char enemy, int damage ) {
		damage = super.attackProc( enemy, damage );
		// The weapon's proc gets the damage after the inherited attackProc, and what it returns is
		// the damage dealt.
		return weapon.proc( this, enemy, damage );
	}

	@Override
	public void beckon( int cell ) {
		// statues do not answer noises
	}

	@Override
	public void die( Object cause ) {
		weapon.identify( false );
		// The weapon drops at the statue's cell before the inherited death handling runs; the drop
		// animation plays only when the heap has a sprite.
		Heap heap = Dungeon.level.drop( weapon, pos );
		if (heap != null && heap.sprite != null) heap.sprite.drop();
		super.die( cause );
	}

	@Override
	public boolean reset() {
		// Back in PASSIVE it must be damaged again before it fights.
		state = PASSIVE;
		return true;
	}

	@Override
	public String description() {
		return Messages.get( this, "desc", weapon.name() );
	}
}
