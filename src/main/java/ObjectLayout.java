/*
 * Builds a layout from a resource id: width and height ints, then one byte and two ints skipped,
 * then a short count and that many parts, each led by an unsigned kind byte. Kind 0 reads a
 * Polygon wrapped in a Component; any other kind gives a null entry and reads nothing more. The
 * stream is closed in finally, even on error.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectLayout {
   public int width;
   public int height;
   public Component[] parts;

   public ObjectLayout(int id, ResourceStream src) throws IOException {
      DataInputStream in = ResourceStream.openStream(id);
      try {
         this.width = in.readInt();
         this.height = in.readInt();
         in.readByte();
         in.readInt();
         in.readInt();
         this.parts = new Component[in.readShort()];

         for(int i = 0; i < this.parts.length; ++i) {
            int kind = in.readUnsignedByte();
            this.parts[i] = readPart(kind, in);
         }
      } finally {
         in.close();
      }
   }

   private static Component readPart(int kind, DataInputStream in) throws IOException {
      switch(kind) {
      case 0:
         return new Component(new Polygon(in));
      default:
         return null;
      }
   }
}
