/*
 * Shows a live camera barcode scanner and passes each decoded text to a ScanListener, whose return
 * value decides whether scanning ends or another single decode is armed. onCreateView sets up the
 * scanner, a torch switch whose state is reapplied on every global layout pass, and two underlined
 * links: one pushes a help screen whose layout depends on the static accountType, the other opens
 * an explanatory dialog. onResume and onPause resume and pause the camera view, and
 * getNextFragment also pauses it before navigation. CloseListener is reached only through the help
 * screen's close action.
 */
package app.barcode;

import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.journeyapps.barcodescanner.BarcodeResult;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import account.fragment.AccountQrNotReadFragment;
import app.ui.base.BaseFragment;

import java.util.List;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

public class BarcodeReaderFragment extends BaseFragment {

	/**
	 * Static, so every instance shares it and it must be set before the first link is clicked;
	 * only TYPE_COMPANY selects the company layout, and any other value, TYPE_NONE included, falls
	 * back to the member layout.
	 */
	public static int accountType;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_MEMBER = 1;
	public static final int TYPE_COMPANY = 2;


	private Switch torchSwitch;   //懐中電灯ON／OFF


	/**
	 * Invoked only when the help fragment pushed from the first link reports its own onClose; if
	 * none is set, that close is ignored.
	 */
	public interface CloseListener{
		void onClose();
	}

	public interface ScanListener {
		/**
		 * スキャン結果を取得する
		 * @param code スキャン結果コード
		 * @return true : 処理を完了する, false : スキャンを継続する
		 */
		boolean onScanned(String code);
	}


	private CompoundBarcodeView barcodeView;
	private FrameLayout barcodeLayout;
	private ScanListener scanListener;            //スキャン結果イベント
	private CloseListener closeListener;          //ボタンを閉じるイベント
	/**
	 * Reapplies the torch switch state to the camera after each global layout, so the light
	 * follows the switch even when the view is laid out again.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * titleRes is inherited from BaseFragment and gives this screen the barcode title string.
	 */
	public BarcodeReaderFragment() {
		titleRes = R.string.barcode_title;
	}

	public ScanListener getScanListener() {
		return scanListener;
	}

	public void setScanListener(ScanListener scanListener) {
		this.scanListener = scanListener;
	}

	public void setCloseListener(CloseListener cList){
		closeListener = cList;
	}

	@Override
	public BaseFragment getNextFragment(boolean popped) {
		// Leaving this screen pauses barcodeView before handing over, the same call used in onPause.
		barcodeView.pause();
		// Sets the navigator state to 0 and returns null, so no follow-up fragment is supplied.
		getNavigator().setState(0);
		return null;
	}

	/**
	 * decodeSingle delivers one result and then stops; this callback starts another single decode
	 * only when the listener returns false, so a result that arrives while no listener is set ends
	 * scanning.
	 */
	private com.journeyapps.barcodescanner.BarcodeCallback barcodeCallback = new com.journeyapps.barcodescanner.BarcodeCallback(){

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {

		}

		@Override
		public void barcodeResult(BarcodeResult result) {
			if(scanListener != null) {
				// Decoding is stopped before the listener runs, so no further frames are decoded
				// while it handles the code, for example by navigating away.
				barcodeView.getBarcodeView().stopDecoding();
				if(!scanListener.onScanned(result.getText())) {
					barcodeView.decodeSingle(barcodeCallback);
				}
			}
		}
	};
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_barcode_reader_ex, container, false);
		barcodeLayout = (FrameLayout) v.findViewById(R.id.fragmentBarcodeLayout);
		barcodeView = (CompoundBarcodeView) v.findViewById(R.id.barcodeView);

		// Arms the first single decode here; the camera preview itself is started by
		// barcodeView.resume() in onResume.
		barcodeView.decodeSingle(barcodeCallback);
		barcodeView.getStatusView().setVisibility(View.GONE);   //バーコードスキャナのステータスを表示しない

		//懐中電灯ONはbarcodeView.setTorchOn()、OFFはbarcodeView.setTorchOff()
		torchSwitch = (Switch) v.findViewById(R.id.switch_turnlight);

		torchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					barcodeView.setTorchOn();
				}else{
					barcodeView.setTorchOff();
				}
			}
		});
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				if(torchSwitch.isChecked()){
					barcodeView.setTorchOn();
				}else{
					barcodeView.setTorchOff();
				}
			}
		};
		ViewTreeObserver vto = v.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(layoutListener);

		//API 23未満ではバーコードレイアウトのサイズを設定する
		if (Build.VERSION.SDK_INT < 23){
			Point display = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(display);
			DisplayMetrics dm = getActivity().getApplicationContext().getResources().getDisplayMetrics();
			float density = dm.density;
			int paddingPixel = (int) ((display.y - container.getHeight()) / density);
			barcodeLayout.setLayoutParams(new ViewGroup.LayoutParams(container.getWidth(),
					container.getHeight() - paddingPixel));
		}

		TextView textView = (TextView) v.findViewById(R.id.clickableTextView);
		textView.getPaint().setUnderlineText(true);
		textView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				AccountQrNotReadFragment frag = new AccountQrNotReadFragment();
				AccountQrNotReadFragment.ActionListener listener = new AccountQrNotReadFragment.ActionListener(){
					@Override
					public void onClose(){
						if(closeListener != null){
							closeListener.onClose();
						}
					}
				};
				frag.setListener(listener);
				// The member layout is the default; only accountType == TYPE_COMPANY switches to
				// the company layout.
				int layoutId = R.layout.fragment_account_qr_notread_member;
				if(accountType == TYPE_COMPANY){
					layoutId = R.layout.fragment_account_qr_notread_company;
				}
				frag.setLayoutId(layoutId);
				pushFragment(frag);
			}
		});

		TextView textView2 = (TextView) v.findViewById(R.id.clickableTextView2);
		textView2.getPaint().setUnderlineText(true);
		textView2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				ViewGroup dialogView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_common, null);

				// Fills the single argument of qrcode_dialog_description1 with the shop text when
				// the settings store is in shop mode, otherwise with the app text.
				String content = getString(R.string.qrcode_dialog_description1,
						getString(CLApplication.instance.getSettingsStore().isShopMode() ?
								R.string.qrcode_dialog_description_shop :
								R.string.qrcode_dialog_description_app));
				TextView text1 = (TextView) dialogView.findViewById(R.id.textView1);
				text1.setText(content);
				text1.setTypeface(Typeface.DEFAULT_BOLD);//　Bold
				text1.setGravity(Gravity.CENTER);

				TextView text2 = (TextView) dialogView.findViewById(R.id.textView2);
				text2.setText(R.string.qrcode_dialog_description2);
				text2.setGravity(Gravity.CENTER);
				text2.setVisibility(View.VISIBLE);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
				dialogBuilder.setView(dialogView);
				// A null listener means the button only dismisses the dialog.
				dialogBuilder.setNegativeButton(R.string.closeOk, null);
				dialogBuilder.create();
				dialogBuilder.show();
			}
		});
		return v;
    }

	@Override
	public void onPause(){
		super.onPause();
		barcodeView.pause();

		// The screen goes back only when shouldShowInterstitial() allows it, after the barcode
		// view has been paused.
		if (shouldShowInterstitial()) {
			goBack();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Restarts the camera preview; the decode armed in onCreateView or by the callback is
		// still pending, so scanning continues after returning to this screen.
		barcodeView.resume();
	}
}
