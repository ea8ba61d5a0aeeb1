package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;

/**
 * Second tilemap holding the statue's over images; they are drawn and updated here.
 */
class DarkStatueTile$2$1
extends Tilemap {
   final DarkStatueTile$2 statueMap;

   public DarkStatueTile$2$1(DarkStatueTile$2 statueMap, Object object, TextureFilm textureFilm) {
      super(object, textureFilm);
      this.statueMap = statueMap;
   }

   @Override
   public NoosaScript script() {
      return NoosaScript.get();
   }

   @Override
   public void update() {
      // The over images have no parent of their own, so this is the only place they get updated.
      super.update();
      if (DarkStatueTile$2.getOverImage(this.statueMap) != null) {
         DarkStatueTile$2.getOverImage(this.statueMap).update();
      }
      if (DarkStatueTile$2.getOverPulseImage(this.statueMap) != null) {
         DarkStatueTile$2.getOverPulseImage(this.statueMap).update();
      }
   }

   @Override
   public void draw() {
      Camera camera = this.camera();
      if (DarkStatueTile$2.getOverImage(this.statueMap) != null && DarkStatueTile$2.getOverImage(this.statueMap).alive) {
         // Images take this tilemap's camera before each draw.
         DarkStatueTile$2.getOverImage(this.statueMap).camera = camera;
         DarkStatueTile$2.getOverImage(this.statueMap).draw();
      }
      if (DarkStatueTile$2.getOverPulseImage(this.statueMap) != null && DarkStatueTile$2.getOverPulseImage(this.statueMap).alive) {
         DarkStatueTile$2.getOverPulseImage(this.statueMap).camera = camera;
         DarkStatueTile$2.getOverPulseImage(this.statueMap).draw();
      }
   }
}
