/*
 * Pooled sprite particle for coloured star bursts: the BURST factory recycles an instance from the
 * emitter and calls resetBurst, which revives it, centres it on the emit point and randomises
 * tint, velocity, sway, scale and lifetime. Each frame, update fades alpha linearly to zero over
 * the lifetime, adds a sine wobble to x and kills the particle when its time runs out. draw wraps
 * the sprite draw in additive blending and restores normal mode afterwards.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

// 星尘十字粒子:从 prismatic_beam 截取一格 8×8 切片,每颗随机 hardlight 彩色染色,
// 以加法混合绘制,带轻微左右摆动与线性淡出。
public class StardustCrossParticle extends Image {

    private static final int[] RAINBOW_COLORS = {
            0x7AC1EA,   // sky blue
            0xF2ADF2,   // pink
            0xD1EFD6,   // mint
            0x9E84E0,   // purple
            0xBC93EA,   // lavender
            0xFFE066,   // gold
            0xFF70A6    // rose
    };

    public static final Emitter.Factory BURST = new Emitter.Factory() {
        @Override
        public void emit( Emitter emitter, int value, float x, float y ) {
            StardustCrossParticle p = (StardustCrossParticle) emitter.recycle( StardustCrossParticle.class );
            p.resetBurst( x, y, value );
        }

        @Override
        public boolean lightMode() {
            // Marks the factory as light-mode, which the emitter checks when it draws its
            // particles.
            return true;
        }
    };

    private float lifespan;
    private float left;

    private float swayFreq;
    private float swayPhase;

    public StardustCrossParticle() {
        // 只截取 prismatic_beam 中 (0,32) 起的 8×8 一格,不渲染整张贴图。
        texture( "fpd/png/prismatic_beam.png" );
        frame( 0, 32, 8, 8 );
        origin.set( 4, 4 );
    }

    @Override
    public void draw() {
        // Blending.setLightMode() 切到加法混合,粒子重叠处亮度累加。
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }

    public void resetBurst( float x, float y, int value ) {
        revive();
        // x and y are the sprite's top-left corner, so subtracting the origin (4, 4) centres the
        // 8×8 frame on the emit point.
        this.x = x - origin.x;
        this.y = y - origin.y;

        // 每颗独立随机染色,来自多彩预设。
        hardlight( RAINBOW_COLORS[ Random.Int( RAINBOW_COLORS.length ) ] );

        // 方向:360° 任意,再整体向上偏置。
        // y 轴向上为负,所以 speed.y 额外减去一个随机量表示"上抛"。
        float ang = Random.Float( 6.283185f );
        // Example: ang = 3π/2 with speedMag 20 and a 12 bias gives speed.y = −20 − 12 = −32, which
        // is upward; ang = π/2 gives 20 − 12 = 8, which still falls.
        float speedMag = Random.Float( 10f, 28f );
        speed.set(
                speedMag * (float) Math.cos( ang ),
                speedMag * (float) Math.sin( ang ) - Random.Float( 8f, 16f )
        );
        // 水平方向减速,竖直方向轻微上浮。
        acc.set( -speed.x * 1.2f, -10f );

        swayFreq = Random.Float( 4f, 7f );
        swayPhase = Random.Float( 6.283185f );

        scale.set( Random.Float( 0.6f, 1.0f ) );

        lifespan = Random.Float( 0.45f, 0.75f );
        left = lifespan;
    }

    @Override
    public void update() {
        super.update();

        // 线性淡出。
        alpha( left / lifespan );

        // 微微摆动:在位置累加一个正弦量。
        float wobble = (float) Math.sin( Game.timeTotal * swayFreq + swayPhase ) * 0.25f;
        // The ±0.25 offset is added on every frame rather than set, so x moves by the running sum
        // of the sine instead of swinging around a fixed centre.
        x += wobble;

        // Alpha is computed before left is decremented, so the first frame after a reset draws
        // fully opaque. kill() lets the emitter's recycle hand this instance out again.
        left -= Game.elapsed;
        if (left <= 0) kill();
    }
}
