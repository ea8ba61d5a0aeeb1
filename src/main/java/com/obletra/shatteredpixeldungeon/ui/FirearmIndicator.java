/*
 * Runs a square HUD button that tracks the hero's equipped firearm and a current target. Each
 * frame, update picks the target, keeps the hero's remembered firearm target up to date, shows or
 * hides the button, and refreshes the mode badge, ammo count, hook-supplied side badges, reticle
 * colour and estimated hit percentage. layout places every colour block and text relative to x, y
 * and the flipped flag. Taps reload, fire or start cell selection, and long presses toggle auto
 * fire or reload. createChildren must run before layout, update or setReticleColor, because those
 * methods read the fields it fills.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.LowAmmoPips;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

import java.util.List;

/**
 * Firearm indicator button on the Game Scene.
 * Visible while a firearm is equipped and a living enemy is in view.
 * Tap to fire at the current target or enter targeting mode.
 */
public class FirearmIndicator extends Button {

	// === Background ===
	private ColorBlock bgBorder;
	/**
	 * The face colour changes on pointer down and goes back to 0xFF232932 on pointer up, so that
	 * value must match the one set in createChildren.
	 */
	private ColorBlock bgFace;

	// === Center reticle ===
	private ColorBlock[] cornerBrackets; // 8 bracket segments (4 corners x L shape)
	/**
	 * In layout, index 0 is the top spoke, 1 the bottom, 2 the left and 3 the right. Brackets come
	 * in pairs: 0/1 top-left, 2/3 top-right, 4/5 bottom-left and 6/7 bottom-right, with the
	 * horizontal bar first in each pair.
	 */
	private ColorBlock[] crosshairSpokes; // 4 center spokes
	private ColorBlock reticleCenterDot;

	// === Texts ===
	private BitmapText modeBadge;
	private BitmapText ammoText;
	private BitmapText leftBadgeText;
	private BitmapText rightBadgeText;

	/**
	 * Shows the estimated hit chance as a percentage; update sets its text, colour, position and
	 * visibility.
	 */
	public BitmapText probText;
	private ColorBlock probSlotBg;
	private ColorBlock probSlotDivider;
	private ColorBlock bgBevelTop, bgBevelBottom;
	private ColorBlock chamberBg, chamberShadow;

	/**
	 * When true, the mode badge, ammo count and side badges trade sides; flip sets it and runs
	 * layout at once.
	 */
	protected boolean flipped = false;

	/**
	 * The button starts hidden; only update decides when it becomes visible.
	 */
	public FirearmIndicator() {
		super();
		setSize(Tag.SIZE, Tag.SIZE);
		visible = false;
		active = true;
	}

