/*
 * A unique, single-use item whose WEAR action opens a subclass choice window, passing it this mask
 * and the hero. choose applies the picked subclass: it removes the mask, spends one turn, sets the
 * hero's subclass, starts its talents and runs any setup that subclass needs. choose reads the
 * hero from Item.curUser, which execute sets before the window opens. Picking the mask up also
 * validates the mastery badge.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Preparation;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.CrochetStriderBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrochetNeedle;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndChooseSubclass;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;

import java.util.ArrayList;

public class TengusMask extends Item {
	
	{
		image = ItemSpriteSheet.MASK;
		stackable = false;
		defaultAction = "WEAR";
		unique = true;
	}
	
	@Override
	public boolean isIdentified() {
		return true;
	}
	
	@Override
	public boolean isUpgradable() {
		return false;
	}
	
	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( "WEAR" );
		return actions;
	}

	public void choose( HeroSubClass charClass ){

		// The mask is removed from the backpack before the subclass changes.
		detach(Item.curUser.belongings.backpack);

		Catalog.countUse(getClass());
		Item.curUser.spend( 1f );
		Item.curUser.busy();

		Item.curUser.subClass = charClass;
		Talent.initSubclassTalents( Item.curUser );

		// A hero who is already invisible when becoming an assassin gets Preparation right away
		// instead of waiting for a new invisibility.
		if (charClass == HeroSubClass.ASSASSIN && Item.curUser.invisible > 0){
			Buff.affect(Item.curUser, Preparation.class);
		}

		// An existing DustChargeBuff is only notified of the change. No new buff is created here.
		if (charClass == HeroSubClass.DUST_WANDERER) {
			DustChargeBuff buff = Item.curUser.buff(DustChargeBuff.class);
			if (buff != null) buff.onSubclassChanged();
		}

		// The strider buff is fetched or attached, and a starter CrochetNeedle is given only if
		// the hero has none. If the backpack cannot take the needle, it is dropped at the hero's
		// feet.
		if (charClass == HeroSubClass.DUST_STRIDER) {
			CrochetStriderBuff.getOrAttach(Item.curUser);
			if (Item.curUser.belongings.getItem(CrochetNeedle.class) == null) {
				MissileWeapon starter = new CrochetNeedle();
				if (!starter.collect(Item.curUser.belongings.backpack)) {
					Dungeon.level.drop(starter, Item.curUser.pos).sprite.drop();
				}
			}
			BuffIndicator.refreshHero();
		}

		Item.curUser.sprite.operate(Item.curUser.pos);
		Sample.INSTANCE.play("sounds/mastery.mp3");
		Emitter e = Item.curUser.sprite.centerEmitter();
		// The center emitter is narrowed to a 4 by 4 area, shifted 2 left and 6 up, before the
		// particles start.
		e.pos(e.x - 2, e.y - 6, 4, 4);

		e.start(Speck.factory(103), 0.05f, 20);

		GLog.p( Messages.get(this, "used") );
	}

	@Override
	public boolean doPickUp(Hero hero, int pos) {
		// The badge is validated before the pickup is handed to Item, so it runs whether or not
		// the pickup succeeds.
		Badges.validateMastery();
		return super.doPickUp(hero, pos);
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute( hero, action );

		if (action.equals( "WEAR" )){
			Item.curUser = hero;
			GameScene.show( new WndChooseSubclass( this, hero ) );
		}
	}
}
