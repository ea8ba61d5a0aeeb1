/*
 * Turns HP the hero loses into charge and spends each 20 charge on an allied snake summoned next
 * to the hero. onHeroHPLost adds charge from chargeFor and spawns while at most 3 live snakes
 * exist. The charge survives save and load through the bundle. FriendlySnake takes its health and
 * defense from the depth it spawned at and the trinket level, but its attack and damage from the
 * current depth. GhostSnakeSprite keeps its tint by applying it again after each color reset.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Snake;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.DriedSnakeFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.SnakeSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.Locale;

public class DriedSnake extends StaticTrinket implements CombatHook {

    /**
     * Stays between 0 and 20 after each hit is handled.
     */
    public float charge = 0f;

    public DriedSnake() {
        image = 12;
    }

    @Override
    public void activate(Char ch) {}

    @Override
    public void onHeroHPLost(Hero hero, Object source, int damage) {
        if (!isEquipped(hero) || damage <= 0 || hero.HT <= 0) {
            return;
        }
        charge += chargeFor(damage, hero.HT, level());
        // One big hit can summon several snakes. When the cap is reached or no free cell is found,
        // the charge is held at 20, so the next hit tries again.
        while (charge >= 20f) {
            if (aliveSnakes() < 3 && spawnSingleFriendlySnake(hero)) {
                charge -= 20f;
            } else {
                charge = 20f;
                break;
            }
        }
        Item.updateQuickslot();
    }

    @Override
    public String status() {
        // Rounded, so a charge of 19.6 already shows as 20/20 even though no snake has spawned
        // yet.
        return Math.round(charge) + "/20";
    }

    @Override
    public String desc() {
        float spawn = getSpawnRate();
        // The values 3 and 30 match the live snake cap and the damage cap in capDamage.
        return Messages.get(this, "desc", formatSnakes(spawn), formatSnakes(spawn * 2f), 3, 30);
    }

    // Charge gained from a hit, growing with the fraction of max HP lost
    public static float chargeFor(int damage, int maxHP, int level) {
        if (damage <= 0 || maxHP <= 0) {
            return 0f;
        }
        // Capped at 1, so damage above max HP counts as one full max-HP hit. The log term grows
        // from 0 at no loss to 1 at full loss.
        float ratio = Math.min(1f, (float) damage / (float) maxHP);
        float logGain = (float) (Math.log(1.0 + 9.0 * ratio) / Math.log(10.0));
        float perHit = 30f + 10f * level;
        // Example at level 0 with maxHP 50: 10 damage gives ratio 0.2, log10(2.8) ≈ 0.447, and 30
        // * 0.2 * 1.447 ≈ 8.7 charge. A hit for all 50 gives 30 * 1 * 2 = 60, which is three
        // snakes.
        return perHit * ratio * (1f + logGain);
    }

    private float getSpawnRate() {
        // Charge per max HP over 20 before the log bonus, which is 1.5 at level 0. desc doubles it
        // to show the 3 snakes from a full max-HP hit.
        return (30f + 10f * level()) / 20f;
    }

    public boolean spawnSingleFriendlySnake(Hero hero) {
        if (hero == null || Dungeon.level == null) {
            return false;
        }
        // Tries up to 16 random neighbouring cells, which may repeat, and returns false if none is
        // in bounds, passable and empty.
        for (int attempt = 0; attempt < 16; attempt++) {
            int cell = hero.pos + PathFinder.NEIGHBOURS8[Random.Int(8)];
            if (cell < 0 || cell >= Dungeon.level.length()) {
                continue;
            }
            if (!Dungeon.level.passable[cell] || Actor.findChar(cell) != null) {
                continue;
            }
            FriendlySnake snake = new FriendlySnake(Dungeon.depth, level());
            snake.pos = cell;
            // Added to the level's mob list before anything else runs, so a later aliveSnakes call
            // in the same charge loop counts it.
            Dungeon.level.mobs.add(snake);
            GameScene.add(snake);
            snake.alignment = Char.Alignment.ALLY;
            snake.state = snake.WANDERING;
            // At level 3 and above, 15% of snakes gain one random champion buff.
            if (level() >= 3 && Random.Float() < 0.15f) {
                Buff.affect(snake, randomSnakeChampion());
            }
            DriedSnakeFX.show(snake);
            GLog.i(Messages.get(this, "summoned"));
            return true;
        }
        return false;
    }

    private Class<? extends Buff> randomSnakeChampion() {
        // Random.Int(6) yields 0 to 5, and 0 falls to the default, so each of the six buffs has a
        // 1 in 6 chance.
        switch (Random.Int(6)) {
            case 1:
                return ChampionEnemy.Projecting.class;
            case 2:
                return ChampionEnemy.AntiMagic.class;
            case 3:
                return ChampionEnemy.Giant.class;
            case 4:
                return ChampionEnemy.Blessed.class;
            case 5:
                return ChampionEnemy.Growing.class;
            default:
                return ChampionEnemy.Blazing.class;
        }
    }

    public static int aliveSnakes() {
        if (Dungeon.level == null) {
            return 0;
        }
        int count = 0;
        // Counts only live FriendlySnake instances on the current level, so snakes on other levels
        // do not count toward the cap of 3.
        for (Object mob : Dungeon.level.mobs.toArray()) {
            if (mob instanceof FriendlySnake && ((FriendlySnake) mob).isAlive()) {
                count++;
            }
        }
        return count;
    }

    private static String formatSnakes(float value) {
        // Whole-looking values print without a decimal, so 3.0 shows as "3" and 1.5 shows as
        // "1.5".
        if (Math.abs(value - Math.round(value)) < 0.05f) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("snake_charge", charge);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        charge = bundle.getFloat("snake_charge");
    }

    public static class FriendlySnake extends Snake {

        private int trinketLevel;
        private int spawnDepth = 1;

        public FriendlySnake() {
            // Uses trinket level 0 and the current depth. restoreFromBundle then overwrites both
            // stored fields.
            this(Dungeon.depth, 0);
        }

        public FriendlySnake(int spawnDepth, int trinketLevel) {
            this.spriteClass = GhostSnakeSprite.class;
            this.trinketLevel = trinketLevel;
            alignment = Char.Alignment.ALLY;
            state = WANDERING;
            this.spawnDepth = Math.max(1, spawnDepth);
            // Example: spawn depth 1 gives (0.25 + 6 + 14) / 3 ≈ 6.75, which rounds to 7 HP. Depth
            // 10 gives (25 + 60 + 14) / 3 = 33 HP.
            HP = HT = Math.max(1, Math.round((this.spawnDepth * this.spawnDepth / 4f + 6f * this.spawnDepth + 14f) / 3f));
            updateDefenseSkill();
            EXP = 0;
            lootChance = 0;
        }

        @Override
        public int attackSkill(Char target) {
            int depth = Math.max(1, Dungeon.depth);
            return BufferUtils2.scale(depth, 1.1f, 10);
        }

        @Override
        public int damageRoll() {
            int depth = Math.max(1, Dungeon.depth);
            int min = depth + 1;
            int max = BufferUtils2.scale(depth, 1.8f, 3);
            float scale = 1f + 0.2f * trinketLevel;
            // The roll is scaled by 1.2 at level 1 and 1.4 at level 2, then capped at 30.
            return capDamage(Math.round(Random.NormalIntRange(min, max) * scale));
        }

        public static int capDamage(int damage) {
            return Math.min(30, damage);
        }

        /**
         * Has to be called again after restoring, because defenseSkill comes from the two stored
         * fields.
         */
        private void updateDefenseSkill() {
            int baseDefense = BufferUtils2.scale(spawnDepth, 0.9f, 25);
            defenseSkill = baseDefense + 3 * trinketLevel;
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put("trinket_level", trinketLevel);
            bundle.put("spawn_depth", spawnDepth);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            trinketLevel = bundle.getInt("trinket_level");
            // Falls back to the current depth when no spawn depth was stored, and never goes below
            // 1.
            spawnDepth = Math.max(1, bundle.contains("spawn_depth") ? bundle.getInt("spawn_depth") : Dungeon.depth);
            updateDefenseSkill();
        }
    }

    public static class GhostSnakeSprite extends SnakeSprite {

        public GhostSnakeSprite() {
            super();
            ghost();
        }

        private void ghost() {
            tint(0xC8F5D0, 0.32760f);
        }

        /**
         * The parent reset would drop the tint, so ghost is applied again after it.
         */
        @Override
        public void resetColor() {
            super.resetColor();
            ghost();
        }
    }
}
