// Stand-in for Google+ Person: display name, gender and profile image of the signed-in player.
package com.google.android.gms.plus.model.people;

public final class Person {
	public interface Gender {
		int MALE = 0;
		int FEMALE = 1;
		int OTHER = 2;
	}

	public static final class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public boolean hasUrl() {
			return url != null;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String displayName;
	private final int gender;
	private final Image image;

	// gender: "male", "female" or anything else; imageUrl as Google gives it (ending in ?sz=N) or null.
	public Person(String displayName, String gender, String imageUrl) {
		this.displayName = displayName;
		this.gender = "male".equals(gender) ? Gender.MALE : "female".equals(gender) ? Gender.FEMALE : Gender.OTHER;
		image = imageUrl == null ? null : new Image(imageUrl);
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getGender() {
		return gender;
	}

	public boolean hasImage() {
		return image != null;
	}

	public Image getImage() {
		return image;
	}
}
