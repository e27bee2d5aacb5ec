/*
 * Parses JSON text into DataObject and JsonArray, reads typed values, changes the object and
 * parses its toString output again. The second test checks that bad text, wrong types and
 * out-of-range indexes raise DataException.
 */
package com.cyvetra.json;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonApiTest {

    @Test
    public void roundTrip() throws DataException {
        DataObject o = (DataObject) new JsonParser("{\"n\":3,\"s\":\"x\",\"o\":{\"b\":true},\"l\":[1,\"two\",{\"d\":2.5}],\"z\":null}").nextValue();
        assertEquals(3, o.getInt("n"));
        assertEquals("x", o.getString("s"));
        assertTrue(o.getObject("o").getBoolean("b"));
        JsonArray l = o.getArray("l");
        assertEquals(3, l.size());
        assertEquals("two", l.get(1));
        assertEquals(2.5, l.getObject(2).getDouble("d"), 0);
        // An explicit null and a missing key read the same through get; has tells them apart.
        assertNull(o.get("z"));
        assertNull(o.get("missing"));
        assertNull(o.getObject("missing")); // the game tests these for null
        assertNull(o.getArray("missing"));
        assertNull(o.getString("missing")); // a record's empty string is left out (Template.readRecord)
        assertTrue(o.has("z") && !o.has("missing"));

        // add returns the array, so the grown array goes straight back into the object; the long
        // 7L reads back through getInt.
        o.put("l", l.add(new DataObject().put("k", 7L)));
        // Putting null drops the key, so "s" is absent after the round trip and the sizes still
        // match.
        o.put("s", null);
        DataObject back = (DataObject) new JsonParser(o.toString()).nextValue();
        assertEquals(7, back.getArray("l").getObject(3).getInt("k"));
        assertFalse(back.has("s"));
        assertEquals(o.size(), back.size());
    }

    @Test
    public void errorsAreDataExceptions() {
        DataObject o = new DataObject();
        // Two truncated documents and a null text; each must end in DataException, because any
        // other exception would fail the test.
        String[] bad = { "{\"a\":", "[1,", null };
        for (String text : bad) {
            try {
                new JsonParser(text).nextValue();
                fail(text);
            } catch (DataException expected) {
            }
        }
        try {
            o.put("s", "abc");
            // "abc" is not a number, so getInt throws.
            o.getInt("s");
            fail();
        } catch (DataException expected) {
        }
        try {
            new JsonArray().getObject(0);
            fail();
        } catch (DataException expected) {
        }
    }
}
