package com.mivorio.dev137436.app215378;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live station or an audio file, reached by its uri. The uri is an
 * http(s) address, or, without a scheme, a path inside the APK's assets under the playlist folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names are the values of R.array.Radio20863_track_types.
	 */
	public enum MediaType {
		AUDIO_FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public MediaType mediaType = MediaType.AUDIO_FILE;

		public AudioItem build() {
			return new AudioItem(uri, title, description, artist, album, year, mediaType);
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public MediaType mediaType;

	AudioItem(String uri, String title, String description, String artist, String album, String year, MediaType mediaType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.mediaType = mediaType;
	}

	/**
	 * An item with no uri and no text, for "nothing is playing".
	 */
	public static AudioItem empty() {
		return new Builder().build();
	}

	/**
	 * True when a is not null and b is the same instance or an equal item.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && (a == b || a.equals(b));
	}

	/**
	 * The uri trimmed and without a trailing slash, so "http://host/jazz/ " and "http://host/jazz"
	 * compare equal. Null gives "".
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String normalized = uri.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	private String scheme() {
		return uri != null ? Uri.parse(uri).getScheme() : null;
	}

	private boolean isHttp() {
		String scheme = scheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Only web addresses are shown to the user (in shared text).
	 */
	public boolean isUriVisible() {
		return isHttp();
	}

	/**
	 * A uri without a scheme names a file in the APK's assets.
	 */
	public boolean isAsset() {
		return uri != null && scheme() == null;
	}

	public boolean isDownloadable() {
		return isHttp();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return CompareUtils.equal(uri, other.uri)
				&& CompareUtils.equal(title, other.title)
				&& CompareUtils.equal(description, other.description)
				&& CompareUtils.equal(artist, other.artist)
				&& CompareUtils.equal(album, other.album)
				&& CompareUtils.equal(year, other.year)
				&& mediaType == other.mediaType;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(uri, title, description, artist, album, year, mediaType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(mediaType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			MediaType mediaType = MediaType.valueOf(in.readString());
			return new AudioItem(uri, title, description, artist, album, year, mediaType);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
