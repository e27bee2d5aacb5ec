package com.cyvetra.collect;

import com.cyvetra.util.AppLog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Simple property bag that may be used to hold and store object data. Only one value
 * can be set per instance of a key (like a map).
 */
public final class PropertyBag {
    
    /** hashtable instance holding properties **/
    private Hashtable table;    
    
    /**
     * Default instantiation
     */
    public PropertyBag() {
        table = new Hashtable();
    }
    
    /**
     * Private constructor
     * 
     * @see copyInto
     * 
     * @param ht
     */
    private PropertyBag(final Hashtable ht) {
        table = ht;
    }
    
    /**
     * Copy the contents of this property bag into another instance having the same
     * keys and values pointing to the same object references.
     * 
     * @param toPropBag
     */
    public final PropertyBag copyInto(PropertyBag toPropBag) {
        if ( toPropBag == null ) {
            toPropBag = new PropertyBag(table);
        }
        
        if ( table != null ) {
            //  instantiate a fresh instance within the object provided and copy contents
            toPropBag.table = new Hashtable();
            final Enumeration e = table.elements();
            final Enumeration k = table.keys();
            while (k.hasMoreElements()) {
                final Object key = k.nextElement();
                final Object val = e.nextElement();
                toPropBag.table.put(key, val);
            }
        }
        
        return toPropBag;
    }
    
    /**
     * Remove an entry within the contained Hashtable.
     * 
     * @param key
     */
    public final void remove(final Object key) {
        if ( table != null ) {
            table.remove(key);
        }
    }
    
    /**
     * Set double precision floating point number within the internal table.
     * 
     * @param key
     * @param value
     */
    public final void setDouble(final Object key, final double value) {
        put(key, new Double(value));
    }
    
    /**
     * Set an integer value within the internal table.
     * 
     * @param key
     * @param value
     */
    public final void setInt(final Object key, final int value) {
        put(key, new Integer(value));
    }
    
    /**
     * Set a long value within the internal table.
     * 
     * @param key
     * @param value
     */
    public final void setLong(final Object key, final long value) {
        put(key, new Long(value));
    }
    
    /**
     * Put an object within the internal table
     * 
     * @param key
     * @param value
     */
    public final void put(final Object key, final Object value) {
        if ( table != null ) {
            table.put((String)key, value);
        }
    }
    
    /**
     * Set a string value within the internal table.
     * 
     * @param key
     * @param value
     */
    public final void setString(final Object key, final String value) {
        put(key, value);
    }
    
    /**
     * Retrieve a stored value as string if it was saved as Object.
     * 
     * @param key
     * @return
     */
    public final String getString(final Object key) {
        final Object obj = get(key);
        return (obj != null) ? obj.toString() : "";
    }
    
    /**
     * Retrieve a stored integer value.
     * 
     * @param key
     * @return
     */
    public final int getInt(final Object key) {
        final Object obj = get(key);
        int retValue = -1;
        if ( obj instanceof Long ) {
            AppLog.debug(this, "long cast to int");
            retValue = ((Long)obj).intValue();
        } else {
            final Integer ret = (Integer) obj;
            retValue = (ret == null) ? -1 : ret.intValue();
        }
        return retValue;
    }
    
    /**
     * Raw retrieval operation.
     * 
     * @param key
     * @return
     */
    public final Object get(final Object key) {
        if ( table != null ) 
            return table.get(key);
        else
            return null;
    }
    
    /**
     * Predicate that indicates whether specified key is known.
     * 
     * @param key
     * @return
     */
    public final boolean has(final Object key) {
        if ( table != null )
            return table.containsKey(key);
        else
            return false;
    }
}
