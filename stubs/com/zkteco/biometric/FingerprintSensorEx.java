// Stand-in for the sensor SDK and its device, with only the members that ZKFPService calls. A finger
// on the sensor is an image file in the folder that the system property zkfp.fingers names; while
// that folder exists one sensor is connected. On a real sensor the vendor's jar is used instead.
package com.zkteco.biometric;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class FingerprintSensorEx {
    private static final int WIDTH = 300, HEIGHT = 400;
    // A template is the gray level of every STEP-th pixel in each direction: 30 x 40 = 1200 bytes.
    private static final int STEP = 10, TEMPLATE_LEN = (WIDTH / STEP) * (HEIGHT / STEP);
    private static final Map<Integer, byte[]> db = new HashMap<>();

    public static int Init() {
        return 0;
    }

    public static int Terminate() {
        return 0;
    }

    public static int GetDeviceCount() {
        String folder = System.getProperty("zkfp.fingers");
        return folder != null && new File(folder).isDirectory() ? 1 : 0;
    }

    // The handle is the index plus one, since 0 means no device.
    public static long OpenDevice(int index) {
        return index < GetDeviceCount() ? index + 1 : 0;
    }

    public static int CloseDevice(long handle) {
        return 0;
    }

    public static long DBInit() {
        return 1;
    }

    public static int DBFree(long handle) {
        db.clear();
        return 0;
    }

    // Code 1 is the width, code 2 the height, each as 4 little-endian bytes.
    public static int GetParameters(long handle, int code, byte[] value, int[] len) {
        if ((code != 1 && code != 2) || len[0] < 4) return -1;
        int v = code == 1 ? WIDTH : HEIGHT;
        for (int i = 0; i < 4; i++) value[i] = (byte) (v >> (8 * i));
        len[0] = 4;
        return 0;
    }

    // Takes the first image file by name, as if that finger were pressed, and removes it (lifted).
    public static int AcquireFingerprint(long handle, byte[] imgbuf, byte[] template, int[] templateLen) {
        File[] files = new File(System.getProperty("zkfp.fingers")).listFiles(File::isFile);
        if (files == null || files.length == 0) return -1;
        Arrays.sort(files);
        BufferedImage finger;
        try {
            finger = ImageIO.read(files[0]);
        } catch (IOException e) {
            return -1;
        }
        if (finger == null || templateLen[0] < TEMPLATE_LEN) return -1;
        BufferedImage gray = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gray.createGraphics();
        g.drawImage(finger, 0, 0, WIDTH, HEIGHT, null);
        g.dispose();
        byte[] pixels = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
        System.arraycopy(pixels, 0, imgbuf, 0, pixels.length);
        int n = 0;
        for (int y = 0; y < HEIGHT; y += STEP) {
            for (int x = 0; x < WIDTH; x += STEP) template[n++] = pixels[y * WIDTH + x];
        }
        templateLen[0] = TEMPLATE_LEN;
        files[0].delete();
        return 0;
    }

    // The share of sample points within 8 gray levels of each other, in percent; below 90 is no match.
    public static int DBMatch(long handle, byte[] temp1, byte[] temp2) {
        int close = 0;
        for (int i = 0; i < TEMPLATE_LEN; i++) {
            if (Math.abs((temp1[i] & 0xFF) - (temp2[i] & 0xFF)) <= 8) close++;
        }
        int score = 100 * close / TEMPLATE_LEN;
        return score >= 90 ? score : 0;
    }

    // The merged template is the mean of the three at each sample point.
    public static int DBMerge(long handle, byte[] temp1, byte[] temp2, byte[] temp3, byte[] regTemp, int[] regTempLen) {
        if (regTempLen[0] < TEMPLATE_LEN) return -1;
        for (int i = 0; i < TEMPLATE_LEN; i++) {
            regTemp[i] = (byte) (((temp1[i] & 0xFF) + (temp2[i] & 0xFF) + (temp3[i] & 0xFF)) / 3);
        }
        regTempLen[0] = TEMPLATE_LEN;
        return 0;
    }

    public static int DBAdd(long handle, int fid, byte[] regTemp) {
        db.put(fid, Arrays.copyOf(regTemp, TEMPLATE_LEN));
        return 0;
    }
}
