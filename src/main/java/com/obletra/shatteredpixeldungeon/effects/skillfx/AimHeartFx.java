/*
 * Scripted hit animation driven by a normalised progress p. step moves the hero's lunge and fires
 * events when p crosses thresholds, render redraws the front canvas from p alone, and onEnd forces
 * any event that was skipped. strike runs once at p 0.26 and snapshots the enemy's centre,
 * position and sprite mask before calling onStrike. finishLogic runs once at 0.76 and puts the
 * hero sprite back at its start position before calling onDone. Blood fragment parameters come
 * from a deterministic hash, so every redraw at a given p looks the same.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

// 瞄准之心:英雄向敌人前刺,敌身处浮现像素心形与准星,命中后敌身闪白、染血并溅出碎片。
public class AimHeartFx extends SkillFx {

    private final Char hero;
    private final Char enemy;
    private final Callback onStrike;
    private final Callback onDone;

    private boolean struck = false;
    private boolean done   = false;

    private PointF ec;
    /**
     * (dx, dy) is the unit direction from hero to enemy and (nx, ny) is its perpendicular.
     * Fragments are laid out along and across this axis.
     */
    private final float dx, dy, nx, ny;
    private final float heroBaseX, heroBaseY;

    private SpriteMask enemyMask;
    private float enemyX, enemyY;

    /**
     * Each entry is {speed along the axis, speed across it, extra vertical speed, colour,
     * lifetime} for one fragment.
     */
    private final float[][] parts = new float[26][];

    private void finishLogic() {
        done = true;
        if (hero.sprite != null) {
            hero.sprite.x = heroBaseX;
            hero.sprite.y = heroBaseY;
        }
        if (onDone != null) onDone.call();
    }

    private void strike() {
        struck = true;
        if (enemy.sprite != null) {
            // The centre and mask are re-read at the strike so they match where the sprite is now.
            // If the sprite is gone, the constructor's centre is kept and the mask stays null,
            // which skips the white flash and blood tint.
            ec = enemy.sprite.center();
            enemyMask = SpriteMask.of( enemy.sprite );
            enemyX = enemy.sprite.x;
            enemyY = enemy.sprite.y;
        }
        PixelScene.shake( 1f, 0.06f );
        if (onStrike != null) onStrike.call();
    }

    public AimHeartFx(Char hero, Char enemy, Callback onStrike, Callback onDone) {
        super( 112, 112, false );
        this.hero     = hero;
        this.enemy    = enemy;
        this.onStrike = onStrike;
        this.onDone   = onDone;

        PointF hc = hero.sprite.center();
        PointF ec0 = enemy.sprite.center();
        this.ec = ec0;

        float ddx = ec0.x - hc.x, ddy = ec0.y - hc.y;
        // The distance is clamped to at least 1 so overlapping sprites can't divide by zero.
        // Example: hero at (0,0) and enemy at (16,12) give d = 20, (dx,dy) = (0.8,0.6) and (nx,ny)
        // = (−0.6,0.8).
        float d = (float) Math.max( 1, Math.hypot( ddx, ddy ) );
        dx = ddx / d; dy = ddy / d;
        nx = -dy;     ny = dx;

        heroBaseX = hero.sprite.x;
        heroBaseY = hero.sprite.y;

        // Centres the 112×112 canvas on the midpoint between hero and enemy.
        front.origin( (hc.x + ec.x) / 2 - 112 / 2f, (hc.y + ec.y) / 2 - 112 / 2f );

        // 血色碎片: 从敌身喷开
        for (int i = 0; i < parts.length; i++) {
            float h1 = PixelCanvas.hash( i, 1 );
            float h2 = PixelCanvas.hash( i, 2 );
            float h3 = PixelCanvas.hash( i, 3 );
            // The angle is relative to the hero→enemy axis, because render projects pt[0] along
            // (dx,dy) and pt[1] along (nx,ny).
            float spread = h1 + h2,
                    ang = (spread + h3 - 1.5f) * 0.9f,
                    sp = 25f + PixelCanvas.hash( i, 4 ) * 60f;
            int[] cols = {
                    0xE82830,
                    0xA81224,
                    0x5C0818,
                    0x5C0818
            };
            parts[i] = new float[] {
                    sp * (float) Math.cos( ang ),
                    sp * (float) Math.sin( ang ),
                    -20f * PixelCanvas.hash( i, 5 ),
                    cols[ (int)(4f * PixelCanvas.hash( i, 6 )) ],
                    0.15f + 0.15f * PixelCanvas.hash( i, 7 )
            };
        }
        redraw();
    }

    @Override
    public boolean finished( float p ) { return p >= 0.92f; }

    @Override
    public void onEnd() {
        // Covers a run that ends before step crossed the thresholds. strike is called before
        // finishLogic so that onStrike always comes before onDone.
        if (!struck) strike();
        if (!done) finishLogic();
    }

    @Override
    public void render( float p ) {
        PixelCanvas g = front;

        // Falls back to the enemy centre if the hero sprite no longer exists.
        PointF hc = hero.sprite != null ? hero.sprite.center() : ec;
        // The dimming ellipse sits on the midpoint, shifted 2 px toward the enemy (half of the
        // 4-px step along dx, dy).
        float mx = (hc.x + dx * 4 + ec.x) / 2;
        float my = (hc.y + dy * 4 + ec.y) / 2;

        // 0 战场染暗
        float dimIn  = PixelCanvas.clamp( p / 0.15f );
        float dimOut = 1f - PixelCanvas.clamp( (p - 0.58f) / 0.18f );
        // dim ramps from 0 to 0.45 over p 0–0.15, holds, then falls to 0 over 0.58–0.76. For
        // example, p 0.67 gives 0.45 × 1 × 0.5 = 0.225.
        float dim = 0.45f * dimIn * dimOut;
        screenDim( 0x0E060C ).ellipse( mx, my, dx, dy, 1.6f, 14, 36 ).dim = dim;

        // 敌身闪白 / 染血
        if (enemyMask != null) {
            // White for p 0.26–0.32, right after the strike, then a 55% blood tint until 0.44.
            // Both use the position snapshotted at the strike, so the overlay does not follow
            // later sprite movement.
            if (p >= 0.26f && p < 0.32f) {
                enemyMask.fill( g, enemyX, enemyY, 0xFFFAF0, 1.00f );   // 命中白闪
            } else if (p >= 0.32f && p < 0.44f) {
                enemyMask.fill( g, enemyX, enemyY, 0xE82830, 0.55f );   // 血染
            }
        }

        // ② 像素心形 + 准星 · 由大收拢到定型
        if (p < 0.32f) {
            // tau reaches 1 at p 0.14. As reveal eases in, the cell size shrinks from 2.2 to 1 and
            // pulls the heart pixels inward. heartA becomes fully opaque by p 0.07.
            float tau = PixelCanvas.clamp( p / 0.14f ),
                    reveal = PixelCanvas.easeOut( tau ),
                    cell = 1f + 1.2f * (1f - reveal);           // 格距从 2.2 收拢到 1
            boolean flash = p >= 0.120000005f && p < 0.18f;
            float heartA = PixelCanvas.clamp( tau * 2f );

            for (int row = 0; row < HEART.length; row++) {
                for (int col = 0; col < HEART[row].length(); col++) {
                    if (HEART[row].charAt( col ) != 'X') continue;
                    // Subtracting 3 puts column 3 on the enemy's x. Rows are centred on 2.5 and
                    // lifted 1 px.
                    float hx = ec.x + (col - 3) * cell;
                    float hy = ec.y - 1f + (row - 2.5f) * cell;
                    // 先画右下投影,再画心形本体
                    g.plot( hx + 1f, hy + 1f, 0x0E060C, heartA * 0.7f );
                    g.plot( hx, hy, flash ? 0xFFFAF0 : 0xE82830, heartA );
                }
            }

            // 准星四臂
            for (int s = 6; s <= 7; s++) {
                float cl = s * cell;
                float armA = 0.8f * heartA;
                g.plot( ec.x - cl + 1f, ec.y - 1f, 0xE82830, armA );
                g.plot( ec.x + cl - 1f, ec.y - 1f, 0xE82830, armA );
                g.plot( ec.x, ec.y - 1f - 0.9f * cl, 0xE82830, armA );
                g.plot( ec.x, ec.y + cl * 0.7f, 0xE82830, armA );
            }
        }

        // ③ 血色碎片 / 四角碎点
        if (p >= 0.32f) {
            float tb = p - 0.32f;
            for (float[] pt : parts) {
                float life = pt[4];
                if (tb > life) continue;
                float k = 1f - tb / life;
                // The growth of along stops at tb = life/1.2 and starts 4 px past the centre. fy
                // adds the stored vertical kick plus a 60·tb² fall.
                float along = pt[0] * tb * (1f - tb * 0.6f / life) + 4f,
                        perp = pt[1] * tb,
                        fx = ec.x + dx * along + nx * perp,
                        fy = ec.y + dy * along + ny * perp + pt[2] * tb + 60 * tb * tb;
                int cc = (int) pt[3];
                g.plot( fx, fy, cc, Math.min( 1f, 1.5f * k ) );
                // While k > 0.6, a dimmer pixel one step back toward the hero makes a short
                // streak.
                if (k > 0.6f) g.plot( fx - dx, fy - dy, cc, 0.6f * k );
            }
            // The corner bursts last 0.26 of progress after p 0.32. Each one eases out to 35% of
            // its rr offset and turns darker red past 60% of that time.
            float bIn = tb / 0.26f;
            if (bIn < 1f) {
                int[][] sg = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
                float[][] rr = {{-28, -34}, {30, -30}, {-26, 22}, {28, 26}};
                for (int k = 0; k < 4; k++) {
                    float bx = ec.x + sg[k][0] * 2 + rr[k][0] * 0.35f * PixelCanvas.easeOut( bIn ),
                            by = ec.y - 1 + sg[k][1] * 2 + rr[k][1] * 0.35f * PixelCanvas.easeOut( bIn );
                    int cc = bIn < 0.6f ? 0xE82830 : 0xA81224;
                    g.plot( bx, by, cc, 1f - bIn );
                    g.plot( bx + sg[k][0], by, cc, 1f - bIn );
                    g.plot( bx, by + sg[k][1], cc, 1f - bIn );
                }
            }
        }
    }

    @Override
    public void step( float prev, float cur ) {
        // Starts the hero's attack animation at p 0.18, the same point where the lunge offset
        // begins.
        if (crossed( prev, cur, 0.18f )) {
            SkillFx.attackAnim( hero, enemy.pos );
        }

        if (!struck && cur >= 0.26f) strike();
        if (!done && cur >= 0.76f) finishLogic();

        // off eases up over the 0.08 of progress from p 0.18, and back down over the 0.15 from
        // 0.58. Positions are rounded from the stored base each time, so no drift builds up.
        if (hero.sprite != null && !done) {
            float off = 0f;
            if (cur >= 0.18f && cur < 0.58f)
                off = 3f * PixelCanvas.easeOut( (cur - 0.18f) / 0.08f );   // 向敌人前刺
            else if (cur >= 0.58f)
                off = 3f * (1f - PixelCanvas.easeOut( (cur - 0.58f) / 0.15f ));
            hero.sprite.x = heroBaseX + Math.round( dx * off );
            hero.sprite.y = heroBaseY + Math.round( off * dy );
        }
    }

    /**
     * A seven-column mask; only 'X' cells are plotted.
     */
    private static final String[] HEART = {
            ".XX.XX.",
            "X..X..X",
            "X.....X",
            ".X...X.",
            "..X.X..",
            "...X..."
    };
}
