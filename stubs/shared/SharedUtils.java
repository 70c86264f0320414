// Stands in for the shared precondition helpers.
package shared;

public final class SharedUtils {
    public static void checkElementIndex(int index, int size) {
        if (index < 0) throw new IndexOutOfBoundsException("index (" + index + ") must not be negative");
        if (index >= size) throw new IndexOutOfBoundsException("index (" + index + ") must be less than size (" + size + ")");
    }

    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || start > size) throw new IndexOutOfBoundsException(positionIndexMessage(start, size, "start index"));
        if (end < 0 || end > size) throw new IndexOutOfBoundsException(positionIndexMessage(end, size, "end index"));
        if (end < start) throw new IndexOutOfBoundsException("end index (" + end + ") must not be less than start index (" + start + ")");
    }

    public static String positionIndexMessage(int index, int size, String desc) {
        return desc + " (" + index + (index < 0 ? ") must not be negative" : ") must not be greater than size (" + size + ")");
    }
}
