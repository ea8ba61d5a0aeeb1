// Stand-in for androidx's TypefaceCompatUtil.mmap: maps the font file behind a content uri into
// memory, read-only; null when it cannot be opened.
package graphics;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class FontFiles {

	public static MappedByteBuffer map(Context context, Uri uri) {
		try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r", null)) {
			if (pfd == null) {
				return null;
			}
			try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
				FileChannel channel = in.getChannel();
				return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			}
		} catch (IOException e) {
			return null;
		}
	}
}
