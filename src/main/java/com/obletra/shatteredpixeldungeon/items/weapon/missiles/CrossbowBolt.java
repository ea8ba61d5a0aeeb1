/*
 * Crossbow bolt whose damage tracks the hero's equipped bowstring weapon rather than its own
 * level. The bolt counts as fired from a bow when `setParentStack` links it to a parent stack and
 * sets `isFiredFromBow`. Only then does `bowBonusLevel` read the bow's buffed level, which `min`
 * and `max` turn into damage.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.watabou.noosa.TextureFilm;

public class CrossbowBolt extends MissileWeapon implements CustomItemTexture {

    {
        image = NewMissilesSpriteSheet.CROSSBOW_BOLT;
        setDamageTypeId("PIERCE_TYPE");

        hitSound = Assets.Sounds.HIT_ARROW;
        hitSoundPitch = 1f;

        tier = 1;
        baseUses = 5f;

	levelKnown = true;
	cursedKnown = true;
	}

    /**
     * Set by `setParentStack`; the constructor resets it to false.
     */
    public boolean isFiredFromBow = false;

    public CrossbowBolt(){
	super();
	isFiredFromBow = false;
    }

    @Override
    public boolean isIdentified() { return true; }

    /**
     * Checks the primary weapon before the second weapon, so a bow in the main slot wins. It
     * returns 0 when the bolt is neither fired nor parented, when there is no hero, or when
     * neither slot holds a `BowstringWeapon`.
     */
    private int bowBonusLevel() {
        if ((isFiredFromBow || parent != null) && Dungeon.hero != null) {
            if (Dungeon.hero.belongings.weapon() instanceof BowstringWeapon) {
                return ((BowstringWeapon) Dungeon.hero.belongings.weapon()).buffedLvl();
            }
            if (Dungeon.hero.belongings.secondWep() instanceof BowstringWeapon) {
                return ((BowstringWeapon) Dungeon.hero.belongings.secondWep()).buffedLvl();
            }
	    }
	return 0;
	}

    @Override
    public int min(int lvl){
        // The `lvl` argument is ignored. With a bow at buffed level 3, min is 11 and max is 17;
        // with no bonus, both are 5.
        return 2*bowBonusLevel() + 5;
    }

    @Override
    public int max(int lvl){
        return 4*bowBonusLevel() + 5;
    }

    @Override
    public void onThrow(int cell) {
        super.onThrow( cell );
    }

    /**
     * Linking to a parent also marks the bolt as fired, so later damage rolls use the bow bonus.
     */
    public void setParentStack(CrossbowBolt parentStack) {
        this.parent = parentStack;
        this.isFiredFromBow = true;
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    // --- CustomItemTexture ---
    @Override public Object itemTexture()       { return "fpd/png/new_projectiles.png"; }
    @Override public TextureFilm itemFilm()     { return NewMissilesSpriteSheet.film; }
    @Override public final float itemDrawOffsetX()    { return EnhancedItemVisuals.drawOffsetX(this); }
    @Override public final float itemDrawOffsetY()    { return EnhancedItemVisuals.drawOffsetY(this); }
    @Override public final float itemMissileScale()   { return EnhancedItemVisuals.missileScale(this); }
    @Override public final float itemSpriteScale()    { return EnhancedItemVisuals.spriteScale(this); }
    @Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressEmitter(this); }
}
