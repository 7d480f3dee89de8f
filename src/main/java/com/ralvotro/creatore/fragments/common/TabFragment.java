/*
 * Builds a bottom bar of four tab buttons and keeps a map from each button's view id to its icon
 * and label, so it can grey every tab and tint the chosen one. All taps go through one shared
 * listener. Unless member registration is in progress, the listener highlights the tapped tab and
 * then picks the next screen from the per-tab back stack held by MainActivity. An empty stack
 * opens the tab's root screen. Tapping the tab that is already current, with saved history, clears
 * that stack and reopens the root. Otherwise the top saved entry of the tapped tab is popped and
 * shown. The map exists only between onCreateView and onDestroyView, and select depends on it.
 */
package com.ralvotro.creatore.fragments.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.BackStack;
import com.ralvotro.creatore.common.Screen;

import java.util.HashMap;

public class TabFragment extends Fragment {
    /**
     * Tab indexes passed to BackStack.size, clear and pop, and compared with
     * MainActivity.getCurrentTabID; None stands for no tab.
     */
    public static final int None = -1;
    public static final int Home = 0;
    public static final int Account = 1;
    public static final int Shop = 2;
    public static final int Info = 3;

    /**
     * Keyed by the button's view id, the same id a click reports through v.getId(), so the
     * listener can pass that id straight to select. Null after onDestroyView.
     */
    private HashMap<Integer, ButtonHolder> mButtons;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 会員登録中はタブでも登録画面を離れない
            if (((MainActivity) getActivity()).getMMApplication().memberRegistration) {
                return;
            }
            int id = v.getId();
            int nextScreenId = Screen.None;
            // The highlight changes before any navigation. An id with no holder leaves all four
            // tabs grey, because select finds nothing to tint.
            select(id);
            // Stays null when the root screen is opened by id. A popped Bundle instead routes to
            // the changeScreen(Bundle) overload at the end.
            Bundle nextScreenParameters = null;
            BackStack backStack = ((MainActivity) getActivity()).getBackStack();
            int currentTabId = ((MainActivity) getActivity()).getCurrentTabID();
            // 次の画面を決定する
            switch(id) {
                case R.id.buttonHome:
                    if (backStack.size(Home) == 0) {
                        // バックスタックが空であれば初期画面へ遷移
                        nextScreenId = Screen.BottomHome;
                    } else {
                        // Example: on Home with two saved screens, tapping Home clears the Home
                        // stack and reopens BottomHome. Tapping Home from Shop pops the top Home
                        // entry instead.
                        if (currentTabId == Home) {
                            nextScreenParameters = new Bundle();
                            nextScreenParameters.putInt("screenId", Screen.BottomHome);
                            // The stack is emptied before the screen change, so the reopened root
                            // starts with no saved history for this tab.
                            backStack.clear(currentTabId);
                            ((MainActivity) getActivity()).changeScreen(Screen.BottomHome, nextScreenParameters, true);
                            // Returns because the screen has already been changed; falling through
                            // to the common code would change screens a second time.
                            return;
                        } else {
                            // バックスタックがあればバックスタックから遷移
                            nextScreenParameters = backStack.pop(Home);
                        }
                    }
                    break;
                case R.id.buttonAccount:
                    if (backStack.size(Account) == 0) {
                        // バックスタックが空であれば初期画面へ遷移
                        nextScreenId = Screen.BottomAccount;
                    } else {
                        if (currentTabId == Account) {
                            nextScreenParameters = new Bundle();
                            nextScreenParameters.putInt("screenId", Screen.BottomAccount);
                            backStack.clear(currentTabId);
                            ((MainActivity) getActivity()).changeScreen(Screen.BottomAccount, nextScreenParameters, true);
                            return;
                        } else {
                            // バックスタックがあればバックスタックから遷移
                            nextScreenParameters = backStack.pop(Account);
                        }
                    }
                    break;
                case R.id.buttonShop:
                    if (backStack.size(Shop) == 0) {
                        // バックスタックが空であれば初期画面へ遷移
                        nextScreenId = Screen.BottomShop;
                    } else {
                        if (currentTabId == Shop) {
                            nextScreenParameters = new Bundle();
                            nextScreenParameters.putInt("screenId", Screen.BottomShop);
                            backStack.clear(currentTabId);
                            ((MainActivity) getActivity()).changeScreen(Screen.BottomShop, nextScreenParameters, true);
                            return;
                        } else {
                            // バックスタックがあればバックスタックから遷移
                            nextScreenParameters = backStack.pop(Shop);
                        }
                    }
                    break;
                case R.id.buttonInfo:
                    if (backStack.size(Info) == 0) {
                        // バックスタックが空であれば初期画面へ遷移
                        nextScreenId = Screen.BottomInfo;
                    } else {
                        if (currentTabId == Info) {
                            nextScreenParameters = new Bundle();
                            nextScreenParameters.putInt("screenId", Screen.BottomInfo);
                            backStack.clear(currentTabId);
                            ((MainActivity) getActivity()).changeScreen(Screen.BottomInfo, nextScreenParameters, true);
                            return;
                        } else {
                            // バックスタックがあればバックスタックから遷移
                            nextScreenParameters = backStack.pop(Info);
                        }
                    }
                    break;
            }
            // 次画面へ遷移
            if (nextScreenParameters == null) {
                if (nextScreenId != Screen.None) {
                    ((MainActivity) getActivity()).changeScreen(nextScreenId);
                }
            } else {
                ((MainActivity) getActivity()).changeScreen(nextScreenParameters);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_bottom, container, false);
        mButtons = new HashMap<Integer, ButtonHolder>();
        ButtonHolder buttonHolder;

