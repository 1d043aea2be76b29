/*
 * List tab that fills a BaseListFragment2 grid from the other list of the StructHome taken from
 * GlobalData, one ListItem per entry.
 */
package tv.galsania.edu.art.fragment;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.util.Log;
import tv.galsania.edu.art.widget.ListItem;

/**
 * 功能描述：其他
 */
public class TabOther extends BaseListFragment2 {
	StructHome mStructHome = GlobalData.getInstance().getStructHome();

	@Override
	protected int getItemCount() {
		// Replaces the paged count of the base class with the size of the other list while the
		// struct is new, else 0.
		return mStructHome.isNew() ? mStructHome.getOtherList().size() : 0;
	}

	@Override
	StructBase getStruct() {
		return mStructHome;
	}

	@Override
	protected void refreshItem(ListItem item, int position) {
		List<StructHome.StructBean.TypeBean.ItemBean> list = mStructHome.getOtherList();
		StructHome.StructBean.TypeBean.ItemBean bean = list.get(position);
		if (bean.picture_color != null) {
			// picture_color is parsed as base-16 text; entries without it set no color.
			item.setColor(Integer.valueOf(bean.picture_color, 16));
		}
		item.setImage(bean.picture);
		// discount is divided by 10 with integer division, so "85" gives 8.
		item.setDiscount(Integer.valueOf(bean.discount) / 10);
		item.setMidText(bean.name);
		item.setBasicInfo(bean.tvid, bean.name);
	}

	@Override
	void resetData(String message) {
		super.resetData(message);
		Log.e("TabOther", "resetData " + mStructHome.getStatus().toString());
	}
}