	/**
	 * Returns null when there is no hero, the hero is dead, or the weapon is not a Firearm; every
	 * caller treats null as "do nothing".
	 */
	private Firearm getEquippedFirearm() {
		if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
			KindOfWeapon weapon = Dungeon.hero.belongings.weapon();
			if (weapon instanceof Firearm) {
				return (Firearm) weapon;
			}
		}
		return null;
	}

	/**
	 * Applies one colour to all 13 reticle pieces (8 brackets, 4 spokes and the dot).
	 */
	private void setReticleColor( int color) {
		// Update corner brackets
		for (ColorBlock cb : cornerBrackets) {
			cb.color(color);
		}
		// Update spokes
		for (ColorBlock sp : crosshairSpokes) {
			sp.color(color);
		}
		// Update center dot
		reticleCenterDot.color(color);
	}

	/**
	 * Children are added back to front: border, face, bevels, chamber, reticle, probability slot,
	 * then texts, so later blocks draw over earlier ones.
	 */
	@Override
	public void createChildren() {
		super.createChildren();

		// Background layers
		bgBorder = new ColorBlock(1, 1, 0xFF14181D);
		add(bgBorder);

		bgFace = new ColorBlock(1, 1, 0xFF232932);
		add(bgFace);

		bgBevelTop = new ColorBlock(1, 1, 0x2AFFFFFF);
		add(bgBevelTop);

		bgBevelBottom = new ColorBlock(1, 1, 0x33000000);
		add(bgBevelBottom);

		chamberBg = new ColorBlock(1, 1, 0xFF171B20);
		add(chamberBg);

		chamberShadow = new ColorBlock(1, 1, 0x44000000);
		add(chamberShadow);

		// Reticle elements
		cornerBrackets = new ColorBlock[8];
		for (int i = 0; i < 8; i++) {
			cornerBrackets[i] = new ColorBlock(1, 1, 0xFF94A3B8);
			add(cornerBrackets[i]);
		}
		crosshairSpokes = new ColorBlock[4];
		for (int i = 0; i < 4; i++) {
			crosshairSpokes[i] = new ColorBlock(1, 1, 0xFF94A3B8);
			add(crosshairSpokes[i]);
		}
		reticleCenterDot = new ColorBlock(1, 1, 0xFF94A3B8);
		add(reticleCenterDot);

		// Probability slot
		probSlotBg = new ColorBlock(1, 1, 0xEE101317);
		add(probSlotBg);
		probSlotDivider = new ColorBlock(1, 1, 0x2E475569);
		add(probSlotDivider);

		// Mode badge (top-left)
		modeBadge = new BitmapText(PixelScene.pixelFont);
		modeBadge.scale.set(0.5f);
		add(modeBadge);

		// Ammo count (top-right)
		ammoText = new BitmapText(PixelScene.pixelFont);
		ammoText.scale.set(0.5f);
		add(ammoText);

		// Side badges stay hidden until update gets text for them from GameHooks.
		leftBadgeText = new BitmapText(PixelScene.pixelFont);
		leftBadgeText.scale.set(0.45f);
		leftBadgeText.visible = false;
		add(leftBadgeText);

		rightBadgeText = new BitmapText(PixelScene.pixelFont);
		rightBadgeText.scale.set(0.45f);
		rightBadgeText.visible = false;
		add(rightBadgeText);

		probText = new BitmapText(PixelScene.pixelFont);
		probText.scale.set(0.55f);
		probText.hardlight(0xFFFFFF);
		probText.visible = false;
	}

	public void flip(boolean value) {
		flipped = value;
		layout();
	}

	@Override
	public String hoverText() {
		Firearm firearm = getEquippedFirearm();
		if (firearm != null) {
			if (firearm.ammunition <= 0 || firearm.bulletslot.isEmpty()) {
				return Messages.get(FirearmIndicator.class, "hover_empty");
			}
			if (firearm.supportAuto()) {
				return firearm.isAuto
					? Messages.get(FirearmIndicator.class, "hover_auto", firearm.getAutoBurstCount())
					: Messages.get(FirearmIndicator.class, "hover_single_toggle");
			}
			return Messages.get(FirearmIndicator.class, "hover_single_reload");
		}
		return null;
	}

	@Override
	public void layout() {
		super.layout();

		// Background
		if (bgBorder != null) {
			bgBorder.x = x;
			bgBorder.y = y;
			bgBorder.size(width, height);
		}
		if (bgFace != null) {
			bgFace.x = x + 1;
			bgFace.y = y + 1;
			bgFace.size(width - 2, height - 2);
		}
		if (bgBevelTop != null) {
			bgBevelTop.x = x + 1;
			bgBevelTop.y = y + 1;
			bgBevelTop.size(width - 2, 1);
		}
		if (bgBevelBottom != null) {
			bgBevelBottom.x = x + 1;
			bgBevelBottom.y = y + height - 2;
			bgBevelBottom.size(width - 2, 1);
		}
		if (chamberBg != null) {
			chamberBg.x = x + 2;
			chamberBg.y = y + 2;
			chamberBg.size(width - 4, 12.5f);
		}
		if (chamberShadow != null) {
			chamberShadow.x = x + 2;
			chamberShadow.y = y + 2;
			chamberShadow.size(width - 4, 1f);
		}

		float cx = x + width / 2f;
		float cy = y + 8.25f;

		// Reticle brackets / spokes / dot
		if (cornerBrackets != null && cornerBrackets.length >= 8) {
			// The brackets frame cx±5.5 by cy±4.5; each corner is an L of two bars 2.5 long and
			// 0.8 thick, e.g. the top-right horizontal bar starts at cx+5.5-2.5 = cx+3.
			float br = 5.5f;
			float brV = 4.5f; // vertical half-extent of the brackets
			float armLen = 2.5f;
			float thick = 0.8f;
			
			cornerBrackets[0].x = cx - br; cornerBrackets[0].y = cy - brV; cornerBrackets[0].size(armLen, thick);
			cornerBrackets[1].x = cx - br; cornerBrackets[1].y = cy - brV; cornerBrackets[1].size(thick, armLen);
			cornerBrackets[2].x = cx + br - armLen; cornerBrackets[2].y = cy - brV; cornerBrackets[2].size(armLen, thick);
			cornerBrackets[3].x = cx + br - thick; cornerBrackets[3].y = cy - brV; cornerBrackets[3].size(thick, armLen);
			
			cornerBrackets[4].x = cx - br; cornerBrackets[4].y = cy + brV - thick; cornerBrackets[4].size(armLen, thick);
			cornerBrackets[5].x = cx - br; cornerBrackets[5].y = cy + brV - armLen; cornerBrackets[5].size(thick, armLen);
			cornerBrackets[6].x = cx + br - armLen; cornerBrackets[6].y = cy + brV - thick; cornerBrackets[6].size(armLen, thick);
			cornerBrackets[7].x = cx + br - thick; cornerBrackets[7].y = cy + brV - armLen; cornerBrackets[7].size(thick, armLen);
		}
		if (crosshairSpokes != null && crosshairSpokes.length >= 4) {
			// Each spoke is 1.8 long and runs from 3.2 out to 1.4 out (top spoke: cy-3.2 to
			// cy-1.4), leaving a 1.4 gap around the centre dot.
			float gap = 1.4f;
			float half = 3.2f;
			float length = 1.8f;
			float thick = 0.8f;
			
			crosshairSpokes[0].x = cx - thick / 2f; crosshairSpokes[0].y = cy - half; crosshairSpokes[0].size(thick, length);
			crosshairSpokes[1].x = cx - thick / 2f; crosshairSpokes[1].y = cy + gap; crosshairSpokes[1].size(thick, length);
			crosshairSpokes[2].x = cx - half; crosshairSpokes[2].y = cy - thick / 2f; crosshairSpokes[2].size(length, thick);
			crosshairSpokes[3].x = cx + gap; crosshairSpokes[3].y = cy - thick / 2f; crosshairSpokes[3].size(length, thick);
		}
		if (reticleCenterDot != null) {
			reticleCenterDot.x = cx - 0.5f;
			reticleCenterDot.y = cy - 0.5f;
			reticleCenterDot.size(1, 1);
		}

		// Mode badge (top-left)
		if (modeBadge != null) {
			// The badge is only ever "A" or "S", so fixed offsets are used without measuring it.
			modeBadge.x = PixelScene.align(flipped ? x + width - 6 : x + 3);
			modeBadge.y = PixelScene.align(y + 2.5f);
		}

		// Ammo count (top-right)
		if (ammoText != null) {
			// The text is measured first so that right alignment uses the width of the current
			// string.
			ammoText.measure();
			ammoText.x = PixelScene.align(flipped
				? x + 3
				: x + width - ammoText.width() - 3);
			ammoText.y = PixelScene.align(y + 2.5f);
		}

		// Only visible badges are measured and placed, each centred vertically on the reticle.
		if (leftBadgeText != null && leftBadgeText.visible) {
			leftBadgeText.measure();
			leftBadgeText.x = PixelScene.align(flipped
				? x + width - leftBadgeText.width() - 2.5f
				: x + 2.5f);
			leftBadgeText.y = PixelScene.align(cy - leftBadgeText.height() / 2f);
		}

		if (rightBadgeText != null && rightBadgeText.visible) {
			rightBadgeText.measure();
			rightBadgeText.x = PixelScene.align(flipped
				? x + 2.5f
				: x + width - rightBadgeText.width() - 2.5f);
			rightBadgeText.y = PixelScene.align(cy - rightBadgeText.height() / 2f);
		}

		// The probability slot is a 7.5-tall band from y+15 to y+22.5, just below the chamber.
		if (probSlotBg != null) {
			probSlotBg.x = x + 1.5f;
			probSlotBg.y = y + 15f;
			probSlotBg.size(width - 3f, 7.5f);
		}
		if (probSlotDivider != null) {
			probSlotDivider.x = x + 2f;
			probSlotDivider.y = y + 15f;
			probSlotDivider.size(width - 4f, 0.7f);
		}
		if (probText != null && probText.visible) {
			float tw = probText.width();
			float th = probText.height();
			probText.x = PixelScene.align(x + (width - tw) / 2f);
			probText.y = PixelScene.align(y + 15f + (7.5f - th) / 2f);
		}
	}

	@Override
	public void onClick() {
		super.onClick();

		if (Dungeon.hero == null || !Dungeon.hero.ready || GameScene.cancel()) {
			return;
		}

		Firearm firearm = getEquippedFirearm();
		if (firearm != null) {
			if (firearm.ammunition <= 0 || firearm.bulletslot.isEmpty()) {
				firearm.doLoad();
			} else {
				Char lastTarget = Dungeon.hero.getLastFirearmTargetEnemy();
				if (lastTarget != null && lastTarget.isAlive()
						&& Dungeon.level != null
						&& Dungeon.level.heroFOV[lastTarget.pos]) {
					firearm.shootAt(lastTarget.pos);
				} else {
					GameScene.selectCell(firearm.emitter);
				}
			}
		}
	}

	@Override
	public boolean onLongClick() {
		Firearm firearm = getEquippedFirearm();
		if (firearm != null) {
			if (firearm.supportAuto()) {
				firearm.isAuto = !firearm.isAuto;
				if (firearm.isAuto) {
					GLog.i(Messages.get(FirearmIndicator.class, "switched_auto", firearm.getAutoBurstCount()));
				} else {
					GLog.i(Messages.get(FirearmIndicator.class, "switched_single"));
				}
			} else {
				firearm.doLoad();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onPointerDown() {
		super.onPointerDown();
		if (bgFace != null) bgFace.color(0xFF333B47);
		Sample.INSTANCE.play("sounds/click.mp3");
	}

	@Override
	public void onPointerUp() {
		super.onPointerUp();
		if (bgFace != null) bgFace.color(0xFF232932);
	}

	@Override
	public void update() {
		super.update();

		// 确保低弹量脉搏效果已初始化
		LowAmmoPips.ensure();

		// The rest of update runs every frame, so target choice and displayed numbers always
		// follow the current game state.
		Firearm firearm = getEquippedFirearm();

		Mob target = null;
		Mob lastTarget = Dungeon.hero != null ? Dungeon.hero.getLastFirearmTargetEnemy() : null;

		boolean shouldShow = false;

		// 仅在视野内有存活敌人时显示，并确定当前目标
		if (firearm != null && Dungeon.hero != null) {
			List<Mob> visibleEnemies = Dungeon.hero.getVisibleEnemies();
			// The remembered target is kept while it is alive and still in the visible list.
			// Otherwise the nearest living enemy by level distance is chosen; because the test is
			// strict, ties keep the first one found (distances 3, 2, 2 pick the first 2).
			if (lastTarget != null && lastTarget.isAlive() && visibleEnemies.contains(lastTarget)) {
				target = lastTarget;
			} else if (!visibleEnemies.isEmpty()) {
				// 选择距离最近的存活敌人作为新目标
				int closest = Integer.MAX_VALUE;
				for (Mob mob : visibleEnemies) {
					if (mob.isAlive()) {
						int distance = Dungeon.level.distance(Dungeon.hero.pos, mob.pos);
						if (distance < closest) {
							target = mob;
							closest = distance;
						}
					}
				}
				// Stores the new choice, which is null when none of the visible enemies is alive.
				Dungeon.hero.setLastFirearmTargetEnemy(target);
			}
			lastTarget = target;
			shouldShow = target != null && target.isAlive();
		}

		// Layout of the tag column is requested only when visibility actually changes, not on
		// every frame.
		if (shouldShow != visible) {
			visible = shouldShow;
			GameScene.updateTags = true;  // 触发布局重新计算，确保 targeting visual 显示/隐藏
		}

		if (visible && firearm != null && Dungeon.hero != null) {
			if (firearm.supportAuto()) {
				modeBadge.text(firearm.isAuto ? "A" : "S");
				modeBadge.hardlight(firearm.isAuto ? 0xFF38BDF8 : 0xFF94A3B8);
				modeBadge.visible = true;
			} else {
				modeBadge.visible = false;
			}

			// 通过 GameHooks 获取指示器状态
			GameHooks.FirearmIndicatorState indicatorState = GameHooks.triggerFirearmIndicator(Dungeon.hero, firearm);
			if (indicatorState.leftBadgeText != null) {
				leftBadgeText.text(indicatorState.leftBadgeText);
				leftBadgeText.hardlight(indicatorState.leftBadgeColor);
				leftBadgeText.visible = true;
			} else {
				leftBadgeText.visible = false;
			}
			if (indicatorState.rightBadgeText != null) {
				rightBadgeText.text(indicatorState.rightBadgeText);
				rightBadgeText.hardlight(indicatorState.rightBadgeColor);
				rightBadgeText.visible = true;
			} else {
				rightBadgeText.visible = false;
			}

			// With zero or less ammunition, the count and reticle turn red and any reticle colour
			// from the hook is ignored. With ammunition left, a hook-supplied reticle colour takes
			// priority over the default.
			int maxAmmo = firearm.ammunition;
			if (maxAmmo <= 0) {
				ammoText.text("0");
				ammoText.hardlight( 0xFFEF4444);
				setReticleColor(0xFFEF4444);
			} else {
				ammoText.text(String.valueOf(maxAmmo));
				ammoText.hardlight( 0xFFF1F5F9);
				
				// 准星颜色：优先使用 indicatorState.reticleColor
				if (indicatorState.reticleColor != null) {
					// mod 已经提供了颜色，直接使用
					setReticleColor(indicatorState.reticleColor);
				} else {
					// 游戏默认逻辑
					boolean canHit = lastTarget != null && lastTarget.isAlive();
					int reticleBaseColor = canHit ? 0xFFE2E8F0 : 0xFF94A3B8;
					setReticleColor(reticleBaseColor);
				}
			}
			ammoText.visible = true;

			// While a cell listener other than the default is active, the tile under the hover
			// pointer is the target unless the pointer is over UI. Otherwise the remembered
			// target's cell is used, and -1 means there is no cell.
			int targetCell = -1;
			CellSelector cs = GameScene.cellSelector;
			if (cs != null && cs.listener != null && cs.listener != GameScene.defaultCellListener) {
				PointF hoverPos = PointerEvent.currentHoverPos();
				if (hoverPos != null && !GameScene.isOverUI(hoverPos) && GameScene.scene != null && GameScene.scene.tiles != null) {
					targetCell = GameScene.scene.tiles.screenToTile((int) hoverPos.x, (int) hoverPos.y, true);
				}
			}
			if (targetCell == -1 && lastTarget != null && lastTarget.isAlive()) {
				targetCell = lastTarget.pos;
			}

			if (targetCell != -1 && targetCell != Dungeon.hero.pos && Dungeon.level != null) {
				// If the projectile path stops before the target cell, the shot counts as blocked
				// and shows 0%.
				boolean blocked = new Ballistica(Dungeon.hero.pos, targetCell, Ballistica.PROJECTILE).collisionPos != targetCell;
				float probability;
				if (blocked) {
					probability = 0f;
				} else {
					// The crosshair spread is the angle one tile subtends at the distance, which
					// is clamped to at least 1. At distance 4 this is 2*atan(0.125) ≈ 14.25°; with
					// 20° weapon spread plus 3 recoil counted double (26°), the chance is 14.25/26
					// ≈ 0.548, shown as 55%.
					float distance = Math.max(1f, Dungeon.level.distance(Dungeon.hero.pos, targetCell));
					float crosshairSpreadDeg = (float) (Math.atan(0.5 / distance) * 2 * 180 / Math.PI);
					float totalSpreadDeg = firearm.getEffectiveSpreadAngle();
					Overheating overheat = Dungeon.hero.buff(Overheating.class);
					if (overheat != null && overheat.currentRecoil > 0) totalSpreadDeg += overheat.currentRecoil * 2;
					// Near-zero spread, or spread inside the crosshair angle, gives 100%;
					// otherwise the ratio is clamped to 1–100%, so an unblocked shot never shows
					// below 1%.
					if (totalSpreadDeg <= 0.01f || totalSpreadDeg <= crosshairSpreadDeg) {
						probability = 1f;
					} else {
						probability = Math.max(0.01f, Math.min(1f, crosshairSpreadDeg / totalSpreadDeg));
					}
				}
				// The colour tiers are grey for blocked or 0%, then 90+, 60–89, 30–59 and below
				// 30, so the 55% example falls in the 30–59 tier.
				int percent = Math.max(0, Math.min(100, Math.round(probability * 100f)));
				probText.text(percent + "%");
				probText.measure();
				if (blocked || percent == 0) {
					probText.hardlight(0xFF94A3B8);
				} else if (percent >= 90) {
					probText.hardlight(0xFF4ADE80);
				} else if (percent >= 60) {
					probText.hardlight(0xFFFBBF24);
				} else if (percent >= 30) {
					probText.hardlight(0xFFFB923C);
				} else {
					probText.hardlight(0xFFF87171);
				}
				// The text is centred here as well as in layout, because its width changes with
				// each new string and layout does not run every frame.
				float tw = probText.width();
				float th = probText.height();
				probText.x = PixelScene.align(x + (width - tw) / 2f);
				probText.y = PixelScene.align(y + 15f + (7.5f - th) / 2f);
				probText.visible = true;
			} else {
				probText.visible = false;
			}
		} else {
			// The percentage is hidden whenever the indicator is hidden or no firearm is equipped.
			probText.visible = false;
		}
	}
}
