/*
 * Keeps a resource's whole decoded body as a byte array, with its own magic and end values.
 */
package com.cyvetra.engine.data;

import java.io.DataInputStream;
import java.io.IOException;
import com.cyvetra.engine.cache.StreamSource;

/**
 * 二进制文件
 */
public final class RawModel extends BaseModel {

	private byte[] bytes;
	
	public RawModel() {
		super();
	}
	
	public RawModel(StreamSource source) {
		super(source);
	}

	@Override
	public final int getMagic() {
		return 1112757325;
	}
	
	@Override
	protected final void load(StreamSource source) throws IOException {
		DataInputStream reader =  super.readHeader(source.asDataStream());

        // getBodyLength is read after readHeader, so it already reflects any decompression.
        this.bytes = new byte[super.getBodyLength()];
        reader.read(this.bytes);
	}
	/**
	 * 加载资源，createMode为true时跳过文件头和文件尾
	 */
	@Override
	protected final void load(StreamSource source, boolean createMode) {
		try {
			DataInputStream reader = new DataInputStream(source.getStream());
			
			if(createMode) {
				reader.readInt();
			}
			this.load(source);
			
			if(createMode) {
				reader.readInt();
			}
		}catch(Throwable ex) {
			// Any failure, checked or not, is rethrown unwrapped.
			throw sneakyThrow(ex);
		}
	}
	
	@Override
	public final int getEndMagic() {
		return 1111838276;
	}
	
	@Override
	public final void dispose() {
        this.bytes = null;
	}

	// 原样抛出异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
