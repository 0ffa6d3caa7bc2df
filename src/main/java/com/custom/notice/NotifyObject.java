/*
 * Holds one notice's display text, schedule and repeat settings, and converts it to and from a
 * String with Java serialization so it can travel as an Intent string extra. to and from use
 * ISO-8859-1 because that charset maps each byte value 0 to 255 to exactly one char and back, so
 * the binary stream survives the round trip unchanged. toBytes returns the raw serialized bytes
 * instead.
 */
package com.custom.notice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class NotifyObject implements Serializable {

    public int icon;
    public String title;
    public String content;
    public String subText;
    /**
     * These fields are boxed, so showTime and id must be set before a notice is scheduled, because
     * the service and the receiver unbox them.
     */
    public Long showTime;
    public Integer id;

    public boolean isLoop;
    public long loopInterval;
    public String preferenceID;
    public String preferencePack;

    public NotifyObject(){

    }

    public static byte[] toBytes(NotifyObject object) throws IOException {
        // 序列化
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bao);
        oos.writeObject(object);
        oos.close();
        byte[] byteArray = bao.toByteArray();
        bao.close();
        return byteArray;
    }

    /**
     * Reverses to: each char of the string becomes the same byte again, and the bytes are read
     * back as one serialized object.
     */
    public static NotifyObject from(String notifyString) throws IOException, ClassNotFoundException {
        // 反序列化
        ByteArrayInputStream bais = new ByteArrayInputStream(notifyString.getBytes("ISO-8859-1"));
        ObjectInputStream ois = new ObjectInputStream(bais);
        NotifyObject notifyObject= (NotifyObject) ois.readObject();
        ois.close();
        bais.close();

        return notifyObject;
    }

    public static String to(NotifyObject object) throws IOException {
        // 序列化
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bao);
        oos.writeObject(object);
        oos.close();
        byte[] byteArray = bao.toByteArray();
        // Each byte becomes one char in the range 0 to 255, which is why from can rebuild the
        // exact bytes.
        String result = new String(byteArray, "ISO-8859-1");
        bao.close();
        return result;
    }

}
