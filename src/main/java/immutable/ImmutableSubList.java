/*
 * View of length elements of a parent ImmutableList, starting at offset. It shares the parent's
 * backing array, and getStart and getEnd add the parent's own start. get and subList shift indexes
 * by offset into the parent instead of copying.
 */
package immutable;

import shared.SharedUtils;

public final class ImmutableSubList extends ImmutableList {
    public final ImmutableList parentList;
    public final transient int offset;
    public final transient int length;

    public ImmutableSubList(ImmutableList parentList, int offset, int length) {
        this.parentList = parentList;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object[] internalArray() {
        return this.parentList.internalArray();
    }

    @Override
    public final int getStart() {
        return this.parentList.getStart() + this.offset;
    }

    @Override
    public final int getEnd() {
        return this.parentList.getStart() + this.offset + this.length;
    }

    @Override
    public final Object get(int i) {
        SharedUtils.checkElementIndex(i, this.length);
        // Checks the index against this view, then shifts it. For example, offset 3 and get(1)
        // read parent.get(4).
        return this.parentList.get(i + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        SharedUtils.checkPositionIndexes(fromIndex, toIndex, this.length);
        int i = this.offset;
        // Nested sublists resolve against the parent, so views do not stack. With offset 2,
        // subList(1, 3) becomes parent.subList(3, 5).
        return this.parentList.subList(fromIndex + i, toIndex + i);
    }
}
