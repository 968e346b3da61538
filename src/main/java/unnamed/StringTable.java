/*
 * Describes a named node with a SerialKind plus indexed child names and nodes.
 */
package unnamed;

import kotlinx.serialization.descriptors.SerialKind;

public interface StringTable {
    StringTable getChild(int index);

    int getCount();

    String getName();

    String getNameAt(int index);

    SerialKind getType();
}
