package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTerrainTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * Statue tilemap that draws an aura, a body and a pulsing body overlay, and spawns wisps while the
 * cell is in view.
 */
class DarkStatueTile$2
extends Tilemap {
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
    * Random first delay, so several statues do not emit in step.
    */
   private float particleTimer = Random.Float(0.15f, 0.4f);

   public DarkStatueTile$2(DarkStatueTile darkStatueTile, Object tx, TextureFilm textureFilm, int cell, int tileX, int tileY) {
       super(tx, textureFilm);
       statueTile = darkStatueTile;
       capturedCell = cell;
       capturedTileX = tileX;
       capturedTileY = tileY;
       this.tryInitVisuals();
   }

   public static Image getOverImage(DarkStatueTile$2 statueMap) {
      return statueMap.overImage;
   }

   public static Image getOverPulseImage(DarkStatueTile$2 statueMap) {
      return statueMap.overPulseImage;
   }

   private void tryInitVisuals() {
      Level level;
      // Once built, the visuals are never rebuilt.
      if (this.visualsReady) {
         return;
      }
      // Waits for the terrain tilemap, a level and an in-range cell; otherwise returns and tries
      // again on the next update.
      if (DungeonTerrainTilemap.isReady() && (level = Dungeon.level) != null && this.capturedCell >= 0 && this.capturedCell < level.map.length) {
         String tilesTexture = Dungeon.level.tilesTex();
         boolean specialTerrain = Dungeon.level.map[this.capturedCell] == 26;
         DarkStatueTile.prepareTextures(tilesTexture, specialTerrain);
         String bodyKey = DarkStatueTile.bodyTextureKey(tilesTexture, specialTerrain);
         String pulseKey = DarkStatueTile.pulseTextureKey(tilesTexture, specialTerrain);
         if (!TextureCache.contains(bodyKey) || !TextureCache.contains(pulseKey)) {
            // Missing textures also leave visualsReady false, so the next update retries.
            return;
         }
         SmartTexture bodyTexture = TextureCache.get(bodyKey);
         SmartTexture pulseTexture = TextureCache.get(pulseKey);
         SmartTexture auraTexture = DarkStatueTile.getAuraTexture();
         float x = (float)this.capturedTileX * 16.0f;
         // Tile coordinates become pixels at 16 per tile, e.g. tile (3, 5) gives (48, 80).
         float y = (float)this.capturedTileY * 16.0f;
         this.auraImage = DarkStatueTile.createImage(this.statueTile, auraTexture, 0, 24);
         // The aura is offset 4 pixels left and 2 pixels up from the body.
         this.auraImage.x = x - 4.0f;
         this.auraImage.y = y - 2.0f;
         this.bodyImage = DarkStatueTile.createImage(this.statueTile, bodyTexture, 16, 16);
         this.bodyImage.x = x;
         this.bodyImage.y = y;
         this.bodyPulseImage = DarkStatueTile.createImage(this.statueTile, pulseTexture, 16, 16);
         this.bodyPulseImage.x = x;
         this.bodyPulseImage.y = y;
         // Over images exist only when there is a row above the statue and a scene to add their
         // tilemap to.
         if (this.capturedTileY > 0 && GameScene.scene != null) {
            this.overImage = DarkStatueTile.createImage(this.statueTile, bodyTexture, 0, 16);
            this.overImage.x = x;
            // One tile (16 pixels) above the statue.
            float overY = y - 16.0f;
            this.overImage.y = overY;
            this.overPulseImage = DarkStatueTile.createImage(this.statueTile, pulseTexture, 0, 16);
            this.overPulseImage.x = x;
            this.overPulseImage.y = overY;
            if (DarkStatueTile.getOverTilemap(this.statueTile) != null && DarkStatueTile.getOverTilemap(this.statueTile).alive) {
               // Any live earlier over tilemap is removed first, so a rebuild does not leave two.
               DarkStatueTile.getOverTilemap(this.statueTile).killAndErase();
            }
            DarkStatueTile.setOverTilemap(this.statueTile, new DarkStatueTile$2$1(this, tilesTexture, new TextureFilm(tilesTexture, 16, 16)));
            DarkStatueTile.getOverTilemap(this.statueTile).x = x;
            DarkStatueTile.getOverTilemap(this.statueTile).y = overY;
            DarkStatueTile.getOverTilemap(this.statueTile).map(new int[]{0}, 1);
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
      if (DarkStatueTile.getOverTilemap(this.statueTile) != null && ((Gizmo)DarkStatueTile.getOverTilemap(this.statueTile)).parent == null && GameScene.scene != null) {
         GameScene.updateCustomVisualLayer(DarkStatueTile.getOverTilemap(this.statueTile), true);
      }
      // Phase grows by about 2.618 radians per second, so one full pulse takes about 2.4 seconds.
      DarkStatueTile.setPulsePhase(this.statueTile, DarkStatueTile.getPulsePhase(this.statueTile) + Game.elapsed * 2.6179938f);
      // Pulse runs from 0 to 1: 0 at phase 0 and 1 at phase pi.
      float pulse = 0.5f - (float)Math.cos(DarkStatueTile.getPulsePhase(this.statueTile)) * 0.5f;
      if (this.auraImage != null) {
         // Aura alpha ranges from 0.55 to 1.0.
         this.auraImage.alpha(0.55f + 0.45f * pulse);
         this.auraImage.update();
      }
      if (this.bodyImage != null) {
         this.bodyImage.update();
      }
      if (this.bodyPulseImage != null) {
         // The pulse overlays range from 0.22 to 1.0 alpha.
         this.bodyPulseImage.alpha(0.22f + pulse * 0.78f);
         this.bodyPulseImage.update();
      }
      if (this.overPulseImage != null) {
         // The over pulse image is updated by the over tilemap, so only its alpha is set here.
         this.overPulseImage.alpha(0.22f + pulse * 0.78f);
      }
      // The timer counts down only while the cell is in the hero's view, because the checks before
      // it stop the subtraction.
      if (Dungeon.level != null && Dungeon.level.heroFOV != null && this.capturedCell >= 0 && this.capturedCell < Dungeon.level.heroFOV.length && Dungeon.level.heroFOV[this.capturedCell] && (this.particleTimer -= Game.elapsed) <= 0.0f) {
         this.particleTimer = Random.Float(0.24f, 0.44f);
         PointF worldPos = DungeonTilemap.tileToWorld(this.capturedCell);
         Emitter emitter = GameScene.emitter();
         if (emitter != null) {
            // Wisps start inside a 12 by 7 pixel area offset 2 right and 6 down from the cell's
            // corner.
            emitter.pos(worldPos.x + 2.0f, worldPos.y + 6.0f, 12.0f, 7.0f);
            emitter.burst(DarkStatueTile.DARK_WISP, 1);
         }
      }
   }
}
