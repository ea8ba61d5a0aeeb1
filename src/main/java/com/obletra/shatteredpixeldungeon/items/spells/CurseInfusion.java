package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * Infuses a weapon the caster chooses with a curse, and with the dark power that comes with it:
 * the weapon is cursed, gains a curse enchantment and one level.
 */
public class CurseInfusion extends Item {

	public static final String AC_CAST = "CAST";

	{
		image = ItemSpriteSheet.CURSE_INFUSE;

		stackable = true;
		defaultAction = AC_CAST;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_CAST );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_CAST )) {
			curUser = hero;
			curItem = this;
			GameScene.selectItem( itemSelector );
		}
	}

	private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

		@Override
		public String textPrompt() {
			return Messages.get( CurseInfusion.class, "prompt" );
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable( Item item ) {
			return item instanceof Weapon;
		}

		@Override
		public void onSelect( Item item ) {
			if (!(item instanceof Weapon)) {
				return;
			}

			Weapon weapon = (Weapon) item;
			weapon.enchant( Weapon.Enchantment.randomCurse() );
			weapon.cursed = true;
			weapon.cursedKnown = true;
			weapon.upgrade();

			curItem.detach( curUser.belongings.backpack );
			Catalog.countUse( CurseInfusion.class );

			CellEmitter.get( curUser.pos ).burst( ShadowParticle.UP, 5 );
			Sample.INSTANCE.play( Assets.Sounds.MELD );
			curUser.sprite.operate( curUser.pos );
			curUser.spendAndNext( 1f );

			GLog.w( Messages.get( CurseInfusion.class, "infused", weapon.name() ) );
			updateQuickslot();
		}
	};

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 60 * quantity;
	}
}
