/*
 * Builds the menu for one account entry and opens the screen of the tapped item. buildMenu fills
 * two parallel lists, labels for the ListView and action codes, plus arrays for the store's eight
 * menu slots. A tap's position indexes the action list and, for store entries, the slot arrays.
 * The static reload flag is shared by all instances, and the next resume of a menu screen acts on
 * it once.
 */
package account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.api.Account;
import app.api.StoreInfo;
import app.cargo.booking.LockerBarcodeFragment;
import app.ui.base.BaseFragment;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;

/**
 * ホームのメニュー画面フラグメントクラス
 */
public class SubMenuFragment extends BaseFragment {

    /**
     * Action codes stored in menuActions; only their being distinct matters, as
     * onMenuActionSelected compares them one by one.
     */
    public static final int SHOP_ACTION = 1;
    public static final int ADDRESS_ACTION = 2;
    public static final int ACCOUNT_ACTION = 3;
    public static final int LOCKER_ACTION = 4;
    public static final int STORE_MENU_ACTION = 5;

    /**
     * Static, so it can be set without a reference to any menu; the first onResume that finds it
     * set clears it.
     */
    private static boolean reloadPending = false;

    private Account.Entry menuData;
    private ArrayList<String> menuLabels;
    private ArrayList<Integer> menuActions;
    /**
     * Types and links of all eight store slots, filled by buildMenu and indexed by slot number,
     * not list position.
     */
    private int[] storeMenuTypes;
    private String[] storeMenuLinks;
    private ListView menuList;

    public SubMenuFragment() {
        titleRes = R.string.menu;
    }

    /**
     * The entry of the card shown on the home screen. It must be set before the view is created.
     */
    public void setMenuData(Account.Entry value) {
        menuData = value;
    }

    public static void setReloadPending(boolean enable) {
        reloadPending = enable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.sub_menu, container, false);

        // メニュー表示
        buildMenu();
        menuList = (ListView) view.findViewById(R.id.listView);
        // The adapter shows menuLabels in order, so a row's position is also its index in
        // menuActions.
        menuList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_menu, R.id.textView, menuLabels));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuActionSelected(position);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen opened from this menu changed the account data: it is fetched again, and the
        // home cards follow through the user data broadcast.
        if (reloadPending) {
            // Cleared before the refresh so a later resume does not fetch again; the null callback
            // means the result is not awaited here.
            reloadPending = false;
            CLApplication.instance.getSettingsStore().refreshUserData(null);
        }
    }

    /**
     * menuLabels and menuActions are parallel lists. The locker barcode entry is listed only when
     * the store has a locker barcode; the store's own menu entries come last.
     */
    private void buildMenu() {
        menuLabels = new ArrayList<>();
        menuActions = new ArrayList<>();
        menuLabels.add(getString(R.string.home_shop_title));
        menuActions.add(SHOP_ACTION);
        menuLabels.add(getString(R.string.home_address_title));
        menuActions.add(ADDRESS_ACTION);
        menuLabels.add(getString(R.string.home_account_title));
        menuActions.add(ACCOUNT_ACTION);
        // Any nonzero flag adds this entry; it comes before the store entries, so it shifts their
        // positions by one.
        if (menuData.store.lockerBarcodeFlag != 0) {
            menuLabels.add(getString(R.string.home_locker_barcode_title));
            menuActions.add(LOCKER_ACTION);
        }
        StoreInfo store = menuData.store;
        String[] storeMenuNames = new String[]{store.menuName0, store.menuName1, store.menuName2, store.menuName3,
                store.menuName4, store.menuName5, store.menuName6, store.menuName7};
        storeMenuTypes = new int[]{store.menuType0, store.menuType1, store.menuType2, store.menuType3,
                store.menuType4, store.menuType5, store.menuType6, store.menuType7};
        storeMenuLinks = new String[]{store.menuLink0, store.menuLink1, store.menuLink2, store.menuLink3,
                store.menuLink4, store.menuLink5, store.menuLink6, store.menuLink7};
        // menuCount must not exceed 8, the number of menu slots.
        for (int i = 0; i < store.menuCount; i++) {
            menuLabels.add(storeMenuNames[i]);
            menuActions.add(STORE_MENU_ACTION);
        }
    }

    private void onMenuActionSelected(int position) {
        // menuActions holds Integer objects; comparing with an int constant unboxes them, so ==
        // compares values.
        if (menuActions.get(position) == SHOP_ACTION) {
            pushFragment(new HomeShopFragment());
        } else if (menuActions.get(position) == ADDRESS_ACTION) {
            HomeAddressFragment fragment = new HomeAddressFragment();
            fragment.setEntry(menuData);
            // The address screen opens in its own modal activity with the entry, while the other
            // choices go through pushFragment.
            ModalActivity.start(getActivity(), fragment);
        } else if (menuActions.get(position) == ACCOUNT_ACTION) {
            AccountFragment fragment = new AccountFragment();
            // AccountFragment is also opened with other layouts; this one gives the account
            // information view.
            fragment.setLayoutId(R.layout.fragment_home_account_information);
            pushFragment(fragment);
        } else if (menuActions.get(position) == LOCKER_ACTION) {
            LockerBarcodeFragment fragment = new LockerBarcodeFragment();
            fragment.setReservation(menuData);
            pushFragment(fragment);
        } else if (menuActions.get(position) == STORE_MENU_ACTION) {
            // An entry opens as a card button of the same type does on the home screen.
            int entry = position - menuActions.indexOf(STORE_MENU_ACTION);
            // Store entries are contiguous and last, so subtracting the first one's position gives
            // the slot: with the locker entry they start at 4 and position 6 maps to slot 2;
            // without it, to slot 3.
            HomeFragment.openStoreLink(this, storeMenuTypes[entry], storeMenuLinks[entry], menuData);
        }
    }
}
