package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Coins. The quantity is the amount; picking them up adds it to the run's gold instead of
 * putting the coins in the pack.
 */
public class Gold extends Item {

	{
		image = ItemSpriteSheet.GOLD;
		stackable = true;
	}

	public Gold() {
		this( 1 );
	}

	public Gold( int value ) {
		this.quantity = value;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		return new ArrayList<>();
	}

	@Override
	public boolean doPickUp( Hero hero, int pos ) {

		Dungeon.gold += quantity;
		Statistics.goldCollected += quantity;

		GameScene.pickUp( this, pos );
		hero.sprite.showStatus( 0xFFFF00, Integer.toString( quantity ) );
		hero.spendAndNext( TIME_TO_PICK_UP );

		Sample.INSTANCE.play( "sounds/gold.mp3", 1, 1, Random.Float( 0.9f, 1.1f ) );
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

	//a pile worth more on deeper floors
	@Override
	public Item random() {
		quantity = Random.IntRange( 30 + Dungeon.depth * 10, 60 + Dungeon.depth * 20 );
		return this;
	}
}
