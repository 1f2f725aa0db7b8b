package account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.api.Account;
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

    public static final int SHOP_ACTION = 1;
    public static final int ADDRESS_ACTION = 2;
    public static final int ACCOUNT_ACTION = 3;
    public static final int LOCKER_ACTION = 4;

    private static boolean reloadPending = false;

    private Account.Entry menuData;
    private ArrayList<String> menuLabels;
    private ArrayList<Integer> menuActions;
    private ListView menuList;

    public SubMenuFragment() {
        rightIconRes = R.string.menu;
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
        if (savedInstanceState != null) {
            return view;
        }

        // メニュー表示
        buildMenu();
        menuList = (ListView) view.findViewById(R.id.listView);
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
            reloadPending = false;
            CLApplication.instance.getSettingsStore().refreshToken(null);
        }
    }

    /**
     * menuLabels and menuActions are parallel lists. The locker barcode entry is listed only when
     * the store has a locker barcode.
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
        if (menuData.store.lockerBarcodeFlag != 0) {
            menuLabels.add(getString(R.string.home_locker_barcode_title));
            menuActions.add(LOCKER_ACTION);
        }
    }

    private void onMenuActionSelected(int position) {
        if (menuActions.get(position) == SHOP_ACTION) {
            pushFragment(new HomeShopFragment());
        } else if (menuActions.get(position) == ADDRESS_ACTION) {
            HomeAddressFragment fragment = new HomeAddressFragment();
            fragment.setUserSession(menuData);
            ModalActivity.start(getActivity(), fragment);
        } else if (menuActions.get(position) == ACCOUNT_ACTION) {
            AccountFragment fragment = new AccountFragment();
            fragment.setLayoutId(R.layout.fragment_home_account_information);
            pushFragment(fragment);
        } else if (menuActions.get(position) == LOCKER_ACTION) {
            LockerBarcodeFragment fragment = new LockerBarcodeFragment();
            fragment.setReservation(menuData);
            pushFragment(fragment);
        }
    }
}
