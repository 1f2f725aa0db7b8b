/*
 * Runs a four-page online member sign-up flow, where each instance of this fragment shows one page
 * picked by layoutId before its view is created: input, confirm, phone-code auth, or resend by
 * mail. The input page copies each field into form and into session prefs, checks the values
 * locally, and pushes a new confirm instance. The confirm page rebuilds form from those prefs,
 * posts MemberRegisterRequest, and stores the server's field errors on CLApplication. It then goes
 * back to the input page, which reads those errors when it is set up again, and pushes the auth
 * page when validated is false. Session prefs are the only state passed between instances, so
 * readInputs must run before a confirm page is created.
 */
package account.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.SessionManager;
import app.api.BaseModel;
import app.api.ContactInfo;
import app.api.PresenceSummary;
import app.api.SignupCheck;
import app.api.request.BaseRequest;
import app.api.request.MemberRegisterRequest;
import app.api.request.PhoneConfirmRequest;
import app.api.request.PhoneEmailRequest;
import app.dialog.ConfirmDialog;
import app.ui.base.BaseFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.base.CustomButton;

/**
 * オンライン会員登録の入力・確認・認証・メール送信画面
 */
public class OnlineRegisterFragment extends BaseFragment {

    public final static int TAB_INDEX_INTERNET_REGISTER = 0;
	public final static int TAB_INDEX_HEADQUARTER = 1;
	public final static int TAB_INDEX_FEEDBACK = 2;
	public final static int NUMBER_OF_TABS = 9;
	//テキストボックスの種類
	private static final int NAME_TEXT = 0;
	private static final int FURIGANA = 1;
	private static final int PHONE = 2;
	private static final int ZIP = 3;
	private static final int ADDRESS1 = 4;
	private static final int ADDRESS2 = 5;
	private static final int BIRTHDAY = 6;
	private static final int EMAIL = 7;
	private static final int PASSWORD = 8;
	private static final int REPASSWORD = 9;
	
	/**
	 * Page this instance builds. onCreateView reads it once, so setLayout must be called before
	 * the fragment's view is created. The default is the input page.
	 */
	private int layoutId = R.layout.fragment_online_register_input;
	/**
	 * Registration payload. readInputs fills it from the EditTexts on the input page,
	 * setupConfirmPage rebuilds it from session prefs, and MemberRegisterRequest sends it.
	 */
	private MemberRegisterRequest.MemberData form = new MemberRegisterRequest.MemberData();
	/**
	 * Field error messages keyed by SignupCheck keys and read by showFieldErrorAt. The reference
	 * is replaced, not just cleared: setupInputPage points it at getRegisterErrors and the
	 * registration callback points it at SignupCheck.messages.
	 */
	private HashMap<String, String> errors = new HashMap<String, String>();
	/**
	 * Last registration response; its presence and validated values choose the next page.
	 */
	private SignupCheck registerErrorsHolder = new SignupCheck();
	private PresenceSummary authResponse = new PresenceSummary();
	private ContactInfo mailResponse = new ContactInfo();
    /**
     * Inflated page view. Every findViewById goes through it, so the setup methods work only after
     * onCreateView has assigned it.
     */
    private View rootView;
	/**
	 * Pref store that carries values between the instances. It is fetched both in onCreateView and
	 * in onResume.
	 */
	private SessionManager session;
	//初回の入力エラー箇所にフォーカス済みかどうか
	private boolean focusRequested = false;

    /**
     * Sets both the layout and the inherited titleRes. Any id other than auth, confirm or
     * send-mail gets the input title, which matches the default branch in onCreateView.
     */
    public void setLayout(int id) {
    	layoutId = id;

    	switch (id) {

		case R.layout.fragment_online_register_auth:
			titleRes = R.string.online_register_auth_title;
			break;
		case R.layout.fragment_online_register_confirm:
			titleRes = R.string.online_register_confirm_title;
			break;
		case R.layout.fragment_online_register_send_mail:
			titleRes = R.string.online_register_send_mail_title;
			break;
		default:
			titleRes = R.string.online_register_input_title;
			break;
		}
    }

