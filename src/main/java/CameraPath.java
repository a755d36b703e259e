/*
 * Node3D that keeps the perspective limits setCamera passes to the layout (near, far and angle) and
 * skips one extra trailing byte when reading its transform.
 */
import java.io.DataInputStream;

public class CameraPath extends Node3D {
   protected int far;
   protected int near;
   protected int angle;

   public void setLimits(int near, int far, int angle) {
      this.far = far;
      this.near = near;
      // The angle is given in degrees and scaled to 4096 units per turn: 90 gives
      // 90 * 4096 / 360 = 1024.
      this.angle = angle * 1024 * 4 / 360;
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
