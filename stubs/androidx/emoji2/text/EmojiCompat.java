// Stand-in for androidx emoji2's EmojiCompat; only its loader callback MetadataRepoLoaderCallback
// is used.
package androidx.emoji2.text;

public class EmojiCompat {

	// The callback a metadata loader reports to: b on a loaded repo, a on failure.
	public abstract static class MetadataRepoLoaderCallback {

		public abstract void b(MetadataRepo metadataRepo);

		public abstract void a(Throwable throwable);
	}
}
