/*
 * A beast mob that coats itself in mud when damp and charges its enemy in straight lines. Each
 * act() first updates mud, which grows toward dampCap(), dries one level per three dry turns and
 * is stripped by burning. It then ticks the charge cooldown and drops a pending charge the boar
 * can no longer carry out, before Hunting decides what to do. A charge takes two turns:
 * tryPrepareCharge records chargeDir and chargeOrigin, shows warning markers and spends a turn,
 * then the next hunting turn calls charge(), which dashes up to six cells and lets impact() hit
 * whoever blocks the lane. When the enemy is near but not in a clean lane, laneStep sidesteps to a
 * cell that has one, and each mud level takes 2 off non-buff damage.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.PersistentTargetedCell;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfFireblast;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.MudBoarSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class MudBoar extends Mob {

    /**
     * Eight neighbour offsets, clockwise from the cell above (y grows downward); chargeDir indexes
     * both arrays, so they must stay paired and in the same order.
     */
    private static final int[] DIRS_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DIRS_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    /**
     * Mud coat level; setMud keeps it in 0..2, and each level removes 2 damage in damage().
     */
    public int mud;
    /**
     * Consecutive dry turns counted in act(); reaching 3 drops one mud level and restarts the
     * count.
     */
    private int dryTimer;
    /**
     * Turns before a new wind-up or lane sidestep may be tried; set to 6 when a charge fires and
     * lowered by one per act().
     */
    private int chargeCooldown;
    /**
     * DIRS index of a wound-up charge, or -1 when none is pending.
     */
    private int chargeDir;
    /**
     * Cell the charge was prepared from; if the boar is no longer there, act() cancels the charge
     * and the warning markers expire.
     */
    private int chargeOrigin;

    {
        spriteClass = MudBoarSprite.class;

        HP = HT = 45;
        defenseSkill = 10;

        EXP = 6;
        maxLvl = 13;

        loot = MysteryMeat.class;
        lootChance = 0.25f;

        mobDamageType = "BLUNT_TYPE";

        mud = 0;
        dryTimer = 0;
        chargeCooldown = 0;
        chargeDir = -1;
        chargeOrigin = -1;

        HUNTING = new Hunting();

        properties.add(Char.Property.BEAST);

        setElementalResistance("BLUNT_TYPE", +0.2f);
        setElementalResistance("PIERCE_TYPE", -0.2f);
        setElementalResistance("CHOP_TYPE", -0.2f);
        setElementalResistance("SLASH_TYPE", +0.3f);

        setElementalResistance("FIRE_ELEMENT", -0.3f);
        setElementalResistance("ICE_ELEMENT", -0.2f);
        setElementalResistance("ELECTRICITY_ELEMENT", +0.2f);
        setElementalResistance("CORROSION_ELEMENT", -0.4f);
    }

    /**
     * Clears the wind-up and sets the cooldown before anything else, so even a charge that goes
     * nowhere costs the cooldown, then walks up to six cells, stopping at the map edge, an
     * impassable or solid cell, or the cell before the first character; e.g. a wall three cells
     * ahead leaves dest two cells out. Returns false when a dash animation plays, because the turn
     * then ends in its callback through next().
     */
    private boolean charge() {
        Level level = Dungeon.level;
        int width = level.width();
        // Cell offset for one step; e.g. direction 3 (down-right) on a 32-wide map gives 1 + 32 =
        // 33.
        int step = DIRS_X[chargeDir] + width * DIRS_Y[chargeDir];
        int origin = pos;
        int dest = origin;
        Char target = null;

        chargeDir = -1;
        chargeOrigin = -1;
        chargeCooldown = 6;

        // stops on the cell in front of the first character in the lane
        for (int i = 0; i < 6; i++) {
            int next = dest + step;
            if (next < 0 || next >= level.length() || !level.passable[next] || level.solid[next]) {
                break;
            }

            target = Actor.findChar(next);
            if (target != null) {
                break;
            }
            dest = next;
        }

        if (dest != origin) {
            move(dest, false);
        }

        // The attack delay is spent whether or not the boar moved or hit anyone.
        spend(attackDelay());

        // Final copy of the target for the callback, which runs after the dash animation ends.
        final Char hit = target;
        // Animates only if the sprite is on stage, the boar moved, and the hero can see the start,
        // the end or the target; otherwise the sprite is snapped into place below and impact
        // resolves at once.
        if (sprite instanceof MudBoarSprite && sprite.parent != null && dest != origin
                && (level.heroFOV[origin] || level.heroFOV[dest] || (target != null && level.heroFOV[target.pos]))) {
            ((MudBoarSprite) sprite).dash(origin, dest, new Callback() {
                @Override
                public void call() {
                    impact(hit, step);
                    next();
                }
            });
            return false;
        }

        if (sprite != null) {
            if (dest != origin) {
                sprite.turnTo(origin, dest);
                sprite.place(dest);
            }
            if (sprite instanceof MudBoarSprite && sprite.visible) {
                ((MudBoarSprite) sprite).charge();
            }
        }

        impact(target, step);
        return true;
    }

    /**
     * True when start to end is a row, column or exact diagonal of 3 to 5 cells whose in-between
     * cells are passable, not solid and free of characters other than the boar itself; e.g. dx=4,
     * dy=-4 checks three cells, while dx=4, dy=2 fails at once.
     */
    private boolean clearLane(int start, int end) {
        Level level = Dungeon.level;
        int width = level.width();
        int dx = end % width - start % width;
        int dy = end / width - start / width;

        if (dx != 0 && dy != 0 && Math.abs(dx) != Math.abs(dy)) {
            return false;
        }

        int distance = Math.max(Math.abs(dx), Math.abs(dy));
        if (distance < 3 || distance > 5) {
            return false;
        }

        int stepX = Integer.signum(dx);
        int stepY = Integer.signum(dy);
        for (int i = 1; i < distance; i++) {
            int cell = start + (stepX + stepY * width) * i;
            if (!level.passable[cell] || level.solid[cell] || cell != pos && Actor.findChar(cell) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Highest mud level dampness can build: 2 when soaked or when rainFactor() is at least 0.5, 1
     * in lighter rain, 0 otherwise.
     */
    private int dampCap() {
        if (JungleMobs.soaked(this)) {
            return 2;
        } else if (JungleMobs.raining()) {
            return JungleMobs.rainFactor() >= 0.5f ? 2 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Hits only if both are alive and the target stands exactly one step ahead in the charge
     * direction, so a target that moved during the dash is missed.
     */
    private void impact(Char target, int step) {
        Level level = Dungeon.level;
        if (target == null
                || !target.isAlive()
                || !isAlive()
                || target.pos != pos + step) {
            return;
        }

        // If the cell behind the target is off the map, solid, or impassable and not a pit, the
        // target is slammed: the attack factor is 2 instead of 1, and a survivor gets 2 turns of
        // paralysis. Otherwise a movable target is thrown back knockback() cells, and a pit counts
        // as open, so it can be thrown into one.
        int landing = target.pos + step;
        // Read before the attack, since knockback moves the target.
        boolean heroSaw = level.heroFOV[target.pos];
        boolean collision = landing < 0 || landing >= level.length()
                || level.solid[landing]
                || (!level.passable[landing] && !level.pit[landing]);

        if (attack(target, collision ? 2f : 1f, 0f, Char.INFINITE_ACCURACY)) {
            if (target.isAlive()) {
                if (collision) {
                    Buff.prolong(target, Paralysis.class, 2f);
                    if (level.heroFOV[target.pos]) {
                        CellEmitter.center(target.pos).burst(Speck.factory(1), 4);
                    }
                } else if (!Char.hasProp(target, Char.Property.IMMOVABLE)) {
                    WandOfBlastWave.throwChar(target, new Ballistica(target.pos, landing, 6), knockback(), false, false, this);
                }
            }

            if (heroSaw) {
                Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_boar_slam.mp3",
                        collision ? 1f : 0.88f,
                        collision ? Random.Float(0.94f, 1.02f) : Random.Float(0.98f, 1.06f));
            }
        }
    }

    /**
     * Keeps each warning marker alive only while the same charge (direction and origin) is still
     * pending and the boar lives.
     */
    private boolean isChargingAt(int direction, int origin) {
        return isAlive() && chargeDir == direction && pos == origin;
    }

    /**
     * Returns an adjacent free cell with a clean lane to the enemy, or -1. Among cells no farther
     * from the enemy than the boar is now, it keeps the farthest for the longest run-up; on ties
     * the first direction in DIRS order wins.
     */
    private int laneStep() {
        if (chargeCooldown > 0 || enemy == null || rooted || isCharmedBy(enemy)) {
            return -1;
        }

        Level level = Dungeon.level;
        int width = level.width();
        int distance = level.distance(pos, enemy.pos);
        // 6 is allowed because clearLane measures from the neighbour cell, which can be one
        // closer.
        if (distance < 3 || distance > 6) {
            return -1;
        }

        int best = -1;
        for (int direction = 0; direction < DIRS_X.length; direction++) {
            int cell = pos + DIRS_X[direction] + DIRS_Y[direction] * width;
            // The column test rejects neighbours that wrap across the map edge, e.g. x+1 from the
            // last column landing in column 0 of the next row.
            if (cell < 0 || cell >= level.length()
                    || Math.abs(cell % width - pos % width) > 1
                    || !level.passable[cell]
                    || level.solid[cell]
                    || level.avoid[cell]
                    || Actor.findChar(cell) != null) {
                continue;
            }
            if (level.distance(cell, enemy.pos) > distance || !clearLane(cell, enemy.pos)) {
                continue;
            }
            if (best == -1 || level.distance(cell, enemy.pos) > level.distance(best, enemy.pos)) {
                best = cell;
            }
        }
        return best;
    }

    /**
     * Clamps and keeps the sprite's look in step; e.g. setMud(3) stores 2 and setMud(-1) stores 0.
     */
    private void setMud(int level) {
        mud = Math.max(0, Math.min(2, level));
        if (sprite instanceof MudBoarSprite) {
            ((MudBoarSprite) sprite).setMud(mud);
        }
    }

    /**
     * Starts a wind-up when the enemy is 3 to 5 cells away on a row, column or exact diagonal and
     * every cell between is passable, not solid and empty. It stores the direction and origin,
     * shows the warnings, alerts, and spends one turn; charge() fires on the next hunting turn.
     */
    private boolean tryPrepareCharge() {
        if (chargeCooldown > 0 || enemy == null || rooted || isCharmedBy(enemy)) {
            return false;
        }

        Level level = Dungeon.level;
        int width = level.width();
        int deltaX = enemy.pos % width - pos % width;
        int deltaY = enemy.pos / width - pos / width;

        if (deltaX != 0 && deltaY != 0 && Math.abs(deltaX) != Math.abs(deltaY)) {
            return false;
        }

        int distance = Math.max(Math.abs(deltaX), Math.abs(deltaY));
        if (distance < 3 || distance > 5) {
            return false;
        }

        int stepX = Integer.signum(deltaX);
        int stepY = Integer.signum(deltaY);
        for (int i = 1; i < distance; i++) {
            int cell = pos + (stepX + stepY * width) * i;
            if (!level.passable[cell] || level.solid[cell] || Actor.findChar(cell) != null) {
                return false;
            }
        }

        // Finds the DIRS index matching the sign pair; e.g. dx=-3, dy=3 gives (-1, 1), index 5.
        // Distance of at least 3 rules out (0, 0), so exactly one index matches.
        for (int i = 0; i < DIRS_X.length; i++) {
            if (DIRS_X[i] == stepX && DIRS_Y[i] == stepY) {
                chargeDir = i;
            }
        }
        chargeOrigin = pos;

        if (sprite instanceof MudBoarSprite) {
            ((MudBoarSprite) sprite).windup(enemy.pos);
        }
        // Must follow setting chargeDir, since showChargeWarning returns at once while it is -1.
        showChargeWarning();

        if (sprite != null) {
            sprite.showAlert();
            if (level.heroFOV[pos]) {
                sprite.showStatus(0xFF8800, Messages.get(this, "paw"));
                Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_boar_charge.mp3", 0.95f, Random.Float(0.95f, 1.05f));
            }
        }

        spend(1f);
        return true;
    }

    /**
     * Mud that is damp above the cap, e.g. 2 after rain eases to a cap of 1, matches neither damp
     * branch and dries through the last one.
     */
    @Override
    public boolean act() {
        if (buff(Burning.class) != null) {
            setMud(0);
            dryTimer = 0;
        } else if (JungleMobs.isDamp(this) && mud < dampCap()) {
            setMud(mud + 1);
            dryTimer = 0;
        } else if (JungleMobs.isDamp(this) && mud == dampCap()) {
            dryTimer = 0;
        } else if (mud > 0 && ++dryTimer >= 3) {
            dryTimer = 0;
            setMud(mud - 1);
        }

        if (chargeCooldown > 0) {
            chargeCooldown--;
        }

        // The warning markers vanish with a cancelled charge because isChargingAt then fails.
        if (chargeDir != -1) {
            if (paralysed > 0 || rooted || state != HUNTING || (chargeOrigin != -1 && pos != chargeOrigin)
                    || (enemy != null && isCharmedBy(enemy))) {
                chargeDir = -1;
                chargeOrigin = -1;
                if (sprite != null) {
                    sprite.idle();
                }
            }
        }

        return super.act();
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(5, 12);
    }

    @Override
    public int drRoll() {
        // Adds 0..armorMax() on top of the base roll.
        return super.drRoll() + Random.NormalIntRange(0, armorMax());
    }

    public int armorMax() {
        return 5;
    }

    public int knockback() {
        return 1;
    }

    @Override
    public int attackSkill(Char target) {
        return 15;
    }

    /**
     * True from tryPrepareCharge until charge() fires or act() cancels the wind-up.
     */
    public boolean windingUp() {
        return chargeDir != -1;
    }

    public int chargeFacingCell() {
        return chargeDir == -1 ? -1 : BufferUtils2.cellOf(Dungeon.level, DIRS_Y[chargeDir], pos + DIRS_X[chargeDir]);
    }

    /**
     * Marks each cell the pending charge would cross, up to six. Each marker lives while
     * isChargingAt holds for the captured direction and origin. It stops at walls or the map edge
     * and after the first character other than the enemy; the enemy's cell is marked and the path
     * goes on past it.
     */
    public void showChargeWarning() {
        if (chargeDir == -1 || sprite == null || sprite.parent == null) {
            return;
        }

        Level level = Dungeon.level;
        if (level == null || level.heroFOV == null) {
            return;
        }

        // Supplies an origin if none is stored, so the markers have one to compare against.
        if (chargeOrigin == -1) {
            chargeOrigin = pos;
        }
        int direction = chargeDir;
        int origin = chargeOrigin;

        int step = BufferUtils2.cellOf(level, DIRS_Y[direction], DIRS_X[direction]);
        int dest = pos;
        for (int i = 0; i < 6; i++) {
            dest += step;
            if (dest < 0 || dest >= level.length() || !level.passable[dest] || level.solid[dest]) {
                break;
            }

            Char hit = Actor.findChar(dest);
            // the marker stays while this charge is still pending
            sprite.parent.add(new PersistentTargetedCell(dest, 0xFF4020,
                    () -> isChargingAt(direction, origin)));
            if (hit != null && hit != enemy) {
                break;
            }
        }
    }

    /**
     * Fire sources strip all mud and deal full damage; other non-buff hits lose 2 per mud level,
     * never below 0, e.g. 7 against mud 2 becomes 3 and 3 becomes 0.
     */
    @Override
    public void damage(int dmg, Object src) {
        if (src instanceof Burning || src instanceof Fire || src instanceof WandOfFireblast) {
            setMud(0);
        } else if (mud > 0 && dmg > 0 && !(src instanceof Buff)) {
            dmg = Math.max(0, dmg - mud * 2);
        }
        super.damage(dmg, src);
    }

    @Override
    public String description() {
        String desc = super.description();
        if (mud > 0) {
            // Arguments are the mud level, the cap of 2 and the flat reduction, e.g. 2, 2, 4.
            desc = Interpolation.concat(desc, "\n\n",
                    Messages.get(MudBoar.class, "mud_status", mud, 2, mud * 2));
        }
        return desc;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("mud", mud);
        bundle.put("dry_timer", dryTimer);
        bundle.put("charge_cd", chargeCooldown);
        bundle.put("charge_dir", chargeDir);
        bundle.put("charge_origin", chargeOrigin);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        mud = bundle.getInt("mud");
        dryTimer = bundle.getInt("dry_timer");
        chargeCooldown = bundle.getInt("charge_cd");
        // Without the charge keys, no charge is pending; without only the origin, the position
        // restored by super is used.
        chargeDir = bundle.contains("charge_dir") ? bundle.getInt("charge_dir") : -1;
        if (bundle.contains("charge_origin")) {
            chargeOrigin = bundle.getInt("charge_origin");
        } else {
            chargeOrigin = chargeDir == -1 ? -1 : pos;
        }
    }

    /**
     * A pending charge always fires first; then, with the enemy in view and not adjacent, a
     * wind-up is tried; then a lane sidestep; normal hunting runs only if none apply.
     */
    public class Hunting extends Mob.Hunting {
        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            if (chargeDir != -1) {
                enemySeen = enemyInFOV;
                return charge();
            }

            if (enemyInFOV && enemy != null && !isCharmedBy(enemy)
                    && !Dungeon.level.adjacent(pos, enemy.pos) && tryPrepareCharge()) {
                enemySeen = true;
                target = enemy.pos;
                return true;
            }

            if (enemyInFOV && enemy != null && !isCharmedBy(enemy)) {
                int step = laneStep();
                if (step != -1) {
                    enemySeen = true;
                    target = enemy.pos;
                    int oldPos = pos;
                    move(step);
                    spend(1f / speed());
                    return moveSprite(oldPos, pos);
                }
            }

            return super.act(enemyInFOV, justAlerted);
        }
    }
}
