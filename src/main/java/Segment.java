/*
 * SpriteHeader whose readTransform also reads a signed byte count and then that many 16-bit
 * obstacle indices; read errors are swallowed, keeping whatever was read.
 */
import java.io.DataInputStream;

public class Segment extends SpriteHeader {
   protected int count;
   protected int[] indices;

   public void readTransform(DataInputStream stream) {
      super.readTransform(stream);

      try {
         this.count = stream.readByte();
         this.indices = new int[this.count];

         for(int i = 0; i < this.count; ++i) {
            this.indices[i] = stream.readShort();
         }
      } catch(Exception e) {
         ;
      }

   }
}
