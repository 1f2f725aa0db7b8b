/*
 * Loads, shows and saves the account's home address inside a modal screen. Each onResume dismisses
 * any open progress dialog and requests the address for the incorporateId that the user data maps
 * from the entry's headCode. On success it tells the optional listener, stores the result and
 * builds the form into the contents layout. The form can fill its first address line from the
 * postal code through the platform Geocoder. Its register button sends an AddressUpdateRequest,
 * followed at once by a user-data refresh and a banner sync, and both loads and registrations
 * share one progressDialog field, each replacing the dialog before it.
 */
package account.fragment;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.SessionManager;
import app.api.Account;
import app.api.HomeAddress;
import app.api.BaseModel;
import app.api.request.AddressRequest;
import app.api.request.AddressUpdateRequest;
import app.api.request.BaseRequest;
import app.api.session.TaskRunner;
import app.dialog.ConfirmDialog;
import app.dialog.ProgressDialog;
import app.ui.base.BaseFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.CustomButton;

/**
 * Screen for viewing and registering the account's home address. The address is loaded
 * when onResume runs, and the form is added to the contents layout only after that load succeeds.
 */
public class HomeAddressFragment extends BaseFragment {
    /**
     * Kept from onCreateView so showAddressView can inflate the form once the load finishes.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    private LinearLayout contentLayout;

    public CustomButton zipUpdateButton;

    /**
     * Only one progress dialog is tracked; load and register dismiss the old one before showing a
     * new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by setEntry; its head.headCode is used to find the incorporateId for both requests.
     */
    private Account.Entry entry;

    private AddressSelectListener listener;

    /**
     * Filled by a successful load and read by showAddressView to prefill the form.
     */
    private HomeAddress addressInfo;

    private boolean loadingBanners = false;

    public HomeAddressFragment() {
        titleRes = R.string.home_address_title;
        // Right-hand header item; clicking it closes the modal.
        rightTextRes = R.string.close;
    }

    @Override
    public void onRightItemsClick() {
        // The hosting activity must be a ModalActivity, because the cast that follows this call
        // fails otherwise.
        super.onRightItemsClick();
        ((ModalActivity)getActivity()).finishWithAnimation();
    }

    /**
     * Called after each successful address load with the fragment and its current entry.
     */
    public interface AddressSelectListener {
        void onAddressSelected(HomeAddressFragment caller, Account.Entry entry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_common_base, container, false);
        this.inflater = inflater;
        this.container = container;
        contentLayout = (LinearLayout)rootView.findViewById(R.id.contents);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The entry must be set through setEntry before this point, because
        // loadAddressInfo reads entry.head.headCode.
        loadAddressInfo();
    }

    public void refreshSession() {
        showProgress(R.string.common_getting_data_progress_message);
        // The user data is reloaded in the background; a failure with any status other than 3
        // closes the progress message and shows nothing more.
        CLApplication.instance.getSettingsStore().refreshUserData(new SessionManager.Callback() {
            @Override
            public void onSuccess(BaseModel reponse) {
                HomeAddressFragment.hideProgress(HomeAddressFragment.this);
            }

            @Override
            public void onError(int statusCode, String statusMessage) {
                HomeAddressFragment.hideProgressOnError(HomeAddressFragment.this);
                // status 3 is an authentication error
                if (statusCode == 3) {
                    ConfirmDialog dialog = new ConfirmDialog(HomeAddressFragment.this, R.string.account_auth_error_title);
                    dialog.setMessageOrRes(R.string.account_auth_error_message_reload, statusMessage);
                    dialog.showDialog();
                }
            }
        });
        // The banners are fetched right after the token refresh is issued, without waiting for its
        // callbacks.
        loadBanners();
    }

