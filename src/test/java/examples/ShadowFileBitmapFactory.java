// Test support for Robolectric's default (legacy) graphics, registered in robolectric.properties:
// it reads an image's type only when it decodes a stream, so a decoded file is read as a stream here
// and reports its type as on a device.
package examples;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowFileBitmapFactory extends ShadowBitmapFactory {
  @Implementation
  protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
    try (InputStream input = new FileInputStream(pathName)) {
      return BitmapFactory.decodeStream(input, null, options);
    } catch (IOException error) {
      return null;
    }
  }
}
