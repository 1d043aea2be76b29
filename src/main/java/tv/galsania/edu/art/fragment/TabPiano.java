/*
 * Lists piano items from the shared home struct and fills each list cell from its item data.
 */
package tv.galsania.edu.art.fragment;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructHome.StructBean.TypeBean.ItemBean;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.widget.ListItem;

public class TabPiano extends BaseListFragment2 {

    StructHome mStructHome = GlobalData.getInstance().getStructHome();

    @Override
    StructBase getStruct() {
        return mStructHome;
    }

    @Override
    protected int getItemCount() {
        // The count stays 0 until the home struct reports isNew.
        return mStructHome.isNew() ? mStructHome.getPianoList().size() : 0;
    }

    @Override
    protected void refreshItem(ListItem item, int position) {
        List<ItemBean> data = mStructHome.getPianoList();
        ItemBean itemData = data.get(position);
        if (itemData.picture_color != null) {
            // The colour is parsed as hex, so FF8800 gives 16746496.
            item.setColor(Integer.valueOf(itemData.picture_color, 16));
        }
        item.setImage(itemData.picture);
        // Integer division by 10 drops remainders, so a discount of "85" becomes 8.
        item.setDiscount(Integer.valueOf(itemData.discount) / 10);
        item.setMidText(itemData.name);
        item.setBasicInfo(itemData.tvid, itemData.name);
    }
}
