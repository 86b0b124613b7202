package tordator.poc_lokly_appli_mobile;

import com.issc.util.LogUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/*
 * Data chiffrée selon l'AES_GCM : une fois qu'on a exécuté l'algorithme de chiffrement, on a trouvé les données chiffrées.
 * Sur le tag, on a une balise de 16 octets que l'on utilisera à la réception pour valider le message
 */
public final class SessionCipher {

    /**
     * Each side (D and H) has its own key and IV for each direction. Only bytes 8 to 11 of an IV
     * change here; they hold a 32-bit counter that also travels in header bytes 10 to 13.
     */
    SecretKey encryptKeyD;
    SecretKey encryptKeyH;
    SecretKey decryptKeyD;
    SecretKey decryptKeyH;
    byte[] encryptIvH;
    byte[] encryptIvD;
    byte[] decryptIvH;
    byte[] decryptIvD;
    private Cipher cipher;

    KeyPairGenerator rsaKeyPairGenerator;
    KeyPair rsaKeyPair;

    public SessionCipher() {
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
        } catch (Exception e) {
        }
    }

    /*
     * Check if the IV used in this transmission isn't too old
     */
    private static boolean isStaleNonce(byte[] oldIv, byte[] newIv) {

        // Counters compare as unsigned 32-bit values held in a long, so FF FF FF FF is larger than
        // 00 00 00 00, not -1.
        long nNonce = bytesToNonce(newIv);
        long oNonce = bytesToNonce(oldIv);
        LogUtil.i("New nonce " + nNonce + " Old Nonce " + oNonce);
        // An equal counter counts as stale, so each counter value is accepted only once per
        // direction.
        return nNonce <= oNonce;
    }

    /**
     * converts an int nonce into 4 bytes
     *
     * @param nonce the int to convert
     * @return a byte array of length 4 containing the int
     */
    private static byte[] nonceToBytes(long nonce) {

        // Writes the value big-endian, e.g. 258 gives 00 00 01 02. Only the low 32 bits are kept,
        // so 0x100000000 wraps to 00 00 00 00.
        byte[] bytes = new byte[4];

        for (int i = 3; i >= 0; i--) {
            bytes[i] = (byte) (nonce & 0xff);
            nonce = nonce >> 8;
        }

        return bytes;
    }

    /**
     * converts a byte array into an int nonce
     *
     * @param bytes the byte array (must have length 4)
     * @return the int result
     */
    public static long bytesToNonce(byte[] bytes) {

        long num = 0;
        for (int i = 0; i < 4; ++i) {
            // The 0xff mask stops sign extension: FF FF FF FF gives 4294967295. Only the first
            // four bytes are read, and a shorter array throws ArrayIndexOutOfBoundsException.
            num = num << 8 | (bytes[i] & 0xff);
        }

        return num;
    }

    /**
     * converts the first two bytes of an array into an unsigned short
     *
     * @param bytes the byte array (must have length 2 or more)
     * @return the int result
     */
    public static int bytesToShort(byte[] bytes) {

        int num = 0;
        for (int i = 0; i < 2; ++i) {
            // Big-endian and unsigned, e.g. 01 02 gives 258 and FF FF gives 65535.
            num = num << 8 | (bytes[i] & 0xff);
        }

        return num;
    }

    /*
     * Check if an array is completely filled with zero bytes
     */
    public static boolean isAllZero(byte[] array) {

        // An empty array returns true.
        for (byte b : array) {
            if (b != (byte) 0) {
                return false;
            }
        }
        return true;
    }

    /*
     * Encrypt Payload with last session H / Key and H IV
     */
    public final synchronized byte[] encryptH(CommandCode cmdCode, byte[] payloadIn) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        /*
         * Pad plain message because AES needs a multiple of 128 bits
         */
        int remainder = payloadIn.length % 16;
        // Zero-pads to the next multiple of 16: a 20-byte payload gets 12 zero bytes, and a
        // 32-byte one gets none.
        int paddingLength = (16 - remainder) % 16;
        byte[] paddedPayload = new byte[payloadIn.length + paddingLength];

        System.arraycopy(payloadIn, 0, paddedPayload, 0, payloadIn.length);

        // The frame is a 16-byte header, then the padded payload, then the 16-byte GCM tag. A
        // 20-byte input gives 16 + 32 + 16 = 64 bytes.
        byte[] cryptoPayload = new byte[paddedPayload.length + 16 + 16];

        /*
         * Header is sent in clear
         */
        cryptoPayload[0] = (byte) 0xaa;
        cryptoPayload[1] = (byte) 0xaa;
        cryptoPayload[1] = (byte) 0xaa;
        cryptoPayload[2] = cmdCode.getHigh();
        cryptoPayload[3] = cmdCode.getLow();
        // The length counts the padded payload plus the tag, not the header, big-endian in bytes
        // 14-15: 32 + 16 = 48 gives 00 30. Header bytes 4 to 9 stay zero.
        cryptoPayload[14] = (byte) ((((paddedPayload.length) + 16) & 0xff00) >> 8);
        cryptoPayload[15] = (byte) (((paddedPayload.length) + 16) & 0x00ff); // Length

        // IV H ENCRYPT FORMAT => ..............XXXX we only modify last 4 bytes
        byte[] oldEncryptIvHLast4Bytes = Arrays.copyOfRange(encryptIvH, 8, 12);
        // The counter is incremented before use and written back, so the first message uses the
        // stored counter + 1 and no two calls share an IV.
        long newNonceDecimal = bytesToNonce(oldEncryptIvHLast4Bytes) + 1;
        byte[] newNonce = nonceToBytes(newNonceDecimal);
        System.arraycopy(newNonce, 0, encryptIvH, 8, 4);
        // iVUsed is the same array as encryptIvH, so the new counter persists for the next call.
        byte[] iVUsed = encryptIvH;

        GCMParameterSpec spec = new GCMParameterSpec(128, iVUsed);
        byte[] ivFromDevice = spec.getIV();
        // The counter must be in the header before updateAAD below, so that it is covered by the
        // tag and the receiver can rebuild the IV from it.
        System.arraycopy(ivFromDevice, 8, cryptoPayload, 10, 4); // Prepare header with IV

        cipher.init(Cipher.ENCRYPT_MODE, encryptKeyH, spec);
        // The whole 16-byte header is AAD. It is sent in clear but authenticated, so a changed
        // command, counter or length makes decryption fail.
        cipher.updateAAD(cryptoPayload, 0, 16);
        // doFinal returns ciphertext followed by the 128-bit tag, which fills bytes 16 to the end
        // exactly.
        byte[] encryptedPayloadAndTAG = cipher.doFinal(paddedPayload);
        LogUtil.d("encryptedPayloadAndTAG " + LoklyDeviceManager.toHexString(Arrays.copyOfRange(encryptedPayloadAndTAG, encryptedPayloadAndTAG.length - 16, encryptedPayloadAndTAG.length)));
        LogUtil.d("encryptSessionH iV used " + LoklyDeviceManager.toHexString(iVUsed));
        System.arraycopy(encryptedPayloadAndTAG, 0, cryptoPayload, 16, encryptedPayloadAndTAG.length);

        return cryptoPayload;
    }

    /*
 * Decrypt Payload a package received with Lokly (H session)
 * @param cryptoPayloadWithHeader : "/---\" is header - data /--encrypted data--\ is crypted payload /-TAG GCM-\ is the GCM authentication TAG
 * Header |  /---\ ----- /--encrypted data--\ /-TAG GCM-\
 */
    public final synchronized byte[] decryptH(byte[] cryptoPayloadWithHeader) throws Exception {

        // The frame must be at least 16 bytes, or copyOfRange throws. Everything after the header
        // is ciphertext plus tag.
        byte[] cryptoPayloadWithoutHeader = Arrays.copyOfRange(cryptoPayloadWithHeader, 16, cryptoPayloadWithHeader.length);
        byte[] oldNonce = Arrays.copyOfRange(decryptIvH, 8, 12);
        byte[] uncryptedPayload = null;

        byte[] newNonce = Arrays.copyOfRange(cryptoPayloadWithHeader, 10, 14); // Recup new Nonce
        // The check runs before decryptIvH is touched, so a rejected frame leaves the stored
        // counter as it was.
        if (isStaleNonce(oldNonce, newNonce))   // Si ancien nonce je drop
        {
            throw new Exception("decryptSessionH OLD NONCE USED, REPLAY ATTACK ?");
        }
        byte[] iVUsed = decryptIvH.clone();
        // iVUsed is a copy, so the received counter is only stored once doFinal has checked the tag.
        System.arraycopy(cryptoPayloadWithHeader, 10, iVUsed, 8, 4); // Tweak IV with new nonce

        LogUtil.d("decryptSessionH with iV used " + LoklyDeviceManager.toHexString(iVUsed));
        GCMParameterSpec spec = new GCMParameterSpec(128, iVUsed);
        cipher.init(Cipher.DECRYPT_MODE, decryptKeyH, spec);   // Init le déchiffrement
        cipher.updateAAD(cryptoPayloadWithHeader, 0, 16);     // Header seul est authentifié (AAD) pour la validation du message recu
        uncryptedPayload = cipher.doFinal(cryptoPayloadWithoutHeader);     // On tente de déchiffrer avec le tag reçu a la fin du payload

        decryptIvH = iVUsed;
        return uncryptedPayload;
    }

    /**
     * Same frame layout and counter handling as encryptH, using encryptKeyD and encryptIvD.
     */
    public final synchronized byte[] encryptD(CommandCode cmdCode, byte[] payloadIn) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        /*
         * Pad plain message because AES needs a multiple of 128 bits
         */
        int remainder = payloadIn.length % 16;
        int paddingLength = (16 - remainder) % 16;
        byte[] paddedPayload = new byte[payloadIn.length + paddingLength];

        System.arraycopy(payloadIn, 0, paddedPayload, 0, payloadIn.length);

        byte[] cryptoPayload = new byte[paddedPayload.length + 16 + 16];
        /*
         * Header is sent in clear, we have to add payloadLength + TAG length
         */
        cryptoPayload[0] = (byte) 0xaa;
        cryptoPayload[1] = (byte) 0xaa;
        cryptoPayload[2] = cmdCode.getHigh();
        cryptoPayload[3] = cmdCode.getLow();
        cryptoPayload[14] = (byte) ((((paddedPayload.length) + 16) & 0xff00) >> 8);
        cryptoPayload[15] = (byte) (((paddedPayload.length) + 16) & 0x00ff); // Length

        // IV D ENCRYPT FORMAT => ..............XXXX we only modify last 4 bytes
        byte[] oldEncryptIvDLast4Bytes = Arrays.copyOfRange(encryptIvD, 8, 12);
        long newNonceDecimal = bytesToNonce(oldEncryptIvDLast4Bytes) + 1;
        byte[] newNonce = nonceToBytes(newNonceDecimal);
        System.arraycopy(newNonce, 0, encryptIvD, 8, 4);
        byte[] iVUsed = encryptIvD;

        GCMParameterSpec spec = new GCMParameterSpec(128, iVUsed);
        byte[] ivFromDevice = spec.getIV();
        System.arraycopy(ivFromDevice, 8, cryptoPayload, 10, 4); // Prepare header with IV

        cipher.init(Cipher.ENCRYPT_MODE, encryptKeyD, spec);
        cipher.updateAAD(cryptoPayload, 0, 16);
        byte[] encryptedPayloadAndTAG = cipher.doFinal(paddedPayload);
        LogUtil.d("encryptedPayloadAndTAG " + LoklyDeviceManager.toHexString(Arrays.copyOfRange(encryptedPayloadAndTAG, encryptedPayloadAndTAG.length - 16, encryptedPayloadAndTAG.length)));
        LogUtil.d("iV used " + LoklyDeviceManager.toHexString(iVUsed));
        System.arraycopy(encryptedPayloadAndTAG, 0, cryptoPayload, 16, encryptedPayloadAndTAG.length);

        return cryptoPayload;
    }

    /**
     * Same steps as decryptH, using decryptKeyD and decryptIvD.
     */
    public final synchronized byte[] decryptD(byte[] cryptoPayloadWithHeader) throws Exception {
        byte[] cryptoPayloadWithoutHeader = Arrays.copyOfRange(cryptoPayloadWithHeader, 16, cryptoPayloadWithHeader.length);
        byte[] oldNonce = Arrays.copyOfRange(decryptIvD, 8, 12);
        byte[] uncryptedPayload = null;

        byte[] newNonce = Arrays.copyOfRange(cryptoPayloadWithHeader, 10, 14); // Recup new Nonce
        if (isStaleNonce(oldNonce, newNonce)) {
            throw new Exception("decryptSessionD OLD NONCE USED, REPLAY ATTACK ?");
        }
        byte[] iVUsed = decryptIvD.clone();
        System.arraycopy(cryptoPayloadWithHeader, 10, iVUsed, 8, 4); // Tweak IV with new nonce

        LogUtil.d("decryptSessionD with iV used " + LoklyDeviceManager.toHexString(iVUsed));
        GCMParameterSpec spec = new GCMParameterSpec(128, iVUsed);
        cipher.init(Cipher.DECRYPT_MODE, decryptKeyD, spec);
        cipher.updateAAD(cryptoPayloadWithHeader, 0, 16);

        /*
         * On compare les tags, si on trouve le même c'est que notre motif à bien été chiffré
         */
        uncryptedPayload = cipher.doFinal(cryptoPayloadWithoutHeader);

        decryptIvD = iVUsed;
        return uncryptedPayload;
    }

    /*
     *  Déchiffre un message RSA avec la clé privée ; renvoie un tableau vide en cas d'erreur.
     */
    public final byte[] decryptRsa(byte[] cryptoPayloadWithoutHeader) {
        byte[] uncryptedPayload = null;
        try {
            // Any failure, including a missing key pair, ends in the empty array below rather than
            // an exception, so callers must check for length zero.
            Cipher c = Cipher.getInstance("RSA/None/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsaKeyPair.getPrivate());
            uncryptedPayload = c.doFinal(cryptoPayloadWithoutHeader);
        } catch (Exception e) {
            LogUtil.d("decryptRSAMessage ERROR padding or anything else");
            uncryptedPayload = new byte[0];
        }
        return uncryptedPayload;
    }

}
