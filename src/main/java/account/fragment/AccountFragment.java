/*
 * Runs a set of account screens, one layout per instance: registration, authentication, tel number
 * and mail confirmation, confirmation code entry, and account information with a password change.
 * setLayoutId has to run before the view is created, because it fixes the title and the inputFlags
 * bitmask, and that bitmask decides which inputs the validate methods read. A button tap runs
 * submitForm or requestConfirm, which validate the inputs and then call a SessionManager method.
 * Its callback either shows a ConfirmDialog, pushes a new AccountFragment for the next step, or
 * logs in and reloads the main activity's tabs. headCode, storeCode and incorporateId are set from
 * outside and sent with registration and login requests.
 */
package account.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.SessionManager;
import app.api.BaseModel;
import app.api.PresenceSummary;
import app.api.ShopPresence;
import app.api.request.BaseRequest;
import app.dialog.ConfirmDialog;
import app.ui.base.BaseFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;

/**
 * The layout id decides everything: setLayoutId derives inputFlags and the title, onCreateView
 * wires the views, and submitForm picks the request to send.
 */
public class AccountFragment extends BaseFragment {
	// Bits of inputFlags: which inputs the current layout reads and validates
	private static final int FLAG_PASSWORD = 1;
	private static final int FLAG_PASSWORD_CONFIRMATION = 2;
	private static final int FLAG_TEL_NO = 4;
	private static final int FLAG_ACCOUNT_ID = 8;
	private static final int FLAG_DESCRIPTION = 16;
	private static final int FLAG_ACCOUNT_INFORMATION = 32;
	private static final int FLAG_CONFIRM_CODE = 64;
	private static final int FLAG_MAIL_ADDRESS = 128;
	/**
	 * Filled only through the setters. registerAccount sends storeCode and headCode, and the
	 * authentication screen's link copies headCode into the application's current code.
	 */
	private String storeCode, headCode;
	/**
	 * Stays null unless setIncorporateId is called, and is passed as is to both loginWithCode and
	 * registerAccount.
	 */
	private String incorporateId = null;
	/**
	 * The default prompt layout matches no branch of setLayoutId, so inputFlags stays 0 and
	 * submitForm's switch has no case for it; tapping its button validates nothing and sends
	 * nothing.
	 */
	private int layoutId = R.layout.fragment_account_prompt;
	/**
	 * Combination of FLAG_ bits set by setLayoutId, e.g. registration gives 1|2|4|8|16 = 31 and
	 * authentication gives 8|1 = 9.
	 */
	private int inputFlags;

