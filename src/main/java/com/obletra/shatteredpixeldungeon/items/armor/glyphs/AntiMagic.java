package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.CrystalWisp;
import com.obletra.shatteredpixeldungeon.actors.mobs.DM100;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Shaman;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.actors.mobs.YogFist;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.wands.CursedWand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfFireblast;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfLivingEarth;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfPrismaticLight;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfGravity;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.WandOfRepulsion;
import com.obletra.shatteredpixeldungeon.levels.traps.DisintegrationTrap;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.Random;

import java.util.HashSet;

/**
 * Wards off magic: damage from any source in RESISTS is cut by a defence roll that grows with the
 * armor's level, on top of the armor's own. The cut is made where the wearer takes the damage.
 */
public class AntiMagic extends Armor.Glyph {

	private static ItemSprite.Glowing TEAL = new ItemSprite.Glowing( 0x88EEFF );

	//the magical damage sources the glyph guards against
	public static final HashSet<Class> RESISTS = new HashSet<>();
	static {
		RESISTS.add( WandOfBlastWave.class );
		RESISTS.add( WandOfFireblast.class );
		RESISTS.add( WandOfLivingEarth.class );
		RESISTS.add( WandOfPrismaticLight.class );
		RESISTS.add( WandOfWarding.class );
		RESISTS.add( WandOfWarding.Ward.class );
		RESISTS.add( WandOfGravity.class );
		RESISTS.add( WandOfRepulsion.class );
		RESISTS.add( CursedWand.class );

		RESISTS.add( DisintegrationTrap.class );

		RESISTS.add( Shaman.EarthenBolt.class );
		RESISTS.add( Warlock.DarkBolt.class );
		RESISTS.add( Eye.DeathGaze.class );
		RESISTS.add( DM100.LightningBolt.class );
		RESISTS.add( CrystalWisp.LightBeam.class );
		RESISTS.add( YogFist.BrightFist.LightBeam.class );
		RESISTS.add( YogFist.DarkFist.DarkBolt.class );
	}

	@Override
	public int proc( Armor armor, Char attacker, Char defender, int damage ) {
		//no effect on hits: the glyph acts on magical damage, see drRoll
		return damage;
	}

	//the extra defence against magic: between the level and 3 + 1.5 per level
	public static int drRoll( Char owner, int level ){
		level = Math.max( 0, level );
		return Random.NormalIntRange( level, Math.round( 3 + level * 1.5f ) );
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return TEAL;
	}
}
