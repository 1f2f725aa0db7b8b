/*
 * Shows a popup with a swipeable carousel of news items (notices, coupons and questionnaires) for
 * the application's current code. onCreateDialog loads newsList from the application's popup list
 * and builds a transparent, untitled dialog that the close button or a tap on its background
 * dismisses. onActivityCreated sizes the window from the activity's visible frame. onCreateView
 * depends on that dialog already existing; it attaches a CarouselAdapter that reads the shared
 * newsList for each page, plus a page indicator. Callers construct it with a host FragmentActivity
 * and call showDialog. setDismissOnResume makes the popup close itself at its next resume.
 */
package app.dialog;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.InfoNotice;
import app.api.StoreMenuEntry;
import app.ui.base.BaseDialog;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.base.CustomViewPager;
import jp.drabelio.android.cl_smart.base.DownloadableImageView;
import jp.drabelio.android.cl_smart.base.ViewPagerIndicator;

/**
 * Lint's ValidFragment check is suppressed because the class also has constructors that take
 * arguments.
 */
@SuppressLint("ValidFragment")
public class NewsPopupDialog extends BaseDialog {

    /**
     * The no-argument constructor the fragment framework needs. The other constructors chain
     * through it.
     */
    public NewsPopupDialog() {
        super();
    }

    public interface PopupListener {
        void onPositionSelected(int position);
        void onCancel();
    }

    /**
     * Used only by showDialog to reach its fragment manager, so showDialog needs an instance built
     * with a host.
     */
    private FragmentActivity host;

    public NewsPopupDialog.PopupListener listener;

    /**
     * Filled in onCreateDialog and read by the adapter for its count and pages. It is null before
     * that.
     */
    public ArrayList<StoreMenuEntry> newsList;

    private CarouselAdapter adapter;

    /**
     * Read in onResume. When true the dialog dismisses itself as soon as it resumes.
     */
    private boolean dismissOnResume;

    /**
     * MARK: - Public fields
     */
    public CustomViewPager carouselViewPager;
    public ViewPagerIndicator pagerIndicator;

    public NewsPopupDialog(FragmentActivity host) {
        this();
        this.host = host;
    }

    public NewsPopupDialog(FragmentActivity host, PopupListener listener) {
        this(host);
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the popup entries filed under the current code are shown.
        String currentCode = CLApplication.instance.getCurrentCode();
        newsList = CLApplication.instance.getPopupList().itemsByCode(currentCode);

        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // A window feature must be requested before setContentView, so this order is required.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup_news);
        // The transparent window background lets the layout's own shapes and margins show instead
        // of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View closeButton = dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Taps on the background area around the content close the popup the same way as the close
        // button.
        View backgroundLayout = dialog.findViewById(R.id.popupDialogBackgroundLinearLayout);
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();

        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();

        // The activity's visible display frame excludes system bars, so the popup fits the space
        // actually shown.
        Rect r = new Rect();

        Window w = getActivity().getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);

        // The window keeps its layout size when the frame is empty. A 1080 by 1920 frame gives a
        // 1080 px wide and 1152 px high window.
        if (r.width() > 0 && r.height() > 0) {
            layout.width =r.width();
            layout.height = (int) (0.6 * (double)r.height());
        }

