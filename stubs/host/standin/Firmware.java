/*
 * Part of the Lokly stand-ins (see README): the firmware image layout that the web server
 * stand-in serves and the device stand-in checks. An image is whole chunks of CHUNK bytes; it
 * starts with "LKFW", the version (4 bytes), the chunk count (2 bytes), and at 16 the SHA-256 of
 * the image taken with those 32 bytes zero.
 */
package standin;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

final class Firmware {
    static final int CHUNK = 4128;

    private Firmware() {
    }

    static byte[] image(int[] version, int chunks) throws Exception {
        byte[] image = new byte[CHUNK * chunks];
        new SecureRandom().nextBytes(image);
        System.arraycopy("LKFW".getBytes("US-ASCII"), 0, image, 0, 4);
        for (int i = 0; i < 4; i++) {
            image[4 + i] = (byte) version[i];
        }
        image[8] = (byte) (chunks >> 8);
        image[9] = (byte) chunks;
        System.arraycopy(hash(image), 0, image, 16, 32);
        return image;
    }

    static int chunks(byte[] image) {
        return ((image[8] & 0xff) << 8) | (image[9] & 0xff);
    }

    static int[] version(byte[] image) {
        return new int[]{image[4] & 0xff, image[5] & 0xff, image[6] & 0xff, image[7] & 0xff};
    }

    static boolean verify(byte[] image) throws Exception {
        return image.length == CHUNK * chunks(image) && Arrays.equals(hash(image), Arrays.copyOfRange(image, 16, 48));
    }

    private static byte[] hash(byte[] image) throws Exception {
        byte[] blanked = image.clone();
        Arrays.fill(blanked, 16, 48, (byte) 0);
        return MessageDigest.getInstance("SHA-256").digest(blanked);
    }
}
