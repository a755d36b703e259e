/*
 * Node3D that keeps three rotation values and skips one extra trailing byte when reading its
 * transform.
 */
import java.io.DataInputStream;

public class CameraPath extends Node3D {
   protected int rotationY;
   protected int rotationX;
   protected int rotationZ;

   public void setLimits(int x, int y, int z) {
      this.rotationY = y;
      this.rotationX = x;
      // z is given in degrees and scaled to 4096 units per turn: 90 gives 90 * 4096 / 360 = 1024.
      this.rotationZ = z * 1024 * 4 / 360;
   }

   public void readTransform(DataInputStream stream) {
      super.readTransform(stream);

      try {
         stream.readByte();
      } catch(Exception e) {
         ;
      }

   }
}
