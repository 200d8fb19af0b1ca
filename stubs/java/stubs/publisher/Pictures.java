/*
 * Stand-in for the publisher's image and sound files (part of the publisher web service stand-in): plain
 * generated pictures of the asked size and a short silent MP3.
 */
package stubs.publisher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Generated files of the publisher stand-in: a plain picture (a colour of its own per name, a darker frame
 * and a diagonal so orientation shows) and a silent MP3.
 */
final class Pictures {

    /** Largest edge served, so a wrong size can't exhaust the memory of a test run. */
    private static final int MAX_EDGE = 4096;

    private Pictures() {
    }

    /** A PNG when the name ends in ".png" (any case), else a JPEG, of w x h pixels. */
    static byte[] picture(String name, int w, int h) throws IOException {
        int width = Math.max(1, Math.min(MAX_EDGE, w));
        int height = Math.max(1, Math.min(MAX_EDGE, h));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (name.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.5f));
        int frame = Math.max(1, Math.min(width, height) / 40);
        for (int i = 0; i < frame; i++) {
            g.drawRect(i, i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
        g.drawLine(0, 0, width - 1, height - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, isPng(name) ? "png" : "jpg", out);
        return out.toByteArray();
    }

    static boolean isPng(String name) {
        return name.toLowerCase().endsWith(".png");
    }

    /**
     * One second of silence: 38 MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, joint stereo), each a
     * 4-byte header and zero side information and data, 417 bytes a frame.
     */
    static byte[] silentMp3() {
        int frameLength = 417;
        int frames = 38;
        byte[] data = new byte[frameLength * frames];
        for (int f = 0; f < frames; f++) {
            int at = f * frameLength;
            data[at] = (byte) 0xFF;
            data[at + 1] = (byte) 0xFB;
            data[at + 2] = (byte) 0x90;
            data[at + 3] = (byte) 0x44;
        }
        return data;
    }
}
