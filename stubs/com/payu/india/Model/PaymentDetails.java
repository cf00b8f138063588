/* Stand-in for PayU's PaymentDetails: one payment option (e.g. a net-banking bank); the project only names the type. */
package com.payu.india.Model;

public class PaymentDetails {
}
