/*
 * Maps each subscriber class in the app to a fixed list of its event-handling methods, so EventBus
 * can register subscribers from this table rather than by scanning their classes. A static
 * initializer fills one shared HashMap through putIndex when the class loads, and after that
 * getSubscriberInfo only reads it. Each entry names a method, the event class it takes and the
 * thread EventBus should call it on; some entries also set priority and stickiness. Adding,
 * renaming or retyping a subscriber method means editing its entry here.
 */
package in.sydavel.android.util;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by exact subscriber class. It is written only during static initialization and only
     * read after that.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The trailing 0 and true give priority 0 and sticky delivery, so a fragment that
        // registers late still gets the last AdmobAdsLoadedEvent posted with postSticky. The true
        // after the class lets EventBus go on to the superclass when it collects methods.
        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.accessinfo.AccessInfoListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", in.sydavel.android.util.eventBusEvents.AdmobAdsLoadedEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // Method names are strings that are matched against the subscriber class by name and event
        // type. Renaming a handler or changing its parameter type without updating its entry
        // breaks registration of that class.
        putIndex(new SimpleSubscriberInfo(in.sydavel.android.util.SurveyCheckingService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSurveyFetchSuccessEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyFetchFailedEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchFailedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.SignupActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFirebaseAuthSuccess", in.sydavel.android.events.FirebaseAuthSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFirebaseAuthFailed", in.sydavel.android.events.FirebaseAuthFailedEvent.class, ThreadMode.MAIN),
        }));

        // The first entry gives no thread mode, so EventBus uses its default and calls the handler
        // on whichever thread posted the event, unlike the MAIN entry next to it.
        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.surveyrewards.SurveyRewardsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRewardListNotEmptyEvent", in.sydavel.android.ui.surveyrewards.RewardListNotEmptyEvent.class),
            new SubscriberMethodInfo("onSurveyFetchSuccessEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent.class, ThreadMode.MAIN),
        }));

        // ASYNC runs both handlers on EventBus background threads, apart from both the posting
        // thread and the main thread, so they cannot touch views directly.
        putIndex(new SimpleSubscriberInfo(in.sydavel.android.multisimlib.UssdAccessibilityService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("saveUssdNotification", in.sydavel.android.util.eventBusEvents.UssdStoreEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("processUssdInfo", in.sydavel.android.util.eventBusEvents.UssdEvent.class, ThreadMode.ASYNC),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.dth.browseplan.Frag.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", in.sydavel.android.ui.dth.browseplan.DataReadyEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.ProductListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", in.sydavel.android.util.eventBusEvents.AdmobAdsLoadedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onSortOptionChanged", in.sydavel.android.util.SortOptionChangedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.util.InboxProcessingBgTask.FirebaseUpgradeListener.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFirebaseUpgradeCompleteEvent", in.sydavel.android.events.FirebaseUpgradeCompleteEvent.class, ThreadMode.MAIN),
        }));

        // One posted SurveyFetchSuccessEvent reaches every registered subscriber listed for it:
        // this presenter, SurveyCheckingService, SurveyRewardsActivity, SurveyLaunchActivity and
        // HomeActivity.
        putIndex(new SimpleSubscriberInfo(in.sydavel.android.survey.SurveyPresenter.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSurveyRewardUploadStartEvent", in.sydavel.android.util.eventBusEvents.SurveyRewardUploadStartEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyRewardUploadSuccessEvent", in.sydavel.android.util.eventBusEvents.SurveyRewardUploadSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyRewardUploadFailedEvent", in.sydavel.android.util.eventBusEvents.SurveyRewardUploadFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyDisqualifiedEvent", in.sydavel.android.util.eventBusEvents.SurveyDisqualifiedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyRewardingFailedEvent", in.sydavel.android.util.eventBusEvents.SurveyRewardingFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyFetchSuccessEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyFetchFailedEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchFailedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.OtpSignUpActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFirebaseAuthSuccess", in.sydavel.android.events.FirebaseAuthSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFirebaseAuthFailed", in.sydavel.android.events.FirebaseAuthFailedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.SurveyLaunchActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSurveyFetchSuccessEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSurveyFetchFailedEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchFailedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.home.BalanceFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("refreshLiveBalanceView", in.sydavel.android.util.eventBusEvents.RefreshLiveBalanceEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.HomeActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSurveyFetchSuccessEvent", in.sydavel.android.util.eventBusEvents.SurveyFetchSuccessEvent.class, ThreadMode.MAIN),
        }));

        // Both handlers are named onEvent, and EventBus tells them apart by event class, so each
        // entry must keep its own event type.
        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.ProductDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", in.sydavel.android.util.eventBusEvents.FacebookAdsLoadedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", in.sydavel.android.util.eventBusEvents.AdmobAdsLoadedEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(in.sydavel.android.ui.onboarding.IntroActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFirebaseAuthSuccess", in.sydavel.android.events.FirebaseAuthSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFirebaseAuthFailed", in.sydavel.android.events.FirebaseAuthFailedEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * Uses the class reported by the info as the key. A second call for the same class replaces
     * the earlier entry rather than merging the methods.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Returns the entry for exactly this class, or null if it has none. For example, a subclass of
     * ProductListFragment that is not listed above gets null.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
