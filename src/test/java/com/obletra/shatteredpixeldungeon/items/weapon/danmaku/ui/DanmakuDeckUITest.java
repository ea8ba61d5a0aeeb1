package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;

import org.junit.Test;

import static org.junit.Assert.*;

public class DanmakuDeckUITest {

	static <T> T onScene( Class<T> cls ) {
		for (Gizmo g : Game.scene().membersSnapshot()) {
			if (cls.isInstance( g )) return cls.cast( g );
		}
		return null;
	}

	static DanmakuDeckUI tag() {
		return onScene( DanmakuDeckUI.class );
	}

	static boolean previewDrawn() {
		for (Gizmo g : onScene( DanmakuCircuitPreview.class ).membersSnapshot()) {
			if (g.visible) return true;
		}
		return false;
	}

	// the pact's tag is on the game screen: hidden without a pact, shown once the hero signs one
	// (as the danmaku merchant grants it)
	@Test
	public void deckTagFollowsThePact() {
		TestGame.newGame( HeroClass.WARRIOR );
		TestGame.step( 1 );
		assertFalse( tag().visible );

		Buff.affect( Dungeon.hero, DanmakuPactBuff.class );
		TestGame.step( 1 );
		assertTrue( tag().visible );
	}

	// with a card slotted and the hero standing still, the path of the next card is drawn on the
	// level; the eye button beside the pact's tag turns that preview off
	@Test
	public void previewButtonHidesTheCardPath() {
		TestGame.newGame( HeroClass.WARRIOR );
		SPDSettings.danmakuPreview( true );
		DanmakuPactBuff pact = Buff.affect( Dungeon.hero, DanmakuPactBuff.class );
		pact.slots[0] = new LineSpellCard();
		TestGame.step( 60 );
		assertTrue( previewDrawn() );

		DanmakuPreviewToggle eye = onScene( DanmakuPreviewToggle.class );
		assertTrue( eye.visible );
		eye.onClick();
		TestGame.step( 2 );
		assertFalse( SPDSettings.danmakuPreview() );
		assertFalse( previewDrawn() );
	}
}
