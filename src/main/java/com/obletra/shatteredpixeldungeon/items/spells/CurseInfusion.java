/*
 * Lets the hero pick a weapon from the pack and makes it cursed and known to be cursed, with a
 * random curse enchantment and one extra level. Casting opens item selection; Spell's ItemChoice
 * drops cancelled or unfit picks before onChoose runs. onChoose changes the weapon, spends one
 * spell, plays the effects and passes a turn.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;

/**
 * Infuses a weapon the caster chooses with a curse, and with the dark power that comes with it:
 * the weapon is cursed, gains a curse enchantment and one level.
 */
public class CurseInfusion extends Spell {

	{
		image = ItemSpriteSheet.CURSE_INFUSE;
	}

	@Override
	protected void onCast( Hero hero ) {
		GameScene.selectItem( itemSelector );
	}

	private final WndBag.ItemSelector itemSelector = new ItemChoice() {

		@Override
		public boolean itemSelectable( Item item ) {
			// Any Weapon qualifies; nothing else in the pack can be picked.
			return item instanceof Weapon;
		}

		@Override
		protected void onChoose( Item item ) {
			Weapon weapon = (Weapon) item;
			weapon.enchant( Weapon.Enchantment.randomCurse() );
			weapon.cursed = true;
			// cursedKnown is set along with cursed, so the curse is known at once.
			weapon.cursedKnown = true;
			weapon.upgrade();

			// The spell is spent only after a weapon was actually changed; a cancelled selection
			// never reaches this point.
			useOne();

			CellEmitter.get( curUser.pos ).burst( ShadowParticle.UP, 5 );
			Sample.INSTANCE.play( Assets.Sounds.MELD );
			curUser.sprite.operate( curUser.pos );
			curUser.spendAndNext( 1f );

			GLog.w( Messages.get( CurseInfusion.class, "infused", weapon.name() ) );
			updateQuickslot();
		}
	};

	@Override
	public int value() {
		return 60 * quantity;
	}
}
