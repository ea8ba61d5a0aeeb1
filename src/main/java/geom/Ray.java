/*
 * Represents a ray as a start point and a direction that the two-argument constructor copies from
 * its arguments and scales to unit length; equality and hashing compare both vectors by value.
 */
package geom;

import com.badlogic.gdx.math.Vector2;

import java.io.Serializable;

public final class Ray implements Serializable {
   public final Vector2 start;
   public final Vector2 end;

   static {
      new Vector2();
   }

   public Ray() {
      this.start = new Vector2();
      this.end = new Vector2();
   }

   public boolean equals(Object object) {
      if (object == this) {
         return true;
      } else if (object != null && object.getClass() == Ray.class) {
         Ray ray = (Ray)object;
         return this.end.equals(ray.end) && this.start.equals(ray.start);
      } else {
         return false;
      }
   }

   public int hashCode() {
      return 73 * (73 + this.end.hashCode()) + this.start.hashCode();
   }

   public String toString() {
      return "ray [" + this.start + ":" + this.end + "]";
   }

   public Ray(Vector2 from, Vector2 to) {
      this.start = new Vector2();
      this.end = new Vector2();
      this.start.set(from);
      this.end.set(to);
      // Normalizing makes end a unit direction, so (3,4) becomes (0.6,0.8); libGDX leaves a zero
      // vector unchanged.
      this.end.nor();
   }
}
