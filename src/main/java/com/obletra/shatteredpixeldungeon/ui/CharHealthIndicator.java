/*
 * Draws a small health bar over one character's sprite, with a row of buff icons above it and a
 * pulsing gold marker. On each update it checks the target's state and reveal rules; if anything
 * fails, it hides every part and returns. Otherwise it places the bar over the sprite body and
 * gathers the buffs that have icons. It then grows three parallel pools (icon, left text, right
 * text) to that count and centres the icons above the bar. The pools never shrink, so spare slots
 * are just hidden.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerTwinBoss;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Game;

import java.util.ArrayList;

import Easing2.Interpolation;

public class CharHealthIndicator extends HealthBar {

	private BitmapText eiffelIndicator;

	private Char target;

	/**
	 * The three pools grow together and always match in length, so index i in each belongs to one
	 * icon slot; update indexes the text pools by iconPool's size.
	 */
	private ArrayList<BuffIcon> iconPool = new ArrayList<>();
	private ArrayList<BitmapText> textLeftPool = new ArrayList<>();
	private ArrayList<BitmapText> textRightPool = new ArrayList<>();

	public CharHealthIndicator(Char target){
		super();

		this.target = target;

		GameScene.add(this);
	}

	@Override
	public void createChildren() {
		super.createChildren();

		height = 1;
	}

	/**
	 * Only a living, active character is kept; anything else clears the target so the next update
	 * hides the indicator.
	 */
	public void target( Char ch ) {
		if (ch != null && ch.isAlive() && ch.isActive()){
			target = ch;
		} else {
			target = null;
		}
	}

	@Override
	public void update() {
		super.update();
		// Any of these hides everything: no usable target or visible sprite, a Vine that is
		// neither revealed nor in the hero's mind vision, a hidden MudAnaconda part, or a
		// ClockTowerTwinBoss on its boss level.
		if (target == null
				|| !target.isAlive()
				|| !target.isActive()
				|| target.sprite == null
				|| !target.sprite.visible
				|| (target instanceof Vine && !(((Vine) target).revealed || Dungeon.hero != null && Dungeon.hero.mindVisionEnemies.contains(target)))
				|| (MudAnaconda.isPart(target) && MudAnaconda.hiddenFromHero(target))
				|| (target instanceof ClockTowerTwinBoss && Dungeon.level instanceof ClockTowerBossLevel)){
			visible = false;
			Bg.visible = false;
			Hp.visible = false;
			Shld.visible = false;
			if (Extra != null) Extra.visible = false;
			if (Dot != null) Dot.visible = false;
			if (eiffelIndicator != null) eiffelIndicator.visible = false;
			for (int i = 0; i < iconPool.size(); i++){
				iconPool.get(i).visible = false;
				textLeftPool.get(i).visible = false;
				textRightPool.get(i).visible = false;
			}
			return;
		} else {
			CharSprite spr = target.sprite;
			// The bar spans the middle two thirds of the body; a 12px body gives width 8 starting
			// 2px in, leaving 2px on each side.
			width = spr.bodyWidth()*2/3f;
			x = spr.bodyX() + spr.bodyWidth()/6f;
			y = spr.bodyY() - 2;
			level(target);

			// Created once, on the first frame the indicator passes the checks above, then reused.
			if (eiffelIndicator == null) {
				eiffelIndicator = new BitmapText("#", PixelScene.pixelFont);
				eiffelIndicator.hardlight(0xFFD700);
				add(eiffelIndicator);
			}

			if (GameHooks.isInEiffelTower(target.pos)) {
				eiffelIndicator.visible = true;
				// Alpha swings between 0.2 and 1.0, completing a cycle about once per second.
				float alpha = (float) (0.6f + 0.4f * Math.sin(Game.timeTotal * 6.0));
				eiffelIndicator.alpha(alpha);
				eiffelIndicator.x = spr.bodyX() + (spr.bodyWidth() - eiffelIndicator.width()) / 2f;
				eiffelIndicator.y = spr.bodyY() - 8;
			} else {
				eiffelIndicator.visible = false;
			}

			//only buffs that have an icon are shown
			ArrayList<Buff> icons = new ArrayList<>();
			for (Buff buff : target.buffs()) {
				if (buff.icon() != BuffIndicator.NONE) {
					icons.add(buff);
				}
			}

			int count = icons.size();

			// Pools only ever grow; when fewer buffs are present later, the surplus slots are
			// hidden below.
			while (iconPool.size() < count){
				BuffIcon I = new BuffIcon(BuffIndicator.NONE, false);
				iconPool.add(I);
				add(I);

				BitmapText TL = new BitmapText(PixelScene.pixelFont);
				textLeftPool.add(TL);
				add(TL);

				BitmapText TR = new BitmapText(PixelScene.pixelFont);
				textRightPool.add(TR);
				add(TR);
			}

			boolean show;
			// The bar shows only when the target is hurt, shielded or facing damage over time;
			// MudAnaconda parts never show it, though their icons still can.
			if (!MudAnaconda.isPart(target)) {
				show = target.HP < target.HT || target.shielding() > 0 || target.incomingDOT() > 0;
			}
			else {
				show = false;
			}
			Bg.visible = show;
			Hp.visible = show;
			Shld.visible = show;
			if (Extra != null) Extra.visible = show && target.extraHP() > 0;
			if (Dot != null) Dot.visible = show && target.incomingDOT() > 0;


			if (count > 0){
				//icons are 7px wide with a 1px gap between them
				float leftX = Interpolation.centeredStart(width, count*7 + (count-1)*1f, 2, x);
				//7px icon height plus a 2px margin above the bar
				float topY = y - 7 - 2;
				for (int pos = 0; pos < iconPool.size(); pos++){
					BuffIcon I = iconPool.get(pos);
					BitmapText TL = textLeftPool.get(pos);
					BitmapText TR = textRightPool.get(pos);

					if (pos<count){

						I.visible = true;
						Buff buff = icons.get(pos);
						I.refresh(buff);
						// Slots step 8px, a 7px icon plus a 1px gap, matching the span passed to
						// centredStart; three icons cover 3*7+2 = 23px.
						I.x = leftX + pos * 8;
						I.y = topY;

						//right
						String textToShow = buff.iconTextDisplay();
						if (textToShow != null && !textToShow.isEmpty()){
							TR.visible = true;
							TR.text(textToShow);
							TR.measure();
							TR.scale.set(0.35f);
							// A colour of -1 means the buff sets none, so white is used.
							if (buff.iconTextColor() != -1){
								TR.hardlight(buff.iconTextColor());
							} else {
								TR.hardlight(0xFFFFFF);
							}
							// The right text is pinned to the icon's bottom-right corner.
							TR.x = I.x + 7 - TR.width();
							TR.y = I.y + 7 - TR.height();
						} else {
							TR.visible = false;
						}

						//left
						textToShow = buff.iconTextDisplayLeft();
						if (textToShow != null && !textToShow.isEmpty()){
							TL.visible = true;
							TL.text(textToShow);
							TL.measure();
							TL.scale.set(0.35f);
							if (buff.iconTextLeftColor() != -1) {
								TL.hardlight(buff.iconTextLeftColor());
							} else {
								TL.hardlight(0xFFFFFF);
							}
							// The left text sits 0.5px inside the icon's left edge and is
							// bottom-aligned like the right text.
							TL.x = I.x + 0.5f;
							TL.y = I.y + 7 - TL.height();
						} else {
							TL.visible = false;
						}

					} else {
						I.visible = false;
						TL.visible = false;
						TR.visible = false;
					}
				}
			} else {
				for (int pos = 0; pos < iconPool.size(); pos++){
					iconPool.get(pos).visible = false;
					textLeftPool.get(pos).visible = false;
					textRightPool.get(pos).visible = false;
				}
			}
			// Buff icons alone keep the indicator visible even when the bar itself is hidden.
			visible = show || count > 0;
		}
	}
}
