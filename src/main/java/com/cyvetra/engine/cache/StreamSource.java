package com.cyvetra.engine.cache;

import com.badlogic.gdx.files.FileHandle;
import com.cyvetra.util.AppLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds a file handle and/or an input stream to read data from.
 *
 */
public final class StreamSource {

	/** file handle the data stream was opened from, or null **/
	private FileHandle source;
	
	/** initial data stream, or null **/
	private InputStream stream;
	
	/**
	 * Default instantiation
	 */
	public StreamSource() {
		super();
	}
	
	/**
	 * Constructor that accepts a file handle and opens the initial stream
	 * from it.
	 * 
	 * @param con
	 */
	public StreamSource(final FileHandle con) {
		super();
		source = con;
		if ( stream == null ) {
			stream = openStream();
		}
	}
	
	/**
	 * Constructor wrapping an already opened stream.
	 * 
	 * @param stream
	 */
	public StreamSource(final InputStream stream) {
		super();
		this.stream = stream;
	}
	
	/**
	 * @return the source
	 */
	public final FileHandle getSource() {
		return source;
	}
	
	/**
	 * @return the stream
	 */
	public final InputStream getStream() {
		return stream;
	}
	
	/**
	 * @return a new stream read from the file handle if it is set and exists,
	 *      or null. 
	 */
	public final InputStream openStream() {
		return ((source != null) && (source.exists())) ? 
						source.read() : null;
	}
	
	/**
	 * @return internal stream wrapped in a DataInputStream, or null
	 */
	public final DataInputStream asDataStream() {
		return (stream != null) ? new DataInputStream(this.stream) : null;
	}
	
	/**
	 * @return true unless the file handle exists or a stream is held
	 */
	public final boolean isEmpty() {
		boolean empty = true;
		if ( (source != null) || (stream != null) ) {
			if ( (source != null) && source.exists() ) {
				empty = false;
			} else if ( stream != null ) {
				empty = false;
			}
		}
		
		return empty;
	}
	
	/**
	 * Drops the file handle and closes the held stream, if any.
	 */
	public final void close() {
		source = null;
		if ( stream != null ) {
			try {
				stream.close();
			} catch (IOException e) {
				AppLog.logException(this, "", e);
			}
			stream = null;
		}
	}
	
}