        buttonHolder = new ButtonHolder();
        buttonHolder.mButton = result.findViewById(R.id.buttonHome);
        buttonHolder.mIcon = result.findViewById(R.id.imageHome);
        buttonHolder.mText = result.findViewById(R.id.textHome);
        buttonHolder.mButton.setOnClickListener(mOnClickListener);
        mButtons.put(R.id.buttonHome, buttonHolder);

        buttonHolder = new ButtonHolder();
        buttonHolder.mButton = result.findViewById(R.id.buttonAccount);
        buttonHolder.mIcon = result.findViewById(R.id.imageAccount);
        buttonHolder.mText = result.findViewById(R.id.textAccount);
        buttonHolder.mButton.setOnClickListener(mOnClickListener);
        mButtons.put(R.id.buttonAccount, buttonHolder);

        buttonHolder = new ButtonHolder();
        buttonHolder.mButton = result.findViewById(R.id.buttonShop);
        buttonHolder.mIcon = result.findViewById(R.id.imageShop);
        buttonHolder.mText = result.findViewById(R.id.textShop);
        buttonHolder.mButton.setOnClickListener(mOnClickListener);
        mButtons.put(R.id.buttonShop, buttonHolder);


        buttonHolder = new ButtonHolder();
        buttonHolder.mButton = result.findViewById(R.id.buttonInfo);
        buttonHolder.mIcon = result.findViewById(R.id.imageInfo);
        buttonHolder.mText = result.findViewById(R.id.textInfo);
        buttonHolder.mButton.setOnClickListener(mOnClickListener);

        mButtons.put(R.id.buttonInfo, buttonHolder);

        // Home starts highlighted each time the view is created, whatever tab MainActivity
        // considers current.
        select(R.id.buttonHome);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references. select must not run after this point, because it iterates
        // mButtons.
        mButtons = null;
    }

    public void select(int id) {
        // Two passes: every tab is greyed first, then only the selected one is tinted with the
        // icon colour from the app settings.
        int colorGray = getActivity().getResources().getColor(R.color.text_gray);
        for(ButtonHolder bh : mButtons.values()) {
            bh.mText.setTextColor(colorGray);
            bh.mIcon.setColorFilter(colorGray);
        }

        ButtonHolder selectedButton = mButtons.get(id);
        if (selectedButton != null) {
            int colorSelect =  ((MainActivity) getActivity()).getMMApplication().setting.iconColor;
            selectedButton.mText.setTextColor(colorSelect);
            selectedButton.mIcon.setColorFilter(colorSelect);
        }
    }

    /**
     * Pairs the clickable container with its icon and label, so one lookup gives select both views
     * to tint.
     */
    private static class ButtonHolder {
        View mButton;
        ImageView mIcon;
        TextView mText;
    }
}
