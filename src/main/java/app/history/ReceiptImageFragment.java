/*
 * Shows the images and message attached to one receipt item and lets the user answer with an OK or
 * a cancel button, sending the choice to the server. The caller sets the slip and item before the
 * view is created. onCreateView fills a view pager from the item's image list and wires the
 * buttons, and updateLayoutVisibility hides whatever the item lacks. Pager pages are recycled
 * through the inner adapter, each page load replaces the shared progress dialog, and a confirmed
 * choice sends a ReceiptImageRequest whose callbacks dismiss that same dialog. Image scale lives
 * in static fields of ScaleGestureImageView, so it is reset when the view is created and on each
 * page change.
 */
package app.history;

import android.support.v4.view.PagerAdapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.BaseModel;
import app.api.ItemDetail;
import app.api.SlipRecord;
import app.api.request.BaseRequest;
import app.api.request.ReceiptImageRequest;
import app.dialog.ProgressDialog;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.CustomViewPager;
import jp.drabelio.android.cl_smart.base.ScaleGestureImageView;
import app.ui.base.BaseFragment;

/**
 * 領収書画像確認画面フラグメントクラス
 */
public class ReceiptImageFragment extends BaseFragment {

    /**
     * The slip's headCode selects the incorporate id and the slip itself goes into the request;
     * imageDetail supplies the title and all dialogInfo content.
     */
    private SlipRecord detail;
    private ItemDetail imageDetail;

    /**
     * One progress dialog field is shared by replaceProgressDialog, image loading and the request
     * callbacks; only the latest dialog stays referenced.
     */
    private ProgressDialog progressDialog;
    private ImagePagerAdapter imageAdapter;
    private Animation fadeInAnimation;
    /**
     * Alpha from 0 to 0 keeps a hidden navigation button fully transparent, in contrast to the
     * fade animation used for visible ones.
     */
    private AlphaAnimation blankAnimation;

    /**
     * Index of the shown page, written by onPageSelected and read by updateNavButtons.
     */
    private int currentIndex = 0;

    private CustomViewPager imagePager;
    private ImageView prevButton;
    private ImageView nextButton;

    public ReceiptImageFragment() {
        rightTextRes = R.string.close;
    }

    public void setDetail(SlipRecord value) {
        detail = value;
    }

    public void setImageDetail(ItemDetail value) {
        imageDetail = value;
    }

