/*
 * Represents one protocol message and converts it to and from the wire frame: eight ASCII digits
 * giving the compressed length, then that many compressed bytes that inflate to a UTF-8 JSON
 * array. parse fills the static headerBuffer, reads the body in 1024-byte chunks or in one pass
 * into bodyBuffer, then decompresses it into body. getCommand and getCode parse the body lazily
 * and cache the command and JsonArray, which getJsonArray and getData read, so one of them must
 * run first. The static buffers are shared by every parse call.
 */
package com.cyvetra.net;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.json.JsonParser;
import com.cyvetra.connection.PacketException;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Compression;
import com.cyvetra.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import junit.framework.Assert;

/**
 * 具体的与服务器通讯的包格式.
 * 
 * 包格式:
 * 八个字节用字符串表示压缩后内容的长度,后面是压缩后的包的文本内容
 * [长度的ascii字符串]  [压缩后的包的文本内容]
 */
public class Packet {
	/** 收包时存放包头长度的缓存 */
	public static byte headerBuffer[] = new byte[8];
	/** 收包时的临时缓存,用于存放分块的包内容的缓存 */
	public static byte bodyBuffer[] = new byte[1024];
	/**
	 * @Fields body : 包的内容
	 */
	private String body;
	/**
	 * @Fields command : 包的命令
	 */
	private String command;
	/**
	 * @Fields parser : json解析类
	 */
	private JsonParser parser;
	/**
	 * @Fields jsonArray : JsonArray包的内容
	 */
	private JsonArray jsonArray;

	/**
	 * Reads one byte at a time and normally returns len. An IOException on the first byte
	 * propagates, and a later one returns the count read so far. A -1 before the last index does
	 * not stop the loop; -1 at the last index returns -1 if that index is 0 and the index
	 * otherwise.
	 */
	private static int readInto(InputStream in, byte buffer[],
			int len) throws IOException {
		int i = len;

		for (int j = 0; j < len; j++) {
			int k;
			try {
				k = in.read();
			} catch (IOException ioexception) {
				if (j == 0) {
					throw ioexception;
				}

				i = j;
				break;
			}

			if (k == -1) {
				if (j != len - 1) {
					continue;
				}

				if (j == 0) {
					i = -1;
				} else {
					i = j;
				}
				break;
			}

			buffer[j + 0] = (byte) k;
		}

		return i;
	}

