/*
 * Shows a modal screen that loads a delivery request for one reservation and lets the user either
 * register a delivery date and time slot or cancel a request. Each onResume calls loadData. A
 * successful response is kept in deliveryRequest and handed to buildView. The response's
 * requestFlag sets mode, which buildView, the button handler, submitRequest and
 * updateSelectedSlips all branch on. In register mode a date picker switches between one time
 * picker per date, and every change recomputes selectedSlips, which the list adapter reads to
 * colour each slip row. The button sends a DeliveryRegisterRequest, after a confirmation dialog
 * when cancelling.
 */
package app.cargo.booking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import account.fragment.SubMenuFragment;
import app.history.HistoryFragment;
import app.api.Account;
import app.api.BaseModel;
import app.api.DeliveryReceipt;
import app.api.request.BaseRequest;
import app.api.request.DeliveryRegisterRequest;
import app.api.request.DeliveryRequest;
import app.dialog.ProgressDialog;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.CustomButton;
import jp.drabelio.android.cl_smart.base.CustomNumberPicker;

public class DeliveryRequestFragment extends BaseFragment {
	/**
	 * setReservation must be called before the fragment resumes, because loadData and buildView
	 * read its head and store fields directly.
	 */
	private Account.Entry reservation;
	/**
	 * Notified on every successful load, including each reload from onResume, before the view is
	 * rebuilt.
	 */
	private ResultCallback mResultListener;

	public interface ResultCallback {
		void onResult(DeliveryRequestFragment fragment, Account.Entry reservation);
	}

	public DeliveryRequestFragment() {
		titleRes = R.string.delivery_request_title;
		rightTextRes = R.string.close;
	}

	public void setReservation(Account.Entry reservation) {
		this.reservation = reservation;
	}

	public ResultCallback getResultListener() { return mResultListener; }

	private LayoutInflater layoutInflater;
	private ViewGroup container;
	private LinearLayout contentsLayout;

	private ListView listView;
	private ItemAdapter adapter;
	private ProgressDialog progressDialog;

	/**
	 * Set from the response's requestFlag. 0 builds the register form, 1 builds the cancel form,
	 * and any other value shows an error instead of a form.
	 */
	private int mode;
	private final int MODE_REGISTER = 0;
	private final int MODE_CANCEL = 1;
	private final int MODE_VIEW = 2;
	/**
	 * Register mode only. Its value indexes timeNumberPickers, which holds one picker per entry of
	 * deliveryRequest.dates.
	 */
	private NumberPicker dateNumberPicker;
	private CustomNumberPicker[] timeNumberPickers;

	private DeliveryReceipt deliveryRequest;

	/**
	 * Keyed by tag number, so two slips with the same tag keep only the later one in list order.
	 * It is replaced by a new map on every picker change.
	 */
	private Map<String, DeliveryReceipt.SlipItem> selectedSlips;

	public void loadData() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// A dialog left over from an earlier load or submit is dismissed first, so only one
		// progress dialog is ever showing.
		progressDialog = new ProgressDialog(this, R.string.common_getting_data_progress_message);
		progressDialog.showDialog();