    /**
     * Closing casts the host to ModalActivity, so this screen must be shown inside one.
     */
    @Override
    public void onRightItemsClick() {
        super.onRightItemsClick();
        ((ModalActivity) getActivity()).finishWithAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // 初期リサイズ状態をリセットする
        ScaleGestureImageView.resetScaleState();

        setRightText(getString(R.string.close));
        setTitle(imageDetail.multiCharName);

        // アニメーションをインスタンス化
        View view = inflater.inflate(R.layout.fragment_history_image, container, false);

        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
        blankAnimation = new AlphaAnimation(0.0f, 0.0f);

        imagePager = (CustomViewPager) view.findViewById(R.id.imageViewPager);

        imageAdapter = new ImagePagerAdapter(inflater);


        // The adapter is attached only for a non-null image list; otherwise the pager stays empty
        // and updateLayoutVisibility hides the image area.
        if (imageDetail.dialogInfo.bodyImages != null) {
            imagePager.setAdapter(imageAdapter);

            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // The scale is reset to fitScale only once imageWidth is non-zero, that is,
                    // after an image has been measured.
                    currentIndex = position;

                    // ページが切り替わったら画像サイズを初期化
                    if (ScaleGestureImageView.imageWidth != 0) {
                        ScaleGestureImageView.scale =
                                ScaleGestureImageView.fitScale;
                    }
                    // Because getItemPosition returns POSITION_NONE, this destroys and re-creates
                    // every page, which returns views to the cache and reloads each image with a
                    // new progress dialog at the reset scale.
                    imageAdapter.notifyDataSetChanged();

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        prevButton = (ImageView) view.findViewById(R.id.prevButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);

        // テキスト・ボタン類はを設定を反映する
        // データ自体が無くても作ってから不可視にする形を取る
        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        // A null message leaves the layout's own text; updateLayoutVisibility then hides the
        // message area.
        String message = imageDetail.dialogInfo.message;
        if (message != null) messageTextView.setText(message);

        Button okButton = (Button) view.findViewById(R.id.okButton);
        String okText = imageDetail.dialogInfo.okButtonName;
        // A null label leaves the button with no listener; updateLayoutVisibility then hides it,
        // as it does for an empty label.
        if (okText != null) {
            okButton.setText(okText);
            // ボタン押下で確認ダイアログを表示する
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(true);
                }
            });
        }

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        String cancelText = imageDetail.dialogInfo.cancelButtonName;
        if (cancelText != null) {
            cancelButton.setText(cancelText);
            // ボタン押下で確認ダイアログを表示する
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(false);
                }
            });
        }

        updateLayoutVisibility(view);
        return view;
    }

    /**
     * OK maps to STATUS_OK and its label, cancel to STATUS_CANCEL and its label; the dialog text
     * includes that label, and one listener instance serves both dialog buttons.
     */
    private void showConfirmDialog(boolean isOk) {

        String buttonTitle;
        int mode;
        if (isOk) {
            buttonTitle = imageDetail.dialogInfo.okButtonName;
            mode = ReceiptImageRequest.STATUS_OK;
        } else {
            buttonTitle = imageDetail.dialogInfo.cancelButtonName;
            mode = ReceiptImageRequest.STATUS_CANCEL;
        }
        ImageConfirmListener fragment = new ImageConfirmListener(buttonTitle, mode);
        ModalActivity.showDialogWithNegative(getActivity(),
                getString(R.string.histroy_details_image_alert, buttonTitle),
                R.string.closeOk, fragment,
                R.string.close, fragment);
    }

    /**
     * Example: no images, message present, OK label "Send" and an empty cancel label give a hidden
     * image area, a message area weighted 10, a hidden cancel button and a visible button bar.
     */
    private void updateLayoutVisibility(View rootView) {

        // 画像情報が無い場合は上部を非表示にして下部のメッセージを表示する
        if (imageDetail.dialogInfo.bodyImages == null) {
            rootView.findViewById(R.id.imageLayout).setVisibility(View.GONE);
            if (imageDetail.dialogInfo.message != null) {
                // メッセージ領域をweightで広げる
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                // The weight lets the message area take the space left by the hidden image area.
                params.weight = 10;
                rootView.findViewById(R.id.scrollView1).setLayoutParams(params);
            }
        }

        // メッセージ文字列がnullの場合文字部分は無いものとする時の表示制御
        if (imageDetail.dialogInfo.message == null) {
            rootView.findViewById(R.id.scrollView1).setVisibility(View.GONE);
        }

        // ボタン文字列が空の場合の処理
        if (TextUtils.isEmpty(imageDetail.dialogInfo.okButtonName)) {
            rootView.findViewById(R.id.okButton).setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(imageDetail.dialogInfo.cancelButtonName)) {
            rootView.findViewById(R.id.cancelButton).setVisibility(View.GONE);
        }
        // The whole button bar is hidden only when both labels are null or empty.
        if (TextUtils.isEmpty(imageDetail.dialogInfo.okButtonName) && TextUtils.isEmpty(imageDetail.dialogInfo.cancelButtonName)) {
            rootView.findViewById(R.id.buttonLayout).setVisibility(View.GONE);
        }
    }

    /**
     * With three images, index 0 hides prev using the blank animation and fades next in, index 2
     * shows prev and hides next, and index 1 shows both. With a null image list only the prev
     * button is updated.
     */
    private void updateNavButtons() {

        // 画像切替のナビゲーションボタンを表示する
        // インデックスが境界線の時の表示対応をする

        prevButton.setVisibility(currentIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        prevButton.startAnimation(currentIndex == 0 ? blankAnimation : fadeInAnimation);

        // 次へボタンを配置
        if (imageDetail.dialogInfo.bodyImages != null) {
            // 境界線ではインデックス片側では存在しないボタン類は表示しない
            nextButton.setVisibility(currentIndex ==
                    (imageDetail.dialogInfo.bodyImages.size() - 1) ? View.INVISIBLE : View.VISIBLE);

            nextButton.startAnimation(currentIndex ==
                    (imageDetail.dialogInfo.bodyImages.size() - 1) ? blankAnimation : fadeInAnimation);
        }
    }

    /**
     * Dismissing first leaves at most one progress dialog on screen from this field; the field
     * then points to the new dialog, which later dismiss calls act on.
     */
    private void replaceProgressDialog(Fragment fragment, String message) {
        // 表示中のプログレスを閉じてから新しく表示する
        if (this.progressDialog != null) progressDialog.dismiss();
        progressDialog = new app.dialog.ProgressDialog(fragment, message);
        progressDialog.showDialog();
    }

    /**
     * destroyItem parks removed page views in viewArray, and instantiateItem takes from its front
     * before inflating a new one.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<View> viewArray;

        public ImagePagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.viewArray = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // Only called after the adapter was attached, which happens only for a non-null image
            // list.
            int countPage = imageDetail.dialogInfo.bodyImages.size();
            // An empty list still reports one page. instantiateItem then adds a view without loading any image.
            return countPage == 0 ? 1 : countPage;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so equality is enough.
            return arg0.equals(arg1);
        }

        @Override
        public int getItemPosition(Object object) {
            // コンテンツの変化に対応するためPagerAdapterがViewを取り扱い出来るようにする
            return POSITION_NONE;
        }

        @Override
        @SuppressLint("InflateParams")
        public Object instantiateItem(ViewGroup container, int position) {

            // 破棄されたViewを再利用する
            View v;
            // A reused view still holds its previous image until loadImage replaces it.
            if (viewArray.isEmpty()) {
                v = inflater.inflate(R.layout.view_history_image, null);
            } else {
                // キャッシュで残っているViewを先に使う
                v = viewArray.remove(0);
            }

            // コンテンツデータがある場合に画像を表示する
            if (imageDetail.dialogInfo.bodyImages.size() != 0) {
                // 表示対象を画像切替インデックスから取得する
                ScaleGestureImageView imageView = (ScaleGestureImageView) v.findViewById(R.id.image);
                // Each page that is built replaces the progress dialog before its load starts, so
                // when neighbouring pages load together only the last dialog stays referenced.
                replaceProgressDialog(ReceiptImageFragment.this, getString(R.string.common_getting_data_progress_message));
                // position indexes the image list directly, which holds because the page count
                // equals the list size whenever the list is non-empty.
                imageView.loadImage(ReceiptImageFragment.this, progressDialog, imageDetail.dialogInfo.bodyImages.get(position).imageUrl);
            }

            // 作り直したViewを再度格納しビューページに反映
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
            // 通常のDestroyItem処理の代わりにViewを再利用用に保持する
            viewArray.add((View) object);
        }
    }

    /**
     * Carries the chosen button's label and request status into the dialog callback.
     */
    public class ImageConfirmListener extends Object implements DialogInterface.OnClickListener {

        private final String buttonTitle;
        private final int status;

        public ImageConfirmListener(String buttonTitle, int status) {
            this.buttonTitle = buttonTitle;
            this.status = status;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button sends the request; the dialog is dismissed for every
            // button.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                replaceProgressDialog(ReceiptImageFragment.this, getString(R.string.histroy_details_image_progress, buttonTitle));
                // The incorporate id is looked up from the user data by the slip's head code.
                String incorporateId = CLApplication.instance.getUserData().findIncorporateId(detail.headCode);
                // The item's infoPrice is sent together with the slip, item and status.
                BaseRequest request = new ReceiptImageRequest(incorporateId, detail, imageDetail, status, imageDetail.dialogInfo.infoPrice);
                request.setSilent(true);
                request.execute(new BaseRequest.Listener() {

                    @Override
                    public void onSuccess(BaseRequest request, BaseModel model) {

                        // ProgressDismissall
                        progressDialog.dismiss();

                        // On success the current progress dialog is closed and a completion
                        // message with the button label is shown, with the ModalActivity passed as
                        // its listener.
                        ModalActivity.showDismissableError(getActivity(),
                                getString(R.string.histroy_details_image_completed, buttonTitle),
                                R.string.closeOk, (ModalActivity) getActivity());
                    }

                    @Override
                    public void onError(BaseRequest request, int code, String detail) {

                        // ProgressDismissall
                        progressDialog.dismiss();

                        // On failure the status code and detail text decide whether a network or a
                        // system error is shown.
                        ModalActivity.showNetworkOrSystemError(getActivity(), code, detail);

                    }
                });
            }
            dialog.dismiss();
        }
    }
}
