/*
 * Stores the bank code and payment type at the selected spinner position on activity, taking them
 * from the connector's bankCode and bankType lists. Those lists must line up index by index with
 * the spinner's items.
 */
package com.pelviria.rechargesdk.recharge;

import android.view.View;
import android.widget.AdapterView;

class RechargePaymentActivity$14
    implements AdapterView.OnItemSelectedListener
{
    RechargePaymentActivity activity;

    @Override
    public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l)
    {
       this.activity.bankName = this.activity.connector.bankCode.get(i);
       this.activity.paymentType = this.activity.connector.bankType.get(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterview)
    {
    }

    RechargePaymentActivity$14()
    {
    }
}