	/**
	 * 解析接收过来的包
	 */
	public static final Packet parse(DataInputStream dis) throws IOException {
		try {
			Packet packet = new Packet();
			try {
				int len = 0;
				// Loops because a single read may fill fewer than eight bytes; -1 marks end of
				// stream.
				while (len < headerBuffer.length) {
					int n = dis.read(headerBuffer, len, headerBuffer.length - len);
					if (n == -1) {
						len = -1;
						break;
					}
					len += n;
				}
				if (len == -1) {
					throw new PacketException("协议文件头长度读取错误");
				}
				// The eight bytes are read as a decimal number, so "00000123" gives 123; other
				// text jumps to the NumberFormatException handler.
				int length = Integer.parseInt(new String(headerBuffer));
				// Large bodies are read in chunks: for length 2500 with full reads, the loop asks
				// for 1024, 1024, then 452, and stops when the remainder reaches 0.
				if (length > 1024) {
					int totalLength = 0;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int currentLength = 1024;
					while (currentLength != 0) {
						int readLength = dis.read(bodyBuffer, 0, currentLength);
						if (readLength == -1) {
							break;
						}
						bos.write(bodyBuffer, 0, readLength);
						totalLength += readLength;
						if (length - totalLength > 1024) {
							currentLength = 1024;
						} else {
							currentLength = length - totalLength;
						}
						// A zero-byte read ends the loop so it cannot spin without progress.
						if (readLength == 0) {
							break;
						}
					}

					byte[] data = bos.toByteArray();
					byte adata[] = Compression.decompress(data, data.length);
					if (adata != null) {
						String s = new String(adata, "UTF-8");
						AppLog.debug(packet, String.format("收包时，当大于默认缓冲区并且开始合并包:%s", s));
						// A short read makes junit's Assert throw AssertionFailedError, which the
						// outer catch rethrows unchanged.
						Assert.assertEquals(totalLength, length);
						packet.body = s;
						return packet;
					}
					return null;
				}
				// Bodies of up to 1024 bytes go into bodyBuffer; realLength can be smaller than
				// length.
				int realLength = readInto(dis, bodyBuffer, length);
				if (realLength == -1) {
					throw new PacketException("读取协议内容发生错误");
				}

				byte[] decompressed = Compression.decompress(bodyBuffer, realLength);
				if (decompressed != null) {
					packet.body = new String(decompressed, "UTF-8");
					AppLog.debug(packet, "收包的包:" + packet.body);
					try {
						// getCommand serves as a check that the text parses; if it fails and bytes
						// are missing, the rest is read and the whole body is decompressed again.
						packet.getCommand();
					} catch (DataException _e) {
						AppLog.debug(packet, String.format("收到的包无法解析:%s", packet.body));
						int remainderLength = length - realLength;
						if (remainderLength > 0) {
							// readChunk makes a single read, so remainderBuffer may be shorter
							// than remainderLength.
							byte[] remainderBuffer = readChunk(dis, remainderLength);
							byte[] _rs = new byte[length];
							System.arraycopy(bodyBuffer, 0, _rs, 0, realLength);
							System.arraycopy(remainderBuffer, 0, _rs, realLength,
									remainderBuffer.length);
							byte _cs[] = Compression.decompress(_rs, _rs.length);
							if (_cs != null) {
								packet.body = new String(_cs, "UTF-8");
							} else {
								return null;
							}
						} else {
							_e.printStackTrace();
						}
					}
					return packet;
				}
			} catch (NumberFormatException _ne) {
				// After a bad header, up to 1024 more bytes are read only to log their
				// decompressed text, and parse returns null.
				byte[] _bc = readChunk(dis, 1024);
				if (_bc != null) {
					byte decompressed[] = Compression.decompress(_bc, _bc.length);
					if (decompressed != null) {
						AppLog.error(packet, "解包时出现 :java.lang.NumberFormatException:" + new String(decompressed, "UTF-8"));
					}
				} else {
					AppLog.error(packet, "解包时出现 :java.lang.NumberFormatException:");
				}
			}
			return null;
		} catch (Throwable thrown) {
			// Any Throwable, checked or not, leaves parse unwrapped.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * 读取指定长度BYTE数组
	 */
	private static byte[] readChunk(DataInputStream dis, int len) {
		// Makes one read and returns the bytes it got, an empty array at end of stream, or null if
		// the read throws.
		byte[] data = new byte[len];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int _lb = dis.read(data);
			if (_lb != -1) {
				bos.write(data, 0, _lb);
			}
			return bos.toByteArray();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException _ie) {
				_ie.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 设置发送的包之前的头部包的字节长度的内容
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public byte[] encode() throws UnsupportedEncodingException {

		// body must be set; this produces the same frame that parse reads.
		byte compressed[] = Compression.compress(body.toString()
				.getBytes("UTF-8"));
		byte result[] = new byte[compressed.length + 8];
		System.arraycopy(Utils.padToEightBytes(Integer.toString(compressed.length)), 0,
				result, 0, 8);
		System.arraycopy(compressed, 0, result, 8, compressed.length);
		return result;
	}

	/**
	 * 获取包的内容
	 */
	public final String getBody() {
		return body;
	}

	/**
	 * 设置包的内容
	 */
	public final void setBody(String string) {
		body = string;
	}

	/**
	 * 获取包的命令行
	 */
	public final String getCommand() throws DataException {
		// The first call parses body and caches the command and JsonArray, and later calls return
		// the cached command.
		String result = "";
		if (command != null)
			result = command;
		else {
			parser = new JsonParser(body);
			jsonArray = (JsonArray) parser.nextValue();
			command = jsonArray.getString(0);
			result = command;
		}
		return result;
	}

	/**
	 * 获得包的code码
	 */
	public final int getCode() throws DataException {
		int rs = 0;
		if (jsonArray != null) {
			// The result code is element index 5 of the array.
			rs = jsonArray.getInt(5);
		} else {
			parser = new JsonParser(body);
			jsonArray = (JsonArray) parser.nextValue();
			command = jsonArray.getString(0);
			rs = jsonArray.getInt(5);
		}
		return rs;
	}

	/**
	 * 包为jsonArray，返回包的内容
	 */
	public final JsonArray getJsonArray() {
		// Returns null until getCommand or getCode has parsed the body.
		return jsonArray;
	}

	/**
	 * 获得包的数据内容
	 */
	public final DataObject getData() {

		DataObject dataObj = null;
		try {
			// Element 6 is a string holding a JSON object; any failure, including an unparsed
			// packet, gives null.
			String str = (String) jsonArray.get(6);
			dataObj = (DataObject) new JsonParser(str).nextValue();
		} catch (Exception _e) {
			_e.printStackTrace();
		}
		return dataObj;
	}

	@Override
	public String toString() {
		// Always returns an empty string.
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	// 不声明受检异常,原样抛出读取时发生的异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so checked exceptions escape
		// without being declared; the return type lets callers write throw.
		throw (T) thrown;
	}

}
