/*
 * Puts a 24x24 tag button on the game screen that is visible only while the hero has a
 * DanmakuPactBuff, and uses it to aim and fire through that buff. One tap fires the next
 * independent card slot along the stored fire angle. Two taps within 0.25 seconds open cell
 * selection to re-aim. A long press opens the pact window. Taps are told apart by deferring the
 * single-tap action to update(), which counts the pending timer down each frame and also recolors
 * five big-shot charge pips and keeps visibility in sync with the buff.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;

import text.IndexedKeys;

import Easing2.Interpolation;

public class DanmakuDeckUI extends Button {

	/**
	 * Directions 0 to 7 each get their own text key; any other value falls back to the
	 * unknown-direction text.
	 */
	private static String getDirectionName( int direction) {
		if (direction >= 0 && direction <= 7) {
			return DanmakuText.get(IndexedKeys.key(direction, "dir_"));
		} else {
			return DanmakuText.get("dir_unknown");
		}
	}

	public static String directionText( int direction) {
		return getDirectionName(direction);
	}

	private Image icon;
	private ColorBlock[] chargePips;
	/**
	 * Seconds left for a second tap to count as a double tap; only read while clickPending is set.
	 */
	private float clickTimer = 0;
	private boolean clickPending = false;

	public DanmakuDeckUI() {
		super();
		setSize(24, 24);
		visible = false;
		active = true;
	}

	private void onDoubleClick() {
		if (Dungeon.hero == null || !Dungeon.hero.ready) {
			return;
		}

		// A true result means cancel() used up this tap, so aiming does not start.
		if (com.obletra.shatteredpixeldungeon.scenes.GameScene.cancel()) return;

		final com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff buff = Dungeon.hero.buff(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff.class);
		if (buff == null) {
			return;
		}

		GameScene.selectCell(new CellSelector.Listener() {
			@Override
			public void onSelect(Integer target) {
				// A cancelled selection or the hero's own cell ends aiming without spending a turn
				// or changing the direction.
				if (target == null || target == Dungeon.hero.pos) {
					return;
				}

				int width = Dungeon.level.width();
				int heroPos = Dungeon.hero.pos;
				int monkeyX = heroPos % width;
				int monkeyY = heroPos / width;
				int targetX = target % width;
				int targetY = target / width;
				// Angle from hero to target in cell coordinates, with y growing with the row
				// index, wrapped into 0..2π. Example: hero at (5,5) and target at (6,4) give
				// atan2(-1,1) = -π/4, which wraps to 7π/4.
				double angle = Math.atan2(targetY - monkeyY, targetX - monkeyX);
				if (angle < 0) {
					angle += Math.PI * 2.0;
				}

				if (buff.getAffixTier(DanmakuPactAffix.AIM_FINE_COMPASS) > 0) {
					buff.is24Direction = true;
					// Snaps the angle to 15-degree steps, so 7π/4 gives 21, shown as 315 degrees.
					// The 8-way index is kept in step as well. The % turns an angle that rounds up
					// to a full turn back into 0; for example, 7.9 steps of π/4 round to 8 and
					// become 0.
					buff.fireDirection24 = (int) (Math.round(angle / (Math.PI / 12.0)) % 24);
					buff.fireDirection = (int) (Math.round(angle / (Math.PI / 4.0)) % 8);
					int degrees = (int) Math.round(buff.fireDirection24 * 15.0);
					GLog.i(DanmakuText.get("aim_fine", degrees));
				} else {
					buff.is24Direction = false;
					// Snaps the angle to 45-degree steps, so 7π/4 gives direction 7.
					buff.fireDirection = (int) (Math.round(angle / (Math.PI / 4.0)) % 8);
					GLog.i(DanmakuText.get("aim_dir", DanmakuDeckUI.directionText(buff.fireDirection)));
				}

				GameScene.updateTags = true;
				// The turn cost of aiming depends on the fast-calibration tier.
				float turnTime = Interpolation.scaled(buff.getAffixTier(DanmakuPactAffix.AIM_FAST_CALIBRATION), 0.15f, 1.0f, 2.0f);
				// With ready-fire, a loaded buff shoots right away along the new angle, and that
				// shot takes the turn time in place of a plain wait.
				if (buff.getAffixTier(DanmakuPactAffix.AIM_READY_FIRE) > 0 && buff.hasAnyDanmaku()) {
					buff.firePilotDanmaku(buff.getFireAngle(), turnTime);
				} else {
					Dungeon.hero.spendAndNext(turnTime);
				}
			}

			@Override
			public String prompt() {
				return DanmakuText.get("aim_prompt");
			}
		});
	}

	private void onSingleClick() {
		if (Dungeon.hero == null || !Dungeon.hero.ready) {
			return;
		}
		if (com.obletra.shatteredpixeldungeon.scenes.GameScene.cancel()) return;

		final com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff buff = Dungeon.hero.buff(com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff.class);
		if (buff == null) {
			return;
		}

		// Searches from the prepared slot. A result of -1 means no slot can fire, which costs no
		// time and only logs a warning.
		int index = buff.findNextIndependentSlot(buff.preparedIndex);
		if (index == -1) {
			GLog.w(DanmakuText.get("no_cards"));
			return;
		}

		// The target cell lies along the current fire angle, at the chosen slot's range.
		buff.fire(buff.getTargetCellAlongFireAngle(buff.slots[index].range()));
	}

	@Override
	public void createChildren() {
		super.createChildren();

		icon = new Image("fpd/png/compositetag.png");
		TextureFilm film = CompositeTagSpriteSheet.film;
		Interpolation.fromFilm(CompositeTagSpriteSheet.BARRAGE_TAG, film, icon);
		add(icon);

		// Five pips, one per big-shot charge, matching the 5 passed to the hover text. They stay
		// hidden until update() decides to show them.
		chargePips = new ColorBlock[5];
		for (int i = 0; i < chargePips.length; i++) {
			chargePips[i] = new ColorBlock(3f, 2f, 0xFF3A3A3A);
			chargePips[i].visible = false;
			add(chargePips[i]);
		}
	}

	@Override
	public void layout() {
		super.layout();

		if (icon != null) {
			icon.x = x;
			icon.y = y;
			// Stretches the frame to fill the button, whatever its source size.
			icon.scale.set(width / icon.width, height / icon.height);
		}

		if (chargePips == null) {
			return;
		}
		// Each pip is 3 px wide with 1 px of spacing, so 5 pips span 5*4-1 = 19 px. They sit 3 px
		// above the bottom edge, so the 2 px tall blocks leave a 1 px margin.
		float pipGap = 4f;
		float pipY = y + height - 3f;
		float totalWidth = chargePips.length * pipGap - 1f;
		for (int i = 0; i < chargePips.length; i++) {
			if (chargePips[i] == null) {
				continue;
			}
			chargePips[i].x = Interpolation.centered(width, totalWidth, 2f, x) + i * pipGap;
			chargePips[i].y = pipY;
		}
	}

	@Override
	public void onClick() {
		super.onClick();

		// A second tap inside the window drops the pending single tap and starts aiming instead.
		if (clickPending) {
			clickPending = false;
			clickTimer = 0;
			onDoubleClick();
		} else {
			clickPending = true;
			clickTimer = 0.25f;
		}
	}

	@Override
	public boolean onLongClick() {
		if (Dungeon.hero == null) {
			return false;
		}

		DanmakuPactBuff buff = Dungeon.hero.buff(DanmakuPactBuff.class);
		if (buff == null) {
			return false;
		}

		GameScene.show(new WndDanmakuPact(buff));
		return true;
	}

	@Override
	public void onPointerDown() {
		if (icon != null) {
			icon.brightness(1.5f);
		}
		// The sound plays on every press, including each half of a double tap.
		Sample.INSTANCE.play("sounds/click.mp3");
	}

	@Override
	public void onPointerUp() {
		if (icon != null) {
			icon.resetColor();
		}
	}

	@Override
	public String hoverText() {
		DanmakuPactBuff buff = Dungeon.hero != null ? Dungeon.hero.buff(DanmakuPactBuff.class) : null;
		// Without a buff, the tooltip names direction 0.
		int fireDirection = 0;
	String directionName = getDirectionName(fireDirection);
	if (buff != null) {
		// The degree form needs both the 24-way flag and the affix still present; otherwise the
		// 8-way name is shown.
		if (buff.is24Direction && buff.getAffixTier(DanmakuPactAffix.AIM_FINE_COMPASS) > 0) {
			int degrees = buff.fireDirection24 * 15;
			directionName = Interpolation.withSuffix(degrees, "°");
		} else {
			directionName = getDirectionName(buff.fireDirection);
		}
	}

		String hoverText = DanmakuText.get("deck_hover", directionName);
		if (buff != null && buff.hasBigShot()) {
			hoverText = Interpolation.concat(hoverText, "\n", DanmakuText.get("big_shot_charge", buff.bigShotCharge, 5));
		}
		return hoverText;
	}

	@Override
	public void update() {
		super.update();

		// The pending tap turns into a single tap once 0.25 s pass without a second one.
		if (clickPending) {
			clickTimer -= Game.elapsed;
			if (clickTimer <= 0) {
				clickPending = false;
				onSingleClick();
			}
		}

		DanmakuPactBuff buff = Dungeon.hero != null ? Dungeon.hero.buff(DanmakuPactBuff.class) : null;
		boolean showPips = visible && buff != null && buff.hasBigShot();
		for (int i = 0; i < chargePips.length; i++) {
			if (chargePips[i] == null) {
				continue;
			}
			chargePips[i].visible = showPips;
			if (showPips) {
				// Pips below the charge count light up; a charge of 3 lights pips 0 to 2 and
				// leaves 3 and 4 dark.
				chargePips[i].color(i < buff.bigShotCharge ? 0xFFFFD34A : 0xFF3A3A3A);
			}
		}

		boolean shouldShow = Dungeon.hero != null && Dungeon.hero.buff(DanmakuPactBuff.class) != null;
		if (Dungeon.hero != null) {
			// Tags are laid out again only when visibility actually changes, not on every frame.
			if (shouldShow != visible) {
				visible = shouldShow;
				com.obletra.shatteredpixeldungeon.scenes.GameScene.updateTags = true;
			}
		} else if (visible) {
			visible = false;
			com.obletra.shatteredpixeldungeon.scenes.GameScene.updateTags = true;
		}
	}
}
