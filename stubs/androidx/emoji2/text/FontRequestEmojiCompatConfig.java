// Stand-in for androidx emoji2's FontRequestEmojiCompatConfig; only its font loader
// FontRequestMetadataLoader is used.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontRequest;
import android.provider.FontsContract;
import android.provider.FontsContract.FontInfo;

public class FontRequestEmojiCompatConfig {

	// The loader of the emoji font named by a FontRequest. callback waits for the result and is
	// read and written under lock; cleanUp() ends the load and drops the callback.
	public static class FontRequestMetadataLoader {

		public final Context context;
		public final FontRequest request;
		public final Object lock = new Object();
		public EmojiCompat.MetadataRepoLoaderCallback callback;

		public FontRequestMetadataLoader(Context context, FontRequest request, EmojiCompat.MetadataRepoLoaderCallback callback) {
			this.context = context;
			this.request = request;
			this.callback = callback;
		}

		// Asks the font provider for the font and returns the first one it offers.
		public FontInfo retrieveFontInfo() throws PackageManager.NameNotFoundException {
			FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
			if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
				throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
			}
			FontInfo[] fonts = result.getFonts();
			if (fonts == null || fonts.length == 0) {
				throw new RuntimeException("fetchFonts failed (empty result)");
			}
			return fonts[0];
		}

		public void cleanUp() {
			synchronized (lock) {
				callback = null;
			}
		}
	}
}
