// Stand-in for the SIP/IMS stack library (its engine), written from the app's callers.
package org.fenvavia.ngn;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.services.INgnAccountService;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnHistoryService;
import org.fenvavia.ngn.services.impl.NgnSoundService;

public class NgnEngine {
    protected static NgnEngine sInstance;

    protected boolean mStarted;
    protected NotificationManager mNotifManager;

    private final INgnConfigurationService mConfigurationService = new NgnConfigurationService();
    private final INgnHistoryService mHistoryService = new NgnHistoryService();
    private final NgnSoundService mSoundService = new NgnSoundService();
    // Both collections outlive stop() and start(): only the SIP stacks are stopped.
    private List<INgnSipService> mSipServices = new ArrayList<INgnSipService>();
    private List<INgnAccountService> mAccountServices = new ArrayList<INgnAccountService>();

    protected NgnEngine() {
        mNotifManager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NgnEngine getInstance() {
        return sInstance;
    }

    public boolean start() {
        mStarted = true;
        return true;
    }

    public boolean stop() {
        for (INgnSipService sipService : mSipServices) {
            sipService.stopStack();
        }
        mStarted = false;
        return true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public INgnConfigurationService getConfigurationService() {
        return mConfigurationService;
    }

    public INgnHistoryService getHistoryService() {
        return mHistoryService;
    }

    public NgnSoundService getSoundService() {
        return mSoundService;
    }

    public List<INgnSipService> getSipServiceCollection() {
        return mSipServices;
    }

    public void setSipServiceCollection(List<INgnSipService> sipServices) {
        mSipServices = sipServices;
    }

    public boolean startSipServiceCollection() {
        return mStarted;
    }

    public List<INgnAccountService> getAccountServiceCollection() {
        return mAccountServices;
    }

    public void setAccountServiceCollection(List<INgnAccountService> accountServices) {
        mAccountServices = accountServices;
    }

    public boolean startAccountServiceCollection() {
        return mStarted;
    }
}
