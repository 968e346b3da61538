/*
 * Turns bytes into a printable escaped string: escapeString encodes text as UTF-8,
 * escapeByteString adapts a ByteString to the ByteSequence view, and escapeBytes writes each byte
 * either as itself or as an escape.
 */
package unnamed;

import androidx.datastore.preferences.protobuf.ByteString;

public abstract class ByteStringEscaper {

    public static String escapeByteString(ByteString bs) {
        return escapeBytes(new ByteSequence() {
            @Override
            public byte byteAt(int index) {
                return bs.byteAt(index);
            }

            @Override
            public int size() {
                return bs.size();
            }
        });
    }

    public interface ByteSequence {

        byte byteAt(int index);

/**
         * Gets the size of the sequence in bytes.
         */
        int size();
    }

    /**
     * Quote, apostrophe and backslash get a backslash in front, bytes 7 to 13 use letter escapes,
     * other printable ASCII passes through, and every other byte becomes a backslash and three
     * octal digits.
     */
    public static String escapeBytes(ByteSequence input) {
        StringBuilder builder = new StringBuilder(input.size());
        for (int i = 0; i < input.size(); i++) {
            byte it = input.byteAt(i);

            if (it != 34) {
                if (it != 39) {
                    if (it != 92) {
                        switch (it) {
                            case 7:
                                builder.append("\\a");
                                break;
                            case 8:
                                builder.append("\\b");
                                break;
                            case 9:
                                builder.append("\\t");
                                break;
                            case 10:
                                builder.append("\\n");
                                break;
                            case 11:
                                builder.append("\\v");
                                break;
                            case 12:
                                builder.append("\\f");
                                break;
                            case 13:
                                builder.append("\\r");
                                break;
                            default:
                                // byte is signed, so values 128 to 255 arrive negative and fall
                                // under it < 32; it > 126 catches only 127.
                                if (it < 32 || it > 126) {
                                    // Non-printable bytes are written as a three-digit octal escape
                                    builder.append('\\');
                                    // The first digit is masked to two bits, so only the low eight
                                    // bits of the sign-extended int count. Examples: 1 gives \001,
                                    // 127 gives \177 and 0x80 gives \200.
                                    builder.append((char) (((it >>> 6) & 3) + 48));
                                    builder.append((char) (((it >>> 3) & 7) + 48));
                                    builder.append((char) ((it & 7) + 48));
                                } else {
                                    builder.append((char) it);
                                }
                                break;
                        }
                    } else {
                        builder.append("\\\\");
                    }
                } else {

                    builder.append("\\'");
                }
            } else {

                builder.append("\\\"");
            }
        }
        return builder.toString();
    }

    /**
     * Non-ASCII text becomes several octal escapes, e.g. "é" is UTF-8 bytes C3 A9, giving
     * \303\251.
     */
    public static String escapeString(String s) {
        return escapeByteString(ByteString.copyFromUtf8(s));
    }
}
