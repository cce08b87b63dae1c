/*
 * Serializes and parses binary voice packets in one growable byte buffer with a shared position
 * cursor. Writers append at position, growing the buffer in 1024-byte steps, and byte-swap when
 * BigEndian is false. Readers consume from position up to readLength. On overrun they log the
 * packet as hex, set EOP and return 0, "" or null, without throwing. Subclasses supply header
 * parsing and command tests, and allocPacket hands out the Speex implementation for type 2.
 */
package com.lanveria.entity.voice.socket.base;

import android.util.Log;

import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;
import com.lanveria.texaspoker.LanveriaApp;

import java.io.UnsupportedEncodingException;

/**
 * 抽象数据包
 */
public abstract class AbstractDataPacket {

    // 字符串最大长度,64K
    public static final int MAX_STRING_LENGTH = 65536;
    // 默认包扩展大小
    public static final int PACKET_EXTEND_SIZE = 1024;
    // 默认包初始大小
    public static final int PACKET_INIT_SIZE = 8192;
    // 最大包长度,0x40000
    public static final int MAX_BODY_LENGTH = PACKET_INIT_SIZE * 32;
    // 空字符串
    public static final String EMPTY_STRING = "";
    /**
     * Each subclass classifies its own commands. Only isServerDisconnectCommand has a default
     * here, which always returns false.
     */
    public abstract void Recycle();
    public abstract boolean isServerLoginSuccessCommand();
    public abstract boolean isServerHeartCommand();
    public boolean isServerDisconnectCommand(){return false;}
    public abstract boolean isClientLoginCommand();
    public abstract boolean isClientHeartCommand();
    public abstract boolean isClientLogoutCommand();
    public abstract AbstractDataPacket writeHeartPacket();
    public abstract void parseHeader(byte[] szhead);
    public abstract int getHeaderLength();
    public abstract int getBodyLength();
    public abstract void decodePacket();
    /**
     * 字节存储顺序，true为大端，false为小端
     */
    protected boolean BigEndian = true;
    // 缓冲区
    protected byte[] buffer = new byte[PACKET_INIT_SIZE];
    // 读写位置
    protected int position;
    // 读包越界标志
    protected boolean EOP;
    // 读包的长度
    protected int readLength;
    /**
     * Scratch fields are shared by many methods and overwritten on each call; for example,
     * readInt's result passes through tempLength.
     */
    protected byte[] tempBytes;
    protected int tempLength;
    protected long tempLong;
    protected short lastShort;
    protected boolean inUse;
    protected int bodyLength;
    protected int cmd;
    protected int seq;
    public TypeConvert tc = new TypeConvert();
    /**
     * 创建一个新的Packet
     *
     * @param type 协议对应的数值
     * @return 返回对应协议的Packet对象数据
     */
    static public AbstractDataPacket allocPacket(int type) {
        switch (type) {
        case 0:
            return null;
        case 1:
            return null;
        case 2:
            return DataPacket_Speex.allocPacket();
        }
        return null;
    }

    /**
     * 在缓冲区前部预留指定个数的字节，已写入的数据后移。
     */
    public void reservedHead(int length) {
        if (length < 1) {
            return;
        }
        if (position + length > buffer.length) {
            realloc(length);
        }
        System.arraycopy(buffer, 0, buffer, length, position);
        position += length;

    }

    public void setReadLength(int length) {
        // Grows the buffer when the expected packet is longer than it. For example, readLength
        // 9000 against 8192 bytes asks for 808 more, which rounds up to 1024.
        readLength = length;
        tempLength = readLength - buffer.length;
        if (tempLength > 0) {
            realloc(tempLength);
        }
    }
    /**
     * 获取buffer的总长度，用于网络send
     */
    public int getLength() {
        return position;
    }

    public boolean isEOP() {
        return EOP;
    }

