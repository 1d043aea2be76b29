/*
 * Shows the user's notices as a paged single-column list that opens a notice in a dialog when
 * clicked. init installs the page layout manager, a divider decoration and MyAdapter. MyAdapter
 * takes its count from the fragment and its items from mStructNotice, building ItemMessage rows or
 * plain blank views. Blank cells are neither bound nor clickable.
 */
package tv.galsania.edu.art.fragment;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.inject.Inject;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.DialogMessage;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructNotice;
import tv.galsania.edu.art.widget.DividerItemDecoration;
import tv.galsania.edu.art.widget.ItemMessage;
import tv.galsania.edu.art.widget.PageRecyclerView;

public class TabPersonalMessage extends BaseListFragment {
	@Inject
	WindowManager mWindowManager;

	StructNotice mStructNotice = new StructNotice();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_message, container, false);
	}

	@Override
	protected String getCountString(int count) {
		return getString(R.string.list_message, count);
	}

	@Override
	void init() {
		mList.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(getActivity(), 1, 6, 0));
		mList.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.line), 1) {
			@Override
			public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
				// Gap is one device pixel-density unit, never below 1: density 1.5 gives 1,
				// density 0.75 casts to 0 and is raised to 1.
				DisplayMetrics metrics = new DisplayMetrics();
				mWindowManager.getDefaultDisplay().getMetrics(metrics);
				int padding = Math.max((int) metrics.density, 1);
				// The next check overwrites this for any real row, so the top gap survives only
				// when position 0 is a blank cell; every real row gets just a bottom gap.
				if (itemPosition == 0) {
					outRect.set(0, padding, 0, padding);
				}
				if (mAdapter.getItemViewType(itemPosition) != PageRecyclerView.PageAdapter.VIEW_TYPE_BLANK) {
					outRect.set(0, 0, 0, padding);
				}
			}

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				super.onDraw(c, parent, state);
			}
		});
		// The decoration reads mAdapter only when items are laid out, so assigning it here after
		// the decoration is enough.
		mAdapter = new MyAdapter(mList);
		mList.setAdapter(mAdapter);
	}

	@Override
	StructBase getStruct() {
		return mStructNotice;
	}

	@Override
	protected void onEmpty() {
		mLoading.setEmpty(R.string.error_no_message, false);
	}

	private class MyAdapter extends PageRecyclerView.PageAdapter {

		public MyAdapter(PageRecyclerView recyclerView) {
			super(recyclerView);
		}

		@Override
		public int getRealCount() {
			// Counts only real notices; cells of type VIEW_TYPE_BLANK are told apart by
			// getItemViewType in create and bind.
			return TabPersonalMessage.this.getItemCount();
		}

		@Override
		public PageRecyclerView.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			if (viewType == VIEW_TYPE_BLANK) {
				view = new View(getActivity());
			} else {
				view = new ItemMessage(getActivity());
			}
			// Rows span the display less a gap_huge margin on each side: a 1920-pixel display with
			// a 60-pixel gap gives 1800.
			int width = mWindowManager.getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.gap_huge) * 2;
			view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ViewHolder(mList, view, viewType);
		}

		@Override
		public void onBindViewHolder(PageRecyclerView.ItemHolder h, int position) {
			if (getItemViewType(position) != VIEW_TYPE_BLANK) {
				// The adapter position is used directly as the index into mStructNotice.
				StructNotice.StructBean.NoticeBean item = (StructNotice.StructBean.NoticeBean) mStructNotice.getItem(position);
				ViewHolder holder = (ViewHolder) h;
				holder.title.setText(item.notice_title);
				holder.time.setText(item.notice_time);
				holder.content.setText(item.notice_content);
			}
		}
	}

	private class ViewHolder extends PageRecyclerView.ItemHolder implements View.OnClickListener {
		TextView title;
		TextView time;
		TextView content;

		public ViewHolder(PageRecyclerView recyclerView, View view, int viewType) {
			super(recyclerView, view);
			// A blank cell is a plain View with none of these ids, so the three fields stay null
			// there; bind and click only touch non-blank holders.
			title = (TextView) view.findViewById(R.id.title);
			time = (TextView) view.findViewById(R.id.time);
			content = (TextView) view.findViewById(R.id.content);

			// Only real rows get the listener, so onClick needs no blank check.
			if (viewType != PageRecyclerView.PageAdapter.VIEW_TYPE_BLANK) {
				view.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			int position = getPosition();
			StructNotice.StructBean.NoticeBean item = (StructNotice.StructBean.NoticeBean) mStructNotice.getItem(position);
			DialogMessage dialogMessage = new DialogMessage(getActivity(), item.notice_title, item.notice_time, item.notice_content);
			dialogMessage.show();
		}
	}
}
