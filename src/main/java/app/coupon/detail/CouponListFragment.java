package app.coupon.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.Account;
import app.api.Coupon;
import app.api.Membership;
import app.api.PushTicket;
import app.api.session.TaskRunner;
import app.core.CompanyFilterFragment;
import app.core.SessionManager;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.BaloonLayout;
import jp.drabelio.android.cl_smart.base.DownloadableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListFragment
    extends BaseFragment
{

	private ArrayList<PushTicket> notices;
	private ArrayList<Coupon> coupons;
	private CouponAdapter adapter;
	private boolean loading;
	private boolean pendingSelect = false;
	private ArrayList<Account.Entry> serviceEntries = null;

	private int shopIndex = CompanyFilterFragment.NO_SELECTION;

	public CouponListFragment()
	{
		primaryAction = CLApplication.ACTION_COUPONS;
		secondaryAction = CLApplication.ACTION_NEWESTS;

		titleRes = R.string.coupon_top_title;
		rightTextRes = R.string.company_status_filter_title;
		iconResId = R.drawable.reload2;
	}
	
	private void markNoticesRead()
	{
		View v;
		if(! shouldShowInterstitial()) return;
		notices = CLApplication.instance.getNewestList().typeThreeTickets;
		if(! CLApplication.instance.getCouponList().hasAvailableCoupon()) return;

		boolean byNotices = false;
		for(PushTicket t : notices)
		{
			if(!t.isConfirmed())
			{
				byNotices = true;
				t.setConfirmed(true);
			}
		}
		
		if(byNotices)
		{
			v = getView();
			
			//バルーン表示
			BaloonLayout b = (BaloonLayout)v.findViewById(R.id.baloonLayout);
			b.showBaloon();
		}
	}
	
	//キャッシュしているクーポン一覧取得
	private ArrayList<Coupon> parseCachedCoupons()
	{
		String json = CLApplication.instance.getSettingsStore().getPref(SessionManager.COUPON_CACHE_KEY); 
		ArrayList<Coupon> objects = new ArrayList<Coupon>();
		SimpleDateFormat dateFmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
		try{
			JSONObject obj;
			JSONArray arr = new JSONArray(json);
			for(int i = 0; i < arr.length(); i++)
			{
				obj = new JSONObject(arr.get(i).toString());
				Coupon coupon = new Coupon();
				coupon.headCode = obj.getString("companyCode");
				coupon.couponId = obj.getString("id");
				coupon.startDateText = obj.getString("startDateString");
				coupon.endDateText = obj.getString("endDateString");
				coupon.startDate = dateFmt.parse(obj.getString("startDate"));
				coupon.endDate = dateFmt.parse(obj.getString("endDate"));
				coupon.headName = obj.getString("companyName");
				coupon.title = obj.getString("title");
				coupon.imageUrl = obj.getString("imageUrl");
				coupon.available= obj.getBoolean("isNewest");
				coupon.used = obj.getBoolean("isUsed");
				coupon.referenced = obj.getBoolean("isRead");
				coupon.count = obj.getInt("count");
				coupon.remaining = obj.getInt("remaining");
				objects.add(coupon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return objects;
	}
	
	//クーポン一覧取得
	private void syncCoupons()
	{
		showProgress(R.string.common_getting_data_progress_message);

		new TaskRunner().syncCoupons(new TaskRunner.Callback()
		{
			@Override
			public void onSuccess()
			{
				requestClose();
				markNoticesRead();
			}

			@Override
			public void onFailure()
			{
				pendingSelect = false;
				requestClose();
			}
		});
	}
	
	//クーポン一覧キャッシュ
	private void saveCachedCoupons(ArrayList<Coupon> coupons)
	{
		JSONArray json = new JSONArray();
		JSONObject obj;
		for(int i = 0; i < coupons.size(); i++)
		{
			try {
				obj = new JSONObject();
				obj.put("companyCode", coupons.get(i).headCode);
				obj.put("id", coupons.get(i).couponId);
				obj.put("startDateString", coupons.get(i).startDateText);
				obj.put("endDateString", coupons.get(i).endDateText);
				obj.put("startDate", coupons.get(i).startDate.toString());
				obj.put("endDate", coupons.get(i).endDate.toString());
				obj.put("companyName", coupons.get(i).headName);
				obj.put("title", coupons.get(i).title);
				obj.put("imageUrl", coupons.get(i).imageUrl);
				obj.put("isNewest", coupons.get(i).available);
				obj.put("isUsed", coupons.get(i).used);
				obj.put("isRead", coupons.get(i).referenced);
				obj.put("count", coupons.get(i).count);
				obj.put("remaining", coupons.get(i).remaining);
				json.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		CLApplication.instance.getSettingsStore().putPref(SessionManager.COUPON_CACHE_KEY, json.toString()); 
	}
	
	/**
	 *  ロゴ・題名を用意する
	 */
	private void updateTitleAndOfflineState()
	{

		if (CLApplication.instance.getUserData().heads.size() > 1)
		{
			//店舗名を表示
			ArrayList<Membership> h = CLApplication.instance.getUserData().heads;
			for (int i = 0; i<h.size(); i++)
			{
				Membership m = h.get(i);
				if (m.headCode.equals(CLApplication.instance.getCurrentCode()))
				{
					setTitle(m.smartNameCaption);
					break;
				}
			}
			setSubtitleRes(R.string.coupon_top_title);
		}

		if ((serviceEntries.size() != 0) && !(CLApplication.instance.getSettingsStore().getPref(SessionManager.OFFLINE_STATE_KEY).equals("1")))
		{
			setTitleRes(R.string.coupon_top_title);
		}
		else
		{
			//オフラインであることを表示
			setTitleRes(R.string.coupon_top_title_offline);
		}
	}

	private void openCoupon(int index)
	{
		if(index < 0 || index >= coupons.size()) return;
		Coupon coupon = coupons.get(index);
		if(!coupon.used && !CLApplication.instance.getSettingsStore().getPref(SessionManager.OFFLINE_STATE_KEY).equals("1"))
		{
			loading = true;
			CouponDetailFragment detail = new CouponDetailFragment();
			detail.selectPage(CLApplication.instance.getCouponList().coupons.indexOf(coupon));
			detail.setListener(new CouponDetailFragment.DetailListener()
			{
				@Override
				public void onDetailReady(CouponDetailFragment fragment, Coupon coupon)
				{
					boolean dirty = false;

					requestClose();
					if(!coupon.referenced)
					{
						coupon.referenced = true;
						dirty = true;
					}

					if(coupon.available)
					{
						coupon.available = false;
						dirty = true;
						PushTicket notice = CLApplication.instance.getCouponList().weakCouponMap.get(coupon);
						if(notice != null)
						{
							notice.setChecked(true);
						}
					}
					
					if(dirty)
					{
						adapter.notifyDataSetChanged();
					}
				}
			});
			pushFragment(detail);
		}
	}

	private void reloadCouponList(boolean scrollToTop)
	{
		String headCode = null;
		if(shopIndex != CompanyFilterFragment.NO_SELECTION)
		{
			headCode = CLApplication.instance.getUserData().heads.get(shopIndex).headCode;
		}
		if(serviceEntries != null)
		{
			if(serviceEntries.size() > 0)
			{
				coupons = CLApplication.instance.getCouponList().filterByCode(headCode);
				saveCachedCoupons(coupons);
			} else
			{
				coupons = parseCachedCoupons();
			}
		}

		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
			if(scrollToTop)
			{
				try{
					((ListView)getView().findViewById(R.id.commonListView)).setSelection(0);
				}catch(Exception e){}
			}
		}
	}


	@Override
	public BaseFragment getNextFragment(boolean popped)
	{
		if (getView() != null)
		{
			getView().findViewById(R.id.baloonLayout).setVisibility(View.GONE);
		}
		pendingTag = null;
		return null;
	}
	
	@Override
	public void onPrimaryBroadcast(Intent intent)
	{
		loading = false;
		requestClose();
		reloadCouponList(true);
		if(pendingSelect)
		{
			openCoupon(indexOfCoupon(pendingTag));
			pendingSelect = false;
		}
	}
	
	public int indexOfCoupon(String tag)
	{
		if(coupons == null) return -1;

		for(int i = 0; i < coupons.size(); i ++)
		{
			Coupon coupon = coupons.get(i);
			if(coupon.couponId.equals(tag)) return i;
		}
		return -1;
	}

	//遷移先のフラグメントを決める
	@Override
	public BaseFragment getPreviousFragment(boolean reselect)
	{
		if (CLApplication.instance.getCouponList().ready)
		{
			showProgress(R.string.common_getting_data_progress_message);
		}

		loading = false;
		if(serviceEntries.size() == 0 || CLApplication.instance.getSettingsStore().getPref(SessionManager.OFFLINE_STATE_KEY).equals("1"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("オフラインモードです");
			builder.setMessage("前回表示時点のクーポン一覧を表示します");
			builder.setPositiveButton(R.string.closeOk,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();

			updateTitleAndOfflineState();
			reloadCouponList(true);
			pendingSelect = false;
			loading = true;
		}
		
		if(CLApplication.instance.getCouponCompanyCode() != CLApplication.instance.getCurrentCode())
		{
			goBack();
			updateTitleAndOfflineState();
			syncCoupons();
			CLApplication.instance.setCouponCompanyCode(CLApplication.instance.getCurrentCode());
			pendingSelect = pendingTag != null;
		}else if(pendingTag != null)
		{
			if(reselect)
			{
				int i = indexOfCoupon(pendingTag);
				if(i >= 0)
				{
					openCoupon(i);
				}else
				{
					pendingSelect = true;
					syncCoupons();
				}
			}
		}else
		{
			markNoticesRead();
		}
		
		return null;
	}
	
	@Override
	public void onSecondaryBroadcast(Intent intent)
	{
		reloadCouponList(false);
		markNoticesRead();
	}
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}
	
	@Override
	public void onRightItemsClick()
	{
		if(loading) return;
		loading = true;
		CompanyFilterFragment filter = new CompanyFilterFragment();
		filter.setSelectedId(shopIndex);
		filter.setListener(new CompanyFilterFragment.CompanyFilterListener()
		{
			@Override
			public void onSelected(int id)
			{
				if(shopIndex != id)
				{
					shopIndex = id;
					reloadCouponList(true);
					if(id != CompanyFilterFragment.NO_SELECTION)
					{
						setTitle(CLApplication.instance.getUserData().heads.get(id).joinTradeNames());
					}
					else
					{
						setTitle(null);
						setTitleRes(R.string.coupon_top_title);
					}
				}
			}
			
			@Override
			public void onCancel()
			{
			}
		});
		ModalActivity.start(getActivity(), filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View base = inflater.inflate(R.layout.fragment_common_list, container, false);
		ListView listView;

		//バルーン
		TextView baloonTxt = (TextView)base.findViewById(R.id.baloonTitleTextView);
		baloonTxt.setText(R.string.baloon_coupon_title);

		notices = CLApplication.instance.getNewestList().typeThreeTickets;
		coupons = CLApplication.instance.getCouponList().coupons;
		adapter = new CouponAdapter(getActivity());

		listView = (ListView)base.findViewById(R.id.commonListView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				if(loading || pendingSelect) return;
				openCoupon(position);
			}
		});

		//リスト最後の余白設定
		listView.addFooterView(
				getActivity().getLayoutInflater().inflate(R.layout.row_list_footer, null),null,false);

		//サービスエントリ取得
		serviceEntries = CLApplication.instance.getUserData().entries;
		return base;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		//バルーンを消す
		getView().findViewById(R.id.baloonLayout).setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		loading = false;
		markNoticesRead();
	}

	@Override
	public void onLeftItemsClick()
	{
		if(loading) return;
		if(serviceEntries.size() == 0) return;	//エントリーがない場合何もしない

		syncCoupons();

		//バルーンを消す
		BaloonLayout b = (BaloonLayout)getView().findViewById(R.id.baloonLayout);
		b.hideBaloon();
	}

	public class CouponAdapter
		extends SectionedAdapter
	{
		public CouponAdapter(Context context)
		{
			super(context);
		}

		@Override
		public int getItemType(ListRow row)
		{
			return 0;
		}

		@Override
		public int getChildCount(int section)
		{
			return coupons.size();
		}

		@Override
		public int getSectionCount()
		{
			return 1;
		}

		@Override
		public String getSectionTitle(int section)
		{
			return null;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getItemView(ListRow row, View convertView, ViewGroup parent)
		{
			View view;
			DownloadableImageView bmpView;
			Date now;
			Date s; 
			SimpleDateFormat dateFmt = null;
			TextView txtView;
			Coupon coupon;
			TextView limitDateTextView;
			LinearLayout remainingLayout;
			LinearLayout useCountLayout;
			ImageView imgView;
			TextView noView;
			int colorCode = CLApplication.getColorConfig().getAccentColor();

			if(convertView == null)
			{
				view = inflater.inflate(R.layout.row_coupon, null);
			} else
			{
				view = convertView;
			}
			coupon = coupons.get(row.itemIndex);

			//クーポンタイトルセット
			txtView = (TextView)view.findViewById(R.id.titleTextView);
			txtView.setText(coupon.title);

			//使用期限セット
			now = new Date();
			limitDateTextView = (TextView)view.findViewById(R.id.useLimitDateTextView);
			if (coupon.startDate != null)
			{
				s = coupon.startDate;
				if(now.after(s))
				{
					limitDateTextView.setText(getString(R.string.coupon_date_to, coupon.formatDateWithWeekday(coupon.endDate)));
				} else
				{
					limitDateTextView.setText(getString(R.string.coupon_date_from_to, coupon.formatDateWithWeekday(coupon.startDate), coupon.formatDateWithWeekday(coupon.endDate)));
				}
			}

			//使用回数セット
			useCountLayout = (LinearLayout)view.findViewById(R.id.useCountLayout);
			if (coupon.count > 0)
			{
				useCountLayout.setVisibility(View.VISIBLE);
				txtView = (TextView)view.findViewById(R.id.useCountTextView);
				txtView.setText(String.valueOf(coupon.count));
			}
			else
			{
				useCountLayout.setVisibility(View.GONE);
			}

			//残り枚数セット
			remainingLayout = (LinearLayout)view.findViewById(R.id.remainingLayout);
			if (coupon.remaining > 0)
			{
				remainingLayout.setVisibility(View.VISIBLE);
				txtView = (TextView)view.findViewById(R.id.remainingTextView);
				txtView.setText(String.valueOf(coupon.remaining));

				//使用期限のバックカラーを変更する
				((TextView)view.findViewById(R.id.useLimitDateTextView)).setBackgroundColor(colorCode);
			} else
			{
				remainingLayout.setVisibility(View.INVISIBLE);

				//使用期限のバックカラーを標準にする
				View vw = view.findViewById(R.id.useLimitDateTextView);
				vw.setBackgroundColor(CLApplication.getColorConfig().getBaseColor());
				int c = CLApplication.getColorConfig().getTextColor();
				((TextView)vw).setTextColor(c);
			}

			//残り日数セット
			if(serviceEntries.size() == 0 || CLApplication.instance.getSettingsStore().getPref(SessionManager.OFFLINE_STATE_KEY).equals("1"))
			{
				now = new Date();
				dateFmt = new SimpleDateFormat("EEE MMM dd 00:00:00 z yyyy", Locale.ENGLISH);
				String s1 = dateFmt.format(now);
				dateFmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

				s = null;
				try
				{
					s = dateFmt.parse(s1);
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
				long r = coupon.endDate.getTime() - s.getTime();
				long dp = r / (24 * 60 * 60 * 1000);
				int dc = (int)dp + 1;

				if((dc <= 0) || (dc >= 8))
				{
					if(dc <= 0)
					{
						remainingLayout.setVisibility(View.VISIBLE);
						txtView = (TextView)view.findViewById(R.id.remainingTextView);
						txtView.setText(R.string.coupon_remaining_expire);

						//使用期限のバックカラーを変更する
						((TextView)view.findViewById(R.id.useLimitDateTextView)).setBackgroundColor(colorCode);
					} else
					{
						remainingLayout.setVisibility(View.INVISIBLE);

						//使用期限のバックカラーを標準にする
						View vw = view.findViewById(R.id.useLimitDateTextView);
						vw.setBackgroundColor(CLApplication.getColorConfig().getBaseColor());
						int c = CLApplication.getColorConfig().getTextColor();
						((TextView)vw).setTextColor(c);
					}
					txtView = (TextView)view.findViewById(R.id.remainingTextView1);
					txtView.setVisibility(View.GONE);
					txtView = (TextView)view.findViewById(R.id.remainingTextView2);
					txtView.setVisibility(View.GONE);
				} else
				{
					remainingLayout.setVisibility(View.VISIBLE);
					txtView = (TextView)view.findViewById(R.id.remainingTextView);
					txtView.setText(String.valueOf(dc));

					//使用期限のバックカラーを変更する
					((TextView)view.findViewById(R.id.useLimitDateTextView)).setBackgroundColor(colorCode);
					txtView = (TextView)view.findViewById(R.id.remainingTextView1);
					txtView.setVisibility(View.VISIBLE);
					txtView = (TextView)view.findViewById(R.id.remainingTextView2);
					txtView.setVisibility(View.VISIBLE);
				}
			}

			//クーポンイメージセット
			imgView = (ImageView)view.findViewById(R.id.couponImageView);
			noView = (TextView)view.findViewById(R.id.couponNo);
			if(CLApplication.instance.getSettingsStore().getPref(SessionManager.OFFLINE_STATE_KEY).equals("0") && (serviceEntries.size() > 0))
			{
				imgView.setVisibility(View.VISIBLE);
				noView.setVisibility(View.GONE);
			}else
			{
				imgView.setVisibility(View.GONE);
				noView.setVisibility(View.VISIBLE);
				noView.setText(coupon.couponId);
			}

			if(coupon.used)
			{
				setUsedStyle(true, view);
			} else
			{
				setUsedStyle(false, view);
				view.setBackgroundResource(R.drawable.row_normal_bg);
				if(coupon.referenced)
				{
					Drawable d;
					d = view.findViewById(R.id.couponImageLayout).getBackground().mutate();
					d.clearColorFilter();
					d = view.findViewById(R.id.leftSideRelativeLayout).getBackground().mutate();
					d.clearColorFilter();
					view.findViewById(R.id.couponBorder).setVisibility(View.INVISIBLE);
				} else
				{
					int c = CLApplication.getColorConfig().getUnreadColor();
					Drawable d;
					d = view.findViewById(R.id.couponImageLayout).getBackground().mutate();
					tintDrawable(d, c);
					d = view.findViewById(R.id.leftSideRelativeLayout).getBackground().mutate();
					tintDrawable(d, c);
					view.findViewById(R.id.couponBorder).setVisibility(View.VISIBLE);
				}
			}

			bmpView = (DownloadableImageView)
					view.findViewById(R.id.couponImageView);
			bmpView.setImageUrlString(coupon.imageUrl);

			return view;
		}

		@Override
		public boolean isItemEnabled(ListRow row)
		{
			return !coupons.get(row.itemIndex).used;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		private void setUsedStyle(boolean used, View view)
		{
			RelativeLayout formView;
			View mask; 
			TextView usedTextView;
			usedTextView = (TextView)view.findViewById(R.id.couponUsedTextView);
			usedTextView.setVisibility(used ? View.VISIBLE : View.GONE);
			formView = (RelativeLayout)view.findViewById(R.id.usedForegroundRelativeLayout);
			formView.setVisibility(used ? View.VISIBLE : View.GONE);
			formView.setBackgroundColor(CLApplication.getColorConfig().getUsedColor());
			//半透明にする
			formView.getBackground().setAlpha(200);

			mask = view.findViewById(R.id.couponLeftShadowView);
			mask.setVisibility(used ? View.GONE : View.VISIBLE);
			mask = view.findViewById(R.id.couponRightShadowView);
			mask.setVisibility(used ? View.GONE : View.VISIBLE);
			mask = view.findViewById(R.id.couponCenterShadowView);
			mask.setVisibility(used ? View.GONE : View.VISIBLE);
		}
	}
}
