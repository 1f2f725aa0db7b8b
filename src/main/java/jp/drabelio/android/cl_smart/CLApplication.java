/*
 * Keeps the app's in-memory data (account, transaction history, notices, coupons, questionnaires,
 * newest items, banners and popups, beacon data) and writes each to its own private file with Java
 * serialization. Each change is announced as a broadcast whose action is a class name joined to an
 * id by '#'. onCreate reads resource flags and fills every store with defaults. loadDataAsync then
 * reads the saved files on a background thread and posts the last step back to the main thread,
 * where the ReadyCallback runs. A receiver for request failures holds the error until a
 * MainActivity is set to show it. Static helpers go through instance, so they work only after
 * onCreate.
 */
package jp.drabelio.android.cl_smart;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

import app.core.BitmapCache;
import app.core.SessionManager;
import app.core.ThemeColors;
import app.api.Account;
import app.api.AdInfo;
import app.api.Banner;
import app.api.BaseModel;
import app.api.CouponBook;
import app.api.ItemList;
import app.api.NoticeStore;
import app.api.PushTicketList;
import app.api.QuestionnaireStore;
import app.api.SaleList;
import app.api.request.BaseRequest;
import app.api.session.DataUpdater;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

/**
 * CLアプリのアプリケーションクラスです。
 * アプリ固有情報のキャッシュと、バックグラウンド処理及びメインスレッドからの管理を提供します。
 */
public final class CLApplication extends Application {
	/*
	 * 定数
	 */
	private static final String USER_DATA_FILE     = "user_data.dat";     //ユーザーデータのファイル名
	/**
	 * The save methods and DataLoader share these names, so renaming one makes the loader miss the
	 * file it wrote before and keep the defaults.
	 */
	private static final String HISTORY_LIST_FILE  = "history_list.dat";  //取引履歴情報のファイル名
	private static final String NOTICE_LIST_FILE   = "notice_list.dat";   //お知らせ情報のファイル名
	private static final String COUPON_LIST_FILE   = "coupont_list.dat";  //クーポン情報のファイル名
	private static final String QUESTION_LIST_FILE = "question_list.dat"; //アンケート情報のファイル名
	private static final String NEWEST_LIST_FILE   = "newest_list.dat";   //最新情報のファイル名
	private static final String BANNER_LIST_FILE   = "banner_list.dat";   //バナー情報のファイル名
	private static final String POPUP_LIST_FILE    = "popup_list.dat";    //ポップアップ情報のファイル名
	private static final String BEACON_DATA_FILE   = "beacon_data.dat";   //ビーコンデータのファイル名

	private static final String TAG = CLApplication.class.getName();
	/**
	 * Each value is DataUpdater's full class name, then '#', then the id. Receivers must register
	 * this exact string to get the event that follows a store update.
	 */
	public static final String ACTION_USER_DATA = buildActionName(DataUpdater.class, "update.user_data");
	public static final String ACTION_HISTORIES = buildActionName(DataUpdater.class, "update.histories");
	public static final String ACTION_NOTICES   = buildActionName(DataUpdater.class, "update.notices");
	public static final String ACTION_COUPONS   = buildActionName(DataUpdater.class, "update.coupons");
	public static final String ACTION_QUESTIONS = buildActionName(DataUpdater.class, "update.questions");
	public static final String ACTION_NEWESTS   = buildActionName(DataUpdater.class, "update.newests");
	public static final String ACTION_TOPNEWS   = buildActionName(DataUpdater.class, "update.topnews");
	public static final String ACTION_BEACON_DATA = buildActionName(DataUpdater.class, "update.beacon_data");
	/**
	 * Built from MainActivity rather than DataUpdater, so it cannot collide with the update
	 * actions above even if an id matched.
	 */
	public static final String ACTION_GCM_RECEIVED = buildActionName(
		jp.drabelio.android.cl_smart.MainActivity.class, "gcm.received"
	);

	/**
	 * Set first thing in onCreate. broadcastAction and getColorConfig dereference it, so calling
	 * them before then throws.
	 */
	public static CLApplication instance;

	/**
	 * Static process-wide flags changed only through markActive, clearActive, markPaused and
	 * clearPaused.
	 */
	private static boolean active = false;
	private static boolean paused = false;

