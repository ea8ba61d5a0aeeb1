/*
 * A negative, unannounced status that marks a character as held inside a MudAnaconda. Attaching it
 * sets the target's engulfed flag, and detaching it clears that flag and shows the sprite again.
 * Each turn, and on each tile tap by the swallowed hero, it checks that an anaconda is found and
 * alive and that the target still stands on the pinned cell, and it detaches if any of these
 * fails. While the hero is held, any tile tap becomes an attack on the anaconda's belly wall. The
 * dealt and turns counters drive the icon and description, and they are saved together with cell.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import hooks.GameHookDefaults;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class AnacondaSwallowed extends Buff implements WorldAndDropHook {

	{
		type = buffType.NEGATIVE;
		announced = false;
	}

	/**
	 * Counters read here for the icon, text and description. The cap of 40 used below is written
	 * as a literal in three places.
	 */
	public int dealt = 0;
	public int turns = 0;
	/**
	 * A value of -1 means no cell is pinned, so only the anaconda check applies.
	 */
	public int cell  = -1;

	/**
	 * True only for a non-null character that carries this buff, so a null character counts as
	 * outside.
	 */
	public static boolean inside(Char c){
		return c != null && c.buff(AnacondaSwallowed.class) != null;
	}

	@Override
	public boolean act() {
		MudAnaconda anaconda = MudAnaconda.find();
		// Once cell is set, any move off it ends the swallow. Refreshing the buff bar right after
		// detach removes the icon without waiting for the next redraw.
		if (anaconda == null || !anaconda.isAlive() || (cell >= 0 && target.pos != cell)) {
			detach();
			BuffIndicator.refreshHero();
			return true;
		}
		spend(1f);
		return true;
	}

	@Override
	public boolean onTileInteract(Hero hero, int tile) {
		// Only the swallowed hero's taps are redirected. Returning false leaves the tap to normal
		// handling.
		if (hero != target) return false;
		MudAnaconda a = MudAnaconda.find();
		if (a == null || !a.isAlive() || (cell >= 0 && hero.pos != cell)) {
			detach();
			BuffIndicator.refreshHero();
			return false;
		}
		Char bw = a.bellyWall();
		// If there is no belly wall, the tap goes to normal handling instead of being swallowed
		// silently.
		if (bw == null) return false;
		// Replacing curAction turns whatever the tap would have done into a melee attack on the
		// wall. Returning true marks the tap as handled.
		hero.curAction = new HeroAction.Attack(bw);
		return true;
	}

	@Override
	public boolean attachTo(Char target) {
		// The engulfed flag is set only when the base attach succeeds, so a rejected attach leaves
		// the character unchanged.
		if (super.attachTo(target)){
			target.engulfed = true;
			return true;
		}
		return false;
	}

	@Override
	public final void onItemThrowLanded(Hero hero, Item item, int endCell, boolean collided) { WorldAndDropHooks.onItemDrop(this, hero, item, endCell, collided);}

	@Override
	public final int  hookPriority()                                                         { return GameHookDefaults.getDefaultValue(this);}

	@Override
	public final boolean onBuffAdd(Char subject, Buff newBuff)                                 { return WorldAndDropHooks.allowBuffAttach(this, subject, newBuff);}

	@Override
	public final boolean onBuffAffect(Char subject, Buff oldBuff)                              { return WorldAndDropHooks.allowBuffDetach(this, subject, oldBuff);}

	@Override
	public final int  modifyHealing(Char hero, int healingAmount)                            { return WorldAndDropHooks.modifyCharRegen(this, hero,healingAmount);}

	@Override
	public final boolean canNaturalRegen(Hero hero)                                { return WorldAndDropHooks.allowHeroLevelChange(this, hero);}

	@Override
	public final float modifyBuffDuration(Hero hero, Class buffClass, float duration) { return WorldAndDropHooks.modifyDropChance(this, hero, buffClass, duration);}

	@Override
	public final boolean onCloverCheck(Hero hero)                            { return WorldAndDropHooks.canHeroPickUp(this, hero);}

	@Override
	public final void onDewCollected(Hero hero)                                                  { WorldAndDropHooks.onLevelEnter(this, hero);}

	@Override
	public final void onSpriteResetColor(Char spriteOwner, CharSprite sprite)                { WorldAndDropHooks.onSpriteUpdate(this, spriteOwner,sprite);}

	@Override
	public final void onHeroAct(Hero hero)                                                   { WorldAndDropHooks.onLevelExit(this, hero);}

	@Override
	public void detach() {
		// This runs before super.detach, while target is still set. It clears engulfed and makes
		// the sprite visible.
		if (target != null){
			target.engulfed = false;
			if (target.sprite != null){
				target.sprite.visible = true;
			}
		}
		super.detach();
	}

	@Override
	public int icon() {
		return 11;
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, 38);
	}

	@Override
	public float iconFadePercent() {
		// Fades linearly with damage dealt toward 40 and is clamped at 1. For example, 10 dealt
		// gives 0.25 and 50 dealt gives 1.
		return Math.min(1f, dealt / 40f);
	}

	@Override
	public String iconTextDisplay() {
		return dealt + "/" + 40;
	}

	@Override
	public String desc() {
		// Turns left before expulsion, never shown below 1. For example, if expelTurns() returns 6
		// and turns is 7, the text shows 1.
		int n = Math.max(1, AnacondaRules.expelTurns() - turns);
		return Messages.get(this, "desc", dealt, 40, n);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		// The keys must match restoreFromBundle. Saving cell keeps the position check in act
		// working after a reload.
		super.storeInBundle(bundle);
		bundle.put("dealt", dealt);
		bundle.put("turns", turns);
		bundle.put("cell",  cell);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		dealt = bundle.getInt("dealt");
		turns = bundle.getInt("turns");
		cell  = bundle.getInt("cell");
	}
}
