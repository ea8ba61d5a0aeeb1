package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.ConeAOE;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A wand of fire: a cone of flame from the user, wider and longer the more charges the cast
 * spends (up to 3). Chars in the cone are burned and set on fire; flammable cells catch fire.
 */
public class WandOfFireblast extends Wand {

	{
		image = ItemSpriteSheet.WAND_HOLDER;

		collisionProperties = Ballistica.WONT_STOP;
	}

	@Override
	public String getElement() {
		return "FIRE_ELEMENT";
	}

	//1, 2 or 3 charges: the cone reaches farther and opens wider
	@Override
	public int chargesPerCast() {
		return Math.max( 1, Math.min( curCharges, 3 ) );
	}

	public int min( int lvl ){
		return (1 + lvl) * chargesPerCast();
	}

	public int max( int lvl ){
		return (2 + 2 * lvl) * chargesPerCast();
	}

	//the cone of the last fx, which onZap burns
	private ConeAOE cone;

	@Override
	public void onZap( Ballistica bolt ) {

		if (cone == null) return;

		ArrayList<Char> affectedChars = new ArrayList<>();
		for (int cell : cone.cells) {

			//the user's own cell is spared
			if (cell == bolt.sourcePos) {
				continue;
			}

			if (Dungeon.level.flamable[cell]) {
				GameScene.add( Blob.seed( cell, 1 + chargesPerCast(), Fire.class ) );
			}

			Char ch = Actor.findChar( cell );
			if (ch != null) {
				affectedChars.add( ch );
			}
		}

		for (Char ch : affectedChars) {
			wandProc( ch, chargesPerCast() );
			hit( ch, spellDamage( ch, min( buffedLvl() ), max( buffedLvl() ) ) );
			if (ch.isAlive()) {
				Buff.affect( ch, Burning.class ).reignite( ch );
			}
		}
	}

	@Override
	public void fx( Ballistica bolt, Callback callback ) {
		//the cone's reach and width grow with the charges spent
		int maxDist = 2 + 2 * chargesPerCast();

		cone = new ConeAOE( bolt, maxDist, 30 + 20 * chargesPerCast(), Ballistica.STOP_TARGET | Ballistica.STOP_SOLID );

		//one bolt per ray, the last one ends the zap
		int last = cone.rays.size() - 1;
		for (int i = 0; i < cone.rays.size(); i++) {
			Ballistica ray = cone.rays.get( i );
			MagicMissile.boltFromChar( curUser.sprite.parent,
					MagicMissile.FIRE,
					curUser.sprite,
					ray.path.get( ray.dist ),
					i == last ? callback : null );
		}
		if (cone.rays.isEmpty()) {
			callback.call();
		}

		Sample.INSTANCE.play( Assets.Sounds.BURNING );
	}

	@Override
	public void onHit( MagesStaff staff, Char attacker, Char defender, int damage ) {
		//a staff hit may set the defender on fire
		float chance = (staff.buffedLvl() + 1f) / (staff.buffedLvl() + 4f);
		if (Random.Float() < chance) {
			Buff.affect( defender, Burning.class ).reignite( defender );
		}
	}

	@Override
	public void staffFx( MagesStaff.StaffParticle particle ) {
		particle.color( 0xEE7722 );
		particle.am = 0.5f;
		particle.setLifespan( 0.6f );
		particle.acc.set( 0, -40 );
		particle.setSize( 0f, 3f );
		particle.radiateXY( 1.5f );
	}

	@Override
	public String statsDesc() {
		if (levelKnown)
			return Messages.get( this, "stats_desc", chargesPerCast(), min( buffedLvl() ), max( buffedLvl() ) );
		else
			return Messages.get( this, "stats_desc", chargesPerCast(), min( 0 ), max( 0 ) );
	}
}
