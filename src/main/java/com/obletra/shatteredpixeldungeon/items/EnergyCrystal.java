/*
 * doPickUp always returns true after crediting Dungeon.energy, so the crystals never reach the
 * pack. energyVal reports the same quantity.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * Alchemical energy in solid form. Picking it up adds the quantity to the run's energy instead of
 * putting the crystals in the pack.
 */
public class EnergyCrystal extends Item {

	{
		image = ItemSpriteSheet.ENERGY;
		stackable = true;
	}

	public EnergyCrystal() {
		this( 1 );
	}

	public EnergyCrystal( int value ) {
		this.quantity = value;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		// No inherited actions are offered, since super.actions is not called.
		return new ArrayList<>();
	}

	@Override
	public boolean doPickUp( Hero hero, int pos ) {

		// A stack of 5 adds 5 to the energy and shows 5 over the hero.
		Dungeon.energy += quantity;

		GameScene.pickUp( this, pos );
		hero.sprite.showStatus( 0x44CCFF, Integer.toString( quantity ) );
		hero.spendAndNext( TIME_TO_PICK_UP );

		Sample.INSTANCE.play( "sounds/item.mp3" );
		updateQuickslot();

		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int energyVal() {
		return quantity;
	}
}
