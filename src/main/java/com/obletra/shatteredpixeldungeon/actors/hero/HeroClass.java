package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Regeneration;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.WornShortsword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.DustBlade;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingPocketWatch;
import com.obletra.shatteredpixeldungeon.messages.Messages;

import java.util.Locale;

/**
 * The hero classes, each with its sprite sheet, subclasses and starting kit.
 */
public enum HeroClass {

	WARRIOR( HeroSubClass.BERSERKER, HeroSubClass.GLADIATOR ),
	MAGE,
	ROGUE( HeroSubClass.ASSASSIN ),
	HUNTRESS( HeroSubClass.SNIPER ),
	DUELIST,
	EI_V( HeroSubClass.DUST_WANDERER, HeroSubClass.DUST_STRIDER );

	private final HeroSubClass[] subClasses;

	HeroClass( HeroSubClass... subClasses ) {
		this.subClasses = subClasses;
	}

	// Gives the hero this class, its class talents and its starting kit.
	public void initHero( Hero hero ) {

		hero.heroClass = this;
		Talent.initClassTalents( hero );

		Armor armor = (Armor) new ClothArmor().identify();
		hero.belongings.armor = armor;

		KindOfWeapon weapon;
		if (this == EI_V) {
			weapon = (KindOfWeapon) new DustBlade().identify();
			new ThrowingPocketWatch().identify().collect( hero.belongings.backpack );
		} else {
			weapon = (KindOfWeapon) new WornShortsword().identify();
		}
		hero.belongings.weapon = weapon;

		hero.belongings.armor.activate( hero );
		hero.belongings.weapon.activate( hero );

		hero.updateHT( true );

		// hunger grows as turns pass
		Buff.affect( hero, Hunger.class );
		// the hero heals slowly as turns pass
		Buff.affect( hero, Regeneration.class );
		// the floor's weather warms or chills the hero
		Buff.affect( hero, Temperature.class );
	}

	public String title() {
		return Messages.get(HeroClass.class, name());
	}

	public String desc(){
		return Messages.get(HeroClass.class, name()+"_desc");
	}

	public HeroSubClass[] subClasses() {
		return subClasses;
	}

	// The sprite sheet of the class, e.g. "sprites/ei_v.png".
	public String spritesheet() {
		return "sprites/" + name().toLowerCase(Locale.ROOT) + ".png";
	}
}
