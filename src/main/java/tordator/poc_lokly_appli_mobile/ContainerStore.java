/*
 * Stores each device's list of key containers in a file on external storage, encrypted with an AES
 * key that the Android Keystore holds under the device name as its alias. Saving serializes the
 * list with Java serialization, encrypts it with AES/CBC, puts the 16-byte IV in front, and writes
 * the result through an object stream to a .lokly file; reading peels those layers off in reverse
 * order. Import and export convert between the stored list and a JSON document whose "Lokly" field
 * names the device, and import saves through the same path. Failures are logged and returned as
 * false, null or an empty list instead of being thrown.
 */
package tordator.poc_lokly_appli_mobile;

import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

/**
 * Keeps no container list in memory; every call reads or writes the file again, so the only shared
 * state is the keystore handle and the key generator.
 */
public final class ContainerStore {

    /**
     * Stays null if the constructor fails; createKeyAliasIfNeeded then returns false, and the
     * other keystore calls throw inside their try blocks and fall back to their failure values.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    public ContainerStore() {
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) initializes the Android Keystore provider, which needs no input stream.
            keyStore.load(null);
        } catch (Exception e) {
            Log.d("encryptDeviceSettings", "An issue to obtain keystore");
        }
    }

    /**
     * Returns the IV followed by the ciphertext, or null for null or empty input, a key that
     * cannot be created, or any cipher error; for example, 100 serialized bytes pad to 112 under
     * PKCS7, giving 16 + 112 = 128 bytes.
     */
    private byte[] encryptSettings(String alias, byte[] data) {
        if (data != null && data.length > 0) {
            try {
                if (createKeyAliasIfNeeded(alias)) {
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
                    SecretKey secretKey = secretKeyEntry.getSecretKey();
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    // No IV is passed, so the cipher picks a fresh one on each call and getIV
                    // reports it; decryptSettings depends on that IV being stored in front of the
                    // ciphertext.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    byte[] iv = cipher.getIV();
                    // The stored layout puts the IV at a fixed 16 bytes, the AES block size, so an
                    // IV of any other length is refused rather than written at the wrong offsets.
                    if (iv.length != 16) {
                        return null;
                    }
                    byte[] cipherText = cipher.doFinal(data);
                    byte[] ivAndCipherText = new byte[iv.length + cipherText.length];
                    System.arraycopy(iv, 0, ivAndCipherText, 0, 16);
                    System.arraycopy(cipherText, 0, ivAndCipherText, 16, cipherText.length);
                    return ivAndCipherText;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("encryptDeviceSettings", "An issue to encrypt device settings");
            }
        }
        return null;
    }

    private byte[] decryptSettings(String alias, byte[] data) {
        // Needs more than 16 bytes, meaning the IV plus at least some ciphertext; a missing alias,
        // for instance after deleteKeyAlias, also yields null.
        if (data != null && data.length > 16) {
            try {
                if (keyStore.containsAlias(alias)) {
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
                    SecretKey secretKey = secretKeyEntry.getSecretKey();
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
                    // A wrong key or damaged data normally fails the PKCS7 padding check here, and
                    // the catch turns that failure into null.
                    return cipher.doFinal(Arrays.copyOfRange(data, 16, data.length));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("decryptDeviceSettings", "An issue to decrypt device settings");
            }
        }
        return null;
    }

    /**
     * ObjectOutputStream adds its own stream header and block framing around the bytes.
     * readSavedContainers reads them back through an ObjectInputStream, so this format and that
     * reader must change together.
     */
    private static boolean writeBytesToFile(String path, byte[] data) {
        try (ObjectOutputStream writer = new ObjectOutputStream(new FileOutputStream(path, false))) {
            writer.write(data);
            writer.flush();
            return true;
        } catch (Exception e) {
            Log.d("readSavedContainers", "An issue to writeBytesToFile");
            return false;
        }
    }

    /**
     * Returns true when a key for the alias already exists or has just been made; the key is
     * 256-bit AES restricted to CBC with PKCS7, matching the transformation used by
     * encryptSettings and decryptSettings.
     */
    private boolean createKeyAliasIfNeeded(String alias) {
        if (keyStore != null) {
            try {
                if (keyStore.containsAlias(alias)) {
                    return true;
                }
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setKeySize(256)
                        .build();
                // Generating under the alias stores the key in the keystore, so the returned key
                // is not kept and encryptSettings fetches it again by alias.
                keyGenerator.init(keyGenParameterSpec);
                keyGenerator.generateKey();
                return true;
            } catch (Exception e) {
                Log.d("createKeyAliasIfNeeded", "An issue to create an alias");
            }
        }
        return false;
    }

    /**
     * Compares canonical paths so that ".." segments and links are resolved first, and the
     * trailing separator stops a sibling folder whose name only starts with the same text from
     * matching; a device name such as "../other" resolves outside the folder and gives false.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    private static byte[] readBytesFromFile(String path) {
        File file = new File(path);
        // The buffer is sized from the file length, which is 0 for a missing file; the
        // FileInputStream constructor then throws and the method returns null.
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();
            return bytes;
        } catch (Exception e) {
            Log.d("readSavedContainers", "An issue to readBytesFromFile");
            return null;
        }
    }

    /**
     * Lists every alias in the keystore, not only the ones this class created, or an empty list if
     * the keystore is unavailable.
     */
    public final ArrayList<String> listKeyAliases() {
        try {
            return Collections.list(keyStore.aliases());
        } catch (Exception e) {
            Log.d("getListOfAlias", "An issue to obtain available keystore alias");
            return new ArrayList<String>();
        }
    }

    /**
     * Removing a device's alias makes its saved file unreadable, because decryptSettings then
     * finds no key; a later save generates a new key under the same name.
     */
    public final boolean deleteKeyAlias(String alias) {
        try {
            keyStore.deleteEntry(alias);
            return true;
        } catch (Exception e) {
            Log.d("deleteKeyAlias", "An issue to deleteKeyAlias");
            return false;
        }
    }

    /**
     * Returns true only when a non-empty list was serialized, encrypted and written; an empty list
     * writes nothing and returns false, although the folder is still created.
     */
    public final boolean saveContainers(String deviceName, List<KeyContainer> containers) {
        try {
            String appFolder = "/LOKLY-PDV/";
            // The device name serves as both the file name and the keystore alias, so
            // readSavedContainers must be called with the same name.
            String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + appFolder + deviceName + ".lokly";
            if (!isInsideFolder(Environment.getExternalStorageDirectory().getAbsolutePath() + appFolder, savePath)) {
                Log.d("saveContainers", "Invalid theme id");
                return false;
            }
            (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + appFolder)).mkdirs();
            if (containers.size() > 0) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
                // Writes the list object itself; readSavedContainers casts it back to ArrayList,
                // so a list of another type would fail that cast and read back as empty.
                out.writeObject(containers);
                out.flush();
                out.close();
                byte[] finalByte = byteArrayOutputStream.toByteArray();
                byte[] encryptedByte = encryptSettings(deviceName, finalByte);
                // Overwrites any earlier file for this theme, since append is false; a failed
                // encryption leaves it as it was.
                if (encryptedByte == null || !writeBytesToFile(savePath, encryptedByte)) {
                    return false;
                }
                Log.d("saveContainers", "Containers saved");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("saveContainers", "An issue to save containers");
        }
        return false;
    }

    /**
     * Parses data, decoded with the platform default charset, as a JSON object holding a "Lokly"
     * string and a "Containers" array whose items have name, position, sizeInMB, offsetInMB and
     * aesKey; a parse error or any missing key returns false and nothing is saved.
     */
    public final boolean importContainers(byte[] data) {
        List<KeyContainer> containers = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(new String(data));
            String theme = jsonObject.getString("Lokly");
            // Every import starts the list with this fixed entry, so the list is never empty and
            // saveContainers does not refuse it.
            KeyContainer external = new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], theme);
            containers.add(external);