	private String companyCode;       //企業コード（通常会員サイト）
	private String fcCompanyCode;     //企業コード（加盟店会員サイト）

	/**
	 * 0 means no pending error. A nonzero code stays here until a MainActivity is available to
	 * show it.
	 */
	private int pendingStatusCode;               //処理中に発生したエラー
	private String pendingStatusMessage;         //処理中に発生したエラーメッセージ
	private BroadcastReceiver statusReceiver;    //通信エラー処理用

	private SessionManager settingsStore; //設定値
	private BitmapCache bitmapCache; //画像キャッシュ
	private DataUpdater repository;  //リポジトリ
	private HashMap<String, String> registerErrors; //会員登録のエラー情報
	private Account userData;        //ログイン中のユーザーデータ
	private Banner beaconData;       //ビーコンデータ
	private SaleList historyList;   //取引履歴一覧
	private NoticeStore noticeList;   //お知らせ一覧
	private CouponBook couponList;   //クーポン一覧
	private QuestionnaireStore questionList; //アンケート一覧
	private PushTicketList newestList;    //最新情報一覧
	private AdInfo bannerPopupStore;   //バナー＆ポップアップ一覧
	private ThemeColors colorConfig; //UIカラーコンフィグ

	/**
	 * Both flags are overwritten in onCreate from string resources, where only "1" turns them on.
	 */
	private boolean generalPurpose = false; //一般企業画面フラグ
	private boolean fcEnabled = false;      //ＦＣサイトフラグ

	private String currentCode;             //企業コード
	private String noticeCompanyCode;       //企業コード（お知らせ一覧）
	private String couponCompanyCode;       //企業コード（クーポン一覧）
	private String questionCompanyCode;     //企業コード（アンケート一覧）

	/**
	 * -1 is the starting value, and onCreate sets it to -1 again.
	 */
	private int pageIndex = -1;             //ページインデックス
	private boolean shopRegistered = false;

	public float pickerTextSize = 2.1310342E9F;        //ピッカーの文字サイズ
	private MainActivity mainActivity;          //メインアクティビティ

	private boolean updateGuideShown;
	private boolean visible = true;

