/*
 * Shows the user's unused coupons in a swipeable pager, one page per coupon, and fetches server
 * detail only for the selected one. The constructor filters the application's coupon list and maps
 * full-list indexes to pager indexes; selectPage and onResume then choose and load the starting
 * coupon. Each load runs a CouponDetailRequest, and on success stores the detail and rebuilds the
 * pager. The adapter fills in points, HTML, barcode and arrows only on the page at currentIndex.
 * Settling on another page, or returning with a pending coupon id, moves currentIndex and loads
 * again.
 */
package app.coupon.detail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.BaseModel;
import app.api.Coupon;
import app.api.CouponDetail;
import app.api.request.BaseRequest;
import app.api.request.CouponDetailRequest;
import app.core.TextAutoSizer;
import app.dialog.ConfirmDialog;
import app.ui.base.BaseFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;
import jp.drabelio.android.cl_smart.base.CustomViewPager;
import jp.drabelio.android.cl_smart.base.DownloadableImageView;

public class CouponDetailFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * Called from onSuccess before the new detail is stored or the pager is rebuilt.
     */
    public interface DetailListener {
        void onDetailReady(CouponDetailFragment fragment, Coupon coupon);
    }

    private DetailListener     listener;
    private View               rootView;
    private LayoutInflater     inflater;
    private CustomViewPager    viewPager;
    private CouponPagerAdapter pagerAdapter;

    /**
     * Unused coupons only, in their full-list order; this list backs the pager and
     * findCouponIndex.
     */
    private ArrayList<Coupon>  coupons = new ArrayList<>();
    /**
     * Indexed by full-list position: the pager index of that coupon, or -1 if it is used.
     */
    private ArrayList<Integer> positions = new ArrayList<>();
    private Coupon currentCoupon;
    /**
     * Filled only on a successful request; instantiateItem reads it for the page at currentIndex.
     */
    private CouponDetail detail;

    private ImageView prevButton;
    private ImageView nextButton;

    private Animation fadeAnimation;

    /**
     * Pager index of the selected coupon; -1 after selectPage picks a used coupon.
     */
    private int currentIndex = 0;

    /**
     * Example: full list [unused A, used B, unused C] gives coupons [A, C] and positions [0, -1,
     * 1].
     */
    public CouponDetailFragment() {
        titleRes = R.string.coupon_details_title;

        int pos = 0;
        for (Coupon coupon : CLApplication.instance.getCouponList().coupons) {
            if (coupon.used) {
                positions.add(-1);
                continue;
            }

            coupons.add(coupon);
            positions.add(pos);
            pos++;
        }
    }

    /**
     * Works on the arrows of the page at currentIndex, assigned in instantiateItem just before
     * this call. With a single coupon both arrows stay hidden.
     */
    private void updateArrowVisibility() {
        if (currentIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else{
            prevButton.setVisibility(View.VISIBLE);
            prevButton.startAnimation(fadeAnimation);
        }

        if (currentIndex == coupons.size() - 1) nextButton.setVisibility(View.INVISIBLE);
        else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.startAnimation(fadeAnimation);
        }
    }

    /**
     * Runs after every successful load and builds a new adapter each time, so every page is
     * inflated again and the selected page shows the latest detail. setCurrentItem follows
     * setAdapter so the pager opens on the loaded coupon.
     */
    private void setupViewPager() {
        viewPager = (CustomViewPager) rootView.findViewById(R.id.detailViewPager);
        pagerAdapter = new CouponPagerAdapter(inflater);

        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(currentIndex);
    }

    public DetailListener getListener() {
        return listener;
    }

    /**
     * Requires currentIndex in 0..coupons.size()-1; otherwise get throws. onResume checks this
     * range before calling.
     */
    public void loadCurrentCoupon() {
        currentCoupon = coupons.get(currentIndex);

        showProgress(R.string.common_getting_data_progress_message);
        // The incorporate id is looked up by the coupon's headCode, not by its couponId.
        String incorporateId = CLApplication.instance.getUserData().findIncorporateId(currentCoupon.headCode);

        new CouponDetailRequest(incorporateId, currentCoupon).execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest request, BaseModel model) {
                // The listener hears and requestClose runs before the detail is stored or any view
                // is built.
                if (listener != null) listener.onDetailReady(CouponDetailFragment.this, currentCoupon);
                requestClose();

                detail = (CouponDetail) model;

                // getResources() throws when the fragment is no longer attached
                try {
                    getResources().getString(R.string.dummy_4digits);
                } catch (IllegalStateException e) {
                    // A detached fragment never builds the page whose dialog clears the pending
                    // point, so it is cleared here when points were gained.
                    if (detail.pointsGained > 0)
                        CLApplication.instance.getSettingsStore().setPendingPoint(null);

                    return;
                }

                setupViewPager();
            }

            @Override
            public void onError(BaseRequest request, int code, String message) {
                requestClose();

                // An empty server message is replaced by the no-detail message, formatted with the
                // coupon tab's name.
                if (message.length() == 0) {
                    message = CLApplication.instance.getString(R.string.common_no_detail_data_format, CLApplication.instance.getString(R.string.tab_item_coupon));
                }

                showConfirmDialog(code, 1, message);
            }
        });
    }

    @Override
    public BaseFragment getNextFragment(boolean popped) {
        super.getNextFragment(popped);
        // Clears the pending coupon id, so leaving forward does not make a later return jump to
        // that coupon.
        pendingTag = null;

        return null;
    }

    /**
     * Linear search of the unused coupons only, so a used or unknown id gives -1.
     */
    public int findCouponIndex(String couponId) {
        for (int i = 0; i < coupons.size(); i++) {
            Coupon coupon = coupons.get(i);
            if (coupon.couponId.equals(couponId)) return i;
        }

        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public BaseFragment getPreviousFragment(boolean isReturning) {
        // On return with a pending coupon id, jumps to that coupon and reloads it. If the id is
        // not found, the current page and detail stay as they were.
        if (isReturning && pendingTag != null) {
            int index = findCouponIndex(pendingTag);
            if (index > -1) {
                currentIndex = index;
                viewPager.setCurrentItem(index);
                loadCurrentCoupon();
            }
        }

        return null;
    }

    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

    public void selectPage(int index) {
        // index refers to the full coupon list. A used coupon sets currentIndex to -1, and
        // onResume then skips loading.
        currentIndex = positions.get(index);
    }

    public class CouponPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public CouponPagerAdapter(LayoutInflater layoutInflater) {
            this.inflater = layoutInflater;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == (View) object);
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every existing page as removed when data
            // changes, so pages are rebuilt rather than reused.
            return PagerAdapter.POSITION_NONE;
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int bkgColor = CLApplication.getColorConfig().getDefaultColor();

            //通常xmlでレイアウトさせる
            View pageView = inflater.inflate(R.layout.fragment_coupon_details, container, false);

            View contentsLayout = pageView.findViewById(R.id.contentsLayout);

            // The page keeps its layout background when no background colour is configured.
            if(contentsLayout != null){
                Integer cbkgColor = CLApplication.getColorConfig().getBackgroundColor();
                if(cbkgColor != null) {
                    contentsLayout.setBackgroundColor(cbkgColor);
                }
            }

            // The page's own coupon; the fragment's currentCoupon stays the selected one.
            Coupon currentCoupon = coupons.get(position);

            // Dates are expected as yyyy/MM/dd. If parsing fails, the failing date and any after
            // it stay null and are still passed to formatDate.
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd");

            Date startDate = null;
            Date endDate = null;
            try {
                startDate = format.parse(currentCoupon.startDateText);
                endDate = format.parse(currentCoupon.endDateText);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            DownloadableImageView couponImageView;
            couponImageView = (DownloadableImageView) pageView.findViewById(R.id.couponImageView);

            couponImageView.setImageUrlString(currentCoupon.imageUrl);

            TextView textView;

            textView = (TextView) pageView.findViewById(R.id.titleTextView);
            textView.setText(currentCoupon.title);

            // Shrinks the title from the font_size_2l size toward font_size_s to fit.
            TextAutoSizer.fitTextSize(textView, getResources().getDimensionPixelSize(R.dimen.font_size_2l),
                    getResources().getDimensionPixelSize(R.dimen.font_size_s));

            //ポイントの表示
            textView = (TextView)pageView.findViewById(R.id.subTitleTextView);
            // Hidden on every page; only the selected page may show it again below.
            textView.setVisibility(View.INVISIBLE);

            textView = (TextView) pageView.findViewById(R.id.couponNoTextView);
            textView.setText(currentCoupon.couponId);

            textView = (TextView) pageView.findViewById(R.id.durationTextView);
            String dateText = getString(R.string.coupon_date_from_to,
                    currentCoupon.formatDate(startDate), currentCoupon.formatDate(endDate));

            textView.setText(dateText);

            //利用回数
            RelativeLayout useCountLayout;
            useCountLayout = (RelativeLayout) pageView.findViewById(R.id.useCountLayout);

            // The use-count row is changed only when the count is positive; otherwise it keeps its
            // layout visibility.
            if(currentCoupon.count > 0) {
                useCountLayout.setVisibility(View.VISIBLE);
                textView = (TextView) pageView.findViewById(R.id.useCountTextView);
                textView.setText(String.valueOf(currentCoupon.count));
            }


            WebView webView = (WebView) pageView.findViewById(R.id.detailsTextView);
            // Every page starts with empty HTML; only the selected page loads the detail HTML
            // below.
            webView.loadData("", "text/html; charset=UTF-8", null);
            webView.loadDataWithBaseURL(null, "", "text/html; charset=UTF-8", "UTF-8", null);

            // Only this page has server detail. Other pages show the coupon's own fields and get
            // their detail when selected.
            if (position == currentIndex) {
                //ポイントの表示
                textView = (TextView) pageView.findViewById(R.id.subTitleTextView);
                // The acquired-points text is set even when hidden, so it is ready if shown.
                if (detail.pointsAcquired > 0)
                    textView.setVisibility(View.VISIBLE);

                textView.setText(getResources().getString(R.string.common_acquired_point_format, detail.pointsAcquired));

                webView.loadDataWithBaseURL(null, detail.html, "text/html; charset=UTF-8", "UTF-8", null);

                webView.getSettings();

                // Colour value 0 is fully transparent, letting the page background show through
                // the HTML.
                webView.setBackgroundColor(0);


                // The gained-points dialog shows once per loaded detail, and the pending point is
                // cleared once it has been shown.
                if (detail.pointsGained > 0) {
                    ConfirmDialog dialog = new ConfirmDialog(CouponDetailFragment.this, R.string.coupon_given_point_title_format);
                    dialog.setMessage(getString(R.string.common_given_point_message_format, detail.pointsGained));
                    dialog.showDialog();

                    CLApplication.instance.getSettingsStore().setPendingPoint(null);
                }

                prevButton = (ImageView) pageView.findViewById(R.id.prevButton);
                nextButton = (ImageView) pageView.findViewById(R.id.nextButton);
                updateArrowVisibility();

                BarcodeView barcodeView = (BarcodeView) pageView.findViewById(R.id.barcodeView);

                // The barcode is shown only for a non-null string of exactly 13 characters;
                // otherwise it is hidden.
                if(detail.couponBarcode == null || detail.couponBarcode.length() != 13) {
                    barcodeView.setVisibility(View.INVISIBLE);
                }
                else {
                    barcodeView.setBarcodeString(detail.couponBarcode);
                    barcodeView.setVisibility(View.VISIBLE);
                }
            }
            try {
                View marginSpace = pageView.findViewById(R.id.marginSpace);
                ViewGroup.LayoutParams marginSpaceLayoutParams = marginSpace.getLayoutParams();

                int tab_bar_height = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
                // Example: a 100 px tab bar gives (int)(100 × 1.4) − 100 = 40 px of spacer height.
                int tab_bar_height_margin = (int) (getResources().getDimensionPixelSize(R.dimen.tab_bar_height) * 1.4);

                if(marginSpaceLayoutParams!=null){
                    marginSpaceLayoutParams.height = tab_bar_height_margin - tab_bar_height;
                    marginSpace.setLayoutParams(marginSpaceLayoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            container.addView(pageView);

            return pageView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept for the adapter, which is created only after the first detail arrives.
        this.inflater = inflater;

        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_out);
        // Inflates only the pager container; pages appear when setupViewPager runs after a
        // successful request.
        rootView = inflater.inflate(R.layout.fragment_common_pager, container, false);

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not used
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Reacts when a swipe starts settling, using the pager's target item. Settling back on the
        // current page does not reload.
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            int pos = viewPager.getCurrentItem();
            if (pos == currentIndex) return;

            currentIndex = pos;
            loadCurrentCoupon();
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onResume() {
        super.onResume();

        if (coupons != null) {
            // Skips loading when selectPage chose a used coupon (-1) or there are no unused
            // coupons (size 0).
            if (currentIndex > -1 && currentIndex < coupons.size()) {
                loadCurrentCoupon();
            }
        }
    }
}
