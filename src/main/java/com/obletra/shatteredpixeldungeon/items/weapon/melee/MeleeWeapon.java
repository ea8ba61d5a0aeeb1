package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.AimHeart;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.Collide;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.Harvest;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.PanProjectileBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.UmbrellaBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.materials.gems.GemItem;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Impact;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.PanProjectileType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.RapierType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SickleType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.UmbrellaType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WeaponType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * A melee weapon of a tier from 1 to 5: the tier sets damage, strength requirement and price.
 * Its weapon types add their on-hit effects and damage bonus to every hit. An equipped melee
 * weapon offers its ability to a duelist; the ability is up to each weapon.
 */
public class MeleeWeapon extends Weapon {

	public static final String AC_ABILITY = "ABILITY";

	public int tier;

	//the weapon types whose effects act on every hit, in the order they were added
	protected ArrayList<WeaponType> weaponTypes = new ArrayList<>();

	//the gem set into the weapon, if any
	private Class<? extends GemItem> gem = null;

	public void addWeaponType( WeaponType type ) {
		weaponTypes.add( type );
	}

	public boolean hasWeaponType( Class<? extends WeaponType> type ) {
		for (WeaponType t : weaponTypes) {
			if (type.isInstance( t )) return true;
		}
		return false;
	}

	@Override
	public int min( int lvl ) {
		return tier + lvl;
	}

	@Override
	public int max( int lvl ) {
		return 5 * (tier + 1) + lvl * (tier + 1);
	}

	@Override
	public int STRReq( int lvl ) {
		int req = STRReq( tier, lvl );
		if (masteryPotionBonus) {
			req -= 2;
		}
		return Math.max( 1, req );
	}

	//each weapon type may act on the hit and add its share of extra damage
	@Override
	public int proc( Char attacker, Char defender, int damage ) {
		float magnitude = 0f;
		for (WeaponType type : weaponTypes) {
			type.triggerEffect( attacker, defender, damage );
			magnitude += type.damageMag( damage );
		}
		if (magnitude != 0f) {
			damage = Math.max( 0, Math.round( damage * (1f + magnitude) ) );
		}
		return super.proc( attacker, defender, damage );
	}

	//the skill a weapon type gives: its button stays on the hero while a weapon of that type is held
	public Class<? extends SpecialWeaponBuffs> skillBuff() {
		if (hasWeaponType( SickleType.class ))        return Harvest.class;
		if (hasWeaponType( RapierType.class ))        return AimHeart.class;
		if (hasWeaponType( Impact.class ))            return Collide.class;
		if (hasWeaponType( UmbrellaType.class ))      return UmbrellaBuff.class;
		if (hasWeaponType( PanProjectileType.class )) return PanProjectileBuff.class;
		return null;
	}

	@Override
	public boolean doEquip( Hero hero ) {
		boolean equipped = super.doEquip( hero );
		Class<? extends SpecialWeaponBuffs> skill = skillBuff();
		if (equipped && skill != null && hero.buff( skill ) == null) {
			Buff.affect( hero, skill );
		}
		return equipped;
	}

	@Override
	public boolean doUnequip( Hero hero, boolean collect, boolean single ) {
		boolean unequipped = super.doUnequip( hero, collect, single );
		Class<? extends SpecialWeaponBuffs> skill = skillBuff();
		if (unequipped && skill != null && hero.buff( skill ) != null) {
			//the other hand may still hold a weapon with the same skill
			for (KindOfWeapon other : new KindOfWeapon[]{ hero.belongings.weapon, hero.belongings.secondWep }) {
				if (other != this && other instanceof MeleeWeapon && ((MeleeWeapon) other).skillBuff() == skill) {
					return unequipped;
				}
			}
			hero.buff( skill ).detach();
		}
		return unequipped;
	}

