/*
 * Draws a statue cell with its own images instead of tiles from the film. create() builds a
 * StatueMap that owns an aura, a body and a pulse image for its cell and draws them itself, plus
 * an OverMap placed one row higher that draws the top halves of body and pulse. Setup needs the
 * terrain tilemap and level to be ready, so StatueMap retries it on each update until it completes
 * once. The outer tile keeps the OverMap and the pulse phase, which the nested classes reach
 * through static accessors, so every pulsing image follows one phase.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTerrainTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A dark statue on one cell. Its visual draws a pulsing aura and body over the statue, with the
 * top half of the body on a second tilemap one row up, and lets off wisps while the hero sees the
 * cell. The body and pulse textures are made once per tile set and kept in the TextureCache.
 */
public class DarkStatueTile extends CustomTilemap {

	/**
	 * One aura texture serves every statue, whatever the tile set or kind.
	 */
	private static final String AURA_KEY = "dark_statue_aura";

	/** Dark violet motes drifting up from the statue. */
	public static final Emitter.Factory DARK_WISP = new Emitter.Factory() {
		@Override
		public void emit(Emitter emitter, int index, float x, float y) {
			// recycle reuses a dead particle of this class from the emitter before making a new
			// one.
			PixelParticle p = (PixelParticle) emitter.recycle(PixelParticle.Shrinking.class);
			p.reset(x, y, 0x5B2E8A, Random.Float(1.5f, 2.5f), Random.Float(0.9f, 1.4f));
			// Negative y speed moves the wisp up the screen at 6 to 10 pixels a second, drifting
			// up to 2 sideways.
			p.speed.set(Random.Float(-2f, 2f), Random.Float(-10f, -6f));
		}
	};

	{
		// The custom tilemap covers just the statue's cell.
		tileW = 1;
		tileH = 1;
	}

	// The over tilemap holds the body's top half on the row above; see StatueMap.
	private Tilemap overTilemap;
	/**
	 * Phase in radians; it only grows, and cos wraps it.
	 */
	private float pulsePhase;

	@Override
	public Tilemap create() {
		texture = Dungeon.level.tilesTex();
		int cell = tileY * Dungeon.level.width() + tileX;
		// Cell index is row-major: tileX 3, tileY 2 on a 32-wide level gives 2 * 32 + 3 = 67.
		vis = new StatueMap(this, texture, new TextureFilm(texture, 16, 16), cell, tileX, tileY);
		// StatueMap.draw paints its images and never calls Tilemap's draw, so this tile is not
		// drawn.
		vis.map(new int[]{0}, 1);
		return vis;
	}

	static Tilemap getOverTilemap(DarkStatueTile statueTile) {
		return statueTile.overTilemap;
	}

	static void setOverTilemap(DarkStatueTile statueTile, Tilemap overTilemap) {
		statueTile.overTilemap = overTilemap;
	}

	static float getPulsePhase(DarkStatueTile statueTile) {
		return statueTile.pulsePhase;
	}

	static void setPulsePhase(DarkStatueTile statueTile, float pulsePhase) {
		statueTile.pulsePhase = pulsePhase;
	}

	/**
	 * The tile set name is in the key, so each tile set and kind gets its own texture, and the
	 * special kind adds "_sp".
	 */
	static String bodyTextureKey(String tilesTexture, boolean specialTerrain) {
		return "dark_statue_body_" + tilesTexture + (specialTerrain ? "_sp" : "");
	}

	static String pulseTextureKey(String tilesTexture, boolean specialTerrain) {
		return "dark_statue_pulse_" + tilesTexture + (specialTerrain ? "_sp" : "");
	}

