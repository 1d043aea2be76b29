/*
 * Lists the shared home data's subscribe items, each showing its watch count and online time. The
 * activity listens on the shared home struct from creation to destruction. Each successful result
 * calls resetData, after which the base list reads getItemCount and refreshItem.
 */
package tv.galsania.edu.art.activity;

import java.util.List;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.base.StructStatusBase.OnResultListener;
import tv.galsania.edu.art.struct.base.StructStatusBase.StructResult;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructHome.StructBean.TypeBean.ItemBean;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.widget.ListItem;

public class SubscribeListActivity extends BaseListActivity2 {

	private StructHome mStructHome = GlobalData.getInstance().getStructHome();

	@Override
	protected void onCreateEvent(@Observes OnCreateEvent onCreate) {
		super.onCreateEvent(onCreate);

		setHeadline(R.string.title_subscribe);

		mStructHome.addOnResultListener(mOnResultListener);
	}

	private void onDestroyEvent(@Observes OnDestroyEvent onDestroy) {
		mStructHome.removeOnResultListener(mOnResultListener);
	}

	@Override
	protected int getItemCount() {
		// Reports zero rows until the home struct says its data is new, so nothing shows before
		// the first load.
		return mStructHome.isNew() ? mStructHome.getSubscribeList().size() : 0;
	}

	@Override
	protected void refreshItem(ListItem item, int position) {
		List<ItemBean> list = mStructHome.getSubscribeList();
		ItemBean bean = list.get(position);
		// The colour string is parsed as base 16, so "FF8800" gives 16746496.
		item.setColor(Integer.valueOf(bean.picture_color, 16));
		item.setImage(bean.picture);
		// Both counts are formatted through string resources, so their wording and placement come
		// from the item_subscribe_count and item_online_time formats.
		item.setLeftText(getResources().getString(R.string.item_subscribe_count, bean.num_watch));
		item.setRightText(getResources().getString(R.string.item_online_time, bean.online_time));
		item.setSubscribe();
		item.setBasicInfo(bean.tvid, bean.name);
	};

	private OnResultListener mOnResultListener = new OnResultListener() {

		@Override
		public void onResult(StructStatusBase struct, StructResult result, String reason) {
			// Failures are ignored, and the previous rows stay on screen.
			if (result == StructResult.Success) {
				resetData(reason);
			}
		}

	};

	@Override
	StructBase getStruct() {
		return mStructHome;
	}

}
