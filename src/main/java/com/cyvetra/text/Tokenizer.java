package com.cyvetra.text;

import java.util.NoSuchElementException;

/**
 * Lightweight string tokenizer similar to <code>java.util.StringTokenizer</code>.
 *
 */
public final class Tokenizer {

	/** text being tokenized **/
    private String text;

    /** current position being examined within the inner text **/
    private int position;

    /** maximum allowed position for the text being examined **/
    private int length;

    /** start of the next token as found by hasMoreTokens(), or -1 **/
    private int markedPos; 

    /** maximum delimiter indexed within the string argument **/
    private char maxDelimiter; 

    /** primary delimiters registered at creation time **/
    private String delimiters;

    /** flag for returning delimiters separately from result texts **/
    private boolean returnDelims;

    /** flag forcing nextToken() to ignore the marked position **/
    private boolean pending;
    
    /**
     * Constructor used by the 2-arg version.
     * 
     * @param str
     * @param delim
     * @param b
     */
    private Tokenizer(final String str, final String delim, final byte b) {
        position = 0;
        markedPos = -1;
        pending = false;
        text = str;
        length = text.length();
        delimiters = delim;
        returnDelims = false;
        computeMaxDelimiter();
    }

    /**
     * Public constructor which takes a String expression and populates internal
     * buffers for future <code>nextToken</code> invocations. 
     * @param str
     * @param delim
     */
    public Tokenizer(final String str, final String delim) {
        this(str, delim, (byte) 0);
    }

    /**
     * base implementation of finding the next contained token.
     * 
     * @param pos
     * @return
     */
    private int findDelimiter(int pos) {
        int i = pos;
        while (i < length) {
            int c = text.charAt(i);
            if ( (c <= maxDelimiter) && (delimiters.indexOf(c) >= 0) ) {
                break;
            }
            i++;
        }
        if (returnDelims && (pos == i)) {
            int c = text.charAt(i);
            if ( (c <= maxDelimiter) && (delimiters.indexOf(c) >= 0) ) {
                i++;
            }
        }
        return i;
    }

    /**
     * Skip any delimiter patterns within the text indexed from 
     * the seeded position as indicated by <code>pos</code>.
     *  
     * @param pos
     * @return
     */
    private int skipDelimiters(final int pos) {
        if (delimiters == null) {
            throw new NullPointerException();
        }
        int i = pos;
        while ((!returnDelims) && (i < length)) {
            int c = text.charAt(i);
            if ( (c > maxDelimiter) || (delimiters.indexOf(c) < 0) ) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Finds and marks up the highest valued delimiter char
     * in the internal string.
     */
    private void computeMaxDelimiter() {
        if ( delimiters != null ) {
            char maxch = 32;
            for (int i = 0; i < delimiters.length(); i++) {
                if (maxch < delimiters.charAt(i)) {
                    maxch = delimiters.charAt(i);
                }
            }
            maxDelimiter = maxch;
        } else {
            maxDelimiter = 32;
        }
    }

    /**
     * Iterate through and return the count of the 
     * <strong>total</strong> tokens remaining within the current
     * string instance.
     * 
     * @return
     */
    public final int countTokens() {
        int nextPos = position, count = 0;
        while (nextPos < length) {
            nextPos = skipDelimiters(nextPos);
            if (nextPos >= length) {
                break;
            }
            nextPos = findDelimiter(nextPos);
            ++count;
        }
        return count;
    }

    /**
     * Predicate that indicates whether the string expression contains 
     * any additional tokens
     * 
     * @return
     */
    public final boolean hasMoreTokens() {
        markedPos = skipDelimiters(position);
        return (markedPos < length);
    }

    /**
     * Looks for the next token available within the current string. If
     * a marked position is found by a preceding <code>hasMoreTokens()</code>
     * call, nextToken() jumps to that presumably correct starting position.
     * @return
     */
    public final String nextToken() {
        /** use the position marked by hasMoreTokens() unless none is set or pending **/
        position = (markedPos < 0 || pending) ? skipDelimiters(position) : markedPos;
        pending = false;
        markedPos = -1;

        if (position >= length) {
            throw new NoSuchElementException();
        }
        final int start = position;
        
        position = findDelimiter(position);
        
        return text.substring(start, position);
    }

}
