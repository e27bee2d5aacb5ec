package com.cyvetra.collect;

/**
 * Simple interface to assist in iterating over <class>EntryList</class>
 *
 */
public interface ElementFilter {
    
    /**
     * Invoked from <class>EntryIterator</class> for each candidate element.
     * A return value of <code>0</code> skips the current element; any other
     * value keeps it.
     * 
     * @return <code>0</code> to skip the current element
     */
    public int acceptCode();
    
}
