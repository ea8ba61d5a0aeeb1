/*
 * A scroll item that opens the danmaku pact windows. It always counts as identified and is priced
 * at 100. Its texture and film come from the danmaku sheet, while scale, offsets and emitter
 * choice go to EnhancedItemVisuals. The PACT and JOURNAL actions appear only when the hero has a
 * DanmakuPactBuff, and execute checks the buff again before it opens either window. Reading the
 * scroll shows the contract description with a signed or unsigned status, chosen by whether that
 * buff is present.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuContractInfo;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuDeck;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuPact;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.TextureFilm;

import java.util.ArrayList;

/**
 * The Contract — a scroll that gives access to the danmaku pact and card journal.
 */
public class DanmakuContract extends Scroll implements CustomItemTexture {
	{
		// Index 0 is taken from the film that itemFilm returns.
		image = 0;
		rune = "DANMAKU";
		levelKnown = true;
		cursedKnown = true;
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/basic_danmaku_projectiles.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return DanmakuSpriteSheet.film;
	}

	@Override
	public final float itemSpriteScale()           { return EnhancedItemVisuals.spriteScale(this); }
	/**
	 * Unlike DanmakuProjectile, the draw offsets come from EnhancedItemVisuals and not from the
	 * sprite sheet.
	 */
	@Override
	public final float itemDrawOffsetX()           { return EnhancedItemVisuals.drawOffsetX(this); }
	@Override
	public final float itemDrawOffsetY()           { return EnhancedItemVisuals.drawOffsetY(this); }
	@Override
	public final float itemMissileScale()          { return EnhancedItemVisuals.missileScale(this); }
	@Override
	public final boolean suppressSlotEmitter()     { return EnhancedItemVisuals.suppressEmitter(this); }

	@Override
	public int value() {
		return 100;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// Without the pact buff the list is just the inherited scroll actions.
		DanmakuPactBuff pact = hero.buff(DanmakuPactBuff.class);
		if (pact != null) {
			// Open pact manager
			actions.add("PACT");
			// Open card journal
			actions.add("JOURNAL");
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		// The buff is checked again here rather than trusted from the action list, so a missing
		// pact opens no window.
		if (action.equals("PACT")) {
			DanmakuPactBuff pact = hero.buff(DanmakuPactBuff.class);
			if (pact != null) {
				GameScene.show(new WndDanmakuPact(pact));
			}
		} else if (action.equals("JOURNAL")) {
			if (hero.buff(DanmakuPactBuff.class) != null) {
				GameScene.show(new WndDanmakuDeck());
			}
		} else {
			// Every other action, reading included, goes through the Scroll handling.
			super.execute(hero, action);
		}
	}

	@Override
	public void doRead() {
		// Reading shows the contract info with the signed / unsigned status
		DanmakuPactBuff pact = Item.curUser.buff(DanmakuPactBuff.class);
		String statusText = (pact != null) ?
			DanmakuText.get("signed") :
			DanmakuText.get("unsigned");
		GameScene.show(new WndDanmakuContractInfo(desc(), statusText));
	}
}
