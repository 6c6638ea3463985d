/*
 * Hosts the app's three main tabs and a one-time welcome screen. On the first creation in the
 * process, onCreate shows the welcome layout full screen, then after 3000 ms swaps to the main
 * layout. There the navigation view drives switchFragment between the home, map and mine
 * fragments. The static welcomeShown flag outlives activity instances, so later creations go
 * straight to the main page. On each resume the activity asks for phone permissions. When the
 * network is connected, it also checks the stored session on a pool thread and refreshes an
 * expired one with the saved credentials.
 */
package com.ixrevik.etraf.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.NetworkUtils;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.fragment.HomeFragment;
import com.ixrevik.etraf.fragment.MapFragment;
import com.ixrevik.etraf.fragment.MineFragment;
import com.ixrevik.etraf.util.PermissionHelper;
import com.ixrevik.etraf.util.ProfileManager;
import com.ixrevik.etraf.widget.NavigationView;

/**
 * 主界面
 */
public class MainActivity extends BaseTitleActivity {

    /**
     * The fragment now in page_container, compared by reference to skip redundant swaps; it is
     * null until the first switch.
     */
    private Fragment currentFragment = null;

    // 主界面选项卡
    private Fragment homeFragment;
    private Fragment locationFragment;
    private Fragment mineFragment;
    private PermissionHelper permissionHelper;

    // 首次进入时显示欢迎页面，只展示一次
    private static boolean welcomeShown = false;
    // Holds the welcome page's delayed switch, which onDestroy cancels.
    private final Handler handler = new Handler();

    //========导航区==========
    private boolean onNavigationItemSelected(int id) {
        // Maps a navigation item id to its tab; any other id returns false without switching
        // fragments.
        Fragment tab;
        switch (id) {
            case R.id.navigation_home:
                tab = homeFragment;
                break;
            case R.id.navigation_mine:
                tab = mineFragment;
                break;
            case R.id.navigation_location:
                tab = locationFragment;
                break;
            default:
                return false;
        }

        switchFragment(tab);
        return true;
    }

    //=======欢迎页==========
    private void showWelcome() {
        enterFullscreen();

        // 展示欢迎页，3秒后进入主界面
        setContentView(R.layout.activity_welcome);
        // The Handler is created on the thread that creates this activity, so showMainPage runs
        // there 3000 ms later.
        handler.postDelayed(() -> showMainPage(), 3000L);
        // Set immediately rather than when the delayed switch runs, so any activity created later
        // in this process skips the welcome page.
        welcomeShown = true;
    }

    private void showMainPage() {
        // Clears the welcome page's full-screen and no-limits flags before the main layout is set.
        exitFullscreen();

        // 初始化界面
        setContentView(R.layout.activity_main);
        NavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(itemId -> onNavigationItemSelected(itemId));

        // 初始化导航界面内容
        homeFragment = new HomeFragment();
        locationFragment = new MapFragment();
        mineFragment = new MineFragment();
        // 启动标志为0时显示我的页面，否则显示主页
        switchFragment(getIntent().getFlags() == 0 ? mineFragment : homeFragment);
    }

    private void enterFullscreen() {
        // 设置全屏，并允许布局延伸到屏幕之外
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The full-screen bit is OR-ed into a copy of the attributes, which setAttributes writes
        // back to the window.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void exitFullscreen() {
        // 取消全屏及布局延伸
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        // Clears only the full-screen bit and leaves the other window flags as they are.
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attr);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 自动登录
     */
    private void autoLogin() {
        // Runs on a pool thread started from onResume. A refresh happens only when both user id
        // and password are stored and the session has expired; otherwise nothing is done.
        final UserSession snapshot = UserSession.snapshot();
        if (!TextUtils.isEmpty(snapshot.getUserId()) &&
                !TextUtils.isEmpty(snapshot.getPassword())) {
            if (snapshot.isExpired()) {
                ProfileManager profileManager = new ProfileManager(this);
                // The callback receives null on success or an error message, which
                // logAutoLoginResult only logs.
                profileManager.updateProfile(snapshot.getUserId(), snapshot.getPassword(),
                        error -> logAutoLoginResult(error));
            }
        }
    }

    public void switchFragment(Fragment toFragment) {
        // Reference comparison; this also returns early when both are null.
        if (currentFragment == toFragment) {
            return;
        }

        // When leaving the map tab, its view is made invisible before the replace; a null view,
        // one not yet created, is skipped.
        if (currentFragment == locationFragment) {
            // 离开地图页面时先隐藏其视图
            View view = currentFragment.getView();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        currentFragment = toFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace takes the previous fragment out of page_container, so the incoming fragment's
        // view is built again each time it is shown.
        transaction.replace(R.id.page_container, toFragment);
        // The welcome page's switch may come after the user left the app and the state was saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 第一次进来显示欢迎页面,后续进来显示页面跳过
        if (!welcomeShown) {
            showWelcome();
        } else {
            showMainPage();
        }

        // onResume and onRequestPermissionsResult both use this helper.
        permissionHelper = new PermissionHelper(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending welcome switch so showMainPage never runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 检查权限
        permissionHelper.requestPhonePermissions();
        // 联网时在后台自动登录
        if (NetworkUtils.isConnected(this)) {
            // autoLogin is run off the main thread; the check repeats on every resume while
            // connected.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> autoLogin());
        }
    }

    private static void logAutoLoginResult(String error) {
        // A null error means the refresh succeeded.
        if (error == null) {
            Log.i("Main", "自动登录成功");
        } else {
            Log.i("Main", "自动登录失败:"+error);
        }
    }
}