    /**
     * 扩展buffer大小
     */
    protected void realloc(int size) {
        tempLength = PACKET_EXTEND_SIZE;
        while (tempLength < size) {
            tempLength += PACKET_EXTEND_SIZE;
        }
        tempBytes = new byte[buffer.length + tempLength];
        System.arraycopy(buffer, 0, tempBytes, 0, position);
        buffer = tempBytes;
        tempBytes = null;
    }

    public void writeByte(byte n) {
        if (position + 1 > buffer.length) {
            realloc(1);
        }
        buffer[position++] = n;
    }

    public void writeShort(short n) {
        if (position + 2 > buffer.length) {
            realloc(2);
        }
        tc.short2byte(n, buffer, position);
        if (!BigEndian) {
            tc.reverse2Byte(buffer, position);
        }
        position += 2;

    }

    public void writeInt(int n) {
        if (position + 4 > buffer.length) {
            realloc(4);
        }
        tc.int2byte(n, buffer, position);
        if (!BigEndian) {
            tc.reverse4Byte(buffer, position);
        }
        position += 4;

    }

    /**
     * 先写低32位，再写高32位
     */
    public void writeInt64(long l) {
        writeInt((int) (l & 0xFFFFFFFFL));
        writeInt((int) (l >>> 32));
    }

