/*
 * Declares a reader that checks, reads and skips a given number of bits, plus element handlers
 * keyed by an int id that take a double, a long, two longs or a string, or read element data from
 * an ExtractorInput.
 */
package unnamed;

import androidx.media3.common.ParserException;
import androidx.media3.extractor.ExtractorInput;
import java.io.IOException;

public interface BitstreamReader {
    boolean canReadBits(int numBits);

    int readBits(int numBits);

    void skipBits(int numBits) throws ParserException;

    void readElement(int id, int type, ExtractorInput trackOutput) throws IOException;

    void writeDouble(int id, double value) throws ParserException;

    void writeLong(int id, long value) throws ParserException;

    void writeLongPair(int id, long value1, long value2) throws ParserException;

    void writeString(int id, String value) throws ParserException;
}
