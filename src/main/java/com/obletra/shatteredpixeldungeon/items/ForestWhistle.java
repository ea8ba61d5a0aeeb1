/*
 * A unique, non-upgradable item that holds up to three charges and has a lifetime limit of nine
 * uses; blowing it lashes a visible char with vines and pushes it. Charges come back lazily:
 * settle works out how many charges were regained from the clock time elapsed since chargeStart,
 * and updateCharges applies that result whenever charges are read or the hero acts. execute checks
 * the item's state before opening the cell selector, and the selector's listener checks again
 * before calling lash. lash picks a push direction, spends a use through consumeUse, plays the
 * effect and throws the target when the effect's callback fires.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.VineLash;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.VineLashGeometry;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class ForestWhistle extends Item implements CustomItemTexture, WorldAndDropHook
{
	private static final int CHARGE_LIMIT = 3;
	private static final float RECHARGE_TIME = 100f;
	private static final int MAX_USES = 9;
	private static final int PUSH_EXTRA = 3;

	private int charges = CHARGE_LIMIT;
	/**
	 * A negative value means no recharge timer is running; settle and consumeUse both test for it.
	 */
	private float chargeStart = -1;
	private int uses = 0;

	{
		image = 51;
		stackable = false;
		unique = true;
		defaultAction = AC_BLOW;
	}

	public ForestWhistle() {
	}

	// Regains one charge per RECHARGE_TIME since chargeStart; returns { charges, chargeStart }.
	public static float[] settle( int charges, float chargeStart, float time ) {
		// When the charges are full or the timer is idle, the current time becomes the new start,
		// so an idle timer below full begins counting from now.
		if (charges >= CHARGE_LIMIT || chargeStart < 0) {
			return new float[]{ Math.min(charges, CHARGE_LIMIT), time };
		}
		// Only whole recharge periods count. For example, 0 charges with a start of 50 at time 180
		// gives a gain of 1 and a start of 150, which keeps 30 units of progress toward the next
		// charge.
		int gain = (int) ((time - chargeStart) / RECHARGE_TIME);
		if (gain <= 0) {
			return new float[]{ charges, chargeStart };
		}
		charges += gain;
		chargeStart += gain * RECHARGE_TIME;
		// Once full, leftover progress is dropped. For example, 1 charge with a start of 50 at
		// time 260 gains 2, is capped at 3, and the start becomes 260.
		if (charges >= CHARGE_LIMIT) {
			charges = CHARGE_LIMIT;
			chargeStart = time;
		}
		return new float[]{ charges, chargeStart };
	}

	// Cells the target can be pushed along the trajectory before hitting an obstacle or another char.
	public static int pushableCells( Char ch, Ballistica trajectory, int pushExtra ) {
		// The push distance can never be longer than the trajectory.
		int pushable = Math.min(trajectory.dist, pushExtra);
		// A LARGE char stops just before the first cell on the path that is not open space.
		if (Char.hasProp(ch, Char.Property.LARGE)) {
			for (int i = 1; i <= pushable; i++) {
				if (!Dungeon.level.openSpace[trajectory.path.get(i)]) {
					pushable = i - 1;
					break;
				}
			}
		}
		// If another char stands on the final cell, the push stops one cell short.
		if (pushable > 0 && Actor.findChar(trajectory.path.get(pushable)) != null) {
			pushable--;
		}
		return Math.max(0, pushable);
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_BLOW);
		return actions;
	}

	private static final String AC_BLOW = "BLOW";

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	public int charges() {
		updateCharges();
		return charges;
	}

	public int usesLeft() {
		return Math.max(0, MAX_USES - uses);
	}

	public boolean exhausted() {
		return uses >= MAX_USES;
	}

	private void lash( Hero hero, Char ch ) {
		Level level = Dungeon.level;
		int w = level.width();
		int from = ch.pos;
		int to = hero.pos;
		// Gives the chooser the hero's and target's coordinates, the grid size, a scorer that
		// counts pushable cells toward a candidate end, and a random sign.
		VineLashGeometry.Result fit =
				VineLashGeometry.choose(
						to % w, to / w,
						from % w, from / w,
						w, level.height(),
						(originX, originY, endX, endY) ->
								pushableCells(ch, new Ballistica(from, endY * w + endX, Ballistica.MAGIC_BOLT), PUSH_EXTRA),
						Random.Int(2) == 0 ? 1 : -1);
		int pressureDepth = fit.endX + fit.endY * w;
		Ballistica pressure = new Ballistica(from, pressureDepth, Ballistica.MAGIC_BOLT);
		int pushable = pushableCells(ch, pressure, PUSH_EXTRA);
		// The lash's visual start is one cell past the last pushable cell, clamped to the end of
		// the path.
		int endIndex = Math.min(pushable + 1, pressure.path.size() - 1);
		to = pressure.path.get(endIndex);

		// The use is spent before the effect plays, so the count holds even if the target dies or
		// moves before the push.
		boolean broke = consumeUse(CrystalCraft.clockNow());
		Catalog.countUse(getClass());
		updateQuickslot();
		if (broke) {
			GLog.w(Messages.get(ForestWhistle.class, "worn_out"));
		}

		hero.sprite.operate(hero.pos);
		Sample.INSTANCE.play(Assets.Sounds.PLANT);
		Sample.INSTANCE.play(Assets.Sounds.TRAMPLE, 1f, Random.Float(0.8f, 0.9f));
		final ForestWhistle whistle = this;
		// The done flag makes the callback run only once, whether the effect or the fallback below
		// calls it.
		final Callback fxDone = new Callback() {
			private boolean done = false;

			@Override
			public void call() {
				if (done) {
					return;
				}
				done = true;
				// The throw happens only if the target is still alive and still on its original
				// cell.
				if (ch.isAlive() && ch.pos == from) {
					WandOfBlastWave.throwChar(ch, pressure, PUSH_EXTRA, false, false, whistle);
				}
				hero.spendAndNext(1f);
			}
		};
		hero.busy();
		VineLash fx = null;
		if (ch.sprite != null && ch.sprite.parent != null) {
			int presentedEnd = pressure.path.get(pushable);
			fx = new VineLash(to, ch, presentedEnd, fxDone);
			GameScene.effectGroup(fx);
		}
		// If no effect got attached to the scene, the callback runs right away so the hero's turn
		// still ends.
		if (fx == null || fx.parent == null) {
			fxDone.call();
		}
	}

	public boolean consumeUse( float now ) {
		uses++;
		charges--;
		if (exhausted()) {
			charges = 0;
			chargeStart = -1;
			return true;
		}
		// The timer starts when the first charge drops below full or when it was idle. Otherwise
		// the progress already made is kept, so going from 2 to 1 charge does not reset it.
		if (chargeStart < 0 || charges == CHARGE_LIMIT - 1) {
			chargeStart = now;
		}
		return false;
	}

	@Override
	public void onHeroAct( Hero hero ) {
		// The quickslot is refreshed only when the charge count actually changed.
		if (updateCharges()) {
			updateQuickslot();
		}
	}

	@Override
	public String status() {
		if (exhausted()) {
			return "0";
		}
		updateCharges();
		return charges + "/" + CHARGE_LIMIT;
	}

	@Override
	public int value() {
		return exhausted() ? 0 : 60;
	}

	@Override
	public String desc() {
		String info = Messages.get(
				this, "desc", CHARGE_LIMIT, Math.round(RECHARGE_TIME), CHARGE_LIMIT, MAX_USES
		);
		info = info + "\n\n" + Messages.get(this, "uses_left", usesLeft(), MAX_USES);
		return exhausted() ? info + "\n" + Messages.get(this, "exhausted_desc") : info;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute(hero, action);
		if (action.equals(AC_BLOW)) {
			// These are set for the listener, which reads curUser when the cell is picked.
			curUser = hero;
			curItem = this;
			if (exhausted()) {
				GLog.w(Messages.get(this, "exhausted"));
			} else if (charges() <= 0) {
				GLog.w(Messages.get(this, "no_charge"));
			} else {
				GameScene.selectCell(targeter);
			}
		}
	}

	private final CellSelector.Listener targeter = new CellSelector.Listener() {
		@Override
		public void onSelect( Integer target ) {
			if (target == null || curUser == null) {
				return;
			}
			final Char ch = Actor.findChar(target);
			// The target must be another char on a cell the hero can see.
			if (ch == null || ch == curUser || !Dungeon.level.heroFOV[target]) {
				GLog.w(Messages.get(ForestWhistle.class, "no_target"));
				return;
			}
			// State is checked again at selection time, since charges are settled against the
			// clock when they are read.
			if (exhausted()) {
				GLog.w(Messages.get(ForestWhistle.class, "exhausted"));
				return;
			}
			if (charges() <= 0) {
				GLog.w(Messages.get(ForestWhistle.class, "no_charge"));
				return;
			}
			lash(curUser, ch);
		}

		@Override
		public String prompt() {
			return Messages.get(ForestWhistle.class, "prompt");
		}
	};

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle(bundle);
		bundle.put("charges", charges);
		bundle.put("charge_start", chargeStart);
		bundle.put("uses", uses);
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle(bundle);
		charges = bundle.getInt("charges");
		chargeStart = bundle.getFloat("charge_start");
		uses = bundle.getInt("uses");
		// An exhausted whistle always loads with zero charges, whatever value was stored.
		if (exhausted()) {
			charges = 0;
		}
	}

	private boolean updateCharges() {
		return updateCharges(CrystalCraft.clockNow());
	}

	public boolean updateCharges( float now ) {
		// An exhausted whistle is held at zero charges and never gets any back.
		if (exhausted()) {
			boolean changed = charges != 0;
			charges = 0;
			return changed;
		}
		float[] settled = settle(charges, chargeStart, now);
		// This compares the settled count with the old one, which lets callers skip refreshing the
		// UI when nothing changed.
		boolean changed = (int) settled[0] != charges;
		charges = (int) settled[0];
		chargeStart = settled[1];
		return changed;
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/new_items.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return NewItemsSpriteSheet.film;
	}
}
