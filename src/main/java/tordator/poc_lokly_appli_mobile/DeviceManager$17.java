package tordator.poc_lokly_appli_mobile;

import com.issc.util.LogUtil;

import java.security.interfaces.RSAPublicKey;
import java.util.TimerTask;

final class DeviceManager$17 extends TimerTask {
    final DeviceManager this$0;

    DeviceManager$17(DeviceManager manager) {
        this.this$0 = manager;
    }

    @Override
    public final void run() {
        SessionCrypto crypto = this.this$0.crypto;
        crypto.keyPairGenerator.initialize(2048);
        crypto.keyPair = crypto.keyPairGenerator.generateKeyPair();
        byte[] modulus = ((RSAPublicKey) crypto.keyPair.getPublic()).getModulus().toByteArray();
        byte[] keyBytes = new byte[256];
        int src = 0;
        int count = 0;
        int next;

        // Copy 256 modulus bytes, skipping the leading sign byte
        while(count < 256) {
            byte value = modulus[src + 1];
            next = src + 1;
            keyBytes[count] = value;
            ++count;
            src = next;
        }

        byte[] packet = new byte[272];
        packet[0] = -86;
        packet[1] = -86;
        packet[2] = CommandCode.GET_NEW_SESSION_KEYS_H.getHighByte();
        packet[3] = CommandCode.GET_NEW_SESSION_KEYS_H.getLowByte();
        packet[14] = 1;
        packet[15] = 0;
        count = 0;
        src = 16;

        // Key bytes follow the 16-byte header
        while(count < 256) {
            packet[src] = keyBytes[count];
            ++count;
            ++src;
        }

        LogUtil.log("Rsa Public key H: " + DeviceManager.toHexString(packet));
        this.this$0.writeData(packet);
    }
}
