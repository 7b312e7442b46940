// Stand-in for kobjects' Base64 (shipped with kSOAP2, which no registry serves): decode on java.util.Base64.
package org.kobjects.base64;

public class Base64 {

    public static byte[] decode(String string) {
        return java.util.Base64.getMimeDecoder().decode(string);
    }
}
