/*
 * Implements one Kotlin Function1 whose invoke picks its behaviour by the selector fixed at
 * construction, so many callbacks share a single class. The input is always an Object[] of
 * arguments, and each case casts them by position. The lower selectors work on AES-GCM sealed data
 * and keys: decrypting, slicing the sealed byte array y into IV, ciphertext and tag, building
 * sealed data, and importing or exporting keys. The higher selectors seek, mute, set volume on or
 * read state from audio players and playlists. Slicing treats y as IV first, then ciphertext, then
 * tag, with the lengths taken from getIvLength and getTagLength.
 */
package unnamed;

import android.util.Base64;

import expo.modules.audio.AudioPlayer;
import expo.modules.audio.AudioPlaylist;
import expo.modules.audio.BaseAudioPlayer;
import expo.modules.crypto.aes.enums.DataFormat;
import expo.modules.crypto.aes.enums.KeyEncoding;
import expo.modules.crypto.aes.enums.KeySize;
import expo.modules.crypto.aes.objects.EncryptionKey;
import expo.modules.crypto.aes.objects.SealedData;
import expo.modules.crypto.aes.records.CiphertextOptions;
import expo.modules.crypto.aes.records.DecryptOptions;
import expo.modules.crypto.aes.records.SealedDataConfig;
import expo.modules.kotlin.types.Either;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class CryptoAudioDispatcher implements Function1 {

    /**
     * Chooses the switch case in invoke and never changes afterwards; any value no explicit case
     * matches, negatives included, falls to the default branch.
     */
    public final int selector;

    public CryptoAudioDispatcher(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke(Object input) {
        // The whole switch sits in one try, so any Throwable escaping a case, including checked
        // exceptions from Cipher, goes to rethrow and reaches the caller as itself rather than
        // wrapped.
        try {
            switch (this.selector) {
                // Decrypts; the arguments are sealed data, key and optional options, in that
                // order. Any failure inside is wrapped in CryptoException with an "AES decryption
                // failed: " prefix, including a GCM tag mismatch, which doFinal reports by
                // throwing.
                case 0: {
                    Object[] args = (Object[]) input;
                    // Calling getClass on a null array throws NullPointerException, so a missing
                    // argument array fails here before any cast; every case repeats this guard.
                    if (args == null) args.getClass();
                    EncryptionKey key = (EncryptionKey) args[1];
                    SealedData data = (SealedData) args[0];
                    DecryptOptions decryptOptions = (DecryptOptions) args[2];

                    // This is the SecretKey that Cipher.init receives below.
                    SecretKey secretKey = key.y;
                    try {
                        // Get instance
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // Calculate the tag length in bits
                        int tagLenBits = data.x.getTagLength() * 8;
                        // Get the IV
                        ByteBuffer ivBuffer = ByteBuffer.wrap(data.y, 0, data.x.getIvLength());
                        // Copies exactly getIvLength() bytes from the front of y; for example,
                        // with an IV length of 12 the nonce is y[0..11]. The tag length is
                        // converted from bytes to bits for GCMParameterSpec, so 16 bytes become
                        // 128.
                        byte[] iv = new byte[ivBuffer.remaining()];
                        ivBuffer.get(iv);
                        // Initialize with the IV
                        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(tagLenBits, iv));
                        // Update AAD if available
                        if (decryptOptions != null) {
                            // In GCM, AAD must be supplied after init and before doFinal. The tag
                            // covers it, so decrypting with additional data that differs from what
                            // was used when sealing makes doFinal fail.
                            Either aad = decryptOptions.getAdditionalData();
                            if (aad != null) {
                                byte[] aadBytes = ByteConverter.toBytes(aad);
                                cipher.updateAAD(aadBytes);
                            }
                        }
                        // Ciphertext followed by the tag, without the IV
                        ByteBuffer encryptedWithTag = data.b0();
                        // getOutputSize may report more than the plaintext needs, so the buffer is
                        // sized by it and then trimmed to the count doFinal actually wrote; the
                        // tag bytes produce no plaintext.
                        byte[] decryptedBuffer = new byte[cipher.getOutputSize(encryptedWithTag.remaining())];
                        ByteBuffer decryptedWrapped = ByteBuffer.wrap(decryptedBuffer);
                        // The ByteBuffer form of doFinal writes into decryptedWrapped, which
                        // shares decryptedBuffer, and returns how many bytes it wrote.
                        int bytesWritten = cipher.doFinal(encryptedWithTag, decryptedWrapped);
                        // Resize if needed
                        if (bytesWritten != decryptedBuffer.length) {
                            decryptedBuffer = Arrays.copyOf(decryptedBuffer, bytesWritten);
                        }
                        // Convert to the desired output format
                        DataFormat outputFormat = decryptOptions != null ? decryptOptions.getOutput() : null;
                        return DataConverter.convert(decryptedBuffer, outputFormat);
                    } catch (Throwable e) {
                        String message = ValueHelpers.concat2("AES decryption failed: ", e.getMessage());
                        throw new CryptoException(message, e);
                    }
                }
                // Returns the ciphertext with or without the trailing tag. Null options become
                // CiphertextOptions(false, null, 3, null), whose first component is false, so by
                // default the tag is left out.
                case 1: {
                    CiphertextOptions options;
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    SealedData data = (SealedData) args[0];
                    options = (CiphertextOptions) args[1];

                    if (options == null) {
                        options = new CiphertextOptions(false, null, 3, null);
                    }

                    boolean withTag = options.component1();
                    DataFormat outputFormat = options.component2();
                    ByteBuffer buffer;
                    if (withTag) {
                        buffer = data.b0();
                    } else {
                        // Without the tag, the slice skips the IV and stops before the tag; for a
                        // 60-byte y with IV length 12 and tag length 16, it starts at 12 and is 32
                        // bytes long.
                        buffer = ByteBuffer.wrap(data.y, data.x.getIvLength(), data.y.length - data.x.getIvLength() - data.x.getTagLength());
                    }
                    // ByteBuffer.wrap shares y, but get copies remaining() bytes, so the converter
                    // receives a separate array.
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);

                    return DataConverter.convert(bytes, outputFormat);
                }
                // Returns the IV, which is the first getIvLength() bytes of y, in the requested
                // format.
                case 2: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    SealedData data = (SealedData) args[0];
                    DataFormat outputFormat = (DataFormat) args[1];

                    ByteBuffer buffer = ByteBuffer.wrap(data.y, 0, data.x.getIvLength());
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);

                    return DataConverter.convert(bytes, outputFormat);
                }
                case 3: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    SealedData data = (SealedData) args[0];
                    DataFormat outputFormat = (DataFormat) args[1];

                    ByteBuffer buffer;
                    // The tag is the last getTagLength() bytes; for a 60-byte y and tag length 16,
                    // reading starts at offset 44.
                    buffer = ByteBuffer.wrap(data.y, data.y.length - data.x.getTagLength(), data.x.getTagLength());
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);

                    return DataConverter.convert(bytes, outputFormat);
                }
                case 4: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    SealedData data = (SealedData) args[0];
                    DataFormat outputFormat = (DataFormat) args[1];

                    ByteBuffer buffer = ByteBuffer.wrap(data.y);
                    // array() returns the very array that wrap was given, so all of y, IV and tag
                    // included, goes to the converter without a copy.
                    byte[] bytes = buffer.array();
                    if (bytes == null) bytes.getClass();
                    return DataConverter.convert(bytes, outputFormat);
                }
                // Sealed data can't be created through this path; the exception is thrown whatever
                // the arguments are.
                case 5: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    String message = "SealedData constructor cannot be used directly";
                    throw new CryptoConstructorException(message, null);
                }
                case 6: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    // Length of the whole combined array, which under the layout above equals IV
                    // length plus ciphertext length plus tag length.
                    return ((SealedData) args[0]).y.length;
                }
                case 7: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    // Both lengths are in bytes; the decrypt case multiplies the tag length by 8
                    // when it needs bits.
                    return ((SealedData) args[0]).x.getIvLength();
                }
                case 8: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return ((SealedData) args[0]).x.getTagLength();
                }
                // Builds sealed data from the arguments IV, ciphertext and an optional tag, in
                // that order; ByteConverter.toBytes turns each Either input into bytes first.
                case 9: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    byte[] iv = ByteConverter.toBytes((Either) args[0]);
                    Either tag = (Either) args[2];
                    Either ciphertextInput = (Either) args[1];
                    byte[] ciphertext = ByteConverter.toBytes(ciphertextInput);

                    // Tag given as its length
                    if (tag != null) {
                        Container container = TypeReflection.container;
                        container.verify(int.class);
                        // A numeric tag is a length in bytes. The ciphertext is passed on
                        // unchanged, so it must already end with that many tag bytes.
                        if (tag.b(1)) {
                            container.verify(int.class);
                            int tagValue = ((Number) tag.a(1)).intValue();
                            return new SealedData(iv, ciphertext, tagValue);
                        }
                    }

                    // Tag given as bytes: appended to the ciphertext, its size is the tag length
                    if (tag != null) {
                        Container container = TypeReflection.container;
                        container.verify(byte[].class);
                        if (tag.b(0)) {
                            container.verify(byte[].class);
                            byte[] tagBytes = (byte[]) tag.a(0);
                            int ciphertextLength = ciphertext.length;
                            int tagBytesLength = tagBytes.length;
                            // Copies the ciphertext into an array long enough for both parts and
                            // writes the tag after it; for example, 32 ciphertext bytes and a
                            // 16-byte tag give 48 bytes with tag length 16.
                            byte[] combined = Arrays.copyOf(ciphertext, ciphertextLength + tagBytesLength);
                            System.arraycopy(tagBytes, 0, combined, ciphertextLength, tagBytesLength);
                            return new SealedData(iv, combined, tagBytesLength);
                        }
                    }

                    // Default tag length
                    int defaultTagLength = 16;
                    // Reached when tag is null or matched neither branch above; the ciphertext is
                    // then taken to end with a 16-byte tag.
                    return new SealedData(iv, ciphertext, defaultTagLength);

                }
                // Wraps content that already holds IV, ciphertext and tag in one array as sealed
                // data; a null config is replaced by SealedDataConfig(0, 0, 3, null) before
                // building.
                case 10: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    Either contentInput = (Either) args[0];
                    SealedDataConfig sealedDataConfig = (SealedDataConfig) args[1];

                    if (sealedDataConfig == null) {
                        sealedDataConfig = new SealedDataConfig(0, 0, 3, null);
                    }

                    byte[] content = ByteConverter.toBytes(contentInput);

                    return new SealedData(sealedDataConfig, content);
                }
                case 11: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    // Raw key bytes come from SecretKey.getEncoded; a null result fails on the
                    // next line with NullPointerException.
                    byte[] encoded = ((EncryptionKey) args[0]).y.getEncoded();
                    if (encoded == null) encoded.getClass();
                    return encoded;
                }
                // Exports the key as text in the chosen encoding; a null encoding throws
                // NullPointerException before the switch is reached.
                case 12: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    KeyEncoding encoding = (KeyEncoding) args[1];
                    SecretKey secretKey = ((EncryptionKey) args[0]).y;
                    byte[] rawKey = secretKey.getEncoded();
                    if (rawKey == null) rawKey.getClass();
                    if (encoding == null) encoding.getClass();

                    switch (encoding) {
                        case HEX -> {
                            // Hex output with an empty separator, so the digits of all bytes run
                            // together.
                            return ByteArrayUtils.toHex(rawKey, "", new FormatLambda(12), 30);
                        }
                        case BASE64 -> {
                            // NO_WRAP keeps the Base64 text on one line, with no line breaks or
                            // trailing newline.
                            String base64 = Base64.encodeToString(rawKey, Base64.NO_WRAP);
                            if (base64 == null) base64.getClass();
                            return base64;
                        }
                        // Any other encoding is reported, and the case then returns null.
                        default -> Logger.reportUnexpected();
                    }

                    return null;
                }
                case 13: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    // Keys, like sealed data in case 5, can't be constructed through this path.
                    String message = "EncryptionKey constructor cannot be used directly";
                    throw new CryptoConstructorException(message, null);
                }
                case 14: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return ((EncryptionKey) args[0]).x;
                }
                case 15: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    KeySize size = (KeySize) args[0];
                    // A null size selects KeySize.AES256 for the generated key.
                    if (size == null) {
                        size = KeySize.AES256;
                    }
                    return new EncryptionKey(size);

                }
                // Imports a key from bytes or from a string. Bytes are used as given; a string is
                // decoded with the encoding argument, which is then required.
                case 16: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    KeyEncoding encoding = (KeyEncoding) args[1];
                    Either keyInput = (Either) args[0];
                    Container container = TypeReflection.container;
                    container.verify(byte[].class);
                    if (keyInput == null) keyInput.getClass();
                    byte[] keyBytes;
                    if (keyInput.b(0)) {
                        container.verify(byte[].class);
                        keyBytes = (byte[]) keyInput.a(0);
                    } else {
                        container.verify(String.class);
                        String text = (String) keyInput.a(1);
                        int[] ordinals = KeyEncodingSwitchMaps.keyEncodingOrdinals;
                        // The encoding is mapped through keyEncodingOrdinals to a case number. A
                        // null encoding becomes -1 and raises CryptoException, because a string
                        // can't be decoded without one.
                        int encodingCase = encoding == null
                                ? -1
                                : ordinals[encoding.ordinal()];
                        switch (encodingCase) {
                            case -1 -> throw new CryptoException("'encoding' argument must be provided for string input");
                            // Android's Base64.decode throws IllegalArgumentException on malformed
                            // input, and that exception propagates out of invoke.
                            case 1 -> keyBytes = Base64.decode(text, Base64.NO_WRAP);
                            case 2 -> {
                                // Lower-casing before the prefix is removed means "0X" is stripped
                                // as well as "0x"; for example, "0XAB12" becomes "ab12".
                                String lower = text.toLowerCase(Locale.ROOT);
                                String hex = StringsKt.removePrefix(lower, "0x");
                                HexStyle format = HexStyle.DEFAULT;
                                int[] digitTable = HexParser.LOOKUP;
                                if (format == null) format.getClass();

                                int length = hex.length();
                                DataConverter.checkRange(0, length, hex.length());
                                // Empty input, including a bare "0x", gives a zero-length byte
                                // array without parsing.
                                if (length == 0) {
                                    keyBytes = new byte[0];
                                } else {
                                    Settings settings = format.settings;
                                    parse:
                                    {
                                        // Fast paths for input without line and group separators
                                        if (settings.strict) {
                                            // On the strict path, an even length is parsed pair by
                                            // pair; for example, "ab12" yields two bytes read from
                                            // indices 0 and 2. An odd length sets keyBytes to
                                            // null, which skips the break and leaves the general
                                            // parser below to report the error.
                                            if (settings.prefixed) {
                                                if ((length & 1) == 0) {
                                                    int count = length >> 1;
                                                    keyBytes = new byte[count];
                                                    int index = 0;
                                                    for (int j = 0; j < count; j++) {
                                                        keyBytes[j] = HexParser.parseByte(index, hex);
                                                        index += 2;
                                                    }
                                                } else {
                                                    keyBytes = null;
                                                }
                                            } else {
                                                // Runs the same even-length check in long
                                                // arithmetic; parsing the last pair after the loop
                                                // gives the same bytes as the other branch.
                                                long total = length;
                                                int count = (int) (total / 2L);
                                                if (count * 2L == total) {
                                                    keyBytes = new byte[count];
                                                    int last = count - 1;
                                                    int index = 0;
                                                    for (int j = 0; j < last; j++) {
                                                        keyBytes[j] = HexParser.parseByte(index, hex);
                                                        index += 2;
                                                    }
                                                    keyBytes[last] = HexParser.parseByte(index, hex);
                                                } else {
                                                    keyBytes = null;
                                                }
                                            }
                                            // A non-null result means the fast path finished, so
                                            // the labelled block is left and the general parser is
                                            // skipped.
                                            if (keyBytes != null) {
                                                break parse;
                                            }
                                        }

                                        boolean ignoreCase = settings.ignoreCase;
                                        if (length <= 0) {
                                            Checker.require("Failed requirement.");
                                            return null;
                                        }

                                        long total = length;
                                        long lineBlocks = HexParser.clamp(total, 1, 4294967294L);
                                        long lineRest = total - 4294967295L * lineBlocks;
                                        long groupBlocks = HexParser.clamp(lineRest, 2, 4294967294L);
                                        long groupRest = lineRest - 4294967296L * groupBlocks;
                                        long pairs = HexParser.clamp(groupRest, 0, 2L);
                                        int capacity = (int) (groupBlocks * 2147483647L + lineBlocks * 2147483647L + pairs
                                                + (groupRest - 2L * pairs > 0L ? 1 : 0));
                                        // The output array is sized from the input length before
                                        // parsing; any unused tail is trimmed after the loop.
                                        keyBytes = new byte[capacity];
                                        int index = 0;
                                        int written = 0;
                                        int lineCount = 0;
                                        int groupCount = 0;

                                        // Consumes two hex digits on each pass. A line separator
                                        // (CRLF, CR or LF) is expected once the line counter
                                        // reaches Integer.MAX_VALUE, and the two-space group
                                        // separator once the group counter does; both counters
                                        // then restart.
                                        while (index < length) {
                                            if (lineCount == Integer.MAX_VALUE) {
                                                if (hex.charAt(index) == '\r') {
                                                    int next = index + 1;
                                                    if (next < length && hex.charAt(next) == '\n') {
                                                        index += 2;
                                                    } else {
                                                        index = next;
                                                    }
                                                } else {
                                                    if (hex.charAt(index) != '\n') {
                                                        String message = Strings.startBuilder("Expected a new line at index ", index, ", but was ").append(hex.charAt(index)).toString();
                                                        throw new NumberFormatException(message);
                                                    }

                                                    index++;
                                                }

                                                lineCount = 0;
                                                groupCount = 0;
                                            } else if (groupCount == Integer.MAX_VALUE) {
                                                for (int k = 0; k < 2; k++) {
                                                    if (!CharsKt.equals("  ".charAt(k), hex.charAt(index + k), ignoreCase)) {
                                                        int end = 2 + index;
                                                        String message = "Expected group separator \"  \" at index " + index
                                                                + ", but was "
                                                                + hex.substring(index, end <= length ? end : length);
                                                        throw new NumberFormatException(message);
                                                    }
                                                }

                                                index += 2;
                                                groupCount = 0;
                                            }

                                            lineCount++;
                                            groupCount++;
                                            // Fewer than two characters left is an error. For
                                            // example, "abc" parses "ab", then finds only "c" at
                                            // index 2 and throws NumberFormatException reporting
                                            // length 1.
                                            if (length - 2 < index) {
                                                String message = "Expected exactly 2 hexadecimal digits at index " + index
                                                        + ", but was \"" + hex.substring(index, length) + "\" of length "
                                                        + (length - index);
                                                throw new NumberFormatException(message);
                                            }

                                            keyBytes[written] = HexParser.parseByte(index, hex);
                                            index += 2;
                                            written++;
                                        }

                                        // The array is copied only when fewer bytes were written
                                        // than the capacity allowed.
                                        if (written != capacity) {
                                            keyBytes = Arrays.copyOf(keyBytes, written);
                                        }
                                    }
                                }
                            }
                            // Encodings other than the two mapped cases are reported and produce
                            // null instead of a key.
                            default -> {
                                Logger.reportUnexpected();
                                return null;
                            }
                        }
                    }

                    return new EncryptionKey(Objects.requireNonNull(keyBytes));
                }
                case 17: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    // Collections.list copies the enumeration into a new ArrayList, in the order
                    // it yields the keys, so later changes to the table don't alter the returned
                    // list.
                    Enumeration keys = ProviderTable.table.keys();
                    if (keys == null) keys.getClass();
                    ArrayList list = Collections.list(keys);
                    if (list == null) list.getClass();

                    return list;
                }
                case 18: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    Object playlist = args[0];
                    double seconds = ((Number) args[1]).doubleValue();
                    // Seconds become whole milliseconds because the long cast truncates toward
                    // zero: 2.5 s gives 2500 ms and 1.0009 s gives 1000 ms.
                    long positionMs = (long) (1000.0 * seconds);
                    ((Seekable) (Holder) ((AudioPlaylist) playlist).x).seekTo(positionMs);
                    return Unit.INSTANCE;
                }
                case 19: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return ((AudioPlaylist) args[0]).n0().getValue();
                }
                case 20: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return ((AudioPlaylist) args[0]).C;
                }
                case 21: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    // toList hands the caller a separate list rather than the playlist's own
                    // collection.
                    return CollectionsKt.toList(((AudioPlaylist) args[0]).P);
                }
                case 22: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return Boolean.valueOf(((AudioPlaylist) args[0]).E);
                }
                case 23: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    Boolean muted = (Boolean) args[1];
                    BaseAudioPlayer player = (AudioPlaylist) args[0];
                    // A null argument is treated as false. Either way, the effective volume is
                    // recomputed from the new flag: 0 while muted, F otherwise.
                    if (muted != null) {
                        player.E = muted;
                        VolumeController.apply(player, player.E ? 0.0F : player.F);
                    } else {
                        player.E = false;
                        VolumeController.apply(player, player.E ? 0.0F : player.F);
                    }
                    return Unit.INSTANCE;
                }
                case 24: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    Float volume = (Float) args[1];
                    // The volume is kept in F so that unmuting restores it; while muted, 0 stays
                    // applied.
                    BaseAudioPlayer player = (AudioPlaylist) args[0];
                    player.F = volume;
                    VolumeController.apply(player, player.E ? 0.0F : player.F);
                    return Unit.INSTANCE;
                }
                case 25: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    Object player = args[0];
                    Double fourthArgument = (Double) args[3];
                    Double thirdArgument = (Double) args[2];
                    double seconds = ((Number) args[1]).doubleValue();
                    // Applies the same seconds-to-milliseconds truncation as the playlist seek, to
                    // a single AudioPlayer.
                    long positionMs = (long) (seconds * 1000.0);
                    Holder holder = (Holder) ((AudioPlayer) player).x;
                    ((Seekable) holder).seekTo(positionMs);
                    return Unit.INSTANCE;
                }
                case 26: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return ((AudioPlayer) args[0]).P;
                }
                case 27: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return ((AudioPlayer) args[0]).C;
                }
                case 28: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    AudioPlayer player = (AudioPlayer) args[0];
                    return Boolean.TRUE;
                }
                // Every selector not matched above lands here and treats args[0] as an
                // AudioPlayer.
                default: {
                    Object[] args = (Object[]) input;
                    if (args == null) args.getClass();
                    return Boolean.valueOf(((AudioPlayer) args[0]).E);
                }
            }
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw statement is never reached; it only tells
            // Java's flow analysis that invoke ends here.
            throw rethrow(thrown);
        }
    }

    public CryptoAudioDispatcher(ByteConverter converter, int selector) {
        this.selector = selector;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // as is, with no wrapping and its stack trace intact.
        throw (T) thrown;
    }
}