	/**
	 * Makes the 16x32 body and pulse textures of this tile set if they are not cached yet. Rows 0-15
	 * are the top half, drawn on the row above the statue; rows 16-31 stand on its cell. The
	 * special statue is a little taller and more violet.
	 */
	static void prepareTextures(String tilesTexture, boolean specialTerrain) {
		// Head spans rows top to top + 8, so the special statue (top 4) stands three rows taller
		// than the regular one (top 7).
		int top = specialTerrain ? 4 : 7;
		String bodyKey = bodyTextureKey(tilesTexture, specialTerrain);
		// Painting happens only for a missing key, so later statues of the same tile set and kind
		// reuse the cached texture.
		if (!TextureCache.contains(bodyKey)) {
			Pixmap pm = blankTexture(bodyKey, 16, 32);
			pm.setColor(specialTerrain ? 0x2A2038FF : 0x24232CFF);
			paintStatue(pm, top);
		}
		String pulseKey = pulseTextureKey(tilesTexture, specialTerrain);
		if (!TextureCache.contains(pulseKey)) {
			// The pulse texture has the same silhouette, so its image lies exactly over the body.
			Pixmap pm = blankTexture(pulseKey, 16, 32);
			pm.setColor(specialTerrain ? 0x9A5CE0A0 : 0x7A48C090);
			paintStatue(pm, top);
		}
	}

	/** The 24x24 violet glow drawn behind every statue. */
	static SmartTexture getAuraTexture() {
		if (!TextureCache.contains(AURA_KEY)) {
			Pixmap pm = blankTexture(AURA_KEY, 24, 24);
			pm.setColor(0x3A1F5C50);
			// Blending is off, so the inner circle replaces the outer one's pixels instead of
			// mixing with them.
			pm.fillCircle(12, 14, 11);
			pm.setColor(0x5B2E8A70);
			pm.fillCircle(12, 14, 7);
		}
		return TextureCache.get(AURA_KEY);
	}

	/** An image of rows top to top + height of the texture, at full width. */
	static Image createImage(DarkStatueTile statueTile, SmartTexture texture, int top, int height) {
		// For example top 16 and height 16 take the lower half of a 16x32 texture; statueTile is
		// not read.
		return new Image(texture, 0, top, texture.width, height);
	}

	private static Pixmap blankTexture(String key, int width, int height) {
		SmartTexture tx = TextureCache.create(key, width, height);
		// Nearest filtering keeps pixel edges sharp when the camera scales the image.
		tx.filter(Texture.NEAREST, Texture.NEAREST);
		Pixmap pm = tx.bitmap;
		pm.setBlending(Pixmap.Blending.None);
		pm.setColor(0);
		// With blending off the fill writes colour 0 as is, clearing every pixel to fully
		// transparent before painting.
		pm.fill();
		return pm;
	}

	// Head, body and plinth in the current colour; the body rises from row 31 up to row top.
	private static void paintStatue(Pixmap pm, int top) {
		pm.fillCircle(8, top + 4, 4);
		// Height 20 - top always ends the body at row 27, just above the plinth rows 28 to 31; top
		// 7 gives rows 15 to 27.
		pm.fillRectangle(4, top + 8, 8, 20 - top);
		pm.fillRectangle(2, 28, 12, 4);
	}

