/*
 * Drinking the enhanced liquid flame potion warms the hero; throwing it causes an explosion.
 * Shattering first scans the blast area, burning away flammable terrain and collecting characters.
 * A separate pass then damages those characters. Finally it seeds fire over a wider square and
 * refreshes vision if anything burned.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class EnhancedPotionOfLiquidFlame extends EnhancedPotion implements Elements {

    {
        icon = ItemSpriteSheet.Icons.POTION_ENH_LIQFLAME;
    }

    @Override
    public void apply(Hero hero) {
        // After the inherited effect, a hero with a Temperature buff gains 100 exposure and has
        // any cold or freezing level reset to 0.
        super.apply(hero);
        Temperature temp = hero.buff(Temperature.class);
        if (temp != null) {
            temp.modifyExposure(100f);
            if (temp.isColdOrFreezing()) temp.setLevel(0);
        }
    }

    @Override
    public String getElement() {
        return "FIRE_ELEMENT";
    }

    @Override
    public void shatter(int cell) {
        splash(cell);

        if (Dungeon.level.heroFOV[cell]) {
            identify();
            Sample.INSTANCE.play(Assets.Sounds.SHATTER);
            Sample.INSTANCE.play(Assets.Sounds.BLAST);
            Sample.INSTANCE.play(Assets.Sounds.BURNING);
        }

        EnhancedPotionVfx.playLiquidFlameExplosion(cell);

        // every reachable non-solid or flammable cell is affected
        boolean[] FOV = new boolean[Dungeon.level.length()];
        BArray.not(Dungeon.level.solid, FOV);
        BArray.or(Dungeon.level.flamable, FOV, FOV);
        // A limit of 1 keeps the blast to the impact cell and the adjacent cells the mask allows;
        // every other entry stays Integer.MAX_VALUE.
        PathFinder.buildDistanceMap(cell, FOV, 1);
        // Characters are gathered here and hurt only after the scan, so the cell loop finishes
        // before any damage is dealt.
        ArrayList<Char> affected = new ArrayList<>();
        boolean burnt = false;
        for (int i = 0; i < PathFinder.distance.length; i++) {
            if (PathFinder.distance[i] != Integer.MAX_VALUE) {

                //burn
                if (Dungeon.level.flamable[i]) {
                    Dungeon.level.destroy(i);
                    GameScene.updateMap(i);
                    burnt = true;
                }

                Char ch = Actor.findChar(i);
                if (ch != null) affected.add(ch);
            }
        }

        for (Char ch : affected) {
            if (ch.isAlive()) {
                // Armor reduces the roll. At scaling depth 5 the base is 9 to 20, so a drRoll of 3
                // leaves 6 to 17, and a result of 0 or less deals no damage.
                int effectToRoll = Random.NormalIntRange(4 + Dungeon.scalingDepth(), 10 + Dungeon.scalingDepth() * 2) - ch.drRoll();

                if (effectToRoll > 0) ch.damage(effectToRoll, this);

                // A hero killed by this blast is recorded as a death from friendly magic, and the
                // run ends.
                if (ch == Dungeon.hero && !ch.isAlive()) {
                    Badges.validateDeathFromFriendlyMagic();
                    GLog.n(Messages.get(this, "ondeath"));
                    Dungeon.fail(this);
                }
            }
        }

        // seed fire in a 5x5 area around the impact, away from the map border
        int x0 = cell % Dungeon.level.width();
        int y0 = cell / Dungeon.level.width();

        for (int x=x0-2; x <= x0+2; x++)
            for (int y=y0-2; y <= y0+2; y++) {
                int p = x + y * Dungeon.level.width();
                // The bounds are tested before solid[p], so a p that falls off the map or wraps to
                // another row is never read. The outer row and column get no fire either.
                if (x > 0 && x < Dungeon.level.width()-1  && y > 0 && y < Dungeon.level.height()-1 && !Dungeon.level.solid[p])
                    GameScene.add(Blob.seed(p, 6, Fire.class));
            }

        // Burnt terrain can change what the hero sees, so vision is recomputed only when something
        // burned.
        if (burnt) {
            Dungeon.observe();
        }
    }
}
