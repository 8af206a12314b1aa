package unnamed;

import org.kxml2.wap.wv.WV;

/**
 * The values a WV-CSP message gives as a token (EXT_T_0) instead of text, such as a content type.
 */
public final class StatusCodes {
    public static String fromCode(byte code) {
        String[] values = WV.attrValueTable;
        // A code outside the table or without an entry gives "", never null; bytes above 127 are
        // negative and give "" too.
        return code >= 0 && code < values.length && values[code] != null ? values[code] : "";
    }
}
