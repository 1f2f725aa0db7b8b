/*
 * Runs the home tab: a pager of membership cards, one per account entry or a single offline card
 * when there are none, plus a banner carousel, up to four action buttons per card and iBeacon
 * alerts. The shop list comes from the application's user data, and the shown card is saved in the
 * "Home" preferences as a head code plus store code pair so it can be found again in a reloaded
 * list. Two broadcasts drive updates: the primary one reloads the cards and the secondary one
 * refreshes the banners and popups. The static needsRefresh flag defers a reload until onResume or
 * getPreviousFragment when this fragment is not on top. Beacon regions are built once per instance
 * in onCreateView, bound in onResume and unbound in onPause; a region entry fetches a message and
 * shows it in a bottom dialog.
 */
package account.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.constraint.Guideline;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.core.SessionManager;
import app.core.StoreMapFragment;
import app.core.ThemeColors;
import app.api.Account;
import app.api.Banner;
import app.api.BaseModel;
import app.api.InfoNotice;
import app.api.ItemList;
import app.api.Membership;
import app.api.StoreMenuEntry;
import app.api.request.BaseRequest;
import app.api.request.BeaconRequest;
import app.api.session.TaskRunner;
import app.barcode.BarcodeRenderer;
import app.ui.base.BaseFragment;
import app.cargo.booking.CargoBookingFragment;
import app.cargo.booking.DeliveryRequestFragment;
import app.dialog.ConfirmDialog;
import app.dialog.NewsPopupDialog;
import app.dialog.TakeoverLaunchDialog;
import app.coupon.detail.CouponListFragment;
import app.history.HistoryFragment;
import app.notice.NoticeListFragment;
import app.navigation.TabNavigator;
import app.push.registration.PushTokenManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;
import jp.drabelio.android.cl_smart.base.BaloonLayout;
import jp.drabelio.android.cl_smart.base.CustomButton;
import jp.drabelio.android.cl_smart.base.CustomViewPager;
import jp.drabelio.android.cl_smart.base.DownloadableImageView;
import jp.drabelio.android.cl_smart.base.ViewPagerIndicator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements BeaconConsumer so the beacon manager can bind to this fragment in onResume and call
 * onBeaconServiceConnect when the service is ready.
 */
public class HomeFragment extends BaseFragment implements BeaconConsumer {

  /**
   * Fallback card index, used when no saved selection matches an entry in the current list.
   */
  public static final int DEFAULT_INDEX = 0;
  /**
   * Preferences file and keys that hold the head code and store code of the last card shown;
   * saveInitialShop writes them and getInitialShopIndex reads them.
   */
  private static final String PREFS_NAME = "Home";
  private static final String KEY_COMPANY = "intial.company";
  private static final String KEY_SHOP = "intial.shop";
  /**
   * Told the result of each beacon message request in loadShopDetail; every call is guarded by a
   * null check, so it may stay unset.
   */
  private HomeListener listener;

  /**
   * When true, onCreate skips push registration and both broadcast handlers do nothing.
   */
  private boolean hidden;

  private CustomViewPager statusPager;
  private ImageView prevButton;
  private ImageView nextButton;
  /**
   * The fade-in comes from a resource, while the fade-out below animates alpha from 0 to 0, so an
   * arrow being hidden stays fully transparent while its animation runs.
   */
  private Animation fadeInAnimation;
  private AlphaAnimation fadeOutAnimation;
  private CustomViewPager bannerPager;
  private ViewPagerIndicator bannerIndicator;
  private StatusAdapter statusAdapter;
  private BannerAdapter bannerAdapter;
  /**
   * Keeps the swipe hint to one showing per fragment instance, although showBalloonHint is called
   * from onResume and from every card bind.
   */
  private Boolean balloonShown = false;
  /**
   * True means the member-info block is shown and the shop-info block and phone button are hidden;
   * the switch sets it to the negation of its checked state.
   */
  private boolean compact = true;
  /**
   * Card index used by callSelectedShop and by onActivityResult; onPageSelected sets it together
   * with selectedIndex.
   */
  private int currentPosition = 0;
  private final int ZERO_INDEX = 0;
  private final int ONE_INDEX = 1;
  /**
   * Limits the news popup to one showing per instance; onCreate resets it.
   */
  private boolean popupShown = false;
  /**
   * Set when a banner sync starts and cleared by onSecondaryBroadcast; banner taps are ignored
   * while it is true.
   */
  private boolean loadingBanners = false;
  private Banner beaconMessage = null;
  private BeaconManager beaconManager = null;

  /**
   * Fills the base-fragment fields for the two broadcast actions and the title, icon and
   * right-item text resources.
   */
  public HomeFragment() {

    primaryAction = CLApplication.ACTION_USER_DATA;
    secondaryAction = CLApplication.ACTION_TOPNEWS;
    titleRes = R.string.home_title;
    iconResId = R.drawable.reload2;
    rightTextRes = R.string.menu;
    popupShown = false;
    showingGuide = false;
  }

  public boolean getHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * Read once in onResume, where it starts an asynchronous data load and is then reset.
   */
  private boolean forceReload;

  public boolean getForceReload() {
    return forceReload;
  }

  public void setForceReload(boolean forceReload) {
    this.forceReload = forceReload;
  }

  /**
   * Moving to another screen saves the card now showing so it is selected again on return; no next
   * fragment is supplied.
   */
  @Override
  public BaseFragment getNextFragment(boolean isNext) {
    saveCurrentSelection();
    return null;
  }

  /**
   * Coming back with a pending refresh rebuilds the card adapter and reloads. When a page index
   * was requested, shops is pointed at the new entries and selectedIndex at that index first, so
   * reloadShops takes the entry at that index as the previous shop and finds the same head and
   * store codes in the new list. For example, a requested index of 2 selects the entry that is
   * third in the new list.
   */
  @Override
  public BaseFragment getPreviousFragment(boolean isPrevious) {
    if (needsRefresh) {
      needsRefresh = false;
      statusAdapter = new StatusAdapter(inflater);
      statusPager.setAdapter(statusAdapter);
      // The card a screen asked for (a shop added by QR) is an index in the new list.
      if (CLApplication.instance.getPageIndex() != -1) {
        selectedIndex = CLApplication.instance.getPageIndex();
        shops = CLApplication.instance.getUserData().entries;
      }
      reloadShops();
    }
    return null;
  }

  /**
   * Detaching and reattaching the fragment destroys and recreates its view, so onCreateView runs
   * again and reads shops, the saved selection and the banners afresh.
   */
  public void rebuildView() {
    getActivity()
        .getSupportFragmentManager()
        .beginTransaction()
        .detach(this)
        .attach(this)
        .commit();
  }

  /**
   * Push registration runs only on a first creation of a visible instance, not on recreation from
   * saved state. The update guide is shown once, tracked by an application flag, and is started
   * with request code 0, which onActivityResult handles. showingGuide tells onCreateView to leave
   * the shop modal and update prompt to onActivityResult.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if ((!hidden) && (savedInstanceState == null)) {
      PushTokenManager pushTokenManager = new PushTokenManager();
      pushTokenManager.checkRegistration();
    }
    popupShown = false;
    loadingBanners = false;
    loadInitialData();

    // Baseline company code for onSecondaryBroadcast, which keeps the banner position only while
    // the current code still equals this value.
    lastCompany = CLApplication.instance.getCurrentCode();
    //ダイアログ
    if(!CLApplication.instance.isUpdateGuideShown()){
      showingGuide = true;
      CLApplication.instance.setUpdateGuideShown(true);
      UpdateInfoGuideFragment dialog = new UpdateInfoGuideFragment();
      ModalActivity.startForResult(getActivity(), dialog, 0);
    }
  }

  /**
   * Reload button: shows progress and refreshes user data from the server. loadBanners and
   * rebuildView run at once and do not wait for the refresh; the refresh callback then updates the
   * cards or, when there were no shops, rebuilds the tabs through backToMenu.
   */
  @Override
  public void onLeftItemsClick() {
    showProgress(R.string.common_getting_data_progress_message);

    SessionManager sessionManager = CLApplication.instance.getSettingsStore();
    sessionManager.refreshUserData(new SessionManager.Callback() {

      @Override
      public void onSuccess(BaseModel response) {
        requestClose();

        // The test uses the list held before the refresh, so a screen that had cards swaps in the
        // new entries and clears the badge on every tab.
        if (shops.size() > 0) {
          TabNavigator navigator = getNavigator();
          shops = CLApplication.instance.getUserData().entries;
          statusAdapter.notifyDataSetChanged();
          for (int index = 0; index < navigator.getTabs().length; index++) {
            navigator.setTabBadgeVisible(index, false);
          }
        } else {
          backToMenu();
        }
      }

      @Override
      public void onError(int errorCode, String message) {
        requestClose();
        // Only error code 3 shows the authentication error dialog; any other error just closes the
        // progress indicator.
        if (errorCode == 3) {
          ConfirmDialog dialog = new ConfirmDialog(HomeFragment.this,
              R.string.account_auth_error_title);
          dialog.setMessageOrRes(R.string.account_auth_error_message_reload,
              message);
          dialog.showDialog();

        }
      }
    });
    loadBanners();
    rebuildView();
  }

