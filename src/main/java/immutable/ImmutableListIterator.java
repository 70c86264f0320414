/*
 * Read-only ListIterator over an ImmutableList. Its cursor sits between elements, from 0 to the
 * size fixed at construction. next and previous move the cursor and read through the list's get.
 * add, remove and set always throw UnsupportedOperationException.
 */
package immutable;

import com.google.android.gms.internal.ads.x91;

import diagnostics.Logger;

import java.util.Iterator;
import java.util.ListIterator;

import shared.SharedUtils;

public final class ImmutableListIterator implements ListIterator, Iterator {
    /**
     * Captured once, so hasNext does not see later size changes.
     */
    public final int size;
    public int index;
    public final ImmutableList list;

    public ImmutableListIterator(ImmutableList immutableList, int i) {
        int size = immutableList.size();
        // Valid start positions run from 0 to size inclusive. If the reporting call returns, throw
        // null still aborts construction with a NullPointerException.
        if (i < 0 || i > size) {
            x91.g(SharedUtils.positionIndexMessage(i, size, "index"));
            throw null;
        }
        this.size = size;
        this.index = i;
        this.list = immutableList;
    }

    public final Object elementAt(int index) {
        return this.list.get(index);
    }

    @Override
    public final void add(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            // Post-increment returns the element at the old cursor and moves past it.
            return elementAt(this.index++);
        }
        // Past the end, the failure is reported through Logger.noSuchElement and null is returned
        // if that call returns.
        Logger.noSuchElement();
        return null;
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            Logger.noSuchElement();
            return null;
        }
        // The cursor moves back before reading, so next followed by previous returns the same
        // element.
        int i = this.index - 1;
        this.index = i;
        return elementAt(i);
    }

    @Override
    public final int previousIndex() {
        return this.index - 1;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object o) {
        throw new UnsupportedOperationException();
    }
}
