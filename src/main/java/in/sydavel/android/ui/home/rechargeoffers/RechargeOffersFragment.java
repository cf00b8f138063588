/*
 * Loads recharge offers off the main thread, groups them by provider and shows the groups through
 * RechargeOffersAdapter. When there is no network, onActivityCreated hides the whole view.
 * Otherwise it reads the host intent's startedBy extra, prepares the list and starts BgAsyncTask.
 * In the default mode each provider keeps at most two offers and is flagged for "view all" when
 * more exist; when started by RechargeOffersActivity, all offers are kept. onStop cancels an
 * unfinished task, and onStart runs a fresh one in its place.
 */
package in.sydavel.android.ui.home.rechargeoffers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.RechargeOffers;
import in.sydavel.android.data.model.RechargeOffersProvider;
import in.sydavel.android.data.model.RechargeOffersProviderData;
import in.sydavel.android.util.RechargeOffersList;
import in.sydavel.android.util.Utils;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;

public class RechargeOffersFragment extends Fragment {
    private Activity mActivity;
    private View rootView;
    /**
     * Current background load. It is null until onActivityCreated starts one, and after
     * cancellation it is replaced, never reused, since an AsyncTask can execute only once.
     */
    private BgAsyncTask bgAsyncTask;
    /**
     * Holds either "startedByFragment" or "startedByActivity". It is set before the task starts
     * and read both in the grouping loop and in onPostExecute.
     */
    private String startedBy;

    public RechargeOffersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recharge_offers, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A task cancelled by onStop is started again when the fragment becomes visible.
        if(bgAsyncTask != null && bgAsyncTask.isCancelled()) {
            bgAsyncTask = new BgAsyncTask();
            bgAsyncTask.execute(null, null, null);
        }
    }

    @Override
    public void onStop() {
        // A cancelled task skips onPostExecute, so no adapter is attached after the fragment
        // stops.
        if(bgAsyncTask != null && bgAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            bgAsyncTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When offline no task is created, so onStart later has nothing to restart.
        if (!((MyApplication) mActivity.getApplicationContext()).isNetworkAvailable()) {
            rootView.setVisibility(View.GONE);
        } else {
            startedBy = "startedByFragment";
            // Any value other than "startedByActivity", including a missing extra, leaves the
            // default mode.
            String mStartedBy = mActivity.getIntent().getStringExtra("startedBy");
            if(Utils.isStringNotEmpty(mStartedBy)) {
                if(mStartedBy.equals("startedByActivity")) {
                    startedBy = "startedByActivity";
                }
            }

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(false);
            recyclerView.setNestedScrollingEnabled(false);
            RecyclerView.LayoutManager layoutManager = new NpaLinearLayoutManager(mActivity);
            recyclerView.setLayoutManager(layoutManager);

            bgAsyncTask = new BgAsyncTask();
            bgAsyncTask.execute(null, null, null);
        }
    }

    class BgAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Raw offers and the per-provider groups built from them. Both are filled in
         * doInBackground, and providerList is read in onPostExecute after that returns.
         */
        ArrayList<RechargeOffers> offersList = new ArrayList<>();
        ArrayList<RechargeOffersProvider> providerList = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cancellation is checked between steps, so a task cancelled by onStop stops building
            // groups early.
            if (this.isCancelled()) return null;

            offersList = RechargeOffersList.getInstance().fetch(mActivity);
            if (this.isCancelled()) return null;

            for(RechargeOffers mRechargeOffers : offersList) {
                final String provider = mRechargeOffers.provider;
                if (this.isCancelled()) return null;

                boolean addToProviderList = true;
                // Linear scan for an existing group with the same provider name. Groups are only
                // created when no match is found, so at most one matches.
                for(RechargeOffersProvider mRechargeOffersProvider : providerList) {
                    if (this.isCancelled()) return null;
                    if(provider.equals(mRechargeOffersProvider.provider)) {
                        addToProviderList = false;
                        // In the default mode, a group that already holds two offers drops the new
                        // one and only gets marked for "view all". For example, offers A1, A2, B1,
                        // A3 give A [A1, A2] with the flag set and B [B1]. Started by the
                        // activity, A would hold [A1, A2, A3].
                        if("startedByFragment".equals(startedBy) && mRechargeOffersProvider.rechargeOffersProviderDataArrayList.size() == 2) {
                            mRechargeOffersProvider.shouldViewAllBeVisible = true;
                        } else {
                            final RechargeOffersProviderData rechargeOffersProviderData = new RechargeOffersProviderData(mRechargeOffers.provider,
                                    mRechargeOffers.promoCode,
                                    mRechargeOffers.promoText,
                                    mRechargeOffers.tncLink,
                                    mRechargeOffers.tncText,
                                    mRechargeOffers.ctaLink,
                                    mRechargeOffers.campaignId,
                                    mRechargeOffers.endDate);
                            mRechargeOffersProvider.rechargeOffersProviderDataArrayList.add(rechargeOffersProviderData);
                            // The break follows only an append. In the cap case the scan continues
                            // over the remaining groups, none of which match.
                            break;
                        }
                    }
                }
                if (this.isCancelled()) return null;
                // A provider's first offer starts a new group with the flag off, and its icon URL
                // becomes the group's icon.
                if(addToProviderList) {
                    final ArrayList<RechargeOffersProviderData> rechargeOffersProviderDataArrayList = new ArrayList<>();
                    rechargeOffersProviderDataArrayList.add(new RechargeOffersProviderData(mRechargeOffers.provider,
                            mRechargeOffers.promoCode,
                            mRechargeOffers.promoText,
                            mRechargeOffers.tncLink,
                            mRechargeOffers.tncText,
                            mRechargeOffers.ctaLink,
                            mRechargeOffers.campaignId,
                            mRechargeOffers.endDate));
                    RechargeOffersProvider rechargeOffersProvider = new RechargeOffersProvider(provider,
                            mRechargeOffers.providerIconUrl,
                            rechargeOffersProviderDataArrayList,
                            false);
                    providerList.add(rechargeOffersProvider);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // In activity mode the host is cast to RechargeOffersActivity to hide its loading
            // view, so that activity must be the host whenever the extra says so.
            if(startedBy.equals("startedByActivity")) {
                ((RechargeOffersActivity) mActivity).loadingView.setVisibility(View.GONE);
            }
            // With no offers no adapter is set, and the list stays empty.
            if(providerList.size() != 0) {
                RechargeOffersAdapter rechargeOffersAdapter =  new RechargeOffersAdapter(mActivity, providerList);
                RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
                recyclerView.setAdapter(rechargeOffersAdapter);
            }
        }
    }
}
