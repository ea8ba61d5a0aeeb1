package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.PrismaticLance;
import com.obletra.shatteredpixeldungeon.effects.PrismaticStar;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A wand of light: a beam that hurts the first char in its way and may blind it, and lights up
 * the cells around where it ends, revealing what was hidden there.
 */
public class WandOfPrismaticLight extends Wand {

	{
		image = ItemSpriteSheet.WAND_HOLDER;

		collisionProperties = Ballistica.MAGIC_BOLT;
	}

	@Override
	public String getElement() {
		return "LIGHT_ELEMENT";
	}

	public int min( int lvl ){
		return 1 + lvl;
	}

	public int max( int lvl ){
		return 5 + 3 * lvl;
	}

	@Override
	public void onZap( Ballistica beam ) {
		Char ch = Actor.findChar( beam.collisionPos );
		if (ch != null){
			wandProc( ch, chargesPerCast() );
			int dmg = spellDamage( ch, min( buffedLvl() ), max( buffedLvl() ) );

			//the blinding chance grows with the level: a third at +0
			if (Random.Int( Math.max( 1, 3 - buffedLvl() / 3 ) ) == 0) {
				Buff.prolong( ch, Blindness.class, 2f + buffedLvl() );
				if (ch.sprite != null) ch.sprite.emitter().burst( Speck.factory( Speck.LIGHT ), 6 );
			}

			hit( ch, dmg );
			Sample.INSTANCE.play( Assets.Sounds.HIT_MAGIC, 1, Random.Float( 0.87f, 1.15f ) );
		}

		//the light reveals the cells around the end of the beam
		int cell = beam.collisionPos;
		boolean found = false;
		for (int i : PathFinder.NEIGHBOURS9) {
			int c = cell + i;
			if (Dungeon.level.insideMap( c ) && Dungeon.level.secret[c]) {
				Dungeon.level.discover( c );
				found = true;
			}
		}
		if (found) {
			GameScene.updateMap();
		}
		Dungeon.observe();
	}

	@Override
	public void fx( Ballistica beam, Callback callback ) {
		//a prismatic lance to the end of the beam, where a star bursts
		PointF end = DungeonTilemap.raisedTileCenterToWorld( beam.collisionPos );
		curUser.sprite.parent.add( new PrismaticLance( curUser.sprite.center(), end, 0xFFFFFF,
				Actor.findChar( beam.collisionPos ) != null ) );
		curUser.sprite.parent.add( new PrismaticStar( end, 0xFFFFFF ) );
		Sample.INSTANCE.play( Assets.Sounds.ZAP );
		callback.call();
	}

	@Override
	public void onHit( MagesStaff staff, Char attacker, Char defender, int damage ) {
		//a staff hit may dazzle the defender
		float chance = (staff.buffedLvl() + 1f) / (staff.buffedLvl() + 6f);
		if (Random.Float() < chance) {
			Buff.prolong( defender, Blindness.class, 2f );
		}
	}

	@Override
	public void staffFx( MagesStaff.StaffParticle particle ) {
		particle.color( Random.Int( 0x1000000 ) );
		particle.am = 0.5f;
		particle.setLifespan( 1f );
		particle.speed.polar( Random.Float( 6.283185f ), 2f );
		particle.setSize( 1f, 2.5f );
		particle.radiateXY( 1f );
	}

	@Override
	public String statsDesc() {
		if (levelKnown)
			return Messages.get( this, "stats_desc", min( buffedLvl() ), max( buffedLvl() ) );
		else
			return Messages.get( this, "stats_desc", min( 0 ), max( 0 ) );
	}
}
