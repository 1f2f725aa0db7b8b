/*
 * Builds a guide screen shown inside a ModalActivity. It inflates a layout holding a member card,
 * two buttons and a five-item tab bar, recolors them from the ThemeColors returned by
 * CLApplication.getColorConfig(), and hides parts of the card carousel. onCreateView does the
 * coloring and wires two click targets to ModalCloseListener, so a tap on either the activity's
 * guide layout or the cover view closes the modal. onViewCreated then makes the activity's guide
 * layout and text visible, defers sizing of two card views until their first layout pass, and
 * enlarges the home tab item. Both lifecycle methods cast getActivity() to ModalActivity, so the
 * fragment must be hosted by one.
 */
package account.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.core.ThemeColors;
import app.history.HistoryFragment;
import app.notice.NoticeListFragment;
import app.coupon.detail.CouponListFragment;
import app.question.ui.QuestionListFragment;
import app.ui.base.BaseFragment;
import app.navigation.TabEntry;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.CustomButton;

/**
 * 更新情報ガイド画面
 */
@SuppressLint("ValidFragment")
public class UpdateInfoGuideFragment extends BaseFragment {

    private static final int ZERO = 0;

    /**
     * Each entry pairs a content container and fragment with the tab's layout, image, text and
     * icon ids; every tab is recolored in onCreateView.
     */
    private TabEntry[] tabItems = {
            new TabEntry(R.id.fragmentLayout1,new HomeFragment(),R.id.tabItemHomeLayout,R.id.tabItemHomeImage,R.id.tabItemHomeText,R.drawable.tab01_home2),
            new TabEntry(R.id.fragmentLayout2,new HistoryFragment(),R.id.tabItemHistoryLayout,R.id.tabItemHistoryImage,R.id.tabItemHistoryText,R.drawable.tab02_receipt),
            new TabEntry(R.id.fragmentLayout3,new NoticeListFragment(),R.id.tabItemNotificationLayout,R.id.tabItemNotificationImage,R.id.tabItemNotificationText,R.drawable.tab03_info),
            new TabEntry(R.id.fragmentLayout4,new CouponListFragment(),R.id.tabItemCouponLayout,R.id.tabItemCouponImage,R.id.tabItemCouponText,R.drawable.tab04_coupon),
            new TabEntry(R.id.fragmentLayout5,new QuestionListFragment(),R.id.tabItemQuestionLayout,R.id.tabItemQuestionImage,R.id.tabItemQuestionText,R.drawable.tab05_question) };

