/*
 * Entry screen for data transfer, with one button that opens the code-retrieval screen and one
 * that opens the code-entry screen. Both buttons get the design colours, and the Info tab is
 * marked as selected in the bottom bar.
 */
package com.ralvotro.creatore.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvotro.creatore.MainActivity;
import com.ralvotro.creatore.R;
import com.ralvotro.creatore.common.Screen;
import com.ralvotro.creatore.fragments.common.BaseFragment;
import com.ralvotro.creatore.view.common.MMButton;

/**
 * 引き継ぎコードトップ画面
 */
public class TransferCodeView extends BaseFragment {

    private static final String TAG = TransferCodeView.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same title arguments as the two transfer screens it leads to.
        super.setTitle(6,"","戻る");
        View view = inflater.inflate(R.layout.transfercode, container, false);

        MMButton transferCodeGetBtn = view.findViewById(R.id.transferCodeGetBtn);
        transferCodeGetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen that fetches and shows this device's transfer code.
                changeScreen(Screen.InfoTransferGet);
            }
        });

        MMButton transferCodeInputBtn = view.findViewById(R.id.transferCodeInputBtn);
        transferCodeInputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen where a code from another device is entered.
                changeScreen(Screen.InfoTransferInput);
            }
        });

        // デザイン適応
        int[] controls = {R.id.transferCodeGetBtn, R.id.transferCodeInputBtn};
        // Applies the design colours to both buttons listed.
        customizeViewColor(view, controls);

        ((MainActivity)getActivity()).selectBottomTab(R.id.buttonInfo);
        return view;
    }


    /**
     * 戻るキーの種類
     */
    public boolean isPushBackStack() {
        return true;
    }
}
