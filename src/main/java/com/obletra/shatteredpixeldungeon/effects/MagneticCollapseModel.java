/*
 * Renders one frame of a timed collapse effect into a W×H packed-colour buffer, and moves a single
 * character along with that effect. The static timeline method maps user time to phase values. The
 * fields method places two moving shapes, and render builds a per-pixel source map in stages from
 * the phase values, cached polar Geometry tables, crack tables and per-frame Sim deltas. Render
 * then samples the terrain through that map, tints and overlays it, and writes the result.
 * charState runs the same timeline and radius formula for one point. render, charState and rrmAt
 * write the same instance buffers, the shared Frame and the loaded sim index, so calls on one
 * instance must not overlap.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Arrays;

public final class MagneticCollapseModel {
   /**
    * Each row is {centre angle in radians, peak gain, angular half-width, start delay}. Geometry
    * reads columns 0 and 2 to build falloff tables, and crackGains reads columns 1 and 3, adding
    * the delay to the 0.86 impact time.
    */
   private static final double[][] CRACKS = new double[][]{{0.42D, 6.0D, 0.3D, 0.0D}, {1.3D, 4.0D, 0.22D, 0.06D}, {2.15D, 7.0D, 0.34D, 0.02D}, {3.0D, 3.0D, 0.2D, 0.1D}, {3.7D, 5.0D, 0.28D, 0.04D}, {4.6D, 4.0D, 0.24D, 0.08D}, {5.3D, 6.0D, 0.3D, 0.03D}};
   /**
    * Same layout as CRACKS, but crack2Gains uses column 3 as a start time measured from the start
    * of the wave window, not from impact.
    */
   private static final double[][] CRACKS2 = new double[][]{{0.1D, 26.0D, 0.06D, 0.0D}, {0.95D, 14.0D, 0.05D, 0.03D}, {1.8D, 30.0D, 0.07D, 0.01D}, {2.6D, 12.0D, 0.05D, 0.05D}, {3.3D, 24.0D, 0.06D, 0.02D}, {4.2D, 16.0D, 0.05D, 0.04D}, {4.9D, 28.0D, 0.07D, 0.0D}, {5.7D, 11.0D, 0.05D, 0.06D}};
   /**
    * All per-pixel arrays are row-major with index p = y * W + x.
    */
   public final int W;
   public final int H;
   /**
    * Pixel count, W * H; every per-pixel buffer has this length.
    */
   public final int N;
   /**
    * Effect centre in pixel coordinates; pixel (x, y) has its centre at (x + 0.5, y + 0.5).
    */
   public final double mx;
   public final double my;
   /**
    * Terrain colour split from the interleaved input so each channel can be read by source index
    * in the warp pass.
    */
   private final float[] terrainR;
   private final float[] terrainG;
   private final float[] terrainB;
   /**
    * Wall pixels are never used as a warp source and are skipped by most tint passes and by
    * particle drawing.
    */
   private final boolean[] wall;
   /**
    * Per-pixel blend factor for the warp: 0 keeps the pixel sampling itself and 1 applies the full
    * displacement.
    */
   private final float[] wallDamp;
   /**
    * A 128×128 texture indexed y * 128 + x and read only through wrapBilin.
    */
   private final float[] gasField;
   private final Particles redParticles;
   private final Particles blueParticles;
   /**
    * Supplies per-pixel dx, dy and dr frames for indices first()..last(); loadSim caches the one
    * in use.
    */
   private final Sim sim;
   /**
    * The arrays from here down to crackTable2 belong to the cached Geometry and may be shared with
    * other instances, so render only reads them.
    */
   private final double[] offsetX;
   private final double[] offsetY;
   private final double[] radiusField;
   private final double[] normalX;
   private final double[] normalY;
   private final double[] angleField;
   private final double[] decay55;
   private final double[] decay38;
   private final float[][] crackTable;
   private final float[][] crackTable2;
   /**
    * Partial derivatives of warpX and warpY, filled and read only at core edge pixels.
    */
   private final double[] jacobianXX;
   private final double[] jacobianXY;
   private final double[] jacobianYX;
   private final double[] jacobianYY;
   private final boolean[] edge;
   private final boolean[] innerMask;
   /**
    * Source coordinate each pixel samples, in pixel-index units. Render builds it stage by stage,
    * mostly by adding to it, and the core remap overwrites it.
    */
   private final double[] displaceX;
   private final double[] displaceY;
   private final double[] warpX;
   private final double[] warpY;
   /**
    * Per-pixel radius perturbed by sim deltas and carved by cracks; compared with the sphere
    * radius to decide core membership.
    */
   private final double[] radiusMap;
   /**
    * Gaussian weights of the red and blue shapes, used to tint their rims.
    */
   private final double[] weightRed;
   private final double[] weightBlue;
   private final double[] edgeMagnitude;
   /**
    * Wave front radius and perturbed inner-edge radius, only meaningful while render is inside its
    * wave window.
    */
   private final double[] waveLevel;
   private final double[] ringRadius;
   /**
    * Luma of the warped terrain on a 0..255 scale, taken before dimming and tints; gradMag reads
    * it for edge strength.
    */
   private final float[] luma;
   private final float[] colorR;
   private final float[] colorG;
   private final float[] colorB;
   /**
    * The currently loaded sim frame, or all zeros when the requested index lies outside the sim
    * range.
    */
   private final float[] deltaX;
   private final float[] deltaY;
   private final float[] deltaRadius;
   /**
    * Core pixels for this frame; flashMask marks wave-ring pixels that are drawn specially during
    * the whiteout.
    */
   private final boolean[] mask;
   private final boolean[] flashMask;
   /**
    * Reused output of timeline; each render or charState call overwrites it.
    */
   private final MagneticCollapseModel.Frame frame;
   /**
    * Per-crack gains for the current time. crackGains must fill this buffer before crackField
    * reads it.
    */
   private final double[] crackGainBuf;
   private final double[] crack2GainBuf;
   /**
    * Shape start positions as offsets from the centre; fields adds mx and my to them.
    */
   private double redStartX;
   private double redStartY;
   private double blueStartX;
   private double blueStartY;
   /**
    * Public switches read by render: screen shake, in-model colour inversion, and a whiteout that
    * goes to flashOverlay instead of the colour buffer.
    */
   public boolean rollShake;
   public boolean invertInModel;
   public boolean darkFlash;
   public boolean flashOverlayValid;
   public int[] flashOverlay;
   private double redStartRadius;
   private double blueStartRadius;
   /**
    * When positive, fields replaces the pre-roll ramp with a smoothstep that starts at this
    * fraction of the pre-roll.
    */
   public double preFadeFrom;
   /**
    * Integer.MIN_VALUE means nothing is loaded yet, so the first loadSim call always fetches a
    * frame.
    */
   private int simLoaded;

   /**
    * Clamps to [0, 1], scales to 0..255 and rounds half up; for example 0.5 gives 127.5 + 0.5,
    * which truncates to 128.
    */
   private static int toColorByte(float v) {
      return (int) (Math.min(1.0F, Math.max(0.0F, v)) * 255.0F + 0.5F);
   }

   /**
    * Offsets are relative to (mx, my). The y value is used as already squashed, and the spiral in
    * fields divides it by 0.8 before rotating.
    */
   public void setFieldStarts(double rx, double ry, double bx, double by) {
      this.redStartX = rx;
      this.redStartY = ry;
      this.blueStartX = bx;
      this.blueStartY = by;
   }

   /**
    * Radii the shapes start with; fields interpolates them toward 32 in the spiral phase.
    */
   public void setFieldStartRadii(double redR, double blueR) {
      this.redStartRadius = redR;
      this.blueStartRadius = blueR;
   }

   /**
    * terrainRgb must hold at least 3 * width * height interleaved values. wall, wallDamp,
    * gasField, the particle sets and sim are kept by reference, not copied.
    */
   public MagneticCollapseModel(int width, int height, double centerX, double centerY, float[] terrainRgb, boolean[] wall, float[] wallDamp, float[] gasField, MagneticCollapseModel.Particles redParticles, MagneticCollapseModel.Particles blueParticles, MagneticCollapseModel.Sim sim) {
      // Default starts sit 46 px either side of the centre along a 0.35 rad axis, with y squashed
      // by 0.8; blue is the mirror of red.
      this.redStartX = Math.cos(0.35D) * -46.0D;
      this.redStartY = Math.sin(0.35D) * -46.0D * 0.8D;
      this.blueStartX = Math.cos(0.35D) * 46.0D;
      this.blueStartY = Math.sin(0.35D) * 46.0D * 0.8D;
      this.rollShake = false;
      this.invertInModel = true;
      this.darkFlash = false;
      this.flashOverlayValid = false;
      this.redStartRadius = 32.0D;
      this.blueStartRadius = 32.0D;
      this.preFadeFrom = 0.0D;
      this.frame = new MagneticCollapseModel.Frame();
      // Integer.MIN_VALUE sentinel; no real frame index can equal it, so the first loadSim call
      // always loads.
      this.simLoaded = -2147483648;
      this.crackGainBuf = new double[CRACKS.length];
      this.crack2GainBuf = new double[CRACKS2.length];
      this.W = width;
      this.H = height;
      this.N = width * height;
      this.mx = centerX;
      this.my = centerY;
      this.terrainR = new float[this.N];
      this.terrainG = new float[this.N];
      this.terrainB = new float[this.N];

      for (int p = 0; p < this.N; ++p) {
         this.terrainR[p] = terrainRgb[p * 3];
         this.terrainG[p] = terrainRgb[p * 3 + 1];
         this.terrainB[p] = terrainRgb[p * 3 + 2];
      }

      this.wall = wall;
      this.wallDamp = wallDamp;
      this.gasField = gasField;
      this.redParticles = redParticles;
      this.blueParticles = blueParticles;
      this.sim = sim;
      // Reuses the cached tables when width, height and centre match the last request exactly;
      // otherwise a new set is built.
      Geometry g = Geometry.get(width, height, centerX, centerY);
      this.offsetX = g.offsetX;
      this.offsetY = g.offsetY;
      this.radiusField = g.radiusField;
      this.normalX = g.normalX;
      this.normalY = g.normalY;
      this.angleField = g.angleField;
      this.decay55 = g.decay55;
      this.decay38 = g.decay38;
      this.crackTable = g.crackTable;
      this.crackTable2 = g.crackTable2;
      // Scratch buffers owned by this instance, reused on every frame.
      int n = this.N;
      this.jacobianXX = new double[n];
      this.jacobianXY = new double[n];
      this.jacobianYX = new double[n];
      this.jacobianYY = new double[n];
      this.edge = new boolean[n];
      this.innerMask = new boolean[n];
      this.displaceX = new double[n];
      this.displaceY = new double[n];
      this.warpX = new double[n];
      this.warpY = new double[n];
      this.radiusMap = new double[n];
      this.weightRed = new double[n];
      this.weightBlue = new double[n];
      this.edgeMagnitude = new double[n];
      this.waveLevel = new double[n];
      this.ringRadius = new double[n];
      this.luma = new float[n];
      this.colorR = new float[n];
      this.colorG = new float[n];
      this.colorB = new float[n];
      this.deltaX = new float[n];
      this.deltaY = new float[n];
      this.deltaRadius = new float[n];
      this.mask = new boolean[n];
      this.flashMask = new boolean[n];
   }

   /**
    * Skips the sim call when the same index is requested twice in a row, so render and charState
    * at one time share one fetch.
    */
   private void loadSim(int simFrame) {
      if (simFrame != this.simLoaded) {
         this.simLoaded = simFrame;
         // Outside the sim range the deltas are zero, which leaves the radius and pin terms
         // unperturbed.
         if (simFrame >= this.sim.first() && simFrame <= this.sim.last()) {
            this.sim.frame(simFrame, this.deltaX, this.deltaY, this.deltaRadius);
         } else {
            Arrays.fill(this.deltaX, 0.0F);
            Arrays.fill(this.deltaY, 0.0F);
            Arrays.fill(this.deltaRadius, 0.0F);
         }

      }
   }

   /**
    * Each crack stays off until 0.86 + its delay, ramps in over 0.14, and grows by up to 1.5× as
    * prog rises. All of it is scaled by min(1, radius / 35). At time 1.0, crack 0 (delay 0) has a
    * full ramp, zero extra growth, and radius 40, so its size is 1 and its gain is 6.
    */
   private void crackGains(double time) {
      double startRadius = radius(time);
      double size = Math.min(1.0D, startRadius / 35.0D);

      for (int c = 0; c < CRACKS.length; ++c) {
         this.crackGainBuf[c] = time < 0.86D ? 0.0D : (1.0D + 0.5D * ss(1.16D, 2.22D, time)) * (CRACKS[c][1] * ss(CRACKS[c][3] + 0.86D, 0.14D + (CRACKS[c][3] + 0.86D), time)) * size;
      }

   }

   /**
    * Takes the strongest crack at the pixel rather than a sum, so overlapping cracks never carve
    * deeper than the strongest one.
    */
   private double crackField(int p) {
      double best = 0.0D;

      for (int c = 0; c < CRACKS.length; ++c) {
         double gain = this.crackGainBuf[c];
         if (gain != 0.0D) {
            best = Math.max(best, gain * (double) this.crackTable[c][p]);
         }
      }

      return best;
   }

   /**
    * Uses central differences inside and one-sided differences on the border rows and columns. W
    * and H must each be at least 2 so the neighbour reads stay in range.
    */
   private void gradMag(float[] field, double[] out) {
      for (int y = 0; y < this.H; ++y) {
         for (int x = 0; x < this.W; ++x) {
            int p = y * this.W + x;
            float gx;
            if (x == 0) {
               gx = field[p + 1] - field[p];
            } else if (x == this.W - 1) {
               gx = field[p] - field[p - 1];
            } else {
               gx = 0.5F * (field[p + 1] - field[p - 1]);
            }

            float gy;
            if (y == 0) {
               gy = field[this.W + p] - field[p];
            } else if (y == this.H - 1) {
               gy = field[p] - field[p - this.W];
            } else {
               gy = 0.5F * (field[p + this.W] - field[p - this.W]);
            }

            out[p] = Math.hypot(gx, gy);
         }
      }

   }

   /**
    * Fills a disc of the given radius around (mx, my). The outermost 1 px band gets palette[0] at
    * 60%, and inner pixels get one of three bands chosen by the dot product with a fixed light
    * direction.
    */
   private void drawSphere(double radius, float[][] palette) {
      int p = 0;

      for (int y = 0; y < this.H; ++y) {
         for (int x = 0; x < this.W; ++x) {
            double ox = (double) x + 0.5D - this.mx;
            double oy = (double) y + 0.5D - this.my;
            double d = Math.hypot(ox, oy);
            if (d <= radius) {
               double nx = ox / Math.max(radius, 0.001D);
               double ny = oy / Math.max(radius, 0.001D);
               // light coming from the upper left
               double light = ny * -0.7D + nx * -0.6D;
               // A light value above 0.45 picks the highlight, above -0.2 picks the midtone, and
               // anything else picks the shadow.
               float[] c = light > 0.45D ? palette[2] : (light > -0.2D ? palette[1] : palette[0]);
               if (d > radius - 1.0D) {
                  this.colorR[p] = palette[0][0] * 0.6F;
                  this.colorG[p] = palette[0][1] * 0.6F;
                  this.colorB[p] = palette[0][2] * 0.6F;
               } else {
                  this.set(p, c);
               }
            }

            ++p;
         }
      }

   }

   /**
    * Recomputes render's radiusMap formula for one pixel so charState can test core membership. It
    * loads the sim frame and refreshes crackGainBuf as side effects.
    */
   private double rrmAt(int x, int y, double time) {
      int p = y * this.W + x;
      // 30 sim frames per time unit, clamped to the last frame; for example time 1.0 gives frame
      // 30.
      int simFrame = (int) Math.min(Math.rint(time * 30.0D), (double) this.sim.last());
      this.loadSim(simFrame);
      this.crackGains(time);
      double rBase = this.radiusField[p];
      // The sim perturbation weakens as prog rises, falling to 30% of its start value at prog 1.
      double amp = (1.0D - prog(time) * 0.7D) * 0.35D;
      double warpPush = clip(amp * (double) this.deltaRadius[p], -3.0D, 3.0D);
      double crackCarve = this.crackField(p);
      return rBase + warpPush - crackCarve;
   }

   // Central differences inside, one-sided differences at the borders.
   private void gradAt(double[] field, int x, int y, int p, double[] outY, double[] outX) {
      // outY receives d/dy and outX receives d/dx. Render passes (jacobianXY, jacobianXX) for
      // warpX and (jacobianYY, jacobianYX) for warpY.
      if (x == 0) {
         outX[p] = field[p + 1] - field[p];
      } else if (x == this.W - 1) {
         outX[p] = field[p] - field[p - 1];
      } else {
         outX[p] = 0.5D * (field[p + 1] - field[p - 1]);
      }

      if (y == 0) {
         outY[p] = field[this.W + p] - field[p];
      } else if (y == this.H - 1) {
         outY[p] = field[p] - field[p - this.W];
      } else {
         outY[p] = 0.5D * (field[p + this.W] - field[p - this.W]);
      }

   }

   private void set(int p, float[] rgb) {
      this.colorR[p] = rgb[0];
      this.colorG[p] = rgb[1];
      this.colorB[p] = rgb[2];
   }

   /**
    * Returns the pl-th percentile of the included values, interpolating linearly between sorted
    * neighbours. With included values [1, 2, 3, 4, 10] and pl 90, r = 3.6, so the result is 4 +
    * 0.6 * 6 = 7.6. Callers only invoke it after checking that at least one pixel is included.
    */
   private static double percentile(double[] values, boolean[] include, double pl) {
      int n = 0;

      for (boolean b : include) {
         if (b) {
            ++n;
         }
      }

      double[] picked = new double[n];
      int k = 0;

      for (int i = 0; i < values.length; ++i) {
         if (include[i]) {
            picked[k++] = values[i];
         }
      }

      Arrays.sort(picked);
      // A single value has no neighbour to interpolate with.
      if (k == 1) {
         return picked[0];
      } else {
         int last = k - 1;
         double r = pl / 100.0D * (double) last;
         int lo = (int) Math.floor(r);
         int hi = Math.min(last, lo + 1);
         return (r - (double) lo) * (picked[hi] - picked[lo]) + picked[lo];
      }
   }

   /**
    * Deterministic pseudo-random value in [0, 1) from the fractional part of a scaled sine;
    * gasLayer uses it to reseed particles for each life.
    */
   private static double hash01(double a, double b) {
      double v = Math.sin(b * 78.233D + a * 12.9898D) * 43758.5453D;
      return v - Math.floor(v);
   }

   private static double sqr(double v) {
      return v * v;
   }

   private static float[] makeColor(int r, int g, int b) {
      return new float[]{(float) r / 255.0F, (float) g / 255.0F, (float) b / 255.0F};
   }

   /**
    * Smallest absolute angle between a and b, in 0..π. For a = 6.0 and b = 0.3 the difference 5.7
    * wraps to about -0.583, giving 0.583.
    */
   public static double angularDistance(double a, double b) {
      return angDist(a, b);
   }

   private static double clip(double x, double lo, double hi) {
      return x < lo ? lo : Math.min(x, hi);
   }

   /**
    * Builds and caches the tables for this size and centre ahead of time, so a later constructor
    * call with equal arguments reuses them.
    */
   public static void warmGeometry(int w, int h, double cx, double cy) {
      Geometry.get(w, h, cx, cy);
   }

   /**
    * Locks Geometry.class, the same lock as the static synchronized get, then drops the cached
    * reference. Instances already built keep their arrays.
    */
   public static void releaseGeometry() {
      synchronized (Geometry.class) {
         Geometry.clearCache();
      }
   }

   private static double angDist(double a, double b) {
      return Math.abs(Math.IEEEremainder(a - b, 6.283185307179586D));
   }

   /**
    * Smoothstep: 0 at e0, 1 at e1, clamped outside, with a cubic ease between. For example ss(0,
    * 1, 0.25) = 0.0625 * 2.5 = 0.15625.
    */
   public static double ss(double e0, double e1, double x) {
      double t = clip((x - e0) / (e1 - e0), 0.0D, 1.0D);
      return t * t * (3.0D - 2.0D * t);
   }

   public static double[][] getCracks() {
      return CRACKS;
   }

   public static double[][] getCracks2() {
      return CRACKS2;
   }

   /**
    * Core strength (inlinePower): rises from 0 to 1 over 0.86..0.91 and falls back to 0 over
    * 2.4..2.75. Every inside-the-core stage is gated on it being positive.
    */
   public static double relAmt(double time) {
      return (1.0D - ss(2.4D, 2.75D, time)) * ss(0.86D, 0.91D, time);
   }

   /**
    * Before impact it climbs as smoothstep^1.4 and reaches full strength at 0.8; from 0.86 it
    * decays as exp(-30 t). Everything is scaled by 0.55, so time 0.4 gives about 0.5^1.4 * 0.55 ≈
    * 0.21.
    */
   public static double gatherK(double time) {
      double strength = time < 0.86D ? Math.pow(ss(0.0D, 0.8D, time), 1.4D) : Math.exp(-30.0D * (time - 0.86D));
      return strength * 0.55D;
   }

   /**
    * Sphere radius: zero before 0.86, then an ease-out to 40 over 0.14, minus up to 9 as prog
    * rises, and shrinking to 0 over 2.22..2.4. At 0.93 it is (1 - 0.5^4) * 40 = 37.5; at 2.22 it
    * is 31.
    */
   public static double radius(double time) {
      if (time < 0.86D) {
         return 0.0D;
      } else {
         double s = (1.0D - Math.pow(1.0D - Math.min(1.0D, (time - 0.86D) / 0.14D), 4.0D)) * 40.0D - 9.0D * prog(time);
         s = Math.max(0.0D, s);
         if (time >= 2.22D) {
            // The exponent softens the collapse, which reaches exactly 0 at 2.4.
            s *= Math.pow(1.0D - Math.min(1.0D, (time - 2.22D) / 0.18D), 2.2D);
         }

         return s;
      }
   }

   /**
    * Core compression amount: 0.4 over the first half unit after impact plus 0.5 * prog, so at
    * most 0.9.
    */
   public static double squeeze(double time) {
      if (time < 0.86D) {
         return 0.0D;
      } else {
         double early = 0.4D * ss(0.86D, 1.3599999999999999D, time);
         return early + 0.5D * prog(time);
      }
   }

   /**
    * Scene dimming: ramps to 0.55 before impact. Afterwards it is 0.4 plus a decaying 0.13 extra,
    * plus terms for prog and the end of the collapse. From 2.4 it decays from 0.52.
    */
   public static double dimAmt(double time) {
      if (time < 0.86D) {
         return 0.55D * ss(0.1D, 0.8D, time);
      } else if (time < 2.4D) {
         double sink = Math.exp(-6.0D * (time - 0.86D)) * 0.13D;
         return 0.4D + sink + 0.2D * prog(time) + 0.22D * ss(2.22D, 2.38D, time);
      } else {
         return 0.52D * Math.exp(-4.0D * (time - 2.4D));
      }
   }

   /**
    * Eased progress of the collapse: 0 before 1.16, 1 from 2.22, with exponent 1.8 keeping it
    * small early.
    */
   public static double prog(double time) {
      return Math.pow(ss(1.16D, 2.22D, time), 1.8D);
   }

   /**
    * Returns a new {ring radius, amplitude} pair, or null before impact, so callers must check it.
    * The radius grows from 4 to 50 over 0.35 and the amplitude starts at 20 and decays as exp(-3
    * t).
    */
   public static double[] shock(double time) {
      if (time < 0.86D) {
         return null;
      } else {
         double t = time - 0.86D;
         double sr = 4.0D + 46.0D * Math.min(1.0D, t / 0.35D);
         double sa = 20.0D * Math.exp(-3.0D * t);
         return new double[]{sr, sa};
      }
   }

   /**
    * Converts user time into effect time and phase values. The first 0.6 is a pre-roll in which
    * effect time stays 0 and preK ramps to 1. After that, effect time is usertime - 0.6 with two
    * 0.1 holds applied.
    */
   public static MagneticCollapseModel.Frame timeline(double usertime, MagneticCollapseModel.Frame out) {
      if (out == null) {
         out = new MagneticCollapseModel.Frame();
      }

      double time;
      if (usertime < 0.6D) {
         // preT runs from -0.6 up to 0 during the pre-roll; fields uses it for the fade and
         // gasLayer uses it as particle age.
         out.preK = ss(0.0D, 1.0D, usertime / 0.6D);
         out.preT = usertime - 0.6D;
         time = 0.0D;
      } else {
         // preK -1 and preT NaN mean there is no pre-roll; fields and render test for preK >= 0.
         out.preK = -1.0D;
         out.preT = Double.NaN;
         time = usertime - 0.6D;
      }

      // real keeps the time before holds; rollShake uses it for the impact shake.
      out.real = time;
      // hold frames: skip 0.1s after the impact and before the whiteout
      if (time >= 0.9299999999999999D) {
         // For example, real 1.0 becomes max(0.93, 0.9) = 0.93, and real 1.1 becomes 1.0, so t
         // stays frozen while real runs from 0.93 to 1.03.
         time = Math.max(0.9299999999999999D, time - 0.1D);
      }

      // Applied after the first hold, so real 2.5667 becomes 2.4667 and then 2.3667.
      if (time >= 2.3666666666666667D) {
         time = Math.max(2.3666666666666667D, time - 0.1D);
      }

      out.t = time;
      // Whiteout window 2.4 <= t < 2.5333. whiteIndex counts 30 fps frames from 2.4, and render
      // only tests index 0.
      out.white = time >= 2.4D && time < 2.533333333333333D;
      out.whiteIndex = out.white ? (int) Math.rint((time - 2.4D) * 30.0D) : -1;
      // Inversion lasts two 30 fps frames starting at impact.
      out.invert = time >= 0.86D && time < 0.9266666666666666D;
      out.a = relAmt(time);
      // Times in 0.8..0.86 are evaluated at 0.8, so the gather holds its peak until impact; render
      // uses the same fbTime rule.
      out.k = gatherK(time >= 0.8D && time < 0.86D ? 0.8D : time);
      out.dm = dimAmt(time);
      out.R0 = radius(time);
      out.pg = prog(time);
      return out;
   }

   // Bilinear sample of the 128x128 gas texture, wrapping on both axes.
   private double wrapBilin(double x0, double y0) {
      // Reduces both coordinates into [0, 128) first, so negative or large inputs wrap. gasField
      // must hold 128 * 128 values.
      x0 -= 128.0D * Math.floor(x0 / 128.0D);
      y0 -= 128.0D * Math.floor(y0 / 128.0D);
      int ix = (int) Math.floor(x0);
      int iy = (int) Math.floor(y0);
      double fx = x0 - (double) ix;
      double fy = y0 - (double) iy;
      int x0i = Math.floorMod(ix, 128);
      int y0i = Math.floorMod(iy, 128);
      // The +1 neighbour wraps from column 127 back to column 0.
      int x1 = (x0i + 1) % 128;
      int y1 = (y0i + 1) % 128;
      double v00 = (double) this.gasField[y0i * 128 + x0i];
      double v10 = (double) this.gasField[y0i * 128 + x1];
      double v01 = (double) this.gasField[y1 * 128 + x0i];
      double v11 = (double) this.gasField[y1 * 128 + x1];
      return (v00 * (1.0D - fx) + v10 * fx) * (1.0D - fy) + (v01 * (1.0D - fx) + v11 * fx) * fy;
   }

   /**
    * Each secondary crack ramps to its full gain over 0.12, starting at its own start time within
    * the wave window.
    */
   private void crack2Gains(double t2) {
      for (int c = 0; c < CRACKS2.length; ++c) {
         this.crack2GainBuf[c] = CRACKS2[c][1] * ss(CRACKS2[c][3], CRACKS2[c][3] + 0.12D, t2);
      }

   }

   /**
    * Maximum over secondary cracks, like crackField, using the sharper crackTable2 falloff.
    */
   private double b2Cracks(int p) {
      double best = 0.0D;

      for (int c = 0; c < CRACKS2.length; ++c) {
         double gain = this.crack2GainBuf[c];
         if (gain != 0.0D) {
            best = Math.max(best, gain * (double) this.crackTable2[c][p]);
         }
      }

      return best;
   }

   /**
    * Computes a character's drawn offset (ox, oy) from its position, following the same phase
    * stages render applies to terrain. A root-locked character only gets the dim value. Passing
    * null allocates a new result; otherwise out is reset and reused.
    */
   public MagneticCollapseModel.CharState charState(double usertime, double charX, double charY, boolean rootLocked, MagneticCollapseModel.CharState out) {
      if (out == null) {
         out = new MagneticCollapseModel.CharState();
      }

      // Overwrites this.frame, which render also uses.
      MagneticCollapseModel.Frame phase = timeline(usertime, this.frame);
      double time = phase.t;
      out.ox = out.oy = out.crush = out.purple = 0.0D;
      out.inside = false;
      if (rootLocked) {
         // Root-locked characters are dimmed less, 0.5 * dm instead of 0.6 * dm, and never move.
         out.dim = 1.0D - 0.5D * phase.dm;
         return out;
      } else {
         out.dim = 1.0D - 0.6D * phase.dm;
         double gatherGain = phase.k;
         double inlinePower = phase.a;
         double startRadius = phase.R0;
         double dx = charX - this.mx;
         double dy = charY - this.my;
         // The tiny epsilon keeps dx / dist finite when the character is exactly at the centre.
         double dist = Math.hypot(dx, dy) + 1.0E-6D;
         // Applies the inverse of render's gather rotation and scale, evaluated at the character's
         // own distance, so the character moves inward and turns with the terrain around it.
         double inspiral = Math.exp(-dist / 55.0D) * gatherGain;
         double aa = Math.exp(-dist / 38.0D) * (-gatherGain * 1.6D);
         double ox = (Math.cos(aa) * dx - Math.sin(aa) * dy) / (inspiral + 1.0D) + this.mx;
         out.ox = ox - charX;
         double oy = (Math.cos(aa) * dy + Math.sin(aa) * dx) / (inspiral + 1.0D) + this.my;
         out.oy = oy - charY;
         if (inlinePower > 0.0D) {
            // The character position is clamped into the grid before indexing the wall and radius
            // data.
            int ix = (int) Math.min((double) (this.W - 1), Math.max(0.0D, charX));
            int iy = (int) Math.min((double) (this.H - 1), Math.max(0.0D, charY));
            // Same test render uses to build its core mask; walls exclude the character from the
            // core.
            if (this.rrmAt(ix, iy, time) < startRadius && !this.wall[iy * this.W + ix]) {
               double sq = squeeze(time);
               double eff = 0.6D * sq;
               double frac = dist / Math.max(startRadius, 1.0D);
               // Inverse of render's core remap. Render samples radius start * f^(1 - eff) for
               // display fraction f, so here the exponent is 1 / (1 - eff). With eff 0.3 and frac
               // 0.5, nRad = start * 0.5^1.43 ≈ 0.37 * start.
               double nRad = startRadius * Math.pow(Math.min(1.0D, frac), 1.0D / (1.0D - eff));
               double peel = Math.max(0.0D, 1.0D - frac);
               // Opposite sign to render's peel rotation, for the same inverse reason; pixels
               // nearest the centre rotate most.
               double swirl = sq * -1.3D * peel * peel;
               double ca = Math.cos(swirl);
               double sa = Math.sin(swirl);
               double ux = dx / dist;
               double uy = dy / dist;
               double rx = ux * ca - uy * sa;
               double ry = ux * sa + uy * ca;
               out.ox = this.mx + rx * nRad - charX;
               out.oy = this.my + ry * nRad - charY;
               // crush lies between 0.3 and 0.85 before scaling by inlinePower; purple follows
               // inlinePower alone.
               out.crush = clip(0.3D + eff, 0.0D, 0.85D) * inlinePower;
               out.inside = true;
               out.purple = 0.45D * inlinePower;
            } else if (time >= 0.86D) {
               int simF = (int) Math.min(Math.rint(time * 30.0D), (double) this.sim.last());
               this.loadSim(simF);
               int p = iy * this.W + ix;
               double cx = ix + this.deltaX[p];
               double cy = iy + this.deltaY[p];
               double d = Math.hypot(cx - this.mx, cy - this.my);
               double outside = Math.max(0.0D, d - startRadius);
               double kick = 5.0D * Math.exp(-outside / 16.0D);
               double[] sh = shock(time);
               if (sh != null) {
                  // The shock ring is centred startRadius + ring radius out from the centre before
                  // 2.4, and at the ring radius alone afterwards, matching shockBase in render.
                  double v = (d - ((time < 2.4D ? startRadius : 0.0D) + sh[0])) / 9.0D;
                  kick += Math.exp(-0.5D * v * v) * sh[1];
               }

               // The 2.4 factor applies to both the edge kick and the shock term.
               out.ox += dx / dist * kick * 2.4D;
               out.oy += dy / dist * kick * 2.4D;
            }
         }

         // While prog runs, the character is drawn inward by up to 4 px, at full strength within
         // 50 px of the centre.
         if (time >= 1.16D && time < 2.22D) {
            double surge = 4.0D * prog(time);
            double st = surge * Math.exp(-Math.max(0.0D, dist - 50.0D) / 50.0D);
            out.ox -= st * (dx / dist);
            out.oy -= st * (dy / dist);
         }

         // Inward burst of up to 7 px during the final collapse, fading beyond 40 px.
         if (time >= 2.22D && time < 2.4D) {
            double burst = 7.0D * ss(2.22D, 2.3666666666666667D, time);
            double st2 = burst * Math.exp(-Math.max(0.0D, dist - 40.0D) / 60.0D);
            out.ox -= st2 * (dx / dist);
            out.oy -= st2 * (dy / dist);
         }

         // Outward fling after the whiteout: a pulse that rises over 0.06 and decays as exp(-5 t),
         // plus a steady 3 px reached by 0.15. At 0.06 it is 16 * 0.741 + 3 * 0.4 ≈ 13.1 px.
         if (time >= 2.4D) {
            double rt = time - 2.4D;
            double env = Math.exp(-5.0D * rt);
            double fling = 16.0D * env * Math.min(1.0D, rt / 0.06D) + 3.0D * Math.min(1.0D, rt / 0.15D);
            out.ox += fling * (dx / dist);
            out.oy += fling * (dy / dist);
         }

         return out;
      }
   }

   /**
    * Returns one row per shape as {x, y, kind (0 red, 1 blue), radius, strength}. During the
    * pre-roll the shapes sit at their starts with strength 0.85 * ramp. From time 0.8 on there are
    * none. Between those, both shapes spiral in toward the centre.
    */
   public double[][] fields(double time, double preK, double preT) {
      if (preK >= 0.0D) {
         double snap = preK;
         // (preT + 0.6) / 0.6 is the pre-roll fraction, so the ramp only starts once that fraction
         // passes preFadeFrom.
         if (this.preFadeFrom > 0.0D && !Double.isNaN(preT)) {
            snap = ss(this.preFadeFrom, 1.0D, (preT + 0.6D) / 0.6D);
         }

         double strength = snap * 0.85D;
         double rx = this.redStartX + this.mx;
         double ry = this.redStartY + this.my;
         double bx = this.mx + this.blueStartX;
         double by = this.my + this.blueStartY;
         return new double[][]{{rx, ry, 0.0D, this.redStartRadius, strength}, {bx, by, 1.0D, this.blueStartRadius, strength}};
      } else if (time >= 0.8D) {
         // An empty array makes every per-shape loop in render a no-op.
         return new double[0][];
      } else {
         // s eases from 0 to 1 over 0.62. The shapes rotate through up to 8.168 rad while rot
         // pulls their offset to zero, so both reach the centre at s = 1.
         double snap = Math.min(1.0D, time / 0.62D);
         double s = Math.pow(snap, 1.7D);
         double ang = 8.168140899333462D * s;
         double rot = 1.0D - s;
         double cx = Math.cos(ang) * rot;
         double cy = rot * Math.sin(ang);
         double snap2 = ss(0.62D, 0.8D, time);
         double grow = ss(0.0D, 0.45D, snap);
         double shrink = 14.0D * s;
         double fade = 1.0D - 0.6D * snap2;
         // The radius moves from its start value to 32 during the first 0.45 of the ramp, loses up
         // to 14 px as s grows, and is cut to 40% by 0.8.
         double rRed = ((32.0D - this.redStartRadius) * grow + this.redStartRadius - shrink) * fade;
         double rBlue = ((32.0D - this.blueStartRadius) * grow + this.blueStartRadius - shrink) * fade;
         // Strength grows from 0.85 to 1.3 with s, then falls to 0 over 0.62..0.8.
         double strength = (s * 0.45D + 0.85D) * (1.0D - snap2);
         // The squash is undone before rotating the start offset and reapplied afterwards, so the
         // path stays elliptical.
         double ey = this.redStartY / 0.8D;
         double by = this.blueStartY / 0.8D;
         return new double[][]{{this.redStartX * cx + this.mx - ey * cy, (ey * cx + this.redStartX * cy) * 0.8D + this.my, 0.0D, rRed, strength}, {this.blueStartX * cx + this.mx - by * cy, (by * cx + this.blueStartX * cy) * 0.8D + this.my, 1.0D, rBlue, strength}};
      }
   }

   /**
    * Writes W * H packed colours into out, row-major, with red in the top byte and 255 in the low
    * byte. Stages run in a fixed order: build the source map, sample the terrain, dim, draw the
    * gas particles, tint the shape rims, shade the core, tint the wave ring, draw the sphere,
    * invert, whiteout, then copy with shake.
    */
   public void render(double usertime, int[] out) {
      MagneticCollapseModel.Frame phase = timeline(usertime, this.frame);
      double time = phase.t;
      double realTime = phase.real;
      boolean whiteout = phase.white;
      // Only the wave stage sets flashMask, so it must be cleared each frame before the whiteout
      // reads it.
      Arrays.fill(this.flashMask, false);
      int lastFrame = this.sim.last();
      int simFrame = (int) Math.min(Math.rint(time * 30.0D), (double) lastFrame);
      this.loadSim(simFrame);
      double fbTime = time >= 0.8D && time < 0.86D ? 0.8D : time;
      double inlinePower = phase.a;
      double gatherGain = phase.k;
      // The shapes are requested at fbTime, so they vanish at 0.8 exactly when the gather freezes.
      double[][] shapes = this.fields(fbTime, phase.preK, phase.preT);

      int p;
      // Gather stage: rotates each pixel's offset and scales it outward, both weakening with
      // distance. The -0.5 returns to index units, so with gatherGain 0 the result is mx + (x +
      // 0.5 - mx) - 0.5 = x, an identity map.
      for (p = 0; p < this.N; ++p) {
         double fLava = this.decay55[p];
         double a = 1.6D * gatherGain * this.decay38[p];
         double ca = Math.cos(a);
         double sa = Math.sin(a);
         double vx = this.offsetX[p] * ca - this.offsetY[p] * sa;
         double vy = this.offsetX[p] * sa + this.offsetY[p] * ca;
         double dispR = gatherGain * fLava;
         this.displaceX[p] = this.mx + vx * (1.0D + dispR) - 0.5D;
         this.displaceY[p] = this.my + vy * (1.0D + dispR) - 0.5D;
         this.weightRed[p] = this.weightBlue[p] = 0.0D;
      }

      // Rim weights only appear between 0.44 and 0.62 of the spiral.
      double innerKick = ss(0.44D, 0.62D, fbTime);

      for (double[] s : shapes) {
         double cx = s[0];
         double cy = s[1];
         double field = s[2];
         double rr = s[3];
         double strength = s[4];
         // Kind 0 is the red shape, which pulls sample points toward itself; kind 1 pushes them
         // away and swirls them.
         boolean attracts = field == 0.0D;
         int p2 = 0;

         for (int y = 0; y < this.H; ++y) {
            for (int x = 0; x < this.W; ++x) {
               double dx = (double) x + 0.5D - cx;
               double dy = (double) y + 0.5D - cy;
               double d = Math.hypot(dx, dy) + 0.001D;
               // ratio * e^(1 - ratio) peaks at exactly 1 when d equals the radius; at half the
               // radius it is about 0.82.
               double ratio = d / rr;
               double euler = Math.exp(1.0D - ratio) * ratio;
               if (attracts) {
                  this.displaceX[p2] -= dx / d * 9.0D * strength * euler;
                  this.displaceY[p2] -= dy / d * 9.0D * strength * euler;
               } else {
                  // Blue pushes the sample point outward by the same profile and also rotates it
                  // about the shape centre by an angle that decays over 0.8 * rr.
                  double surf = 9.0D * strength * euler;
                  double vortex = 1.1D * strength * Math.exp(-d / (rr * 0.8D));
                  double ca = Math.cos(vortex);
                  double sa = Math.sin(vortex);
                  double vx = dx * ca - dy * sa;
                  double vy = dx * sa + dy * ca;
                  this.displaceX[p2] = dx / d * surf + (vx - dx) + this.displaceX[p2];
                  this.displaceY[p2] = dy / d * surf + (vy - dy) + this.displaceY[p2];
               }

               // Gaussian weight with width 1.15 * rr, summed into the red or blue map according
               // to kind.
               double reach = d / (1.15D * rr);
               double intensity = strength * Math.exp(-reach * reach) * innerKick;
               if (attracts) {
                  this.weightRed[p2] += intensity;
               } else {
                  this.weightBlue[p2] += intensity;
               }

               ++p2;
            }
         }
      }

      double startRadius = phase.R0;
      double pr = phase.pg;
      // Must run before crackField in the loop below.
      this.crackGains(time);
      int p3 = 0;

      for (int y = 0; y < this.H; ++y) {
         for (int x = 0; x < this.W; ++x) {
            // Near the core, sim deltas nudge the sample point by up to 0.3 * 4 px; the nudge
            // fades outside the sphere edge over 6 px.
            double pin = inlinePower > 0.0D ? 0.3D * Math.exp(-Math.max(0.0D, this.radiusField[p3] - startRadius) / 6.0D) : 0.0D;
            this.displaceX[p3] += pin * clip((double) this.deltaX[p3], -4.0D, 4.0D);
            this.displaceY[p3] += pin * clip((double) this.deltaY[p3], -4.0D, 4.0D);
            // Same perturbed radius as rrmAt; every later core test and band uses this map.
            this.radiusMap[p3] = this.radiusField[p3] + clip(0.35D * (1.0D - pr * 0.7D) * (double) this.deltaRadius[p3], -3.0D, 3.0D) - this.crackField(p3);
            ++p3;
         }
      }

      // Once the sphere is gone at 2.4, the shock ring is measured from the centre instead of the
      // sphere edge.
      double shockBase = time < 2.4D ? startRadius : 0.0D;
      double[] center = shock(time);
      if (center != null) {
         for (int p4 = 0; p4 < this.N; ++p4) {
            double band = (this.radiusMap[p4] - (shockBase + center[0])) / 7.0D;
            // Only pixels outside shockBase feel the ring, a Gaussian band about 7 px wide pulling
            // sample points inward by the shock amplitude.
            double outsideStep = this.radiusMap[p4] > shockBase ? 1.0D : 0.0D;
            double ag = Math.exp(band * -0.5D * band) * outsideStep;
            this.displaceX[p4] -= this.normalX[p4] * center[1] * ag;
            this.displaceY[p4] -= this.normalY[p4] * center[1] * ag;
         }
      }

      // Just outside the sphere, sample points are pulled inward early; as prog rises the term
      // reverses into a wider outward push. Pixels inside the sphere are untouched here.
      if (inlinePower > 0.0D && startRadius > 1.0D) {
         for (int p5 = 0; p5 < this.N; ++p5) {
            double chg = this.radiusMap[p5] > startRadius ? 1.0D : 0.0D;
            double push = 5.0D * inlinePower * chg;
            double hotspot = push * Math.exp(-(this.radiusMap[p5] - startRadius) / 16.0D) * (1.0D - pr);
            double deep = 7.0D * pr * Math.exp(-(this.radiusMap[p5] - startRadius) / 26.0D) * chg;
            double ag = hotspot - deep;
            this.displaceX[p5] -= this.normalX[p5] * ag;
            this.displaceY[p5] -= this.normalY[p5] * ag;
         }
      }

      double sinceImpact = time - 0.86D;
      // Core remap: assigns instead of adding, so every earlier stage is discarded for core
      // pixels. It uses the unperturbed radius so the interior stays smooth.
      if (inlinePower > 0.0D && startRadius > 1.0D) {
         double sq = squeeze(time);

         for (int p6 = 0; p6 < this.N; ++p6) {
            if (this.radiusMap[p6] < startRadius) {
               double chg = Math.min(1.0D, Math.max(0.0D, this.radiusField[p6] / startRadius));
               // With squeeze 0.5 and chg 0.5, the source radius is start * 0.5^0.7 ≈ 0.62 *
               // start, farther out than the pixel, so interior content appears compressed toward
               // the centre.
               double nr = startRadius * Math.pow(chg, 1.0D - 0.6D * sq);
               double peel = 1.0D - chg;
               peel = 1.3D * sq * peel * peel;
               double ca = Math.cos(peel);
               double sa = Math.sin(peel);
               this.displaceX[p6] = this.mx + (this.normalX[p6] * ca - this.normalY[p6] * sa) * nr - 0.5D;
               this.displaceY[p6] = this.my + (this.normalX[p6] * sa + this.normalY[p6] * ca) * nr - 0.5D;
            }
         }
      }

      // Recoil for 0.45 after impact: an inward pull of up to 22 px that decays fast, grows with
      // radius up to 36 px, and fades beyond 110 px.
      if (sinceImpact >= 0.0D && sinceImpact < 0.45D) {
         for (int p7 = 0; p7 < this.N; ++p7) {
            double sq = 22.0D * Math.exp(-6.5D * sinceImpact) * clip(this.radiusField[p7] / 36.0D, 0.0D, 1.0D);
            double v = sq * Math.exp(-Math.max(0.0D, this.radiusField[p7] - 110.0D) / 30.0D);
            this.displaceX[p7] -= v * this.normalX[p7];
            this.displaceY[p7] -= v * this.normalY[p7];
         }
      }

      // Wave window 2.4..3.02; outside it waveTime is null, which skips both the wave displacement
      // and the wave tint.
      Double waveTime = time >= 2.4D && time < 3.02D ? time - 2.4D : null;
      double[] waveTerr = waveTime != null ? this.waveLevel : null;
      double[] waveInnerEdge = waveTime != null ? this.ringRadius : null;
      if (waveTime != null) {
         double wt = waveTime;
         this.crack2Gains(wt);

         for (int p8 = 0; p8 < this.N; ++p8) {
            double k = wt / 0.5D;
            // The front radius grows from 6 to 106 over the first 0.5 with an ease-out.
            double depth = 6.0D + 100.0D * (1.0D - Math.pow(1.0D - Math.min(1.0D, k), 2.4D));
            // Maps angle -π..π onto -128..128 texture units, so the noise wraps once around the
            // centre.
            double tex = this.angleField[p8] * 128.0D / 3.141592653589793D;
            double nv = this.wrapBilin(tex * 2.7D + 51.0D - wt * 40.0D, 90.0D + wt * 70.0D);
            double nc = this.wrapBilin(wt * 26.0D + tex, 30.0D + wt * 48.0D);
            nc = 0.65D * nc + 0.35D * nv;
            double flashRad = (0.18D + 0.7D * Math.min(1.0D, k)) * 2.0D;
            // The noise moves the front by up to ±flashRad / 2 of its depth, a swing that widens
            // as the front grows.
            waveTerr[p8] = depth * (1.0D + flashRad * (nc - 0.5D));
            double ship = (double) this.deltaRadius[p8];
            // The inner edge is the pixel radius perturbed by up to ±6 px of sim delta and carved
            // by the secondary cracks.
            waveInnerEdge[p8] = this.radiusField[p8] + clip(0.6D * ship, -6.0D, 6.0D) - this.b2Cracks(p8);
            double trampoline = 24.0D * Math.exp(-7.0D * wt) * clip(this.radiusField[p8] / 30.0D, 0.0D, 1.0D);
            // The trampoline pull acts fully on pixels at least 10 px inside the front and fades
            // to zero 10 px outside it.
            double held = clip((waveTerr[p8] + 10.0D - waveInnerEdge[p8]) / 20.0D, 0.0D, 1.0D);
            trampoline *= held;
            // A ripple Gaussian about 7 px wide sits on the front and decays as exp(-4 t).
            double snap = (waveInnerEdge[p8] - waveTerr[p8]) / 7.0D;
            double ripple = 10.0D * Math.exp(-4.0D * wt);
            ripple = Math.exp(snap * -0.5D * snap) * ripple;
            double pull = trampoline + ripple;
            this.displaceX[p8] -= pull * this.normalX[p8];
            this.displaceY[p8] -= pull * this.normalY[p8];
         }
      }

      p = 0;

      // Final warp: wallDamp blends between the pixel itself and the displaced source, and the
      // source is rounded to the nearest pixel and clamped into the grid. A wall source falls back
      // to the pixel's own terrain.
      for (int y = 0; y < this.H; ++y) {
         for (int x = 0; x < this.W; ++x) {
            double damp = (double) this.wallDamp[p];
            this.warpX[p] = (this.displaceX[p] - (double) x) * damp + (double) x;
            this.warpY[p] = (this.displaceY[p] - (double) y) * damp + (double) y;
            int srcx = (int) clip(Math.floor(this.warpX[p] + 0.5D), 0.0D, (double) (this.W - 1));
            int src = (int) clip(Math.floor(this.warpY[p] + 0.5D), 0.0D, (double) (this.H - 1)) * this.W + srcx;
            if (this.wall[src]) {
               src = p;
            }

            this.colorR[p] = this.terrainR[src];
            this.colorG[p] = this.terrainG[src];
            this.colorB[p] = this.terrainB[src];
            // Uses Rec. 601 luma weights, kept on a 0..255 scale for the gradient thresholds
            // below.
            this.luma[p] = (this.colorR[p] * 0.299F + this.colorG[p] * 0.587F + this.colorB[p] * 0.114F) * 255.0F;
            ++p;
         }
      }

      // Each channel is dimmed by its own factor: red by 0.75 * dm, green by 0.8 * dm, blue by 0.6
      // * dm, so blue survives the darkening best.
      float dimCooldown = (float) (1.0D - 0.75D * phase.dm);
      float dimImbue = (float) (1.0D - 0.8D * phase.dm);
      float dimHealth = (float) (1.0D - 0.6D * phase.dm);

      for (int p9 = 0; p9 < this.N; ++p9) {
         this.colorR[p9] *= dimCooldown;
         this.colorG[p9] *= dimImbue;
         this.colorB[p9] *= dimHealth;
      }

      // The particle gas fades out over 0.52..0.66 of the spiral and is skipped once bodyDecay
      // reaches 0.
      double bodyDecay = 1.0D - ss(0.52D, 0.66D, fbTime);
      if (bodyDecay > 0.0D) {
         for (double[] s : shapes) {
            double aAge = fbTime;
            if (phase.preK >= 0.0D) {
               // During the pre-roll the particles age by the negative preT, so their cycles
               // already advance before effect time starts.
               aAge = phase.preT;
            }

            this.gasLayer(aAge, s[0], s[1], s[2] == 0.0D, s[3], s[4] * bodyDecay);
         }
      }

      // Shape rims: terrain edges inside a shape's weight get a three-step tint. Thresholds are
      // applied in order, so a value above 1.2 ends on the brightest colour.
      if (shapes.length > 0 && innerKick > 0.0D) {
         this.gradMag(this.luma, this.edgeMagnitude);
         float[][] redPal = new float[][]{makeColor(120, 15, 25), makeColor(225, 45, 45), makeColor(255, 170, 140)};
         float[][] bluePal = new float[][]{makeColor(20, 40, 130), makeColor(60, 120, 245), makeColor(200, 230, 255)};

         for (int f = 0; f < 2; ++f) {
            double[] field = f == 0 ? this.weightRed : this.weightBlue;
            float[][] pal = f == 0 ? redPal : bluePal;

            for (int p10 = 0; p10 < this.N; ++p10) {
               if (!this.wall[p10]) {
                  double fieldF = this.edgeMagnitude[p10] / 38.0D * field[p10] * 2.6D;
                  if (fieldF > 0.45D) {
                     this.colorR[p10] = 0.4F * this.colorR[p10] + pal[0][0] * 0.6F;
                     this.colorG[p10] = 0.4F * this.colorG[p10] + pal[0][1] * 0.6F;
                     this.colorB[p10] = 0.4F * this.colorB[p10] + pal[0][2] * 0.6F;
                  }

                  if (fieldF > 0.8D) {
                     this.set(p10, pal[1]);
                  }

                  if (fieldF > 1.2D) {
                     this.set(p10, pal[2]);
                  }
               }
            }
         }

         float[] purple = makeColor(165, 80, 245);
         float[] white = makeColor(235, 205, 255);

         for (int p11 = 0; p11 < this.N; ++p11) {
            if (!this.wall[p11]) {
               double hotspot = this.edgeMagnitude[p11] / 38.0D;
               // Where both weights overlap, the weaker one decides, and overlap edges turn purple
               // and then near-white.
               double both = Math.min(this.weightRed[p11], this.weightBlue[p11]) * hotspot * 4.0D;
               if (both > 0.5D) {
                  this.set(p11, purple);
               }

               if (both > 1.0D) {
                  this.set(p11, white);
               }
            }
         }
      }

      boolean any = false;

      for (int p12 = 0; p12 < this.N; ++p12) {
         // A pixel is in the core only while inlinePower is positive, its perturbed radius is
         // inside the sphere and it is not a wall.
         this.mask[p12] = inlinePower > 0.0D && this.radiusMap[p12] < startRadius && !this.wall[p12];
         any |= this.mask[p12];
      }

      if (inlinePower > 0.0D) {
         double sq = squeeze(time);
         this.gradMag(this.luma, this.edgeMagnitude);

         for (int p13 = 0; p13 < this.N; ++p13) {
            // Edges are boosted toward the centre by up to 2× base and by squeeze, before
            // normalising.
            double hotspot = clip(1.0D - this.radiusMap[p13] / Math.max(startRadius, 1.0D), 0.0D, 1.0D);
            this.edgeMagnitude[p13] = (0.6D + 0.8D * sq) * ((0.3D + 1.7D * Math.pow(hotspot, 1.5D)) * this.edgeMagnitude[p13]);
         }

         if (any) {
            // Dividing by the 90th percentile of core pixels means roughly the top tenth of core
            // edges exceed 1; the 1e-4 avoids division by zero on flat terrain.
            double norm = percentile(this.edgeMagnitude, this.mask, 90.0D);

            for (int p14 = 0; p14 < this.N; ++p14) {
               this.edgeMagnitude[p14] /= norm + 1.0E-4D;
            }
         }

         for (int p15 = 0; p15 < this.N; ++p15) {
            this.edgeMagnitude[p15] *= 0.6D + 0.8D * pr;
         }

         // alive starts at 1 on impact and decays, then is held up by prog and by the final ramp;
         // it chooses white or blue rim colours and enables the halo.
         double alive = Math.max(Math.max(Math.exp(-4.0D * sinceImpact), 0.85D * pr), ss(1.9700000000000002D, 2.27D, time));
         float[] glowRed = makeColor(160, 75, 245);
         float[] hotWhite = makeColor(240, 215, 255);
         float[] glowBlue = makeColor(205, 140, 255);
         float[] glowWhite = makeColor(250, 235, 255);
         float[] deadBlack = makeColor(45, 8, 80);
         float[] clearBlue = makeColor(225, 190, 255);
         int p16 = 0;

         for (int y = 0; y < this.H; ++y) {
            for (int x = 0; x < this.W; ++x) {
               this.edge[p16] = false;
               if (this.mask[p16]) {
                  // Neighbour lookups wrap around the grid, so a core touching one border treats
                  // the opposite border as adjacent.
                  boolean up = this.mask[(y - 1 + this.H) % this.H * this.W + x];
                  boolean down = this.mask[(y + 1) % this.H * this.W + x];
                  boolean left = this.mask[y * this.W + (x - 1 + this.W) % this.W];
                  boolean right = this.mask[y * this.W + (x + 1) % this.W];
                  this.edge[p16] = !up || !down || !left || !right;
                  if (this.edge[p16]) {
                     // Warp gradients are computed only at core edges, the only pixels where the
                     // stretch test reads them.
                     this.gradAt(this.warpX, x, y, p16, this.jacobianXY, this.jacobianXX);
                  }

                  if (this.edge[p16]) {
                     this.gradAt(this.warpY, x, y, p16, this.jacobianYY, this.jacobianYX);
                  }
               }

               ++p16;
            }
         }

         for (int p17 = 0; p17 < this.N; ++p17) {
            if (this.mask[p17]) {
               double hotspot = clip(1.0D - this.radiusMap[p17] / Math.max(startRadius, 1.0D), 0.0D, 1.0D);
               double shade2 = clip((double) this.luma[p17] / 80.0D, 0.0D, 1.0D);
               double shade = (shade2 - 0.5D) * 0.22D + hotspot;
               // Three gloom levels, 0.5, 0.65 and 0.8, chosen by centre closeness with a small
               // luma bias. Green is cut hardest and blue least.
               double gloomLevel = 0.5D + 0.15D * (double) (shade > 0.4D ? 1 : 0) + 0.15D * (double) (shade > 0.72D ? 1 : 0);
               this.colorR[p17] *= (float) (1.0D - 0.8D * gloomLevel);
               this.colorG[p17] *= (float) (1.0D - 0.96D * gloomLevel);
               this.colorB[p17] *= (float) (1.0D - 0.5D * gloomLevel);
            }
         }

         for (int p18 = 0; p18 < this.N; ++p18) {
            if (this.mask[p18]) {
               double level = this.edgeMagnitude[p18];
               // Edge strength past 0.5, 0.72 and 0.9 adds a third each of the glow tint; past
               // 1.45 the pixel is overwritten with hot white.
               double chg = level > 0.5D ? 0.34D : 0.0D;
               chg += level > 0.72D ? 0.33D : 0.0D;
               chg += level > 0.9D ? 0.33D : 0.0D;
               float tint = (float) chg;
               float keep = 1.0F - 0.35F * tint;
               this.colorR[p18] = tint * glowRed[0] * 0.8F + this.colorR[p18] * keep;
               this.colorG[p18] = tint * glowRed[1] * 0.8F + this.colorG[p18] * keep;
               this.colorB[p18] = tint * glowRed[2] * 0.8F + this.colorB[p18] * keep;
               if (level > 1.45D) {
                  this.set(p18, hotWhite);
               }
            }
         }

         for (int p19 = 0; p19 < this.N; ++p19) {
            if (this.edge[p19]) {
               // deviation of the local warp jacobian from identity
               double stretch = clip(Math.sqrt(sqr(this.jacobianXX[p19] - 1.0D) + sqr(this.jacobianXY[p19]) + sqr(this.jacobianYX[p19]) + sqr(this.jacobianYY[p19] - 1.0D)) / 2.2D, 0.0D, 1.0D);
               // Edges whose warp is stretched beyond 0.2 glow between blue and white by alive.
               // Others blend from a dark mix toward light blue as prog rises.
               if (stretch > 0.2D) {
                  float mix = (float) alive;
                  this.colorR[p19] = mix * glowWhite[0] + (1.0F - mix) * glowBlue[0];
                  this.colorG[p19] = mix * glowWhite[1] + (1.0F - mix) * glowBlue[1];
                  this.colorB[p19] = mix * glowWhite[2] + (1.0F - mix) * glowBlue[2];
               } else {
                  float mix = (float) pr;
                  this.colorR[p19] = clearBlue[0] * mix + (deadBlack[0] * 0.7F + this.colorR[p19] * 0.3F) * (1.0F - mix);
                  this.colorG[p19] = clearBlue[1] * mix + (deadBlack[1] * 0.7F + this.colorG[p19] * 0.3F) * (1.0F - mix);
                  this.colorB[p19] = clearBlue[2] * mix + (deadBlack[2] * 0.7F + this.colorB[p19] * 0.3F) * (1.0F - mix);
               }
            }
         }

         if (0.0D <= sinceImpact && sinceImpact < 0.4D) {
            // Slot 0 is never read because a pixel is only painted when tone is above 0.
            float[][] core = new float[][]{null, makeColor(110, 40, 200), makeColor(175, 105, 250), makeColor(242, 225, 255)};

            for (int p20 = 0; p20 < this.N; ++p20) {
               if (this.mask[p20]) {
                  double hotspot = 0.55D + 0.45D * clip(1.0D - this.radiusMap[p20] / Math.max(startRadius, 1.0D), 0.0D, 1.0D);
                  // For 0.4 after impact, core brightness decays from the centre outward and is
                  // boosted by edges and bright terrain; three thresholds pick the flash colour.
                  double shade = hotspot * Math.exp(-7.0D * sinceImpact);
                  shade += Math.exp(-5.0D * sinceImpact) * (0.25D * clip(this.edgeMagnitude[p20], 0.0D, 1.0D));
                  shade *= 0.55D + 0.7D * clip((double) this.luma[p20] / 90.0D, 0.0D, 1.0D);
                  int tone = (shade > 0.3D ? 1 : 0) + (shade > 0.55D ? 1 : 0) + (shade > 0.8D ? 1 : 0);
                  if (tone > 0) {
                     this.set(p20, core[tone]);
                  }
               }
            }
         }

         // Halo: non-core pixels adjacent to a core edge pixel get hotEdge, forming a 1 px ring
         // outside the core while alive exceeds 0.45.
         if (alive > 0.45D) {
            float[] hotEdge = makeColor(250, 235, 255);
            int p21 = 0;

            for (int y = 0; y < this.H; ++y) {
               for (int x = 0; x < this.W; ++x) {
                  if (!this.mask[p21]) {
                     if (this.edge[p21]) {
                        this.set(p21, hotEdge);
                     } else {
                        boolean up = this.edge[(y - 1 + this.H) % this.H * this.W + x];
                        boolean down = this.edge[(y + 1) % this.H * this.W + x];
                        boolean left = this.edge[y * this.W + (x - 1 + this.W) % this.W];
                        boolean right = this.edge[y * this.W + (x + 1) % this.W];
                        if (up || down || left || right) {
                           this.set(p21, hotEdge);
                        }
                     }
                  }

                  ++p21;
               }
            }
         }
      }

      if (waveTime != null) {
         double tt = waveTime;
         boolean anyInner = false;

         for (int p22 = 0; p22 < this.N; ++p22) {
            // The ring is the set of non-wall pixels whose perturbed inner edge lies inside the
            // wave front.
            this.innerMask[p22] = waveInnerEdge[p22] < waveTerr[p22] && !this.wall[p22];
            anyInner |= this.innerMask[p22];
         }

         this.gradMag(this.luma, this.edgeMagnitude);
         if (anyInner) {
            double norm = percentile(this.edgeMagnitude, this.innerMask, 90.0D);

            for (int p23 = 0; p23 < this.N; ++p23) {
               this.edgeMagnitude[p23] /= 1.0E-4D + norm;
            }
         }

         // The texture cutoff rises from 0.22 to 0.64 over 0.55, thinning the lit streaks as the
         // wave spreads.
         double glow = 0.22D + 0.42D * Math.min(1.0D, tt / 0.55D);
         float[][] stage = new float[][]{null, makeColor(110, 45, 200), makeColor(185, 120, 255), makeColor(246, 232, 255)};
         float[] black = makeColor(40, 10, 70);

         for (int p24 = 0; p24 < this.N; ++p24) {
            if (this.innerMask[p24]) {
               double shade = Math.exp(-Math.max(0.0D, waveTerr[p24] - waveInnerEdge[p24]) / 45.0D);
               double innerMask2 = shade * (0.55D + 0.45D * clip(this.radiusField[p24] / 30.0D, 0.0D, 1.0D));
               double sx = this.edgeMagnitude[p24] * innerMask2;
               double tex = this.wrapBilin(this.angleField[p24] * 128.0D / 3.141592653589793D * 2.2D + 13.0D + tt * 18.0D, waveInnerEdge[p24] * 1.7D - 55.0D * tt);
               sx = Math.exp(-2.6D * tt) * sx * 1.5D * clip((tex - glow) / 0.12D, 0.0D, 1.0D);
               // sx decays as exp(-2.6 t) and is masked by the moving texture; past 0.45, 0.8 and
               // 1.25 it lifts tone to 1, 2 or 3.
               int tone = (sx > 0.45D ? 1 : 0) + (sx > 0.8D ? 1 : 0) + (sx > 1.25D ? 1 : 0);
               if (tone > 0) {
                  // Tone 1 keeps about 17% of the old colour, tone 2 about 8%, and tone 3 replaces
                  // it with the stage colour.
                  float step = tone * 0.25F / 3.0F;
                  this.colorR[p24] = this.colorR[p24] * (0.25F - step) + stage[tone][0] * (0.75F + step);
                  this.colorG[p24] = this.colorG[p24] * (0.25F - step) + stage[tone][1] * (0.75F + step);
                  this.colorB[p24] = this.colorB[p24] * (0.25F - step) + stage[tone][2] * (0.75F + step);
                  // These pixels are the ones drawn specially on whiteout frames.
                  this.flashMask[p24] = true;
               } else {
                  // Unlit ring pixels are pulled toward near-black by up to 35%, fading as exp(-3
                  // t).
                  float tk = (float) (0.35D * Math.exp(-3.0D * tt));
                  this.colorR[p24] = black[0] * tk + (1.0F - tk) * this.colorR[p24];
                  this.colorG[p24] = black[1] * tk + (1.0F - tk) * this.colorG[p24];
                  this.colorB[p24] = black[2] * tk + (1.0F - tk) * this.colorB[p24];
               }
            }
         }
      }

      if (0.62D <= time && time < 0.86D) {
         // Before impact a sphere grows from radius 2.5 to 6 between 0.62 and 0.8, with its
         // palette switching to a brighter set at 0.8.
         double growR = Math.pow(Math.min(1.0D, (time - 0.62D) / 0.18000000000000005D), 0.7D);
         float[][] palx;
         if (time < 0.8D) {
            palx = new float[][]{makeColor(40, 8, 75), makeColor(150, 60, 240), makeColor(235, 210, 255)};
         } else {
            palx = new float[][]{makeColor(120, 60, 220), makeColor(225, 195, 255), makeColor(255, 255, 255)};
         }

         this.drawSphere(growR * 3.5D + 2.5D, palx);
      } else if (inlinePower > 0.0D) {
         // After impact the sphere radius runs from 2 to 4 and its midtone brightens with swell;
         // from 2.4 the radius is 0, which hides it.
         double swell = Math.max(ss(1.9200000000000002D, 2.3400000000000003D, time), 0.7D * pr);
         double grow = swell * 2.0D + 2.0D;
         double visible = time < 2.4D ? 1.0D : 0.0D;
         float[][] palx = new float[][]{makeColor(10, 0, 20), {(float) ((120.0D * swell + 40.0D) / 255.0D), (float) ((60.0D * swell + 8.0D) / 255.0D), (float) ((swell * 160.0D + 70.0D) / 255.0D)}, makeColor(200, 160, 255)};
         this.drawSphere(grow * visible, palx);
      }

      // Remaps each colour by luminance so dark pixels become bright pink-white and bright pixels
      // become deep violet.
      if (phase.invert && this.invertInModel) {
         float[] delta = makeColor(255, 235, 255);
         float[] lamp = makeColor(60, 10, 110);

         for (int p26 = 0; p26 < this.N; ++p26) {
            float lum = 0.3F * this.colorR[p26] + 0.59F * this.colorG[p26] + 0.11F * this.colorB[p26];
            float shade = 1.0F - lum;
            this.colorR[p26] = lamp[0] * lum + delta[0] * shade * 0.9F;
            this.colorG[p26] = lamp[1] * lum + delta[1] * shade * 0.9F;
            this.colorB[p26] = lum * lamp[2] + shade * delta[2] * 0.9F;
         }
      }

      // Cleared each frame; the overlay is only valid on whiteout frames with darkFlash set, and
      // the buffer is reallocated only when its length differs from N.
      this.flashOverlayValid = false;
      if (whiteout && this.darkFlash) {
         if (this.flashOverlay == null || this.flashOverlay.length != this.N) {
            this.flashOverlay = new int[this.N];
         }

         for (p = 0; p < this.N; ++p) {
            // Pixels outside the flash set and the centre stay 0; flash pixels and, on the first
            // whiteout frame, pixels within 3 px of the centre get fixed packed colours.
            int rgba = 0;
            if (this.flashMask[p]) {
               rgba = -1098055681;
            }

            if (phase.whiteIndex == 0 && this.radiusField[p] < 3.0D) {
               rgba = 67111679;
            }

            this.flashOverlay[p] = rgba;
         }

         this.flashOverlayValid = true;
      } else if (whiteout) {
         float[] rgb = makeColor(255, 250, 255);
         float[] violet = makeColor(150, 105, 215);
         float[] black = makeColor(14, 6, 22);

         for (p = 0; p < this.N; ++p) {
            this.set(p, rgb);
            if (this.flashMask[p]) {
               this.set(p, violet);
            }

            if (phase.whiteIndex == 0 && this.radiusField[p] < 3.0D) {
               this.set(p, black);
            }
         }
      }

      int sx = 0;
      int sy = 0;
      if (this.rollShake) {
         // The impact shake is timed with real time, which ignores the holds; the whiteout shake
         // uses held time. Each lasts 0.45.
         double st = time < 2.4D ? 0.86D : 2.4D;
         double stime = st != 0.86D ? time : realTime;
         if (stime >= st && stime < 0.45D + st) {
            // Shake size starts at 5 px and decays; 0.1 after its start it is rint(5 * 0.549) = 3,
            // giving sx = ±3 and sy = ∓2.
            int mod = (int) Math.rint(Math.exp((stime - st) * -6.0D) * 5.0D);
            // The direction flips every 30 fps frame, counted from 0.86.
            int sign = (int) ((stime - 0.86D) * 30.0D) % 2 == 0 ? 1 : -1;
            if (mod != 0) {
               sx = sign * mod;
               sy = (mod / 2 + (mod > 1 ? 1 : 0)) * -sign;
            }
         }
      }

      for (int y = 0; y < this.H; ++y) {
         for (int x = 0; x < this.W; ++x) {
            // The source index wraps, so the shaken image rolls around the grid edges instead of
            // leaving gaps.
            int src = Math.floorMod(y - sy, this.H) * this.W + Math.floorMod(x - sx, this.W);
            int dst = y * this.W + x;
            int argb = toColorByte(this.colorR[src]) << 24 | toColorByte(this.colorG[src]) << 16 | toColorByte(this.colorB[src]) << 8 | 255;
            out[dst] = argb;
         }
      }

   }

   /**
    * Draws one shape's particle set onto the colour buffer. iso is the strength times the fade,
    * and below 0.02 nothing is drawn. All arrays in the Particles set must be at least as long as
    * a0.
    */
   private void gasLayer(double aAge, double cx, double cy, boolean fromRed, double radius, double iso) {
      if (!(iso < 0.02D)) {
         MagneticCollapseModel.Particles P = fromRed ? this.redParticles : this.blueParticles;
         float[][] pal;
         if (fromRed) {
            pal = new float[][]{makeColor(105, 15, 25), makeColor(215, 45, 45), makeColor(255, 165, 130), makeColor(255, 230, 210)};
         } else {
            pal = new float[][]{makeColor(25, 45, 120), makeColor(55, 105, 225), makeColor(175, 212, 255), makeColor(6, 10, 36)};
         }

         // Particles travel within 62% of the shape radius, scaled further per life by span.
         double outward = 0.62D * radius;

         int p;
         for (p = 0; p < P.a0.length; ++p) {
            // A particle appears only once iso passes ord * 0.9, fading in over the next 0.12, so
            // a lower ord shows earlier.
            double stagger = P.ord[p] * 0.9D;
            double fadeIn = clip((Math.min(iso, 1.0D) - stagger) / 0.12D, 0.0D, 1.0D);
            if (!(fadeIn <= 0.0D)) {
               double t0 = P.ph[p];
               // The integer part of cycle numbers the particle's current life and the fraction is
               // its age in that life; red runs at 0.9× speed and blue at 1.1×.
               double cycle = P.rate[p] * aAge * (fromRed ? 0.9D : 1.1D) + t0;
               int lifeIndex = (int) Math.floor(cycle);
               double life = cycle - (double) lifeIndex;
               // Reach and angle are reseeded for every life. The +500 gives red particles
               // different seeds from blue ones with the same index.
               double per = Math.sqrt(hash01((double) p, (double) (lifeIndex + (fromRed ? 500 : 0))));
               double span = 0.35D + 0.65D * per;
               double a0 = P.a0[p];
               double angOffset = hash01((double) (p + 77), (double) lifeIndex) * 6.283185307179586D;
               double drift = a0 + angOffset;
               double dist;
               double ang;
               double alpha;
               // Red particles fly outward with an ease-out, turning backward. They fade in over
               // the first 5% of a life and out over the last 30%.
               if (fromRed) {
                  double spin = 0.9D;
                  double lapse = 1.0D - life;
                  dist = 1.15D * ((1.0D - Math.pow(lapse, 2.2D)) * (span * outward));
                  ang = drift - spin * life;
                  double grow = Math.min(1.0D, lapse / 0.3D);
                  double decay = Math.min(1.0D, life / 0.05D);
                  alpha = grow * decay;
               } else {
                  dist = Math.pow(1.0D - life, 1.25D) * (span * outward);
                  double spin = 2.4D;
                  double shimmer = 1.6D;
                  ang = drift + spin * life + shimmer * life * life * life;
                  double grow = Math.min(1.0D, life / 0.15D);
                  int full = dist > 1.2D ? 1 : 0;
                  alpha = grow * (double) full;
               }

               alpha *= fadeIn;
               if (!(alpha < 0.2D)) {
                  double px = cx + Math.cos(ang) * dist;
                  double py = cy + Math.sin(ang) * dist * 0.9D;
                  int lx = (int) px;
                  int ly = (int) py;
                  if (lx >= 0 && lx < this.W && ly >= 0 && ly < this.H && !this.wall[ly * this.W + lx]) {
                     double lum = P.lv[p] * alpha;
                     // Brightness times alpha picks one of the first three palette entries; the
                     // fourth is reserved for the centre dot.
                     float[] color = lum > 0.62D ? pal[2] : (lum > 0.3D ? pal[1] : pal[0]);
                     double tx;
                     double ty;
                     // Red trails point back toward the shape centre; blue trails point along the
                     // particle's angle less 0.5 rad.
                     if (fromRed) {
                        tx = -Math.cos(ang);
                        ty = -Math.sin(ang);
                     } else {
                        tx = Math.cos(ang - 0.5D);
                        ty = Math.sin(ang - 0.5D);
                     }

                     // Young red particles and blue particles in the inner half get a 2 px trail,
                     // the rest 1 px.
                     boolean swirl = fromRed ? life < 0.35D : dist < outward * 0.5D;
                     int maxSwirl = swirl ? 2 : 1;
                     float[] nearColor = color == pal[2] ? pal[1] : pal[0];

                     // short trail behind the particle
                     for (int k = 1; k <= maxSwirl; ++k) {
                        // Each trail pixel is blended 60% toward the darker neighbouring palette
                        // colour rather than overwritten.
                        int sx = (int) (px + (double) k * tx);
                        int sy = (int) (py + (double) k * ty);
                        if (sx >= 0 && sx < this.W && sy >= 0 && sy < this.H && !this.wall[sy * this.W + sx]) {
                           int q = sy * this.W + sx;
                           this.colorR[q] = 0.4F * this.colorR[q] + nearColor[0] * 0.6F;
                           this.colorG[q] = 0.4F * this.colorG[q] + nearColor[1] * 0.6F;
                           this.colorB[q] = 0.4F * this.colorB[q] + nearColor[2] * 0.6F;
                        }
                     }

                     // The particle is drawn after its trail so it stays on top.
                     this.set(ly * this.W + lx, color);
                     // Big particles that are bright enough cover a 2×2 block; only the right and
                     // lower edges need a bounds check because lx and ly already passed.
                     if (P.big[p] && alpha > 0.6D) {
                        int[][] offsets = new int[][]{{1, 0}, {0, 1}, {1, 1}};

                        for (int[] off : offsets) {
                           if (lx + off[0] < this.W && ly + off[1] < this.H) {
                              this.set((ly + off[1]) * this.W + (lx + off[0]), color);
                           }
                        }
                     }
                  }
               }
            }
         }

         // A strong shape marks its centre with the fourth palette colour.
         if (iso > 0.5D) {
            p = (int) cx;
            int py = (int) cy;
            if (p >= 0 && p < this.W && py >= 0 && py < this.H) {
               this.set(py * this.W + p, pal[3]);
            }
         }

      }
   }

   /**
    * Parallel arrays indexed by particle, read only by gasLayer: a0 is the base angle, ph the
    * phase added to the cycle, rate the cycle speed, lv the brightness factor, big selects 2×2
    * drawing, and ord the appearance threshold.
    */
   public static final class Particles {
      public final double[] a0;
      public final double[] ph;
      public final double[] rate;
      public final double[] lv;
      public final boolean[] big;
      public final double[] ord;

      public Particles(double[] a0, double[] ph, double[] rate, double[] lv, boolean[] big, double[] ord) {
         this.a0 = a0;
         this.ph = ph;
         this.rate = rate;
         this.lv = lv;
         this.big = big;
         this.ord = ord;
      }
   }

   /**
    * Polar tables for one grid size and centre, held in a one-entry static cache that instances
    * share by reference.
    */
   public static final class Geometry {
      /**
       * Only the most recent request is kept, so alternating sizes or centres rebuild the tables
       * on each switch.
       */
      private static MagneticCollapseModel.Geometry last;
      final int width;
      final int height;
      final double centerX;
      final double centerY;
      final double[] offsetX;
      final double[] offsetY;
      final double[] radiusField;
      final double[] normalX;
      final double[] normalY;
      final double[] angleField;
      final double[] decay55;
      final double[] decay38;
      final float[][] crackTable;
      final float[][] crackTable2;

      private Geometry(int width, int height, double centerX, double centerY) {
         this.width = width;
         this.height = height;
         this.centerX = centerX;
         this.centerY = centerY;
         int n = width * height;
         this.offsetX = new double[n];
         this.offsetY = new double[n];
         this.radiusField = new double[n];
         this.normalX = new double[n];
         this.normalY = new double[n];
         this.angleField = new double[n];
         this.decay55 = new double[n];
         this.decay38 = new double[n];

         for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
               int p = y * width + x;
               this.offsetX[p] = (double) x + 0.5D - centerX;
               this.offsetY[p] = (double) y + 0.5D - centerY;
               // The 1e-5 keeps the normals finite for a pixel whose centre sits exactly on the
               // effect centre.
               this.radiusField[p] = Math.hypot(this.offsetX[p], this.offsetY[p]) + 1.0E-5D;
               this.normalX[p] = this.offsetX[p] / this.radiusField[p];
               this.normalY[p] = this.offsetY[p] / this.radiusField[p];
               this.angleField[p] = Math.atan2(this.offsetY[p], this.offsetX[p]);
               this.decay55[p] = Math.exp(-this.radiusField[p] / 55.0D);
               this.decay38[p] = Math.exp(-this.radiusField[p] / 38.0D);
            }
         }

         // For each crack, the falloff is 1 at the crack angle and 0 at its half-width, raised to
         // a power. Crack 0 at 0.42 with half-width 0.3 gives (1 - 0.15 / 0.3)^1.1 ≈ 0.47 for a
         // pixel at angle 0.57.
         this.crackTable = new float[MagneticCollapseModel.getCracks().length][n];
         this.crackTable2 = new float[MagneticCollapseModel.getCracks2().length][n];

         for (int p = 0; p < n; ++p) {
            for (int c = 0; c < MagneticCollapseModel.getCracks().length; ++c) {
               this.crackTable[c][p] = (float) Math.pow(Math.max(0.0D, Math.min(1.0D, 1.0D - MagneticCollapseModel.angularDistance(this.angleField[p], MagneticCollapseModel.getCracks()[c][0]) / MagneticCollapseModel.getCracks()[c][2])), 1.1D);
            }

            for (int c = 0; c < MagneticCollapseModel.getCracks2().length; ++c) {
               // The secondary tables use exponent 1.6, which makes the falloff sharper.
               this.crackTable2[c][p] = (float) Math.pow(Math.max(0.0D, Math.min(1.0D, 1.0D - MagneticCollapseModel.angularDistance(this.angleField[p], MagneticCollapseModel.getCracks2()[c][0]) / MagneticCollapseModel.getCracks2()[c][2])), 1.6D);
            }
         }

      }

      /**
       * Not synchronized itself; releaseGeometry wraps it in the Geometry.class lock.
       */
      public static void clearCache() {
         last = null;
      }

      /**
       * Matches all four arguments exactly, comparing the double centres with ==; any difference
       * builds new tables and replaces the cache.
       */
      public static synchronized MagneticCollapseModel.Geometry get(int width, int height, double centerX, double centerY) {
         if (last != null && last.width == width && last.height == height && last.centerX == centerX && last.centerY == centerY) {
            return last;
         } else {
            last = new MagneticCollapseModel.Geometry(width, height, centerX, centerY);
            return last;
         }
      }
   }

   /**
    * Result of charState: ox and oy are the drawn offset in pixels, dim a brightness multiplier,
    * crush and purple effect amounts that stay 0 outside the core, and inside tells whether the
    * core branch ran.
    */
   public static final class CharState {
      public double ox;
      public double oy;
      public double dim;
      public double crush;
      public boolean inside;
      public double purple;
   }

   /**
    * Source of per-pixel sim deltas. loadSim calls frame only for first() <= index <= last(),
    * passing three arrays of length N to fill.
    */
   public interface Sim {
      int first();

      int last();

      void frame(int index, float[] dx, float[] dy, float[] dr);
   }

   /**
    * Phase values from timeline: t is held effect time, real is effect time before holds, R0 the
    * sphere radius, a the core strength, k the gather gain, dm the dimming, and pg the progress.
    */
   public static final class Frame {
      public double t;
      public double real;
      public double R0;
      public double a;
      public double k;
      public double dm;
      public double pg;
      public boolean white;
      public boolean invert;
      public int whiteIndex;
      /**
       * Defaults mark "no pre-roll", the same sentinels timeline writes after the first 0.6.
       */
      public double preK = -1.0D;
      public double preT = Double.NaN;
   }
}
