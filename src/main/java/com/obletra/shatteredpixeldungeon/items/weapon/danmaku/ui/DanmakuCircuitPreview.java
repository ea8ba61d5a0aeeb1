/*
 * Shows a fading, animated preview of where the hero's next spell card would fly while the hero
 * stands still. Each frame, update checks the hero and the DanmakuPactBuff, waits 0.35s after any
 * move, then asks the pact's engine to simulate the shot toward the aimed cell. It caches that
 * trace until the position, target or slot changes, or 0.25s passes. At most about every 1/30s,
 * redraw sizes a PixelCanvas to the trace's bounds, draws segments then marks, and upload copies
 * the pixels into a texture shown through one Image child.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuPreviewTrace;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 准备阶段的弹幕电路推演预览
 *
 * 按当前站位与下一张待施放的符卡模拟一轮, 以符卡颜色画出每段弹道:
 *  - 弹道为流动的虚线, 随射程衰减变淡
 *  - 菱形、括注框随时间闪烁
 *  - 墙触标记(X标) 反弹标记(弹跳线)
 *
 * 静止一瞬后才淡入; 移动时立即隐藏。
 */
public class DanmakuCircuitPreview extends Group {

    /**
     * Output of pact.engine().simulate(dest); its segs and marks hold cell indices that the
     * drawing methods turn into 16px-tile pixel positions.
     */
    private DanmakuPreviewTrace trace;

    //所用目标格
    private int cachedFrom = -1, cachedDest = -1, cachedSlot = -1;

    //推演缓存计时
    private float simAge = 0;
    /**
     * Seconds since the last redraw, so a static trace is repainted only about 30 times a second.
     */
    private float drawAge = 0;

    /**
     * Grows without reset; drives both the dash flow (30px per second) and the blink sine.
     */
    private float time = 0;
    /**
     * Starts at -1, so the first update with a sprite counts as a move and resets the standstill
     * timer.
     */
    private int lastHeroPos = -1;
    private float standstill = 0;//英雄已稳定了多久, 用来判定是否完成"一次站位"
    /**
     * Multiplies every plotted alpha; set in update to ramp from 0 to 1 over the 0.25s after the
     * 0.35s standstill.
     */
    private float globalAlpha = 1f;

    private PixelCanvas canvas;
    private Image img;
    private SmartTexture tex;
    /**
     * A private key object, so this instance's TextureCache entry can be replaced or removed
     * without touching any other texture.
     */
    private final Object texKey = new Object();
    /**
     * Reused buffer for the byte-reordered pixels, grown only when the canvas gets bigger.
     */
    private int[] scratch;


    /**
     * Draws at the midpoint between the two cell centres, for example cells x=3 and x=4 give 64,
     * the shared tile edge. Cells stacked vertically get a horizontal line, side by side get a
     * vertical one, and diagonal pairs get both as a plus. The arm half-length is pulseMul+3, and
     * alpha falls off toward the tips: with r=4, the centre is 1 and the ends are 0.2.
     */
    private void bounce( DanmakuPreviewTrace.Mark m, int width, int pulseMul ){
        int ox = m.other % width, oy = m.other / width;
        int cx = m.cell  % width, cy = m.cell  / width;
        float mx = (ox + cx)*16/2f + 8, my = (oy + cy)*16/2f + 8;
        int r = pulseMul + 3;
        boolean vert  = cy != oy && cx == ox;
        boolean horiz = cx != ox && cy == oy;
        for(int i = -r; i <= r; i++){
            float a = (1f - Math.abs(i)/(float)(r+1)) * globalAlpha;
            if(vert || !horiz){
                canvas.plot(mx + i, my + 1, 0x100C14, a*0.5f);
                canvas.plot(mx + i, my,     0xFFFAEC, a);
            }
            if(horiz || !vert) {
                canvas.plot(mx + 1, my + i, 0x100C14, a*0.5f);
                canvas.plot(mx,     my + i, 0xFFFAEC, a);
            }
        }
    }

