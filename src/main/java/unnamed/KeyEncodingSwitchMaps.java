package unnamed;

import expo.modules.crypto.aes.enums.KeyEncoding;

/** Case numbers of the key encodings, by ordinal: 1 for Base64, 2 for hex. */
public final class KeyEncodingSwitchMaps {
    public static final int[] keyEncodingOrdinals = new int[KeyEncoding.values().length];

    static {
        keyEncodingOrdinals[KeyEncoding.BASE64.ordinal()] = 1;
        keyEncodingOrdinals[KeyEncoding.HEX.ordinal()] = 2;
    }

    private KeyEncodingSwitchMaps() {
    }
}
