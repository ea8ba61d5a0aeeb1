// Stand-in for androidx emoji2's EmojiCompat; only its loader callback g_2 is used.
package androidx.emoji2.text;

public class d_2 {

	// The callback a metadata loader reports to: b on a loaded repo, a on failure.
	public abstract static class g_2 {

		public abstract void b(k_2 metadataRepo);

		public abstract void a(Throwable throwable);
	}
}
