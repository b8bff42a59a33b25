/*
 * Unwraps a string framed as "k...j" and shifts each inner character down by a value taken
 * cyclically from decodeKey. Null or unframed input gives an empty string.
 */
package com.dradara.hz.p.resource;

public class StringDecoder
{
    /** 占位密钥 */
    private static int[] decodeKey = { 0x00 };

    /**
     * 解密字符串
     * 
     * @param value 加密过的字符串
     * @return 解密后的字符串
     */
    public static String decode(String value)
    {
        if (value == null)
        {
            return "";
        }
        else if ((value.startsWith("k") == false) || (value.endsWith("j") == false))
        {
            return "";
        }
        else
        {
            StringBuilder sb = new StringBuilder(value);
            sb.deleteCharAt(0);
            // Dropping the first and last character turns "kabcj" into "abc"; "kj" leaves nothing
            // and decodes to an empty string.
            sb.deleteCharAt(sb.length() - 1);
            char[] chars = sb.toString().toCharArray();
            
            StringBuilder decoded = new StringBuilder();
            try
            {
                for (int i = 0; i < chars.length; i++)
                {
                    int c = (int)chars[i];
                    // The key index starts at the inner length, not at zero. With a 3-entry key
                    // and 5 characters, the entries used are (5+0)%3 = 2, then 0, 1, 2, 0.
                    int d = decodeKey[(chars.length + i) % decodeKey.length];
                    decoded.append((char)(c - d));
                }
                return decoded.toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On any exception, the characters decoded so far are returned.
                return decoded.toString();
            }
        }
    }
}