	/*
	全角英数を半角に変換
	*/
	private String toAsciiAlnum(String s) {
	    // Converts full-width digits and Latin letters to ASCII and leaves every other character
	    // unchanged. A null argument returns null.
	    String ret = null;

	    if (s != null) {
	        StringBuilder buf = new StringBuilder(s);
	        for (int i = 0; i < buf.length(); i++) {
	            char c = buf.charAt(i);
	            // All three ranges sit at the same offset from ASCII, so one subtraction covers
	            // them. For example 'Ａ' (U+FF21) minus U+FF10 is 0x11, and adding '0' (0x30) gives
	            // 0x41 'A'; 'ａ' (U+FF41) comes out as 0x61 'a'.
	            if (('\uff10' <= c && c <= '\uff19') ||
	                    ('\uff21' <= c && c <= '\uff3a') ||
	                    ('\uff41' <= c && c <= '\uff5a')) {
	                c = (char)(c - '\uff10' + '0');
	                buf.setCharAt(i, c);
	            }
	        }
	        ret = buf.toString();
	    }

	    return ret;
	}
	/*
	項目タイトルに必須マークを付けて色を設定
	*/
	private void setRequiredTitle(int textId, int strId) {
		// The label is built from online_register_base_input_title, with the item name and the
		// required mark as its arguments. The whole label takes the warning colour, not only the
		// mark.
		TextView tv = (TextView) rootView.findViewById(textId);
		tv.setText(getString(R.string.online_register_base_input_title, getString(strId), getString(R.string.online_register_required_mark)));
		tv.setTextColor(CLApplication.getColorConfig().getWarningColor().intValue());
	}
	/*
	全角カナを半角カナに変換
	*/
	private static final String[][] kanaTable = new String[][] {// 変換表
			{"ガ", "ｶﾞ"}, {"ギ", "ｷﾞ"}, {"グ", "ｸﾞ"}, {"ゲ", "ｹﾞ"}, {"ゴ", "ｺﾞ"}, {"ザ", "ｻﾞ"},
			{"ジ", "ｼﾞ"}, {"ズ", "ｽﾞ"}, {"ゼ", "ｾﾞ"}, {"ゾ", "ｿﾞ"}, {"ダ", "ﾀﾞ"}, {"ヂ", "ﾁﾞ"},
			{"ヅ", "ﾂﾞ"}, {"デ", "ﾃﾞ"}, {"ド", "ﾄﾞ"}, {"バ", "ﾊﾞ"}, {"ビ", "ﾋﾞ"}, {"ブ", "ﾌﾞ"},
			{"ベ", "ﾍﾞ"}, {"ボ", "ﾎﾞ"}, {"パ", "ﾊﾟ"}, {"ピ", "ﾋﾟ"}, {"プ", "ﾌﾟ"}, {"ペ", "ﾍﾟ"},
			{"ポ", "ﾎﾟ"}, {"ヴ", "ｳﾞ"}, {"ア", "ｱ"}, {"イ", "ｲ"}, {"ウ", "ｳ"}, {"エ", "ｴ"},
			{"オ", "ｵ"}, {"カ", "ｶ"}, {"キ", "ｷ"}, {"ク", "ｸ"}, {"ケ", "ｹ"}, {"コ", "ｺ"},
			{"サ", "ｻ"}, {"シ", "ｼ"}, {"ス", "ｽ"}, {"セ", "ｾ"}, {"ソ", "ｿ"}, {"タ", "ﾀ"},
			{"チ", "ﾁ"}, {"ツ", "ﾂ"}, {"テ", "ﾃ"}, {"ト", "ﾄ"}, {"ナ", "ﾅ"}, {"ニ", "ﾆ"},
			{"ヌ", "ﾇ"}, {"ネ", "ﾈ"}, {"ノ", "ﾉ"}, {"ハ", "ﾊ"}, {"ヒ", "ﾋ"}, {"フ", "ﾌ"},
			{"ヘ", "ﾍ"}, {"ホ", "ﾎ"}, {"マ", "ﾏ"}, {"ミ", "ﾐ"}, {"ム", "ﾑ"}, {"メ", "ﾒ"},
			{"モ", "ﾓ"}, {"ヤ", "ﾔ"}, {"ユ", "ﾕ"}, {"ヨ", "ﾖ"}, {"ラ", "ﾗ"}, {"リ", "ﾘ"},
			{"ル", "ﾙ"}, {"レ", "ﾚ"}, {"ロ", "ﾛ"}, {"ワ", "ﾜ"}, {"ヲ", "ｦ"}, {"ン", "ﾝ"},
			{"ァ", "ｧ"}, {"ィ", "ｨ"}, {"ゥ", "ｩ"}, {"ェ", "ｪ"}, {"ォ", "ｫ"}, {"ャ", "ｬ"},
			{"ュ", "ｭ"}, {"ョ", "ｮ"}, {"ッ", "ｯ"}, {"ー", "ｰ"} };

