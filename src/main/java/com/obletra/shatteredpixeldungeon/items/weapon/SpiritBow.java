package com.obletra.shatteredpixeldungeon.items.weapon;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A bow that conjures its own arrows: SHOOT fires a spirit arrow at a cell. The arrow hits with
 * the bow's damage, enchantment and accuracy, and vanishes after the shot. The bow grows with the
 * hero's level instead of with upgrades.
 */
public class SpiritBow extends Weapon {

	public static final String AC_SHOOT = "SHOOT";

	{
		image = ItemSpriteSheet.SPIRIT_BOW;

		defaultAction = AC_SHOOT;
		usesTargeting = true;

		unique = true;
		bones = false;

		setDamageTypeId("PIERCE_TYPE");
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.remove( AC_EQUIP );
		actions.add( AC_SHOOT );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_SHOOT )) {

			curUser = hero;
			curItem = this;
			GameScene.selectCell( shooter );

		}
	}

	//the hero's level makes the bow stronger: one level of the bow for every three hero levels
	@Override
	public int buffedLvl() {
		return level() + (Dungeon.hero != null ? Dungeon.hero.lvl / 3 : 0);
	}

	@Override
	public int min( int lvl ) {
		return 1 + lvl;
	}

	@Override
	public int max( int lvl ) {
		return 6 + 2 * lvl;
	}

	@Override
	public int STRReq( int lvl ) {
		return STRReq( 1, lvl );
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	public SpiritArrow knockArrow() {
		return new SpiritArrow();
	}

	private CellSelector.Listener shooter = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer target ) {
			if (target != null) {
				knockArrow().shoot( curUser, target );
			}
		}

		@Override
		public String prompt() {
			return Messages.get( SpiritBow.class, "prompt" );
		}
	};

	/**
	 * A conjured arrow. Its damage, enchantment, procs and accuracy are the bow's; it is never
	 * carried and leaves nothing behind.
	 */
	public class SpiritArrow extends MissileWeapon {

		{
			image = ItemSpriteSheet.SPIRIT_ARROW;
			hitSound = "sounds/hit_arrow.mp3";

			setDamageTypeId( "PIERCE_TYPE" );
		}

		@Override
		public int damageRoll( Char owner ) {
			return SpiritBow.this.damageRoll( owner );
		}

		@Override
		public int min( int lvl ) {
			return SpiritBow.this.min();
		}

		@Override
		public int max( int lvl ) {
			return SpiritBow.this.max();
		}

		@Override
		public int STRReq( int lvl ) {
			return SpiritBow.this.STRReq();
		}

		@Override
		public boolean hasEnchant( Class<? extends Enchantment> type, Char owner ) {
			return SpiritBow.this.hasEnchant( type, owner );
		}

		@Override
		public int proc( Char attacker, Char defender, int damage ) {
			return SpiritBow.this.proc( attacker, defender, damage );
		}

		@Override
		public float accuracyFactor( Char owner, Char target ) {
			return SpiritBow.this.accuracyFactor( owner, target );
		}

		@Override
		public void throwSound() {
			Sample.INSTANCE.play( "sounds/atk_spiritbow.mp3", 1, Random.Float( 0.87f, 1.15f ) );
		}

		//fires at the cell; the arrow hits whatever stands where it stops, or fades
		public void shoot( final Hero hero, int target ) {
			final int cell = throwPos( hero, target );
			hero.busy();
			hero.sprite.zap( cell );
			throwSound();

			final Char enemy = Actor.findChar( cell );
			QuickSlotButton.target( enemy );

			final float delay = hero.attackDelay();
			final SpiritArrow arrow = this;
			Callback callback = new Callback() {
				@Override
				public void call() {
					curUser = hero;
					if (enemy != null && enemy != hero && enemy.isAlive()) {
						hero.shoot( enemy, arrow );
					}
					hero.spendAndNext( delay );
				}
			};

			MissileSprite sprite = (MissileSprite) hero.sprite.parent.recycle( MissileSprite.class );
			sprite.reset( hero.pos, cell, this, callback );
		}
	}
}
