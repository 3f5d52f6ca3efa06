import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One resource pack: a folder of that name in the jar. Names start with '/', so "/co.pak" and
 * "/m8.png" read the resource "/co.pak/m8.png".
 */
public final class ResourceLoader {
    private final String packName;

    /**
     * The flag is taken as the callers pass it; every pack is read from the jar the same way.
     */
    public ResourceLoader(String packName, boolean flag) {
        this.packName = packName;
    }

    /**
     * Throws an IOException when the pack holds no such file.
     */
    public InputStream openStream(String name) throws IOException {
        InputStream stream = getClass().getResourceAsStream(packName + name);
        if (stream == null) {
            throw new IOException(packName + name);
        }
        return stream;
    }

    /**
     * 0 when the pack holds the file, -1 when it does not.
     */
    public int indexOf(String name) {
        try {
            openStream(name).close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns null when the file is absent or is not an image.
     */
    public Image loadImage(String name) {
        try {
            InputStream stream = openStream(name);
            Image image = Image.createImage(stream);
            stream.close();
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null when the file is absent.
     */
    public byte[] loadBytes(String name) {
        try {
            InputStream stream = openStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            stream.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file's bytes as UTF-8 text, or null when the file is absent.
     */
    public String loadText(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }
}
