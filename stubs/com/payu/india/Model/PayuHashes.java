/* Stand-in for PayU's PayuHashes: the merchant-computed hashes; the project only names the type. */
package com.payu.india.Model;

public class PayuHashes {
}
