/*
 * Base activity that picks a chip handle for the configured tag type and keeps it in a static
 * field. The same handle serves every instance. onCreate chooses the handle, and onResume and
 * onPause pass the lifecycle on to it. A tag intent the handle accepts calls the subclass's
 * onTagDetected. finish closes the handle.
 */
package com.welsaza.library.nfc.service;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welsaza.library.nfc.tech.chip.sic431x.SIC431x;
import com.welsaza.library.nfc.tech.chip.sic43N1x.SIC43N1x;
import com.welsaza.library.nfc.tech.chip.sictag.SIC43xx;
import com.welsaza.library.utils.SICLog;

public abstract class SIC43xxActivity extends FragmentActivity
{
    /**
     * Tag types by family; selectTagIC maps each group to one handle class.
     */
    public enum NFC_IC
    {
        UNKNOWN,
        SICNFCA,
        SIC43N1X,
        SIC43N1,
        SIC43N1F,
        SIC431X,
        SIC4310,
        SIC4313,
        SIC432X,
        SIC4320
    }

    protected static SIC43xx mNfc;
    /**
     * Static, so a type set by one activity carries over to activities created later in the
     * process.
     */
    protected static NFC_IC mNfcIC = NFC_IC.UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Uses whatever type is stored; the default UNKNOWN gives a plain SIC43xx.
        selectTagIC(mNfcIC);
    }

    /**
     * Stores the type before selecting, so a later plain onCreate reuses it.
     */
    protected void onCreate(Bundle savedInstanceState, NFC_IC nfcIC)
    {
        super.onCreate(savedInstanceState);

        mNfcIC = nfcIC;
        selectTagIC(nfcIC);
    }

    /**
     * Null falls back to SIC431x. The SIC432X group also gets SIC431x, for example SIC4320 gives
     * new SIC431x(this).
     */
    private void selectTagIC(NFC_IC nfcIC)
    {
        if (nfcIC == null) {
            mNfc = new SIC431x(this);
        } else {
            switch (nfcIC)
            {
                case UNKNOWN:
                case SICNFCA:
                    mNfc = new SIC43xx(this);
                    break;
                case SIC43N1X:
                case SIC43N1:
                case SIC43N1F:
                    mNfc = new SIC43N1x(this);
                    break;
                case SIC431X:
                case SIC4310:
                case SIC4313:
                    mNfc = new SIC431x(this);
                    break;
                case SIC432X:
                case SIC4320:
                    mNfc = new SIC431x(this);
                    break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SICLog.i("SIC43xxActivity$onResume", "Resume " + getIntent().getAction());

        // When launched by an NDEF intent with no live tag, the launch intent is replayed through
        // onNewIntent so the tag gets handled.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            if (!mNfc.isTagAlive()) {
                onNewIntent(getIntent());
            }
        }

        // Runs after the possible replay, so the handle resumes whether or not a tag was handled.
        mNfc.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SICLog.i("SIC43xxActivity$onPause", "Pause");

        mNfc.onPause(this);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        SICLog.i("SIC43xxActivity$onNewIntent", "New Intent " + intent.getAction());

        // onTagDetected is called only when the handle accepts the intent.
        if (mNfc.onNewIntent(this, intent)) {
            onTagDetected();
        }
    }

    @Override
    public void finish()
    {
        // Errors on close are swallowed so finish always goes on.
        if (mNfc != null) {
            try {
                mNfc.close();
            } catch (Exception e) { }
        }

        super.finish();
    }

    public void setActionBarTitle(String title)
    {
        getActivity().setTitle(title);
    }

    /**
     * Takes effect only at the next onCreate, since selection happens there.
     */
    public void setNFCTagIC(NFC_IC nfcIC)
    {
        mNfcIC = nfcIC;
    }

    protected abstract void onTagDetected();

    public Activity getActivity()
    {
        return this;
    }
}