  @SuppressWarnings("deprecation")

  @Override
  public void onRightItemsClick() {

    // The sub menu is opened for the selected card only; with no shops nothing is pushed.
    SubMenuFragment subMenuFragment = new SubMenuFragment();
    if (shops != null && shops.size() > 0) {
      subMenuFragment.setMenuData(shops.get(selectedIndex));
      pushFragment(subMenuFragment);

    }
  }

  private LayoutInflater inflater;

  /**
   * Current account entries, one per card. An empty list means the offline card and the offline
   * branches in the adapter and button binding.
   */
  private ArrayList<Account.Entry> shops;

  private ArrayList<StoreMenuEntry> bannerItems;

  /**
   * Index of the selected card in shops, set from the saved selection, page changes, a requested
   * page index and reloadShops.
   */
  private int selectedIndex;
  private String lastCompany;

  /**
   * True while the update guide modal opened in onCreate is pending; onActivityResult clears it.
   */
  private boolean showingGuide;

  private Button beginButton;
  private TextView beaconTitleView;
  private TextView beaconMessageView;
  private TextView beaconCloseView;

  /**
   * These three flags hold only the first enter, exit and range event after each scan start;
   * stopBeaconScan sets all of them back to false.
   */
  private Boolean beaconEntered = false;
  private Boolean beaconExited = false;
  private Boolean beaconRanged = false;
  private Boolean beaconsRegistered = false;
  /**
   * Static, so it is shared by every instance. setNeedsRefresh and onPrimaryBroadcast set it;
   * onResume and getPreviousFragment clear it when they reload.
   */
  private static boolean needsRefresh;
  /**
   * One region per shop that qualifies for beacons. A non-empty list is what makes onResume bind
   * and onPause unbind the beacon service.
   */
  private ArrayList<Region> beaconRegions = new ArrayList<Region>();
  /**
   * Holds the region built last; startBeaconScan starts that one, and stopBeaconScan reuses this
   * field as its loop variable.
   */
  private Region beaconRegion = null;
  /**
   * Layout string handed to the BeaconParser that onCreateView adds to the beacon manager.
   */
  private static final String beaconLayout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";
  /**
   * Handler bound to the looper of the thread that constructs the fragment; showBeaconAlert posts
   * its dialog work through it.
   */
  private final Handler handler = new Handler();

  public static void setNeedsRefresh(boolean value) {
    needsRefresh = value;
  }

