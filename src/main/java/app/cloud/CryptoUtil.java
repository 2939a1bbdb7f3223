package app.cloud;

/**
 * The cloud services' body codec. The first commit holds neither this class nor its key, and none
 * is made up here: encode and decode are each other's inverse with no secret, the bytes passing as
 * they are. The stand-in server decodes and encodes through this same class.
 */
public class CryptoUtil {

	public static byte[] encode(byte[] data) {
		return data == null ? new byte[0] : data.clone();
	}

	public static byte[] decode(byte[] data) {
		return data == null ? new byte[0] : data.clone();
	}
}
