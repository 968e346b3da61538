/*
 * Index-based access to keys with offsets and sizes, plus lookup by key.
 */
package unnamed;

public interface IndexedSource {
    Key get(int index);

    int getOffset(int index);

    int getSize(int index);

    int indexOf(Key key);

    int length();

    je7 getTracks();
}
