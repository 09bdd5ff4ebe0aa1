/*
 * Gives each Snid constant a numeric id string through its toString override, and maps ids back to
 * constants from either an int or a String. Both lookups return null for an unknown id.
 * CN360Constants holds string key names and holds no logic.
 */
package com.meldelix.sdk.economy;

public class Economy {

	/**
	 * Each constant overrides toString to return its id, so name() and toString() differ:
	 * KAKAO.name() is "KAKAO" but KAKAO.toString() is "105". Code that builds a string from a
	 * constant gets the id.
	 */
	public enum Snid {
		FACEBOOK {
			public String toString() {
				return "1";
			}
		}, TWITTER {
			public String toString() {
				return "17";
			}
		}, MELDELIX {
			public String toString() {
				return "18";
			}
		}, GWF {
			public String toString() {
				return "22";
			}
		}, ANONYMOUS {
			public String toString() {
				return "24";
			}
		}, OMGPOP {
			public String toString() {
				return "31";
			}
		}, ZYNGALIVE {
			public String toString() {
				return "104";
			}
		}, KAKAO {
			public String toString() {
				return "105";
			}
		}, CN360 {
			public String toString() {
				return "106";
			}
		};
	}

    /**
     * Only key names are defined here; nothing in this class reads them.
     */
    public interface CN360Constants {
        String ACCESS_TOKEN = "accessToken";
        String APP_KEY = "appKey";
        String APP_USER_NAME = "appUserName";
        String APP_NAME = "appName";
        String APP_ID = "appId";
        String QIHOO_USER_ID = "qihooUserId";
        String PRIVATE_KEY = "privateKey";
        String IS_LANDSCAPE = "isLandscape";
    }

	/**
	 * Parses each constant's id string and compares it with snidValue in a fixed order, so 22
	 * yields GWF. A new constant needs a branch here and in the String overload.
	 */
	public static Snid createSnid(int snidValue) {

		if (Integer.parseInt(Snid.FACEBOOK.toString()) == snidValue) {
			return Snid.FACEBOOK;
		} else if (Integer.parseInt(Snid.MELDELIX.toString()) == snidValue) {
			return Snid.MELDELIX;
		} else if (Integer.parseInt(Snid.ZYNGALIVE.toString()) == snidValue) {
			return Snid.ZYNGALIVE;
		} else if (Integer.parseInt(Snid.ANONYMOUS.toString()) == snidValue) {
			return Snid.ANONYMOUS;
		} else if (Integer.parseInt(Snid.GWF.toString()) == snidValue) {
			return Snid.GWF;
		} else if (Integer.parseInt(Snid.OMGPOP.toString()) == snidValue) {
			return Snid.OMGPOP;
		} else if (Integer.parseInt(Snid.TWITTER.toString()) == snidValue) {
			return Snid.TWITTER;
		} else if (Integer.parseInt(Snid.KAKAO.toString()) == snidValue) {
			return Snid.KAKAO;
		} else if (Integer.parseInt(Snid.CN360.toString()) == snidValue) {
			return Snid.CN360;
		}

		// Any other int, including 0 and negatives, ends here, so callers must handle null.
		return null;
	}

	/**
	 * Reverse lookup from the id string, matching exactly with no trimming; for example "18"
	 * yields MELDELIX, while null or unknown input yields null.
	 */
	public static Snid createSnid(String snidString) {

		if (Snid.FACEBOOK.toString().equals(snidString)) {
			return Snid.FACEBOOK;
		} else if (Snid.MELDELIX.toString().equals(snidString)) {
			return Snid.MELDELIX;
		} else if (Snid.ZYNGALIVE.toString().equals(snidString)) {
			return Snid.ZYNGALIVE;
		} else if (Snid.ANONYMOUS.toString().equals(snidString)) {
			return Snid.ANONYMOUS;
		} else if (Snid.GWF.toString().equals(snidString)) {
			return Snid.GWF;
		} else if (Snid.OMGPOP.toString().equals(snidString)) {
			return Snid.OMGPOP;
		} else if (Snid.TWITTER.toString().equals(snidString)) {
			return Snid.TWITTER;
		} else if (Snid.KAKAO.toString().equals(snidString)) {
			return Snid.KAKAO;
		} else if (Snid.CN360.toString().equals(snidString)) {
			return Snid.CN360;
		}

		return null;
	}
}
