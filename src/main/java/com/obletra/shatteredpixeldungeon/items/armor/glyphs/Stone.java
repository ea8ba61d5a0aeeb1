/*
 * An armor glyph that reduces incoming damage by how likely the wearer was to dodge the attack.
 * Both sides' accuracy and evasion are read while the testing flag is raised, then adjusted by the
 * same buff multipliers. The evasion-to-accuracy ratio is mapped onto a reduction factor between
 * 0.25 and 1.
 */
package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Daze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hex;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.trinkets.FerretTuft;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.utils.GameMath;

public class Stone extends Armor.Glyph {
	
	private static ItemSprite.Glowing GREY = new ItemSprite.Glowing( 0x222222 );
	
	@Override
	public ItemSprite.Glowing glowing() {
		return GREY;
	}
	/**
	 * Other code can read this through testingEvasion() during the two skill reads; it must be
	 * lowered again before the method continues.
	 */
	private static boolean testing = false;

	public static boolean testingEvasion(){
		return testing;
	}

	@Override
	public int proc(Armor armor, Char attacker, Char defender, int damage) {

		testing = true; //do some minor stat interception to get a more useful evasion value
		float enemyAtk = attacker.attackSkill(defender);
		float defEvasion = defender.defenseSkill(attacker);
		testing = false;

		// The same Bless, Hex, Daze, champion and ascension multipliers are applied to each side,
		// so equal buffs on both sides cancel out in the ratio.
		if (attacker.buff( Bless.class ) != null)       enemyAtk *= 1.25f;
		if (attacker.buff( Hex.class ) != null)         enemyAtk *= 0.8f;
		if (attacker.buff( Daze.class ) != null)        enemyAtk *= 0.5f;
		for (ChampionEnemy buff : attacker.buffs(ChampionEnemy.class)){
			enemyAtk *= buff.evasionAndAccuracyFactor();
		}
		enemyAtk *= AscensionChallenge.statModifier(attacker);

		if (defender.buff( Bless.class ) != null)       defEvasion *= 1.25f;
		if (defender.buff( Hex.class ) != null)         defEvasion *= 0.8f;
		if (defender.buff( Daze.class ) != null)        defEvasion *= 0.5f;
		for (ChampionEnemy buff : defender.buffs(ChampionEnemy.class)){
			defEvasion *= buff.evasionAndAccuracyFactor();
		}
		defEvasion *= AscensionChallenge.statModifier(defender);
		// Only the defender's evasion gets the FerretTuft multiplier.
		defEvasion *= FerretTuft.evasionMultiplier();

		float effectiveEvasion = defEvasion * genericProcChanceMultiplier(defender);

		//map the evasion/accuracy ratio onto a 0-1 scale, 0.5 when they are equal
		if (effectiveEvasion >= enemyAtk){
			effectiveEvasion = enemyAtk / effectiveEvasion / 2f;
		} else {
			effectiveEvasion = 1f - effectiveEvasion / enemyAtk / 2f;
		}
		// Rescaling 0.25 gives (0.75+1)/4 = 0.4375, and 0.75 gives 0.8125, so a stronger defender
		// keeps less damage.
		effectiveEvasion*=3;
		effectiveEvasion+=1;
		effectiveEvasion/=4;

		// The factor is clamped to 0.25..1 and the result rounded up, so 10 damage at 0.4375
		// becomes ceil(4.375) = 5.
		return (int)Math.ceil(damage * GameMath.gate(0.25f, effectiveEvasion, 1));
	}
}