            // Items keep their JSON order after the fixed entry; only the position equal to the
            // fixed entry's id is dropped, so other repeated positions are all kept.
            for (int i = 0; i < jsonObject.getJSONArray("Containers").length(); i++) {
                JSONObject containerObject = jsonObject.getJSONArray("Containers").getJSONObject(i);
                String name = containerObject.getString("name");
                int position = containerObject.getInt("position");
                int sizeInMB = containerObject.getInt("sizeInMB");
                int offsetInMB = containerObject.getInt("offsetInMB");
                String aesKey = containerObject.getString("aesKey");
                // An export already holds the EXTERNAL USB entry added above.
                if (position == external.id) {
                    continue;
                }
                // aesKey is read back from the hex text that exportContainers writes.
                KeyContainer newContainer = new KeyContainer(position, name, false, offsetInMB, sizeInMB, TimeUtils.fromHex(aesKey), theme);
                containers.add(newContainer);
            }
            // Saves under the path field of the fixed first entry, so the file name and keystore
            // alias come from that entry and not from a separate argument.
            return saveContainers(containers.get(0).path, containers);
        } catch (Throwable e) {
            Log.d("importNewContainers", "An issue to importNewContainers");
        }
        return false;
    }

    /**
     * Returns the saved list for a device, or an empty list when the name resolves outside the
     * folder, the file is missing, decryption fails or the content cannot be deserialized; callers
     * cannot tell these cases apart from a device that has no file.
     */
    public final List<KeyContainer> readSavedContainers(String deviceName) {
        List<KeyContainer> listOfContainers = new ArrayList<>();
        try {
            String appFolder = "/LOKLY-PDV/";
            String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + appFolder + deviceName + ".lokly";
            listOfContainers.clear();
            if (!isInsideFolder(Environment.getExternalStorageDirectory().getAbsolutePath() + appFolder, savePath)) {
                Log.d("readSavedContainers", "Invalid theme id");
                return listOfContainers;
            }
            byte[] encryptedData = readBytesFromFile(savePath);
            // Reads the bytes back out of the object stream's header and block framing written by
            // writeBytesToFile (one block header every 1024 bytes).
            ObjectInputStream blocks = new ObjectInputStream(new ByteArrayInputStream(encryptedData));
            ByteArrayOutputStream containersEncryptedStream = new ByteArrayOutputStream();
            // read() returns the bytes of the data blocks only, without the stream framing, and
            // returns -1 at the end.
            for (int b = blocks.read(); b != -1; b = blocks.read()) {
                containersEncryptedStream.write(b);
            }
            byte[] containersEncrypted = containersEncryptedStream.toByteArray();

            Log.d("readSavedContainers", "encryptedData OK" + LoklyDeviceManager.toHexString(containersEncrypted));

            // decryptSettings returns null on failure; the ByteArrayInputStream constructor below
            // then throws NullPointerException, and the catch turns that into the empty result.
            byte[] decryptedData = decryptSettings(deviceName, containersEncrypted);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decryptedData);
            ObjectInputStream inputStream = new ObjectInputStream(byteArrayInputStream);
            // Unchecked cast of the object written by saveContainers.
            List<KeyContainer> savedContainers = (ArrayList<KeyContainer>) inputStream.readObject();
            listOfContainers.addAll(savedContainers);
            Log.d("readSavedContainers", "Containers read");
        } catch (Exception e) {
            Log.d("readSavedContainers", "An issue to readSavedContainers");
        }
        return listOfContainers;
    }

    /**
     * Builds the JSON form that importContainers reads, including the fixed entry, which import
     * skips by its position; returns null only if building the JSON fails, and a device with no
     * saved file gives an empty Containers array.
     */
    public final String exportContainers(String deviceName) {
        List<KeyContainer> allContainers = readSavedContainers(deviceName);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Lokly", deviceName);
            JSONArray jsonArray = new JSONArray();
            for (KeyContainer kc : allContainers) {
                JSONObject jsonContainer = new JSONObject();
                jsonContainer.put("name", kc.name);
                jsonContainer.put("position", kc.id);
                jsonContainer.put("sizeInMB", kc.index);
                jsonContainer.put("offsetInMB", kc.type);
                jsonContainer.put("aesKey", TimeUtils.toHex(kc.key));
                jsonArray.put(jsonContainer);
            }
            jsonObject.put("Containers", jsonArray);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.d("exportSavedContainers", "An issue to exportSavedContainers");
        }
        return null;
    }
}