	/**
	 * Replaces full-width katakana in s with the half-width forms from kanaTable; null is returned
	 * unchanged. A voiced letter becomes two characters ("ガ" gives "ｶﾞ"), so the output can be
	 * longer than the input.
	 */
	private String toHalfWidthKana(String s) {
		StringBuffer buf;

		if (s != null) {
			buf = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				Character word =  new Character(s.charAt(i));

				// Only characters from 'ァ' to 'ー' are looked up in the table. Hiragana, kanji,
				// ASCII and everything else are appended as they are.
				if((word.compareTo(new Character('ァ')) >= 0)
						&& (word.compareTo(new Character('ー')) <= 0)) {
					int j;
					for (j = 0; j < kanaTable.length; j++) {
						// Every table key is a single character, so startsWith on the rest of s
						// compares only the current character. Each input character therefore uses
						// up exactly one loop step.
						if (s.substring(i).startsWith(kanaTable[j][0])) {
						 buf.append(kanaTable[j][1]);
						 break;
						}
					}
					//変換表にない文字はそのまま残す
					if(j >= kanaTable.length) {
						buf.append(word);
					}
				} else {
					buf.append(word);
				}
			}
			s = buf.toString();
		}
		return s;
	}
	
    
	/*
	フォームを読み取って保持する
	*/
	private void readInputs(View view) {
		// Each value goes into form and into its session pref. setupConfirmPage later reads only
		// the prefs, so these writes are what carry the input to the next page.
		form.name = textOf((EditText) view.findViewById(R.id.nameEditText));
		session.putPref(SessionManager.prefKeyName,  form.name);
		form.furigana = textOf((EditText) view.findViewById(R.id.furiganaEditText));
		session.putPref(SessionManager.prefKeyFurigana,  form.furigana);
		form.phone = textOf((EditText) view.findViewById(R.id.phoneEditText));
		session.putPref(SessionManager.prefKeyPhone,  form.phone);
		RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.sexRadiogroup);
		String sex;
		// The checked radio id maps to "0", "1" or "2". With nothing checked the value is "1", the
		// same default setupInputPage uses for an empty pref.
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.radiobutton_man:
			sex = "0";
			break;
		case R.id.radiobutton_woman:
			sex = "1";
			break;
		case R.id.radiobutton_other:
			sex = "2";
			break;
		default:
			sex = "1";
			break;
		}

		form.sex = sex;
		session.putPref(SessionManager.prefKeySex,  sex);
		form.zip = textOf((EditText) view.findViewById(R.id.zipEditText));
		session.putPref(SessionManager.prefKeyZip,  form.zip);
		form.address1 = textOf((EditText) view.findViewById(R.id.address1EditText));
		session.putPref(SessionManager.prefKeyAddress1,  form.address1);
		form.address2 = textOf((EditText) view.findViewById(R.id.address2EditText));
		session.putPref(SessionManager.prefKeyAddress2,  form.address2);
		form.birthday = textOf((EditText) view.findViewById(R.id.birthdayEditText));
		session.putPref(SessionManager.prefKeyBirthday,  form.birthday);
		form.emailAddress = textOf((EditText) view.findViewById(R.id.emailaddressEditText));
		session.putPref(SessionManager.prefKeyEmail,  form.emailAddress);
		form.password = textOf((EditText) view.findViewById(R.id.passwordEditText));
		session.putPref(SessionManager.prefKeyPassword,  form.password);
		// The re-entered password travels in form.remark and prefKeyRemark, and validateAll
		// compares it with form.password.
		form.remark = textOf((EditText) view.findViewById(R.id.rePasswordEditText));
		session.putPref(SessionManager.prefKeyRemark,  form.remark);
	}

	/*
	入力チェック
	*/
	private boolean validateAll() {
		// Rebuilds errors from form alone and returns false if any entry was added. readInputs
		// must have filled form first.
		boolean ok = true;
		
		//エラーエントリを全て削除
		errors.clear();
		//
		//必須項目のチェック
		//
		if (form.name.length() < 1) {
			ok = false;
			errors.put(SignupCheck.KEY_NAME, getString(R.string.online_register_name_input_error_message));
		}
		if (form.furigana.length() < 1) {
			ok = false;
			errors.put(SignupCheck.KEY_FURIGANA, getString(R.string.online_register_name_input_error_message));
		}
		if (form.phone.length() < 1) {
			ok = false;
			errors.put(SignupCheck.KEY_PHONE, getString(R.string.online_register_name_input_error_message));
		}
		if (form.zip.length() < 1) {
			ok = false;
			errors.put(SignupCheck.KEY_ZIP, getString(R.string.online_register_name_input_error_message));
		}
		if (form.address1.length() < 1) {
			ok = false;
			errors.put(SignupCheck.KEY_ADDRESS1, getString(R.string.online_register_name_input_error_message));
		}
		if (form.emailAddress.length() < 1) {
			ok = false;
			errors.put(SignupCheck.KEY_EMAIL, getString(R.string.online_register_name_input_error_message));
		}
		//
		//パスワードのチェック
		//
		String passwordError = checkPassword(form.password);
		// Both passwords are checked on their own, so each field can carry its own message.
		String confirmError = checkPassword(form.remark);

        // On a mismatch the mismatch text is added to both messages, separated by a newline. For
        // example, password "abc" with confirmation "abcd1234" gives the password field the length
        // message, a newline and the mismatch text, while the confirmation field gets only the
        // mismatch text.
        if (! form.password.equals(form.remark)) {
         	if (passwordError.length() > 0) {
        		passwordError = passwordError + "\n";
        	}
        	passwordError += getString(R.string.account_unmatched_passwords_error_title);
        	if (confirmError.length() > 0) {
        		confirmError = confirmError + "\n";
        	}
        	confirmError += getString(R.string.account_unmatched_passwords_error_title);
        }
        if (passwordError.length() > 0) {
        	errors.put(SignupCheck.KEY_PASSWORD, passwordError);
        	ok = false;
        }
        if (confirmError.length() > 0) {
        	errors.put(SignupCheck.KEY_REPASSWORD, confirmError);
        	ok= false;
        }
        return ok;
	}
	/*
	パスワード入力チェック
	*/
	private String checkPassword(String password) {
		// Returns "" when the password is valid. An empty password gets the required message. Any
		// other password must be 8 to 12 characters long, contain a digit and an ASCII letter, and
		// use only ASCII letters and digits.
		String ret = "";

		if (password.equals("")) {
			ret = getString(R.string.online_register_name_input_error_message);
		} else {
			int length = password.length();
			// Examples: "abcd1234" passes, "abcdefgh" fails for lack of a digit, "abc1234!" fails
			// the character check, and "a1" fails the length check.
			if (length < 8 || length > 12 ||
					!Pattern.compile("^.*[0-9]+.*$").matcher(password).find() ||
					!Pattern.compile("^.*[a-zA-Z]+.*$").matcher(password).find() ||
					!Pattern.compile("^[0-9a-zA-Z]*$").matcher(password).find()) {
				return getString(R.string.account_input_password_length_error_message);
			}
		}
		return ret;
	}
	/*
	Text を読み取るヘルパ
	*/
	private String textOf(EditText editText) {
		// String.valueOf never returns null, so callers always get a String.
		String text = String.valueOf(editText.getText());
		if (text == null) text = "";
		return text;
	}
	/*
	端末所有者のプロフィールから指定項目を取得
	*/
	private String readContactField(String column, String mimeType) {
		// Reads one column from the first of the device owner's profile data rows with the given
		// MIME type. It needs READ_CONTACTS, which the address button in setupInputPage requests
		// before calling fillFromContacts.
		Context context = getActivity().getApplicationContext();
	    String ret = "";

	    try {
	      Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
	      String[] projection = new String[] { column };
	      String selection = ContactsContract.Data.MIMETYPE + "=?";
	      String[] selectionArgs = new String[] { mimeType };
	      // Any exception during the query or the read is swallowed and leaves ret as "". This
	      // includes getString on a cursor that has no row to move to.
	      Cursor c = context.getContentResolver().query(profileUri, projection, selection, selectionArgs, null);
	      try {
	        c.moveToFirst();
	        ret = c.getString(0);
	      } finally {
	        // The cursor is closed even when the read throws.
	        c.close();
	      }
	    } catch (Exception e) {
	      // 取得できない場合は空文字を返す
	    }
	    // A null column value becomes "", so callers can call length() and concatenate without
	    // checks.
	    if (ret == null || ret.isEmpty()) {
	      ret = "";
	    }
    
	    return ret;
	}

	/*
	メール送信画面のセットアップ
	*/
	private void setupMailPage() {
		((EditText) rootView.findViewById(R.id.emailaddressEditText)).setText(session.getPref(SessionManager.prefKeyEmail));
		((CustomButton) rootView.findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//エラーエントリを全て削除
				ContactInfo.messages.clear();
				//入力値をとり出す。
				EditText editText  = (EditText)rootView.findViewById(R.id.emailaddressEditText);
				// The typed address is sent together with the phone number that readInputs saved
				// in prefs. ContactInfo.messages was cleared just before, so the error dialog
				// shows only this response's message.
				String address = String.valueOf(editText.getText());
				form.emailAddress = address;
				//通信中ダイアログを表示
				showProgress(R.string.common_getting_data_progress_message);
				PhoneEmailRequest request = new PhoneEmailRequest(
						session.getPref(SessionManager.prefKeyPhone),
						address);
				request.execute(new BaseRequest.Listener() {
					@Override
					public void onSuccess(BaseRequest request, BaseModel response) {
						//通信中ダイアログを閉じる
						requestClose();
						mailResponse = (ContactInfo)response;
						// When validationFlag is set, an error dialog shows the KEY_EMAIL entry
						// from ContactInfo.messages and the page stays open for another try.
						if (mailResponse.validationFlag) {
							//エラーがあった場合エラーのアラートダイアログを表示する。
							ViewGroup dialogView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_common, null);
							final TextView textView1 = (TextView) dialogView.findViewById(R.id.textView1);
							textView1.setText(R.string.online_register_send_mail_error_title);
							textView1.setGravity(Gravity.CENTER);
							textView1.setPadding(0,0,0,20);
							//エラーメッセージ
							final TextView textView2 = (TextView) dialogView.findViewById(R.id.textView2);
							textView2.setText(ContactInfo.messages.get(SignupCheck.KEY_EMAIL));
							textView2.setGravity(Gravity.CENTER);
							textView2.setVisibility(View.VISIBLE);
							//ダイアログ表示
							AlertDialog.Builder errorComfirmDialog = new AlertDialog.Builder(getActivity());
							errorComfirmDialog.setView(dialogView);
							errorComfirmDialog.setNegativeButton(R.string.closeOk ,null);
							errorComfirmDialog.create();
							errorComfirmDialog.show();
						} else {
							//送信したメールアドレスを保存
							session.putPref(SessionManager.prefKeyEmail, form.emailAddress);
							//ダイアログ表示
							final ConfirmDialog dialog = new ConfirmDialog(OnlineRegisterFragment.this, null);
							dialog.setMessageRes(R.string.online_register_send_mail_completed);
							dialog.setDismissListener(new DialogInterface.OnDismissListener(){
								@Override
								public void onDismiss(DialogInterface di) {
									goBack();
								}
							});
							dialog.showDialog();
					    }
					}
					// A failed request only closes the progress dialog; no message is shown.
					@Override
					public void onError(BaseRequest request, int statusCode, String message) {
						//通信中ダイアログを閉じる
						requestClose();
					}
				});
			}
		});
	}
	/*
	AuthConfirmのセットアップ
	*/
	private void setupAuthPage() {
		((TextView) rootView.findViewById(R.id.emailaddressText)).setText(session.getPref(SessionManager.prefKeyEmail));
		((CustomButton) rootView.findViewById(R.id.sendButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//入力値をとり出す。
				EditText editText  = (EditText)rootView.findViewById(R.id.confirmEditText);
				// The typed code is sent with the saved phone number. On the presence-0 path the
				// progress dialog stays up through the login call below and is closed in whichever
				// login callback runs.
				String confirm = String.valueOf(editText.getText());
				//通信中ダイアログを表示
				showProgress(R.string.common_getting_data_progress_message);
				PhoneConfirmRequest request = new PhoneConfirmRequest(
						session.getPref(SessionManager.prefKeyPhone),
						confirm);
				request.execute(new BaseRequest.Listener() {
					@Override
					public void onSuccess(BaseRequest request, BaseModel response) {
						authResponse = (PresenceSummary)response;
						// Presence 0 goes on to log in. Presences 1 and 2 have their own messages,
						// and any other value gets the generic input error title.
						if(authResponse.presence == 0) {
							//認証情報の保存
							session.saveCredentials(
									authResponse.accountId,
									session.getPref(SessionManager.prefKeyPassword));
							// Credentials are saved first, using the returned accountId and the
							// password stored by readInputs. loginWithCode then uses the same pair
							// plus incorporateId.
							SessionManager global = CLApplication.instance.getSettingsStore();
							global.loginWithCode(
									authResponse.accountId,
									session.getPref(SessionManager.prefKeyPassword), 
									authResponse.incorporateId, 
									new SessionManager.Callback() {
										@Override
										public void onError(int statusCode, String message) {
											//通信中ダイアログを閉じる
											requestClose();
											// The message dialog appears only when
											// BaseRequest.isSuccess accepts statusCode. For any
											// other code only the progress dialog is closed.
											if (BaseRequest.isSuccess(statusCode)) {
												//ダイアログ表示
												ConfirmDialog dialog = new ConfirmDialog(OnlineRegisterFragment.this, null);
												dialog.setMessageRes(R.string.online_register_input_error_message);
												dialog.showDialog();
											}
										}
										@Override
										public void onSuccess(BaseModel response) {
											//通信中ダイアログを閉じる
											requestClose();
											//登録完了のアラートダイアログを表示する。
											ViewGroup dialogView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_common, null);
											final TextView textView1 = (TextView) dialogView.findViewById(R.id.textView1);
											textView1.setText(R.string.online_register_auth_complete);
											textView1.setGravity(Gravity.CENTER);
											AlertDialog.Builder errorComfirmDialog = new AlertDialog.Builder(getActivity());
											errorComfirmDialog.setView(dialogView);
											// The OK button cancels rather than dismisses, so the
											// cancel listener below runs both for the button and
											// for a back press.
											errorComfirmDialog.setPositiveButton(R.string.closeOk, new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.cancel();
												}
											});
											errorComfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface di) {
													// Clears every pref, including the saved
													// registration fields and password, then rebuilds
													// MainActivity's tabs. The cast succeeds only when
													// the host activity is a MainActivity.
													session.clearAllPrefs();
													((MainActivity)getActivity()).reloadTabs();
												}
											});
											errorComfirmDialog.create();
											errorComfirmDialog.show();
										}
									});
						} else {
							//通信中ダイアログを閉じる
							requestClose();
							int stringId;
							switch (authResponse.presence) {
							case 1:
								stringId = R.string.online_register_auth_error1;
								break;
							case 2:
								stringId = R.string.online_register_auth_error2;
								break;
							default:
								stringId = R.string.online_register_input_error_title;
								break;
							}
							//ダイアログ表示
							final ConfirmDialog dialog = new ConfirmDialog(OnlineRegisterFragment.this, null);
							dialog.setMessageRes(stringId);
							//エラーコードが2の場合は閉じた後に再読み込みする
							if (authResponse.presence == 2) {
								dialog.setDismissListener(new DialogInterface.OnDismissListener(){
									@Override
									public void onDismiss(DialogInterface di) {
										goBack();
									}
								});
							}
							dialog.showDialog();
						}
					}
					@Override
					public void onError(BaseRequest request, int statusCode, String message) {
						//通信中ダイアログを閉じる
						requestClose();
					}
				});
			}
		});
		// Underlined link that pushes a new send-mail page on top of the auth page.
		TextView returnAuthText = (TextView) rootView.findViewById(R.id.clickableTextView);
		returnAuthText.getPaint().setUnderlineText(true);
		returnAuthText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnlineRegisterFragment fragment = new OnlineRegisterFragment();
		    	fragment.setLayout(R.layout.fragment_online_register_send_mail);
		    	pushFragment(fragment);
			}
		});
	}
    
	/*
	確認画面のセットアップ
	*/
	private void setupConfirmPage() {
		// Form is rebuilt entirely from prefs, so this instance submits exactly what readInputs
		// stored on the input page.
		form.name =  session.getPref(SessionManager.prefKeyName);
		form.furigana =  session.getPref(SessionManager.prefKeyFurigana);
		form.phone = session.getPref(SessionManager.prefKeyPhone);
		form.sex = session.getPref(SessionManager.prefKeySex);
		form.zip = session.getPref(SessionManager.prefKeyZip);
		form.address1 = session.getPref(SessionManager.prefKeyAddress1);
		form.address2 = session.getPref(SessionManager.prefKeyAddress2);
		form.birthday = session.getPref(SessionManager.prefKeyBirthday);
		form.emailAddress =  session.getPref(SessionManager.prefKeyEmail);
		form.password =  session.getPref(SessionManager.prefKeyPassword);
		form.remark = session.getPref(SessionManager.prefKeyRemark);
		((TextView) rootView.findViewById(R.id.nameTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_name_title)));
		((TextView) rootView.findViewById(R.id.nameConfirm)).setText(session.getPref(SessionManager.prefKeyName));
		((TextView) rootView.findViewById(R.id.furiganaTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_furigana_title)));
		((TextView) rootView.findViewById(R.id.furiganaConfirm)).setText(session.getPref(SessionManager.prefKeyFurigana));
		((TextView) rootView.findViewById(R.id.phoneTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_phone_title)));
		((TextView) rootView.findViewById(R.id.phoneConfirm)).setText(session.getPref(SessionManager.prefKeyPhone));
		((TextView) rootView.findViewById(R.id.sexTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_sex_title)));
        
        // Integer.valueOf throws on a non-numeric pref, but readInputs only ever stores "0", "1"
        // or "2". A numeric value outside 0 to 2 shows an empty label.
        int sex = Integer.valueOf(session.getPref(SessionManager.prefKeySex));
        
        String text;
        
        switch (sex) {
        case 0:
        	text =getString(R.string.online_register_sex_radiobutton_man);
        	break;
        case 1:
        	text =getString(R.string.online_register_sex_radiobutton_woman);
        	break;
        case 2:
        	text =getString(R.string.online_register_sex_radiobutton_other);
        	break;
    	default:
    		text = "";
    		break;
        }
        ((TextView) rootView.findViewById(R.id.sexConfirm)).setText(text);
        ((TextView) rootView.findViewById(R.id.zipTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_zip_title)));
		((TextView) rootView.findViewById(R.id.zipConfirm)).setText(session.getPref(SessionManager.prefKeyZip));
		((TextView) rootView.findViewById(R.id.address1Title)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_address1_title)));
		((TextView) rootView.findViewById(R.id.address1Confirm)).setText(session.getPref(SessionManager.prefKeyAddress1));
		((TextView) rootView.findViewById(R.id.address2Title)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_address2_title)));
		((TextView) rootView.findViewById(R.id.address2Confirm)).setText(session.getPref(SessionManager.prefKeyAddress2));
		((TextView) rootView.findViewById(R.id.birthdayTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_birthday_title)));
		((TextView) rootView.findViewById(R.id.birthdayConfirm)).setText(session.getPref(SessionManager.prefKeyBirthday));
		((TextView) rootView.findViewById(R.id.emailaddressTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_emailaddress_title)));
		((TextView) rootView.findViewById(R.id.emailaddressConfirm)).setText(session.getPref(SessionManager.prefKeyEmail));
		((TextView) rootView.findViewById(R.id.passwordTitle)).setText(getString(R.string.online_register_base_confirm_title, getString(R.string.online_register_password_title)));
        
        // The password is masked with one mark per character, so a 10-character password shows the
        // mark string 10 times.
        int length = session.getPref(SessionManager.prefKeyPassword).length();
        String passwordText ="";
        
        for (int i = 0; i < length; i++) {
        	passwordText =  passwordText + getString(R.string.online_register_password_mark);
        }
        ((TextView) rootView.findViewById(R.id.passwordConfirm)).setText(passwordText);
        ((CustomButton) rootView.findViewById(R.id.registButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//通信中ダイアログを表示
				showProgress(R.string.common_getting_data_progress_message);
				//入力値をとり出す。
				BaseRequest request = new MemberRegisterRequest(form);
				// Failures are reported by onError below through
				// ModalActivity.showNetworkOrSystemError.
				request.setSilent(true);
				request.execute(new BaseRequest.Listener() {
					@Override
					public void onSuccess(BaseRequest r, BaseModel response) {
						//通信中ダイアログを閉じる
						requestClose();
						//Response にエラー情報入っているので、それを保持する。
						registerErrorsHolder = (SignupCheck)response;
						//エラーエントリを全て削除
						errors.clear();
						//レスポンスのエラーエントリを入力画面用に保持する。
						errors = SignupCheck.messages;
						// The server's message map replaces errors and is also stored on
						// CLApplication. setupInputPage reads it back through getRegisterErrors
						// when the input page is set up again.
						CLApplication.instance.setRegisterErrors(SignupCheck.messages);
						// Presences 0 to 2 return to the input page and 9 shows the call-clerk
						// dialog. Any other value only closes the progress dialog and stores the
						// errors.
						switch (registerErrorsHolder.presence) {
						case 0:
						case 1:
						case 2:
							goBack();
							// After goBack, the auth page is pushed only when validated is false.
							// When validated is true the new input fragment is configured but
							// never pushed, so the user stays on the page goBack returned to.
							if(registerErrorsHolder.validated){
									//生成のみで遷移はしない
									OnlineRegisterFragment inputFragment = new OnlineRegisterFragment();
									inputFragment.setLayout(R.layout.fragment_online_register_input);
							} else {
								//Auth画面に進む。
								OnlineRegisterFragment authFragment = new OnlineRegisterFragment();
								authFragment.setLayout(R.layout.fragment_online_register_auth);
								pushFragment(authFragment);
							}
							break;
						case 9:
							//ダイアログの生成
							ViewGroup dialogView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_common, null);
							final TextView textView1 = (TextView) dialogView.findViewById(R.id.textView1);
							
							// The dialog title shows the saved phone number at 20sp, with the
							// call-clerk message below it.
							textView1.setText(session.getPref(SessionManager.prefKeyPhone));
							textView1.setGravity(Gravity.CENTER);
							textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		
							final TextView textView2 = (TextView) dialogView.findViewById(R.id.textView2);
							textView2.setText(R.string.online_register_call_clerk_message);
							textView2.setGravity(Gravity.CENTER);
							textView2.setVisibility(View.VISIBLE);
							
							AlertDialog.Builder errorComfirmDialog = new AlertDialog.Builder(getActivity());
							errorComfirmDialog.setView(dialogView);
		
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										//リロードを実行
										goBack();
										goBack();
										break;
									}
										// dialog.cancel() also runs the cancel listener set below.
										// So the negative button leads to one goBack in total and
										// the positive button to three.
										dialog.cancel();
								}
							};
							
							// A back press also cancels the dialog and leads to one goBack.
							errorComfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel (DialogInterface di) {
									//アラートダイアログのDismiss
									di.dismiss();
									//リロードを実行
									goBack();
								}
							});
							
							errorComfirmDialog.setNegativeButton(R.string.close,listener);
							errorComfirmDialog.setPositiveButton(R.string.online_register_start_page_button,listener);
							errorComfirmDialog.create();
							errorComfirmDialog.show();
							break;
						}
					}
					@Override
					public void onError(BaseRequest r, int statusCode, String message) {
						requestClose();
						// Network or HTTP failures show the shared error modal, and the confirm
						// page stays open.
						ModalActivity.showNetworkOrSystemError(getActivity(), statusCode, message);
					}
				});
			}
		});
	}
	/*
	 * InputFormのセットアップ
	 */
	private void setupInputPage() {
		//エラーエントリを登録
		errors = CLApplication.instance.getRegisterErrors();
		//必須事項テキストの色設定
		TextView requiredTitleText = (TextView) rootView.findViewById(R.id.requiredTitle);
		// Errors now refer to the map from getRegisterErrors, so the messages from the last
		// registration attempt drive the field highlights below.
		requiredTitleText.setTextColor(CLApplication.getColorConfig().getWarningColor().intValue());
		requiredTitleText.setText(getString(R.string.online_register_required_title, getString(R.string.online_register_required_mark)));
		((CustomButton) rootView.findViewById(R.id.addressButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Contacts are read only when requestPermission returns true. The request code 200
				// and the rationale message are passed through to it.
				if (session.requestPermission(
						OnlineRegisterFragment.this,
						getActivity(),
						200,
						Manifest.permission.READ_CONTACTS,
						R.string.dialog_message_permission_contact_address_book)) {
					fillFromContacts();
				}
			}
		});
		//画面表示後の初回の入力エラー箇所だけ EditText に強制フォーカス
		focusRequested = false;

		// Each required field gets its marked title and then its error and value setup.
		// focusRequested was reset just above, so the first field in error, in this order, takes
		// the focus.
		setRequiredTitle(R.id.nameTitle, R.string.online_register_name_title);
		showFieldErrorAt(NAME_TEXT);
		setRequiredTitle(R.id.furiganaTitle, R.string.online_register_furigana_title);
		showFieldErrorAt(FURIGANA);

		setRequiredTitle(R.id.phoneTitle, R.string.online_register_phone_title);
		showFieldErrorAt(PHONE);

		TextView sexMessage = (TextView) rootView.findViewById(R.id.sexMessage);
		// The sex row has no EditText, so it is handled here. With an error, the message is shown
		// and no radio button is set; without one, the saved choice is restored.
		if (errors.containsKey(SignupCheck.KEY_SEX)) {
			//エラーあり：エラー文をセット
			sexMessage.setVisibility(View.VISIBLE);
			sexMessage.setText(errors.get(SignupCheck.KEY_SEX));
		} else {
			sexMessage.setVisibility(View.GONE);

			String sexString = session.getPref(SessionManager.prefKeySex);
			if (sexString.equals("")) sexString = "1";
			// Integer.valueOf throws on a non-numeric pref. A numeric value outside 0 to 2 leaves
			// the woman button checked.
			int sex =  Integer.valueOf(sexString);
			int idSex = R.id.radiobutton_woman;
			switch (sex) {
			case 0:
				idSex = R.id.radiobutton_man;
				break;
			case 1:
				idSex = R.id.radiobutton_woman;
				break;
			case 2:
				idSex = R.id.radiobutton_other;
				break;
			}
			((RadioButton) rootView.findViewById(idSex)).setChecked(true);
		}
		setRequiredTitle(R.id.zipTitle, R.string.online_register_zip_title);
		showFieldErrorAt(ZIP);

		setRequiredTitle(R.id.address1Title, R.string.online_register_address1_title);
		showFieldErrorAt(ADDRESS1);
		// Address2 and birthday get error display and saved values but no required title.
		showFieldErrorAt(ADDRESS2);
		showFieldErrorAt(BIRTHDAY);
		setRequiredTitle(R.id.emailaddressTitle, R.string.online_register_emailaddress_title);
		showFieldErrorAt(EMAIL);
		setRequiredTitle(R.id.passwordTitle, R.string.online_register_password_title);
		showFieldErrorAt(PASSWORD);
		setRequiredTitle(R.id.rePasswordTitle, R.string.online_register_re_password_title);
		showFieldErrorAt(REPASSWORD);

		//郵便番号から住所を引く
		final EditText zipEdit = (EditText) rootView.findViewById(R.id.zipEditText);
		CustomButton btn = (CustomButton)rootView.findViewById(R.id.zipUpdateButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lookup runs only when the zip text is not empty, and the raw text is passed
				// to the geocoder.
				if(zipEdit.getText().length() > 0) {
					fillAddressFromZip(zipEdit.getText().toString());
				}
			}
		});

		((TextView) rootView.findViewById(R.id.worningText)).setTextColor(CLApplication.getColorConfig().getWarningColor().intValue());
		//次へのボタンが押された時のイベント
		((CustomButton) rootView.findViewById(R.id.confirmButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//入力値をすべて取る
				readInputs(rootView);
				//入力値チェック　チェックOKであれば確認画面へ進む
				if (validateAll()) {
			    	// A fresh instance builds the confirm page from the prefs that readInputs has
			    	// just written.
			    	OnlineRegisterFragment fragment = new OnlineRegisterFragment();
			    	fragment.setLayout(R.layout.fragment_online_register_confirm);
			    	pushFragment(fragment);
				} else {
					// Failure runs this setup again. Field texts are reloaded from the prefs just
					// written, so the typed values are kept, and all listeners are registered
					// again.
					setupInputPage();
				}
			}
		});
	}
	
	/**
	 * 入力欄のエラー表示と値の設定
	 */
	private void showFieldErrorAt(int fieldKey) {
		// Passing "" makes the two-argument form fall back to the saved pref value.
		showFieldErrorAt(fieldKey,"");
	}
	
	/**
	 * Maps fieldKey to its message view, EditText, SignupCheck error key and pref key. A key
	 * outside the ten field constants returns without touching any view.
	 */
	private void showFieldErrorAt(int fieldKey, String strNewValue) {
		int idMessage;
		int idEdit;
		String err;
		String strDefValue;
		TextView messageTxetView;
		EditText editView;
		
		switch (fieldKey) {
		case NAME_TEXT:
			idMessage = R.id.nameMessage;
			idEdit = R.id.nameEditText;
			err = SignupCheck.KEY_NAME;
			strDefValue = SessionManager.prefKeyName;
			break;
		case FURIGANA:
			idMessage = R.id.furiganaMessage;
			idEdit = R.id.furiganaEditText;
			err = SignupCheck.KEY_FURIGANA;
			strDefValue = SessionManager.prefKeyFurigana;
			break;
		case PHONE:
			idMessage = R.id.phoneMessage;
			idEdit = R.id.phoneEditText;
			err = SignupCheck.KEY_PHONE;
			strDefValue = SessionManager.prefKeyPhone;
			break;
		case ZIP:
			idMessage = R.id.zipMessage;
			idEdit = R.id.zipEditText;
			err = SignupCheck.KEY_ZIP;
			strDefValue = SessionManager.prefKeyZip;
			break;
		case ADDRESS1:
			idMessage = R.id.address1Message;
			idEdit = R.id.address1EditText;
			err = SignupCheck.KEY_ADDRESS1;
			strDefValue = SessionManager.prefKeyAddress1;
			break;
		case ADDRESS2:
			idMessage = R.id.address2Message;
			idEdit = R.id.address2EditText;
			err = SignupCheck.KEY_ADDRESS2;
			strDefValue = SessionManager.prefKeyAddress2;
			break;
		case BIRTHDAY:
			idMessage = R.id.birthdayMessage;
			idEdit = R.id.birthdayEditText;
			err = SignupCheck.KEY_BIRTHDAY;
			strDefValue = SessionManager.prefKeyBirthday;
			break;
		case EMAIL:
			idMessage = R.id.emailaddressMessage;
			idEdit = R.id.emailaddressEditText;
			err = SignupCheck.KEY_EMAIL;
			strDefValue = SessionManager.prefKeyEmail;
			break;
		case PASSWORD:
			idMessage = R.id.passwordMessage;
			idEdit = R.id.passwordEditText;
			err = SignupCheck.KEY_PASSWORD;
			strDefValue = SessionManager.prefKeyPassword;
			break;
		case REPASSWORD:
			idMessage = R.id.rePasswordMessage;
			idEdit = R.id.rePasswordEditText;
			err = SignupCheck.KEY_REPASSWORD;
			strDefValue = SessionManager.prefKeyRemark;
			break;
		default:
			return;
		}

		messageTxetView = (TextView) rootView.findViewById(idMessage);
		editView = (EditText) rootView.findViewById(idEdit);

		// The message and the background follow errors. Focus goes only to the first field in
		// error since focusRequested was last reset, with the cursor at the end of its text.
		if (errors.containsKey(err)) {
			//エラーあり ：　文字色、背景を警告色にしエラー文をセット
			messageTxetView.setVisibility(View.VISIBLE);
			messageTxetView.setText(errors.get(err));
			messageTxetView.setTextColor(CLApplication.getColorConfig().getWarningColor().intValue());
			editView.setBackgroundColor(CLApplication.getColorConfig().getWarningBackgroundColor());

			//画面表示後の初回のみ入力エラー箇所にフォーカスする。
			if (!focusRequested) {
				editView.setFocusableInTouchMode(true);
				editView.requestFocus();
				editView.setSelection(editView.getText().length());	//カーソルを文字列の末尾に移動
				focusRequested = true;
			}
		} else {
			//エラーなし：　背景をデフォルトに戻しエラー文は非表示
			messageTxetView.setVisibility(View.GONE);
			editView.setBackgroundResource(R.drawable.back_white);
		}
		//指定値がなければ保存済みの値をテキストにセットする
		String strValue = strNewValue;
		// An empty strNewValue means the pref is used, so this method cannot set a field to "";
		// the field shows the saved value instead.
		if(strValue.length() <= 0) {
			strValue = session.getPref(strDefValue);
		}
		editView.setText(strValue);
		
		// Each call for FURIGANA installs a new listener, which replaces the previous one.
		if(fieldKey == FURIGANA) {
			//フォーカスが外れたらふりがなを半角に変換する
			editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                		// On losing focus the text is converted to half-width kana, then to ASCII,
                		// and written back through showFieldErrorAt, which also refreshes the
                		// error state. For example "ガクセイ１" becomes "ｶﾞｸｾｲ1". An empty field
                		// converts to "", so the saved pref value is put back.
                		if (!hasFocus) {
                			String org = textOf((EditText)v.findViewById(R.id.furiganaEditText));
                			org = toHalfWidthKana(org);
                			org = toAsciiAlnum(org);
                			showFieldErrorAt(FURIGANA,org);
                		}
                    }
                });
		}
	}
	
    /*
     確認画面から戻ったとき、サーバーの入力エラーを入力画面に表示する
    */
    @Override
    public BaseFragment getPreviousFragment(boolean decremental) {
        // An input page that already has a view is set up again, which reloads errors and saved
        // values. Other pages do nothing, and the method always returns null.
        if (layoutId == R.layout.fragment_online_register_input && rootView != null) {
            setupInputPage();
        }
        return null;
    }

    @Override
    public void onResume(){
        super.onResume();
        
        // Session is fetched again on every resume, as well as in onCreateView.
        session = CLApplication.instance.getSettingsStore();
    }
    /*
    View のセットアップ
	*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
        // layoutId must already be set. Setup runs right after inflation and before the view is
        // returned, so every rootView lookup in the setup methods sees the new view.
        View v = inflater.inflate(layoutId, container, false);
		// Session is fetched here because the setup methods need it before onResume runs.
		session = CLApplication.instance.getSettingsStore();
    	rootView = v;
        switch (layoutId) {
		case R.layout.fragment_online_register_auth:
			setupAuthPage();
			break;
		case R.layout.fragment_online_register_confirm:
			setupConfirmPage();
			break;
		case R.layout.fragment_online_register_send_mail:
			setupMailPage();
			break;
		default:
			setupInputPage();
			break;
		}
        return rootView;
    }
    /*
     端末所有者のプロフィールから氏名・ふりがな・郵便番号・住所・メールアドレスを入力欄に設定する
    */
    public void fillFromContacts() {
      //姓 + 名
      String name = readContactField(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
      // Family and given names are joined with no separator, so "A" and "B" give "AB".
      name += readContactField(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
      // A field is overwritten only when the profile yields text, so empty profile values leave
      // the current input as it is.
      if(name.length() > 0) {
      	showFieldErrorAt(NAME_TEXT, name);
      }
      //姓のふりがな + 名のふりがな
      String furigana = readContactField(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
      furigana += readContactField(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
      if(furigana.length() > 0) {
      	showFieldErrorAt(FURIGANA, furigana);
      }
      //郵便番号(ハイフンを除く)
      String zip = readContactField(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
      if(zip.length() > 0) {
      	// Hyphens are dropped, so "123-4567" becomes "1234567". The hyphenated zip is kept
      	// unchanged for the address cleanup below.
      	showFieldErrorAt(ZIP, zip.replace("-",""));
      }
      //住所から郵便番号、空白、改行を除く
      String address = readContactField(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
      // The hyphenated postcode and all spaces are removed, then CRLF, CR and LF breaks, which
      // leaves a single line for address1.
      address  = address.replace(zip,"").replace(" ","");
      address = address.replaceAll("\r\n|\r|\n", "");
      if(address.length() > 0) {
      	showFieldErrorAt(ADDRESS1, address);
      }
  
      //メールアドレス
      String mailAddress = readContactField(ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
      // An email found in the profile replaces the email field.
      if(mailAddress.length() > 0) {
       	showFieldErrorAt(EMAIL, mailAddress);
      }
    }

	/*
	郵便番号から住所を検索して住所1に設定
	*/
	public void fillAddressFromZip(String zip) {
		// Forward-geocodes the zip to at most one Address, reverse-geocodes that result's
		// coordinates, and writes the resulting text to address1.
		Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
		try {
			List<Address> results = geocoder.getFromLocationName(zip, 1);
			if (results.size() != 0) {
				Address address = results.get(0);
				List<Address> reverses = geocoder.getFromLocation(address.getLatitude(), address.getLongitude(), 1);
				// No reverse result leaves address1 unchanged.
				if (reverses == null || reverses.size() == 0) {
					return;
				}
				Address reverse = reverses.get(0);
				String[] words = reverse.getAddressLine(0).split(" ", 0);
				// The second space-separated word of the reverse address line is used when there
				// is one, otherwise the first, so "A B C" gives "B".
				String line = words[words.length > 1 ? 1 : 0];
				// Keeps the text before the first occurrence of the thoroughfare name, which split
				// treats as a regex; with no thoroughfare the whole word is kept. This part is
				// used only when the forward result has no subAdminArea; otherwise address1
				// becomes the forward result's admin area, sub-admin area and locality joined
				// together.
				String[] parts = (reverse.getThoroughfare() != null) ? line.split(reverse.getThoroughfare(), 0) : new String[] {line};
				((EditText) getView().findViewById(R.id.address1EditText)).setText(address.getSubAdminArea() != null
						? address.getAdminArea() + address.getSubAdminArea() + address.getLocality() : parts[0]);
			}
		} catch (IOException e) {
			// A geocoder I/O failure only prints the stack trace, and address1 keeps its current
			// text.
			e.printStackTrace();
		}
	}
}
