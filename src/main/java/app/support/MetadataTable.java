/*
 * Reads the field offsets of one flatbuffer table through the table's vtable.
 */
package app.support;

import java.nio.ByteBuffer;

/**
 * One table of the emoji metadata flatbuffer, starting at position in buffer.
 */
public final class MetadataTable {
    public ByteBuffer buffer;
    public int position;

    // The field's offset from the table start, or 0 when the table does not hold that field.
    public int offsetOf(int vtableOffset) {
        // The int stored at the table start is a signed distance back to the vtable. The vtable's
        // first short is its own byte length, so any vtableOffset at or past that length refers to
        // a field this table does not hold.
        int vtable = this.position - this.buffer.getInt(this.position);
        return vtableOffset < this.buffer.getShort(vtable) ? this.buffer.getShort(vtable + vtableOffset) : 0;
    }
}
