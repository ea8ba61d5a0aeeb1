package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * A drop of healing water. A hurt hero drinks it on pickup; otherwise it fills a carried
 * waterskin, or goes to the pack (it is also water for cooking).
 */
public class Dewdrop extends Item {

	{
		image = ItemSpriteSheet.DEWDROP;
		stackable = true;
	}

	@Override
	public boolean doPickUp( Hero hero, int pos ) {

		// what charges on collected dew (the liquid bag) counts the drop
		GameHooks.triggerDewCollected( hero );

		if (hero.HP < hero.HT) {

			drink( hero, quantity );

			GameScene.pickUp( this, pos );
			Sample.INSTANCE.play( "sounds/dewdrop.mp3" );
			hero.spendAndNext( TIME_TO_PICK_UP );
			return true;

		}

		Waterskin skin = hero.belongings.getItem( Waterskin.class );
		if (skin != null && !skin.isFull()) {

			skin.collectDew( this );

			GameScene.pickUp( this, pos );
			Sample.INSTANCE.play( "sounds/dewdrop.mp3" );
			hero.spendAndNext( TIME_TO_PICK_UP );
			return true;

		}

		return super.doPickUp( hero, pos );
	}

	//each drop heals a twentieth of the hero's health, at least one point
	public static int healPerDrop( Hero hero ) {
		return Math.max( 1, Math.round( hero.HT / 20f ) );
	}

	public static void drink( Hero hero, int drops ) {
		int heal = Math.min( hero.HT - hero.HP, healPerDrop( hero ) * drops );
		if (heal > 0) {
			hero.HP += heal;
			hero.sprite.emitter().burst( Speck.factory( Speck.HEALING ), drops > 5 ? 2 : 1 );
			hero.sprite.showStatus( 0x00FF00, Integer.toString( heal ) );
		}
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}
}
