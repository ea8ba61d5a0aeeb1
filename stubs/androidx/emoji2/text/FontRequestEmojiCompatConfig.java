// Stand-in for androidx emoji2's FontRequestEmojiCompatConfig; only its font loader
// FontRequestMetadataLoader is used.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontRequest;
import android.provider.FontsContract;
import android.provider.FontsContract.FontInfo;

public class FontRequestEmojiCompatConfig {

	// The loader of the emoji font named by a FontRequest. h is the callback waiting for the
	// result, read and written under the lock d; b() ends the load and drops the callback.
	public static class FontRequestMetadataLoader {

		public final Context a;
		public final FontRequest request;
		public final Object d = new Object();
		public EmojiCompat.MetadataRepoLoaderCallback h;

		public FontRequestMetadataLoader(Context context, FontRequest request, EmojiCompat.MetadataRepoLoaderCallback callback) {
			this.a = context;
			this.request = request;
			this.h = callback;
		}

		// Asks the font provider for the font and returns the first one it offers.
		public FontInfo d() throws PackageManager.NameNotFoundException {
			FontsContract.FontFamilyResult result = FontsContract.fetchFonts(a, null, request);
			if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
				throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
			}
			FontInfo[] fonts = result.getFonts();
			if (fonts == null || fonts.length == 0) {
				throw new RuntimeException("fetchFonts failed (empty result)");
			}
			return fonts[0];
		}

		public void b() {
			synchronized (d) {
				h = null;
			}
		}
	}
}
