/*
 * One object that can stand in for four callback interfaces by holding an untyped target and an
 * integer selector. call() switches on the selector, casts the target to the type that case
 * expects and forwards to it. The other interface methods ignore the selector and cast the target
 * directly, so an instance is only usable through the interface whose cast matches its target. A
 * mismatched target or selector is not caught at construction; it surfaces as a ClassCastException
 * when the method runs.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpinCrush;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerTwinBoss;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Norden;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Rika;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivTalentBurstFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunShotFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothSkillFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpinCrushFx;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ThermalImagingFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SimpleThermalImaging;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.RenderedText;
import com.watabou.utils.Callback;

import com.watabou.glwrap.Texture;

import java.util.ArrayList;

public final class DispatchCallback implements Callback, GunShotFx.Emit, SpinCrushFx.Source, RenderedText.GlyphCollector
{
    /**
     * Selector read only by call(). Cases 0, 2 to 8, 10, 11 and 13 to 16 have their own branches.
     * Every other value, including 1, 9, 12 and negatives, falls to the Rika window and needs a
     * Rika target.
     */
    public final int kind;

    public final Object target;

    public DispatchCallback(Object target, int kind){
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void call()
    {
        switch (kind)
        {
            case 0:
            {
                EivTalentBurstFx.runClockworkWard((Hero) target);
                return;
            }
            // Cases 2 and 8 behave identically: each runs the wrapped DispatchRunnable with
            // whatever selector that runnable was built with.
            case 2:{
                ((DispatchRunnable) target).run();
                return;
            }
            case 3:{
                SmoothSkillFx.runEndAction((SmoothSkillFx) target);
                return;
            }
            case 4:{
                ((Runnable) target).run();
                return;
            }
            case 5:{
                ThermalImagingFX.dismissOwnedFx((SimpleThermalImaging) target);
                return;
            }
            case 6:
            {
                Firearm firearm = (Firearm) target;
                // The setting flag brackets spendAndNext. It is raised before the turn is spent
                // and lowered right after, so it is true only while that call runs, while
                // lastActionWasFirearm stays set afterwards.
                Item.curUser.settingLastActionWasFirearm = true;
                Item.curUser.lastActionWasFirearm = true;
                // busyFiring is cleared before spendAndNext, so it is already false while that
                // call runs.
                Firearm.busyFiring = false;
                Item.curUser.spendAndNext(firearm.getfiretime());
                Item.curUser.settingLastActionWasFirearm = false;
                return;
            }
            case 7:{
                HeroSprite.applyEivMoveOptChange((HeroSprite) target);
                return;
            }
            case 8:{
                ((DispatchRunnable) target).run();
                return;
            }
            case 10:{
                ((Vertexbuffer) target).delete();
                return;
            }
            case 11:{
                ((MagneticField) target).syncVisuals();
                return;
            }
            case 13:{
                ClockTowerTwinBoss.assignBossBarIfPresent((Mob) target);
                return;
            }
            case 14:{
                ForestRanger.showWindow((ForestRanger) target);
                return;
            }
            case 15:{
                ((JungleAlchemist) target).showWindow();
                return;
            }
            case 16:{
                Norden.showWindow((Norden) target);
                return;
            }
            default: Rika.showWindow((Rika) target);
        }
    }

    /**
     * Used as a GunShotFx emitter. The target must be the particle list, and particles are
     * appended in the order they arrive.
     */
    @Override
    public void addParticle(GunShotFx.Particle p)
    {
        ((ArrayList<GunShotFx.Particle>)target).add(p);
    }

    /**
     * Reads the spin count straight from the wrapped SpinCrush, so each call reflects the field's
     * current value.
     */
    @Override
    public int spins()
    {
        return ((SpinCrush) target).spins;
    }

    /**
     * Delegates to RenderedTextBlock, passing the wrapped block first and every other argument
     * unchanged.
     */
    @Override
    public void collect(Texture glyphs, float[] startX, int charsStart, int charsStop, RenderedText block, float[] offset)
    {
        RenderedTextBlock.collectGlyphs((RenderedTextBlock) target, glyphs, startX, charsStart, charsStop, block, offset);
    }
}
