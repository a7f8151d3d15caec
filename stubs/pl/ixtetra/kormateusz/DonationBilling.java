/*
 * STAND-IN for the app store's billing service, which is not part of this project: no purchase
 * flow is run and nothing is charged. Every purchase answers "unpaid" unless a test sets the
 * answer with setPaid first.
 */
package pl.ixtetra.kormateusz;

import android.app.Activity;

public class DonationBilling {

    private static boolean paid = false;

    public static void setPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Returns whether the item was paid for.
     */
    public static boolean purchase(Activity activity, String item) {
        return paid;
    }
}
