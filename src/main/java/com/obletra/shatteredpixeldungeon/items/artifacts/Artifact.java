package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEnergy;
import com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * An artifact, worn in the artifact slot. It grows by levels up to its levelCap (each kind its
 * own cap), and most kinds keep a charge up to chargeCap that refills over time while worn and
 * that their actions spend. While worn, the artifact's passive buff acts on the wearer; its
 * actions may start an active buff. A cursed artifact works against its wearer.
 */
public class Artifact extends EquipableItem {

	protected Buff passiveBuff;
	protected Buff activeBuff;

	//the highest level the artifact can reach
	protected int levelCap = 0;

	//the charge the artifact holds, and its most
	protected int charge = 0;
	protected float partialCharge = 0;
	protected int chargeCap = 0;

	{
		image = ItemSpriteSheet.ARTIFACT_HOLDER;

		unique = true;
		bones = false;
	}

	@Override
	public boolean doEquip( final Hero hero ) {

		detach( hero.belongings.backpack );

		if (hero.belongings.artifact == null || hero.belongings.artifact.doUnequip( hero, true, false )) {

			hero.belongings.artifact = this;

			identify();
			if (cursed) {
				equipCursed( hero );
				GLog.n( Messages.get( Artifact.class, "cursed_worn" ) );
			}

			activate( hero );
			updateQuickslot();

			hero.spendAndNext( timeToEquip( hero ) );
			return true;

		} else {

			collect( hero.belongings.backpack );
			return false;

		}
	}

	@Override
	public void activate( Char ch ) {
		if (passiveBuff != null) {
			passiveBuff.detach();
		}
		passiveBuff = passiveBuff();
		if (passiveBuff != null) {
			passiveBuff.attachTo( ch );
		}
	}

	@Override
	public boolean doUnequip( Hero hero, boolean collect, boolean single ) {
		if (super.doUnequip( hero, collect, single )) {

			if (hero.belongings.artifact == this) {
				hero.belongings.artifact = null;
			}

			if (passiveBuff != null) {
				passiveBuff.detach();
				passiveBuff = null;
			}

			if (activeBuff != null) {
				activeBuff.detach();
				activeBuff = null;
			}

			return true;

		} else {

			return false;

		}
	}

	@Override
	public boolean isEquipped( Hero hero ) {
		return hero != null && hero.belongings.artifact() == this;
	}

	//a charged action is offered while the artifact is worn, charged and not cursed
	protected boolean chargedActionShown( Hero hero ) {
		return isEquipped( hero ) && charge > 0 && !cursed;
	}

	//whether a charged action may go ahead; where it may not, the hero is told why
	protected boolean chargedActionReady( Hero hero ) {
		if (!isEquipped( hero )) {
			GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
		} else if (charge < 1) {
			GLog.i( Messages.get( this, "no_charge" ) );
		} else if (cursed) {
			GLog.w( Messages.get( this, "cursed" ) );
		} else {
			return true;
		}
		return false;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	//raises the level by one, up to the cap
	@Override
	public Item upgrade() {
		if (level() < levelCap) {
			super.upgrade();
		}
		chargeCap = chargeCapAt( level() );
		return this;
	}

	//the charge cap at a level; the cap as it is where it does not grow with the level
	protected int chargeCapAt( int lvl ) {
		return chargeCap;
	}

	//the level shown to the player runs from 0 to 10 whatever the cap
	@Override
	public int visiblyUpgraded() {
		return levelKnown && levelCap > 0 ? Math.round( (level() * 10) / (float)levelCap ) : 0;
	}

	//artifacts identify themselves when worn
	@Override
	public boolean isIdentified() {
		return levelKnown && cursedKnown;
	}

	@Override
	public String info() {
		String info = super.info();

		if (cursed && cursedKnown && !isEquipped( Dungeon.hero )) {
			info += "\n\n" + Messages.get( Artifact.class, "curse_known" );
		} else if (!isIdentified() && cursedKnown && !isEquipped( Dungeon.hero )) {
			info += "\n\n" + Messages.get( Artifact.class, "not_cursed" );
		}

		return info;
	}

	@Override
	public String status() {
		if (levelKnown && chargeCap > 0) {
			return charge + "/" + chargeCap;
		}
		return null;
	}

	@Override
	public Item random() {
		//30% of artifacts come cursed, more with a parchment scrap
		if (Random.Float() < 0.3f * ParchmentScrap.curseChanceMultiplier()) {
			cursed = true;
		}
		return this;
	}

	@Override
	public int value() {
		int price = 100;
		if (level() > 0) {
			price += 20 * visiblyUpgraded();
		}
		if (cursed && cursedKnown) {
			price /= 2;
		}
		if (price < 1) {
			price = 1;
		}
		return price;
	}

	//the buff the artifact keeps on its wearer; null when it has none
	protected ArtifactBuff passiveBuff() {
		return null;
	}

	//the charge the artifact gains over a turn of a given length while worn; at most chargeCap
	protected void gainCharge( float amount ){
		if (charge >= chargeCap) {
			partialCharge = 0;
			return;
		}
		partialCharge += amount;
		while (partialCharge >= 1 && charge < chargeCap) {
			partialCharge--;
			charge++;
			updateQuickslot();
		}
		if (charge >= chargeCap) {
			partialCharge = 0;
		}
	}

	private static final String CHARGE         = "charge";
	private static final String PARTIAL_CHARGE = "partialcharge";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( CHARGE, charge );
		bundle.put( PARTIAL_CHARGE, partialCharge );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		charge = bundle.getInt( CHARGE );
		partialCharge = bundle.getFloat( PARTIAL_CHARGE );
		chargeCap = chargeCapAt( level() );
	}

	/**
	 * A buff an artifact keeps on its wearer. It knows the artifact's level and curse, and
	 * recharges the artifact each turn (faster with a ring of energy or an artifact recharge,
	 * not at all under magic immunity or a curse).
	 */
	public class ArtifactBuff extends Buff {

		{
			type = buffType.NEUTRAL;
		}

		public int itemLevel() {
			return level();
		}

		public boolean isCursed() {
			return cursed;
		}

		//the charge gained each turn before multipliers; 0 for an artifact without charge
		protected float chargePerTurn() {
			return 0;
		}

		@Override
		public boolean act() {
			if (!isCursed() && target.buff( MagicImmune.class ) == null) {
				float gain = chargePerTurn();
				if (gain > 0) {
					gain *= RingOfEnergy.artifactChargeMultiplier( target );
					if (target.buff( ArtifactRecharge.class ) != null) {
						gain += 0.25f;
					}
					gainCharge( gain );
				}
			}
			spend( TICK );
			return true;
		}

		public Artifact artifact() {
			return Artifact.this;
		}
	}
}