    /**
     * Draws four 4-pixel L corners around the tile at (ox,oy), pushed outward by r. The sign pair
     * in each row of c points the corner's arms back inward. Half-alpha shadows offset by (1,1)
     * are drawn first, so the red strokes land on top.
     */
    private void brackets( float ox, float oy, int r ){
        float x = ox - 1 - r, y = oy - r, x2 = ox + 16 + r, y2 = oy + 16 + r;
        float[][] c = { {x,y,1,1}, {x2,y,-1,1}, {x,y2,1,-1}, {x2,y2,-1,-1} };
        for(float[] k : c){
            for(int i = 0; i < 4; i++){
                canvas.plot(k[0] + k[2]*i + 1, k[1] + 1,  0x100C14, 0.5f * globalAlpha);
                canvas.plot(k[0] + 1,     k[1] + k[3]*i + 1, 0x100C14, 0.5f * globalAlpha);
            }
        }
        for(float[] k : c){
            for(int i = 0; i < 4; i++){
                canvas.plot(k[0] + k[2]*i, k[1],     0xF04838, globalAlpha);
                canvas.plot(k[0],     k[1] + k[3]*i, 0xF04838, globalAlpha);
            }
        }
    }

    /**
     * Outlines a diamond of radius r+3: each column offset i plots a top and a bottom pixel at
     * ±(r-|i|). With r=0 that spans 7 columns, and the two tips coincide, then a gold pixel marks
     * the centre.
     */
    private void diamond(float cx, float cy, int r){
        r += 3;
        for(int i = -r; i <= r; i++){
            int rem = r - Math.abs(i);
            canvas.plot(cx + i + 1, cy - rem + 1, 0x100C14, 0.5f * globalAlpha);
            canvas.plot(cx + i + 1, cy + rem + 1, 0x100C14, 0.5f * globalAlpha);
        }
        for(int i = -r; i <= r; i++){
            int rem = r - Math.abs(i);
            canvas.plot(cx + i, cy - rem, 0xFFFAEC, 0.95f * globalAlpha);
            canvas.plot(cx + i, cy + rem, 0xFFFAEC, 0.95f * globalAlpha);
        }
        canvas.plot(cx, cy, 0xFFDE78, globalAlpha);
    }


    /**
     * Draws a dashed line between the two cell centres in 0.5px steps. Laps is the Chebyshev cell
     * distance; it converts pixel progress into cells so alpha fades to half at maxRange. For
     * example, a 3-cell straight segment with startDist 0 and maxRange 6 gives alpha 0.875 at its
     * midpoint.
     */
    private void drawSeg( DanmakuPreviewTrace.Seg s, int width, float flowPx ){
        float x0 = s.from % width * 16 + 8, y0 = s.from / width * 16 + 8;
        float x1 = s.to  % width * 16 + 8, y1 = s.to  / width * 16 + 8;
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
        if(len < 1) return;
        dx /= len;
        dy /= len;

        int laps = Math.max( Math.abs(s.to % width - s.from % width), Math.abs(s.to / width - s.from / width));
        // A segment starting on the hero's cell with zero startDist is not drawn.
        if(s.from == Dungeon.hero.pos && s.startDist == 0) return;
        int base = s.color;
        int dim = shade(s.color, 0.72f);
        float budgetPx = s.startDist * 16;
        for( float d = 0; d < len; d += 0.5f ){
            //沿本段按格数折算的已行进距离
            float dist = s.startDist + d / len * laps;
            float t = Math.min(1f, dist / Math.max( 1, s.maxRange ));
            float a = (1f - t * 0.5f) * globalAlpha;
            // Dash phase cycles every 6px: phases 3 and above are gaps, under 1.5 is full colour,
            // and the rest is dimmed. Adding startDist*16 carries the phase across segments, and
            // subtracting flowPx slides the dashes forward over time.
            float ph = mod(budgetPx + d - flowPx, 6f);
            if(ph >= 3) continue;
            float px = x0 + dx*d, py = y0 + dy*d;
            canvas.plot(px + 1,  py, 0x100C14, a*0.35f);
            canvas.plot(px - 1,  py, 0x100C14, a*0.35f);
            canvas.plot(px,  py + 1, 0x100C14, a*0.35f);
            canvas.plot(px,  py - 1, 0x100C14, a*0.35f);

            canvas.plot(px, py, ph < 1.5f ? base : dim, a*0.95f);
        }
    }

