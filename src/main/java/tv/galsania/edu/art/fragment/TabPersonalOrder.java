/*
 * Lists the user's orders in a paged single-column list and lets orders with status code 1 or 2 be
 * paid again. MyAdapter binds OrderBean fields into ItemOrder rows; a click on such a row calls
 * repay. On the Dangbei channel repay requests a goods id and then launches DangBeiPayActivity; on
 * others it opens DialogPay. Both paths end in mOnBuyResultListener, which finds the order through
 * mRepayingPosition, calls resetData and reports the repayment to StatisticHelper.
 */
package tv.galsania.edu.art.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.google.inject.Inject;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.DialogPay;
import tv.galsania.edu.art.dialog.LoadingDialog;
import tv.galsania.edu.art.dialog.OnBuyResultListener;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructDangbeiGoodPID;
import tv.galsania.edu.art.struct.impl.StructOrder;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.util.ChannelHelper;
import tv.galsania.edu.art.util.ImageHelper;
import tv.galsania.edu.art.widget.ItemOrder;
import tv.galsania.edu.art.widget.PageRecyclerView;

public class TabPersonalOrder extends BaseListFragment {
	@Inject
	WindowManager mWindowManager;

	StructOrder mStructOrder = new StructOrder();

	/**
	 * Goods-id request for the order being repaid on the Dangbei channel; null until the first
	 * such repay and replaced on each one.
	 */
	StructDangbeiGoodPID mStructDangbeiGoodPID;

	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made once per fragment and reused for every Dangbei repay while the goods id is
		// requested.
		loadingDialog = new LoadingDialog();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_message, container, false);
	}

	@Override
	void init() {
		mList.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(getActivity(), 1, 3, 0));
		mAdapter = new MyAdapter(mList);
		mList.setAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		// Unregistering keeps a goods-id request still in flight from calling back into this
		// fragment after it is destroyed; the null check covers fragments that never repaid.
		if (mStructDangbeiGoodPID != null) {
			mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
		}
		super.onDestroy();

	}

	@Override
	StructBase getStruct() {
		return mStructOrder;
	}

	@Override
	protected void onEmpty() {
		mLoading.setEmpty(R.string.error_no_order, true);
	}

	@Override
	protected String getCountString(int count) {
		return getString(R.string.list_order, count);
	}

	private class MyAdapter extends PageRecyclerView.PageAdapter {

		public MyAdapter(PageRecyclerView recyclerView) {
			super(recyclerView);
		}

		@Override
		public int getRealCount() {
			return TabPersonalOrder.this.getItemCount();
		}

		@Override
		public PageRecyclerView.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			if (viewType == VIEW_TYPE_BLANK) {
				view = new View(getActivity());
			} else {
				view = new ItemOrder(getActivity());
			}
			int width = mWindowManager.getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.gap_huge) * 2;
			view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ViewHolder(mList, view);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onBindViewHolder(PageRecyclerView.ItemHolder h, int position) {
			if (getItemViewType(position) != VIEW_TYPE_BLANK) {
				StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) mStructOrder.getItem(position);
				ViewHolder holder = (ViewHolder) h;
				holder.order_num.setText(getString(R.string.order_num) + item.order_id);
				holder.order_time.setText(getString(R.string.order_time) + item.order_creatime);
				holder.title.setText(item.tvname);
				holder.state.setText(item.order_status);
				// Integer.valueOf throws NumberFormatException if order_statuscode is not numeric.
				int status = Integer.valueOf(item.order_statuscode);
				// Codes 1 and 2 are the ones that show the pay icon, the same test onClick and
				// repay use; the Yunguan channel always hides it, and pay_label copies whatever
				// visibility pay ends up with.
				if (ChannelHelper.isYunguan()) {
					holder.pay.setVisibility(View.INVISIBLE);
				} else {
					holder.pay.setVisibility((status == 2 || status == 1) ? View.VISIBLE : View.INVISIBLE);
				}
				holder.pay_label.setVisibility(holder.pay.getVisibility());

				holder.price.setText(item.order_price + getString(R.string.order_price_unit));
				ImageHelper.picasso(getActivity(), holder.image, item.picture, R.dimen.order_image_width, R.dimen.order_image_height);
			}
		}
	}

	private class ViewHolder extends PageRecyclerView.ItemHolder implements View.OnClickListener {
		TextView title;
		TextView order_num;
		TextView order_time;
		TextView state;
		TextView price;
		ImageView image;
		ImageView pay;
		TextView pay_label;
		View top;
		View bottom;

		public ViewHolder(PageRecyclerView recyclerView, View view) {
			super(recyclerView, view);
			title = (TextView) view.findViewById(R.id.title);
			order_num = (TextView) view.findViewById(R.id.order_num);
			order_time = (TextView) view.findViewById(R.id.order_time);
			state = (TextView) view.findViewById(R.id.state);
			price = (TextView) view.findViewById(R.id.price);
			image = (ImageView) view.findViewById(R.id.image);
			pay = (ImageView) view.findViewById(R.id.pay);
			pay_label = (TextView) view.findViewById(R.id.pay_label);
			top = view.findViewById(R.id.top);
			bottom = view.findViewById(R.id.bottom);

			// Every row, blank cells included, gets the listener, so onClick has to skip blank
			// positions itself.
			view.setOnClickListener(this);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			super.onFocusChange(v, hasFocus);

			// The top and bottom parts follow focus so the whole card shows as selected together.
			top.setSelected(hasFocus);
			bottom.setSelected(hasFocus);
		}

		@Override
		public void onClick(View v) {
			int position = getPosition();
			if (mAdapter.getItemViewType(position) != PageRecyclerView.PageAdapter.VIEW_TYPE_BLANK) {
				StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) mStructOrder.getItem(position);
				int status = Integer.valueOf(item.order_statuscode);
				if (status == 2 || status == 1) {
					repay(position);
				}
			}
		}

	}

	/**
	 * The status is checked again here, so a position whose order has a code other than 1 or 2
	 * does nothing.
	 */
	private void repay(int position) {
		StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) mStructOrder.getItem(position);
		int status = Integer.valueOf(item.order_statuscode);
		if (status == 1 || status == 2) {
			if (ChannelHelper.isDangbei()) {
				// The old request loses the listener before it is replaced, so its late result
				// cannot start a second payment.
				if (mStructDangbeiGoodPID != null) {
					mStructDangbeiGoodPID.removeOnResultListener(mOnResultListener);
				}
				mStructDangbeiGoodPID = new StructDangbeiGoodPID();
				mStructDangbeiGoodPID.addOnResultListener(mOnResultListener);
				mStructDangbeiGoodPID.setParams(item.order_id);
				mStructDangbeiGoodPID.request();
				// Recorded so the success callbacks know which order to update.
				mRepayingPosition = position;

				// Stays up until the goods-id request succeeds and mOnResultListener dismisses it.
				loadingDialog.show(getFragmentManager(), "");
			} else {
				DialogPay dialog = new DialogPay(getActivity(), 1, item.order_id, item.tvname, Double.valueOf(item.order_price));
				mRepayingPosition = position;
				dialog.setOnBuyResultListener(mOnBuyResultListener);
				dialog.show();
			}

			// Price is reported in hundredths: "12.5" becomes 1250, with the cast dropping any
			// remaining fraction. This runs as soon as either payment flow starts, not when it
			// completes.
			StatisticHelper.onPrepareToBuy(getActivity(), item.tvid, item.tvname, StatisticHelper.BuyFrom.FromOrder, (int) (Double.valueOf(item.order_price) * 100));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 matches the startActivityForResult call in mOnResultListener; only RESULT_OK is
		// handled, and data must then be non-null or getExtras throws.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// back picks the outcome: 1 success, 2 failure, 3 unknown product id; any other
				// value is ignored.
				int back = bundle.getInt("back");
				String out_trade_no = bundle.getString("Out_trade_no");
				switch (back) {
					case 1://成功
					{
						try {
							// Passing null routes to the single-argument onSuccess, which calls
							// resetData without a query result; the try keeps a failure there from
							// skipping the success toast.
							mOnBuyResultListener.onSuccess(null, StatisticHelper.PayType.ByDangBei);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(getContext(), getString(R.string.pay_success), Toast.LENGTH_SHORT).show();
					}
					break;
					case 2://失败
					{
						Toast.makeText(getContext(), getString(R.string.pay_fail), Toast.LENGTH_SHORT).show();
					}
					break;
					case 3:
						Toast.makeText(getContext(), getString(R.string.unknow_pid), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		}
	}

	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
		@Override
		public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String msg) {
			// Results from any struct other than the current request are ignored.
			if (struct == mStructDangbeiGoodPID) {
				if (result == StructStatusBase.StructResult.Success) {
					// On success the goods, order and course ids from the response go to
					// DangBeiPayActivity, whose result arrives in onActivityResult with request
					// code 0.
					Intent intent = new Intent();
					intent.setClass(getContext(), DangBeiPayActivity.class);
					Bundle bundle = new Bundle();
					// 纯字符串内容购买时所需参数
					intent.putExtra("PID", mStructDangbeiGoodPID.mBean.data.goods_id); // 商品ID
					intent.putExtra("order", mStructDangbeiGoodPID.mBean.data.order_id); // 订单号
					intent.putExtra("extra", mStructDangbeiGoodPID.mBean.data.course_id);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
					loadingDialog.dismiss();
				} else {
					// Any non-success result re-issues the same request with no limit, and the
					// loading dialog stays shown meanwhile.
					mStructDangbeiGoodPID.request();
				}
			}
		}
	};

	/**
	 * Index into mStructOrder of the order last passed to repay; both onSuccess methods read it.
	 */
	private int mRepayingPosition;
	private OnBuyResultListener mOnBuyResultListener = new OnBuyResultListener() {

		@Override
		public void onSuccess(StructQueryOrder structQueryOrder, StatisticHelper.PayType payType) {
			// null comes from the Dangbei branch of onActivityResult; a non-null query carries the
			// order's new status.
			if (null == structQueryOrder) {
				onSuccess(payType);
			} else {
				StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) mStructOrder.getItem(mRepayingPosition);
				if (item != null) {
					// The row is patched in place before resetData, and a new code of 4 then
					// brings the purchase-success toast.
					item.order_statuscode = structQueryOrder.mBean.data.order_status;
					item.order_status = structQueryOrder.mBean.data.order_desc;
					resetData(null);

					if (Integer.valueOf(item.order_statuscode) == 4) {
						Toast.makeText(getActivity(), R.string.detail_buy_success, Toast.LENGTH_LONG).show();
					}

					int price = (int) (Double.valueOf(item.order_price) * 100);
					StatisticHelper.onRepaySuccess(getActivity(), item.tvid, item.tvname, payType, price);
				}
			}
		}

		// Not an interface override; reached only through the null branch above, and it changes
		// nothing on the row before resetData.
		public void onSuccess(StatisticHelper.PayType payType) {
			StructOrder.StructBean.OrderBean item = (StructOrder.StructBean.OrderBean) mStructOrder.getItem(mRepayingPosition);
			if (item != null) {
				resetData(null);
				int price = (int) (Double.valueOf(item.order_price) * 100);
				StatisticHelper.onRepaySuccess(getActivity(), item.tvid, item.tvname, payType, price);
			}
		}


		@Override
		public void onCancel(String reason) {
		}
	};
}
