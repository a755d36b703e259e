/*
 * SpriteHeader whose readTransform also reads a signed byte count and then that many 16-bit
 * values; read errors are swallowed, keeping whatever was read.
 */
import java.io.DataInputStream;

public class Segment extends SpriteHeader {
   protected int count;
   protected int[] values;

   public void readTransform(DataInputStream stream) {
      super.readTransform(stream);

      try {
         this.count = stream.readByte();
         this.values = new int[this.count];

         for(int i = 0; i < this.count; ++i) {
            this.values[i] = stream.readShort();
         }
      } catch(Exception e) {
         ;
      }

   }
}
