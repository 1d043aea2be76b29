package tv.galsania.edu.art.update;

import tv.galsania.edu.art.BuildConfig;
import tv.galsania.edu.art.util.DataStore;

public class UpdateChannel {
	private static final String[] mDisallowChannels = {"yunguan", "haier"};
	
	public static boolean allowUpdate() {
		// The build flavour is fixed to "free" here, so updates are never allowed
		if ("free".equals(BuildConfig.FLAVOR))
			return false;
		String channel = DataStore.getInstance().getChannelString();
		for (int i = 0; i < mDisallowChannels.length; i++) {
			// Exact, case-sensitive match; a null channel matches no entry and falls through to
			// allowing updates.
			if (mDisallowChannels[i].equals(channel))
				return false;
		}
		return true;
	}
}
