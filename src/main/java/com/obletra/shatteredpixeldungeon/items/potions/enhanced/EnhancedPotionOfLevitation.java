/*
 * The enhanced levitation potion has two uses. Drinking it levitates the hero for 45 turns with a
 * speed bonus. Throwing it sends a Weightlessness wave through the area around the impact cell.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

public class EnhancedPotionOfLevitation extends EnhancedPotion {
    {
        icon = ItemSpriteSheet.Icons.POTION_ENH_LEVITATE;
    }

    @Override
    public void apply(Hero hero) {
        identify();
        float duration = 45f;
        Levitation levitation = Buff.affect(hero, Levitation.class, duration);
        // The 1.35 speed multiplier is set only when Buff.affect returned a buff.
        if (levitation != null) {
            levitation.setEnhancedSpeed(1.35f);
        }
        
        // The particle burst runs only while the hero has a sprite.
        if (hero.sprite != null) {
            CellEmitter.center(hero.pos).burst(Speck.factory(106), 8);
        }
        GLog.i(Messages.get(this, "float"));
    }

    @Override
    public void shatter(int cell) {
        splash(cell);

        if (Dungeon.level.heroFOV[cell]) {
            identify();
            Sample.INSTANCE.play(Assets.Sounds.SHATTER);
            Sample.INSTANCE.play(Assets.Sounds.GAS);
        }

        // The updraft effect and the wave run whether or not the hero sees the cell; only
        // identification and sounds depend on visibility.
        EnhancedPotionVfx.playLevitationUpdraft(cell);
        int radius = 2;
        
        float power = 1.0f;
        float duration = 10f; 
        
        // The wave reaches cells within radius 2 of the impact and gives them Weightlessness for
        // 10 turns at power 1.
        Weightlessness.applyAreaWave(cell, radius, duration, power);
    }
}
