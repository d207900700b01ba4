/*
 * Sets up a NFC handler when the activity is created and stores it in the parent's static field as
 * well. Each accepted tag intent gets a fresh STCompletedFunction with zeroed IDs, a response time
 * of 7 and a 128 ms pause. Then checkInfoBoard runs, followed by onTagDetected.
 */
package com.welsaza.library.nfc.service;

import android.content.Intent;
import android.os.Bundle;

import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForST;
import com.welsaza.library.nfc.tech.chip.mcu.STCompletedFunction;

public abstract class SIC431xForSTActivity extends SIC43xxActivity
{
    protected static SIC431xForST mNfc;
    protected static STCompletedFunction mST;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mNfc = new SIC431xForST(this);
        // The parent class reads its own static field, so it must point at this same instance.
        SIC43xxActivity.mNfc = mNfc;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (mNfc.onNewIntent(SIC431xForSTActivity.this, intent)) {
            mST = new STCompletedFunction(mNfc);

            // Zeroed for each new tag so values from an earlier tag do not carry over.
            mST.mVersion = 0;
            mST.mAppID = 0;
            mST.mBoardID = 0;

            try {
                mNfc.setResponseTime(7);

                Thread.sleep(128);

                checkInfoBoard();

                onTagDetected();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void checkInfoBoard();

    @Override
    public void setActionBarTitle(String title)
    {
        getActivity().setTitle(title);
    }
}