    /**
     * Sizes round up to a multiple of 64, with 64 as the minimum (a request of 130 gives 192), and
     * never shrink below the current canvas. A new size replaces the canvas, the Image and the
     * cached texture together.
     */
    private void ensureCanvas( int reqW, int reqH ){
        if(canvas != null && canvas.w >= reqW && canvas.h >= reqH) return;
        int w = Math.max( 64, ((reqW + 63)/64)*64), h = Math.max( 64, ((reqH + 63)/64)*64);
        if(canvas != null){ w = Math.max(w, canvas.w); h = Math.max(h, canvas.h); }
        canvas = new PixelCanvas(w, h);
        if(img != null){ img.killAndErase(); img.destroy(); }
        TextureCache.remove(texKey);
        tex = TextureCache.create( texKey, w, h );
        tex.filter( Texture.NEAREST, Texture.NEAREST );
        tex.wrap( Texture.CLAMP, Texture.CLAMP );
        // Blending None makes pixmap writes overwrite the old pixels instead of mixing with them.
        tex.bitmap.setBlending(Pixmap.Blending.None);
        img = new Image(tex);
        add(img);
    }

    /**
     * Only hides the image; the canvas, texture and cached trace are kept for reuse.
     */
    private void hide(){
        if(img != null) img.visible = false;
    }


    /**
     * Java's % keeps the dividend's sign, so this folds negatives back into [0,m). For example,
     * mod(-1,6) is 5, keeping the dash phase valid once flowPx exceeds the distance.
     */
    private static float mod(float a, float m){
        float r = a % m;
        return r < 0 ? r + m : r;
    }


    /**
     * Bounds are taken over every segment endpoint and every mark cell, with 4px of margin on each
     * side. The canvas origin sits at the box's top-left, so the drawing stays small, whatever the
     * level size.
     */
    private void redraw(){
        int width = Dungeon.level.width();

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for(DanmakuPreviewTrace.Seg s : trace.segs)
            for(int c : new int[]{ s.from, s.to }){
                float px = (c % width)*16, py = (c / width)*16;
                minX = Math.min(minX,px); minY = Math.min(minY,py);
                maxX = Math.max(maxX,px + 16); maxY = Math.max(maxY,py + 16);
            }
        for(DanmakuPreviewTrace.Mark m : trace.marks){
            float px = (m.cell % width)*16, py = (m.cell / width)*16;
            minX = Math.min(minX, px); minY = Math.min(minY, py);
            maxX = Math.max(maxX, px + 16); maxY = Math.max(maxY, py + 16);
        }
        ensureCanvas((int)(maxX-minX)+8, (int)(maxY-minY)+8);
        canvas.clear();
        canvas.origin(minX - 4, minY - 4);

        float flowPx = time * 30f;//弹身流动
        for(DanmakuPreviewTrace.Seg s : trace.segs) drawSeg(s, width, flowPx);

        //触发闪烁
        float blink = (float)(0.5 + 0.5*Math.sin(time*4.0));
        int rPulse = blink > 0.5f ? 1 : 0;//括注/菱形呼吸等级
        for(DanmakuPreviewTrace.Mark m : trace.marks){
            int cx = (m.cell % width)*16 + 8, cy = (m.cell / width)*16 + 8;
            // Kinds 0 to 3 pick diamond, corner brackets, wall X and bounce; any other kind draws
            // nothing.
            switch (m.kind){
                case 0: diamond(cx, cy, rPulse);                          break;
                case 1: brackets((m.cell % width)*16, (m.cell/width)*16, rPulse); break;
                case 2: wallX(m, width);           break;
                case 3: bounce(m, width, rPulse); break;
            }
        }
        upload();
        img.visible = true;
    }