  /**
   * Builds the view and fills the banner carousel and card pager, sizes the pager, binds the
   * buttons of the selected card, sets up beacon regions once, and wires the compact/expanded
   * switch. It also shows the shop modal and update prompt after a logout, unless the update guide
   * is open. Because rebuildView recreates the view, all of this runs again on each reload.
   */
  @SuppressLint("MissingPermission")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);
    this.inflater = inflater;
    View view = inflater.inflate(R.layout.fragment_home, container, false);

    fadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
        R.anim.fade_in_out);
    fadeOutAnimation = new AlphaAnimation(0.0f, 0.0f);

    // The card shown first is the saved head and store pair if it is still in the list, otherwise
    // index 0.
    shops = CLApplication.instance.getUserData().entries;
    selectedIndex = getInitialShopIndex();

    bannerPager = (CustomViewPager) view.findViewById(R.id.carouselViewPager);
    bannerAdapter = new BannerAdapter(inflater);
    // The carousel needs at least one banner to be visible, while the dots indicator below needs
    // more than one.
    bannerPager
        .setVisibility(((bannerItems.size() >= 1) ? View.VISIBLE : View.INVISIBLE));
    bannerPager.setAdapter(bannerAdapter);
    bannerPager.setCurrentItem(ZERO_INDEX);
    // The page is recorded only when scrolling settles to idle. The adapter's position, which
    // banner taps read, therefore follows the page where the user stopped, not every page passed
    // on the way.
    bannerPager
        .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

          @Override
          public void onPageScrollStateChanged(int state) {
            int bannerId = (bannerPager.getCurrentItem());
            if (state == ViewPager.SCROLL_STATE_IDLE) {

              bannerIndicator.setCurrentPosition(bannerId);
              bannerAdapter.setPosition(bannerId);
            }
          }

          @Override
          public void onPageScrolled(int position, float progress,
              int progressInt) {
          }

          @Override
          public void onPageSelected(int position) {
          }
        });
    bannerIndicator = (ViewPagerIndicator) view
        .findViewById(R.id.carouselPagerIndicator);
    bannerIndicator.setCount(bannerAdapter.getCount());
    bannerIndicator.setVisibility(((bannerItems.size() > 1) ? View.VISIBLE
        : View.INVISIBLE));
    if (bannerItems != null && bannerItems.size() > 0) {
      bannerIndicator.setCurrentPosition(ZERO_INDEX);
    }

    statusPager = (CustomViewPager) view.findViewById(R.id.statusViewPager);
    statusAdapter = new StatusAdapter(inflater);
    statusPager.setAdapter(statusAdapter);
    statusPager.setCurrentItem(selectedIndex);
    // A page change updates the selection, the arrows and the four card buttons. selectShopAt
    // returns true only when the new card's head code differs from the current code, and then a
    // full reload follows; moving between two stores of the same company does not reload.
    statusPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int index) {
        selectedIndex = index;
        currentPosition = index;
        updateArrows();
        // The card buttons are the selected store's (another store of the same company has its own).
        bindCardButtons(getView(), index);
        if (selectShopAt(index)) {
          onLeftItemsClick();
        }
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {

      }

      @Override
      public void onPageScrollStateChanged(int arg0) {

      }
    });
    // Sizes the pager once, after its first layout: full measured width and a height of 0.65 times
    // that width, e.g. a width of 1000 px gives 650 px. Removing the listener sits in finally, so
    // it runs once even when setting the parameters throws.
    statusPager.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {
            try {
              float width = 1.0f;
              float height = 0.65f;
              ViewGroup.LayoutParams params = statusPager
                  .getLayoutParams();
              params.width = (int) (statusPager.getMeasuredWidth() * width);
              params.height = (int) (statusPager.getMeasuredWidth() * height);
              statusPager.setLayoutParams(params);
            } catch (Exception ignore) {
              ignore.printStackTrace();
            } finally {
              removeListener();
            }
          }

          @SuppressWarnings("deprecation")
          public void removeListener() {

            // The listener removal method was renamed in Jelly Bean; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              statusPager.getViewTreeObserver()
                  .removeOnGlobalLayoutListener(this);
            } else {
              statusPager.getViewTreeObserver()
                  .removeGlobalOnLayoutListener(this);
            }
          }
        });
    currentPosition = selectedIndex;
    prevButton = (ImageView) view.findViewById(R.id.prevButton);
    nextButton = (ImageView) view.findViewById(R.id.nextButton);
    updateArrows();
    bindCardButtons(view, selectedIndex);

    // Beacon setup needs at least one shop, since the regions are built from store data.
    if(shops.size() >0){
      // iBeacon
      beaconManager = BeaconManager.getInstanceForApplication(getActivity());
      beaconManager.getBeaconParsers().add(
          new BeaconParser().setBeaconLayout(beaconLayout));

      // Regions are built once per instance; the flag keeps a view rebuilt by rebuildView from
      // adding the same regions a second time.
      if(!beaconsRegistered){
        Boolean isIbeaconShop = false;
        for(int i =0; i < shops.size(); i++) {
          // A shop qualifies when its beacon flag is "1" and its UUID string has at least 36
          // characters, the length of a hyphenated UUID.
          if ((shops.get(i).store.beaconFlag.equals("1"))&&(shops.get(i).store.uuid != null) &&(shops.get(i).store.uuid.length() >= 36)) {
            isIbeaconShop = true;
            break;
          }
        }
        if(isIbeaconShop){
          // Only when some shop qualifies does it ask to turn on Bluetooth (request code 1) and
          // ask for fine location permission (request code 1000) if it is not yet granted.
          BluetoothAdapter mBluetoothAdapter =
              BluetoothAdapter.getDefaultAdapter();
          if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
          }

          if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
          }
        }

        for (int i = 0; i < shops.size(); i++) {
          if ((shops.get(i).store.beaconFlag.equals("1"))&&(shops.get(i).store.uuid != null)&&(shops.get(i).store.uuid.length() >= 36)) {
            Identifier parsedUid = Identifier.parse(shops.get(i).store.uuid);
            // Major is the application company code and minor the store code, both parsed as
            // integers, so leading zeros drop, e.g. store code "0012" becomes minor 12. A
            // non-numeric code throws NumberFormatException here.
            Identifier major = Identifier.parse(String.valueOf(Integer.parseInt(CLApplication.instance.getCompanyCode())));
            Identifier minor = Identifier.parse(String.valueOf(Integer.parseInt(shops.get(i).store.storeCode)));
            // The region id includes the list index, so each qualifying shop has a distinct id.
            beaconRegion = new Region("ibeaconID" + i, parsedUid,major,minor);
            beaconRegions.add(beaconRegion);

            startBeaconScan();
          }
        }
        beaconsRegistered = true;
      }

    }

    // Sets the application's current code to the head code of the card shown first.
    selectShopAt(selectedIndex);

    // The shop modal and update prompt are shown here only if the guide modal was not opened;
    // otherwise onActivityResult shows them after it returns.
    if (SessionManager.loggedOutFlag && ! showingGuide) {
      SessionManager.loggedOutFlag = false;
      showShopModal(selectedIndex);
      showVersionUpdate();
    }

    // The switch starts unchecked, which matches compact being true; its thumb is tinted with the
    // theme's primary color on Jelly Bean and later.
    Switch switcher = (Switch) view.findViewById(R.id.switch1);
    switcher.setChecked(false);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      tintDrawable(switcher.getThumbDrawable(), CLApplication.getColorConfig().getColor0());
    }
    switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @SuppressLint("RestrictedApi")
      @Override
      public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Applies the new mode to every card view the pager now holds, not only the visible one.
        // It swaps the info blocks and the phone button, resizes the two name views within the
        // auto-size range for the mode, and moves the guidelines. Each card's exceptions are
        // caught so one card cannot stop the others.
        HomeFragment.this.compact = !isChecked;
        for (int i = 0; i < statusPager.getChildCount(); i++) {
          try {
            View memberInfoInclude = statusPager
                .getChildAt(i)
                .findViewById(R.id.memberInfoInclude);
            memberInfoInclude.setVisibility(compact ? View.VISIBLE
                : View.GONE);
            View shopInfoInclude = statusPager
                .getChildAt(i)
                .findViewById(R.id.shopInfoInclude);
            shopInfoInclude.setVisibility(compact ? View.GONE
                : View.VISIBLE);

            View telButton = statusPager
                .getChildAt(i)
                .findViewById(R.id.telephoneButton);
            telButton.setVisibility(compact ? View.GONE
                : View.VISIBLE);
          } catch (Exception ignore) {
            ignore.printStackTrace();
          }

          // The auto-size ceiling is the larger font dimension in compact mode and the other one
          // when expanded; the floor is always font_size_t.
          int textSizeMax = 0;

          if (compact) {
            textSizeMax = getResources().getDimensionPixelSize(
                R.dimen.font_size_2l);
          } else {
            textSizeMax = getResources().getDimensionPixelSize(
                R.dimen.font_size_ls);
          }

          AppCompatTextView headName = (AppCompatTextView) statusPager
              .getChildAt(i)
              .findViewById(R.id.copamyNameTextView);
          headName.setAutoSizeTextTypeUniformWithConfiguration(
              getResources().getDimensionPixelSize(R.dimen.font_size_t),
          textSizeMax, 1, android.util.TypedValue.COMPLEX_UNIT_PX);
          headName.setGravity(compact ? Gravity.CENTER
              : Gravity.CENTER_VERTICAL | Gravity.LEFT);
          AppCompatTextView storeName = (AppCompatTextView) statusPager
              .getChildAt(i)
              .findViewById(R.id.shopNameTextView);
          storeName.setAutoSizeTextTypeUniformWithConfiguration(
              getResources().getDimensionPixelSize(R.dimen.font_size_t),
              textSizeMax, 1, android.util.TypedValue.COMPLEX_UNIT_PX);
          storeName.setGravity(compact ? Gravity.CENTER
              : Gravity.CENTER_VERTICAL | Gravity.LEFT);
          try {
            Guideline guide = (Guideline)statusPager.getChildAt(i).findViewById(R.id.BasicShopInfoBottomGuideLine);
            // Compact puts the bottom guideline at 40% and the centre one at half of that, 20%;
            // expanded gives 30% and 15%.
            float percent = 0.4f;
            if(compact != true){
              percent =0.3f;
            }
            guide.setGuidelinePercent(percent);
            guide = (Guideline)statusPager.getChildAt(i).findViewById(R.id.BasicShopInfoCenterGuideLine);
            guide.setGuidelinePercent((float)percent*0.5f);
          } catch (Exception ignore) {
          }

        }
      }
    });
    return view;

  }

  /**
   * Saves the card on screen, then unbinds from the beacon service under the same conditions
   * onResume used to bind.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveCurrentSelection();
    if (beaconRegions.size() > 0) {
      if (beaconManager.getScheduledScanJobsEnabled()) {
        beaconManager.unbind(this);
      }
    }

  }

  /**
   * Starts from every banner in the application's list, not filtered by company;
   * onSecondaryBroadcast later narrows the list to the current company.
   */
  private void loadInitialData() {
    bannerItems = CLApplication.instance.getBannerList().items;
    loadBanners();
  }

  /**
   * Marks banners as loading and starts a sync whose callbacks do nothing; the flag is cleared
   * when the secondary broadcast arrives.
   */
  private void loadBanners() {
    loadingBanners = true;
    TaskRunner taskRunner = new TaskRunner();
    taskRunner.syncBanners(new TaskRunner.Callback() {
      @Override
      public void onSuccess() {
      }

      @Override
      public void onFailure() {
      }
    });

  }

  /**
   * Routes a banner tap: type 2 sends the item id as an argument to the first tab holding a notice
   * list, type 3 to the first tab holding a coupon list. Any other type does nothing, and this
   * method does not switch tabs itself.
   */
  public void handleBannerClick(String itemId, int type) {
    TabNavigator tabNavigator = getNavigator();
    for (int index = 0; index < tabNavigator.getTabs().length; index++) {
      TabNavigator.Tab tab = tabNavigator.getTabs()[index];
      for (BaseFragment fragment : tab.getFragments()) {
        switch (type) {
          case 2:
            if (fragment instanceof NoticeListFragment) {
              tabNavigator.setTabArgument(index, itemId);
              return;
            }
            break;
          case 3:
            if (fragment instanceof CouponListFragment) {
              tabNavigator.setTabArgument(index, itemId);
              return;
            }
        }
      }
    }
  }

  private void reloadShops() {
    // The previously selected entry is taken before the list is replaced so the same head and
    // store codes can be located in the new list; if neither is found (or no entry was shown, as on
    // the offline page) the selection falls back to 0.
    Account.Entry previousShop = (selectedIndex < shops.size()) ? shops.get(selectedIndex) : null;
    // Replaces the list with the application's current entries; every later step in this method
    // works on the new list.
    shops = CLApplication.instance.getUserData().entries;
    selectedIndex = 0;
    if (shops.size() > selectedIndex) {
      if (previousShop != null && previousShop.head.headCode != null &&
          previousShop.store.storeCode != null) {
        for (int i = 0; i < shops.size(); i++) {
          Account.Entry shop = shops.get(i);
          if (previousShop.head.headCode.equals(shop.head.headCode) &&
              previousShop.store.storeCode.equals(shop.store.storeCode)) {
            selectedIndex = i;
            break;
          }
        }
      }
    }
    // The adapter reports every page as changed, so all card views are rebuilt from the new list.
    statusAdapter.notifyDataSetChanged();
    statusPager.setCurrentItem(selectedIndex, false);
    // The same selected page fires no page change, so the arrows are set here for the new list.
    updateArrows();
    // Points the current code at the selected card's head code, then resets the notice, coupon and
    // question company codes to the company code.
    selectShopAt(selectedIndex);
    resetListCompanyCodes();
  }

  /**
   * Sets the notice, coupon and question list company codes to the application's company code, so
   * those lists start from the company default.
   */
  private void resetListCompanyCodes() {
    CLApplication application = CLApplication.instance;
    application.setNoticeCompanyCode(application.getCompanyCode());
    application.setCouponCompanyCode(application.getCompanyCode());
    application.setQuestionCompanyCode(application.getCompanyCode());
  }

  /**
   * Static, so the barcode of the card shown first can be rendered as EAN-13 at the barcode view's
   * size before this fragment exists. It does nothing when there are no entries or the saved index
   * is out of range.
   */
  public static void preloadBarcode() {
    int index = getInitialShopIndex();
    if (CLApplication.instance.getUserData().entries != null
        && CLApplication.instance.getUserData().entries.size() > index) {
      BarcodeRenderer.renderEan13(CLApplication.instance.getUserData().entries.get(index).barcode,
          BarcodeView.getBarcodeWidth(), BarcodeView.getBarcodeHeight());
    }
  }

  /**
   * Finds the saved head and store pair in the entries, but only when the account mode preference
   * is "0"; in any other mode the list stays empty and the result is 0. A full loop without a
   * match ends with index equal to the size, which maps to 0. Example: saved codes H and "0003"
   * with entries [(H,"0001"), (H,"0003")] give 1.
   */
  private static int getInitialShopIndex() {
    SharedPreferences pref = CLApplication.instance
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String code = pref.getString(KEY_COMPANY, null);
    String shopcode = pref.getString(KEY_SHOP, null);
    ArrayList<Account.Entry> lst = new ArrayList<Account.Entry>();
    if(CLApplication.instance.getSettingsStore().getPref(SessionManager.KEY_ACCOUNT_MODE).equals("0")){
      lst = CLApplication.instance.getUserData().entries;
    }
    int index = DEFAULT_INDEX;
    if (code != null && shopcode != null) {
      for (index = DEFAULT_INDEX; index < lst.size(); index++) {
        Account.Entry shop = lst.get(index);
        if (code.equals(shop.head.headCode) && shopcode.equals(shop.store.storeCode)) {
          break;
        }
      }
    }
    return (index == lst.size()) ? DEFAULT_INDEX : index;
  }

  /**
   * Saves the pager's current page, which can differ from selectedIndex after reloadShops has set
   * the page directly.
   */
  private void saveCurrentSelection() {
    int index = statusPager.getCurrentItem();
    saveInitialShop(index);
  }

  /**
   * Does nothing unless logged in. An index past the current entries, e.g. after a shop was
   * removed on the server, throws IndexOutOfBoundsException, and the method tries again with index
   * 0.
   */
  private void saveInitialShop(int index) {
    if (!CLApplication.instance.getSettingsStore().isLoggedIn()) return;

    try {
      Account.Entry shop = CLApplication.instance.getUserData().entries.get(index);
      CLApplication.instance
          .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit()
          .putString(KEY_COMPANY, shop.head.headCode)
          .putString(KEY_SHOP, shop.store.storeCode)
          .commit();
    } catch (IndexOutOfBoundsException ex) {
      Log.e("HomeFragment", "Invalid initial index. " +
    "Company or shop may be deleted at server.");
      // retrying index 0 on an empty list would recurse forever
      if (index != 0) {
        saveInitialShop(0);
      }
    }
  }

  /**
   * Makes the card's head code the application's current code and returns whether it differed.
   * Example: current code A and a card with head code B returns true. With no shops it returns
   * false and changes nothing.
   */
  private boolean selectShopAt(int index) {
    if (shops.size() > 0) {
      Account.Entry shop = shops.get(index);
      boolean changed = !shop.head.headCode.equals(CLApplication.instance.getCurrentCode());
      CLApplication.instance.setCurrentCode(shop.head.headCode);
      return changed;
    } else {
      return false;
    }
  }

  /**
   * Calls the store of the card at currentPosition, not that of the page whose button was tapped;
   * the two match when the tapped card is the one on screen.
   */
  public void callSelectedShop() {
    Account.Entry shop = shops.get(currentPosition);
    callShop(shop);
  }

  /**
   * Asks for confirmation with the head and store names, then starts ACTION_CALL, which dials
   * directly; the phone button checks call permission before it gets here.
   */
  private void callShop(final Account.Entry entry) {
    ConfirmDialog dialog = new ConfirmDialog(this, null);
    dialog.setMessage(getString(R.string.history_phone_call_alert_format,
        entry.store.headName, entry.store.storeName));
    dialog.setPositiveTextRes(R.string.history_phone_call);
    dialog.setNegativeTextRes(R.string.history_phone_call_cancel);
    dialog.setPositiveListener(new ConfirmDialog.PositiveListener() {

      @Override
      public void onPositive(ConfirmDialog confirm) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + entry.store.storePhone));
        startActivity(callIntent);
      }
    });
    dialog.showDialog();
  }

  /**
   * Banner data arrived: clears the loading flag and shows only banners for the current code. The
   * indicator keeps the adapter's page only when the banner list is not closed and the company is
   * unchanged; otherwise the carousel goes back to page 0 and the new company is recorded. With no
   * banners the pager is removed from the layout.
   */
  @Override
  public void onSecondaryBroadcast(Intent intent) {
    loadingBanners = false;
    if (!hidden) {
      requestClose();

      String company = CLApplication.instance.getCurrentCode();
      bannerItems = CLApplication.instance.getBannerList().itemsByCode(company);
      if (bannerItems.size() > 0) {
        bannerPager.setVisibility(View.VISIBLE);
        bannerAdapter.notifyDataSetChanged();
        bannerIndicator.setCount(bannerAdapter.getCount());
        bannerIndicator.setVisibility((bannerAdapter.getCount() > 1) ? View.VISIBLE
            : View.INVISIBLE);
        if (!CLApplication.instance.getBannerList().closed && lastCompany.equals(company)) {
          bannerIndicator.setCurrentPosition(bannerAdapter.position);
        } else {
          lastCompany = company;
          bannerPager.setCurrentItem(0);
          bannerIndicator.setCurrentPosition(0);
        }

      } else {
        bannerPager.setVisibility(View.GONE);
        bannerIndicator.setVisibility(View.INVISIBLE);

      }
      // The takeover dialog reads the first shop; with no shop (the offline page) it is not shown.
      if (CLApplication.instance.isGeneralPurpose() && !shops.isEmpty()
          && shops.get(ZERO_INDEX).head.takeover.equals("1")) {
        TakeoverLaunchDialog dialog = new TakeoverLaunchDialog(getActivity());
        try {
          dialog.showLaunchDialog();
        } catch (Exception ignore) {
        }

      } else {
        maybeShowNewsPopup();
      }
    }
  }

  /**
   * User data changed: reload at once when this fragment is the navigator's current one, otherwise
   * mark the reload for the next return.
   */
  @Override
  public void onPrimaryBroadcast(Intent intent) {

    if (!hidden) {
      TabNavigator tabNavigator = getNavigator();
      if (tabNavigator.isCurrentFragment(this)) {
        reloadShops();
      } else {
        needsRefresh = true;
      }
    }
  }

  /**
   * On each resume: show the hint, run a forced data load if one was asked for, apply a requested
   * page index, run a pending reload and bind to the beacon service when regions exist.
   */
  @Override
  public void onResume() {
    super.onResume();
    showBalloonHint();
    if (forceReload) {
      forceReload = false;
      // The load's callback is empty; the result arrives through other paths such as the
      // broadcasts.
      CLApplication.instance.loadDataAsync(new CLApplication.ReadyCallback() {
        @Override
        public void onReady(CLApplication application) {
        }
      });
    }

    // A page index of -1 means none requested; any other different value forces the shop list to
    // reload at that page, an index in the new list.
    if (selectedIndex != CLApplication.instance.getPageIndex()
        && CLApplication.instance.getPageIndex() != -1) {
      selectedIndex = CLApplication.instance.getPageIndex();
      shops = CLApplication.instance.getUserData().entries;
      needsRefresh = true;
    }

    if (needsRefresh) {
      needsRefresh = false;
      reloadShops();
    }
    if (beaconRegions.size() > 0) {
      if (beaconManager.getScheduledScanJobsEnabled())
      {
        beaconManager.bind(this);
      }
    }
  }

  /**
   * Registers fresh monitor and range notifiers each time the beacon service connects.
   */
  @Override
  public void onBeaconServiceConnect() {

    // Each resume binds again and so comes here again: the notifiers of the last connection go.
    beaconManager.removeAllMonitorNotifiers();
    beaconManager.removeAllRangeNotifiers();
    beaconManager.addMonitorNotifier(new MonitorNotifier() {
      @Override
      public void didEnterRegion(Region region) {

        // Only the first entry with a non-null first identifier is handled; later entries are
        // ignored until stopBeaconScan clears the flag.
        if (beaconEntered != true) {
          if(region.getId1() !=null){
            beaconEntered = true;
            // The third identifier is the minor set in onCreateView; padding it back to four
            // digits restores the store code, e.g. minor 12 becomes "0012", which is then matched
            // against each shop's store code.
            String targetStoreCode = String.format("%04d",Integer.parseInt(String.valueOf(region.getId3())));

            for (int i = 0; i < shops.size(); i++) {
              if(shops.get(i).store.storeCode.equals(targetStoreCode)){
                loadShopDetail(shops.get(i));
                break;
              }
            }
          }
        }
      }

      @Override
      public void didExitRegion(Region region) {
        if (beaconExited != true) {
          beaconExited = true;
        }
      }

      @Override
      public void didDetermineStateForRegion(int state, Region region) {
      }
    });

    beaconManager.addRangeNotifier(new RangeNotifier() {
      @Override
      public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
          Region region) {
        // Marks that a non-empty range result arrived; the loop body only sets the flag and leaves
        // after the first beacon.
        if (beaconRanged != true && beacons != null &&!beacons.isEmpty()) {
            for (Beacon iterator : beacons) {
              beaconRanged = true;
              break;
            }
        }
      }
    });
  }

  /**
   * Starts monitoring and ranging of the region built last and sets the foreground scan to 10 ms
   * with no pause between scans. The library measures these periods in milliseconds, and
   * updateScanPeriods applies them.
   */
  private void startBeaconScan() {
    try {
      beaconManager.startMonitoringBeaconsInRegion(beaconRegion);
      beaconManager.startRangingBeaconsInRegion(beaconRegion);
      beaconManager.setForegroundScanPeriod(10L);
      beaconManager.setForegroundBetweenScanPeriod(0L);
      beaconManager.updateScanPeriods();

    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops monitoring and ranging every stored region, leaves beaconRegion at the last one, and
   * sets the three event flags back to false.
   */
  private void stopBeaconScan() {
    try {
      for(int i = 0; i < beaconRegions.size(); i++) {
        beaconRegion = beaconRegions.get(i);
        beaconManager.stopMonitoringBeaconsInRegion(beaconRegion);
        beaconManager.stopRangingBeaconsInRegion(beaconRegion);
      }

      beaconEntered = false;
      beaconExited = false;
      beaconRanged = false;

    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean bindService(Intent arg0, ServiceConnection arg1, int arg2) {
    return false;
  }

  @Override
  public Context getApplicationContext() {
    return null;
  }

  @Override
  public void unbindService(ServiceConnection arg0) {
  }


  /*_____________________________________________________________
                    ビーコンアラート表示
  ____________________________________________________________*/
  public void loadShopDetail(Account.Entry shop) {
    // Fetches the beacon message for the entered shop. On success the response, cast to Banner,
    // goes to the listener and to the alert; on error only the listener hears of it.
    BeaconRequest request =  new BeaconRequest(shop);
    request.execute(new BaseRequest.Listener() {
      @Override
      public void onSuccess(BaseRequest request, BaseModel response) {
        if (listener != null) {
          listener.onSuccess(response);
        }
        beaconMessage = (Banner)response;
        showBeaconAlert(beaconMessage.title,beaconMessage.content,
            beaconMessage.buttonText,beaconMessage.url);
      }

      @Override
      public void onError(BaseRequest request, int errorCode, String message) {
        if (listener != null) {
          listener.onError(errorCode, message);
        }
      }
    });
  }

  /**
   * The new thread only posts to the handler, so the dialog is built on the handler's thread.
   * Scanning stops first, so no further entries are handled while the alert is up. The dialog sits
   * at the bottom at full width, with a transparent background and no dimming; its button opens
   * the message URL and its close text dismisses it. Any exception shows a short error toast
   * instead.
   */
  private void showBeaconAlert(final String iBeaconTitle, final String iBeaconMessage, final String iBeaconButton, final String iBeaconUrl) {

    new Thread(new Runnable() {
      public void run() {

        handler.post(new Runnable() {
          public void run() {

            try {
              stopBeaconScan();

              Dialog beaconDialog = new Dialog(getActivity());
              beaconDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
              beaconDialog.setContentView(R.layout.layout_bottom_sheet);
              beginButton = (Button) beaconDialog.findViewById(R.id.beginButton);
              beaconTitleView = (TextView) beaconDialog.findViewById(R.id.beaconTextTitle);
              beaconMessageView = (TextView) beaconDialog.findViewById(R.id.beaconMessage);
              beaconCloseView =(TextView) beaconDialog.findViewById(R.id.beaconClose);

              beginButton.setText(iBeaconButton);  //ボタン文言をセット
              beaconTitleView.setText(iBeaconTitle);
              beaconTitleView.setTextColor(CLApplication.getColorConfig().getColor0());
              beaconMessageView.setText(iBeaconMessage);
              beaconMessageView.setTextColor(CLApplication.getColorConfig().getColor0());
              beaconCloseView.setTextColor(CLApplication.getColorConfig().getColor0());
              beginButton.setTextColor(CLApplication.getColorConfig().getColor23OrWhite());

              // The button background is tinted with the theme's primary color, and its text uses
              // color 23 or white.
              tintDrawable(beginButton.getBackground(),CLApplication.getColorConfig().getColor0());

              //タッチリスナーの設定
              beginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(iBeaconUrl));
                  startActivity(i);
                }
              });

              // The window settings are applied after show; the full-width, wrap-height layout and
              // bottom gravity are set on the dialog's window.
              beaconDialog.show();
              beaconDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
              beaconDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
              beaconDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
              beaconDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
              beaconDialog.getWindow().setGravity(Gravity.BOTTOM);

              beaconCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  beaconDialog.dismiss();
                }
              });


            } catch (Exception error) {
              Toast.makeText(getActivity(), "error", Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }).start();


  }




  /**
   * Shows the swipe hint only when there are at least two cards, and once per instance.
   */
  private void showBalloonHint() {

    if (!balloonShown) {
      if (shops.size() > ONE_INDEX) {
        BaloonLayout baloonLayout = (BaloonLayout) getView()
            .findViewById(R.id.baloonLayoutHome);
        TextView balloonView = (TextView) baloonLayout
            .findViewById(R.id.baloonHomeMessageTextView);
        balloonView.setText(R.string.baloon_main_next_message);
        baloonLayout.showBaloon();
        balloonShown = true;
      }
    }
  }


  /**
   * Hides the previous arrow on the first card and the next arrow on the last. Example: with 3
   * shops, position 2 shows previous and hides next; with one shop both are hidden.
   */
  private void updateArrows() {
    if (currentPosition == ZERO_INDEX) {
      prevButton.setVisibility(View.INVISIBLE);
      prevButton.startAnimation(fadeOutAnimation);
    } else {
      prevButton.setVisibility(View.VISIBLE);
      prevButton.startAnimation(fadeInAnimation);
    }
    if (currentPosition == shops.size() - ONE_INDEX) {
      nextButton.setVisibility(View.INVISIBLE);
      nextButton.startAnimation(fadeOutAnimation);
    } else {
      nextButton.setVisibility(View.VISIBLE);
      nextButton.startAnimation(fadeInAnimation);
    }

  }

  /**
   * Only a store code of "0000" opens the store map modal for the card's head code and incorporate
   * id; other cards show nothing.
   */
  private void showShopModal(int index) {
    if (shops.size() > 0) {
      Account.Entry shop = shops.get(index);
      if (shop.store.storeCode.equals("0000")) {
        StoreMapFragment fragment = new StoreMapFragment();
        fragment.setStoreInfo(shop.head.headCode, shop.head.incorporateId);
        ModalActivity.start(getActivity(), fragment);
      }
    }
  }

  /**
   * Offers an update only when the settings store holds a package name. The positive button opens
   * its market details page, catching a missing store app; dismissing by either button calls
   * clearVersionUpdateFlag.
   */
  private void showVersionUpdate() {
    final String packageName = CLApplication.instance.getSettingsStore().getUpdatePackageName();
    if (packageName != null) {
      ConfirmDialog dialog = new ConfirmDialog(this,
          R.string.dialog_title_version_up);
      dialog.setMessageRes(R.string.dialog_message_version_up);
      dialog.setNegativeTextRes(R.string.close);
      dialog.setPositiveTextRes(R.string.dialog_btn_update);
      dialog.setPositiveListener(new ConfirmDialog.PositiveListener() {

        @Override
        public void onPositive(ConfirmDialog confirm) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri
              .parse("market://details?id=" + packageName));
          try {
            startActivity(intent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      dialog.setDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
          CLApplication.instance.getSettingsStore().clearVersionUpdateFlag();
        }
      });
      dialog.showDialog();

    }
  }

  /**
   * Rounded rectangle with radius_10 corners in theme color 3, or in the primary color when color
   * 3 is null.
   */
  public GradientDrawable createInfoBackground() {
    ThemeColors theme = CLApplication.getColorConfig();
    GradientDrawable drawable = new GradientDrawable();
    int defaultColor = theme.getColor0();
    drawable
        .setColor((theme.getColor3() != null) ? theme.getColor3() : defaultColor);
    drawable.setCornerRadius(getResources()
        .getDimension(R.dimen.radius_10));
    return drawable;
  }



  /**
   * Binds the four card buttons for the card at index. All four are hidden first, then the first
   * btnCount are shown with the store's names, types and links, so btnCount must be at most four.
   * Types 0 and 1 open the history and coupon tabs, 2 and 3 open cargo booking and delivery
   * request unless their flag is 2, and any other type goes to openStoreLink.
   */
  @SuppressWarnings("deprecation")
  private void bindCardButtons(View view, final int index) {

    int version = Build.VERSION.SDK_INT;
    // Turns each literal backslash-n in the delivery message into a newline for the dialogs below;
    // with no shops the message is empty.
    final String message = ((shops.size() > 0) ? shops.get(index).store.deliveryMessage : "")
        .replace("\\n", "\n");
    Button[] btns = new Button[4];
    Integer[] buttonIds = new Integer[]{R.id.homeBtn0, R.id.homeBtn1, R.id.homeBtn2, R.id.homeBtn3};
    // Buttons beyond this store's count stay hidden, also when the last bound store had more.
    for (Integer buttonId : buttonIds) {
      view.findViewById(buttonId).setVisibility(View.GONE);
    }
    String[] buttonNames = new String[]{};
    Integer[] buttonTypes = new Integer[]{};
    String[] buttonLinks = new String[]{};

    // With no shops the arrays stay empty, but nothing reads them, since the button loop also
    // requires shops.
    if (shops.size() > 0) {
      buttonNames = new String[]{shops.get(index).store.buttonName0, shops.get(index).store.buttonName1,
          shops.get(index).store.buttonName2, shops.get(index).store.buttonName3};
      buttonTypes = new Integer[]{shops.get(index).store.buttonType0, shops.get(index).store.buttonType1,
          shops.get(index).store.buttonType2, shops.get(index).store.buttonType3};
      buttonLinks = new String[]{shops.get(index).store.buttonLink0, shops.get(index).store.buttonLink1,
          shops.get(index).store.buttonLink2, shops.get(index).store.buttonLink3};
    }
    final Integer[] types = buttonTypes;
    final String[] links = buttonLinks;

    if (shops.size() > 0) {

      for(int i = 0; i < shops.get(index).store.btnCount; i++) {
        btns[i] = (Button) view.findViewById(buttonIds[i]);
        btns[i].setText(buttonNames[i]);

        // Labels longer than six characters use a smaller bold autosize range, 6 to 8 units;
        // shorter ones use 10 to 12, in sp.
        if (btns[i].getText().length() > 6){
          if(version >= Build.VERSION_CODES.O){
            btns[i].setAutoSizeTextTypeUniformWithConfiguration(6,8,1,android.util.TypedValue.COMPLEX_UNIT_SP);
            btns[i].setTypeface(null, Typeface.BOLD);
          }
        }else{
          if(version >= Build.VERSION_CODES.O){
            btns[i].setAutoSizeTextTypeUniformWithConfiguration(10,12,1,android.util.TypedValue.COMPLEX_UNIT_SP);
          }
        }



        btns[i].setVisibility(View.VISIBLE);

        // Each listener captures its own button position, so it reads the type and link of that
        // slot when tapped.
        final int buttonIndex = i;
        btns[i].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if(types[buttonIndex] == 0) {
              openTabOfType(0);

            }else if(types[buttonIndex] == 1){
              // クーポン一覧画面へ遷移

              openTabOfType(1);
            }else if(types[buttonIndex] == 2){
              // A cargo booking flag of 2 shows the delivery message with a close button instead
              // of opening the booking screen.
              if (shops.get(index).store.cargoBookingFlag == 2) {
                final android.app.AlertDialog.OnClickListener closeListener = new android.app.AlertDialog.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                   dialog.cancel();
                  }
                };

                final android.app.AlertDialog.OnCancelListener cancelListener = new android.app.AlertDialog.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                  }
                };
                ModalActivity.showDialog(getActivity(), message,
                        R.string.close, closeListener,cancelListener);
              } else {
                CargoBookingFragment fragment = new CargoBookingFragment();
                // The booking uses the selected card, which onPageSelected sets before it binds
                // the buttons, so it matches the card at index.
                fragment.setBooking(shops.get(selectedIndex));
                ModalActivity.start(getActivity(), fragment);
              }

            }else if(types[buttonIndex] == 3){
              // A delivery flag of 2 likewise shows the delivery message instead of opening the
              // request screen.
              if (shops.get(index).store.deliveryFlag == 2) {
                final android.app.AlertDialog.OnClickListener closeListener = new android.app.AlertDialog.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                  }
                };

                final android.app.AlertDialog.OnCancelListener cancelListener = new android.app.AlertDialog.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                  }
                };
                ModalActivity.showDialog(getActivity(), message,
                        R.string.close, closeListener,cancelListener);
              } else {
                DeliveryRequestFragment fragment = new DeliveryRequestFragment();
                fragment.setReservation(shops.get(selectedIndex));
                ModalActivity.start(getActivity(), fragment);
              }
            }else{
              openStoreLink(HomeFragment.this, types[buttonIndex], links[buttonIndex], shops.get(index));
            }
          }
        });
      }
    }
  }

  /**
   * Opens the link of a card button or menu entry: type 4 is the page itself, type 5 the store map
   * with the store's codes as its query; other types open nothing.
   */
  static void openStoreLink(BaseFragment fragment, int type, String link, Account.Entry shop) {
    if (type == 4) {
      // A link that URLUtil does not accept shows a fixed alert with one dismiss button instead of
      // opening a page.
      if (! URLUtil.isValidUrl(link)) {
        AlertDialog.Builder alertDialog =
           new AlertDialog.Builder(fragment.getActivity());

        alertDialog.setTitle("URL\u304c\u4e00\u6642\u7684\u306b\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u306a\u304f\u306a\u3063\u3066\u3044\u307e\u3059");
        alertDialog.setMessage("\u304a\u624b\u6570\u3067\u3059\u304c\u5f53\u30d6\u30e9\u30f3\u30c9\u306e\u5e97\u8217\u3078\u304a\u554f\u3044\u5408\u308f\u305b\u304f\u3060\u3055\u3044");

        alertDialog.setPositiveButton(R.string.closeOk, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
          }
        });
        alertDialog.create().show();
      }else{
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        fragment.startActivity(intent);
      }
    }else if(type == 5) {
        // The query carries the application's company code, not the card's head code, plus the
        // store code and incorporate id, e.g. link L gives
        // "L?headcode=C&storecode=0012&incorporateid=I".
        String data = link + "?" + "headcode=" + CLApplication.instance.getCompanyCode() + "&" +
                "storecode=" + shop.store.storeCode + "&" +
                "incorporateid=" + shop.head.incorporateId;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        fragment.startActivity(intent);

    }
  }

  /**
   * Selects and shows the first tab whose fragment stack holds a fragment of the wanted kind; when
   * none matches nothing changes.
   */
  private void openTabOfType(int type) {

    TabNavigator tabNavigator = getNavigator();
    for (int tabIndex = 0; tabIndex < tabNavigator.getTabs().length; tabIndex++) {
      TabNavigator.Tab tab = tabNavigator.getTabs()[tabIndex];
      for (BaseFragment fragment : tab.getFragments()) {
        if (matchesTabType(fragment, type)) {
          tabNavigator.selectTab(tabIndex);
          tabNavigator.showTab(tabIndex);
          return;
        }
      }
    }
  }

  /**
   * Type 0 maps to history and 1 to the coupon list; any other type matches no tab.
   */
  private boolean matchesTabType(BaseFragment fragment, int type) {

    switch (type) {
      case 0:
        return fragment instanceof HistoryFragment;
      case 1:
        return fragment instanceof CouponListFragment;
      default:
        return false;
    }
  }

  /**
   * Left-to-right gradient in one color at alphas 0xff, 0xcc, 0x99 and 0x66, with the top two
   * corners rounded by radius_20 and the bottom ones square, following GradientDrawable's corner
   * order.
   */
  private Drawable createRankGradient(int color) {
    Resources res = getActivity().getResources();
    ThemeColors theme = CLApplication.getColorConfig();
    int[] colors = new int[]{
        theme.argbWithAlpha(color, 0xff),
        theme.argbWithAlpha(color, 0xcc),
        theme.argbWithAlpha(color, 0x99),
        theme.argbWithAlpha(color, 0x66)};
    GradientDrawable gradient = theme.createGradientDefault(
        GradientDrawable.Orientation.LEFT_RIGHT, colors);
    float radius = res.getDimension(R.dimen.radius_20);
      gradient.setCornerRadii(new float[]{radius, radius, radius,
          radius, 0, 0, 0, 0});
    return gradient;
  }

  /**
   * Same shape as createRankGradient, but every one of the four stops passes alpha -1 to
   * argbWithAlpha.
   */
  private Drawable createWhiteGradient(int color) {
    Resources res = getActivity().getResources();
    ThemeColors theme = CLApplication.getColorConfig();
    int[] colors = new int[]{
            theme.argbWithAlpha(color, -1),
            theme.argbWithAlpha(color, -1),
            theme.argbWithAlpha(color, -1),
            theme.argbWithAlpha(color, -1) };
    GradientDrawable gradient = theme.createGradientDefault(
            GradientDrawable.Orientation.LEFT_RIGHT, colors);
    float radius = res.getDimension(R.dimen.radius_20);
    gradient.setCornerRadii(new float[]{radius, radius, radius,
            radius, 0, 0, 0, 0});
    return gradient;
  }

  /**
   * Styles a card's rank area. Primary head codes use ncRank, others use rank; 1 or 10, 2 or 20, 3
   * or 30, and 4 or 40 each pick a label and a gradient, and primary cards also show a rank image.
   * Any other rank, or an index past the list, keeps the plain background tinted with the primary
   * color and shows no label.
   */
  @SuppressWarnings("deprecation")
  private void bindRankView(View view, int index) {
    if (view == null) return;
    // Clipping to the outline, available from Lollipop, lets the rank image follow its background
    // shape.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      (view.findViewById(R.id.nomuraImage)).setClipToOutline(true);
    }
    ThemeColors theme = CLApplication.getColorConfig();
    ImageView iv = (ImageView) view.findViewById(R.id.nomuraImage);
    TextView title = (TextView) view.findViewById(R.id.rankTextView);
    title.setVisibility(View.GONE);
    if (shops.size() > index) {
      Account.Entry shop = shops.get(index);
      Boolean isPrimary = Membership.isPrimaryHeadCode(shop.head.headCode);
      int rank = (Membership.isPrimaryHeadCode(shop.head.headCode))?shop.head.ncRank:shop.head.rank ;
      title.setTextColor(theme.getRankTextColor(rank));
      String rankLabel = null;
      Drawable drawable = null;
      switch (rank) {
        case 1:
        case 10:
          rankLabel = getString(R.string.rank_bronze);
          drawable = createRankGradient(theme.getRankColor(rank));
          if(isPrimary){
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.nc_regular);
          }
          break;
        case 2:
        case 20:
          rankLabel = getString(R.string.rank_silver);
          drawable = createRankGradient(theme.getRankColor(rank));
          if(isPrimary){
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.nc_gold);
          }
          break;
        case 3:
        case 30:
          rankLabel = getString(R.string.rank_gold);
          drawable = createRankGradient(theme.getRankColor(rank));
          if(isPrimary){
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.nc_platina);
          }
          break;
        case 4:
        case 40:
          rankLabel = getString(R.string.rank_platina);
          drawable = createRankGradient(theme.getRankColor(rank));
          if(isPrimary){
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.nc_premium);
          }
          break;
      }
      if (drawable != null) {
        setViewBackground(view, drawable);
      } else {
        tintDrawable(view.getBackground(), theme.getColor0());
      }
      if (rankLabel != null) {

        // Primary cards show only the rank text; others also show the rank title.
        if(isPrimary){
          title.setVisibility(View.GONE);
        }else{
          title.setVisibility(View.VISIBLE);
          title.setText(getString((R.string.home_rank_format)));
        }
        TextView rankText = (TextView) view.findViewById(R.id.rankText);
        rankText.setVisibility(View.VISIBLE);
        rankText.setText(rankLabel);
      }
    } else {
      tintDrawable(view.getBackground(), theme.getColor0());
    }
  }

  /**
   * Shows the news popup once per instance, and only when the popup list has at least one item for
   * the current code.
   */
  public void maybeShowNewsPopup() {
    ItemList popupList = CLApplication.instance.getPopupList();
    String currentCode = CLApplication.instance.getCurrentCode();
    if (!popupShown && popupList != null && popupList.items != null) {
      int count = popupList.itemsByCode(currentCode).size();
      if (count >= ONE_INDEX) {
        popupShown = true;
        NewsPopupDialog dialog = new NewsPopupDialog(getActivity());
        dialog.showDialog();
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 is the one used for the update guide modal started in onCreate.
    if (requestCode == ZERO_INDEX) {
      // Shows the shop modal and update prompt that onCreateView left for after the guide, once
      // per logout.
      if (SessionManager.loggedOutFlag) {
        showingGuide = false;
        SessionManager.loggedOutFlag = false;
        showShopModal(currentPosition);
        showVersionUpdate();
      }
    }

  }

  /**
   * Carousel adapter that recycles banner views through a list. Every page is reported as changed,
   * so notifyDataSetChanged rebuilds all pages. Its position field is the page where scrolling
   * last settled, set by the pager listener and read by banner taps.
   */
  public class BannerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private boolean skipBinding = false;
    private ArrayList<View> recycledViews;
    private int position = 0;

    public BannerAdapter(LayoutInflater inflater) {
      this.inflater = inflater;
      this.recycledViews = new ArrayList<>();
      this.position = ZERO_INDEX;
    }

    @Override
    public int getCount() {
      // getCount clears skipBinding each time the pager asks for the count.
      skipBinding = false;
      return bannerItems != null ? bannerItems.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    public boolean isUpdating() {
      return skipBinding;
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

      // A banner of type 3 is a coupon: it shows an image and the remaining count. Any other type
      // shows an info icon picked from its icon value. A recycled view is reused when one is
      // available.
      boolean isCoupon = false;
      StoreMenuEntry item = null;
      if (bannerItems != null && position < bannerItems.size()) {
        item = bannerItems.get(position);
      }
      View view;
      if (recycledViews.isEmpty()) {
        view = inflater.inflate(R.layout.view_carousel_banner, null);
      } else {
        view = recycledViews.remove(ZERO_INDEX);
      }
      if (skipBinding) {
        container.addView(view);
        return view;
      }
      isCoupon = (item.type == 3);
      TextView titleView = (TextView) view
          .findViewById(R.id.titleTextView);
      titleView.setText(item.title);
      view.findViewById(R.id.couponImageLayout).setVisibility(
          (isCoupon) ? View.VISIBLE : View.GONE);
      ((LinearLayout) view.findViewById(R.id.remainingLayout))
          .setVisibility(((isCoupon) ? View.VISIBLE : View.GONE));
      view.findViewById(R.id.carouselInfoIconImageView).setVisibility(
          (isCoupon) ? View.GONE : View.VISIBLE);
      if (isCoupon) {
        DownloadableImageView couponImageView = (DownloadableImageView) view
            .findViewById(R.id.couponImageView);
        couponImageView.setImageUrlString(item.imageUrl);
        view.findViewById(R.id.carouselInfoIconImageView).setVisibility(
            View.GONE);
        TextView remainingTextView = (TextView) view
            .findViewById(R.id.remainingTextView);
        remainingTextView.setVisibility(View.VISIBLE);
        remainingTextView.setText(item.remaining);
      } else {
        ImageView infoIconImageView = (ImageView) view
            .findViewById(R.id.carouselInfoIconImageView);
        infoIconImageView.setVisibility(View.VISIBLE);

        infoIconImageView.setImageResource(InfoNotice.resolveIconResource(item.icon));
      }
      view.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // A tap acts on the banner at the settled position, not on the item bound to this view,
          // and only when no sync is running and that position is inside the list.
          if (!loadingBanners
              && bannerItems.size() >= 1 && BannerAdapter.this.position < bannerItems
              .size() && BannerAdapter.this.position > -1) {
            StoreMenuEntry item = bannerItems.get(BannerAdapter.this.position);
            handleBannerClick(item.itemId, item.type);
          }
        }

      });
      container.addView(view);
      return view;
    }

    public void setPosition(int position) {
      this.position = position;
    }

    /**
     * Removed pages go to the recycle list so instantiateItem can reuse them.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      ViewPager pager = (ViewPager) container;
      View view = (View) object;
      pager.removeView(view);
      recycledViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
    }
  }

  /**
   * Card adapter. The count is never below 1: an empty shop list gives a single offline card.
   */
  public class StatusAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private ArrayList<View> recycledViews;

    public StatusAdapter(LayoutInflater inflater) {
      this.inflater = inflater;
      recycledViews = new ArrayList<>();
    }

    @Override
    public int getCount() {
      int number = shops.size();
      return number == 0 ? 1 : number;
    }

    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    @SuppressLint({"InflateParams", "RestrictedApi"})
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

      ThemeColors theme = CLApplication.getColorConfig();
      View view;
      if (recycledViews.isEmpty()) {
        view = inflater.inflate(R.layout.view_home_status, null);
      } else {
        view = recycledViews.remove(ZERO_INDEX);
      }

      if(shops.size() == 0){

        view = inflater.inflate(R.layout.view_home_status, null);

        View card = view.findViewById(R.id.homeStatusContainerLayout);
        card.setVisibility(View.VISIBLE);
        TextView codetextView = (TextView) view.findViewById(R.id.codeToSpecifyUserTextView);
        codetextView.setText(CLApplication.instance.getSettingsStore().getPref(SessionManager.KEY_OFFLINE_USER_CODE));


        String barcode = CLApplication.instance.getSettingsStore().getPref(SessionManager.KEY_OFFLINE_BARCODE);
        BarcodeView barcodeView = (BarcodeView) view.findViewById(R.id.barcodeView);
        barcodeView.setVisibility(View.VISIBLE);
        barcodeView.setBarcodeString(barcode);
        view.findViewById(R.id.noBarcodeTextView).setVisibility(View.GONE);

        int color = theme.getColor19OrDefault();
        int textSizeMax = 0;

        if (compact) {
          textSizeMax = getResources().getDimensionPixelSize(
              R.dimen.font_size_2l);
        } else {
          textSizeMax = getResources().getDimensionPixelSize(
              R.dimen.font_size_ls);
        }
        AppCompatTextView storeName = (AppCompatTextView) view.findViewById(R.id.shopNameTextView);
        storeName.setTextColor(color);
        storeName.setAutoSizeTextTypeUniformWithConfiguration(
            getResources().getDimensionPixelSize(R.dimen.font_size_t),
            textSizeMax, 1, android.util.TypedValue.COMPLEX_UNIT_PX);
        storeName.setText(R.string.offline_mode_text);
        storeName.setGravity(compact ? Gravity.CENTER
            : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        AppCompatTextView headName = (AppCompatTextView) view.findViewById(R.id.copamyNameTextView);
        headName.setVisibility(View.INVISIBLE);
        (view.findViewById(R.id.memberInfoInclude)).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.textView1)).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.expirationDateTextView)).setVisibility(View.INVISIBLE);
        CustomButton offlineCoupon = (CustomButton)getView().findViewById(R.id.offlineKupon);
        offlineCoupon.setText(R.string.home_button_coupon);
        offlineCoupon.setTextColor(color);
        offlineCoupon.setTextSize(15);
        offlineCoupon.setVisibility(View.VISIBLE);
        offlineCoupon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openTabOfType(1);
          }
        });


        // The offline card also hides the badge on tab index 3.
        getNavigator().setTabBadgeVisible(3, false);

      }else {
        Account.Entry shop = shops.get(position);
        Boolean isPrimary = Membership.isPrimaryHeadCode(shop.head.headCode);
        int rank = (Membership.isPrimaryHeadCode(shop.head.headCode))?shop.head.ncRank:shop.head.rank ;
        Boolean isSecondary = Membership.isSecondaryHeadCode(CLApplication.instance.getFcCompanyCode());
        //色
        int color = theme.getColor19OrDefault();

        // Any rank of 1 or more switches the card's text from color 19 to color 24.
        if(rank >= 1) color = theme.getColor24();

        //店舗名
        AppCompatTextView headName = (AppCompatTextView) view.findViewById(R.id.copamyNameTextView);
        headName.setText(shop.store.headName);
        headName.setTextColor(color);

        int textSizeMax = 0;
        if (compact) {
          textSizeMax = getResources().getDimensionPixelSize(
              R.dimen.font_size_2l);
        } else {
          textSizeMax = getResources().getDimensionPixelSize(
              R.dimen.font_size_ls);
        }

        headName.setGravity(compact ? Gravity.CENTER
            : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        headName.setTextColor(color);
        headName.setAutoSizeTextTypeUniformWithConfiguration(
            getResources().getDimensionPixelSize(R.dimen.font_size_t),
            textSizeMax, 1, android.util.TypedValue.COMPLEX_UNIT_PX);

        AppCompatTextView storeName = (AppCompatTextView) view.findViewById(R.id.shopNameTextView);
        storeName.setTextColor(color);
        storeName.setAutoSizeTextTypeUniformWithConfiguration(
            getResources().getDimensionPixelSize(R.dimen.font_size_t),
            textSizeMax, 1, android.util.TypedValue.COMPLEX_UNIT_PX);
        storeName.setText(shop.store.storeName);
        storeName.setGravity(compact ? Gravity.CENTER
            : Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // ポイント
        view.findViewById(R.id.pointPossessionLayout).setVisibility(View.VISIBLE);
        // When points disappear, the points block is replaced by the no-point text and both point
        // views are hidden.
        boolean a = shop.head.pointDisappears;
        if(a) {
        view.findViewById(R.id.pointPossessionLayout).setVisibility(View.GONE);
        view.findViewById(R.id.noPointTextLinearLayout).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.usePointLabel)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.usePointTextView)).setVisibility(View.GONE);
        TextView npt = (TextView) view.findViewById(R.id.noPointTextView);
        npt.setTextColor(color);
        }else {

          TextView usePointLabel = (TextView) view.findViewById(R.id.usePointLabel);

          view.findViewById(R.id.pointPossessionLayout).setVisibility(View.VISIBLE);
          view.findViewById(R.id.noPointTextLinearLayout).setVisibility(View.GONE);
          usePointLabel.setTextColor(color);
          usePointLabel.setVisibility(View.VISIBLE);
          usePointLabel.setTextColor(color);

          TextView usePoint = (TextView) view.findViewById(R.id.usePointTextView);
          // Point value color: black when the FC company code is a secondary head code, otherwise
          // the rank color.
          int usepointcolor = (isSecondary) ? theme.getBlack()
              : theme.getRankColor(rank);
          usePoint.setTextColor(usepointcolor);
          usePoint.setText(getString(R.string.home_point_format,
              shop.head.usePoint));
          usePoint.setVisibility(View.VISIBLE);

          TextView pointText = (TextView) view.findViewById(R.id.pointLabel);
          pointText.setVisibility(View.VISIBLE);
          pointText.setTextColor(color);
        }

        // Primary head codes hide the company name and point labels while keeping the point value.
        if(isPrimary){
          headName.setVisibility(View.INVISIBLE);
          ((TextView) view.findViewById(R.id.usePointLabel)).setVisibility(View.INVISIBLE);
          (view.findViewById(R.id.pointLabel)).setVisibility(View.INVISIBLE);
        }

        TextView text = (TextView) view.findViewById(R.id.codeToSpecifyUserTextView);
        text.setText(shop.head.incorporateId);

        //有効日

        TextView tv2 = (TextView) view.findViewById(R.id.expirationDateTextView);
        // Primary cards show the check-next date and others the update date. Rank 4 hides the
        // date, and a null date or rank 4 hides its label too.
        Date formatDate = (!isPrimary)?shop.head.parsedUpdateDate:shop.head.parsedCheckNextDate;
        tv2.setText(shop.head.formatDate(formatDate));
        boolean hasRanking = true;
        if(rank == 4) {
          hasRanking = false;
          tv2.setVisibility(View.INVISIBLE);
        }

        TextView date = (TextView)view.findViewById(R.id.textView1);


        if(formatDate == null || !hasRanking) {
          date.setVisibility(View.INVISIBLE);
        }else{
          date.setVisibility(View.VISIBLE);
        }

        {
          TextView nextRank = (TextView) view.findViewById(R.id.nextRankDescriptionTextView);
          nextRank.setTextColor(color);
          // Rank 0 hides the next-rank line. A primary card at rank 4 shows the keep text instead
          // of an amount; a non-primary card hides the line when fewer than 1 point remains.
          if (rank == 0) {
            nextRank.setVisibility(View.GONE);
          } else {
            nextRank.setVisibility(View.VISIBLE);
            if (isPrimary){
              nextRank.setText((rank != 4) ?
                      getString(R.string.home_nomura_next_rank_description_format, shop.head.ncNextAmount,shop.head.ncNextRankLabel()):
                      getString(R.string.home_status_rank_eternity_keep));
            }else{
              nextRank.setText(getString(R.string.home_next_rank_description_format, shop.head.nextPoint, shop.head.nextRankLabel()));
              int visibility = (shop.head.nextPoint < 1) ? View.GONE
                      : View.VISIBLE;
              nextRank.setVisibility(visibility);
              nextRank.setTextColor(color);
            }
          }
        }

        BarcodeView barcodeView = (BarcodeView) view.findViewById(R.id.barcodeView);
        // A card without a barcode shows the no-barcode text in place of the barcode view.
        if (shop.barcode != null) {
          barcodeView.setVisibility(View.VISIBLE);
          barcodeView.setBarcodeString(shop.barcode);
          view.findViewById(R.id.noBarcodeTextView).setVisibility(View.GONE);
        } else {
          barcodeView.setVisibility(View.GONE);
          view.findViewById(R.id.noBarcodeTextView).setVisibility(View.VISIBLE);
        }
      }
      // Each card bind can trigger the hint; balloonShown limits it to one showing.
      showBalloonHint();

      // The offline card gets a flat gradient background; shop cards are styled by bindRankView.
      if (shops.size() == 0) {
        Drawable drawable = HomeFragment.this.createWhiteGradient(theme.getColor0());
        setViewBackground(view.findViewById(R.id.cardStatusConstraintLayout), drawable);
      } else {
        bindRankView(view.findViewById(R.id.cardStatusConstraintLayout), position);
      }

      if (shops.size() == 0) {
        (view.findViewById(R.id.memberInfoInclude)).setVisibility(View.GONE);
        (view.findViewById(R.id.shopInfoInclude)).setVisibility(View.GONE);
      }

      // The phone button follows the compact mode and is enabled per store. A tap places the call
      // only after the settings store grants call permission (request code 150).
      CustomButton button = (CustomButton) view.findViewById(R.id.telephoneButton);
      button.setVisibility((compact) ? View.GONE : View.VISIBLE);
      updateCallButton(button, position);
      button.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (CLApplication.instance.getSettingsStore().requestCallPermission(HomeFragment.this, getActivity(), 150)) {
            callSelectedShop();
          }
        }
      });

      container.addView(view);
      return view;
    }

    /**
     * A store without a phone number gets a disabled button with the disabled icon; with no shops
     * the button is left as inflated.
     */
    private void updateCallButton(CustomButton button, int position) {
      if (button != null && shops.size() > 0) {
        int imageId;
        if (shops.get(position).store.isStorePhoneEmpty()) {
          button.setEnabled(false);
          imageId = R.drawable.ic_btn_phone_disabled;
        } else {
          button.setEnabled(true);
          imageId = R.drawable.ic_btn_phone;
        }
        button.setBackgroundResource(imageId);
      }
    }

    /**
     * Removed cards go to the recycle list; the offline branch does not reuse them.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      ViewPager pager = (ViewPager) container;
      View view = (View) object;
      pager.removeView(view);
      recycledViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
    }

  }

  private void backToMenu() {
    // Requires the hosting activity to be a MainActivity; reloadTabs is asked to rebuild the tabs
    // when a refresh finds no shops.
    MainActivity activity = (MainActivity) getActivity();
    activity.reloadTabs();
  }

  /**
   * Receives beacon message request results from loadShopDetail: the response on success, or the
   * error code and message.
   */
  public interface HomeListener {

    void onSuccess(BaseModel response);

    void onError(int errorCode, String message);
  }

}
