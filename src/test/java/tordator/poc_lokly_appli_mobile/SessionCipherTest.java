/*
 * Checks SessionCipher in pairs: one instance encrypts with its H and D send keys and IVs, and the
 * other decrypts with the matching receive ones. The tests show that a frame decrypts once and
 * only once, and that the command code stays readable in the frame yet is bound to the tag. They
 * also show that a rejected frame does not stop later genuine frames in either direction.
 */
package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionCipherTest {

    /** The app's cipher and its peer's, which has the app's send key and IV as its receive ones. */
    private static SessionCipher[] pair() {
        SessionCipher app = new SessionCipher();
        SessionCipher peer = new SessionCipher();
        // Both directions use the same AES-128 key; each field gets its own copy of the 12-byte
        // IV, so no two ciphers share an array.
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 3);
        byte[] iv = new byte[12];
        Arrays.fill(iv, (byte) 9);
        app.encryptKeyH = new SecretKeySpec(key, "AES");
        app.encryptIvH = iv.clone();
        peer.decryptKeyH = new SecretKeySpec(key, "AES");
        peer.decryptIvH = iv.clone();
        // The D direction reuses the H key object; only the IV arrays are fresh copies.
        app.encryptKeyD = app.encryptKeyH;
        app.encryptIvD = iv.clone();
        peer.decryptKeyD = app.encryptKeyH;
        peer.decryptIvD = iv.clone();
        return new SessionCipher[]{app, peer};
    }

    @Test
    public void aFrameDecryptsOnTheOtherSideOnceOnly() throws Exception {
        SessionCipher[] pair = pair();
        byte[] frame = pair[0].encryptH(CommandCode.GET_BATTERY_LEVEL, new byte[]{1, 2, 3});
        // A three-byte payload yields a 48-byte frame.
        assertEquals(16 + 16 + 16, frame.length);
        // Bytes 2 and 3 carry the command code big-endian and in clear.
        assertEquals(CommandCode.GET_BATTERY_LEVEL, CommandCode.fromCode(((frame[2] & 0xff) << 8) | (frame[3] & 0xff)));

        byte[] payload = pair[1].decryptH(frame);
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(payload, 3));
        try {
            // Decrypting the very same frame again must throw, because the counter it carries has
            // already been used.
            pair[1].decryptH(frame);
            fail("a replayed counter was accepted");
        } catch (Exception expected) {
        }
        // A new frame carries the next counter and is accepted, so the refusal above did not lock
        // the receiver.
        byte[] next = pair[0].encryptH(CommandCode.GET_BATTERY_LEVEL, new byte[]{4});
        assertEquals(4, pair[1].decryptH(next)[0]);
    }

    @Test
    public void aChangedHeaderFailsTheTag() throws Exception {
        SessionCipher[] pair = pair();
        byte[] frame = pair[0].encryptH(CommandCode.SHUTDOWN, new byte[0]);
        // Rewriting the low byte of the command turns a SHUTDOWN frame into a claimed battery
        // request; decryption must throw, so the header is covered by the tag.
        frame[3] = CommandCode.GET_BATTERY_LEVEL.getLow();
        try {
            pair[1].decryptH(frame);
            fail("a changed command was accepted");
        } catch (Exception expected) {
        }
        // A frame whose tag fails leaves the receive counter where it was, even with a high counter.
        byte[] forged = pair[0].encryptH(CommandCode.SHUTDOWN, new byte[0]);
        Arrays.fill(forged, 10, 14, (byte) 0x7f);
        try {
            pair[1].decryptH(forged);
            fail("a forged frame was accepted");
        } catch (Exception expected) {
        }
        // A genuine frame sent after the failed ones still decrypts to its payload, 4.
        assertEquals(4, pair[1].decryptH(pair[0].encryptH(CommandCode.GET_BATTERY_LEVEL, new byte[]{4}))[0]);
        // The same check for the D direction, through encryptD and decryptD.
        forged = pair[0].encryptD(CommandCode.SHUTDOWN, new byte[0]);
        Arrays.fill(forged, 10, 14, (byte) 0x7f);
        try {
            pair[1].decryptD(forged);
            fail("a forged D frame was accepted");
        } catch (Exception expected) {
        }
        assertEquals(5, pair[1].decryptD(pair[0].encryptD(CommandCode.GET_BATTERY_LEVEL, new byte[]{5}))[0]);
    }
}
