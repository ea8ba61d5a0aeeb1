/*
 * A test item that toggles an ImmortalShield buff on the hero through its "switch" action, which
 * is also its default. The buff does nothing itself beyond spending a turn on each act and adding
 * or removing the SHIELDED sprite state. isImmortal detects it by looking the buff up on the
 * target.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.ArrayList;

public class ImmortalShieldAffecter extends TestItem {
	public ImmortalShieldAffecter(){
		image = ItemSpriteSheet.ROUND_SHIELD;
		defaultAction = "switch";
	}
	
	private boolean isImmortal(Char target){
		return target.buff(ImmortalShield.class)!=null;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add("switch");
		return actions;
	}
	
	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals("switch")) {
			// A plain toggle: the buff is detached if present and attached otherwise.
			if(isImmortal(hero)){
				Buff.detach(hero, ImmortalShield.class);
			}else{
			Buff.affect(hero, ImmortalShield.class);
			}
		}
	}
	
	public static class ImmortalShield extends Buff{
		{
			type = buffType.NEUTRAL;
			announced = false;
			// Neutral and unannounced, and flagged revivePersists so the buff is marked to persist
			// through revival.
			revivePersists = true;
		}

		@Override
		public boolean act() {
			// Spending 1 and returning true keeps the buff acting once per turn without detaching
			// it.
			spend(1f);
			return true;
		}
		
		@Override
		public void fx(boolean on) {
			// On attach the SHIELDED state is added to the target's sprite, and on removal it is
			// taken off.
			if (on) target.sprite.add( CharSprite.State.SHIELDED );
			else target.sprite.remove( CharSprite.State.SHIELDED );
		}
	}
	
}
