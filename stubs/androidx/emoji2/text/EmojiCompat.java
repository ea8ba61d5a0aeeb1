// Stand-in for androidx emoji2's EmojiCompat; only its loader callback MetadataRepoLoaderCallback
// is used.
package androidx.emoji2.text;

public class EmojiCompat {

	// The callback a metadata loader reports to: onLoaded on a loaded repo, onFailed on failure.
	public abstract static class MetadataRepoLoaderCallback {

		public abstract void onLoaded(MetadataRepo metadataRepo);

		public abstract void onFailed(Throwable throwable);
	}
}
