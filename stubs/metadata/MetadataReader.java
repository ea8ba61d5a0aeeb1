// Stand-in for androidx emoji2's MetadataListReader: finds the emoji metadata block, the 'Emji'
// entry of the font's OpenType 'meta' table, and returns it as a little-endian buffer.
package metadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MetadataReader {

	private static final int META_TAG = 0x6D657461; // 'meta'
	private static final int EMJI_TAG = 0x456D6A69; // 'Emji'

	public static ByteBuffer read(ByteBuffer font) throws IOException {
		ByteBuffer buf = font.duplicate().order(ByteOrder.BIG_ENDIAN);
		// Table directory: sfnt version (4), table count (2), search fields (6), then one 16-byte
		// record per table: tag, checksum, offset, length.
		int tables = buf.getShort(4) & 0xFFFF;
		int meta = -1;
		for (int i = 0; i < tables; i++) {
			int record = 12 + i * 16;
			if (buf.getInt(record) == META_TAG) {
				meta = buf.getInt(record + 8);
				break;
			}
		}
		if (meta < 0) {
			throw new IOException("Cannot read metadata.");
		}
		// 'meta' table: version, flags, reserved, data map count, then 12-byte maps: tag, offset
		// from the table start, length.
		int maps = buf.getInt(meta + 12);
		for (int i = 0; i < maps; i++) {
			int map = meta + 16 + i * 12;
			if (buf.getInt(map) == EMJI_TAG) {
				int start = meta + buf.getInt(map + 4);
				buf.limit(start + buf.getInt(map + 8));
				buf.position(start);
				return buf.slice().order(ByteOrder.LITTLE_ENDIAN);
			}
		}
		throw new IOException("Cannot read metadata.");
	}
}
