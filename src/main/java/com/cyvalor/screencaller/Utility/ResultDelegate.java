/*
 * Turns each PayPal payment outcome callback into a title, a message and a detail string, and
 * writes them to static fields of PaypalDialogActivity. Nothing is returned, so those fields hold
 * whatever the most recent callback wrote.
 */
package com.cyvalor.screencaller.Utility;

import com.paypal.android.MEP.PayPalResultDelegate;
import com.cyvalor.screencaller.ui.PaypalDialogActivity;

import java.io.Serializable;

/*
 * This class serves as the call back object for the payment.
 * We can get Success, Failure, and Cancel events sent from the library as callback.
 */
public class ResultDelegate implements PayPalResultDelegate, Serializable
{
	private static final long serialVersionUID = 10001L;
	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus)
	{
		PaypalDialogActivity.resultTitle = "SUCCESS";
		PaypalDialogActivity.resultInfo = "You have successfully completed your transaction.";
		PaypalDialogActivity.resultExtra = "Key: " + payKey;
		// Only the success path stores the pay key; failure and cancel leave any earlier value in
		// place.
		PaypalDialogActivity.payKey = payKey;
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage)
	{
		PaypalDialogActivity.resultTitle = "FAILURE";
		PaypalDialogActivity.resultInfo = errorMessage;
		// Each detail goes on its own line, and a null argument appears as the text null through
		// string concatenation.
		PaypalDialogActivity.resultExtra = "Error ID: " + errorID + "\nCorrelation ID: " + correlationID + "\nPay Key: " + payKey;
	}

	@Override
	public void onPaymentCanceled(String paymentStatus)
	{
		PaypalDialogActivity.resultTitle = "CANCELED";
		PaypalDialogActivity.resultInfo = "The transaction has been cancelled.";
		// Set to empty so no detail from an earlier outcome stays in the field.
		PaypalDialogActivity.resultExtra = "";
	}
}
