package com.cyvetra.collect;

import java.util.NoSuchElementException;

/**
 * Iterates over the nodes of an <class>EntryList</class>, optionally
 * skipping nodes rejected by a filter.
 */
public final class EntryIterator {
    
    /**
     * List object that created this iterator
     **/
    final EntryList owner;
    
    /** 
     * List being enumerated by this object. 
     **/
    final EntryList list;
    
    /** 
     * Recently examined element **/
    private ListNode current; 
    private ListNode scratch;   
    
    /**
     * Look-ahead node found by hasNext, or null
     */
    private ListNode nextEntry; 
    
    /** 
     * Iteration position, initialized to -1 at construction time
     */
    private int position;   
    
    /** 
     * Flag cleared at reset time
     **/
    private boolean modified; 
    
    /** 
     * Set once the end of the list has been reached
     **/
    private boolean done;    
    
    /** 
     * optional filter ref 
     **/
    private ElementFilter filter;     
    
    /**
     * Default instantiation, private, only called from outer object 
     * so keep the creation local.
     * 
     * @param listObj
     * @param list
     * @param elemFilter
     */
    private EntryIterator(final EntryList listObj, final EntryList list, final ElementFilter elemFilter) {
        owner = listObj;
        this.list = list;
        position = -1;
        filter = elemFilter;
        position = -1;
        reset();
    }
    
    /**
     * Package-level constructor used by the owning list.
     * 
     * @param listObj
     * @param list
     * @param elemFilter
     * @param unused
     */
    EntryIterator(final EntryList listObj, final EntryList list, final ElementFilter elemFilter, final byte unused) {
        this(listObj, list, elemFilter);
    }
    
    /**
     * Finds the node following the current one, skipping nodes
     * the filter rejects.
     * 
     * @return
     */
    private ListNode findNext() {
        // head obj
        ListNode nextObj = done ? null : ((current == null) ? EntryList.getHeadOf(list) : current.getNext());
        
        // if a dynamic filter is used, apply it (0 means skip)
        if ( filter != null ) {
            while ( (nextObj != null) && (filter.acceptCode() == 0) )
                nextObj = nextObj.getNext();
        }
        
        // if nextObj is null, set done to true and return null else return element
        done = nextObj == null;
        return nextObj;
    }
    
    /**
     * Fetch next value by inspecting the next cached entry if it exists, or
     * by invoking findNext which will move the current iter. pointer.
     * 
     * @return
     */
    public final ListNode next() {
        // use the entry cached by hasNext if present
        ListNode nthEntry = (nextEntry != null) ? nextEntry : findNext();
        if ( nthEntry == null ) {
            throw new NoSuchElementException();
        }
        
        current = nthEntry;
        nextEntry = scratch = null;
        
        return current;
    }
    
    /**
     * Basic predicate to determine whether the structure has further entries to
     * examine.
     * 
     * @return
     */
    public final boolean hasNext() {
        if ((!done) && (nextEntry == null)) {
            nextEntry = findNext();
            if (nextEntry == null) {
                done = true;
            }
        }
        return (done) ? false : nextEntry != null;
    }
    
    /**
     * Restart iteration from the head element and clears any extra state.
     */
    public final void reset() {
        nextEntry = scratch = current = null;
        modified = done = false;
    }
    
}