	private static class StatueMap
	extends Tilemap {
	   /**
	    * The images stay null until tryInitVisuals completes; draw and update check for null.
	    */
	   private Image overPulseImage = null;
	   final int capturedTileX;
	   final int capturedTileY;
	   private Image auraImage = null;
	   final DarkStatueTile statueTile;
	   private Image overImage = null;
	   private boolean visualsReady = false;
	   private Image bodyImage = null;
	   final int capturedCell;
	   private Image bodyPulseImage = null;
	   /**
	    * A random first delay keeps statues on one floor from letting off wisps in step.
	    */
	   private float particleTimer = Random.Float(0.15f, 0.4f);

	   public StatueMap(DarkStatueTile darkStatueTile, Object tx, TextureFilm textureFilm, int cell, int tileX, int tileY) {
	       super(tx, textureFilm);
	       statueTile = darkStatueTile;
	       // The cell and tile position are captured here and never reread from the tile.
	       capturedCell = cell;
	       capturedTileX = tileX;
	       capturedTileY = tileY;
	       this.tryInitVisuals();
	   }

	   public static Image getOverImage(StatueMap statueMap) {
	      return statueMap.overImage;
	   }

	   public static Image getOverPulseImage(StatueMap statueMap) {
	      return statueMap.overPulseImage;
	   }

	   private void tryInitVisuals() {
	      Level level;
	      // visualsReady is set only after a full setup, so any early return leaves the setup to
	      // be retried next update.
	      if (this.visualsReady) {
	         return;
	      }
	      // The cell must lie inside the loaded level's map before its terrain is read.
	      if (DungeonTerrainTilemap.isReady() && (level = Dungeon.level) != null && this.capturedCell >= 0 && this.capturedCell < level.map.length) {
	         String tilesTexture = Dungeon.level.tilesTex();
	         // The terrain value at the cell picks which texture pair is used.
	         boolean specialTerrain = Dungeon.level.map[this.capturedCell] == 26;
	         DarkStatueTile.prepareTextures(tilesTexture, specialTerrain);
	         String bodyKey = DarkStatueTile.bodyTextureKey(tilesTexture, specialTerrain);
	         String pulseKey = DarkStatueTile.pulseTextureKey(tilesTexture, specialTerrain);
	         // If the textures are still missing, return without marking ready so the next update
	         // tries again.
	         if (!TextureCache.contains(bodyKey) || !TextureCache.contains(pulseKey)) {
	            return;
	         }
	         SmartTexture bodyTexture = TextureCache.get(bodyKey);
	         SmartTexture pulseTexture = TextureCache.get(pulseKey);
	         SmartTexture auraTexture = DarkStatueTile.getAuraTexture();
	         // Tiles are 16 pixels: tileX 3 puts the images at x = 48.
	         float x = (float)this.capturedTileX * 16.0f;
	         float y = (float)this.capturedTileY * 16.0f;
	         this.auraImage = DarkStatueTile.createImage(this.statueTile, auraTexture, 0, 24);
	         // The 24-wide aura sits 4 pixels out on each side of the 16-wide cell, 2 above it and
	         // 6 below.
	         this.auraImage.x = x - 4.0f;
	         this.auraImage.y = y - 2.0f;
	         this.bodyImage = DarkStatueTile.createImage(this.statueTile, bodyTexture, 16, 16);
	         this.bodyImage.x = x;
	         this.bodyImage.y = y;
	         this.bodyPulseImage = DarkStatueTile.createImage(this.statueTile, pulseTexture, 16, 16);
	         this.bodyPulseImage.x = x;
	         this.bodyPulseImage.y = y;
	         // At tileY 0 there is no row above, and without a scene there is no layer, so only
	         // the lower half is drawn.
	         if (this.capturedTileY > 0 && GameScene.scene != null) {
	            this.overImage = DarkStatueTile.createImage(this.statueTile, bodyTexture, 0, 16);
	            this.overImage.x = x;
	            float overY = y - 16.0f;
	            this.overImage.y = overY;
	            this.overPulseImage = DarkStatueTile.createImage(this.statueTile, pulseTexture, 0, 16);
	            this.overPulseImage.x = x;
	            this.overPulseImage.y = overY;
	            // An OverMap left by an earlier StatueMap of this tile is killed before being
	            // replaced.
	            if (DarkStatueTile.getOverTilemap(this.statueTile) != null && DarkStatueTile.getOverTilemap(this.statueTile).alive) {
	               DarkStatueTile.getOverTilemap(this.statueTile).killAndErase();
	            }
	            DarkStatueTile.setOverTilemap(this.statueTile, new OverMap(this, tilesTexture, new TextureFilm(tilesTexture, 16, 16)));
	            DarkStatueTile.getOverTilemap(this.statueTile).x = x;
	            DarkStatueTile.getOverTilemap(this.statueTile).y = overY;
	            DarkStatueTile.getOverTilemap(this.statueTile).map(new int[]{0}, 1);
	            // Hands the new map to the scene's custom visual layer; update() repeats this
	            // whenever it has no parent.
	            GameScene.updateCustomVisualLayer(DarkStatueTile.getOverTilemap(this.statueTile), true);
	         }
	         this.visualsReady = true;
	         return;
	      }
	   }

	   @Override
	   public NoosaScript script() {
	      return NoosaScript.get();
	   }

	   @Override
	   public void draw() {
	      Camera camera = this.camera();
	      // Order matters: aura first, then body, then the pulse over the body.
	      if (this.auraImage != null && this.auraImage.alive) {
	         this.auraImage.camera = camera;
	         this.auraImage.draw();
	      }
	      if (this.bodyImage != null && this.bodyImage.alive) {
	         this.bodyImage.camera = camera;
	         this.bodyImage.draw();
	      }
	      if (this.bodyPulseImage != null && this.bodyPulseImage.alive) {
	         this.bodyPulseImage.camera = camera;
	         this.bodyPulseImage.draw();
	      }
	   }

	   @Override
	   public void update() {
	      super.update();
	      this.tryInitVisuals();
	      // Whenever the over tilemap has no parent while a scene exists, it is handed to the
	      // layer again.
	      if (DarkStatueTile.getOverTilemap(this.statueTile) != null && ((Gizmo)DarkStatueTile.getOverTilemap(this.statueTile)).parent == null && GameScene.scene != null) {
	         GameScene.updateCustomVisualLayer(DarkStatueTile.getOverTilemap(this.statueTile), true);
	      }
	      // About 2.62 radians a second, so one full pulse takes 2 * pi / 2.62 = about 2.4
	      // seconds.
	      DarkStatueTile.setPulsePhase(this.statueTile, DarkStatueTile.getPulsePhase(this.statueTile) + Game.elapsed * 2.6179938f);
	      // pulse runs from 0 at phase 0 to 1 at phase pi; aura alpha thus moves between 0.55 and
	      // 1.0, pulse alpha between 0.22 and 1.0.
	      float pulse = 0.5f - (float)Math.cos(DarkStatueTile.getPulsePhase(this.statueTile)) * 0.5f;
	      if (this.auraImage != null) {
	         this.auraImage.alpha(0.55f + 0.45f * pulse);
	         this.auraImage.update();
	      }
	      if (this.bodyImage != null) {
	         this.bodyImage.update();
	      }
	      if (this.bodyPulseImage != null) {
	         this.bodyPulseImage.alpha(0.22f + pulse * 0.78f);
	         this.bodyPulseImage.update();
	      }
	      // Only alpha is set here; OverMap.update updates the over images.
	      if (this.overPulseImage != null) {
	         this.overPulseImage.alpha(0.22f + pulse * 0.78f);
	      }
	      // The timer is decremented last in the condition, so it only counts down while the hero
	      // sees the cell.
	      if (Dungeon.level != null && Dungeon.level.heroFOV != null && this.capturedCell >= 0 && this.capturedCell < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[this.capturedCell] && (this.particleTimer -= Game.elapsed) <= 0.0f) {
	         // A new delay of 0.24 to 0.44 seconds gives roughly three wisps a second.
	         this.particleTimer = Random.Float(0.24f, 0.44f);
	         PointF worldPos = DungeonTilemap.tileToWorld(this.capturedCell);
	         Emitter emitter = GameScene.emitter();
	         if (emitter != null) {
	            // tileToWorld gives the cell's top-left corner, so wisps start in a 12 by 7 area
	            // inset 2 from each side, 6 rows down.
	            emitter.pos(worldPos.x + 2.0f, worldPos.y + 6.0f, 12.0f, 7.0f);
	            emitter.burst(DarkStatueTile.DARK_WISP, 1);
	         }
	      }
	   }
	}

