/*
 * Aiming is a positive buff on the hero that tightens firearm spread and raises bullet damage. It
 * holds up to 3 stacks, and each stack takes 10% of the weapon's base spread off the incoming
 * spread value. Each turn, act() compares the hero's cell with the stored pos and drops a stack
 * when they differ; it detaches at zero stacks or when no firearm is held. Most other FirearmHook
 * methods forward to FirearmHooks helpers with this buff as the first argument. The nested
 * AimingLines group redraws a spread cone, a dotted centre line and a reticle every frame from the
 * hero's current state.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class Aiming extends Buff implements FirearmHook {
	/**
	 * Hero cell as of the last act() or attachTo(); -1 only before attaching.
	 */
	public int pos = -1;
	/**
	 * Kept between 1 and 3 by stack() while attached; act() detaches the buff as soon as this
	 * reaches 0.
	 */
	public int stacks = 1;

	public Aiming() {
		this.type = buffType.POSITIVE;
	}

	@Override
	public int icon() {
		return 27;
	}

	@Override
	public void tintIcon(Image icon) {
		NewBuffsSpriteSheet.applyIcon(icon, 36);
	}

	@Override
	public void fx(boolean on) {

	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString(stacks);
	}

	@Override
	public final int hookPriority() {
		return GameHookDefaults.getDefaultValue(this);
	}

	@Override
	public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float spreadAngle) {
		// Works on the incoming value, so it adds to changes made by other hooks; for example,
		// base spread 20 with 3 stacks removes 20 × 0.1 × 3 = 6.
		return spreadAngle - firearm.spreadAngle * 0.1f * stacks;
	}

	@Override
	public final float modifyFirearmMaxSpreadAngle(Hero hero, Firearm firearm, float maxSpreadAngle) {
		return FirearmHooks.modifyBulletSpeed(this, hero, firearm, maxSpreadAngle);
	}

	@Override
	public final float modifyFirearmMinSpreadAngle(Hero hero, Firearm firearm, float minSpreadAngle) {
		return FirearmHooks.modifyDamageMultiplier(this, hero, firearm, minSpreadAngle);
	}
	@Override
	public final float modifyFirearmDecaySpeed(Hero hero, Firearm firearm, float decaySpeed) {
		return FirearmHooks.modifyFireDelay(this, hero, firearm, decaySpeed);
	}
	@Override
	public final float modifyFirearmFiringSpeed(Hero hero, Firearm firearm, float firingSpeed) {
		return FirearmHooks.modifyAimTime(this, hero, firearm, firingSpeed);
	}
	@Override
	public final float modifyFirearmReloadSpeed(Hero hero, Firearm firearm, float reloadSpeed) {
		return FirearmHooks.modifyCritChance(this, hero, firearm, reloadSpeed);
	}
	@Override
	public final int modifyFirearmMaxAmmo(Hero hero, Firearm firearm, int maxAmmo) {
		return FirearmHooks.modifyBurstCount(this, hero, firearm, maxAmmo);
	}
	@Override
	public final float modifyFirearmRecoilAngle(Hero hero, Firearm firearm, float recoilAngle) {
		return FirearmHooks.modifyAccuracy(this, hero, firearm, recoilAngle);
	}
	@Override
	public final int modifyFirearmDR(Hero hero, Firearm firearm, int dR) {
		return FirearmHooks.modifySpread(this, hero, firearm, dR);
	}
	@Override
	public final int modifyFirearmNoiseRange(Hero hero, Firearm firearm, int noiseRange) {
		return FirearmHooks.modifyAmmoCost(this, hero, firearm, noiseRange);
	}

	@Override
	public final float modifyFirearmMovePenalty(Hero hero, Firearm firearm, float movePenalty) {
		return FirearmHooks.modifyRange(this, hero, firearm, movePenalty);
	}
	@Override
	public final int modifyFirearmSTRReq(Hero hero, Firearm firearm, int sTRReq) {
		return FirearmHooks.modifyReloadAmount(this, hero, firearm, sTRReq);
	}

	@Override
	public final int modifyFirearmMeleeDamage(Hero hero, Firearm firearm, int meleeDamage) {
		return FirearmHooks.modifyPierce(this, hero, firearm, meleeDamage);
	}
	@Override
	public int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int bulletDamage) {
		// A flat 25% that ignores stacks; Math.round rounds half up, so 10 becomes 12.5 and then
		// 13.
		return Math.round(bulletDamage * 1.25f);
	}

	@Override
	public final int modifyFirearmBulletImage(Hero hero, Firearm firearm, int bulletImage) {
		return FirearmHooks.modifyFireRate(this, hero, firearm, bulletImage);
	}

	@Override
	public final int modifyFirearmBulletTrail(Hero hero, Firearm firearm, int bulletTrail) {
		return FirearmHooks.modifyRecoil(this, hero, firearm, bulletTrail);
	}

	@Override
	public final String modifyFirearmSound(Hero hero, Firearm firearm, String sound) {
		return FirearmHooks.modifyFireSound(this, hero, firearm, sound);
	}

	@Override
	public final GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm firearm, GunFireStyle fireStyle) {
		return FirearmHooks.selectFireStyle(this, hero, firearm, fireStyle);
	}

	@Override
	public final ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm firearm, ReloadStyle reloadStyle) {
		return FirearmHooks.selectReloadStyle(this, hero, firearm, reloadStyle);
	}

	@Override
	public final void modifyAimingColors(Hero hero, Firearm firearm, GameHooks.AimingColors colors) {
		FirearmHooks.onAimStart(this, hero, firearm, colors);
	}

	@Override
	public final void modifyFirearmIndicator(Hero hero, Firearm firearm, GameHooks.FirearmIndicatorState state) {
		FirearmHooks.onIndicatorUpdate(this, hero, firearm, state);
	}

	@Override
	public final boolean onFirearmReload(Hero hero, Firearm firearm) {
		return FirearmHooks.canFirearmFire(this, hero, firearm);
	}

	@Override
	public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char ch, Callback afterHit) {
		return FirearmHooks.onBulletImpact(this, hero, bullet, cell, ch, afterHit);
	}

	@Override
	public final void onFirearmMuzzleFlash(Hero hero, Firearm firearm) {
		FirearmHooks.onFirearmEquip(this, hero, firearm);
	}

	@Override
	public final void onFirearmReloaded(Hero hero, Firearm firearm) {
		FirearmHooks.onFirearmUpdate(this, hero, firearm);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		Hero hero;
		float reduction = 0f;
		if (target instanceof Hero) {
			hero = (Hero) target;
			KindOfWeapon kowWeapon = hero.belongings.weapon();
			if(kowWeapon instanceof Firearm){
				Firearm firearm = (Firearm)kowWeapon;
				// spread without this buff's stacks, then with them
				int currentStacks = stacks;
				// The field is zeroed only between the two hook triggers and restored before the
				// second one, so the shown reduction is the difference stacks make to the hooked
				// spread.
				stacks = 0;
				float baseSpreadAngle  =  GameHooks.triggerFirearmSpreadAngle(hero, firearm, firearm.spreadAngle);
				stacks = currentStacks;
				float newSpreadAngle  =  GameHooks.triggerFirearmSpreadAngle(hero, firearm, firearm.spreadAngle);
				reduction = baseSpreadAngle - newSpreadAngle;
			}
		}
		return Messages.get(this, "desc", stacks, reduction);
	}

	@Override
	public void stack() {
		// Extra applications past 3 are ignored, which also caps the 30% spread cut.
		if(stacks < 3) {
			stacks++;
		}
	}

	@Override
	public boolean act() {
		if(target instanceof Hero){
			Hero hero = (Hero)target;
			KindOfWeapon kowWeapon = hero.belongings.weapon();
			if(kowWeapon instanceof Firearm){
				Firearm firearm = (Firearm)kowWeapon;
				// A changed cell means the hero moved since the last turn; standing still only
				// spends a turn and keeps every stack.
				if(pos != target.pos){
					pos = target.pos;
					// With a MediumSight in module slot 1, a stack is lost only when
					// Random.Float() is at least 0.5, so moving keeps it about half the time.
					if(!(firearm.modules.get(1) instanceof MediumSight) || !(Random.Float() < 0.5f)){
						stacks--;
					}

					if(stacks <= 0){
						detach();
					}else{
						spend(1);
					}
				}else{
					spend(1);
				}
			}else{
				detach();
			}
		}else{
			detach();
		}
		return true;
	}

	@Override
	public boolean attachTo(Char target) {
		// Records the current cell so that the first act() does not count the attach as movement;
		// re-attaching also resets to one stack.
		pos = target.pos;
		stacks = 1;
		return super.attachTo(target);
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( "pos", pos );
		bundle.put( "stacks", stacks );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		pos = bundle.getInt( "pos" );
		// Bundles without a "stacks" key restore as a single stack.
		if(bundle.contains("stacks")){
			stacks = bundle.getInt( "stacks" );
		}else{
			stacks = 1;
		}
	}

	/**
	 * Overlay that draws spread edges, centre dots and a four-spoke reticle from 1×1 white images
	 * that are tinted, rotated and scaled each frame; every piece is hidden when there is nothing
	 * to aim at.
	 */
	public static class AimingLines extends Group {

		private final Image leftLine  = createSolidImage();
		private final Image rightLine = createSolidImage();
		private final Image[] centerDots;
		private final Image[] targetCross;
		private final Image targetCenterDot;

		public AimingLines() {
			add(leftLine);
			add(rightLine);

			centerDots = new Image[12];
			for (int i = 0; i < centerDots.length; i++) {
				centerDots[i] = createSolidImage();
				add(centerDots[i]);
			}

			targetCross = new Image[4];
			for (int i = 0; i < targetCross.length; i++) {
				targetCross[i] = createSolidImage();
				add(targetCross[i]);
			}

			targetCenterDot = createSolidImage();
			add(targetCenterDot);

			hideAll();
		}

		private Image createSolidImage() {
			// A 1×1 texture, so the image's scale is its size in world pixels and color() alone
			// sets its tint.
			Image image = new Image(TextureCache.createSolid(0xFFFFFFFF));
			image.visible = false;
			return image;
		}

		private void hideAll() {
			leftLine.visible = false;
			rightLine.visible = false;
			for (Image image : centerDots) {
				image.visible = false;
			}
			for (Image image : targetCross) {
				image.visible = false;
			}
			targetCenterDot.visible = false;
		}

		private void setLine(Image image, PointF start, PointF end, float thickness, int color, float alpha) {
			float dx = end.x - start.x;
			float dy = end.y - start.y;
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			// Points under 0.1 apart would make a near-zero-length line with an unstable angle, so
			// the image is hidden instead; for example, (0,0) to (3,4) gives length 5 at about
			// 53°.
			if (distance < 0.1f) {
				image.visible = false;
				return;
			}

			// Pivoting at the left-middle edge makes the line start exactly at start and grow
			// along the rotated x axis by scale.x.
			image.origin.set(0, 0.5f);
			image.x = start.x;
			image.y = start.y;
			image.angle = (float) (Math.atan2(dy, dx) * 180 / Math.PI);
			image.scale.x = distance;
			image.scale.y = thickness;
			image.color(color);
			image.alpha(alpha);
			image.visible = true;
		}

		private void setPoint(Image image, float x, float y, float size, int color, float alpha) {
			image.origin.set(0.5f, 0.5f);
			image.x = x;
			image.y = y;
			image.angle = 0;
			image.scale.set(size, size);
			image.color(color);
			image.alpha(alpha);
			image.visible = true;
		}

		private void setSpoke(Image image, float x, float y, float angle, float length, float thickness, int color, float alpha) {
			image.origin.set(0.5f, 0.5f);
			image.x = x;
			image.y = y;
			image.angle = angle;
			image.scale.set(length, thickness);
			image.color(color);
			image.alpha(alpha);
			image.visible = true;
		}

		private int worldToCell(float worldX, float worldY){
			// World pixels become tile coordinates at 16 per tile, clamped to the level's bounds;
			// for example, x = 40 maps to column 2.
			int x = Math.max(0, Math.min((int)(worldX / 16), Dungeon.level.width() - 1));
			int y = Math.max(0, Math.min((int)(worldY / 16), Dungeon.level.height() - 1));
			return BufferUtils2.cellIndex(Dungeon.level, y, x);
		}

		private float getRayDistance(PointF origin, float angle, float maxRange){
			Hero hero = Dungeon.hero;
			if (hero == null){
				return maxRange;
			}

			// Projects the ray's far end to a cell so Ballistica can trace from the hero toward
			// it; the trace starts from hero.pos, not from origin.
			int targetPos = worldToCell(
					origin.x + (float) Math.cos(angle) * maxRange,
					origin.y + (float) Math.sin(angle) * maxRange
			);
			// A ray whose end lands in the hero's own cell has nothing to trace, so the full
			// length is kept.
			if (targetPos == hero.pos){
				return maxRange;
			}

			// The returned length ends at the collision tile's centre and never exceeds maxRange,
			// so each cone edge stops at the first obstacle.
			Ballistica bolt = new Ballistica(hero.pos, targetPos, 7);
			PointF end = DungeonTilemap.tileCenterToWorld(bolt.collisionPos.intValue());
			return Math.min(PointF.distance(origin, end), maxRange);
		}

		@Override
		public void update() {
			super.update();

			Hero hero = Dungeon.hero;
			if (hero == null || !hero.isAlive() || hero.pos == -1){
				hideAll();
				return;
			}

			if (!(hero.belongings.weapon() instanceof Firearm)){
				hideAll();
				return;
			}

			Firearm firearm = (Firearm) hero.belongings.weapon();
			Aiming aiming = hero.buff(Aiming.class);
			int stacks = aiming != null ? aiming.stacks : 0;
			// Lines show only while the buff is active, while the cell selector is waiting on this
			// firearm's emitter, or while the last firearm target is alive and either in view or
			// was hit.
			if (aiming == null
					&& !(GameScene.cellSelector != null && GameScene.cellSelector.listener == firearm.emitter)
					&& !(hero.lastActionWasFirearm
					&& hero.getLastFirearmTargetEnemy() != null
					&& hero.getLastFirearmTargetEnemy().isAlive()
					&& (hero.lastFirearmTargetEnemyInFOV || hero.lastFirearmTargetEnemyHit))){
				hideAll();
				return;
			}

			int targetCell = -1;
			// A hovered cell counts only while a non-default cell listener is active and the
			// pointer is not over the UI.
			if (GameScene.cellSelector != null
					&& GameScene.cellSelector.listener != null
					&& GameScene.cellSelector.listener != GameScene.defaultCellListener){
				PointF hoverScreen = PointerEvent.currentHoverPos();
				if (hoverScreen != null
						&& !GameScene.isOverUI(hoverScreen)
						&& GameScene.scene != null
						&& GameScene.scene.tiles != null){
					targetCell = GameScene.scene.tiles.screenToTile((int) hoverScreen.x, (int) hoverScreen.y, true);
				}
			}
			// When no usable hover cell exists, the last firearm target is used, under the same
			// liveness and visibility test as the gate above.
			if ((targetCell == -1 || targetCell == hero.pos)
					&& hero.lastActionWasFirearm
					&& hero.getLastFirearmTargetEnemy() != null
					&& hero.getLastFirearmTargetEnemy().isAlive()
					&& (hero.lastFirearmTargetEnemyInFOV || hero.lastFirearmTargetEnemyHit)){
				targetCell = hero.getLastFirearmTargetEnemy().pos;
			}

			if (targetCell == -1 || targetCell == hero.pos){
				Char nearest = null;
				float bestDistance = Float.MAX_VALUE;
				// Last fallback is the nearest visible enemy; the strict < keeps the first one
				// found when distances tie.
				for (Mob mob : hero.getVisibleEnemies()){
					float distance = Dungeon.level.distance(hero.pos, mob.pos);
					if (distance < bestDistance){
						bestDistance = distance;
						nearest = mob;
					}
				}
				targetCell = nearest != null ? nearest.pos : -1;
			}

			if (targetCell == -1 || targetCell == hero.pos){
				hideAll();
				return;
			}

			PointF heroPoint = DungeonTilemap.tileCenterToWorld(hero.pos);
			PointF targetPoint = DungeonTilemap.tileCenterToWorld(targetCell);
			float dx = targetPoint.x - heroPoint.x;
			float dy = targetPoint.y - heroPoint.y;
			float centerAngle = (float) Math.atan2(dy, dx);
			float fullDistance = PointF.distance(heroPoint, targetPoint);
			Char targetChar = Actor.findChar(targetCell);
			boolean enemyTarget = targetChar instanceof Mob && targetChar.isAlive();

			// Degrees × π / 360 gives the half-angle in radians; for example, a 30° spread gives
			// about 0.2618 rad on each side.
			float halfSpread = (float)(firearm.getEffectiveSpreadAngle() * Math.PI / 360f);
			float leftAngle = centerAngle - halfSpread;
			float rightAngle = centerAngle + halfSpread;

			// Each ray is traced separately, so one cone edge can stop at a wall while the other
			// reaches the full distance.
			float centerRay = getRayDistance(heroPoint, centerAngle, fullDistance);
			float leftRay = getRayDistance(heroPoint, leftAngle, fullDistance);
			float rightRay = getRayDistance(heroPoint, rightAngle, fullDistance);

			PointF leftEnd = new PointF(
					heroPoint.x + (float)Math.cos(leftAngle) * leftRay,
					heroPoint.y + (float)Math.sin(leftAngle) * leftRay
			);
			PointF rightEnd = new PointF(
					heroPoint.x + (float)Math.cos(rightAngle) * rightRay,
					heroPoint.y + (float)Math.sin(rightAngle) * rightRay
			);
			PointF centerEnd = new PointF(
					heroPoint.x + (float)Math.cos(centerAngle) * centerRay,
					heroPoint.y + (float)Math.sin(centerAngle) * centerRay
			);

			int lineColor = 0xFFEF5350;
			int centerColor = 0xFFECEFF1;
			int targetColor = enemyTarget ? 0xFFFF5252 : 0xFFCFD8DC;
			// Lines and dots are drawn fainter with no stacks, which happens when the overlay
			// shows only because of the selector or the last target.
			float lineAlpha = stacks > 0 ? 0.35f : 0.22f;
			float dotAlpha = stacks > 0 ? 0.30f : 0.18f;
			float crossAlpha = enemyTarget ? 0.60f : 0.40f;
			// Default colours and alphas go through the hook chain, and the returned values are
			// used for every piece drawn below.
			GameHooks.AimingColors colors = GameHooks.triggerAimingColors(
					hero,
					firearm,
					new GameHooks.AimingColors(lineColor, centerColor, targetColor, lineAlpha, dotAlpha, crossAlpha));

			setLine(leftLine, heroPoint, leftEnd, 0.7f, colors.lineColor, colors.lineAlpha);
			setLine(rightLine, heroPoint, rightEnd, 0.7f, colors.lineColor, colors.lineAlpha);

			// One dot per 12 world pixels of the centre ray, clamped between 2 and 12; for
			// example, a ray of 64 gives 5 dots.
			int visibleDots = Math.max(2, Math.min(centerDots.length, (int)(centerRay / 12f)));
			for (int i = 0; i < centerDots.length; i++){
				if (i < visibleDots){
					// Spaces the dots evenly, leaving out both ends; with 5 dots, t runs 1/6, 2/6
					// … 5/6.
					float t = (i + 1) / (float)(visibleDots + 1);
					float x = Interpolation.mulMulAdd(dx, centerRay / fullDistance, t, heroPoint.x);
					float y = Interpolation.mulMulAdd(dy, centerRay / fullDistance, t, heroPoint.y);
					setPoint(centerDots[i], x, y, 1.2f, colors.dotColor, colors.dotAlpha);
				}else{
					centerDots[i].visible = false;
				}
			}

			float crossRadius = 2.0f;
			float crossThickness = 0.6f;
			float centerX = centerEnd.x;
			float centerY = centerEnd.y;
			float spokeLength = 2.4f;
			// Each spoke's centre sits radius + half its length from the aim point, so a spoke
			// covers 2.0 to 4.4 pixels out and leaves a gap around the centre dot.
			setSpoke(targetCross[0], centerX, centerY - crossRadius - spokeLength / 2f, 90f, spokeLength, crossThickness, colors.reticleColor, colors.reticleAlpha);
			setSpoke(targetCross[1], centerX, centerY + crossRadius + spokeLength / 2f, 90f, spokeLength, crossThickness, colors.reticleColor, colors.reticleAlpha);
			setSpoke(targetCross[2], centerX - crossRadius - spokeLength / 2f, centerY, 0f, spokeLength, crossThickness, colors.reticleColor, colors.reticleAlpha);
			setSpoke(targetCross[3], centerX + crossRadius + spokeLength / 2f, centerY, 0f, spokeLength, crossThickness, colors.reticleColor, colors.reticleAlpha);
			// Drawn at 80% of the reticle alpha so the centre dot looks lighter than the spokes.
			setPoint(targetCenterDot, centerX, centerY, 1.2f, colors.reticleColor, colors.reticleAlpha * 0.8f);
		}
	}

}
