/*
 * Exposes an array of ByteString values as a random-access list, with an int array trie stored
 * alongside it. The contains, indexOf and lastIndexOf overrides search only when given a
 * ByteString and answer false or -1 for any other object without reaching the inherited search.
 */
package bytes;

import java.util.RandomAccess;
import kotlin.collections.AbstractList;

public final class SegmentList extends AbstractList implements RandomAccess {
    public final ByteString[] byteStrings;
    public final int[] trie;

    public SegmentList(ByteString[] byteStrings, int[] trie) {
        super();
        this.byteStrings = byteStrings;
        this.trie = trie;
    }

    @Override
    public final boolean contains(Object obj) {
        if (obj instanceof ByteString) {
            return super.contains((ByteString) obj);
        }
        return false;
    }

    @Override
    public final Object get(int i) {
        return this.byteStrings[i];
    }

    @Override
    public final int getSize() {
        // Size is the array length, so get(i) works for 0 through getSize() - 1 and throws
        // ArrayIndexOutOfBoundsException outside that range.
        return this.byteStrings.length;
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof ByteString) {
            return super.indexOf((ByteString) obj);
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof ByteString) {
            return super.lastIndexOf((ByteString) obj);
        }
        return -1;
    }

}