	/**
	 * fromAuth is true for the information screen reached through the confirmation flow, and false
	 * for the home information screen. It chooses the progress text and what happens after a
	 * successful change.
	 */
	private void changePassword(final String password, final boolean fromAuth) {
		showProgress(fromAuth ? R.string.account_auth_progress_message : R.string.home_updating_password_progress_message);
		CLApplication.instance.getSettingsStore().changePassword(password, new SessionManager.Callback() {
			@Override
			public void onSuccess(BaseModel model) {
				// After a password change from the information screen, the account is logged in
				// again using the stored account id and the new password.
				if (fromAuth) {
					// Passes showProgress false because the progress opened at the start of
					// changePassword is still on screen; goToMainScreenAfterDismiss closes it once
					// the login succeeds.
					authenticateWithDefaults(CLApplication.instance.getSettingsStore().getAccountId(), password, false);
				} else {
					// The home variant closes the progress, reports success, and goes back only
					// once the dialog is dismissed.
					requestClose();
					ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, R.string.home_update_password_success_title);
					dialog.setDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							goBack();
						}
					});
					dialog.showDialog();
				}
			}
			@Override
			public void onError(int errorId, String message) {
				requestClose();
			}
		});
	}

	/**
	 * Sends the code together with the application's current code, which the authentication
	 * screen's link set from headCode before this flow began.
	 */
	private void submitConfirmCode(final String confirmCode) {
		showProgress(R.string.account_getting_progress_message);
		CLApplication.instance.getSettingsStore().submitConfirmCode(confirmCode, CLApplication.instance.getCurrentCode(), new SessionManager.Callback() {
			@Override
			public void onSuccess(BaseModel model) {
				requestClose();
				PresenceSummary presence = (PresenceSummary) model;
				// Presence 0 opens the account information screen for setting a password. Presence
				// 1 shows the not-read message, and any other value shows the expired message.
				if (presence.presence == 0) {
					openFragment(R.layout.fragment_account_information);
				} else {
					ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, R.string.account_auth_error_title);
					dialog.setMessageRes(presence.presence == 1 ? R.string.account_qrcode_notread_message_invalid : R.string.online_register_account_expired_message);
					dialog.showDialog();
				}
			}
			@Override
			public void onError(int errorId, String message) {
				requestClose();
				// The error dialog appears only when BaseRequest.isSuccess accepts errorId; for
				// other ids the progress is just closed.
				if (BaseRequest.isSuccess(errorId)) {
					ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, R.string.account_auth_error_title);
					dialog.setMessageRes(R.string.account_tel_no_error_message);
					dialog.showDialog();
				}
			}
		});
	}

	/**
	 * On success the check-confirm screen is pushed, where the user types the code that
	 * submitConfirmCode sends.
	 */
	private void requestAccountConfirm(final String telNo, final String mailAddress) {
		showProgress(R.string.account_getting_progress_message);
		CLApplication.instance.getSettingsStore().requestConfirmationMail(telNo, mailAddress, CLApplication.instance.getCurrentCode(), new SessionManager.Callback() {
			@Override
			public void onSuccess(BaseModel model) {
				requestClose();
				openFragment(R.layout.fragment_check_confirm);
			}
			@Override
			public void onError(int errorId, String message) {
				requestClose();
				if (BaseRequest.isSuccess(errorId)) {
					ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, R.string.account_auth_error_title);
					dialog.setMessageRes(R.string.account_tel_no_error_message);
					dialog.showDialog();
				}
			}
		});
	}

	/**
	 * Opens no progress itself; callers do, and both outcomes close it, on success through
	 * goToMainScreenAfterDismiss.
	 */
	private void authenticateAccount(final String accountId, final String password, final int titleRes, final String message) {
		CLApplication.instance.getSettingsStore().loginWithCode(accountId, password, incorporateId, new SessionManager.Callback() {
			@Override
			public void onSuccess(BaseModel model) {
				goToMainScreenAfterDismiss(titleRes, message);
			}
			@Override
			public void onError(int errorId, String message) {
				requestClose();
				if (BaseRequest.isSuccess(errorId)) {
					ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, R.string.account_auth_error_title);
					// setMessageOrRes receives both the fixed id/password message and the server
					// message.
					dialog.setMessageOrRes(R.string.account_auth_id_password_error_message, message);
					dialog.showDialog();
				}
			}
		});
	}

	/**
	 * The main screen is reloaded only after the user dismisses the result dialog, not when the
	 * login finishes.
	 */
	private void goToMainScreenAfterDismiss(final int titleRes, final String message) {
		requestClose();
		ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, titleRes);
		dialog.setMessage(message);
		dialog.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				goToMainScreen();
			}
		});
		dialog.showDialog();
	}

	/**
	 * Used for plain login and for the re-login after a password change, with the generic
	 * authentication success title and message.
	 */
	private void authenticateWithDefaults(String id, String password, boolean showProgress) {
		if (showProgress) {
			showProgress(R.string.account_auth_progress_message);
		}
		authenticateAccount(id, password, R.string.account_auth_success_title,
			getContext().getString(R.string.account_auth_success_message)
		);
	}

	/**
	 * Carries a title and a message string resource id so that submitForm and requestConfirm can
	 * build one ConfirmDialog from any validation failure; a messageRes of 0 means only the title
	 * was given.
	 */
	public class AccountInputException extends Exception {
		private static final long serialVersionUID = 1L;
		private int titleRes, messageRes;
		private AccountInputException(int titleRes, int messageRes) {
			this.titleRes = titleRes;
			this.messageRes = messageRes;
		}
		public static int getTitleRes(AccountInputException exception) {
			return exception.titleRes;
		}
		public static int getMessageRes(AccountInputException exception) {
			return exception.messageRes;
		}
		/**
		 * Lets validatePasswordConfirmation reuse one exception instance with a different message;
		 * returns the value it assigned.
		 */
		public static int setMessageRes(AccountInputException exception, int messageRes) {
			return exception.messageRes = messageRes;
		}
	}

	private void registerAccount(final String telNo, final String accountId, final String password) {
		showProgress(R.string.account_regist_progress_message);
		// The stored fields headCode, storeCode and incorporateId are sent alongside the
		// freshly typed values. The setters must have filled those fields before submitting.
		CLApplication.instance.getSettingsStore().registerAccount(headCode, storeCode, incorporateId, telNo, accountId, password, new SessionManager.Callback() {
			@Override
			public void onSuccess(BaseModel model) {
				// The registration reply names the head and store, which are put into the success
				// message shown after the automatic login below.
				ShopPresence presence = (ShopPresence) model;
				String message = getString(
					R.string.account_regist_account_message_format, presence.headName, presence.storeName
				);
				// Logs in straight away with the same id, which already carries the company code
				// suffix, and the same password.
				authenticateAccount(accountId, password, R.string.account_regist_success_title, message);
			}
			@Override
			public void onError(int errorId, String message) {
				requestClose();
				ConfirmDialog dialog = null;
				// Error 2 means the account id is taken and 3 is reported as a tel number problem;
				// any other code only closes the progress, with no dialog.
				switch (errorId) {
				case 2:
					dialog = new ConfirmDialog(AccountFragment.this, R.string.account_auth_already_used_account_id_title);
					dialog.setMessageRes(R.string.account_auth_already_used_account_id_message);
					break;
				case 3:
					dialog = new ConfirmDialog(AccountFragment.this, R.string.account_auth_error_title);
					dialog.setMessageRes(R.string.account_tel_no_error_message);
					break;
				}
				if (dialog != null) {
					dialog.showDialog();
				}
			}
		});
	}

	/**
	 * Returns null when the layout has no account id field. The length and character checks run
	 * only on registration, where FLAG_DESCRIPTION is set.
	 */
	private String validateAccountId() throws AccountInputException {
		String accountId = null;
		if ((inputFlags & FLAG_ACCOUNT_ID) != 0) {
			accountId = readEditText(R.id.accountIdEditText);
			if ((inputFlags & FLAG_DESCRIPTION) != 0) {
				int length = accountId.length();
				// Bounds are inclusive: 4 to 32 characters. A 3-character id fails, and so does a
				// 33-character one.
				if (length < 4 || length > 32) {
					throw new AccountInputException(R.string.account_input_error_title, R.string.account_input_account_id_length_error_message);
				}
				Matcher matcher = Pattern.compile("^[0-9a-zA-Z\\_@\\.]*$").matcher(accountId);
				if (!matcher.find()) {
					throw new AccountInputException(R.string.account_input_error_title, R.string.account_input_account_id_invalid_error_message);
				}
			}
			// The suffix must be appended before the id is sent to login or registration.
			// onCreateView strips the same suffix again when it displays the id.
			accountId += CLApplication.instance.getCompanyCode();
		}
		return accountId;
	}

	/**
	 * Anchored digits-only check; empty input cannot reach it because readEditText rejects it
	 * first.
	 */
	private String validateConfirmCode() throws AccountInputException {
		String confirmCode = null;
		if ((inputFlags & FLAG_CONFIRM_CODE) != 0) {
			confirmCode = readEditText(R.id.confirmEditText);
			Matcher matcher = Pattern.compile("^[0-9]*$").matcher(confirmCode);
			if (!matcher.find()) {
				throw new AccountInputException(R.string.account_input_error_title, R.string.account_input_confirmid_invalid_error_message);
			}
		}
		return confirmCode;
	}

	/**
	 * Every validator reads its field through here, so an empty field fails with the empty-item
	 * title before any format check runs.
	 */
	private String readEditText(int resId) throws AccountInputException {
		EditText editText = (EditText) getView().findViewById(resId);
		String text = editText.getText().toString();
		if (text == null || text.equals("")) {
			// messageRes 0 marks that this failure has a title only.
			throw new AccountInputException(R.string.account_empty_item_error_message, 0);
		}
		return text;
	}

	private String validateMailAddress() throws AccountInputException {
		String address = null;
		if ((inputFlags & FLAG_MAIL_ADDRESS) != 0) {
			address = readEditText(R.id.mailAddressEditText);
		}
		return address;
	}

	/**
	 * Only emptiness is checked here; the strength rules live in validatePasswordConfirmation and
	 * apply only on layouts that also have a confirmation field.
	 */
	private String validatePassword() throws AccountInputException {
		String password = null;
		if ((inputFlags & FLAG_PASSWORD) != 0) {
			password = readEditText(R.id.passwordEditText);
		}
		return password;
	}

	/**
	 * Runs only when FLAG_PASSWORD_CONFIRMATION is set, on the registration and information
	 * layouts. A non-matching pair fails with the unmatched title before any strength rule is
	 * tested.
	 */
	private String validatePasswordConfirmation(String password) throws AccountInputException {
		String passwordConfirmation = null;
		if ((inputFlags & FLAG_PASSWORD_CONFIRMATION) != 0) {
			passwordConfirmation = readEditText(R.id.passwordConfirmationEditText);
			if (password != null	&& passwordConfirmation != null && password.equals(passwordConfirmation)) {
				// One exception instance serves all strength failures; the last check swaps its
				// message before throwing.
				AccountInputException lengthError = new AccountInputException(R.string.account_input_error_title, R.string.account_input_password_length_error_message);
				int length = passwordConfirmation.length();
				// Inclusive 8 to 12 characters, e.g. "abc1234" (7 characters) fails and "abc12345"
				// (8 characters) passes.
				if (length < 8 || length > 12) {
					throw lengthError;
				}
				// The digit and letter checks both report the length message; "abcdefgh" fails
				// here because it has no digit.
				Matcher matcher = Pattern.compile("^.*[0-9]+.*$").matcher(passwordConfirmation);
				if (!matcher.find()) {
					throw lengthError;
				}
				matcher = Pattern.compile("^.*[a-zA-Z]+.*$").matcher(passwordConfirmation);
				if (!matcher.find()) {
					throw lengthError;
				}
				// Mixed content that is too long or short has already failed above, so reaching
				// this line means 8 to 12 characters with a letter and a digit; "abc1234!" fails
				// here with the invalid-character message.
				matcher = Pattern.compile("^[0-9a-zA-Z]*$").matcher(passwordConfirmation);
				if (!matcher.find()) {
					AccountInputException.setMessageRes(lengthError, R.string.account_input_password_invalid_error_message);
					throw lengthError;
				}
			} else {
				throw new AccountInputException(R.string.account_unmatched_passwords_error_title, 0);
			}
		}
		return passwordConfirmation;
	}

	/**
	 * Digits only, anchored; "090-1234" fails on the hyphen.
	 */
	private String validateTelNo() throws AccountInputException {
		String telNo = null;
		if ((inputFlags & FLAG_TEL_NO) != 0) {
			telNo = readEditText(R.id.telNoEditText);
			Matcher matcher = Pattern.compile("^[0-9]*$").matcher(telNo);
			if (!matcher.find()) {
				throw new AccountInputException(R.string.account_input_error_title, R.string.account_input_telno_invalid_error_message);
			}
		}
		return telNo;
	}

	private void submitForm() {
		String accountId = null, telNo = null;
		String mailAddress = null, password = null;
		// Validators run in this order, and the first failure stops the rest, so only one error
		// dialog is shown per tap.
		try {
			accountId = validateAccountId();
			password = validatePassword();
			// Called only for its checks; the returned value equals password when it passes.
			validatePasswordConfirmation(password);
			telNo = validateTelNo();
			mailAddress = validateMailAddress();
		} catch (AccountInputException e) {
			ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, AccountInputException.getTitleRes(e));
			dialog.setMessageRes(AccountInputException.getMessageRes(e));
			dialog.showDialog();
			return;
		}
		// layoutId picks the request. Information changes the password and then logs in again,
		// while the home variant only changes it.
		switch (layoutId) {
		case R.layout.fragment_account_registration:
			registerAccount(telNo, accountId, password);
			break;
		case R.layout.fragment_account_authentication:
		case R.layout.fragment_account_authentication_2:
			authenticateWithDefaults(accountId, password, true);
			break;
		case R.layout.fragment_account_tel_no_confirmation:
			requestAccountConfirm(telNo, mailAddress);
			break;
		case R.layout.fragment_account_information:
			changePassword(password, true);
			break;
		case R.layout.fragment_home_account_information:
			changePassword(password, false);
			break;
		}
	}

	/**
	 * The digits-only confirmation code is sent through submitConfirmCode.
	 */
	private void requestConfirm() {
		String confirmCode = null;
		try {
			confirmCode = validateConfirmCode();
		} catch (AccountInputException e) {
			ConfirmDialog dialog = new ConfirmDialog(AccountFragment.this, AccountInputException.getTitleRes(e));
			dialog.setMessageRes(AccountInputException.getMessageRes(e));
			dialog.showDialog();
			return;
		}
		submitConfirmCode(confirmCode);
	}

	/**
	 * setLayoutId runs before pushFragment so that the new instance has its flags and title before
	 * onCreateView. The codes and incorporateId of this instance are not copied into it.
	 */
	private void openFragment(int layoutId) {
		AccountFragment fragment = new AccountFragment();
		fragment.setLayoutId(layoutId);
		pushFragment(fragment);
	}

	/**
	 * Both fields get the same stored password, so an untouched form passes the match check in
	 * validatePasswordConfirmation.
	 */
	private void fillPasswordFields(View root) {
		String password = CLApplication.instance.getSettingsStore().getPassword();
		((TextView) root.findViewById(R.id.passwordEditText)).setText(password);
		((TextView) root.findViewById(R.id.passwordConfirmationEditText)).setText(password);
	}

	/**
	 * Assumes the host activity is a MainActivity, as onCreateView's cast does too.
	 */
	private void goToMainScreen() {
		MainActivity activity = (MainActivity)getHostActivity();
		activity.reloadTabs();
	}
	public String getHeadCode() {
		return headCode;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflates whichever layout setLayoutId chose; the branches below look up views that only
		// that layout has.
		final View root = inflater.inflate(layoutId, container, false);
		// This id decides, in the information branch below, between the hand-over text and the
		// stored account id.
		String accountId = ((MainActivity)getHostActivity()).getAccountId();
		// Only the first authentication layout has the underlined link into the tel number and
		// mail confirmation flow.
		if (layoutId == R.layout.fragment_account_authentication) {
			TextView clickableTextView = (TextView) root.findViewById(R.id.clickableTextView);
			clickableTextView.getPaint().setUnderlineText(true);
			clickableTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This reads the fragment field set by setHeadCode, not the local accountId
					// read from the activity.
					CLApplication.instance.setCurrentCode(AccountFragment.this.headCode);
					// The pushed fragment's requests read the code set just above through
					// getCurrentCode.
					openFragment(R.layout.fragment_account_tel_no_confirmation);
				}
			});
			((TextView) root.findViewById(R.id.accountIdTitleTextView)).setTextColor(
				CLApplication.getColorConfig().getPrimaryColor()
			);
			((TextView) root.findViewById(R.id.accountPasswordTitleTextView)).setTextColor(
				CLApplication.getColorConfig().getPrimaryColor()
			);
		} else if ((inputFlags & FLAG_ACCOUNT_INFORMATION) != 0) {
			// A non-null id from the activity switches the text to the hand-over variant and
			// stores the id with a null second credential. Otherwise the stored account id
			// is shown.
			if (accountId != null) {
				TextView textView3 = (TextView) root.findViewById(R.id.textView3);
				textView3.setText(R.string.account_infomation_desctiption_4);
				textView3 = (TextView) root.findViewById(R.id.textView4);
				textView3.setVisibility(View.GONE);
				textView3 = (TextView) root.findViewById(R.id.titleTextView);
				textView3.setText("アカウント引き継ぎ");
				CLApplication.instance.getSettingsStore().saveCredentials(accountId, null);
			} else {
				accountId = CLApplication.instance.getSettingsStore().getAccountId();
			}
			// Assumes the id ends with the company code that validateAccountId appends: with a
			// two-character code, "aliceXY" displays as "alice". An id shorter than the code would
			// make substring throw.
			TextView accountIdTextView = (TextView) root.findViewById(R.id.accountIdTextView);
			// Show the account id without the company code suffix
			accountIdTextView.setText(accountId.substring(0, accountId.length()-CLApplication.instance.getCompanyCode().length()));
			TextView messageTextView = (TextView) root.findViewById(R.id.textView5);
			if (messageTextView != null) {
				messageTextView.setTextColor(
					CLApplication.getColorConfig().getAccentColor()
				);
			}
			// Both password fields are prefilled with the stored password, so they start out
			// matching.
			fillPasswordFields(root);
		}
		// The check-confirm layout sends through requestConfirm. Every other layout uses
		// accountButton and submitForm, so each of those layouts must contain that button.
		if (layoutId == R.layout.fragment_check_confirm) {
			SessionManager manager = CLApplication.instance.getSettingsStore();
			TextView mailAddressTextView = (TextView) root.findViewById(R.id.emailaddressText);
			// The address is read from the SessionManager preference stored under
			// MAIL_ADDRESS_KEY.
			mailAddressTextView.setText(manager.getPref(SessionManager.MAIL_ADDRESS_KEY));
			Button sendButton = (Button) root.findViewById(R.id.sendButton);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestConfirm();
				}
			});
		} else {
			Button accountButton = (Button) root.findViewById(R.id.accountButton);
			accountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitForm();
				}
			});
			// Optional view: only layouts that include it get the link to DeleteAccountFragment.
			TextView deleteButton = (TextView) root.findViewById(R.id.deleteButton);
			if (deleteButton != null) {
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DeleteAccountFragment deleteAccountFragment = new DeleteAccountFragment();
						pushFragment(deleteAccountFragment);
					}
				});
			}
			ViewGroup editTextLayout = (ViewGroup) root.findViewById(R.id.bottomEditTextLayout);
			if (editTextLayout != null) {
				// Only the first EditText child gets the Done action; break stops the loop there.
				for (int i=0; i<editTextLayout.getChildCount(); i++) {
					if (editTextLayout.getChildAt(i) instanceof EditText) {
						((EditText) editTextLayout.getChildAt(i)).setImeOptions(EditorInfo.IME_ACTION_DONE);
						break;
					}
				}
			}
		}
		// Applies the same title colours as the first authentication layout, without the link.
		if (layoutId == R.layout.fragment_account_authentication_2) {
			((TextView) root.findViewById(R.id.accountIdTitleTextView)).setTextColor(
				CLApplication.getColorConfig().getPrimaryColor()
			);
			((TextView) root.findViewById(R.id.accountPasswordTitleTextView)).setTextColor(
				CLApplication.getColorConfig().getPrimaryColor()
			);
		}
		if (layoutId == R.layout.fragment_account_tel_no_confirmation) {
			((TextView) root.findViewById(R.id.worningText)).setTextColor(
				CLApplication.getColorConfig().getAccentColor()
			);
		}
		// Called for every layout; it does nothing unless the layout is the registration form.
		setupTelNoWatcher(root);
		return root;
	}
	public String getIncorporateId() {
		return incorporateId;
	}
	public int getLayoutId() {
		return layoutId;
	}
	public String getStoreCode() {
		return storeCode;
	}
	// On the registration form, mirror the typed tel no into the account id field
	public void setupTelNoWatcher(final View root) {
		// Each change to the tel number replaces the account id field, so a typed number like
		// "09012345678" becomes the id and then passes the 4 to 32 character rules.
		if (layoutId == R.layout.fragment_account_registration) {
			final EditText telNoEdit = (EditText) root.findViewById(R.id.telNoEditText);
			telNoEdit.addTextChangedListener(new TextWatcher() {
				@Override public void afterTextChanged(Editable s) { }
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Looked up through getView() at change time rather than through root; the
					// null check leaves out layouts without the field.
					EditText editText = (EditText) getView().findViewById(R.id.accountIdEditText);
					if (editText != null) {
						editText.setText(telNoEdit.getText(), TextView.BufferType.EDITABLE);
					}
				}
			});
		}
	}
	public void setHeadCode(String headCode) {
		this.headCode = headCode;
	}
	public void setIncorporateId(String incorporateId) {
		this.incorporateId = incorporateId;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The screen goes back on resume only when notifications are disabled.
		if (!CLApplication.instance.getSettingsStore().isNotificationsEnabled()) {
			goBack();
		}
	}
	/**
	 * titleRes is inherited from BaseFragment. A layout id matching no branch leaves both it and
	 * inputFlags as they were.
	 */
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
		if (layoutId == R.layout.fragment_account_registration) {
			titleRes = R.string.account_regist_title;
			// Registration reads all of id, password, confirmation and tel number (31), with the
			// stricter id rules.
			this.inputFlags = FLAG_ACCOUNT_ID | FLAG_DESCRIPTION | FLAG_PASSWORD
				| FLAG_PASSWORD_CONFIRMATION | FLAG_TEL_NO;
		} else if (layoutId == R.layout.fragment_account_authentication
				|| layoutId == R.layout.fragment_account_authentication_2) {
			titleRes = R.string.account_auth_title;
			this.inputFlags = FLAG_ACCOUNT_ID | FLAG_PASSWORD;
		} else if (layoutId == R.layout.fragment_account_tel_no_confirmation) {
			this.inputFlags = FLAG_TEL_NO | FLAG_MAIL_ADDRESS;
			titleRes = R.string.account_auth_title;
		} else if (layoutId == R.layout.fragment_account_information
				|| layoutId == R.layout.fragment_home_account_information) {
			titleRes = R.string.home_account_title;
			// 1|2|32 = 35. The FLAG_ACCOUNT_INFORMATION bit is read only by onCreateView, to show
			// the id and prefill the passwords.
			this.inputFlags = FLAG_PASSWORD | FLAG_PASSWORD_CONFIRMATION | FLAG_ACCOUNT_INFORMATION;
		} else if (layoutId == R.layout.fragment_check_confirm) {
			this.inputFlags = FLAG_CONFIRM_CODE;
			titleRes = R.string.online_register_auth_title;
		}
	}
	public void setStoreCode(String storeCode) {
		this.storeCode = storeCode;
	}
}