    /**
     * Writes an int prefix of byte count plus one, then the UTF-8 bytes, then a 0 byte. "ab"
     * becomes 3, 'a', 'b', 0, and null is written as prefix 1 plus a single 0.
     */
    public void writeString(String s) {
        tempBytes = null;
        try {
            if (s == null) {
                tempBytes = EMPTY_STRING.getBytes("utf-8");
            } else {
                tempBytes = s.getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // The prefix is written before the growth check because writeInt grows the buffer on its
        // own.
        writeInt(tempBytes.length + 1);

        tempLength = tempBytes.length + 1;
        if (position + tempLength > buffer.length) {
            realloc(tempLength);
        }
        System.arraycopy(tempBytes, 0, buffer, position, tempBytes.length);
        position += tempBytes.length;
        buffer[position++] = 0;

    }

    /**
     * Raw UTF-8 bytes with no length prefix and no terminator, so the reader must know the length.
     */
    public void writeString2(String s) {
        tempBytes = null;
        try {
            if (s == null) {
                tempBytes = EMPTY_STRING.getBytes("utf-8");
            } else {
                tempBytes = s.getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        tempLength = tempBytes.length;
        if (position + tempLength > buffer.length) {
            realloc(tempLength);
        }
        System.arraycopy(tempBytes, 0, buffer, position, tempBytes.length);
        position += tempBytes.length;
    }

    /**
     * 返回可发送的byte数据
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Bounds are checked against readLength, not buffer length. On overrun position stays where it
     * is.
     */
    public byte readByte() {
        if (position + 1 > readLength) {
            readError();
            EOP = true;
            return 0;
        }
        return buffer[position++];
    }

    public short readShort() {
        if (position + 2 > readLength) {
            readError();
            EOP = true;
            return 0;
        }
        // The swap is done inside buffer itself before decoding, so the stored bytes are changed.
        if (!BigEndian) {
            tc.reverse2Byte(buffer, position);
        }
        lastShort = tc.byte2short(buffer, position);
        position += 2;

        return lastShort;
    }

    public int readInt() {
        if (position + 4 > readLength) {
            readError();
            EOP = true;
            return 0;
        }
        if (!BigEndian) {
            tc.reverse4Byte(buffer, position);
        }
        tempLength = tc.byte2int(buffer, position);
        position += 4;

        return tempLength;
    }

    public long readInt64() {
        // All 8 bytes are checked up front, so neither readInt call below can fail. The low word
        // is masked so that, for example, -1 adds 0xFFFFFFFF rather than extending its sign bit.
        if (position + 8 > readLength) {
            readError();
            EOP = true;
            return 0;
        }

        long low = readInt() & 0XFFFFFFFFL;
        tempLong = ((long) readInt() << 32) | low;
        return tempLong;
    }

    public String readString() {
        // The 4-byte prefix is consumed even when the string turns out empty. A prefix below 1
        // returns "" without setting EOP; a prefix over 64K or past readLength sets EOP.
        tempLong = readInt();
        if (tempLong < 1) {
            Log.e("AbstractDataPacket", "empty string");
            return EMPTY_STRING;
        } else if (tempLong > MAX_STRING_LENGTH) {
            readError();
            EOP = true;
            return EMPTY_STRING;
        } else if (position + tempLong > readLength) {
            readError();
            EOP = true;
            return EMPTY_STRING;
        } else {
            tempLength = position;
            position += (int) tempLong;
            try {

                // Decodes prefix minus one bytes, leaving out the trailing 0 that writeString
                // adds.
                return new String(buffer, tempLength, (int) (tempLong - 1), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                readError();
                EOP = true;
                return EMPTY_STRING;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                readError();
                EOP = true;
                return EMPTY_STRING;
            }
        }
    }

    /**
     * 检查包体是否有问题
     */
    public void packetError() {
        Log.e("AbstractDataPacket", "error check packet " + tc.toHexString(buffer, 0, readLength));
    }

    /**
     * 读取数据包错误,打印错误信息
     */
    private void readError() {
        Log.e("AbstractDataPacket", "error read packet " + tc.toHexString(buffer, 0, readLength));
    }

    public void writeSequence(int i) {
    }

    private byte version;
    private byte subVersion;

    public void setVersion(byte version) {
        this.version = version;
    }

    public void setSubVersion(byte subVersion) {
        this.subVersion = subVersion;
    }

	/**
	 * Reads the counterpart of writeNewString: an exact-length prefix and raw bytes with no
	 * terminator. It returns a copy, or null on an empty prefix or overrun, and also checks buffer
	 * length.
	 */
	protected byte[] readnewString()
	{
		if (position + 4 > readLength)
		{
			readError();
			EOP = true;
			return null;
		}
		if (!BigEndian)
		{
			tc.reverse4Byte(buffer, position);
		}
		int length = tc.byte2int(buffer, position);
		position += 4;
		if (length < 1)
		{
			Log.e("AbstractDataPacket", "empty string");
			return null;
		}
		else if (length > MAX_STRING_LENGTH || position + length > readLength || position + length > buffer.length)
		{
			readError();
			EOP = true;
			return null;
		}
		else
		{
			int offset = position;
	        byte[] buff = new byte[length];
	        position+=length;
	        System.arraycopy(buffer, offset, buff, 0, buff.length);
	        return buff;
		}		
	}
	
	/**
	 * The prefix is exactly data.length, with no terminator, unlike writeString.
	 */
	protected void writeNewString(byte[] data)
	{
		writeInt(data.length);
		tempLength = data.length;
		if (position + tempLength > buffer.length)
		{
			realloc(tempLength);
		}
		System.arraycopy(data, 0, buffer, position, data.length);
		position += data.length;
	}

	/**
     * 调试模式下打印发送包
     */
	public void logWrite(){
		// Logs only in debug builds. Sent packets are dumped up to position; received ones, below,
		// up to readLength.
		if (LanveriaApp.getApplication().isDebug()) {
            Log.d("AbstractDataPacket", "send cmd=0x" + Integer.toHexString(cmd) + " seq=" + Integer.toString(seq) + " length="
                    + Integer.toString(this.position));
            Log.d("AbstractDataPacket", "send" + tc.toHexString(buffer, 0, position));
        }
	}
	/**
     * 调试模式下打印接收包
     */
	public void logRead(){
		if (LanveriaApp.getApplication().isDebug()) {
            Log.d("AbstractDataPacket", "recv cmd=0x" + Integer.toHexString(cmd) + " seq=" + Integer.toString(seq) + " length="
                    + Integer.toString(this.readLength));
            Log.d("AbstractDataPacket", "recv" + tc.toHexString(buffer, 0, readLength));
        }
	}
	/**
	 * 获取协议号
	 * @return 协议号
	 */
	public int getCmd() {
		return cmd;
	}
	/**
	 * 获取readLength
	 */
	public int getReadLength() {
		return readLength;
	}
}
