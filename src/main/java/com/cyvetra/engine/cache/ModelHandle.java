package com.cyvetra.engine.cache;

import com.cyvetra.engine.data.BaseModel;

/**
 * Simple handle wrapping the model and ref info.
 * 
 *
 */
public final class ModelHandle {

	/**
	 * Reference model entry
	 */
	private BaseModel model;
	
	/**
	 * current # of refs assigned to model
	 */
	private int refCount = 1;
	
	/**
	 * Total refs assigned to the model
	 */
	private int totalRefs = 1;
	
	/**
	 * System time from when last ref was released
	 */
	private long idleSince;
	
	/**
	 * Default instantiation
	 * 
	 * @param aModel
	 */
	public ModelHandle(final BaseModel aModel) {
		if ( aModel == null ) {
			throw new IllegalArgumentException("aModel must not be null");
		}
		
		model = aModel;
	}
	
	/**
	 * Assigns an additional reference to the model wrapped by this object
	 */
	public final void retain() {
		refCount++;
		totalRefs++;
	}
	
	/**
	 * Removing a ref of wrapped model.  modifies the idle since time if the
	 * ref counter has hit 0
	 */
	public final void release() {
		refCount--;
		if ( refCount == 0 ) {
			idleSince = System.currentTimeMillis();
		}
	}
	
	/**
	 * @return the refCount
	 */
	public final int getRefCount() {
		return refCount;
	}
	
	/**
	 * Resets the current reference count to zero.
	 */
	public final void clearRefs() {
		refCount = 0;
	}
	
	/**
	 * @return the system time at which the last ref was released
	 */
	public final long getIdleSince() {
		return idleSince;
	}

	/**
	 * @return the totalRefs
	 */
	public final int getTotalRefs() {
		return totalRefs;
	}
	
	/**
	 * @return the internal model reference
	 */
	public final Object getModel() {
		return model;
	}
	
}
