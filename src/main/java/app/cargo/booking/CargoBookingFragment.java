/*
 * Shows the cargo pickup booking screen for one account entry inside a ModalActivity. onResume
 * calls loadBookingData, which fetches a CargoBookingList, keeps it in bookingData and calls
 * populateView to build the content. The list's requested flag picks the mode: show the existing
 * booking with a cancel button, or offer a date picker plus one time-zone picker per date with a
 * register button. The button leads to submitBooking, which reads the picker positions, sends one
 * register request with a cancel flag of 0 or 1, and reports the result in a modal message.
 * onCreateView must have run first, because populateView uses the inflater, container and
 * contentsLayout it keeps.
 */
package app.cargo.booking;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import account.fragment.SubMenuFragment;

import app.api.Account;
import app.api.BaseModel;
import app.api.CargoBookingList;
import app.api.request.BaseRequest;
import app.api.request.CargoBookingRegisterRequest;
import app.api.request.CargoBookingRequest;
import app.dialog.ProgressDialog;
import app.ui.base.BaseFragment;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.CustomButton;
import jp.drabelio.android.cl_smart.base.CustomNumberPicker;

public class CargoBookingFragment extends BaseFragment {

    /**
     * Must be set through setBooking before the fragment resumes: both requests use its head code,
     * and populateView shows its store's head and store names.
     */
    private Account.Entry booking;

    /**
     * The shell's content area from fragment_common_base. populateView replaces its children on
     * every load, and its current width sets how much room the zone names get.
     */
    private LinearLayout contentsLayout;

    /**
     * At most one progress dialog at a time: each request dismisses the previous dialog before
     * showing a new one.
     */
    private ProgressDialog progressDialog;

    private CargoBookingListener listener;

    /**
     * Kept from onCreateView because populateView runs later, from a request callback, and still
     * needs to inflate layouts.
     */
    private LayoutInflater inflater;

    private ViewGroup container;

    /**
     * Its value indexes both bookingData.cargoBookings and timePickers. Both fields are set only
     * in register mode.
     */
    private NumberPicker datePicker;
    /**
     * One picker per date, at the same index as the date. Only the picker for the selected date is
     * visible.
     */
    private CustomNumberPicker[] timePickers;

    /**
     * Null until the first load succeeds. Each later successful load replaces it.
     */
    private CargoBookingList bookingData;

    /**
     * Copied from bookingData.requested on every populateView. True means a booking already exists
     * and the button cancels it.
     */
    private boolean cancelMode;

    /**
     * Sets the title and right-button text resources. onRightItemsClick handles the right button.
     */
    public CargoBookingFragment() {

        this.titleRes = R.string.home_cargo_booking_title;
        this.rightTextRes = R.string.close;

    }

    /**
     * In cancel mode both indexes stay 0, so it sends the first date and first zone, the same
     * values populateView shows, with cancel 1. In register mode, a date picker at 2 and that
     * date's time picker at 1 send cargoBookings[2].requestDate and zones[1].zoneCode with cancel
     * 0.
     */
    private void submitBooking() {

        int dateIndex = 0;
        int timeIndex = 0;
        int cancel = 0;
        int message = 0;
        int progressMessage;
        if (this.cancelMode) {
            cancel = 1;
            progressMessage = R.string.cargo_booking_cancel_progress;
            message = R.string.cargo_booking_cancel_completed;
        } else {
            dateIndex = this.datePicker.getValue();
            // The time picker is picked by the date index, because each date has its own picker
            // with its own position.
            timeIndex = this.timePickers[dateIndex].getValue();

            progressMessage = R.string.cargo_booking_register_progress;
            message = R.string.cargo_booking_register_completed;
        }
        String date = this.bookingData.cargoBookings.get(dateIndex).requestDate;
        String time = this.bookingData.cargoBookings.get(dateIndex).zones.get(timeIndex).zoneCode;

        // Dismisses a dialog left from an earlier request so two progress dialogs never stack.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(this, progressMessage);
        this.progressDialog.showDialog();

        // Copied into a final local so the anonymous listener can read it.
        final int completedMessage = message;
        // Uses the same incorporate-id lookup by head code as loadBookingData.
        String incorporateId = CLApplication.instance.getUserData().findIncorporateId(this.booking.head.headCode);
        CargoBookingRegisterRequest request = new CargoBookingRegisterRequest(incorporateId, this.booking, date, time, cancel);
        request.setSilent(true);
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest request, BaseModel response) {
                progressDialog.dismiss();
                // On success SubMenuFragment is marked as needing a reload. The completion message
                // is then shown, with the hosting ModalActivity passed as the handler for its
                // button.
                SubMenuFragment.setReloadPending(true);
                ModalActivity.showDismissableError(getActivity(),
                                                   getString(completedMessage),
                                                   R.string.closeOk,
                                                   (ModalActivity) getActivity());
            }