	/**
	 * Draws and updates the StatueMap's top-half images on the row above the statue and holds no
	 * state of its own.
	 */
	private static class OverMap
	extends Tilemap {
	   final StatueMap statueMap;

	   public OverMap(StatueMap statueMap, Object object, TextureFilm textureFilm) {
	      super(object, textureFilm);
	      this.statueMap = statueMap;
	   }

	   @Override
	   public NoosaScript script() {
	      return NoosaScript.get();
	   }

	   @Override
	   public void update() {
	      super.update();
	      if (StatueMap.getOverImage(this.statueMap) != null) {
	         StatueMap.getOverImage(this.statueMap).update();
	      }
	      if (StatueMap.getOverPulseImage(this.statueMap) != null) {
	         StatueMap.getOverPulseImage(this.statueMap).update();
	      }
	   }

	   @Override
	   public void draw() {
	      Camera camera = this.camera();
	      // Drawn with this map's own camera, top half first, then its pulse over it.
	      if (StatueMap.getOverImage(this.statueMap) != null && StatueMap.getOverImage(this.statueMap).alive) {
	         StatueMap.getOverImage(this.statueMap).camera = camera;
	         StatueMap.getOverImage(this.statueMap).draw();
	      }
	      if (StatueMap.getOverPulseImage(this.statueMap) != null && StatueMap.getOverPulseImage(this.statueMap).alive) {
	         StatueMap.getOverPulseImage(this.statueMap).camera = camera;
	         StatueMap.getOverPulseImage(this.statueMap).draw();
	      }
	   }
	}
}
