package v1;

import java.util.AbstractList;

/** A read-only list base: subclasses give getSize() and get(); contains and the index searches walk them. */
public abstract class e_2<E> extends AbstractList<E> {
    protected e_2(int kind) {
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
