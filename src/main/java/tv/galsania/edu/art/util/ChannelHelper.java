/*
 * Compares the channel string held by DataStore against fixed names, ignoring case, with one
 * predicate per channel. The value "test" makes both isDangbei and isAnhuiguangdian return true at
 * the same time.
 */
package tv.galsania.edu.art.util;

public class ChannelHelper {

	public static boolean isYunguan() {
		return DataStore.getInstance().getChannelString().compareToIgnoreCase("yunguan") == 0;
	}

	public static boolean isXiaomi() {
		return DataStore.getInstance().getChannelString().compareToIgnoreCase("xiaomi") == 0;
	}

	public static boolean isHuanwang() {
		return DataStore.getInstance().getChannelString().compareToIgnoreCase("huanwang") == 0;
	}
	
	public static boolean isAijia() {
		return DataStore.getInstance().getChannelString().compareToIgnoreCase("aijia") == 0;
	}
	
	public static boolean isDangbei() {
		String channel = DataStore.getInstance().getChannelString();
		// A match means compareToIgnoreCase returns 0, so "Dangbei2" counts as well.
		return channel.compareToIgnoreCase("dangbei2") == 0 || channel.compareToIgnoreCase("test") == 0;
	}
	
	public static boolean isAnhuiguangdian() {
		String channel = DataStore.getInstance().getChannelString();
		return channel.compareToIgnoreCase("anhuiguangdian") == 0 || channel.compareToIgnoreCase("test") == 0;
	}
}