        dialog.getWindow().setAttributes(layout);
    }

    /**
     * MARK: - Getter/Setter
     */

    public boolean getDismissOnResume() {
        return dismissOnResume;
    }

    public void setDismissOnResume(boolean dismissOnResume) {
        this.dismissOnResume = dismissOnResume;
    }

    /**
     * MARK: - Public methods
     */

    public void showDialog() {
        // commitAllowingStateLoss lets the add go through even after the host has saved its state,
        // where a plain commit would throw.
        FragmentTransaction ft = this.host.getSupportFragmentManager().beginTransaction();
        ft.add(this, "dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Class CarouselAdapter
     * Implementation of PagerAdapter class
     */
    public class CarouselAdapter extends PagerAdapter {
        /**
         * The inflater comes from onCreateView and is used for new pages when the recycle pool is
         * empty.
         */
        private LayoutInflater inflater;

        /**
         * Pages removed by destroyItem wait here and are handed out again in the order they were
         * removed.
         */
        private ArrayList<View> recycledViews;

        public CarouselAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.recycledViews = new ArrayList<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
            // The removed page is kept for reuse by instantiateItem; pages are not reset, so every
            // field set in instantiateItem must be set again for each page.
            recycledViews.add(view);
        }

        @Override
        public int getCount() {
            // Without a loaded list the pager gets 0 pages.
            if (newsList != null) {
                return newsList.size();
            }
            return 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item;
            // A new page is inflated with no parent, because the pager adds it to the container
            // itself below.
            if (this.recycledViews.isEmpty()){
                item = this.inflater.inflate(R.layout.view_carousel_popup, null);
            } else {
                item = this.recycledViews.remove(0);
            }
            StoreMenuEntry news = null;
            if (newsList != null) {
                news = newsList.get(position);
            }
            TextView popupInfoTitleTextView = (TextView)item.findViewById(R.id.popupInfoTitleTextView);
            // With a null newsList this dereferences null; getCount() returns 0 then, so the pager does
            // not request pages in that case.
            popupInfoTitleTextView.setText(news.title);

            ImageView noticeIconImageView = (ImageView)item.findViewById(R.id.noticeIconImageView);
            DownloadableImageView couponImageView = (DownloadableImageView)item.findViewById(R.id.couponImageView);
            // Only types 2, 3 and 4 set the type title and the two image views. For any other type
            // they stay as they were, which on a reused page means the values its previous use
            // set.
            switch (news.type){
                case 2: // notice
                    TextView popupInfoTypeTitleTextView = (TextView)item.findViewById(R.id.popupInfoTypeTitleTextView);
                    popupInfoTypeTitleTextView.setText("新しいお知らせが届きました。");
                    couponImageView.setVisibility(View.GONE);
                    noticeIconImageView.setVisibility(View.VISIBLE);
                    // The notice icon resource is picked from the entry's icon value by
                    // InfoNotice.
                    noticeIconImageView.setImageResource(InfoNotice.resolveIconResource(news.icon));
                    break;
                case 3: // coupon
                    TextView popupInfoTypeTitleTextView2 = (TextView)item.findViewById(R.id.popupInfoTypeTitleTextView);
                    popupInfoTypeTitleTextView2.setText("新しいクーポンが届きました。");
                    couponImageView.setVisibility(View.VISIBLE);
                    noticeIconImageView.setVisibility(View.GONE);
                    // The coupon image is fetched from the entry's URL by the downloadable image
                    // view.
                    couponImageView.setImageUrlString(news.imageUrl);
                    break;
                case 4: // questionnaire
                    TextView popupInfoTypeTitleTextView3 = (TextView)item.findViewById(R.id.popupInfoTypeTitleTextView);
                    popupInfoTypeTitleTextView3.setText("新しいアンケートが届きました。");
                    couponImageView.setVisibility(View.GONE);
                    noticeIconImageView.setVisibility(View.VISIBLE);
                    noticeIconImageView.setImageResource(R.drawable.tab05_question);
                    break;
            }

            // Final copy so the layout listener can read the page width once the page is measured.
            final View finalItem = item;
            LinearLayout popupInfoBorderLinearLayout = (LinearLayout) item.findViewById(R.id.popupInfoBorderLinearLayout);
            // After the first layout pass, the border box becomes a square 80% of the page width;
            // a 1000 px page gives 800 by 800. The listener then removes itself, so it runs once
            // for each time the page is filled.
            popupInfoBorderLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewGroup.LayoutParams layoutParams = popupInfoBorderLinearLayout.getLayoutParams();
                            layoutParams.width  = (int) (finalItem.getWidth() * 0.8F);
                            layoutParams.height = (int) (finalItem.getWidth() * 0.8F);
                            popupInfoBorderLinearLayout.setLayoutParams(layoutParams);
                            removeListener();
                        }

                        @SuppressWarnings("deprecation")
                        public void removeListener() {
                            // The removeOnGlobalLayoutListener name exists from API 16. Older
                            // versions only have the deprecated spelling.
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                popupInfoBorderLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                popupInfoBorderLinearLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
            );

            // PagerAdapter requires the page to be added to the container before instantiateItem
            // returns it.
            container.addView(item);
            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page key is the page view itself, as returned from instantiateItem.
            return view.equals(object);
        }
    }

    /**
     * MARK: - Creating view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views come from the dialog built in onCreateDialog, so this depends on it having run
        // first.
        Dialog dialog = getDialog();

        // The pager and indicator are looked up in the dialog's own content view, not in an
        // inflated fragment view.
        carouselViewPager = (CustomViewPager) dialog.findViewById(R.id.carouselViewPager);

        adapter = new NewsPopupDialog.CarouselAdapter(inflater);
        carouselViewPager.setAdapter(adapter);
        // The carousel always opens on the first entry.
        carouselViewPager.setCurrentItem(0);
        carouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The current item is read when the scroll state changes. The selected-position
                // callback below does nothing.
                int pos = carouselViewPager.getCurrentItem();
                // The indicator moves only once a swipe has settled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pagerIndicator.setCurrentPosition(pos);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });


        pagerIndicator = (ViewPagerIndicator)dialog.findViewById(R.id.carouselPagerIndicator);
        // The indicator count is fixed here from the list loaded in onCreateDialog; later list
        // changes do not update it.
        pagerIndicator.setCount(adapter.getCount());

        // The carousel is already wired into the dialog's content, so whatever BaseDialog returns
        // is passed back unchanged.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * MARK: - Dismissing dialog
     */
    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A caller can set the flag so the popup closes the next time its fragment resumes instead
        // of showing again.
        if (dismissOnResume) {
            dismiss();
        }
    }
}
