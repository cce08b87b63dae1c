/*
 * Static helpers for two-byte big-endian length headers, UTF-8 encoding, comma-separated hex dumps
 * and cutting a host string at its first ";".
 */
package com.lanveria.entity.voice.socket.base;

/**
 * 一个工具类
 */
public final class OpenUtil {
	/**
	 * 将数组长度写入byte[0]和byte[1]
	 */
	public static void toMsgBytes(byte[] buf) {
		// The length is cast to short and written high byte first, so length 300 gives 0x01, 0x2C.
		short value = (short) buf.length;
		buf[0] = (byte) ((value >>> 8) & 0xff);
		buf[1] = (byte) ((value >>> 0) & 0xff);
	}

	/**
	 * 将value写入byte[index]到byte[index+1]
	 */
	public static void toHeadBytes(byte[] buf, int index, short value) {
		buf[index] = (byte) ((value >>> 8) & 0xff);
		buf[index + 1] = (byte) ((value >>> 0) & 0xff);
	}

	/**
	 * 返回String utf8的byte数组
	 * 
	 * @param s
	 * @return byte[]
	 */
	public static byte[] getUTF8Bytes(String s) {
		byte[] b;
		if (s == null) {
			return null;
		} else {
			try {
				b = s.getBytes("UTF-8");
			} catch (Exception e) {
				try {
					b = s.getBytes("utf-8");
				} catch (Exception ex) {
					b = s.getBytes();
				}
			}
		}
		return b;
	}

	/**
	 * 将给定的buff转换为HexString
	 * 
	 * @param buff
	 * @return String
	 */
	public static String toHexString(byte[] buff) {
		if (buff == null) {
			return null;
		}
		String ret = "";
		for(int i=0; i<buff.length; i++){
			// Bytes are unsigned, lowercase and unpadded, each followed by a comma: {0x0A, 0xFF}
			// gives "a,ff,".
			ret += Integer.toHexString(buff[i]&0xff)+",";
		}
		return ret;
	}
	
	// 取第一个";"之前的部分
	public static String getRealIP(String ip){
		if(ip == null){
			return null;
		}else{
			int index = ip.indexOf(";");
			if(index != -1){
				return ip.substring(0, index);
			}else{
				return ip;
			}
		}
	}
}
