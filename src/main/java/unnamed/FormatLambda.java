package unnamed;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/** Writes a byte as two lowercase hex digits. kind names the call site that made it. */
public final class FormatLambda implements Function1<Byte, String> {
    public final int kind;

    public FormatLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public String invoke(Byte value) {
        return String.format(Locale.ROOT, "%02x", value & 0xff);
    }
}