    private LayoutInflater layoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layoutInflater = inflater;
        // Passing false for attachToRoot leaves attaching the returned view to the fragment
        // framework; the container only supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_update_info_guide, container, false);
        final ThemeColors colors = CLApplication.getColorConfig();
        // Each button gets its own GradientDrawable from createButtonBackground, so the two
        // buttons never share one drawable instance.
        CustomButton couponButton = (CustomButton) view.findViewById(R.id.couponButton);
        couponButton.setBgDrawable(createButtonBackground());
        couponButton.setButtonTextColor(Color.WHITE);
        CustomButton historyButton = (CustomButton) view.findViewById(R.id.historyButton);
        historyButton.setButtonTextColor(Color.WHITE);
        historyButton.setBgDrawable(createButtonBackground());
        // The card status background is tinted with the theme's color0, the same color
        // createButtonBackground falls back to.
        tintDrawable(view.findViewById(R.id.cardStatusConstraintLayout).getBackground(), colors.getColor0());
        // タブ項目のテキストとアイコンの色を設定（ホームは中央ボタンとして別色）
        for (TabEntry entry : tabItems) {
            // Each tab's text and icon are looked up inside that tab's own RelativeLayout and
            // first given color7.
            RelativeLayout rl = (RelativeLayout) view.findViewById(entry.getLayoutId());
            TextView text = (TextView) rl.findViewById(entry.getTextViewId());
            text.setTextColor(colors.getColor7());
            ImageView image = (ImageView) rl.findViewById(entry.getImageViewId());
            tintDrawable(image.getDrawable(), colors.getColor7());
            // For the home tab the color7 just applied is overwritten with color8. Its background
            // must be a LayerDrawable with a centerButtonItem layer, or the cast throws; that
            // layer is tinted color18 and put back, and invalidateSelf forces a redraw.
            if (entry.getLayoutId() == R.id.tabItemHomeLayout) {
                text.setTextColor(colors.getColor8());
                tintDrawable(image.getDrawable(), colors.getColor8());
                LayerDrawable ld = (LayerDrawable) rl.getBackground();
                Drawable centerButtonDrawable = ld.findDrawableByLayerId(R.id.centerButtonItem);
                tintDrawable(centerButtonDrawable, colors.getColor18());
                ld.setDrawableByLayerId(R.id.centerButtonItem, centerButtonDrawable);
                ld.invalidateSelf();
            }
        }
        // The tab bar gradient runs top to bottom from color18 followed by two variants built with
        // alpha arguments (int)(255*0.94)=239 and (int)(255*0.75)=191.
        int tabBarColor = colors.getColor18();
        GradientDrawable gd =
                colors.createGradientDefault(GradientDrawable.Orientation.TOP_BOTTOM, tabBarColor,
                        colors.argbWithAlpha(tabBarColor, (int)(255*0.94)),
                        colors.argbWithAlpha(tabBarColor, (int)(255*0.75)));
        View l = view.findViewById(R.id.tabBarLinearLayout);
        setViewBackground(l, gd);
        ((ModalActivity)getActivity()).findViewById(R.id.updateInfoGuideLayout).setOnClickListener(new ModalCloseListener());
        // A tap on this cover closes the modal, as does a tap on the activity's
        // updateInfoGuideLayout wired just above; each click target gets its own
        // ModalCloseListener instance.
        View cover = view.findViewById(R.id.updateInfoGuideCover);
        cover.setOnClickListener(new ModalCloseListener());
        // この画面ではtitleTextViewは表示しない
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        // INVISIBLE keeps the title's space in the layout, whereas couponImageLayout and
        // remainingLayout below use GONE and give up their space.
        titleTextView.setVisibility(View.INVISIBLE);
        LinearLayout carouselLeftSideRelativeLayout = (LinearLayout) view.findViewById(R.id.carouselLeftSideRelativeLayout);
        carouselLeftSideRelativeLayout.setBackgroundResource(R.drawable.carousel_left_side_frame);
        view.findViewById(R.id.couponImageLayout).setVisibility(View.GONE);
        LinearLayout remainingLayout = (LinearLayout) view.findViewById(R.id.remainingLayout);
        remainingLayout.setVisibility(View.GONE);
        view.findViewById(R.id.carouselInfoIconImageView).setVisibility(View.INVISIBLE);
        return view;
    }

    public interface UpdateCallback {
        void onFinished();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * モーダル閉じる処理
     */
    public class ModalCloseListener implements View.OnClickListener {

        /**
         * The listener is an inner class so it can reach the fragment's getActivity(); the cast
         * throws if the host is not a ModalActivity.
         */
        @Override
        public void onClick(View v) {
            ((ModalActivity)getActivity()).finishWithAnimation();
        }
    }

    @Override
    public void setViewBackground(View v, Drawable d) {
        // setBackground exists from API 16 (JELLY_BEAN); older devices fall back to the deprecated
        // setBackgroundDrawable, which sets the same background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            //noinspection deprecation
            v.setBackgroundDrawable(d);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every step below sits in one try block, so any exception, such as a failed ModalActivity
        // cast, is only printed and the remaining sizing steps are skipped.
        try {
            ((ModalActivity)getActivity()).findViewById(R.id.updateInfoGuideLayout).setVisibility(View.VISIBLE);
            ((ModalActivity)getActivity()).findViewById(R.id.updateInfoGuideText).setVisibility(View.VISIBLE);
            // The card's measured width is unknown until layout, so its height is set from a
            // global layout listener.
            final View v = view.findViewById(R.id.membarCardLayout);
            ViewTreeObserver l = v.getViewTreeObserver();
            l.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void removeListener(ViewTreeObserver l){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        l.removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        l.removeGlobalOnLayoutListener(this);
                    }
                }
                @Override
                public void onGlobalLayout() {
                    // The height is 65% of the measured width, truncated to an int: a card
                    // measured at 1000 px wide becomes 1000 x 650.
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.width = v.getMeasuredWidth();
                    layoutParams.height = (int)(v.getMeasuredWidth()*0.65f);
                    v.setLayoutParams(layoutParams);
                    // Removing the listener after the first pass stops the setLayoutParams call
                    // from triggering the same resize on every later layout. The observer is
                    // fetched again because the one captured earlier may no longer be alive.
                    removeListener(v.getViewTreeObserver());
                }
            });

            // The frame around the card gets the same one-shot 0.65 sizing, independently of the
            // card itself.
            final View v2 = view.findViewById(R.id.frameMemberCardLayout);
            ViewTreeObserver l2 = v2.getViewTreeObserver();
            l2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void removeListener(ViewTreeObserver l2){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        l2.removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        l2.removeGlobalOnLayoutListener(this);
                    }
                }
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams layoutParams = v2.getLayoutParams();
                    layoutParams.width = v2.getMeasuredWidth();
                    layoutParams.height = (int)(v2.getMeasuredWidth()*0.65f);
                    v2.setLayoutParams(layoutParams);
                    removeListener(v2.getViewTreeObserver());
                }
            });

            // The home tab item is made a square 1.3 times the tab bar height, and its icon is
            // half that size: a 100 px bar gives a 130 x 130 item with a 65 x 65 icon.
            int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
            RelativeLayout tabItemHomeLayout = (RelativeLayout) view.findViewById(R.id.tabItemHomeLayout);
            // If the layout has no home tab item, the method returns here; the two card listeners
            // above are already registered by then.
            if (tabItemHomeLayout == null) {
                return;
            }
            ViewGroup.LayoutParams rlParams = tabItemHomeLayout.getLayoutParams();
            int centralSize = (int)(tabBarHeight * 1.3);
            rlParams.width = centralSize;
            rlParams.height = centralSize;
            tabItemHomeLayout.setLayoutParams(rlParams);
            ImageView iv = (ImageView) tabItemHomeLayout.findViewById(R.id.tabItemHomeImage);
            ViewGroup.LayoutParams ivParams = iv.getLayoutParams();
            ivParams.height = centralSize / 2;
            ivParams.width = centralSize / 2;
            iv.setLayoutParams(ivParams);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a fresh rounded rectangle with radius_10 corners, filled with color3, or with color0
     * when getColor3() returns null.
     */
    public GradientDrawable createButtonBackground(){
        ThemeColors colors = CLApplication.getColorConfig();
        GradientDrawable backgroundGradientDrawable = new GradientDrawable();
        int defaultColor = colors.getColor0();
        backgroundGradientDrawable.setColor( colors.getColor3()!=null?colors.getColor3():defaultColor );
        backgroundGradientDrawable.setCornerRadius(getResources().getDimension(R.dimen.radius_10));
        return backgroundGradientDrawable;
    }
    /**
     * Sets the title, icon and right-hand text resources inherited from BaseFragment; Android
     * recreates fragments through this no-argument constructor.
     */
    public UpdateInfoGuideFragment(){
        this.titleRes = R.string.home_title;
        this.iconResId = R.drawable.reload2;
        this.rightTextRes = R.string.menu;
    }

    /**
     * Maps each title bar image and text id to its dummy counterpart. The static block fills it
     * once, with six entries, when the class is loaded.
     */
    public static final HashMap<Integer,Integer> dummyIdMap = new HashMap<Integer,Integer>();

    static {
        dummyIdMap.put(R.id.titleBarLeftImage, R.id.titleBarLeftDummyImage);
        dummyIdMap.put(R.id.titleBarLeftText, R.id.titleBarLeftDummyText);
        dummyIdMap.put(R.id.titleBarLeftImage2, R.id.titleBarLeftDummyImage2);
        dummyIdMap.put(R.id.titleBarRightImage, R.id.titleBarRightDummyImage);
        dummyIdMap.put(R.id.titleBarRightText, R.id.titleBarRightDummyText);
        dummyIdMap.put(R.id.titleBarRightImage2, R.id.titleBarRightDummyImage2);
    }
}
