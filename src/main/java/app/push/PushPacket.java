/*
 * Turns a pushed text into a packet holding an action, a typed body and an activity window. parse
 * can first Base64-decode and DES-decrypt the text. It then reads action, body.type, body.data and
 * expire.start_time/end_time from the JSON. body.data must itself be a JSON object and is kept as
 * its JSON string. isActive then tells whether the current time lies inside the window.
 */
package app.push;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import com.torbedor.iReader.tools.BASE64;

import mcs.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class PushPacket {
    public static final String DES_KEY = "CHANGEME";
    public static final int PROTOCOL_VERSION = 1;
    public static final String CIPHER_SEED = "InternIten";
    public int action;
    public long startTime;
    public long endTime;
    public PacketBody body = new PacketBody();

    public class PacketBody {
        public int type;
        public String data;
    }

    public boolean isActive() {
        long now = System.currentTimeMillis();
        // Both ends are exclusive and compared with currentTimeMillis, so the times are epoch
        // milliseconds; at exactly startTime the packet is not yet active.
        return now > this.startTime && now < this.endTime;
    }

    /**
     * Builds a DES key from the string's default-charset bytes and decrypts data in a single
     * doFinal call; any failure is printed and gives null.
     */
    public static byte[] decryptDes(byte[] data, String str) {
        byte rawKeyData[];
        try {
            SecureRandom sr = new SecureRandom();
            rawKeyData = str.getBytes();
            DESKeySpec dks = new DESKeySpec(rawKeyData);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            // using javax.crypto.Cipher
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key, sr);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns null for empty input or when any step fails, such as a missing key. A decrypt that
     * yields null also gives null, because the resulting NullPointerException is caught too.
     */
    public static PushPacket parse(String data, boolean needDecrypt) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        PushPacket protocol = null;
        try {
            JSONObject json = null;
            if (needDecrypt) {
                byte[] encDe = BASE64.decode(data);
                String decData = new String(decryptDes(encDe, DES_KEY));
                Logger2.log("parserData:解密后数据:" + decData);
                json = new JSONObject(decData);
            } else {
                Logger2.log("原始的数据:" + data);
                json = new JSONObject(data);
            }
            PushPacket parsed = new PushPacket();
            parsed.action = json.getInt("action");
            JSONObject body = json.getJSONObject("body");
            parsed.body.type = body.getInt("type");
            parsed.body.data = body.getJSONObject("data").toString();

            JSONObject expire = json.getJSONObject("expire");
            parsed.startTime = expire.getLong("start_time");
            parsed.endTime = expire.getLong("end_time");
            protocol = parsed;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return protocol;
    }
}