    private void loadBanners() {
        loadingBanners = true;
        // Both callbacks are empty, so the outcome of the banner sync does not change this screen.
        new TaskRunner().syncBanners(new TaskRunner.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void registerAddress(String zipCode, String address1, String address2) {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this, R.string.address_register_progress);
        progressDialog.showDialog();

        // The lookup reads entry.head.headCode, so setEntry must have run; with a null entry this
        // line fails before any request is sent.
        String incorporateId = CLApplication.instance.getUserData().findIncorporateId(entry.head.headCode);

        AddressUpdateRequest addressUpdateRequest = new AddressUpdateRequest(incorporateId, zipCode, address1, address2);
        // Both callbacks dismiss whatever progressDialog holds when they run, so a later load
        // or register replaces the dialog they close.
        addressUpdateRequest.setSilent(true);
        addressUpdateRequest.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(final BaseRequest request, final BaseModel response) {
                progressDialogOf(HomeAddressFragment.this).dismiss();
                // Sets SubMenuFragment's pending-reload flag before the completion message is
                // shown.
                SubMenuFragment.setReloadPending(true);
                // The completion message uses the dismissable error dialog, with the modal
                // activity passed both as host and as its listener.
                ModalActivity.showDismissableError(HomeAddressFragment.this.getActivity(),
                        getString(R.string.address_register_completed),
                        R.string.closeOk,
                        (ModalActivity) HomeAddressFragment.this.getActivity());
            }

            @Override
            public void onError(final BaseRequest request, final int errorCode, final String errorMessage) {
                progressDialogOf(HomeAddressFragment.this).dismiss();
                ModalActivity.showNetworkOrSystemError(getActivity(), errorCode, errorMessage);
            }
        });
        // Called right after the request is issued rather than from its callbacks, so the refresh
        // runs whether or not the registration succeeds.
        refreshSession();
    }

    private void showAddressView() {
        final View contentView = inflater.inflate(R.layout.fragment_home_address_information, container, false);
        // The background colour comes from the app's colour configuration.
        contentView.findViewById(R.id.contentsLayout).setBackgroundColor(CLApplication.getColorConfig().getBackgroundColor());


        final  TextView zipEditText = (TextView)contentView.findViewById(R.id.zipEditText);
        zipEditText.setText(addressInfo.zipCode);
        final  TextView address1EditText = (TextView)contentView.findViewById(R.id.address1EditText);
        address1EditText.setText(addressInfo.addressLine1);
        final  TextView address2EditText = (TextView)contentView.findViewById(R.id.address2EditText);
        address2EditText.setText(addressInfo.addressLine2);

        // Same postal-code view as zipEditText, looked up again as an EditText for the lookup
        // button.
        final  EditText zipEdit = (EditText)contentView.findViewById(R.id.zipEditText);

        zipUpdateButton = (CustomButton)contentView.findViewById(R.id.zipUpdateButton);
        zipUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty postal code starts no lookup.
                if(zipEdit.getText().length() > 0) {
                    lookupAddressByZip(zipEdit.getText().toString());
                }
            }
        });

        final CustomButton registerButton = (CustomButton)contentView.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are read when the button is pressed, so manual edits and any lookup
                // result are both sent.
                String  zipCode = zipEditText.getText().toString();
                String address1 = address1EditText.getText().toString();
                String address2 = address2EditText.getText().toString();
                submitAddress(HomeAddressFragment.this, zipCode, address1, address2);
            }
        });

        // Clearing first means each successful load replaces the form instead of adding a second
        // copy.
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);
    }

    public void setEntry(Account.Entry value) {
        entry = value;
    }

    public void lookupAddressByZip(String zipCode) {
        // Geocoder calls block the calling thread, here the one handling the button click, and
        // throw IOException when the service fails.
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());

        try {
            // The postal code is geocoded to at most one place, and its coordinates are then
            // reverse-geocoded to get a full address line; if nothing is found, the field stays
            // unchanged.
            List<Address> list = geocoder.getFromLocationName(zipCode, 1);
            if (list != null && list.size() != 0) {
                Address add = list.get(0);

                List<Address> list2 = geocoder.getFromLocation(add.getLatitude(), add.getLongitude(), 1);
                // No address for the point: the field is left as it is.
                if (list2 == null || list2.size() == 0) {
                    return;
                }
                Address add2 = list2.get(0);

                // The field is found through the fragment's current view, so the form must already
                // be shown.
                final EditText address1EditText = (EditText)getView().findViewById(R.id.address1EditText);
                // The second space-separated token of the address line, split on the thoroughfare.
                // For example, "X Y" yields "Y"; a line without a space, or an address without a
                // thoroughfare, is taken whole.
                String []addressString = add2.getAddressLine(0).split(" ", 0);
                String addressLine = addressString[addressString.length > 1 ? 1 : 0];
                String []addressStrings = (add2.getThoroughfare() != null) ? addressLine.split(add2.getThoroughfare(), 0) : new String[]{addressLine};

                // When the forward result has a sub-admin area, the field gets its admin area,
                // sub-admin area and locality joined without separators, so A, B and C give ABC;
                // otherwise the first piece of the split line is used.
                address1EditText.setText((add.getSubAdminArea()!=null) ? add.getAdminArea() + add.getSubAdminArea() + add.getLocality() : addressStrings[0]);
            }
        } catch (IOException e) {
            // A geocoder failure is only logged, and the field keeps its text.
            e.printStackTrace();
        }
    }

    public void loadAddressInfo() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this, R.string.common_getting_data_progress_message);
        progressDialog.showDialog();

        // Same incorporateId lookup as in registerAddress, so setEntry must have run before
        // onResume.
        String incorporateId = CLApplication.instance.getUserData().findIncorporateId(entry.head.headCode);

        AddressRequest addressRequest = new AddressRequest(incorporateId);
        addressRequest.setSilent(true);
        addressRequest.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(final BaseRequest request, final BaseModel response) {
                // The listener is told before the view is built, and it is passed the current
                // entry.
                if(listenerOf(HomeAddressFragment.this) != null) {
                    listenerOf(HomeAddressFragment.this).onAddressSelected(HomeAddressFragment.this, entryOf(HomeAddressFragment.this));
                }

                progressDialogOf(HomeAddressFragment.this).dismiss();

                // The address must be stored before the form is built, because showAddressView
                // prefills the form from addressInfo.
                addressInfo = storeAddress(HomeAddressFragment.this, (HomeAddress)response);
                showAddressViewAfterLoad(HomeAddressFragment.this);
            }

            @Override
            public void onError(final BaseRequest request, final int errorCode, final String errorMessage) {
                // On failure no form is built, so the contents layout keeps what it already held.
                progressDialogOf(HomeAddressFragment.this).dismiss();
                ModalActivity.showNetworkOrSystemError(getActivity(), errorCode, errorMessage);
            }
        });
    }

    public AddressSelectListener getListener() {
        return listener;
    }

    /**
     * May be left null; the load callback checks for null before calling it.
     */
    public void setListener(AddressSelectListener value) {
        listener = value;
    }

    /**
     * Both progress helpers hide the progress message that refreshSession showed (requestClose),
     * whatever the outcome of the refresh.
     */
    private static void hideProgress(HomeAddressFragment fragment) {
        fragment.requestClose();
    }

    private static void hideProgressOnError(HomeAddressFragment fragment) {
        fragment.requestClose();
    }

    /**
     * These static helpers forward to an instance method or field of the given fragment, so the
     * anonymous callbacks reach the fragment's state as it stands when they run.
     */
    private static void submitAddress(HomeAddressFragment fragment, String zipCode, String address1, String address2) {
        fragment.registerAddress(zipCode, address1, address2);
    }

    private static void showAddressViewAfterLoad(HomeAddressFragment fragment) {
        fragment.showAddressView();
    }

    /**
     * Assigns the field and returns the same object, so the caller's assignment sets the same
     * value a second time.
     */
    private static HomeAddress storeAddress(HomeAddressFragment fragment, HomeAddress response) {
        fragment.addressInfo = response;
        return response;
    }

    private static ProgressDialog progressDialogOf(HomeAddressFragment fragment) {
        return fragment.progressDialog;
    }

    private static Account.Entry entryOf(HomeAddressFragment fragment) {
        return fragment.entry;
    }

    private static AddressSelectListener listenerOf(HomeAddressFragment fragment) {
        return fragment.listener;
    }

}
