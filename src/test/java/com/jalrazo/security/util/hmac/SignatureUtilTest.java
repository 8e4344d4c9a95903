/*
 * Tests for SignatureUtil: key generation printed by its main method, a single HMAC against a
 * fixed expected value, sign-then-verify round trips for request and URL signatures, and the exact
 * text the canonicalization methods produce. Request fixtures come from static factories that
 * build a new TreeMap on each call, so a test that mutates its map after signing leaves the other
 * tests untouched.
 */
package com.jalrazo.security.util.hmac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class SignatureUtilTest {

    /**
     * The shared identity, key, timestamp and version are signed and checked by every round-trip
     * test; the canonicalization test expects them lowercased.
     */
    private static final String ACCESS_ID = "Client1";
    private static final String ACCESS_KEY = "secretKey";
    private static final String TIMESTAMP = "2026-12-10T12:00:00Z";
    private static final String VERSION = "02";

    private static SortedMap<String, String> requestParameters() {
        SortedMap<String, String> parameters = new TreeMap<String, String>();
        parameters.put("id", "Sample123");
        parameters.put("format", "jpg");
        return parameters;
    }

    /**
     * Each key maps to a list so a parameter can carry several values; "type" has two.
     */
    private static SortedMap<String, List<String>> urlParameters() {
        SortedMap<String, List<String>> parameters = new TreeMap<String, List<String>>();
        parameters.put("id", Collections.singletonList("Sample123"));
        parameters.put("type", Arrays.asList("comics", "Books"));
        return parameters;
    }

    @Test
    public void mainPrintsNewBase64Key() throws Exception {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so later tests still
        // print to the console even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SignatureUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String prefix = "New Base64-Encoded HMAC-SHA1 Key = ";
        String line = printed.toString("UTF-8").trim();
        assertTrue(line, line.startsWith(prefix));
        String key = line.substring(prefix.length());
        assertTrue(Base64.isBase64(key));
        assertTrue(Base64.decodeBase64(key).length > 0);
        // A second generated key must differ from the printed one, so the test assumes each call
        // produces a new random key.
        assertNotEquals(key, SignatureUtil.generateHmacSha1Key());
    }

    @Test
    public void calculatesRfc2202Vector() throws Exception {
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=",
                SignatureUtil.calculateRFC2104HMAC("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void verifiesOnlyMatchingRequestSignature() throws Exception {
        SortedMap<String, String> parameters = requestParameters();
        String signature = SignatureUtil.createAAARESTWSSignature(ACCESS_ID, ACCESS_KEY, TIMESTAMP, VERSION, parameters);

        assertTrue(SignatureUtil.verifyAAARESTWSSignature(ACCESS_ID, ACCESS_KEY, signature, TIMESTAMP, VERSION, parameters));
        // Changing any single input (key, timestamp by one second, or a null signature) must make
        // verification return false rather than throw.
        assertFalse(SignatureUtil.verifyAAARESTWSSignature(ACCESS_ID, "otherKey", signature, TIMESTAMP, VERSION, parameters));
        assertFalse(SignatureUtil.verifyAAARESTWSSignature(ACCESS_ID, ACCESS_KEY, signature, "2026-12-10T12:00:01Z", VERSION, parameters));
        assertFalse(SignatureUtil.verifyAAARESTWSSignature(ACCESS_ID, ACCESS_KEY, null, TIMESTAMP, VERSION, parameters));
        // Mutating the map after signing shows the parameter values are part of the signed data.
        parameters.put("format", "png");
        assertFalse(SignatureUtil.verifyAAARESTWSSignature(ACCESS_ID, ACCESS_KEY, signature, TIMESTAMP, VERSION, parameters));
    }

    @Test
    public void acceptsVersion01RequestSignature() throws Exception {
        SortedMap<String, String> parameters = requestParameters();
        String signature = SignatureUtil.createAAARESTWSSignatureVersion01(ACCESS_ID, ACCESS_KEY, TIMESTAMP, VERSION, parameters);

        // The version 01 signature differs from the default one for identical inputs, yet the
        // verifier still accepts it.
        assertNotEquals(SignatureUtil.createAAARESTWSSignature(ACCESS_ID, ACCESS_KEY, TIMESTAMP, VERSION, parameters), signature);
        assertTrue(SignatureUtil.verifyAAARESTWSSignature(ACCESS_ID, ACCESS_KEY, signature, TIMESTAMP, VERSION, parameters));
    }

    @Test
    public void verifiesOnlyMatchingUrlSignature() throws Exception {
        SortedMap<String, List<String>> parameters = urlParameters();
        String signature = SignatureUtil.createAAAUrlSignature(ACCESS_ID, ACCESS_KEY, TIMESTAMP, parameters);

        assertTrue(SignatureUtil.verifyAAAUrlSignature(ACCESS_ID, ACCESS_KEY, TIMESTAMP, signature, parameters));
        parameters.put("type", Arrays.asList("comics", "games"));
        assertFalse(SignatureUtil.verifyAAAUrlSignature(ACCESS_ID, ACCESS_KEY, TIMESTAMP, signature, parameters));
    }

    @Test
    public void canonicalizesSortedAndLowerCased() {
        // Sorting happens before lowercasing: "B=2" sorts ahead of "a=1" because uppercase letters
        // come first, and only then are both lines lowercased.
        assertEquals("b=2\na=1\n", SignatureUtil.canonicalizeAAARESTWSData("B=2&a=1"));
        // A pair without '=' such as "flag" gains a trailing "=", and only the first '=' splits a
        // pair, so "sig=ab==" keeps its value "ab==".
        assertEquals("2fa=\nflag=\nsig=ab==\n", SignatureUtil.canonicalizeAAARESTWSData("sig=ab==&2fa=&flag"));
        // The map form adds the access id, timestamp and version as prefixed keys, sorts them
        // together with the parameters, and lowercases values as well as keys.
        assertEquals("format=jpg\nid=sample123\nx-aaa-restws-accessid=client1\n"
                + "x-aaa-restws-timestamp=2026-12-10t12:00:00z\nx-aaa-restws-version=02\n",
                SignatureUtil.canonicalizeAAARESTWSData(ACCESS_ID, TIMESTAMP, VERSION, requestParameters()));
        // In the URL form, list values are joined with no separator ("comics" and "Books" become
        // "comicsbooks"), and the pairs are joined with '&'.
        assertEquals("accessid=client1&id=sample123&timestamp=2026-12-10t12:00:00z&type=comicsbooks",
                SignatureUtil.canonicalizeAAAUrlData(ACCESS_ID, TIMESTAMP, urlParameters()));
    }
}
