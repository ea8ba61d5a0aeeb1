/*
 * Scales elemental harm by the wearer's Resistance bonus and shows that scaling in the ring's
 * stats text. RESISTS is filled once in a static block. resist() checks an effect's class against
 * that set and returns the share of harm still taken: 1 when the bonus is zero or nothing matches.
 * statsInfo shows the percentage cut for an identified ring and a fixed typical figure otherwise.
 */
package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.blobs.Inferno;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.levels.traps.DisintegrationTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.HashSet;

/**
 * A ring of elements: damage and harm from the elemental sources in RESISTS (fire, frost,
 * lightning, poison, acid and the like) is multiplied by 0.825 for each point of the wearer's
 * bonus.
 */
public class RingOfElements extends Ring {

	//the elemental sources the ring guards against
	public static final HashSet<Class> RESISTS = new HashSet<>();
	static {
		// The set mixes buff classes, blob classes and a trap class; resist() matches with
		// isAssignableFrom, so subclasses of any entry count as well.
		RESISTS.add( Burning.class );
		RESISTS.add( Chill.class );
		RESISTS.add( Frost.class );
		RESISTS.add( Ooze.class );
		RESISTS.add( Poison.class );
		RESISTS.add( Corrosion.class );
		RESISTS.add( ElectricalAdhesion.class );

		RESISTS.add( Fire.class );
		RESISTS.add( Inferno.class );
		RESISTS.add( Freezing.class );
		RESISTS.add( Blizzard.class );
		RESISTS.add( Electricity.class );
		RESISTS.add( ToxicGas.class );
		RESISTS.add( CorrosiveGas.class );

		RESISTS.add( DisintegrationTrap.class );
	}

	@Override
	protected String statsInfo() {
		if (isIdentified()) {
			// Example: a solo bonus of 2 gives 0.825^2 = 0.680625, so (1 - 0.680625) * 100 =
			// 31.94, shown as 32.
			return Messages.get( this, "stats", Math.round( (1f - Math.pow( 0.825f, soloBuffedBonus() )) * 100f ) );
		} else {
			return Messages.get( this, "typical_stats", 17 );
		}
	}

	//the share of harm from the effect the target still takes
	public static float resist( Char target, Class effect ){
		// A zero bonus returns before scanning the set; a negative bonus passes this check and
		// gives a factor above 1, e.g. -1 gives 1 / 0.825 ≈ 1.21.
		if (getBuffedBonus( target, Resistance.class ) == 0) return 1f;

		for (Class c : RESISTS){
			// The first matching entry returns, and every match yields the same factor, so the
			// HashSet's iteration order does not change the result.
			if (c.isAssignableFrom( effect )){
				// Example: a bonus of 3 gives 0.825^3 ≈ 0.5615, so the target takes about 56% of
				// the harm.
				return (float)Math.pow( 0.825f, getBuffedBonus( target, Resistance.class ) );
			}
		}

		return 1f;
	}

	@Override
	protected RingBuff buff() {
		return new Resistance();
	}

	/**
	 * resist() reads the bonus by this class, so only bonus carried through Resistance counts
	 * against elements.
	 */
	public class Resistance extends RingBuff {
	}
}