    /**
     * Scales each RGB channel and drops the top byte. For example, 0xFF8040 at 0.72 becomes
     * 0xB85C2E.
     */
    private static int shade( int c, float k ){
        int r = Math.round(((c >> 16) & 0xFF)*k), g = Math.round(((c >> 8) & 0xFF)*k), b = Math.round((c & 0xFF)*k);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Places the image at the canvas origin and moves each int's high byte to the low end, so
     * 0xAARRGGBB becomes 0xRRGGBBAA. Written big-endian, that lands R,G,B,A in order in the
     * pixmap. A duplicate buffer keeps the pixmap's own position untouched, and bitmap(...)
     * resubmits it to the GPU. After destroy, tex is null and nothing is uploaded.
     */
    private void upload(){
        if(tex == null || tex.bitmap == null) return;
        img.x = canvas.ox;
        img.y = canvas.oy;
        int[] px = canvas.px;
        if(scratch == null || scratch.length < px.length) scratch = new int[px.length];
        for(int i = 0; i < px.length; i++){
            int v = px[i];
            scratch[i] = (v >>> 24) | (v << 8);
        }
        ByteBuffer buf = tex.bitmap.getPixels().duplicate();
        buf.clear();
        buf.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(scratch, 0, px.length);
        tex.bitmap(tex.bitmap);
    }

    /**
     * Pulls the X 7px from the wall cell's centre back toward m.other, so it sits on the face the
     * shot hits. It uses the first segment's colour, or gold when there are no segments.
     */
    private void wallX(DanmakuPreviewTrace.Mark m, int width){
        float cx = (m.cell % width)*16 + 8, cy = (m.cell / width)*16 + 8;
        float ox = (m.other % width)*16 + 8, oy = (m.other / width)*16 + 8;
        float dx = cx - ox, dy = cy - oy, len = (float)Math.hypot(dx, dy);
        if(len > 0){
            cx -= dx/len * 7;
            cy -= dy/len * 7;
        }
        int col = trace.segs.isEmpty() ? 0xFFDE78 : trace.segs.get(0).color;
        for(int i = -2; i <= 2; i++){
            canvas.plot(cx + i + 1, cy + i + 1, 0x100C14, 0.5f * globalAlpha);
            canvas.plot(cx + i + 1, cy - i + 1, 0x100C14, 0.5f * globalAlpha);
        }
        for(int i = -2; i <= 2; i++){
            canvas.plot(cx + i, cy + i, col, 0.9f * globalAlpha);
            canvas.plot(cx + i, cy - i, col, 0.9f * globalAlpha);
        }
    }

    @Override
    public void destroy(){
        // Removes the cached texture and drops the reference, so a later upload returns early.
        super.destroy();
        TextureCache.remove(texKey);
        tex = null;
    }

    @Override
    public void update(){
        super.update();
        time += Game.elapsed;

        if(!SPDSettings.danmakuPreview() || Dungeon.hero == null || !Dungeon.hero.isAlive()
                || Dungeon.hero.pos == -1 || Dungeon.level == null ){ hide(); return; }

        //移动/位移期间隐藏
        if(Dungeon.hero.sprite != null && (Dungeon.hero.sprite.isMoving || Dungeon.hero.pos != lastHeroPos)){
            lastHeroPos = Dungeon.hero.pos;
            standstill = 0;
            hide();
            return;
        }
        standstill += Game.elapsed;//稳定一瞬才出, 不在定点中途干扰

        // Until 0.35s of standing still has passed, nothing is shown.
        if(standstill < 0.35f){ hide(); return; }

        DanmakuPactBuff pact = Dungeon.hero.buff( DanmakuPactBuff.class );
        if(pact == null){ hide(); return; }

        // The slot index is bounds- and null-checked before slots[next] is read.
        int next = pact.findNextIndependentSlot( pact.preparedIndex);
        if(next < 0 || next >= pact.maxSlots || pact.slots[next] == null){ hide(); return; }

        SpellCard card = pact.slots[next];

        int dest = pact.getTargetCellAlongFireAngle(card.range());
        // gen is the trace's age including this frame; past 0.25s the simulation is rerun, even if
        // nothing else changed.
        float gen = simAge += Game.elapsed;

        if( trace == null
                || cachedFrom != Dungeon.hero.pos || cachedDest != dest
                || cachedSlot != next || gen > 0.25f ){
            cachedFrom = Dungeon.hero.pos; cachedDest = dest; cachedSlot = next;
            simAge = 0;
            trace = pact.engine().simulate(dest);
            drawAge = 1/ 30f;//首帧立即出现
        }
        if(trace == null || trace.isEmpty()){ hide(); return; }


        //静态推演不必逐帧重画
        if((drawAge += Game.elapsed) < 1/ 30f && img != null && img.visible) return;

        drawAge = 0;
        // For example, standstill 0.475 gives alpha 0.5, and full opacity is reached at 0.6.
        globalAlpha = Math.min(1f, (standstill - 0.35f)/0.25f);
        redraw();
    }

}
