/*
 * Picks, positions and ticks the overlay effects drawn on danmaku projectiles for each
 * DanmakuPactBuff.MutationType. create maps a type to a concrete subclass, and setPos stores the
 * corner and calls the subclass's layout. Each frame, update runs the children, advances time and
 * then calls animate.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;

public abstract class MutationVFX extends Group {

    /**
     * Top-left corner of the effect box on screen; subclasses place every child relative to it.
     */
    public float x, y;
    public float time = 0;

    /**
     * Size given at construction, which layout and animation measure from; the public width and
     * height start equal to it.
     */
    protected float baseWidth;
    protected float baseHeight;

    public float width;
    public float height;

    public MutationVFX(float baseWidth, float baseHeight) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.width = baseWidth;
        this.height = baseHeight;
    }

    public static MutationVFX create(DanmakuPactBuff.MutationType type,
                                     float width,
                                     float height,
                                     SpellCard card) {
        // NONE yields null, so callers must check the result. Types without their own branch fall
        // through to the plain sprite overlay.
        if (type == DanmakuPactBuff.MutationType.NONE) {
            return null;
        } else if (type == DanmakuPactBuff.MutationType.OVERCLOCK) {
            return new OverclockVFX(width, height, card);
        } else if (type == DanmakuPactBuff.MutationType.IMPACT) {
            return new ImpactVFX(width, height);
        } else if (type == DanmakuPactBuff.MutationType.ACCELERATION) {
            return new AccelerationVFX(width, height, true);
        } else if (type == DanmakuPactBuff.MutationType.ECHO) {
            return new EchoVFX(width, height, card);
        } else if (type == DanmakuPactBuff.MutationType.PIERCING) {
            return new PiercingVFX(width, height);
        } else if (type == DanmakuPactBuff.MutationType.HOMING) {
            return new HomingVFX(width, height);
        } else if (type == DanmakuPactBuff.MutationType.ELEMENTAL) {
            return new ElementalVFX(width, height, card);
        } else if (type == DanmakuPactBuff.MutationType.CHAOS) {
            return new ChaosVFX(width, height, card);
        } else {
            // 其他变异使用子弹贴图
            return new SpriteMutationVFX(type, width, height);
        }
    }

    /**
     * create always passes true for the acceleration effect; this lets the caller choose the flag.
     */
    public static MutationVFX createAcceleration(float width, float height, boolean useSpriteBase) {
        return new AccelerationVFX(width, height, useSpriteBase);
    }

    public void setBaseSpriteAlpha(float alpha) {
        // default no-op
    }

    public void setPos(float x, float y) {
        this.x = x;
        this.y = y;
        layout();
    }

    @Override
    public void update() {
        super.update();
        // time grows by Game.timeScale per frame, so it counts scaled frames; it is updated before
        // animate so subclasses see this frame's value.
        time += Game.timeScale;
        animate();
    }

    public abstract void animate();
    public abstract void layout();

}
