/*
 * Base for cached resource models: reads the common header, can check leading and trailing magic
 * ints, and unpacks the body that subclasses parse. Building from a StreamSource loads without
 * magic checks, from a filename finds the stream through ResourceCache and checks both, and the
 * no-argument form leaves the model empty. A subclass load must call readHeader first and read its
 * fields from the stream it returns.
 */
package com.cyvetra.engine.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.engine.callback.Marker;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Compression;

/**
 * 资源模型基类
 */
public abstract class BaseModel {
	/**
	 * Read by isEmpty, which ActionData.draw and AnimationModel check before touching data.
	 */
	private boolean empty;
	private Marker owner;
	
	/**
	 * Total length from the header; it grows after decompression so getBodyLength matches the
	 * unpacked body.
	 */
	public int length;
	public String id;
	public byte kind;
	/**
	 * Bit 0x40 marks a compressed body, bit 0x20 a body XORed with the id's bytes.
	 */
	public byte flags;
	public byte revision;
	
	public BaseModel() {
		this.empty = true;
	}
	
	public BaseModel(StreamSource source) {
		this.empty = false;
		try {
			this.load(source, false);
		} catch(Exception ex) {
			// Failures are logged, not rethrown, so construction still returns an object.
			AppLog.logException("初始化Model " + id + " 错误.", ex);
		}
	}
    public BaseModel(String filename) {
        this.empty = false;
        StreamSource source = null;
        try {

            source = ResourceCache.findResourceStream(filename);
            this.load(source, true);
			
        } catch(Exception ex) {
            AppLog.logException("初始化Model " + id + " 错误", ex);
        }finally {
            source.close();
        }
    }

    protected final DataInputStream readHeader(DataInputStream reader) throws IOException {
        this.length = reader.readInt();
        this.id = reader.readUTF();
        this.kind = reader.readByte();
        this.flags = reader.readByte();
        this.revision = reader.readByte();

        // The body is read in full before decoding; a stream that ends early throws EOFException.
        byte[] data = new byte[getBodyLength()];
        reader.readFully(data);

        // 先解压缩后解密
        if((flags & 0x40) == 0x40) {
            data = Compression.decompress(data, data.length);
            // E.g. a 79-byte body unpacking to 200 bytes adds 121 to length, so getBodyLength then
            // returns 200.
            length += data.length - getBodyLength();
        }
        if((flags & 0x20) == 0x20) {
            byte[] bytesKey = this.id.getBytes("UTF-8");
            for(int i = 0; i < data.length; i++) {
                // An id with no bytes leaves the data unchanged and avoids a modulo by zero.
                if(bytesKey.length != 0) {
                    data[i] ^= (byte)bytesKey[i % bytesKey.length];
                }
            }
        }
        reader=new DataInputStream(new ByteArrayInputStream(data));
        return reader;
    }

	public abstract int getMagic();
	
	public void releaseResource() {
		ResourceCache.instance.remove(this.id);
	}
	
	public abstract void dispose();
	
	protected abstract void load(StreamSource source) throws IOException;
	
	/**
	 * 加载资源，createMode为true时校验文件头和文件尾
	 */
	protected void load(StreamSource source, boolean createMode) {
		try {
			DataInputStream reader = new DataInputStream(source.getStream());
			
			// An exhausted stream is logged and the empty flag is left as it was.
			if(reader.available() == 0) {
				AppLog.error(this, "加载失败，文件为空： " + source.getSource().path());
			} else {
				if(createMode) {
					int header = reader.readInt();
					if(header != this.getMagic()) {
						throw new Exception("文件头错误:" + header);
					}
				}
				
				this.load(source);
				
				if(createMode) {
					int tail = reader.readInt();
					if(tail != this.getEndMagic()) {
						throw new Exception("文件尾错误:" + tail);
					}
				}

				this.empty = false;
			}
		}catch(Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	public final void setOwner(Marker owner) {
		this.owner = owner;
	}
	
	public abstract int getEndMagic();
	
	public final int getBodyLength() throws UnsupportedEncodingException {
		// 总长度减去头部各字段的长度
		return this.length - 8 - 4 - 2 - this.id.getBytes("UTF-8").length - 1 - 1 - 1;
	}
	
	public final boolean isEmpty() {
		return this.empty;
	}
	
	@Override
	public String toString() {
		return super.toString() + "^id=" + this.id;
	}

	// 原样抛出异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so checked exceptions escape
		// undeclared; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
