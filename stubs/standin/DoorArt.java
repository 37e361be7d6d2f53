// Stands in for the cloud's custom door images (images/door_variant/<id>/): placeholder art drawn
// here, a zip of 40 animation frames <id>/garage_1..40.png and a preview door_animation.gif.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DoorArt {
    private static final int SIZE = 64;

    /** A garage seen from the front, its door raised by the given share (0 closed .. 1 open). */
    private static BufferedImage frame(int variant, double open, int type) {
        BufferedImage image = new BufferedImage(SIZE, SIZE, type);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(6, 14, SIZE - 12, SIZE - 14);
        g.setColor(Color.getHSBColor((variant % 12) / 12f, 0.6f, 0.9f));
        int doorHeight = (int) Math.round((SIZE - 20) * (1 - open));
        g.fillRect(10, 18, SIZE - 20, doorHeight);
        g.setColor(Color.BLACK);
        for (int y = 18 + 8; y < 18 + doorHeight; y += 8) g.drawLine(10, y, SIZE - 11, y);
        g.dispose();
        return image;
    }

    public static byte[] zip(int variant) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 1; i <= 40; i++) {
                zip.putNextEntry(new ZipEntry(variant + "/garage_" + i + ".png"));
                ImageIO.write(frame(variant, (i - 1) / 39.0, BufferedImage.TYPE_INT_RGB), "png", zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] gif(int variant) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(frame(variant, 0.5, BufferedImage.TYPE_BYTE_INDEXED), "gif", bytes);
        return bytes.toByteArray();
    }
}
