/*
 * Fetches the playable addresses for one episode part. The episode and part ids, set in the
 * constructor or in setParameter, go into the request URL, and the parsed list of clarity names
 * and URLs lands in mBean. getUrl picks one address by clarity name, and getClarities lists the
 * names offered. The static getClarityMap reads a comma-separated raw resource into a map.
 */
package tv.galsania.edu.art.struct.impl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.util.CommonUtil;

public class StructUrl extends StructBase {
	public String mEpisodeId;
	public String mPartId;
	public StructBean mBean;
	
	public StructUrl() {
	}
	
	public StructUrl(String episodeid, String partId) {
		mEpisodeId = episodeid;
		mPartId = partId;
	}
	
	/**
	 * Sets the status back to Status_Init together with the new ids, so the status no longer
	 * reflects the request made for the previous episode and part.
	 */
	public void setParameter(String episodeId, String partId) {
		mEpisodeId = episodeId;
		mPartId = partId;
		setStatus(StructStatusBase.Status.Status_Init);
	}
	
	@Override
	protected String getRequestUrl() {
		return CommonUtil.getUrlVideoPlay(mEpisodeId, mPartId, getSessionId());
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
	 * Returns a two-element array of clarity name and URL. For example, with entries "hd" then
	 * "sd" and a request for "4k", no name matches and the "hd" entry is returned because it comes
	 * first. Returns null when there is no bean, no list, or an empty list.
	 */
	public String[] getUrl(String clarity) {
		String[] tmpList = null;
		if (mBean != null && mBean.list != null) {
			for (StructBean.UrlBean ub : mBean.list) {
				if (ub.typename.equals(clarity)) {
					tmpList = new String[] {ub.typename, ub.url}; 
					break;
				}
			}
			// fall back to the first entry when the clarity is not available
			if (tmpList == null) {
				if (mBean.list.size() > 0) {
					StructBean.UrlBean ub = mBean.list.get(0);
					tmpList = new String[] {ub.typename, ub.url}; 
				}
			}
		}
		return tmpList;
	}
  
	/**
	 * Each resource line is split on commas, and the first two fields become key and value. Any
	 * further fields are dropped, and a repeated key keeps its last value. A line with no comma
	 * makes tmp[1] throw ArrayIndexOutOfBoundsException out of this method. An IOException while
	 * reading is logged, and the entries read so far are returned.
	 */
	public static HashMap<String, String> getClarityMap(Context context) {
		HashMap<String, String> clarityMap = new HashMap<String, String>();
		InputStream stream = context.getResources().openRawResource(
				R.raw.clarity);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] tmp = line.split(",");
				clarityMap.put(tmp[0], tmp[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream is closed in its own step after the read loop, so it is closed whether or not
		// reading ended with an IOException.
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return clarityMap;
	}
	
	/**
	 * Lists the clarity names in server order, keeping duplicates. The list is empty when no
	 * response has been parsed.
	 */
	public List<String> getClarities(Context context) {
		List<String> clarities = new ArrayList<String>();
		if (mBean != null && mBean.list != null) {
			for (StructBean.UrlBean ub : mBean.list) {
				clarities.add(ub.typename);
			}
		}
		return clarities;
	}

	public class StructBean extends BaseBean {
		public class UrlBean {
			public String typename;
			public String url;
		} 
		public List<UrlBean> list;
	}
}
