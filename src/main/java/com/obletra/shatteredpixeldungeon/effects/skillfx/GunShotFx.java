package com.obletra.shatteredpixeldungeon.effects.skillfx;

import app.render.tasks.DispatchCallback;

import Easing2.Interpolation;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The per-shot visual effect for gun-style ranged attacks: tracers, trails and impacts (drawn by each
 * projectile's {@link BulletLook}), muzzle smoke and flash, ejected casings, hit flashes on targets and
 * short recoil/jolt offsets on the hero's and the targets' sprites.
 *
 * <p>A shot is captured with {@link #begin}, filled with {@link #addPellet} once per projectile and
 * played by {@link #finish}.</p>
 */
public class GunShotFx extends SkillFx {

    // =======================================================================
    //  Capture: begin() starts a shot, addPellet() adds each projectile,
    //  finish() plays it.
    // =======================================================================

    public static class Builder {
        Char      hero;
        GunFireStyle style;
        boolean   auto;
        int       index;
        boolean   last;
        /** Shot direction (unit) and muzzle in world px — set from the first pellet. */
        float     dx = 1f, dy = 0f;
        PointF    muzzle;
        /** Centre of the hero's sprite when the shot began. */
        PointF    hc;
        final ArrayList<Pellet> pellets = new ArrayList<>();

        private Builder(){}
    }

    public static class Pellet {
        public float x0, y0, x1, y1, dur;
        /** The projectile's own look — emits this pellet's trail and impact particles. */
        public BulletLook look;
        /** Render seed derived from the shot index and the pellet's order. */
        public int seed;
        public boolean hit;
        public Char target;
        /** Whether this pellet draws a bright tracer. */
        public boolean bright = true;
    }

    private static Builder building;

    public static boolean begin( Char hero, GunFireStyle style, boolean auto, int index, boolean last ){
        // Clearing first means a rejected begin also drops any capture left unfinished, so
        // addPellet and finish then do nothing.
        building = null;
        if (hero == null || hero.sprite == null || !hero.sprite.visible || hero.sprite.parent == null
                || GameScene.scene == null || style == null) return false;
        Builder b = new Builder();
        b.hero = hero; b.style = style; b.auto = auto; b.index = index; b.last = last;
        // Every pellet's distance and flight time is measured from this centre, not from the
        // muzzle.
        b.hc = hero.sprite.center();
        building = b;
        return true;
    }

    /** One pellet: where the beam/particle starts & lands, and WHOSE look draws it. */
    public static void addPellet( BulletLook look, int landCell ){
        Builder b = building;
        if (b == null || look == null) return;
        boolean hit = true;
        Char h = Actor.findChar( landCell );
        PointF land;
        if (h != null && h != b.hero && h.sprite != null && h.sprite.visible){
            land = h.sprite.center();
        } else {
            land = DungeonTilemap.raisedTileCenterToWorld( landCell );
            // A cell holding only the hero, or a hidden or sprite-less character, counts as a miss
            // that lands on the tile.
            h = null;
            hit = false;
        }
        Pellet p = new Pellet();
        float dist = (float)Math.hypot( land.x - b.hc.x, land.y - b.hc.y );
        // Flight time in seconds, floored against a zero speed. For example, 96px at a tracerSpeed
        // of 480 gives 0.2s.
        p.dur = dist / Math.max( 1f, b.style.tracerSpeed );
        // Only the first pellet sets direction and muzzle, so every later pellet of a spread
        // leaves from the same point.
        if (b.pellets.isEmpty()){
            // Shot direction from the first pellet's landing spot; the muzzle sits 6px out along it.
            float info = Math.max( 1f, dist );
            b.dx = (land.x - b.hc.x) / info;
            b.dy = (land.y - b.hc.y) / info;
            b.muzzle = new PointF( b.hc.x + b.dx*6f,
                    BufferUtils2.clampOffset( b.dy, 6f, b.hc.y, 0.5f ) );
        }
        p.x0 = b.muzzle.x; p.y0 = b.muzzle.y;
        // A hit pellet ends 4px short of the target's centre.
        float lx = land.x - p.x0, ly = land.y - p.y0;
        // Floored at 1 so a zero-length pellet does not divide by zero.
        float L = (float)Math.max( 1, Math.hypot( lx, ly ) );
        float trim = hit ? 4f : 0f;
        // For example, a target 100px straight right of the muzzle gives x1 = land.x - 4.
        p.x1 = land.x - (lx/L)*trim;
        p.y1 = land.y - (ly/L)*trim;
        p.look   = look;
        p.hit    = hit;
        p.target = h;
        // On automatic fire only every tracerEvery-th shot gets a bright tracer.
        p.bright = !b.auto || b.style.tracerEvery <= 1 || b.index % b.style.tracerEvery == 0;
        // For example, shot index 2 and its third pellet give 7*2 + 31*2 = 76.
        p.seed   = 7 * b.index + 31 * b.pellets.size();
        b.pellets.add( p );
    }

    // =======================================================================
    //  Scene: precompute particles and casings at finish(), then
    //  render() is a pure function of time.
    // =======================================================================

    public static class Particle {
        public float tx, ty;
        public float x, y, vx, vy, t0, life, g;
        public int[] pal;
        public int col;
        /**
         * Kinds 1 and 0 read pal, and kind 1 needs at least three entries. Kind 3 reads tx and ty,
         * which only field assignment sets.
         */
        public int kind;            // 0 palette spark, 1 two-tone spark, 2 smoke puff, 3 arcing mote toward (tx, ty)

        public Particle( int kind, float t0, float x, float y, float vx, float vy,
                         float life, float g, int[] pal ){
            this.kind = kind; this.t0 = t0; this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.life = life; this.g = g; this.pal = pal;
            if (pal != null && pal.length > 0) col = pal[0];
        }

        public static Particle puff( float t0, float x, float y, float vx, float vy, float life, int col ){
            Particle p = new Particle( 2, t0, x, y, vx, vy, life, 0f, null );
            p.col = col;
            return p;
        }

        public void draw( PixelCanvas c, float t ){
            float dt = t - t0;
            // Outside its own lifetime a particle draws nothing, so a frame time may be any value.
            if (dt < 0 || dt > life) return;
            float f = dt / life;
            float px = x + vx*dt;
            float py = y + vy*dt + 0.5f*g*dt*dt;
            switch( kind ){
                case 2 -> {
                    // SMOKE PUFF: a dithered raster blob that grows and fades.
                    float r   = 2.4f*f + 0.8f;
                    float sor = (float)Math.pow( 1f - f, 1.1 ) * 0.55f;
                    int cx = Math.round(px), cy = Math.round(py);
                    // Dither phase steps every 0.06s.
                    int ph = (int)(dt / 0.06f);
                    int R = 3;
                    for (int ddx = -R; ddx <= R; ddx++)
                        for (int ddy = -R; ddy <= R; ddy++){
                            float d = (float)Math.hypot( ddx, ddy );
                            // Pixels inside 55% of the radius are always drawn. The outer band is
                            // a checkerboard whose phase flips with ph.
                            if (d <= r && ( (((cx + ddx) + (cy + ddy) + ph) & 1) == 0 || d < r*0.55f ))
                                c.plot( cx + ddx, cy + ddy, col, sor*(1f - d/(r + 1f)) );
                        }
                }
                case 1 -> {
                    // Two-tone spark; while falling fast it leaves a pixel above it.
                    c.plot( px, py, f < 0.5f ? pal[1] : pal[2], 1f - 0.5f*f );
                    if (vy + g*dt > 30f) c.plot( px, py - 1, pal[0], (1f - f)*0.6f );
                }
                case 3 -> {
                    // Mote arcing from its start toward (tx, ty).
                    float e = PixelCanvas.easeOut( f );
                    px = Interpolation.powerScale( tx, x, e, x );
                    py = Interpolation.powerScale( ty, y, e, y ) - (float)Math.sin( f*Math.PI )*6f;
                    c.plot( px, py, col, 1f - f*0.3f );
                }
                case 0 -> {
                    // Palette stepped over the lifetime, with a short trailing pixel early on.
                    int lvl = (int)( f*pal.length );
                    // The clamp is needed at f = 1, where lvl would equal pal.length. For example,
                    // four colours at f = 0.6 give index 2.
                    int c2  = pal[ Math.min( pal.length - 1, lvl ) ];
                    c.plot( px, py, c2, 1f - f*0.4f );
                    // The trailing pixel sits 0.014s back along the current velocity.
                    if (f < 0.4f) c.plot( px - vx*0.014f, py - (vy + g*dt)*0.014f, c2, (1f - f)*0.5f );
                }
                default -> {
                }
            }
        }

        public float end(){
            return t0 + life;
        }
    }

    /** Takes each particle that a bullet look emits. */
    public interface Emit {
        void addParticle(Particle p);
    }

    /** An expanding, vertically flattened ring that fades out, with a brief bright centre. */
    public static class Ring extends Particle {
        public Ring(float t0, float cx, float cy, float life) {
            // Kind -1 makes the base draw fall through to default, so only this override draws the
            // ring.
            super( -1, t0, cx, cy, 0,0, life, 0f, null);
        }

        @Override
        public void draw(PixelCanvas c, float t) {
            float dt = t - t0;
            if (dt < 0 || dt > life) return;
            float f = dt / life;

            float r = LevelEffectCallback.ringRadius( f, 7, 2 );
            int RING_SEG = 40;
            for( int n = 0; n < RING_SEG; n++ ){
                double a = (double)n / RING_SEG * Math.PI * 2.0;
                float px = x + r*(float)Math.cos(a);
                float py = y + 0.7f * r * (float)Math.sin(a);
                // The colour switches from the bright to the darker tone after 30% of the life.
                int C4 = (f < 0.3f) ? 0xFFDE78 : 0xF6963C;
                float alpha = 1f - f;
                c.plot( px, py, C4, alpha );
            }

            // Bright diamond at the centre for the first 40ms.
            if (dt < 0.04f){
                for( int ddy = -2; ddy <= 2; ddy++ )
                    for( int dx = -2; dx <= 2; dx++ )
                        if (Math.abs(dx) + Math.abs(ddy) <= 2) c.plot( x + dx, y + ddy, 0xFFFCEC, 1f );
            }
        }
    }

    /** Precomputed particles and casings of one shot; rendering is a pure function of time. */
    public static class Scene {
        public final GunFireStyle s;
        public final ArrayList<Pellet> pellets;
        /** Muzzle position in world px and the unit shot direction. */
        public final float mx, my, dx, dy;
        public final boolean auto;
        public final int index;
        public final boolean last;

        public final ArrayList<Particle> parts = new ArrayList<>();

        final ArrayList<CasingP> casings = new ArrayList<>();

        public final float endTime;

        public Scene(GunFireStyle s, ArrayList<Pellet> pellets, float mx, float my, float dx, float dy,
                     float hx, float hy, float playerFootY, boolean auto, int index, boolean last,
                     Random r ){
            this.s = s; this.pellets = pellets; this.mx = mx; this.my = my; this.dx = dx; this.dy = dy;
            this.auto = auto; this.index = index; this.last = last;

            DispatchCallback emit = new DispatchCallback( parts, 1 );
            // An effect always lasts at least 0.2s.
            float endT = 0.2f;

            // 1) PER-PELLET TRAIL + IMPACT
            for (Pellet p : pellets){
                float len  = p.x1 - p.x0, lyy = p.y1 - p.y0;
                float tlen = (float)Math.max( 1, Math.hypot( len, lyy ) );
                float mdx  = len/tlen, mdy = lyy/tlen;      // unit direction

                if( p.look.trail != BulletLook.Trail.NONE ){
                    // Each pixel along the path is one candidate, kept with probability
                    // trailDensity. The value f is that bit's emission time.
                    for( float along = 0; along < tlen; along++ ){
                        if( r.nextFloat() > p.look.trailDensity) continue;
                        // Hitscan trails appear at once; otherwise they follow the projectile.
                        float f  = s.hitscan ? 0.02f : (p.dur * along / tlen);

                        float x = p.x0 + mdx*along + r.nextFloat() - 0.5f;
                        float y = r.nextFloat() * 2.4f - 1.2f + (p.y0 + mdy*along);
                        p.look.emitTrail( emit, r, x, y, f );
                    }
                }

                // Automatic fire gets half-strength impacts.
                float sk = s.impactScale * (auto ? 0.5f : 1f);

                p.look.emitImpact( emit, r, p.x1, p.y1, p.dur,
                        mdx, mdy, p.hit, sk, hx, hy );

                // Hitscan shots also wait out the vapour's life.
                endT = Math.max( endT, p.dur + (s.hitscan ? 0.02f + s.vaporLife : 0f) );
            }

            // 2) MUZZLE SMOKE PUFFS drifting along the shot direction
            int smN = auto ? s.autoSmoke : s.smoke;
            for( int k = 0; k < smN; k++ ){
                float t0s = LevelEffectCallback.randomFloat( r, 0.08f, 0.02f );
                float sx  = mx + dx*2f + r.nextFloat()*4f - 2f;     // tight — stays at the muzzle
                float vxs = dx              * (4f + r.nextFloat()*10f);   // drifts forward
                float vys = -LevelEffectCallback.randomFloat( r, 8f, 6f );
                parts.add( Particle.puff( t0s, sx, my - 1f, vxs, vys, LevelEffectCallback.randomFloat( r, 0.40f, 0.45f ),
                        0xC8C4BE ) );
            }

            // 3) CASINGS — ejected backwards, away from the shot direction, falling to the hero's feet
            if (s.casing != GunFireStyle.Casing.NONE) {
                // Casings fly opposite to the horizontal shot direction. A purely vertical shot
                // counts as rightward and ejects left.
                float side = dx >= 0 ? -1 : 1;
                casings.add( new CasingP( s.casingDelay, hx, hy - 1.5f,
                        side * (25f + r.nextFloat()*20f),
                        -LevelEffectCallback.randomFloat( r, 50f, 130f ), playerFootY, s.casing == GunFireStyle.Casing.SHELL ) );
                // The 1.3s matches the cutoff in CasingP.draw.
                endT = Math.max( endT, s.casingDelay + 1.3f );
            }

            // 4) OVERHEAT embers on the last shot of an automatic burst
            if (auto && last && s.overheatGlow){
                for (int k = 0; k < 8; k++){
                    float t0e = LevelEffectCallback.randomFloat( r, 0.3f, 0.04f );
                    parts.add( new Particle( 0, t0e, mx + r.nextFloat()*2f - 1f, my - 1f,
                            r.nextFloat()*10f - 4f, -LevelEffectCallback.randomFloat( r, 10f, 10f ),
                            LevelEffectCallback.randomFloat( r, 0.20f, 0.25f ), 0f,
                            new int[]{ 0xF6963C, 0xF6963C, 0xC84628, 0xC84628 } ) );
                }
                // The 0.7s matches the end of the barrel glow in renderOver.
                endT = Math.max( endT, 0.7f );
            }

            // 5) The effect lasts until the last particle ends.
            for (Particle p : parts) endT = Math.max( endT, p.end() );
            endTime = endT;
        }

        /** Over the sprite: tracers, particles, the muzzle flash (pushed back while the hero recoils)
         *  and, on the last shot of an overheating burst, a glowing barrel. */
        public void renderOver( PixelCanvas c, float t, boolean tweaking ){
            for( Pellet p : pellets ){
                s.drawTracer( c, p, t, p.look, p.bright );
            }
            for( Particle p : parts ) p.draw( c, t );

            // The flash is pushed back only during the 50ms full-kick window of step, and only
            // while this effect owns the hero's nudge.
            float recoil = (tweaking && t < 0.05f) ? s.recoil : 0f;
            s.drawFlash( c, mx - recoil*dx, my, dx, dy, t, auto, index );

            if (auto && last && s.overheatGlow && t >= 0.04f && t < 0.7f) {
                // fr falls linearly from 1 at 0.04s to 0 at 0.7s.
                float fr = 1f - (t - 0.04f)/0.66f;
                c.plot( mx,        my,        0xC84628, 0.8f*fr );
                c.plot( mx - dx,   my - dy,   0xF6963C, 0.5f*fr );
                c.plot( mx - 2*dx, my - 2*dy, 0xC84628, 0.3f*fr );
            }
        }

        /** Under the sprite: casings under the hero. */
        public void renderUnder( PixelCanvas c, float t ){
            for( CasingP cp : casings ) cp.draw( c, t );
        }
    }

    // =======================================================================
    //  Effect
    // =======================================================================

    private final Builder b;
    private final Scene scene;
    /**
     * Each entry is {Char, Nudge, Float impact time, PointF direction}. The casts in step and
     * onEnd depend on this order.
     */
    private final ArrayList<Object[]> jolts = new ArrayList<>();
    private Nudge heroTweak;
    private final float endTime;
    /**
     * Characters currently offset by some shot. One nudge per character at a time keeps
     * overlapping shots from recording each other's offset as the resting position.
     */
    private static final Set<Char> TWEAKING = new HashSet<>();
    // per-target hit flash cooldown
    private static final WeakHashMap<Char, Float> LAST_FLASH = new WeakHashMap<>();
    /**
     * Each pellet decides once, at its first render in the flash window, and keeps that decision
     * for the rest of the window.
     */
    private final HashMap<Pellet, Boolean> flashOk = new HashMap<>();

    private GunShotFx( Builder b ){
        // Canvas size and origin come from the same bounds, which are computed once for each.
        super( sizeFor( b, true ), sizeFor( b, false ), false );
        this.b = b;
        // anchor the canvas at the top-left corner of the shot's bounds
        float[] bb = bounds( b );
        front.origin( bb[0], bb[1] );
        GunFireStyle s = b.style;
        float playerFootY = b.hero.sprite != null
                ? (b.hero.sprite.y + b.hero.sprite.height) - 1f : b.hc.y + 7f;
        scene = new Scene( s, b.pellets, b.muzzle.x, b.muzzle.y, b.dx, b.dy, b.hc.x, b.hc.y, playerFootY,
                b.auto, b.index, b.last, new Random( System.nanoTime() ) );
        endTime = scene.endTime;
        // When another shot already nudges the hero, this one skips recoil, and its flash is not
        // pushed back.
        if (s.recoil > 0 && !TWEAKING.contains( b.hero )){ heroTweak = new Nudge( b.hero ); TWEAKING.add( b.hero ); }
        for (Pellet p : b.pellets){
            // A hit always has a target. A target struck by several pellets is jolted once, timed
            // by the first of them.
            if (p.hit && s.jolt > 0 && p.target.sprite != null && !TWEAKING.contains( p.target )){
                TWEAKING.add( p.target );
                jolts.add( new Object[]{ p.target, new Nudge( p.target ), p.dur, new PointF( b.dx, b.dy ) } );
            }
        }
    }

    private static float[] bounds( Builder b ){
        // The base box spans 48x44px around the hero. Each endpoint is clamped to within 176px and
        // padded 14px sideways, 16px up and 12px down. For example, a hero at x=100 and a pellet
        // at x=400 clamp to 276, so x1 = 290.
        float x0 = b.hc.x - 24f, y0 = b.hc.y - 24f, x1 = b.hc.x + 24f, y1 = b.hc.y + 20f;
        for (Pellet p : b.pellets){
            float ex = clampTo( p.x1, b.hc.x - 176f, b.hc.x + 176f );   // beam
            float ey = clampTo( p.y1, b.hc.y - 176f, b.hc.y + 176f );
            x0 = Math.min( x0, ex - 14f ); x1 = Math.max( x1, ex + 14f );
            y0 = Math.min( y0, ey - 16f ); y1 = Math.max( y1, ey + 12f );
        }
        return new float[]{ x0, y0, x1, y1 };
    }

    private static float clampTo( float v, float lo, float hi ){ return v < lo ? lo : (v > hi ? hi : v); }

    private static int sizeFor( Builder b, boolean xAxis ){
        float[] bb = bounds( b );
        float v = xAxis ? bb[2] - bb[0] : bb[3] - bb[1];
        // At least 8px on each axis.
        return Math.max( 8, Math.round( v ) );
    }

    public GunShotFx start(){
        Builder b = this.b;
        GunFireStyle s = b.style;
        // Automatic fire always uses the same small shake and ignores the style's shake.
        if (b.auto) PixelScene.shake( 1f, 0.04f );
        else if (s.shake > 0f) PixelScene.shake( s.shake, s.shakeTime );
        redraw(); play();
        return this;
    }

    /** Plays the shot captured since {@link #begin}. */
    public static void finish(){
        Builder b = building;
        // Cleared before the checks, so a shot that cannot play is still discarded.
        building  = null;
        if (b == null || b.pellets.isEmpty()) return;
        if (b.hero.sprite == null || b.hero.sprite.parent == null) return;
        new GunShotFx( b ).start();
    }

    /**
     * Returns -1 when no shot is being captured.
     */
    public static float flightSpeed(){ Builder b = building; return b == null ? -1f : b.style.tracerSpeed; }

    private boolean mayFlash( Pellet p ){
        Boolean ok = flashOk.get( p );
        if (ok == null){
            float now = Game.timeTotal;
            Float last = LAST_FLASH.get( p.target );
            // now < last covers a total time that ran backwards, which would otherwise block
            // flashes for the cooldown length.
            ok = last == null || now - last >= b.style.hitFlashCooldown || now < last;
            if (ok) LAST_FLASH.put( p.target, now );
            flashOk.put( p, ok );
        }
        return ok;
    }

    private void releaseHero(){
        if (heroTweak != null){ heroTweak.restore(); TWEAKING.remove( b.hero ); heroTweak = null; }
    }

    @Override public boolean finished( float time ){ return time >= endTime; }
    /**
     * Routing destroy through onEnd restores sprites even when the effect is removed early.
     * Repeating onEnd is harmless because both releases clear their state.
     */
    @Override public void destroy(){ onEnd(); super.destroy(); }
    @Override public void onEnd(){
        releaseHero();
        for( Object[] j : jolts ){ ((Nudge)j[1]).restore(); TWEAKING.remove( (Char)j[0] ); }
        jolts.clear();
    }

    @Override
    public void render( float time ){
        PixelCanvas c = front;
        scene.renderUnder( c, time );
        // Hit flashes: the target's silhouette lights up for hitFlash seconds after impact.
        for (Pellet p : b.pellets){
            // Flash window is [dur, dur + hitFlash).
            if (p.hit && p.target != null && p.target.sprite != null && time >= p.dur && time < p.dur + b.style.hitFlash
                    && mayFlash( p )){
                SpriteMask m = SpriteMask.of( p.target.sprite );
                if (m != null) m.fillOn( c, p.target.sprite, 0xFFF6F0, 1f );
            }
        }
        scene.renderOver( c, time, heroTweak != null );
    }

    @Override
    public void step( float dt, float time ){
        GunFireStyle s = b.style;
        // Hero recoil: full kick for 50ms, one pixel less until 110ms, then released.
        if (heroTweak != null){
            if (time < 0.11f){
                // For example, recoil 2 on a rightward shot gives -2px for 50ms, then -1px until
                // 110ms. A vertical shot has a signum of 0, so it gets no kick.
                float kick = time < 0.05f ? s.recoil : Math.max( 0, s.recoil - 1 );
                heroTweak.set( -Math.round( Math.signum( b.dx )*kick ), 0 );
            } else releaseHero();
        }
        // Target jolts start at impact and fade out over 160ms.
        for (int i = jolts.size() - 1; i >= 0; i--){
            Object[] j = jolts.get( i );
            Char ch = (Char)j[0];
            Nudge nudge = (Nudge)j[1];
            float hitAt = (Float)j[2];
            PointF dir = (PointF)j[3];
            float since = time - hitAt;
            // Before impact the jolt waits.
            if (since < 0f) continue;
            if (since < 0.16f && !nudge.lost){
                // Full for 40ms, then linear down to 0 at 160ms. For example, at 0.1s the fade is
                // 0.5, so a jolt of 3 rounds to 2.
                float fade = since < 0.04f ? 1f : 1f - (since - 0.04f)/0.12f;
                int amount = Math.round( s.jolt*fade );
                // Near-vertical shots, with |dx| < 0.3, give no sideways jolt.
                nudge.set( Math.abs( dir.x ) < 0.3f ? 0 : Math.round( Math.signum( dir.x )*amount ), 0 );
            } else {
                nudge.restore();
                TWEAKING.remove( ch );
                jolts.remove( i );
            }
        }
    }

    // =======================================================================
    //  Casing — a bullet or shell casing that falls to the floor and
    //  bounces up to 3 times.
    // =======================================================================
    public static class CasingP {
        final float x, y, vx, vy, t0, floor; final boolean shell;
        public CasingP( float t0, float x, float y, float vx, float vy, float floor, boolean shell ){
            this.t0 = t0; this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.floor = floor; this.shell = shell; }
        public void draw( PixelCanvas c, float t ){
            float dt = t - t0;
            if (dt < 0 || dt > 1.30f) return;
            // The path is re-simulated from the start in fixed 10ms steps on every draw, so the
            // position depends only on t. That is up to 130 steps per frame.
            float gg = 1100f, h = 0.01f;
            float vyy = vy, vxx = vx, yy = y, xx = x;
            int bounces = 0; float tt = 0;
            while (tt < dt){
                vyy += gg*h; xx += vxx*h; yy += vyy*h;
                // Each bounce keeps 38% of vertical and 55% of horizontal speed. The third bounce
                // leaves the casing at rest.
                if (yy >= floor && vyy > 0){ yy = floor; vyy = -vyy * 0.38f; vxx *= 0.55f;
                    if (++bounces >= 3){ gg = 0; vxx = 0; vyy = 0; } }
                tt += h;
            }
            // Fades out over the last 0.4s, from 0.9s to 1.3s.
            float f = PixelCanvas.clamp( (dt - 0.9f)/0.4f );
            // Tumbles between lying flat and standing upright every 30ms until it comes to rest
            // flat.
            float rimCol = (bounces >= 3 || ( (int)(dt/0.03f) % 2 == 0 )) ? 1f : 0f;
            int shellLo = shell ? 0xC4342C : 0xF0CC68;
            int shellHi = shell ? 0x781E1E : 0xA87830;
            if (rimCol > 0.5f){
                c.plot( xx, yy, shellLo, 1f - f );
                c.plot( xx + 1, yy, shellHi, 1f - f );
                if (shell) c.plot( xx + 2, yy, 0xF0CC68, 1f - f );
            } else {
                c.plot( xx, yy, shellLo, 1f - f );
                c.plot( xx, yy + 1, shellHi, 1f - f );
                if (shell) c.plot( xx, yy + 2, 0xF0CC68, 1f - f );
            }
            if (dt < 0.06f) c.plot( xx, yy - 1, 0xFFFCEC, Interpolation.fadeWindow( dt, 0.06f, 1.0f, 0.5f ) );
        }
    }

    // =======================================================================
    //  Sprite offsets for recoil and jolts.
    // =======================================================================
    /** Temporarily offsets a character's sprite; gives up once anything else moves the sprite
     *  or the character dies. */
    public static class Nudge {
        final Char ch; float bx, by, lx, ly;
        boolean active = false, lost = false;
        public Nudge( Char c ){ ch = c; }
        public void set( int dx, int dy ){ if (lost) return;
                Visual s = ch.sprite; if (s == null) return;
               // The first set records the resting position. Afterwards, any outside move of the
               // sprite or the character's death marks the nudge lost, and it never touches the
               // sprite again.
               if (!active){ bx = s.x; by = s.y; active = true; }        // remember the resting position
               else if (Math.abs( s.x - lx ) > 0.01f || Math.abs( ch.sprite.y - ly) > 0.01f || !ch.isAlive()){ lost = true; return; }
                lx = bx + dx; ly = by + dy; s.x = lx; s.y = ly; }
        /**
         * Puts the sprite back only if it still sits where the last set left it. It always
         * deactivates, so a later set re-records the resting position.
         */
        public void restore(){ if (active && !lost && ch.sprite != null
                && Math.abs( ch.sprite.x - lx ) < 0.01f && Math.abs( ch.sprite.y - ly ) < 0.01f){
                ch.sprite.x = bx; ch.sprite.y = by; }
            active = false; }
    }
}
