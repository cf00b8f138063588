/*
 * When run, scrolls activity.scrollDown to a y offset equal to that view's bottom edge; activity
 * must be set first.
 */
package com.pelviria.rechargesdk.recharge;

class RechargePaymentActivity$13
    implements Runnable
{
    RechargePaymentActivity activity;

    @Override
    public void run()
    {
       this.activity.scrollDown.scrollTo(0, activity.scrollDown.getBottom());
    }

    RechargePaymentActivity$13()
    {
    }
}
