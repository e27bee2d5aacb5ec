package com.cyvetra.collect;

/**
 * Simple itemized list type
 *
 */
public interface ListNode {
    
    /**
     * Set the next sequential node
     * 
     * @param nxt
     */
    public void setNext(final ListNode nxt);
    
    /**
     * Set the previous sequential node
     * 
     * @param prev
     */
    public void setPrev(final ListNode prev);
    
    /**
     * @return the next sequential node
     */
    public ListNode getNext();
    
    /**
     * @return the previous sequential node in this list
     */
    public ListNode getPrev();
    
}
