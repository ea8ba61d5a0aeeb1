package com.obletra.shatteredpixeldungeon.items.potions;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.ItemStatusHandler;
import com.obletra.shatteredpixeldungeon.items.LabelledItem;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A potion is drunk or thrown. Thrown, it shatters where it lands; drunk, it applies its effect
 * to the drinker, and a potion meant for throwing shatters on the drinker instead. Every run
 * gives each kind of potion a random colour; a kind stays unknown (shown by its colour) until it
 * is identified, and then every potion of that kind is known.
 */
public class Potion extends LabelledItem {

	public static final String AC_DRINK = "DRINK";

	private static final float TIME_TO_DRINK = 1f;

	//the kinds of potion that get a colour in each run
	private static final Class<?>[] potions = {
			PotionOfHealing.class,
			PotionOfExperience.class,
			PotionOfToxicGas.class,
			PotionOfParalyticGas.class,
			PotionOfLiquidFlame.class,
			PotionOfLevitation.class,
			PotionOfStrength.class,
			PotionOfMindVision.class,
			PotionOfFrost.class,
			PotionOfPurity.class,
			PotionOfInvisibility.class,
			PotionOfHaste.class
	};

	//the colours, with the frame of the bottle of that colour
	private static final LinkedHashMap<String, Integer> colors = new LinkedHashMap<String, Integer>() {
		{
			put( "crimson", ItemSpriteSheet.POTION_CRIMSON );
			put( "amber", ItemSpriteSheet.POTION_AMBER );
			put( "golden", ItemSpriteSheet.POTION_GOLDEN );
			put( "jade", ItemSpriteSheet.POTION_JADE );
			put( "turquoise", ItemSpriteSheet.POTION_TURQUOISE );
			put( "azure", ItemSpriteSheet.POTION_AZURE );
			put( "indigo", ItemSpriteSheet.POTION_INDIGO );
			put( "magenta", ItemSpriteSheet.POTION_MAGENTA );
			put( "bistre", ItemSpriteSheet.POTION_BISTRE );
			put( "charcoal", ItemSpriteSheet.POTION_CHARCOAL );
			put( "silver", ItemSpriteSheet.POTION_SILVER );
			put( "ivory", ItemSpriteSheet.POTION_IVORY );
		}
	};

	protected static ItemStatusHandler<Potion> handler;

	protected String color;

	//the mark drawn on a known potion
	public int icon;

	//how likely and how strongly drinking or throwing it triggers the potion talents
	protected float talentFactor = 1;
	protected float talentChance = 1;

	{
		stackable = true;
		defaultAction = AC_DRINK;
	}

	public Potion() {
		super();
		reset();
	}

	//gives every kind of potion a fresh random colour; called when a new run starts
	@SuppressWarnings("unchecked")
	public static void initColors() {
		handler = new ItemStatusHandler<>( (Class<? extends Potion>[]) potions, colors );
	}

	public static void save( Bundle bundle ) {
		handler.save( bundle );
	}

	@SuppressWarnings("unchecked")
	public static void restore( Bundle bundle ) {
		handler = new ItemStatusHandler<>( (Class<? extends Potion>[]) potions, colors, bundle );
	}

	public static HashSet<Class<? extends Potion>> getKnown() {
		return handler.known();
	}

	public static HashSet<Class<? extends Potion>> getUnknown() {
		return handler.unknown();
	}

	public static boolean allKnown() {
		return handler != null && handler.known().size() == potions.length;
	}

	//the amount of gas a gas potion gives, scaled by the hero's relics
	public static int gasVolume( int base ) {
		if (Dungeon.hero == null) {
			return base;
		}
		return Math.round( base * RelicHooks.gasPotionMultiplier( Dungeon.hero ) );
	}

	//takes the colour and frame of this kind from the current run
	public void reset() {
		if (handler != null && handler.contains( this )) {
			image = handler.image( this );
			color = handler.label( this );
		} else {
			image = ItemSpriteSheet.POTION_CRIMSON;
			color = "crimson";
		}
	}

	//a potion that needs no identifying to be used and shows the plain bottle
	public void anonymize() {
		if (!isKnown()) {
			image = ItemSpriteSheet.POTION_HOLDER;
		}
		anonymous = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_DRINK );
		return actions;
	}

	@Override
	public void execute( final Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_DRINK )) {
			drink( hero );
		}
	}

	public void drink( Hero hero ) {

		detach( hero.belongings.backpack );

		hero.spend( TIME_TO_DRINK );
		hero.busy();
		apply( hero );

		Sample.INSTANCE.play( Assets.Sounds.DRINK );

		hero.sprite.operate( hero.pos );

		if (!anonymous) {
			Catalog.countUse( getClass() );
			if (Random.Float() < talentChance) {
				Talent.onPotionUsed( hero, hero.pos, talentFactor );
			}
		}
	}

	@Override
	public void onThrow( int cell ) {
		//a potion that falls into a chasm is lost unbroken
		if (Dungeon.level.pit[cell]) {
			super.onThrow( cell );
		} else {
			shatter( cell );

			if (!anonymous) {
				Catalog.countUse( getClass() );
				if (Random.Float() < talentChance) {
					Talent.onPotionUsed( curUser, cell, talentFactor );
				}
			}
		}
	}

	//what drinking does; a potion meant for throwing shatters on the drinker
	public void apply( Hero hero ) {
		shatter( hero.pos );
	}

	//what breaking the potion at cell does; by default only a splash
	public void shatter( int cell ) {
		splash( cell );
		if (Dungeon.level.heroFOV[cell]) {
			GLog.i( Messages.get( Potion.class, "shatter" ) );
			Sample.INSTANCE.play( Assets.Sounds.SHATTER );
		}
	}

	//the liquid puts out fire in the cell and on whoever stands there
	protected void splash( int cell ) {

		Blob fire = Dungeon.level.blobs.get( Fire.class );
		if (fire != null && fire.volume > 0) {
			fire.clear( cell );
		}

		Char ch = Actor.findChar( cell );
		if (ch != null) {
			Buff.detach( ch, Burning.class );
		}

		Splash.at( cell, splashColor(), 5 );
	}

	public int splashColor() {
		return anonymous ? 0x00AAFF : ItemSprite.pick( image, 5, 9 );
	}

	@Override
	protected ItemStatusHandler<?> labels() {
		return handler;
	}

	@Override
	public String name() {
		return isKnown() ? super.name() : Messages.get( Potion.class, color );
	}

	@Override
	public String desc() {
		return isKnown() ? super.desc() : Messages.get( Potion.class, "unknown_desc" );
	}

	@Override
	public int value() {
		return 30 * quantity;
	}

	@Override
	public int energyVal() {
		return 6 * quantity;
	}
}
