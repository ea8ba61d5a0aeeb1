/*
 * Boomerang spell card: casting costs one turn and fires a rotating shot out to 5 cells. When the
 * shot ends, a ReturningBoomerang buff is appended to the hero, waits one turn, then flies back
 * toward the hero. On the way back it damages the first other character in its path, or gives the
 * hero BoomerangCatchBuff if the hero is what it reaches. The start cell, damage range and depth
 * are saved with the buff. The rest visual and the colour are not saved.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/** 回旋镖法术卡：1 回合，射程 5。弹道结束后在终点停留，1 回合后飞回英雄，途中挡路的敌人受到伤害；回到英雄时获得「接住回旋镖」。 */
public class BoomerangSpellCard extends SpellCard {

	public BoomerangSpellCard(){
		this.image = 2;
	}

	@Override
	public int minDamage() {
		return 2 + level();
	}

	@Override
	public int maxDamage() {
		return 10 + 2 * level();
	}

	@Override
	public String desc() {
		return danmakuDesc( "1.0" , 5, txt("effect"));
	}

	@Override
	public int range() {
		return 5;
	}

	@Override
	public boolean rotateProjectile() {
		return true;
	}

	@Override
	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.BOOMERANG;
	}

	@Override
	public void styleProjectile(DanmakuProjectile p) {
		p.rotate = true; p.trail = false;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				ctx.totalDelay += 1f;
			}
		};
	}

	/**
	 * The target and bounce are ignored. The damage range is taken from the card's level at this
	 * moment, and the colour is null when the card has no element.
	 */
	@Override
	public void onProjectileEnd(Char target, int cell, int bounce) {
		// 弹道终点：转为休息态，1 回合后返回。
		ReturningBoomerang.launch(cell, minDamage(), maxDamage(),
				element != null ? element.color : null);
	}

	/** 在终点留下 Rest 效果，1 回合后飞回英雄；途中挡路的敌人受到伤害，回到英雄时附加接住回旋镖状态。 */
	public static class ReturningBoomerang extends Buff {

		private int startCell;
		private int minDmg;
		private int maxDmg;
		private int depth;
		private transient com.obletra.shatteredpixeldungeon.effects.danmakufx.Dfx.Rest rest;
		private transient Integer elementColor;

		/**
		 * Buff.append gives each cast its own buff, so several boomerangs can be waiting at once.
		 */
		public static void launch(int cell, int minDmg, int maxDmg, Integer elementColor){
			Hero hero = Dungeon.hero;
			if (hero == null) return;
			ReturningBoomerang b = Buff.append(hero, ReturningBoomerang.class);
			b.startCell = cell;
			b.minDmg = minDmg;
			b.maxDmg = maxDmg;
			b.depth = Dungeon.depth;
			b.elementColor = elementColor;
			// Postponing by one turn is the rest period before the return flight.
			b.postpone(1f);

			// 在 FX 层生成常驻的旋转镖形，位置为 restCell()。
			com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer fx =
					com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer.get();
			// The rest visual is only created when the rest cell is in the hero's view. Otherwise
			// rest stays null and releaseRest does nothing.
			if (fx != null && Dungeon.level != null && Dungeon.level.heroFOV[b.restCell()]) {
				com.watabou.utils.PointF p =
						com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap.tileCenterToWorld(b.restCell());
				int[]c = com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook.resolve(
						com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle.BOOMERANG,
						elementColor, true).ramp;
				b.rest = new com.obletra.shatteredpixeldungeon.effects.danmakufx.Dfx.Rest(
						fx.time(), p.x, p.y, c, fx.time() * 22f);
				fx.add(b.rest);
			}
		}

		/**
		 * Clearing the field makes a second call a no-op. When the layer is gone, the release time
		 * falls back to 0.
		 */
		private void releaseRest(){
			if (rest != null){
				com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer fx =
						com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer.get();
				rest.release(fx != null ? fx.time() : 0f);
				rest = null;
			}
		}

		// 落点为实心格时，退回到英雄方向路径上的前一格。
		private int restCell() {
			// The adjustment is only needed when the landing cell is solid and a hero exists.
			if (Dungeon.level == null || !Dungeon.level.solid[startCell] || Dungeon.hero == null){
				return startCell;
			}
			Ballistica b = new Ballistica(Dungeon.hero.pos, startCell, 7);
			int i = b.path.indexOf(startCell);
			// If startCell is not on the path or is the first cell of the path, it is used
			// unchanged. For a path [hero, a, b, start], b is returned.
			if (i > 0) return b.path.get(i - 1);
			return startCell;
		}

		@Override
		public boolean act() {
			Char t = target;
			// The flight is dropped if the hero changed depth, died, is standing on startCell, or
			// has no sprite in the scene. Returning true lets the actor loop continue.
			if (depth != Dungeon.depth || t == null || !t.isAlive()
					|| startCell == t.pos || t.sprite == null || t.sprite.parent == null){
				detach();
				return true;
			}
			// The line from startCell to the hero stops at the first blocker. That is usually the
			// hero's cell, but it can be an earlier character or a wall, in which case victim is
			// null.
			int endCell = new Ballistica(startCell, t.pos, 7).collisionPos;
			final Char victim = Actor.findChar(endCell);
			// The values are copied into locals before detach, because the callback runs after the
			// buff has been removed.
			final int lo = minDmg, hi = maxDmg;
			final int restCell = restCell();
			// 返程沿用发射时的颜色。
			final Integer ec = elementColor;
			// Detaching before the animation also releases the rest visual as the flight begins.
			detach();
			final DanmakuProjectile proj = new DanmakuProjectile(9);
			proj.rotate = true;
			proj.look = com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook.resolve(
					com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle.BOOMERANG, ec, true);
			proj.look.returning = true;  // 回程外观
			final com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite[] sRef =
					new com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite[1];
			final ReturningBoomerang self = this;
			Callback done = new Callback() {
				@Override
				public void call() {
					// Any living non-hero blocker takes chop-typed damage rolled in [lo, hi]. The
					// damage hook fires before the damage is applied.
					if (victim != null && victim != Dungeon.hero && victim.isAlive()){
						com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer.onHit(
								sRef[0], proj, victim, 0, 1);
						int dmg = Random.IntRange(lo, hi);
						DamageType dt = new DamageType() {
							@Override
							public String getDamageType() {
								return "CHOP_TYPE";
							}
						};
						GameHooks.triggerHeroDealtDamage(Dungeon.hero, victim, dmg);
						victim.damage(dmg, dt);
						if (victim.sprite != null) victim.sprite.showStatus(0xFF0000, Integer.toString(dmg));
					} else if (victim == Dungeon.hero){
						Buff.affect(Dungeon.hero, BoomerangCatchBuff.class);
						Dungeon.hero.sprite.showStatus(0x00FF00, Messages.get(BoomerangSpellCard.class, "caught"));
					}
					self.next();
				}
			};
			// 从 rest 位置飞出；有其他角色挡路时飞向其精灵，否则飞到碰撞格。
			sRef[0] = com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite.obtain(t.sprite.parent);
			// With no blocker, or with the hero as the blocker, the sprite flies to the cell.
			// Otherwise it homes on the blocker's sprite.
			if (victim == null || victim == t || victim.sprite == null){
				sRef[0].reset(restCell, endCell, proj, done);
			} else {
				sRef[0].reset(restCell, victim.sprite, proj, done);
			}
			// Returning false holds the actor queue until the callback calls next().
			return false;
		}

		@Override
		public void detach() {
			releaseRest();
			super.detach();
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			// Only these four fields come back from a save. A restored buff has no rest visual and
			// a null colour, so its return flight uses the default look.
			super.restoreFromBundle(bundle);
			startCell = bundle.getInt("start");
			minDmg = bundle.getInt("min");
			maxDmg = bundle.getInt("max");
			depth = bundle.getInt("depth");
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put("start", startCell);
			bundle.put("min", minDmg);
			bundle.put("max", maxDmg);
			bundle.put("depth", depth);
		}
	}

	/**
	 * Marker buff given when the hero catches the boomerang. It only defines its icon and name
	 * here.
	 */
	public static class BoomerangCatchBuff extends com.obletra.shatteredpixeldungeon.actors.buffs.Buff {
		@Override
		public int icon() {
			return 0;
		}

		@Override
		public void tintIcon(com.watabou.noosa.Image icon) {
			com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet.applyIcon(icon, 39);
		}

		@Override
		public String toString() {
			return Messages.get(this, "name");
		}
	}
}