	//sets a gem into the weapon; a weapon holds one gem
	public boolean applyGem( GemItem gemItem ) {
		if (gemItem == null || gem != null) {
			return false;
		}
		gem = gemItem.getClass();
		updateQuickslot();
		return true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (isEquipped( hero ) && hero.heroClass == HeroClass.DUELIST) {
			actions.add( AC_ABILITY );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_ABILITY ) && isEquipped( hero )) {
			curUser = hero;
			curItem = this;
			if (targetingPrompt() == null) {
				duelistAbility( hero, hero.pos );
				updateQuickslot();
			} else {
				GameScene.selectCell( abilityTargeter );
			}
		}
	}

	//the prompt of a weapon whose ability needs a target cell; null when it needs none
	public String targetingPrompt() {
		return null;
	}

	//the weapon's ability; a weapon without one does nothing
	public void duelistAbility( Hero hero, Integer target ) {
	}

	//ability charges the use at the target costs
	public int baseChargeUse( Hero hero, Char target ) {
		return 1;
	}

	//marks the weapon as the one attacking while its ability runs
	public void beforeAbilityUsed( Hero hero, Char target ) {
		hero.belongings.abilityWeapon = this;
	}

	public void afterAbilityUsed( Hero hero ) {
		hero.belongings.abilityWeapon = null;
		updateQuickslot();
	}

	//the enemy an ability aimed at the cell can strike, or null (with a warning) when there is none
	protected static Char abilityTarget( Hero hero, Integer target, MeleeWeapon wep ) {
		if (target == null) {
			return null;
		}
		Char enemy = Actor.findChar( target );
		if (enemy == null || enemy == hero || hero.isCharmedBy( enemy ) || !Dungeon.level.heroFOV[target]) {
			GLog.w( Messages.get( MeleeWeapon.class, "ability_no_target" ) );
			return null;
		}
		//reach is measured with this weapon in hand
		hero.belongings.abilityWeapon = wep;
		boolean inReach = hero.canAttack( enemy );
		hero.belongings.abilityWeapon = null;
		if (!inReach) {
			GLog.w( Messages.get( MeleeWeapon.class, "ability_target_range" ) );
			return null;
		}
		return enemy;
	}

	public String abilityInfo() {
		return Messages.get( this, "ability_desc" );
	}

	//the ability's main number at the given level, shown next to upgrades
	public String upgradeAbilityStat( int level ) {
		return null;
	}

	//an extra paragraph of stats some weapons show under their damage
	public String statsInfo() {
		return "";
	}

	private static CellSelector.Listener abilityTargeter = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer cell ) {
			if (cell != null && curItem instanceof MeleeWeapon) {
				((MeleeWeapon) curItem).duelistAbility( curUser, cell );
				updateQuickslot();
			}
		}

		@Override
		public String prompt() {
			return curItem instanceof MeleeWeapon ? ((MeleeWeapon) curItem).targetingPrompt() : null;
		}
	};

	@Override
	public String info() {

		String info = desc();

		if (levelKnown) {
			info += "\n\n" + Messages.get( MeleeWeapon.class, "stats_known", tier,
					augment.damageFactor( min() ), augment.damageFactor( max() ), STRReq() );
			info += strengthInfo();
		} else {
			info += "\n\n" + Messages.get( MeleeWeapon.class, "stats_unknown", tier, min( 0 ), max( 0 ), STRReq( 0 ) );
			if (Dungeon.hero != null && STRReq( 0 ) > Dungeon.hero.STR()) {
				info += " " + Messages.get( MeleeWeapon.class, "probably_too_heavy" );
			}
		}

		String statsInfo = statsInfo();
		if (statsInfo != null && !statsInfo.isEmpty()) {
			info += "\n\n" + statsInfo;
		}

		info += augmentInfo();
		info += enchantInfo();

		if (coating != null) {
			info += "\n\n" + coating.desc();
		}

		if (gem != null) {
			info += "\n\n" + Messages.get( MeleeWeapon.class, "gem", Messages.get( gem, "name" ) );
		}

		if (cursed && isEquipped( Dungeon.hero )) {
			info += "\n\n" + Messages.get( Weapon.class, "cursed_worn" );
		} else if (cursedKnown && cursed) {
			info += "\n\n" + Messages.get( Weapon.class, "cursed" );
		} else if (!isIdentified() && cursedKnown) {
			info += "\n\n" + Messages.get( Weapon.class, "not_cursed" );
		}

		if (Dungeon.hero != null && Dungeon.hero.heroClass == HeroClass.DUELIST) {
			info += "\n\n" + abilityInfo();
		}

		return info;
	}

	//20 gold a tier, half again with a good enchantment, halved when known cursed, times
	//(level + 1) for a known upgraded weapon
	@Override
	public int value() {
		int price = 20 * tier;
		if (hasGoodEnchant()) {
			price *= 1.5;
		}
		if (cursedKnown && (cursed || hasCurseEnchant())) {
			price /= 2;
		}
		if (levelKnown && level() > 0) {
			price *= (level() + 1);
		}
		return Math.max( 1, price );
	}

	private static final String GEM = "gem";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		if (gem != null) {
			bundle.put( GEM, gem );
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( GEM )) {
			gem = (Class<? extends GemItem>) bundle.getClass( GEM );
		}
	}
}
