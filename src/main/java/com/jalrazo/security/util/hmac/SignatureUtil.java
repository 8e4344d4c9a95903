package com.jalrazo.security.util.hmac;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util to generate AAARESTWS Signature
 *
 * The AAARESTWS Signature is based on HMAC-SHA1
 */
public class SignatureUtil {

    private static final Log LOG = LogFactory.getLog(SignatureUtil.class);

    @SuppressWarnings("compatibility:-7090521913903093851")
    private static final long serialVersionUID = 1L;

    /** The name of HMAC-SHA1 RFC 2104-defined algorithm */
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private static final String SPACE_SEPARATOR = " ";
  
    public static final String ACCESSID = "accessId";
    public static final String TIMESTAMP = "timestamp";
    public static final String SIGNATURE = "signature";

    public static final String X_AAA_RESTWS_ACCESSID = "x-aaa-restws-accessId";
    public static final String X_AAA_RESTWS_TIMESTAMP = "x-aaa-restws-timestamp";
    public static final String X_AAA_RESTWS_SIGNATURE = "x-aaa-restws-signature";
    public static final String X_AAA_RESTWS_VERSION = "x-aaa-restws-version";

    /**
     * Prints a newly generated key; a missing HmacSHA1 provider only prints the stack trace.
     */
    public static void main(String[] args) {
        try {
            System.out.println("New Base64-Encoded HMAC-SHA1 Key = " + generateHmacSha1Key());
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
    }

    /**
     * Verify the AAARESTWS URL signature is valid
     *
     * @param accessId
     * @param accessKey
     * @param timestamp
     * @param signature
     * @param urlParameters
     * @return
     */
    public static boolean verifyAAAUrlSignature(String accessId, String accessKey, String timestamp, String signature, SortedMap<String,List<String>> urlParameters) {
        // Stays false unless the computed signature matches.
        boolean isSignatureValid = false;

        String canonicalizedData = canonicalizeAAAUrlData(accessId, timestamp, urlParameters);

        try {
            String calculatedSignature = calculateRFC2104HMAC(canonicalizedData, accessKey);
            isSignatureValid = signaturesMatch(calculatedSignature, signature);
        } catch (SignatureException se) {
            // Unlike verifyAAARESTWSSignature, a calculation failure here is only logged, and the
            // method returns false.
            LOG.debug("Sorry the RFC2104HMC code could not be calculated", se);
        }
        
        return isSignatureValid;
    }

    /**
     * Verify the AAARESTWS signature is valid
     *
     * @param accessId
     * @param accessKey
     * @param signature
     * @param timestamp
     * @param version
     * @param queryStringNameValuePairs
     * @return
     */
    public static boolean verifyAAARESTWSSignature (String accessId, String accessKey, String signature, String timestamp, String version, SortedMap<String,String> queryStringNameValuePairs) throws SignatureException {
        boolean validSignature = false;
        
        // Check against actual hmac
        String canonicalizedData = canonicalizeAAARESTWSData(accessId, timestamp, version, queryStringNameValuePairs);
        
        // Compute the HMAC signature
        try {
            String calculatedSignature = calculateRFC2104HMAC(canonicalizedData, accessKey);
            validSignature = signaturesMatch(calculatedSignature, signature);
        } catch (SignatureException se) {
            throw new SignatureException("Sorry the RFC2104HMC code could not be calculated", se);
        }
        
        // Only a mismatch under the current form triggers a second attempt with the version 01
        // form, so a signature made either way is accepted. A calculation failure in either
        // attempt is rethrown instead of returning false.
        if (!validSignature) {
            // Fall back to the older version 01 canonicalization
            canonicalizedData = canonicalizeAAARESTWSDataVersion01(accessId, timestamp, version, queryStringNameValuePairs);
            
            // Compute the HMAC signature
            try {
                String calculatedSignature = calculateRFC2104HMAC(canonicalizedData, accessKey);
                validSignature = signaturesMatch(calculatedSignature, signature);
            } catch (SignatureException se) {
                throw new SignatureException("Sorry the RFC2104HMC code could not be calculated", se);
            }
        }

        return validSignature;
    }

    /**
     * Create the AAARESTWS signature
     *
     * @param accessId
     * @param accessKey
     * @param timestamp
     * @param version
     * @param queryStringNameValuePairs
     * @return
     */
    public static String createAAARESTWSSignature(String accessId, String accessKey, String timestamp, String version, SortedMap<String,String> queryStringNameValuePairs)  throws SignatureException {
        // Check against actual hmac
        String canonicalizedData = canonicalizeAAARESTWSData(accessId, timestamp, version, queryStringNameValuePairs);
        
        // Compute the HMAC signature
        try {
            return calculateRFC2104HMAC(canonicalizedData, accessKey);
        } catch (SignatureException se) {
            throw new SignatureException("Sorry the RFC2104HMC code could not be calculated", se);
        }
    }

    /**
     * Create the AAARESTWS URL signature
     *
     * @param accessId
     * @param accessKey
     * @param timestamp
     * @param urlParameters
     * @return
     */
    public static String createAAAUrlSignature(String accessId, String accessKey, String timestamp, SortedMap<String,List<String>> urlParameters)  throws SignatureException {
            // generate signature as per AAARESTWS security
            String canonicalizedData = canonicalizeAAAUrlData(accessId, timestamp, urlParameters);
            // Exceptions from the calculation propagate as thrown, without the rewrapping used by
            // the other create methods.
            return calculateRFC2104HMAC(canonicalizedData, accessKey);
    }

    /**
     * Compute the Base64 signature using the version 01 canonicalization
     *
     * @param accessId
     * @param accessKey
     * @param timestamp
     * @param version
     * @param queryStringNameValuePairs
     * @return
     */
    public static String createAAARESTWSSignatureVersion01(String accessId, String accessKey, String timestamp, String version, SortedMap<String,String> queryStringNameValuePairs)  throws SignatureException {
        // Check against actual hmac
        String canonicalizedData = canonicalizeAAARESTWSDataVersion01(accessId, timestamp, version, queryStringNameValuePairs);
        try {
            return calculateRFC2104HMAC(canonicalizedData, accessKey);
        } catch (SignatureException se) {
            throw new SignatureException("Sorry the RFC2104HMC code could not be calculated", se);
        }
    }

    /**
     * Returns a canonicalized version of an aaarestws url based on its parameters.<br>
     * After canonicalization the items will be merged in a sorted manner and converted
     * to lower case as per the AAARESTWS specifications.
     *
     * Sample URL = /searchByCit/content.json?id=sample123&type=comics&format=jpg&catalog=snap&n=3
     *
     * <pre>
     * E.g. catalog=snap\n
     * format=jpg\n
     * id=sample123\n
     * n=3\n
     * type=comics\n
     * </pre>
     *
     * @param accessId
     * @param timestamp
     * @param version
     * @param queryStringNameValuePairs
     * @return
     */
    public static String canonicalizeAAARESTWSData(String accessId, String timestamp, String version, SortedMap<String,String> queryStringNameValuePairs) {

        SortedMap<String, String> sortedMergedData = new TreeMap<String, String>();
        // Copied into a new TreeMap so the caller's map is left unchanged. The header entries are
        // put after the query pairs, so they override a query parameter with the same name.
        sortedMergedData.putAll(queryStringNameValuePairs);
        sortedMergedData.put(X_AAA_RESTWS_ACCESSID, accessId);
        sortedMergedData.put(X_AAA_RESTWS_TIMESTAMP, timestamp);
        sortedMergedData.put(X_AAA_RESTWS_VERSION, version);
        
        // Resolves to the Map overload, which writes one "key=value\n" line per entry in TreeMap
        // order.
        return canonicalizeAAARESTWSData(sortedMergedData);
    }

    public static String canonicalizeAAAUrlData(String accessId, String timestamp, SortedMap<String,List<String>> queryStringNameValuePairs) {
            List<String> accessIdList = new ArrayList<String>();
            accessIdList.add(accessId);
            List<String> timestampList = new ArrayList<String>();
            timestampList.add(timestamp);

            SortedMap<String,List<String>> sortedMergedData = new TreeMap<String,List<String>>();

            // Query parameters go in first so accessId and timestamp always replace any parameters
            // of the same name.
            sortedMergedData.putAll(queryStringNameValuePairs);
            sortedMergedData.put(ACCESSID, accessIdList);
            sortedMergedData.put(TIMESTAMP, timestampList);

            // Resolves to the Map<String,List<String>> overload, which joins pairs with "&" rather
            // than newlines.
            return canonicalizeAAAUrlData(sortedMergedData);
    }

    /**
     * @see SignatureUtil#canonicalizeAAARESTWSData
     *
     * @param accessId
     * @param timestamp
     * @param version
     * @param queryStringNameValuePairs
     * @return
     */
    public static String canonicalizeAAARESTWSDataVersion01(String accessId, String timestamp, String version, SortedMap<String,String> queryStringNameValuePairs) {

        SortedMap<String, String> sortedMergedData = new TreeMap<String, String>();
        sortedMergedData.putAll(queryStringNameValuePairs);
        sortedMergedData.put(X_AAA_RESTWS_ACCESSID, accessId);
        sortedMergedData.put(X_AAA_RESTWS_TIMESTAMP, timestamp);
        // The version 01 form stores the version under the signature header name instead of the
        // version header name. That key's name and sort position are the only difference from the
        // current form, so it must stay as is to keep matching signatures built this way.
        sortedMergedData.put(X_AAA_RESTWS_SIGNATURE, version);

        return canonicalizeAAARESTWSData(sortedMergedData);
    }

    /**
     * Returns a canonicalized form of the data provided.<br>
     * i.e. Sorted and lower-cased.
     *
     * @param dataToCanonicalize
     * @return
     */
    public static String canonicalizeAAARESTWSData(String dataToCanonicalize) {
        SortedMap<String, String> sortedDataToCanonicalize = new TreeMap<String, String>();

        String[] paramNameParamValue = dataToCanonicalize.split("&");
        for (String currentPair : paramNameParamValue) {
            // The limit of 2 keeps later "=" in the value: "a=b=c" gives key "a", value "b=c". A
            // pair with no "=" maps to "". A repeated key keeps its last value. An empty input
            // yields the single line "=\n".
            String[] currentPairSplitted = currentPair.split("=", 2);
            sortedDataToCanonicalize.put(currentPairSplitted[0], currentPairSplitted.length > 1 ? currentPairSplitted[1] : "");
        }
        
        return canonicalizeAAARESTWSData(sortedDataToCanonicalize);
    }

    /**
     * Returns a canonicalized form of the data provided as key-value strings.<br>
     * i.e. key=value lines in the map's order, lower-cased.
     *
     * @param dataToCanonicalize
     * @return
     */
    public static String canonicalizeAAARESTWSData(Map<String, String> dataToCanonicalize) {
        StringBuilder canonicalizedData = new StringBuilder();

        // Join the entries as key=value lines
        for (Map.Entry<String, String> currentData : dataToCanonicalize.entrySet()) {
            String currentKey = currentData.getKey();
            String currentValue = currentData.getValue();

            canonicalizedData.append(currentKey).append("=").append(currentValue).append("\n");
        }

        // Strip SPACE_SEPARATOR characters from both ends
        return StringUtils.strip(canonicalizedData.toString(), SPACE_SEPARATOR).toLowerCase();
    }


    /**
     * Returns a canonicalized form of the data provided as key-value strings.<br>
     * i.e. key=values pairs joined by "&amp;" in the map's order, lower-cased.
     *
     * @param dataToCanonicalize
     * @return
     */
    public static String canonicalizeAAAUrlData(Map<String,List<String>> dataToCanonicalize) {
            StringBuilder canonicalizedData = new StringBuilder();

            // Join the entries as key=values pairs
            for (Map.Entry<String,List<String>> currentData : dataToCanonicalize.entrySet()) {
                    String currentKey = currentData.getKey();
                    List<String> currentValuesList = currentData.getValue();

                    StringBuilder currentValues= new StringBuilder();

                    // A key's values are concatenated with no separator, so ["1","2"] and ["12"]
                    // both give "k=12".
                    for(String currentValue : currentValuesList)
                            currentValues.append(currentValue);

                    canonicalizedData.append(currentKey).append("=").append(currentValues).append("&");
            }

            // Remove trailing "&"
            return StringUtils.strip(canonicalizedData.substring(0,canonicalizedData.length()-1)).toLowerCase();
    }

    /**
     * Compute the HMAC on the data using the RFC2104 algorithm.
     *
     * @param data
     * @param accessKey
     * @return
     * @throws java.security.SignatureException
     */
    public static String calculateRFC2104HMAC(String data, String accessKey)
            throws java.security.SignatureException {
        String result;

        try {
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(accessKey.getBytes(), HMAC_SHA1_ALGORITHM);
            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            // compute the hmac on input data bytes            
            byte[] rawHmac = mac.doFinal(data.getBytes());
            // base64-encode the hmac            
            result = new String(Base64.encodeBase64(rawHmac));
        } catch (NoSuchAlgorithmException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new SignatureException(e.getMessage());
        } catch (InvalidKeyException e) {
            throw new SignatureException(e.getMessage());
        }
        return result;
    }

    private static boolean signaturesMatch(String calculatedSignature, String providedSignature) {
        // A missing signature on either side counts as a mismatch rather than throwing.
        if (calculatedSignature == null || providedSignature == null) {
            return false;
        }
        Charset utf8 = Charset.forName("UTF-8");
        // MessageDigest.isEqual compares every byte, so the time taken does not depend on where
        // the two signatures first differ.
        return MessageDigest.isEqual(calculatedSignature.getBytes(utf8), providedSignature.getBytes(utf8));
    }

    /**
     * Generate HMAC_SHA1 key
     *
     * @return HMAC_SHA1 key
     * @throws java.security.NoSuchAlgorithmException
     */
    public static String generateHmacSha1Key() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance(HMAC_SHA1_ALGORITHM);
        SecretKey key = keyGen.generateKey();

        // Returns the key as Base64 text, which callers pass on as the access key string.
        return new String(Base64.encodeBase64(key.getEncoded()));
    }
}
