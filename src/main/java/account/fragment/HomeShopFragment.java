/*
 * Lists each head in the user's account with a notification switch, saves the switch states to the
 * server, and registers new shops by scanning a QR code. Switch edits live in noticeFlags, which
 * runs parallel to shops, and are copied into each Membership's notice value only after the save
 * request succeeds. The requesting flag blocks new scans from the moment a valid code is read
 * until the result dialog is dismissed. A scan runs from the barcode button, through the camera
 * permission check and startQrRegistration, to addShop, and then to either the success dialog or
 * handleRegisterResult.
 */
package account.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import app.api.Account;
import app.api.BaseModel;
import app.api.Membership;
import app.api.ShopPresence;
import app.api.StoreInfo;
import app.api.request.BaseRequest;
import app.api.request.HeadNoticeRequest;
import app.barcode.BarcodeReaderFragment;
import app.core.SessionManager;
import app.dialog.ConfirmDialog;
import app.dialog.ProgressDialog;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.util.List;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.menu.UseAgreementActivity;

public class HomeShopFragment extends BaseFragment {

	/**
	 * Holds the same list object as the account's heads, so the notice values written after a save
	 * change the user data itself.
	 */
	private List<Membership>    shops;
	/**
	 * Indexed by row.itemIndex, so its length must equal the number of heads that getChildCount
	 * reports.
	 */
	private boolean[]           noticeFlags;
	/**
	 * True while a registration request or its result dialog is active; onScanned ignores codes
	 * while it is set.
	 */
	private boolean             requesting;

	private ShopListAdapter     adapter;
	/**
	 * Computed before addShop starts, from the heads known when the code was scanned, and read in
	 * the success callback.
	 */
	private boolean             needAgreement = false;

	public HomeShopFragment() {
		titleRes = R.string.home_shop_title;
	}

	// 3: 認証エラー, 4: 登録情報不正, 2: 登録済み
	private void handleRegisterResult(int error, String message) {
		ConfirmDialog dialog = null;
		if (error == 3) {
			dialog = new ConfirmDialog(this, R.string.account_auth_error_title);
			dialog.setMessageRes(R.string.home_shop_regist_auth_failed);
			showResultDialog(dialog);
		} else if (error == 4) {
			dialog = new ConfirmDialog(this, R.string.account_regist_failed_title);
			dialog.setMessageRes(R.string.account_regist_failed_message_invalid_infomation);
			showResultDialog(dialog);
		} else if (error == 2) {
			dialog = new ConfirmDialog(this, R.string.home_already_regist_shop_title);
			dialog.setDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					requesting = false;
				}
			});
		} else {
			requesting = false;
		}
		// The dialog is null only in the final branch, where nothing needs to be shown.
		if (dialog != null)
			dialog.showDialog();
	}

	/**
	 * Only installs the dismiss behaviour, which clears requesting and then goes back; the caller
	 * must still call showDialog.
	 */
	private void showResultDialog(ConfirmDialog dialog) {
		dialog.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				requesting = false;
				goBack();
			}
		});
	}

	/**
	 * Rebuilds the flags from the stored notice values, which discards any unsaved switch edits.
	 * The adapter must already exist, so this must not run before onCreateView.
	 */
	private void loadShopsAndNoticeFlags() {
		Account account = CLApplication.instance.getUserData();

		shops = account.heads;
		noticeFlags = new boolean[shops.size()];
		for (int i = 0; i < shops.size(); i++) {
			noticeFlags[i] = shops.get(i).notice;
		}
		adapter.notifyDataSetChanged();
	}
	
