package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

/**
 * A heavy cube that slams into the ground where it lands: every char on that cell and around it
 * is attacked, and the cube stays on the landing cell.
 */
public class ForceCube extends MissileWeapon {

	{
		image = ItemSpriteSheet.FORCE_CUBE;
		setDamageTypeId("BLUNT_TYPE");

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 0.5f;

		tier = 5;
		baseUses = 5f;

		sticky = false;
	}

	@Override
	public int max( int lvl ) {
		return  4 * tier +
				(tier == 1 ? 2*lvl : tier*lvl);
	}

	@Override
	public void onThrow( int cell ) {
		//solid cells stop the cube before the wall
		if (Dungeon.level.pit[cell] || Dungeon.level.solid[cell]) {
			super.onThrow( cell );
			return;
		}

		ArrayList<Char> targets = new ArrayList<>();
		for (int i : PathFinder.NEIGHBOURS9) {
			Char ch = Actor.findChar( cell + i );
			if (ch != null && ch != curUser) {
				targets.add( ch );
			}
		}

		for (Char target : targets) {
			curUser.shoot( target, this );
		}

		Sample.INSTANCE.play( Assets.Sounds.BLAST, 1f, 0.8f );
		CellEmitter.center( cell ).burst( Speck.factory( Speck.STAR ), 6 );

		//one throw wears the cube once, however many it hit
		decrementDurability();
		parent = null;
		if (durability > 0) {
			Dungeon.level.drop( this, cell ).sprite.drop();
		} else {
			GLog.n( Messages.get( MissileWeapon.class, "has_broken", name() ) );
		}
	}

	@Override
	public String statsInfo() {
		return Messages.get( this, "stats_desc" );
	}
}
