/*
 * Gives the hero an active ability that plants one bounce plant on each of up to one or two free
 * cells around them. A successful planting starts a 20-turn cooldown, which onTrinketTurn counts
 * down and status() displays, and the cooldown is saved in the bundle. The nested plant reacts
 * only to the hero or a hostile character. It picks a launch direction: away from the hero for an
 * enemy, or the hero's last step for the hero. It throws the character up to 4 cells with
 * WandOfBlastWave.throwChar, then deals delayed collision damage to the first hostile character
 * found on that path.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.ElasticMushroomFX;
import com.obletra.shatteredpixeldungeon.effects.ElasticMushroomLayer;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class ElasticMushroom extends DynamicTrinket {

    /**
     * Zero means ready. It is set to 20 only after at least one plant is placed.
     */
    public int cooldown = 0; // 主动领域冷却（回合）

    public ElasticMushroom() {
        // Frame 7 is also the icon frame in activeAbilityIcon and the plant's image.
        image = 7;
    }

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        Interpolation.setFrame(7, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public String desc() {
        // The 20 passed to the description is the same value assigned to cooldown after planting.
        return Messages.get(this, "desc", 20);
    }

    // ========== 主动领域：周围播种弹射蘑菇 ==========

    @Override
    public void executeActiveAbility(Hero hero) {
        if (hero == null || Dungeon.level == null) return;

        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }

        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", cooldown));
            return;
        }

        // 累积：+3以后2个，否则1个
        int toPlant = (buffedLvl() >= 3) ? 2 : 1;
        int planted = 0;

        // 8邻格搜索
        for (int offset : PathFinder.NEIGHBOURS8) {
            // Stops once the quota is met, so the NEIGHBOURS8 order decides which free cells are
            // used first.
            if (planted >= toPlant) break;
            int cell = hero.pos + offset;
            if (cell < 0 || cell >= Dungeon.level.length()) continue;
            // Each target cell must be passable, have no plant and hold no character, so an
            // existing plant is never replaced and nobody is planted under.
            if (!Dungeon.level.passable[cell]) continue;
            if (Dungeon.level.plants.get(cell) != null) continue;
            if (Actor.findChar(cell) != null) continue;

            // 播种弹射蘑菇
            ElasticMushroomPlant mushroom = new ElasticMushroomPlant(buffedLvl());
            mushroom.pos = cell;
            // The plant is registered in the level's plant map first, then the map tile is redrawn
            // and the effect layer is told about the cell.
            Dungeon.level.plants.put(cell, mushroom);
            GameScene.updateMap(cell);
            ElasticMushroomLayer.planted(cell);
            planted++;
        }

        // Only a successful planting starts the cooldown and costs a turn; with no free neighbour
        // nothing is spent and the ability stays ready.
        if (planted > 0) {
            Sample.INSTANCE.play("sounds/plant.mp3");
            GLog.i(Messages.get(this, "planted", planted));
            cooldown = 20;
            Item.updateQuickslot();
            hero.spendAndNext(1f);
        } else {
            GLog.w(Messages.get(this, "no_space"));
        }
    }

    // ========== 被动：tick cooldown ==========

    @Override
    public void onTrinketTurn(Hero hero) {
        // Decrements once per trinket turn and stops at 0; the quickslot refresh keeps the shown
        // number current.
        if (cooldown > 0) {
            cooldown--;
            Item.updateQuickslot();
        }
    }

    // ========== 序列化 ==========

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("cooldown", cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt("cooldown");
    }

    @Override
    public String status() {
        // Null hides the status text when the ability is ready.
        if (cooldown > 0) return Integer.toString(cooldown);
        return null;
    }

    // ========== 弹射蘑菇植物 ==========

    public static class ElasticMushroomPlant extends Plant {

        public int level;

        /**
         * Defaults to level 0.
         */
        public ElasticMushroomPlant() {
            this(0);
        }

        public static boolean bounces(Char trigger, Char hero) {
            // A null trigger never bounces; otherwise only the hero or a character that
            // isHostileTarget accepts does.
            return trigger != null && (trigger == hero || EquipTrinket.isHostileTarget(trigger));
        }

        /** 将方向向量按比例缩放到长度约为 d */
        public static int[] launchOffset(int heroToPlantX, int heroToPlantY, int d) {
            // A zero vector falls back to pointing along +x, giving (d, 0).
            if (heroToPlantX == 0 && heroToPlantY == 0) {
                return new int[]{d, 0};
            }
            // Each axis is scaled by d/len and rounded, so the result's length is only close to d.
            // Example: (3,1) with d=4 gives len≈3.162, sx=round(3.795)=4 and sy=round(1.265)=1, so
            // the offset is (4,1).
            double len = Math.sqrt((double) heroToPlantX * heroToPlantX + (double) heroToPlantY * heroToPlantY);
            int sx = (int) Math.round(Math.abs(heroToPlantX) * d / len);
            int sy = (int) Math.round(Math.abs(heroToPlantY) * d / len);
            int dx = Integer.signum(heroToPlantX) * sx;
            int dy = Integer.signum(heroToPlantY) * sy;
            return new int[]{dx, dy};
        }

        /** 从 maxDist 开始递减找第一个有效目标格（在map内且≠起点） */
        public static int[] launchTarget(int plantX, int plantY, int directionX, int directionY, int maxDist, int width, int height) {
            // Shrinks the distance until the landing point lies inside the map. Example: plant at
            // x=1, direction (-1,0), maxDist 4: distances 4, 3 and 2 land at x=-3, -2 and -1 and
            // are skipped, so distance 1 lands at x=0.
            for (int candidateDistance = maxDist; candidateDistance >= 1; candidateDistance--) {
                int[] offset = launchOffset(directionX, directionY, candidateDistance);
                int targetX = plantX + offset[0];
                int targetY = plantY + offset[1];
                if (targetX < 0 || targetY < 0 || targetX >= width || targetY >= height) continue;
                // A rounded offset of (0,0) is skipped because it would launch onto the plant
                // itself.
                if (targetX == plantX && targetY == plantY) continue;
                return new int[]{targetX, targetY};
            }
            // If no distance works, the plant's own point is returned.
            return new int[]{plantX, plantY};
        }

        @Override
        public void activate(Char ch) {
            if (ch == null || Dungeon.level == null) {
                return;
            }
            if (!bounces(ch, Dungeon.hero)) {
                return;
            }

            Point plantPoint = Dungeon.level.cellToPoint(pos);

            // 方向向量
            int directionX, directionY;
            // An enemy is pushed along the hero-to-plant vector, away from the hero.
            if (ch != Dungeon.hero && Dungeon.hero != null) {
                Point heroPoint = Dungeon.level.cellToPoint(Dungeon.hero.pos);
                directionX = plantPoint.x - heroPoint.x;
                directionY = plantPoint.y - heroPoint.y;
                // If the hero stands on the plant's point, a random unit step is used, forced to
                // (1,0) when both random values are 0.
                if (directionX == 0 && directionY == 0) {
                    directionX = Random.IntRange(-1, 1);
                    directionY = Random.IntRange(-1, 1);
                    if (directionX == 0 && directionY == 0) directionX = 1;
                }
            } else {
                // The hero is launched along their last recorded movement delta, or along +x if
                // none was recorded.
                directionX = GameHooks.lastMovedDx;
                directionY = GameHooks.lastMovedDy;
                if (directionX == 0 && directionY == 0) directionX = 1;
            }
            // Launch reach is capped at 4 cells and clamped to the level's width and height.
            int[] target = launchTarget(plantPoint.x, plantPoint.y, directionX, directionY, 4, Dungeon.level.width(), Dungeon.level.height());

            int targetCell = Dungeon.level.pointToCell(new Point(target[0], target[1]));
            Ballistica launchPath = new Ballistica(pos, targetCell, 7);
            Sample.INSTANCE.play("sounds/plant.mp3");
            ElasticMushroomFX.show(pos, ch, target[0] - plantPoint.x, target[1] - plantPoint.y);

            // 为碰撞伤害寻找路径上的目标：遇到的第一个其他角色（仅敌对时计入），或在墙体处停止
            final Char colliderFinal;
            Char tmpCollider = null;
            // The collision scan covers at most 4 path steps, fewer if the path is shorter.
            int collisionEnd = Math.min(launchPath.dist, 4);

            // The scan starts at step 1 to skip the plant cell at index 0 of the path.
            for(int step2 = 1; step2 <= collisionEnd; ++step2) {
                int cellStep2 = launchPath.path.get(step2);
                Char found = Actor.findChar(cellStep2);
                // The first other character ends the scan; it becomes the collider only if
                // hostile, so a non-hostile character blocks without taking damage.
                if (found != null && found != ch) {
                    if (EquipTrinket.isHostileTarget(found)) {
                        tmpCollider = found;
                    }
                    break;
                }
                if (Dungeon.level.solid[cellStep2]) {
                    break;
                }
            }
            // A final copy is needed so the anonymous delayed actor can capture it.
            colliderFinal = tmpCollider;

            // 弹射角色
            WandOfBlastWave.throwChar(ch, launchPath, 4, true, true, Dungeon.hero, null, 0.45F, 0.12F);
            // The depth is captured now, so the damage uses the depth at bounce time.
            int finalDepth = Dungeon.depth;

            // 延迟碰撞伤害
            Actor.addDelayed(new Actor() {
                @Override
                public boolean act() {
                    // Both characters are checked again when the actor runs, since either may have
                    // died during the delay.
                    if (ch.isAlive() && colliderFinal != null && colliderFinal.isAlive() && colliderFinal != ch) {
                        int baseDepth = finalDepth;
                        // Example: at depth 5 the damage is NormalIntRange(13, 26).
                        int collisionDmg = Random.NormalIntRange(baseDepth + 8, baseDepth * 2 + 16);
                        colliderFinal.damage(collisionDmg, new WandOfBlastWave.Knockback());
                        Buff.prolong(colliderFinal, Paralysis.class, 1.5F);
                        if (colliderFinal.sprite != null && colliderFinal.sprite.visible) {
                            CellEmitter.center(colliderFinal.pos).burst(Speck.factory(1), 5);
                        }
                        GLog.i(Messages.get(ElasticMushroom.class, "collision",
                                ch.name(), colliderFinal.name(), collisionDmg));
                    }
                    // The actor removes itself after one run, so the collision happens at most
                    // once per bounce.
                    remove(this);
                    return true;
                }
            }, 0.25F);

            GLog.i(Messages.get(ElasticMushroom.class, "bounced", ch.name()));
        }

        @Override
        public Image customVisual() {
            Image visual = new Image("fpd/png/elastic_mushroom.png");
            Interpolation.setFrame(0, new TextureFilm("fpd/png/elastic_mushroom.png", 20, 20), visual);
            return visual;
        }

        @Override
        public boolean hasCustomVisual() {
            return true;
        }

        @Override
        public void trigger() {
            Char c = Actor.findChar(pos);
            // The base trigger runs only on an empty cell or for a character that bounces; anyone
            // else leaves the plant untouched.
            if (c == null || bounces(c, Dungeon.hero)) {
                super.trigger();
            }
        }

        @Override
        public void wither() {
            // Withering only uproots the plant from its cell through the level.
            Dungeon.level.uproot(pos);
        }

        public ElasticMushroomPlant(int level) {
            image = 7;
            this.level = level;
        }
    }
}