            @Override
            public void onError(BaseRequest request, int errorCode, String errorMsg) {
                progressDialog.dismiss();
                ModalActivity.showNetworkOrSystemError(getActivity(), errorCode, errorMsg);
            }
        });
    }

    /**
     * Builds fresh content from bookingData each time and swaps it into contentsLayout. It needs a
     * loaded bookingData and the views kept by onCreateView.
     */
    private void populateView() {

        View view = this.inflater.inflate(R.layout.fragment_cargo_booking, this.container, false);

        // The mode is decided again on every load, so after a register or cancel the next reload
        // shows the other mode.
        this.cancelMode = this.bookingData.requested;

        // Any exception while applying the configured background color is printed and ignored, so
        // the rest of the view is still built.
        try {
            View contentsView = view.findViewById(R.id.contentsLayout);
            contentsView.setBackgroundColor(CLApplication.getColorConfig().getBackgroundColor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout cargoBooking = (LinearLayout) view.findViewById(R.id.cargoBooking);
        TextView copamyNameTextView = (TextView)view.findViewById(R.id.copamyNameTextView);
        copamyNameTextView.setText(this.booking.store.headName);
        TextView shopNameTextView = (TextView)view.findViewById(R.id.shopNameTextView);
        shopNameTextView.setText(this.booking.store.storeName);

        int buttonTitleId = 0;
        // This branch reads only cargoBookings[0] and its zones[0]. The list must hold at least
        // one date with at least one zone.
        if (this.cancelMode) {
            // Cancel booking mode
            setTitle(getString(R.string.cargo_booking_confirm));

            view.findViewById(R.id.pickupDateLayout).setVisibility(View.VISIBLE);

            LinearLayout comletePickupDateLayout = (LinearLayout) view.findViewById(R.id.pickupDateTextLayout);
            comletePickupDateLayout.setBackgroundResource(R.drawable.large_text_view_frame);

            buttonTitleId = R.string.cargo_booking_button_cancel;
            TextView requestTextView = (TextView)view.findViewById(R.id.requestTextView);
            // This label is set as fixed text in code rather than from a string resource.
            requestTextView.setText("集荷予定日");

            TextView requestDateTextView = (TextView)view.findViewById(R.id.requestDateTextView);
            requestDateTextView.setText(this.bookingData.formatDateWithWeekday(this.bookingData.cargoBookings.get(0).parsedRequestDate));

            TextView requestTimeZone = (TextView)view.findViewById(R.id.requestTimeTextView);
            requestTimeZone.setText(this.bookingData.cargoBookings.get(0).zones.get(0).zoneName);
        } else {

            // Register mode gives each date a time picker and stacks all of them in
            // requestTimeSelectView.
            ArrayList<CargoBookingList.CargoBooking> cargoBookings = this.bookingData.cargoBookings;
            int numberOfCargoBookings = cargoBookings.size();

            LinearLayout requestSelectView = (LinearLayout) view.findViewById(R.id.requestSelectView);
            requestSelectView.setVisibility(View.VISIBLE);

            LinearLayout requestTimeselectView = (LinearLayout) view.findViewById(R.id.requestTimeSelectView);
            this.datePicker = (NumberPicker) view.findViewById(R.id.requestdate);
            this.timePickers = new CustomNumberPicker[numberOfCargoBookings];

            // density turns the 48 dp margin into pixels. scaledDensity (sp) converts the font
            // size between pixels and sp.
            Paint textPaint = new Paint();
            float density = getActivity().getApplicationContext()
                                .getResources()
                                .getDisplayMetrics().density;
            float sp = getActivity().getApplicationContext()
                          .getResources()
                          .getDisplayMetrics().scaledDensity;

            // The width is read when the data arrives. A width of 0 makes zoneWidth negative, and
            // then every zone's text shrinks down to the 1 sp floor.
            int width = this.contentsLayout.getWidth();
            int availableWidth = width - (int) (48 * density);

            float fontSize = this.getResources().getDimension(R.dimen.font_size_l);
            textPaint.setTextSize(fontSize);

            // The first date's formatted text at font_size_l stands in as the date column width
            // for every date.
            int textWidth = (int) textPaint.measureText(this.bookingData.formatDateWithWeekday(cargoBookings.get(0).parsedRequestDate));

            // With a width of 1080 px and density 3, availableWidth = 1080 - 144 = 936. A date
            // text measuring 300 px leaves zoneWidth = 636.
            int zoneWidth = availableWidth - textWidth;

            String[] dateArray = new String[numberOfCargoBookings];
            for (int dateIndex = 0; dateIndex < numberOfCargoBookings; dateIndex++) {
                dateArray[dateIndex] = this.bookingData.formatDateWithWeekday(cargoBookings.get(dateIndex).parsedRequestDate);
                ArrayList<CargoBookingList.Zone> zones = cargoBookings.get(dateIndex).zones;
                int numberOfZones = zones.size();
                String[] timeArray = new String[numberOfZones];
                // The size is converted from pixels to sp and restarts at font_size_l for each
                // date. Within one date it carries over from zone to zone.
                float textSize = this.getResources().getDimension(R.dimen.font_size_l);
                textSize = textSize / sp;
                for (int timeIndex = 0; timeIndex < numberOfZones; timeIndex++) {
                    timeArray[timeIndex] = zones.get(timeIndex).zoneName;

                    // shrink the font until the zone name fits beside the date
                    do {
                        textPaint.setTextSize(textSize * sp);
                        // Drops 1 sp per step until the name fits or the size reaches 1. A later
                        // zone starts from what an earlier one reached, so a 700 px name at 18 sp
                        // checked against 636 px keeps shrinking, and the shorter names after it
                        // stay at that smaller size.
                        if (textSize > 1 && textPaint.measureText(zones.get(timeIndex).zoneName) > zoneWidth) {
                            textSize -= 1.0;
                        } else {
                            break;
                        }
                    } while (true);
                }
                // The picker text size stored is the size reached after the last zone of this date,
                // which is the smallest needed across its zones so far.
                CLApplication.instance.setPickerTextSize(textSize);

                // Each picker is inflated on its own and added to the stack. After the loop only
                // the first is made visible, to match the date picker starting at 0.
                CustomNumberPicker picker = (CustomNumberPicker) this.inflater.inflate(R.layout.row_cargo_booking_timezone, this.container, false);
                picker.setMinValue(0);
                picker.setMaxValue(numberOfZones - 1);
                picker.setDisplayedValues(timeArray);
                picker.setValue(0);
                // With wrapping off, the wheel stops at the first and last zone instead of
                // cycling.
                picker.setWrapSelectorWheel(false);

                this.timePickers[dateIndex] = picker;
                requestTimeselectView.addView(picker);
            }
            // Needs at least one date. With an empty list this index does not exist.
            this.timePickers[0].setVisibility(View.VISIBLE);

            this.datePicker.setMinValue(0);
            this.datePicker.setMaxValue(numberOfCargoBookings - 1);
            this.datePicker.setDisplayedValues(dateArray);
            this.datePicker.setValue(0);
            this.datePicker.setWrapSelectorWheel(false);
            // Hides the old date's time picker and shows the new one's. Each picker keeps its own
            // position, so going back to a date restores the zone chosen there.
            this.datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    timePickers[oldVal].setVisibility(View.GONE);
                    timePickers[newVal].setVisibility(View.VISIBLE);
                }
            });

            buttonTitleId = R.string.cargo_booking_button_register;
        }

        CustomButton registerButton = (CustomButton) view.findViewById(R.id.registerButton);
        registerButton.setBackgroundDrawableRadius(0);
        registerButton.setText(buttonTitleId);
        // Cancelling asks for confirmation first. Registering submits at once.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelMode) {
                    // One listener serves both buttons: only the positive button submits, and
                    // either one dismisses the dialog.
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    submitBooking();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    };
                    ModalActivity.showDialogWithNegative(getActivity(),
                                                         getString(R.string.cargo_booking_cancel_alert),
                                                         R.string.closeOk,
                                                         okListener,
                                                         R.string.close,
                                                         okListener);
                } else {
                    submitBooking();
                }
            }
        });

        // Clearing first keeps each reload from stacking another copy of the content.
        this.contentsLayout.removeAllViews();
        this.contentsLayout.addView(view);

    }

    /**
     * Must be called before the fragment resumes, because onResume starts loadBookingData, which
     * reads this entry.
     */
    public void setBooking(Account.Entry booking) {
        this.booking = booking;
    }

    public CargoBookingListener getListener() {
        return listener;
    }

    /**
     * Runs on every onResume. On success it stores the list and rebuilds the view. On error it
     * shows the message and leaves the current content in place.
     */
    public void loadBookingData() {

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(this, R.string.common_getting_data_progress_message);
        this.progressDialog.showDialog();

        String incorporateId = CLApplication.instance.getUserData().findIncorporateId(this.booking.head.headCode);
        CargoBookingRequest request = new CargoBookingRequest(incorporateId, this.booking);
        request.setSilent(true);
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest request, BaseModel response) {
                // The listener hears onBookingComplete on every successful load, before the
                // progress dialog closes and the view is rebuilt.
                if (getListener() != null) {
                    getListener().onBookingComplete(CargoBookingFragment.this, booking);
                }
                progressDialog.dismiss();
                // The response of a CargoBookingRequest is cast directly to CargoBookingList.
                bookingData = (CargoBookingList) response;
                populateView();
            }

            @Override
            public void onError(BaseRequest request, int errorCode, String errorMsg) {
                progressDialog.dismiss();
                ModalActivity.showNetworkOrSystemError(getActivity(), errorCode, errorMsg);
            }
        });
    }

    public void setListener(CargoBookingListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the screen by finishing the host with its animation. This needs the host activity to
     * be a ModalActivity.
     */
    @Override
    public void onRightItemsClick() {
        super.onRightItemsClick();

        ((ModalActivity) getActivity()).finishWithAnimation();
    }

    /**
     * Inflates only the empty shell and keeps the inflater, container and contents area. The real
     * content is filled in once the data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        this.container = container;

        View view = inflater.inflate(R.layout.fragment_common_base, container, false);
        this.contentsLayout = (LinearLayout) view.findViewById(R.id.contents);

        return view;
    }

    /**
     * Reloading on each resume means the screen always shows the server's current booking state
     * when it comes back into view.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.loadBookingData();
    }

    /**
     * Lets the host react each time booking data has been loaded for an entry.
     */
    public interface CargoBookingListener {
        void onBookingComplete(CargoBookingFragment fragment, Account.Entry entry);
    }
}