	/**
	 * Shows the stored error once. With no activity set, the code is kept so that setMainActivity
	 * can show it later. Only the code is reset; the message stays until the next failure
	 * overwrites it.
	 */
	private void notifyActivityPendingStatus() {
		if (pendingStatusCode != 0) {
			if (mainActivity != null) {
				mainActivity.showErrorDialog(pendingStatusCode, pendingStatusMessage);
				pendingStatusCode = 0;
			}
		}
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Registered in onCreate and removed in onTerminate. Each failure broadcast replaces any error
	 * still pending, so only the latest one is shown.
	 */
	private void registerStatusReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BaseRequest.ACTION_FAILED);
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the status extra gives 0, which leaves nothing pending and
				// shows no dialog.
				pendingStatusCode = intent.getIntExtra(BaseRequest.EXTRA_STATUS_CODE, 0);
				pendingStatusMessage = intent.getStringExtra(BaseRequest.EXTRA_STATUS_MESSAGE);
				notifyActivityPendingStatus();
			}
		};
		this.registerReceiver(statusReceiver, intentFilter);
	}

	/**
	 * Returns null when the file is missing, unreadable, or holds a class that cannot be resolved.
	 * Callers treat null as "keep the current in-memory data".
	 */
	private BaseModel readDataFile(String filename) {
		FileInputStream inputStr = null;
		ObjectInputStream objStr = null;
		BaseModel result = null;
		try {
			inputStr = openFileInput(filename);
			objStr = new ObjectInputStream(inputStr);
			result = (BaseModel)objStr.readObject();

		} catch (StreamCorruptedException e) {
			//DO NOTHING;

		} catch (IOException e) {
			//DO NOTHING;

		} catch (ClassNotFoundException e) {
			//DO NOTHING;
		}

		// Both streams are closed separately. If the ObjectInputStream constructor throws on a bad
		// header, objStr is still null but the file stream is open, and the second block closes
		// it.
		if (objStr != null) {
			try {
				objStr.close();

			} catch (IOException e) {
				//DO NOTHING;
			}
		}

		if (inputStr != null) {
			try {
				inputStr.close();

			} catch (IOException e) {
				//DO NOTHING;
			}
		}
		return result;
	}

	/**
	 * MODE_PRIVATE replaces any earlier file of the same name. IO errors are swallowed, so a save
	 * that fails leaves the in-memory data in place and the caller is not told.
	 */
	private void writeDataFile(String filename, BaseModel data) {
		FileOutputStream outputStr = null;
		ObjectOutputStream objStr = null;
		try {
			outputStr = openFileOutput(filename, MODE_PRIVATE);
			objStr = new ObjectOutputStream(outputStr);
			objStr.writeObject(data);

		} catch (IOException e) {
			//DO NOTHING;
		}

		if (objStr != null) {
			try {
				objStr.close();

			} catch (IOException e) {
				//DO NOTHING;
			}
		}

		if (outputStr != null) {
			try {
				outputStr.close();

			} catch (IOException e) {
				//DO NOTHING;
			}
		}
	}

	/* ユーザーデータを保存します。 */
	private void saveUserData() {
		writeDataFile(USER_DATA_FILE, userData);
	}

	/* 取引履歴一覧を保存します。 */
	private void saveHistoryList() {
		// A WeakHashMap is not Serializable, so the weak cache is copied into a plain HashMap
		// field just for the write and dropped afterwards. DataLoader does the reverse after
		// reading.
		historyList.entryTickets = new HashMap<>();
		historyList.entryTickets.putAll(historyList.weakEntryCache);
		writeDataFile(HISTORY_LIST_FILE, historyList);
		historyList.entryTickets = null;
	}

	/* お知らせ一覧を保存します。 */
	private void saveNoticeList() {
		// Same copy-out step as the history list: the weak cache goes into the serializable map
		// only while writing.
		noticeList.noticeStates = new HashMap<>();
		noticeList.noticeStates.putAll(noticeList.weakCache);
		writeDataFile(NOTICE_LIST_FILE, noticeList);
		noticeList.noticeStates = null;
	}

	/* クーポン一覧を保存します。 */
	private void saveCouponList() {
		// Same pattern for coupons: the weak map is copied into couponMap for serialization, then
		// couponMap is cleared again.
		couponList.couponMap = new HashMap<>();
		couponList.couponMap.putAll(couponList.weakCouponMap);
		writeDataFile(COUPON_LIST_FILE, couponList);
		couponList.couponMap = null;
	}

	/* アンケート一覧を保存します。 */
	private void saveQuestionList() {
		// Same pattern for answer states: weakCache is copied into answerStates, written, then
		// released.
		questionList.answerStates = new HashMap<>();
		questionList.answerStates.putAll(questionList.weakCache);
		writeDataFile(QUESTION_LIST_FILE, questionList);
		questionList.answerStates = null;
	}

	/* 最新情報一覧を保存します。 */
	private void saveNewestList() {
		writeDataFile(NEWEST_LIST_FILE, newestList);
	}

	/* バナー一覧を保存します。 */
	private void saveBannerList() {
		// Only the banner part of the combined store goes to this file; the popups are written
		// separately by savePopupList.
		writeDataFile(BANNER_LIST_FILE, bannerPopupStore.banner);
	}

	/* ポップアップ一覧を保存します。 */
	private void savePopupList() {
		writeDataFile(POPUP_LIST_FILE, bannerPopupStore.popup);
	}

	/* ビーコンデータを保存します。 */
	private void saveBeaconData() {
		writeDataFile(BEACON_DATA_FILE, beaconData);
	}

	/**
	 * すべてのデータ管理領域を保存します。
	 */
	public void saveAll() {
		// Writes every store in turn. Each save reads its field, and several dereference it, so
		// all stores must be non-null, as onCreate makes them.
		settingsStore.saveReauthFlag();
		saveUserData();         //ユーザーデータ
		saveHistoryList();      //取引履歴一覧
		saveNoticeList();       //お知らせ一覧
		saveCouponList();       //クーポン一覧
		saveQuestionList();     //アンケート一覧
		saveNewestList();       //最新情報一覧
		saveBannerList();       //バナー一覧
		savePopupList();        //ポップアップ一覧
		saveBeaconData();       //ビーコンデータ
	}

	/**
	 * ユーザーデータを管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data ログイン中のユーザーデータ。
	 */
	public void updateUserData(final Account data) {
		// Compares by reference. Passing the same Account object again after changing it neither
		// saves nor broadcasts, so pass a new instance to force a write.
		if (userData != data) {
			userData = data;
			saveUserData();
			broadcastAction(ACTION_USER_DATA);
		}
	}

	/**
	 * 指定の取引履歴一覧を既存の一覧とマージして管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data 取引履歴一覧。
	 */
	public synchronized void addHistory(final SaleList data) {
		// Synchronized on the application object, the same lock used by getNewestList. Unlike the
		// update methods, it always saves and broadcasts.
		if (historyList == null) {
			Log.e(TAG, "addHistoryList was called but HistoryListData does NOT exist.");
			historyList = data;

		} else {
			historyList.mergeFrom(data);
		}
		saveHistoryList();
		broadcastAction(ACTION_HISTORIES);
	}

	/**
	 * 指定の取引履歴一覧を既存の一覧と置き換えて管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data 取引履歴一覧。
	 */
	public void updateHistoryList(final SaleList data) {
		// Reference check as in updateUserData: only a different object triggers the save and
		// ACTION_HISTORIES.
		if (historyList != data) {
			historyList = data;
			saveHistoryList();
			broadcastAction(ACTION_HISTORIES);
		}
	}

	/**
	 * 指定のお知らせ一覧を既存の一覧と置き換えて管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data お知らせ一覧。
	 */
	public void updateNoticeList(final NoticeStore data) {
		if (noticeList != data) {
			noticeList = data;
			saveNoticeList();
			broadcastAction(ACTION_NOTICES);
		}
	}

	/**
	 * 指定のクーポン一覧を既存の一覧と置き換えて管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data クーポン一覧。
	 */
	public void updateCouponList(final CouponBook data) {
		if (couponList != data) {
			couponList = data;
			saveCouponList();
			broadcastAction(ACTION_COUPONS);
		}
	}

	/**
	 * 指定のアンケート一覧を既存の一覧と置き換えて管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data アンケート一覧。
	 */
	public void updateQuestionList(final QuestionnaireStore data) {
		if (questionList != data) {
			questionList = data;
			saveQuestionList();
			broadcastAction(ACTION_QUESTIONS);
		}
	}

	/**
	 * 指定の最新情報一覧を既存の情報と置き換えて管理領域に記憶します（同期処理）。
	 * @param newestData 最新情報一覧。
	 * @param eventReqired 完了後にイベントを発火するか否か。
	 * @param deep すべてのデータ管理領域を保存するか否か（falseの場合は最新情報一覧のみ保存）。
	 */
	public void applyNewestList(final PushTicketList newestData,
								boolean eventReqired,
								boolean deep) {
		// There is no reference check, so this always writes. With deep set, saveAll also rewrites
		// the newest list along with every other store.
		newestList = newestData;
		if (deep) {
			saveAll();

		} else {
			saveNewestList();
		}
		if (eventReqired) {
			broadcastAction(ACTION_NEWESTS);
		}
	}

	/**
	 * 指定の最新情報一覧を既存の情報と置き換えて管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data 最新情報一覧。
	 */
	public void setNewestListAndRefresh(PushTicketList data) {
		// Shorthand for a full save of every store plus the ACTION_NEWESTS broadcast.
		applyNewestList(data, true, true);
	}

	/**
	 * ビーコンデータを既存の情報と置き換えて管理領域に記憶します（同期処理で、完了後にイベントが発火されます）。
	 * @param data ビーコンデータ。
	 */
	public void updateBeaconData(final Banner data) {
		// Replaces and saves only when a different object is passed; then ACTION_BEACON_DATA is
		// sent.
		if (beaconData != data) {
			beaconData = data;
			saveBeaconData();
			broadcastAction(ACTION_BEACON_DATA);
		}
	}

	public DataUpdater getRepository() {
		return repository;
	}

	public void setRepository(DataUpdater repository) {
		this.repository = repository;
	}

	public void setNoticeCompanyCode(String noticeCompanyCode) {
		this.noticeCompanyCode = noticeCompanyCode;
	}

	public String getNoticeCompanyCode() {
		return noticeCompanyCode;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public String getFcCompanyCode() {
		return fcCompanyCode;
	}

	public boolean isFcEnabled() {
		return fcEnabled;
	}

	public boolean isGeneralPurpose() {
		return generalPurpose;
	}

	public void setQuestionCompanyCode(String questionCompanyCode) {
		this.questionCompanyCode = questionCompanyCode;
	}

	public String getQuestionCompanyCode() {
		return questionCompanyCode;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public boolean isShopRegistered() {
		return shopRegistered;
	}

	public void setShopRegistered(boolean shopRegistered) {
		this.shopRegistered = shopRegistered;
	}

	public void setCurrentCode(String code) {
		currentCode = code;
	}

	public String getCurrentCode() {
		return currentCode;
	}

	public void setCouponCompanyCode(String couponCompanyCode) {
		this.couponCompanyCode = couponCompanyCode;
	}

	public String getCouponCompanyCode() {
		return couponCompanyCode;
	}

	public float getPickerTextSize() {
		return pickerTextSize;
	}

	public void setPickerTextSize(float value) {
		pickerTextSize = value;
	}

	public BitmapCache getBitmapCache() {
		return bitmapCache;
	}

	public void setBitmapCache(BitmapCache cache) {
		bitmapCache = cache;
	}

	public SessionManager getSettingsStore() {
		return settingsStore;
	}

	public void setSettingsStore(SessionManager settingsStore) {
		this.settingsStore = settingsStore;
	}

	public void setBannerPopupStore(AdInfo bannerPopupStore) {
		this.bannerPopupStore = bannerPopupStore;
	}

	public HashMap<String, String> getRegisterErrors() {
		return registerErrors;
	}

	public void setRegisterErrors(HashMap<String, String> registerErrors) {
		this.registerErrors = registerErrors;
	}

	public boolean isUpdateGuideShown() {
		return updateGuideShown;
	}

	public void setUpdateGuideShown(boolean updateGuideShown) {
		this.updateGuideShown = updateGuideShown;
		// The shown flag is also stored in the settings, and onCreate reads it back from there.
		settingsStore.setUpdateGuideShown(updateGuideShown);
	}

	public Banner getBeaconData() {
		return beaconData;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity activity) {
		// Setting the activity replays an error that arrived while no activity was registered.
		mainActivity = activity;
		notifyActivityPendingStatus();
	}

	/**
	 * データの読み出しを別スレッドで実行し、完了後に指定のイベントリスナーをメインスレッドで呼び出します。
	 * @param callback データの読み出し後に発火するイベントのリスナー。
	 */
	public void loadDataAsync(final ReadyCallback callback) {
		// Each call makes a new single-thread executor, so two calls run two loaders at once on
		// separate threads. The Handler is bound to the main looper so that the final step and the
		// callback run on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		Executors.newSingleThreadExecutor().execute(new DataLoader(handler, callback));
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Assigned before anything else, because later steps such as the receiver and any
		// broadcast rely on the static instance.
		instance = this;

		//FC加盟店フラグ／企業コードの取得
		generalPurpose = getResources().getString(R.string.general_purpose_flag).equals("1");
		fcEnabled = getResources().getString(R.string.general_fc_flag).equals("1");
		companyCode = getResources().getString(R.string.company_code);
		fcCompanyCode = getResources().getString(R.string.fc_company_code);

		//各種ローカルデータの初期化
		settingsStore = new SessionManager();
		bitmapCache = new BitmapCache();
		repository = new DataUpdater();
		registerErrors = new HashMap<String, String>();

		userData = Account.create();
		historyList = SaleList.create();
		noticeList = NoticeStore.create();
		couponList = CouponBook.create();
		questionList = QuestionnaireStore.create();
		bannerPopupStore = AdInfo.createDefault();

		// Seeds the newest list from the repository. PostTask keeps this list only if no readable
		// newest-list file is found.
		newestList = repository.loadRecords();
		// The current code and all three list-specific codes start out as the regular member-site
		// company code.
		currentCode = noticeCompanyCode = couponCompanyCode = questionCompanyCode = companyCode;
		pageIndex = -1;

		colorConfig = new ThemeColors(getResources().getInteger(R.integer.color_type));
		// Restores the update-guide flag that setUpdateGuideShown stored in the settings.
		updateGuideShown = settingsStore.isUpdateGuideShown();

		// Firebase is set up by hand from resource strings for the application id and API key.
		FirebaseApp.initializeApp(this,
			new FirebaseOptions.Builder().setApplicationId(getResources().getString(R.string.fcm_application_id))
				.setApiKey(getResources().getString(R.string.fcm_api_key)).build());

		//通信エラー処理用のレシーバーを登録
		registerStatusReceiver();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// statusReceiver is cleared after unregistering, so a second call skips it instead of
		// unregistering twice.
		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}
		repository.unregisterReceiver();
	}

	public boolean isDebuggable(){
		// Tests the FLAG_DEBUGGABLE bit of the installed app's flags; any other bits set do not
		// change the result.
		return ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
	}

	/**
	 * Called once per loadDataAsync, on the main thread, after the saved data has been applied.
	 */
	public interface ReadyCallback {
		void onReady(CLApplication app);
	}

	/**
	 * 保存されたデータの読み込み処理を実行するクラスです。
	 */
	public class DataLoader implements Runnable {
		/**
		 * app is the enclosing application. The loader changes its fields directly from the worker
		 * thread.
		 */
		private final CLApplication app;
		private final Handler handler;
		private final ReadyCallback callback;
		/**
		 * Passes the newest list read on the worker thread to PostTask. It is null when no
		 * readable file exists.
		 */
		private PushTicketList newestList;

		public DataLoader(Handler handler,
						  ReadyCallback callback) {
			app = CLApplication.this;
			this.handler = handler;
			this.callback = callback;
		}

		/* ユーザーデータを読み込みます。 */
		public void loadUserDataFromStorage() {
			// The reauth flag is loaded before the user data, matching saveAll, which saves the
			// flag first.
			app.settingsStore.loadReauthFlag();
			// Runs on the worker thread; if the file cannot be read (a first run) userData stays as it is.
			Account account = (Account)app.readDataFile(USER_DATA_FILE);
			if (account != null) {
				app.userData = account;
			}
			// Broadcast even when no file was read, so listeners get one user-data event for each
			// load.
			broadcastAction(ACTION_USER_DATA);
		}

		/* 各種リスト情報を読み込みます。 */
		public String loadListsFromStorage() {
			//取引履歴一覧
			SaleList histories = (SaleList)app.readDataFile(HISTORY_LIST_FILE);
			// Reverses saveHistoryList: the initialized flag is reset, the weak cache is rebuilt
			// from the serialized map, and the plain map is dropped so the weak cache is the only
			// live copy.
			if (histories != null) {
				histories.initialized = false;
				histories.weakEntryCache = new WeakHashMap<>();
				histories.weakEntryCache.putAll(histories.entryTickets);
				histories.entryTickets = null;
				app.historyList = histories;
			}
			broadcastAction(ACTION_HISTORIES);

			//お知らせ一覧
			NoticeStore notices = (NoticeStore)app.readDataFile(NOTICE_LIST_FILE);
			// Same restore steps for notices, with enabled reset to false.
			if (notices != null) {
				notices.enabled = false;
				notices.weakCache = new WeakHashMap<>();
				notices.weakCache.putAll(notices.noticeStates);
				notices.noticeStates = null;
				app.noticeList = notices;
			}
			broadcastAction(ACTION_NOTICES);

			//クーポン一覧
			CouponBook coupons = (CouponBook)app.readDataFile(COUPON_LIST_FILE);
			// Same restore steps for coupons, with ready reset to false.
			if (coupons != null) {
				coupons.ready = false;
				coupons.weakCouponMap = new WeakHashMap<>();
				coupons.weakCouponMap.putAll(coupons.couponMap);
				coupons.couponMap = null;
				app.couponList = coupons;
			}
			broadcastAction(ACTION_COUPONS);

			//アンケート一覧
			QuestionnaireStore questions = (QuestionnaireStore)app.readDataFile(QUESTION_LIST_FILE);
			// Same restore steps for questionnaires, with enabled reset to false.
			if (questions != null) {
				questions.enabled = false;
				questions.weakCache = new WeakHashMap<>();
				questions.weakCache.putAll(questions.answerStates);
				questions.answerStates = null;
				app.questionList = questions;
			}
			broadcastAction(ACTION_QUESTIONS);

			//最新情報一覧
			newestList = (PushTicketList)app.readDataFile(NEWEST_LIST_FILE);
			return null;
		}

		@Override
		public void run() {
			// Runs on the executor thread. The user data is read before the lists, and each step
			// broadcasts its own event as it finishes.
			loadUserDataFromStorage();
			loadListsFromStorage();

			// The newest list and the repository are updated on the main thread through the
			// handler, not from this worker.
			handler.post(new PostTask());
		}

		private class PostTask implements Runnable {   //メインスレッドで実行されるタスク
			@Override
			public void run() {
				// With no saved file (a first run) the list read from the preferences in onCreate stays.
				if (newestList != null) {
					app.newestList = newestList;
				}
				// The repository gets the list from the file if one was read, otherwise the one
				// from onCreate.
				app.repository.applyRecords(app.newestList);
				broadcastAction(ACTION_NEWESTS);
				if (callback != null) {
					// The callback is optional; a null callback still lets the load run and
					// broadcast.
					callback.onReady(app);
				}
			}
		}
	}

	/**
	 * 最新情報一覧データ管理領域を参照します（スレッドセーフ）。
	 * @return 最新情報一覧データ管理領域。
	 */
	public synchronized PushTicketList getNewestList() {
		return newestList;
	}

	/**
	 * 取引履歴一覧データ管理領域を参照します。
	 * @return 取引履歴一覧データ管理領域。
	 */
	public SaleList getHistoryList() {
		return historyList;
	}

	/**
	 * お知らせ一覧データ管理領域を参照します。
	 * @return お知らせ一覧データ管理領域。
	 */
	public NoticeStore getNoticeList() {
		return noticeList;
	}

	/**
	 * クーポン一覧データ管理領域を参照します。
	 * @return クーポン一覧データ管理領域。
	 */
	public CouponBook getCouponList() {
		return couponList;
	}

	/**
	 * アンケート一覧データ管理領域を参照します。
	 * @return アンケート一覧データ管理領域。
	 */
	public QuestionnaireStore getQuestionList() {
		return questionList;
	}

	/**
	 * ユーザーデータ管理領域を参照します。
	 * @return ユーザーデータ管理領域。
	 */
	public Account getUserData() {
		return userData;
	}

	/**
	 * バナーデータ一覧を取得します。
	 * @return バナーデータ一覧。
	 */
	public ItemList getBannerList() {
		// Reads through bannerPopupStore, so it must not have been set to null with
		// setBannerPopupStore.
		return bannerPopupStore.banner;
	}

	/**
	 * ポップアップデータ一覧を取得します。
	 * @return ポップアップデータ一覧。
	 */
	public ItemList getPopupList() {
		return bannerPopupStore.popup;
	}

	public static void markActive() {
		active = true;
	}

	public static void clearActive() {
		active = false;
	}

	public static void markPaused() {
		paused = true;
	}

	public static void clearPaused() {
		paused = false;
	}

	/**
	 * For example, DataUpdater with "update.notices" gives
	 * "app.api.session.DataUpdater#update.notices".
	 */
	public static String buildActionName(Class<?> clazz, String id) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(clazz.getName()).append('#').append(id);
		return buffer.toString();
	}

	/**
	 * Sends an intent that has only an action, so only receivers that registered that exact action
	 * get it. It needs instance set by onCreate.
	 */
	public static void broadcastAction(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		instance.sendBroadcast(intent);
	}

	/**
	 * Static access to the theme built in onCreate; it throws if called before instance is set.
	 */
	public static ThemeColors getColorConfig() {
		return instance.colorConfig;
	}
}
