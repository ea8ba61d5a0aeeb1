/*
 * A one-tile wishing well that takes gold for a coin toss and rolls a random reward when the coin
 * lands. onTileInteract either tosses at once or gives the hero an InteractTile action toward the
 * well. tossCoin charges the current price, raises the wish count, which doubles the next price,
 * and flies a coin sprite whose arrival runs onCoinHitWell. That method clears the in-flight flag,
 * rolls a reward band and drops any prize on the hero's cell. The wish count, gold total and cell
 * are kept in the save bundle.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Gold;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.potions.exotic.PotionOfMastery;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfEnchantment;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class WishingWellTile extends CustomTilemap implements MovementHook, WorldAndDropHook {

    /**
     * Flat level index of the well; column and row come from cell % width and cell / width.
     */
    public int cell;
    /**
     * Exponent of the price doubling in currentCost, so it must survive save and load.
     */
    public int wishesUsed = 0;
    /**
     * Running sum of every price paid, saved and restored with the well.
     */
    public int totalGoldInvested = 0;

    /**
     * Set while a coin is in flight so a second interaction cannot charge twice. It is not
     * bundled, so it is false after a load.
     */
    private boolean tossing = false;

    /**
     * For example, width 32 and cell 70 give column 6, row 2. The no-argument constructor runs
     * first to set the texture and size.
     */
    public WishingWellTile(int cell, int width) {
        this();
        this.cell = cell;
        pos(cell % width, cell / width);
    }

    public WishingWellTile() {
        texture = "fpd/png/artisan_stations.png";
        tileW = 1;
        tileH = 1;
    }

    @Override
    public boolean onStep(Hero hero) {
        // Returns false, so stepping onto the well does nothing here.
        return false;
    }

    @Override
    public boolean onTileInteract(Hero hero, int cell) {
        // Any other cell returns false, so the interaction is not claimed.
        if (cell == this.cell) {
            // At distance 0 or 1 the toss happens now. Farther away the hero gets an action toward
            // the cell. Both cases return true.
            if (Dungeon.level.distance(cell, hero.pos) <= 1) {
                tossCoin(hero);
            } else {
                hero.curAction = new HeroAction.InteractTile(cell);
            }
            return true;
        }
        return false;
    }

    /**
     * Price is max(1, depth) × 2^wishesUsed, with the exponent capped at 30 and the result capped
     * at Integer.MAX_VALUE / 4. Depth 5 after 3 wishes costs 5 × 8 = 40. Depth 0 is treated as
     * depth 1.
     */
    public int currentCost() {
        int base = Math.max(1, Dungeon.depth);
        // The shift is done in long so 2^30 times the depth cannot overflow before the cap
        // applies.
        long multiplier = 1L << Math.min(30, wishesUsed);
        long result = (long) base * multiplier;
        return result > Integer.MAX_VALUE / 4 ? Integer.MAX_VALUE / 4 : (int) result;
    }

    private void tossCoin(Hero hero) {
        if (tossing) return;
        int cost = currentCost();
        // If the hero can't pay, it only warns and clicks: no gold, wish or turn is used.
        if (Dungeon.gold < cost) {
            GLog.w(Messages.get(WishingWellTile.class, "no_gold", cost));
            Sample.INSTANCE.play("sounds/click.mp3");
            return;
        }

        tossing = true;
        // Gold, total and wish count change before the animation, so currentCost inside
        // onCoinHitWell already gives the next price.
        Dungeon.gold -= cost;
        totalGoldInvested += cost;
        wishesUsed++;
        // The hero spends a turn and is held busy until onCoinHitWell calls hero.next().
        hero.spend(1f);
        hero.busy();
        if (hero.sprite != null) {
            hero.sprite.zap(cell);
        }

        Sample.INSTANCE.play("sounds/gold.mp3");
        if (hero.sprite != null && hero.sprite.parent != null) {
            // The coin sprite is taken from the hero sprite's parent group and flown from the hero
            // to the well. The callback resolves the wish when it arrives.
            MissileSprite ms = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
            ms.reset(hero.sprite, cell, new Gold(1), new Callback() {
                @Override
                public void call() {
                    onCoinHitWell(hero, cost);
                }
            });
        } else {
            // No sprite to animate the coin with, resolve the wish immediately.
            onCoinHitWell(hero, cost);
        }
    }

    /**
     * atCost is the price just paid. nextCost is one doubling higher because wishesUsed was
     * already raised. On depth 5 the first wish gives atCost 5 and nextCost 10.
     */
    private void onCoinHitWell(Hero hero, int atCost) {
        tossing = false;

        int nextCost = currentCost();
        Sample.INSTANCE.play("sounds/water.mp3");
        Splash.at(cell, 0x44DDFF, 6);
        CellEmitter.get(cell).burst(Speck.factory(14), 6);

        // roll lies in [0, 100). Each branch tests a rising upper bound, so the width of each band
        // is its chance in percent.
        float roll = Random.Float(100f);

        if (roll < 5f) {
            // 5%: ×3 返金
            int amount = atCost * 3;
            // The gold goes on the hero's cell, and the well's cell is passed to the sprite's drop
            // as its origin.
            Dungeon.level.drop(new Gold(amount), hero.pos).sprite.drop(cell);
            Sample.INSTANCE.play("sounds/gold.mp3");
            CellEmitter.get(cell).burst(Speck.factory(14), 14);
            GameScene.flash(0xFFD700);
            GLog.p(Messages.get(WishingWellTile.class, "gold_3x", amount, nextCost));
        } else if (roll < 20f) {
            // 15%: ×2 返金
            int amount = atCost * 2;
            Dungeon.level.drop(new Gold(amount), hero.pos).sprite.drop(cell);
            Sample.INSTANCE.play("sounds/gold.mp3");
            CellEmitter.get(cell).burst(Speck.factory(14), 10);
            GameScene.flash(0xFFD700);
            GLog.p(Messages.get(WishingWellTile.class, "gold_2x", amount, nextCost));
        } else if (roll < 21f) {
            // 1%: 强化卷轴
            ScrollOfUpgrade prize = new ScrollOfUpgrade();
            // Identifying first lets prize.name() in the log show the real item.
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
        } else if (roll < 22f) {
            // 1%: 力量药剂
            PotionOfStrength prize = new PotionOfStrength();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
        } else if (roll < 23.5f) {
            // 1.5%: 附魔卷轴
            ScrollOfEnchantment prize = new ScrollOfEnchantment();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
        } else if (roll < 25f) {
            // 1.5%: 专精药剂
            PotionOfMastery prize = new PotionOfMastery();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
        } else if (roll < 28f) {
            // 3%: 小型奖励
            Item prize = Random.Int(2) == 0
                    ? new PotionOfExperience()
                    : new ScrollOfTransmutation();
            prize.identify();
            Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
            CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
            GameScene.flash(0xFFFFFF);
            GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
        } else if (roll < 29f) {
            // 1%: 神器（无可用神器时改为戒指）
            Item prize = Generator.randomArtifact();
            if (prize == null) {
                prize = Generator.random(Generator.Category.RING);
                if (prize != null) {
                    prize.level(Random.IntRange(1, 4));
                }
            }
            if (prize != null) {
                prize.identify();
                // Prizes from this band and the ring band are always uncursed, and the curse state
                // is marked as known.
                prize.cursed = false;
                prize.cursedKnown = true;
                Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
                CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 12);
                GameScene.flash(0xFFD700);
                GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            }
        } else if (roll < 30f) {
            // 1%: 戒指
            Item prize = Generator.random(Generator.Category.RING);
            if (prize != null) {
                // The ring level is picked in 1 to 4 inclusive before identification, so the log
                // name shows that level.
                prize.level(Random.IntRange(1, 4));
                prize.identify();
                prize.cursed = false;
                prize.cursedKnown = true;
                Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
                CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
                GameScene.flash(0xFFD700);
                GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            }
        } else if (roll < 33f) {
            // 3%: 饰品
            Item prize = EquipTrinket.randomTrinketU();
            if (prize != null) {
                prize.identify();
                Dungeon.level.drop(prize, hero.pos).sprite.drop(cell);
                CellEmitter.get(cell).burst(Speck.factory(Speck.LIGHT), 10);
                GameScene.flash(0xFFFFFF);
                GLog.p(Messages.get(WishingWellTile.class, "prize", prize.name(), nextCost));
            }
        } else {
            // 67%: 空井 (100-5-15-1-1-1.5-1.5-3-1-1-3)
            GLog.i(Messages.get(WishingWellTile.class, "empty", atCost, nextCost));
        }

        // Runs after every branch, including the empty and null-prize cases, so the busy hero
        // always resumes.
        hero.next();
    }

    @Override
    public Tilemap create() {
        Tilemap v = super.create();
        // A single cell showing tile index 2 of the texture.
        v.map(new int[]{2}, 1);
        return v;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // These three keys must match the ones read in restoreFromBundle.
        bundle.put("cell", cell);
        bundle.put("wishes_used", wishesUsed);
        bundle.put("total_gold", totalGoldInvested);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cell = bundle.getInt("cell");
        wishesUsed = bundle.getInt("wishes_used");
        totalGoldInvested = bundle.getInt("total_gold");
        Level level = Dungeon.level;
        if (level != null) {
            // The position is rebuilt from the saved cell and the current level width. It is
            // skipped when no level is loaded.
            pos(cell % level.width(), cell / level.width());
        }
    }
}
