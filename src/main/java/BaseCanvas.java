/*
 * Static helpers shared by the game's canvases: stopping a shared music Player, cutting a sheet
 * image into equal tiles with opaque white made transparent, and filling a rectangle through
 * drawRGB so the colour's alpha is honoured. paint is empty here. The key-held, loading and mirror
 * fields are static state that this class only declares.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BaseCanvas extends Canvas {
    public static boolean leftKeyHeld;
    public static boolean rightKeyHeld;
    public static boolean loadingShown;
    static int mirrorFlag;
    public static Player musicPlayer;

    static {
        mirrorFlag = 8192;
    }

    protected void paint(Graphics graphics) {
    }

    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Tiles are cut row by row: offset advances by tileWidth and wraps into the next tile row
     * through the modulo and the division. For a 64x32 sheet of 16x16 tiles, tile 5 has offset 80,
     * so x = 80 % 64 = 16 and y = 80 / 64 * 16 = 16. Returns null for a null source.
     */
    public static Image[] splitImage(Image source, int tileWidth, int tileHeight) {
        if (source == null) {
            return null;
        }

        int offset = 0;
        int tilesAcross = source.getWidth() / tileWidth;
        int tilesDown = source.getHeight() / tileHeight;
        Image[] tiles = new Image[tilesAcross * tilesDown];
        // One pixel buffer is reused and overwritten by getRGB for every tile.
        int[] pixels = new int[tileWidth * tileHeight];

        for (int tile = 0; tile < tilesAcross * tilesDown; ++tile) {
            source.getRGB(pixels, 0, tileWidth, offset % source.getWidth(), offset / source.getWidth() * tileHeight, tileWidth, tileHeight);
            // Opaque white pixels (-1) become transparent; unrolled by ten, remainder handled below
            int unrolledLength = pixels.length / 10 * 10;

            int p;
            for (p = 0; p < unrolledLength; p += 10) {
                if (pixels[p] == -1) {
                    pixels[p] = 0;
                }

                if (pixels[p + 1] == -1) {
                    pixels[p + 1] = 0;
                }

                if (pixels[p + 2] == -1) {
                    pixels[p + 2] = 0;
                }

                if (pixels[p + 3] == -1) {
                    pixels[p + 3] = 0;
                }

                if (pixels[p + 4] == -1) {
                    pixels[p + 4] = 0;
                }

                if (pixels[p + 5] == -1) {
                    pixels[p + 5] = 0;
                }

                if (pixels[p + 6] == -1) {
                    pixels[p + 6] = 0;
                }

                if (pixels[p + 7] == -1) {
                    pixels[p + 7] = 0;
                }

                if (pixels[p + 8] == -1) {
                    pixels[p + 8] = 0;
                }

                if (pixels[p + 9] == -1) {
                    pixels[p + 9] = 0;
                }
            }

            // p counts down the pixels left over after the unrolled loop, so pixels.length - p
            // visits only the tail; a 7x3 tile has 21 pixels, which leaves one, at index 20.
            for (p = pixels.length - unrolledLength; p > 0; --p) {
                if (pixels[pixels.length - p] == -1) {
                    pixels[pixels.length - p] = 0;
                }
            }

            tiles[tile] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
            offset += tileWidth;
        }

        return tiles;
    }

    /**
     * Builds a full width*height array of the colour and draws it with alpha processing on, so the
     * top byte of color controls translucency, which Graphics.fillRect would ignore.
     */
    public static void drawColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        int[] pixels = new int[width * height];

        for(int p = 0; p < width * height; ++p) {
            pixels[p] = color;
        }

        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }
}
