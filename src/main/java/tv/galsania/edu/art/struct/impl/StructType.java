/*
 * Holds the course type tree fetched through StructBase, where each top-level entry has an id, a
 * name and a list of child entries. After a request, onGetBean stores the parsed bean in mBean,
 * and the find methods search it by name. Until mBean is set they return null or 0. Lookups
 * compare names exactly and stop at the first match in list order.
 */
package tv.galsania.edu.art.struct.impl;

import java.util.List;

import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructType extends StructBase {
	public StructBean mBean;
	
	public class StructBean extends BaseBean {
		public List<ParentBean> list;
		public class ParentBean {
			public int type_id;
			public String type_name;
			public List<ChildBean> children;
			public class ChildBean {
				public int type_id;
				public String type_name;
			}
		}
	}
	
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getUrlType(getSessionId());
	}

	@Override
	protected void onGetBean(BaseBean bean) {
		mBean = (StructBean)bean;
	}

	@Override
	protected Class<?> getBeanClass() {
		return StructBean.class;
	}
	
	/**
	 * Walks the parents in list order and checks each parent's name before its children's names. A
	 * name shared by a parent and a later child therefore resolves to the parent. Returns a
	 * ParentBean, a ChildBean, or null when nothing matches.
	 */
	public Object findType(String type) {
		if (mBean == null)
			return null;
			
		for (int i = 0; i < mBean.list.size(); i++) {
			StructBean.ParentBean pb = mBean.list.get(i);
			if (pb.type_name.equals(type)) {
				return pb;
			}
			for (int ii = 0; ii < pb.children.size(); ii++) {
				StructBean.ParentBean.ChildBean cb = pb.children.get(ii);
				if (cb.type_name.equals(type)) {
					return cb;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 both when no bean is loaded and when no parent matches, so a caller cannot tell
	 * those cases apart from a real id of 0.
	 */
	public int findParentTypeId(String parent) {
		int typeId = 0;
		if (mBean == null)
			return typeId;
		
		for (int i = 0; i < mBean.list.size(); i++) {
			StructBean.ParentBean pb = mBean.list.get(i);
			if (pb.type_name.equals(parent)) {
				typeId = pb.type_id;
				break;
			}
		}
		return typeId;
	}
	
	/**
	 * Only the first parent with a matching name is searched. The break on 89 ends the outer loop
	 * even when that parent has no matching child, which gives 0.
	 */
	public int findChildTypeId(String parent, String child) {
		int typeId = 0;
		if (mBean == null)
			return typeId;
		
		for (int i = 0; i < mBean.list.size(); i++) {
			StructBean.ParentBean pb = mBean.list.get(i);
			if (pb.type_name.equals(parent)) {
				for (int ii = 0; ii < pb.children.size(); ii++) {
					StructBean.ParentBean.ChildBean cb = pb.children.get(ii);
					if (cb.type_name.equals(child)) {
						typeId = cb.type_id;
						break;
					}
				}
				break;
			}
		}
		return typeId;
	} 
}
