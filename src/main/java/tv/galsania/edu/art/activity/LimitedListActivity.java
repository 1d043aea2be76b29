/*
 * Lists limited-time items from the shared home data and keeps each row's countdown live. The
 * create event sets the headline, registers a result listener on the home data (a success reloads
 * the list through resetData) and registers a receiver for tick and finish broadcasts; the destroy
 * event removes both. A tick writes the remaining time into the item at the broadcast position and
 * redraws that row, while a finish zeroes it and marks it over. Row count is zero until the home
 * data reports isNew, and rows are drawn straight from its list by index.
 */
package tv.galsania.edu.art.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.widget.ListItem;

public class LimitedListActivity extends BaseListActivity2 {

	/**
	 * Taken from GlobalData, so bean edits made here change the list that every other holder of
	 * the home data sees.
	 */
	private StructHome mStructHome = GlobalData.getInstance().getStructHome();
	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
		@Override
		public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String msg) {
			// Failed results are ignored and leave the rows already shown.
			if (result == StructStatusBase.StructResult.Success) {
				resetData(msg);
			}
		}
	};
	
	@Override
	protected void onCreateEvent(@Observes OnCreateEvent onCreate) {
		super.onCreateEvent(onCreate);

		setHeadline(R.string.title_limited);

		mStructHome.addOnResultListener(mOnResultListener);

		// 监听计时广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tv.galsania.edu.art.countdown_finish");
		intentFilter.addAction("tv.galsania.edu.art.countdown_tick");
		registerReceiver(mCountDownReceiver, intentFilter);
	}

	private void onDestroyEvent(@Observes OnDestroyEvent onDestroy) {
		mStructHome.removeOnResultListener(mOnResultListener);
		unregisterReceiver(mCountDownReceiver);
	}

	// 计时广播
	private BroadcastReceiver mCountDownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("tv.galsania.edu.art.countdown_tick".equals(intent.getAction())) {
				int index = intent.getIntExtra("position", -1);

				long remain = intent.getLongExtra("remain", 0);

				List<StructHome.StructBean.TypeBean.ItemBean> listLimited = mStructHome.getLimitedList();
				if (listLimited != null) {
					StructHome.StructBean.TypeBean.ItemBean bean = listLimited.get(index);
					// A tick without a positive remain changes nothing; only the finish action
					// sets zero and the over flag.
					if (remain > 0) {
						bean.current_remain = remain;
						refreshItem(index);
					}
				}

			} else if ("tv.galsania.edu.art.countdown_finish".equals(intent.getAction())) {
				int index = intent.getIntExtra("position", -1);
				List<StructHome.StructBean.TypeBean.ItemBean> listLimited = mStructHome.getLimitedList();
				if (listLimited != null) {
					StructHome.StructBean.TypeBean.ItemBean bean = listLimited.get(index);
					bean.current_remain = 0;
					bean.over = true;
					refreshItem(index);
				}

			}
		}
	};

	@Override
	protected int getItemCount() {
		int count = 0;
		
		if(mStructHome.isNew()) {
			List<StructHome.StructBean.TypeBean.ItemBean> list = mStructHome.getLimitedList();
			count = list.size();
		}
		
		return count;
	}

	@Override
	protected void refreshItem(ListItem item, int index) {
		
		List<StructHome.StructBean.TypeBean.ItemBean> list = mStructHome.getLimitedList();
		
		StructHome.StructBean.TypeBean.ItemBean bean = list.get(index);
		
		// picture_color is parsed as a hex string, so "ff8800" gives 16746496.
		item.setColor(Integer.valueOf(bean.picture_color,16));
		item.setImage(bean.picture);
		item.refreshCountDown(bean);
		item.setBasicInfo(bean.tvid, bean.name);
	}
	
	/**
	 * Redraws one row by fetching its view from mList and reusing the two-argument overload.
	 */
	protected void refreshItem(int index) {
		ListItem item = (ListItem) mList.getItemView(index);
		refreshItem(item, index);
	}
	
	@Override
	StructBase getStruct() {
		return mStructHome;
	}
}
