package com.cyvetra.collect;

/**
 * Simple doubly-linked list keeping head and tail references.
 * 
 * @see ListNode
 *
 */
public final class EntryList {
    
    /** Head entry / Tail entry internal ref to last node */
    private ListNode head, tail;   
    
    /** internally updated size of the linked list */
    private int size;      
    
    /**
     * Package-level access to the head of the given list.
     * 
     * @param aList
     * @return the head reference to the entry list indicated
     */
    static ListNode getHeadOf(final EntryList aList) {
        return aList.head;
    }
    
    /**
     * Instantiate an entry iterator for this object and invoke
     * its reset operation.
     * 
     * @return the element iteration to use to enumerate the elements in this list
     */
    public final EntryIterator iterator(final ElementFilter elemFilter) {
        return new EntryIterator(this, this, elemFilter, (byte) 0);
    }
    
    /**
     * @return the reference to the head node
     */
    public final ListNode getHead() {
        return head;
    }
    
    /**
     * Append an entry to the list indicated by the outer object.
     * Previous/Next references are updated, and global inner structure
     * is updated as appropriate (tail ref / list size).
     * 
     * @param nthEntry nodal item to append to last position
     */
    public final void append(final ListNode nthEntry) {
        if ( nthEntry != null ) {
            if ( head == null ) {
                tail = head = nthEntry;
                nthEntry.setPrev(null);
                size = 1;
            } else {
                nthEntry.setPrev(tail);   // tail ref
                tail.setNext(nthEntry);    // old tail's new nextitem is the appended one
                tail = nthEntry;           // new tail
                size++;
            }
            nthEntry.setNext(null);              // new tail's nextptr is null
        }
    }
    
    /**
     * Inserts the entry directly before the given position node, which must be
     * part of this list. If the list is empty or no position is given, the entry
     * is appended instead.
     * 
     * @param nthEntry
     * @param position
     */
    public final void insertAfter(final ListNode nthEntry, final ListNode position) {
        if ( (head == null) || (position == null) ) {
            append(nthEntry);
            return;
        }
        
        // look-up
        boolean found = true;
        ListNode tmpHead = position;
        while ((tmpHead != null) && (tmpHead != head)) 
            tmpHead = tmpHead.getPrev();
        found = tmpHead != null;
        
        if ( !found ) {
            throw new IllegalArgumentException();
        }
        
        final ListNode tmpNth = position.getPrev();
        position.setPrev(nthEntry);
        nthEntry.setPrev(tmpNth);
        nthEntry.setNext(position);
        if ( tmpNth != null ) { // position has a predecessor, link it to the new entry
            tmpNth.setNext(nthEntry);
        } else {                // or position is head
            head = nthEntry;
        }
        
        size++;
    }
    
    /**
     * @return the last ref of this linked list
     */
    public final ListNode getTail() {
        return tail;
    }
    
    /**
     * Unlinks / removes the element specified from this collective object 
     * 
     * @param unlinkItem
     */
    public final void remove(final ListNode unlinkItem) {
        ListNode tmp, _head = head;
        while (_head != null) {
            tmp = _head.getNext();
            if (_head == unlinkItem) {
                if ( _head == head ) {
                    head = tmp;
                }
                if ( _head == tail ) {
                    tail = _head.getPrev();
                }
                if ( _head.getPrev() != null ) {
                    _head.getPrev().setNext(_head.getNext());
                }
                if ( _head.getNext() != null ) {
                    _head.getNext().setPrev(_head.getPrev());
                    _head.setNext(null);
                }
                _head.setPrev(null);
                size--;
                break;
            }
            _head = tmp;
        }
    }
    
    /**
     * @return the current size / total item count.
     */
    public final int getSize() {
        return size;
    }
    
    /**
     * Converts the list into an array and returns it.
     * 
     * Note: does not dequeue items 
     * @return
     */
    public final ListNode[] toArray() {
        ListNode[] nodes = new ListNode[size];
        ListNode head = this.head;
        int idx = 0;
        while ( head != null ) {
            nodes[idx++] = head;
            head = head.getNext();
        }
        return nodes;
    }
    
}