// BarcodeReaderの場合
	public void startQrRegistration() {

		BarcodeReaderFragment	fragment = new BarcodeReaderFragment();
		// This is a static field, so it applies to the reader class as a whole rather than only to
		// this instance.
		BarcodeReaderFragment.accountType = 1;
		fragment.setScanListener(new BarcodeReaderFragment.ScanListener() {
			@Override
			public boolean onScanned(String code) {
				// Every path in this listener returns false.
				if (requesting || ((MainActivity)getActivity()).isErrorDialogShown()) {
					return false;
				}
				final SessionManager.ShopInfo shopInfo = CLApplication.instance.getSettingsStore().parseShopInfo(code);
				// A code that cannot be parsed is ignored without setting requesting, so scanning
				// simply continues.
				if (shopInfo == null) return false;

				// Set before the mismatch check, so the invalid-code dialog also blocks scans
				// until it is dismissed.
				requesting = true;
				if (shopInfo.isMismatch) {
					ConfirmDialog  dialog = new ConfirmDialog(HomeShopFragment.this, R.string.common_invalid_qr_code);
					dialog.setDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							requesting = false;
						}
					});
					dialog.showDialog();
					return false;
				}

				// 未登録のヘッドの場合のみ利用規約を表示する
				if (CLApplication.instance.isGeneralPurpose()) {
					needAgreement = true;
					Account				a = CLApplication.instance.getUserData();
					for (int i = 0; i < a.heads.size(); i++) {
						if (a.heads.get(i).headCode.equals(shopInfo.headCode)) {
							needAgreement = false;
							break;
						}
					}
				}


				final ProgressDialog	progressDialog = new ProgressDialog(HomeShopFragment.this, R.string.home_regist_shop_progress_message);
				progressDialog.showDialog();

				CLApplication.instance.getSettingsStore().addShop(shopInfo.incorporateId, shopInfo.headCode, shopInfo.storeCode, new SessionManager.Callback() {
					@Override
					public void onSuccess(BaseModel dto) {

						Account					account = CLApplication.instance.getUserData();
						Account.Entry			entry;
						int						i;

						// Finds the entry that matches both the head code and the store code. For
						// example, with entries (A,1) and (B,2), scanning B/2 stops at i = 1,
						// which becomes the page index. If nothing matches, i ends at
						// entries.size().
						for (i = 0; i < account.entries.size(); i++) {
							entry = account.entries.get(i);
							if (entry.head.headCode.equals(shopInfo.headCode)  &&  entry.store.storeCode.equals(shopInfo.storeCode)) {
								break;
							}
						}

						CLApplication.instance.setCurrentCode(shopInfo.headCode);
						CLApplication.instance.setPageIndex(i);
						CLApplication.instance.setShopRegistered(true);

						progressDialog.dismiss();
						
						// Refreshes the list so that the new head appears; this also resets any
						// unsaved switch edits.
						loadShopsAndNoticeFlags();

						// The agreement screen is started before the success dialog below is
						// shown.
						if (needAgreement) {
							Intent it = new Intent(getActivity(), UseAgreementActivity.class);
							it.putExtra(UseAgreementActivity.EXTRA_RUNTIME, false);
							it.putExtra(UseAgreementActivity.EXTRA_HEADCODE, shopInfo.headCode);
							startActivity(it);
						}

						// Assumes addShop delivers a ShopPresence on success.
						ShopPresence		result = (ShopPresence) dto;

						String message = getString(R.string.account_regist_account_message_format, result.headName, result.storeName);
						ConfirmDialog dialog = new ConfirmDialog(HomeShopFragment.this, R.string.home_regist_shop_success_title);
						dialog.setMessage(message);
						showResultDialog(dialog);
						dialog.showDialog();
					}
					@Override
					public void onError(int error, String reason) {
						// The progress dialog is closed before any error dialog appears.
						progressDialog.dismiss();
						handleRegisterResult(error, reason);
					}
				});
				return false;
			}
		});
		fragment.setCloseListener(new BarcodeReaderFragment.CloseListener() {
			@Override
			public void onClose() {
				// Reloads when the scanner closes, so the list matches the account whether or not
				// a registration happened.
				loadShopsAndNoticeFlags();
			}
		});
		pushFragment(fragment);

	}
	
	/**
	 * Shows one untitled section with one row per head. Rows are disabled because the only
	 * interaction is through each row's switch.
	 */
	public class ShopListAdapter extends SectionedAdapter {
		public ShopListAdapter(Context context) {
			super(context);
		}

		@Override
		public int getSectionCount() {
			return 1;
		}

		@Override
		public int getChildCount(int section) {
			// Reads the count from the user data on every call rather than from the shops field.
			Account a = CLApplication.instance.getUserData();
			return a.heads.size();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemType(ListRow row) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getItemView(ListRow row, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.row_home_shop, null);
			}
			Switch switchButton = (Switch)view.findViewById(R.id.noticeSwitch);
			// The tag is set before setChecked, so any change callback fired on this recycled view
			// writes into this row's slot and not into the slot of the row it showed before.
			switchButton.setTag(row);
			switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ListRow listRow = (ListRow)((Switch)buttonView).getTag();
					noticeFlags[listRow.itemIndex] = isChecked;
				}
			});
			switchButton.setChecked(noticeFlags[row.itemIndex]);

			fillShopRows(view, row.itemIndex);

			return view;
		}

		@SuppressLint("InflateParams")
		private void fillShopRows(View view, int index) {

			LinearLayout companyShopsList = (LinearLayout)view.findViewById(R.id.companyShopsList);
			// Recycled views still hold the previous row's children, so they are cleared first.
			companyShopsList.removeAllViews();

			Account a = CLApplication.instance.getUserData();
			Membership membership = a.heads.get(index);
			for (Membership.TradeGroup tradeGroup : membership.headGroups) {

				LinearLayout tradeNameList = (LinearLayout)inflater.inflate(R.layout.row_home_shop_item_trade_name, null);
				TextView tradeNameTextView = (TextView) tradeNameList.findViewById(R.id.tradeNameTextView);
				tradeNameTextView.setText(tradeGroup.tradeName);
				companyShopsList.addView(tradeNameList);

				for (StoreInfo store : tradeGroup.stores) {
					LinearLayout shopNameList = (LinearLayout)inflater.inflate(R.layout.row_home_shop_item_shop_name, null);
					TextView shopNameTextView = (TextView)shopNameList.findViewById(R.id.shopNameTextView);
					shopNameTextView.setText(store.storeName);
					tradeNameList.addView(shopNameList);
				}

				Space space = new Space(getActivity().getApplicationContext());
				companyShopsList.addView(space, new LinearLayout.LayoutParams(0, (int)getResources().getDimension(R.dimen.row_shop_name_space)));
			}


		}

		@Override
		public String getSectionTitle(int section) {
			return null;
		}

		@Override
		public boolean isItemEnabled(ListRow row) {
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.fragment_home_shop, container, false);

		shops = CLApplication.instance.getUserData().heads;
		// An existing array is kept, so switch states edited earlier in this fragment instance
		// survive a rebuild of the view.
		if (noticeFlags == null) {
			noticeFlags = new boolean[shops.size()];
			for (int i = 0; i < shops.size(); i++) {
				noticeFlags[i] = shops.get(i).notice;
			}
		}

		adapter = new ShopListAdapter(getActivity());

		ListView listView = (ListView)view.findViewById(R.id.shopListView);
		listView.setAdapter(adapter);

		Button saveButton = (Button)view.findViewById(R.id.noticeUpdateButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress(R.string.home_update_notice_progress);

				// Sends the current switch states; the local notice values are not changed unless
				// the request succeeds.
				HeadNoticeRequest req = new HeadNoticeRequest(shops, noticeFlags);
				req.execute(new BaseRequest.Listener() {
					@Override
					public void onSuccess(BaseRequest request, BaseModel dto) {
						requestClose();
						// Copies by index, which relies on noticeFlags and shops still having the
						// same length and order.
						for (int i = 0; i < noticeFlags.length; i++) {
							shops.get(i).notice = noticeFlags[i];
						}
						ConfirmDialog dialog = new ConfirmDialog(HomeShopFragment.this, R.string.home_update_notice_completed);
						dialog.setDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								goBack();
							}
						});
						dialog.showDialog();
					}
					@Override
					public void onError(BaseRequest request, int error, String reason) {
						// On failure the screen stays open and the unsaved switch edits are kept.
						requestClose();
					}
				});
			}
		});

		Button barcodeButton = (Button)view.findViewById(R.id.barcodeButton);
		barcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SessionManager		session = CLApplication.instance.getSettingsStore();

				// The scanner opens here only when this call returns true; 101 is passed as the
				// request code.
				if (session.requestCameraPermission(HomeShopFragment.this, getActivity(), 101))
					startQrRegistration();
			}
		});


		return view;
	}

}
