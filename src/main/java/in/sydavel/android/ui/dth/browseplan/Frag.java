/*
 * Lists the DTH items of one plan type in a RecyclerView, and shows a no-content layout instead
 * when that list is empty. The fragment keeps its own list, and the adapter shares that same list;
 * updateArrayList refills it from the host activity's list for the chosen type. The refill runs
 * once when the view is built and again on each DataReadyEvent. Events reach the fragment only
 * between onResume and onPause, while it is registered on the default EventBus.
 */
package in.sydavel.android.ui.dth.browseplan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.sydavel.android.R;
import in.sydavel.android.ui.dth.util.DthItem;
import in.sydavel.android.ui.dth.util.PlanTypeEnum;
import in.sydavel.android.util.npalayoutmanager.NpaLinearLayoutManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the DTH items of one plan type. The type name comes from the
 * "in.sydavel.android.extras.dth.frag" argument, and the lists come from the hosting
 * DthBrowsePlanActivity.
 */
public class Frag extends Fragment {

    private Activity activity;

    private RecyclerView recyclerView;
    private ArrayList<DthItem> dthItems;
    private RvAdapter rvAdapter;
    private View noContentLayout;

    public Frag() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the layout manager, the adapter and the casts in updateArrayList, so the host
        // must be a DthBrowsePlanActivity.
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dth_fragment, container, false);

        noContentLayout = view.findViewById(R.id.noContentLayout);

        dthItems = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter holds this same list object, so later clear and addAll calls change what it
        // shows once it is notified.
        rvAdapter = new RvAdapter(activity, dthItems);
        recyclerView.setAdapter(rvAdapter);

        // Runs only after both views are found, since it also switches their visibility.
        updateArrayList();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    /**
     * Delivered on the main thread, so the list and the views can be changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DataReadyEvent event){
        updateArrayList();
        if(rvAdapter!=null){
            rvAdapter.notifyDataSetChanged();
        }
    }


    private void updateArrayList(){
        dthItems.clear();
        // The argument must be the exact name of a PlanTypeEnum constant, or valueOf throws. A
        // constant with no case here leaves the list empty.
        switch (PlanTypeEnum.valueOf(getArguments().getString("in.sydavel.android.extras.dth.frag"))){
            case Plan:
                dthItems.addAll(((DthBrowsePlanActivity)activity).dthItemsPlans);
                break;
            case Alacarte:
                dthItems.addAll(((DthBrowsePlanActivity)activity).dthItemsAlacartes);
                break;
            case Addon:
                dthItems.addAll(((DthBrowsePlanActivity)activity).dthItemsAddOns);
                break;
        }

        if(dthItems.size()>0){
            recyclerView.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
        }else {
            recyclerView.setVisibility(View.GONE);
            noContentLayout.setVisibility(View.VISIBLE);
        }
    }
}