		String incorporateId = CLApplication.instance.getUserData().findIncorporateId(reservation.head.headCode);
		BaseRequest request = new DeliveryRequest(incorporateId, reservation);
		request.setSilent(true);
		request.execute(new BaseRequest.Listener() {
			@Override
			public void onSuccess(BaseRequest request, BaseModel model) {
				if(mResultListener != null) {
					mResultListener.onResult(DeliveryRequestFragment.this, reservation);
				}

				progressDialog.dismiss();
				deliveryRequest = (DeliveryReceipt)model;
				buildView();
			}

			@Override
			public void onError(BaseRequest request, int errorType, String message) {
				progressDialog.dismiss();

				ModalActivity.showNetworkOrSystemError(getActivity(), errorType, message);
			}
		});
	}

	public void setResultListener(ResultCallback listener) {
		mResultListener = listener;
	}

	@Override
	public void onRightItemsClick() {
		super.onRightItemsClick();
		// モーダル画面を閉じる
		ModalActivity activity = (ModalActivity) getActivity();
		activity.finishWithAnimation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Kept because buildView runs later, from the network callback, and inflates with the same
		// inflater and parent.
		layoutInflater = inflater;
		this.container = container;

		View root = inflater.inflate(R.layout.fragment_common_base, container,	false);

		contentsLayout = (LinearLayout) root.findViewById(R.id.contents);

		return root;
	}

	/**
	 * Each call inflates a fresh layout and puts it in contentsLayout in place of the last one, once
	 * per successful load.
	 */
	private void buildView() {
		View root = layoutInflater.inflate(R.layout.fragment_delivery_request,	container, false);

		mode = deliveryRequest.requestFlag;

		// A failure to colour the background is only logged, so the form is still built.
		try {
			View contentsLayout = root.findViewById(R.id.contentsLayout);
			contentsLayout.setBackgroundColor(CLApplication.getColorConfig().getBackgroundColor());
		} catch(Exception e) {
			e.printStackTrace();
		}

		((TextView)root.findViewById(R.id.copamyNameTextView)).setText(reservation.store.headName);
		((TextView)root.findViewById(R.id.shopNameTextView)).setText(reservation.store.storeName);

		int buttonTitleId = R.string.delivery_request_button_register;

		switch(mode) {
			case MODE_REGISTER: {
				// The date picker starts on the first date, which matches the time picker made
				// visible below.
				int day = 0;
				ArrayList<DeliveryReceipt.DateEntry> dates   = deliveryRequest.dates;
				final int requestCount = dates.size();

				final LinearLayout requestSelectView = (LinearLayout) root.findViewById(R.id.requestSelectView);

				dateNumberPicker = (NumberPicker) root.findViewById(R.id.requestdate);
				dateNumberPicker.setVisibility(View.VISIBLE);

				timeNumberPickers = new CustomNumberPicker[requestCount];

				String[] displayValues = new String[requestCount];
				float scaledSize;

				Paint textPaint =  new Paint();

				float scale = this.getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
				float ssratio = this.getActivity().getApplicationContext().getResources().getDisplayMetrics().scaledDensity;

				// Reads the fragment's contentsLayout field, not the local view of the same name
				// inside the try block above.
				int parentWidth = this.contentsLayout.getWidth();

				// テキストのサイズをペイントにセット
				textPaint.setTextSize(getResources().getDimension(R.dimen.font_size_l));
				// スクロールボタンの幅と日付の幅を二点マイナス
				int remainWidth =  parentWidth - (int)(48 * scale) - (int)textPaint.measureText(deliveryRequest.formatDateWithWeekday(dates.get(0).parsedDate));

				for(int i = 0; i < requestCount ; i++) {
					displayValues[i] = deliveryRequest.formatDateWithWeekday(dates.get(i).parsedDate);
					ArrayList<DeliveryReceipt.TimeSlot> timeSlots = dates.get(i).timeSlots;
					int valueCount = timeSlots.size();
					final String[] displayedValues = new String[valueCount];

					// 時間テキストの最大サイズを設定
					scaledSize = getResources().getDimension(R.dimen.font_size_l) / ssratio;

					// 時間テキストの幅を取得
					for(int k = 0 ; k < valueCount; k++) {
						displayedValues[k] = timeSlots.get(k).name;
						// テキストが収まるまでサイズを微小して繰り返す
						for(;;scaledSize--) {
							textPaint.setTextSize(scaledSize * ssratio);

							if (scaledSize <= 1 || textPaint.measureText(timeSlots.get(k).name) <= remainWidth)
								// 時間テキストのサイズが確定したので内部ループを抜ける
								break;
						}
					}

					// 確定した文字サイズを保持する
					CLApplication.instance.setPickerTextSize(scaledSize);


					final CustomNumberPicker numberPicker = (CustomNumberPicker) layoutInflater.inflate(R.layout.row_cargo_booking_timezone, container, false);
					numberPicker.setMinValue(0);
					numberPicker.setMaxValue(valueCount - 1);
					numberPicker.setDisplayedValues(displayedValues);
					numberPicker.setValue(0);
					// With wrapping off, the wheel stops at the first and last slot.
					numberPicker.setWrapSelectorWheel(false);
					timeNumberPickers[i] = numberPicker;

					requestSelectView.addView(numberPicker);

					numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						@Override
						public void onValueChange(NumberPicker arg0, int oldVal, int newVal) {
							refreshList();
						}
					});
				}

				// Only the first date's time picker is made visible here, matching the date
				// picker's initial value of 0.
				timeNumberPickers[0].setVisibility(View.VISIBLE);

				dateNumberPicker.setMinValue(0);
				dateNumberPicker.setMaxValue(requestCount - 1);
				dateNumberPicker.setDisplayedValues(displayValues);
				dateNumberPicker.setValue(day);
				dateNumberPicker.setWrapSelectorWheel(false);
				dateNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker arg0, int oldVal, int newVal) {
						// Swapping visibility keeps the picker for the shown date visible.
						// submitRequest and updateSelectedSlips read that same picker through
						// dateNumberPicker's value.
						timeNumberPickers[oldVal].setVisibility(View.GONE);
						timeNumberPickers[newVal].setVisibility(View.VISIBLE);

						refreshList();
					}
				});

				adapter = new ItemAdapter(getActivity());
				listView = (ListView) root.findViewById(R.id.listView);
				listView.setVisibility(View.VISIBLE);
				// selectedSlips must exist before the adapter is attached, because bindSlipRow
				// reads it to colour every row.
				updateSelectedSlips();

				listView.setAdapter(adapter);
			}
			break;

			case MODE_CANCEL: {
				buttonTitleId = R.string.delivery_request_button_cancel; // キャンセルボタン
				setTitle(getString(R.string.delivery_request_confirm));

				ScrollView scrollView1 = (ScrollView) root.findViewById(R.id.scrollView1);
				scrollView1.setVisibility(View.VISIBLE);

				((TextView)root.findViewById(R.id.requestTextView)).setText(deliveryRequest.deliveryItemText);
			}
			break;

			default: {
				// Returns before the button is wired and before contentsLayout is replaced, so no
				// form is shown for this response.
				ModalActivity.showDismissableError(getActivity(), getString(R.string.delivery_request_target_no_alert), R.string.close, (ModalActivity)getActivity());
			}
			return;
		}

		CustomButton registerButton = (CustomButton) root.findViewById(R.id.registerButton);
		registerButton.setText(buttonTitleId);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mode is read when the button is clicked, so it reflects the latest load.
				switch(mode) {
					case MODE_REGISTER:
						submitRequest();
						break;

					case MODE_CANCEL: {
						final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// One listener serves both dialog buttons. Only the positive
								// button submits, and either button closes the dialog.
								if (arg1 == DialogInterface.BUTTON_POSITIVE) {
									submitRequest();
								}

								arg0.dismiss();
							}
						};
						ModalActivity.showDialogWithNegative(getActivity(), getString(R.string.delivery_request_cancel_alert), R.string.closeOk, dialogListener, R.string.close, dialogListener);
					}
					break;
				}
			}
		});

		contentsLayout.removeAllViews();
		contentsLayout.addView(root);
	}

	private void refreshList() {
		updateSelectedSlips();

		adapter.notifyDataSetChanged();
		// Visible rows are redrawn so their colours follow the new selection.
		listView.invalidateViews();
	}

	private void submitRequest() {
		int progressMessageId;
		String requestDate;
		String requestTime;
		int cancelFlag = 0;
		final int completedMessageId;
		// In cancel mode both indices stay 0. The first date's request date and first slot code
		// are then sent along with cancelFlag 1.
		int timeIndex = 0, dateIndex = 0;

		switch(mode) {
			case MODE_REGISTER: {
				progressMessageId = R.string.delivery_request_register_progress;
				completedMessageId = R.string.delivery_request_register_completed;

				dateIndex = dateNumberPicker.getValue();
				timeIndex = timeNumberPickers[dateIndex].getValue();
			} break;

			case MODE_CANCEL: {
				progressMessageId = R.string.delivery_request_cancel_progress;
				completedMessageId = R.string.delivery_request_cancel_completed;
				cancelFlag = 1;
			} break;

			default:
				return;
		}

		requestDate = deliveryRequest.dates.get(dateIndex).requestDate;
		requestTime = deliveryRequest.dates.get(dateIndex).timeSlots.get(timeIndex).code;

		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = new ProgressDialog(this, progressMessageId);
		progressDialog.showDialog();

		String incorporateId = CLApplication.instance.getUserData().findIncorporateId(reservation.head.headCode);
		BaseRequest request = new DeliveryRegisterRequest(incorporateId, reservation, requestDate, requestTime, cancelFlag, selectedSlips);
		request.setSilent(true);
		request.execute(new BaseRequest.Listener() {
			@Override
			public void onSuccess(BaseRequest request, BaseModel model) {
				progressDialog.dismiss();

				// Tells the history screen and the sub menu to reload, so they reflect the
				// registration or cancellation.
				HistoryFragment.reloadPending = true;
				SubMenuFragment.setReloadPending(true);
				// The completion message is shown through the same dismissable dialog helper that
				// is used for errors.
				ModalActivity.showDismissableError(getActivity(), getString(completedMessageId), R.string.closeOk, (ModalActivity) getActivity());
			}

			@Override
			public void onError(BaseRequest request, int errorType, String message) {
				progressDialog.dismiss();

				ModalActivity.showNetworkOrSystemError(getActivity(), errorType, message);
			}
		});
	}

	// 選択中の配達日時以前の伝票を抽出する
	private void updateSelectedSlips() {
		// 登録モード以外では更新しない
		if(mode != MODE_REGISTER) {
			return;
		}

		// The time picker is chosen by the date index because each date has its own slot list.
		int dateIndex = dateNumberPicker.getValue();
		int timeIndex = timeNumberPickers[dateIndex].getValue();

		selectedSlips = new HashMap<String, DeliveryReceipt.SlipItem>();

		// 日付と時刻を連結した数値で比較する
		Long startDate = Long.valueOf(deliveryRequest.dates.get(dateIndex).requestDate + deliveryRequest.dates.get(dateIndex).timeSlots.get(timeIndex).startTime);

		for(int i = 0; i < deliveryRequest.deliveryItem.items.size(); i++) {
			DeliveryReceipt.SlipItem slipItem = deliveryRequest.deliveryItem.items.get(i);

			// The slip's deliveryDate + deliveryTime is turned into a string and parsed to a
			// number so it can be compared with startDate.
			Long slipDate = Long.valueOf(String.valueOf(slipItem.deliveryDate + slipItem.deliveryTime));

			// Slips due at or before the chosen slot's start are selected and drawn in black.
			// Later slips stay out of the map and are drawn in light grey.
			if(startDate >= slipDate) {
				selectedSlips.put(slipItem.tagNo, slipItem);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 配達リクエストをリクエストする
		loadData();
	}

	public class ItemAdapter extends SectionedAdapter {

		public ItemAdapter(Context context) {
			super(context);
		}

		private void bindSlipRow(View root, ListRow listRow) {
			// The list has a single section, so itemIndex indexes the item list directly.
			DeliveryReceipt.SlipItem slipItem = deliveryRequest.deliveryItem.items.get(listRow.itemIndex);

			TextView slipnoTitleTextView = (TextView)root.findViewById(R.id.slipnoTitle);
			TextView slipnoTextView = (TextView)root.findViewById(R.id.slipnoText);
			slipnoTextView.setText(slipItem.slipNo);

			TextView tagnoTitleTextView = (TextView)root.findViewById(R.id.tagnoTitle);
			TextView tagnoTextView = (TextView)root.findViewById(R.id.tagnoText);
			tagnoTextView.setText(slipItem.tagNo);

			TextView itemNameTextView = (TextView)root.findViewById(R.id.itemNameTextView);
			itemNameTextView.setText(slipItem.multiCharName);

			TextView dateTimeTitle1TextView = (TextView)root.findViewById(R.id.dateTimeTitle1TextView);

			// 時間帯ラベルをセット
			TextView dateTimeSeparatorTextView = (TextView)root.findViewById(R.id.dateTimeSeparatorTextView);
			TextView dateTimeTextView = (TextView)root.findViewById(R.id.dateTimeTextView);
			dateTimeTextView.setText(slipItem.slotLabel);

            // Membership in selectedSlips is the only thing that decides the row colour.
            int color = selectedSlips.containsKey(slipItem.tagNo) ? Color.BLACK : Color.LTGRAY;

			// 伝票番号タイトルの表示カラーをセット
			slipnoTitleTextView.setTextColor(color);
            // 伝票番号の表示カラーをセット
			slipnoTextView.setTextColor(color);

            // TAG番号タイトル表示カラーをセット
			tagnoTitleTextView.setTextColor(color);
			// TAG番号表示カラーをセット
			tagnoTextView.setTextColor(color);

			// 品名表示カラーをセット
			itemNameTextView.setTextColor(color);
			// 時間帯ラベルタイトル表示カラーをセット
			dateTimeTitle1TextView.setTextColor(color);
			// 時間帯ラベルセパレータ表示カラーをセット
			dateTimeSeparatorTextView.setTextColor(color);
			// 時間帯ラベル表示カラーをセット
			dateTimeTextView.setTextColor(color);
		}

		@Override
		public int getItemType(ListRow listRow) {
			// Every row uses the same layout, which matches the single view type returned by
			// getViewTypeCount.
			return 0;
		}

		@Override
		public int getChildCount(int sectionIndex) {
			return deliveryRequest.deliveryItem.items.size();
		}

		@Override
		public int getSectionCount() {
			// With no items there are zero sections, so the list shows no rows at all.
			return deliveryRequest.deliveryItem.items.size() == 0 ? 0 : 1;
		}

		@Override
		public String getSectionTitle(int sectionIndex) {
			return null;
		}

		@SuppressLint("InflateParams") @Override
		public View getItemView(ListRow listRow, View convertView, ViewGroup parent) {
			View root = convertView;

			if (root == null) {
				// A recycled convertView is rebound rather than inflated again. A new row is
				// inflated without a parent, so the list sets its layout params.
				root = inflater.inflate(R.layout.row_delivery_request, null);
			}

			bindSlipRow(root, listRow);

			return root;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
}
