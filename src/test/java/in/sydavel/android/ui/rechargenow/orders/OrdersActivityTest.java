package in.sydavel.android.ui.rechargenow.orders;

import static in.sydavel.android.ui.rechargenow.RechargeNowActivityTest.started;
import static in.sydavel.android.ui.rechargenow.RechargeNowActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.pelviria.rechargesdk.network.RechargeConnector;

import in.sydavel.android.AppConstants;
import in.sydavel.android.R;
import in.sydavel.android.ui.rechargenow.RechargeNowActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestCase;
import standin.Servers;

/** My orders from Recharge Now's menu: the four kinds, paging, an order's detail and its pages. */
@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest extends AppTestCase {

    @Test
    public void ordersByKindPageOnAndOpenTheirDetail() throws Exception {
        RechargeNowActivityTest.signIn();
        // This counts the user's orders with statuscode 1 that are already on the server.
        int unpaid = unpaidOrders();
        // The loop stops once unpaid reaches 11. It assumes each connector call adds one unpaid
        // order. For example, starting from 3, it makes 8 calls and ends at 11. Starting from 12
        // or more, it makes none, so unpaid always ends as the full count.
        for (; unpaid <= 10; unpaid++) {   // more than the service's page of 10
            new RechargeConnector("1", "9810012345", "10", "199", "mobile", "R", "", "true", "", "1", "", "", "", "")
                    .getJSON(RuntimeEnvironment.getApplication());
        }
        Activity now = RechargeNowActivityTest.open();
        // Clicking the menu item must start OrdersActivity, which is then built from that intent.
        shadowOf(now).clickMenuItem(R.id.action_orders);
        Intent list = started(now, OrdersActivity.class);
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class, list).setup().get();

        boolean seeded = false;   // the stand-in's successful order, beside those other tests paid
        // This scans the success tab for the server's seeded order RN100001.
        for (int i = 0; i < orders.successFragment.adapter.getCount(); i++) {
            seeded |= "RN100001".equals(((Order) orders.successFragment.adapter.getItem(i)).orderid);
        }
        assertTrue(seeded);
        // The in-progress tab has no orders, so its empty-state text is shown.
        TextView empty = orders.inProgressFragment.getView().findViewById(R.id.textView1);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No orders here yet.", empty.getText().toString());

        ((ViewPager) orders.findViewById(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        OrdersFragment notProcessed = orders.notProcessedFragment;
        // Only the first page of 10 is loaded at first.
        assertEquals(10, notProcessed.adapter.getCount());
        // The scroll arguments are first visible row 5, 5 visible rows and 10 in total, so the
        // last row is in view. Then the idle scroll state is reported, which is meant to fetch the
        // next page.
        notProcessed.onScroll(notProcessed.listView, 5, 5, 10);
        notProcessed.onScrollStateChanged(notProcessed.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The count is copied into a final local for use in the lambda.
        final int all = unpaid;
        // After the next page arrives, the tab holds every unpaid order.
        waitFor(() -> notProcessed.adapter.getCount() == all);

        // Position 10 is the first row of the second page.
        notProcessed.listView.performItemClick(null, 10, 10);
        Activity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                started(orders, OrderDetailActivity.class)).setup().get();
        assertEquals("Payment pending", ((TextView) detail.findViewById(R.id.status)).getText().toString());
        // The detail screen shows the same order id as row 10.
        assertEquals(((Order) notProcessed.adapter.getItem(10)).orderid,
                ((TextView) detail.findViewById(R.id.order)).getText().toString());
    }

    @Test
    public void statusLinkWithAQueryLoadsTheOrderAndItsPages() throws Exception {
        RechargeNowActivityTest.signIn();
        // The link carries a query string after the .json path. The screen still loads RN100002.
        Activity detail = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra(
                "in.sydavel.bundle.ctaLink", AppConstants.ENDPOINT_ORDERS + "/RN100002.json?src=inbox")).setup().get();
        TextView status = detail.findViewById(R.id.status);
        // The status is filled once the order has loaded.
        waitFor(() -> status.getText().length() > 0);
        assertEquals("Failure", status.getText().toString());
        detail.findViewById(R.id.refund_button).performClick();
        String page = shadowOf((android.webkit.WebView) detail.findViewById(R.id.order_detail_webview)).getLastLoadedUrl();
        // Refund opens the order's refund page in the web view, with a query string after it.
        assertTrue(page, page.startsWith(AppConstants.ENDPOINT_ORDERS + "/RN100002/refund?"));

        // a link to another host is not followed
        Activity other = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra(
                "in.sydavel.bundle.ctaLink", "https://orders.elsewhere.example/orders/RN100002.json")).setup().get();
        // The test waits half a second and then idles to give any load a chance to run before
        // checking that the status is still empty.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) other.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void helpBeforeAnyOrderIsShownKeepsTheScreen() throws Exception {
        RechargeNowActivityTest.signIn();
        // An intent without extras means no order is ever shown.
        Activity detail = Robolectric.buildActivity(OrderDetailActivity.class, new Intent()).setup().get();
        detail.findViewById(R.id.order_help).performClick();
        // Tapping help with no order must leave the screen open.
        assertFalse(detail.isFinishing());
    }

    /**
     * This counts the user's orders whose statuscode is the string 1, the unpaid ones.
     */
    private static int unpaidOrders() {
        int n = 0;
        for (JSONObject order : Servers.recharge().data().ordersOf("asha@example.com")) {
            if ("1".equals(order.optString("statuscode"))) n++;
        }
        return n;
    }
}
