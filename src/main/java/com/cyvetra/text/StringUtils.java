package com.cyvetra.text;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Simple app-local string utilities based on String Java SE class and
 * array enumeration.
 * 
 *
 */
public final class StringUtils {
    
    public static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    private static final Date startDate = new Date();
    
    /**
     * Returns the elements of the array parameter joined together and
     * wrapped in square brackets. If the parameter is not a supported
     * array type, "[]" is returned.
     * 
     * @param obj
     * @return
     */
    public static final String formatArray(final Object obj) {
        return ("[").concat(joinElements(obj, ", ")).concat("]");
    }
    
    /**
     * Returns the string representations of the array parameter's elements
     * joined by the separator. If the parameter is not a supported array
     * type, an empty string is returned.
     * 
     * @param obj
     * @param separator
     * @return
     */
    private static String joinElements(final Object obj, final String separator) {
        final StringBuffer sb = new StringBuffer("");
        if ( obj instanceof byte[] ) {
            byte[] o = (byte[])obj;
            for (int i = 0, len = o.length; i < len; i++) {
                sb.append(o[i]).append( i == (len - 1) ? "" : separator);
            }
        } else if ( obj instanceof int[] ) {
            int[] o = (int[])obj;
            for (int i = 0, len = o.length; i < len; i++) {
                sb.append(o[i]  ).append( i == (len - 1) ? "" : separator);
            }
        } else if ( obj instanceof short[] ) {
            short[] o = (short[])obj;
            for (int i = 0, len = o.length; i < len; i++) {
                sb.append(o[i]  ).append( i == (len - 1) ? "" : separator);
            }
        } else if ( obj instanceof long[] ) {
            long[] o = (long[])obj;
            for (int i = 0, len = o.length; i < len; i++) {
                sb.append(o[i]  ).append( i == (len - 1) ? "" : separator);
            }
        } else if ( obj instanceof String[] ) {
            String[] o = (String[])obj;
            for (int i = 0, len = o.length; i < len; i++) {
                sb.append(o[i]  ).append( i == (len - 1) ? "" : separator);
            }
        } else if ( obj instanceof Object[] ) {
            Object[] o = (Object[])obj;
            for (int i = 0, len = o.length; i < len; i++) {
                sb.append(o[i]  ).append( i == (len - 1) ? "" : separator);
            }
        }
        return sb.toString();
    }
    
    /**
     * Simple method that wraps the <code>content</code> in within the another XML
     * entity having an optional set of attributes adjoined in this way:
     * 
     * Example usage: 
     * <code>
     *    final String result = buildXmlElement("Hello World", "text", 
     *                             new String[]{"font","10","color","0xFF0000FF"});
     *                             
     *    // result would equal in value:
     *    <text font="10" color="0xFF0000FF">Hello World</text>
     * </code>
     * @param content
     * @param entityName
     * @param attributes
     * @return
     */
    public static String buildXmlElement(final String content, final String entityName, final String[] attributes) {
        if ("".equals(entityName)) // no element: "<>" and "</>" are no markup that ReflowText reads
            return content == null ? "" : content;
        String ret_s = content;
        if ( entityName != null ) {
            final StringBuffer buf = new StringBuffer("<").append(entityName);
            if ( content == null ) {
                final int len = ( attributes == null ) ? 0 : attributes.length >> 1;
                for(int i = 0; i < len; i++) {
                    buf.append(" ")
                            .append(attributes[ i << 1 ]).append("=")
                            .append("\"").append(attributes[(i << 1) + 1])
                                    .append("\"");
                }
                buf.append("/>");
            } else {
                final int len = ( attributes == null ) ? 0 : attributes.length >> 1;
                for(int i = 0; i < len; i++) {
                    buf.append(" ")
                            .append(attributes[ i << 1 ]).append("=")
                            .append("\"").append(attributes[(i << 1) + 1])
                                    .append("\"");
                }
                buf.append(">").append(content).append("</").append(entityName).append(">");
            }
            ret_s = buf.toString();
        }
        return ret_s;
    }

    /**
     * Splits the string argument into pipe-separated 
     * view elements.
     * 
     * @param s
     * @return
     */
    public static String[] splitPipes(final String s) {
        String ret_szarray[] = null;
        final char[] szchars = s.toCharArray();
        int i, begin = 0;
        Vector vec = null;
        for (i = 0; i < szchars.length; i++) {
            if (szchars[i] ==  '|' ) {
                if ( vec == null ) {
                    vec = new Vector();
                }
                vec.addElement(new String(szchars, begin, i - begin));
                begin = i + 1;
            }
        }
        
        // if vector is set, fill-in elements
        if ( vec == null ) {
            ret_szarray = new String[1];
            ret_szarray[0] = s;
        } else {
            vec.addElement(new String(szchars, begin, szchars.length - begin));
            ret_szarray = new String[vec.size()];
            vec.copyInto(ret_szarray);
        }
        return ret_szarray;
    }
}
