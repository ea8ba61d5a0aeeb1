/*
 * Defines an ambush crocodile mob that hides in lake water, signals a short lunge one turn ahead,
 * and drags and cripples what it bites. Each act() first updates a streak of turns spent in lake
 * water and the submerge cooldown, then the Lurking or Hunting state decides what to do. Lurking
 * warns one turn ahead and marks the target cell, then lunges on the next turn, while Hunting
 * heads back to water once the enemy is no longer adjacent. Submersion is recomputed by
 * updateSubmerge() from state, warned, cooldown, position and frozen water, and it moves the
 * invisible counter by one. A crippled adjacent target can trigger a two-bite death roll, and
 * animated lunges and rolls return false and finish the turn from sprite callbacks that call
 * next().
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.PersistentTargetedCell;
import com.obletra.shatteredpixeldungeon.effects.Pushing;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.JungleCrocSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class JungleCroc extends Mob {

    /**
     * Maximum cells moved in one lunge; Lurking also uses this plus one as the distance at which a
     * lunge may start.
     */
    private static final int LUNGE_RANGE = 2;
    /**
     * Consecutive lake turns needed before a lunge; waterTurns starts at this value, so a croc
     * placed in a lake can lunge at once.
     */
    private static final int LUNGE_DESIRED_WATER_TURNS = 3;
    /**
     * Turns during which the croc cannot resubmerge after being hurt or after lunging.
     */
    private static final int SUBMERGE_COOLDOWN = 3;
    /**
     * Search radius used when looking for lake water to return to.
     */
    private static final int TRACK_WATER_RANGE = 8;

    /**
     * Assigned the same object as WANDERING, so comparing state against either one detects
     * lurking.
     */
    public AiState LURKING;

    /**
     * Changed only through setSubmerged(), which keeps the invisible counter in step with it.
     */
    public boolean submerged;
    /**
     * Set on the turn a lunge is signalled and cleared on the next Lurking turn, which then
     * lunges.
     */
    private boolean warned;
    /**
     * Turns in a row spent on lake water; reset to zero on land and after each lunge.
     */
    private int waterTurns;
    private int submergeCooldown;
    /**
     * True only inside rollBite(), where it switches damageRoll() to the fixed death-roll damage.
     */
    private boolean rolling;

    {
        spriteClass = JungleCrocSprite.class;

        HT = 40;
        HP  = HT;
        defenseSkill = 7;
        EXP = 7;
        maxLvl = 13;
        mobDamageType = "PIERCE_TYPE";

        properties.add(Property.BEAST);
        setElementalResistance("PIERCE_TYPE", 0.25f);
        setElementalResistance("SLASH_TYPE", 0.25f);
        setElementalResistance("CHOP_TYPE", -0.25f);


        setElementalResistance("FIRE_ELEMENT", 0.2f);
        setElementalResistance("ICE_ELEMENT", -0.5f);
        setElementalResistance("ELECTRICITY_ELEMENT", -0.5f);
        setElementalResistance("CORROSION_ELEMENT", -0.3f);
        setElementalResistance("LIGHT_ELEMENT", -0.2f);
        setElementalResistance("DARK_ELEMENT", 0.2f);



        loot = MysteryMeat.class;
        lootChance = 0.2f;

        // WANDERING and LURKING share one Lurking instance, so the base class's wandering
        // transitions end up in lurking.
        WANDERING = LURKING = new Lurking();
        HUNTING = new Hunting();
        state = LURKING;

        submerged = false;
        warned = false;
        waterTurns = 3;
        submergeCooldown = 0;
        rolling = false;
    }

    public boolean canHide(){
        return true;
    }

    public boolean isWarned(){
        return warned;
    }

    public static int getSubmergeCooldown(JungleCroc croc){
        return croc.submergeCooldown;
    }

    public static boolean wasWarned(JungleCroc croc){
        return croc.warned;
    }

    public static void setWarned(JungleCroc croc, boolean warned){
        croc.warned = warned;
    }

    public static void refreshSubmerge(JungleCroc croc){
        croc.updateSubmerge();
    }

    public static boolean doLunge(JungleCroc croc){
        return croc.lunge();
    }

    public static boolean isLungeReady(JungleCroc croc){
        return croc.lungeReady();
    }

    public int lungeSteps(){
        return LUNGE_RANGE;
    }

    public static boolean isLakeCell(int cell){
        return lake(cell);
    }

    @Override public int attackSkill( Char target ) {
        return 16;
    }

    public int dragCells(){
        return 1;
    }

    @Override public int damageRoll() {
        if (rolling){
            // Death-roll bites always deal 9, which is 8.8 rounded.
            return Math.round( 8.8f );
        } else {
            return Random.NormalIntRange( 4, 11 );
        }
    }

    @Override public int drRoll() {
        int dr = super.drRoll();
        // Adds 0 to 6 armor on top of the base roll.
        dr += Random.NormalIntRange( 0, 6 );
        return dr;
    }

    @Override
    public boolean act(){
        // The cooldown ticks down once per own turn, before the submerge check reads it.
        if (submergeCooldown > 0){
            submergeCooldown--;
        }

        // Any land turn breaks the streak, so after leaving water the croc must spend 3 turns in a
        // lake before lungeReady() holds again.
        if (lake(pos)){
            waterTurns++;
        } else {
            waterTurns = 0;
        }

        // Recomputed every turn so the croc surfaces or hides as position, state, cooldown or
        // frozen water change.
        updateSubmerge();
        return super.act();
    }

    @Override public boolean doAttack( Char target ) {

        // A death roll needs a crippled, adjacent target and a one-in-three roll; otherwise a
        // normal attack is made.
        boolean crippled = target != null && target.buff( Cripple.class) != null;

        if (crippled
                && Dungeon.level.adjacent( pos, target.pos )
                && Random.Float() < 0.33333334f ) {
            return deathRoll(target);
        }

        return super.doAttack( target );
    }

    @Override
    public void damage(int dmg, Object src){
        super.damage(dmg, src);
        if (isAlive()){
            // Being hurt blocks resubmerging for at least 3 turns, without shortening a longer
            // cooldown already running.
            submergeCooldown = Math.max(submergeCooldown, SUBMERGE_COOLDOWN);

            // A hurt croc that is lurking with no pending lunge switches to hunting and surfaces;
            // a warned croc stays lurking, so its lunge still fires next turn.
            if (state == LURKING && !warned){
                state = HUNTING;
                updateSubmerge();
            }
        }
    }

    @Override
    public void die( Object cause ) {
        // Clearing warned and surfacing here brings the invisible counter back down before death
        // handling.
        warned = false;
        setSubmerged(false);
        super.die( cause );
    }

    @Override public float speed() {
        float sp = super.speed();
        // Off water, speed is multiplied by 0.5 plus a quarter of the rain factor; for example, a
        // rain factor of 1 gives 0.75 of normal speed.
        if (!JungleMobs.inWater(pos)){
            sp *= 0.5f + JungleMobs.rainFactor()*0.25f;
        }
        return sp;
    }

    /**
     * Moves up to lungeSteps() cells toward the enemy and stops early once adjacent, rooted or
     * unable to get closer, recording each cell in path for the slide animation. For example,
     * starting 3 cells away, path holds the start plus two steps and steps ends at 3. Returns
     * false while animating, with the slide callback ending the turn through next(); otherwise it
     * places the sprite and returns true.
     */
    private boolean lunge(){
        int fromPos = pos;
        int[] path = new int[lungeSteps() + 1];
        int steps = 0;

        path[steps++] = pos;
        while (steps <= lungeSteps()
                && enemy != null
                && !Dungeon.level.adjacent(pos, enemy.pos)
                && !rooted
                && getCloser(enemy.pos)){
            path[steps++] = pos;
        }

        // After any lunge the croc hunts, cannot resubmerge for 3 turns, and must rebuild its
        // water streak.
        state = HUNTING;
        submergeCooldown = SUBMERGE_COOLDOWN;
        updateSubmerge();
        waterTurns = 0;
        spend(1f);

        // The start cell and the enemy are copied into locals for the callbacks, and the start
        // cell becomes the drag target.
        int fPath = fromPos;
        Char fEnemy = enemy;

        // The bite is decided from the position after the move, and the slide callback checks it
        // again in case the target moved or died.
        boolean canBite = fEnemy != null && fEnemy.isAlive() && Dungeon.level.adjacent(pos, fEnemy.pos);

        // Animates only when the sprite is attached and the hero can see the start cell, the end
        // cell or the target.
        if (sprite instanceof JungleCrocSprite && sprite.parent != null
                && (Dungeon.level.heroFOV[fPath]
                || Dungeon.level.heroFOV[pos]
                || (fEnemy != null && fEnemy.sprite != null && fEnemy.sprite.visible))){

            JungleCrocSprite crocSprite = (JungleCrocSprite) sprite;
            crocSprite.slide(path, steps, new Callback() {
                @Override
                public void call() {
                    if (canBite
                            && fEnemy.isAlive()
                            && Dungeon.level.adjacent(pos, fEnemy.pos)){
                        crocSprite.snap(fEnemy.pos, new Callback() {
                            @Override
                            public void call() {
                                bite(fEnemy, fPath);
                                next();
                            }
                        });
                    } else {
                        crocSprite.idle();
                        next();
                    }
                }
            });
            return false;
        }

        // Without animation, the sprite turns toward the move and jumps straight to the final
        // cell.
        if (sprite != null && fPath != pos){
            sprite.turnTo(fPath, pos);
            sprite.place(pos);
        }

        if (canBite){
            bite(fEnemy, fPath);
        }
        return true;
    }

    private boolean lungeReady(){
        return waterTurns >= LUNGE_DESIRED_WATER_TURNS;
    }

    /**
     * Plays the snap sound when visible, then attacks with attack(ch, 1.5f, 0, 1). On a hit the
     * survivor is dragged toward the lunge's start cell, then crippled for 4 turns if it ends in
     * water and is not flying, otherwise for 3.
     */
    private void bite(Char ch, int fPath){
        Level level = Dungeon.level;
        if (level != null && (level.heroFOV[pos] || ch != null && level.heroFOV[ch.pos])) {
            Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_croc_snap.mp3", 0.98f, Random.Float(0.95f, 1.05f));
        }

        if (attack( ch, 1.5f, 0, 1 ) && ch.isAlive()){
            drag(ch, fPath);
            if (ch.isAlive()){
                float cripDur = Dungeon.level.water[ch.pos] && !ch.flying ? 4 : 3;
                Buff.prolong(ch, Cripple.class, cripDur);
            }
        }
    }

    //rolls the target, biting twice
    private boolean deathRoll(Char ch) {
        // One attack's time is spent up front; the two bites then come from the animation
        // callbacks or run at once.
        spend(attackDelay());

        Invisibility.dispel(this);

        boolean visible = Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[ch.pos];
        if (visible){
            Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_croc_snap.mp3", 0.95f, Random.Float(0.94f, 1.04f));
            GLog.w(Messages.get(JungleCroc.class, ch == Dungeon.hero ? "roll_hero" : "roll_other", ch == Dungeon.hero ? "" : ch.name()));
        }

        // When animated, the first callback bites once and the second bites again and calls
        // next(), so the method returns false.
        if (sprite instanceof JungleCrocSprite && sprite.parent != null
                && (sprite.visible || (ch.sprite != null && ch.sprite.visible))){
            JungleCrocSprite crocSprite = (JungleCrocSprite) sprite;
            crocSprite.deathRoll(ch, new Callback() {
                @Override
                public void call() {
                    rollBite(ch);
                }
            }, new Callback() {
                @Override
                public void call() {
                    rollBite(ch);
                    next();
                }
            });
            return false;
        }

        rollBite(ch);
        rollBite(ch);
        return true;
    }

    private void rollBite(Char ch){
        // Each bite rechecks that both are alive and still adjacent, since the first bite or the
        // animation may have changed that.
        if (!isAlive() || ch == null || !ch.isAlive() || !Dungeon.level.adjacent(pos, ch.pos)){
            return;
        }

        rolling = true;
        // The finally block resets rolling even if attack() throws, so later normal attacks use
        // the random roll again.
        try {
            attack( ch );
        } finally {
            rolling = false;
        }
    }

    /**
     * Pulls ch up to dragCells() cells toward fPath, each time taking the neighbour with the
     * lowest distance to fPath, with water cells counted half a cell nearer, and only if it beats
     * the current cell. For example, from distance 2, a dry neighbour at 1 loses to a water
     * diagonal at about 1.41, which scores 0.91. Immovable and large characters are never moved.
     */
    private void drag(Char ch, int fPath){
        if (Char.hasProp(ch, Property.IMMOVABLE)) return;

        if (Char.hasProp(ch, Property.LARGE)) return;

        Level level = Dungeon.level;
        int dstPos = ch.pos;
        int newPos = dstPos;

        for (int i = 0; i < dragCells(); i++) {
            int next = newPos;
            float nextDist = Float.MAX_VALUE;
            for (int c : PathFinder.NEIGHBOURS8) {
                int cell = newPos + c;

                if (cell < 0 || cell >= level.length() || !level.passable[cell] || level.solid[cell]) continue;
                // Occupied cells are skipped; dstPos is exempt because it is the target's own
                // cell.
                if (cell != dstPos && Actor.findChar(cell) != null) continue;

                float d = level.trueDistance(cell, fPath) - (level.water[cell] ? 0.5f : 0f);
                if (d < nextDist && d < level.trueDistance(newPos, fPath)) {
                    next = cell;
                    nextDist = d;
                }
            }


            // If no free cell is strictly closer, the drag ends early.
            if (next != newPos) {
                newPos = next;
            } else {
                break;
            }
        }

        if (newPos != dstPos){
            // The Pushing effect animates the move before position and occupancy are updated; the
            // hero's view is refreshed when the hero is the one moved.
            Actor.add(new Pushing(ch, dstPos, newPos));

            ch.pos = newPos;
            level.occupyCell(ch);
            if (ch == Dungeon.hero) Dungeon.observe();
        }
    }

    private void updateSubmerge(){
        // Hidden only while alive, lurking, not about to lunge, off cooldown and on unfrozen lake
        // water; any failing condition surfaces the croc.
        boolean shouldSubmerge = canHide()
                && isAlive()
                && state == LURKING
                && !warned
                && submergeCooldown <= 0
                && lake(pos)
                && !WeatherManager.isWaterFrozen();

        setSubmerged(shouldSubmerge);
    }

    private void setSubmerged(boolean shouldSubmerge){
        // Acts only on a change, so repeated calls never stack the invisible counter; each hide
        // adds one and each surface removes it.
        if (shouldSubmerge == submerged) return;

        submerged = shouldSubmerge;
        invisible += submerged ? 1 : -1;

        if (sprite instanceof JungleCrocSprite){
            ((JungleCrocSprite) sprite).setSubmerged(submerged);
        }
    }

    private static boolean lake(int pos){
        return JungleMobs.inLakeWater(pos);
    }

    @Override
    public Item createLoot(){
        // When loot drops, it is two meat instead of one item.
        return new MysteryMeat().quantity(2);
    }

    /**
     * On each Lurking turn, a lunge signalled on the previous turn fires first. Otherwise, with a
     * visible, uncharmed enemy within 3 cells, the croc warns and waits a turn if it can lunge,
     * hunts if it is on land or adjacent, or waits in the water. With no such enemy it walks
     * toward lake water within range, idles once there, and uses normal wandering only when no
     * lake cell is in range.
     */
    public class Lurking extends Mob.Wandering {

        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            enemySeen = enemyInFOV;

            if (wasWarned(JungleCroc.this)) {
                setWarned(JungleCroc.this, false);
                // If the croc is charmed by the enemy, the pending lunge is dropped and it hunts
                // instead.
                if (enemy == null || !isCharmedBy(enemy)) {
                    return doLunge(JungleCroc.this);
                }
                state = HUNTING;
                spend(1f);
                return true;
            }

            int lungeRange = lungeSteps() + 1;
            boolean canStartLunge = enemyInFOV
                    && enemy != null
                    && !isCharmedBy(enemy)
                    && Dungeon.level.distance(pos, enemy.pos) <= lungeRange;

            if (canStartLunge) {
                boolean adjacent = Dungeon.level.adjacent(pos, enemy.pos);

                if (!adjacent && isLakeCell(pos) && isLungeReady(JungleCroc.this)) {
                    // Setting warned makes refreshSubmerge() surface the croc, so the threat shows
                    // the turn before the lunge.
                    setWarned(JungleCroc.this, true);
                    refreshSubmerge(JungleCroc.this);

                    if (sprite instanceof JungleCrocSprite){
                        ((JungleCrocSprite) sprite).warn();
                    }

                    CharSprite s = sprite;
                    if (s != null) {
                        s.showAlert();
                        Group g = sprite.parent;
                        if (g != null){
                            int start = pos;
                            // The marker stays on the enemy's cell at warning time while the croc
                            // lives, stays warned and has not moved.
                            g.add(new PersistentTargetedCell(enemy.pos, 0xFF8820, () -> {
                                return isAlive() && wasWarned(JungleCroc.this) && pos == start;
                            }));
                        }
                    }
                    if (Dungeon.level.heroFOV[pos]) {
                        GameScene.ripple(pos);

                        Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_croc_ripple.mp3", 0.95f, Random.Float(0.95f, 1.05f));
                    }

                    spend(1f);
                    return true;

                } else if (!isLakeCell(pos) || adjacent) {
                    // Hands the same turn to hunting instead of spending it here.
                    state = HUNTING;
                    return state.act(enemyInFOV, justAlerted);

                } else if (isLakeCell(pos) && !adjacent) {
                    spend(1f);
                    return true;
                }
            }

            if (!isLakeCell(pos)) {
                // Nearest free lake cell within 8; -1 means none in range.
                int lake = JungleMobs.nearestLakeWater(pos, TRACK_WATER_RANGE);
                int oldPos = pos;
                if (lake != -1 && getCloser(lake)) {
                    spend(1 / speed());
                    return moveSprite(oldPos, pos);
                }

                // If a lake exists but no step gets closer, the croc waits a turn instead of
                // wandering.
                if (lake != -1) {
                    spend(1f);
                    return true;
                }

            } else if (isLakeCell(pos)){
                spend(1f);
                return true;
            }

            return super.act(enemyInFOV, justAlerted);
        }
    }

    /**
     * Hunting uses the base chase while an enemy is seen and adjacent, or when no lake is in
     * reach. Otherwise, in a lake it returns to lurking once the submerge cooldown has run out,
     * and on land it heads for the nearest free lake cell within range.
     */
    public class Hunting extends Mob.Hunting {

        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            if ((!enemyInFOV || enemy == null || !Dungeon.level.adjacent(pos, enemy.pos))){
                if (isLakeCell(pos)){
                    if (getSubmergeCooldown(JungleCroc.this) <= 0){
                        state = LURKING;
                        refreshSubmerge(JungleCroc.this);
                        return state.act(enemyInFOV, justAlerted);
                    }
                    return super.act(enemyInFOV, justAlerted);

                } else {
                    int lake = JungleMobs.nearestLakeWater(pos, TRACK_WATER_RANGE);
                    if (lake != -1) {
                        enemySeen = enemyInFOV;
                        int oldPos = pos;
                        if (getCloser(lake)) {
                            spend(1 / speed());
                            return moveSprite(oldPos, pos);
                        }
                    }
                }
            }
            return super.act(enemyInFOV, justAlerted);
        }
    }

    @Override
    public void storeInBundle(Bundle bundle){
        super.storeInBundle(bundle);
        bundle.put("submerged", submerged);
        bundle.put("warned", warned);
        bundle.put("water_turns", waterTurns);
        // Only whether the croc was lurking is saved, not the state object itself.
        bundle.put("lurking", state == LURKING);
        bundle.put("submerge_cd", submergeCooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle){
        super.restoreFromBundle(bundle);
        warned = bundle.getBoolean("warned");
        waterTurns = bundle.getInt("water_turns");
        submergeCooldown = bundle.getInt("submerge_cd");
        // When lurking was not saved, the state restored by the superclass is kept.
        if (bundle.getBoolean("lurking")){
            state = LURKING;
        }
        // Cleared first so that setSubmerged(true) passes its change check and reapplies the
        // invisible increment and the sprite update.
        submerged = false;
        if (bundle.getBoolean("submerged")){
            setSubmerged(true);
        }
    }
}
