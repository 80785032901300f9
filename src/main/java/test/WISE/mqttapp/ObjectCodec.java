/*
 * Turns a Serializable object into a string of letters and back. serialize writes the object with
 * Java serialization and encodes each byte as two letters; deserialize decodes the letters and
 * reads the object back. A null object becomes the empty string, which deserializes to null. A
 * failure in either direction is rethrown as an IOException.
 */
package test.WISE.mqttapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectCodec {
    public static String serialize(Serializable object) throws IOException {
        if (object == null) {
            return "";
        } else {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ObjectOutputStream o = new ObjectOutputStream(b);
                o.writeObject(object);
                o.close();
                byte[] res = b.toByteArray();

                // Convert binary bytes to printable chars ('a'..'p' per nibble)
                return toHex(res);
            } catch (Exception e) {
                throw new IOException("Serialization error: " + e.getMessage(), e);
            }
        }
    }

    public static Object deserialize(String hexString) throws IOException {
        if (hexString == null || hexString.length() == 0) {
            return null;
        } else {
            try {
                // Convert printable chars back to a binary byte array
                byte[] data = fromHex(hexString);

                ByteArrayInputStream b = new ByteArrayInputStream(data);
                ObjectInputStream o = new ObjectInputStream(b);
                return o.readObject();
            } catch (Exception e) {
                throw new IOException("Deserialization error: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Each byte becomes two letters, high nibble first, with 'a' for 0 and 'p' for 15; for example
     * 0x3F gives "dp". The mask stops negative bytes from sign-extending.
     */
    public static String toHex(byte[] data) {
        StringBuffer strOut = new StringBuffer();
        for (int i=0;i<data.length;i++) {
            char chHi = (char) (((data[i] >> 4) & 0xF));
            char chLo = (char) (((data[i] >> 0) & 0xF));
            strOut.append((char)('a' + chHi));
            strOut.append((char)('a' + chLo));
        }
        return strOut.toString();
    }

    /**
     * Reverses toHex two letters at a time: "dp" gives (3 << 4) + 15 = 63. Bytes above 0x7F wrap
     * through the byte cast; for example "kf" gives -96 + 5 = -91, which has the same bits as
     * 0xA5. Input of odd length throws on the last pair, and deserialize turns that into an
     * IOException.
     */
    public static byte[] fromHex(String data) {
        byte[] bytes = new byte[data.length()/2];
        for (int i=0;i<data.length();i+=2) {
            bytes[i/2] = (byte)(data.charAt(i+0) - 'a' << 4);
            bytes[i/2] += (byte)(data.charAt(i+1) - 'a');
        }
        return bytes;
    }

}
